/*
 * Unlike AppDriver.start, it keeps AsyncTask's default executor, so background loads run on real
 * threads. Its own settle therefore waits by wall-clock time instead of draining a paused
 * executor.
 */
package org.calretro.tool;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: launches MainActivity under Robolectric as the launcher would, lets the
 * background loads finish, taps each tab in turn and prints its rows, then shows the first again
 * and saves the window to target/screenshot.png. It asserts nothing and is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();

        ViewGroup tabs = AppDriver.tabs(activity);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // Tapping a tab starts its load, and settle gives the load time to fill the list
            // before the rows are read.
            tabs.getChildAt(i).performClick();
            settle();
            // Tabs are printed counting from 1, while i counts from 0.
            System.out.println("Tab " + (i + 1) + ": " + ((TextView) tabs.getChildAt(i)).getText());
            ListView list = AppDriver.list(activity, i);
            for (int row = 0; row < list.getCount(); row++) {
                AppInfo app = (AppInfo) list.getItemAtPosition(row);
                System.out.println("  " + app.getLabel() + " (" + app.getPackageName() + ") "
                        + app.getVersionName() + ", " + app.getSize() + " bytes");
            }
            // An empty list prints a placeholder line, so every tab shows some output.
            if (list.getCount() == 0) {
                System.out.println("  (no rows)");
            }
        }
        tabs.getChildAt(0).performClick();
        settle();

        View window = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view. A zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    private static void settle() throws InterruptedException {
        // 40 rounds of idling with 25 ms sleeps wait about one second. A load that takes longer
        // leaves its rows missing from the printout.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }
}
