/*
 * Activity launched by PermissionRequester to show the system permission dialog for the
 * "PERMISSIONS" string-array extra, under request code 1.
 */
package org.calretro.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

/**
 * Requests the permissions passed in the intent and broadcasts
 * "org.calretro.android.PERMISSION_RESULT" once the user has answered.
 */
public class PermissionActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCompat.requestPermissions(
                this,
                getIntent().getStringArrayExtra("PERMISSIONS"),
                1
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 is handled. The broadcast echoes the original array so
        // PermissionRequester can match it with Arrays.equals, and it carries no grant results,
        // which leaves the receiver to re-check each permission itself.
        switch (requestCode) {
            case 1: {
                final Intent i = new Intent("org.calretro.android.PERMISSION_RESULT");
                i.putExtra("PERMISSIONS", getIntent().getStringArrayExtra("PERMISSIONS"));
                sendBroadcast(i);
                finish();
                break;
            }
        }
    }
}
