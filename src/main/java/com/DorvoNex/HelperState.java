/*
 * Holds the int codes of interstitial helper states; only UNAVAILABLE, zero, is defined here.
 */
package com.DorvoNex;

/**
 * States an interstitial helper reports from getState().
 */
public final class HelperState {
    /** The helper has no ad network behind it: nothing can load or show. */
    public static final int UNAVAILABLE = 0;

    private HelperState() {
    }
}
