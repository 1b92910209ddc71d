/*
 * Every override fails or does nothing, and getState reports HelperState.UNAVAILABLE, so load,
 * isReady and show agree with isAvailable returning false.
 */
package com.DorvoNex;

import android.app.Activity;

/**
 * Interstitial helper registered under the "appbrain" name; it never loads or shows anything.
 */
public final class AppBrainInterstitialHelper extends InterstitialHelperBase {
    @Override
    protected boolean load(Activity activity) {
        return false;
    }

    @Override
    protected boolean isReady() {
        return false;
    }

    @Override
    protected boolean show(Activity activity) {
        return false;
    }

    @Override
    protected int getState() {
        return HelperState.UNAVAILABLE;
    }

    @Override
    protected boolean isAvailable() {
        return false;
    }

    @Override
    protected void release() {
    }

    @Override
    public String getName() {
        // This name is the only behavior that differs from NoOpInterstitialHelper, whose other
        // overrides are identical.
        return "appbrain";
    }
}
