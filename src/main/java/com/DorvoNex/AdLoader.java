/*
 * Keeps the content-ad area out of the layout by setting it GONE, so it takes no space; a null
 * layout is ignored, and update does nothing.
 */
package com.DorvoNex;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: no ad is ever loaded or shown, and the content-ad area stays
 * empty.
 */
public final class AdLoader {
    private AdLoader() {
    }

    public static void loadContentAd(Activity activity, LinearLayout contentAdLayout) {
        if (contentAdLayout != null) {
            contentAdLayout.setVisibility(View.GONE);
        }
    }

    public static void update() {
    }
}
