/*
 * Each test opens the Audioplayer_1590906938_e14c0ec60b screen with AudioService and
 * AudioCacheService bound by Host, acts as a user would (row taps, control clicks, menu items, a
 * seek bar move) and checks the service state and the views. tapRow, click and menu each run
 * Host.runStartedServices afterwards, so every service intent the action started is handled before
 * the checks. The shadowed MediaPlayer gives every source a 5000 ms duration, so playFor(5500)
 * carries a track past its end and shows what the repeat mode picks next. The last test drives
 * AudioService directly with a play intent for a list it does not hold.
 */
package com.alnedor.ninholettreaunefemme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Plays the tracks of the 1938 screen through the real AudioService (MediaPlayer shadowed: 5 s tracks). */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private ActivityController<Audioplayer_1590906938_e14c0ec60b> controller;
    private Audioplayer_1590906938_e14c0ec60b screen;

    @Before
    public void setUp() {
        // Every data source gets a 5000 ms duration, which the "0:05" total and the 5500 ms waits
        // rely on.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Services are bound before the activity is built, so its setup can connect to them.
        Host.bindServices();
        controller = Robolectric.buildActivity(Audioplayer_1590906938_e14c0ec60b.class).setup();
        screen = controller.get();
        Host.runStartedServices();
    }

    private void tapRow(int position) {
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        // The child position matches the track index for this three-row list, as tapRow(1) playing
        // index 1 shows.
        rows.getChildAt(position).performClick();
        Host.runStartedServices();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        Host.runStartedServices();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        Host.runStartedServices();
    }

    /**
     * idleFor advances the main looper's clock and runs what falls due, which is how the shadowed
     * player progresses and completes.
     */
    private void playFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private int currentIndex() {
        return Host.audioService.getPlaylist().getCurrentIndex();
    }

    @Test
    public void tappingARowPlaysIt() {
        // TimeFormat turns the 5000 ms duration into "0:05" (5 s is 0 minutes and 05 seconds); the
        // share action's text is "Listening to: " plus the title.
        tapRow(1);
        assertEquals("Intro", text(R.id.track_title));
        assertTrue(Host.audioService.isPlaying());
        assertEquals(1, currentIndex());
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        assertEquals("0:05", text(R.id.time_total));
        menu(R.id.share);
        assertEquals("Listening to: Intro", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pauseResumeAndStop() {
        tapRow(0);
        playFor(2000);
        click(R.id.pause);
        assertTrue(Host.audioService.isPaused());
        assertTrue(visible(R.id.play));
        int pausedAt = Host.audioService.getCurrentPosition();
        // After 2000 ms of looper time the paused position is at least 2000, and resuming must not
        // go back below it.
        assertTrue(pausedAt >= 2000);

        click(R.id.play);
        assertTrue(Host.audioService.isPlaying());
        assertTrue(Host.audioService.getCurrentPosition() >= pausedAt); // resumed, not restarted
        assertEquals(0, currentIndex());

        // Stopping leaves no track loaded: the title view is emptied and the duration reads -1.
        menu(R.id.stop);
        assertTrue(Host.audioService.isStopped());
        assertTrue(visible(R.id.play));
        assertEquals("", text(R.id.track_title));
        assertEquals(-1, Host.audioService.getDuration());
    }

    @Test
    public void nextAndPreviousChangeTrack() {
        tapRow(0);
        // next from index 0 moves to 1 and keeps playing; prev brings back index 0 and its title.
        click(R.id.next);
        assertEquals(1, currentIndex());
        assertEquals("Intro", text(R.id.track_title));
        assertTrue(Host.audioService.isPlaying());
        click(R.id.prev);
        assertEquals(0, currentIndex());
        assertEquals("Lettre à une femme", text(R.id.track_title));
    }

    @Test
    public void seekingMovesThePlayer() {
        tapRow(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would; 3000 ms shows as
        // "0:03".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        Host.runStartedServices();
        assertEquals(3000, Host.audioService.getCurrentPosition());
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void trackEndAdvancesToTheNextOne() {
        tapRow(0);
        // 5500 ms passes the 5000 ms end of track 0, so playback moves on to index 1 and its
        // title.
        playFor(5500);
        assertEquals(1, currentIndex());
        assertTrue(Host.audioService.isPlaying());
        assertEquals("Intro", text(R.id.track_title));
    }

    @Test
    public void lastTrackEndStopsWithRepeatOff() {
        // With repeat off, the end of the last of three tracks (index 2) stops playback instead of
        // wrapping.
        menu(R.id.repeat_mode_off);
        tapRow(2);
        playFor(5500);
        assertTrue(Host.audioService.isStopped());
        assertTrue(visible(R.id.play));
    }

    @Test
    public void lastTrackEndWrapsWithRepeatAll() {
        // With repeat all, the end of index 2 wraps to index 0 and keeps playing.
        menu(R.id.repeat_mode_all);
        tapRow(2);
        playFor(5500);
        assertEquals(0, currentIndex());
        assertTrue(Host.audioService.isPlaying());
    }

    @Test
    public void trackEndReplaysItWithRepeatOne() {
        // Repeat one restarts the same track: its end comes at 5000 ms, so after 5500 ms the
        // position is about 500, under the 1000 checked.
        menu(R.id.repeat_mode_single);
        tapRow(1);
        playFor(5500);
        assertEquals(1, currentIndex());
        assertTrue(Host.audioService.isPlaying());
        assertTrue(Host.audioService.getCurrentPosition() < 1000);
    }

    @Test
    public void failedPrepareShowsTheError() {
        // A null MediaInfo makes setDataSource fail; the service stops and the title shows "Unable
        // to play " followed by the track's title.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> null); // setDataSource then fails
        tapRow(1);
        assertTrue(Host.audioService.isStopped());
        assertEquals("Unable to play Intro", text(R.id.track_title));
        assertTrue(visible(R.id.play));
    }

    @Test
    public void modesSurviveRecreatingTheScreen() {
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat); // OFF -> ONE_TRACK -> ALL_TRACKS
        // recreate destroys and rebuilds the activity, so the checks below show the modes are read
        // back from the service and not from the old screen.
        controller.recreate();
        screen = controller.get();
        Host.runStartedServices();
        // The options menu is inflated and prepared by hand so its checked items can be read.
        Menu menu = new MenuBuilder(screen);
        screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Host.audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Host.audioService.getShuffleMode());
    }

    /**
     * Builds the screen's list from the same four resource arrays under another id, so it stands
     * for a list other than the playing one.
     */
    private Playlist list(String id) {
        Playlist.Builder builder = new Playlist.Builder(Host.app());
        builder.id = id;
        return builder.fromResources(Host.app(), R.array.Audioplayer_1590906938_e14c0ec60b_track_files,
                R.array.Audioplayer_1590906938_e14c0ec60b_track_titles,
                R.array.Audioplayer_1590906938_e14c0ec60b_track_descriptions,
                R.array.Audioplayer_1590906938_e14c0ec60b_track_types).build();
    }

    @Test
    public void playIntentForAnotherListLoadsItThenPlays() {
        Intent load = new Intent(Host.app(), Audioplayer_1590906938_e14c0ec60b_PlaylistManager.class);
        // The play intent names the list "other", track 2, and a PendingIntent that starts the
        // playlist manager.
        Intent play = new Intent(Host.audioService.getPlayAction())
                .putExtra("com.example.ninholettreaunefemme.extra.TRACK_INDEX", 2)
                .putExtra("com.example.ninholettreaunefemme.extra.PLAYLIST_ID", "other")
                .putExtra("com.example.ninholettreaunefemme.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(Host.app(), 1, load, PendingIntent.FLAG_IMMUTABLE));
        Host.audioService.onStartCommand(play, 0, 1);
        // The service does not hold "other", so it starts the load intent instead of playing.
        assertEquals(load.getComponent(), shadowOf(Host.app()).getNextStartedService().getComponent());

        Playlist loaded = list("other");
        // onPlaylistLoaded is static; Host.idle runs the main-looper work it leaves before the
        // service is checked.
        AudioService.onPlaylistLoaded(loaded);
        Host.idle();
        assertSame(loaded, Host.audioService.getPlaylist());
        assertEquals(2, loaded.getCurrentIndex());
        assertTrue(Host.audioService.isPlaying());

        Playlist expanded = list("other"); // a newer copy of the playing list keeps its track
        AudioService.onPlaylistExpanded(expanded);
        Host.idle();
        assertSame(expanded, Host.audioService.getPlaylist());
        assertEquals(2, expanded.getCurrentIndex());
    }
}
