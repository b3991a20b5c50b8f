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

/**
 * Asynchronously handles Actions requested on Playlists. Loads, expands and
 * saves Playlists in the background. Uses a service worker thread with a
 * queue of Actions to process.
 */
public class Audioplayer_1592620380_55ee211482_PlaylistManager extends IntentService {
    /////////////////
    // Constants
    
    // Prefix to all Intent Actions and broadcasts of this class
    static final String ACTION_PREFIX =
            "com.elbedor.app.Audioplayer_1592620380_55ee211482.PlaylistManager.";
    
    /**
     * Action strings are the prefix plus a suffix, so getActionPrefix lets callers match every
     * action this service accepts.
     */
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    /**
     * Broadcast names are bare suffixes; every send prepends ACTION_PREFIX, so receivers must
     * filter on the prefixed form.
     */
    static final String BROADCAST_SAVED = "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    
    static final String EXTRA_FILENAME = "com.elbedor.app.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.elbedor.app.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.elbedor.app.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.elbedor.app.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.elbedor.app.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.elbedor.app.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elbedor.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.elbedor.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elbedor.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // One day
    static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    
    // Name of the shared preferences holding the status
    static final String PREFS_NAME = "com.elbedor.app.Audioplayer_1592620380_55ee211482.PlaylistManager";
    
    /////////////////
    // Static fields
    
    // Current loaded, expanded or saved Playlist
    private static Playlist currentPlaylist;
    
    //////////////////
    // Instance fields
    
    // True if action was cancelled
    private volatile boolean cancelled;
    
    // Broadcaster for all app interested in a Playlist
    private LocalBroadcastManager broadcaster;
    
    // Status of the current action
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // Used to load or save a Playlist
    private volatile Playlist.PlaylistFile loader;
    
    // Used to expand a Playlist
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Creates the service and names its worker thread.
     */
    public Audioplayer_1592620380_55ee211482_PlaylistManager() {
        super("Audioplayer_1592620380_55ee211482_PlaylistManager");
    }
    
    /*
     * Instantiate a new Intent to load a Playlist.
     */
    static Intent createLoadIntent(
            Context ctx, String filename)
    {
        // The explicit component routes the intent to this service even though the action string
        // alone would not.
        Intent ret = new Intent(ACTION_LOAD, null,
                ctx, Audioplayer_1592620380_55ee211482_PlaylistManager.class);
        ret.putExtra(EXTRA_FILENAME, filename);
        // A zero max age disables the staleness check in loadPlaylist, so a load started here
        // never reports STALE.
        ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return ret;
    }
    
    /* 
     * Loads a Playlist from a file and returns it. If maxAgeMillis is 
     * positive, and the file is older than that, no Playlist is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        PlaylistStatus newStatus;
        
        // Stored in the field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled from another thread.
        loader = new Playlist.PlaylistFile();
        Playlist ret = null;
        if (loader != null) {
            try {
                // The time is taken before opening, so a slow open cannot make the file look older
                // than it was at request time.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long age = now - loader.savedTime;
                    // A negative age means the file's timestamp is in the future; with a positive
                    // limit it is treated as stale too.
                    if (maxAgeMillis > 0
                            && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        // Returns null with status STALE; the caller then broadcasts
                        // PLAYLIST_NOT_LOADED carrying that status.
                        return ret;
                    }
                    ret = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Send Playlist to the service
                    AudioService.onPlaylistLoaded(ret);
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // If the loader was cancelled, null is returned without changing status, and the
                // caller reports the cancellation.
                return ret;
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only on an exception; the status is persisted so getStatus reports the
            // failure after the service stops.
            setStatus(newStatus);
        }
        
        return ret;
    }
    
    /**
     * Returns status of current list of Actions or Playlist.
     * @param ctx The current context
     * @return The stored status, or UNKNOWN if none is stored
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(
                PREFS_NAME, 
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final String key = "STATUS";
            if (prefs.contains(key)) {
                // valueOf throws if the stored string no longer names a constant, for example
                // after an enum value is renamed.
                ret = PlaylistStatus.valueOf(
                        prefs.getString(key, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return ret;
    }
    
    /**
     * Returns the prefix to all Intent Actions supported by this class.
     * @return The prefix to all Intent Actions supported by this class.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    /*
     * Sets the current Playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1592620380_55ee211482_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * Saves a Playlist to a file.
     * @param playlist The Playlist to save.
     * @param filename The filename where to save the Playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename or a null playlist skips writing and falls through to the
        // ERROR_SAVING path below.
        if (playlist != null && filename != null
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the shared loader field so onDestroy can see a write in progress; it leaves
            // it running while status is SAVING.
            this.loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast Playlist saved event
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // ERROR
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The playlist id is not sent, so receivers identify a failed save by filename only, which
        // may itself be null.
        broadcastError(filename, null);
    }
    
    /*
     * Sets current status and stores it in shared preferences.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The in-memory copy feeds EXTRA_STATUS in broadcasts; the stored copy serves static
        // callers with no service instance.
        this.status = newStatus;
        final String key = "STATUS";
        putStatus(key, newStatus);
    }
    
    /*
     * Broadcasts when an Action SAVE has completed.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    
    /*
     * Puts a value in shared preferences.
     */
    private void putStatus(String key, PlaylistStatus val) {
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, 
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, val.name());
                // commit writes synchronously, so the status is on disk before any broadcast that
                // follows it is sent.
                ed.commit();
            }
        }
    }
    
    /*
     * Broadcasts Action error with extra EXTRA_STATUS of current status.
     * Used to broadcast errors in loading, expanding or saving the Playlist.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX 
                + BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before the call, so callers must set the error status first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
    
    /*
     * Returns the current Playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Returns true if the current status is Expanding.
     * @param ctx The current context
     * @return true if the current status is Expanding, false otherwise.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return (getStatus(ctx) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns true if the current status is Loading or Expanding.
     * @param ctx The current context
     * @return true if the current status is Loading or Expanding, false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus current = getStatus(ctx);
        return (current == PlaylistStatus.LOADING 
                || current == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns true if the current status is Saving or Expanding.
     * @param ctx The current context
     * @return true if the current status is Saving or Expanding, false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus current = getStatus(ctx);
        return (current == PlaylistStatus.SAVING
                || current == PlaylistStatus.EXPANDING);
    }
    
    //=== PlaylistManager event handlers
    /*
     * Handler for onCreate
     */
    @Override
    public void onCreate() {
        // The broadcaster is created here; every send in this class depends on onCreate having run
        // first.
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    /*
     * Handler for onDestroy
     */
    @Override
    public void onDestroy() {
        // Cancel a running load, unless a save is in progress,
        // and a running expansion.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
            }
        }
        
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    
    //=== IntentService event handlers
    /*
     * Handler for IntentService.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Only one branch runs per intent, and intents are handled one at a time on the worker
            // thread in arrival order.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra a one-day limit applies; intents from createLoadIntent always
                // pass 0, which disables it.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                        DEFAULT_MAX_AGE_MILLISECS);
                // Param errors
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
                // The cancelled flag is never reset, so after a CANCEL every later intent handled
                // by this instance reports cancellation.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                if (newPlaylist != null) {
                    // Broadcast Playlist Loaded
                    if (newPlaylist != null) {
                        final Intent msg = new Intent();
                        msg.setAction(ACTION_PREFIX 
                                + BROADCAST_PLAYLIST_LOADED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the one that EXPAND and SAVE act on next.
                        currentPlaylist = newPlaylist;
                        msg.putExtra(EXTRA_FILENAME, filename);
                        msg.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcaster.sendBroadcast(msg);
                    }
                } else {
                    // Unable to load playlist. Reason in status field.
                    final Intent msg = new Intent();
                    msg.setAction(ACTION_PREFIX 
                            + BROADCAST_PLAYLIST_NOT_LOADED);
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra(EXTRA_STATUS, status.name());
                    msg.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(msg);
                }
                
                return;
            }
            
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    // Nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                // A missing extra yields resource id 0, and getStringArray on id 0 throws
                // Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename forces no save; a null filename passes through and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = "".equals(filename) ? false 
                        : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist newPlaylist = null;
                if (cancelled) {
                    // Cancelled before starting
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        final Playlist.PlaylistExpander expander = 
                                this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            // Get resources
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Copy the Playlist's properties to the expander
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.artwork = playlist.artwork;
                            expander.category = playlist.category;
                            // Expand
                            newPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                    .getPlaylist();
                        }
                    }
                }
                // Checks the field, not the local, so an expander left from an earlier intent can
                // still report cancellation here.
                if ((expander != null && expander.isCancelled())) {
                    // Cancelled while expanding
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Hand the expanded Playlist to the service
                        AudioService.onPlaylistExpanded(newPlaylist);
                        // Broadcast PlaylistExpanded
                        if (newPlaylist != null) {
                            final Intent msg = new Intent();
                            msg.setAction(ACTION_PREFIX 
                                    + BROADCAST_PLAYLIST_EXPANDED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            playlist = newPlaylist;
                            currentPlaylist = playlist;
                            msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(msg);
                        }
                        // Save the expanded playlist, if needed
                        if (saveAfterExpanding) {
                            // Saving goes through savePlaylist, so the final status becomes SAVED
                            // or ERROR_SAVING instead of EXPANDED.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                return;
            }
            
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(
                        Audioplayer_1592620380_55ee211482_PlaylistManager.currentPlaylist, filename);
                return;
            }
            
            if (ACTION_CANCEL.equals(action)) {
                // Done in onStartCommand
            }
        }
    }
    
    /*
     * Handler for onStartCommand
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If it's cancel, mark cancelled immediately 
        // because onHandleIntent may be waiting for other
        // pending intents.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Set on the main thread before queueing, so a handler already running on the
                // worker thread sees it at its next check.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service once the queue finishes, which also drops any intents
                // still waiting.
                stopSelf();
            }
        }
        // Calling super queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
