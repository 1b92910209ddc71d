/*
 * Declares what each ad network's interstitial helper must supply: loading, readiness, showing,
 * its state, its availability and release, with an Activity passed wherever the network needs one.
 */
package com.DorvoNex;

import android.app.Activity;

/**
 * Base of the interstitial ad helpers, one per ad network, each known by its name.
 */
public abstract class InterstitialHelperBase {
    protected abstract boolean load(Activity activity);

    protected abstract boolean isReady();

    protected abstract boolean show(Activity activity);

    /** One of the {@link HelperState} values. */
    protected abstract int getState();

    protected abstract boolean isAvailable();

    protected abstract void release();

    public String getName() {
        return "none";
    }
}
