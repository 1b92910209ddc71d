/*
 * Builds the intent behind the Share menu option: a plain-text send with the app name as its
 * subject, wrapped in a chooser.
 */
package com.DorvoNex;

import android.app.Activity;
import android.content.Intent;

/**
 * Intents of the Share option.
 */
public final class ShareIntents {
    private ShareIntents() {
    }

    /** A chooser for sending a short text about the app. */
    public static Intent createShareIntent(Activity activity) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        send.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text));
        // The chooser asks the user to pick a target app and is titled with the menu label.
        return Intent.createChooser(send, activity.getString(R.string.options_menu_share));
    }
}
