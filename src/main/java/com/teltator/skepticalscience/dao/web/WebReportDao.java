/*
 * Records that an argument was used by sending a GET with query parameters to a fixed report
 * endpoint. The parameters are device id, argument id, optional longitude and latitude, and a
 * timestamp. The URL is assembled by buildUrl and sent with post, whose boolean is returned.
 */
package com.teltator.skepticalscience.dao.web;

import android.net.Uri;
import android.util.Log;

import com.teltator.skepticalscience.dao.ReportDao;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WebReportDao extends WebDaoSupport implements ReportDao {

	private static final String REPORT_BASE_URL = "http://www.climate-myths.example/reports.php";

	private static final String DEVICE_ID = "device-id";

	private static final String ARGUMENT_ID = "argument-id";

	private static final String LONGITUDE = "longitude";

	private static final String LATITUDE = "latitude";

	private static final String DATE = "date";

	private static final String[] REPORT_PARAMS = new String [] { DEVICE_ID, ARGUMENT_ID, DATE };

	private static final String[] REPORT_WITH_LOCATION_PARAMS = new String [] { DEVICE_ID, ARGUMENT_ID, LONGITUDE, LATITUDE, DATE };

	/**
	 * Minute-precision timestamp in the default time zone: four-digit year, then two digits each
	 * for month, day, hour and minute, twelve digits in all.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmm");

	@Override
	public boolean report(String deviceId, int argumentId, Double longitude, Double latitude) {
		
		String date = DATE_FORMAT.format(new Date());
		
		String url;
		
		// Coordinates are sent only when both are present; if either one is missing, neither is
		// sent.
		if (longitude != null && latitude != null) {
			url = buildUrl(REPORT_WITH_LOCATION_PARAMS, new String[] { deviceId, String.valueOf(argumentId), String.valueOf(longitude), String.valueOf(latitude), date });
		}
		else {
			url = buildUrl(REPORT_PARAMS, new String[] { deviceId, String.valueOf(argumentId), date });
		}
		
		Log.d("WebReportDao->report(...)", "Sending report to URL " + url);

		return post(url);
	}

	/**
	 * Pairs names and values by index, so both arrays must have the same length. Each value is
	 * percent-encoded with Uri.encode and followed by &, and the final & is removed. For example,
	 * names device-id and argument-id with values a b and 7 give
	 * reports.php?device-id=a%20b&argument-id=7.
	 */
	private String buildUrl(String[] parameters, String[] values) {

		StringBuilder urlBuilder = new StringBuilder();
		
		urlBuilder.append(REPORT_BASE_URL);
		urlBuilder.append("?");
		
		for (int i = 0; i < parameters.length; i++) {
			urlBuilder.append(parameters[i]);
			urlBuilder.append("=");
			urlBuilder.append(Uri.encode(values[i]));
			urlBuilder.append("&");
		}
		
		urlBuilder.deleteCharAt(urlBuilder.length() - 1);
		
		return urlBuilder.toString();
	}

}
