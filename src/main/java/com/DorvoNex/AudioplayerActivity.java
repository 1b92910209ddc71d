/*
 * Lists the current playlist's tracks as grid tiles and plays the one tapped. onCreate registers
 * for the playlist manager's broadcasts and binds AudioCacheService; once it is bound, a
 * TrackLoader fetches a tapped track through the cache and TrackLoadListener hands its file to
 * AudioService. A missing saved playlist is answered by expanding the bundled one. Track info
 * reads the cached file's tags on a worker thread and posts the result back through
 * TrackInfoPresenter, MissingTrackInfo or TrackInfoFailure, which set the track fields that
 * onCreateDialog builds its dialog from.
 */
package com.DorvoNex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the current playlist's tracks as tiles; a tap loads the track through the
 * audio cache and plays it, and the track-info option shows the tags of the track tapped last.
 */
public class AudioplayerActivity extends DashboardActivity {

    /**
     * Passed both to the load request and to the expand request as the file to save to, and as the
     * first argument of the new empty Playlist.
     */
    static final String PLAYLIST_FILE_NAME = "audioplayer_playlist";
    /**
     * The cache file that the bound AudioCacheService is told to use in setCurrentFile.
     */
    static final String CACHE_FILE_NAME = "audioplayer_cache";

    /**
     * Ids passed to showDialog and removeDialog and matched in onCreateDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOADING_TRACK_INFO = 3;

    String lastErrorMessage;
    /**
     * Track fields that onCreateDialog formats into dialog 2; both success handlers set them all
     * before showing it.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackUrl;
    /**
     * Set true by both success handlers just before dialog 2 shows.
     */
    boolean trackInfoReady;

    /**
     * Backing list of the adapter, replaced wholesale by showPlaylist.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    /**
     * Both null until the service connects and again after it disconnects; taps in between load
     * nothing.
     */
    private AudioCacheService cacheService;
    private TrackLoader trackLoader;
    /**
     * The track tapped last, recorded even before its load finishes, so track info follows the
     * latest tap.
     */
    private AudioItem lastItem;
    /**
     * The tag reader thread, kept so that a second request is refused while one runs.
     */
    private Thread trackInfoReader;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder of AudioCacheService; any other binder throws
            // ClassCastException here.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            cacheService.setCurrentFile(CACHE_FILE_NAME, true);
            // The loader needs the bound service, so it is only made here.
            trackLoader = new TrackLoader(AudioplayerActivity.this, cacheService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
            trackLoader = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED means no saved playlist; LOADED and EXPANDED both mean the manager's
            // current playlist can be shown.
            if (Audioplayer_1579125940_a25e788d9b_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandBundledPlaylist();
            } else {
                showPlaylist(Audioplayer_1579125940_a25e788d9b_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected boolean hasContentAd() {
        return true;
    }

    @Override
    protected boolean hideActionBar() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any playlist is shown, since showPlaylist notifies this adapter.
        recyclerView.setAdapter(new TileAdapter());

        IntentFilter filter = new IntentFilter(Audioplayer_1579125940_a25e788d9b_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1579125940_a25e788d9b_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1579125940_a25e788d9b_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        // An intent with no category or with CATEGORY_DEFAULT matches this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load below is started, so its answer isn't missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // BIND_AUTO_CREATE creates the cache service if needed; the connection completes later in
        // cacheConnection.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // A playlist the manager already holds is shown at once; otherwise one is loaded, and the
        // receiver shows it or expands the bundled one if none was saved.
        Playlist playlist = Audioplayer_1579125940_a25e788d9b_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            showPlaylist(playlist);
        } else {
            startService(Audioplayer_1579125940_a25e788d9b_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME));
        }
    }

    @Override
    public void onDestroy() {
        // Unregistered first, so no late playlist broadcast reaches the adapter of a finishing
        // screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (trackLoader != null) {
            trackLoader.cancel();
        }
        // Matches the bindService in onCreate; unbinding doesn't call onServiceDisconnected.
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * No saved playlist: the current one becomes an empty playlist, expanded from the bundled
     * tracks and saved for the next start.
     */
    private void expandBundledPlaylist() {
        // The empty playlist becomes current before the expand request is started.
        Audioplayer_1579125940_a25e788d9b_PlaylistManager.setCurrentPlaylist(
                new Playlist(PLAYLIST_FILE_NAME, getString(R.string.app_name)));
        Intent intent = new Intent(Audioplayer_1579125940_a25e788d9b_PlaylistManager.ACTION_EXPAND, null,
                this, Audioplayer_1579125940_a25e788d9b_PlaylistManager.class);
        // The bundled tracks go over as resource ids, not as their contents.
        intent.putExtra(Audioplayer_1579125940_a25e788d9b_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(Audioplayer_1579125940_a25e788d9b_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(Audioplayer_1579125940_a25e788d9b_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(Audioplayer_1579125940_a25e788d9b_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(Audioplayer_1579125940_a25e788d9b_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE_NAME);
        intent.putExtra(Audioplayer_1579125940_a25e788d9b_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showPlaylist(Playlist playlist) {
        tracks.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        // The whole grid is redrawn; a null or empty playlist leaves no tiles.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * A tap on a tile: the track is loaded through the audio cache, then played.
     */
    private void loadTrack(AudioItem item) {
        lastItem = item;
        if (trackLoader != null) {
            // A new listener per tap carries its own item, so each loaded track plays with its own
            // title.
            trackLoader.load(item, new TrackLoadListener(this, item));
        }
    }

    private void playTrack(AudioItem item, TrackData track) {
        // Only the file path goes to AudioService, which stops the previous track first.
        startService(AudioService.createPlayIntent(this, track.path));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(item.title);
        }
    }

    /**
     * Track info of the track tapped last: its cached file's tags are read in the background while
     * dialog 3 shows.
     */
    void showTrackInfo() {
        final AudioItem item = lastItem;
        // Returns when nothing has been tapped yet, or while an earlier read is still running.
        if (item == null || trackInfoReader != null && trackInfoReader.isAlive()) {
            return;
        }
        // Shown before the path check: every outcome below removes it again.
        showDialog(DIALOG_LOADING_TRACK_INFO);
        // Empty when the service isn't bound or the track isn't cached.
        final String path = cacheService != null && cacheService.isCached(item.url) ? cacheService.getItemPath(item.url) : "";
        if (path.length() == 0 || !new File(path).exists()) {
            // runOnUiThread runs the fallback at once when called on the main thread, else posts
            // it.
            runOnUiThread(new MissingTrackInfo(this, item));
            return;
        }
        // Tags are read off the main thread; results come back through runOnUiThread.
        trackInfoReader = new Thread(() -> readTrackInfo(path, item));
        trackInfoReader.start();
    }

    private void readTrackInfo(String path, final AudioItem item) {
        // Runs on trackInfoReader, so views are touched only through runOnUiThread.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A RuntimeException from here or the extract calls ends in TrackInfoFailure.
            retriever.setDataSource(path);
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // No artist, album or genre at all counts as no info: three nulls pass null, which the
            // presenter shows as empty strings.
            final TrackInfo found = info.artist == null && info.album == null && info.genre == null ? null : info;
            // Inside the lambda, this is the activity.
            runOnUiThread(() -> new TrackInfoPresenter(this, item).onTrackInfoLoaded(found));
        } catch (RuntimeException e) {
            // The failure path neither clears trackInfoReader nor sets fields; the thread ends
            // right after, so the isAlive check lets the next request through.
            runOnUiThread(new TrackInfoFailure(this));
        } finally {
            try {
                // Frees the retriever on every path.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** The dialog of an earlier track goes, so that dialog 2 is made anew with the new values. */
    private void discardTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /** Tags a file doesn't have read as null: they show as empty. */
    private void fillMissingTrackInfo() {
        trackArtist = trackArtist != null ? trackArtist : "";
        trackAlbum = trackAlbum != null ? trackAlbum : "";
        trackGenre = trackGenre != null ? trackGenre : "";
        trackTitle = trackTitle != null ? trackTitle : "";
        trackUrl = trackUrl != null ? trackUrl : "";
    }

    /** The read has ended: another track-info request may start one. */
    private void releaseTrackInfoReader() {
        trackInfoReader = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3: an indeterminate spinner while tags are read.
        if (id == DIALOG_LOADING_TRACK_INFO) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.loading_track_info));
            return dialog;
        }
        if (id == DIALOG_TRACK_INFO) {
            // The format gets, in order, artist, album, genre, comment and URL.
            return new AlertDialog.Builder(this)
                    .setTitle(trackTitle)
                    .setMessage(getString(R.string.track_info_format, trackArtist, trackAlbum, trackGenre, trackComment, trackUrl))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    private final class TileAdapter extends RecyclerView.Adapter<TileHolder> {
        @Override
        public TileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The tile layout's root must be a TextView; anything else fails this cast.
            return new TileHolder((TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.tile, parent, false));
        }

        @Override
        public void onBindViewHolder(TileHolder holder, int position) {
            holder.title.setText(tracks.get(position).title);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private final class TileHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;

        TileHolder(TextView title) {
            super(title);
            this.title = title;
            title.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION while the adapter is changing; a tap then is ignored.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                loadTrack(tracks.get(position));
            }
        }
    }

    /**
     * Load listener bound to one AudioItem; a loaded track is passed on with that item.
     */
    static final class TrackLoadListener implements TrackLoader.CacheListener {

        /**
         * Holds the activity for as long as the loader holds this listener.
         */
        AudioplayerActivity outer;
        private final AudioItem item;

        TrackLoadListener(AudioplayerActivity outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackLoaded(TrackData track) {
            outer.playTrack(this.item, track);
        }

        @Override
        public final void onTrackError(String errorMessage, int errorCode) {
            // Only ERROR_NOT_STARTED and ERROR_DOWNLOAD_FAILED record the message, the first
            // falling through to the second; other codes are ignored.
            switch (errorCode) {
                case TrackLoader.ERROR_NOT_STARTED:
                case TrackLoader.ERROR_DOWNLOAD_FAILED:
                    outer.lastErrorMessage = errorMessage;
            }
        }
    }

    /**
     * Handles a tag read that went through, on the main thread, with the item the read started
     * for.
     */
    static final class TrackInfoPresenter implements TrackInfoListener {

        AudioplayerActivity outer;
        private final AudioItem item;

        TrackInfoPresenter(AudioplayerActivity outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfoLoaded(TrackInfo info) {

            // A null info still completes the flow with empty artist, album and genre. The comment
            // is always cleared, and trackInfoReady is set before releaseTrackInfoReader runs.
            outer.removeDialog(DIALOG_LOADING_TRACK_INFO);
            outer.discardTrackInfoDialog();
            outer.trackTitle = item.title;
            if (info != null) {
                outer.trackArtist = info.artist;
                outer.trackAlbum = info.album;
                outer.trackGenre = info.genre;
            } else {
                outer.trackArtist = "";
                outer.trackAlbum = "";
                outer.trackGenre = "";
            }
            outer.trackComment = "";
            outer.trackUrl = item.url;
            outer.fillMissingTrackInfo();
            outer.trackInfoReady = true;
            outer.releaseTrackInfoReader();
            outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Fallback used without track info: title and url come from the item and every other field is
     * empty. Unlike the listener above, releaseTrackInfoReader runs before trackInfoReady is set.
     */
    static final class MissingTrackInfo implements Runnable {

        AudioplayerActivity outer;
        private final AudioItem item;

        MissingTrackInfo(AudioplayerActivity outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            // Closes the loading dialog that showTrackInfo opened just before finding no file.
            outer.removeDialog(DIALOG_LOADING_TRACK_INFO);
            outer.discardTrackInfoDialog();
            // No reader was started on this path, so this only clears a finished earlier one.
            outer.releaseTrackInfoReader();
            outer.trackTitle = item.title;
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
            outer.trackComment = "";
            outer.trackUrl = item.url;
            outer.fillMissingTrackInfo();
            outer.trackInfoReady = true;
            outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Closes dialog 3 and shows a long toast; no track fields are changed.
     */
    static final class TrackInfoFailure implements Runnable {

        AudioplayerActivity outer;

        TrackInfoFailure(AudioplayerActivity outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            // Only the loading dialog is closed; an earlier dialog 2 keeps its old values.
            outer.removeDialog(DIALOG_LOADING_TRACK_INFO);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
