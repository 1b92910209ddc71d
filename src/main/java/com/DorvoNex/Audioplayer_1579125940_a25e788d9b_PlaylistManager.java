package com.DorvoNex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads or expands playlists and saves expanded playlists.
 */
public class Audioplayer_1579125940_a25e788d9b_PlaylistManager extends IntentService {
    /**
     * All action and broadcast names are built from this prefix, so changing it changes every name
     * that senders and local receivers must match.
     */
    public static final String ACTION_PREFIX = "com.DorvoNex.Audioplayer_1579125940_a25e788d9b.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    /**
     * Broadcast actions sent to local receivers.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extra keys use their own prefix, separate from ACTION_PREFIX. Senders and receivers must use
     * these constants rather than literal strings.
     */
    public static final String EXTRA_PREFIX = "com.DorvoNex.PlaylistManager.extra.";

    /**
     * For ACTION_LOAD requests:
     * - a String with the filename to load (required)
     * - an optional long with the maximum age (in milliseconds) of the saved playlist
     * For ACTION_EXPAND requests:
     * - Int resource ID extras:
     *   {@link #EXTRA_FILES_RES_ID}, {@link #EXTRA_TITLES_RES_ID},
     *   {@link #EXTRA_DESCRIPTIONS_RES_ID}, {@link #EXTRA_TRACK_TYPES_RES_ID}
     * - an optional String with the name of the playlist file to save
     *   together with {@link #EXTRA_SAVE_AFTER_EXPANDING}
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * The current playlist (loaded or expanded).
     * <p>
     * This gives the Audioplayer_1579125940_a25e788d9b.PlaylistManager a single-element cache for playlists.
     */
    private static Playlist currentPlaylist;

    /**
     * Playlist file store used while loading and/or saving.
     * NOTE: volatile because accessible to both the Audioplayer_1579125940_a25e788d9b.PlaylistManager
     *       thread and the UI thread.
     */
    private volatile Playlist.PlaylistFile fileStore;

    /**
     * Playlist expander used while expanding playlist files.
     * NOTE: volatile because accessible to both the Audioplayer_1579125940_a25e788d9b.PlaylistManager
     *       thread and the UI thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * True if a cancel intent was received.
     */
    private volatile boolean cancelled;

    /**
     * Track the status of the PlaylistManagerService.
     * NOTE: volatile because accessible to both the PlaylistManager thread and the UI thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * The status is kept in this preferences file so the static status helpers can read it without
     * a reference to a running service.
     */
    private static final String PREF_NAME = "com.DorvoNex.Audioplayer_1579125940_a25e788d9b.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Create a new PlaylistManager IntentService.
     */
    public Audioplayer_1579125940_a25e788d9b_PlaylistManager() {
        super("Audioplayer_1579125940_a25e788d9b_PlaylistManager");
    }

    /**
     * Helper method to create an INTENT service to load a playlist.
     * @param context
     * @param fileName the name of the playlist file
     * @return intent
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1579125940_a25e788d9b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent would default to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads and returns a playlist. Called from within an IntentService thread.
     *
     * @param fileName - name of the playlist to load
     * @param maxAgeMillis
     * @return Playlist
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        fileStore = new Playlist.PlaylistFile();
        if (fileStore != null) {
            try {
                // Taken before the load, so time spent reading the file does not add to the age.
                long now = System.currentTimeMillis();
                fileStore.load(this, fileName);
                // If the load was cancelled or failed without an exception, the status is left
                // unchanged and null is returned.
                if (!fileStore.isCancelled() && fileStore.state != Playlist.PlaylistFile.LoadState.FAILED) {
                    long age = now - fileStore.timestamp;
                    // Only a positive max age is enforced. A negative age means the saved
                    // timestamp is in the future, which also counts as stale. Example: max age
                    // 86,400,000 ms (one day), saved 25 hours ago, gives age 90,000,000, so STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // do not load stale saved playlists
                        setStatus(PlaylistStatus.STALE);

                    } else {
                        // load from the loaded/saved file
                        playlist = new Playlist(fileStore, this);
                        setStatus(PlaylistStatus.FRESH);
                        // Runs on the worker thread, before the caller caches the playlist and
                        // broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN if no status was ever saved. The stored string must be a PlaylistStatus
     * constant name, or valueOf throws.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(
                    PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Static, so the cache is shared by every service instance and outlives the service itself.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the current playlist or the expanded playlist.
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers report the last persisted status, which remains after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Whether the Audioplayer_1579125940_a25e788d9b.PlaylistManager is loading or expanding.
     * @param contextWrapper
     * @return result
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets up a local broadcast manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts reach only receivers registered in this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a pending file load and a running expansion on destroy.
     * A playlist that is being saved is not interrupted.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && fileStore != null
                && (fileStore.state == Playlist.PlaylistFile.LoadState.LOADING
                || fileStore.state == Playlist.PlaylistFile.LoadState.SAVING)) {
            fileStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING
                || expander.state == Playlist.PlaylistExpander.ExpandState.EXPANDING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE, ACTION_CANCEL requests broadcast by clients.
     *
     * Broadcasts {@link #BROADCAST_PLAYLIST_LOADED BROADCAST_PLAYLIST_LOADED} on loading a playlist.
     * Broadcasts {@link #BROADCAST_PLAYLIST_EXPANDED BROADCAST_PLAYLIST_EXPANDED} on expanding a playlist.
     * Broadcasts {@link #BROADCAST_PLAYLIST_SAVED BROADCAST_PLAYLIST_SAVED} on saving a playlist.
     *
     * @param intent that was sent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // Persisted before the filename is checked, so isLoadingOrExpanding is true for the
            // whole request.
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // A null name gives an error broadcast with no filename extra. An empty name is sent
            // as the empty string.
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);

            } else {
                Playlist playlist = loadPlaylist(fileName, maxAge);
                // Checked after the load, because a cancel can arrive on the main thread while
                // loading runs here. A result that completed anyway is then discarded. Note that
                // && binds tighter than ||.
                if (cancelled || fileStore != null && fileStore.isCancelled()
                        || expander != null && expander.isCancelled()) {
                    // ignore the loaded playlist
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);

                } else if (playlist == null) {
                    // unable to load playlist, alert clients
                    Intent messageIntent = new Intent();
                    messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries STALE, NOT_FOUND or ERROR_LOADING. It is still LOADING when the load
                    // failed without an exception.
                    messageIntent.putExtra(EXTRA_STATUS, status.name());
                    messageIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(messageIntent);

                } else {
                    // loaded fresh playlist, alert clients
                    Intent messageIntent = new Intent();
                    messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The cache is replaced only on success, so a failed load keeps the previous
                    // playlist.
                    currentPlaylist = playlist;
                    messageIntent.putExtra(EXTRA_FILENAME, fileName);
                    messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(messageIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the cached playlist, so a successful load or setCurrentPlaylist
            // must come first.
            Playlist inputPlaylist = currentPlaylist;
            if (inputPlaylist == null) {
                // nothing to expand
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist outputPlaylist = null;
            // Captured before the cache is replaced, so error broadcasts name the input playlist.
            String currentPlaylistId = inputPlaylist.id;
            // All four array IDs are required. A missing extra leaves 0, and getStringArray throws
            // Resources.NotFoundException for an ID that does not exist.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String appendFileName = intent.getStringExtra(EXTRA_FILENAME);
            // A null file name passes this test. savePlaylist then rejects it with ERROR_SAVING.
            boolean saveExpandedPlaylist = !"".equals(appendFileName) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // A cancel received earlier by this instance skips expansion. The flag is only ever
            // set to true.
            if (cancelled) {
                // appended playlist is never created, let clients know that attempts to get it will fail
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, inputPlaylist.id);
                return;

            } else {
                // NOTE: append playlist files are resources (i.e. included with the app)
                Resources resources = getResources();
                if (resources != null) {
                    // Stored in the field so onStartCommand and onDestroy can cancel it while
                    // append runs.
                    expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
                    if (expander != null) {
                        String[] appendFiles = resources.getStringArray(filesResId);
                        String[] appendTitles = resources.getStringArray(titlesResId);
                        String[] appendDescriptions = resources.getStringArray(descsResId);
                        String[] appendTrackTypes = resources.getStringArray(trackTypesResId);
                        expander.description = inputPlaylist.description;
                        expander.image = inputPlaylist.image;
                        expander.author = inputPlaylist.author;
                        expander.link = inputPlaylist.link;
                        outputPlaylist = expander.append(appendFiles, appendTitles,
                                appendDescriptions, appendTrackTypes).toPlaylist();
                    }
                }
            }

            // A cancelled expander's output is discarded even if it is non-null.
            if (expander != null && expander.isCancelled()) {
                // ignore the expanded playlist
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistId);

            } else if (outputPlaylist == null) {
                // unable to expand playlist, alert clients
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, currentPlaylistId);

            } else {
                // expanded the playlist, alert clients of the new incoming playlist
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService receives the expanded playlist that clients are told of below.
                AudioService.onPlaylistExpanded(outputPlaylist);

                if (outputPlaylist != null) {
                    Intent messageIntent = new Intent();
                    messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Any later EXPAND request will expand this already-expanded playlist.
                    currentPlaylist = outputPlaylist;
                    messageIntent.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);
                    broadcastManager.sendBroadcast(messageIntent);
                }

                // only save the expanded playlist if requested
                if (saveExpandedPlaylist) {
                    // Runs after the EXPANDED broadcast. Status then moves to SAVING, and on to
                    // SAVED or ERROR_SAVING.
                    savePlaylist(outputPlaylist, appendFileName);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever is cached. A null cache or a missing file name gives ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

        } else if (ACTION_CANCEL.equals(action)) {
            // cancel requests are handled in onStartCommand
        }
    }

    /**
     * Saves a playlist to a file and broadcasts a PLAYLIST_SAVED message.
     * @param playlist playlist to save
     * @param fileName filename to save
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // Every path that does not reach the return below, including an IOException, ends in
        // ERROR_SAVING and an error broadcast.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            try {
                fileStore = new Playlist.PlaylistFile(playlist);
                if (fileStore != null) {
                    fileStore.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                }
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Sets the current status of the loader.
     * @param status PlaylistStatus
     */
    private void setStatus(PlaylistStatus status) {
        // Broadcasts read this field for EXTRA_STATUS, so callers must set the status before
        // broadcasting.
        this.status = status;
        saveStatusPref(PREF_STATUS, status);
    }

    /**
     * Broadcasts a PLAYLIST_SAVED message.
     * @param fileName name of the saved file
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(messageIntent);
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BROADCAST_ERROR);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            messageIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(messageIntent);
    }

    /**
     * Persists the status.
     * @param prefName
     * @param status
     */
    private void saveStatusPref(String prefName, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefName, status.name());
                // commit writes synchronously, so a static status read made right after this sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued. A cancel therefore takes effect at
     * once instead of waiting behind the running request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (!ACTION_CANCEL.equals(action)) {
                // perform normal (non-stop) processing
            } else {
                // The worker thread sees these changes through volatile fields. The cancel intent
                // is still queued through super, where onHandleIntent ignores it.
                cancelled = true;
                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
