/*
 * Each request runs on the IntentService worker thread, one at a time, so updates to a cache file
 * are applied in arrival order. The in-memory map registered with AudioCacheService is used when
 * there is one, so the live cache sees the change. Otherwise the file is loaded, or a new map is
 * started. The result broadcast carries back the request's filename, key, path, AUTOPLAY flag and
 * any AUTOPLAY_INTENT for the receiver.
 */
package com.alnedor.ninholettreaunefemme;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.alnedor.ninholettreaunefemme.CacheItem.CacheItemStatus;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Foreground service recording a finished download in a cache that is not the current one:
 * SET_DOWNLOADED marks KEY available and DOWNLOADED at PATH in the cache AUDIO_CACHE_FILENAME
 * (its registered map, else its file) and saves that cache; broadcasts SAVED, CANCELLED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.example.ninholettreaunefemme.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA = "com.example.ninholettreaunefemme.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Goes to the foreground as soon as the service is created, before any intent is handled.
        AudioCacheSaver.startInForeground(this, 0x0ca5e2);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA + "KEY");
        final String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "SAVED";
        // Any other action, or any missing or empty extra, cancels without reading or writing a
        // cache, but the broadcast is still sent.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()) || filename == null || filename.length() == 0
                || key == null || key.length() == 0 || path == null || path.length() == 0) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheMap.load(this, filename);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                }
                // The path is set first because putItemPath clears availability whenever the path
                // changes; marking the item available afterwards makes that mark stick.
                map.putItemPath(key, path);
                map.setAvailable(key, true);
                map.setStatus(key, CacheItemStatus.DOWNLOADED);
                // Even a registered map is written to disk, through AudioCacheMap's temporary file
                // under its class-wide lock.
                map.save(this, filename);
            } catch (IOException | RuntimeException e) {
                result = "ERROR";
            }
        }
        final Intent broadcast = new Intent("com.example.ninholettreaunefemme.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", filename);
        broadcast.putExtra(EXTRA + "KEY", key);
        broadcast.putExtra(EXTRA + "PATH", path);
        // Read from the request only when the broadcast is built, so it defaults to false whenever
        // the request lacked it, including on CANCELLED.
        broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        final PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        if (autoPlayIntent != null) {
            broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", autoPlayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
