/*
 * Opens the app's SQLite database and builds or migrates its four tables by handing the work to
 * each table class. onCreate runs every table's CREATE statement on a fresh install. onUpgrade
 * passes the old and new version numbers to each table's upgradeTable, so each table decides its
 * own migration steps.
 */
package com.teltator.skepticalscience.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.teltator.skepticalscience.data.table.ArgumentCategoryTable;
import com.teltator.skepticalscience.data.table.ArgumentTable;
import com.teltator.skepticalscience.data.table.NewsTable;
import com.teltator.skepticalscience.data.table.ReportTable;

public class SkepticalScienceDb extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "skeptical_science.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs. Upgrading
	 * from 1 to 2 creates the news table through NewsTable.upgradeTable.
	 */
	public static final int DATABASE_VERSION = 2;

	public SkepticalScienceDb(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(ArgumentTable.getCreateStatement());
		db.execSQL(ArgumentCategoryTable.getCreateStatement());
		db.execSQL(ReportTable.getCreateStatement());
		db.execSQL(NewsTable.getCreateStatement());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		ArgumentTable.upgradeTable(db, oldVersion, newVersion);
		ArgumentCategoryTable.upgradeTable(db, oldVersion, newVersion);
		ReportTable.upgradeTable(db, oldVersion, newVersion);
		NewsTable.upgradeTable(db, oldVersion, newVersion);
	}
}
