/*
 * Displays one news item in a WebView, marks it read, and lets the user share, copy or open its
 * link. onCreate takes the news id from the intent data and starts a CursorLoader. onLoadFinished
 * renders the row through loadNews and, when a row existed, sets read to true on rows with the
 * same guid. The url field starts at a site default and is replaced by the row's link, so copy and
 * open use the default until loading finishes. The share intent is attached by whichever of
 * loadNews and onCreateOptionsMenu runs second.
 */
package com.teltator.skepticalscience;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.ClipboardManager;
import android.util.Pair;
import android.webkit.WebView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.teltator.skepticalscience.data.table.NewsTable;
import com.teltator.skepticalscience.util.IOUtils;

/**
 * Shows the detail of a single news item and marks it as read.
 */
public final class ViewNewsActivity extends BaseViewActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String NEWS_URL = "link";
    /**
     * Loader id passed to initLoader; onCreateLoader does not inspect it.
     */
    private static final int DEFAULT_LOADER=-1;
    public static final String TITLE_EXTRA = "TITLE";

    private WebView   webView;
    private long      newsId;
    /**
     * Link used by copy and open; it holds the default address from onCreate until loadNews
     * overwrites it.
     */
    private String    url;
    private ShareActionProvider actionProvider;
    private Intent shareIntent;
    /**
     * Template read once per process and shared by instances; each render copies it before filling
     * placeholders.
     */
    private static StringBuilder htmlTemplate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.view_news_item);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        setSupportProgressBarIndeterminateVisibility(true);
        setHandler(new Handler());

        // The last path segment of the data URI is the news row id; a non-numeric segment makes
        // parseId throw.
        newsId = ContentUris.parseId(getIntent().getData());
        url = "http://www.skepticalscience.com";
        webView = (WebView) findViewById(R.id.webview);

        setupWebView(webView);

        webView.addJavascriptInterface(this, "newsView");

        getSupportLoaderManager().initLoader(DEFAULT_LOADER, null, this);
    }

    /**
     * Fills the template from the row and returns the read flag with the row's guid, or null when
     * the cursor is empty, in which case the page renders with blank placeholders and nothing is
     * marked.
     */
    private final Pair<ContentValues, String> loadNews(final Cursor cursor) {
        Pair<ContentValues, String> updateParams = null;
        String title = null, description = null;
        if(cursor.moveToFirst()) {
            url         = cursor.getString(NewsTable.LINK_INDEX);
            title       = cursor.getString(NewsTable.TITLE_INDEX);
            description = cursor.getString(NewsTable.DESCRIPTION_INDEX);

            setTitle(getIntent().getStringExtra(TITLE_EXTRA));

            final ContentValues values = new ContentValues(1);
            values.put("read", true);
            // The read update is keyed by guid rather than by the _id used to load the row.
            updateParams = new Pair<ContentValues, String>(values, cursor.getString(NewsTable.GUID_INDEX));

            shareIntent = ShareCompat.IntentBuilder.from(this)
                    .setChooserTitle(R.string.share_address_with)
                    .setSubject("Skeptical Science: " + title)
                    .setText(cursor.getString(NewsTable.LINK_INDEX))
                    .setType("text/plain")
                    .getIntent();

            // Updates an already created menu; otherwise onCreateOptionsMenu attaches shareIntent
            // later.
            if(actionProvider != null) {
                actionProvider.setShareIntent(shareIntent);
            }
        }

        if(htmlTemplate == null) {
            htmlTemplate = IOUtils.readContent(getResources().openRawResource(R.raw.news_template));
        }

        // Copy keeps the cached template free of this item's text.
        final StringBuilder currentArgument = new StringBuilder(htmlTemplate);

        setPlaceholder(currentArgument, "${TITLE}", title);
        setPlaceholder(currentArgument, "${DESCRIPTION}", description);

        webView.loadDataWithBaseURL("content://com.teltator.skepticalscience.files/", currentArgument.toString(), "text/html", "utf-8", null);

        return updateParams;
    }

    /**
     * Replaces every occurrence, searching from the start after each replacement; for example
     * "${TITLE}|${TITLE}" with "Ice" becomes "Ice|Ice", and null content counts as empty.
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
        getSupportMenuInflater().inflate(R.menu.view_news_menu, menu);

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
        // Handles the case where the row loaded before the menu existed.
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
            // Up finishes the activity instead of starting a parent.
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

        // Copies whatever url holds at click time, which may still be the default if the row has
        // not loaded.
        clipMgr.setText(url);
        Toast.makeText(this, getString(R.string.web_address_copied), Toast.LENGTH_SHORT).show();
    }

    private void openInBrowser() {
        final Uri webUri = Uri.parse(url);
        final Intent openIntent = new Intent(Intent.ACTION_VIEW, webUri);
        startActivity(openIntent);
    }

    /*
     * LoaderManager.LoaderCallbacks implementation
     */

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // Loads only the row whose id was appended to CONTENT_URI.
        return new CursorLoader(this, ContentUris.withAppendedId(NewsTable.CONTENT_URI, newsId), null, null, null, null);
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        final Pair<ContentValues, String> updateParams = loadNews(cursor);
        // The loader is abandoned once the page is built, before the read flag is written.
        loader.abandon();

        // Runs only when a row was found, setting read on every row whose guid equals the loaded
        // one.
        if(updateParams != null) {
            getContentResolver().update(NewsTable.CONTENT_URI, updateParams.first, "guid = ?", new String[]{updateParams.second});
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {

    }
}
