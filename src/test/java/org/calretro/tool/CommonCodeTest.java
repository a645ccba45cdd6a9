/*
 * Checks the shared pieces without MainActivity's screens. PreferenceStore should deliver changes
 * on the looper where each listener was added. TaskRunner should run work off the main thread
 * between its start and end callbacks, with the progress shown only in between. LoadingDialog
 * should ignore back. AppListAdapter should filter by label and report only when a selection
 * starts or ends. events records what each callback saw, so one assertion checks both order and
 * thread.
 */
package org.calretro.tool;

import static org.calretro.tool.AppDriver.app;
import static org.calretro.tool.AppDriver.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.calretro.common.BaseActivity;
import org.calretro.common.LoadingDialog;
import org.calretro.common.PreferenceStore;
import org.calretro.common.TaskRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The shared pieces that the jobs rest on: preferences, background tasks and the app list. */
@RunWith(RobolectricTestRunner.class)
public class CommonCodeTest {

    /**
     * Synchronized because listener and task callbacks can add from threads other than the test's.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    /** Records what the progress indicator is told. */
    public static class ProgressActivity extends BaseActivity {
        /**
         * Holds the last show/hide call, so each callback can record the state at that moment.
         */
        boolean progressShown;

        @Override
        public void showProgress() {
            progressShown = true;
        }

        @Override
        public void hideProgress() {
            progressShown = false;
        }
    }

    @Test
    public void preferenceListenersAreToldOnTheirThreadUntilTheLastOneGoes() {
        // A second looper, so a listener's thread can be told from the test's. The test drives it
        // by hand with idle().
        HandlerThread thread = new HandlerThread("listeners");
        thread.start();
        Looper looper = thread.getLooper();
        PreferenceStore store = new PreferenceStore(app()) {
            @Override
            protected void notifyListeners(String key) {
                // Recorded before delegating, so "notify" heading the list shows the hook runs
                // before any listener hears of the change.
                events.add("notify " + key);
                super.notifyListeners(key);
            }
        };
        PreferenceStore.PreferenceListener first =
                key -> events.add(key + (Looper.myLooper() == looper ? " on its thread" : " elsewhere"));
        PreferenceStore.PreferenceListener second = key -> events.add("second " + key);
        // The listeners are added from the handler thread. The assertions expect their calls to
        // come back on that thread.
        new Handler(looper).post(() -> {
            store.addListener(first);
            store.addListener(second);
        });
        shadowOf(looper).idle();

        // Set from the test thread. The idle that follows runs the deliveries posted to the
        // listeners' looper.
        store.setBoolean("aur.accepted", true);
        shadowOf(looper).idle();
        assertTrue(store.getBoolean("aur.accepted"));
        // Listeners are called in the order they were added, and the first one reports its own
        // thread.
        assertEquals(Arrays.asList("notify aur.accepted", "aur.accepted on its thread", "second aur.accepted"), events);

        events.clear();
        store.removeListener(first);
        store.setBoolean("a", true);
        shadowOf(looper).idle();
        assertEquals(Arrays.asList("notify a", "second a"), events);

        events.clear();
        store.removeListener(second);
        store.setBoolean("b", true);
        shadowOf(looper).idle();
        // With no listener left, even notifyListeners is not called, so nothing is recorded.
        assertEquals(new ArrayList<String>(), events);
    }

    @Test
    public void aTaskStartsWorksAndEndsInOrderAndHidesTheProgress() {
        // Must come before the activity is built, so the task queues on the paused executor until
        // settle.
        AppDriver.runBackgroundTasksOnDemand();
        final ProgressActivity activity = Robolectric.buildActivity(ProgressActivity.class).setup().get();
        new TaskRunner(activity).runTask(new TaskRunner.TaskCallback() {
            @Override
            public void onTaskStart() {
                // Progress is still false here, so showProgress happens only after onTaskStart
                // returns.
                events.add("start, progress " + activity.progressShown);
            }

            @Override
            public void doWork() {
                events.add("work " + (Looper.myLooper() == Looper.getMainLooper() ? "on main" : "in background")
                        + ", progress " + activity.progressShown);
            }

            @Override
            public void onTaskEnd() {
                events.add("end, progress " + activity.progressShown);
            }
        });
        // settle runs the background work and then lets the main looper deliver onTaskEnd.
        settle();
        assertEquals(Arrays.asList("start, progress false", "work in background, progress true", "end, progress false"),
                events);
    }

    @Test
    public void theLoadingDialogShowsAndStaysUntilDismissed() {
        BaseActivity activity = Robolectric.buildActivity(ProgressActivity.class).setup().get();
        // The empty body only makes a subclass; it overrides nothing.
        LoadingDialog dialog = new LoadingDialog(activity) {
        };
        dialog.show();
        assertTrue(dialog.findViewById(R.id.message).isShown());
        dialog.onBackPressed();
        // Back leaves the dialog showing.
        assertTrue(dialog.isShowing());
    }

    private AppInfo labelled(String label) {
        ApplicationInfo info = new ApplicationInfo();
        // The package comes from the lowercased label, so Beta gives com.example.beta.
        info.packageName = "com.example." + label.toLowerCase();
        info.nonLocalizedLabel = label;
        return new AppInfo(app().getPackageManager(), info);
    }

    @Test
    public void theListFiltersByLabelAndTellsWhenASelectionStartsOrEnds() {
        final int[] changes = {0};
        AppListAdapter adapter = new AppListAdapter(app(), () -> changes[0]++);
        ListView list = new ListView(app());
        // The filter is set before any apps and still applies to the later setApps. "et" matches
        // Beta and Zeta but not Alpha, so the count is 2 and Zeta is at position 1.
        adapter.applyFilter("et");
        adapter.setApps(Arrays.asList(labelled("Alpha"), labelled("Beta"), labelled("Zeta")));
        assertEquals(2, adapter.getCount());
        assertEquals("Zeta", ((AppInfo) adapter.getItem(1)).getLabel());

        CheckBox beta = (CheckBox) adapter.getView(0, null, list).findViewById(R.id.check);
        CheckBox zeta = (CheckBox) adapter.getView(1, null, list).findViewById(R.id.check);
        // changes counts only the moves between no selection and some. Checking Beta starts a
        // selection (1); checking Zeta only adds to it (still 1).
        beta.setChecked(true);
        zeta.setChecked(true);
        assertEquals(1, changes[0]);
        beta.setChecked(false);
        assertEquals(1, changes[0]);
        // Unchecking the last checked row ends the selection: 2.
        zeta.setChecked(false);
        assertEquals(2, changes[0]);
        assertFalse(adapter.hasSelection());

        // Checking Zeta starts a new selection (3), and clearing the filter keeps it. setApps with
        // a list that lacks Zeta then drops it and reports the end (4).
        zeta.setChecked(true);
        adapter.applyFilter("");
        assertEquals(3, adapter.getCount());
        adapter.setApps(Arrays.asList(labelled("Alpha")));
        assertEquals(4, changes[0]);
        assertFalse(adapter.hasSelection());
    }
}
