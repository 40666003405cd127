/*
 * Keeps per-url download records (path, file name, downloaded flag, status, playback progress) in
 * one HashMap guarded by its own lock, and saves or loads them as a binary file in the app's files
 * directory. Readers get copies or plain values, never a live CacheItem, and file writes work from
 * a snapshot taken under the lock, so the disk work holds only FILE_LOCK. Status changes reach
 * statusListener after the lock is released. createPath and getDirectory decide where a url's
 * audio is stored, and mergeFrom combines two maps, preferring downloaded entries.
 */
package com.belvotor.lagufatinshidqialubislengkap;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Thread-safe map from a url to the CacheItem of its downloaded file. The service changes it on
 * the main thread while the screen's sync task and the cache services read and write it from
 * worker threads, so every access holds the lock on items.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDelete(String url, String path, boolean deleted);
    }

    /**
     * A single shared instance with no delete listener; empty() style callers all get this same
     * object.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(AudioCacheService.defaultBufferSize(), null);

    // File format: MAGIC, the entry count, then per entry url, path, fileName, downloaded,
    // state name and progress.
    private static final int MAGIC = 0x41434D31;
    // One cache file is read or written at a time, so a loader never sees half a file.
    private static final Object FILE_LOCK = new Object();

    /**
     * volatile lets a listener set on one thread be seen by the others without taking the lock on
     * items.
     */
    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new HashMap<>();
    private final int bufferSize;

    public AudioCacheMap(int bufferSize, DeleteListener deleteListener) {
        // A size of zero or less falls back to DEFAULT_BUFSIZE, because buffered streams reject a
        // non-positive size.
        this.bufferSize = bufferSize > 0 ? bufferSize : AudioCacheService.DEFAULT_BUFSIZE;
        this.deleteListener = deleteListener;
    }

    /**
     * Sets the playback position of an existing entry; a url without an entry is left out.
     */
    public void setProgress(String url, int progress) {
        // Unlike setProgressAndStatus, this never creates an entry and never notifies the
        // listener.
        synchronized(items) {
            CacheItem item = url != null ? items.get(url) : null;
            if(item != null) {
                item.progress = progress;
            }
        }
    }

    public void setProgressAndStatus(String url, int progress, CacheItem.Status status) {
        if(url != null) {
            synchronized(items) {
                // A missing entry is created here; the listener is called only after the lock is
                // released.
                CacheItem item = getOrCreate(url);
                item.progress = progress;
                item.state = status;
            }
            notifyStatus(url, status);
        }
    }

    public void setStatus(String url, CacheItem.Status status) {
        if(url != null) {
            synchronized(items) {
                getOrCreate(url).state = status;
            }
            notifyStatus(url, status);
        }
    }

    /**
     * Sets the downloaded flag; clearing it on a url without an entry adds none.
     */
    public void setDownloaded(String url, boolean downloaded) {
        if(url != null) {
            synchronized(items) {
                if(downloaded || items.containsKey(url)) {
                    getOrCreate(url).downloaded = downloaded;
                }
            }
        }
    }

    /**
     * @return a copy of the entry, or CacheItem.empty() when the url has none
     */
    public CacheItem getItem(String url) {
        synchronized(items) {
            CacheItem item = url != null ? items.get(url) : null;
            // Changes made to the returned copy never reach the map; callers must go through the
            // setters.
            return item != null ? item.copy() : CacheItem.empty();
        }
    }

    public CacheItem.Status getState(String url) {
        synchronized(items) {
            CacheItem item = url != null ? items.get(url) : null;
            // NONE comes back both for a null url and for a url with no entry.
            return item != null ? item.state : CacheItem.Status.NONE;
        }
    }

    public boolean hasEntry(String url) {
        synchronized(items) {
            return url != null && items.containsKey(url);
        }
    }

    /**
     * @return true when the url's entry is marked downloaded (its file may since have gone)
     */
    public boolean isCached(String url) {
        synchronized(items) {
            CacheItem item = url != null ? items.get(url) : null;
            return item != null && item.downloaded;
        }
    }

    /**
     * @return the path of the url's file, or "" when none is recorded
     */
    public String getPath(String url) {
        synchronized(items) {
            CacheItem item = url != null ? items.get(url) : null;
            // "" is also returned when an entry exists but its path is null.
            return item != null && item.path != null ? item.path : "";
        }
    }

    public void setPath(String url, String path) {
        if(url != null) {
            synchronized(items) {
                CacheItem item = getOrCreate(url);
                // A null path is stored as "" and its file name follows from it, so setPath(u,
                // "/x/audio/a.mp3") records the file name "a.mp3".
                item.path = path != null ? path : "";
                item.fileName = getFileName(item.path);
            }
        }
    }

    /**
     * @return the last part of a path, the name an entry's file has in the cache directory
     */
    public String getFileName(String path) {
        if(path == null) {
            return "";
        }
        // A path without '/' is returned whole, since lastIndexOf gives -1 and the cut starts at
        // 0; a path ending in '/' gives "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * No Context reaches the map, so the folder is spelled out: it is the app's own external
     * cache folder (what Context.getExternalCacheDir() gives) plus "audio".
     */
    public String getDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/com.belvotor.lagufatinshidqialubislengkap/cache/audio";
    }

    /**
     * Makes the path a url is downloaded to: the url's last path segment with its extension
     * kept, made unique by the url's hash, for example ".../audio/My_Song_1a2b3c4d.mp3".
     */
    public String createPath(String url) {
        String name = url != null ? url : "";
        int end = name.length();
        int query = name.indexOf('?');
        int fragment = name.indexOf('#');
        if(query >= 0) {
            end = query;
        }
        if(fragment >= 0 && fragment < end) {
            end = fragment;
        }
        name = name.substring(0, end);
        while(name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }
        // Decoding turns "%20" into a space, which the replacement below then turns into "_".
        name = Uri.decode(name.substring(name.lastIndexOf('/') + 1));
        String extension = "";
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name such as ".mp3" whole, and the extension, dot included, may be at
        // most 8 characters: ".mp3" (4) is split off, ".verylongext" (12) stays in the name.
        if(dot > 0 && name.length() - dot <= 8) {
            extension = name.substring(dot);
            name = name.substring(0, dot);
        }
        // Letters, digits, '.', '_' and '-' are kept in the name; every other character becomes
        // "_", so "My Song!" becomes "My_Song_".
        name = name.replaceAll("[^\\p{L}\\p{N}._-]", "_");
        extension = extension.replaceAll("[^\\p{L}\\p{N}.]", "_");
        // The name is cut to 64 characters before the hash and extension are added, so the hash
        // always survives.
        if(name.length() > 64) {
            name = name.substring(0, 64);
        }
        if(name.length() == 0) {
            name = "audio";
        }
        // The hash is String.hashCode of the whole url in hex, negative values in their 8-digit
        // form (-1 gives "ffffffff"); the same url always gives the same path, while "a.mp3?x=1"
        // and "a.mp3?x=2" give different ones.
        String hash = Integer.toHexString(url != null ? url.hashCode() : 0);
        return getDirectory() + "/" + name + "_" + hash + extension;
    }

    /**
     * Adds the entries of other that this map lacks. An entry marked downloaded in other but
     * not here is replaced by other's.
     */
    public void mergeFrom(AudioCacheMap other) {
        if(other == null || other == this) {
            return;
        }
        // The other map's snapshot is taken under its own lock before this map's lock, so the two
        // locks are never held together and two maps merging into each other cannot deadlock.
        Map<String, CacheItem> otherItems = other.snapshot();
        synchronized(items) {
            for(Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // The items put here are snapshot copies, so the two maps never share a CacheItem;
                // no status listener is told about merged entries.
                if(mine == null || (entry.getValue().downloaded && !mine.downloaded)) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Writes the map to the named file in the app's files directory.
     */
    void writeFile(Context context, String fileName) throws IOException {
        // The snapshot is taken before waiting on FILE_LOCK, so the lock on items is never held
        // while another file is being read or written.
        Map<String, CacheItem> copy = snapshot();
        synchronized(FILE_LOCK) {
            OutputStream out = new BufferedOutputStream(
                    context.openFileOutput(fileName, Context.MODE_PRIVATE), bufferSize);
            try {
                writeTo(out, copy);
            } finally {
                out.close();
            }
        }
    }

    /**
     * Reads a map written by writeFile from the app's files directory.
     * @throws java.io.FileNotFoundException when the file does not exist
     */
    static AudioCacheMap readFile(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultBufferSize(), null);
        synchronized(FILE_LOCK) {
            InputStream in = context.openFileInput(fileName);
            try {
                // A short or damaged file throws an IOException here and the half-filled map is
                // dropped.
                map.readFrom(new BufferedInputStream(in, map.bufferSize));
            } finally {
                in.close();
            }
        }
        return map;
    }

    private static void writeTo(OutputStream stream, Map<String, CacheItem> copy) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(MAGIC);
        out.writeInt(copy.size());
        for(Map.Entry<String, CacheItem> entry : copy.entrySet()) {
            CacheItem item = entry.getValue();
            // Each string must encode to at most 65535 bytes, or writeUTF throws
            // UTFDataFormatException and the write fails.
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path != null ? item.path : "");
            out.writeUTF(item.fileName != null ? item.fileName : "");
            out.writeBoolean(item.downloaded);
            // Statuses are stored by enum name, so reordering the enum keeps old files readable
            // while renaming a constant makes readFrom reject them.
            out.writeUTF((item.state != null ? item.state : CacheItem.Status.NONE).name());
            out.writeInt(item.progress);
        }
        out.flush();
    }

    private void readFrom(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // A file with the wrong first int is rejected before its entry count is trusted.
        if(in.readInt() != MAGIC) {
            throw new IOException("Not an audio cache file");
        }
        int count = in.readInt();
        // Entries are gathered in a local map and added only once the whole file has parsed, so a
        // file that fails midway adds nothing.
        Map<String, CacheItem> read = new HashMap<>();
        for(int n = 0; n < count; n++) {
            String url = in.readUTF();
            CacheItem item = new CacheItem();
            item.path = in.readUTF();
            item.fileName = in.readUTF();
            item.downloaded = in.readBoolean();
            try {
                item.state = CacheItem.Status.valueOf(in.readUTF());
            } catch(IllegalArgumentException ex) {
                throw new IOException("Unknown cache item status", ex);
            }
            item.progress = in.readInt();
            read.put(url, item);
        }
        synchronized(items) {
            // Entries already in the map but not in the file are kept; entries in the file replace
            // those with the same url.
            items.putAll(read);
        }
    }

    /**
     * Each CacheItem is copied, so the result can be used after the lock is released without
     * seeing later changes.
     */
    private Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new HashMap<>();
        synchronized(items) {
            for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
                copy.put(entry.getKey(), entry.getValue().copy());
            }
        }
        return copy;
    }

    // Called with the lock on items held.
    private CacheItem getOrCreate(String url) {
        CacheItem item = items.get(url);
        if(item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    // Called without the lock, so a listener may call back into the map.
    private void notifyStatus(String url, CacheItem.Status status) {
        StatusListener listener = statusListener;
        if(listener != null) {
            listener.onStatusChange(url, status);
        }
    }
}
