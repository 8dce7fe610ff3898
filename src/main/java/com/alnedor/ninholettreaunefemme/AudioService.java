/*
 * Plays one playlist at a time through a single MediaPlayer. It is driven by start intents (play,
 * pause, stop, previous, next) and by the player's prepared, completion and error callbacks. Each
 * new track releases the old player and prepares a fresh one asynchronously. Every state change
 * goes through setState, which mirrors it onto the playlist and broadcasts it. Playlists loaded or
 * expanded elsewhere reach the running instance through the static callbacks, which post to the
 * main thread. Bound clients read position, duration and modes through the package accessors.
 */
package com.alnedor.ninholettreaunefemme;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer (assets, files and URLs), and reports
 * its state, track, position and errors through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Paused can be entered while still preparing; onPrepared then leaves the ready track
     * unstarted until a resume.
     */
    enum State { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.example.ninholettreaunefemme.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /** The running service, for the playlist managers' callbacks. */
    private static volatile AudioService instance;

    /** Tracks that failed to start since the last one that played; the screens reset it. */
    int startMode;
    private boolean showNotification;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release; duration, position and seeking depend on
     * it.
     */
    private boolean prepared;
    private State state = State.Stopped;

    /** Set while a PLAY intent waits for its playlist to be loaded. */
    private String pendingPlaylistId;
    /**
     * -1 whenever no load is pending.
     */
    private int pendingTrackIndex = -1;

    private LocalBroadcastManager broadcastManager;

    /*************************************************
     ****              Service                    ****
     *************************************************/
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Published so the static playlist callbacks can reach this service; onDestroy clears it
        // only if it still refers to this instance.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unrecognised action falls through every branch and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action))
            handlePlay(intent);
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
            stop();
        else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.moveToPrevious())
                play(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL))
                play(playlist.getCurrentIndex());
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    /*************************************************
     ****              Commands                   ****
     *************************************************/
    private void handlePlay(Intent intent) {
        String listId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null && listId != null && (playlist == null || !listId.equals(playlist.id))) {
            // Started from a pending intent without our list: load it, then play (see takePlaylist)
            pendingPlaylistId = listId;
            // Kept for takePlaylist; it is 0 when the intent gives no index.
            pendingTrackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // If the load intent was cancelled, the wait is dropped, so a later delivery of
                // that list is handled as an ordinary update.
                pendingPlaylistId = null;
            }
            return;
        }
        if (playlist == null || playlist.getCount() == 0)
            return;
        boolean hasIndex = intent.hasExtra(EXTRA_TRACK_INDEX);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        // A paused track resumes instead of restarting when no index is given, or when the index
        // is the current one and still holds the same track (same url and title). For example,
        // paused at 2, an intent for 2 resumes and one for 3 plays track 3.
        if (state == State.Paused && (!hasIndex || (index == playlist.getCurrentIndex()
                && AudioItem.areSame(currentItem, playlist.getItem(index))))) {
            resume();
            return;
        }
        // A missing or out-of-range index falls back to the current track, or to track 0 when the
        // current index is negative.
        if (!playlist.isValidIndex(index))
            index = Math.max(playlist.getCurrentIndex(), 0);
        play(index);
    }

    private void play(int index) {
        // Releasing first also clears prepared, so duration and position read -1 until the new
        // track is ready.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        if (currentItem == null) {
            setState(State.Stopped);
            return;
        }
        // A new player for each track; callbacks from an earlier player fail the mp != player
        // checks and are ignored.
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(State.Preparing);
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        try {
            setDataSource(player, currentItem);
            // Playback continues in onPrepared, or in onError if preparation fails.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A source that cannot be opened stops playback and broadcasts an error instead of
            // throwing out of the command.
            fail();
        }
    }

    private void setDataSource(MediaPlayer mp, AudioItem item) throws IOException {
        if (item.isAsset()) {
            String path = item.url;
            // Asset urls are relative to the playlist's folder when it has one: folder "music" and
            // url "a.mp3" open "music/a.mp3".
            if (playlist.folder != null && !playlist.folder.isEmpty())
                path = playlist.folder + "/" + path;
            AssetFileDescriptor fd = getAssets().openFd(path);
            try {
                mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                try {
                    fd.close();
                } catch (IOException ignored) {
                    // the player keeps its own copy of the descriptor
                }
            }
        } else
            mp.setDataSource(item.url);
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        } else if (state == State.Preparing)
            setState(State.Paused); // stays paused once prepared
    }

    private void resume() {
        // Before preparation ends, resuming only sets Preparing, and onPrepared then starts
        // playback because the state is no longer Paused.
        if (!prepared) {
            setState(State.Preparing);
            return;
        }
        player.start();
        setState(State.Playing);
    }

    private void stop() {
        releasePlayer();
        if (state != State.Stopped)
            setState(State.Stopped);
    }

    private void fail() {
        startMode++;
        // The title is read before the player is released; an untitled track is named by its url
        // in the error message.
        String title = currentItem.title != null && !currentItem.title.isEmpty()
                ? currentItem.title : currentItem.url;
        releasePlayer();
        setState(State.Stopped);
        broadcast(new Intent(BROADCAST_ERROR)
                .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, title)));
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /*************************************************
     ****              MediaPlayer                ****
     *************************************************/
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores a player that has already been replaced by another track's player.
        if (mp != player)
            return;
        prepared = true;
        // A successful prepare clears the failure count.
        startMode = 0;
        // A pause that arrived during preparation wins: the player stays ready but silent.
        if (state == State.Paused)
            return;
        mp.start();
        setState(State.Playing);
        // Playback starts at 0, so listeners reset their position display.
        broadcastPosition(0);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player)
            return;
        // The playlist decides, for an automatic advance, whether there is a next track; when
        // there is none, playback stops.
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.AUTOMATIC))
            play(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player)
            fail();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    /*************************************************
     ****              Playlist callbacks         ****
     *************************************************/
    static void onPlaylistLoaded(Playlist list) {
        deliver(list);
    }

    static void onPlaylistExpanded(Playlist list) {
        deliver(list);
    }

    private static void deliver(final Playlist list) {
        // Read once into a local so the check and the later call use the same instance even if
        // onDestroy clears the field.
        final AudioService service = instance;
        if (service == null || list == null)
            return;
        // Callers may be on any thread; posting moves the playlist swap to the main thread, where
        // the service's own callbacks run.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                service.takePlaylist(list);
            }
        });
    }

    /** Takes a list that was loaded or expanded, if it is the one waited for or the one playing. */
    private void takePlaylist(Playlist list) {
        // A list awaited by a PLAY intent replaces the current one and plays from the saved index;
        // with an invalid index it is only installed.
        if (list.id != null && list.id.equals(pendingPlaylistId)) {
            int index = pendingTrackIndex;
            pendingPlaylistId = null;
            pendingTrackIndex = -1;
            playlist = list;
            if (list.isValidIndex(index))
                play(index);
        } else if (playlist != null && playlist != list && playlist.isSameList(list)) {
            AudioItem item = getCurrentItem();
            int index = item != null ? list.indexOfItem(item) : -1;
            if (index == -1 && item != null)
                index = list.indexOfUrl(item.url);
            if (list.isValidIndex(index))
                list.setCurrentIndex(index);
            list.playerState = state;
            playlist = list;
        }
    }

    /*************************************************
     ****              Broadcasts                 ****
     *************************************************/
    private void broadcast(Intent intent) {
        // Every broadcast gets CATEGORY_DEFAULT and goes out only within the app through
        // LocalBroadcastManager.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPosition(int ms) {
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
    }

    private void setState(State newState) {
        state = newState;
        // The playlist keeps a copy of the state; takePlaylist also copies it onto a replacement
        // list.
        if (playlist != null)
            playlist.playerState = newState;
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()));
    }

    /*************************************************
     ****              Accessors                  ****
     *************************************************/
    void setShowNotification(boolean show) {
        showNotification = show;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist list) {
        playlist = list;
    }

    /** The track being played, or else the playlist's current one. */
    AudioItem getCurrentItem() {
        // While a track is loaded, it wins over the playlist's current index.
        if (currentItem != null)
            return currentItem;
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /** The current track's title (its url when untitled), "" when stopped. */
    String getNowPlayingText() {
        if (state == State.Stopped || currentItem == null)
            return "";
        return currentItem.title != null && !currentItem.title.isEmpty()
                ? currentItem.title : currentItem.url;
    }

    State getState() {
        return state;
    }

    boolean isPrepared() {
        return prepared;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    boolean isStreaming() {
        // Judged by the url alone: any http or https track counts, whatever its type.
        return currentItem != null && currentItem.isRemote();
    }

    int getDuration() {
        // -1 until onPrepared, because a player's duration is only asked for once it is prepared.
        return prepared ? player.getDuration() : -1;
    }

    int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    void seekTo(int ms) {
        // A seek before preparation is dropped, not queued.
        if (!prepared)
            return;
        player.seekTo(ms);
        broadcastPosition(ms);
    }

    Playlist.ShuffleMode getShuffleMode() {
        // Falls back to SEQUENTIAL when there is no playlist or it has no shuffle mode set.
        return playlist != null && playlist.shuffleMode != null
                ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null && playlist.repeatMode != null
                ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist the new mode is dropped.
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    String getPlayAction() {
        // These getters return the action strings that onStartCommand dispatches on.
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }
}
