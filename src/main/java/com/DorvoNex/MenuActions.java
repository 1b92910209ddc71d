/*
 * Routes options-menu selections; only the track-info item is handled, and only when the activity
 * is the audio player.
 */
package com.DorvoNex;

import android.app.Activity;
import android.view.MenuItem;

/**
 * Handles the items of dashboard_options_menu.
 */
public final class MenuActions {
    private MenuActions() {
    }

    /** @return whether the item was handled */
    public static boolean onMenuItemSelected(Activity activity, MenuItem item) {
        if (item.getItemId() == R.id.track_info && activity instanceof AudioplayerActivity) {
            ((AudioplayerActivity) activity).showTrackInfo();
            return true;
        }
        // Any other item or activity returns false, so the caller handles it.
        return false;
    }
}
