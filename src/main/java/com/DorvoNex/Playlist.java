/*
 * Models a playlist as header fields plus a list of tracks, and provides two ways to build one.
 * PlaylistFile writes and reads a playlist as a binary file among the app's private files.
 * PlaylistExpander builds a playlist from parallel arrays of bundled track data. Each helper keeps
 * a volatile state or flag that another thread may set, so a long read or append can stop early. A
 * loaded file becomes a Playlist through the PlaylistFile constructor, and an expander through
 * toPlaylist; both copy the header and the track list into a new object.
 */
package com.DorvoNex;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its header (id, title, description, image, author, link) and its tracks.
 */
public class Playlist {
    String id;
    String title;
    String description;
    String image;
    String author;
    String link;
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * The playlist that a loaded file holds.
     */
    Playlist(PlaylistFile file, Context context) {
        this(file.playlist.id, file.playlist.title);
        description = file.playlist.description;
        image = file.playlist.image;
        author = file.playlist.author;
        link = file.playlist.link;
        // The track list here is new, so later changes to this playlist leave the file's list
        // alone.
        tracks.addAll(file.playlist.tracks);
    }

    /**
     * A playlist in a file of the app's private files, with the time it was saved. Another thread
     * may cancel a load by setting the state to CANCELLED.
     */
    static class PlaylistFile {
        enum LoadState { LOADING, SAVING, CANCELLED, FAILED }

        /**
         * Written first in every file; load rejects any file whose first int differs.
         */
        private static final int FILE_MAGIC = 0x504c5331;

        /**
         * Volatile so a CANCELLED set on another thread is seen by the track loop in load.
         */
        volatile LoadState state;
        /** When the playlist was saved, in milliseconds since the epoch. */
        long timestamp;
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         */
        void load(Context context, String fileName) throws IOException {
            // Setting LOADING overwrites any earlier CANCELLED, so a cancel only counts once load
            // has begun.
            state = LoadState.LOADING;
            try (DataInputStream in = new DataInputStream(context.openFileInput(fileName))) {
                if (in.readInt() != FILE_MAGIC) {
                    throw new IOException("Not a playlist file: " + fileName);
                }
                // Reads must follow the order save writes: timestamp, six header strings, a track
                // count, then four strings per track.
                long savedAt = in.readLong();
                Playlist loaded = new Playlist(in.readUTF(), in.readUTF());
                loaded.description = in.readUTF();
                loaded.image = in.readUTF();
                loaded.author = in.readUTF();
                loaded.link = in.readUTF();
                // The cancel state is checked before each track; a zero or negative count reads no
                // tracks.
                for (int i = in.readInt(); i > 0 && !isCancelled(); i--) {
                    loaded.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                // Assigned only after every read has succeeded, so a failed read leaves the
                // previous timestamp and playlist in place.
                timestamp = savedAt;
                playlist = loaded;
            } catch (IOException e) {
                // If a cancel comes before the read fails, the state stays CANCELLED instead of
                // FAILED; the exception is rethrown either way.
                if (!isCancelled()) {
                    state = LoadState.FAILED;
                }
                throw e;
            }
        }

        void save(Context context, String fileName) throws IOException {
            state = LoadState.SAVING;
            // The time is taken before writing and stays in this object even if the write then
            // fails.
            timestamp = System.currentTimeMillis();
            try (DataOutputStream out = new DataOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
                out.writeInt(FILE_MAGIC);
                out.writeLong(timestamp);
                for (String s : new String[] {playlist.id, playlist.title, playlist.description,
                        playlist.image, playlist.author, playlist.link}) {
                    // Nulls are written as empty strings because writeUTF cannot take null, so
                    // after a load these fields hold "" instead of null.
                    out.writeUTF(text(s));
                }
                // The count tells load how many four-string track records follow.
                out.writeInt(playlist.tracks.size());
                for (AudioItem track : playlist.tracks) {
                    out.writeUTF(text(track.title));
                    out.writeUTF(text(track.url));
                    out.writeUTF(text(track.description));
                    out.writeUTF(text(track.type));
                }
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        private static String text(String s) {
            return s != null ? s : "";
        }
    }

    /**
     * Builds a new playlist, with a given header, from the bundled tracks. Another thread may
     * cancel it while it appends.
     */
    static class PlaylistExpander {
        enum ExpandState { PENDING, EXPANDING }

        final String id;
        final String title;
        String description;
        String image;
        String author;
        String link;
        /**
         * PENDING until the first append, then EXPANDING from then on.
         */
        volatile ExpandState state = ExpandState.PENDING;
        /**
         * Checked between files, so a cancel from another thread stops an append at the next
         * track.
         */
        private volatile boolean cancelled;
        private final List<AudioItem> tracks = new ArrayList<>();

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        /**
         * Appends one track per file, with the title, description and type at the same index
         * ("" where that array is shorter).
         */
        PlaylistExpander append(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = ExpandState.EXPANDING;
            // The files array sets the number of tracks, and no array may be null. Example: three
            // files, two titles and an empty descriptions array give the third track the title ""
            // and every track the description "".
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(at(titles, i), files[i], at(descriptions, i), at(trackTypes, i)));
            }
            // Returns this so that appends can be chained before toPlaylist.
            return this;
        }

        private static String at(String[] values, int i) {
            return i < values.length ? values[i] : "";
        }

        Playlist toPlaylist() {
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.image = image;
            playlist.author = author;
            playlist.link = link;
            // Copies the tracks appended so far; later appends do not change the playlist returned
            // here.
            playlist.tracks.addAll(tracks);
            return playlist;
        }
    }
}
