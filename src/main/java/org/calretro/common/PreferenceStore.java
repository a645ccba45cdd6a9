/*
 * Wraps the "app.settings" SharedPreferences file for boolean reads and writes and relays change
 * events to registered PreferenceListeners. It registers itself with SharedPreferences only while
 * it has at least one listener. Each change is posted to a Handler, so listeners are called on the
 * thread that added the first listener.
 */
package org.calretro.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PreferenceStore implements SharedPreferences.OnSharedPreferenceChangeListener {

    public interface PreferenceListener {
        void onPreferenceChanged(String key);
    }

    /**
     * Static, so all instances share it; getBoolean uses false for any key missing here.
     */
    private static Map<String, Object> defaults = new HashMap<String, Object>();

    private Context context;
    private SharedPreferences prefs;
    private List<PreferenceListener> listeners;
    private Handler handler;

    public Context getContext() {
        return context.getApplicationContext();
    }

    public PreferenceStore(Context context) {
        listeners = new ArrayList<>();
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences("app.settings", Context.MODE_PRIVATE);
    }

    public void setBoolean(String key, boolean value) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, value);
            // commit writes synchronously, and its success flag is ignored.
            editor.commit();
        }
    }

    public void addListener(PreferenceListener listener) {
        if (listeners.size() == 0) {
            if (handler == null) {
                // Created without a looper argument, so it binds to the current thread's looper;
                // the first addListener must run on a thread that has one.
                handler = new Handler();
            }
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
        // Duplicates are not checked, so a listener added twice is called twice per change.
        listeners.add(listener);
    }

    public boolean getBoolean(String key) {
        boolean defVal = false;
        if (defaults.containsKey(key)) {
            defVal = (Boolean) defaults.get(key);
        }
        return prefs != null ? prefs.getBoolean(key, defVal) : defVal;
    }

    protected void notifyListeners(String key) {
        for (PreferenceListener listener : listeners) {
            listener.onPreferenceChanged(key);
        }
    }

    public void removeListener(PreferenceListener listener) {
        listeners.remove(listener);
        if (listeners.size() == 0) {
            // Runs whenever the list ends up empty, even if the listener was not in it.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, final String key) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyListeners(key);
                }
            });
        }
    }
}
