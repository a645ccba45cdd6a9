/*
 * Stand-in for the support library's fragment manager, which no registry serves under this short
 * name. It hands on to the platform's own FragmentManager.
 */
package android.support.v4.a;

import android.app.Fragment;
import android.app.FragmentManager;

public class p {

    private final FragmentManager manager;

    public p(FragmentManager manager) {
        this.manager = manager;
    }

    /** Adds the fragment into the container view with this id, at once. */
    public void add(int containerId, Fragment fragment) {
        manager.beginTransaction().add(containerId, fragment).commit();
        manager.executePendingTransactions();
    }
}
