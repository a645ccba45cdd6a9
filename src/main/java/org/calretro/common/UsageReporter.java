/*
 * Holds usage-report settings: the acceptance flag read from the "aur.accepted" preference, and a
 * report URL built from the package short name, device ANDROID_ID, API level and model. start and
 * stop manage a background HandlerThread that can be started again after it has been stopped.
 */
package org.calretro.common;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;

import java.util.Locale;

public class UsageReporter {

    private HandlerThread thread;
    private Handler handler;

    private String url;
    private boolean accepted;

    public UsageReporter(String packageShortName, PreferenceStore prefs) {
        String androidId = Settings.Secure.getString(
                prefs.getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID
        );
        accepted = prefs.getBoolean("aur.accepted");
        url = buildUrl(packageShortName, androidId);
    }

    private String buildUrl(String packageShortName, String androidId) {
        // Locale.US keeps the API level in ASCII digits, and spaces in the model become hyphens,
        // so a model "Model A 2" appears as "Model-A-2".
        return String.format(
                Locale.US,
                "https://usage-reports.example/%s/aur/?i=%s&o=%d&n=%s",
                packageShortName,
                androidId,
                Build.VERSION.SDK_INT,
                Build.MODEL.replace(" ", "-")
        );
    }

    public void start() {
        // Creates a thread only when none is running, so repeated calls reuse it.
        if (thread == null || handler == null) {
            thread = new HandlerThread("aur");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
    }

    public void trackEvent(String category, String eventDescription) {
        // events are not reported
    }

    public void stop() {
        if (thread == null || handler == null) return;
        try {
            // Pending messages are dropped, then join waits for the looper thread to end before
            // both fields are cleared for a later start.
            handler.removeCallbacksAndMessages(null);
            thread.quit();
            thread.join();
        } catch (Exception e) {
            e.printStackTrace();
        }
        thread = null;
        handler = null;
    }
}
