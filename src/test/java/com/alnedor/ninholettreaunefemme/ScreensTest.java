/*
 * Drives the two player screens under Robolectric and checks what they show and which service
 * actions they trigger. Each test builds a screen, then calls Host.runStartedServices, whose
 * returned list of action strings is checked against PREFIX-qualified names such as action.EXPAND
 * and action.LOAD. setUp rebinds the services and clears the manager's loaded playlist before
 * every test, so each test starts with no list in memory. When a test needs a particular saved
 * state, it writes the playlist file and cache maps to the app's file area directly, before any
 * screen starts.
 */
package com.alnedor.ninholettreaunefemme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The two screens start, list their tracks, open each other, and 1940's list goes through its manager. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Namespace of the playlist manager's actions and broadcasts; the tests append action.EXPAND,
     * action.LOAD or broadcast.ERROR to it.
     */
    private static final String PREFIX = "com.alnedor.ninholettreaunefemme.Audioplayer_1590906940_abb828d27a.PlaylistManager.";
    /**
     * Name of the saved list in the app's file area, resolved by getFileStreamPath; tests read,
     * edit or create it to set up fresh, stale or pre-existing lists.
     */
    private static final String JSON = "Audioplayer_1590906940_abb828d27a_playlist.json";

    @Before
    public void setUp() {
        Host.bindServices();
        // Dropping the in-memory list means a 1940 start must go through the manager to load or
        // expand, whatever an earlier test left behind.
        Audioplayer_1590906940_abb828d27a_PlaylistManager.setLoadedPlaylist(null);
    }

    /**
     * Reads the text1 label of each row the RecyclerView has laid out as a child, in order; rows
     * not laid out as children are not included.
     */
    private static List<String> titles(RecyclerView rows) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return titles;
    }

    private static Audioplayer_1590906940_abb828d27a start1940() {
        // setup() drives the activity through create, start, resume and visible, so the screen has
        // already issued its start requests when this returns.
        return Robolectric.buildActivity(Audioplayer_1590906940_abb828d27a.class).setup().get();
    }

    @Test
    public void launcherListsItsTracksAndItsMenuOpensTheOtherScreen() throws Exception {
        Audioplayer_1590906938_e14c0ec60b screen =
                Robolectric.buildActivity(Audioplayer_1590906938_e14c0ec60b.class).setup().get();
        // The track list is checked only after the started services have run.
        Host.runStartedServices();

        assertEquals("Ninho - Lettre à une femme", screen.getTitle().toString());
        // The launcher keeps its resource order, while the 1940 list in the next test comes out as
        // Intro, Lettre à une femme, Outro.
        assertEquals(List.of("Lettre à une femme", "Intro", "Outro"), titles((RecyclerView) screen.findViewById(R.id.recycler)));
        assertEquals("No track selected", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        // The test relies on Menu.FIRST + 1 being the launcher's item for the other screen; the
        // click should queue the activity start that getNextStartedActivity returns.
        shadowOf(screen).clickMenuItem(Menu.FIRST + 1);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(Audioplayer_1590906940_abb828d27a.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void firstStartExpandsAndSavesTheListThenTheNextStartLoadsIt() throws Exception {
        Audioplayer_1590906940_abb828d27a screen = start1940();
        // With no saved file yet, the manager expands the list, writes the JSON file and reports
        // SAVED.
        List<String> actions = Host.runStartedServices();

        assertTrue(actions.contains(PREFIX + "action.EXPAND"));
        assertEquals(List.of("Intro", "Lettre à une femme", "Outro"), titles((RecyclerView) screen.findViewById(R.id.recycler)));
        assertTrue(screen.getFileStreamPath(JSON).exists());
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1590906940_abb828d27a_PlaylistManager.readStatus(screen));

        // Clearing the in-memory list forces the second start to read the saved file; otherwise
        // the absence of EXPAND would say nothing about loading.
        Audioplayer_1590906940_abb828d27a_PlaylistManager.setLoadedPlaylist(null);
        Audioplayer_1590906940_abb828d27a again = start1940();
        actions = Host.runStartedServices();
        assertFalse(actions.contains(PREFIX + "action.EXPAND"));
        // The count comes from the adapter rather than laid-out children, so it is three even if
        // some rows are not laid out.
        assertEquals(3, ((RecyclerView) again.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void aListOlderThanADayIsStaleAndExpandedAgain() throws Exception {
        start1940();
        Host.runStartedServices();
        File saved = Host.app().getFileStreamPath(JSON);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // Moving the timestamp back two days (2 × 86,400,000 ms = 172,800,000 ms) puts it past the
        // one-day limit, so the next load reports STALE.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

        start1940();
        // idle delivers the work the new screen posted, then only services up to the LOAD action
        // run, so the status is read between the load and the expand.
        Host.idle();
        Host.runStartedServicesUntil(PREFIX + "action.LOAD");
        assertEquals(PlaylistStatus.STALE, Audioplayer_1590906940_abb828d27a_PlaylistManager.readStatus(Host.app()));
        // Running the rest of the queue shows the stale list being expanded again.
        assertTrue(Host.runStartedServices().contains(PREFIX + "action.EXPAND"));
    }

    @Test
    public void refreshExpandsAgainWithTheIndicatorRunningUntilDone() throws Exception {
        Audioplayer_1590906940_abb828d27a screen = start1940();
        Host.runStartedServices();
        // refreshItem is private, so reflection fetches the menu item the screen keeps for its
        // refresh action.
        Field field = Audioplayer_1590906940_abb828d27a.class.getDeclaredField("refreshItem");
        field.setAccessible(true);
        MenuItem refresh = (MenuItem) field.get(screen);

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The action view is expanded as soon as the click is handled, before any service runs,
        // and must be collapsed once the expand has finished.
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        assertTrue(Host.runStartedServices().contains(PREFIX + "action.EXPAND"));
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
    }

    @Test
    public void tappingA1940RowPlaysItThroughAudioService() throws Exception {
        // Every media source reports a 5000 ms duration and a 0 ms preparation delay, so the
        // shadow player can prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        Audioplayer_1590906940_abb828d27a screen = start1940();
        Host.runStartedServices();

        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        // Child 1 is Lettre à une femme in the expanded order Intro, Lettre à une femme, Outro;
        // running services afterwards lets the play request reach Host.audioService.
        Host.runStartedServices();
        assertTrue(Host.audioService.isPlaying());
        assertEquals("Lettre à une femme", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        // A visible pause button shows the screen switched its controls to the playing state.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void bindingTheCacheSyncsADeletedFileBackToNotAvailable() throws Exception {
        // Tasks run on the calling thread as soon as they are executed, so the cache sync finishes
        // within the idle below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        // The entry points at a file that is never written, while being marked available and
        // DOWNLOADED, so the sync must notice the file is absent.
        map.putItemPath("intro.mp3", new File(map.getCacheDirectory(), "deleted.mp3").getPath());
        map.setAvailable("intro.mp3", true);
        map.setStatus("intro.mp3", CacheItem.CacheItemStatus.DOWNLOADED);
        // Registers the map under audio_cache.dat so the cache service finds it when the launcher
        // binds.
        AudioCacheService.putCacheMap("audio_cache.dat", map);

        // Only the launcher is built; binding the cache service from it is what the sync checked
        // below depends on.
        Robolectric.buildActivity(Audioplayer_1590906938_e14c0ec60b.class).setup();
        Host.idle();
        assertFalse(Host.cacheService.getCacheItem("intro.mp3").available);
    }

    @Test
    public void theFirstStartSyncsTheSavedCacheOnceItIsLoaded() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system choose a free loopback port; every path answers with 3000 zero
        // bytes typed audio/mpeg, so downloads have a known length.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 3000);
            exchange.getResponseBody().write(new byte[3000]);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        String harbour = base + "/harbour-lights.mp3", night = base + "/night-train.mp3";
        JSONArray items = new JSONArray()
                .put(new JSONObject().put("url", harbour).put("title", "Harbour Lights").put("type", "URL"))
                .put(new JSONObject().put("url", night).put("title", "Night Train").put("type", "URL"));
        // A current timestamp keeps this list from counting as stale, so the 1940 start loads it
        // with id saved instead of expanding a new one.
        Files.write(Host.app().getFileStreamPath(JSON).toPath(), new JSONObject().put("timestamp", System.currentTimeMillis())
                .put("id", "saved").put("items", items).toString().getBytes(StandardCharsets.UTF_8));
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        // Harbour Lights points at a missing file yet claims DOWNLOADED, and Night Train is only
        // QUEUED; after the sync the first should lose its availability and the second be fetched
        // from the server.
        saved.putItemPath(harbour, new File(saved.getCacheDirectory(), "deleted.mp3").getPath());
        saved.setAvailable(harbour, true);
        saved.setStatus(harbour, CacheItem.CacheItemStatus.DOWNLOADED);
        saved.setStatus(night, CacheItem.CacheItemStatus.QUEUED);
        // The map exists only on disk from here on, so the cache service must read it back from
        // audio_cache.dat once the playlist is loaded.
        saved.save(Host.app(), "audio_cache.dat");
        AudioCacheService.putCacheMap("audio_cache.dat", null); // a new process: the cache service holds no map

        try {
            start1940();
            Host.runStartedServices();
        } finally {
            // Stopping in finally frees the port and server thread even when the start or the
            // services throw.
            server.stop(0);
        }
        assertFalse(Host.cacheService.getCacheItem(harbour).available);
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, Host.cacheService.getCacheItem(night).status);
        // A local file of 3000 bytes matches the response body, showing the queued item was
        // fetched in full.
        assertTrue(new File(Host.cacheService.getCacheItem(night).localPath).length() == 3000);
    }

    @Test
    public void loadingWithoutAFilenameBroadcastsAnError() throws Exception {
        final List<String> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.ERROR");
        // Adding CATEGORY_DEFAULT lets the filter match error intents that carry that category; an
        // intent without categories matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                // Each error's status name is collected so the test can check how many errors
                // arrived and which.
                received.add(intent.getStringExtra("com.alnedor.ninholettreaunefemme.PlaylistManager.extra.STATUS"));
            }
        }, filter);
        // An empty filename is the only input here, and it should make the load fail with
        // ERROR_LOADING.
        Host.app().startService(Audioplayer_1590906940_abb828d27a_PlaylistManager.createLoadIntent(Host.app(), ""));
        Host.runStartedServices();
        // Comparing with a one-element list checks both the status and that exactly one error
        // broadcast arrived.
        assertEquals(List.of(PlaylistStatus.ERROR_LOADING.name()), received);
    }
}
