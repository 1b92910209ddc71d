/*
 * Plain holder built once per track, whose package-level fields the player screen reads directly.
 */
package com.DorvoNex;

/**
 * One track of a playlist: its title and the URL of its audio.
 */
public class AudioItem {
    String title;
    String url;
    String description;
    String type;

    AudioItem(String title, String url, String description, String type) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.type = type;
    }
}
