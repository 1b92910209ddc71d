/*
 * Loads saved cache maps on IntentService's worker thread, one request after another.
 * onStartCommand runs first, on the main thread: it records each load request in queued or, for a
 * CANCEL, flags the running load's token and stops the service. onHandleIntent then takes the
 * request out of queued, reads the map named by the FILENAME extra with AudioCacheMap.load and
 * broadcasts the outcome. onDestroy answers the requests that never ran.
 */
package com.DorvoNex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Worker service that loads one saved audio cache map per request, registers it with
 * AudioCacheService under its file name and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR
 * as a local broadcast carrying the request's extras (MERGE_AND_DELETE among them).
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Cancel flag of the load now running, null between loads; volatile because onStartCommand
     * reads it on the main thread while onHandleIntent sets it on the worker.
     */
    private volatile CacheOperation activeTask;
    /** Loads started and not yet taken up by onHandleIntent. */
    private final List<Intent> queued = Collections.synchronizedList(new ArrayList<Intent>());

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // One that onDestroy has answered already is not run.
        if (!queued.remove(intent)) {
            // A CANCEL intent is never queued, so it also ends here without a broadcast.
            return;
        }
        String fileName = intent.getStringExtra("com.DorvoNex.extra.FILENAME");
        // Stays ERROR for a missing or empty file name and for any read failure other than a
        // missing file.
        String result = "ERROR";
        if (fileName != null && fileName.length() > 0) {
            AudioCacheMap map = new AudioCacheMap();
            activeTask = new CancelToken();
            try {
                map.load(this, fileName, activeTask);
                // A cancelled load may have read only part of the items, so that map is dropped
                // rather than registered.
                if (activeTask.isCancelled()) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCache(fileName, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
            activeTask = null;
        }
        broadcast(result, intent);
    }

    private void broadcast(String result, Intent request) {
        // E.g. a LOADED result gives the action com.DorvoNex.AudioCacheLoader.broadcast.LOADED;
        // the copied extras carry the request's FILENAME.
        Intent message = new Intent("com.DorvoNex.AudioCacheLoader.broadcast." + result);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtras(request.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }

    /**
     * A CANCEL stops the load at work at once, on the main thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.DorvoNex.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) {
            CacheOperation task = activeTask;
            if (task != null) {
                task.cancel();
            }
            // Stopping the service leads to onDestroy, which answers the loads still queued.
            stopSelf();
        } else if (intent != null) {
            queued.add(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads still queued are dropped with the service, so each is answered CANCELLED here.
     */
    @Override
    public void onDestroy() {
        synchronized (queued) {
            for (Intent intent : queued) {
                broadcast("CANCELLED", intent);
            }
            queued.clear();
        }
        super.onDestroy();
    }
}
