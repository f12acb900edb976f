/*
 * Keeps one CacheItem per audio uri, holding its file path, status, keep flag and saved position,
 * guarded by the map's own monitor. Setters go through obtain, which creates entries on demand,
 * while getters answer unknown keys with defaults (NONE, -1, an empty path or an empty item) and
 * add nothing. Mutators decide under the lock whether a status changed and call the listeners
 * after releasing it. save and load wrap write and read for the file side.
 */
package com.mivorio.dev137436.app312526;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import com.mivorio.dev137436.app312526.CacheItem.CacheStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache of one cache file: audio uri -> CacheItem. AudioCacheService changes it on the
 * main thread while AudioCacheSaver and AudioCacheUpdater write it on their worker threads, so
 * every access to the entries is synchronized. Listeners are called outside the lock.
 *
 * save and load (through write and read) hold the one format of the cache files: a version, the
 * entry count, then per entry the key, the file path ("" for none), the status name, the keep flag
 * and the position.
 */
public class AudioCacheMap {

    public interface MapListener {
        /**
         * Called when the map deleted a cached file itself; isDeleted is false when the delete
         * failed.
         */
        void onDeleted(String key, String path, boolean isDeleted);
    }

    /**
     * read accepts only files whose first int equals this value.
     */
    private static final int FILE_VERSION = 1;

    /**
     * Stands for "no map"; never filled.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Told when setFilePath deletes a replaced file; read into a local before use, so reassigning
     * it between the null check and the call has no effect.
     */
    public MapListener listener;

    /**
     * Told about every status change of an entry.
     */
    public CacheListener statusListener;

    /**
     * Guarded by this; merge takes the other map's lock and this one in turn, never both at once.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(MapListener listener) {
        this.listener = listener;
    }

    public synchronized boolean contains(String key) {
        return this.items.containsKey(key);
    }

    /**
     * The entry for the key, or a new empty item when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        // For a known key the stored entry itself is returned, not a copy.
        CacheItem item = this.items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheStatus getStatus(String key) {
        CacheItem item = this.items.get(key);
        return (item != null) ? item.status : CacheStatus.NONE;
    }

    /**
     * Sets the status, creating the entry if needed. A change is reported to statusListener.
     */
    public void setStatus(String key, CacheStatus status) {
        // Null keys are dropped here, because the HashMap would otherwise store them.
        if (key == null) {
            return;
        }
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            // Compared before overwriting, so setting DOWNLOADED twice notifies only the first
            // time.
            changed = (item.status != status);
            item.status = status;
        }
        if (changed) {
            notifyStatus(key, status);
        }
    }

    /**
     * The saved position in milliseconds, or -1.
     */
    public synchronized int getIndex(String key) {
        CacheItem item = this.items.get(key);
        return (item != null) ? item.index : -1;
    }

    public synchronized void setIndex(String key, int index) {
        if (key == null) {
            return;
        }
        obtain(key).index = index;
    }

    public void setIndex(String key, int index, CacheStatus status) {
        if (key == null) {
            return;
        }
        boolean changed;
        // Position and status change under one lock, so no reader sees the new position with the
        // old status.
        synchronized (this) {
            CacheItem item = obtain(key);
            item.index = index;
            changed = (item.status != status);
            item.status = status;
        }
        if (changed) {
            notifyStatus(key, status);
        }
    }

    /**
     * Sets the "downloaded, keep the file" flag, creating the entry if needed.
     */
    public synchronized void setKeep(String key, boolean keep) {
        if (key == null) {
            return;
        }
        // This field is the keep flag; isInCache needs it true and a non-empty path.
        obtain(key).downloaded = keep;
    }

    /**
     * True when a downloaded file is recorded for the key.
     */
    public synchronized boolean isInCache(String key) {
        CacheItem item = this.items.get(key);
        // For example, downloaded true with fileName null or "" still reports false.
        return item != null && item.downloaded && item.fileName != null && item.fileName.length() > 0;
    }

    /**
     * The recorded file path, or "" when there is none.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = this.items.get(key);
        return (item != null && item.fileName != null) ? item.fileName : "";
    }

    /**
     * Records the file path, creating the entry if needed. A different file recorded before is
     * no longer part of the cache, so it is deleted and the deletion reported to the listener.
     */
    public void setFilePath(String key, String path) {
        if (key == null) {
            return;
        }
        String oldPath;
        // Only the swap happens under the lock; the file deletion and the listener call follow
        // after it is released, so other threads do not wait on disk access.
        synchronized (this) {
            CacheItem item = obtain(key);
            oldPath = item.fileName;
            item.fileName = path;
        }
        // A first path, or the same path again, deletes nothing; a null new path does delete the
        // old file, since the old one differs from it.
        if (oldPath != null && oldPath.length() > 0 && !oldPath.equals(path)) {
            File oldFile = new File(oldPath);
            if (oldFile.exists()) {
                boolean deleted = oldFile.delete();
                MapListener l = this.listener;
                if (l != null) {
                    l.onDeleted(key, oldPath, deleted);
                }
            }
        }
    }

    /**
     * The download directory: the app's folder for podcasts on external storage (the folder
     * Context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS) names on the primary storage).
     * It may not exist yet.
     */
    public String getDirectory() {
        // Uses no Context and no map state; the directory is not created here.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev137436.app312526/files/" + Environment.DIRECTORY_PODCASTS)
                .getAbsolutePath();
    }

    /**
     * A path inside getDirectory() for the uri: the file name guessed from the uri, prefixed with
     * the uri's hash so that equal names from different uris do not collide.
     */
    public String createFilePath(String key) {
        // For example, a uri ending in /ep1.mp3 gives the hex of its hashCode, an underscore and
        // ep1.mp3; a null key throws NullPointerException at hashCode.
        String name = URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
    }

    /**
     * Folds the other map's entries into this one; an entry of the other map replaces the entry
     * with the same key here. Status changes are reported to statusListener.
     */
    public void merge(AudioCacheMap other) {
        if (other == null) {
            return;
        }
        // Entries are copied into new CacheItem objects under the other map's lock, which is
        // released before this map's lock is taken, so this map never shares the other's item
        // objects.
        Map<String, CacheItem> entries = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                entries.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }
        List<String> changedKeys = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                // Whole entries are replaced, not combined, and unlike setFilePath a replaced
                // path's file is not deleted; e.g. an old DOWNLOADED entry meeting one with NONE
                // is overwritten and its key reported.
                CacheItem old = this.items.put(entry.getKey(), entry.getValue());
                CacheStatus oldStatus = (old != null) ? old.status : CacheStatus.NONE;
                if (oldStatus != entry.getValue().status) {
                    changedKeys.add(entry.getKey());
                }
            }
        }
        // Runs after the lock is released and reads the status again, so a change made in between
        // is reported with its current value.
        for (String key : changedKeys) {
            notifyStatus(key, getStatus(key));
        }
    }

    /**
     * Writes the map to the app's private file. Two services may save the same registered map, so
     * the whole file write holds the map's lock.
     */
    public synchronized void save(Context context, String filename) throws IOException {
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            write(new BufferedOutputStream(out));
        } finally {
            // Closing the raw stream is enough because write flushes the buffered one; finally
            // closes the file even when write throws.
            out.close();
        }
    }

    /**
     * Reads a map from the app's private file. Throws FileNotFoundException when there is none.
     */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        // A FileNotFoundException from openFileInput passes through unchanged, which
        // AudioCacheLoader and AudioCacheUpdater handle apart from other IOExceptions.
        InputStream in = context.openFileInput(filename);
        try {
            return read(new BufferedInputStream(in));
        } finally {
            in.close();
        }
    }

    /**
     * Writes all entries in the cache file format.
     */
    synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(FILE_VERSION);
        // The count comes before the entries so read knows how many to expect; writeUTF throws
        // UTFDataFormatException for a string over 65535 encoded bytes.
        out.writeInt(this.items.size());
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            // A null path is written as "" and read turns "" back into null, so both look the same
            // on disk.
            out.writeUTF(item.fileName != null ? item.fileName : "");
            // Stored by enum name, so renaming a CacheStatus constant makes older files fail in
            // read.
            out.writeUTF(item.status.name());
            out.writeBoolean(item.downloaded);
            out.writeInt(item.index);
        }
        out.flush();
    }

    /**
     * Reads a map written by write. The new map has no listeners.
     */
    static AudioCacheMap read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // Any other version fails the whole load with an IOException.
        int version = in.readInt();
        if (version != FILE_VERSION) {
            throw new IOException("Unknown audio cache file version " + version);
        }
        int count = in.readInt();
        AudioCacheMap map = new AudioCacheMap(null);
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            String fileName = in.readUTF();
            item.fileName = (fileName.length() > 0) ? fileName : null;
            try {
                // An unknown name becomes an IOException, so callers treat it like any other
                // unreadable file.
                item.status = CacheStatus.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache status", e);
            }
            item.downloaded = in.readBoolean();
            item.index = in.readInt();
            // Filled without the lock, since the new map is not yet visible to any other thread.
            map.items.put(key, item);
        }
        return map;
    }

    /**
     * Callers must hold the lock; all of them are synchronized or call it inside a synchronized
     * block.
     */
    private CacheItem obtain(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            this.items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheStatus status) {
        CacheListener l = this.statusListener;
        if (l != null) {
            l.onItemLoaded(key, status);
        }
    }
}
