/*
 * Launches whatever activity the manifest's launch intent names, lets Host run the services it
 * starts, and may tap one tile by title and ask for its track info. It then prints what the screen
 * shows, draws the window into a PNG, and asserts the launcher class, the receiver declaration and
 * the tile count.
 */
package com.DorvoNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command: opens the manifest's launcher activity, with the host doing only a
 * device's part, saves a screenshot to target/screen.png and prints what the screen shows. With
 * -Dtap=TITLE it taps that tile, then asks for its track info.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAppTest {

    @Test
    @SuppressWarnings("unchecked")
    public void launcherOpensThePlayerScreen() throws Exception {
        Host host = new Host();
        // The launch intent comes from the manifest, so the class built here is whatever activity
        // it declares; the class check at the end fails if it is not AudioplayerActivity.
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        AppCompatActivity activity = Robolectric.buildActivity(
                (Class<AppCompatActivity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();
        host.run();

        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        // Null when the property is unset; equals(null) is then false and no tile is tapped.
        String tap = System.getProperty("tap");
        List<String> tiles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView tile = (TextView) grid.getChildAt(i);
            tiles.add(tile.getText().toString());
            if (tile.getText().toString().equals(tap)) {
                tile.performClick();
                // host.run() finishes the download and playback before the menu is opened.
                host.run();
                MenuBuilder menu = new MenuBuilder(activity);
                activity.onCreateOptionsMenu(menu);
                activity.onOptionsItemSelected(menu.findItem(R.id.track_info));
                // The cast is needed for trackInfoReady; it fails only if the launcher is some
                // other class.
                Host.waitFor(() -> ((AudioplayerActivity) activity).trackInfoReady || ShadowToast.getLatestToast() != null);
            }
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        System.out.println("Action bar: " + (activity.getSupportActionBar().isShowing() ? "shown" : "hidden")
                + (activity.getSupportActionBar().getSubtitle() != null ? ", playing " + activity.getSupportActionBar().getSubtitle() : ""));
        System.out.println("Tiles: " + tiles);
        // Same cast as above, to read the message the last failed load left.
        String error = ((AudioplayerActivity) activity).lastErrorMessage;
        if (error != null) {
            System.out.println("Last error: " + error);
        }
        if (ShadowAlertDialog.getLatestAlertDialog() != null) {
            ShadowAlertDialog dialog = org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            System.out.println("Dialog: " + dialog.getTitle() + "\n" + dialog.getMessage());
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        System.out.println("Screenshot: " + screenshot(activity));

        assertEquals(AudioplayerActivity.class, activity.getClass());
        // Throws NameNotFoundException when the receiver is not declared in the manifest, which
        // fails the test.
        host.app.getPackageManager().getReceiverInfo(new android.content.ComponentName(host.app, AudioIntentReceiver.class), 0);
        // Three tiles is the bundled playlist's length.
        assertEquals(3, tiles.size());
    }

    private static String screenshot(Activity activity) throws Exception {
        View screen = activity.getWindow().getDecorView();
        // The size is the decor view's as laid out under the configured qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // With the native graphics mode set on the class, drawing produces real pixels in the
        // bitmap.
        screen.draw(new Canvas(bitmap));
        // Relative to the working directory; target must already exist or the stream fails to
        // open.
        File file = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality 100 is ignored; compress returns false on failure,
            // which fails the test.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        return file.getPath();
    }
}
