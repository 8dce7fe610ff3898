/*
 * Runs the same track-info checks on both player screens through a parameterized runner; each
 * parameter pairs a screen class with the name of the private field holding its running info task.
 * setUp makes AsyncTasks run on the calling thread, keys asset descriptors by offset so
 * ShadowMediaMetadataRetriever can return registered tags, builds the screen and replaces its
 * playlist with one built from the 1938 track resources. Each test registers tags or starts a
 * loopback SHOUTCAST page, chooses the context item through select, and reads the dialog's rows by
 * resource id. Fields are read by reflection, so renaming the task field, lastBadHtml or playlist
 * in a screen breaks these tests.
 */
package com.alnedor.ninholettreaunefemme;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** "Track info" from a row's context menu, on both screens: asset tags, SHOUTCAST figures, failure, cancel. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * name = "{0}" labels each run with its screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audioplayer_1590906938_e14c0ec60b.class, "trackInfoTask"},
                {Audioplayer_1590906940_abb828d27a.class, "metadataTask"}});
    }

    private final Class<? extends Activity> screenClass;
    /**
     * Name of the screen's private field that holds the running info task; tests read it by
     * reflection to check it is cleared.
     */
    private final String taskField;
    /** 1938 hands its tag tasks a MetadataTask.Callback, which carries no tags: its dialog shows none. */
    private final boolean showsTags;
    private Activity screen;
    private Playlist playlist;
    private HttpServer server;
    /**
     * Counts requests to /7.html, so a test can tell whether a stream already found bad is asked
     * again.
     */
    private final AtomicInteger requests = new AtomicInteger();

    public TrackInfoTest(Class<? extends Activity> screenClass, String taskField) {
        this.screenClass = screenClass;
        this.taskField = taskField;
        // Only the 1940 screen shows tag rows; for 1938 the expected tag values become null,
        // meaning hidden.
        this.showsTags = screenClass == Audioplayer_1590906940_abb828d27a.class;
    }

    @Before
    public void setUp() throws Exception {
        // Tasks run at once on the calling thread; their results still come through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Key an asset's descriptor by its offset in the package, so that tags can be registered for it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Services are bound before the screen starts, and idling runs the work the screen posts
        // while starting.
        Host.bindServices();
        screen = Robolectric.buildActivity(screenClass).setup().get();
        Host.idle();
        // Both screens get the same playlist, built from 1938's resource arrays with id test, so
        // row numbers and titles agree across parameters.
        Playlist.Builder builder = new Playlist.Builder(screen);
        builder.id = "test";
        playlist = builder.fromResources(screen, R.array.Audioplayer_1590906938_e14c0ec60b_track_files,
                R.array.Audioplayer_1590906938_e14c0ec60b_track_titles,
                R.array.Audioplayer_1590906938_e14c0ec60b_track_descriptions,
                R.array.Audioplayer_1590906938_e14c0ec60b_track_types).build();
        // Setting the screen's playlist field makes the context menu resolve rows against this
        // playlist.
        field("playlist").set(screen, playlist);
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop(0);
    }

    @Test
    public void assetTagsFillTheRows() throws Exception {
        // Tags are registered against row 0's asset descriptor; the 1938 dialog hides them because
        // showsTags is false.
        tag(0, METADATA_KEY_ARTIST, "Ninho");
        tag(0, METADATA_KEY_ALBUM, "Lettre");
        tag(0, METADATA_KEY_YEAR, "2020");
        View info = showTrackInfo(0);
        assertEquals("Lettre à une femme", text(info, R.id.title_text));
        assertRow(info, "artist", showsTags ? "Ninho" : null);
        assertRow(info, "album", showsTags ? "Lettre" : null);
        assertRow(info, "year", showsTags ? "2020" : null);
        // An asset is not a stream, so its SHOUTCAST row stays hidden.
        assertRow(info, "shoutcast", null);
        assertRow(info, "description", "The title track");
    }

    @Test
    public void emptyTagHidesItsRow() throws Exception {
        tag(1, METADATA_KEY_ARTIST, "Ninho");
        // An empty year tag counts as absent: its row is hidden just like the album row, which has
        // no tag at all.
        tag(1, METADATA_KEY_YEAR, "");
        View info = showTrackInfo(1);
        assertEquals("Intro", text(info, R.id.title_text));
        assertRow(info, "artist", showsTags ? "Ninho" : null);
        assertRow(info, "album", null);
        assertRow(info, "year", null);
    }

    @Test
    public void liveStreamShowsShoutcastFigures() throws Exception {
        // From 12,1,25,100,8,128 the dialog shows 12 listeners with 8 unique, peak 25, max 100 and
        // 128 kbps; the remaining text, commas included, becomes the song title.
        startStream("<html><body>12,1,25,100,8,128,Ninho - Lettre, à une femme</body></html>");
        View info = showTrackInfo(0);
        // The title text is the track title, a blank line, then the song title, joined with the
        // platform line separator.
        String separator = System.getProperty("line.separator");
        assertEquals("Lettre à une femme" + separator + separator + "Ninho - Lettre, à une femme",
                text(info, R.id.title_text));
        assertRow(info, "shoutcast", String.join(separator, "Server is online", "Listeners: 12 (8 unique)",
                "Peak listeners: 25", "Max listeners: 100", "Bitrate: 128 kbps"));
        // A stream has no asset to read tags from, so the artist row is hidden on both screens.
        assertRow(info, "artist", null);
    }

    @Test
    public void pageThatIsNotShoutcastFails() throws Exception {
        // A page without the comma-separated figures should be rejected after one request.
        String url = startStream("<html><body>Icecast status</body></html>");
        select(0);
        assertEquals(1, requests.get());
        // The screen records the rejected url in lastBadHtml, which is what lets the later
        // showTrackInfo skip the fetch.
        assertEquals(url, field("lastBadHtml").get(screen));
        assertNull(field(taskField).get(screen));
        assertNull(shadowOf(screen).getDialogById(3));  // the wait dialog is removed
        if (showsTags) {
            // 1940 goes on to the title-only track info
            assertEquals("Lettre à une femme", text(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), R.id.title_text));
            ShadowDialog.getLatestDialog().dismiss();
        } else {
            assertEquals("The stream's server does not publish SHOUTCAST statistics.", ShadowToast.getTextOfLatestToast());
        }
        View info = showTrackInfo(0);                    // a bad stream is not asked again
        // Still one request: with the url recorded as bad, the screen shows the plain info without
        // asking the server.
        assertEquals(1, requests.get());
        assertEquals("Lettre à une femme", text(info, R.id.title_text));
        assertRow(info, "shoutcast", null);
        assertRow(info, "description", "The title track");
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        // This executor drops the task, so it never runs and the progress dialog stays up until
        // cancelled.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });  // the task stays pending
        select(0);
        AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) field(taskField).get(screen);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // cancel(), unlike dismiss(), fires the dialog's cancel listener, which is expected to
        // cancel the task and clear the field.
        progress.cancel();
        Host.idle();
        assertTrue(task.isCancelled());
        assertNull(field(taskField).get(screen));
        assertFalse(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());  // no track-info dialog follows
    }

    /** Chooses "Track info" (group 6, item id = the row) and lets the task deliver. */
    private void select(int row) {
        // Resetting first makes getLatestDialog refer only to dialogs this selection opens.
        ShadowDialog.reset();
        // RoboMenu.add returns an item with group 6 and item id row, the two values the screens
        // read to pick the action and the track.
        screen.onContextItemSelected(new RoboMenu(screen).add(6, row, 0, "Track info"));
        // Several passes of the main looper let a result posted by one step, and the dialogs that
        // follow it, be handled in turn.
        for (int i = 0; i < 3; i++)
            Host.idle();
    }

    private View showTrackInfo(int row) {
        select(row);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog left on top must be the info dialog, not the progress dialog.
        assertTrue(dialog.isShowing() && !(dialog instanceof ProgressDialog));
        return dialog.findViewById(R.id.scrollview);
    }

    /** Serves a SHOUTCAST /7.html page on loopback and makes row 0 a live stream of that server. */
    private String startStream(String html) throws Exception {
        // Port 0 lets the system pick a free loopback port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            byte[] body = html.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        AudioItem item = playlist.getItem(0);
        // Row 0 becomes a stream at the server root; only /7.html is served, so the screen must
        // ask for that path to get figures.
        item.type = AudioItem.TrackType.STREAM;
        item.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return item.url;
    }

    private void tag(int row, int key, String value) throws Exception {
        // Opens the same descriptor the screen opens for the row's asset, so its offset gives the
        // same data source key through the transform set in setUp.
        try (AssetFileDescriptor fd = screen.getAssets().openFd(playlist.getItem(row).url)) {
            ShadowMediaMetadataRetriever.addMetadata(
                    DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()), key, value);
        }
    }

    /** The heading, line and text of a row are shown with the expected text, or hidden when it is null. */
    private void assertRow(View info, String row, String expected) {
        // The heading, line and text of a row must all share one visibility.
        int visibility = expected != null ? View.VISIBLE : View.GONE;
        for (String part : new String[] {"_heading", "_line", "_text"})
            assertEquals(row + part, visibility, info.findViewById(id(row + part)).getVisibility());
        if (expected != null)
            assertEquals(expected, text(info, id(row + "_text")));
    }

    private int id(String name) {
        // Ids are resolved by name, so row names must match layout ids, e.g. artist gives
        // artist_heading, artist_line and artist_text.
        return screen.getResources().getIdentifier(name, "id", screen.getPackageName());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private Field field(String name) throws Exception {
        // getDeclaredField searches only the screen class itself, not its superclasses, and
        // setAccessible opens private fields.
        Field field = screenClass.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
