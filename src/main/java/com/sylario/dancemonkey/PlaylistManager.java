/*
 * Handles playlist work on the IntentService worker thread. LOAD reads a file into the static
 * loadedPlaylist, EXPAND replaces it with a playlist built from four string-array resources and
 * may save it, and SAVE writes it to a file. Because intents run strictly in order, a SAVE queued
 * after an EXPAND writes the expanded playlist. Every step writes a PlaylistStatus both to a field
 * and to shared preferences, and each outcome goes out as a local broadcast with CATEGORY_DEFAULT.
 * CANCEL is handled on the main thread, where it marks the live loader and expander cancelled and
 * stops the service.
 */
package com.sylario.dancemonkey;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.sylario.dancemonkey.Playlist.PlaylistExpander;
import com.sylario.dancemonkey.Playlist.PlaylistExpander.ExpandState;
import com.sylario.dancemonkey.Playlist.PlaylistLoader;
import com.sylario.dancemonkey.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the shared playlist on its worker thread, one intent
 * at a time, and reports each result as a broadcast. Only ACTION_CANCEL is acted on as soon as it
 * arrives, in onStartCommand.
 */
public class PlaylistManager extends IntentService {   
	/**
	 * Both the action names and the broadcast names are built from this prefix. getActionPrefix
	 * exposes it so receivers can build matching filters.
	 */
	private static final String ACTION_PREFIX = "com.sylario.dancemonkey.Audioplayer_1578216196_17f44bfc6e_82a2e9d275.PlaylistManager.";
	// Extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.sylario.dancemonkey.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_ERROR =
    		ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = 
    		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
    		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = 
    		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = 
    		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Read with getLongExtra, so the value must be put as a long; an int extra is not found, and
     * the default applies.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = 
    		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * The four resource-id extras name string-array resources that EXPAND reads with
     * getStringArray.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
    		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
    		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Read only by EXPAND; a SAVE intent needs only EXTRA_FILENAME.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
    		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries a PlaylistStatus name on ERROR and PLAYLIST_NOT_LOADED broadcasts.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    
	/**
	 * The last status is kept in shared preferences under this file name, so the static query
	 * methods can read it from any component.
	 */
	private static final String SHARED_PREFS_TAG = 
			"com.sylario.dancemonkey.Audioplayer_1578216196_17f44bfc6e_82a2e9d275.PlaylistManager";
    private static final String STATUS_PREFS_TAG = "STATUS";
	/**
	 * 24 h = 86,400,000 ms. This applies only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 3600000L;
	/**
	 * Static so it survives between intents and service instances. Each load or expand that
	 * succeeds replaces it; one that fails leaves it as it was.
	 */
	private static Playlist loadedPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save; after a save it holds the loader that saved, which
	 * never loads.
	 */
	private volatile PlaylistLoader loader;
	/**
	 * Set by EXPAND and kept afterwards, so later LOAD checks also see its cancel state.
	 */
	private volatile PlaylistExpander expander;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so every later request on this
     * instance sees it.
     */
    private volatile boolean cancelled;
	/**
	 * Set in onCreate, which runs before any intent is handled.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Returns null when the file is missing, unreadable, cancelled, failed or stale. If the loader
	 * ends FAILED without throwing, the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// A fresh loader each time, since a loader runs load only once.
		this.loader = new PlaylistLoader();
		if(loader != null) {	
			try{
				// Taken before reading, so the read time does not add to the age.
				long loaderCreatedTime = System.currentTimeMillis();
	            loader.load(this, filename);
	            // If a cancel marked the loader during load, no status is set and null comes back;
	            // onHandleIntent then reports CANCELLED_LOADING.
	            if(!loader.isCancelled() 
		            	&& loader.state != LoadState.FAILED) {
		            // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms old gives STALE. A
		            // timestamp in the future gives a negative age, which also counts as stale.
		            long playlistAge = loaderCreatedTime - 
		            		loader.timestamp;
		            // A non-positive maxAge disables the staleness check
		            if(maxAge > 0 && (playlistAge < 
		            		0 || playlistAge > maxAge)) {
		            	setStatus(PlaylistStatus.STALE);
		            } else {
		            	// The playlist handed on is a copy with its own track list, not the
		            	// loader's object.
		            	playlist = new Playlist(
	    		            			loader, this);
		            	setStatus(PlaylistStatus.FRESH);
		            	// AudioService gets it here, before onHandleIntent checks for a cancel and
		            	// before loadedPlaylist is set.
		            	AudioService.onPlaylistLoaded(playlist);
		            }
	            } 
			} catch (FileNotFoundException e) { 
        		// Caught before IOException because it is a subclass of it; swapping the two
        		// catches would not compile.
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
            }	
		}
    	return playlist;
    }
	
	/**
	 * Reads the persisted status, or UNKNOWN if none has been stored yet. A stored string that is
	 * not a constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
    			SHARED_PREFS_TAG, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(STATUS_PREFS_TAG)) {
			status = PlaylistStatus.valueOf(prefs.getString(
					STATUS_PREFS_TAG, 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * A max age of 0 switches off the staleness check, so a load started from here accepts a
	 * playlist file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		// Replaces the playlist that SAVE writes and EXPAND builds on, with no status change or
		// broadcast.
		loadedPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, ends in ERROR_SAVING plus an error broadcast
	 * without touching the file. So does an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// A loader made around the playlist and used only for its save.
			loader = new PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// SAVED is stored before the broadcast, so a receiver that calls isSaving sees
					// false.
					broadcastPlaylistSaved(filename);
					// Return early so the error path below runs only on failure.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		// A null filename is left out of the error broadcast.
		broadcastError(filename, null);
	}
	
	/**
	 * The in-memory field and the persisted preference are written together. commit() writes
	 * synchronously, so getStatus sees the new value straight away.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(STATUS_PREFS_TAG, status);
	}

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
    	SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_TAG, 
    			Context.MODE_PRIVATE);
    	if(prefs != null) {
    		SharedPreferences.Editor prefsEditor = prefs.edit();
    		if(prefsEditor != null) {
    			// Stored as the enum name, which getStatus turns back with valueOf, so renaming a
    			// constant makes an old stored value throw there.
    			prefsEditor.putString(key, status.name());
    			prefsEditor.commit();
    		}
    	}
    }
	
    /**
     * The broadcast carries the current status, so callers set the error status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // status is this instance's field, not the stored preference.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	
    static boolean isExpanding(ContextWrapper context) {
    	// Reads the stored status, so it answers for the last status any instance wrote, including
    	// one left behind when the process ended mid-task.
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading here, and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.LOADING) ||
    			(status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.SAVING) ||
    			(status == PlaylistStatus.EXPANDING);
    }
    
	public PlaylistManager() {
		// IntentService names its worker thread after this string.
		super("PlaylistManager");
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = 
        		LocalBroadcastManager.getInstance(this);
    }

	@Override
    public void onDestroy() {
		// A save in progress is not cancelled on destroy, so its file write can complete.
		if(status != PlaylistStatus.SAVING) {
			// A direct write, not compareAndSet, so the loader's own later compareAndSet calls
			// fail and it can no longer end DONE or FAILED.
			if(loader != null && (loader.state == LoadState.PENDING ||
					loader.state == LoadState.RUNNING)) {
	    		loader.state = LoadState.CANCELLED;
			}
		}
		if(expander != null && 
				(expander.state == ExpandState.PENDING ||
				expander.state == ExpandState.RUNNING)) {
			// addTracks sees the cancel between tracks, so a running expansion stops early.
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			Playlist playlist;
			String filename, playlistId;
			String[] files, titles, descriptions, trackTypes;
			int filesResId, titlesResId, descriptionsResId, trackTypesResId;
			String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
	    		// LOADING is persisted before validation, so isLoading reports true even for a
	    		// request that is about to fail.
	    		setStatus(PlaylistStatus.LOADING);
	    		filename = intent.getStringExtra(EXTRA_FILENAME);
				// Example: an intent from createLoadIntent gives 0, so there is no staleness
				// check; an intent without the extra gets 24 hours.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						DEFAULT_MAX_AGE_MILLISECS);
	    		if(filename == null || "".equals(filename)) { 
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
	    		} else {
	    			playlist = loadPlaylist(filename, maxAge);
	    			// This is checked after the load returns, so a cancel that arrives during the
	    			// load discards its result instead of publishing it.
	    			if(cancelled || (loader != null && loader.isCancelled()) ||
	    					(expander != null && expander.isCancelled())) {
	            		// expander may be left from an earlier EXPAND on this instance; if that
	            		// one was cancelled, this load is reported cancelled too.
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);
	    			} else {
	    				if(playlist != null) {
	    					if(playlist != null) {
	    			    		{
	    	                    	Intent mybroadcast = new Intent();
	    	                    	mybroadcast.setAction(
	    	                    			BROADCAST_PLAYLIST_LOADED);
	    	    					mybroadcast.addCategory(
	    	    							Intent.CATEGORY_DEFAULT);
	    	    					// The static playlist is replaced only on success; a stale,
	    	    					// missing or failed load keeps the previous one.
	    	    					loadedPlaylist = playlist;
	    	    					mybroadcast.putExtra(EXTRA_FILENAME, 
	    	    							filename);
	    	    					// playlist.id is null when the file had no id, and the extra
	    	    					// is then null.
	    	    					mybroadcast.putExtra(EXTRA_PLAYLIST_ID, 
	    	    							playlist.id);
	    	    					broadcastManager.sendBroadcast(mybroadcast);
	    		        		}
	    			    	}
	    				} else {
	                    	Intent mybroadcast = new Intent();
	                    	mybroadcast.setAction(
	                    			BROADCAST_PLAYLIST_NOT_LOADED);
	    					// EXTRA_STATUS tells receivers why nothing loaded: STALE, NOT_FOUND,
	    					// ERROR_LOADING, or LOADING if the loader failed without throwing.
	    					mybroadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    					mybroadcast.putExtra(EXTRA_STATUS, 
	    							status.name());
	    					mybroadcast.putExtra(EXTRA_FILENAME, 
	    							filename);
	    					broadcastManager.sendBroadcast(mybroadcast);
	    					
	    				}
	    			}
	    		}
			} else if(ACTION_EXPAND.equals(action)) {
	    		// EXPANDING is stored before the checks, so isLoading and isSaving both answer
	    		// true while it runs.
	    		setStatus(PlaylistStatus.EXPANDING);
	    		// Expansion needs a playlist already loaded or set through setCurrentPlaylist.
	    		playlist = loadedPlaylist;	
	    		if(playlist == null) {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
	    		} else {
	    			playlistId = playlist.id;
	    			// A missing resource-id extra defaults to 0, which getStringArray rejects with
	    			// Resources.NotFoundException.
	    			filesResId = intent.
	    					getIntExtra(EXTRA_FILES_RES_ID, 0);
	    			titlesResId = intent.
	    					getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    			descriptionsResId = intent.getIntExtra(
	    					EXTRA_DESCRIPTIONS_RES_ID, 0);
	    			trackTypesResId = intent.getIntExtra(
	    					EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.
							getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test. savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean save = !"".equals(filename) && 
							intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, 
									false);
	    			if(cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlist.id);
	        			playlist = null;
	    			} else if(playlist == null) {
	        			playlist = null;
	    			} else {
	    				Resources resources = getResources();
	    				if(resources != null) {
							// Only the id, the name and the four settings below reach the new
							// playlist; the old tracks are not copied, so the result holds only
							// the resource tracks.
							expander = new PlaylistExpander(playlist.id,
									playlist.name);
							if(expander != null) {
			    				// The exception leaves onHandleIntent with the status still
			    				// EXPANDING and no broadcast.
			    				files = resources.getStringArray(
			    						filesResId);
			    				titles = resources.getStringArray(
			    						titlesResId);
			    				descriptions = resources.getStringArray(
			    						descriptionsResId);
			    				trackTypes = resources.getStringArray(
										trackTypesResId);
								// Carry the current playlist's settings over
								expander.repeatMode = playlist.repeatMode;
								expander.shuffleMode = playlist.shuffleMode;
								expander.trackIndex = playlist.trackIndex;
								expander.trackPosition = playlist.trackPosition;
								// build returns the expander's internal playlist, a different
								// object from loadedPlaylist until it replaces it below.
								playlist = expander.
				    				addTracks(files, titles, descriptions, trackTypes).
				    				build();
							} else {
								playlist = null;
						    }
	    				} else {
	    					playlist = null;
	    				}
	    			}
	    			if(expander != null && expander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistId);
	        			playlist = null;
	    			} else if(playlist != null) {
	            		setStatus(PlaylistStatus.EXPANDED);
	            		// AudioService gets the expanded playlist before loadedPlaylist is
	            		// replaced and before the EXPANDED broadcast goes out.
	            		AudioService.onPlaylistExpanded(playlist);
	        			if(playlist != null) {
		    				Intent mybroadcast = new Intent();
		    				mybroadcast.setAction(
		    						BROADCAST_PLAYLIST_EXPANDED);
		    				mybroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    				loadedPlaylist = playlist;
		    				mybroadcast.putExtra(EXTRA_PLAYLIST_ID, 
		    						playlist.id);
		    				broadcastManager.sendBroadcast(mybroadcast);
	        			}
	    				// Saving happens after the EXPANDED broadcast, so receivers see EXPANDED
	    				// first and SAVING/SAVED afterwards.
	    				if(save) {
	            			// The new playlist is already loadedPlaylist here; savePlaylist moves
	            			// the status through SAVING to SAVED or ERROR_SAVING.
	            			savePlaylist(playlist, filename);
	    				}
	        			playlist = null;
	    			} else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, playlistId);
	        			playlist = null;
	    			}
	    		}
			} else if(ACTION_SAVE.equals(action)) {
	    		setStatus(PlaylistStatus.SAVING);
				// Writes whatever loadedPlaylist holds now, which may come from a load, an
				// expansion or setCurrentPlaylist.
				savePlaylist(loadedPlaylist, intent.getStringExtra(
						EXTRA_FILENAME));
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
    /**
     * Runs on the main thread before the intent is queued. A cancel therefore reaches a load or
     * expansion that is still running, rather than waiting behind it. The intent is still passed
     * to super, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
	        String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	        	if(loader != null) {
	        		// A direct write, so a load running on the worker thread cannot end DONE, and
	        		// onHandleIntent reports CANCELLED_LOADING.
	        		loader.state = LoadState.CANCELLED;
	        	}
	        	if(expander != null) {
	        		expander.cancel();
	        	}
	        	// stopSelf without a start id stops the service whatever is queued, and
	        	// IntentService then drops the intents still waiting behind the running one.
	        	stopSelf();
	        }
        }	
        // IntentService returns START_NOT_STICKY here unless setIntentRedelivery(true) was called,
        // which this class does not do.
        return super.onStartCommand(intent, flags, startId);
    }
}
