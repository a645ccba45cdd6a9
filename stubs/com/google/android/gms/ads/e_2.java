/*
 * Stand-in for an ad view under this short name; ads are not rebuilt, so there is nothing to show
 * and c(), which destroys the view, has nothing to do.
 */
package com.google.android.gms.ads;

public class e_2 {

    public void c() {
    }
}
