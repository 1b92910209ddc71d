/*
 * Keeps the active audio cache map, a table of keys with download status, cached flag and file
 * name, and drives the worker services that act on it. FileDownloader fetches files,
 * AudioCacheSaver and AudioCacheLoader write and read a map under a file name, and
 * AudioCacheUpdater records finished downloads into a cache file other than the current one.
 * Requests arrive as onStartCommand actions or as AudioCacheApi calls from bound clients. Results
 * come back as local broadcasts to four inner receivers, which update the map and re-broadcast
 * them under AudioCache actions. Maps reach the saver and loader through a static registry keyed
 * by file name; savingFileName and loadingFileName stop duplicate runs, and foregroundCount with
 * pendingPaths holds the foreground notification while downloads run.
 */
package com.DorvoNex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi so bound clients reach the same map operations as start intents. Every
 * API method checks cacheMap for null because onDestroy clears it, and calls after that fall back
 * to empty or false results.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Keys whose download was started and has not yet finished, been cancelled or failed. It is
     * null rather than empty when nothing is pending, so every use must check for null;
     * addPendingPath creates it lazily.
     */
    private Set<String> pendingPaths;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of started downloads holding the foreground notification; it is clamped at zero.
     * Example: two downloads make it 2; the first DOWNLOADED lowers it to 1 and the notification
     * stays; the second lowers it to 0, which saves changed state and calls stopForeground.
     */
    private int foregroundCount;

    /**
     * Name of the cache file that cacheMap belongs to; empty means none chosen yet. It is sent
     * with each download as AUDIO_CACHE_FILENAME, and the downloader receiver compares it with
     * that extra to tell whether a result belongs to the current map.
     */
    String currentFileName = "";
    /**
     * Name of the load in flight, or empty. It is null until onCreate sets it, which is harmless
     * because the comparisons call equals on a non-null name. startLoader skips a name equal to
     * it, and the loader receiver acts only on results that match it.
     */
    private String loadingFileName;
    /**
     * Name of a load deferred until a running save reports back. Any of the three save outcomes
     * starts the loader for it, and it is cleared once that load starts.
     */
    private String pendingFileName = "";
    /**
     * Name being saved, or empty. startSaver refuses the same name again until SAVED, CANCELLED or
     * ERROR for it arrives; a save under a different name replaces it, so only the latest save's
     * result is matched.
     */
    private String savingFileName;

    /**
     * Both timestamps hold System.currentTimeMillis() values, and hasChangedSinceSave compares
     * them. Example: a status change at 5000 after a confirmed save at 4000 gives true.
     * lastSaveTime is stamped when the saver confirms, not when the save is started.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Every status and result message goes out through this manager. The receivers are registered
     * on it, so they hear only broadcasts sent through LocalBroadcastManager in this process.
     */
    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;


    /**
     * When non-null, it receives each status change after the STATUS_CHANGE broadcast has gone
     * out.
     */
    private StatusListener clientListener;

    /**
     * Static, so it outlives any one service instance and is shared with the worker services
     * through getCache. registerCache creates it lazily, so readers must handle null.
     */
    private static Map<String,AudioCacheMap> cacheRegistry;

    /**
     * Capacity given to every AudioCacheMap created here, so a change to the limit is made in one
     * place.
     */
    static int getMaxCacheSize() {
        return 1024;
    }


    /**
     * Turns deletions performed by the map itself into DELETED or ERROR broadcasts. It is attached
     * to every map the service adopts: the initial map, maps taken over in setCurrentFile and maps
     * merged after a load.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String key, String file, boolean success) {
            if (success) {
                broadcastDeleted(key, file);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, file));
            }
        }
    };

    /**
     * Created at field initialisation, before onCreate. mapStatusListener is declared below and is
     * still null at this point, which is why onCreate attaches it afterwards.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getMaxCacheSize(), mapDeleteListener);


    /**
     * Each status change stamps lastChangeTime, and that stamp is what later makes saveIfChanged
     * write the map. The STATUS_CHANGE broadcast carries the enum name, so receivers must parse it
     * back with the same names.
     */
    private StatusListener mapStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.DorvoNex.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.DorvoNex.extra.STATUS", status.name());
            intent.putExtra("com.DorvoNex.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (clientListener != null) {
                clientListener.onStatusChanged(key, status);
            }
        }
    };



    /**
     * Each bind gets a new ServiceBinder wrapping this service, which exposes the AudioCacheApi
     * methods to the client.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }



    @Override
    public void onCreate() {
        super.onCreate();

        // Must be obtained before the receivers below are registered on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only on Android O and later. The id "audio_cache" must match the one
        // getNotificationBuilder uses. Low importance, no lights, vibration or badge, and hiding
        // on the lock screen keep frequent progress updates quiet.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
                );
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Normally the field-initialised map is kept. The status listener is attached here in
        // every case because it could not be passed at construction.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getMaxCacheSize(), mapDeleteListener);
        }
        cacheMap.statusListener = mapStatusListener;

        // Each receiver is created and registered only when its field is null, and onDestroy nulls
        // the field after unregistering, so one instance never registers the same receiver twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.DorvoNex.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.DorvoNex.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.DorvoNex.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.DorvoNex.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.DorvoNex.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.DorvoNex.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.DorvoNex.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.DorvoNex.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // With the saver receiver freshly registered, no save can be in flight, so an
                // empty name lets the first save start.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.DorvoNex.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.DorvoNex.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.DorvoNex.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.DorvoNex.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.DorvoNex.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.DorvoNex.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.DorvoNex.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }


    /**
     * Receivers are unregistered first so that late broadcasts cannot touch the map being
     * released. saveIfChanged then hands the map to the saver; startSaver has already put it in
     * the static registry, so the saver can still reach it after cacheMap is set to null.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run while cacheMap is still set, because it passes cacheMap to startSaver.
        saveIfChanged();

        // Detaching both listeners stops a map that stays in the registry from calling back into
        // this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }


    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * had unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }



    /**
     * Dispatches on the action string; START and SET_ITEM only make sure the service is running.
     * START_NOT_STICKY means the system does not recreate the service with a null intent after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.DorvoNex.AudioCache.action.START")) {
        }
        else if (action.equals("com.DorvoNex.AudioCache.action.SAVE_CACHE")) {
            // An empty or missing FILENAME falls back to currentFileName. If both are empty,
            // fileName stays null or empty and startSaver ignores the request.
            String fileName = intent.getStringExtra("com.DorvoNex.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // Without ONLY_IF_CHANGED, or with it false, the map is always saved. With it true,
            // the map is saved only if a status change came after the last confirmed save.
            if (intent.getBooleanExtra("com.DorvoNex.extra.ONLY_IF_CHANGED", false) == false || hasChangedSinceSave()) {
                saveCache(fileName);
            }
        }
        else if (action.equals("com.DorvoNex.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.DorvoNex.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // Same fallback as the save branch; startLoader ignores an empty name and a name
            // already being loaded.
            startLoader(fileName);
        }
        else if (action.equals("com.DorvoNex.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.DorvoNex.AudioCache.action.DOWNLOAD")) {
            // FROM_URI is the cache key. downloadFile performs every check and may end without a
            // download, for example when the file is already cached.
            String key = intent.getStringExtra("com.DorvoNex.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.DorvoNex.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.DorvoNex.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.DorvoNex.extra.AUTOPLAY_INTENT");
            downloadFile(key, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.DorvoNex.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.DorvoNex.extra.FROM_URI");
            deleteCachedItem(key);
        }

        // Unknown actions fall through to this return and are ignored.
        return START_NOT_STICKY;
    }


    /**
     * Counts the start before calling startForeground. All downloads share one notification id, so
     * later progress updates replace this notification rather than adding new ones.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }


    /**
     * A null map removes the entry for that name, and an empty name is ignored. A second put for
     * the same name replaces the map stored before.
     */
    public static void registerCache(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (map != null) {
                    cacheRegistry.put(fileName, map);
                }
                else {
                    cacheRegistry.remove(fileName);
                }
            }
        }
    }


    /**
     * Returns null for an empty name, before any registration has happened, or for a name that was
     * never registered.
     */
    public static AudioCacheMap getCache(String fileName) {
        AudioCacheMap cache = null;
        if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
            cache = cacheRegistry.get(fileName);
        }
        return cache;
    }



    /**
     * Saves the current map under currentFileName only when it changed after the last confirmed
     * save; with an empty currentFileName nothing happens.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFileName, cacheMap);
        }
    }


    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }


    /**
     * The intent carries only the file name, so the map is registered first, where
     * getCache(fileName) finds it. ContextCompat.startForegroundService calls
     * startForegroundService on O and later and startService before.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, map);
            intent.putExtra("com.DorvoNex.extra.FILENAME", fileName);
            // Set before the start, so a repeated request for the same name is ignored until one
            // of the saver's result broadcasts clears it.
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }


    /**
     * Starts the loader with plain startService. The intent carries only the name, and results
     * return through AudioCacheLoaderReceiver.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.DorvoNex.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(intent);
                // A load that was waiting for a save is now running, so it is cleared to keep the
                // save receivers from starting it a second time.
                if (fileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }


    /**
     * Built once and reused. Content text and progress set by one caller stay on the builder until
     * another caller sets them again, so every build shows the last values given.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }



    //____________________________________________________________________________

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * All three outcomes act only when FILENAME equals savingFileName, so results of a save
         * that was replaced are ignored. Each clears savingFileName and then starts any deferred
         * load.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.DorvoNex.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.DorvoNex.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only success stamps lastSaveTime. After a cancel or error the map still
                    // counts as changed, so the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent message = new Intent();
                    message.setAction("com.DorvoNex.AudioCache.broadcast.SAVED");
                    message.addCategory(Intent.CATEGORY_DEFAULT);
                    message.putExtra("com.DorvoNex.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(message);
                    savingFileName = "";
                    // The deferred load is started only after the save has reported back, never
                    // while it runs.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.DorvoNex.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.DorvoNex.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.DorvoNex.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.DorvoNex.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }


    /**
     * AUDIO_CACHE_FILENAME holds the currentFileName in force when the download started.
     * currentFile is true when that is still the current file; results are also applied when the
     * key exists in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.DorvoNex.extra.AUDIO_CACHE_FILENAME");
            boolean currentFile = fileName != null && fileName.equals(currentFileName);

            // The key was already added to pendingPaths in downloadFile; adding it again to the
            // ArraySet has no effect. This is a separate if rather than else-if, but the action
            // strings differ, so at most one branch matches.
            if ("com.DorvoNex.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.DorvoNex.extra.FROM_URI");
                if (key != null && key.length() > 0 && (currentFile || cacheMap.contains(key))) {
                    String file = intent.getStringExtra("com.DorvoNex.extra.TO_PATH");
                    cacheMap.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                    addPendingPath(key);
                    Intent message = new Intent();
                    message.setAction("com.DorvoNex.AudioCache.broadcast.DOWNLOADING");
                    message.addCategory(Intent.CATEGORY_DEFAULT);
                    message.putExtra("com.DorvoNex.extra.FROM_URI", key);
                    message.putExtra("com.DorvoNex.extra.TO_PATH", file);
                    broadcastManager.sendBroadcast(message);
                }
            }

            // Marks the item cached and DOWNLOADED, then fires the autoplay PendingIntent if one
            // was sent; a PendingIntent that was already cancelled is skipped silently.
            if ("com.DorvoNex.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.DorvoNex.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentFile || cacheMap.contains(key)) {
                        String file = intent.getStringExtra("com.DorvoNex.extra.TO_PATH");
                        cacheMap.setCached(key, true);
                        cacheMap.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.DorvoNex.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.DorvoNex.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the key is removed below; after removal isPending would
                        // always be false.
                        boolean wasPending = currentFile || isPending(key);
                        if (pendingPaths != null) {
                            pendingPaths.remove(key);
                            if (pendingPaths.isEmpty()) {
                                pendingPaths = null;
                            }
                        }
                        broadcastDownloaded(key, file);
                        // At zero the changed map is saved before stopForeground(true), which also
                        // removes the notification.
                        if (wasPending) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Both branches can run for one broadcast when the key also exists in the
                    // current map. In that case the key is already gone from pendingPaths, so the
                    // updater's SAVED result only re-broadcasts DOWNLOADED and does not lower
                    // foregroundCount again.
                    if (!currentFile) {
                        // The download belongs to another cache file; let the updater record it there.
                        String file = intent.getStringExtra("com.DorvoNex.extra.TO_PATH");
                        if (fileName != null && fileName.length() > 0 &&
                            key != null && key.length() > 0 &&
                            file != null && file.length() > 0)
                        {
                            Intent updaterIntent = new Intent("com.DorvoNex.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All of the downloader's extras are passed on, including AUTOPLAY
                                // and AUTOPLAY_INTENT, and the three explicit extras are added
                                // after them.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.DorvoNex.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.DorvoNex.extra.KEY", key);
                            updaterIntent.putExtra("com.DorvoNex.extra.PATH", file);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.DorvoNex.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.DorvoNex.extra.FROM_URI");
                if (key != null && key.length() > 0 && (currentFile || cacheMap.contains(key))) {
                    long progress = intent.getLongExtra("com.DorvoNex.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.DorvoNex.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.DorvoNex.extra.TO_PATH");
                    String displayName = "";
                    if (path != null) {
                        int i = path.lastIndexOf('/');
                        if (i < 0) {
                            i = path.lastIndexOf('\\');
                        }
                        if (i >= 0) {
                            displayName = path.substring(i + 1);
                        }
                        else {
                            displayName = path;
                        }
                    }

                    Notification notification = getNotificationBuilder()
                        .setContentText(displayName)
                        .setProgress((int)total, (int)progress, false)
                        .build();
                    // Uses the same id as the foreground notification, so it updates that
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.DorvoNex.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.DorvoNex.extra.FROM_URI");
                if (key != null && key.length() > 0 && (currentFile || cacheMap.contains(key))) {
                    cacheMap.setItemStatus(key, CacheItem.CacheStatus.CANCELLED);

                    boolean wasPending = currentFile || isPending(key);
                    if (wasPending) {
                        if (pendingPaths != null) {
                            pendingPaths.remove(key);
                            if (pendingPaths.isEmpty()) {
                                pendingPaths = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.DorvoNex.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.DorvoNex.extra.FROM_URI");
                if (key != null && key.length() > 0 && (currentFile || cacheMap.contains(key))) {
                    cacheMap.setItemStatus(key, CacheItem.CacheStatus.ERROR);

                    String message = intent.getStringExtra("com.DorvoNex.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.DorvoNex.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.DorvoNex.extra.FILE", message);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else {
                        broadcastError();
                    }

                    boolean wasPending = currentFile || isPending(key);
                    if (wasPending) {
                        if (pendingPaths != null) {
                            pendingPaths.remove(key);
                            if (pendingPaths.isEmpty()) {
                                pendingPaths = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    /**
     * All broadcast helpers send one local broadcast with CATEGORY_DEFAULT, and listeners tell
     * them apart by action. Here FROM_URI is the key and TO_PATH the local file.
     */
    final void broadcastDownloaded(String key, String file) {
        Intent message = new Intent();
        message.setAction("com.DorvoNex.AudioCache.broadcast.DOWNLOADED");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.DorvoNex.extra.FROM_URI", key);
        message.putExtra("com.DorvoNex.extra.TO_PATH", file);
        broadcastManager.sendBroadcast(message);
    }

    /**
     * Sent by downloadFile when the item is already cached and its file exists, in place of any
     * download broadcast.
     */
    private void broadcastAlreadyInCache(String key, String file) {
        Intent message = new Intent();
        message.setAction("com.DorvoNex.AudioCache.broadcast.ALREADY_IN_CACHE");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.DorvoNex.extra.FROM_URI", key);
        message.putExtra("com.DorvoNex.extra.TO_PATH", file);
        broadcastManager.sendBroadcast(message);
    }

    final void broadcastDeleted(String key, String file) {
        Intent message = new Intent();
        message.setAction("com.DorvoNex.AudioCache.broadcast.DELETED");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.DorvoNex.extra.FROM_URI", key);
        message.putExtra("com.DorvoNex.extra.TO_PATH", file);
        broadcastManager.sendBroadcast(message);
    }

    /**
     * An error with no details: FILE is an empty string and there is no ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent message = new Intent();
        message.setAction("com.DorvoNex.AudioCache.broadcast.ERROR");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.DorvoNex.extra.FILE", "");
        broadcastManager.sendBroadcast(message);
    }


    /**
     * Same action as broadcastError, but FILE holds the key and ERROR_MESSAGE the readable text.
     */
    final void broadcastErrorMessage(String key, String error) {
        Intent message = new Intent();
        message.setAction("com.DorvoNex.AudioCache.broadcast.ERROR");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.DorvoNex.extra.ERROR_MESSAGE", error);
        message.putExtra("com.DorvoNex.extra.FILE", key);
        broadcastManager.sendBroadcast(message);
    }


    /**
     * Sent for a cancelled save or load and carries only the file name.
     */
    final void broadcastCancelled(String fileName) {
        Intent message = new Intent();
        message.setAction("com.DorvoNex.AudioCache.broadcast.CANCELLED");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.DorvoNex.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(message);
    }


    final void broadcastLoaded(String fileName) {
        Intent message = new Intent();
        message.setAction("com.DorvoNex.AudioCache.broadcast.LOADED");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.DorvoNex.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(message);
    }


    /**
     * Stored as boolean "notfound_" plus the file name, for example "notfound_songs.cache".
     * apply() writes asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        // A null or empty name writes nothing.
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    String key = "notfound_" + fileName;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }



    /**
     * Handles LOADED in three cases. MERGE_AND_DELETE folds another file's map into the current
     * one and deletes that file. A name equal to currentFileName adopts the loaded map. A name
     * equal to loadingFileName only reports completion.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.DorvoNex.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.DorvoNex.extra.FILENAME");
                // loadingFileName is left unchanged here, so a load of the same name stays
                // blocked.
                if (fileName == null || fileName.length() == 0) {
                    // Nothing was loaded.
                }
                else if (intent.getBooleanExtra("com.DorvoNex.extra.MERGE_AND_DELETE", false)) {
                    boolean updated = false;

                    // Requires a name other than the current one and a map registered under it.
                    // The loaded map takes in the previous map's entries, becomes current and is
                    // registered under currentFileName, not under the loaded name.
                    if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                        AudioCacheMap loadedMap = AudioCacheService.getCache(fileName);
                        if (loadedMap != null) {
                            if (loadedMap != null) {
                                loadedMap.deleteListener = mapDeleteListener;
                                loadedMap.statusListener = mapStatusListener;
                                if (loadedMap != cacheMap && cacheMap != null) {
                                    loadedMap.merge(cacheMap);
                                }
                                cacheMap = loadedMap;
                                AudioCacheService.registerCache(currentFileName, cacheMap);
                            }

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The empty callback means the outcome of the background
                            // delete is not checked.
                            File file = getFileStreamPath(fileName);
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override
                                    public final void onDeleteComplete(boolean success) {
                                    }
                                });
                                deleter.execute(path);
                            }
                            updated = true;

                            // The source file is marked not found and its registry entry removed,
                            // so the name no longer resolves through getCache.
                            markNotFound(AudioCacheService.this, fileName);
                            if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
                                cacheRegistry.remove(fileName);
                            }
                        }
                    }
                    // Stamping lastChangeTime makes the merged map count as changed, so the next
                    // saveIfChanged writes it under currentFileName.
                    if (updated) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                }
                else if (fileName.equals(currentFileName)) {
                    // isNewFile true merges the previous map into the loaded one when they differ.
                    // loadingFileName is cleared only afterwards, so if it still holds this name,
                    // a startLoader call inside setCurrentFile for the same name is skipped.
                    setCurrentFile(fileName, true);
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    loadingFileName = "";
                }
                else if (fileName.equals(loadingFileName)) {
                    // Another file than the current one: the loader registered its map under its
                    // name, where setCurrentFile finds it.
                    broadcastLoaded(fileName);
                    // Clears the in-flight name so a later load of the same file can start.
                    loadingFileName = "";
                }
            }
            else if ("com.DorvoNex.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Acts only on the load in flight; results for other names are dropped.
                String fileName = intent.getStringExtra("com.DorvoNex.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.DorvoNex.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // For a merge load, the name is only recorded as not found, with no broadcast and
                // loadingFileName left unchanged. Otherwise the in-flight load ends with an empty
                // error broadcast.
                String fileName = intent.getStringExtra("com.DorvoNex.extra.FILENAME");
                if (intent.getBooleanExtra("com.DorvoNex.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.DorvoNex.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.DorvoNex.extra.FILENAME");
                // Errors from merge loads are dropped without a broadcast.
                if (!intent.getBooleanExtra("com.DorvoNex.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }


    /**
     * Handles results of downloads forwarded to AudioCacheUpdater. SAVED fires autoplay and always
     * broadcasts DOWNLOADED; foregroundCount is lowered only for keys still in pendingPaths, and
     * CANCELLED and ERROR do nothing else.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.DorvoNex.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.DorvoNex.extra.KEY");
                if (key != null && key.length() > 0) {
                    String file = intent.getStringExtra("com.DorvoNex.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.DorvoNex.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.DorvoNex.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    boolean wasPending = isPending(key);
                    if (wasPending) {
                        // isPending returned true, which requires pendingPaths to be non-null, so
                        // no null check is needed here.
                        pendingPaths.remove(key);
                        if (pendingPaths.isEmpty()) {
                            pendingPaths = null;
                        }
                        broadcastDownloaded(key, file);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, file);
                    }
                }
            }
            else if ("com.DorvoNex.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.DorvoNex.extra.KEY");
                // A key that is no longer pending was already accounted for, so the count is not
                // lowered twice.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingPaths != null) {
                        pendingPaths.remove(key);
                        if (pendingPaths.isEmpty()) {
                            pendingPaths = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.DorvoNex.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.DorvoNex.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingPaths != null) {
                        pendingPaths.remove(key);
                        if (pendingPaths.isEmpty()) {
                            pendingPaths = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }


    //____________________________________________________________________________


    final void saveCache(String fileName) {
        // Saves the current map under the given name, subject to startSaver's checks: a non-empty
        // name, a map, and no save of the same name running.
        startSaver(fileName, cacheMap);
    }


    /**
     * The item setters delegate to the map and are silently ignored once onDestroy has cleared
     * cacheMap.
     */
    @Override
    public final void setItemSize(String key, int size) {
        if (cacheMap != null) {
            cacheMap.setItemSize(key, size);
        }
    }


    @Override
    public final void setItemSizeAndStatus(String key, int size, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setItemSizeAndStatus(key, size, status);
        }
    }


    @Override
    public final void setItemStatus(String key, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(key, status);
        }
    }


    /**
     * The boolean is the map's cached flag; false marks the item as not downloaded without
     * deleting its file.
     */
    @Override
    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setCached(key, flag);
        }
    }


    @Override
    public final boolean download(String key) {
        // A plain download with no overwrite and no autoplay; the result follows downloadFile.
        return downloadFile(key, false, false, null);
    }


    final boolean isPending(String key) {
        boolean result = false;
        // Null-safe for both the set and the key, so callers need no checks of their own.
        if (pendingPaths != null && key != null && pendingPaths.contains(key)) {
            result = true;
        }
        return result;
    }


    private void addPendingPath(String key) {
        if (pendingPaths == null) {
            // ArraySet keeps the set small; adding a key that is already present changes nothing.
            pendingPaths = new ArraySet<String>();
        }
        pendingPaths.add(key);
    }


    /**
     * Returns true when the key is already pending, a download was started, or the file is already
     * cached and present. It returns false for a null map or empty key, or when storage is
     * unavailable and a download is needed.
     */
    public final boolean downloadFile(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;

        // Checked first, so a key already downloading returns true without a second download or a
        // second foreground increment, and the overwrite flag is ignored in that case.
        if (isPending(key)) {
            return true;
        }

        if (cacheMap != null && key != null && key.length() > 0) {
            // Example: cached flag true, file present and overwrite false skips the download; if
            // the file was deleted from disk, it is downloaded again.
            if (overwrite || !cacheMap.isCached(key) || !new File(cacheMap.getItemPath(key)).exists()) {
                if (StorageChecker.isAvailable()) {
                    // Setting QUEUED runs mapStatusListener and stamps lastChangeTime. The file
                    // name is assigned before getItemPath builds TO_PATH from it, and the result
                    // of mkdirs is not checked.
                    cacheMap.setItemStatus(key, CacheItem.CacheStatus.QUEUED);
                    File dir = (new File(cacheMap.getCachePath()));
                    dir.mkdirs();
                    final String file = cacheMap.createFileName(key);
                    cacheMap.setFileName(key, file);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.DorvoNex.extra.FROM_URI", key);
                    intent.putExtra("com.DorvoNex.extra.TO_PATH", cacheMap.getItemPath(key));
                    intent.putExtra("com.DorvoNex.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.DorvoNex.extra.AUTOPLAY", autoplay == true);
                    intent.putExtra("com.DorvoNex.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                    intent.putExtra("com.DorvoNex.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.DorvoNex.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The overwrite argument only decides whether a download starts; the request
                    // itself always carries OVERWRITE false.
                    intent.putExtra("com.DorvoNex.extra.OVERWRITE", false);
                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    intent.putStringArrayListExtra("com.DorvoNex.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                    // foregroundCount rises only here, where a download is started. Only
                    // finish, cancel or error broadcasts for the current file or a pending key
                    // lower it again.
                    startForegroundNotification(getNotificationBuilder().setContentText("").build());
                    startService(intent);
                    addPendingPath(key);

                    result = true;
                }
            }
            else {
                // Reached only when the item is cached, its file existed a moment ago and
                // overwrite is false; the file check is repeated before the item is reported
                // READY.
                String path = cacheMap.getItemPath(key);
                if (new File(path).exists()) {
                    cacheMap.setItemStatus(key, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(key, path);
                    result = true;
                }
            }
        }

        return result;
    }


    /**
     * Returns true once the key is cached and storage is available, whatever the deletion outcome;
     * that outcome arrives later through the callback as DELETED or ERROR. When the file is
     * already gone, the flag is cleared with no broadcast, and an empty path changes nothing.
     */
    @Override
    public final boolean deleteCachedItem(String key) {
        boolean result = false;

        if (cacheMap != null && key != null && key.length() > 0 && StorageChecker.isAvailable()) {
            if (cacheMap.isCached(key)) {
                final String path = cacheMap.getItemPath(key);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public final void onDeleteComplete(boolean success) {
                                if (success) {
                                    // The callback reads cacheMap when the delete finishes, so it
                                    // updates whichever map is current at that moment.
                                    cacheMap.setCached(key, false);
                                    cacheMap.setItemStatus(key, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(key, path);
                                }
                                else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleter.execute(path);
                    }
                    else {
                        cacheMap.setCached(key, false);
                        cacheMap.setItemStatus(key, CacheItem.CacheStatus.READY);
                    }
                }
                result = true;
            }
        }

        return result;
    }


    @Override
    public final CacheItem getItem(String key) {
        CacheItem item;

        // When the map has been cleared, the result is CacheItem.empty() rather than null, so
        // callers need no null check.
        if (cacheMap != null) {
            item = cacheMap.getItem(key);
        }
        else {
            item = CacheItem.empty();
        }
        return item;
    }


    @Override
    public final boolean isInCache(String key) {
        boolean result = false;

        // contains tells whether the key has an entry at all, while isCached below reads the
        // entry's cached flag.
        if (cacheMap != null) {
            result = cacheMap.contains(key);
        }

        return result;
    }


    @Override
    public final boolean isCached(String key) {
        boolean result = false;

        if (cacheMap != null) {
            result = cacheMap.isCached(key);
        }

        return result;
    }


    @Override
    public final String getItemPath(String key) {
        // Each getter falls back to an empty string when cacheMap is null.
        String path = "";

        if (cacheMap != null) {
            path = cacheMap.getItemPath(key);
        }

        return path;
    }


    @Override
    public final String getCachedFileName(String key) {
        String fileName = "";

        if (cacheMap != null) {
            fileName = cacheMap.getFileName(key);
        }

        return fileName;
    }


    @Override
    public final String getCachePath() {
        String path = "";

        if (cacheMap != null) {
            path = cacheMap.getCachePath();
        }

        return path;
    }


    /**
     * A registered map is adopted with both listeners attached; with isNewFile and a different
     * previous map, the adopted map takes in the previous entries. Without one, an empty map is
     * registered under the name and the loader is started to fill it. currentFileName changes only
     * at the end, after the map swap.
     */
    final void setCurrentFile(String fileName, boolean isNewFile) {
        AudioCacheMap newMap = AudioCacheService.getCache(fileName);

        if (newMap == null) {
            cacheMap = new AudioCacheMap(getMaxCacheSize(), mapDeleteListener);
            cacheMap.statusListener = mapStatusListener;
            AudioCacheService.registerCache(fileName, cacheMap);
            startLoader(fileName);
        }
        else {
            newMap.deleteListener = mapDeleteListener;
            newMap.statusListener = mapStatusListener;
            if (isNewFile && cacheMap != null && newMap != cacheMap) {
                newMap.merge(cacheMap);
            }
            cacheMap = newMap;
        }
        currentFileName = fileName;
    }
}
