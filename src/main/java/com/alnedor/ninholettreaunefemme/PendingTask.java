package com.alnedor.ninholettreaunefemme;

/**
 * A component that runs cache work in the background (AudioCacheService) and reports
 * the status changes of the items it handles.
 */
public interface PendingTask {

    /**
     * Receives the new status of a cache item.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheItemStatus status);
    }
}
