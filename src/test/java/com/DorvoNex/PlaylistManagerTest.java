/*
 * Exercises the playlist manager service directly: each test builds it, hands it action intents,
 * runs its worker looper and then the main looper, and checks the broadcasts it sends and the
 * status it keeps in shared preferences. A receiver registered before each test collects every
 * broadcast in order, so a test can check the last one or an earlier one. Playlist files are
 * written and rewritten to test saving, loading, the max-age rule and cancelling, and the file and
 * expander classes are also tested on their own.
 */
package com.DorvoNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix for the manager's names: actions are M + "action." + name, broadcasts M +
     * "broadcast." + name.
     */
    private static final String M = "com.DorvoNex.Audioplayer_1579125940_a25e788d9b.PlaylistManager.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast of the test in arrival order; it is not cleared between run() calls within
     * one test.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        // The current playlist is static, so each test starts without one.
        Audioplayer_1579125940_a25e788d9b_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        // An intent filter matches only if it holds every category the intent carries, so the
        // default category is added in case broadcasts carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(M + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Starts the manager as Android does and runs its worker; returns the last broadcast. */
    private Intent run(Intent... intents) {
        // A new instance per call, so nothing queued on an earlier worker looper carries over.
        Audioplayer_1579125940_a25e788d9b_PlaylistManager manager =
                Robolectric.buildService(Audioplayer_1579125940_a25e788d9b_PlaylistManager.class).create().get();
        for (Intent intent : intents) {
            // Every intent is handed over before the worker looper runs any of them; the cancel
            // test relies on CANCEL having arrived by then.
            manager.onStartCommand(intent, 0, 1);
        }
        // Worker first, where the work is done; then the main looper, where LocalBroadcastManager
        // delivers what the worker sent.
        shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // Throws if no broadcast has arrived in the whole test.
        return received.get(received.size() - 1);
    }

    private static Intent intent(String action) {
        // Explicit intent: the component names the manager, the action says what to do.
        return new Intent(M + "action." + action, null, RuntimeEnvironment.getApplication(),
                Audioplayer_1579125940_a25e788d9b_PlaylistManager.class);
    }

    /**
     * A maxAge of 0 sets no limit, as the max-age test shows by loading a 25-hour-old file with
     * it.
     */
    private static Intent load(String fileName, long maxAge) {
        return intent("LOAD").putExtra(Audioplayer_1579125940_a25e788d9b_PlaylistManager.EXTRA_FILENAME, fileName)
                .putExtra(Audioplayer_1579125940_a25e788d9b_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
    }

    private static Intent expand(boolean save) {
        // Expands the bundled resource arrays toward the file "saved"; the save flag decides
        // whether that file is written.
        return intent("EXPAND")
                .putExtra(Audioplayer_1579125940_a25e788d9b_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(Audioplayer_1579125940_a25e788d9b_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Audioplayer_1579125940_a25e788d9b_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(Audioplayer_1579125940_a25e788d9b_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(Audioplayer_1579125940_a25e788d9b_PlaylistManager.EXTRA_FILENAME, "saved")
                .putExtra(Audioplayer_1579125940_a25e788d9b_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, save);
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(Audioplayer_1579125940_a25e788d9b_PlaylistManager.EXTRA_STATUS);
    }

    private static Playlist header() {
        // Every header field is set, so a save and load round trip can be compared field by field.
        Playlist playlist = new Playlist("pl-1", "Evening list");
        playlist.description = "desc";
        playlist.image = "img.png";
        playlist.author = "Ann";
        playlist.link = "http://localhost/list";
        return playlist;
    }

    @Test
    public void expandSavesAndLoadsBackWhole() {
        Audioplayer_1579125940_a25e788d9b_PlaylistManager.setCurrentPlaylist(header());
        // One run sends more than one broadcast: EXPANDED first, with the current playlist's id,
        // and SAVED last.
        Intent saved = run(expand(true));
        assertEquals(M + "broadcast.PLAYLIST_SAVED", saved.getAction());
        assertEquals(M + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals("pl-1", received.get(0).getStringExtra(Audioplayer_1579125940_a25e788d9b_PlaylistManager.EXTRA_PLAYLIST_ID));
        // Expansion also leaves the three tracks in AudioService's static playlist field.
        assertEquals(3, ((Playlist) ReflectionHelpers.getStaticField(AudioService.class, "playlist")).tracks.size());

        Audioplayer_1579125940_a25e788d9b_PlaylistManager.setCurrentPlaylist(null);
        // No playlist is in memory, so every field checked below came back from the file
        // expand(true) wrote.
        Intent loaded = run(Audioplayer_1579125940_a25e788d9b_PlaylistManager.createLoadIntent(app, "saved"));
        assertEquals(M + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("pl-1", loaded.getStringExtra(Audioplayer_1579125940_a25e788d9b_PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist playlist = Audioplayer_1579125940_a25e788d9b_PlaylistManager.getCurrentPlaylist();
        assertEquals("Evening list|desc|img.png|Ann|http://localhost/list",
                playlist.title + "|" + playlist.description + "|" + playlist.image + "|" + playlist.author + "|" + playlist.link);
        assertEquals(3, playlist.tracks.size());
        assertEquals("Noon", playlist.tracks.get(1).title);
        assertEquals("http://localhost:8000/noon.wav", playlist.tracks.get(1).url);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1579125940_a25e788d9b_PlaylistManager.getStatus(app));
    }

    @Test
    public void expandWithoutSaveOrCurrentPlaylist() {
        // With no current playlist, expansion fails even though saving was asked for.
        Intent error = run(expand(true));
        assertEquals("ERROR_EXPANDING", status(error));

        Audioplayer_1579125940_a25e788d9b_PlaylistManager.setCurrentPlaylist(header());
        assertEquals(M + "broadcast.PLAYLIST_EXPANDED", run(expand(false)).getAction());
        // With save false the playlist is expanded in memory only, no file is written, and the
        // recorded status is EXPANDED.
        assertFalse(app.getFileStreamPath("saved").exists());
        assertEquals(PlaylistStatus.EXPANDED, Audioplayer_1579125940_a25e788d9b_PlaylistManager.getStatus(app));
    }

    @Test
    public void loadFailuresSayWhy() throws Exception {
        // A missing file gives NOT_FOUND; an empty file name instead gives the ERROR broadcast
        // with status ERROR_LOADING.
        assertEquals("NOT_FOUND", status(run(load("absent", 0))));
        Intent noName = run(load("", 0));
        assertEquals(M + "broadcast.ERROR", noName.getAction());
        assertEquals("ERROR_LOADING", status(noName));

        try (java.io.FileOutputStream out = app.openFileOutput("junk", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        // A file that exists but does not parse broadcasts PLAYLIST_NOT_LOADED, not ERROR, with
        // the same ERROR_LOADING status.
        Intent junk = run(load("junk", 0));
        assertEquals(M + "broadcast.PLAYLIST_NOT_LOADED", junk.getAction());
        assertEquals("ERROR_LOADING", status(junk));
    }

    /** A playlist file saved at the given time, as SAVE writes it. */
    private void savedAt(String fileName, long timestamp) throws Exception {
        // Saves header() with no tracks; the file is then rewritten with its timestamp replaced.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile(header());
        file.save(app, fileName);
        byte[] bytes = java.nio.file.Files.readAllBytes(app.getFileStreamPath(fileName).toPath());
        // Mode 0 replaces the file: bytes 0 to 3 are kept, bytes 4 to 11 become the timestamp as a
        // big-endian long, and the rest is copied unchanged, so the length stays the same;
        // savedAt(..., 1234L) reads back timestamp 1234.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(fileName, 0))) {
            out.write(bytes, 0, 4);
            out.writeLong(timestamp);
            out.write(bytes, 12, bytes.length - 12);
        }
    }

    @Test
    public void maxAgeRejectsOldAndFuturePlaylists() throws Exception {
        long now = System.currentTimeMillis();
        // 90,000,000 ms is 25 hours, older than the 86,400,000 ms (24-hour) limit, so the load is
        // STALE.
        savedAt("old", now - 90_000_000L);
        assertEquals("STALE", status(run(load("old", 86_400_000L))));
        assertEquals(M + "broadcast.PLAYLIST_LOADED", run(load("old", 0)).getAction());

        savedAt("future", now + 60_000L);
        // A timestamp a minute ahead is also STALE, so an age below zero counts as out of range.
        assertEquals("STALE", status(run(load("future", 86_400_000L))));

        savedAt("recent", now - 1000L);
        // One second old is well inside 24 hours and loads.
        assertEquals(M + "broadcast.PLAYLIST_LOADED", run(load("recent", 86_400_000L)).getAction());
    }

    @Test
    public void saveWritesTheCurrentPlaylist() {
        // No current playlist, so there is nothing to save and the status is ERROR_SAVING.
        assertEquals("ERROR_SAVING", status(run(intent("SAVE").putExtra(Audioplayer_1579125940_a25e788d9b_PlaylistManager.EXTRA_FILENAME, "x"))));
        Audioplayer_1579125940_a25e788d9b_PlaylistManager.setCurrentPlaylist(header());
        Intent saved = run(intent("SAVE").putExtra(Audioplayer_1579125940_a25e788d9b_PlaylistManager.EXTRA_FILENAME, "x"));
        assertEquals(M + "broadcast.PLAYLIST_SAVED", saved.getAction());
        assertTrue(app.getFileStreamPath("x").exists());
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1579125940_a25e788d9b_PlaylistManager.getStatus(app));
        // Once SAVE has finished, the saving-or-expanding helper reads false again.
        assertFalse(Audioplayer_1579125940_a25e788d9b_PlaylistManager.isSavingOrExpanding(app));
    }

    @Test
    public void cancelStopsLoadAndExpansion() throws Exception {
        savedAt("list", System.currentTimeMillis());
        // LOAD and CANCEL are both handed over before the worker runs, so the load ends cancelled
        // and no playlist becomes current.
        Intent cancelled = run(load("list", 0), intent("CANCEL"));
        assertEquals("CANCELLED_LOADING", status(cancelled));
        assertNull(Audioplayer_1579125940_a25e788d9b_PlaylistManager.getCurrentPlaylist());

        Audioplayer_1579125940_a25e788d9b_PlaylistManager.setCurrentPlaylist(header());
        run(expand(true), intent("CANCEL"));
        // Reads the second broadcast received in this test, not the last one of this run.
        assertEquals("CANCELLED_EXPANDING", status(received.get(1)));
        // The cancelled expansion leaves no "saved" file.
        assertFalse(app.getFileStreamPath("saved").exists());
    }

    @Test
    public void theRulesOfPlaylistFileAndExpander() throws Exception {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        try {
            // A missing file makes load throw FileNotFoundException rather than return.
            file.load(app, "none");
            throw new AssertionError("loaded a missing file");
        } catch (java.io.FileNotFoundException expected) {
            // the manager's NOT_FOUND
        }
        savedAt("list", 1234L);
        file.load(app, "list");
        // The value savedAt wrote into bytes 4 to 11 is read back unchanged.
        assertEquals(1234L, file.timestamp);
        assertFalse(file.isCancelled());
        // Cancellation is read from state alone, so setting the field is enough.
        file.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        assertTrue(file.isCancelled());

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "t");
        // Fewer titles than files and no descriptions or types: the second track still gets its
        // URL, with an empty title.
        expander.append(new String[] {"u1", "u2"}, new String[] {"one"}, new String[0], new String[0]);
        Playlist playlist = expander.toPlaylist();
        assertEquals("", playlist.tracks.get(1).title);
        assertEquals("u2", playlist.tracks.get(1).url);
        expander = new Playlist.PlaylistExpander("id", "t");
        expander.cancel();
        assertTrue(expander.isCancelled());
        // append returns the expander, so calls chain; once cancelled it adds nothing, and the
        // playlist has no tracks.
        assertEquals(0, expander.append(new String[] {"u"}, new String[0], new String[0], new String[0]).toPlaylist().tracks.size());
    }

    @Test
    public void statusHelpersReadThePreferences() {
        // With no status stored yet, the status reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audioplayer_1579125940_a25e788d9b_PlaylistManager.getStatus(app));
        // Writes the status straight into the manager's preferences under the key STATUS; commit()
        // writes synchronously, so the helpers see it at once.
        app.getSharedPreferences("com.DorvoNex.Audioplayer_1579125940_a25e788d9b.PlaylistManager", 0)
                .edit().putString("STATUS", "EXPANDING").commit();
        // EXPANDING alone makes all three helpers true.
        assertTrue(Audioplayer_1579125940_a25e788d9b_PlaylistManager.isExpanding(app));
        assertTrue(Audioplayer_1579125940_a25e788d9b_PlaylistManager.isLoadingOrExpanding(app));
        assertTrue(Audioplayer_1579125940_a25e788d9b_PlaylistManager.isSavingOrExpanding(app));
    }
}
