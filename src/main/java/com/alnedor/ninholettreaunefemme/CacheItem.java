package com.alnedor.ninholettreaunefemme;

/**
 * State of one item of the audio cache: its status, whether its cached copy is available,
 * and the path of that copy.
 */
public class CacheItem {

    public enum CacheItemStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING
    }

    public CacheItemStatus status = CacheItemStatus.NONE;
    /** true when the cached copy at localPath is complete */
    public boolean available;
    /** full path of the cached copy, "" if none */
    public String localPath = "";
    /** size in bytes, 0 if unknown */
    public int size;
    /** playlist position that last set the status, -1 if none */
    public int index = -1;

    CacheItem() {
    }

    CacheItem(CacheItem other) {
        status = other.status;
        available = other.available;
        localPath = other.localPath;
        size = other.size;
        index = other.index;
    }

    /**
     * @return a new item: no status, not available, no path
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
