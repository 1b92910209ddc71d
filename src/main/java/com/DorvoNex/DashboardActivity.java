/*
 * Base screen for dashboard activities, where each subclass decides whether the action bar is
 * hidden and whether a content ad is shown. On create it either hides the action bar or records
 * the activity's position in the list from getActivityNames in matchIndex, then loads the optional
 * ad. The options menu combines the dashboard menu resource with a share item added in code.
 * Selecting share starts a share intent, and any other item goes to MenuActions before the
 * superclass.
 */
package com.DorvoNex;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * DashboardActivity - base activity for dashboard screens.
 */
public abstract class DashboardActivity extends AndromoRecyclerActivity {

    // Index of this activity in the dashboard activity names, or -1 if not found
    int matchIndex = -1;

    // abstract methods implemented by classes that extend this class:
    protected abstract boolean hasContentAd();
    protected abstract boolean hideActionBar();

    private ImageView headerImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the action bar is hidden the lookup below is skipped, so matchIndex stays -1.
        if (hideActionBar()) {
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        } else if (matchIndex == -1) {
            // Find out if the current activity is in the "Dashboard" menu
            String[] activityNames = getActivityNames();
            String className = getClass().getName();
            // Activity names are relative to the package, so the trailing dot builds the full
            // class prefix: for package com.DorvoNex and name "Home", the match is
            // com.DorvoNex.Home.
            String packageName = getPackageName() + ".";
            for (int i = 0, n = activityNames.length; i < n; i++) {
                if (className.equals(packageName + activityNames[i])) {
                    matchIndex = i;
                    // The first match wins, so a repeated name later in the array is never
                    // reached.
                    break;
                }
            }
        }

        // Display optional content Ad.
        if (hasContentAd()) {
            AdLoader.loadContentAd(this, (LinearLayout) findViewById(com.DorvoNex.R.id.contentAdLayout));
        }
        // Runs whether or not a content ad was requested.
        AdLoader.update();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (inflater != null) {
            inflater.inflate(com.DorvoNex.R.menu.dashboard_options_menu, menu);
        }

        MenuItem menuItem;

        // Added after inflating, so the share item sits next to the resource items and is always
        // shown as an action.
        menuItem = menu.add(0, com.DorvoNex.R.id.share, 0, com.DorvoNex.R.string.options_menu_share);
        if (menuItem != null) {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(com.DorvoNex.R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (headerImage != null) {
            headerImage.setImageDrawable(null);
            headerImage.setBackgroundDrawable(null);
            headerImage = null;
        }
    }

    /**
     * Respond to selected menu items
     * @param menuItem
     * @return boolean
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // MenuActions handles the item first, and the superclass is consulted only when it returns
        // false.
        if (menuItem.getItemId() != com.DorvoNex.R.id.share) {
            return MenuActions.onMenuItemSelected(this, menuItem) || super.onOptionsItemSelected(menuItem);
        }
        startActivity(ShareIntents.createShareIntent(this));
        return true;
    }
}
