/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action. A
 * load reads a PlaylistFile, an expand builds a new playlist from four string-array resources on
 * top of the current one, and a save writes the current playlist to a file. The result is kept in
 * the static currentPlaylist. Each PlaylistStatus change is stored in shared preferences, so the
 * static is* queries can read it without a service instance. Cancel requests skip the queue in
 * onStartCommand and set flags that the running job checks.
 */
package com.elbedor.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.elbedor.app.Playlist.PlaylistExpander;
import com.elbedor.app.Playlist.PlaylistFile;
import com.elbedor.app.Playlist.PlaylistFile.FileState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1592620380_9ffd68ffbf_PlaylistManager extends IntentService
{

    private static final String ACTION_LOAD =
        "com.examplestudio.app.Audioplayer_1592620380_9ffd68ffbf.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
        "com.examplestudio.app.Audioplayer_1592620380_9ffd68ffbf.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        "com.examplestudio.app.Audioplayer_1592620380_9ffd68ffbf.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
        "com.examplestudio.app.Audioplayer_1592620380_9ffd68ffbf.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_ERROR =
        "com.examplestudio.app.Audioplayer_1592620380_9ffd68ffbf.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =
        "com.examplestudio.app.Audioplayer_1592620380_9ffd68ffbf.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.examplestudio.app.Audioplayer_1592620380_9ffd68ffbf.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.examplestudio.app.Audioplayer_1592620380_9ffd68ffbf.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        "com.examplestudio.app.Audioplayer_1592620380_9ffd68ffbf.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_FILENAME =
            "com.examplestudio.app.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            "com.examplestudio.app.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.examplestudio.app.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.examplestudio.app.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID =
            "com.examplestudio.app.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.examplestudio.app.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.examplestudio.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.examplestudio.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.examplestudio.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME = "com.examplestudio.app.Audioplayer_1592620380_9ffd68ffbf.PlaylistManager";

    /**
     * Common prefix of every ACTION_ and BROADCAST_ string above, exposed through getActionPrefix;
     * the EXTRA_ keys use a different prefix and do not start with it.
     */
    private static String ACTION_PREFIX = "com.examplestudio.app.Audioplayer_1592620380_9ffd68ffbf.PlaylistManager.";

	/**
	 * Shared by all instances and the static accessors; it is replaced when a load or expand
	 * succeeds, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * The volatile fields are shared between the worker thread running onHandleIntent and the main
	 * thread running onStartCommand and onDestroy, which use them to cancel work in progress.
	 */
	private volatile PlaylistFile playlistLoader = null;
    private volatile PlaylistExpander playlistExpander = null;
	private volatile boolean cancelled = false;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Builds an explicit load request with a maximum age of 0, which turns off the staleness check
	 * in loadPlaylist, so a file of any age is accepted; the one-day default in onHandleIntent
	 * applies only to intents that carry no age extra.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent intent = new Intent(ACTION_LOAD);
		intent.setClass(context, Audioplayer_1592620380_9ffd68ffbf_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}

	/**
	 * Returns the loaded playlist, or null when the file is missing, fails, is cancelled or is
	 * stale, and records the matching status in each case except cancellation, which
	 * onHandleIntent records afterwards. On success it also notifies AudioService before any
	 * cancellation check runs.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
        playlistLoader = new PlaylistFile();
        if (playlistLoader != null)
		{
			try 
			{
				// The time is taken before load, so the age is measured from when loading started
				// and a slow load does not add to it.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() &&
					!playlistLoader.isFailed())
 				{
					long age = (now - playlistLoader.savedTime);
					// The check needs a positive limit; an age below zero means savedTime lies
					// after now and also counts as stale. Example: a limit of 86400000 and a file
					// saved 90000000 ms before now gives age 90000000, which is over the limit, so
					// STALE is set and null is returned.
					if (0 < maxAgeMillisecs &&
						(0 > age || maxAgeMillisecs < age))
					{ // stale
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (playlistLoader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
			catch (FileNotFoundException e) 
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status stored by setStatus, so any component can query it without the service
	 * instance; it returns UNKNOWN when nothing has been stored yet. valueOf throws if the stored
	 * string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != settings &&
			settings.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

    /**
     * Writes the playlist through a new PlaylistFile. It ends with SAVED plus a saved broadcast,
     * or with ERROR_SAVING plus an error broadcast when the playlist is null, the filename is null
     * or empty, or save throws an IOException. The new file object replaces playlistLoader, so
     * onDestroy and onStartCommand act on it.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (null == playlist ||
            null == filename ||
            "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new PlaylistFile(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when save threw an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

	/**
	 * Every status change goes through here so the field and the stored copy read by the static
	 * queries hold the same value.
	 */
	private void setStatus(PlaylistStatus stat)
	{
		status = stat;
		saveStatus("STATUS", status);
	}

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String stat, PlaylistStatus status)
	{
		SharedPreferences settings = 
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != settings)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (null != editor)
			{
				editor.putString(stat, status.name());
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * The intent carries the current status, so callers set the failure status before calling;
	 * filename and playlistId are attached only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw)
	{
		PlaylistStatus stat = getStatus(cw);
		return PlaylistStatus.EXPANDING == stat;
	}

	/**
	 * EXPANDING counts as loading here, and isSaving below counts it as saving too.
	 */
	static boolean isLoading(ContextWrapper cw)
	{
		PlaylistStatus stat = getStatus(cw);
		return PlaylistStatus.LOADING == stat ||
			   PlaylistStatus.EXPANDING == stat;
	}

	static boolean isSaving(ContextWrapper cw)
	{
		PlaylistStatus stat = getStatus(cw);
		return PlaylistStatus.SAVING == stat ||
               PlaylistStatus.EXPANDING == stat;
	}

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    

    public Audioplayer_1592620380_9ffd68ffbf_PlaylistManager() {
        super("Audioplayer_1592620380_9ffd68ffbf_PlaylistManager");
    }

    /**
     * Marks the PlaylistFile cancelled if it is loading or saving, unless status is SAVING, and
     * cancels the expander if it is running or pending.
     */
    @Override
    public void onDestroy() {
		if (PlaylistStatus.SAVING != status &&
			null != playlistLoader &&
			(playlistLoader.isLoading() ||
			 playlistLoader.isSaving()))
		{
			playlistLoader.state = FileState.CANCELLED;
		}
        if (null != playlistExpander &&
            (playlistExpander.isRunning() ||
             playlistExpander.isPending()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, one intent at a time in arrival order. Each branch sets a
     * starting status, does its work, then sets a final status and broadcasts the outcome.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
                String filename =
						intent.getStringExtra(EXTRA_FILENAME);
                long maxAge =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
											86400000); //  1 day (24 x 60 x 60 x 1000 milliseconds)
                if (null == filename ||
					"".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
	            playlist = loadPlaylist(filename, maxAge);
				// Any of the three cancel flags discards the result, even when a playlist was
				// read; AudioService was already told in loadPlaylist, but currentPlaylist stays
				// unchanged.
				if (cancelled ||
					(null != playlistLoader &&
					 playlistLoader.isCancelled()) ||
					(null != playlistExpander &&
					 playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (null != playlist)
				{
                    if (null != playlist) {
                        Intent bcast = new Intent();
                        bcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        bcast.putExtra(EXTRA_FILENAME, filename);
                        bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(bcast);
                    }
				    return;
                }
                else
				{
                    // Reached for a stale, missing or failed file; the status extra tells
                    // receivers which case happened, for example STALE or NOT_FOUND.
                    Intent bcast = new Intent();
                    bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    bcast.putExtra(EXTRA_STATUS, status.name());
                    bcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(bcast);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works off of the current playlist.
                Playlist cPlaylist = currentPlaylist;
                if (null == cPlaylist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = cPlaylist.id;
                // resource ids of the string arrays to expand from
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag set and a filename other than the empty string; a null
                // filename still passes this test and ends in ERROR_SAVING inside savePlaylist.
                boolean saveAfterExpanding = 
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) &&
                        !"".equals(filename);
                playlist = null;
                // A cancel that arrived before expansion began stops here, before any resource is
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, cPlaylist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (null != resources) {
                        // The expander starts from the current playlist's id and name, plus its
                        // title, artist, description and album, and the four arrays are passed to
                        // expand.
                        playlistExpander = new PlaylistExpander(cPlaylist.id, cPlaylist.name);
                        if (null != playlistExpander) {
                            // Each id must name a string array resource, so callers have to pass
                            // all four extras.
                            String [] files = resources.getStringArray(filesId);
                            String [] titles = resources.getStringArray(titlesId);
                            String [] descriptions = resources.getStringArray(descriptionsId);
                            String [] trackTypes = resources.getStringArray(trackTypesId);
                            playlistExpander.title = cPlaylist.title;
                            playlistExpander.artist = cPlaylist.artist;
                            playlistExpander.description = cPlaylist.description;
                            playlistExpander.album = cPlaylist.album;
                            playlist =
                                    playlistExpander.expand(files, titles, descriptions, trackTypes)
                                            .getPlaylist();
                        }
                    }
                }
                // abort playlist creation.
                if (null != playlistExpander &&
                    playlistExpander.isCancelled()) {
                    // discard playlist.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (null != playlist) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The expanded playlist is passed here, and becomes currentPlaylist below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (null != playlist) {
                        Intent bcast = new Intent();
                        bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(bcast);
                    }
                    // The save runs on this thread after the expanded broadcast, so receivers get
                    // EXPANDED before SAVED or the save error.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; if no load or expand has succeeded and
                // setCurrentPlaylist was never called, it is null and savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
    			// cancellation is handled in onStartCommand
			}
        }
    }

	/**
	 * Runs on the main thread for each start request before it is queued, so a cancel takes effect
	 * while an earlier request is still running on the worker thread. The flags set here are read
	 * by the loader, the expander and onHandleIntent. The cancel intent is still passed to super
	 * and reaches onHandleIntent, which does nothing for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (null != intent)
		{
			String action = intent.getAction();
			if ( ACTION_CANCEL.equals(action) )
			{
				cancelled = true;
				if (null != playlistLoader)
				{
					playlistLoader.state = FileState.CANCELLED;
				}
				if (null != playlistExpander)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
