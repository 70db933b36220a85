/*
 * Runs JUnit on the nested Launch class from a plain main method and turns the outcome into the
 * process exit code. Launch registers a MediaStore provider and resolves the launcher activity
 * from the package manager. It drives that activity through its lifecycle, walks the decor view
 * tree to print visible texts and toolbar menu titles, and then tries to render the window into a
 * PNG.
 */
package com.galvolix.bluetooth_app_sender_apk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.providers.media.MediaProvider;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (see README): runs the app in Robolectric, its host here. Launches the
 * launcher activity as Android does, prints what its screen shows, and saves a picture of the
 * window to target/main-screen.png when Robolectric can draw it. No test: it asserts nothing.
 */
public class StartApp {
    public static void main(String[] args) {
        // This is set before JUnitCore runs because Robolectric reads it while the runner sets up
        // its Android classes.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Launch.class);
        // JUnitCore only collects failures, so their stack traces are printed here to show why the
        // launch broke.
        for (Failure failure : result.getFailures()) {
            failure.getException().printStackTrace();
        }
        // The exit status is 0 only when launch finished without a failure, so a calling script
        // can tell the two outcomes apart.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Native graphics mode lets draw() produce real pixels. The qualifiers fix a 360 by 640 dp
     * screen at xhdpi, which is twice mdpi, so the screen is 720 by 1280 pixels.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Launch {
        @Test
        public void launch() throws Exception {
            // The provider is registered before the activity is built, so a MediaStore query made
            // while the screen starts has a provider to answer it.
            Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
            Context context = RuntimeEnvironment.getApplication();
            // The launcher component is taken from the manifest, as a home screen would find it.
            // If no launcher is declared, the intent is null and the run fails on the next line.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() runs create, start, post-create, resume and visible, so the views are
            // attached and laid out before they are read.
            Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
            System.out.println("Started " + launcher.getSimpleName() + ", the screen shows:");
            View window = activity.getWindow().getDecorView();
            print(window);
            Toolbar toolbar = window.findViewById(R.id.toolbar);
            // A layout without that toolbar, or a toolbar without a menu, leaves menu null, and
            // the loop then prints nothing.
            Menu menu = toolbar == null ? null : toolbar.getMenu();
            for (int i = 0; menu != null && i < menu.size(); i++) {
                System.out.println("  menu item: " + menu.getItem(i).getTitle());
            }
            // Drawing is tried on its own and every Throwable is caught, so a failure only prints
            // a message and the launch still counts as successful. For example, a window of width
            // 0 makes createBitmap throw.
            try {
                Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
                window.draw(new Canvas(bitmap));
                File picture = new File("target/main-screen.png");
                try (OutputStream out = new FileOutputStream(picture)) {
                    // The quality value 100 has no effect on PNG, which is lossless.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Picture of the window: " + picture.getAbsolutePath());
            } catch (Throwable t) {
                System.out.println("Robolectric could not draw the window here: " + t);
            }
        }

        /**
         * This is a depth-first walk. isShown is false for a view whose ancestor is hidden, so
         * returning here skips the whole hidden subtree.
         */
        private static void print(View view) {
            if (!view.isShown()) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
            }
            // Children are visited in index order. For a leaf view the instanceof test fails at
            // once, so the loop body never runs.
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
