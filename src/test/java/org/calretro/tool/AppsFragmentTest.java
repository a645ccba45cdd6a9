/*
 * Tests the Installed and System tabs, using four fake packages installed before start alongside
 * the app itself. Rows are selected by tapping. The menu or the long-press dialog then copies,
 * mails, uninstalls or prints the selection. Results are read back from the saved-APK directory,
 * toasts, started intents and a shadow PrintManager. The print test reads the fragment's private
 * printWebView field and finishes its page load by hand, because printing waits for that load.
 */
package org.calretro.tool;

import static org.calretro.tool.AppDriver.actions;
import static org.calretro.tool.AppDriver.install;
import static org.calretro.tool.AppDriver.labels;
import static org.calretro.tool.AppDriver.list;
import static org.calretro.tool.AppDriver.pick;
import static org.calretro.tool.AppDriver.savedApks;
import static org.calretro.tool.AppDriver.settle;
import static org.calretro.tool.AppDriver.showTab;
import static org.calretro.tool.AppDriver.tapRow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppsFragmentTest.RecordingPrintManager.class)
public class AppsFragmentTest {

    /** Robolectric has no print service; this records the print jobs that are started. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * Static, so the shadow and the test see the same list. It outlives a single test, so
         * setUp clears it.
         */
        static final List<String> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            // Only the job name is recorded, and no PrintJob is returned.
            jobs.add(name);
            return null;
        }
    }

    private File beta;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        RecordingPrintManager.jobs.clear();
        // 1536 * 1024 = 1,572,864 bytes, which is 1.5 times 1,048,576. The row is therefore
        // expected to show 1.50 MB.
        beta = install("com.example.beta", "Beta", "2.0", false, 1536 * 1024);
        install("com.example.alpha", "Alpha", "1.1", false, 100);
        // true sets FLAG_SYSTEM, so Settings and Clock go to the System tab.
        install("com.example.settings", "Settings", "9", true, 100);
        install("com.example.clock", "Clock", "3", true, 100);
        AppDriver.grantStorage();
        activity = AppDriver.start();
    }

    /** The packages of the uninstall requests started since the last call, sorted. */
    private List<String> uninstalled() {
        List<String> packages = new ArrayList<>();
        Intent intent;
        // Drains every started activity. Each one must be an uninstall request whose data is a
        // package: URI.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            assertEquals(Intent.ACTION_DELETE, intent.getAction());
            packages.add(intent.getData().toString());
        }
        // Sorted, so the order in which the requests are started does not matter.
        Collections.sort(packages);
        return packages;
    }

    @Test
    public void listsUserAndSystemAppsApartSortedByLabel() {
        ListView user = list(activity, 0);
        // The third user label belongs to the app under test, which is installed too and sorts
        // after Beta.
        assertEquals(Arrays.asList("Alpha", "Beta", "CalRetro Tool"), labels(user));
        assertEquals(Arrays.asList("Clock", "Settings"), labels(list(activity, 1)));

        View row = user.getAdapter().getView(1, null, user);
        assertEquals("Beta", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // String.format uses the default locale here, as the size text is expected to, so the
        // decimal separator matches.
        assertEquals(String.format("%.2f MB", 1.5), ((TextView) row.findViewById(R.id.size)).getText().toString());
        assertEquals("Version 2.0", ((TextView) row.findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void selectedRowsBringTheActionsToTheirTabAlone() {
        // Nothing is selected yet, so only search is in the menu.
        assertEquals(Collections.emptyList(), actions(activity));
        tapRow(list(activity, 0), 1);
        tapRow(list(activity, 0), 0);
        assertEquals(Arrays.asList("Copy APK", "Mail", "Uninstall", "Print"), actions(activity));

        showTab(activity, 1);
        // Tab 0's selection does not carry over, so the System tab shows no actions.
        assertEquals(Collections.emptyList(), actions(activity));

        showTab(activity, 0);
        // Tapping both rows again clears the actions, which shows the selection on tab 0 survived
        // the tab change; each tap now deselects.
        tapRow(list(activity, 0), 1);
        tapRow(list(activity, 0), 0);
        assertEquals(Collections.emptyList(), actions(activity));
    }

    @Test
    public void copiesTheSelectedApksOutAndToastsTheResult() throws Exception {
        tapRow(list(activity, 0), 1);
        pick(activity, R.string.main_dump);
        // The copy's name joins label and version: Beta and 2.0 give Beta2.0.apk.
        File copy = new File(savedApks(), "Beta2.0.apk");
        assertArrayEquals(Files.readAllBytes(beta.toPath()), Files.readAllBytes(copy.toPath()));
        assertEquals("Done", ShadowToast.getTextOfLatestToast());

        // With the source file gone, the second copy fails and the toast reports it.
        assertTrue(beta.delete());
        // This tap selects Beta again. The first copy must therefore have cleared the selection;
        // otherwise this tap would deselect it and pick would find no menu item.
        tapRow(list(activity, 0), 1);
        pick(activity, R.string.main_dump);
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mailsCopiesOfTheSelectedApks() {
        tapRow(list(activity, 0), 0);
        tapRow(list(activity, 0), 1);
        pick(activity, R.string.main_mail);
        // The mail intent arrives wrapped in a chooser.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        List<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        List<String> paths = new ArrayList<>();
        for (Uri file : files) {
            // Each stream URI points at an existing copy, named as in the copy test: Alpha1.1.apk
            // and Beta2.0.apk.
            assertTrue(new File(file.getPath()).isFile());
            paths.add(new File(file.getPath()).getName());
        }
        Collections.sort(paths);
        assertEquals(Arrays.asList("Alpha1.1.apk", "Beta2.0.apk"), paths);
    }

    @Test
    public void uninstallsEachSelectedApp() {
        showTab(activity, 1);
        // The System list is sorted by label, so row 0 is Clock and row 1 is Settings.
        tapRow(list(activity, 1), 0);
        tapRow(list(activity, 1), 1);
        pick(activity, R.string.main_uninstall);
        assertEquals(Arrays.asList("package:com.example.clock", "package:com.example.settings"), uninstalled());
    }

    @Test
    public void printsAReportOnceItsPageHasLoaded() throws Exception {
        tapRow(list(activity, 0), 1);
        pick(activity, R.string.main_print);
        // Reads the private field by reflection, so renaming printWebView breaks this test.
        Field field = AppsFragment.class.getDeclaredField("printWebView");
        field.setAccessible(true);
        Object userApps = AppDriver.page(activity, 0);
        WebView page = (WebView) field.get(userApps);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h1>Beta</h1>") && html.contains("com.example.beta"));
        // Nothing is printed while the page loads. Robolectric's WebView never finishes a load
        // itself, so the next step calls onPageFinished by hand.
        assertEquals(Collections.emptyList(), RecordingPrintManager.jobs);

        // The page has loaded.
        shadowOf(page).getWebViewClient().onPageFinished(page, null);
        assertEquals(Arrays.asList("CalRetro Tool Document"), RecordingPrintManager.jobs);
        // Once the job starts, the fragment lets go of its WebView.
        assertNull(field.get(userApps));
    }

    @Test
    public void longPressActsOnThePressedRowInItsTabAlone() {
        showTab(activity, 1);
        ListView system = list(activity, 1);
        // Child 1 is the second shown row, Settings.
        system.getChildAt(1).performLongClick();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            titles.add(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString());
        }
        assertEquals(Arrays.asList("Copy APK", "Mail", "Uninstall", "Print"), titles);
        // Item 2 is Uninstall. Only the pressed row is uninstalled, even though nothing was
        // selected by tapping.
        menu.clickOnItem(2);
        settle();
        assertEquals(Arrays.asList("package:com.example.settings"), uninstalled());
    }
}
