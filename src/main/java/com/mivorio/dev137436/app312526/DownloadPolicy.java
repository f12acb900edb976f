/*
 * Answers, from the external storage state alone, whether the download cache may be written or
 * cleared; isAllowed and canDownload both return this same check.
 */
package com.mivorio.dev137436.app312526;

import android.os.Environment;

/**
 * Whether the download cache can be used. The cached files live on external storage (see
 * AudioCacheMap.getDirectory), so downloading into it and deleting from it need that storage
 * mounted for writing.
 */
public final class DownloadPolicy {

    private DownloadPolicy() {
    }

    /**
     * True when external storage is mounted for reading and writing.
     */
    public static boolean isExternalStorageAvailable() {
        // Read-only or removed storage reports a different state, so only a writable mount gives
        // true.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether cached files may be downloaded or deleted now.
     */
    public static boolean isAllowed() {
        return isExternalStorageAvailable();
    }

    /**
     * Whether downloads left queued may be queued again now.
     */
    public static boolean canDownload() {
        return isAllowed();
    }
}
