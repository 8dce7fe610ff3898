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
 * Serves as the click listener for its own transport buttons and as the item click and
 * context-menu listener for PlaylistAdapter. The adapter therefore calls back into onTrackClick
 * and onCreateTrackContextMenu with row positions.
 */
public class Audioplayer_1590906938_e14c0ec60b extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener
{
    /**
     * Each receiver is created and registered in onStart and unregistered and set back to null in
     * onStop, so a null field means that receiver is currently not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Obtained in onCreate; every receiver in this class goes through it, so only broadcasts sent
     * inside this process through LocalBroadcastManager reach them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo.getLabelId, and the share paths
     * use it to fetch the app label as the last-resort message text.
     */
    private int themeId = -1;
    /**
     * Together with pendingTrackIndex, carries a sound-setting request (request code plus track
     * position) across the settings screen and permission dialogs; -1 in either means nothing is
     * pending, and each exit path of that chain resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Starts as STREAM and is overwritten from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private Toast statusToast = null;
    /**
     * Both colors start equal; applyThemeColors recomputes them from the toolbar theme, and the
     * shuffle and repeat indicators switch between them to show on and off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int backgroundColor;
    /**
     * Mirrors the last text passed to setTrackTitle, even when the title view is missing; it is
     * saved across recreation and compared with the no_track string to decide whether the title
     * may be overwritten.
     */
    private String statusText;

    private Playlist playlist;
    /**
     * serviceBound is set when playerConnection connects; bindingInProgress is set before each
     * bindService call. Together they stop onStart from binding twice and tell onStop that an
     * unbind is needed.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * These flags gate both the context-menu entries and the matching handlers in
     * onContextItemSelected; all start false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareActionEnabled = false;
    private boolean titleVisible = false;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingTask pendingRequest;
    private AudioCacheService audioCacheService;
    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set from the return value of bindService in onStart, and set again when cacheConnection
     * connects; onStop unbinds only when it is true.
     */
    private boolean cacheBound;
    private AudioService audioService;
    /**
     * Created on the thread that builds the activity, which is the main thread, so runnables
     * posted to it touch views safely; task callbacks use it to get back onto the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Recorded in onCreate from the default display; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track position requested through the launching intent's AutoPlayTrack extra; -1 means none.
     * Whichever of playerConnection or refreshPlaylistView acts on it first resets it, so it is
     * used at most once.
     */
    private int autoPlayTrack = -1;

    /** The TrackInfo dialog view */
    private View trackInfoView;
    /** The scroll position of the track info view */
    @SuppressWarnings("WeakerAccess")
    int trackInfoScrollY;
    /** The title of the track to display in the track info dialog */
    @SuppressWarnings("WeakerAccess")
    String trackInfoTitle;
    /** The album for the track info dialog */
    @SuppressWarnings("WeakerAccess")
    String trackInfoAlbum;
    /** The artist for the track info dialog */
    @SuppressWarnings("WeakerAccess")
    String trackInfoArtist;
    /** The year for the track info dialog */
    @SuppressWarnings("WeakerAccess")
    String trackInfoYear;
    /** The shoutcast info to display in the track info dialog */
    @SuppressWarnings("WeakerAccess")
    String trackInfoShoutcast;
    /** The text description to display in the track info dialog */
    @SuppressWarnings("WeakerAccess")
    String trackInfoDescription;
    /** The audio item we are retrieving metadata for */
    AudioItem trackInfoItem;
    /** The task for getting track info */
    MetadataTask trackInfoTask;
    /** Url compared against a stream's url before fetching its metadata */
    volatile String lastBadHtml;

    /** True if the playlist can be expanded */
    private boolean playlistExpandable;
    /** True if auto play has been requested but has not yet started */
    private boolean autoPlayPending;
    /** True if we are changing configuration and will retain an instance of this activity */
    private boolean retainingInstance;
    /** The playlist view recycler view */
    protected RecyclerView recyclerView;
    /**
     * Set in onCreate; saveListPosition stores its first completely visible position and
     * restoreListPosition scrolls back to it.
     */
    @SuppressWarnings("WeakerAccess")
    protected LinearLayoutManager layoutManager;
    /** Control icon reflecting refresh status of expandable Playlist */
    private MenuItem refreshItem;
    /** True if we should start the refresh animation of refreshItem when it is ready */
    private boolean startProgressWhenReady;
    /** The need for a REFRESH option in the options menu */
    private boolean needRefreshAction;
    /** Flag true if the TrackInfo dialog is being shown */
    @SuppressWarnings("WeakerAccess")
    boolean showingTrackInfo;

    /**
     * Collapses the refresh action view and also clears the deferred-start flag, so a later
     * onCreateOptionsMenu will not restart the indicator after the expansion has finished or
     * failed.
     */
    private void stopRefreshIndicator()
    {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    /**
     * The refresh menu item exists only after onCreateOptionsMenu has run. Until then the request
     * is remembered in startProgressWhenReady, and onCreateOptionsMenu calls this method again
     * once refreshItem is set. The flag is also saved across recreation.
     */
    private void startRefreshIndicator()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Brings the seek bar, time labels, title and play/pause buttons into line with the bound
     * service. When the service is missing or playing another list, everything is reset to the
     * idle state and the rows are redrawn. Otherwise the duration, position and title are read
     * from the service, a user-seek listener is attached, and the once-a-second progress updates
     * start if it is playing.
     */
    private void updatePlayerViews()
    {
        // Looked up again on each call because onStop sets seekBar to null; without the view there
        // is nothing to update.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        // Another list playing in the same service must not show up here, so the controls fall
        // back to no track, 0:00 and a disabled bar.
        if (audioService == null || !isServiceUsingPlaylist())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopCurrentTimeBlink();
            // recyclerView is assigned in onCreate before any path reaches here; the adapter may
            // still be absent before the first refreshPlaylistView.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            return;
        }

        seekBar.setEnabled(true);
        // Duration and position are only queried once the service reports it is prepared; before
        // that the bar just sits at 0.
        if (audioService.isPrepared())
        {
            seekBar.setMax(audioService.getDuration());
            // The service's now-playing text is used only when no title is shown yet: the view is
            // not cached, no status was set, or the placeholder is showing. A title that arrived
            // by broadcast is therefore kept.
            if (trackTitleView == null || statusText == null
                    || statusText.equals(getString(R.string.no_track)))
            {
                String trackTitle = audioService.getNowPlayingText();
                setTrackTitle(trackTitle);
            }
            // -1 is the service's value for an unknown position and is shown as progress 0 and
            // 0:00; any other value drives both the bar and the formatted label.
            int currentPos = audioService.getCurrentPosition();
            if (currentPos != -1)
            {
                seekBar.setProgress(currentPos);
                setCurrentTimeText(TimeFormat.format(currentPos));
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int totalTime = audioService.getDuration();
            if (totalTime != -1)
                setTotalTimeText(TimeFormat.format(totalTime));
            else
                setTotalTimeText("0:00");
            // Starts the progressUpdater chain only while playing; the runnable reposts itself
            // each second and stops on its own once playback stops.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
        else
            seekBar.setProgress(0);

        // The listener is replaced on each refresh. Only user drags act on it: the seek goes to
        // the service only while it plays this list, but the time label follows the thumb in
        // either case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser && audioService != null)
                {
                    if (isServiceUsingPlaylist())
                        audioService.seekTo(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        });

        // updatePlayPauseButtons also ANDs the playing flag with isServiceUsingPlaylist, so the
        // pause button shows only for playback of this list.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Bridges the bound AudioService into the activity. It stores the service, refreshes the
     * controls, reconciles the service's playlist with the local one, and then carries out any
     * pending auto play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is expected to be a ServiceBinder whose serviceRef wraps the service;
            // get() can yield null, which is why each use below is null-checked.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlayerViews();

            // Reconnecting while this list is paused restarts the blinking of the current-time
            // label that marks a paused track.
            if (audioService != null && isServiceUsingPlaylist() &&
                    audioService.getState() == AudioService.State.Paused &&
                    blinkHelper != null)
                blinkHelper.start();

            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                // An empty or absent service list is replaced by ours. startMode 0 and a hidden
                // notification are set the same way on every path in this class that hands a list
                // to the service.
                if (serviceList == null || serviceList.getCount() == 0)
                {
                    // The service doesn't have a list or it's empty, so just set ours in the service
                    audioService.setPlaylist(playlist);
                    audioService.startMode = 0;
                    audioService.setShowNotification(false);
                }
                else
                {
                    // When the service already holds the same list, the activity adopts the
                    // service's instance so both share one current index and player state; the
                    // adapter is repointed to it. A different non-empty list is left alone so that
                    // other playback continues.
                    if (playlist.isSameList(serviceList))
                    {
                        playlist = serviceList;
                        audioService.startMode = 0;
                        audioService.setShowNotification(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                }
                // An explicit track from the intent wins over the pending flag, which plays the
                // first track; both are cleared so the auto play fires only once.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators follow the saved preferences through getShuffleMode and
            // getRepeatMode, not the service's own modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Bridges the bound AudioCacheService. It points the service at the current cache metadata
     * file, merges the legacy file into it, and starts a cache sync now when that file is already
     * held.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // a cache file not held yet is loaded first: its LOADED broadcast starts the sync
            boolean cacheHeld = AudioCacheService.getCacheMap(CACHE_METADATA_FILENAME) != null;
            // The service is switched to the current metadata file before the legacy file's merge
            // is requested, so the merge lands in the current file.
            audioCacheService.setCurrentFilenameAndSave(CACHE_METADATA_FILENAME);
            audioCacheService.requestMergeAndDelete(LEGACY_CACHE_METADATA_FILENAME);
            // Already held: sync right away instead of waiting for AudioCacheServiceReceiver to
            // hear the LOADED broadcast.
            if (cacheHeld)
                startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The cache-side pending request is dropped along with the binding.
            pendingRequest = null;
        }
    };

    /**
     * Called from cacheConnection and from AudioCacheServiceReceiver. An AsyncTask instance can
     * execute only once, so a fresh task is created each time after cancelling the old one. The
     * activity reference must be set before execute because doInBackground reads its fields.
     */
    private void startCacheSync()
    {
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Each run flips the current-time label between visible and invisible and then inverts
     * titleVisible, so successive runs alternate. It is started when playback of this list pauses
     * and stopped through stopCurrentTimeBlink.
     */
    private Blinker blinkHelper = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Keeps the seek bar and time label moving during playback. It reposts itself through the seek
     * bar every 1000 ms while the service is playing, and the chain ends when playback stops, when
     * the service is gone, or when onStop has set seekBar to null.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null || seekBar == null)
                return;
            int currentPos = audioService.getCurrentPosition();
            if (currentPos != -1)
            {
                seekBar.setProgress(currentPos);
                setCurrentTimeText(TimeFormat.format(currentPos));
            }
            else
            {
                // With the -1 position the progress is set to -1, which SeekBar clamps to its
                // minimum, and the label shows 0:00.
                seekBar.setProgress(currentPos);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying())
            {
                // Check again in 1 second
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private static boolean ready = true;
    /**
     * One checker shared by all instances; isAdsDisabled queries it with the key none.
     */
    private static AndromoActivity.AdsDisabledChecker adsDisabledChecker = new AndromoActivity.AdsDisabledChecker();


    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE under a fixed file name. This is separate from
     * getPreferences, the activity's own file that holds the list position and player state.
     */
    private SharedPreferences getActivityPreferences()
    {
        return getSharedPreferences("com.example.ninholettreaunefemme.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The central guard used throughout: true only when the service is bound, a local list exists,
     * and Playlist.isSameList accepts the service's list as ours.
     */
    private boolean isServiceUsingPlaylist() {return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());}

    /**
     * A missing entry defaults to SEQUENTIAL. valueOf throws IllegalArgumentException if the
     * stored string is not a constant name. Null is returned only when no preferences object is
     * available.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences prefs = getActivityPreferences();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(
                        prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences prefs = getActivityPreferences();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(
                        prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * The saved preference wins whenever preferences exist. The local playlist, then the service,
     * then SEQUENTIAL are consulted only when the saved mode comes back null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Same precedence as getShuffleMode: saved preference first, then the local list, the service,
     * and finally OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Reads the row index stored by saveListPosition (0 when never saved) and scrolls there;
     * nothing happens before the layout manager exists.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null)
            layoutManager.scrollToPosition(listIndex);
    }

    /**
     * Stores the first fully visible row. The layout manager returns -1 when no row is fully
     * visible, for example in an empty list, and that is saved as 0. With a playlist it also
     * records the player state name and current track index.
     */
    private void saveListPosition()
    {
        if (layoutManager == null)
            return;
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1)
            listIndex = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor == null)
            return;
        prefsEditor.putInt("listIndex", listIndex);
        if (playlist != null)
        {
            prefsEditor.putString("playerState", playlist.playerState.name());
            prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        // commit writes synchronously, so the values are on disk before onPause returns; its
        // success result is not checked.
        prefsEditor.commit();
    }

    /**
     * Before API 23 (M) the write-settings right comes with installation, so the check is only
     * made from M on, through Settings.System.canWrite.
     */
    @SuppressWarnings("deprecation")
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * First step of the sound-setting chain when settings cannot be written. It records the
     * request, asks for confirmation and on OK opens the system screen for this package. The
     * outcome arrives in onActivityResult under REQ_CODE_WRITE_SETTINGS, which continues with
     * requestStoragePermission. A negative answer or a cancel clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog
            (getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, REQ_CODE_WRITE_SETTINGS);
                            break;
                        // The dialog built by showConfirmDialog has only positive and negative
                        // buttons; every non-positive answer clears the pending request.
                        case DialogInterface.BUTTON_NEUTRAL:
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * The same listener is attached to OK and Cancel, so callers tell the two apart by the which
     * argument, positive versus negative.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Second step of the sound-setting chain, gated on WRITE_EXTERNAL_STORAGE. If the permission
     * is missing, it either shows a rationale first or asks the system at once. In both cases the
     * answer comes back through onRequestPermissionsResult under the same request code. When the
     * permission is already held, the sound is set immediately.
     */
    private void requestStoragePermission(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Confirming the rationale requests the permission under pendingRequestCode, so
                // the result reaches the matching case in onRequestPermissionsResult.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audioplayer_1590906938_e14c0ec60b.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEUTRAL:
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
        else
        {
            // Permission has already been granted
            switch (requestCode)
            {
                // Request codes map to RingtoneManager types: 1 to TYPE_RINGTONE, 2 to
                // TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any other code sets nothing.
                case REQ_CODE_SET_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQ_CODE_SET_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQ_CODE_SET_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // No permission callback follows on this path, so the pending pair is cleared here.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The SAVE intent carries only the file name; the list itself is handed over through the
     * manager's static setLoadedPlaylist before the service is started. The PLAYLIST_SAVED
     * broadcast that follows is ignored by PlaylistManagerReceiver.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.example.ninholettreaunefemme.Audioplayer_1590906938_e14c0ec60b.PlaylistManager.action.SAVE",
            null, this, Audioplayer_1590906938_e14c0ec60b_PlaylistManager.class);
        saveIntent.putExtra("com.example.ninholettreaunefemme.PlaylistManager.extra.FILENAME", PLAYLIST_METADATA_FILENAME);
        Audioplayer_1590906938_e14c0ec60b_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Forcing the label visible matters because the blinker may stop during an invisible phase;
     * without this the time could stay hidden.
     */
    private void stopCurrentTimeBlink()
    {
        if (blinkHelper == null || currentTimeView == null)
            return;
        blinkHelper.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the share text for one item. A title gets the non-empty parts of album, artist and
     * year appended in that order inside parentheses, plus the URL when shouldShareUrl says so.
     * Example: title Song, no album, artist A, year 1999 gives Song (A, 1999). Without a title,
     * the URL alone is used. The text is then inserted into the listening_to string, so even a
     * null item yields that string with an empty argument.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                if (album != null && album.length() > 0)
                    hasAlbum = true;
                if (artist != null && artist.length() > 0)
                    hasArtist = true;
                if (year != null && year.length() > 0)
                    hasYear = true;
                // The parentheses are added only when at least one of album, artist or year is
                // present; a title with none of them stays bare.
                if (hasAlbum || hasArtist || hasYear)
                {
                    String firstParts = " (";
                    if (hasAlbum)
                    {
                        firstParts += album;
                        if (hasArtist)
                            firstParts += ", " + artist;
                        if (hasYear)
                            firstParts += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        firstParts += artist;
                        if (hasYear)
                            firstParts += ", " + year;
                    }
                    else if (hasYear)
                        firstParts += year;
                    title += firstParts + ")";
                }
                // The URL is separated by one space from whatever precedes it.
                if (item.shouldShareUrl())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.url;
                }
                text = title;
            }
            else
            {
                String audioUrl = item.url;
                if (audioUrl != null && audioUrl.length() > 0)
                    text = item.url;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the playlist manager to read the saved JSON list, passing the age limit as the
     * MAX_AGE_MILLISECS extra. The reply is PLAYLIST_LOADED, handled by adopting the list, or
     * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long ageMilliseconds)
    {
        Intent loadIntent = new Intent("com.example.ninholettreaunefemme.Audioplayer_1590906938_e14c0ec60b.PlaylistManager.action.LOAD",
            null, this, Audioplayer_1590906938_e14c0ec60b_PlaylistManager.class);
        loadIntent.putExtra("com.example.ninholettreaunefemme.PlaylistManager.extra.FILENAME", PLAYLIST_METADATA_FILENAME);
        loadIntent.putExtra("com.example.ninholettreaunefemme.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMilliseconds);
        startService(loadIntent);
    }

    /**
     * Fills the track-info fields and opens the info dialog. Task callbacks may call it from a
     * background thread, so the work is posted to the UI handler. The task and item are cleared
     * first, so a late cancel of the progress dialog finds no task and does nothing. Artist, album
     * and year are reset to empty here; onPrepareDialog later hides sections whose text is empty.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata data)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                String shoutcast = "";
                // Statistics are built only for real results: null or the StreamMetadata.empty()
                // instance, compared by identity, leaves that section empty. A status of 0 picks
                // the offline string and anything else picks online.
                if (data != null && data != StreamMetadata.empty())
                {
                    String separator = System.getProperty("line.separator");
                    // A non-empty song title is added under the item title after two line
                    // separators.
                    trackInfoTitle = (data.getSongTitle().length() > 0)
                            ? item.title + separator + separator + data.getSongTitle()
                            : item.title;
                    shoutcast = getString((data.status != 0)
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + separator
                            + getString(R.string.metadata_current_listeners,
                            data.currentListeners, data.uniqueListeners)
                            + separator
                            + getString(R.string.metadata_peak_listeners, data.peakListeners)
                            + separator
                            + getString(R.string.metadata_max_listeners, data.maxListeners)
                            + separator
                            + getString(R.string.metadata_bitrate, data.bitrate);
                }
                else
                    trackInfoTitle = item.title;
                trackInfoShoutcast = shoutcast;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_ID_TRACK_INFO);
                differsFromLastBad(item.url);
            }
        });
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        int resID;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resID = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resID = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resID);
    }

    /**
     * SHUFFLE keeps the current drawable and applies the active tint. SEQUENTIAL, and any other
     * mode, restores the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator == null)
            return;
        switch (shuffleMode)
        {
            case SHUFFLE:
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
            default:
                indicator.setImageDrawable
                        (getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies the shuffle mode to the local list and to the service's list, shuffling each when
     * switching to SHUFFLE. The mode is then shown, persisted under PLAYLIST_MODE, and announced
     * by toast unless the message is null or empty. The service list is reshuffled only when its
     * order differs from the local one or there is no local list. When both fields hold the same
     * instance, the list is therefore not shuffled twice.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist serviceList = null;
        if (audioService != null)
            serviceList = audioService.getPlaylist();
        if (serviceList != null)
        {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                && (playlist == null || !serviceList.hasSameOrder(playlist)))
                serviceList.shuffle();
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Sets the repeat mode on the service through its setter and directly on the local list,
     * updates the indicator, and persists the mode under REPEAT_MODE. A null or empty message
     * skips the toast, which the options-menu paths rely on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * ALL_TRACKS and OFF both use the plain repeat icon, and ONE_TRACK uses the repeat-one icon.
     * The two repeat states end with the active tint, and OFF ends with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator == null)
            return;
        switch (repeatMode)
        {
            case ALL_TRACKS:
                indicator.setImageDrawable
                        (getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                indicator.setImageDrawable
                        (getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
            default:
                indicator.setImageDrawable
                        (getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the flag is set and the
     * service is playing this list, so playback of another list shows play here. Both button views
     * are looked up lazily and kept.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean adjustedPlaying = playing && isServiceUsingPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(adjustedPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(adjustedPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs on CacheSyncTask's background thread. It is false for a null or empty path or when the
     * cache service is not bound; otherwise the path is mapped through getLocalPath and checked on
     * disk.
     */
    private boolean cachedFileExists(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getLocalPath(path)).exists();
    }

    /**
     * Lower-cases the fixed word and appends _event, giving audio_event.
     */
    private static String getAudioEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * False for a null URL or for the URL whose stream metadata last failed, which is stored in
     * lastBadHtml. That lets the info dialog skip fetching again for a stream that already failed.
     */
    private boolean differsFromLastBad(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Requests a rebuild of the list from the track resource arrays. An empty AUTOMATIC playlist
     * carrying the current id, modes and activity class is handed over through the static setter,
     * and the intent adds the resource ids and asks for a save after expanding. The refresh
     * indicator runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives. The application
     * context keeps the intent independent of this activity instance.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.example.ninholettreaunefemme.Audioplayer_1590906938_e14c0ec60b.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audioplayer_1590906938_e14c0ec60b_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = PLAYLIST_ID;
        builder.mode = Playlist.Mode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audioplayer_1590906938_e14c0ec60b_PlaylistManager.setLoadedPlaylist(builder.build());
        expandIntent.putExtra("com.example.ninholettreaunefemme.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audioplayer_1590906938_e14c0ec60b_track_files);
        expandIntent.putExtra("com.example.ninholettreaunefemme.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1590906938_e14c0ec60b_track_titles);
        expandIntent.putExtra("com.example.ninholettreaunefemme.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1590906938_e14c0ec60b_track_descriptions);
        expandIntent.putExtra("com.example.ninholettreaunefemme.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1590906938_e14c0ec60b_track_types);
        expandIntent.putExtra("com.example.ninholettreaunefemme.PlaylistManager.extra.FILENAME", PLAYLIST_METADATA_FILENAME);
        expandIntent.putExtra("com.example.ninholettreaunefemme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshIndicator();
    }

    /**
     * One Toast is created lazily and reused, so rapid messages replace each other instead of
     * queuing. Null or empty text is ignored.
     */
    private void showToast(String msg)
    {
        if (msg == null || msg.length() == 0)
            return;
        if (statusToast == null)
        {
            statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (statusToast != null)
        {
            statusToast.setText(msg);
            statusToast.show();
        }
    }

    /**
     * The view is looked up lazily and cached; missing views are skipped without error.
     * setTotalTimeText and setTrackTitle follow the same pattern.
     */
    private void setCurrentTimeText(String timeString)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    private void setTotalTimeText(String trackInfo)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(trackInfo);
    }

    /**
     * statusText is recorded even when the view is missing, so the text survives into
     * onSaveInstanceState.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    /**
     * Shows the current playlist by creating the adapter once and afterwards swapping the list
     * into it, then restores the saved scroll position. A pending auto play runs only when the
     * service is stopped, or paused on a different list; playback already in progress is never
     * interrupted. Example: autoPlayTrack 3 with the service paused on this same list plays
     * nothing, yet autoPlayTrack still becomes -1 and autoPlayPending false.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_audioplayer_1590906938_e14c0ec60b));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean differentList = !playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && differentList))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean differentList = !playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && differentList))
                    playTrack(0);
            }
            else
                return;
            // Reached only after one of the two auto-play branches has been evaluated; with
            // nothing pending the method has already returned.
            autoPlayPending = false;
        }
    }

    /**
     * Makes the given row current in the local list, hands the list to the service and sends the
     * play action with the track index. The index is stored even when the early return fires
     * because the adapter has no item there or the service is not bound.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item == null || audioService == null)
            return;
        audioService.setPlaylist(playlist);
        audioService.startMode = 0;
        audioService.setShowNotification(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.example.ninholettreaunefemme.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        // Clearing the cached title view makes the trackTitleView == null test in
        // updatePlayerViews pass, so the next refresh pulls the new title from the service.
        trackTitleView = null;
        if (!serviceBound)
        {
            bindingInProgress = true;
            // Binds with the same play intent when not yet bound; updatePlayerViews runs later in
            // playerConnection.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else
            updatePlayerViews();
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Devices whose phone type is PHONE_TYPE_NONE report false. A missing TelephonyManager counts
     * as having telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null ||
                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Final step of the sound-setting chain, with its checks in order: storage mounted, playlist
     * present, valid index, not a live stream, and telephony for ringtones. Each failure shows a
     * long toast naming the reason. On success SetRingtoneService receives the item, the playlist
     * folder and the RingtoneManager type, and reports back through the broadcasts
     * SetRingtoneReceiver listens for.
     */
    private void setAsSound(int trackIndex, int soundType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(trackIndex)
                        ? playlist.getItem(trackIndex)
                        : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.example.ninholettreaunefemme.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.example.ninholettreaunefemme.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.example.ninholettreaunefemme.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives a freshly loaded or expanded list to the service while keeping its place. If the
     * service's list does not match the current local list, the new list is applied only when it
     * is the same list. In that case the current track is carried over: the service's index is
     * used if its item still equals the service's current item; otherwise the current item is
     * searched in the new list, first as an item and then by URL. The player state is always
     * copied over before the service receives the list.
     */
    private void updateServiceList(Playlist newList)
    {
        if (audioService == null || newList == null)
            return;
        // If the service is playing from this list, keep its current track in the updated list
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null)
        {
            Playlist.checkState();
            if (!serviceList.matches(playlist))
            {
                if (!serviceList.isSameList(newList))
                    return;
                int index = serviceList.getCurrentIndex();
                // An index that no longer points at the item actually playing is not trusted,
                // because the list may have changed order or content.
                if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null)
                    {
                        index = newList.indexOfItem(item);
                        if (index == -1)
                            index = newList.indexOfUrl(item.url);
                    }
                    else
                        index = -1;
                }
                // A -1 from both searches fails isValidIndex, so the new list's own current index
                // is kept.
                if (newList.isValidIndex(index))
                    newList.setCurrentIndex(index);
            }
            newList.playerState = audioService.getState();
        }
        audioService.setPlaylist(newList);
        audioService.startMode = 0;
    }

    /**
     * Computes the control colors and tints the transport views. White means no explicit theme
     * color: the active color becomes the contrast color of the toolbar theme when that attribute
     * resolves, and otherwise keeps its current value. The inactive color is derived from the
     * toolbar theme color and the active color, and the shuffle and repeat indicators start with
     * it.
     */
    private void applyThemeColors(final int themeColor)
    {
        if (themeColor == Color.WHITE)
        {
            int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                activeColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolbarTheme));
        }
        else
            activeColor = themeColor;
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            inactiveColor = ThemeUtils.getInactiveColor(
                ThemeUtils.getThemeColor(this, toolbarTheme), activeColor);

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null)
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null)
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);
        ImageView imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * A white activity color leaves the control-bar background unchanged; any other color is
     * stored and applied to the inflated music_controls layout.
     */
    @Override
    protected final void onColorsChanged(int activityColor, int themeColor)
    {
        if (activityColor != Color.WHITE)
        {
            backgroundColor = activityColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(backgroundColor);
        }
        applyThemeColors(themeColor);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audioplayer_1590906938_e14c0ec60b_activity_title);
    }

    @Override
    protected final boolean isAdsDisabled()
    {
        return adsDisabledChecker.isDisabled(this, "none");
    }

    /**
     * 50 is the request code for the write-settings screen. Codes 1 to 3 serve both as runtime
     * permission request codes and, in requestStoragePermission and onRequestPermissionsResult, as
     * the selector of the sound type. They have to stay distinct for each to be routed correctly.
     */
    private static final int REQ_CODE_WRITE_SETTINGS = 50;

    private static final int REQ_CODE_SET_RINGTONE = 1;
    private static final int REQ_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int REQ_CODE_SET_ALARM_SOUND = 3;

    /**
     * Managed dialog ids shared by showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

    /** The filename for saving the playlist */
    private static final String PLAYLIST_METADATA_FILENAME = "Audioplayer_1590906938_e14c0ec60b_playlist.json";
    /** The filename for saving cache metadata */
    private static final String CACHE_METADATA_FILENAME = "audio_cache.dat";
    /** The cache metadata filename merged into the current one */
    private static final String LEGACY_CACHE_METADATA_FILENAME = "Audioplayer_1590906938_e14c0ec60b_cache.dat";
    /** The id for loading the playlist */
    private static final String PLAYLIST_ID = "Audioplayer_1590906938_e14c0ec60b/playlist_0";

    @Override
    protected final String getActivityKey()
    {
        return "Audio";
    }

    @Override
    public final String[] getActivityClassNames()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Loads ads into contentAdLayout after the base class set up its ad layout.
     */
    @Override
    public final void initAdLayout()
    {
        super.initAdLayout();

        AdsHelper.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    }

    /**
     * Inflates the control bar, wires the buttons and the list, and restores the track-info and
     * menu state saved in onSaveInstanceState. It then chooses the playlist source. An expandable
     * list is loaded through the manager service. A fixed list is built at once from resources. If
     * a load is already in progress, nothing is started and the outcome is left to the broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1590906938_e14c0ec60b_activity_title);

        // The ViewStub is replaced by music_controls. NO_ID leaves the inflated root with the id
        // from its own layout, which onColorsChanged later looks up under music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);// Load the layout
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();// inflate the layout to make it visible
            if (v == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never resize the RecyclerView itself, which lets it skip full relayouts on
        // adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        {
            if (themeId == -1)
                themeId = AppInfo.getLabelId(this);

            // True if the track info dialog is shown or its info is being retrieved
            boolean showingInfo = false;
            // Restores the track-info text, the pending info request and the refresh flags. A
            // saved trackInfoItem means a metadata fetch was under way, which also counts as
            // showing info.
            if (savedInstanceState != null)
            {
                showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
                showingInfo = showingTrackInfo;
                lastBadHtml =
                    savedInstanceState.getString("LastBad7Html");
                trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
                if (trackInfoItem != null)
                    showingInfo = true;
                trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
                trackInfoAlbum =
                        savedInstanceState.getString("TrackInfoAlbum");
                trackInfoArtist =
                        savedInstanceState.getString("TrackInfoArtist");
                trackInfoYear =
                        savedInstanceState.getString("TrackInfoYear");
                trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
                trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
                trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
                statusText =
                    savedInstanceState.getString("StatusText");
                // The restored title is pushed into the view at once; it may be replaced when the
                // service connects.
                if (statusText != null)
                    setTrackTitle(statusText);
                startProgressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
                needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
                playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            }

            Intent intent = getIntent();
            if (intent != null)
            {
                // The launching intent may name a track to start; -1 means none.
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
                intent.getBooleanExtra("fromNotification", false);
            }

            autoPlayPending = false;
            // With no load in progress, an expandable list is loaded from its saved file and gets
            // a refresh action. Otherwise the list is built from the four resource arrays with the
            // saved modes and shown immediately.
            if (!Audioplayer_1590906938_e14c0ec60b_PlaylistManager.isLoading(this))
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1590906938_e14c0ec60b_track_types, R.array.Audioplayer_1590906938_e14c0ec60b_track_files);
                if (playlistExpandable)
                {
                    needRefreshAction = true;
                    // Load without an age limit while track info is shown or being retrieved
                    loadPlaylist((!showingTrackInfo && !showingInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
                }
                else
                {
                    // The PLAYLIST_ID, AUTOMATIC mode and activity class set here match what
                    // expandPlaylist gives its empty list.
                    Playlist.Builder builder = new Playlist.Builder(this);
                    builder.id = PLAYLIST_ID;
                    Playlist.Builder resourceBuilder = builder
                        .fromResources(this, R.array.Audioplayer_1590906938_e14c0ec60b_track_files,
                            R.array.Audioplayer_1590906938_e14c0ec60b_track_titles,
                            R.array.Audioplayer_1590906938_e14c0ec60b_track_descriptions,
                            R.array.Audioplayer_1590906938_e14c0ec60b_track_types);
                    resourceBuilder.mode = Playlist.Mode.AUTOMATIC;
                    resourceBuilder.shuffleMode = getShuffleMode();
                    resourceBuilder.repeatMode = getRepeatMode();
                    resourceBuilder.activityClassName = getClass().getName();
                    playlist = resourceBuilder.build();
                    refreshPlaylistView();
                }
            }
            else
            {
                // A load already running means the activity was recreated mid-load. On a first
                // creation the expandable flag is computed here; otherwise the restored values
                // stand. An ongoing expansion gets its indicator back.
                if (savedInstanceState == null)
                {
                    playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1590906938_e14c0ec60b_track_types, R.array.Audioplayer_1590906938_e14c0ec60b_track_files);
                    needRefreshAction = playlistExpandable;
                }
                if (Audioplayer_1590906938_e14c0ec60b_PlaylistManager.isExpanding(this))
                {
                    startRefreshIndicator();
                }
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdsHelper.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // White asks applyThemeColors to derive the colors from the toolbar theme for the first
        // tint.
        applyThemeColors(Color.WHITE);

    } // end onCreate

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Only expandable lists react. If the manager last finished an expansion, the list is expanded
     * again and the method returns. If it last saved, the saved list is reloaded with a one-day
     * age limit. Other statuses change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdsHelper.resume();
            PlaylistStatus status = Audioplayer_1590906938_e14c0ec60b_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    /**
     * Share is shown as a toolbar action only when shareActionEnabled is set and is removed
     * otherwise. Refresh stays only when needRefreshAction is set, and an indicator start deferred
     * by startRefreshIndicator runs now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshIndicator();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.setupOptionsMenu(inflater, menu);
    }

    /**
     * Runs before each showing of the menu. It checks the submenu entries matching the saved
     * shuffle and repeat modes; any mode other than SEQUENTIAL checks shuffle on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null)
        {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null)
            {
                subMenuItem = subMenu.findItem(
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }
        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null)
        {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
                int id;
                switch (playlistRepeatMode)
                {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The list position is saved on every pause, so returning to the screen restores the scroll.
     * retainingInstance is reset because it is set only during a configuration change.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Called during a configuration change before the activity is destroyed, which is what
     * retainingInstance records.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes out the track-info state restored in onCreate. The scroll offset is read from the
     * live dialog only while it is shown; otherwise the key is absent and onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Cancels any running metadata fetch so its callback no longer touches this instance, and
     * drops the service reference.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Back from the write-settings screen: if writing is now allowed and a request is pending, the
     * storage-permission step follows; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQ_CODE_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The stored pendingTrackIndex names the track, and only the first grant result is checked.
     * The pending pair is cleared whatever the outcome, including unrelated codes passed to the
     * base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQ_CODE_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQ_CODE_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQ_CODE_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Play hands the local list to the service and plays its current index, or 0 without a list.
     * Pause and stop just send the service's actions. Prev and next go to the service while it
     * plays this list; otherwise they move the local list's current index and redraw the rows.
     * Shuffle toggles. Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;
        int id = v.getId();
        if (id == R.id.play)
        {
            // Without a bound service the play click does nothing; unlike playTrack, no binding is
            // started here.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startMode = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.example.ninholettreaunefemme.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.example.ninholettreaunefemme.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAudioEventName();
                getString(R.string.Audioplayer_1590906938_e14c0ec60b_activity_title);
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            if (isServiceUsingPlaylist())
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            else if (playlist != null)
            {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isServiceUsingPlaylist())
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else if (playlist != null)
            {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Negative positions are ignored; any other row is played through playTrack.
     */
    @Override
    public final void onTrackClick(int position)
    {
        if (position < 0)
            return;
        playTrack(position);
        getAudioEventName();
        getString(R.string.Audioplayer_1590906938_e14c0ec60b_activity_title);
    }


    /**
     * Shuffle items return false so the base class also receives them, while repeat items count as
     * handled only when a playlist exists. The share text comes from the service while it is
     * prepared: the listening_to wording with its now-playing text unless that is the placeholder,
     * followed by the URL where allowed. Without a prepared service it comes from the local
     * current item, and the app label is the last fallback.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The position is saved first so the rebuilt list can scroll back to the same row once
            // it arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAudioEventName();
                getString(R.string.Audioplayer_1590906938_e14c0ec60b_activity_title);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.share:
                String messageText = "";
                if (audioService != null && audioService.isPrepared())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track)))
                        messageText = getString(R.string.listening_to, trackTitle);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUrl())
                    {
                        if (messageText.length() > 0)
                            messageText += " ";
                        messageText += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    messageText = getNowPlayingText(playlist.getCurrentItem());
                }
                if (messageText.length() == 0)
                    messageText = getString(R.string.listening_to,
                            AppInfo.getLabel(this, themeId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(intent);
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Each entry carries the action in its group id and the track position in its item id;
     * onContextItemSelected reads both back. An invalid position adds nothing. The ringtone entry
     * also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);
        if (item == null)
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        else
        {
            menu.setHeaderTitle(item.title);
            menu.add(CopyInfoText, position,
                0, R.string.audio_context_menu_track_info);
        }

        if (ringtoneEnabled && hasTelephony())
            menu.add(RingtoneGroup, position,
                0, R.string.audio_context_menu_ringtone);
        if (notificationSoundEnabled)
            menu.add(NotificationSoundGroup, position,
                0, R.string.audio_context_menu_notification_sound);
        if (alarmSoundEnabled)
            menu.add(AlarmSoundGroup, position,
                0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(ShareGroup, position,
                0, R.string.audio_context_menu_share);
    }

    /**
     * Group ids that onContextItemSelected switches on; each action has its own value.
     */
    private static final int RingtoneGroup = 1;
    private static final int NotificationSoundGroup = 2;
    private static final int AlarmSoundGroup = 3;
    private static final int ShareGroup = 4;
    private static final int CopyInfoText = 6;
    private static final int ListenOnlineGroup = 11;
    private static final int DownloadGroup = 12;
    private static final int DeleteGroup = 13;
    private static final int PlayOnlineGroup = 14;
    private static final int PlayGroup = 15;
    private static final int StopOnlineGroup = 16;
    private static final int StopGroup = 17;
    private static final int RemoveFromCacheGroup = 18;
    private static final int StopAndDeleteGroup = 19;

    /**
     * Dispatches on the group id, with the item id as the track position; an id of -1 goes to the
     * base class. Most groups act directly on a bound service. A download or delete with the cache
     * service unbound instead builds an intent, which is started after the switch. Every handled
     * group returns true.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == -1)
            return super.onContextItemSelected(item);

        Intent intent = null;
        int groupId = item.getGroupId();
        switch (groupId)
        {
            // The info dialog is opened in its progress form; onPrepareDialog reads trackInfoItem
            // and starts the matching metadata task.
            case CopyInfoText:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Without write-settings rights the system settings screen comes first; otherwise the
            // chain starts at the storage permission. The notification and alarm cases below
            // follow the same pattern.
            case RingtoneGroup:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(REQ_CODE_SET_RINGTONE, id);
                    else
                        requestWriteSettingsPermission(REQ_CODE_SET_RINGTONE, id);
                }
                break;
            case NotificationSoundGroup:
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(REQ_CODE_SET_NOTIFICATION_SOUND, id);
                    else
                        requestWriteSettingsPermission(REQ_CODE_SET_NOTIFICATION_SOUND, id);
                }
                break;
            case AlarmSoundGroup:
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(REQ_CODE_SET_ALARM_SOUND, id);
                    else
                        requestWriteSettingsPermission(REQ_CODE_SET_ALARM_SOUND, id);
                }
                break;
            case ShareGroup:
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    String messageText = "";
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            messageText = getNowPlayingText(audioItem);
                            if (messageText.length() == 0)
                                messageText = getString(R.string.listening_to,
                                    AppInfo.getLabel(this, themeId));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            // Only remote, non-live items can be downloaded; an unbound cache service is started
            // with a DOWNLOAD intent instead of a direct call.
            case DownloadGroup:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService == null)
                        {
                            intent = new Intent("com.example.ninholettreaunefemme.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.ninholettreaunefemme.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.example.ninholettreaunefemme.extra.AUTOPLAY", false);
                        }
                        else
                            audioCacheService.downloadFile(audioItem.url);
                    }
                }
                break;
            // Prepares a PendingIntent that plays the track through AudioService and hands it to
            // the cache download as the auto-play intent. It carries the playlist id, the
            // manager's action prefix, the title and a second PendingIntent that reloads the saved
            // playlist.
            case ListenOnlineGroup:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        // PendingIntents are matched without regard to extras, so each one gets a
                        // fresh IdGenerator request code to avoid reusing an earlier one with
                        // different extras.
                        int requestCode = IdGenerator.nextId();
                        Playlist sourceList = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.example.ninholettreaunefemme.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.example.ninholettreaunefemme.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.example.ninholettreaunefemme.extra.PLAYER_TYPE", 0);
                        if (sourceList != null)
                            playIntent.putExtra("com.example.ninholettreaunefemme.extra.PLAYLIST_ID", sourceList.id);
                        playIntent.putExtra("com.example.ninholettreaunefemme.extra.PLAYLIST_MANAGER_PREFIX",
                            Audioplayer_1590906938_e14c0ec60b_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.example.ninholettreaunefemme.extra.TITLE", title);
                        Intent loadIntent = Audioplayer_1590906938_e14c0ec60b_PlaylistManager.createLoadIntent(this, PLAYLIST_METADATA_FILENAME);
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(),
                            loadIntent, 0);
                        playIntent.putExtra("com.example.ninholettreaunefemme.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent,
                                0);
                        if (autoPlayIntent != null)
                        {
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.url, false, true, autoPlayIntent);
                            else
                            {
                                Intent downloadIntent = new Intent("com.example.ninholettreaunefemme.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.example.ninholettreaunefemme.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.example.ninholettreaunefemme.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.example.ninholettreaunefemme.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getAudioEventName();
                            getString(R.string.Audioplayer_1590906938_e14c0ec60b_activity_title);
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case DeleteGroup:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.url);
                }
                break;
            case PlayGroup:
            case PlayOnlineGroup:
                playTrack(id);
                getAudioEventName();
                getString(R.string.Audioplayer_1590906938_e14c0ec60b_activity_title);
                break;
            // Pauses only when the selected row is the current track of this list in the service;
            // otherwise no intent is built. StopGroup does the same with the stop action.
            case StopOnlineGroup:
                if (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(id))
                {
                    audioService.startMode = 0;
                    audioService.setShowNotification(false);
                    intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                }
                break;
            case StopGroup:
                if (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(id))
                {
                    audioService.startMode = 0;
                    audioService.setShowNotification(false);
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                }
                break;
            // If the selected row is playing, the service first seeks to 0. The item size is then
            // set to 0 in the cache service when it is bound, and the rows are redrawn.
            case RemoveFromCacheGroup:
                if (audioService != null && playlist != null)
                {
                    boolean playingSelected = playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (playingSelected)
                    {
                        audioService.startMode = 0;
                        audioService.setShowNotification(false);
                        audioService.seekTo(0);
                    }

                    boolean changed = false;
                    if (playingSelected)
                    {
                        if (audioCacheService != null)
                            audioCacheService.setItemSize(playlist.getUrlAt(id), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemSize(playlist.getUrlAt(id), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case StopAndDeleteGroup:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        if (audioCacheService == null)
                        {
                            intent = new Intent("com.example.ninholettreaunefemme.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.ninholettreaunefemme.extra.FROM_URI", audioItem.url);
                        }
                        else
                            audioCacheService.deleteFromCache(audioItem.url);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Started here so every branch that built an intent shares one startService call.
        if (intent != null)
            startService(intent);

        return true;
    }

    /**
     * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset; OK or cancel clear showingTrackInfo. The
     * progress dialog's cancel stops a running fetch and removes the dialog, so the next show
     * creates it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_ID_TRACK_INFO :
            {
                Dialog dialog;
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                return dialog;
            }
            case DIALOG_ID_GETTING_TRACK_INFO:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs before each showing of a managed dialog. For the info dialog each section, its heading,
     * divider and text, is shown only when its text is non-empty. The progress dialog is where the
     * metadata fetch actually starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_ID_TRACK_INFO :
            {
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null)
                        title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    View childView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (childView != null)
                            childView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (childView != null)
                            childView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    childView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (childView != null)
                            childView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (childView != null)
                            childView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    childView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (childView != null)
                            childView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (childView != null)
                            childView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    childView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (childView != null)
                            childView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (childView != null)
                            childView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    childView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (childView != null)
                            childView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the dialog has been laid out;
                            // before layout the ScrollView has no content height to scroll into.
                            if (scrollView != null) scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                    else
                    {
                        if (childView != null)
                            childView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            // No item means nothing to fetch, so the dialog is removed through a posted runnable
            // rather than while it is still being prepared. A live stream whose URL has not failed
            // before is queried with StreamInfoTask; a known failing URL gets the dialog at once
            // with empty metadata. Assets and files use AssetInfoTask and FileInfoTask.
            case DIALOG_ID_GETTING_TRACK_INFO:
            {
                final AudioItem item = trackInfoItem;
                if (item == null)
                {
                    if (handler != null) handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    });
                }
                else if (item.type.isLiveStream())
                {
                    if (differsFromLastBad(item.url))
                    {
                        trackInfoItem = item;
                        MetadataTask.Callback callback = new MetadataTask.Callback()
                        {
                            @Override
                            public void onCancelled()
                            {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                            }

                            @Override
                            public void onResult(final String metadataErrorText, final StreamMetadata metadata)
                            {
                                trackInfoTask = null;
                                if (handler != null) handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                        if (metadata == null)
                                        {
                                            // Remembering the failed URL makes later requests for
                                            // the same stream skip the network fetch.
                                            lastBadHtml = item.url;
                                            Toast.makeText(Audioplayer_1590906938_e14c0ec60b.this,
                                                metadataErrorText, Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                        showTrackInfo(item, metadata);
                                    }
                                });
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.url);
                    }
                    else
                        showTrackInfo(item, StreamMetadata.empty());
                }
                else
                {
                    trackInfoItem = item;
                    MetadataTask.Callback callback = new MetadataTask.Callback()
                    {
                        @Override
                        public void onCancelled()
                        {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }

                        @Override
                        public void onResult(String metadataErrorText, final StreamMetadata metadata)
                        {
                            trackInfoTask = null;
                            // showTrackInfo posts its own work to the handler, so this callback
                            // may run on any thread.
                            showTrackInfo(item, metadata);
                        }
                    };
                    if (item.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try
                        {
                            String name = item.url;
                            String folder = playlist.folder;
                            // Assets under a playlist folder are opened by a relative path: folder
                            // audio and URL a.mp3 give audio/a.mp3.
                            if (folder != null && !"".equals(folder))
                                name = folder + "/" + name;
                            assetInfoTask.execute(getAssets().openFd(name));
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                    Toast.makeText(Audioplayer_1590906938_e14c0ec60b.this, item.title, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                    else
                    {
                        FileInfoTask fileInfoTask = new FileInfoTask(callback);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(item.url);
                    }
                }
                break;
            }
        }
    }

    /**
     * Binds the audio service with its START action unless a binding already exists or is under
     * way, and binds the cache service. It registers the receivers for the playback, ringtone,
     * cache and playlist-manager broadcasts, then refreshes the controls, which still show the
     * idle state until playerConnection connects.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingInProgress)
        {
            bindingInProgress = true;
            Intent intent = new Intent("com.example.ninholettreaunefemme.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.example.ninholettreaunefemme.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.example.ninholettreaunefemme.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.example.ninholettreaunefemme.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.example.ninholettreaunefemme.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.example.ninholettreaunefemme.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.example.ninholettreaunefemme.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter("com.example.ninholettreaunefemme.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.example.ninholettreaunefemme.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (audioCacheServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.example.ninholettreaunefemme.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter =
                new IntentFilter("com.example.ninholettreaunefemme.Audioplayer_1590906938_e14c0ec60b.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.example.ninholettreaunefemme.Audioplayer_1590906938_e14c0ec60b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.example.ninholettreaunefemme.Audioplayer_1590906938_e14c0ec60b.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.example.ninholettreaunefemme.Audioplayer_1590906938_e14c0ec60b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.example.ninholettreaunefemme.Audioplayer_1590906938_e14c0ec60b.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        updatePlayerViews();
    }

    /**
     * Persists an expandable list unless a save is already running. It cancels the cache sync,
     * unbinds both services and unregisters every receiver. Finally it drops the cached views and
     * stops the indicators so nothing updates while hidden.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audioplayer_1590906938_e14c0ec60b_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // An unbind is also needed while the binding is still in progress, because bindService has
        // already been called.
        if (serviceBound || bindingInProgress)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // With seekBar null, a pending progressUpdater run returns without reposting, ending the
        // chain.
        trackTitleView = null;
        seekBar = null;

        stopRefreshIndicator();
        stopCurrentTimeBlink();
    }

    /**
     * Ignores every broadcast unless the service is playing this list. State changes drive the
     * buttons, the blinking and the seek bar, and then redraw the rows so per-track state stays
     * current. Position, text and error broadcasts update the matching views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isServiceUsingPlaylist())
                return;

            if ("com.example.ninholettreaunefemme.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra
                        ("com.example.ninholettreaunefemme.extra.STATE");
                intent.getIntExtra("com.example.ninholettreaunefemme.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.State constant; valueOf throws
                // otherwise.
                switch (AudioService.State.valueOf(stateString))
                {
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null)
                            blinkHelper.start();
                        break;
                    case Playing:
                        updatePlayerViews();
                        updatePlayPauseButtons(true);
                        stopCurrentTimeBlink();
                        break;
                    // A stop resets the position and clears the title, except when the placeholder
                    // is showing.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopCurrentTimeBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Preparing already shows the pause button and the service's title, before
                    // playback begins.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopCurrentTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.example.ninholettreaunefemme.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra
                            ("com.example.ninholettreaunefemme.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.example.ninholettreaunefemme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra
                        ("com.example.ninholettreaunefemme.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the placeholder. While stopped, a real title is replaced by
                // an empty one unless the placeholder is already showing.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped)
                {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.example.ninholettreaunefemme.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.example.ninholettreaunefemme.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra
                        ("com.example.ninholettreaunefemme.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Sync starts only for the LOADED broadcast about this activity's own cache metadata file;
     * other files are ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (CACHE_METADATA_FILENAME.equals(intent.getStringExtra("com.example.ninholettreaunefemme.extra.FILENAME")))
                startCacheSync();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.ninholettreaunefemme.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.example.ninholettreaunefemme.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's list with the saved modes, pass it to
     * updateServiceList, and refresh the list and indicators. LOADED also saves the list and
     * refreshes the controls; EXPANDED ends the refresh indicator. NOT_LOADED falls back to
     * expanding, and an ERROR_EXPANDING status stops the indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.ninholettreaunefemme.Audioplayer_1590906938_e14c0ec60b.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The service gets the new list only if it has no list or is using the current one
                boolean playlistUpdated = false;
                // Checked before the swap, so it compares the service's list with the old local
                // list: the service is updated only if it had no list or was on ours.
                if (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameList(playlist)))
                {
                    playlistUpdated = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audioplayer_1590906938_e14c0ec60b_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServiceList(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the adopted list back through the manager right away.
                    savePlaylist();
                    if (playlistUpdated)
                    {
                        // playlistUpdated can only be true with a bound service, so audioService
                        // is non-null here.
                        audioService.setPlaylist(playlist);
                        audioService.startMode = 0;
                    }
                    updatePlayerViews();

                    if (audioService != null && isServiceUsingPlaylist() &&
                            audioService.getState() == AudioService.State.Paused &&
                            blinkHelper != null)
                        blinkHelper.start();
                }
            }
            else if ("com.example.ninholettreaunefemme.Audioplayer_1590906938_e14c0ec60b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.example.ninholettreaunefemme.Audioplayer_1590906938_e14c0ec60b.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playlistUpdated = false;
                if (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameList(playlist)))
                {
                    playlistUpdated = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audioplayer_1590906938_e14c0ec60b_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServiceList(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistUpdated)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startMode = 0;
                    }
                }

                stopRefreshIndicator();
            }
            else if ("com.example.ninholettreaunefemme.Audioplayer_1590906938_e14c0ec60b.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Do nothing
            }
            else if ("com.example.ninholettreaunefemme.Audioplayer_1590906938_e14c0ec60b.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String stringStatus =
                    intent.getStringExtra("com.example.ninholettreaunefemme.PlaylistManager.extra.STATUS");
                if (stringStatus != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant; valueOf throws
                    // otherwise.
                    PlaylistStatus serviceStatus = PlaylistStatus.valueOf(stringStatus);
                    switch (serviceStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Syncs the cache states of the playlist items with the cached files and the player
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute; doInBackground reads the playlist and both
         * services through it.
         */
        Audioplayer_1590906938_e14c0ec60b activity;

        /**
         * Checks every item the cache service knows. An available item whose file is gone, or
         * whose cache is disabled, is marked unavailable. A DOWNLOADED but unavailable item
         * becomes available if its file exists, and otherwise falls back to NONE. With the audio
         * service bound it also queues allowed downloads, marks stale PLAYING or STREAMING items
         * as STOPPED, and sets the playing item's status. The loop stops early once cancelled. The
         * returned Boolean says whether anything was changed.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            Playlist currentList = activity.playlist;
            boolean changed = false;
            if (currentList == null || activity.audioCacheService == null)
            {
                return changed;
            }
            int count;

            int i;

            boolean mediaCacheEnabled = NetworkUtils.isCacheEnabled();
            boolean queueMediaForDownload = NetworkUtils.isDownloadAllowed();
            if (activity.audioService == null)
            {
                count = currentList.getCount();
                for (i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem item = currentList.getItem(i);
                    if (item == null)
                        continue;
                    String audioUri = item.url;
                    if (activity.audioCacheService.containsItem(audioUri))
                    {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
                        if (cacheItem.available)
                        {
                            if (mediaCacheEnabled && activity.cachedFileExists(cacheItem.localPath))
                                continue;
                            activity.audioCacheService.setItemAvailable(audioUri, false);
                        }
                        else
                        {
                            // Apart from DOWNLOADED, an unavailable item keeps its status in this
                            // pass.
                            if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED)
                                continue;
                            if (mediaCacheEnabled && activity.cachedFileExists(cacheItem.localPath))
                            {
                                activity.audioCacheService.setItemAvailable(audioUri, true);
                            }
                            else
                            {
                                activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheItemStatus.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            }
            else
            {
                boolean playingList = currentList.isSameList(activity.audioService.getPlaylist());
                // When another list is playing, playingItem is AudioItem.empty(); every later use
                // of isPlaying is paired with playingList.
                AudioItem playingItem = (playingList) ?
                    activity.audioService.getCurrentItem() :
                    AudioItem.empty();
                count = currentList.getCount();
                for (i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem item = currentList.getItem(i);
                    if (item == null)
                        continue;
                    String audioUri = item.url;
                    boolean isPlaying = item.isSameAs(playingItem);
                    if (activity.audioCacheService.containsItem(audioUri))
                    {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
                        if (cacheItem.available)
                        {
                            if (!(mediaCacheEnabled && activity.cachedFileExists(cacheItem.localPath)))
                            {
                                activity.audioCacheService.setItemAvailable(audioUri, false);
                                changed = true;
                            }
                        }
                        else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
                        {
                            if (mediaCacheEnabled && activity.cachedFileExists(cacheItem.localPath))
                            {
                                activity.audioCacheService.setItemAvailable(audioUri, true);
                            }
                            else
                            {
                                activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheItemStatus.NONE);
                            }
                            changed = true;
                        }
                        CacheItem.CacheItemStatus status = cacheItem.status;
                        // With downloads allowed, a queued remote non-live item is downloaded.
                        // Otherwise a PLAYING or STREAMING status on anything other than the
                        // current track of the playing list becomes STOPPED.
                        if (queueMediaForDownload && status == CacheItem.CacheItemStatus.QUEUED)
                        {
                            if (item.isRemote() && !item.type.isLiveStream())
                                activity.audioCacheService.downloadFile(item.url);
                        }
                        else if ((status == CacheItem.CacheItemStatus.PLAYING ||
                                status == CacheItem.CacheItemStatus.STREAMING) &&
                                (!playingList || !isPlaying))
                        {
                            activity.audioCacheService.setItemStatus(audioUri,
                                CacheItem.CacheItemStatus.STOPPED);
                            changed = true;
                        }
                    }
                    // This runs whether or not the item is in the cache. Playing gives STREAMING
                    // or PLAYING depending on the service, paused gives PAUSED, and any other
                    // state leaves the status untouched.
                    if (playingList && isPlaying)
                    {
                        CacheItem.CacheItemStatus status;
                        if (activity.audioService.isPlaying())
                        {
                            if (activity.audioService.isStreaming())
                                status = CacheItem.CacheItemStatus.STREAMING;
                            else
                                status = CacheItem.CacheItemStatus.PLAYING;
                        }
                        else if (activity.audioService.isPaused())
                            status = CacheItem.CacheItemStatus.PAUSED;
                        else
                            continue;
                        activity.audioCacheService.setItemStatus(audioUri, status);
                        changed = true;
                    }
                }
            }

            return changed;
        }

        /**
         * Runs on the UI thread. The rows are redrawn only when the task was not cancelled and
         * actually changed something. The cast is safe because doInBackground always returns a
         * boolean.
         */
        @Override
        protected void onPostExecute(Object arg0)
        {
            Boolean didCleanup = (Boolean) arg0;
            if (isCancelled() || !didCleanup || activity.recyclerView == null)
                return;

            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }

        @Override
        protected void onCancelled()
        {
        }
    }

} // end Audioplayer_1590906938_e14c0ec60b Activity
