/*
 * Marks one entry of a saved audio cache as downloaded and reports the outcome through local
 * broadcasts. It loads the cache map from its file, sets the entry's path, its cached flag and its
 * DOWNLOADED status, then saves the map back. onStartCommand runs on the main thread: on Android O
 * and later it posts the foreground notification, and it queues each request, except that a CANCEL
 * cancels the running step and stops the service. onHandleIntent takes queued requests on the
 * worker thread and puts a new cancel token into activeTask for the load and another for the save.
 * onDestroy cancels the current token and answers every request still queued with CANCELLED.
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

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AudioCacheUpdater extends IntentService {

    /**
     * AudioCacheSaver declares the same channel id and notification id, so the two services share
     * them.
     */
    private static String notificationChannelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;
    /**
     * Volatile because both the main thread and the worker thread write it.
     */
    private volatile boolean isForeground;
    private LocalBroadcastManager broadcastManager;
    /**
     * Token of the load or save in progress; the main thread cancels it and the worker thread
     * replaces it or sets it back to null.
     */
    private volatile CacheOperation activeTask;
    /** Requests started and not yet taken up by onHandleIntent. */
    private final List<Intent> queued = Collections.synchronizedList(new ArrayList<Intent>());

    public AudioCacheUpdater() {
        // IntentService uses this name for its worker thread.
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        final NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(AudioCacheUpdater.notificationChannelId,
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
        // The worker thread nulls the field too, so it is read once.
        final CacheOperation task = this.activeTask;
        if (task != null) {
            task.cancel();
            this.activeTask = null;
        }
        if (this.isForeground) {
            this.stopForeground(true);
            this.isForeground = false;
        }
        // Requests still queued are dropped with the service, so each is answered CANCELLED here.
        synchronized (this.queued) {
            for (Intent queuedIntent : this.queued) {
                // Each answer carries the request's extras, so a receiver can match it to its key.
                this.sendCancelledBroadcast(queuedIntent);
            }
            // Once cleared, any onHandleIntent call still pending for these intents fails its
            // remove check and does nothing.
            this.queued.clear();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The label lets each outcome jump out of the nested checks straight to the notification
        // step at the end. Without a break, control falls through to the ERROR broadcast after the
        // checks.
        handling:
        // One that onDestroy has answered already is not run.
        if (intent != null && this.queued.remove(intent)) {
            final String action = intent.getAction();
            if ("com.DorvoNex.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                // The file name, key and path extras must all be present and non-empty; if any one
                // is missing or empty, the request ends in ERROR.
                final String cacheFileName = intent.getStringExtra("com.DorvoNex.extra.AUDIO_CACHE_FILENAME");
                if (cacheFileName != null && cacheFileName.length() > 0) {
                    final String key = intent.getStringExtra("com.DorvoNex.extra.KEY");
                    if (key != null && key.length() > 0) {
                        final String filePath = intent.getStringExtra("com.DorvoNex.extra.PATH");
                        if (filePath != null && filePath.length() > 0) {

                            // A new map is filled from the file, rather than taken from
                            // AudioCacheService as AudioCacheSaver does.
                            AudioCacheMap cacheMap = new AudioCacheMap();
                            boolean error = false;

                            // Held in a field so a CANCEL handled in onStartCommand on the main
                            // thread can stop the load. onDestroy nulls the field, so the request
                            // keeps its own token.
                            final CacheOperation loadTask = new CancelToken();
                            this.activeTask = loadTask;
                            try {
                                cacheMap.load(this, cacheFileName, loadTask);
                                // A cancelled load ends the request before the map is changed or
                                // saved, and answers CANCELLED.
                                if (loadTask.isCancelled()) {
                                    this.sendCancelledBroadcast(intent);
                                    this.activeTask = null;
                                    break handling;
                                } else {
                                    this.activeTask = null;
                                }
                            } catch (FileNotFoundException e) {
                                // No saved cache yet; go on with an empty map.
                            } catch (IOException e) {
                                // FileNotFoundException has to be caught first because it is a
                                // subclass of IOException. Any other read failure ends the request
                                // with ERROR, and nothing is saved.
                                e.printStackTrace();
                                this.sendErrorBroadcast(intent);
                                this.activeTask = null;
                                break handling;
                            }

                            // These three calls change only the map in memory, and the save below
                            // writes them out. With key "k" and path "/a.mp3", for example, entry
                            // k gets path "/a.mp3", cached true and status DOWNLOADED.
                            cacheMap.setPath(key, filePath);
                            cacheMap.setCached(key, true);
                            cacheMap.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                            if (cacheFileName != null && cacheFileName.length() > 0) {
                                try {
                                    // A separate token for the save, so a CANCEL that arrives
                                    // during the save stops it.
                                    final CacheOperation saveTask = new CancelToken();
                                    this.activeTask = saveTask;
                                    cacheMap.save(this, cacheFileName, saveTask);
                                    // The break skips both the SAVED and the ERROR broadcast, so a
                                    // cancelled save gets one answer only.
                                    if (saveTask.isCancelled()) {
                                        this.sendCancelledBroadcast(intent);
                                        break handling;
                                    } else {
                                        this.activeTask = null;
                                    }

                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // With error set, the SAVED block is skipped and control
                                    // reaches the ERROR broadcast after the checks.
                                    error = true;
                                }
                            }

                            if (!error) {
                                Intent savedIntent = new Intent();
                                savedIntent.setAction("com.DorvoNex.AudioCacheUpdater.broadcast.SAVED");
                                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The extras carry the key and path back to the receiver.
                                if (intent != null) savedIntent.putExtras(intent.getExtras());
                                this.broadcastManager.sendBroadcast(savedIntent);
                                // Skips the ERROR broadcast that follows the nested checks.
                                break handling;
                            }
                        }
                    }
                }

                // Reached when an extra is missing or empty, or when the save threw.
                this.sendErrorBroadcast(intent);

            } else if ("com.DorvoNex.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
        // Also reached for CANCEL requests, which do nothing in this method. The notification stays
        // while other requests are queued.
        if (this.isForeground && this.queued.isEmpty()) {
            this.stopForeground(true);
            this.isForeground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent goes straight to super, with no notification and nothing queued.
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(this.getApplicationContext(), AudioCacheUpdater.notificationChannelId )
                        .setContentTitle(this.getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                this.isForeground = true;
                this.startForeground(AudioCacheUpdater.notificationId, notification);
            }

            String action = intent.getAction();
            if (action != null && action.equals("com.DorvoNex.AudioCacheUpdater.action.CANCEL")) {
                // Read once, because the worker thread may set the field to null between the check
                // and the call.
                final CacheOperation task = this.activeTask;
                if (task != null) {
                    task.cancel();
                }
                this.stopForeground(true);
                this.isForeground = false;
                // Stops the whole service, so onDestroy answers every request still queued with
                // CANCELLED.
                this.stopSelf();
            } else {
                // The request is added before super hands it to the worker thread, so the remove
                // check in onHandleIntent finds it.
                this.queued.add(intent);
            }
        }
        // super passes every intent, CANCEL included, to onHandleIntent, which does nothing for
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Used for a cancelled load or save, and from onDestroy for requests still queued.
     */
    private void sendCancelledBroadcast(Intent intent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.DorvoNex.AudioCacheUpdater.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) cancelledIntent.putExtras(intent.getExtras());
        this.broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Used when an extra is missing, when the load fails other than by a missing file, or when the
     * save throws.
     */
    private void sendErrorBroadcast(Intent intent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.DorvoNex.AudioCacheUpdater.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) errorIntent.putExtras(intent.getExtras());
        this.broadcastManager.sendBroadcast(errorIntent);
    }
}
