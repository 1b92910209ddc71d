/*
 * Plain mutable holder for a track's artist, album and genre tags.
 */
package com.DorvoNex;

/**
 * Tags read from a track's audio file; null where the file has none.
 */
public class TrackInfo {
    String artist;
    String album;
    String genre;
}
