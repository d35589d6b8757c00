/*
 * Content provider over the app's SQLite database, exposing arguments, argument categories,
 * reports and news, plus search suggestions. Each request URI is classified by URI_MATCHER. Table
 * URIs address a whole table, while the /# forms pin one row by prefixing an _id condition to the
 * caller's selection. Writes notify the affected URI and query cursors register on their request
 * URI. Reports are read joined to arguments to add the argument heading. Suggestions join
 * arguments to their categories under the column names the search framework expects.
 */
package com.teltator.skepticalscience.data;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.teltator.skepticalscience.data.table.ArgumentCategoryTable;
import com.teltator.skepticalscience.data.table.ArgumentTable;
import com.teltator.skepticalscience.data.table.NewsTable;
import com.teltator.skepticalscience.data.table.ReportTable;

import java.util.HashMap;
import java.util.Map;

public class SkepticalScienceDataProvider extends ContentProvider {

	public static final String AUTHORITY = "com.teltator.skepticalscience.data";

	/**
	 * Base URI ending in a slash; insert appends the table name and new row id to it.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/");

	/**
	 * Unregistered paths give NO_MATCH, which every switch sends to its default branch and an
	 * IllegalArgumentException.
	 */
	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	/**
	 * Set in onCreate and shared by all operations; each call asks it for a readable or writable
	 * database.
	 */
	private SkepticalScienceDb dbOpenHelper;

	/**
	 * Match codes: the plain codes name a whole table, and the *_ID codes name one row whose id is
	 * the last path segment.
	 */
	private static final int ARGUMENTS = 1;
	private static final int ARGUMENT_ID = 2;
	private static final int ARGUMENT_CATEGORIES = 3;
	private static final int ARGUMENT_CATEGORY_ID = 4;
	private static final int REPORTS = 5;
	private static final int REPORT_ID = 6;
	private static final int SEARCH_SUGGEST = 7;
	private static final int NEWS = 8;
	private static final int NEWS_ID = 9;

	static {
		// The # wildcard accepts only digits, so the id segment is numeric when appendRowId parses
		// it. The suggestion path is registered both bare and with one trailing segment that
		// carries the typed text.
		URI_MATCHER.addURI(AUTHORITY, "arguments", ARGUMENTS);
		URI_MATCHER.addURI(AUTHORITY, "arguments/#", ARGUMENT_ID);
		URI_MATCHER.addURI(AUTHORITY, "argument_categories", ARGUMENT_CATEGORIES);
		URI_MATCHER.addURI(AUTHORITY, "argument_categories/#", ARGUMENT_CATEGORY_ID);
		URI_MATCHER.addURI(AUTHORITY, "reports", REPORTS);
		URI_MATCHER.addURI(AUTHORITY, "reports/#", REPORT_ID);
		URI_MATCHER.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
		URI_MATCHER.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
		URI_MATCHER.addURI(AUTHORITY, "news", NEWS);
		URI_MATCHER.addURI(AUTHORITY, "news/#", NEWS_ID);
	}

	@Override
	public boolean onCreate() {
		// Only the helper is created here; returning true marks the provider as loaded.
		dbOpenHelper = new SkepticalScienceDb(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// Table URIs get directory types and row URIs get item types; suggestions use the search
		// framework's own MIME type.
		switch (URI_MATCHER.match(uri)) {
			case ARGUMENTS:
				return "vnd.android.cursor.dir/vnd.skepticalscience.argument";
			case ARGUMENT_ID:
				return "vnd.android.cursor.item/vnd.skepticalscience.argument";
			case ARGUMENT_CATEGORIES:
				return "vnd.android.cursor.dir/vnd.skepticalscience.argument_category";
			case ARGUMENT_CATEGORY_ID:
				return "vnd.android.cursor.item/vnd.skepticalscience.argument_category";
			case REPORTS:
				return "vnd.android.cursor.dir/vnd.skepticalscience.report";
			case REPORT_ID:
				return "vnd.android.cursor.item/vnd.skepticalscience.report";
			case SEARCH_SUGGEST:
				return SearchManager.SUGGEST_MIME_TYPE;
			case NEWS:
				return "vnd.android.cursor.dir/vnd.skepticalscience.news";
			case NEWS_ID:
				return "vnd.android.cursor.item/vnd.skepticalscience.news";
			default:
				throw new IllegalArgumentException("Unsupported URI " + uri);
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String table;

		switch (URI_MATCHER.match(uri)) {
			case ARGUMENTS:
				table = "arguments";
				break;
			case ARGUMENT_ID:
				table = "arguments";
				// For arguments/7 with selection heading = ?, the selection becomes _id=7 AND
				// (heading = ?), so the caller's filter can only narrow that single row. The
				// suggestion URI has no case here and is rejected like any unknown URI.
				selection = appendRowId(selection, uri.getLastPathSegment());
				break;
			case ARGUMENT_CATEGORIES:
				table = "argument_categories";
				break;
			case ARGUMENT_CATEGORY_ID:
				table = "argument_categories";
				selection = appendRowId(selection, uri.getLastPathSegment());
				break;
			case REPORTS:
				table = "reports";
				break;
			case REPORT_ID:
				table = "reports";
				selection = appendRowId(selection, uri.getLastPathSegment());
				break;
			case NEWS:
				table = "news";
				break;
			case NEWS_ID:
				table = "news";
				selection = appendRowId(selection, uri.getLastPathSegment());
				break;
			default:
				throw new IllegalArgumentException("Unsupported URI " + uri);
		}

		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

		int deletedCount = db.delete(table, selection, selectionArgs);

		// Observers of the request URI are notified even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);

		return deletedCount;

	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table;

		// Only table URIs are accepted; inserting at a row URI or the suggestion URI throws.
		switch (URI_MATCHER.match(uri)) {
			case ARGUMENTS:
				table = "arguments";
				break;
			case ARGUMENT_CATEGORIES:
				table = "argument_categories";
				break;
			case REPORTS:
				table = "reports";
				break;
			case NEWS:
				table = "news";
				break;
			default:
				throw new IllegalArgumentException("Unsupported URI " + uri);
		}
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

		// insertOrThrow raises an SQLException on failure instead of returning -1, so no URI is
		// built and no notification is sent.
		long rowId = db.insertOrThrow(table, null, values);

		// Built from the table name, so row 5 in news gives .../news/5, which matches the news/#
		// pattern again.
		Uri item = Uri.withAppendedPath(CONTENT_URI, table);

		item = ContentUris.withAppendedId(item, rowId);

		// Observers are notified on the new item URI, not on the table URI.
		getContext().getContentResolver().notifyChange(item, null);

		return item;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		// Each branch sets the tables, any fixed WHERE part, and the fallbacks used when the
		// caller passes no sort order or projection.
		String defaultOrder;
		String[] defaultColumns;

		switch (URI_MATCHER.match(uri)) {
			case ARGUMENTS:
				qb.setTables("arguments");
				defaultOrder = BaseColumns._ID + " ASC";
				defaultColumns = ArgumentTable.COLUMNS;
				break;
			case ARGUMENT_ID:
				qb.setTables("arguments");
				qb.appendWhere(appendRowId(null, uri.getLastPathSegment()));
				defaultOrder = BaseColumns._ID + " ASC";
				defaultColumns = ArgumentTable.COLUMNS;
				break;
			case ARGUMENT_CATEGORIES:
				qb.setTables("argument_categories");
				defaultOrder = BaseColumns._ID + " ASC";
				defaultColumns = ArgumentCategoryTable.COLUMNS;
				break;
			case ARGUMENT_CATEGORY_ID:
				qb.setTables("argument_categories");
				qb.appendWhere(appendRowId(null, uri.getLastPathSegment()));
				defaultOrder = BaseColumns._ID + " ASC";
				defaultColumns = ArgumentCategoryTable.COLUMNS;
				break;
			case REPORTS:
				qb.setTables("reports" + "," + "arguments");
				// A comma join filtered by reports.argument_id = arguments._id, which pairs each
				// report with the heading of its argument.
				qb.appendWhere(joinTables("reports", "argument_id", "arguments", BaseColumns._ID));
				// The projection map qualifies each column with its table, so _id, which both
				// tables have, resolves to reports._id.
				Map<String, String> columns = buildColumnMapForReport();
		        qb.setProjectionMap(columns);
		        defaultOrder = BaseColumns._ID + " ASC";
		        // Without a caller projection, the map's keys are the returned columns, in HashMap
		        // iteration order.
		        defaultColumns = columns.keySet().toArray(new String[] {});
		        break;
			case REPORT_ID:
				qb.setTables("reports");
				qb.appendWhere(appendRowId(null, uri.getLastPathSegment()));
				defaultOrder = BaseColumns._ID + " ASC";
				defaultColumns = ReportTable.COLUMNS;
				break;
			case SEARCH_SUGGEST:

				// Without a query segment the term stays empty, which matches no argument.
				String query = "";
				
				if (uri.getPathSegments().size() > 1) {
					// The term is lowercased and each single quote is doubled before it goes
					// inside the quoted MATCH literal; for example, Don't becomes don''t.
					query = uri.getLastPathSegment().toLowerCase().replaceAll("'", "''");
				}

				qb.setTables("arguments" + "," + "argument_categories");
				// The two appendWhere calls are concatenated into one clause, which is why the
				// second begins with a space and "and".
				qb.appendWhere("arguments.heading MATCH '" + query + "'");
				qb.appendWhere(" and argument_category_id = argument_categories._id");

				// Maps the search framework's column names to qualified columns; _id and
				// suggest_intent_data_id both carry the argument's id.
				qb.setProjectionMap(buildColumnMapForSuggestQuery());

				defaultOrder = BaseColumns._ID + " ASC";

				defaultColumns = new String[] { "_id", "suggest_text_1", "suggest_text_2", "suggest_intent_data_id" };

				break;
			case NEWS:
				qb.setTables("news");
				defaultOrder = BaseColumns._ID + " ASC";
				defaultColumns = NewsTable.COLUMNS;
				break;
			case NEWS_ID:
				qb.setTables("news");
				qb.appendWhere(appendRowId(null, uri.getLastPathSegment()));
				defaultOrder = BaseColumns._ID + " ASC";
				defaultColumns = NewsTable.COLUMNS;
				break;
			default:
				throw new IllegalArgumentException("Unsupported URI " + uri);
		}

		// A null or empty sort order falls back to the branch default of _id ASC.
		String order = TextUtils.isEmpty(sortOrder) ? defaultOrder : sortOrder;

		String[] resultColumns = projection == null ? defaultColumns : projection;

		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();

		Cursor cursor = qb.query(db, resultColumns, selection, selectionArgs, null, null, order);

		// Ties the cursor to the request URI, so a notifyChange on that URI from delete or update
		// reaches the cursor's observers.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;

	}

	/**
	 * Keys are the column names a caller asks for, and values are the SQL expressions the builder
	 * puts in their place.
	 */
	private static HashMap<String, String> buildColumnMapForSuggestQuery() {

		HashMap<String, String> map = new HashMap<String, String>();

		map.put(BaseColumns._ID, "arguments._id as _id");
		map.put(SearchManager.SUGGEST_COLUMN_TEXT_1, "arguments.heading as suggest_text_1");
		map.put(SearchManager.SUGGEST_COLUMN_TEXT_2, "argument_categories.heading as suggest_text_2");
		map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, "arguments._id as suggest_intent_data_id");

		return map;
	}

	private static HashMap<String, String> buildColumnMapForReport() {

		HashMap<String, String> map = new HashMap<String, String>();

		map.put(BaseColumns._ID, tableColumn("reports", BaseColumns._ID));

		for (String col : ReportTable.COLUMNS) {
			map.put(col, tableColumn("reports", col));
		}

		// heading is the only column taken from arguments; every other key maps to a reports
		// column.
		map.put("heading", tableColumn("arguments", "heading"));

		return map;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String table;

		// Mirrors delete: the same table mapping, row URIs restricted by _id, and the suggestion
		// URI rejected.
		switch (URI_MATCHER.match(uri)) {
			case ARGUMENTS:
				table = "arguments";
				break;
			case ARGUMENT_ID:
				table = "arguments";
				selection = appendRowId(selection, uri.getLastPathSegment());
				break;
			case ARGUMENT_CATEGORIES:
				table = "argument_categories";
				break;
			case ARGUMENT_CATEGORY_ID:
				table = "argument_categories";
				selection = appendRowId(selection, uri.getLastPathSegment());
				break;
			case REPORTS:
				table = "reports";
				break;
			case REPORT_ID:
				table = "reports";
				selection = appendRowId(selection, uri.getLastPathSegment());
				break;
			case NEWS:
				table = "news";
				break;
			case NEWS_ID:
				table = "news";
				selection = appendRowId(selection, uri.getLastPathSegment());
				break;
			default:
				throw new IllegalArgumentException("Unsupported URI " + uri);
		}
		
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

		int updatedCount = db.update(table, values, selection, selectionArgs);
		
		getContext().getContentResolver().notifyChange(uri, null);

		return updatedCount;

	}

	/**
	 * The id comes from a # segment, so it is digits, but a value beyond the long range would
	 * throw NumberFormatException.
	 */
	private String appendRowId(String selection, String id) {
		return appendRowId(selection, Long.parseLong(id));
	}

	/**
	 * For example, (arguments, heading) gives arguments.heading as heading, keeping the plain name
	 * as the result column.
	 */
	private static String tableColumn(String tableA, String colA) {
		StringBuilder join = new StringBuilder();
		return join.append(tableA).append(".").append(colA).append(" as ").append(colA).toString();
	}

	/**
	 * For example, (reports, argument_id, arguments, _id) gives reports.argument_id =
	 * arguments._id.
	 */
	private static String joinTables(String tableA, String colA, String tableB, String colB) {
		StringBuilder join = new StringBuilder();
		return join.append(tableA).append(".").append(colA).append(" = ").append(tableB).append(".").append(colB).toString();
	}

	private String appendRowId(String selection, long id) {
		// With no selection only _id=7 remains. query passes null here because its row filter goes
		// through appendWhere, and the builder adds the caller's selection separately.
		return BaseColumns._ID + "=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
	}

}
