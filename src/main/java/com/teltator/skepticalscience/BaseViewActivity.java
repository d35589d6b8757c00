package com.teltator.skepticalscience;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.lang.reflect.Method;

/**
 * Common methods for the skeptical science views.
 */
public abstract class BaseViewActivity extends SherlockFragmentActivity {

    private static final String TAG = "BaseViewActivity";
    /**
     * Stays null until setHandler is called. Subclasses must set it before a page finishes loading
     * or enlargeImage runs, because both post through it.
     */
    private Handler handler;

    protected final void setupWebView(WebView webView) {
        // Setup the WebView for progress changes and JS
        setLayerType(webView);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Only a fully loaded page hides the progress spinner. Intermediate progress
                // values leave it showing.
                if (newProgress == 100) {
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // Remove the progress
                            setSupportProgressBarIndeterminateVisibility(false);

                        }
                    });
                }
            }
        });

        // Make the background of the WebView transparent
        webView.setBackgroundColor(Color.TRANSPARENT);

        // Get the settings from the view.
        WebSettings settings = webView.getSettings();

        // Enable zoom and the built-in zoom controls
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);

        // Enable JavaScript
        settings.setJavaScriptEnabled(true);
    }

    /**
     * Set the layer type of the WebView based on the version of the Android the app is being run on.
     *
     * @param webView the view to set the layer type on.
     */
    protected static void setLayerType(WebView webView) {
        try {
            // Versions up to 15 are forced to software rendering. Reflection keeps the call from
            // binding directly to setLayerType, which does not exist before API 11.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                Method setLayerTypeMethod = webView.getClass().getMethod("setLayerType", Integer.TYPE, Paint.class);

                // The null Paint uses the default layer paint.
                setLayerTypeMethod.invoke(webView, View.LAYER_TYPE_SOFTWARE, null);

                Log.d(TAG, "WebView has been set to software due to Android bug.");
            } else {
                Log.d(TAG, "WebView is hardware accelerated because we're post ICS, yay!");
            }
        } catch (NoSuchMethodException e) {
            // No biggie, we're running on an older version of Android.
        } catch (Exception e) {
            // Log only
            Log.w(TAG, "Something bad happened trying to setLayerType.");
        }
    }

    /**
     * Callback method used to load an image in an external intent
     *
     * @param file The file to attempt to load.
     */
    public final void enlargeImage(final String file) {
        // Runs later through the handler, not in the caller's stack.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_VIEW);

                // Set the defaults for opening the file as a local file
                String scheme = "content";
                String authority = "com.teltator.skepticalscience.files";

                String result = scheme + "://" + authority + "/" + file;

                // Check to see if this is an http resource, use it directly if it is
                boolean isWebResource = file.startsWith("http");
                if (isWebResource) {
                    result = file;
                }

                intent.setDataAndType(Uri.parse(result), "image/*");

                // Only initiate the intent if we have something to let us deal with it. Show a
                // description if we don't
                ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, 0);
                if (resolveInfo != null) {
                    startActivity(intent);
                } else {
                    // Nothing handles it as an image. Try opening the http resource without the type
                    if (isWebResource) {
                        intent.setData(Uri.parse(result));

                        resolveInfo = getPackageManager().resolveActivity(intent, 0);
                        // If we now have a way to find that resource then open the intent
                        if (resolveInfo != null) {
                            startActivity(intent);
                        } else {
                            // We've still have no handler to deal with the intent.
                            showNoHandlerDialog();
                        }

                    } else {
                        // Local content URIs are not retried without a type.
                        showNoHandlerDialog();
                    }
                }

            }
        });
    }

    /**
     * Show a message to the user that no application can handle the image.
     */
    private void showNoHandlerDialog() {
        Toast.makeText(this, R.string.no_handler_message, Toast.LENGTH_LONG).show();
    }

    protected final Handler getHandler() {
        return handler;
    }

    protected final void setHandler(Handler handler) {
        this.handler = handler;
    }
}
