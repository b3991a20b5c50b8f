/*
 * Background service that loads, saves and expands playlists on one worker thread and reports each
 * outcome through local broadcasts. Callers send LOAD, SAVE, EXPAND or CANCEL intents, which
 * onHandleIntent runs one at a time in arrival order. CANCEL is also caught in onStartCommand on
 * the main thread, so it can flag work that is already running. The loaded or expanded playlist
 * sits in a static field that SAVE and EXPAND read, so both need a prior LOAD or
 * setCurrentPlaylist. Each status change goes both into a volatile field and into shared
 * preferences, which lets other components poll progress through getStatus and the is methods.
 */
package com.elbedor.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

////////////////////////////////////////////////////////////////////////
//
// Utility helper class to manage and store a current playlist
//
////////////////////////////////////////////////////////////////////////

public class Audioplayer_1592620380_c9771b9466_PlaylistManager extends IntentService {

    /**
     * Shared by all instances and threads; set after a successful LOAD or EXPAND or by
     * setCurrentPlaylist, read by SAVE and EXPAND, and null until one of these has run.
     */
    private static Playlist currentPlaylist;
    /**
     * Created in onCreate; every broadcast goes through it, so no broadcast can be sent before
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Current file loader or saver; volatile because onStartCommand and onDestroy mark it
     * CANCELLED from the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Expander of the running EXPAND, cancelled from the main thread in the same way as loader.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Last status given to setStatus; ERROR and PLAYLIST_NOT_LOADED broadcasts carry its name, and
     * onDestroy reads it to decide whether to cancel the loader.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and not reset in this instance; LOAD checks it after loading and
     * EXPAND before expanding.
     */
    private volatile boolean cancelled;

	
    /////////////////////////////////////////////////////////////////////
    //
    // Constructor
    //
    /////////////////////////////////////////////////////////////////////
	   	
    public Audioplayer_1592620380_c9771b9466_PlaylistManager() {
    	// The name labels the IntentService worker thread.
    	super(Audioplayer_1592620380_c9771b9466_PlaylistManager.class.getSimpleName());
    }
	
	
    /////////////////////////////////////////////////////////////////////
    //
    // Prefix for actions defined by this service
    //
    /////////////////////////////////////////////////////////////////////
    
    public static String getActionPrefix() {
        // Action names are this prefix plus action.LOAD, action.SAVE, action.EXPAND or
        // action.CANCEL, and both onStartCommand and onHandleIntent compare against the full
        // string.
        return "com.elbedor.app.Audioplayer_1592620380_c9771b9466.PlaylistManager.";
    }
        

    /////////////////////////////////////////////////////////////////////
    //
    // Prefix for intent extras used by this service
    //
    /////////////////////////////////////////////////////////////////////

    private static String getExtraPrefix() {
        // Extra keys such as extra.FILENAME are this prefix plus a suffix; it differs from the
        // action prefix, so the two cannot be swapped.
        return "com.elbedor.app.PlaylistManager.";
    }


    /////////////////////////////////////////////////////////////////////
    //
    // Prefix for broadcast actions broadcasted by this service
    //
    /////////////////////////////////////////////////////////////////////

    private static String getBroadcastActionPrefix() {
        // Broadcast actions are this prefix plus ERROR, PLAYLIST_SAVED, PLAYLIST_LOADED,
        // PLAYLIST_NOT_LOADED or PLAYLIST_EXPANDED.
        return getActionPrefix() + "broadcast.";
    }

    
    /////////////////////////////////////////////////////////////////////
    //
    // Android `onCreate` callback executed by system on service creation
    //
    /////////////////////////////////////////////////////////////////////
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    
    /////////////////////////////////////////////////////////////////////
    //
    // Android `onDestroy` callback executed by system on service destruction
    //
    /////////////////////////////////////////////////////////////////////
    
    @Override
    public void onDestroy() {
    	// With status SAVING the loader is not marked cancelled; with any other status a loader
    	// that is still loading or saving is.
    	if (status != PlaylistStatus.SAVING) {
	    	if (loader != null && (loader.isLoading() || loader.isSaving()))
	    		loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
    	}
    	// The expander is cancelled if running or pending, whatever the status.
    	if (expander != null && (expander.isRunning() || expander.isPending()))
    		expander.cancel();
    	super.onDestroy();
    }
    
        
    /////////////////////////////////////////////////////////////////////
    //
    // Android `onStartCommand` callback executed by system on start/restart
    //
    /////////////////////////////////////////////////////////////////////
    
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before super queues the intent, so CANCEL takes effect at once instead of
        // waiting behind the current job on the worker thread.
        if ((intent != null) && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Stopping leads to onDestroy, which cancels again any loader or expander still
            // active.
            stopSelf();
        }
        // The intent is still passed on to super, so CANCEL is queued like any other and reaches
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
        

    /////////////////////////////////////////////////////////////////////
    //
    // Loads playlist from a file
    //
    /////////////////////////////////////////////////////////////////////

    private Playlist loadPlaylist(String fileName, long maxAge) {
        // Returns null on cancel, failure, staleness or an I/O error, leaving the reason in
        // status; only a fresh file yields a playlist. A cancelled load leaves status at LOADING,
        // and onHandleIntent then records the cancellation.
        Playlist playlist = null;
        // Held in the field so CANCEL can flag it from the main thread while load runs.
        loader = new Playlist.PlaylistFile();
        if (loader != null)
        try {
            // The clock is read before loading, so the age is measured from when the load began.
            long now = System.currentTimeMillis();
            loader.load(this, fileName);
            if (loader.isCancelled()) {
            	// the file has not been loaded (cancelled)
                return playlist;
            }
            if (loader.isFailed()) {
            	// the file has not been loaded (aborted)
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            // With maxAge 60000 and savedTime 90000 ms before now, age is 90000 > 60000 and the
            // file is STALE; a savedTime later than now gives a negative age and is stale too. A
            // maxAge of 0 or less, as createLoadIntent sends, skips the check.
            long age = now - loader.savedTime;
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
            	// the file is stale
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // hand the loaded playlist to the audio service
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // A missing file gets its own status, NOT_FOUND, which the PLAYLIST_NOT_LOADED
            // broadcast carries.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
        	e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    
    /////////////////////////////////////////////////////////////////////
    //
    // Saves playlist to a file
    //
    /////////////////////////////////////////////////////////////////////

	private void savePlaylist(Playlist playlist, String fileName) {



        // A null playlist or a null or empty name goes straight to ERROR_SAVING and an ERROR
        // broadcast, as does an IOException thrown by save.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Held in the loader field, so onDestroy sees status SAVING and leaves it alone, while
            // CANCEL in onStartCommand still marks it.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null)
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
            	e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
	}

    
    /////////////////////////////////////////////////////////////////////
    //
    // Saves playlist status to a shared preference
    //
    /////////////////////////////////////////////////////////////////////

	private void setStatus(PlaylistStatus playliststatus) {
        // Each change is written through to preferences at once, so getStatus in another component
        // sees it.
        status = playliststatus;
        saveStatus("STATUS", playliststatus);
    }
	
    
    /////////////////////////////////////////////////////////////////////
    //
    // Loads playlist status from a shared preference
    //
    /////////////////////////////////////////////////////////////////////

    static PlaylistStatus getStatus(ContextWrapper contextwrapper) {
    	// UNKNOWN is returned when the preferences hold no STATUS key; a stored name is turned
    	// back into the enum with valueOf.
    	PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        // Must match the preferences name that saveStatus writes to.
        String prefsName = "com.elbedor.app.Audioplayer_1592620380_c9771b9466.PlaylistManager";
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (sharedpreferences != null && sharedpreferences.contains("STATUS"))
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playliststatus;
	}

    
    /////////////////////////////////////////////////////////////////////
    //
    // Saves playlist status to a shared preference
    //
    /////////////////////////////////////////////////////////////////////

    private void saveStatus(String key, PlaylistStatus playliststatus) {
        SharedPreferences sharedpreferences = getSharedPreferences("com.elbedor.app.Audioplayer_1592620380_c9771b9466.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedpreferences == null)
            return;
        SharedPreferences.Editor editor = sharedpreferences.edit();
        if (editor != null) {
            // Stored by enum name so getStatus can rebuild it with valueOf.
            editor.putString(key, playliststatus.name());
            // commit writes synchronously on the calling worker thread, so the status is stored
            // before any broadcast that follows.
            editor.commit();
        }
	}
        
    
    /////////////////////////////////////////////////////////////////////
    //
    // Broadcasts a loading, saving or expanding error
    //
    /////////////////////////////////////////////////////////////////////

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getBroadcastActionPrefix() + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the kind of failure from STATUS, so setStatus must run before this.
        intent.putExtra(getExtraPrefix() + "extra.STATUS", status.name());
        // FILENAME and PLAYLIST_ID are added only when given: expand errors pass no file name, and
        // an expand without a current playlist passes neither.
        if (fileName != null)
            intent.putExtra(getExtraPrefix() + "extra.FILENAME", fileName);
        if (playlistId != null)
            intent.putExtra(getExtraPrefix() + "extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
	}

    
    /////////////////////////////////////////////////////////////////////
    //
    // Broadcasts playlist saved
    //
    /////////////////////////////////////////////////////////////////////

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(getBroadcastActionPrefix() + "PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(getExtraPrefix() + "extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
	}
        
    
    /////////////////////////////////////////////////////////////////////
    //
    // Executed to perform actions asynchronously in a worker thread
    //
    /////////////////////////////////////////////////////////////////////

	@Override protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time; a null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {

                // LOADING is recorded before the file name is checked, so isLoading is true for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(getExtraPrefix() + "extra.FILENAME");
                // A missing extra falls back to 0x5265c00 ms, while createLoadIntent always sends
                // 0, which turns the staleness check off.
                final long maxAge = intent.getLongExtra(getExtraPrefix() + "extra.MAX_AGE_MILLISECS", 0x5265c00L);
                // A null or empty name fails at once with ERROR_LOADING and no loader is created.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // *** This is where the actual loading is done ***
                Playlist playlist = loadPlaylist(fileName, maxAge);
                // Cancellation is checked after loading, so a cancelled request reports
                // CANCELLED_LOADING even if a playlist came back, and currentPlaylist keeps its
                // old value.
                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // Only a successful, uncancelled load replaces currentPlaylist, which SAVE and
                // EXPAND then use.
                if (playlist != null) {
                    if (playlist != null) {
	                    Intent broadcast = new Intent();
	                    broadcast.setAction(getBroadcastActionPrefix() + "PLAYLIST_LOADED");
	                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(getExtraPrefix() + "extra.FILENAME", fileName);
	                    broadcast.putExtra(getExtraPrefix() + "extra.PLAYLIST_ID", playlist.id);
	                    broadcastManager.sendBroadcast(broadcast);
                    }
	            	return;
                }
                // A null result that was not cancelled sends PLAYLIST_NOT_LOADED with the status
                // loadPlaylist left, such as NOT_FOUND, STALE or ERROR_LOADING.
                Intent broadcast = new Intent();
                broadcast.setAction(getBroadcastActionPrefix() + "PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(getExtraPrefix() + "extra.STATUS", status.name());
                broadcast.putExtra(getExtraPrefix() + "extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(broadcast);

            } 
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {

                // SAVING is set again inside savePlaylist, which saves whatever currentPlaylist
                // holds and then sets SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String fileName = intent.getStringExtra(getExtraPrefix() + "extra.FILENAME");
                savePlaylist(playlist, fileName);

            } 
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {

                // EXPANDING makes isLoading, isExpanding and isSaving all return true.
                setStatus(PlaylistStatus.EXPANDING);
                Resources resources;
                Playlist expandedPlaylist;
	            int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                Playlist playlist = getCurrentPlaylist();
                // Without a current playlist from LOAD or setCurrentPlaylist the expand fails with
                // ERROR_EXPANDING and an ERROR broadcast that has no ids.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
	            String playlistId = playlist.id;
                // Each resource id defaults to 0 when its extra is missing; the four string arrays
                // are read from these ids below.
                filesResId = intent.getIntExtra(getExtraPrefix() + "extra.FILES_RES_ID", 0);
                titlesResId = intent.getIntExtra(getExtraPrefix() + "extra.TITLES_RES_ID", 0);
                descriptionsResId = intent.getIntExtra(getExtraPrefix() + "extra.DESCRIPTIONS_RES_ID", 0);
                trackTypesResId = intent.getIntExtra(getExtraPrefix() + "extra.TRACK_TYPES_RES_ID", 0);
                String saveFileName = intent.getStringExtra(getExtraPrefix() + "extra.FILENAME");
                boolean saveAfterExpanding = false;
                // The SAVE_AFTER_EXPANDING flag is read only when the file name is not the empty
                // string; otherwise saving stays off.
                if (!"".equals(saveFileName))
                    saveAfterExpanding = intent.getBooleanExtra(getExtraPrefix() + "extra.SAVE_AFTER_EXPANDING", false);
                // A CANCEL that came in before this point stops the expand before any resources
                // are read.
                if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist == null || (resources = getResources()) == null) {
                    expandedPlaylist = null;
                } else {
                    // Held in the field so CANCEL and onDestroy can cancel it from the main thread
                    // while expand runs.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    expandedPlaylist = null;
                    if (expander != null) {
				        String files[] = resources.getStringArray(filesResId);
				        String titles[] = resources.getStringArray(titlesResId);
				        String descriptions[] = resources.getStringArray(descriptionsResId);
				        String trackTypes[] = resources.getStringArray(trackTypesResId);
                        // The constructor takes only id and name, so the other metadata is copied
                        // onto the expander before expand builds the playlist from the four
                        // arrays.
                        expander.description = playlist.description;
                        expander.imageUrl = playlist.imageUrl;
                        expander.author = playlist.author;
                        expander.language = playlist.language;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                    }
                }
                // A cancel during expand wins over its result and reports CANCELLED_EXPANDING with
                // the source playlist id.
                if (expander != null && expander.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (expandedPlaylist != null) {
            	        setStatus(PlaylistStatus.EXPANDED);
            	        // AudioService receives the expanded playlist before it replaces
            	        // currentPlaylist and is broadcast.
            	        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {        		            
        		            Intent broadcast = new Intent();
        		            broadcast.setAction(getBroadcastActionPrefix() + "PLAYLIST_EXPANDED");
        		            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
        		            broadcast.putExtra(getExtraPrefix() + "extra.PLAYLIST_ID", expandedPlaylist.id);
        		            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast, reports through its own
                        // PLAYLIST_SAVED or ERROR broadcast, and leaves status at SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, saveFileName);
                    } else {
                        // A null expanded playlist, such as when getResources returns null, ends
                        // in ERROR_EXPANDING with the source playlist id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }

            } 
            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
	
	///////////////////////////////////////////////////
	
	static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
	
	static boolean isLoading(ContextWrapper contextwrapper) {
        // Reads the stored status rather than the field, so any component with a context can ask;
        // LOADING and EXPANDING both count as loading.
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }
	
    static boolean isExpanding(ContextWrapper contextwrapper) {
    	return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        // SAVING and also EXPANDING count as saving.
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }
    
    static Intent createLoadIntent(Context context, String fileName) {
        // Explicit intent for this service; a max age of 0 means the file is loaded however old it
        // is.
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audioplayer_1592620380_c9771b9466_PlaylistManager.class);
        intent.putExtra(getExtraPrefix() + "extra.FILENAME", fileName);
        intent.putExtra(getExtraPrefix() + "extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
		
	static void setCurrentPlaylist(Playlist playlist) {
		// Replaces the shared playlist directly, with no status change and no broadcast.
		currentPlaylist = playlist;
	}
}
