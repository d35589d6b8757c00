/*
 * Sets up the main screen as a pager of five tabbed fragments. When it is not a search launch, it
 * also runs a background task that seeds argument data on the first run and then starts a full
 * sync. The task's result string decides whether the sync starts or the error path only hides the
 * progress indicator. The sync reports back through a SyncHandler listener, which posts every
 * callback to the UI thread. The handler field is shared between the task and onDestroy: a
 * listener is registered only after the task finishes, and it is removed when the activity is
 * destroyed.
 */
package com.teltator.skepticalscience;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.teltator.skepticalscience.prefs.PreferenceActivity;
import com.teltator.skepticalscience.sync.SyncManager;
import com.teltator.skepticalscience.syncservice.ISyncListener;
import com.teltator.skepticalscience.syncservice.SyncService;
import com.teltator.skepticalscience.util.BundleHelper;
import com.teltator.skepticalscience.util.PreferenceHelper;
import com.teltator.skepticalscience.util.SearchUtil;
import com.viewpagerindicator.TabPageIndicator;

/**
 * The main activity of the Skeptical Science application.
 * This displays 5 main screens.
 *
 */

public class Main extends SherlockFragmentActivity {
  /**
   * Log tag used by the load task's error messages.
   */
  protected static final String TAG = "SkepticalScience";
  public static final String APP_VERSION = "1.2"; 
  /**
   * Results that doInBackground can return; onPostExecute starts a sync for Ok or NoBundle and
   * takes the error path for anything else.
   */
  public static final String RESULT_OK = "Ok";
  public static final String RESULT_NO_BUNDLE = "NoBundle";
  public static final String RESULT_ERROR = "Error";
   
  protected SharedPreferences prefs;
  /**
   * The listener currently registered for sync callbacks; it is replaced in onPostExecute and
   * removed and cleared in onDestroy.
   */
  protected SyncHandler handler;
  /**
   * Kept so onDestroy can cancel a task that has not finished yet.
   */
  private AsyncTask<Void, Void, String> loadTask;
  
  
  /** {@inheritDoc} */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Enable the indeterminate progress indicator in the action bar
    this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    
    
    // When handleSearchIntent returns true, no layout, prefs or load task is set up, so prefs,
    // loadTask and handler all stay null.
    if (!SearchUtil.handleSearchIntent(this, getIntent())) {
        setContentView(R.layout.tabbed_layout);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        // prefs must be assigned before this call, because execute() runs onPreExecute at once and
        // that reads prefs.
        loadTask = new LoadArgumentsTask().execute();

        ViewPager mPager = (ViewPager) findViewById(R.id.pager);
        TabPageIndicator mIndicator = (TabPageIndicator) findViewById(R.id.indicator);
        mPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
        // Bind the tabs to the ViewPager
        mIndicator.setViewPager(mPager);        
    }
  }
  

    
  /**
   * Seeds the database off the UI thread on the first run, then starts the sync from the UI thread
   * in onPostExecute.
   */
  private final class LoadArgumentsTask extends AsyncTask<Void, Void, String> {
    private ProgressDialog firstRunDialog;
    
    @Override
    protected void onPreExecute() {
      setSupportProgressBarIndeterminateVisibility(true);
      // On the first run a non-cancelable dialog blocks the screen until onPostExecute dismisses
      // it.
      if (PreferenceHelper.isFirstRun(prefs)) {
        firstRunDialog = new ProgressDialog(Main.this);
        firstRunDialog.setCancelable(false);
        firstRunDialog.setMessage(getString(R.string.first_run_sync));
        firstRunDialog.show();
      }
    }
   
    @Override
    protected String doInBackground(Void... none) {
      String result = RESULT_OK;
      try {
        if (PreferenceHelper.isFirstRun(prefs)) {
          // Clear out all imported argument data
          BundleHelper.clearArgumentData(Main.this);
          BundleHelper.seedDatabase(Main.this);  // Only do this on the first run of the app.
           
          // The flag is cleared only after seeding succeeds, so a general failure leaves first_run
          // set and seeding is tried again on the next launch.
          SharedPreferences.Editor editor = prefs.edit();
          editor.putBoolean("first_run", false);
          editor.commit();
        }
      } catch (UnsupportedOperationException uoe) {
        Log.e(TAG, "No argument bundle available");
        // A missing bundle also clears the flag, so seeding is not retried, and the sync still
        // runs because NoBundle counts as a success.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("first_run", false);
        editor.commit();
        result = RESULT_NO_BUNDLE;
      } catch (Exception e) {
        Log.e(TAG, "An error occured performing initial sync", e);
        // first_run stays set here, and onPostExecute skips the sync.
        result = RESULT_ERROR;
      }
      
      return result;
    }
    
    @Override
    protected void onPostExecute(String result) {
      if (null != firstRunDialog) {
        firstRunDialog.dismiss();
      }

      if (result.equals(RESULT_OK) || result.equals(RESULT_NO_BUNDLE)) {
        // Any earlier listener is unregistered first, so only one SyncHandler per activity is
        // registered at a time.
        if (null != handler) {
          SyncService.removeListener(handler);
          handler = null;
        }
        
        handler = new SyncHandler();
        SyncManager.syncAll(Main.this, handler);
        
      } else {
        onSyncError();
      }
    }
  }
  
  /**
   * Sync callbacks may arrive on another thread; each one posts its work to a Handler bound to the
   * thread that built this object (the UI thread, in onPostExecute), so the progress indicator
   * changes only there.
   */
  private final class SyncHandler implements ISyncListener {
    private final Handler handler = new Handler();
    
    public SyncHandler() {
    }
    
    @Override
    public void onSyncComplete() {
      handler.post(new Runnable() {
        @Override
        public void run() {
          setSupportProgressBarIndeterminateVisibility(false);
        }
      });
    }
    
    @Override
    public void onSyncError(Throwable error) {
      Log.e("onSyncError", "An error occured syncing.", error);
      handler.post(new Runnable() {
        @Override
        public void run() {
          Main.this.onSyncError();
        }
      });
    }
    
    @Override
    public void onSyncStarted() {
      handler.post(new Runnable() {
        @Override
        public void run() {
          setSupportProgressBarIndeterminateVisibility(true);
        }
      });
    }
   
  }
  
  /**
   * Called when syncing fails; hides the progress indicator.
   */
  protected final void onSyncError() {
    Log.d("onSyncError", "A sync error occured");
    setSupportProgressBarIndeterminateVisibility(false);
  }
  

  /** {@inheritDoc} */
  @Override
  public final void onDestroy() {
    // handler is null here when the search path ran in onCreate or the load task has not finished.
    // An unfinished task is cancelled, so it registers no listener for this destroyed activity.
    if (loadTask != null) {
      loadTask.cancel(false);
    }
    SyncService.removeListener(handler);
    handler = null;
    super.onDestroy();
  }


  /** {@inheritDoc} */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    final MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.main_menu, menu);
    return true;
  }


  /* executed when a menu item is selected */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {  
    boolean menuPressHandled = true; // We assume at first that the menu press was handled
    Intent i;
    
    switch (item.getItemId()) {

      case R.id.settings:
        i = new Intent(this, PreferenceActivity.class);
        startActivity(i);
        break;
      case R.id.search:
        onSearchRequested();
        break;
      default:
        // Menu ids not listed above are passed to the superclass, and its result becomes the
        // return value.
        menuPressHandled = super.onOptionsItemSelected(item);
        break;
    }

    return menuPressHandled;
  }
  

  /**
   * TABS and TITLES are parallel arrays: index n gives both the fragment class and the title for
   * page n, so both must keep the same order and length.
   */
  public class MainPagerAdapter extends FragmentPagerAdapter {
    private final Class<?>[] TABS = new Class<?>[] {
        BrowseArgumentsFragment.class,
        MostUsedArgumentsFragment.class,
        ReportsFragment.class,
        NewsFragment.class,
        AboutFragment.class
    };
    
    /**
     * getString can run in a field initializer because this inner adapter is built from onCreate,
     * after the activity exists.
     */
    private final String[] TITLES = new String[] {
        getString(R.string.browse_tab_title),
        getString(R.string.top_tab_title),
        getString(R.string.reports_tab_title),
        getString(R.string.news_tab_title),
        getString(R.string.about_tab_title)
    };
    
    public MainPagerAdapter(final FragmentManager fragmentManager) {
      super(fragmentManager);
    }
    
    @Override
    public Fragment getItem(int position) {
      Fragment fragment = null;
      try {
        // newInstance needs a public no-argument constructor; if creation throws, getItem returns
        // null.
        fragment = (Fragment) TABS[position].newInstance();
      } catch (Exception e) {
        // Do nothing.
      }
      
      return fragment;
    }
    
    @Override
    public int getCount() {
      return TABS.length;
    }
   
    @Override 
    public CharSequence getPageTitle(int position) {
      return TITLES[position];
    }
  }
}
