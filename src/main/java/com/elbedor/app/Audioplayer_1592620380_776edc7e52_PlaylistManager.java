/*
 * Runs playlist work on an IntentService worker thread: loading a playlist from a file, expanding
 * the current playlist from string-array resources, and saving the current playlist, chosen by the
 * incoming intent's action. onHandleIntent dispatches on the action, and each step records a
 * PlaylistStatus in both a field and shared preferences, so static helpers such as readStatus can
 * check progress from other components. Results go out as local broadcasts carrying the status,
 * filename or playlist id. The static currentPlaylist is shared across the process: a successful
 * load or expand replaces it, and expand and save read it, so a load must come before an expand.
 * Cancellation arrives through onStartCommand, which sets volatile flags that the worker checks
 * between steps.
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

public class Audioplayer_1592620380_776edc7e52_PlaylistManager
        extends IntentService {

    /**
     * Every action and broadcast name starts with this prefix, and getNamePrefix hands it out, so
     * receivers can match this service's broadcasts by it.
     */
    private static final String ACTION_PREFIX = "com.tunebox.player.Audioplayer_1592620380_776edc7e52.PlaylistManager.";

//	Intent actions
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

//	Broadcast event names
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

//	Shared preferences
    private static final String SHARED_PREFS_NAME = "com.tunebox.player.Audioplayer_1592620380_776edc7e52.PlaylistManager";
    /**
     * The status is stored under this key as the enum constant's name, and readStatus parses it
     * back with valueOf.
     */
    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";

//	Intent extras
    private static final String EXTRA_PREFIX = "com.tunebox.player.PlaylistManager.";
    /**
     * Extra keys use their own prefix, not the action prefix, so senders must use these exact
     * constants.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    /**
     * A value of zero or less turns the age check in loadPlaylist off. If the extra is absent,
     * onHandleIntent falls back to 24 hours.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Read together with EXTRA_FILENAME: a save after expanding happens only when this is true and
     * the filename is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Static so that it outlives each service instance. It is set by a successful load or expand
     * and by setCurrentPlaylist, and it is read by expand, save and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Written by onStartCommand on the main thread and read by the worker thread in
     * onHandleIntent, hence volatile.
     */
    private volatile boolean                    cancelled;
    private LocalBroadcastManager               broadcastManager;
    /**
     * The expander and loader hold the job in progress so that onStartCommand and onDestroy can
     * cancel it from outside the worker thread.
     */
    private volatile Playlist.PlaylistExpander  expander;
    private volatile Playlist.PlaylistFile      loader;
    /**
     * Last status set through setStatus. The broadcasts read it from here, so it must be updated
     * before each broadcast is sent.
     */
    private volatile PlaylistStatus             status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1592620380_776edc7e52_PlaylistManager() {
        super(Audioplayer_1592620380_776edc7e52_PlaylistManager.class.getSimpleName());
    }

    /**
     * Only builds an explicit intent for this service, and the caller still has to start it. The
     * 0L age limit means loadPlaylist skips the staleness test.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1592620380_776edc7e52_PlaylistManager.class);
//		Tell the IntentService which file to load
        intent.putExtra(EXTRA_FILENAME, filename);
//		Load any existing cached version, no matter how old
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /** Loads from an existing file.
     * Errors are set as playlist status.
     * @param filename Name of file to load.
     * @param maxMilliseconds If greater than zero, a file older than this, or dated in the
     * future, is treated as stale and not loaded.
     * @return Playlist if successfully loaded, null otherwise.
     */
    private Playlist loadPlaylist(String filename, long maxMilliseconds) {

        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader == null) {
//			Bail.  This should never happen.
            return playlist;
        }

        try {
            // The time is taken before loading, so the age is measured from when this load began.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load sets no status here. LOADING stays in place until onHandleIntent
            // replaces it with CANCELLED_LOADING.
            if (loader.isCancelled() || loader.isFailed()) {
//				Cancelled or failed; nothing to return.
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } else {
                // Example: now = 10000 and savedTime = 4000 give an age of 6000, which is STALE
                // with a limit of 5000 and loads with a limit of 0. A savedTime of 12000 gives
                // -2000, which is stale only when a limit above zero is set.
                long playlistAge = now - loader.savedTime;
                if (maxMilliseconds > 0
                && (playlistAge < 0
                 || playlistAge > maxMilliseconds)) {
//					A time limit was given and the file is either dated in the future or too old.
                    setStatus(PlaylistStatus.STALE);
                } else {
//					Either no time limit was given or the file is young enough. Load it.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before onHandleIntent checks for
                    // cancellation and sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        }
        catch (FileNotFoundException e) {
            // This handler must come before the IOException handler because FileNotFoundException
            // is a subclass of it.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // Null on every path except FRESH, and the status set above tells the caller why.
        return playlist;
    }

    /**
     * Reads the stored value rather than the field, so any context can ask, even when no service
     * instance exists. The result is UNKNOWN when no status has been written yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status    = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (preferences != null
        && preferences.contains(SHARED_PREFS_KEY_STATUS)) {
            String statusString = preferences.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            // Only names written by saveStatus are expected here, since valueOf rejects any string
            // that is not a PlaylistStatus constant.
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    public static String getNamePrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the process-wide playlist that ACTION_SAVE and ACTION_EXPAND will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, ends in ERROR_SAVING plus an error broadcast.
     * Otherwise the status goes SAVING, then SAVED with a saved broadcast, or ERROR_SAVING with an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null
        || filename == null
        || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field lets onDestroy and onStartCommand see this save as the
            // file job in progress.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
//				Bail.  Shouldn't happen.
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

	/**
	 * commit writes synchronously, so the stored status is current before the worker moves on to
	 * its next step.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString(key, value.name());
				edit.commit();
			}
		}
	}

    /**
     * Every status change goes through here so that the field and the stored value stay in step.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        saveStatus(SHARED_PREFS_KEY_STATUS, value);
    }

    /**
     * The filename and the id are added only when non-null, so receivers must test whether each
     * extra is present. Load and save errors pass a filename, and expand errors pass an id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
//		Include status
        intent.putExtra(EXTRA_STATUS, status.name());
//		Include filename for load or save errors
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
//		Include ID for expand errors
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Relies on broadcastManager having been set in onCreate.
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
//		Include filename
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status, so they report the last recorded step even after the
     * service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
        ||     status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
        ||     status == PlaylistStatus.EXPANDING;
    }

    /**
     * Called by the system when the service is first created.  Do not call this method directly.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay inside the app's process and reach only receivers registered with
        // the same LocalBroadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
//		Leave a save in progress alone; cancel any other work that is still going on.
        if (status != PlaylistStatus.SAVING) {
            // The status check guards only the loader. A running or pending expander is cancelled
            // below whatever the status is.
            if (loader != null
            && (loader.isLoading()
             || loader.isSaving())) {
                // Sets the cancelled state directly on the loader instead of calling a method on
                // it.
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if (expander != null
        && (expander.isRunning()
         || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService hands intents to this method one at a time, in the order they were
        // started. A load queued before an expand therefore finishes first and sets
        // currentPlaylist.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
//				Start fresh.
                setStatus(PlaylistStatus.LOADING);
                String filename        = intent.getStringExtra(EXTRA_FILENAME);
//		        Default maximum age: 24 hours.
                long   maxAgeMillis = intent.getLongExtra  (EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename                         == null
                || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancel wins even when a
                    // playlist was loaded. In that case loadPlaylist has already passed it to
                    // AudioService, but currentPlaylist is left unchanged.
                    if (cancelled
                    || (loader          != null && loader.isCancelled())
                    || (this.expander   != null && this.expander.isCancelled())) {
//						The UI requested a cancel.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
//						Include filename
                        broadcastError(filename, null);
                    } else if (playlist == null) {
//						loadPlaylist() has set the status; report it.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    } else {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
//							Now, the loaded playlist becomes the current one
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME,    filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
//				The expander needs the previously loaded, unexpanded playlist.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    String playlistId = basePlaylist.id;
                    // Each id names a string-array resource that is read below. The four arrays
                    // are passed together to the expander.
                    int              filesResourceId  = intent.getIntExtra      (EXTRA_FILES_RES_ID, 0);
                    int             titlesResourceId  = intent.getIntExtra     (EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId        = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int       trackTypesResourceId    = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
//					If we're to save the expanded playlist, grab the filename we were given
                    boolean saveAfterExpanding = false;
                    String filename            = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename extra is null, which passes this test. savePlaylist then
                    // rejects it with ERROR_SAVING after the expansion has already succeeded.
                    if (!"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist playlist;
                    // The cancel flag is checked only once before expansion starts. A cancel that
                    // arrives during expansion is caught through expander.isCancelled() below.
                    if (cancelled) {
//						The UI requested a cancel.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new expander is stored in the field so that onStartCommand and
                            // onDestroy can cancel it while expand runs on this thread. It copies
                            // the base playlist's metadata.
                            this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                            if (this.expander != null) {
                                String[]        filesResources = resources.getStringArray(filesResourceId);
                                String[]       titlesResources = resources.getStringArray(titlesResourceId);
                                String[] descriptionsResources = resources.getStringArray(descriptionsResourceId);
                                String[]   trackTypeResources  = resources.getStringArray(trackTypesResourceId);
                                this.expander.description = basePlaylist.description;
                                this.expander.imageName   = basePlaylist.imageName;
                                this.expander.author      = basePlaylist.author;
                                this.expander.language    = basePlaylist.language;
                                // expand runs synchronously on the worker thread, and getPlaylist
                                // on the expander it returns yields the expanded playlist.
                                playlist = this.expander.expand(filesResources, titlesResources, descriptionsResources, trackTypeResources).getPlaylist();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // A cancel takes priority over a result, so a playlist finished just as the
                    // cancel arrived is dropped.
                    if (this.expander != null && this.expander.isCancelled()) {
//						Cancelled while expanding.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service receives the expanded playlist, which becomes current.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
//							The expanded playlist becomes the current one
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
//						Save to nonvolatile storage if requested
                        if (saveAfterExpanding) {
                            // Runs after the expanded broadcast, so the status moves from EXPANDED
                            // to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
//					Nothing has been loaded to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or replaces it with ERROR_SAVING when the
				// playlist or the filename is missing.
				setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
//				Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, before it is queued for the worker, so a
     * cancel reaches a job that is already running. The cancel intent is still passed to super and
     * later reaches onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null
        &&  ACTION_CANCEL.equals(intent.getAction())) {
            // The flag stays set for the rest of this instance, so any load or expand it still
            // handles afterwards reports a cancel.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy and its own cancellation checks.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
