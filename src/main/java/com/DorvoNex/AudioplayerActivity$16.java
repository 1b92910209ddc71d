package com.DorvoNex;

/**
 * Load listener bound to one AudioItem; a loaded track is passed on with that item.
 */
final class AudioplayerActivity$16 implements TrackLoader.CacheListener {

    AudioplayerActivity outer;
    private final AudioItem item;

    AudioplayerActivity$16(AudioplayerActivity outer, AudioItem finalI) {
        this.outer = outer;
        this.item = finalI;
    }

    @Override
    public final void onTrackLoaded(TrackData t) {
        AudioplayerActivity.access$3200(outer, this.item, t);
    }

    @Override
    public final void onTrackError(String errorMessage, int errorCode) {
        // Only codes -3 and -1 record the message, with -3 falling through to -1; other codes are
        // ignored.
        switch (errorCode) {
            case -3:
            case -1:
                outer.lastErrorMessage = errorMessage;
        }
    }
}
