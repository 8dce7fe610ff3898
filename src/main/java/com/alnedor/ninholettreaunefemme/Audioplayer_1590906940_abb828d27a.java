/*
 * Runs an audio playlist screen where the user can play, pause, seek, skip, shuffle and repeat
 * tracks, and can act on a single track: view its metadata, share it, cache or delete it, or make
 * it a ringtone, notification or alarm sound. Playback lives in a bound AudioService; the activity
 * binds to it and to AudioCacheService in onStart, unbinds in onStop, and follows their state
 * through local broadcast receivers registered and unregistered in the same pair of callbacks. The
 * playlist is either built straight from array resources or, when expandable, loaded, expanded and
 * saved by a separate playlist manager service; the list object passes through that manager's
 * static loaded-playlist slot, and a broadcast announces each result. Shuffle and repeat modes are
 * stored in shared preferences and copied onto both the local list and the service's list. A
 * background CacheSyncTask matches cache entries against files on disk and the service's current
 * track, then refreshes the rows.
 */
package com.alnedor.ninholettreaunefemme;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click listener for the transport and mode buttons and the adapter's track-click
 * and context-menu callbacks; refreshList passes this activity to the adapter in all three roles.
 */
public class Audioplayer_1590906940_abb828d27a extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextListener {
    /**
     * Per-activity cache file name; when the cache service connects, its entries are merged into
     * the shared "audio_cache.dat" and the file is then deleted.
     */
    private static final String CACHE_FILENAME = "Audioplayer_1590906940_abb828d27a_cache.dat";

    /**
     * ATTR_LIST_INDEX, ATTR_PLAYER_STATE and ATTR_CURRENT_TRACK are written to the activity's own
     * preferences by saveListPosition, while the two mode keys below go to the named file returned
     * by getPrefs.
     */
    private static final String ATTR_LIST_INDEX = "listIndex";
    private static final String ATTR_PLAYER_STATE = "playerState";
    private static final String ATTR_CURRENT_TRACK = "currentTrack";
    /**
     * Repeat and shuffle modes are stored as enum constant names, so they are parsed back with
     * valueOf in loadRepeatPref and loadShufflePref.
     */
    private static final String ATTR_REPEAT_MODE = "REPEAT_MODE";
    private static final String ATTR_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog builds each dialog
     * once and onPrepareDialog refills it every time it is shown.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_WAIT_FOR_METADATA = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult uses it to resume a
     * pending ringtone request.
     */
    private static final int ACTIVITY_REQUEST_CODE_CHANGE_SETTINGS = 50;
    /**
     * Keys for the instance-state bundle, written in onSaveInstanceState and read back in onCreate
     * so the track-info dialog, the title and the refresh state survive recreation.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this screen shares one checker; isAdsDisabled asks it with the
     * key "none".
     */
    private static AndromoActivity.AdsDisabledChecker adPolicy = new AndromoActivity.AdsDisabledChecker();

    /**
     * Toolbar color last applied to the controls panel by onColorsChanged; white toolbar colors
     * are never stored here.
     */
    private int currentColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, so saved state
     * and the no_track comparisons still see it.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy; each use in this
     * class checks it for null or is guarded by a check that implies it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return in onStart and again on connection; cleared on disconnect and
     * in onStop, so onStart does not bind twice.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync task is kept; startCacheSync cancels the previous one before starting
     * another, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track-info dialog, kept so onPrepareDialog can fill its fields and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info description, saved across recreation and reapplied by a
     * post in onPrepareDialog; showTrackInfo resets it to 0 for each new dialog.
     */
    int trackInfoScrollY;
    /**
     * Text sections of the track-info dialog, filled by setTrackInfo and restored from the bundle;
     * an empty or null section is hidden by onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata is being fetched; non-null while the wait dialog is up, saved in the
     * bundle, and cleared when the result arrives or the fetch is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata fetch, cancelled when the wait dialog is cancelled or the activity is
     * destroyed.
     */
    MetadataTask metadataTask;
    /**
     * URL compared against by differsFromLastBad; a live stream whose URL equals it skips the
     * network fetch and shows empty metadata. Volatile makes writes from other threads visible to
     * the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays describe a list the playlist manager must expand; it decides
     * between loadPlaylist and building the list from resources, and whether onStop saves the
     * list.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once the service and the playlist are both ready; onCreate clears
     * it, and onServiceConnected and refreshList clear it again after acting on it.
     */
    private boolean autoPlayFirstTrack;
    private boolean retainingConfig;
    /**
     * The list widget is looked up in onCreate and assumed present; several methods call
     * getAdapter on it without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Menu item whose action view serves as a progress indicator; null before the options menu
     * exists or when the refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation requested before the menu existed, so onCreateOptionsMenu can
     * start it once refreshItem is known.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be on screen; set by showTrackInfo and cleared
     * by the dialog's OK button or cancel.
     */
    boolean showingTrackInfo;
    /**
     * The list shown here; onServiceConnected swaps it for the service's own object when both hold
     * the same list, so position and state are shared.
     */
    private Playlist playlist;
    private PendingTask pendingTask;
    /**
     * View references looked up lazily by the setters; onStop nulls trackTitleText and seekBar so
     * they are fetched again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it with the app label id that the share text falls
     * back to.
     */
    int themeId = -1;
    /**
     * A ringtone request held across permission dialogs and the settings screen: type 1, 2 or 3
     * (ringtone, notification, alarm) and the track index, with -1 meaning none pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingRingtoneTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint colors for active and inactive controls; applyThemeColors replaces both from the theme
     * before they are used.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound turns true once connected; serviceBinding turns true as soon as bindService is
     * called and stays set until onStop, which stops onStart from binding again while a connection
     * is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate which context-menu entries onCreateTrackContextMenu adds and which ones
     * onContextItemSelected acts on.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShareTrack = false;
    private boolean showShareAction = false;
    // Blink parameters
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted from metadata callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
     * consumed once by onServiceConnected or refreshList.
     */
    private int autoPlayTrack = -1;

    /**
     * Links this screen to AudioService: on connection it syncs the UI, shares or hands over the
     * playlist, and performs any auto-play request that had to wait for the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder whose reference points at the service;
            // the result is null-checked below before any use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs first so the seek bar, times and title reflect the service before the playlist
            // is swapped.
            updatePlaybackUi();

            // If the service is paused on this playlist, start the blinker.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service already holding a non-empty copy of this list is adopted; a service
                // with no list, or an empty one, is given ours instead.
                if (servicePlaylist != null && servicePlaylist.getCount() != 0) {
                    if (playlist.isSameList(servicePlaylist)) {
                        // From here the activity and the service share one Playlist object, so
                        // index moves made by either side are seen by both.
                        playlist = servicePlaylist;
                        audioService.startMode = 0;
                        audioService.setShowNotification(false);

                        // The adapter must point at the adopted object too, or its rows would show
                        // the discarded copy's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startMode = 0;
                    audioService.setShowNotification(false);
                }

                // An explicit track from the launching intent takes precedence over starting at
                // track 0; both flags are then cleared so auto-play happens at most once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                } else if (autoPlayFirstTrack) {
                    playTrack(0);
                    autoPlayFirstTrack = false;
                }
            }
            // Mode indicators are refreshed after the playlist swap because getShuffleMode and
            // getRepeatMode may fall back to the playlist's own modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Links this screen to AudioCacheService, switches it to the shared cache file and folds in
     * this activity's own file before any sync runs.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // a cache file not held yet is loaded first: its LOADED broadcast starts the sync
            boolean cacheHeld = AudioCacheService.getCacheMap("audio_cache.dat") != null;
            cacheService.setCurrentFilenameAndSave("audio_cache.dat");
            // Merges this activity's cache entries into the shared file and deletes the activity
            // file.
            cacheService.requestMergeAndDelete(CACHE_FILENAME);
            if (cacheHeld) {
                startCacheSync();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * The back-reference is set before execute because doInBackground reads the playlist and both
     * services through it.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Each run flips the elapsed-time text between visible and invisible, giving the paused-state
     * blink; showCurrentTime stops it and leaves the text visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position about once a second by reposting itself on the seek bar; the
     * chain ends on the first run that finds the service not playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position to report, so the text
                    // falls back to "0:00".
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Two outcomes: when this playlist is the service's active list the seek bar is enabled and
     * filled from the service; otherwise every control is reset to the no-track state. The seek
     * bar is looked up again on each call because onStop drops it.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The duration becomes the seek bar's maximum, so progress values and seekTo
                    // positions share the service's units.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced by the service's now-playing text only when none is
                    // shown or it reads no_track, so an error message set earlier is kept.
                    if (trackTitleText == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getCurrentPosition();
                    String s;
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        s = TimeFormat.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        s = "0:00";
                    }
                    setCurrentTimeText(s);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second polling; it is only started while audio is
                        // actually playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on each call; user drags seek the service only while
                // this playlist is active, but the time text always follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Reached when the service is missing or plays another list; the rows are refreshed so
            // no row keeps a playing mark.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            showCurrentTime();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist itself goes through the manager's static loaded-playlist slot rather than the
     * intent; only the action and the file name travel as extras, so the slot is filled before the
     * service is started.
     */
    private void savePlaylist() {
        Intent msg = new Intent("com.alnedor.ninholettreaunefemme.Audioplayer_1590906940_abb828d27a.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1590906940_abb828d27a_PlaylistManager.class);
        msg.putExtra("com.alnedor.ninholettreaunefemme.PlaylistManager.extra.FILENAME",
                "Audioplayer_1590906940_abb828d27a_playlist.json");
        Audioplayer_1590906940_abb828d27a_PlaylistManager.setLoadedPlaylist(playlist);
        startService(msg);
    }

    /**
     * Needed after pausing because the blinker may have left the time text invisible.
     */
    private void showCurrentTime() {
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds share text from a track's tags. Example: title "Song", no album, artist "Band", year
     * "1999" gives "Song (Band, 1999)"; with album "LP" too it gives "Song (LP, Band, 1999)".
     * Without a title the URL alone is used, and a null item yields the listening_to string with
     * an empty track part.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                boolean hasArtist = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                boolean hasYear = false;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                // The bracket is added only when at least one of album, artist or year is
                // non-empty, so a bare title stays unbracketed.
                if (hasAlbum || hasArtist || hasYear) {
                    String trackInfo = itemTitle + " (";
                    if (hasAlbum) {
                        trackInfo += album;

                        if (hasArtist) {
                            trackInfo += ", " + artist;
                        }

                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            trackInfo += artist;

                            if (hasYear) {
                                trackInfo += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                trackInfo += year;
                            }
                        }
                    }

                    trackInfo += ")";
                    itemTitle = trackInfo;
                }
                trackTitle = itemTitle;

                // Tracks that share their URL get it appended after a space, for example "Song
                // (Band) " followed by the URL.
                if (item.shouldShareUrl()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.url;
                }
            } else {
                String linkInfo = item.url;
                if (linkInfo != null && linkInfo.length() > 0) {
                    trackTitle = item.url;
                }
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * maxAge limits how old a saved playlist file may be; onCreate passes 0 while restoring the
     * track-info dialog and one day otherwise, and the manager answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.alnedor.ninholettreaunefemme.Audioplayer_1590906940_abb828d27a.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1590906940_abb828d27a_PlaylistManager.class);
        intent.putExtra("com.alnedor.ninholettreaunefemme.PlaylistManager.extra.FILENAME",
                "Audioplayer_1590906940_abb828d27a_playlist.json");
        intent.putExtra("com.alnedor.ninholettreaunefemme.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Ends a metadata fetch: the task and pending item are cleared at once, and the dialog swap is
     * posted to the handler because callers may run off the UI thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The wait dialog is removed before the info dialog is shown, so only one of
                    // the two is on screen.
                    removeDialog(DIALOG_WAIT_FOR_METADATA);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBad(item.url);
                }
            });
        }
    }

    /**
     * Fills the dialog's title and stream-statistics text; the comparison with
     * StreamMetadata.empty() is by identity, so only that exact object counts as no metadata.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        String info;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineEnd = System.getProperty("line.separator");
            // With a non-empty song title, the dialog title becomes the track title, a blank line,
            // then the song, for example "Radio", "", "Live Song".
            trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                    item.title + lineEnd + lineEnd + metadata.getSongTitle() : item.title;

            // Five lines follow: online or offline (status non-zero means online), current and
            // unique listeners, peak, maximum, and bitrate, each joined by the platform line
            // separator.
            info = getString(metadata.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline);
            info += lineEnd;
            info += getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners);
            info += lineEnd;
            info += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            info += lineEnd;
            info += getString(R.string.metadata_max_listeners, metadata.maxListeners);
            info += lineEnd;
            info += getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            info = "";
        }
        trackInfoShoutcast = info;
        // Artist, album and year are always cleared here, so onPrepareDialog hides those three
        // sections; only the title, statistics and description can appear.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the active color; every other mode
     * resets the icon and uses the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local list, then to the service's list, then to the indicator
     * and stored preference, and shows the message when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist activePlaylist = null;
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only if its order now differs from the local one;
                // when both are the same object the local shuffle has already reordered it, and
                // shuffling again would undo that.
                boolean newList = playlist != null ? !activePlaylist.hasSameOrder(playlist) : true;
                if (newList) {
                    activePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(ATTR_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so the following getShuffleMode call already reads
                // the new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS use the active color, and OFF or any other value uses the inactive
     * one.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service, the local list, the indicator and the stored preference all get the same mode;
     * the options menu passes a null message, so choices made there show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(ATTR_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; cancelling
     * with back or an outside tap runs onCancel instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when the service is playing this
     * very playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = false;
        if (playing && isPlayingThisPlaylist()) {
            isPlaying = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True when the cached copy of a file is present on disk.
    private boolean isCachedFileAvailable(String fileName) {
        // Returns false without touching the disk when the cache service is unbound or the name is
        // null or empty.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getLocalPath(fileName)).exists();
    }

    private boolean differsFromLastBad(String url) {
        // A null URL never counts as differing, so a live stream without a URL goes straight to
        // empty metadata.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Second step of a ringtone request, after the write-settings check: the request is stored
     * first, storage permission is asked for when missing, and the sound is set right away when it
     * is already granted.
     */
    private void ensureStoragePermission(int type, int track) {
        pendingRingtoneType = type;
        pendingRingtoneTrack = track;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, a confirm dialog comes first; only its OK
            // button goes on to the real permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingRingtoneTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type, which equals type here, so
                                // onRequestPermissionsResult can tell which sound to set. Example:
                                // type 2 for track 5 returns as code 2 and becomes setAsSound(5,
                                // TYPE_NOTIFICATION).
                                ActivityCompat.requestPermissions(Audioplayer_1590906940_abb828d27a.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingRingtoneTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingRingtoneTrack = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        onClick, onCancel);
                return;
            }
            // Without a rationale the request is made at once; the pending fields stay set until
            // the result arrives.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }

        // Request types 1, 2 and 3 set the ringtone, the notification sound and the alarm sound.
        switch (type) {
            case 1:
                setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared only on the path where permission was already held; the other paths clear them
        // in their dialog handlers or the result callback.
        pendingRingtoneType = -1;
        pendingRingtoneTrack = -1;
    }

    /**
     * Hands a freshly loaded list to the service while keeping the service's place: if the service
     * plays another object of the same list, the index of its current track is carried into the
     * loaded list before the swap.
     */
    private void updateServiceList(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.checkState();
                if (!activePlaylist.matches(playlist)) {
                    // A service playing a different list is left untouched and keeps its own
                    // playlist.
                    if (!activePlaylist.isSameList(loaded)) {
                        return;
                    }
                    int index = activePlaylist.getCurrentIndex();
                    // The service list's own index is trusted only if it still points at the item
                    // the service reports as current; otherwise the item is looked up in the
                    // loaded list, first by item and then by URL.
                    if (index == -1 || !AudioItem.areSame(activePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOfItem(current);
                            if (index == -1) {
                                index = loaded.indexOfUrl(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the loaded list's current index
                    // unchanged.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // Copying the service's state lets the rows show playing or paused marks right
                // after the swap.
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.startMode = 0;
        }
    }

    /**
     * One toast is reused, so a quick series of mode changes replaces the message on screen
     * instead of queueing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * White means no explicit content color, so the active color is derived as a contrast to the
     * toolbar theme; if that theme attribute is missing, primaryColor keeps its earlier value.
     */
    private void applyThemeColors(int color) {
        if (color == Color.WHITE) {
            int attr = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                color = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, attr));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        // The inactive color starts equal to the active one and is replaced by the theme's
        // inactive variant whenever the toolbar theme attribute exists.
        secondaryColor = primaryColor;

        int attr = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, attr), primaryColor);
        }

        ImageView playIndicator = (ImageView) findViewById(R.id.play);
        if (playIndicator != null) {
            playIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIndicator = (ImageView) findViewById(R.id.pause);
        if (pauseIndicator != null) {
            pauseIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView nowPlayingText = (TextView) findViewById(R.id.track_title);
        if (nowPlayingText != null) {
            nowPlayingText.setTextColor(primaryColor);
        }
        TextView timeIndicator = (TextView) findViewById(R.id.time_current);
        if (timeIndicator != null) {
            timeIndicator.setTextColor(primaryColor);
        }
        ImageView previousIndicator = (ImageView) findViewById(R.id.prev);
        if (previousIndicator != null) {
            previousIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIndicator = (ImageView) findViewById(R.id.next);
        if (nextIndicator != null) {
            nextIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // Shuffle and repeat start with the inactive tint here; updateModeIndicators retints
            // them to match the actual modes.
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeIndicator = (TextView) findViewById(R.id.time_total);
        if (totalTimeIndicator != null) {
            totalTimeIndicator.setTextColor(primaryColor);
        }
    }

    /**
     * First step of a ringtone request on systems that gate settings writes: the request is
     * stored, and OK opens the system write-settings screen for this app. The outcome comes back
     * through onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        pendingRingtoneType = type;
        pendingRingtoneTrack = track;
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingRingtoneTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.alnedor.ninholettreaunefemme"));
                        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_CHANGE_SETTINGS);
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingRingtoneTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingRingtoneTrack = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), onClick, onCancel);
    }

    private void setTotalTimeText(String s) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(s);
        }
    }

    /**
     * Moves the local cursor, resolves the track through the adapter, then has the service play
     * it. Without a service or a matching row nothing is played, although the local index has
     * already moved.
     */
    private void playTrack(int trackNumber) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNumber);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackNumber);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startMode = 0;
            audioService.setShowNotification(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            // The track index travels as an extra, so the service picks the item from the playlist
            // just handed to it.
            playIntent.putExtra("com.example.ninholettreaunefemme.extra.TRACK_INDEX", trackNumber);
            startService(playIntent);

            // Nulling the view reference makes the title check in updatePlaybackUi true, so the
            // new track's now-playing text replaces the old title.
            trackTitleText = null;

            // When not yet bound, the play intent doubles as the bind intent, and
            // onServiceConnected will refresh the UI instead.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
     * phone hardware for ringtones only; the first failure shows a toast and stops. On success
     * SetRingtoneService gets the item, the playlist folder and the sound type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (!isStorageMounted()) {
            String notMounted = getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName(soundType));
            Toast.makeText(this, notMounted, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem track = null;
        if (playlist.isValidIndex(trackIndex)) {
            track = playlist.getItem(trackIndex);
        }
        if (track == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (track.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream, soundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneHardware() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.example.ninholettreaunefemme.SetRingtoneService.AUDIO_ITEM", track);
        intent.putExtra("com.example.ninholettreaunefemme.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.example.ninholettreaunefemme.SetRingtoneService.RINGTONE_TYPE", soundType);

        startService(intent);
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(s);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws, and the
     * callers here pass only those three constants.
     */
    private String soundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view cannot be found, so saved state and later no_track
     * checks see the latest text.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(s);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Seeds the manager's slot with an empty AUTOMATIC playlist carrying the id, modes and
     * activity name, then sends the resource ids of the four track arrays so the manager fills it
     * in. The result arrives as PLAYLIST_EXPANDED, and SAVE_AFTER_EXPANDING also has the expanded
     * list saved.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.alnedor.ninholettreaunefemme.Audioplayer_1590906940_abb828d27a.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audioplayer_1590906940_abb828d27a_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audioplayer_1590906940_abb828d27a/playlist_1";
        builder.mode = Playlist.Mode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audioplayer_1590906940_abb828d27a_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.alnedor.ninholettreaunefemme.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1590906940_abb828d27a_track_files);
        intent.putExtra("com.alnedor.ninholettreaunefemme.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1590906940_abb828d27a_track_titles);
        intent.putExtra("com.alnedor.ninholettreaunefemme.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1590906940_abb828d27a_track_descriptions);
        intent.putExtra("com.alnedor.ninholettreaunefemme.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1590906940_abb828d27a_track_types);
        intent.putExtra("com.alnedor.ninholettreaunefemme.PlaylistManager.extra.FILENAME",
                "Audioplayer_1590906940_abb828d27a_playlist.json");
        intent.putExtra("com.alnedor.ninholettreaunefemme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until the receiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, restores the saved scroll
     * position, and then serves any auto-play request if the service is bound.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1590906940_abb828d27a));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameList(audioService.getPlaylist());
                // && binds tighter than ||, so auto-play happens when the service is stopped, or
                // paused on a different list; a service paused on this list keeps its paused
                // track.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The explicit track request is consumed whether or not it played, so a later
                // refresh does not restart it.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirstTrack) {
                    return;
                }
                boolean samePlaylist = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirstTrack = false;
        }
    }

    /**
     * Unlike updatePlaybackUi, this keeps a cached seek bar reference and only looks it up when
     * none is held.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * A named preference file, unlike the per-activity file from getPreferences used for the list
     * position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.alnedor.ninholettreaunefemme.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored preference wins, and loadRepeatPref reads OFF when none is stored; the list, the
     * service and OFF are fallbacks tried only if that returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatPref();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same precedence as getRepeatMode, with SEQUENTIAL as the default and the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShufflePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String stringMode = prefs.getString(ATTR_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            // valueOf rejects names that are not RepeatMode constants; this class writes only
            // mode.name() under this key.
            mode = Playlist.RepeatMode.valueOf(stringMode);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String stringMode = prefs.getString(ATTR_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(stringMode);
        }
        return mode;
    }

    /**
     * With nothing stored the list scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences p = getPreferences(Context.MODE_PRIVATE); // preferences for activity
        if (p != null) {
            int index = p.getInt(ATTR_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 comes back when no row is fully visible, for example when one tall row fills the
            // screen, and is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences p = getPreferences(Context.MODE_PRIVATE); // preferences for activity
            if (p != null) {
                SharedPreferences.Editor editor = p.edit();
                if (editor != null) {
                    editor.putInt(ATTR_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(ATTR_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(ATTR_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service's list is the same list as the one shown; the receivers and
        // UI updates use it to ignore other playlists.
        return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 no special settings permission exists, so the answer is always true
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneHardware() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as phone hardware present; PHONE_TYPE_NONE means the
        // device cannot receive calls, so ringtones are refused.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public final void onTrackClick(int trackId) {
        // Negative ids are ignored, so a click that resolves to no row plays nothing.
        if (trackId < 0) {
            return;
        }
        playTrack(trackId);

        getEventName();
        getString(R.string.Audioplayer_1590906940_abb828d27a_activity_title);
    }

    @Override
    protected final void onColorsChanged(int toolbarColor, int contentColor) {
        // A white toolbar color leaves the controls panel background unchanged; the content color
        // is applied either way.
        if (toolbarColor != Color.WHITE) {
            currentColor = toolbarColor;
            LinearLayout panel = (LinearLayout) findViewById(R.id.music_controls);
            if (panel != null) {
                panel.setBackgroundColor(currentColor);
            }
        }
        applyThemeColors(contentColor);
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, and
     * onContextItemSelected decodes both; entries are added only for a valid position.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs phone hardware, matching the check in setAsSound.
            if (canSetRingtone && hasPhoneHardware()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShareTrack) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClassNames() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityKey() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audioplayer_1590906940_abb828d27a_activity_title);
    }

    @Override
    protected final boolean isAdsDisabled() {
        return adPolicy.isDisabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void initAdLayout() {
        super.initAdLayout();

        // Ads go into the content layout after the superclass has set up its own ad layout.
        AdsHelper.loadAds(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * On return from the write-settings screen, a pending ringtone request goes on to the storage
     * step when the permission is now granted, and is dropped otherwise; other request codes go
     * straight to the superclass.
     */
    @Override
    public void onActivityResult(int req, int res, Intent intent) {
        switch (req) {
            case ACTIVITY_REQUEST_CODE_CHANGE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingRingtoneTrack != -1) {
                        ensureStoragePermission(pendingRingtoneType, pendingRingtoneTrack);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingRingtoneTrack = -1;
                }
                break;
        }
        super.onActivityResult(req, res, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons; prev and next move the service when it plays this
     * list, and otherwise only move the local cursor and refresh the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Nothing happens before the service is bound; once it is, it gets this list and
                // is told to play the current index, or 0 when there is no list.
                audioService.setPlaylist(playlist);
                audioService.startMode = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.example.ninholettreaunefemme.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.example.ninholettreaunefemme.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audioplayer_1590906940_abb828d27a_activity_title);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, using the stored mode as the current
            // one.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
            // step.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the row position and the group id picks the action; -1 and unknown groups go
     * to the superclass, and every handled group returns true even when its guard skipped the
     * action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        // Only the item is recorded here; onPrepareDialog starts the matching
                        // metadata task when the wait dialog is shown.
                        showDialog(DIALOG_WAIT_FOR_METADATA);
                    }
                }
                break;

            case 1:
                // When settings writes are not permitted yet, the request goes through the
                // write-settings screen first, and onActivityResult continues it afterwards.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:
                if (canShareTrack) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem clickedItem = playlist.getItem(position);
                        if (clickedItem != null) {
                            String text = buildNowPlayingText(clickedItem);
                            // Falls back to the listening_to text built from the app label when
                            // the track produced no text.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getLabel(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Downloads a remote, non-live track and plays it when done: a PLAY intent and a
            // playlist-load intent are wrapped as PendingIntents and handed to the cache service,
            // directly when bound or through a DOWNLOAD intent otherwise. Separate request codes
            // from IdGenerator keep the two PendingIntents distinct.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                        int requestId = IdGenerator.nextId();
                        Playlist p = playlist;
                        String itemName = track.title;

                        Intent intent = new Intent("com.example.ninholettreaunefemme.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.example.ninholettreaunefemme.extra.TRACK_INDEX", position);
                        intent.putExtra("com.example.ninholettreaunefemme.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            intent.putExtra("com.example.ninholettreaunefemme.extra.PLAYLIST_ID", p.id);
                        }
                        intent.putExtra("com.example.ninholettreaunefemme.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1590906940_abb828d27a_PlaylistManager.getActionPrefix());
                        if (itemName != null && !itemName.isEmpty()) {
                            intent.putExtra("com.example.ninholettreaunefemme.extra.TITLE", itemName);
                        }

                        Intent loadIntent = Audioplayer_1590906940_abb828d27a_PlaylistManager.createLoadIntent(this,
                                "Audioplayer_1590906940_abb828d27a_playlist.json");
                        intent.putExtra("com.example.ninholettreaunefemme.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestId, intent, 0);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(track.url, false, true, pendingIntent);
                            } else {
                                Intent requestIntent = new Intent("com.example.ninholettreaunefemme.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                requestIntent.putExtra("com.example.ninholettreaunefemme.extra.FROM_URI",
                                        track.url);
                                requestIntent.putExtra("com.example.ninholettreaunefemme.extra.AUTOPLAY",
                                        true);
                                requestIntent.putExtra("com.example.ninholettreaunefemme.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(requestIntent);
                            }
                            getEventName();
                            getString(R.string.Audioplayer_1590906940_abb828d27a_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues a plain download of a remote, non-live track with no auto-play, directly when
            // bound or through a DOWNLOAD intent otherwise.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(track.url);
                        } else {
                            Intent intent = new Intent("com.example.ninholettreaunefemme.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.ninholettreaunefemme.extra.FROM_URI",
                                    track.url);
                            intent.putExtra("com.example.ninholettreaunefemme.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        cacheService.cancelDownload(track.url);
                    }
                }
                break;

            case 14:
            case 15: {
                playTrack(position);
                getEventName();
                getString(R.string.Audioplayer_1590906940_abb828d27a_activity_title);
                break;
            }

            // Pause and stop only act when the chosen row is the current track of the list the
            // service is playing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startMode = 0;
                    audioService.setShowNotification(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startMode = 0;
                    audioService.setShowNotification(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Restarts a track: the current one of the active list is rewound to 0, and any cached
            // entry's recorded size is reset to 0; rows are refreshed only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startMode = 0;
                        audioService.setShowNotification(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUrlAt(position), 0);
                        }

                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUrlAt(position), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Removes the track's cached file, directly when bound or through a DELETE intent
            // otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteFromCache(track.url);
                        } else {
                            Intent intent = new Intent("com.example.ninholettreaunefemme.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.ninholettreaunefemme.extra.FROM_URI",
                                    track.url);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the controls and list, restores saved dialog and title state, then chooses where the
     * playlist comes from: a saved or expanded file via the manager, or the array resources
     * directly. Service binding and receivers wait until onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1590906940_abb828d27a_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls layout keep its own root id rather than taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = AppInfo.getLabelId(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString(KEY_LAST_BAD_HTML);
            // A pending metadata item also counts as restoring, so the playlist load below skips
            // the one-day reuse and asks for a fresh copy.
            trackInfoItem = bundle.getParcelable(KEY_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = bundle.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = bundle.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = bundle.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = bundle.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = bundle.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = bundle.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = bundle.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = bundle.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = bundle.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirstTrack = false;
        // When the manager is already busy its broadcast will deliver the list, so only the flags
        // and the spinner are set up here.
        if (!Audioplayer_1590906940_abb828d27a_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1590906940_abb828d27a_track_types,
                    R.array.Audioplayer_1590906940_abb828d27a_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist up to one day old is reused unless track info is being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audioplayer_1590906940_abb828d27a/playlist_1";
                Playlist.Builder filled = builder.fromResources(this,
                        R.array.Audioplayer_1590906940_abb828d27a_track_files,
                        R.array.Audioplayer_1590906940_abb828d27a_track_titles,
                        R.array.Audioplayer_1590906940_abb828d27a_track_descriptions,
                        R.array.Audioplayer_1590906940_abb828d27a_track_types);
                filled.mode = Playlist.Mode.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.activityClassName = getClass().getName();
                // A resource-built list needs no manager round trip, so the rows are filled at
                // once.
                playlist = filled.build();
                refreshList();
            }
        } else {
            // With a saved bundle the flags were restored above; only a fresh start recomputes
            // them.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1590906940_abb828d27a_track_types,
                        R.array.Audioplayer_1590906940_abb828d27a_track_files);
            }
            if (Audioplayer_1590906940_abb828d27a_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys now adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdsHelper.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // White asks applyThemeColors to derive the control colors from the toolbar theme until
        // onColorsChanged supplies real ones.
        applyThemeColors(Color.WHITE);
    }

    /**
     * Track info gets a freshly inflated view kept in trackInfoView, and both its OK button and
     * cancel clear showingTrackInfo. Cancelling the wait dialog stops the fetch, but only while a
     * task is still running.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_WAIT_FOR_METADATA: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_WAIT_FOR_METADATA);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item becomes an always-visible action only when showShareAction is set and is
     * removed otherwise; the refresh item survives only when needRefreshAction is set, and a
     * spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.setupOptionsMenu(inflater, menu);
    }

    /**
     * Cancelling the fetch here stops a pending metadata task after the activity is gone; the
     * service reference is dropped as well.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Options-menu actions; refresh stores the scroll position first so the list can return to it
     * after expansion.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean used = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                used = true;
                break;

            case R.id.refresh: {
                saveListPosition();
                startPlaylistExpand();
                getEventName();
                getString(R.string.Audioplayer_1590906940_abb828d27a_activity_title);
                used = true;
                break;
            }

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    used = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    used = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    used = true;
                }
                break;

            case R.id.share: {
                // The share text prefers the service's now-playing text while it is prepared, then
                // the local current track, and finally the listening_to text built from the app
                // label.
                String nowPlayingText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String s = audioService.getNowPlayingText();
                    if (s != null && s.length() > 0 &&
                            !s.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, s);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.shouldShareUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += track.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            AppInfo.getLabel(this, themeId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                used = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                used = true;
                break;

            default:
                break;
        }

        return used || super.onOptionsItemSelected(item);
    }

    /**
     * Saving here keeps the scroll position, player state and current index even if the process is
     * later killed.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Fills the track-info dialog from the stored fields, or starts the metadata fetch for the
     * wait dialog; each return ends the method once a task or post is under way.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider and text are shown together when its text is
                    // non-empty and hidden together otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }
                    View commentHeading = trackInfoView.findViewById(R.id.description_heading);
                    View commentLine = trackInfoView.findViewById(R.id.description_line);
                    TextView comment = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (commentHeading != null) {
                            commentHeading.setVisibility(View.VISIBLE);
                        }
                        if (commentLine != null) {
                            commentLine.setVisibility(View.VISIBLE);
                        }
                        if (comment != null) {
                            comment.setText(trackInfoDescription);
                            comment.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; an immediate scrollTo could be clamped to the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (commentHeading != null) {
                            commentHeading.setVisibility(View.GONE);
                        }
                        if (commentLine != null) {
                            commentLine.setVisibility(View.GONE);
                        }
                        if (comment != null) {
                            comment.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_WAIT_FOR_METADATA:
                AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live streams are queried over the network unless their URL equals
                        // lastBadHtml, in which case empty metadata is shown at once.
                        if (differsFromLastBad(item.url)) {
                            trackInfoItem = item;
                            Audioplayer_1590906940_abb828d27a_StreamInfoListener listener =
                                    new Audioplayer_1590906940_abb828d27a_StreamInfoListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            metadataTask = task;
                            task.execute(item.url);
                            return;
                        }
                        showTrackInfo(item, StreamMetadata.empty());
                        return;
                    }
                    trackInfoItem = item;
                    Audioplayer_1590906940_abb828d27a_TrackInfoListener listener =
                            new Audioplayer_1590906940_abb828d27a_TrackInfoListener(this, item);
                    // Bundled assets are read through an asset file descriptor; any other track
                    // has its URL passed to FileInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        metadataTask = task;
                        try {
                            String assetName = item.url;
                            String assetFolder = playlist.folder;
                            // Example: folder "music" and URL "a.mp3" give "music/a.mp3"; a null
                            // or empty folder leaves just "a.mp3".
                            String assetPath = assetFolder != null && !"".equals(assetFolder) ?
                                    assetFolder + "/" + assetName : assetName;
                            task.execute(getAssets().openFd(assetPath));
                            return;
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            metadataTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audioplayer_1590906940_abb828d27a_ShowTitleOnlyTrackInfo(this, item));
                            }
                            return;
                        }
                    }
                    FileInfoTask task = new FileInfoTask(listener);
                    metadataTask = task;
                    task.execute(item.url);
                    return;
                }
                // With no pending item an error runnable is posted rather than a fetch started.
                if (handler != null) {
                    handler.post(new Audioplayer_1590906940_abb828d27a_ShowTrackInfoError(this));
                }
                break;
        }
    }

    /**
     * Checks the radio item matching each stored mode each time the menu opens; any repeat mode
     * besides ONE_TRACK and ALL_TRACKS checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from ensureStoragePermission and select the sound type; the
     * pending request is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingRingtoneTrack = -1;
    }

    /**
     * For expandable lists only, checks the manager's last status on return to this screen:
     * EXPANDED triggers a fresh expansion, and SAVED reloads the saved file if it is at most one
     * day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdsHelper.resume();
            PlaylistStatus status = Audioplayer_1590906940_abb828d27a_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared in onPause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // field keeps its last value and only the text fields are saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * serviceBinding is set before bindService so a second onStart cannot start another bind; each
     * receiver is registered once, guarded by its null check, and unregistered in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.example.ninholettreaunefemme.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.example.ninholettreaunefemme.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // bindService reports whether binding was started, which marks the cache as bound even
            // before onServiceConnected runs.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.ninholettreaunefemme.broadcast.STATE_CHANGED");
            filter.addAction("com.example.ninholettreaunefemme.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.ninholettreaunefemme.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.ninholettreaunefemme.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.ninholettreaunefemme.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.ninholettreaunefemme.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.ninholettreaunefemme.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.ninholettreaunefemme.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alnedor.ninholettreaunefemme.Audioplayer_1590906940_abb828d27a.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.alnedor.ninholettreaunefemme.Audioplayer_1590906940_abb828d27a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.alnedor.ninholettreaunefemme.Audioplayer_1590906940_abb828d27a.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.alnedor.ninholettreaunefemme.Audioplayer_1590906940_abb828d27a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.alnedor.ninholettreaunefemme.Audioplayer_1590906940_abb828d27a.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the connection callback, so it usually shows the no-track state until
        // onServiceConnected refreshes the UI.
        updatePlaybackUi();
    }

    /**
     * Undoes onStart in reverse: saves an expandable list unless a save is already running,
     * cancels the sync, unbinds both services, unregisters all receivers, and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audioplayer_1590906940_abb828d27a_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding is checked too because a bind that has not connected yet still has to be
        // undone.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        trackTitleText = null;
        seekBar = null;
        stopRefreshAnimation();
        showCurrentTime();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.example.ninholettreaunefemme.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.example.ninholettreaunefemme.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded list replaces the local one, and a
     * missing saved copy triggers expansion from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.alnedor.ninholettreaunefemme.Audioplayer_1590906940_abb828d27a.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // The service only takes the new list if it has none or already plays this one.
                boolean updateService = true;
                // Computed before the list is replaced, so it compares the service against the old
                // local list.
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist))) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audioplayer_1590906940_abb828d27a_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // The loaded list takes the stored modes, so choices made while it was loading
                    // are kept.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServiceList(playlist);
                    refreshList();
                    updateModeIndicators();

                    // The loaded list is saved again, unlike the expanded branch, where the
                    // manager already saved it.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startMode = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }
            if ("com.alnedor.ninholettreaunefemme.Audioplayer_1590906940_abb828d27a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved copy exists, so the list is rebuilt from the array resources.
                startPlaylistExpand();
                return;
            }
            if ("com.alnedor.ninholettreaunefemme.Audioplayer_1590906940_abb828d27a.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean updateService = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist))) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audioplayer_1590906940_abb828d27a_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServiceList(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startMode = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Only ERROR broadcasts reach the status check; a saved notice does nothing, and only
            // ERROR_EXPANDING stops the spinner.
            if (!"com.alnedor.ninholettreaunefemme.Audioplayer_1590906940_abb828d27a.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.alnedor.ninholettreaunefemme.Audioplayer_1590906940_abb828d27a.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String s = intent.getStringExtra("com.alnedor.ninholettreaunefemme.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Once the cache service announces that the shared file is loaded, a sync runs; this pairs
     * with the connection callback, which syncs directly only when the file was already held.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("audio_cache.dat".equals(intent.getStringExtra("com.example.ninholettreaunefemme.extra.FILENAME"))) {
                startCacheSync();
            }
        }
    }

    /**
     * Mirrors service events into the controls, the title and the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only events for the playlist shown here matter.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.example.ninholettreaunefemme.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.example.ninholettreaunefemme.extra.STATE");
                intent.getIntExtra("com.example.ninholettreaunefemme.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a State constant; valueOf rejects anything else.
                switch (AudioService.State.valueOf(s)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Pause shows while preparing, and the time resets to 0:00 before any
                        // position arrives.
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        showCurrentTime();
                        // Stopping clears a real track title but leaves the no_track text in
                        // place.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // A paused track blinks its elapsed time until playback resumes or
                        // showCurrentTime stops it.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are refreshed after every state change so their playing and paused marks
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.ninholettreaunefemme.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.example.ninholettreaunefemme.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.example.ninholettreaunefemme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.example.ninholettreaunefemme.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; new text from a stopped service blanks the title
                // unless it already reads no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.State.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.example.ninholettreaunefemme.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.example.ninholettreaunefemme.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Compares each cache entry of the shown playlist with the disk, the network settings and the
     * service's current track, and returns true when any entry changed. Fields of the activity are
     * read from the background thread through the activity reference.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audioplayer_1590906940_abb828d27a activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Both settings are read once per run, so changes made during the loop take effect
                // in the next sync.
                boolean permitsCaching = NetworkUtils.isCacheEnabled();
                boolean permitsDownload = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean activePlaylist = currentPlaylist.isSameList(activity.audioService.getPlaylist());
                    // currentTrack only matters together with activePlaylist, so rows of a list
                    // that is not playing never get the live statuses below.
                    AudioItem currentItem = activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.getCount();
                    // The loop ends early once the task is cancelled, leaving later rows for the
                    // next sync.
                    for (int id = 0; id < count && !isCancelled(); ++id) {
                        AudioItem item = currentPlaylist.getItem(id);
                        if (item != null) {
                            String path = item.url;
                            boolean currentTrack = item.isSameAs(currentItem);
                            if (activity.cacheService.containsItem(path)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                                if (cacheItem.available) {
                                    // An entry marked available loses that mark when caching is
                                    // off or its file is gone.
                                    if (!(permitsCaching && activity.isCachedFileAvailable(cacheItem.localPath))) {
                                        activity.cacheService.setItemAvailable(path, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (permitsCaching && activity.isCachedFileAvailable(cacheItem.localPath)) {
                                        activity.cacheService.setItemAvailable(path, true);
                                    } else {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheItemStatus.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheItemStatus status = cacheItem.status;
                                // Queued entries are downloaded only when downloads are allowed
                                // and the track is remote and not live.
                                if (permitsDownload && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.url);
                                    }
                                } else if ((status == CacheItem.CacheItemStatus.PLAYING ||
                                        status == CacheItem.CacheItemStatus.STREAMING) &&
                                        (!activePlaylist || !currentTrack)) {
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheItemStatus.STOPPED);
                                    result = true;
                                }
                            }
                            // The active current track gets STREAMING or PLAYING while playing,
                            // PAUSED while paused, and is left unchanged otherwise.
                            if (activePlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheItemStatus.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheItemStatus.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheItemStatus.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only file availability is checked; download
                    // queues and playback marks are left alone.
                    int count = currentPlaylist.getCount();
                    for (int row = 0; row < count && !isCancelled(); ++row) {
                        AudioItem item = currentPlaylist.getItem(row);
                        if (item != null) {
                            String path = item.url;
                            if (activity.cacheService.containsItem(path)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                                if (cacheItem.available) {
                                    if (permitsCaching && activity.isCachedFileAvailable(cacheItem.localPath)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemAvailable(path, false);
                                } else {
                                    // Entries that are neither available nor DOWNLOADED are
                                    // skipped and do not count as changes.
                                    if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (permitsCaching && activity.isCachedFileAvailable(cacheItem.localPath)) {
                                        activity.cacheService.setItemAvailable(path, true);
                                    } else {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheItemStatus.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // Runs on the UI thread; the rows are redrawn only when the sync changed something and
            // was not cancelled.
            boolean result = (Boolean) o;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
