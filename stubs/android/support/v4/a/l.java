/*
 * Stand-in for the support library's fragment activity, which no registry serves under this
 * short name: a platform Activity whose fragments live in the platform's own fragment manager.
 */
package android.support.v4.a;

import android.app.Activity;

public class l extends Activity {

    /** This activity's fragment manager. */
    public p e() {
        return new p(getFragmentManager());
    }

    /** Invalidates the options menu, so it is built again. */
    public void c() {
        invalidateOptionsMenu();
    }
}
