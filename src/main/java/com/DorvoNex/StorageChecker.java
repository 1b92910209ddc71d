/*
 * Checks the state of external storage; only MEDIA_MOUNTED counts, so storage that is read-only,
 * removed or unmounted gives false.
 */
package com.DorvoNex;

import android.os.Environment;

/**
 * Tells whether the shared storage that holds the audio cache (AudioCacheMap.getCachePath) is
 * mounted and writable.
 */
public final class StorageChecker {
    private StorageChecker() {
    }

    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
