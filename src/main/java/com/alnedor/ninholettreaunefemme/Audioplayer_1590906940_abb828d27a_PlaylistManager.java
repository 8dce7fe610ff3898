/*
 * Loads, expands and saves a playlist in a background IntentService. LOAD, EXPAND and SAVE intents
 * run one at a time on the worker thread; CANCEL is caught in onStartCommand on the main thread,
 * where it sets a flag and cancels the current loader or expander. Each step records a
 * PlaylistStatus in a field and in SharedPreferences, so other components can poll it through
 * readStatus, isLoading, isExpanding and isSaving. Results go out as local broadcasts. The static
 * loadedPlaylist links the steps: a successful load or expand stores it, and EXPAND and SAVE read
 * it, so they need an earlier load or a call to setLoadedPlaylist.
 */
package com.alnedor.ninholettreaunefemme;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1590906940_abb828d27a_PlaylistManager extends IntentService {

	/**
	 * Used both in the action prefix and in the name of the preferences file holding the status.
	 */
	private static final String IDENT = "Audioplayer_1590906940_abb828d27a.PlaylistManager";
	private static final String PACKAGE_NAME = "com.alnedor.ninholettreaunefemme";
    private static final String ACTION_PREFIX = PACKAGE_NAME + "." + IDENT + ".";
            
    public static String getActionPrefix() { return ACTION_PREFIX; }
            
    private static final String PREFS_KEY = PACKAGE_NAME + "." + IDENT;
    private static final String STATUS_KEY = "STATUS";    
    
    /**
     * Intent extras use this shorter prefix rather than ACTION_PREFIX, so senders must build keys
     * the same way.
     */
    private static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.";
    private static final String I_EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String I_EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String I_EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String I_EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String I_EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String I_EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist is
     * accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590906940_abb828d27a_PlaylistManager.class);
        intent.putExtra(I_EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    private static final String EVENT_PACKAGE_NAME = PACKAGE_NAME + ".PlaylistManager";
    private static final String EVENT_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String PLAYLIST_SAVED = EVENT_PREFIX + "PLAYLIST_SAVED";    
    private static final String PLAYLIST_LOADED = EVENT_PREFIX + "PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = EVENT_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = EVENT_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ERROR = EVENT_PREFIX + "ERROR";

    /**
     * Broadcast extras use yet another prefix, for example
     * "com.alnedor.ninholettreaunefemme.PlaylistManager.extra.FILENAME".
     */
    private static final String EVENT_EXTRA_PREFIX = EVENT_PACKAGE_NAME + ".extra.";
    private static final String EVENT_EXTRA_FILENAME = EVENT_EXTRA_PREFIX + "FILENAME";
    private static final String EVENT_EXTRA_STATUS = EVENT_EXTRA_PREFIX + "STATUS";
    private static final String EVENT_EXTRA_PLAYLIST_ID = EVENT_EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Static, so it outlives each service instance and is shared with the static accessors below.
     */
    private static Playlist loadedPlaylist = null;
    
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {   
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);    	
    }
    
    @Override
    public void onDestroy() {
		// During a save the loader field holds the saving serializer, so it is left alone;
		// otherwise a pending or running load is marked cancelled. A running expander is cancelled
		// in either case.
		if (status != PlaylistStatus.SAVING) {
	    	if (loader != null && (loader.isPending() || loader.isRunning())) {
	    		loader.state = Playlist.Serializer.State.CANCELLED;
	    	}
		}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }
    
    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.Serializer loader;
    private volatile Playlist.Expander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Audioplayer_1590906940_abb828d27a_PlaylistManager() { super("Audioplayer_1590906940_abb828d27a_PlaylistManager"); }
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	
    	if (intent == null) return;
        String action = intent.getAction();
    	
    	if (ACTION_LOAD.equals(action)) {

            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(I_EXTRA_FILENAME);
        	// Without the extra the maximum age is one day; createLoadIntent always puts 0.
        	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            // loadPlaylist sets the FRESH, STALE, NOT_FOUND or ERROR_LOADING status itself and
            // returns null unless the playlist is fresh.
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Any cancellation seen once the load returns (the service flag, the loader or the
            // expander field) reports CANCELLED_LOADING instead of the result.
            if (cancelled || 
				(loader != null && loader.isCancelled()) || 
				(expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
			} else {
                // A null playlist goes out as PLAYLIST_NOT_LOADED, carrying the status
                // loadPlaylist set.
                broadcastLoaded(filename, playlist);                              
			}
			
    	} else if (ACTION_EXPAND.equals(action)) {
 
	        setStatus(PlaylistStatus.EXPANDING);

	        // Expands whatever the last load or expand stored; with none, ERROR_EXPANDING is
	        // broadcast without a filename or id.
	        Playlist playlist = loadedPlaylist;
	        if (playlist == null) {
	            setStatus(PlaylistStatus.ERROR_EXPANDING);
	            broadcastError(null, null);
	            return;
	        }

            String playlistId = playlist.id;

	    	// All four array ids must be sent: a missing one reads as 0, which getStringArray
	    	// rejects with Resources.NotFoundException.
	    	int filesResId = intent.getIntExtra(I_EXTRA_FILES_RES_ID, 0);
	    	int titlesResId = intent.getIntExtra(I_EXTRA_TITLES_RES_ID, 0);
	    	int descriptionsResId = intent.getIntExtra(I_EXTRA_DESCRIPTIONS_RES_ID, 0);
	    	int trackTypesResId = intent.getIntExtra(I_EXTRA_TRACK_TYPES_RES_ID, 0);
	    	String filename = intent.getStringExtra(I_EXTRA_FILENAME);
	    	// An empty filename turns off the save; a null one does not, and savePlaylist then
	    	// reports ERROR_SAVING.
	    	boolean saveAfterExpanding = 
	    	   "".equals(filename) ? 	
				false : 
				intent.getBooleanExtra(I_EXTRA_SAVE_AFTER_EXPANDING, false);	    	

            Playlist expandedPlaylist = null;
	    	
            if (cancelled) {
	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		broadcastError(null, playlist.id);                    
	    		return;
			} else {

	            Resources resources = getResources();
	            if (resources != null) {

	            	// Kept in the field so onStartCommand and onDestroy can cancel it while expand
	            	// runs.
	            	expander = new Playlist.Expander(playlist.id, playlist.name);
	            	if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
		                   	
						Playlist.Expander activeExpander = expander;
						activeExpander.defaultFile = playlist.defaultFile;
						activeExpander.defaultTitle = playlist.defaultTitle;
						activeExpander.defaultDescription = playlist.defaultDescription;
						activeExpander.defaultTrackType = playlist.defaultTrackType;
						expandedPlaylist = activeExpander.expand(
						       files, titles, descriptions, trackTypes).build();
	                }                	
	            }
            }

            // Reports the expansion that started; a cancelled start was reported above.
            if (expander != null && expander.isCancelled()) {
    		    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    		    broadcastError(null, playlistId);                    
    	    } else if (expandedPlaylist != null) {
    		    setStatus(PlaylistStatus.EXPANDED);
    		    // broadcastExpanded replaces loadedPlaylist with the expanded playlist, so a later
    		    // SAVE writes the expanded version.
    		    AudioService.onPlaylistExpanded(expandedPlaylist);
    		    broadcastExpanded(expandedPlaylist);
    		    // The save runs on the same worker thread after the broadcast, moving the status
    		    // on to SAVING and then to SAVED or ERROR_SAVING.
    		    if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
    	    } else {
    		    setStatus(PlaylistStatus.ERROR_EXPANDING);
    		    broadcastError(null, playlistId);
    	    }
	        	    
    	} else if (ACTION_SAVE.equals(action)) {

    		setStatus(PlaylistStatus.SAVING);
    		String filename = intent.getStringExtra(I_EXTRA_FILENAME);
    		// Writes whatever the last load or expand stored; a null playlist gives ERROR_SAVING.
    		savePlaylist(loadedPlaylist, filename);
    		
    	} else if (ACTION_CANCEL.equals(action)) {
    		// Cancelling is handled in onStartCommand.
        } 
    }
    
    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL acts while an
     * earlier intent is still being handled. The cancelled flag is never reset, so later intents
     * handled by this instance also see it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();
        	if (ACTION_CANCEL.equals(action)) {
        		cancelled = true;
        		if (loader != null) loader.state = Playlist.Serializer.State.CANCELLED;
        		if (expander != null) expander.cancel();
        		// stopSelf leads to onDestroy, which cancels whatever is still pending or running.
        		stopSelf();
            }
        }
    	// The CANCEL intent is still queued by super, and onHandleIntent does nothing with it.
    	return super.onStartCommand(intent, flags, startId);    	
    }
        
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
	
		Playlist playlist = null;
		loader = new Playlist.Serializer();
        if (loader != null) {
		    try {
		    	// The time is taken before loading, so the time the load itself takes does not add
		    	// to the playlist's age.
		    	long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.isFailed())) {
				    long ageMillis = now-loader.timestamp;
					// With the default one-day limit (86,400,000 ms), a playlist saved two days
					// earlier has an age of 172,800,000 ms and is STALE. A timestamp in the future
					// gives a negative age and is STALE too.
					if (maxAgeMillis > 0L && 
						(ageMillis < 0L || ageMillis > maxAgeMillis)) {
					    setStatus(PlaylistStatus.STALE);
					    return playlist;
					} else {
    					playlist = loader.toPlaylist(this);
    		            setStatus(PlaylistStatus.FRESH);                            
    					AudioService.onPlaylistLoaded(playlist);
    					return playlist;
					}
				} else if (loader.isFailed()) {
				    setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
			    ex.printStackTrace();                
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
    
    private void savePlaylist(Playlist playlist, String filename) {

    	// No stored playlist, or a null or empty filename, fails at once without touching any
    	// file.
    	if (playlist == null || filename == null || "".equals(filename)) {
		    setStatus(PlaylistStatus.ERROR_SAVING);
		    broadcastError(filename, null);
		    return;
    	}
    	
    	setStatus(PlaylistStatus.SAVING);
    	// The saving serializer goes in the loader field, so a CANCEL can still mark it while
    	// onDestroy, seeing SAVING, leaves it alone.
    	loader = new Playlist.Serializer(playlist);
        if (loader == null) return;
	    try {
			loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
            return;
		} catch (IOException ex) {
		    ex.printStackTrace();                
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);	        	    
    }
    
    /**
     * The field feeds the STATUS extra of this instance's broadcasts; the preference lets other
     * components read the status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }
    
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		SharedPreferences prefs = 
			contextWrapper.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs == null || !prefs.contains(STATUS_KEY)) return PlaylistStatus.UNKNOWN;
        // The stored name must match a PlaylistStatus constant, or valueOf throws
        // IllegalArgumentException.
        return PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name())); 
    }
    
    private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor edit = prefs.edit();
		if (edit == null) return;
	    edit.putString(key, status.name());
		// commit writes synchronously, so the status is stored before the broadcast that follows
		// it.
		edit.commit();
    }
        
    private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EVENT_EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
	        Intent intent = new Intent();
	        intent.setAction(PLAYLIST_LOADED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        // Stored before sending, so receivers that call getLoadedPlaylist see the new
	        // playlist.
	        loadedPlaylist = playlist;
	        intent.putExtra(EVENT_EXTRA_FILENAME, filename);
	        intent.putExtra(EVENT_EXTRA_PLAYLIST_ID, playlist.id);
	        broadcastManager.sendBroadcast(intent);
        } else {
		    Intent intent = new Intent();
		    intent.setAction(PLAYLIST_NOT_LOADED);
		    intent.addCategory(Intent.CATEGORY_DEFAULT);
		    // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
		    intent.putExtra(EVENT_EXTRA_STATUS, status.name());
	        intent.putExtra(EVENT_EXTRA_FILENAME, filename);
		    broadcastManager.sendBroadcast(intent);
	    }
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);		
		intent.putExtra(EVENT_EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EVENT_EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EVENT_EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
	        Intent intent = new Intent();
	        intent.setAction(PLAYLIST_EXPANDED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        loadedPlaylist = expandedPlaylist;
	        intent.putExtra(EVENT_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	        broadcastManager.sendBroadcast(intent);
        }
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
	    loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist() {    
	    return loadedPlaylist;
	}
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading; isSaving counts it too, since an EXPAND can end with a
        // save.
        return 
            status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
