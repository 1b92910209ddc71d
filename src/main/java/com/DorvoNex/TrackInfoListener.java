/*
 * Single-method callback that receives a track's loaded tags, or null.
 */
package com.DorvoNex;

/**
 * Told of the tags read from a track's file, or of null when there are none to give.
 */
public interface TrackInfoListener {
    void onTrackInfoLoaded(TrackInfo info);
}
