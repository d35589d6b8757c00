/*
 * Describes the news table: column names, cursor positions, the provider URI and MIME types, and
 * the SQL that creates it. The table is built on a fresh install through
 * SkepticalScienceDb.onCreate, and on an upgrade from version 1 through upgradeTable. Among the
 * four tables, this is the only migration that takes a step.
 */
package com.teltator.skepticalscience.data.table;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.teltator.skepticalscience.data.SkepticalScienceDataProvider;

public class NewsTable implements BaseColumns {

	public static final int _ID_INDEX = 0;
	public static final int GUID_INDEX = 1;
	public static final int TITLE_INDEX = 2;
	public static final int DESCRIPTION_INDEX = 3;
	public static final int LINK_INDEX = 4;
	public static final int PUBLISHED_DATE_INDEX = 5;
	public static final int READ_INDEX = 6;

	public static final String TABLE_NAME = "news";

	public static final String GUID = "guid";
	public static final String TITLE = "title";
	public static final String DESCRIPTION = "description";
	public static final String LINK = "link";
	/**
	 * Unlike the other column names this one is camel case, so queries should use the constant
	 * rather than a typed name.
	 */
	public static final String PUBLISHED_DATE = "publishedDate";
	public static final String READ = "read";

	public static final Uri CONTENT_URI = Uri.withAppendedPath(SkepticalScienceDataProvider.CONTENT_URI, TABLE_NAME);

	public static final String[] COLUMNS = new String[] {_ID, GUID, TITLE, DESCRIPTION, LINK, PUBLISHED_DATE, READ};

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.skepticalscience.news";

	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.skepticalscience.news";

	public static final String DEFAULT_SORT_ORDER = "_id ASC";

	/**
	 * publishedDate is stored as TEXT, so sorting by it compares strings. The BOOLEAN type of read
	 * gets numeric affinity in SQLite, so values are stored as numbers.
	 */
	public static final String getCreateStatement() {

		StringBuilder sb = new StringBuilder().append("CREATE TABLE ").append(TABLE_NAME)
			.append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT").append(", ")
			.append(GUID).append(" TEXT").append(", ")
			.append(TITLE).append(" TEXT").append(", ")
			.append(DESCRIPTION).append(" TEXT").append(", ")
			.append(LINK).append(" TEXT").append(", ")
			.append(PUBLISHED_DATE).append(" TEXT").append(", ")
			.append(READ).append(" BOOLEAN").append(");");
		return sb.toString();
	}

	public static final void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Only an old version of 1 creates the table; any later old version already has it and
		// reaches default. For example, 1 to 2 runs the CREATE, while 2 to 2 does nothing.
		switch (oldVersion) {
			case 1:
				// The news table was introduced in version 2
				db.execSQL(NewsTable.getCreateStatement());
			default:
				break;
		}
	}
}
