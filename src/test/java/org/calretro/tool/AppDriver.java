/*
 * Lets a test run MainActivity under Robolectric and act on it as a user would. start first swaps
 * the AsyncTask executor for a paused one, then builds the activity and settles. showTab, tapRow
 * and pick each settle after acting, so callers always read a finished state. settle works through
 * the static background executor, so runBackgroundTasksOnDemand must run before any activity is
 * built, or the background work is never drained. install registers fake packages backed by real
 * files, and the other helpers read tabs, lists, labels and menu items back from the UI.
 */
package org.calretro.tool;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Starts the app under Robolectric and works it as a user would, for the tests. */
final class AppDriver {

    /**
     * Read and write external storage. PermissionRequesterTest uses this pair, and also its first
     * entry on its own.
     */
    static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Shared by settle. It stays null until runBackgroundTasksOnDemand runs, and then settle only
     * idles the main looper. Each start replaces it.
     */
    private static PausedExecutorService background;

    private AppDriver() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void grantStorage() {
        shadowOf(app()).grantPermissions(STORAGE);
    }

    /** Background tasks run on a paused executor so that settle() can finish them all. */
    static void runBackgroundTasksOnDemand() {
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /** Runs the main looper and the background tasks until neither has work left. */
    static void settle() {
        // The loop repeats because a finished background task can post to the main looper, and a
        // looper callback can queue a new task. It ends once runAll reports that no task ran. The
        // do-while idles the looper at least once, even with no executor.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (background != null && background.runAll() > 0);
    }

    static MainActivity start() {
        runBackgroundTasksOnDemand();
        // setup() takes the activity through create, start, resume and visible. The loads it
        // starts finish in settle.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Installs a package whose APK holds the given number of bytes. */
    static File install(String packageName, String label, String version, boolean system, int size)
            throws IOException {
        // Named after the package in the cache directory, so installing the same package again
        // overwrites the file.
        File apk = new File(app().getCacheDir(), packageName + ".apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            byte[] bytes = new byte[size];
            for (int i = 0; i < size; i++) {
                // The bytes follow i * 31 cut to a byte, so a copy can be compared by content and
                // not only by length. A size of 0 gives an empty file.
                bytes[i] = (byte) (i * 31);
            }
            out.write(bytes);
        }
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // Both source paths point at the file just written. copiesTheSelectedApksOut compares the
        // saved copy against this file's bytes.
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        // FLAG_SYSTEM decides the tab. AppsFragmentTest expects system packages on tab 1 and the
        // rest on tab 0.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app().getPackageManager()).installPackage(info);
        return apk;
    }

    static File savedApks() {
        // The folder under the shadowed external storage root where copies are saved and the third
        // tab reads.
        return new File(Environment.getExternalStorageDirectory(), "apktool");
    }

    /** The tab strip's tabs, which lie in its one child. */
    static ViewGroup tabs(MainActivity activity) {
        ViewGroup strip = activity.findViewById(R.id.tabs);
        return (ViewGroup) strip.getChildAt(0);
    }

    /** Taps the tab strip's tab at this index. */
    static void showTab(MainActivity activity, int tab) {
        tabs(activity).getChildAt(tab).performClick();
        settle();
    }

    static Fragment page(MainActivity activity, int tab) {
        ViewPager pager = activity.findViewById(R.id.pager);
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab);
    }

    static ListView list(MainActivity activity, int tab) {
        // Every page holds its list under the same id, listApps, so the tab index alone chooses
        // the list.
        return page(activity, tab).getView().findViewById(R.id.listApps);
    }

    static List<String> labels(ListView list) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row's item must be an AppInfo; any other type throws ClassCastException here.
            labels.add(((AppInfo) list.getItemAtPosition(i)).getLabel());
        }
        return labels;
    }

    /** Taps the row at this position of the shown tab's list. */
    static void tapRow(ListView list, int position) {
        // The tap goes through the list's item click listener. In the tests a second tap on a row
        // clears its selection again.
        shadowOf(list).performItemClick(position);
        settle();
    }

    static Menu menu(MainActivity activity) {
        return shadowOf(activity).getOptionsMenu();
    }

    /** The titles of the menu items other than search. */
    static List<String> actions(MainActivity activity) {
        Menu menu = menu(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Search is always in the menu, so leaving it out makes an empty result mean that no
            // selection actions are showing.
            if (menu.getItem(i).getItemId() != R.id.main_search) {
                titles.add(menu.getItem(i).getTitle().toString());
            }
        }
        return titles;
    }

    /** Picks the options menu item with this title. */
    static void pick(MainActivity activity, int titleId) {
        // Items are matched by their shown title, so tests name them by string resource and not by
        // menu id.
        String title = activity.getString(titleId);
        Menu menu = menu(activity);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                // Runs the item's action as a tap would, with no flags.
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                settle();
                return;
            }
        }
        // Reached when no item has this title, for example when nothing is selected and the
        // actions are hidden.
        throw new AssertionError("no menu item " + title);
    }
}
