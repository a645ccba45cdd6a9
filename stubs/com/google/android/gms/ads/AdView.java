/*
 * Stand-in for the ad view; ads are not rebuilt, so there is nothing to show and destroy() has
 * nothing to do.
 */
package com.google.android.gms.ads;

/**
 * Unlike the SDK's AdView, this extends no Android view class.
 */
public class AdView {

    public void destroy() {
    }
}
