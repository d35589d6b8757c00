/*
 * Holds the schema of the argument category table: column names, their cursor positions, the
 * provider URI and MIME types, and the SQL that creates it. SkepticalScienceDb runs
 * getCreateStatement on a fresh database and calls upgradeTable on version changes, where this
 * table takes no steps.
 */
package com.teltator.skepticalscience.data.table;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.teltator.skepticalscience.data.SkepticalScienceDataProvider;

public class ArgumentCategoryTable implements BaseColumns {

	/**
	 * A category's argument ids are kept in this one TEXT column, joined by ARGUMENT_ID_DELIMITER,
	 * e.g. ids 3, 7 and 12 as "3,7,12".
	 */
	public static final String ARGUMENT_IDS = "argument_ids";
	/**
	 * These positions follow the order of COLUMNS, so they only hold for cursors queried with that
	 * projection.
	 */
	public static final int _ID_INDEX = 0;
	public static final int HEADING_INDEX = 1;
	public static final int ARGUMENT_IDS_INDEX = 2;

	public static final String TABLE_NAME = "argument_categories";

	public static final String HEADING = "heading";

	public static final Uri CONTENT_URI = Uri.withAppendedPath(SkepticalScienceDataProvider.CONTENT_URI, TABLE_NAME);

	public static final String[] COLUMNS = new String[] {_ID, HEADING, ARGUMENT_IDS};

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.skepticalscience.argument_category";

	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.skepticalscience.argument_category";

	public static final String DEFAULT_SORT_ORDER = "_id ASC";

	public static final String ARGUMENT_ID_DELIMITER = ",";

	/**
	 * Produces "CREATE TABLE argument_categories (_id INTEGER PRIMARY KEY AUTOINCREMENT, heading
	 * TEXT, argument_ids TEXT);", so _id is generated on insert.
	 */
	public static final String getCreateStatement() {

		StringBuilder sb = new StringBuilder().append("CREATE TABLE ").append(TABLE_NAME)
			.append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT").append(", ")
			.append(HEADING).append(" TEXT").append(", ")
			.append(ARGUMENT_IDS).append(" TEXT").append(");");

		return sb.toString();
	}

	/**
	 * Does nothing for any version pair, so an upgrade keeps this table and its rows as they are.
	 */
	public static final void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
