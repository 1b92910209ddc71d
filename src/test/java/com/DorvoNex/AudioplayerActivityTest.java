/*
 * Drives AudioplayerActivity under Robolectric against a local HTTP server whose every successful
 * answer is the same ten-byte body. It checks the tile grid, the menu, downloading and playing a
 * tapped track, the error messages a load leaves, and the track info dialog. Each test gets a new
 * Host, which resets the app's static state and runs every service the activity starts, so
 * downloads, playback and broadcasts have finished before the asserts. The current playlist is
 * static and shared, so it is cleared first and, where a test needs its own tracks, set before the
 * activity is built.
 */
package com.DorvoNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {

    /**
     * Built again for each test; its cache field is the AudioCacheService instance the activity
     * binds to, so assertions read the same cache the downloads went into.
     */
    private Host host;
    /**
     * Serves paths of the form /type/NAME with "RIFF audio" as the body, and answers 404 when the
     * first segment is "missing".
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Cleared before Host is built as well, so no playlist left by an earlier test reaches the
        // activity.
        Audioplayer_1579125940_a25e788d9b_PlaylistManager.setCurrentPlaylist(null);
        host = new Host();
        // "RIFF audio" is ten bytes in UTF-8, which is why a cached download is expected to be
        // exactly 10 bytes long.
        server = Host.server("RIFF audio".getBytes("UTF-8"));
    }

    @After
    public void tearDown() {
        // A delay of zero stops the server at once instead of waiting for exchanges still open.
        server.stop(0);
    }

    private AudioplayerActivity launch() {
        // setup() runs create, start and resume, so the activity has already asked for its
        // playlist and services; host.run() then carries those requests out.
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        host.run();
        return activity;
    }

    /** Starts on a playlist of the test server's tracks. */
    private AudioplayerActivity launchWith(String... paths) {
        // The playlist set as current here is what the activity shows, so tile i is the i-th path
        // given.
        Playlist playlist = new Playlist("test", "Test");
        for (String path : paths) {
            // The title is "Track " plus the path, which is the subtitle later tests expect once
            // that track plays.
            playlist.tracks.add(new AudioItem("Track " + path, Host.url(server, path), "", ""));
        }
        Audioplayer_1579125940_a25e788d9b_PlaylistManager.setCurrentPlaylist(playlist);
        return launch();
    }

    private static List<String> tiles(AudioplayerActivity activity) {
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        List<String> titles = new ArrayList<>();
        // Only children attached to the grid are read; with three short tracks every tile is laid
        // out, so the list holds all titles in order.
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private void tap(AudioplayerActivity activity, int tile) {
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        // The click alone only queues work; host.run() lets the download and AudioService finish
        // before the caller asserts.
        grid.getChildAt(tile).performClick();
        host.run();
    }

    @Test
    public void firstStartExpandsAndSavesTheBundledPlaylist() {
        // No current playlist, so the activity falls back to the bundled arrays, expands them and
        // saves the result.
        AudioplayerActivity activity = launch();
        assertEquals(java.util.Arrays.asList("Morning", "Noon", "Evening"), tiles(activity));
        assertTrue(activity.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILE_NAME).exists());
        assertEquals(0, activity.matchIndex);
        assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());
        assertTrue(activity.getSupportActionBar().isShowing());

        // The next start loads the saved playlist.
        Audioplayer_1579125940_a25e788d9b_PlaylistManager.setCurrentPlaylist(null);
        // Same Host, so the file written above is still there; clearing only the static playlist
        // makes this launch read it back, and status FRESH shows it was within the allowed age.
        assertEquals(3, tiles(launch()).size());
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1579125940_a25e788d9b_PlaylistManager.getStatus(activity));
    }

    @Test
    public void phoneKeepsTwoColumns() {
        RecyclerView grid = launch().findViewById(R.id.recyclerView);
        // With default qualifiers the grid uses two columns.
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void largeScreenGetsMoreColumns() {
        RecyclerView grid = launch().findViewById(R.id.recyclerView);
        int columns = ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
        assertTrue(columns > 2);
        // Attached again, it keeps the count.
        ViewGroup parent = (ViewGroup) grid.getParent();
        // Detaching and reattaching the grid must not recompute or reset the span count chosen at
        // launch.
        parent.removeView(grid);
        parent.addView(grid);
        assertEquals(columns, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void menuSharesAndHandsOtherItemsToMenuActions() {
        AudioplayerActivity activity = launch();
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.track_info));

        // Share is handled in the activity and starts a chooser wrapping an ACTION_SEND whose text
        // is the share_text string.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.share)));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(activity.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT));

        // Track info with no track tapped yet: handled, nothing shown.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.track_info)));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Overrides only hideActionBar, so any difference from a normal launch comes from this hook
     * being read during setup.
     */
    public static class BarlessActivity extends AudioplayerActivity {
        @Override
        protected boolean hideActionBar() {
            return true;
        }
    }

    @Test
    public void hideActionBarHidesTheBar() {
        BarlessActivity activity = Robolectric.buildActivity(BarlessActivity.class).setup().get();
        assertFalse(activity.getSupportActionBar().isShowing());
        // Compare with the 0 in the default launch: with the bar hidden, matchIndex stays -1.
        assertEquals(-1, activity.matchIndex);
    }

    @Test
    public void tapDownloadsAndPlaysTheTrack() {
        AudioplayerActivity activity = launchWith("/audio_wav/one.wav");
        // Tile 0 is the only track; the tap downloads it into the cache and starts playback.
        tap(activity, 0);

        String url = Host.url(server, "/audio_wav/one.wav");
        assertTrue(host.cache.isCached(url));
        File file = new File(host.cache.getItemPath(url));
        assertEquals(10, file.length());
        // Host keeps every running service by class name, so this is the AudioService instance
        // that took the play request.
        AudioService player = (AudioService) host.running.get(AudioService.class.getName());
        // Host gives every media source a 1000 ms duration and no preparation delay, so playback
        // can start within host.run().
        assertTrue(player.player.isPlaying());
        assertEquals("Track /audio_wav/one.wav", activity.getSupportActionBar().getSubtitle());
        assertNull(activity.lastErrorMessage);
    }

    @Test
    public void loadErrorsKeepTheirMessage() {
        AudioplayerActivity activity = launchWith("/missing/one.wav", "/text_html/two.wav");
        tap(activity, 0);
        // The server answers /missing with 404, and that status code appears in the stored
        // message.
        assertTrue(activity.lastErrorMessage, activity.lastErrorMessage.contains("404"));
        tap(activity, 1);
        // /text_html is answered 200 with Content-Type text/html, and that type is what ends up in
        // the message.
        assertTrue(activity.lastErrorMessage, activity.lastErrorMessage.contains("text/html"));

        // No storage: the download can't start (code -3), and the message is the track's URL.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        tap(activity, 0);
        assertEquals(Host.url(server, "/missing/one.wav"), activity.lastErrorMessage);
    }

    @Test
    public void anotherTracksFailedDownloadDoesNotStopTheTappedOne() {
        AudioplayerActivity activity = launchWith("/missing/one.wav", "/audio_wav/two.wav");
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        // The second tap comes while the first download still waits; that one fails first.
        grid.getChildAt(0).performClick();
        grid.getChildAt(1).performClick();
        host.run();
        // The failure of tile 0 must not be taken as a failure of the tile tapped last, so tile 1
        // still ends up playing.
        assertEquals("Track /audio_wav/two.wav", activity.getSupportActionBar().getSubtitle());
    }

    private void showTrackInfo(AudioplayerActivity activity) throws InterruptedException {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        // Reset first, since a true left from an earlier call would end the wait below at once.
        activity.trackInfoReady = false;
        activity.onOptionsItemSelected(menu.findItem(R.id.track_info));
        // Track info is read off the main thread; the wait ends when the dialog is ready or when
        // the failure toast appears, and gives up after about five seconds.
        Host.waitFor(() -> activity.trackInfoReady || ShadowToast.getLatestToast() != null);
    }

    @Test
    public void trackInfoShowsTheCachedFilesTags() throws Exception {
        AudioplayerActivity activity = launchWith("/audio_wav/one.wav");
        tap(activity, 0);
        String path = host.cache.getItemPath(Host.url(server, "/audio_wav/one.wav"));
        // Tags are registered for the cached file's path, so the activity must read the file the
        // download wrote, not the URL.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
        showTrackInfo(activity);

        assertEquals("Ann", activity.trackArtist);
        // No album was registered, so it reads as the empty string rather than null.
        assertEquals("", activity.trackAlbum);
        assertEquals("Folk", activity.trackGenre);
        String text = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(text, text.contains("Artist: Ann") && text.contains(Host.url(server, "/audio_wav/one.wav")));
        assertEquals("Track /audio_wav/one.wav", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // No tags at all: info is null, and every tag shows empty.
        ShadowMediaMetadataRetriever.reset();
        // Same cached file, but after reset() the retriever has no tags for it.
        showTrackInfo(activity);
        assertEquals("", activity.trackArtist);
        assertEquals("", activity.trackGenre);
    }

    @Test
    public void trackInfoWithoutACachedFileShowsTitleAndUrl() throws Exception {
        AudioplayerActivity activity = launchWith("/missing/one.wav");
        tap(activity, 0);
        // The download failed, so there is no cached file to read; title and URL still come from
        // the playlist entry.
        showTrackInfo(activity);
        assertTrue(activity.trackInfoReady);
        assertEquals("Track /missing/one.wav", activity.trackTitle);
        assertEquals(Host.url(server, "/missing/one.wav"), activity.trackUrl);
        assertEquals("", activity.trackArtist);
    }

    @Test
    public void trackInfoThatFailsToReadShowsAToast() throws Exception {
        AudioplayerActivity activity = launchWith("/audio_wav/one.wav");
        tap(activity, 0);
        String path = host.cache.getItemPath(Host.url(server, "/audio_wav/one.wav"));
        // Reading this path now throws, and the activity shows the unable_to_get_track_info toast
        // instead of a dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("bad"));
        showTrackInfo(activity);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The toast, not trackInfoReady, is what ended the wait in showTrackInfo.
        assertFalse(activity.trackInfoReady);
    }
}
