/*
 * Describes the arguments table: column names, cursor positions, the provider URI and MIME types,
 * and the SQL that builds it. Unlike the other tables it is an FTS3 full-text virtual table, so
 * its text columns can be searched with MATCH queries. SkepticalScienceDb calls getCreateStatement
 * on creation and upgradeTable on version changes.
 */
package com.teltator.skepticalscience.data.table;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.teltator.skepticalscience.data.SkepticalScienceDataProvider;

public class ArgumentTable implements BaseColumns {

	/**
	 * These indexes follow the order of COLUMNS; a query with another projection must not use
	 * them.
	 */
	public static final int _ID_INDEX = 0;
	public static final int HEADING_INDEX = 1;
	public static final int SKEPTICS_SAY_INDEX = 2;
	public static final int SCIENCE_SAYS_INDEX = 3;
	public static final int DETAIL_INDEX = 4;
	public static final int CHANGED_AT_INDEX = 5;
	public static final int ARGUMENT_CATEGORY_ID_INDEX = 6;
	public static final int MOST_USED_ARGUMENT_INDEX = 7;

	public static final String TABLE_NAME = "arguments";

	public static final String HEADING = "heading";
	public static final String SKEPTICS_SAY = "skeptics_say";
	public static final String SCIENCE_SAYS = "science_says";
	public static final String DETAIL = "detail";
	public static final String CHANGED_AT = "changed_at";
	public static final String ARGUMENT_CATEGORY_ID = "argument_category_id";
	public static final String MOST_USED_ARGUMENT = "most_used_argument";

	public static final Uri CONTENT_URI = Uri.withAppendedPath(SkepticalScienceDataProvider.CONTENT_URI, TABLE_NAME);

	public static final String[] COLUMNS = new String[] {
		_ID, HEADING, SKEPTICS_SAY, SCIENCE_SAYS, DETAIL, CHANGED_AT, ARGUMENT_CATEGORY_ID, MOST_USED_ARGUMENT};

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.skepticalscience.argument";

	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.skepticalscience.argument";

	public static final String DEFAULT_SORT_ORDER = "_id ASC";

	/**
	 * FTS3 ignores declared column types and constraints, so _id here is a plain stored value that
	 * is not generated on insert, unlike the AUTOINCREMENT ids of the other tables, and INTEGER
	 * declares no numeric affinity.
	 */
	public static final String getCreateStatement() {

		StringBuilder sb = new StringBuilder().append("CREATE VIRTUAL TABLE ").append(TABLE_NAME)
			.append(" using FTS3 ").append(" (").append(_ID).append(" INTEGER").append(", ")
			.append(HEADING).append(" TEXT").append(",")
			.append(SKEPTICS_SAY).append(" TEXT").append(",")
			.append(SCIENCE_SAYS).append(" TEXT").append(",")
			.append(DETAIL).append(" TEXT").append(",")
			.append(CHANGED_AT).append(" INTEGER").append(", ")
			.append(ARGUMENT_CATEGORY_ID).append(" INTEGER").append(", ")
			.append(MOST_USED_ARGUMENT).append(" INTEGER")
			.append(");");

		return sb.toString();
	}

	/**
	 * Does nothing for any version pair, so an upgrade keeps the existing virtual table unchanged.
	 */
	public static final void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
