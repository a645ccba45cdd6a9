/*
 * Checks a set of runtime permissions and, when some are missing, asks for them through
 * PermissionActivity and waits for its broadcast. checkAndRequest binds a Handler to the calling
 * thread's looper, and every result reaches the callback through a post to it. The callback
 * therefore runs asynchronously even when everything is already granted. The receiver unregisters
 * itself on a matching broadcast, re-checks the permissions and stores the outcome in
 * retryAllowed. The static request helper builds a fresh instance per call.
 */
package org.calretro.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;

import java.util.Arrays;

public class PermissionRequester {

    public interface PermissionCallback {
        void onResult(boolean success);
    }

    private Context context;
    private String[] permissions;
    private PermissionCallback callback;
    private Handler handler;
    /**
     * Becomes false after a request ends with any permission still denied, and a later
     * checkAndRequest on the same instance then reports false without asking again.
     */
    private boolean retryAllowed = true;
    private PermissionResultReceiver resultReceiver = new PermissionResultReceiver();

    public PermissionRequester() {
    }
    public PermissionRequester(Context context, String[] permissions, PermissionCallback callback) {
        this.context = context;
        this.permissions = permissions;
        this.callback = callback;
    }

    public static void request(Context context, String[] permissions, PermissionCallback callback) {
        new PermissionRequester(context, permissions, callback).checkAndRequest();
    }

    private void notifyResult(final boolean success) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(success);
            }
        });
    }

    public boolean hasPermissions() {
        // ANDs the grant state of every permission, so one denial gives false and an empty array
        // gives true.
        boolean hasPermission = true;
        for (String item : permissions) {
            hasPermission &= (ActivityCompat.checkSelfPermission(context, item) == PackageManager.PERMISSION_GRANTED);
        }
        return hasPermission;
    }

    public void checkAndRequest() {
        handler = new Handler(Looper.myLooper());

        if (hasPermissions()) {
            notifyResult(true);
        } else {
            if (retryAllowed) {
                context.registerReceiver(resultReceiver, new IntentFilter("org.calretro.android.PERMISSION_RESULT"));
                final Intent i = new Intent(context, PermissionActivity.class);
                i.putExtra("PERMISSIONS", permissions);
                // Needed because the context may not be an Activity, for example an application
                // context.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            } else {
                notifyResult(false);
            }
        }
    }

    private class PermissionResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts for a different permission array content are ignored, and the
            // receiver stays registered for its own.
            if (Arrays.equals(
                    intent.getStringArrayExtra("PERMISSIONS"),
                    permissions
            )) {
                if (context != null) {
                    // Each registration handles exactly one matching broadcast.
                    context.unregisterReceiver(resultReceiver);
                }
                // PermissionActivity sends no grant results, so the outcome is read from the
                // current permission state.
                boolean hasPermission = hasPermissions();
                retryAllowed = hasPermission;
                notifyResult(hasPermission);
            }
        }
    }



}
