/*
 * Keeps one current audio cache map, downloads items into it and persists it by handing work to
 * separate saver, loader, updater and downloader services, whose results come back as local
 * broadcasts to four inner receivers. Maps reach those services through a static registry keyed by
 * filename, and the current map is switched, merged or saved by filename. Each item status change
 * stamps a change time. When the last tracked download ends, the service saves the map if it
 * changed and leaves the foreground. Outcomes are re-broadcast locally under AudioCache actions,
 * and onCreate must run first because it obtains the broadcast manager and registers the
 * receivers.
 */
package com.alnedor.ninholettreaunefemme;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.alnedor.ninholettreaunefemme.CacheItem.CacheItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Background service managing the audio cache: it downloads files, loads, saves and merges
 * cache maps, and reports its progress through local broadcasts.
 */

public class AudioCacheService extends Service implements PendingTask {

    /**
     * Static registry from filename to cache map, shared by every instance. It is created by the
     * first putCacheMap and stays null until then, which is why getCacheMap checks it. The saver
     * intent carries only a filename, so a map must be registered here before its save is started.
     */
    static private Map<String, AudioCacheMap> cacheMaps;

    /**
     * Filename of the save in flight, or "" when none. saveCache will not start a second save of
     * the same name, and AudioCacheSaverReceiver reacts only to results whose filename matches it.
     */
    private String savingFilename;
    /**
     * Filename of the load in flight. It starts null and is set to "" in onCreate. startLoader
     * skips a name already loading, and the loader's CANCELLED, FILE_NOT_FOUND and ERROR results
     * for plain loads are applied only when they match it.
     */
    private String loadingFilename;
    /**
     * Load to start once the running save reports SAVED, CANCELLED or ERROR; "" means nothing is
     * queued.
     */
    private String queuedFilename = "";

    /**
     * Registry key of currentCacheMap. "" means no file has been chosen yet, and that makes
     * setCurrentFilenameAndSave merge instead of save when a file is first chosen.
     */
    private String currentFilename = "";
    /**
     * Map that the item methods and downloader events act on; it is null only after onDestroy.
     */
    private AudioCacheMap currentCacheMap;

    /**
     * Millisecond times compared by hasUnsavedChanges. statusListener and the merge branch of the
     * loader receiver stamp lastChangeTime; a matching SAVED result stamps lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Optional extra listener, told of each status change after the STATUS_CHANGE broadcast has
     * gone out.
     */
    private StatusListener clientListener;

    /**
     * Downloads holding the foreground notification. startForegroundNotification raises it, the
     * end of a tracked download lowers it, and it is clamped at 0. At 0 the service saves if
     * changed and leaves the foreground.
     */
    private int activeDownloadCount;
    /**
     * Keys of downloads this service tracks. It is reset to null whenever its last key is removed,
     * so null and empty mean the same thing.
     */
    private Set<String> pendingDownloads;

    /**
     * Obtained in onCreate. Every broadcast method and receiver registration uses it, so none of
     * them may run before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver is created and registered once in onCreate, then unregistered and nulled in
     * onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Set in onCreate; used to create the channel and to update the download notification in
     * place.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Passed as the first constructor argument of each AudioCacheMap built here: in the instance
     * initializer, in switchToCache and in onCreate.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * The count goes up before startForeground. Every call uses the same notification id, so
     * concurrent downloads update one shared notification rather than stacking several.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers a cache map under a filename so that AudioCacheService can find it.
     * A null map removes the registration.
     * @param filename the client key attaching to this cache map
     * @param map the cache map
     */
    final static public void putCacheMap(String filename,
                                         AudioCacheMap map) {
        // Null or empty filenames are ignored, so nothing is ever registered under "". A
        // ConcurrentHashMap rejects null values, which is why a null map removes the entry instead
        // of being put.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns the cache map registered under a filename.
     * @param filename the client key attaching to this cache map
     * @return AudioCacheMap object behind this filename, null if not found
     */
    final static public AudioCacheMap getCacheMap(String filename) {
        // Returns null for a null or empty name, before anything has been registered, or when
        // nothing is stored under that name.
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Writes the "notfound_" flag for the file into the private preferences file named after this
     * class. requestMergeAndDelete reads the same key and then skips the file. apply() updates the
     * in-memory preferences at once and writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(
                    AudioCacheService.class.getSimpleName(),
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, Boolean.TRUE);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Given to each map this service creates or adopts. A successful delete becomes a DELETED
     * broadcast; a failed one becomes an ERROR broadcast whose localized message names the path.
     */
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                String errorMessage = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(key, errorMessage);
            }
        }
    };


    {
        // Runs before any constructor body, so a fresh instance already has a current map. It must
        // stay below the deleteListener field: initializers run in textual order, and moving it
        // above would pass a null listener. statusListener is attached later, in onCreate.
        currentCacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    }

    /**
     * Attached to the current map. Stamping lastChangeTime here is what turns hasUnsavedChanges
     * true, so status changes are what saveIfChanged later persists.
     */
    private PendingTask.StatusListener statusListener = new PendingTask.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheItemStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(key, status);
            if (clientListener != null) {
                clientListener.onStatusChanged(key, status);
            }
        }
    };


    /**
     * Starts saving the cache map under the given filename
     */

    private void saveCache(String filename, AudioCacheMap cache) {
        // The map is registered under the filename first, because the saver receives only the
        // name. A save already running for the same name is not started again. savingFilename is
        // set before the service starts so that its result can be matched.
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFilename)) {
                Intent audioCacherIntent =
                        new Intent(this, AudioCacheSaver.class);
                // save audio cache file
                putCacheMap(filename, cache);
                audioCacherIntent.putExtra("com.example.ninholettreaunefemme.extra.FILENAME", filename);
                savingFilename = filename;
                android.support.v4.content.ContextCompat.startForegroundService(this, audioCacherIntent);
            }
        }
    }

    /**
     * With no map registered under the name, a fresh empty map becomes current, is registered at
     * once, and the loader is asked to fill it; the LOADED result later calls back here with merge
     * on. With a registered map, that map is reused and given this service's listeners. When merge
     * is on and it is a different object, mergeWith is called on it with the old current map.
     * currentFilename changes in both cases.
     */
    private void switchToCache(String filename, boolean merge) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            currentCacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentCacheMap.statusListener = statusListener;
            putCacheMap(filename, currentCacheMap);
            startLoader(filename);
        } else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusListener;
            if (merge && currentCacheMap != null && cacheMap != currentCacheMap) {
                cacheMap.mergeWith(currentCacheMap);
            }
            currentCacheMap = cacheMap;
        }
        currentFilename = filename;
    }

    /**
     * Saves under currentFilename only when a change is newer than the last save; saveCache itself
     * ignores an empty filename.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCache(currentFilename, currentCacheMap);
        }
    }

    /**
     * Switches to the cache of the given filename, saving the current cache first
     *
     * @param filename the new current cache filename
     */
    public final void setCurrentFilenameAndSave(String filename) {
        // Example: going from "" to "a" merges the current map into the registered map for "a", or
        // replaces it with a fresh map that then loads. Going from "a" to "b" saves the map under
        // "a" first, then makes "b" current without merging. Asking for the name already current
        // does nothing.
        if (filename.length() > 0 ) {
            if (currentCacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchToCache(filename, true);
                    return;
                }
                putCacheMap(currentFilename, currentCacheMap);
                saveCurrentCache(currentFilename);
            }
            // Also reached when there is no current map, in which case nothing is saved before
            // switching.
            switchToCache(filename, false);
        }
    }

    /*************************************************
     ****    Application component                ****
     *************************************************/
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Handles the three outcomes of AudioCacheSaver and drops results for any name other than
         * savingFilename. Each outcome frees savingFilename before starting a queued load.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.ninholettreaunefemme.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.ninholettreaunefemme.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamping the save time makes hasUnsavedChanges false until the next change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.example.ninholettreaunefemme.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.ninholettreaunefemme.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The AudioCache CANCELLED broadcast is shared with loads, so listeners tell
                    // the two apart only by the filename.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.example.ninholettreaunefemme.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.example.ninholettreaunefemme.extra.FILENAME");
                // lastSaveTime is left unchanged here, so the map still counts as unsaved and the
                // next saveIfChanged tries again.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Loader results arrive in two modes: a plain load for the current file, and a
     * MERGE_AND_DELETE load, started by requestMergeAndDelete, that folds another file into the
     * current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.ninholettreaunefemme.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.ninholettreaunefemme.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge mode. The map found under the loaded name absorbs the current map,
                    // becomes current, and is registered under currentFilename, which does not
                    // change. The source file is then deleted, flagged not found and dropped from
                    // the registry. Example: with "b" current and "old" merged, the map for "old"
                    // ends up registered as "b" and "old" is gone.
                    if (intent.getBooleanExtra("com.example.ninholettreaunefemme.extra.MERGE_AND_DELETE", false)) {
                        if (filename != null && filename.length() > 0) {
                            // The current file is never merged into itself.
                            if (!filename.equals(currentFilename)) {
                                AudioCacheMap cacheMap = getCacheMap(filename);
                                if (cacheMap != null) {
                                    cacheMap.deleteListener = deleteListener;
                                    cacheMap.statusListener = statusListener;
                                    if (cacheMap != currentCacheMap && currentCacheMap != null) {
                                        cacheMap.mergeWith(currentCacheMap);
                                    }
                                    currentCacheMap = cacheMap;
                                    // Registering under currentFilename makes later saves write
                                    // the merged content to the current file.
                                    putCacheMap(currentFilename, currentCacheMap);

                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory. Deletion goes through FileDeleteTask, and
                                    // only a failure is broadcast.
                                    File file = getFileStreamPath(filename);
                                    final String filePath = file.getAbsolutePath();
                                    if (file.exists()) {
                                        new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                            @Override
                                            public void onDeleteResult(boolean success) {
                                                if (!success) {
                                                    String errorMessage = getString(R.string.unable_to_delete_file, filePath);
                                                    broadcastErrorMessage(filename, errorMessage);
                                                }
                                            }
                                        }).execute(filePath);
                                    }
                                    // The name is flagged even when the file no longer existed, so
                                    // later merge requests for it are skipped.
                                    markNotFound(AudioCacheService.this, filename);
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                    // Stamping a change makes the merged map count as unsaved, so
                                    // the next saveIfChanged writes it.
                                    lastChangeTime = System.currentTimeMillis();
                                    broadcastLoaded(filename);
                                }
                            }
                        }
                    } else if (filename.equals(currentFilename)) {
                        // switchToCache finds the map the load filled and reattaches this
                        // service's listeners. When that map is already currentCacheMap, no merge
                        // takes place.
                        switchToCache(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Clearing loadingFilename lets a later startLoader for this name run
                        // again.
                        loadingFilename = "";
                    }
                }
            } else if ("com.example.ninholettreaunefemme.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.ninholettreaunefemme.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.example.ninholettreaunefemme.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.example.ninholettreaunefemme.extra.FILENAME");
                // In merge mode a missing file is only flagged, so later requests skip it; no
                // error is broadcast.
                if (intent.getBooleanExtra("com.example.ninholettreaunefemme.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.example.ninholettreaunefemme.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.example.ninholettreaunefemme.extra.FILENAME");
                // Errors of merge-mode loads are silent. Plain-load errors are reported only for
                // the load in flight.
                if (!intent.getBooleanExtra("com.example.ninholettreaunefemme.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }

    }

    /**
     * Handles the results of AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that finished under a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.ninholettreaunefemme.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.example.ninholettreaunefemme.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.example.ninholettreaunefemme.extra.PATH");
                    // The autoplay intent is fired before any bookkeeping, and a cancelled
                    // PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.example.ninholettreaunefemme.extra.AUTOPLAY", false)) {
                        final PendingIntent pi = intent.getParcelableExtra("com.example.ninholettreaunefemme.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    // Only a key still tracked here releases a foreground slot. When
                    // FileDownloaderReceiver has already removed the key, the result is only
                    // broadcast, so the count is not lowered twice.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloadCount;
                        // Clamping at 0 keeps the count from going negative when end events
                        // outnumber starts. At 0 the map is saved if it changed, and
                        // stopForeground(true) also removes the notification.
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.example.ninholettreaunefemme.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.example.ninholettreaunefemme.extra.KEY");
                // A cancelled or failed update releases its foreground slot like a success does,
                // but broadcasts nothing.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloadCount;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.example.ninholettreaunefemme.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.example.ninholettreaunefemme.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloadCount;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Downloader events carry the cache filename that was current when the download started.
     * currentIntent says whether that file is still current. Events for other files are still
     * applied to the current map when it holds their key. Each separate if block tests a different
     * action, so at most one of them runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String intentFilename = intent.getStringExtra("com.example.ninholettreaunefemme.extra.AUDIO_CACHE_FILENAME");
            final boolean currentIntent = (intentFilename != null && intentFilename.equals(currentFilename));
            if ("com.example.ninholettreaunefemme.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.example.ninholettreaunefemme.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentIntent || currentCacheMap.containsKey(key)) {
                        final String path = intent.getStringExtra("com.example.ninholettreaunefemme.extra.TO_PATH");
                        currentCacheMap.setStatus(key, CacheItemStatus.DOWNLOADING);
                        // Tracking the key makes a second download() call for it return true
                        // without starting another download.
                        addPendingDownload(key);
                        broadcastDownloading(key, path);
                    }
                }
            }
            if ("com.example.ninholettreaunefemme.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.example.ninholettreaunefemme.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    boolean managedDownload = false;
                    // A download counts as managed when it was started for the current file or is
                    // still tracked, and only managed downloads lower activeDownloadCount.
                    if (currentIntent || currentCacheMap.containsKey(key)) {
                        final String path = intent.getStringExtra("com.example.ninholettreaunefemme.extra.TO_PATH");
                        currentCacheMap.setAvailable(key, true);
                        currentCacheMap.setStatus(key, CacheItemStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.example.ninholettreaunefemme.extra.AUTOPLAY", false)) {
                            final PendingIntent pi = intent.getParcelableExtra("com.example.ninholettreaunefemme.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }
                        // managedDownload must be computed before the key is removed below;
                        // afterwards isPendingDownload would return false.
                        managedDownload = currentIntent || isPendingDownload(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (managedDownload) {
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // A download started under another cache file, or under none, is handed to
                    // AudioCacheUpdater with all its original extras plus the file, key and path,
                    // so that file's map records it. Both blocks run when the key is also in the
                    // current map. In that case the key was already removed above, so the
                    // updater's SAVED reply does not lower the count again.
                    if (!currentIntent) {
                        final String path = intent.getStringExtra("com.example.ninholettreaunefemme.extra.TO_PATH");
                        if (intentFilename != null && !intentFilename.isEmpty()
                                && key != null && !key.isEmpty()
                                && path != null && !path.isEmpty()) {
                            final Intent updaterIntent =
                                    new Intent("com.example.ninholettreaunefemme.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null,
                                            AudioCacheService.this.getApplicationContext(),
                                            AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.example.ninholettreaunefemme.extra.AUDIO_CACHE_FILENAME", intentFilename);
                            updaterIntent.putExtra("com.example.ninholettreaunefemme.extra.KEY", key);
                            updaterIntent.putExtra("com.example.ninholettreaunefemme.extra.PATH", path);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            // Example: TO_PATH "/x/cache/abc.mp3" gives "abc.mp3". A path without separators is
            // used whole, and a missing path gives "". Missing byte extras default to 0, and
            // setProgress(0, 0, false) hides the bar.
            if ("com.example.ninholettreaunefemme.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.example.ninholettreaunefemme.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentIntent || currentCacheMap.containsKey(key)) {
                        long progressBytes = intent.getLongExtra("com.example.ninholettreaunefemme.extra.PROGRESS_BYTES",0);
                        long totalBytes = intent.getLongExtra("com.example.ninholettreaunefemme.extra.TOTAL_BYTES",0);
                        final String fullPath = intent.getStringExtra("com.example.ninholettreaunefemme.extra.TO_PATH");
                        String fileName = "";
                        if (fullPath != null) {
                            int pos = fullPath.lastIndexOf('/');
                            if (pos < 0) pos = fullPath.lastIndexOf('\\');
                            if (pos >= 0) {
                                fileName = fullPath.substring(pos + 1);
                            } else {
                                fileName = fullPath;
                            }
                        }

                        // The shared builder is reused, so the text and progress set here replace
                        // the previous update on the same id as the foreground notification.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int)totalBytes,(int)progressBytes,false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.example.ninholettreaunefemme.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.example.ninholettreaunefemme.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    boolean managedDownload = false;
                    // Unlike DOWNLOADED, a cancellation removes the key from pendingDownloads only
                    // when the download is managed.
                    if (currentIntent || currentCacheMap.containsKey(key)) {
                        currentCacheMap.setStatus(key, CacheItemStatus.CANCELLED);
                        managedDownload = currentIntent || isPendingDownload(key);
                        if (managedDownload) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.example.ninholettreaunefemme.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.example.ninholettreaunefemme.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    boolean managedDownload = false;
                    if (currentIntent || currentCacheMap.containsKey(key)) {
                        currentCacheMap.setStatus(key, CacheItemStatus.ERROR);
                        // The downloader's message is sent in the FILE extra of the AudioCache
                        // ERROR broadcast. Without a message, the generic error with an empty FILE
                        // is sent instead.
                        String errorMessage = intent.getStringExtra("com.example.ninholettreaunefemme.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction("com.example.ninholettreaunefemme.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.example.ninholettreaunefemme.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        managedDownload = currentIntent || isPendingDownload(key);
                        if (managedDownload) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /*************************************************
     ****    Application broadcaster              ****
     *************************************************/
    public final void requestMergeAndDelete(String filename) {
        // Starts a MERGE_AND_DELETE load of another cache file unless that file is current or an
        // earlier attempt flagged it not found. An empty name does nothing. loadingFilename is
        // left alone, so this runs beside a plain load, and its result goes to the merge branch of
        // AudioCacheLoaderReceiver.
        if (filename.length() > 0) {
            boolean notFound = false;
            final int filenameLength = filename.length();
            if (filenameLength > 0) {
                SharedPreferences prefs = getSharedPreferences(getClass().getSimpleName(), Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_"+filename, false);
                }
            }
            if (!notFound) {
                if (!filename.equals(currentFilename)) {
                    final Intent audioCacherIntent =
                            new Intent(this, AudioCacheLoader.class);
                    // attempt to merge the audio cache file only if not previously marked as not found
                    audioCacherIntent.putExtra("com.example.ninholettreaunefemme.extra.FILENAME", filename);
                    audioCacherIntent.putExtra("com.example.ninholettreaunefemme.extra.MERGE_AND_DELETE", true);
                    startService(audioCacherIntent);
                }
            }
        }
    }

    /**
     * Null, empty or already-loading names are ignored. loadingFilename is set before the service
     * starts so the result can be matched. A queued request for the same file is dropped because
     * this load covers it.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                final Intent audioCacherIntent =
                        new Intent(this, AudioCacheLoader.class);
                // attempt load audio cache file
                audioCacherIntent.putExtra("com.example.ninholettreaunefemme.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(audioCacherIntent);
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    private void saveCurrentCache(String filename) {
        saveCache(filename, currentCacheMap);
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get it.
     */
    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.example.ninholettreaunefemme.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.ninholettreaunefemme.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.example.ninholettreaunefemme.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.ninholettreaunefemme.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.example.ninholettreaunefemme.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.ninholettreaunefemme.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE is set to "" so that listeners reading it get a value. broadcastErrorMessage sends the
     * same action with a real file and an ERROR_MESSAGE extra.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.example.ninholettreaunefemme.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.ninholettreaunefemme.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction("com.example.ninholettreaunefemme.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.ninholettreaunefemme.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.ninholettreaunefemme.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * statusListener passes the item key as filename. The status travels as its enum name, so
     * listeners convert it back with valueOf.
     */
    private void broadcastStatus(String filename, CacheItemStatus status) {
        final Intent intent = new Intent();
        intent.setAction("com.example.ninholettreaunefemme.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.ninholettreaunefemme.extra.STATUS", status.name());
        intent.putExtra("com.example.ninholettreaunefemme.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * fromPath is the item key, the source URI, and toPath is the local file it is written to.
     */
    private void broadcastDownloading(String fromPath, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.example.ninholettreaunefemme.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.ninholettreaunefemme.extra.FROM_URI", fromPath);
        intent.putExtra("com.example.ninholettreaunefemme.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromPath, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.example.ninholettreaunefemme.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.ninholettreaunefemme.extra.FROM_URI", fromPath);
        intent.putExtra("com.example.ninholettreaunefemme.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromPath, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.example.ninholettreaunefemme.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.ninholettreaunefemme.extra.FROM_URI", fromPath);
        intent.putExtra("com.example.ninholettreaunefemme.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only by download(), when overwriting was not requested and the cached file still
     * exists.
     */
    private void broadcastAlreadyInCache(String fromPath, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.example.ninholettreaunefemme.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.ninholettreaunefemme.extra.FROM_URI", fromPath);
        intent.putExtra("com.example.ninholettreaunefemme.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /*************************************************
     ****              Service                    ****
     *************************************************/
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Everything the receivers and broadcast methods depend on is set up here, before any
        // start command is handled.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O, and the id "audio_cache" must match the one in
        // getNotificationBuilder. Low importance with no lights, vibration or badge keeps
        // downloads quiet, and secret visibility hides the notification on a locked screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The initializer has already made a map, so this replaces only a null map or the shared
        // EMPTY instance. That way EMPTY is never given this service's listener.
        if (currentCacheMap == null || currentCacheMap == AudioCacheMap.EMPTY) {
            currentCacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        currentCacheMap.statusListener = statusListener;

        // Each null guard keeps a receiver from being registered twice. savingFilename and
        // loadingFilename are reset as their receivers come up.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.ninholettreaunefemme.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.ninholettreaunefemme.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.ninholettreaunefemme.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.ninholettreaunefemme.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.ninholettreaunefemme.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.ninholettreaunefemme.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.ninholettreaunefemme.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.ninholettreaunefemme.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.ninholettreaunefemme.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.ninholettreaunefemme.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.ninholettreaunefemme.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.ninholettreaunefemme.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.ninholettreaunefemme.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.ninholettreaunefemme.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.ninholettreaunefemme.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no further result reaches the service while it
        // shuts down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // savingFilename was just reset to "", so a save still running for the same file cannot
        // block this one. Because the registry is static, the map outlives this instance, and its
        // listeners are cleared next so it stops calling back into the destroyed service.
        saveIfChanged();
        if (currentCacheMap != null) {
            currentCacheMap.statusListener = null;
            currentCacheMap.deleteListener = null;
        }
        currentCacheMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM do nothing beyond making sure the service has been created.
        final String action = intent.getAction();
        if (action.equals("com.example.ninholettreaunefemme.AudioCache.action.START")) {

        } else if (action.equals("com.example.ninholettreaunefemme.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.ninholettreaunefemme.extra.FILENAME");
            // A missing FILENAME falls back to currentFilename. If both are empty, nothing
            // happens, because saveCache and startLoader ignore empty names.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED, the save is skipped when nothing has changed since the last
            // SAVED. Either way, it is the current map that is saved under the chosen name.
            if (!intent.getBooleanExtra("com.example.ninholettreaunefemme.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCurrentCache(filename);
            }
        } else if (action.equals("com.example.ninholettreaunefemme.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.ninholettreaunefemme.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            startLoader(filename);
        } else if (action.equals("com.example.ninholettreaunefemme.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.example.ninholettreaunefemme.AudioCache.action.DOWNLOAD")) {
            download(intent.getStringExtra("com.example.ninholettreaunefemme.extra.FROM_URI"),
                    intent.getBooleanExtra("com.example.ninholettreaunefemme.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.example.ninholettreaunefemme.extra.AUTOPLAY", false),
                    (PendingIntent)intent.getParcelableExtra("com.example.ninholettreaunefemme.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.example.ninholettreaunefemme.AudioCache.action.DELETE")) {
            // The item key arrives in the FROM_URI extra.
            String filename = intent.getStringExtra("com.example.ninholettreaunefemme.extra.FROM_URI");
            deleteFromCache(filename);
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it until a new
        // start intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /*************************************************
     ****             PendingTask                 ****
     *************************************************/

    /**
     * Set the size of the item
     *
     * @param filename key of the item
     * @param size     the new size
     */
    public final void setItemSize(String filename, int size) {
        // These setters do nothing once onDestroy has cleared the current map.
        if (currentCacheMap != null) {
            currentCacheMap.setSize(filename, size);
        }
    }

    /**
     * Set the status of the item at an index.
     *
     * @param key key of the item
     * @param idx the index that marks the status
     */
    public final void setItemStatusAt(String key, int idx, CacheItemStatus status) {
        if (currentCacheMap != null) {
            currentCacheMap.setStatusAt(key, idx, status);
        }
    }

    /**
     * Set the status of the item
     *
     * @param key    key of the item
     * @param status the new status
     */
    public final void setItemStatus(String key, CacheItemStatus status) {
        if (currentCacheMap != null) {
            currentCacheMap.setStatus(key, status);
        }
    }

    public final void setItemAvailable(String key, boolean isAvailable) {
        if (currentCacheMap != null) {
            currentCacheMap.setAvailable(key, isAvailable);
        }
    }

    /**
     * Returns true when the URI is already tracked, when a downloaded copy exists on disk (status
     * READY plus an ALREADY_IN_CACHE broadcast), or after FileDownloader has been started. Returns
     * false for a null or empty URI, for no current map, or when no network is available. An item
     * marked downloaded whose file is gone falls through and is downloaded again. overWriteFile
     * only decides whether that on-disk shortcut is skipped.
     */
    public final boolean download(String fromUri,
                            boolean overWriteFile,
                            boolean autoPlay,
                            PendingIntent autoPlayIntent) {
        if (isPendingDownload(fromUri)) {
            return true;
        }
        if (currentCacheMap != null
                && fromUri != null && fromUri.length() > 0) {
            if (!overWriteFile && currentCacheMap.isDownloaded(fromUri)) {
                final String toPath = currentCacheMap.getItemPath(fromUri);
                // send *AlreadyInCache* broadcast if it is already in cache
                if (new File(toPath).exists()) {
                    currentCacheMap.setStatus(fromUri, CacheItemStatus.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            if (NetworkUtils.isAvailable()) {
                // the foreground state counts only downloads that start: each one's end stops it
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                startForegroundNotification(notification);
                // QUEUED is set before the downloader starts, so cancelDownload can act on the
                // item at once.
                currentCacheMap.setStatus(fromUri, CacheItemStatus.QUEUED);
                // Creates the cache directory if it is missing; an existing directory is left as
                // it is.
                final File path = new File(currentCacheMap.getCacheDirectory());
                path.mkdirs();
                // The local path is chosen and stored in the map before the download starts.
                // getItemPath therefore answers while it runs, and the downloader receives that
                // same path.
                String toPath = currentCacheMap.newItemPath(fromUri);
                currentCacheMap.putItemPath(fromUri, toPath);
                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra("com.example.ninholettreaunefemme.extra.FROM_URI", fromUri);
                i.putExtra("com.example.ninholettreaunefemme.extra.TO_PATH", currentCacheMap.getItemPath(fromUri));
                i.putExtra("com.example.ninholettreaunefemme.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("com.example.ninholettreaunefemme.extra.AUTOPLAY", autoPlay);
                // The current filename travels with the download so that FileDownloaderReceiver
                // can later tell whether the file is still current or the result must go to
                // AudioCacheUpdater.
                i.putExtra("com.example.ninholettreaunefemme.extra.AUDIO_CACHE_FILENAME", currentFilename);
                i.putExtra("com.example.ninholettreaunefemme.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    i.putExtra("com.example.ninholettreaunefemme.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                // The downloader always receives OVERWRITE false, whatever overWriteFile was.
                i.putExtra("com.example.ninholettreaunefemme.extra.OVERWRITE", false);
                ArrayList<String> unacceptables = new ArrayList<>();
                unacceptables.add("text/html");
                i.putStringArrayListExtra("com.example.ninholettreaunefemme.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
                startService(i);
                // Tracked after the start request, so a second download() for the same URI returns
                // true without starting another.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * The ArraySet is created on first use, and adding a key already present changes nothing.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * False when nothing is tracked or the key is null.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    public final boolean downloadFile(String fromUri) {
        return download(fromUri, false, false,null);
    }

    /**
     * Cancels the download of the file if it is queued or downloading
     */
    public final void cancelDownload(String fromUri) {
        // Only QUEUED or DOWNLOADING items are cancelled. The outcome comes back as a
        // FileDownloader CANCELLED broadcast, where the status and foreground count are updated.
        if (currentCacheMap != null && fromUri != null && fromUri.length() > 0 ) {
            final CacheItemStatus status = currentCacheMap.getItemStatus(fromUri);
            if (status != null
                    && (status == CacheItemStatus.QUEUED
                    || status == CacheItemStatus.DOWNLOADING)) {
                Intent intent = new Intent("com.example.ninholettreaunefemme.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra("com.example.ninholettreaunefemme.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.ninholettreaunefemme.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.ninholettreaunefemme.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true for any downloaded item, before the deletion finishes; the outcome arrives as a
     * DELETED or ERROR broadcast. When the file is already gone, the item is only marked
     * unavailable and READY, with no broadcast. An empty stored path returns true without changing
     * anything.
     */
    public final boolean deleteFromCache(final String fileName) {
        if (currentCacheMap != null && fileName != null && fileName.length() > 0) {
            if (currentCacheMap.isDownloaded(fileName)) {
                final String filePath = currentCacheMap.getItemPath(fileName);
                if (filePath != null && filePath.length() > 0) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        // The callback reads currentCacheMap when it runs, so it updates whichever
                        // map is current at that moment.
                        new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public void onDeleteResult(boolean success) {
                                if (success) {
                                    currentCacheMap.setAvailable(fileName, false);
                                    currentCacheMap.setStatus(fileName, CacheItemStatus.READY);
                                    broadcastDeleted(fileName, filePath);
                                } else {
                                    String errorMessage = getString(R.string.unable_to_delete_file, filePath);
                                    broadcastErrorMessage(fileName, errorMessage);
                                }
                            }
                        }).execute(filePath);
                    } else {
                        currentCacheMap.setAvailable(fileName, false);
                        currentCacheMap.setStatus(fileName, CacheItemStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Retrieves the cache item of a file
     *
     * @param filePath identifies the file to cache
     * @return the CacheItem of the file
     */
    public final CacheItem getCacheItem(String filePath) {
        // Returns CacheItem.empty() rather than null when there is no current map.
        if (currentCacheMap != null) {
            return currentCacheMap.getItem(filePath);
        }
        return CacheItem.empty();
    }

    /**
     * Checks if a file or an item already exists in cache
     *
     * @param filePath identifies the file to cache
     * @return true if the item exists
     */

    public final boolean containsItem(String filePath) {
        if (currentCacheMap != null) {
            return currentCacheMap.containsKey(filePath);
        }
        return false;
    }

    /**
     * checks if an item has already been downloaded
     *
     * @param filePath identifies the file to cache
     * @return true if already put in cache via download
     */

    public final boolean isItemDownloaded(String filePath) {
        if (currentCacheMap != null) {
            return currentCacheMap.isDownloaded(filePath);
        }
        return false;
    }

    /**
     * works with isItemDownloaded to give the affected local path to the file identified by filePath
     *
     * @param filePath identifies the file to cache
     * @return the path where the corresponding local item is stored
     */

    public final String getItemPath(String filePath) {
        if (currentCacheMap != null) {
            return currentCacheMap.getItemPath(filePath);
        }
        return "";
    }

    /**
     * Gives the full path of a cached file
     *
     * @param fileName name of the file in the cache directory, or already its full path
     * @return the full path of the file in the cache directory
     */
    public final String getLocalPath(String fileName) {
        // Null and empty names give "", and absolute paths come back unchanged. A relative name is
        // joined to the cache directory of AudioCacheMap.EMPTY, not the current map's. Example:
        // "abc.mp3" becomes that directory followed by "/abc.mp3".
        if (fileName == null || fileName.length() == 0 || new File(fileName).isAbsolute()) {
            return fileName != null ? fileName : "";
        }
        return new File(AudioCacheMap.EMPTY.getCacheDirectory(), fileName).getPath();
    }

    /**
     * Return the key matching a file path in current cache
     *
     * @param filePath identifies the file to cache
     * @return the key, "" if there is no current cache
     */
    public final String getItemKey(String filePath) {
        if (currentCacheMap != null) {
            return currentCacheMap.getItemKey(filePath);
        }
        return "";
    }

    public final String getCacheDirectory() {
        if (currentCacheMap != null) {
            return currentCacheMap.getCacheDirectory();
        }
        return "";
    }

    private boolean hasUnsavedChanges() {
        // Both times start at 0, so nothing counts as unsaved until the first change is stamped.
        // Example: a change at 1000 and a save at 1500 give false; a further change at 2000 gives
        // true.
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and shared by the foreground start and the progress updates, so each caller
        // overwrites the text it sets. The channel id must match the channel created in onCreate.
        // setOnlyAlertOnce keeps repeated progress updates silent, and setOngoing stops the
        // notification from being swiped away.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
}
