/*
 * A single run that renders screenshots and asserts nothing; it fails only through an exception,
 * such as a Host timeout or a write error.
 */
package com.teltator.skepticalscience;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import webservice.WebServiceStub;

/**
 * Starts the app under Robolectric as a device would: the web-service stand-in, Main from its
 * launcher intent, the sync service Main starts; then saves each of the five tabs as
 * target/tab-<n>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The stub listens on port 80 before Main starts so the sync has a server; the finally
        // block stops it even if a step throws.
        WebServiceStub stub = new WebServiceStub(80);
        try {
            Host.mountExternalStorage();
            Application app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Main main = Robolectric.buildActivity(Main.class, launch).setup().get();
            // Returns once the sync service Main started has stopped itself and been destroyed, so
            // the tabs draw after the sync has finished.
            Host.runStartedSync();

            ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
            for (int tab = 0; tab < pager.getAdapter().getCount(); tab++) {
                pager.setCurrentItem(tab, false);
                long settled = System.currentTimeMillis() + 1500;
                // Each tab gets 1.5 s of wall time in which the looper keeps running, so its
                // loaders can deliver before the capture.
                Host.idleUntil(() -> System.currentTimeMillis() > settled);
                View screen = main.getWindow().getDecorView();
                // The bitmap takes the decor view's size, which the w360dp-h640dp qualifier fixes;
                // native graphics mode makes draw produce real pixels.
                Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
                screen.draw(new Canvas(bitmap));
                // Tab 0 is saved as tab-1.png; the target directory has to exist already.
                File file = new File("target/tab-" + (tab + 1) + ".png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Saved " + pager.getAdapter().getPageTitle(tab) + " as " + file);
            }
        } finally {
            stub.stop();
        }
    }
}
