package com.DorvoNex;

/**
 * Fallback used without track info: title and url come from the item and every other field is
 * empty. Unlike the listener above, access$5100 runs before trackInfoReady is set.
 */
final class AudioplayerActivity$18 implements Runnable {

    AudioplayerActivity outer;
    private final AudioItem item;

    AudioplayerActivity$18(AudioplayerActivity outer, AudioItem finalI) {
        this.outer = outer;
        this.item = finalI;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        AudioplayerActivity.access$4900(outer);
        AudioplayerActivity.access$5100(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackUrl = item.url;
        AudioplayerActivity.access$4700(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
