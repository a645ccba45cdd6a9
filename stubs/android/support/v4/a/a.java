/*
 * Stand-in for the support library's permission helper, which no registry serves under this
 * short name. It hands on to the platform's own permission methods (API 23).
 */
package android.support.v4.a;

import android.app.Activity;
import android.content.Context;

public class a {

    /** The grant state of one permission: PackageManager.PERMISSION_GRANTED or _DENIED. */
    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    /** Asks for the permissions; the activity's onRequestPermissionsResult gets the answer. */
    public static void a(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
