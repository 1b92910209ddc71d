/*
 * Turns one cache download into a single callback. load registers a local broadcast receiver for
 * the cache's downloaded, already-in-cache and error broadcasts, then asks the cache to download
 * the URL. The first broadcast that matches unregisters the receiver and calls the listener, so
 * each load reports at most one result. Only one receiver is kept at a time; a new load or a
 * cancel drops the previous one.
 */
package com.DorvoNex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Loads a track through the audio cache: asks AudioCacheService to download it (or find it
 * already cached) and reports the cached file or the error to a listener.
 */
public class TrackLoader {

    public interface CacheListener {
        void onTrackLoaded(TrackData track);

        void onTrackError(String errorMessage, int errorCode);
    }

    /** The cache reported an error while the track was downloading. */
    static final int ERROR_DOWNLOAD_FAILED = -1;
    /** The cache could not start the download (no storage, or no URL). */
    static final int ERROR_NOT_STARTED = -3;

    private final LocalBroadcastManager broadcastManager;
    private final AudioCacheApi cache;
    /**
     * The receiver of the load still waiting for the cache, or null when none is waiting.
     */
    private BroadcastReceiver receiver;

    TrackLoader(Context context, AudioCacheApi cache) {
        this.broadcastManager = LocalBroadcastManager.getInstance(context);
        this.cache = cache;
    }

    /**
     * Loads one track; a load still waiting for the cache is given up.
     */
    void load(final AudioItem item, final CacheListener listener) {
        // Drops any earlier load first, so its listener is never called from here on.
        cancel();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An error broadcast counts only while the cache marks this URL's item as ERROR.
                // When no message extra is sent, the FILE extra is reported instead.
                if ("com.DorvoNex.AudioCache.broadcast.ERROR".equals(intent.getAction())
                        && cache.getItem(item.url).status == CacheItem.CacheStatus.ERROR) {
                    String message = intent.getStringExtra("com.DorvoNex.extra.ERROR_MESSAGE");
                    // Unregisters before calling the listener, so a listener that starts a new
                    // load keeps its new receiver.
                    cancel();
                    listener.onTrackError(message != null ? message
                            : intent.getStringExtra("com.DorvoNex.extra.FILE"), ERROR_DOWNLOAD_FAILED);
                } else if (item.url.equals(intent.getStringExtra("com.DorvoNex.extra.FROM_URI"))) {
                    cancel();
                    listener.onTrackLoaded(new TrackData(item.url, intent.getStringExtra("com.DorvoNex.extra.TO_PATH")));
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.DorvoNex.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.DorvoNex.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.DorvoNex.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the download is requested, so that a reply to the request cannot be
        // missed.
        broadcastManager.registerReceiver(receiver, filter);
        // False means the cache did not start the download; the URL itself is passed as the error
        // message.
        if (!cache.download(item.url)) {
            cancel();
            listener.onTrackError(item.url, ERROR_NOT_STARTED);
        }
    }

    void cancel() {
        // The null check makes any later call do nothing.
        if (receiver != null) {
            broadcastManager.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
