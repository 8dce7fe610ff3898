/*
 * Tests Playlist and its nested Builder, Serializer and Expander under Robolectric, which supplies
 * the app's string-array resources and files directory. build1938 builds the three tracks of the
 * Audioplayer_1590906938_e14c0ec60b arrays with chosen shuffle and repeat modes; tests use it for
 * a save and load round trip through a file and for the navigation rules. Expander is fed resource
 * arrays, a local M3U file and an M3U served by a local HttpServer, to check how each entry
 * becomes a track.
 */
package com.alnedor.ninholettreaunefemme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The 1938 screen's three tracks. */
    private Playlist build1938(Playlist.ShuffleMode shuffleMode, Playlist.RepeatMode repeatMode) {
        Playlist.Builder builder = new Playlist.Builder(app).fromResources(app,
                R.array.Audioplayer_1590906938_e14c0ec60b_track_files,
                R.array.Audioplayer_1590906938_e14c0ec60b_track_titles,
                R.array.Audioplayer_1590906938_e14c0ec60b_track_descriptions,
                R.array.Audioplayer_1590906938_e14c0ec60b_track_types);
        // The id and both modes are set after fromResources and read by build.
        builder.id = "list";
        builder.shuffleMode = shuffleMode;
        builder.repeatMode = repeatMode;
        return builder.build();
    }

    @Test
    public void serializerRoundTripKeepsWhatTheScreensRead() throws Exception {
        Playlist saved = build1938(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        // Folder, current index and the first item's album, artist and year are set after build,
        // so the round trip covers fields the resources do not supply.
        saved.folder = "music";
        saved.setCurrentIndex(1);
        AudioItem first = saved.getItem(0);
        first.album = "Album";
        first.artist = "Artist";
        first.year = "1990";
        Playlist.Serializer saver = new Playlist.Serializer(saved);
        saver.save(app, "p.json");

        Playlist.Serializer loader = new Playlist.Serializer();
        loader.load(app, "p.json");
        assertEquals(Playlist.Serializer.State.DONE, loader.state);
        // Equal timestamps show the loader read back the value the saver wrote.
        assertEquals(saver.timestamp, loader.timestamp);
        Playlist loaded = loader.toPlaylist(app);
        assertEquals("list", loaded.id);
        assertEquals(saved.name, loaded.name);
        assertEquals("music", loaded.folder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(1, loaded.getCurrentIndex());
        // hasSameOrder and matches are checked on top of the field-by-field comparison below.
        assertTrue(loaded.hasSameOrder(saved));
        assertTrue(loaded.matches(saved));
        assertEquals(saved.getCount(), loaded.getCount());
        for (int i = 0; i < saved.getCount(); i++) {
            AudioItem a = saved.getItem(i);
            AudioItem b = loaded.getItem(i);
            assertEquals(List.of(a.url, a.title, a.description, a.type, a.album, a.artist, a.year),
                    List.of(b.url, b.title, b.description, b.type, b.album, b.artist, b.year));
        }
    }

    @Test
    public void loadOfMissingFileThrowsFileNotFound() {
        // A missing file surfaces as FileNotFoundException from load, not as a state value.
        assertThrows(FileNotFoundException.class, () -> new Playlist.Serializer().load(app, "absent.json"));
    }

    @Test
    public void moveToNextAtTheEndFollowsTheRepeatMode() {
        Playlist list = build1938(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        list.setCurrentIndex(2);
        // At index 2 of 3 with repeat OFF an automatic advance returns false and stays at 2;
        // ONE_TRACK returns true and stays at 2; ALL_TRACKS wraps to 0.
        assertFalse(list.moveToNext(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.moveToNext(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.moveToNext(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.OFF;
        list.setCurrentIndex(2);
        // A MANUAL advance wraps 2 → 0 even with repeat OFF, and moveToPrevious from 0 wraps back
        // to 2.
        assertTrue(list.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.moveToPrevious());
        assertEquals(2, list.getCurrentIndex());
    }

    @Test
    public void shuffledOrderPlaysEveryItemOnceStartingWithTheCurrent() {
        Playlist list = build1938(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        list.setCurrentIndex(1);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // shuffle must keep index 1 as the start of the new order; with repeat OFF, automatic
        // advance then stops after the last item, so the loop collects 3 indexes, all distinct.
        list.shuffle();
        List<Integer> played = new ArrayList<>(List.of(list.getCurrentIndex()));
        while (list.moveToNext(Playlist.AdvanceReason.AUTOMATIC)) {
            played.add(list.getCurrentIndex());
        }
        assertEquals(1, (int) played.get(0));
        assertEquals(3, played.size());
        assertEquals(3, new HashSet<>(played).size());
    }

    @Test
    public void expanderReplacesThePlaylistEntryByItsTracks() {
        new Playlist.Builder(app);
        Playlist.Expander expander = new Playlist.Expander("id", "name");
        // The Audioplayer_1590906940_abb828d27a arrays expand into three tracks, the last an
        // asset.
        Playlist list = expander.expand(
                app.getResources().getStringArray(R.array.Audioplayer_1590906940_abb828d27a_track_files),
                app.getResources().getStringArray(R.array.Audioplayer_1590906940_abb828d27a_track_titles),
                app.getResources().getStringArray(R.array.Audioplayer_1590906940_abb828d27a_track_descriptions),
                app.getResources().getStringArray(R.array.Audioplayer_1590906940_abb828d27a_track_types)).build();
        assertFalse(expander.isCancelled());
        assertEquals("id", list.id);
        assertEquals(3, list.getCount());
        assertEquals("intro.mp3", list.getUrlAt(0));
        assertEquals("Lettre à une femme", list.getItem(1).title);
        assertEquals("outro.mp3", list.getUrlAt(2));
        assertTrue(list.getItem(2).isAsset());
    }

    @Test
    public void expanderResolvesFileEntriesAgainstTheM3uFolder() throws Exception {
        File dir = new File(app.getFilesDir(), "lists");
        dir.mkdirs();
        File m3u = new File(dir, "a.m3u");
        try (FileWriter out = new FileWriter(m3u)) {
            // The list has an #EXTINF line titling the next entry "One", then a relative name, an
            // absolute path and a URL.
            out.write("#EXTM3U\n#EXTINF:5,One\none.mp3\n/abs/two.mp3\nhttps://host/three.mp3\n");
        }
        // Titles and descriptions are null and the single type is "".
        Playlist list = new Playlist.Expander("id", "name").expand(
                new String[] {m3u.getPath()}, null, null, new String[] {""}).build();
        // The relative name is resolved against the M3U's folder; the absolute path and the URL
        // stay as written.
        assertEquals(List.of(dir.getPath() + "/one.mp3", "/abs/two.mp3", "https://host/three.mp3"),
                List.of(list.getUrlAt(0), list.getUrlAt(1), list.getUrlAt(2)));
        assertEquals("One", list.getItem(0).title);
        assertEquals(AudioItem.TrackType.FILE, list.getItem(0).type);
        assertEquals(AudioItem.TrackType.URL, list.getItem(2).type);
    }

    @Test
    public void expanderResolvesRemoteEntriesAgainstTheServer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Served against base + "/lists/b.m3u", "four.mp3" resolves to base +
            // "/lists/four.mp3" and "/root/five.mp3" to base + "/root/five.mp3".
            byte[] body = "#EXTM3U\nfour.mp3\n/root/five.mp3\n".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Playlist list = new Playlist.Expander("id", "name").expand(
                    new String[] {base + "/lists/b.m3u"}, null, null, new String[] {"playlist"}).build();
            assertEquals(List.of(base + "/lists/four.mp3", base + "/root/five.mp3"),
                    List.of(list.getUrlAt(0), list.getUrlAt(1)));
            assertEquals(AudioItem.TrackType.URL, list.getItem(1).type);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void onlyThe1940ArraysAreExpandable() {
        // isExpandable reads a types array and a files array; it is true for the
        // Audioplayer_1590906940_abb828d27a pair and false for the
        // Audioplayer_1590906938_e14c0ec60b one.
        assertTrue(Playlist.isExpandable(app, R.array.Audioplayer_1590906940_abb828d27a_track_types,
                R.array.Audioplayer_1590906940_abb828d27a_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audioplayer_1590906938_e14c0ec60b_track_types,
                R.array.Audioplayer_1590906938_e14c0ec60b_track_files));
    }
}
