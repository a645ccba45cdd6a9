package org.calretro.common;

import android.os.Bundle;
import android.support.v4.a.k;

import java.lang.reflect.Field;

public class BaseFragment extends k implements PreferenceStore.PreferenceListener {

    /**
     * The lookup runs once per class. If "B" is missing, childManagerField stays null and b()
     * skips the reset.
     */
    private static final Field childManagerField;
    static {
        Field f = null;
        try {
            f = k.class.getDeclaredField("B");
            f.setAccessible(true);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        childManagerField = f;
    }

    private TaskRunner taskRunner;
    protected UsageReporter usageReporter;
    protected PreferenceStore preferences;

    public void logMessage(String msg) {
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        // Pairs with removeListener in r(), so each instance registers itself once.
        preferences = new PreferenceStore(h());
        preferences.addListener(this);
    }

    protected void trackEvent(String category, String action) {
        // A reporter is optional; without one, events are dropped.
        if (usageReporter != null) usageReporter.trackEvent(category, action);
    }

    protected void runBackgroundTask(TaskRunner.TaskCallback task) {
        // setTaskRunner must be called first, because taskRunner is not null-checked here.
        taskRunner.runTask(task);
    }

    public void setTaskRunner(TaskRunner taskRunner) {
        this.taskRunner = taskRunner;
    }

    public void setUsageReporter(UsageReporter usageReporter) {
        this.usageReporter = usageReporter;
    }


    // reset the reflected fragment field "B" to null after super.b()
    @Override
    public void b() {
        super.b();
        if (childManagerField != null) {
            try {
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
    public void r() {
        // This is the last listener removal for this instance. The store unregisters from
        // SharedPreferences once no listeners remain.
        preferences.removeListener(this);
        super.r();
    }
}
