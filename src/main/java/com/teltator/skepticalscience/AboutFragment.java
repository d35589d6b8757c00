/*
 * Fills the about screen with the app's version name, a build number from string resources and the
 * formatted last content sync date. The activity's intent goes to SearchUtil first, and the text
 * is built only when that call returns false, meaning no search was handled. The inflated layout
 * is returned in both cases.
 */
package com.teltator.skepticalscience;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.teltator.skepticalscience.util.PreferenceHelper;
import com.teltator.skepticalscience.util.SearchUtil;

/**
 * <p>Shows information about the app: its version, build number and the date the content was last updated.</p>
 */
public class AboutFragment extends SherlockFragment {

    public AboutFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View linearLayout = inflater.inflate(R.layout.about, null);

        SherlockFragmentActivity activity = getSherlockActivity();
        // Check for incoming search
        if (!SearchUtil.handleSearchIntent(activity, activity.getIntent())) {
            try {
                // Show the version of the app and date the content was last updated
                SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(activity);
                StringBuilder appInfo = new StringBuilder();

                PackageManager manager = activity.getPackageManager();
                String packageName = activity.getPackageName();
                // Flag 0 requests no optional package details, since only versionName is read. If
                // this lookup throws NameNotFoundException, the catch prints the stack trace and
                // the text view is left unset.
                PackageInfo packageInfo = manager.getPackageInfo(packageName, 0);
                // Builds two lines, in the shape "<version label>: <versionName> (build <build
                // number>)" and then "<last update label>: <formatted sync date>". The labels come
                // from string resources, and the date comes from the default shared preferences.
                appInfo.append(getString(R.string.version)).append(": ").append(packageInfo.versionName)
                        .append(" (build ")
                        .append(getString(R.string.build_number))
                        .append(")").append("\n")
                        .append(getString(R.string.last_content_update))
                        .append(": ")
                        .append(PreferenceHelper.getFormattedLastSyncDate(preference));
                TextView textView = (TextView) linearLayout.findViewById(R.id.about_the_android_app_text);
                textView.setText(appInfo.toString());
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return linearLayout;
    }
}
