/*
 * Keeps one MediaPlayer per service: each PLAY command releases the previous player, then builds,
 * prepares and starts a new one on the path in EXTRA_PATH. The static playlist is written only by
 * the two playlist callbacks and is shared by every instance.
 */
package com.DorvoNex;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the cached file of one track at a time, and keeps the playlist that the playlist manager
 * loaded or expanded last.
 */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.DorvoNex.AudioService.action.PLAY";
    static final String EXTRA_PATH = "com.DorvoNex.AudioService.extra.PATH";

    /**
     * Volatile, so a playlist written on one thread is seen by the next read on another.
     */
    private static volatile Playlist playlist;

    MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Intent createPlayIntent(Context context, String path) {
        return new Intent(ACTION_PLAY, null, context, AudioService.class).putExtra(EXTRA_PATH, path);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            // Releasing first stops any track still playing, so two never play at once.
            release();
            player = new MediaPlayer();
            try {
                player.setDataSource(intent.getStringExtra(EXTRA_PATH));
                // prepare is synchronous and runs here on the main thread.
                player.prepare();
                player.start();
            } catch (IOException e) {
                e.printStackTrace();
                // A file that can't be opened leaves no player behind, and the command is
                // otherwise ignored.
                release();
            }
        }
        // A killed service isn't restarted without a new command.
        return START_NOT_STICKY;
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only: binding is refused.
        return null;
    }
}
