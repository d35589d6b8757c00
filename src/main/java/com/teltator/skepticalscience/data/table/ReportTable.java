/*
 * Describes the reports table, whose rows hold an argument_id and two integer counters that start
 * at 0. It gives the column names, cursor positions, the provider URI and MIME types, and the SQL
 * that creates it. SkepticalScienceDb runs getCreateStatement on a fresh database; upgradeTable
 * takes no steps.
 */
package com.teltator.skepticalscience.data.table;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.teltator.skepticalscience.data.SkepticalScienceDataProvider;

public class ReportTable implements BaseColumns {

	public static final int _ID_INDEX = 0;
	public static final int ARGUMENT_ID_INDEX = 1;
	public static final int REPORT_COUNT_INDEX = 2;
	public static final int REPORTS_SENT_INDEX = 3;

	public static final String TABLE_NAME = "reports";

	public static final String ARGUMENT_ID = "argument_id";
	public static final String REPORT_COUNT = "report_count";
	public static final String REPORTS_SENT = "reports_sent";

	public static final Uri CONTENT_URI = Uri.withAppendedPath(SkepticalScienceDataProvider.CONTENT_URI, TABLE_NAME);

	public static final String[] COLUMNS = new String[] {_ID, ARGUMENT_ID, REPORT_COUNT, REPORTS_SENT};

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.skepticalscience.report";

	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.skepticalscience.report";

	public static final String DEFAULT_SORT_ORDER = "_id ASC";

	/**
	 * Inserting only argument_id yields a row with report_count 0 and reports_sent 0. argument_id
	 * has no uniqueness constraint, so a second row for the same argument is not rejected.
	 */
	public static final String getCreateStatement() {

		StringBuilder sb = new StringBuilder().append("CREATE TABLE ").append(TABLE_NAME)
			.append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT").append(", ")
			.append(ARGUMENT_ID).append(" INTEGER").append(",")
			.append(REPORT_COUNT).append(" INTEGER DEFAULT ").append(0).append(",")
			.append(REPORTS_SENT).append(" INTEGER DEFAULT ").append(0).append(");");

		return sb.toString();
	}

	public static final void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
