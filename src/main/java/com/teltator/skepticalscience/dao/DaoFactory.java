/*
 * Holds one shared set of web-backed data access objects, created together on first use and handed
 * out through getters. News access is the exception: it is built fresh on each request around the
 * caller's helper.
 */
package com.teltator.skepticalscience.dao;

import com.teltator.skepticalscience.dao.web.WebArgumentCategoryDao;
import com.teltator.skepticalscience.dao.web.WebArgumentDao;
import com.teltator.skepticalscience.dao.web.WebNewsDao;
import com.teltator.skepticalscience.dao.web.WebReportDao;
import com.teltator.skepticalscience.sync.NewsHelper;

public class DaoFactory {

	private static DaoFactory _instance;
	
	private final ArgumentDao argumentDao;
	private final ArgumentCategoryDao argumentCategoryDao;
	private final ReportDao reportDao;

	private DaoFactory() {
		argumentDao = new WebArgumentDao();
		argumentCategoryDao = new WebArgumentCategoryDao();
		reportDao = new WebReportDao();
	}

	/**
	 * Creates the instance lazily on the first call; later calls return that same object and so
	 * the same DAO instances.
	 */
	public static DaoFactory getInstance() {
		if (_instance == null) {
			_instance = new DaoFactory();
		}
		return _instance;
	}

	public ArgumentDao getArgumentDao() {
		return argumentDao;
	}

	public ArgumentCategoryDao getArgumentCategoryDao() {
		return argumentCategoryDao;
	}

	public ReportDao getReportDao() {
		return reportDao;
	}

	/**
	 * Returns a new WebNewsDao on every call, since each one is bound to the helper passed in.
	 */
	public NewsDao getNewsDao(NewsHelper helper) {
		return new WebNewsDao(helper);
	}

}
