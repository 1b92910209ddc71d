/*
 * Saves an audio cache map to a file on the service's worker thread and reports the outcome
 * through local broadcasts. onStartCommand runs on the main thread and, on Android O and later,
 * posts a foreground notification; it then either queues the request or, for a CANCEL action,
 * cancels the running save and stops the service. onHandleIntent takes queued requests one at a
 * time, looks up the map by file name through AudioCacheService, saves it with a fresh cancel
 * token, and broadcasts SAVED, CANCELLED or ERROR with the request's extras copied in. The queued
 * list and the activeTask field are shared between the two threads.
 */
package com.DorvoNex;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AudioCacheSaver extends IntentService {

    /**
     * AudioCacheUpdater declares the same channel id and notification id, so both services post
     * into one channel under one notification id.
     */
    private static String notificationChannelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;
    /**
     * Volatile because the main thread writes it in onStartCommand and onDestroy, and the worker
     * thread writes it in onHandleIntent.
     */
    private volatile boolean isForeground;
    private LocalBroadcastManager broadcastManager;
    /**
     * Token of the save in progress, or null when none is running. The worker thread sets it, and
     * the main thread cancels it on CANCEL or in onDestroy.
     */
    private volatile CacheOperation activeTask;
    /** Save requests started and not yet taken up by onHandleIntent. */
    private final List<Intent> queued = Collections.synchronizedList(new ArrayList<Intent>());

    public AudioCacheSaver() {
        // IntentService uses this name for its worker thread.
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        final NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; below that no channel is made and
        // onStartCommand posts no notification either.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(AudioCacheSaver.notificationChannelId,
                    this.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // If cacheMap.save returns after this, onHandleIntent still holds its own token, sees it
        // cancelled and answers CANCELLED.
        if (this.activeTask != null) {
            this.activeTask.cancel();
            this.activeTask = null;
        }
        if (this.isForeground) {
            this.stopForeground(true);
            this.isForeground = false;
        }
        // Requests still queued are dropped with the service, so each is answered CANCELLED here.
        synchronized (this.queued) {
            // A synchronizedList must be iterated while holding its own lock, taken above, since
            // the worker thread removes entries at the same time.
            for (Intent queuedIntent : this.queued) {
                Intent cancelledIntent = new Intent();
                cancelledIntent.setAction("com.DorvoNex.AudioCacheSaver.broadcast.CANCELLED");
                cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The request's extras are copied so a receiver can tell which file the answer
                // belongs to.
                cancelledIntent.putExtras(queuedIntent.getExtras());
                this.broadcastManager.sendBroadcast(cancelledIntent);
            }
            // Once cleared, any onHandleIntent call still pending for these intents fails its
            // remove check and skips the request.
            this.queued.clear();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A queued CANCEL has nothing left to do: onStartCommand handled it.
        if ("com.DorvoNex.AudioCacheSaver.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // One that onDestroy has answered already is not run.
        if (!this.queued.remove(intent)) {
            return;
        }
        // The same extra is both the key passed to AudioCacheService.getCache and the file name
        // the map is saved under.
        final String cacheFileName = intent.getStringExtra("com.DorvoNex.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCache(cacheFileName);
        boolean error = false;

        // A missing map, a null name or an empty name ("" for instance) all skip the save and end
        // in an ERROR broadcast.
        if (cacheMap != null && cacheFileName != null && cacheFileName.length() > 0) {
            try {
                // onDestroy nulls the field, so this request keeps its own token.
                final CacheOperation task = new CancelToken();
                this.activeTask = task;
                // The save gets the token so it can notice a cancel while it runs.
                cacheMap.save(this, cacheFileName, task);

                // A cancel is seen after save returns rather than through an exception, so a
                // cancelled save answers CANCELLED instead of SAVED.
                if (task.isCancelled()) {
                    Intent cancelledIntent = new Intent();
                    cancelledIntent.setAction("com.DorvoNex.AudioCacheSaver.broadcast.CANCELLED");
                    cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) cancelledIntent.putExtras(intent.getExtras());
                    this.broadcastManager.sendBroadcast(cancelledIntent);
                } else {
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.DorvoNex.AudioCacheSaver.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) savedIntent.putExtras(intent.getExtras());
                    this.broadcastManager.sendBroadcast(savedIntent);
                }
            } catch (IOException e) {
                // The failure is logged and turned into the ERROR broadcast below rather than
                // rethrown.
                e.printStackTrace();
                error = true;
            }
        } else {
            error = true;
        }

        if (error) {
            Intent errorIntent = new Intent();
            errorIntent.setAction("com.DorvoNex.AudioCacheSaver.broadcast.ERROR");
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) errorIntent.putExtras(intent.getExtras());
            this.broadcastManager.sendBroadcast(errorIntent);
        }

        // Drops the foreground notification once no request is left; the next start posts it again.
        if (this.isForeground && this.queued.isEmpty()) {
            this.stopForeground(true);
            this.isForeground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent goes straight to super, with no notification and nothing queued.
        if (intent != null) {
            // Each start posts the notification again, including after onHandleIntent dropped it
            // because the queue had emptied.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(this.getApplicationContext(), AudioCacheSaver.notificationChannelId )
                        .setContentTitle(this.getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                this.isForeground = true;
                this.startForeground(AudioCacheSaver.notificationId, notification);
            }

            String action = intent.getAction();
            // A CANCEL is never queued. It stops the current save and then the whole service, so
            // onDestroy answers every remaining request with CANCELLED.
            if (action != null && action.equals("com.DorvoNex.AudioCacheSaver.action.CANCEL")) {
                if (this.activeTask != null) {
                    this.activeTask.cancel();
                }
                this.stopForeground(true);
                this.isForeground = false;
                this.stopSelf();
            } else {
                // The request is added before super hands it to the worker thread; otherwise the
                // remove check in onHandleIntent could miss it and skip the request.
                this.queued.add(intent);
            }
        }
        // super hands every intent, CANCEL included, to the worker thread, which returns early for
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
