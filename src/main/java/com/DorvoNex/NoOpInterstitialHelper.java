/*
 * Every operation of this interstitial helper reports failure or unavailability, and it holds
 * nothing, so release has no work.
 */
package com.DorvoNex;

import android.app.Activity;

public final class NoOpInterstitialHelper extends InterstitialHelperBase {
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
        // Reporting UNAVAILABLE keeps the state consistent with isAvailable returning false.
        return HelperState.UNAVAILABLE;
    }

    @Override
    protected boolean isAvailable() {
        return false;
    }

    @Override
    protected void release() {
    }
}
