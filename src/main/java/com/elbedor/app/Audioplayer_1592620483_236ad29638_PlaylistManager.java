/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through in-process local broadcasts. Each phase is written as a
 * PlaylistStatus name into private shared preferences, so other components can read progress
 * through the static helpers. A load reads a file and, if it is recent enough, publishes it as the
 * static shared playlist. An expansion builds a new playlist from four string-array resources on
 * top of the shared one, replaces it and can then save it; a save writes the shared playlist to a
 * named file. A cancel request is caught on the main thread in onStartCommand and reaches the
 * running PlaylistFile or PlaylistExpander through fields.
 */
package com.elbedor.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.ArrayRes;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.elbedor.app.Playlist.PlaylistExpander;
import com.elbedor.app.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1592620483_236ad29638_PlaylistManager extends IntentService {

    // Actions
    protected static final String ACTION_LOAD = "com.example.app.Audioplayer_1592620483_236ad29638.PlaylistManager.action.LOAD";
    protected static final String ACTION_EXPAND = "com.example.app.Audioplayer_1592620483_236ad29638.PlaylistManager.action.EXPAND";
    protected static final String ACTION_SAVE = "com.example.app.Audioplayer_1592620483_236ad29638.PlaylistManager.action.SAVE";
    protected static final String ACTION_CANCEL = "com.example.app.Audioplayer_1592620483_236ad29638.PlaylistManager.action.CANCEL";

    // Broadcasts
    private static final String BROADCAST_NOT_LOADED = "com.example.app.Audioplayer_1592620483_236ad29638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_LOADED = "com.example.app.Audioplayer_1592620483_236ad29638.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_EXPANDED = "com.example.app.Audioplayer_1592620483_236ad29638.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = "com.example.app.Audioplayer_1592620483_236ad29638.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.example.app.Audioplayer_1592620483_236ad29638.PlaylistManager.broadcast.ERROR";

    // Prefs
    private static final String PREFS_ID = "com.example.app.Audioplayer_1592620483_236ad29638.PlaylistManager";
    /**
     * Key under which setStatus stores the status name in the preferences file named by PREFS_ID.
     */
    private static final String PREFS_STATUS = "STATUS";

    // Extras
    private static final String EXTRA_STATUS = "com.example.app.PlaylistManager.extra.STATUS"; // string
    private static final String EXTRA_PLAYLIST_ID = "com.example.app.PlaylistManager.extra.PLAYLIST_ID"; // string
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.app.PlaylistManager.extra.MAX_AGE_MILLISECS"; // long
    private static final String EXTRA_FILES_RES_ID = "com.example.app.PlaylistManager.extra.FILES_RES_ID"; // int
    private static final String EXTRA_TITLES_RES_ID = "com.example.app.PlaylistManager.extra.TITLES_RES_ID"; // int
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; // int
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.app.PlaylistManager.extra.TRACK_TYPES_RES_ID"; // int
    private static final String EXTRA_FILENAME = "com.example.app.PlaylistManager.extra.FILENAME"; // string
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // boolean

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; it always holds the value last written by setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the object of the current load or save, which each call replaces, so that a cancel
     * arriving on the main thread can mark it while work is running.
     */
    private volatile PlaylistFile storage;
    private volatile PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    private volatile boolean cancelled; // indicator for cancelling intent outside of playlist objects

    /**
     * Static hand-off between this service and the rest of the process: set after a successful
     * load or expansion, read as the base for expansion and as the playlist to save.
     */
    private static Playlist sharedPlaylist = null;

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise it returns the last value
     * written by setStatus, which can come from an earlier instance of the service because the
     * preferences outlive it.
     */
    static PlaylistStatus getLastStatus(ContextWrapper context) {

        PlaylistStatus s = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREFS_STATUS)) {
            s = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return s;
    }

    static Playlist getSharedPlaylist() {

        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist) {

        sharedPlaylist = playlist;
    }

    /**
     * The filename may be null; onHandleIntent then records ERROR_LOADING and broadcasts an error
     * rather than trying to read a file.
     */
    static Intent createLoadIntent(Context ctx, @Nullable String filename) {

        Intent i = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1592620483_236ad29638_PlaylistManager.class);

        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check

        return i;
    }

    public static String getPrefix() {

        return PREFS_ID + ".";
    }

    /**
     * These checks read the persisted status and not the field, so they work from any component
     * without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper context) {

        return getLastStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus s = getLastStatus(context);

        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus s = getLastStatus(context);

        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    public Audioplayer_1592620483_236ad29638_PlaylistManager() {

        super("Audioplayer_1592620483_236ad29638_PlaylistManager");
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Created before any intent is handled, so every broadcast sent below stays inside the app
        // process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still busy with an earlier request; the cancel intent is still passed on
     * and ignored in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (storage != null) {

                    // Setting the state directly lets the LOAD branch and loadPlaylist see
                    // isCancelled() once load returns.
                    storage.state = PlaylistFile.FileState.CANCELLED;
                }

                if (expander != null) {

                    expander.cancel();
                }

                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        // Leaves storage alone while the status is SAVING, so a write in progress is not marked
        // cancelled when the service is destroyed.
        if (this.status != PlaylistStatus.SAVING && storage != null && (storage.isLoading() || storage.isSaving())) {

            storage.state = PlaylistFile.FileState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {

            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // When the extra is missing a day is allowed: 60 * 60 * 24 * 1000 = 86,400,000 ms,
                // which fits in an int before being widened to long.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 24 * 1000); //a day

                // A null or empty name skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {

                    Playlist p = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked before the result, so even a playlist that was
                    // loaded is discarded once any cancel flag is set.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);

                    } else if (p != null) {

                        Intent i = new Intent();
                        i.setAction(BROADCAST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast so receivers can
                        // fetch it right away with getSharedPlaylist; the status stays FRESH as
                        // loadPlaylist left it.
                        sharedPlaylist = p;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        broadcastManager.sendBroadcast(i);

                    } else {

                        Intent i = new Intent();
                        i.setAction(BROADCAST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left (such as STALE or NOT_FOUND) so
                        // receivers can tell why nothing was loaded.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {

                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Takes one copy of the shared playlist so the whole branch works from the same
                // base even if it is replaced meanwhile.
                Playlist startPlaylist = sharedPlaylist;

                if (startPlaylist != null) {

                    Playlist p = null;
                    String startPlaylistId = startPlaylist.id;

                    // All four ids must name string-array resources; getStringArray throws
                    // Resources.NotFoundException for an id such as the default 0.
                    @ArrayRes
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    @ArrayRes
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    @ArrayRes
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    @ArrayRes
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean writeAfterExpand =
                        !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // null filename; startPlaylistId should not be null
                        broadcastError(null, startPlaylist.id);
                        return;

                    } else if (startPlaylist != null) {

                        Resources res = getResources();

                        if (res != null) {

                            // Assigned to the field before expand runs so that a cancel from
                            // onStartCommand can reach it; it takes the base playlist's id, name
                            // and settings.
                            expander = new PlaylistExpander(startPlaylist.id, startPlaylist.name);

                            if (expander != null) {

                                String[] fileNames = res.getStringArray(filesResId);
                                String[] trackTitles = res.getStringArray(titlesResId);
                                String[] trackDescriptions = res.getStringArray(descsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.autoSave = startPlaylist.autoSave;
                                expander.coverImageResId = startPlaylist.coverImageResId;
                                expander.description = startPlaylist.description;
                                expander.titlePrefix = startPlaylist.titlePrefix;

                                p = expander.expand(fileNames, trackTitles, trackDescriptions, trackTypes).getPlaylist();
                            }
                        }
                    }

                    // A cancelled expander takes priority over any playlist it returned.
                    if (expander != null && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // null filename; startPlaylistId should not be null
                        broadcastError(null, startPlaylistId);

                    } else if (p != null) {

                        // EXPANDED is set before the broadcast; an optional save then moves the
                        // status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service is told about the expanded p that replaces sharedPlaylist below.
                        AudioService.onPlaylistExpanded(p);

                        if (p != null) {

                            Intent i = new Intent();
                            i.setAction(BROADCAST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = p;

                            i.putExtra(EXTRA_PLAYLIST_ID, p.id);

                            broadcastManager.sendBroadcast(i);
                        }

                        if (writeAfterExpand) {

                            savePlaylist(p, filename);
                        }
                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // null filename; startPlaylistId should not be null
                        broadcastError(null, startPlaylistId);
                    }
                } else {

                    // No shared playlist exists to expand, so the error carries neither a filename
                    // nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // A null shared playlist or a null or empty filename ends in ERROR_SAVING and an
                // error broadcast from savePlaylist.
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {

                // handled by onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the file loaded, was not cancelled and passed the age check;
     * every other path returns null after setting a status that explains why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeLimit) {

        Playlist p = null;

        // A new PlaylistFile is created for every load and kept in the field so a cancel can mark
        // it.
        storage = new PlaylistFile();

        if (storage != null) {

            PlaylistStatus s = PlaylistStatus.UNKNOWN;

            try {

                long nowStamp = System.currentTimeMillis();
                long modStamp;

                storage.load(this, filename);

                if (!storage.isCancelled() && !storage.isFailed()) {

                    modStamp = storage.savedTime;

                    // Example: now 10,000, saved 4,000, limit 5,000 gives an age of 6,000, which
                    // is over the limit, so the file is STALE; a save time in the future gives a
                    // negative age and is also STALE.
                    if (maxAgeLimit > 0 && (((nowStamp - modStamp) < 0) || ((nowStamp - modStamp) > maxAgeLimit))) {

                        setStatus(PlaylistStatus.STALE);
                        p = null;

                    } else {

                        p = storage.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(p);
                    }
                } else if (storage.isFailed()) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {

                s = PlaylistStatus.NOT_FOUND;

            } catch (IOException e) {

                e.printStackTrace();

                s = PlaylistStatus.ERROR_LOADING;
            }

            if (s != PlaylistStatus.UNKNOWN) {

                setStatus(s);
            }
        }

        return p;
    }

    /**
     * Succeeds only with a non-null playlist and a non-empty name; every other path, including an
     * IOException, falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist p, String filename) {

        if (p != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            storage = new PlaylistFile(p);

            if (storage == null) {

                return;
            }

            try {

                storage.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                broadcastSaved(filename);

                // Returning here keeps a successful save from falling into the error reporting
                // below.
                return;

            } catch (IOException e) {

                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the preferences together, so getLastStatus agrees with what the
     * broadcasts report.
     */
    private void setStatus(PlaylistStatus s) {

        status = s;

        saveStatus(PREFS_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus s) {

        SharedPreferences settings = this.getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);

        if (settings != null) {

            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {

                editor.putString(key, s.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows and receivers calling getLastStatus see it.
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status; the filename and playlist id are added only when they are
     * not null, so receivers must cope with either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {

            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {

            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(i);
    }

    private void broadcastSaved(String filename) {

        Intent i = new Intent();
        i.setAction(BROADCAST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(i);
    }
}
