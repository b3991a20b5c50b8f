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
 * An {@link IntentService} subclass that loads, expands and saves playlists on a separate handler thread.
 * <p/>
 * 
 * <p>&nbsp;</p>
 * <table class="hits" width="100%">
 * <tr><td class="title" colspan="2">Actions</td><td class="title">Input parameters</td></tr>
 * <tr valign="top" align="left">
 *   <td>LOAD</td>
 *   <td>Loads the playlist specified from flash memory file. If an existing playlist exists in memory, it will be replaced.</td>
 *   <td><ul><li>FILENAME -&gt; file name to load the playlist from</li><li>MAX_AGE_MILLISECS -&gt; maximum age in milliseconds of the file (since the last save; loads unconditionally if value is <= 0)</li></ul></td>
 * </tr>
 * <tr valign="top" align="left">
 *   <td>EXPAND</td>
 *   <td>Expands the current playlist with data from string array resources. The expanded playlist replaces the current one.</td>
 *   <td><ul><li>FILES_RES_ID -&gt; string array resource ID for track files</li><li>TITLES_RES_ID -&gt; string array resource ID for track titles</li><li>DESCRIPTIONS_RES_ID -&gt; string array resource ID for track descriptions</li><li>TRACK_TYPES_RES_ID -&gt; string array resource ID for track types</li><li>FILENAME -&gt; file name to use for saving the expanded playlist (only used when SAVE_AFTER_EXPANDING is set to true)</li><li>SAVE_AFTER_EXPANDING -&gt; whether to save the playlist to flash memory</li></ul></td>
 * </tr>
 * <tr valign="top" align="left">
 *   <td>SAVE</td>
 *   <td>Saves the current playlist to a local file.</td>
 *   <td><ul><li>FILENAME -&gt; file name to use to save the playlist to</li></ul></td>
 * </tr>
 * <tr valign="top" align="left">
 *   <td>CANCEL</td>
 *   <td>Cancels the current actions that this service is executing and stops the service.</td>
 *   <td><em>None.</em></td>
 * </tr>
 * </table>
 * 
 * <p>&nbsp;</p>
 * <table class="hits" width="100%">
 * <tr><td class="title" colspan="2">Broadcasting</td><td class="title">Extra parameters</td></tr>
 * <tr valign="top" align="left">
 *   <td>PLAYLIST_LOADED</td>
 *   <td>Successfully loaded an existing playlist from a file.</td>
 *   <td>Status values:
 *   	<ul><li>FILENAME -&gt; file name to load the playlist from</li><li>PLAYLIST_ID -&gt; ID of the current playlist</li></ul>
 *   </td>
 * </tr>
 * <tr valign="top" align="left">
 *   <td>PLAYLIST_EXPANDED</td>
 *   <td>Successfully expanded an existing playlist.</td>
 *   <td>Status values:
 *   	<ul><li>PLAYLIST_ID -&gt; ID of the current playlist</li></ul>
 *   </td>
 * </tr>
 * <tr valign="top" align="left">
 *   <td>PLAYLIST_SAVED</td>
 *   <td>Successfully saved a playlist to memory file.</td>
 *   <td>Broadcast values:
 *   	<ul><li>FILENAME -&gt; file name to save the playlist to</li></ul>
 *   </td>
 * </tr>
 * <tr valign="top" align="left">
 *   <td>PLAYLIST_NOT_LOADED</td>
 *   <td>Failed loading an existing playlist from file storage.</td>
 *   <td>Status values:
 *   	<ul><li>STATUS -&gt; name of <i>PlaylistStatus</i></li><li>FILENAME -&gt; file name used to load the playlist from</li></ul>
 *   </td>
 * </tr>
 * <tr valign="top" align="left">
 *   <td>ERROR</td>
 *   <td>Error loading, expanding or saving playlist.</td>
 *   <td>Broadcast values:
 *   	<ul><li>STATUS -&gt; name of <i>PlaylistStatus</i></li><li>FILENAME -&gt; file name used to load or save the playlist to/from</li><li>PLAYLIST_ID -&gt; ID of the playlist</li></ul>
 *   </td>
 * </tr>
 * </table>
 * 
 * @see IntentService
 * @see LocalBroadcastManager
 */
public class Audioplayer_1592620380_9066ee76db_PlaylistManager extends IntentService
{
	
	/**
	 * Creates the intent that makes this service load a playlist file. Use the
	 *  returned {@link Intent} as parameter to call {@link Context#startService(Intent)}.
	 *  <p>The file is loaded regardless of its age.</p>
	 * @param context Context to use to create the intent from.
	 * @param filename Name of the playlist file to load.
	 * @see #ACTION_LOAD
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		// Prepare intent
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1592620380_9066ee76db_PlaylistManager.class);

		// Set appropriate parameters
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero makes loadPlaylist skip the age check, so the file is loaded however old it is; an
		// intent without this extra would fall back to ONE_DAY instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	
	/**
	 * Reads the status of this service from the shared preferences.
	 * @param contextWrapper	Context to get the application preferences from.
	 * @return Returns the class <i>PlaylistStatus</i> value corresponding to the current state of this service. If the
	 * status information is not available, it returns <u>PlaylistStatus.UNKNOWN</u>.
	 * @see PlaylistStatus
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
	{
		// Returned when the preferences are unavailable or hold no status yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;				// Default status

		// Prepare preferences
		SharedPreferences sharedPref = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null)
		{
			// Read the current status
			if ( sharedPref.contains(KEY_STATUS) )
			{
				// Get preferred
				String name = sharedPref.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant, so renaming a constant breaks reading a status stored
				// under the old name.
				status = PlaylistStatus.valueOf(name);
			}
		}
		return status;
	}
	

	/**
	 * Recovers the prefix used for the actions and broadcasts of this service.
	 * @return Returns the prefix of the action and broadcast names.
	 */
	public static String getPackagePrefix()
	{
		return PACKAGE_PREFIX;
	}
	

	/**
	 * Gives a playlist to the service, as the current playlist.
	 * @param newCurrent	Playlist that should be considered the one currently in use.
	 * @see Playlist
	 */
	static void setCurrentPlaylist(Playlist newCurrent)
	{
		currentPlaylist = newCurrent;
	}
	

	/**
	 * Checks if the service is currently expanding a playlist.
	 * @param contextWrapper	Context to get the application preferences from.
	 * @return Returns whether a playlist is being expanded. 
	 *  Current playlist may not be ready at this point!
	 * @see #getCurrentPlaylist()
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		// The status is read from shared preferences rather than the service field, so callers
		// outside the service see the last value stored by setStatus.
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING; 
	}

	
	/**
	 * Checks if the service is currently loading or expanding a playlist.
	 * @param contextWrapper	Context to get the application preferences from.
	 * @return Returns whether a playlist is being loaded from a file or expanded. 
	 *  Current playlist may not be ready at this point!
	 * @see #getCurrentPlaylist()
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		// A single read is used so both comparisons test the same stored value.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}

	
	/**
	 * Checks if the service is currently saving or expanding a playlist.
	 * @param contextWrapper	Context to get the application preferences from.
	 * @return Returns whether a playlist is being saved to a file or expanded. 
	 *  Current playlist may not be ready at this point!
	 * @see #getCurrentPlaylist()
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}

	
	//---------------------------------------------- Constants -----------------------------------------------------------------------------

    /** Name of the shared preferences where the status is stored. */
    private static final String PREFS_NAME     = "com.elbedor.app.Audioplayer_1592620380_9066ee76db.PlaylistManager";

    /** Prefix of the action and broadcast names. */
    private static final String PACKAGE_PREFIX = "com.elbedor.app.Audioplayer_1592620380_9066ee76db.PlaylistManager.";

    /** Default maximum age of a playlist file to load: one day in milliseconds. */
    private static final long ONE_DAY = 86400000L;
	
	/**
	 * Action that loads a playlist from flash memory file, replacing the current playlist in memory.
	 *  Use {@link #createLoadIntent(Context, String)} to request this action.</br>
	 * <u>Input parameters:</u>
	 * <ul>
	 * <li>FILENAME -&gt; file name to load the playlist from</li>
	 * <li>MAX_AGE_MILLISECS -&gt; maximum age in milliseconds of the file (since the last save; loads unconditionally if value is <= 0)</li>
	 * </ul>
	 */
    private static final String ACTION_LOAD   = PACKAGE_PREFIX + "action.LOAD";
	
	/**
	 * Action that expands the current playlist with the data of string array resources, replacing the current
	 *  playlist in memory.</br>
	 * <u>Input parameters:</u>
	 * <ul>
	 * <li>FILES_RES_ID -&gt; string array resource ID for track files</li>
	 * <li>TITLES_RES_ID -&gt; string array resource ID for track titles</li>
	 * <li>DESCRIPTIONS_RES_ID -&gt; string array resource ID for track descriptions</li>
	 * <li>TRACK_TYPES_RES_ID -&gt; string array resource ID for track types</li>
	 * <li>FILENAME -&gt; file name to use for saving the expanded playlist (only used when SAVE_AFTER_EXPANDING is 
	 *          set to true)</li>
	 * <li>SAVE_AFTER_EXPANDING -&gt; whether to save the playlist to flash memory</li>
	 * </ul>
	 */
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";

    /**
	 * Action that saves the current playlist in memory to flash memory file.</br>
	 * <u>Input parameters:</u>
	 * <ul>
	 * <li>FILENAME -&gt; file name to use to save the playlist to</li>
	 * </ul>
	 */
    private static final String ACTION_SAVE   = PACKAGE_PREFIX + "action.SAVE";

	/**
	 * Action that cancels the task currently executed and stops the service.</br>
	 * <u>Input parameters:</u> None.
	 */
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    /**
	 * Broadcast sent when a playlist has been loaded.</br>
	 * <u>Extra parameters:</u>
	 * <ul>
	 * <li>FILENAME -&gt; file name to load the playlist from</li>
	 * <li>PLAYLIST_ID -&gt; ID of the current playlist</li>
	 * </ul>
     * @see Playlist
	 */
    private static final String BROADCAST_PLAYLIST_LOADED      = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast sent when a playlist has been expanded.</br>
	 * <u>Extra parameters:</u>
	 * <ul>
	 * <li>PLAYLIST_ID -&gt; ID of the current playlist</li>
	 * </ul>
	 * @see Playlist
	 */
    private static final String BROADCAST_PLAYLIST_EXPANDED    = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast sent when a playlist has been saved.</br>
	 * <u>Extra parameters:</u>
	 * <ul>
	 * <li>FILENAME -&gt; file name to save the playlist to</li>
	 * </ul>
	 * @see Playlist
	 */
    private static final String BROADCAST_PLAYLIST_SAVED       = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast sent when a playlist couldn't be loaded from its file.</br>
	 * <u>Extra parameters:</u>
	 * <ul>
	 * <li>STATUS -&gt; name of <i>PlaylistStatus</i></li>
	 * <li>FILENAME -&gt; file name used to load the playlist from</li>
	 * </ul>
	 * @see Playlist
	 */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED  = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast sent when an error ocurred while processing a playlist (load, expansion or saving).</br>
	 * <u>Extra parameters:</u>
	 * <ul>
	 * <li>STATUS -&gt; name of <i>PlaylistStatus</i></li>
	 * <li>FILENAME -&gt; file name used to load or save the playlist to/from</li>
	 * <li>PLAYLIST_ID -&gt; ID of the playlist</li>
	 * </ul>
	 * @see Playlist
	 */
    private static final String BROADCAST_ERROR                = PACKAGE_PREFIX + "broadcast.ERROR";




    /**
     * Extra keys use a prefix different from PACKAGE_PREFIX; senders and receivers must use these
     * exact strings.
     */
    private static final String EXTRA_FILENAME				 = "com.elbedor.app.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID			 = "com.elbedor.app.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS                 = "com.elbedor.app.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS		 = "com.elbedor.app.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID           = "com.elbedor.app.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID          = "com.elbedor.app.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID    = "com.elbedor.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID     = "com.elbedor.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING   = "com.elbedor.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Key under PREFS_NAME that setStatus writes and readStatus reads; both must use the same key.
     */
    private static final String KEY_STATUS           = "STATUS";


	//---------------------------------------------- Data members --------------------------------------------------------------------------
	
    private static Playlist currentPlaylist;
    
    
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * updates these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
	private volatile Playlist.PlaylistFile storage;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    
    
    /**
     * Creates the service with the name of its worker thread.
     * @see IntentService
     */
    public Audioplayer_1592620380_9066ee76db_PlaylistManager()
	{
		// The name is given to the IntentService worker thread.
		super("Audioplayer_1592620380_9066ee76db_PlaylistManager");
	}

    
    /**
     * Saves the provided playlist to a file in flash memory using the given file name. The status of this
     *  service is updated through the private member {@link #status}; an error broadcast is sent if saving fails.
     * @param playlist	Playlist to save in memory; if it is <b>null</b> nothing will be saved.
     * @param fileName	String with the name to use for the playlist file.
     * @see Playlist
     * @see Playlist.PlaylistFile
     */
	private void savePlaylist(final Playlist playlist, final String fileName)
	{
        // Check parameters
		if (playlist == null || fileName == null || "".equals(fileName))
		{
    		// Set status
    		setStatus(PlaylistStatus.ERROR_SAVING);
            // The filename may be null here; broadcastError then leaves the extra out.
            broadcastError(fileName, null);
		}
		else
		{
    		// Set status
    		setStatus(PlaylistStatus.SAVING);

            // Create management object for saving it
           	storage = new Playlist.PlaylistFile(playlist);
            if (storage == null)
			{
            	return;
			}
            
			// Status moves to SAVED or ERROR_SAVING only after save returns, so readers polling
			// the preferences see SAVING for the whole write.
			try
			{
				// Save playlist to storage
                storage.save(this, fileName);
    			
            	// Set status
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
			}
            catch (IOException exc)
			{
				exc.printStackTrace();
				
            	// Set status
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
			}
		}
	}

    
    /**
     * Loads a playlist from a file in flash memory by using the given file name. The status of this service
     *  is updated through the private member {@link #status}.
     * @param fileName	File name to load the stored playlist from.
     * @param maxAge	Maximum age in milliseconds of the file (0 or negative values load it unconditionally).
     * @return	Playlist loaded from the storage file, or <b>null</b> if it couldn't be loaded.
     * @see Playlist.PlaylistFile
     * @see Playlist
     * @see #status
     * @see PlaylistStatus 
     */
	private Playlist loadPlaylist(final String fileName, final long maxAge)
	{
		Playlist output = null;
		
        // Create management object for reading it
        storage = new Playlist.PlaylistFile();
		// The storage field is shared with the cancel paths, so it is assigned before loading
		// starts so that a CANCEL arriving mid-load can reach it.
		if (storage != null)
		{
			try
			{
		        // The time is taken before the load, so the age does not include the time spent
		        // reading. Example: saved 1000 ms before this read and maxAge 86400000 gives age
		        // 1000, which counts as fresh.
		        long currentTime = System.currentTimeMillis();
				storage.load(this, fileName);
				if (!storage.isCancelled() && !storage.isFailed())
				{
					// A negative age means savedTime lies in the future; when maxAge is positive
					// this is treated as stale, like a file older than maxAge.
					long age = currentTime - storage.savedTime;
					
					// If file is too old, discard it immediately
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
                		// Set status
                        setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Retrieve the information from the file recently loaded
			            output = storage.getPlaylist(this);
			            
                		// Set status
                        setStatus(PlaylistStatus.FRESH);
                        
                		// Called only on a fresh load, before onHandleIntent sets currentPlaylist
                		// and broadcasts.
                		AudioService.onPlaylistLoaded(output);
					}
				}
				else if (storage.isFailed())
				{
					// The file could not be read
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException exc)
			{
				// No flash memory file is present
        		setStatus(PlaylistStatus.NOT_FOUND);
			}
            catch (IOException exc)
			{
				exc.printStackTrace();
                
            	// Set status
                setStatus(PlaylistStatus.ERROR_LOADING);
			}
            
		}
		// Null covers stale, missing, failed, cancelled and unreadable files; the status field
		// tells which.
		return output;
	}
    

	/**
	 * Updates the current status and stores it in the shared preferences.
	 * @see #status
	 * @see PlaylistStatus
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		status = newStatus;
		// The field is set before the preferences so broadcastError, which reads the field,
		// reports the new status.
		storeStatus(KEY_STATUS, newStatus);
	}

	
	/**
	 * Recovers the current playlist in memory.
	 * @return Returns the current playlist, or <b>null</b> if no playlist has been loaded, set or expanded yet.
	 * @see Playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	@Override
    public void onCreate()
	{
		super.onCreate();
		// Must run before any intent is handled, because every broadcast helper uses this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
	@Override
	public void onDestroy()
	{
		// Stop the operation currently in progress, if any
		if (status != PlaylistStatus.SAVING)
		{
			if (storage != null)
			{
	            if (storage.isLoading() || storage.isSaving())
				{
	            	// The state is set directly; loadPlaylist and onHandleIntent check isCancelled
	            	// afterwards.
	            	storage.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
			}
		}
		if (expander != null)
		{
            if (expander.isRunning() || expander.isPending())
			{
            	expander.cancel();
			}
		}
		super.onDestroy();
	}

		
	private void storeStatus(final String key, final PlaylistStatus status)
	{
		SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null)
		{
			SharedPreferences.Editor edit = sharedPref.edit();
			if (edit != null)
			{
				edit.putString(key, status.name());
				// commit writes synchronously, so readStatus called from another component sees
				// the new value right after setStatus returns.
				edit.commit();
			}
		}
	}


    private void broadcastPlaylistLoaded(final String fileName, final String playlistId)
    {
		// Put intent in local broadcast in order to notify loading is complete
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

	
    private void broadcastPlaylistExpanded(final String playlistId)
    {
		// Put intent in local broadcast in order to notify expanding is complete
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
    
	
	/**
	 * Notifies that the playlist has been saved to the specified file.
	 * @param fileName	String with the playlist file name the playlist was saved to.
	 */
	private void broadcastPlaylistSaved(final String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	
	/**
	 * Notifies an error with the current status.
     * @param fileName	String with the file name involved in the error (not sent if <b>null</b>).
     * @param playlistId	ID of the playlist involved in the error (not sent if <b>null</b>).
     */
    private void broadcastError(final String fileName, final String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field is sent, so setStatus must be called before this to report the right
        // error.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
		{
        	intent.putExtra(EXTRA_FILENAME, fileName);
		}
        if (playlistId != null)
		{
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
        broadcastManager.sendBroadcast(intent);
    }
	
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
        		// Set status
                setStatus(PlaylistStatus.LOADING);

        		// Prepare data
        		final String fileName    = intent.getStringExtra(EXTRA_FILENAME);
        		// ONE_DAY applies only when the extra is absent; createLoadIntent always sends 0.
        		final long maxAge        = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
        		
        		// Process data
        		if (fileName == null || "".equals(fileName))
        		{
            		// Set status
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
        		}
        		else
				{
                    // Load the playlist using the file name and its maximum age
                    Playlist playlist = loadPlaylist(fileName, maxAge);

            		// Check if operation was cancelled while running this action
                    if (cancelled || storage != null && storage.isCancelled() || expander != null && expander.isCancelled())
            		{
                		// Set status
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
            		}
            		// Else, proceed
            		else if (playlist != null)
					{
                		// The loaded playlist becomes the current one
                		currentPlaylist = playlist;
						broadcastPlaylistLoaded(fileName, playlist.id); 
					}
                    else
                    {
                        // Send broadcast
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra tells receivers why no playlist came back, for example
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcast);
                    }
				}
            }
            else if (ACTION_EXPAND.equals(action))
            {
        		// Set status
                setStatus(PlaylistStatus.EXPANDING);

        		// Prepare data
        		final Playlist playlist = currentPlaylist;
        		Playlist result = null;
        		
        		if (playlist != null)
        		{
	        		// Prepare resouces
	        		final int filesResID		 = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        		final int titlesResID		 = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        		final int descriptionsResID	 = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        		final int trackTypesResID	 = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        		final String fileName		 = intent.getStringExtra(EXTRA_FILENAME);
	        		// A null filename still passes this test, and savePlaylist then reports
	        		// ERROR_SAVING.
	        		final boolean saveAfter		 = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        		
	        		
	        		if (cancelled)
					{
						// Set status
			            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError(null, playlist.id);
			            return;
					}
	            	else if (playlist != null)
					{
	            		// Prepare resources
	                    Resources res = getResources();
	                    if (res != null)
						{
			                // Create management object for the expanding it
			                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
			                if (expander != null)
							{
		            			// Obtain the playlist expanded and notify the completion
		                        String[] files = res.getStringArray(filesResID);
		                        String[] titles = res.getStringArray(titlesResID);
		                        String[] trackDetails = res.getStringArray(descriptionsResID);
		                        String[] trackTypes = res.getStringArray(trackTypesResID);
		                        
		                        // Expand the current playlist with the data read from the resources
		                        expander.author = playlist.author;
		                        expander.version = playlist.version;
		                        expander.language = playlist.language;
		                        expander.category = playlist.category;
		                		// The new playlist copies the metadata of the current one; only
		                		// the tracks come from the resources.
		                		result = expander.expand(files, titles, trackDetails, trackTypes).getPlaylist();
							}
						}
					}
	                
	        		// Check if operation was cancelled while running this action
	                if (expander != null && expander.isCancelled())
					{
		            	// Set status
		                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, playlist.id);
					}
	                else
					{
		                if (result == null)
		                {
			            	// Set status
			                setStatus(PlaylistStatus.ERROR_EXPANDING);
			                broadcastError(null, playlist.id);
		                }
		                else if (saveAfter)
		                {
		            		// Set status
			                setStatus(PlaylistStatus.EXPANDED);
	                		
	                		AudioService.onPlaylistExpanded(result);
			            	
			            	// Set new playlist as the current playlist
			            	currentPlaylist = result;
			                // The expanded broadcast is sent before saving, so receivers get it
			                // even if the save later fails.
			                broadcastPlaylistExpanded(result.id);
			                
		                	// Save the new playlist to local file, as requested
			            	savePlaylist(result, fileName);
		                }
		                else
		                {
		            		// Set status
			                setStatus(PlaylistStatus.EXPANDED);
	                		
	                		AudioService.onPlaylistExpanded(result);
			            	
			            	// Set new playlist as the current playlist
			            	currentPlaylist = result;
			                broadcastPlaylistExpanded(result.id);
		                }
		
					}
        		}
        		else
        		{
        			// No playlist to expand
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);
        		}
            }
            else if (ACTION_SAVE.equals(action))
            {
        		// Set status
                setStatus(PlaylistStatus.SAVING);

        		// Prepare data
        		Playlist playlist = currentPlaylist;
        		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        		
                // The status is set to SAVING first so that onDestroy will not cancel this
                // storage.
                savePlaylist(playlist, fileName);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	// Do nothing: cancelling is handled in onStartCommand()
            }
        }
    }

    
    /**
     * Handles cancel requests as soon as they arrive, before the queued intents are processed.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// Check parameters
    	if (intent != null)
		{
    		// Prepare data
    		if ( ACTION_CANCEL.equals(intent.getAction()) )
    		{
        		// Propagate cancelling to the running operations
        		cancelled = true;
        		// CANCEL is handled here on the main thread because onHandleIntent runs queued
        		// intents one at a time, so it could not interrupt the current one.
        		if (storage != null)
				{
        			storage.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
        		if (expander != null)
				{
            		expander.cancel();
				}
        		
                // Stop the service
                stopSelf();
    		}
		}
        
    	// Go back
        return super.onStartCommand(intent, flags, startId);
    }



}
