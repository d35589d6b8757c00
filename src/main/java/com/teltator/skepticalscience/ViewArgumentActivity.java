/*
 * Displays one argument from the content provider in a WebView and lets the user share, copy or
 * open its web address, or report it. onCreate reads the argument id from the intent data and
 * starts a CursorLoader. onLoadFinished hands the row to loadArgument, which fills a cached HTML
 * template and builds the share intent. The share intent and the menu's ShareActionProvider can
 * appear in either order, so whichever comes second connects them. Reporting either increments or
 * inserts a row in the report table, then runs a report sync on a background task.
 */
package com.teltator.skepticalscience;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.ClipboardManager;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.teltator.skepticalscience.data.table.ArgumentTable;
import com.teltator.skepticalscience.data.table.ReportTable;
import com.teltator.skepticalscience.sync.ReportSyncManager;
import com.teltator.skepticalscience.util.CursorUtil;
import com.teltator.skepticalscience.util.IOUtils;
import com.teltator.skepticalscience.util.UrlHelper;

/**
 * Shows the detail of a single argument.
 */
public final class ViewArgumentActivity extends BaseViewActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "ViewArgumentActivity";

    /**
     * The only loader id this activity uses; onCreateLoader ignores the id, so the value only has
     * to match initLoader.
     */
    private static final int DEFAULT_LOADER=-1;
    /**
     * Intent extra holding the action bar title; the title comes from the launching intent, not
     * from the loaded row.
     */
    public static final String TITLE_EXTRA = "TITLE";

    private WebView   webView;
    private long      argumentId;
    /**
     * Set in onCreateOptionsMenu and null until the menu exists.
     */
    private ShareActionProvider actionProvider;
    /**
     * Built in loadArgument and null until a row has loaded.
     */
    private Intent shareIntent;
    /**
     * Raw HTML template read once and held statically, so later instances in the same process skip
     * the resource read; it is never edited, because each load works on a copy.
     */
    private static StringBuilder htmlTemplate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the call throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.argument_item);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        setSupportProgressBarIndeterminateVisibility(true);
        setHandler(new Handler());

        // parseId takes the last path segment of the data URI, so a URI ending in /42 gives 42; a
        // non-numeric last segment makes it throw.
        argumentId = ContentUris.parseId(getIntent().getData());

        webView = (WebView) findViewById(R.id.webview);
        setupWebView(webView);

        webView.addJavascriptInterface(this, "argumentView");

        // Starts the query for the single argument row; the cursor arrives in onLoadFinished.
        getSupportLoaderManager().initLoader(DEFAULT_LOADER, null, this);
    }

    /**
     * With a row, reads the four text columns and builds the share intent; with an empty cursor
     * the fields stay null and the page renders with every placeholder blank.
     */
    private final void loadArgument(final Cursor cursor) {
        String heading = null, skepticsSay = null, scienceSays = null, detail = null;

        if(cursor.moveToFirst()) {
            heading     = cursor.getString(ArgumentTable.HEADING_INDEX);
            skepticsSay = cursor.getString(ArgumentTable.SKEPTICS_SAY_INDEX);
            scienceSays = cursor.getString(ArgumentTable.SCIENCE_SAYS_INDEX);
            detail      = cursor.getString(ArgumentTable.DETAIL_INDEX);

            setTitle(getIntent().getStringExtra(TITLE_EXTRA));

            // Share text is the argument's web URL, built from the row's _id, and the subject
            // carries the heading.
            shareIntent = ShareCompat.IntentBuilder.from(this)
                    .setChooserTitle(R.string.share_address_with)
                    .setSubject("Skeptical Science: " + heading)
                    .setText(UrlHelper.getArgumentIdUrl(cursor.getLong(ArgumentTable._ID_INDEX)))
                    .setType("text/plain")
                    .getIntent();

            // If the menu already exists, update its provider now; otherwise onCreateOptionsMenu
            // attaches shareIntent later.
            if(actionProvider != null) {
                actionProvider.setShareIntent(shareIntent);
            }
        }

        if(htmlTemplate == null) {
            htmlTemplate = IOUtils.readContent(getResources().openRawResource(R.raw.argument_template));
        }

        // Works on a copy so the replacements leave the shared template untouched for the next
        // load.
        final StringBuilder currentArgument = new StringBuilder(htmlTemplate);

        setPlaceholder(currentArgument, "${HEADING}", heading);
        setPlaceholder(currentArgument, "${SKEPTICS_SAY}", skepticsSay);
        setPlaceholder(currentArgument, "${SCIENCE_SAYS}", scienceSays);
        setPlaceholder(currentArgument, "${DETAIL}", detail);

        // The base URL makes relative links and resources in the template resolve against the
        // app's content authority.
        webView.loadDataWithBaseURL("content://com.teltator.skepticalscience.files/", currentArgument.toString(), "text/html", "utf-8", null);
    }

    /**
     * Replaces every occurrence of placeHolder, searching from the start after each replacement;
     * null content counts as empty, so "${HEADING} - ${HEADING}" with "Sun" becomes "Sun - Sun",
     * and with null becomes " - ".
     */
    private static void setPlaceholder(final StringBuilder string, final String placeHolder, String content) {
        if(content == null) {
            content = "";
        }

        final int placeHolderLength = placeHolder.length();

        int indexOfPlaceholder;
        while((indexOfPlaceholder = string.indexOf(placeHolder)) != -1) {
            string.replace(indexOfPlaceholder, indexOfPlaceholder + placeHolderLength, content);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.view_argument_menu, menu);

        // Locate MenuItem with ShareActionProvider
        final MenuItem item = menu.findItem(R.id.share_web_address);

        // Fetch and store ShareActionProvider
        actionProvider = (ShareActionProvider) item.getActionProvider();

        // Prevent ShareProvider writing the history of shares
        actionProvider.setShareHistoryFileName(null);

        // The chosen share target is started directly from this activity.
        actionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
            @Override
            public boolean onShareTargetSelected(final ShareActionProvider source, final Intent intent) {
                startActivity(intent);
                return true;
            }
        });

        // Covers the case where the row loaded before the menu was created.
        if(shareIntent != null) {
            actionProvider.setShareIntent(shareIntent);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.copy_web_address: {
                copyWebAddress();
                result = true;
                break;
            }
            case R.id.open_in_browser: {
                openInBrowser();
                result = true;
                break;
            }
            case R.id.report: {
                report();
                result = true;
                break;
            }
            // Up simply finishes, returning to whatever activity lies below in the task.
            case android.R.id.home: {
                finish();
                result = true;
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private void copyWebAddress() {
        final ClipboardManager clipMgr = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);

        // Built from argumentId, which is known from onCreate, so copying works even before the
        // row has loaded.
        clipMgr.setText(UrlHelper.getArgumentIdUrl(argumentId));
        Toast.makeText(this, getString(R.string.web_address_copied), Toast.LENGTH_SHORT).show();
    }

    private void openInBrowser() {
        final Uri webUri = Uri.parse(UrlHelper.getArgumentIdUrl(argumentId));
        final Intent openIntent = new Intent(Intent.ACTION_VIEW, webUri);
        startActivity(openIntent);
    }

    /**
     * Increments the existing report's count or creates one with count 1. It then shows the
     * confirmation and starts a sync; the toast does not wait for the sync result.
     */
    private void report() {
        final ContentValues report = findReportByArgumentId(argumentId);
        if(report!= null) {
            Log.d(TAG, "Updating existing report for argument with id: "+argumentId);
            updateReport(report, argumentId);
        }
        else {
            Log.d(TAG, "Creating new report for argument with id: "+argumentId);
            createReport(argumentId);
        }

        Toast.makeText(this, "Successfully reported.", Toast.LENGTH_SHORT).show();

        new SendReports().execute();
    }

    /**
     * Returns the _id and report_count of the first report row for the argument, or null when
     * there is none; the cursor is closed before returning.
     */
    private ContentValues findReportByArgumentId(final long argumentId) {
        final Cursor reportCursor = getContentResolver().query(ReportTable.CONTENT_URI,
                null, "argument_id = ? ", new String[]{String.valueOf(argumentId)}, null);

        ContentValues report = null;
        if(reportCursor.moveToFirst()) {
            report = new ContentValues();
            report.put("_id", reportCursor.getLong(CursorUtil.getColumnIndex("_id", reportCursor)));
            report.put("report_count", reportCursor.getLong(CursorUtil.getColumnIndex("report_count", reportCursor)));
        }
        reportCursor.close();

        return report;
    }

    /**
     * Runs the report sync off the UI thread and produces no result for the activity.
     */
    private class SendReports extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... args) {
            new ReportSyncManager().sync(ViewArgumentActivity.this);
            return null;
        }
    }

    /**
     * Reuses the values from findReportByArgumentId, adds argument_id and raises the count by one
     * (for example 2 becomes 3), then updates the row matching the stored _id.
     */
    private void updateReport(final ContentValues contentValues, final long argumentId) {
        final Long reportId = contentValues.getAsLong("_id");
        contentValues.put("argument_id", argumentId);
        contentValues.put("report_count", contentValues.getAsInteger("report_count") + 1);
        Log.d(TAG, "Updating Report. ID: "+reportId+" ArgumentID: "+argumentId+" CurrentReportCount: "+contentValues.getAsInteger("report_count"));
        getContentResolver().update(ReportTable.CONTENT_URI, contentValues, "_id = ? ", new String[]{String.valueOf(reportId)});
    }

    /**
     * First report for this argument, so it starts with report_count 1.
     */
    private void createReport(final long argumentId) {
        final ContentValues reportValues = new ContentValues();
        reportValues.put("argument_id", argumentId);
        reportValues.put("report_count", 1);

        getContentResolver().insert(ReportTable.CONTENT_URI, reportValues);
    }

    /*
     * LoaderManager.LoaderCallbacks implementation
     */

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // Queries the single row at CONTENT_URI with the id appended, for example CONTENT_URI/42.
        return new CursorLoader(this, ContentUris.withAppendedId(ArgumentTable.CONTENT_URI, argumentId), null, null, null, null);
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        loadArgument(cursor);
        // Rendering happens once per load; the loader is abandoned right after.
        loader.abandon();
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {

    }
}
