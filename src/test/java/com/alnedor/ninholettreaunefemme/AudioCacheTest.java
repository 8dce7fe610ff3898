/*
 * Tests the audio cache end to end under Robolectric: a local HttpServer serves fixed-size bodies,
 * setUp registers one local broadcast receiver that records every cache broadcast, and runServices
 * hands each service intent that AudioCacheService starts to the matching FileDownloader, loader,
 * saver or updater, in start order. Each test calls AudioCacheService methods, runs the queued
 * services, then checks the recorded broadcasts (found by action and source URL through last) and
 * the cache item and files on disk. AsyncTasks run inline and the main looper is idled between
 * steps, so the chain completes on the test thread, except in the cancel test, which downloads on
 * a thread of its own. tearDown stops the server and deletes the files listed in the cache
 * directory.
 */
package com.alnedor.ninholettreaunefemme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.alnedor.ninholettreaunefemme.CacheItem.CacheItemStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** The audio cache through AudioCacheService and the services it starts, against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * P prefixes every action and extra name the cache code uses; E extends it for extras, so E +
     * "FROM_URI" names the source-URL extra.
     */
    static final String P = "com.example.ninholettreaunefemme.", E = P + "extra.";
    /**
     * Every intent the receiver gets, in arrival order; last scans the whole list so the newest
     * match wins.
     */
    final List<Intent> received = new ArrayList<>();
    HttpServer server;
    String base;
    Application app;
    AudioCacheService service;
    /**
     * One FileDownloader handles both download and cancel intents, so in the cancel test the
     * cancel reaches the same instance whose onHandleIntent is still running on the other thread.
     */
    FileDownloader downloader;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            final String path = ex.getRequestURI().getPath();
            // Paths containing "slow" get a 100000-byte body, all others 30000; the download test
            // checks that 30000 bytes land on disk.
            final byte[] body = new byte[path.contains("slow") ? 100000 : 30000];
            // Paths ending in .html are answered as text/html, which refusesAnHtmlAnswer expects
            // to end in an ERROR broadcast; any other path is answered as audio/mpeg.
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                for (int n = 0; n < body.length; n += 500) { // "slow": 4 s for the whole file
                    out.write(body, n, 500);
                    // Flushing after each chunk lets the client receive data early, so the .part
                    // file grows while a slow transfer is still under way.
                    out.flush();
                    // Only slow paths sleep; Thread.sleep(0) leaves every other body at full
                    // speed.
                    Thread.sleep(path.contains("slow") ? 20 : 0);
                }
            } catch (Exception ignore) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        // Clearing the LocalBroadcastManager singleton makes getInstance build a fresh one for
        // this test's application, so receivers registered by an earlier test are not kept.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // AsyncTasks then run on the calling thread as soon as they are executed, so work the
        // services hand to them is done before the call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        final IntentFilter filter = new IntentFilter();
        // The receiver listens to nine cache actions, each prefixed with P below.
        for (String action : new String[] {"AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.SAVED", "FileDownloader.broadcast.CANCELLED", "AudioCacheLoader.broadcast.LOADED",
                "AudioCacheLoader.broadcast.FILE_NOT_FOUND"}) {
            filter.addAction(P + action);
        }
        // An intent matches the filter only if all its categories are in it, so adding
        // CATEGORY_DEFAULT also accepts broadcasts that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The cache service is created but neither bound nor started; tests call its methods
        // directly and feed it intents through onStartCommand.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // listFiles returns null when the directory does not exist, hence the null check in the
        // loop condition.
        final File[] files = new File(service.getCacheDirectory()).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
    }

    /**
     * LocalBroadcastManager delivers through the main looper, so broadcasts reach received only
     * once this has run.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the services started so far, as Android would, in order. */
    private void runServices() {
        idle();
        // Idles after each handled intent, so its broadcasts and the services it starts are
        // processed before the next one is taken; the loop ends only when no started service is
        // left.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
            final String name = i.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                // A cancel goes to onStartCommand of the shared downloader, while every other
                // FileDownloader intent goes straight to onHandleIntent.
                if (FileDownloader.ACTION_CANCEL.equals(i.getAction())) {
                    downloader.onStartCommand(i, 0, 1);
                } else {
                    downloader.onHandleIntent(i);
                }
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                // Loader, saver and updater intents each get a new service instance built with
                // that intent and are handled synchronously.
                Robolectric.buildIntentService(AudioCacheLoader.class, i).create().get().onHandleIntent(i);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildIntentService(AudioCacheSaver.class, i).create().get().onHandleIntent(i);
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                Robolectric.buildIntentService(AudioCacheUpdater.class, i).create().get().onHandleIntent(i);
            } else {
                // Any other started component fails the test rather than being skipped.
                fail("unexpected service " + name);
            }
        }
    }

    /**
     * Returns the newest recorded intent with the action and, when url is not null, the same
     * FROM_URI extra; null when none matches.
     */
    private Intent last(String action, String url) {
        Intent found = null;
        for (Intent intent : received) {
            if (intent.getAction().equals(P + action) && (url == null || url.equals(intent.getStringExtra(E + "FROM_URI")))) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Asserts that the service accepts the download, runs every started service to completion and
     * returns the full URL.
     */
    private String download(String path) {
        final String url = base + path;
        assertTrue(service.downloadFile(url));
        runServices();
        return url;
    }

    @Test
    public void downloadsTwoFilesIntoTheCache() {
        // "/dir/b.mp3" shows that a URL with a folder still gets its file directly in the cache
        // directory, as the parent check below requires.
        for (String url : new String[] {download("/a.mp3"), download("/dir/b.mp3")}) {
            assertNotNull(last("AudioCache.broadcast.DOWNLOADING", url));
            final String path = last("AudioCache.broadcast.DOWNLOADED", url).getStringExtra(E + "TO_PATH");
            final CacheItem item = service.getCacheItem(url);
            assertTrue(item.available);
            assertEquals(CacheItemStatus.DOWNLOADED, item.status);
            assertEquals(path, item.localPath);
            assertEquals(new File(service.getCacheDirectory()), new File(path).getParentFile());
            assertEquals(30000, new File(path).length());
            // The local path and the cache key must map back to each other: the file name finds
            // the path and the path finds the URL.
            assertEquals(path, service.getLocalPath(new File(path).getName()));
            assertEquals(url, service.getItemKey(path));
        }
        // A second request for a cached URL starts no download: the service answers
        // ALREADY_IN_CACHE and the item's status becomes READY instead of DOWNLOADED.
        final String url = base + "/a.mp3";
        assertTrue(service.downloadFile(url));
        runServices();
        assertNotNull(last("AudioCache.broadcast.ALREADY_IN_CACHE", url));
        assertEquals(CacheItemStatus.READY, service.getCacheItem(url).status);
        assertTrue(shadowOf(service).isForegroundStopped()); // no download started: no ongoing notification
    }

    @Test
    public void refusesAnHtmlAnswer() {
        final String url = download("/page.html");
        assertEquals(CacheItemStatus.ERROR, service.getCacheItem(url).status);
        assertFalse(service.getCacheItem(url).available);
        // A refused answer leaves no file at the item path and makes the item unavailable.
        assertFalse(new File(service.getItemPath(url)).exists());
        assertTrue(last("AudioCache.broadcast.ERROR", null).getStringExtra(E + "FILE").contains("text/html"));
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        final String url = base + "/slow.mp3";
        service.downloadFile(url);
        // The download intent is taken off the queue by hand and run on a separate thread, so
        // runServices on this thread can deliver the cancel while the transfer is in progress.
        final Intent request = shadowOf(app).getNextStartedService();
        final Thread thread = new Thread(() -> downloader.onHandleIntent(request));
        thread.start();
        final File part = new File(service.getItemPath(url) + ".part");
        // Waits up to 500 × 10 ms = 5 s for the first bytes in the .part file; the slow body takes
        // about 4 s in all, so the cancel arrives mid-transfer.
        for (int i = 0; i < 500 && part.length() == 0; i++) {
            Thread.sleep(10);
        }
        assertTrue(part.length() > 0);
        service.cancelDownload(url);
        runServices();
        // join waits at most 5 s; the isAlive check then confirms the cancelled download returned
        // instead of running on.
        thread.join(5000);
        assertFalse(thread.isAlive());
        // The CANCELLED broadcast sent from the download thread is delivered through the main
        // looper, so it is idled before the lookup.
        idle();
        assertNotNull(last("FileDownloader.broadcast.CANCELLED", url));
        assertEquals(CacheItemStatus.CANCELLED, service.getCacheItem(url).status);
        // After a cancel neither the partial .part file nor a finished file is left at the item
        // path.
        assertFalse(part.exists());
        assertFalse(new File(service.getItemPath(url)).exists());
    }

    @Test
    public void deletesAFileFromTheCache() {
        final String url = download("/c.mp3");
        final String path = service.getItemPath(url);
        assertTrue(new File(path).exists());
        // deleteFromCache removes the file but keeps the entry in the map as READY and
        // unavailable; DELETED reaches the receiver once the main looper idles.
        assertTrue(service.deleteFromCache(url));
        idle();
        assertFalse(new File(path).exists());
        assertEquals(CacheItemStatus.READY, service.getCacheItem(url).status);
        assertFalse(service.getCacheItem(url).available);
        assertNotNull(last("AudioCache.broadcast.DELETED", url));
    }

    @Test
    public void savesThenLoadsTheCache() {
        // Naming the cache file first makes the later SAVE_CACHE write saved.cache into the app's
        // files directory, which getFileStreamPath checks.
        service.setCurrentFilenameAndSave("saved.cache");
        runServices();
        final String url = download("/d.mp3");
        // SAVE_CACHE arrives through onStartCommand as the system would deliver it; any service it
        // starts is run by runServices.
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        runServices();
        assertNotNull(last("AudioCache.broadcast.SAVED", null));
        assertTrue(app.getFileStreamPath("saved.cache").exists());

        // putCacheMap is static, so the entry for saved.cache is shared by all service instances;
        // nulling it makes the restarted instance's state come from LOAD_CACHE.
        AudioCacheService.putCacheMap("saved.cache", null); // as after a restart
        final AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(E + "FILENAME", "saved.cache"), 0, 1);
        runServices();
        assertNotNull(last("AudioCacheLoader.broadcast.LOADED", null));
        restarted.setCurrentFilenameAndSave("saved.cache");
        final CacheItem item = restarted.getCacheItem(url);
        assertTrue(item.available);
        assertEquals(CacheItemStatus.DOWNLOADED, item.status);
        // The reloaded item must carry the same path the first service gave it.
        assertEquals(service.getItemPath(url), item.localPath);
    }

    @Test
    public void recordsADownloadOfAnotherCacheInItsFile() throws Exception {
        // The hand-built intent names another cache file, other.cache, so the updater records the
        // download there and not in the service's current map.
        final String url = base + "/e.mp3", path = new File(service.getCacheDirectory(), "e.mp3").getPath();
        downloader.onHandleIntent(new Intent().putExtra(E + "FROM_URI", url).putExtra(E + "TO_PATH", path)
                .putExtra(E + "AUDIO_CACHE_FILENAME", "other.cache"));
        runServices(); // the updater
        assertEquals(path, last("AudioCache.broadcast.DOWNLOADED", url).getStringExtra(E + "TO_PATH"));
        // Loading other.cache straight from storage shows the updater wrote the entry into that
        // file.
        final AudioCacheMap other = AudioCacheMap.load(app, "other.cache");
        assertTrue(other.isDownloaded(url));
        assertEquals(path, other.getItemPath(url));
        assertEquals(CacheItemStatus.DOWNLOADED, other.getItemStatus(url));
    }

    @Test
    public void reportsAMissingCacheFile() {
        // Loading a cache file that was never saved must end in FILE_NOT_FOUND carrying the
        // requested name.
        service.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(E + "FILENAME", "missing.cache"), 0, 1);
        runServices();
        assertEquals("missing.cache", last("AudioCacheLoader.broadcast.FILE_NOT_FOUND", null).getStringExtra(E + "FILENAME"));
    }

    @Test
    public void mapDropsItsLeastRecentlyUsedItem() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // The map gets 2 as its first argument and a listener that records each dropped key,
        // adding " deleted" when its success flag is true.
        final AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + (success ? " deleted" : "")));
        final File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            // newItemPath is asked three times for the same URL, and createNewFile must return
            // true each time, so each call has to give a distinct path.
            files[i] = new File(map.newItemPath(base + "/song.mp3"));
            files[i].getParentFile().mkdirs();
            assertTrue(files[i].createNewFile());
            map.putItemPath("k" + i, files[i].getPath());
            map.setAvailable("k" + i, true);
            // Touching k0 after every insert keeps it most recently used: after k0 and k1, k1 is
            // the older; when k2 makes three items, k1 is dropped and its file deleted.
            map.getItem("k0");
        }
        assertFalse(map.containsKey("k1"));
        assertFalse(files[1].exists());
        assertEquals(List.of("k1 deleted"), deleted);
        assertTrue(map.isDownloaded("k0") && map.isDownloaded("k2") && files[0].exists() && files[2].exists());
        files[0].delete();
        files[2].delete();
    }
}
