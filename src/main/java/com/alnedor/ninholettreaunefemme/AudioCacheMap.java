package com.alnedor.ninholettreaunefemme;

import android.content.Context;

import com.alnedor.ninholettreaunefemme.CacheItem.CacheItemStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The items of an audio cache by key (the url or path of the audio file). It keeps at most
 * maxItems items: past that, the least recently used item is dropped and its cached file deleted.
 * All methods are thread safe.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final int FILE_VERSION = 1;

    final int maxItems;
    volatile PendingTask.StatusListener statusListener;
    volatile DeleteCallback deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxItems, DeleteCallback deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= AudioCacheMap.this.maxItems) {
                    return false;
                }
                final String path = eldest.getValue().localPath;
                if (path != null && path.length() > 0) {
                    final File file = new File(path);
                    final boolean success = !file.exists() || file.delete();
                    final DeleteCallback callback = AudioCacheMap.this.deleteListener;
                    if (callback != null) {
                        callback.onDeleted(eldest.getKey(), path, success);
                    }
                }
                return true;
            }
        };
    }

    /**
     * On Android java.io.tmpdir is the application's cache dir (ActivityThread sets it at startup),
     * so the cache directory is known without a Context, even before any service has started.
     */
    public String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    // the item of a key, created when absent (lock held by the caller)
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Adds the items of another map: an item of the other map replaces this one's,
     * unless only this one has its cached copy available.
     */
    public void mergeWith(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        final List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                entries.add(new java.util.AbstractMap.SimpleEntry<>(entry.getKey(), new CacheItem(entry.getValue())));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                final CacheItem mine = items.get(entry.getKey());
                if (mine == null || !mine.available || entry.getValue().available) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    public synchronized void setSize(String key, int size) {
        if (key != null) {
            obtain(key).size = size;
        }
    }

    /**
     * Sets the status of an item, recording the playlist position that set it.
     */
    public void setStatusAt(String key, int idx, CacheItemStatus status) {
        if (key != null) {
            synchronized (this) {
                obtain(key).index = idx;
            }
            setStatus(key, status);
        }
    }

    /**
     * Sets the status of an item (created when absent) and tells the status listener if it changed.
     */
    public void setStatus(String key, CacheItemStatus status) {
        if (key == null || status == null) {
            return;
        }
        final boolean changed;
        synchronized (this) {
            final CacheItem item = obtain(key);
            changed = item.status != status;
            item.status = status;
        }
        final PendingTask.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Marks the cached copy of an item available or not; a change is reported to the status listener.
     */
    public void setAvailable(String key, boolean available) {
        if (key == null) {
            return;
        }
        final CacheItemStatus status;
        synchronized (this) {
            final CacheItem item = obtain(key);
            status = item.available != available ? item.status : null;
            item.available = available;
        }
        final PendingTask.StatusListener listener = statusListener;
        if (status != null && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized boolean isDownloaded(String key) {
        final CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.available && item.localPath.length() > 0;
    }

    public synchronized String getItemPath(String key) {
        final CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.localPath : "";
    }

    /**
     * @return a path in the cache directory named after the url, used by no file and no other item
     */
    public synchronized String newItemPath(String url) {
        String name = url == null ? "" : url.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 80) {
            name = name.substring(name.length() - 80);
        }
        if (name.length() == 0 || name.startsWith(".")) {
            name = "audio" + name;
        }
        final int dot = name.lastIndexOf('.');
        final String base = dot > 0 ? name.substring(0, dot) : name;
        final String extension = dot > 0 ? name.substring(dot) : "";
        final File directory = new File(getCacheDirectory());
        File file = new File(directory, name);
        for (int n = 1; file.exists() || isPathUsed(file.getPath(), url); n++) {
            file = new File(directory, base + "-" + n + extension);
        }
        return file.getPath();
    }

    private boolean isPathUsed(String path, String exceptKey) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (path.equals(entry.getValue().localPath) && !entry.getKey().equals(exceptKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the path of an item's cached copy; a new path is not available until downloaded.
     */
    public synchronized void putItemPath(String key, String path) {
        if (key != null) {
            final CacheItem item = obtain(key);
            final String newPath = path != null ? path : "";
            if (!newPath.equals(item.localPath)) {
                item.available = false;
            }
            item.localPath = newPath;
        }
    }

    public synchronized CacheItemStatus getItemStatus(String key) {
        final CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.status : CacheItemStatus.NONE;
    }

    /**
     * @return a copy of the item, CacheItem.empty() when absent
     */
    public synchronized CacheItem getItem(String key) {
        final CacheItem item = key != null ? items.get(key) : null;
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized boolean containsKey(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * @return the key itself if present, else the key of the item cached at that path, else ""
     */
    public synchronized String getItemKey(String filePath) {
        if (filePath == null || filePath.length() == 0) {
            return "";
        }
        if (items.containsKey(filePath)) {
            return filePath;
        }
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (filePath.equals(entry.getValue().localPath)) {
                return entry.getKey();
            }
        }
        return "";
    }

    public synchronized int size() {
        return items.size();
    }

    /**
     * Writes the items, least recently used first.
     */
    public synchronized void writeTo(OutputStream out) throws IOException {
        final DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        data.writeInt(FILE_VERSION);
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.status.name());
            data.writeBoolean(item.available);
            data.writeUTF(item.localPath);
            data.writeInt(item.size);
            data.writeInt(item.index);
        }
        data.flush();
    }

    /**
     * Adds the items written by writeTo; an interrupted download is queued again.
     */
    public void readFrom(InputStream in) throws IOException {
        final DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        if (data.readInt() != FILE_VERSION) {
            throw new IOException("Unknown audio cache file version");
        }
        final int count = data.readInt();
        for (int i = 0; i < count; i++) {
            final String key = data.readUTF();
            final CacheItem item = new CacheItem();
            try {
                item.status = CacheItemStatus.valueOf(data.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Bad audio cache item status", e);
            }
            if (item.status == CacheItemStatus.DOWNLOADING) {
                item.status = CacheItemStatus.QUEUED;
            }
            item.available = data.readBoolean();
            item.localPath = data.readUTF();
            item.size = data.readInt();
            item.index = data.readInt();
            synchronized (this) {
                items.put(key, item);
            }
        }
    }

    /**
     * Reads a cache map from the application's file of that name.
     * @throws java.io.FileNotFoundException when there is no such file
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        synchronized (AudioCacheMap.class) {
            try (InputStream in = context.openFileInput(filename)) {
                map.readFrom(in);
            }
        }
        return map;
    }

    /**
     * Writes this map into the application's file of that name (through a temporary file).
     */
    void save(Context context, String filename) throws IOException {
        synchronized (AudioCacheMap.class) {
            final File file = context.getFileStreamPath(filename);
            final File temporary = new File(file.getPath() + ".tmp");
            try (OutputStream out = new FileOutputStream(temporary)) {
                writeTo(out);
            }
            if (!temporary.renameTo(file)) {
                temporary.delete();
                throw new IOException("Unable to write " + file);
            }
        }
    }
}
