/*
 * Keeps cache items in a LinkedHashMap in insertion order, capped at a capacity: when a put adds a
 * key past the cap, removeEldestEntry deletes the first-inserted item's file and tells the delete
 * listener. Every read and write of items goes through this object's lock. save writes the items
 * in a fixed order behind a magic number and load reads them back in the same order, so the two
 * must change together. merge folds another map in, such as one just loaded.
 */
package com.DorvoNex;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: which audio URL (the key) is kept in which file, with its download status and
 * size. It holds at most its capacity of items; past it, the eldest item's file is deleted.
 * Saved to and loaded from a file in the app's private files.
 */
public class AudioCacheMap {

    /**
     * Told the outcome of each file deletion made by an eviction, with the evicted key and path.
     */
    public interface DeleteListener {
        void onDeleteResult(String key, String file, boolean success);
    }

    /** A shared map that nothing is ever added to; stands for "no map yet". */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Written first by save and checked first by load, so a file of another format is rejected.
     */
    private static final int FILE_MAGIC = 0x41434d31;

    /**
     * Called after each status change, once the lock is released.
     */
    StatusListener statusListener;
    DeleteListener deleteListener;

    /**
     * Insertion-ordered: putting an existing key again keeps its place, so eviction follows first
     * insertion, not last use.
     */
    private final Map<String, CacheItem> items;

    public AudioCacheMap() {
        // Takes its capacity from AudioCacheService and has no delete listener.
        this(AudioCacheService.getMaxCacheSize(), null);
    }

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each new key is put, by load and merge too: e.g. with capacity 2, a
                // third key makes the size 3 and the first key is evicted.
                if (size() <= capacity) {
                    return false;
                }
                // The file is deleted while the caller holds this map's lock.
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void evict(String key, CacheItem item) {
        File file = new File(item.path);
        // An item with no path or no file on disk is dropped quietly; the listener hears only of
        // real deletions.
        if (item.path.length() > 0 && file.exists()) {
            boolean success = file.delete();
            if (deleteListener != null) {
                deleteListener.onDeleteResult(key, item.path, success);
            }
        }
    }

    /**
     * Writes every item to the app's private file fileName; a cancelled operation writes nothing.
     */
    public void save(Context context, String fileName, CacheOperation operation) throws IOException {
        // The whole file is built in memory under the lock and written after the lock is released,
        // so no disk writes happen while holding it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        synchronized (this) {
            out.writeInt(FILE_MAGIC);
            // The count is the size at this moment; the lock keeps it matching the items written
            // after it.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (operation.isCancelled()) {
                    // Returns before any file is opened, so a file saved earlier stays as it was.
                    return;
                }
                CacheItem item = entry.getValue();
                // writeUTF throws UTFDataFormatException for a string over 65535 encoded bytes.
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeBoolean(item.cached);
                // Status is saved by constant name, so renaming a CacheStatus constant makes old
                // files fail to load.
                out.writeUTF(item.status.name());
                out.writeInt(item.size);
            }
        }
        // MODE_PRIVATE replaces any earlier content of the file.
        try (OutputStream file = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            bytes.writeTo(file);
        }
    }

    /**
     * Adds the items saved in the app's private file fileName; stops at a cancel.
     * @throws java.io.FileNotFoundException when there is no such file
     */
    public void load(Context context, String fileName, CacheOperation operation) throws IOException {
        try (DataInputStream in = new DataInputStream(context.openFileInput(fileName))) {
            // Checked before anything is added, so a file of another format leaves the map
            // unchanged.
            if (in.readInt() != FILE_MAGIC) {
                throw new IOException("Not an audio cache file: " + fileName);
            }
            int count = in.readInt();
            // A cancel keeps the items already read; a file that ends early throws EOFException
            // and also keeps them.
            for (int i = 0; i < count && !operation.isCancelled(); i++) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.path = in.readUTF();
                item.cached = in.readBoolean();
                try {
                    item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException("Bad status in " + fileName, e);
                }
                item.size = in.readInt();
                synchronized (this) {
                    // Each put takes the lock by itself, so readers may see a partly loaded map; a
                    // key already present is replaced in place.
                    items.put(key, item);
                }
            }
        }
    }

    /**
     * Takes every item of other, replacing an item of this map under the same key.
     */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            // Keys new to this map are added in other's order and may evict this map's eldest
            // items.
            items.putAll(other.items);
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gives a fresh empty item that isn't stored, so changing it doesn't change
        // the map.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Callers must hold the lock; a new key is stored with default values and may evict the eldest
     * item.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized void setCached(String key, boolean cached) {
        obtain(key).cached = cached;
    }

    public void setItemStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            obtain(key).status = status;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setItemSize(String key, int size) {
        obtain(key).size = size;
    }

    public void setItemSizeAndStatus(String key, int size, CacheItem.CacheStatus status) {
        setItemSize(key, size);
        setItemStatus(key, status);
    }

    public synchronized String getItemPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).path = path;
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        // E.g. a path of /x/audio/song.mp3 gives song.mp3; no item or an empty path gives "".
        return item != null && item.path.length() > 0 ? new File(item.path).getName() : "";
    }

    /** Sets the item's file to fileName in the cache folder. */
    public synchronized void setFileName(String key, String fileName) {
        obtain(key).path = new File(getCachePath(), fileName).getPath();
    }

    /**
     * A name in the cache folder that no file has yet, made from the last segment of the URL key,
     * e.g. "song.mp3", then "song-1.mp3".
     */
    public String createFileName(String key) {
        // The last path segment of the URL, or "audio" when it has none.
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        // Every character other than letters, digits, dot, underscore and dash becomes an
        // underscore, e.g. "my song.mp3" gives "my_song.mp3".
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        // Only a dot after the first character splits off an extension: ".mp3" has its dot at 0
        // and is all base, so it goes on as ".mp3-1".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        // Only files on disk count, so two calls made before either file is written return the
        // same name.
        for (int i = 1; new File(getCachePath(), candidate).exists(); i++) {
            candidate = base + "-" + i + extension;
        }
        return candidate;
    }

    /** The folder of the cached audio files, in the app's folder on shared storage. */
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.DorvoNex/files/audio").getPath();
    }
}
