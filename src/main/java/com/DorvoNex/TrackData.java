/*
 * Immutable pair of a track's URL and the local path of its cached copy.
 */
package com.DorvoNex;

/**
 * A track that is in the audio cache: its URL and the path of its cached file.
 */
public class TrackData {
    final String url;
    final String path;

    TrackData(String url, String path) {
        this.url = url;
        this.path = path;
    }
}
