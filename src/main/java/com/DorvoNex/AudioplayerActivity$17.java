package com.DorvoNex;

final class AudioplayerActivity$17 implements TrackInfoListener {

    AudioplayerActivity outer;
    private final AudioItem item;

    AudioplayerActivity$17(AudioplayerActivity outer, AudioItem finalI) {
        this.outer = outer;
        this.item = finalI;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo i) {

        // A null info still completes the flow with empty artist, album and genre. The comment is
        // always cleared, and trackInfoReady is set before access$5100 runs.
        outer.removeDialog(3);
        AudioplayerActivity.access$4900(outer);
        outer.trackTitle = item.title;
        if (i != null) {
            outer.trackArtist = i.artist;
            outer.trackAlbum = i.album;
            outer.trackGenre = i.genre;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        outer.trackComment = "";
        outer.trackUrl = item.url;
        AudioplayerActivity.access$4700(outer);
        outer.trackInfoReady = true;
        AudioplayerActivity.access$5100(outer);
        outer.showDialog(2);
    }
}
