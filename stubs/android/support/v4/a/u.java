/*
 * Stand-in for the support library's fragment pager adapter, which no registry serves under this
 * short name. It puts each page's fragment into the pager through the fragment manager; only the
 * shown page is primary, with its menu visible and the user-visible hint set.
 */
package android.support.v4.a;

import android.view.ViewGroup;

public abstract class u {

    private final p manager;

    public u(p manager) {
        this.manager = manager;
    }

    /** The page's fragment. */
    public abstract k a(int position);

    /** The page count. */
    public abstract int b();

    /** The page's title. */
    public abstract CharSequence b(int position);

    public int getCount() {
        return b();
    }

    public k getItem(int position) {
        return a(position);
    }

    /** Adds the page's fragment into its container, not yet primary. */
    public void instantiateItem(ViewGroup container, int position) {
        k fragment = a(position);
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        manager.add(container.getId(), fragment);
    }

    /** Makes the page's fragment the primary one and every other not. */
    public void setPrimaryItem(int position) {
        for (int i = 0; i < b(); i++) {
            k fragment = a(i);
            boolean primary = i == position;
            if (fragment.getUserVisibleHint() != primary) {
                fragment.setMenuVisibility(primary);
                fragment.setUserVisibleHint(primary);
            }
        }
    }
}
