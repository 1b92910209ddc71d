/*
 * Tests the audio cache service and its worker services under Robolectric, with a local HTTP
 * server supplying the downloads. Every cache broadcast is collected into received in arrival
 * order. Tests compare the bare action names against expected sequences such as DOWNLOADING,
 * DOWNLOADED, SAVED. Requests go in as explicit intents through host.start, and the tests call
 * host.run or Host.idle before checking results, or Host.waitFor where a result comes later. Other
 * tests drive AudioCacheMap directly for saving, loading, cancel tokens and capacity, and run the
 * saver and updater services by hand to check that cancelled requests are still answered.
 */
package com.DorvoNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every cache action and broadcast name; actions() strips it along with
     * "broadcast.".
     */
    private static final String A = "com.DorvoNex.AudioCache.";
    /**
     * Prefix of every intent extra key.
     */
    private static final String X = "com.DorvoNex.extra.";

    private Host host;
    private HttpServer server;
    /**
     * Every cache broadcast seen, in delivery order; tests clear it before checking a fresh
     * sequence.
     */
    private final List<Intent> received = new ArrayList<>();
    private String cacheFile;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // The response body; the first test expects the downloaded file to hold exactly these ten
        // bytes.
        server = Host.server("0123456789".getBytes("UTF-8"));
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Covers all seven cache broadcasts. They are sent with the default category, so the
        // filter must carry that category too for them to match.
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(A + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        cacheFile = "cache";
        // Makes "cache" the current cache file before each test.
        host.cache.setCurrentFile(cacheFile, false);
        host.run();
        // Drops the broadcasts caused by setting the file, so each test starts with an empty list.
        received.clear();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            // Example: com.DorvoNex.AudioCache.broadcast.DOWNLOADED becomes DOWNLOADED.
            actions.add(intent.getAction().substring(A.length() + "broadcast.".length()));
        }
        return actions;
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : received) {
            // Each later match replaces the earlier one, so the newest wins; the result is null if
            // none came.
            found = intent.getAction().equals(A + "broadcast." + action) ? intent : found;
        }
        return found;
    }

    private Intent action(String name) {
        // Explicit intent to AudioCacheService whose action is A plus "action." plus the name,
        // such as DOWNLOAD.
        return new Intent(A + "action." + name, null, host.app, AudioCacheService.class);
    }

    private String download(String path, boolean overwrite) {
        String url = Host.url(server, path);
        // With OVERWRITE false, an already cached copy is reused, as the second download in the
        // first test shows.
        host.start(action("DOWNLOAD").putExtra(X + "FROM_URI", url).putExtra(X + "OVERWRITE", overwrite));
        host.run();
        return url;
    }

    private int foregroundCount() {
        // Reads the service's private counter by reflection, so this string must match that
        // field's name.
        return ReflectionHelpers.getField(host.cache, "foregroundCount");
    }

    @Test
    public void downloadCachesTheFileThenFindsItInCache() throws Exception {
        // Immutable broadcast that the service is asked to fire when the download finishes; its
        // action is checked later.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        String url = Host.url(server, "/audio_wav/song.wav");
        host.start(action("DOWNLOAD").putExtra(X + "FROM_URI", url)
                .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay));
        // Checked before host.run: the request is already pending and a foreground notification is
        // already shown.
        assertTrue(host.cache.isPending(url));
        assertNotNull(shadowOf(host.cache).getLastForegroundNotification());
        // The downloader's progress shows in the notification.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("com.DorvoNex.FileDownloader.broadcast.PROGRESS")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(X + "FROM_URI", url).putExtra(X + "AUDIO_CACHE_FILENAME", cacheFile)
                .putExtra(X + "TO_PATH", "/music/song.wav").putExtra(X + "PROGRESS_BYTES", 5L).putExtra(X + "TOTAL_BYTES", 10L));
        // Delivers the posted progress broadcast before the notification is read. The notification
        // text is the last segment of TO_PATH, so /music/song.wav gives song.wav.
        Host.idle();
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("song.wav", shadowOf(notifications).getNotification(R.id.audio_download_notification)
                .extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        host.run();

        // Download start, then completion, then the save of the changed cache file, in that order.
        assertEquals("[DOWNLOADING, DOWNLOADED, SAVED]", actions().toString());
        File file = new File(last("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertEquals("0123456789", new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
        // The file sits directly in the cache directory.
        assertTrue(file.getParent().equals(host.cache.getCachePath()));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, host.cache.getItem(url).status);
        assertTrue(host.cache.isCached(url));
        // The autoplay intent was fired as the first broadcast the app sent.
        assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertFalse(host.cache.isPending(url));
        // After the last download ends, the foreground count is back to zero, foreground is
        // stopped and the notification is gone.
        assertEquals(0, foregroundCount());
        assertTrue(shadowOf(host.cache).isForegroundStopped());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        // The change was saved when the last download ended.
        assertTrue(host.app.getFileStreamPath(cacheFile).exists());

        received.clear();
        // The same URL without OVERWRITE is answered from the cache with the earlier path.
        download("/audio_wav/song.wav", false);
        assertEquals("[ALREADY_IN_CACHE]", actions().toString());
        assertEquals(file.getPath(), last("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        // Nothing downloads, so no notification is up and nothing stays counted.
        assertEquals(0, foregroundCount());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        received.clear();
        // With OVERWRITE the file downloads again, and the notification is shown while it does.
        host.start(action("DOWNLOAD").putExtra(X + "FROM_URI", url).putExtra(X + "OVERWRITE", true));
        assertNotNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        host.run();
        assertEquals("[DOWNLOADING, DOWNLOADED, SAVED]", actions().toString());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        // The new copy does not take the name song.wav again; it gets a -1 before the extension.
        assertEquals("song-1.wav", host.cache.getCachedFileName(url));
    }

    @Test
    public void refusedDownloadsAreErrors() {
        // A response of the wrong content type is refused, and the FILE extra carries the reason,
        // which mentions text/html; the same text is the assertion's failure message.
        String url = download("/text_html/page.wav", false);
        assertTrue(last("ERROR").getStringExtra(X + "FILE"), last("ERROR").getStringExtra(X + "FILE").contains("text/html"));
        // The item stays in ERROR and is not marked as cached.
        assertEquals(CacheItem.CacheStatus.ERROR, host.cache.getItem(url).status);
        assertFalse(host.cache.isCached(url));

        // A missing resource fails with its HTTP status in the message, and no foreground count is
        // left over.
        download("/missing/gone.wav", false);
        assertTrue(last("ERROR").getStringExtra(X + "FILE").contains("404"));
        assertEquals(0, foregroundCount());

        // With storage removed, download refuses at once and returns false.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(StorageChecker.isAvailable());
        assertFalse(host.cache.download(Host.url(server, "/audio_wav/later.wav")));
    }

    @Test
    public void downloadOfAnotherCacheFileIsRecordedThere() throws Exception {
        String url = Host.url(server, "/audio_wav/other.wav");
        host.start(action("DOWNLOAD").putExtra(X + "FROM_URI", url));
        // Switches the current file while the download is still queued; the result must still be
        // recorded in the file the request started under.
        host.cache.setCurrentFile(cacheFile + "-next", false);
        host.run();

        assertTrue(actions().contains("DOWNLOADED"));
        // The item is not in the new current map but is recorded in the saved "cache" file, which
        // is read back through a fresh map.
        assertFalse(host.cache.isCached(url));
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(host.app, cacheFile, new CancelToken());
        assertTrue(saved.isCached(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, saved.getItem(url).status);
        assertEquals("other.wav", saved.getFileName(url));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = download("/audio_wav/del.wav", false);
        File file = new File(host.cache.getItemPath(url));
        received.clear();
        host.start(action("DELETE").putExtra(X + "FROM_URI", url));
        // Waits for the DELETED broadcast to arrive.
        Host.waitFor(() -> !received.isEmpty());
        assertEquals("[DELETED]", actions().toString());
        assertFalse(file.exists());
        assertFalse(host.cache.isCached(url));

        // A file already gone: only unflagged.
        url = download("/audio_wav/gone.wav", false);
        // Removes the file without going through the cache.
        assertTrue(new File(host.cache.getItemPath(url)).delete());
        received.clear();
        // Deleting an item whose file is already gone still returns true, sets the status to READY
        // and sends no broadcast.
        assertTrue(host.cache.deleteCachedItem(url));
        assertFalse(host.cache.isCached(url));
        assertEquals(CacheItem.CacheStatus.READY, host.cache.getItem(url).status);
        assertTrue(received.isEmpty());
    }

    @Test
    public void savedCacheLoadsBackOnTheNextStart() throws Exception {
        // Nothing has changed yet, so with ONLY_IF_CHANGED nothing is saved and no SAVED is sent.
        host.start(action("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true));
        host.run();
        assertTrue(received.isEmpty());

        // Gets the service through its binder, as a bound client would.
        AudioCacheApi api = ((ServiceBinder<AudioCacheService>) host.cache.onBind(null)).getService();
        // Marks an item as downloaded, flagged and named, so the next ONLY_IF_CHANGED save goes
        // through.
        api.setItemSizeAndStatus("http://h/a.mp3", 77, CacheItem.CacheStatus.DOWNLOADED);
        api.setItemFlag("http://h/a.mp3", true);
        host.cache.cacheMap.setFileName("http://h/a.mp3", "a.mp3");
        host.start(action("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true));
        host.run();
        assertEquals("[SAVED]", actions().toString());

        // A new start of the app: nothing registered, the saved file is read back.
        AudioCacheService.registerCache(cacheFile, null);
        // Switching to another file and back makes cacheFile current again.
        host.cache.setCurrentFile("empty", false);
        host.cache.setCurrentFile(cacheFile, false);
        host.run();
        assertEquals("LOADED", actions().get(actions().size() - 1));
        assertTrue(api.isInCache("http://h/a.mp3"));
        assertTrue(api.isCached("http://h/a.mp3"));
        // Size, status and path all survive the round trip; the path is the cache directory joined
        // with the saved file name.
        assertEquals(77, api.getItem("http://h/a.mp3").size);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, api.getItem("http://h/a.mp3").status);
        assertEquals(new File(api.getCachePath(), "a.mp3").getPath(), api.getItemPath("http://h/a.mp3"));

        received.clear();
        // A file that does not exist gives a single ERROR broadcast.
        host.start(action("LOAD_CACHE").putExtra(X + "FILENAME", "no-such-file"));
        host.run();
        assertEquals("[ERROR]", actions().toString());

        // Another saved list loads under its own name, as often as asked.
        received.clear();
        // Saved straight from the service's map under a second name.
        host.cache.cacheMap.save(host.app, "copy", new CancelToken());
        for (int i = 0; i < 2; i++) {
            host.start(action("LOAD_CACHE").putExtra(X + "FILENAME", "copy"));
            host.run();
        }
        assertEquals("[LOADED, LOADED]", actions().toString());
        // The loaded map is registered under its file name.
        assertTrue(AudioCacheService.getCache("copy").isCached("http://h/a.mp3"));
    }

    @Test
    public void mergeAndDeleteFoldsASavedCacheIntoTheCurrentOne() throws Exception {
        // A separate saved cache holding one cached item, b.mp3.
        AudioCacheMap other = new AudioCacheMap();
        other.setCached("http://h/b.mp3", true);
        other.save(host.app, "old-" + cacheFile, new CancelToken());
        // Asks the loader to merge that file into the current cache and then delete it.
        host.start(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(X + "FILENAME", "old-" + cacheFile).putExtra(X + "MERGE_AND_DELETE", true));
        host.run();
        // The delete comes after the LOADED broadcast, so the test waits for the file to
        // disappear.
        Host.waitFor(() -> !host.app.getFileStreamPath("old-" + cacheFile).exists());

        assertEquals("LOADED", actions().get(0));
        assertTrue(host.cache.isCached("http://h/b.mp3"));
        assertFalse(host.app.getFileStreamPath("old-" + cacheFile).exists());
        // The loader records in the service's preferences, under notfound_ plus the file name,
        // that the file is gone.
        assertTrue(host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_old-" + cacheFile, false));
    }

    @Test
    public void cancelStopsSaveLoadAndTheWorkers() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.setCached("k", true);
        CancelToken cancelled = new CancelToken();
        // A token cancelled before use: save then writes no file at all, and load reads nothing
        // into the map.
        cancelled.cancel();
        map.save(host.app, "never", cancelled);
        assertFalse(host.app.getFileStreamPath("never").exists());
        map.save(host.app, "saved", new CancelToken());
        AudioCacheMap loaded = new AudioCacheMap();
        loaded.load(host.app, "saved", cancelled);
        assertFalse(loaded.contains("k"));
        try {
            // A missing file surfaces from load as FileNotFoundException.
            loaded.load(host.app, "never", new CancelToken());
            throw new AssertionError("loaded a missing file");
        } catch (FileNotFoundException expected) {
            // the loader's FILE_NOT_FOUND
        }

        for (Class<?> worker : new Class<?>[] {AudioCacheSaver.class, AudioCacheUpdater.class}) {
            String name = worker.getSimpleName();
            // A CANCEL action on its own stops each worker and takes it out of the foreground.
            android.app.Service service = host.start(new Intent("com.DorvoNex." + name + ".action.CANCEL", null, host.app, worker));
            assertTrue(name, shadowOf(service).isStoppedBySelf());
            assertTrue(name, shadowOf(service).isForegroundStopped());
        }
    }

    /** Workers that, while they open the cache file, get one more request, then a CANCEL, and are destroyed. */
    public static class CancelledSaver extends AudioCacheSaver {
        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            // Fires just as the cache file opens for writing, so the cancel arrives in the middle
            // of the save.
            cancel(this, "AudioCacheSaver");
            return super.openFileOutput(name, mode);
        }
    }

    public static class CancelledUpdater extends AudioCacheUpdater {
        /**
         * Static because Robolectric creates the service, so settings cannot be passed in. True
         * cancels while the file is read, false while it is written.
         */
        static boolean onLoad;

        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            if (onLoad) cancel(this, "AudioCacheUpdater");
            return super.openFileInput(name);
        }

        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            if (!onLoad) cancel(this, "AudioCacheUpdater");
            return super.openFileOutput(name, mode);
        }
    }

    /**
     * The request injected behind the one at work; static for the same reason as onLoad.
     */
    private static Intent queued;

    private static void cancel(IntentService worker, String name) {
        // Start ids 2 and 3 follow id 1 from work(): one more queued request, then the cancel,
        // then onDestroy, which quits the worker's looper.
        worker.onStartCommand(queued, 0, 2);
        worker.onStartCommand(new Intent("com.DorvoNex." + name + ".action.CANCEL"), 0, 3);
        worker.onDestroy();
    }

    private <T extends IntentService> void work(Class<T> worker, Intent intent) throws InterruptedException {
        T service = Robolectric.buildService(worker).create().get();
        // Starts the request with id 1, then joins the worker's handler thread, found through
        // IntentService's private looper field, for at most five seconds. That thread ends once
        // onDestroy quits the looper.
        service.onStartCommand(intent, 0, 1);
        ((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).getThread().join(5000);
        // Delivers the replies that the worker posted as local broadcasts.
        Host.idle();
    }

    private Intent update(Class<?> worker, String key) {
        // A SET_DOWNLOADED request for the given key on cache file "u", with a path.
        return new Intent("com.DorvoNex.AudioCacheUpdater.action.SET_DOWNLOADED", null, host.app, worker)
                .putExtra(X + "AUDIO_CACHE_FILENAME", "u").putExtra(X + "KEY", key).putExtra(X + "PATH", "/p");
    }

    @Test
    public void saverAndUpdaterAnswerEveryRequest() throws Exception {
        List<String> replies = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String reply : new String[] {"Saver.broadcast.SAVED", "Saver.broadcast.CANCELLED", "Saver.broadcast.ERROR",
                "Updater.broadcast.SAVED", "Updater.broadcast.CANCELLED", "Updater.broadcast.ERROR"}) {
            filter.addAction("com.DorvoNex.AudioCache" + reply);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String key = intent.getStringExtra(X + "KEY");
                // Records each reply as the last segment of its action plus the key, or the file
                // name when there is no key, such as "ERROR unregistered".
                replies.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " "
                        + (key != null ? key : intent.getStringExtra(X + "FILENAME")));
            }
        }, filter);
        // A save of a file under which no map is registered, and an update that lacks PATH: both
        // fail, and each is still answered with ERROR.
        host.start(new Intent(host.app, AudioCacheSaver.class).putExtra(X + "FILENAME", "unregistered"));
        host.start(new Intent("com.DorvoNex.AudioCacheUpdater.action.SET_DOWNLOADED", null, host.app, AudioCacheUpdater.class)
                .putExtra(X + "AUDIO_CACHE_FILENAME", "f").putExtra(X + "KEY", "k"));
        Host.idle();
        assertEquals("[ERROR unregistered, ERROR k]", replies.toString());

        // A cancel while the cache file is written or read: the request at work and the one queued
        // behind it are answered, and a cancelled load saves nothing over the file.
        replies.clear();
        // Registers s1 so the save gets as far as opening the file, where CancelledSaver injects
        // s2 and the cancel.
        AudioCacheService.registerCache("s1", new AudioCacheMap());
        queued = new Intent(host.app, CancelledSaver.class).putExtra(X + "FILENAME", "s2");
        work(CancelledSaver.class, new Intent(host.app, CancelledSaver.class).putExtra(X + "FILENAME", "s1"));
        AudioCacheMap map = new AudioCacheMap();
        map.setCached("old", true);
        // File "u" starts out holding item old; it must still hold it after both cancelled
        // updates.
        map.save(host.app, "u", new CancelToken());
        // The first run cancels while the updater reads "u", the second while it writes it.
        for (boolean onLoad : new boolean[] {true, false}) {
            CancelledUpdater.onLoad = onLoad;
            queued = update(CancelledUpdater.class, "k2");
            work(CancelledUpdater.class, update(CancelledUpdater.class, "k1"));
        }
        // For each worker, the queued request is answered before the one at work, and both are
        // answered as CANCELLED.
        assertEquals("[CANCELLED s2, CANCELLED s1, CANCELLED k2, CANCELLED k1, CANCELLED k2, CANCELLED k1]", replies.toString());
        map = new AudioCacheMap();
        map.load(host.app, "u", new CancelToken());
        assertTrue(map.isCached("old"));
    }

    @Test
    public void capacityDeletesTheEldestFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // A map with a capacity of two whose listener records each deletion and its result.
        AudioCacheMap map = new AudioCacheMap(2, (key, file, success) -> deleted.add(key + " " + success));
        File dir = host.app.getCacheDir();
        for (String key : new String[] {"k1", "k2", "k3"}) {
            File file = new File(dir, key);
            assertTrue(file.createNewFile());
            // The third path pushes out the eldest entry, k1: its file is deleted, the listener
            // sees success, and the key leaves the map.
            map.setPath(key, file.getPath());
        }
        assertEquals("[k1 true]", deleted.toString());
        assertFalse(new File(dir, "k1").exists());
        assertFalse(map.contains("k1"));
        assertTrue(map.contains("k3"));
    }
}
