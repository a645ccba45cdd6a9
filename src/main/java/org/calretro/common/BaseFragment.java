/*
 * Base fragment that owns a PreferenceStore for its whole lifetime. It registers itself as a
 * listener in onCreate and removes itself in onDestroy, so subclasses can override
 * onPreferenceChanged. The host supplies a TaskRunner and an optional UsageReporter through
 * setters. runBackgroundTask needs the runner set first, while trackEvent does nothing without a
 * reporter. After each detach the fragment clears the superclass's private child fragment manager
 * field through reflection, and applyFilter is an empty hook for subclasses.
 */
package org.calretro.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.lang.reflect.Field;

public class BaseFragment extends Fragment implements PreferenceStore.PreferenceListener {

    /**
     * The lookup runs once per class. If "mChildFragmentManager" is missing, childManagerField
     * stays null and onDetach() skips the reset.
     */
    private static final Field childManagerField;
    static {
        Field f = null;
        try {
            f = Fragment.class.getDeclaredField("mChildFragmentManager");
            f.setAccessible(true);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        childManagerField = f;
    }

    private TaskRunner taskRunner;
    protected UsageReporter usageReporter;
    protected PreferenceStore preferences;

    public void applyFilter(String query) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pairs with removeListener in onDestroy(), so each instance registers itself once.
        preferences = new PreferenceStore(getActivity());
        preferences.addListener(this);
    }

    protected void trackEvent(String category, String action) {
        if (usageReporter != null) usageReporter.trackEvent(category, action);
    }

    /**
     * Delegates to the host-supplied runner, so calling it before setTaskRunner throws
     * NullPointerException.
     */
    protected void runBackgroundTask(TaskRunner.TaskCallback task) {
        taskRunner.runTask(task);
    }

    public void setTaskRunner(TaskRunner taskRunner) {
        this.taskRunner = taskRunner;
    }

    public void setUsageReporter(UsageReporter usageReporter) {
        this.usageReporter = usageReporter;
    }


    // reset the reflected fragment field "mChildFragmentManager" to null after super.onDetach()
    @Override
    public void onDetach() {
        super.onDetach();
        if (childManagerField != null) {
            try {
                // Reflection failures here are only printed, and detaching carries on.
                childManagerField.set(this, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPreferenceChanged(String key) {
    }

    @Override
    public void onDestroy() {
        preferences.removeListener(this);
        super.onDestroy();
    }
}
