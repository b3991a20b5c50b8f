package com.elbedor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.elbedor.app.AudioCacheMap.DeleteListener;
import com.elbedor.app.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Service that stores the information of the items in the cache, so the status
// can be queried by the clients. This service communicates directly with the
// file downloader service.
public class AudioCacheService
        extends Service
        implements AudioCacheApi
{
    /* Constants */

    // default cache capacity
    static int getDefaultCacheSize() { return 1024; }

    /* Static Members */

    private static Map<String, AudioCacheMap> cacheRegistry;

    // shared preferences name used for the service
    private static final String prefFile = "AudioCacheService";

    // shared preferences key prefix for marking files registered as "not found"
    private static final String pfxNotFound  = "notfound_";

    /* Members */

    // local broadcast manager to send and receive broadcasts
    LocalBroadcastManager broadcastManager;

    // notification manager to publish status notification
    private NotificationManager notificationManager;

    // notification builder, to publish internal file download progress
    private NotificationCompat.Builder notificationBuilder;

    // receiver for file download notifications from FileDownloader service
    private FileDownloaderReceiver downloaderReceiver;

    // receiver for "saved" notifications from AudioCacheSaver service
    private AudioCacheSaverReceiver saverReceiver;

    // receiver for "loaded" notifications from AudioCacheLoader service
    private AudioCacheLoaderReceiver loaderReceiver;

    // receiver for file download notifications from AudioCacheUpdater service
    private AudioCacheUpdaterReceiver updaterReceiver;

    // current cache file name
    private String currentKey = "";

    // name of the cache file being saved
    private String savingFile;

    // name of the cache file being loaded
    private String loadingFile;

    // name of the cache to load when finish saving the current cache
    private String pendingKey = "";

    // cache status listener to forward events to local broadcast
    private CacheStatusListener statusListener;

    // in-progress files: items whose download isn't started or not completed yet
    private Set<String> pendingDownloads;

    // count of active downloads
    private int activeDownloads;

    // internal listener to perform cleanup after cache is deleted from memory
    private DeleteListener deleteListener = new DeleteListener()
    {
        @Override
        public void onResult(String key, String path, boolean success)
        {
            // This runs when the cache map removes an item's file, and it reports success or
            // failure through local broadcasts.
            if (success) {
                // send a notification with the path of the file
                broadcastDeleted(key, path);
            }
            else {
                // send notification explaining the error
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // current file cache
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    // timestamp of the last cache change or load operation
    private long lastLoadTime;

    // timestamp of the last cache save operation
    private long lastSaveTime;

    /* Overrides */

    @Override
    public IBinder onBind(Intent intent) {
        // return the service object binder
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // initialize a local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // initialize the notification manager and channel
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        //noinspection ConstantConditions
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            // The low-importance channel, with badges, lights, vibration and lock-screen display
            // turned off, keeps the download notification silent.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // if necessary, initialize the cache hash map
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            // The EMPTY placeholder is replaced so that the listeners below are never attached to
            // it.
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }

        // assign the cache status listener to current cache map
        currentCache.statusListener = cacheStatusListener;

        // if necessary, initialize the intent filter and register the download broadcast receiver
        if (downloaderReceiver == null) {

            // Only these five downloader actions reach the receiver. A new downloader action has
            // to be added here to be handled.
            IntentFilter filter = new IntentFilter("com.elbedor.app.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.elbedor.app.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.elbedor.app.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.elbedor.app.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.elbedor.app.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                // The receiver is registered with LocalBroadcastManager, so it sees only
                // broadcasts sent within this app's process.
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // if necessary, initialize the intent filter and register the saver broadcast receiver
        if (saverReceiver == null) {

            IntentFilter filter = new IntentFilter("com.elbedor.app.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.elbedor.app.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.elbedor.app.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Registering the saver receiver starts the service with no save in progress.
                savingFile = "";
            }
        }

        // if necessary, initialize the intent filter and register the loader broadcast receiver
        if (loaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.elbedor.app.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.elbedor.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.elbedor.app.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.elbedor.app.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Registering the loader receiver starts the service with no load in progress.
                loadingFile = "";
            }
        }

        // if necessary, initialize the intent filter and register the updater broadcast receiver
        if (updaterReceiver == null) {

            IntentFilter filter = new IntentFilter("com.elbedor.app.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.elbedor.app.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.elbedor.app.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // start processing only when there is an action to perform
        String action = intent.getAction();

        if (action.equals("com.elbedor.app.AudioCache.action.START")) {
            // do nothing, just start the service
        }
        else if (action.equals("com.elbedor.app.AudioCache.action.SET_ITEM")) {
            // nothing to do for this action
        }

        // check if the intent action is "save cache"
        else if (action.equals("com.elbedor.app.AudioCache.action.SAVE_CACHE"))
        {
            // read the file name from extras
            String key = intent.getStringExtra("com.elbedor.app.extra.FILENAME");
            if (key == null || key.length() == 0)
            {
                // file name is empty: check if there is a current cache loaded
                if (currentKey != null && currentKey.length() > 0)
                    key = currentKey;
            }

            // save always, or only when there are unsaved changes if requested
            boolean changedOnly = intent.getBooleanExtra("com.elbedor.app.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED, the cache is saved even when nothing has changed since the
            // last save.
            if (!changedOnly || hasUnsavedChanges()) {
                saveFile(key);
            }
        }

        // check if the intent action is "load cache"
        else if (action.equals("com.elbedor.app.AudioCache.action.LOAD_CACHE"))
        {
            // get the cache file name from the intent
            String key = intent.getStringExtra("com.elbedor.app.extra.FILENAME");
            if ((key == null || key.length() == 0)
                    && currentKey != null && currentKey.length() > 0)
            {
                // file name is empty: check if there is a current cache loaded
                key = currentKey;
            }

            // start a new cache loader
            loadFile(key);
        }

        // check if the intent action is "download file"
        else if (action.equals("com.elbedor.app.AudioCache.action.DOWNLOAD"))
        {
            // read extra data to configure the download operation
            String fromUri      = intent.getStringExtra("com.elbedor.app.extra.FROM_URI");
            boolean overwrite   = intent.getBooleanExtra("com.elbedor.app.extra.OVERWRITE", false);
            boolean autoplay    = intent.getBooleanExtra("com.elbedor.app.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.elbedor.app.extra.AUTOPLAY_INTENT");

            // queue the download
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }

        // check if the intent action is "delete file"
        else if (action.equals("com.elbedor.app.AudioCache.action.DELETE"))
        {
            // read the file key and call the delete file function
            String key = intent.getStringExtra("com.elbedor.app.extra.FROM_URI");
            deleteCachedFile(key);
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it, so the
        // in-memory state is lost until the next start.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // return "true" to get notified when rebinding
        return true;
    }

    @Override
    public void onDestroy()
    {
        // unregister the local broadcast receiver for download notifications
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // unregister the local broadcast receiver for saved cache notifications
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        // unregister the local broadcast receiver for loaded cache notifications
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        // unregister the local broadcast receiver for updater notifications
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save the cache if it has changed
        saveIfChanged();

        // disconnect the private listeners used to link cache and service
        if (currentCache != null) {
            // The listeners are detached because a registered map can outlive this service
            // instance.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }

        currentCache = null;
        super.onDestroy();
    }

    /* Methods */

    // start foreground state and increment active downloads count
    private void startForegroundNotification(Notification notification)
    {
        ++activeDownloads;
        // Every download shares one notification id, so there is at most one foreground
        // notification.
        startForeground(R.id.audio_download_notification, notification);
    }

    // sets an audio cache map as the cache to use for the specified key
    public static void registerCache(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0)
        {
            if (cacheRegistry == null) {
                // A ConcurrentHashMap is used because the registry is static and shared with the
                // saver and loader components.
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (cacheRegistry != null)
            {
                if (cache != null) {
                    cacheRegistry.put(key, cache);
                }
                else {
                    // Passing a null cache unregisters the key. An empty or null key changes
                    // nothing.
                    cacheRegistry.remove(key);
                }
            }
        }
    }

    // returns the stored cache map for a specified key
    public static AudioCacheMap getCache(String key) {
        return (key != null && key.length() > 0 && cacheRegistry != null)
                ? cacheRegistry.get(key)
                : null;
    }

    // sets a not found flag for the specified key
    private static void markNotFound(Context context, String key)
    {
        if (key != null && key.length() > 0)
        {
            SharedPreferences pref = context.getSharedPreferences(prefFile, Context.MODE_PRIVATE);
            if (pref != null)
            {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    // The flag is stored under the prefix plus the cache file name; for example,
                    // the file "list1" is stored as "notfound_list1". apply writes it in the
                    // background.
                    editor.putBoolean(pfxNotFound + key, true);
                    editor.apply();
                }
            }
        }
    }

    // triggers a cache saver service for the given cache
    private void startSaver(String filename, AudioCacheMap saveCache)
    {
        // A save is skipped when no file name is given or when the same file is already being
        // saved. savingFile is cleared only by the saver receiver or by onDestroy.
        if (filename != null && filename.length() > 0 && saveCache != null
                && !filename.equals(savingFile))
        {
            // start the AudioCacheSaver service
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);

            // register the cache so the saver can find it by file name
            registerCache(filename, saveCache);

            // put the file name to save, and the time the save starts
            saverIntent.putExtra("com.elbedor.app.extra.FILENAME", filename);
            saverIntent.putExtra("com.elbedor.app.extra.TIMESTAMP", System.currentTimeMillis());

            // the service automatically starts in foreground
            savingFile = filename;
            // The saver is started as a foreground service, so on newer Android versions it has to
            // call startForeground itself soon after it starts.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    // select an existing cache map or create a new one to use as current
    private void selectFile(String newFile, boolean merge)
    {
        // check if the cache for the key is already loaded
        AudioCacheMap newCache = getCache(newFile);
        // An unknown file gets a fresh cache that is registered first and then filled by the
        // loader. With merge set, it starts with the entries of the previous current cache, since
        // the LOADED pass finds this same registered map and merges nothing more.
        if (newCache == null)
        {
            // create the cache and assign a delete listener (to perform cleanup after item is removed)
            newCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            if (merge && currentCache != null) {
                newCache.merge(currentCache);
            }
            currentCache = newCache;

            // assign the cache status listener to current cache map
            currentCache.statusListener = cacheStatusListener;

            // register the new cache
            registerCache(newFile, currentCache);

            // trigger a loader service for the new cache
            loadFile(newFile);
        }
        else
        {
            // assign the private delete and status listeners
            newCache.deleteListener = deleteListener;
            // A cache taken from the registry may have been built elsewhere, so this service's
            // listeners are attached before it becomes current.
            newCache.statusListener = cacheStatusListener;

            // if required, merge current cache to known cache
            if (merge && currentCache != null && newCache != currentCache) {
                // With merge set, the entries of the previous current cache are folded into the
                // selected one. It is never merged into itself.
                newCache.merge(currentCache);
            }

            // assign the cache to use as current
            currentCache = newCache;
        }

        // assign the name of the cache to switch to
        currentKey = newFile;
    }

    // saves the current cache file if there are changes since last save
    private void saveIfChanged()
    {
        if (hasUnsavedChanges())
        {
            startSaver(currentKey, currentCache);
        }
    }

    // broadcast a message indicating that a file is already available in the cache
    private void broadcastAlreadyInCache(String uriFrom, String pathTo)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.elbedor.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.elbedor.app.extra.FROM_URI", uriFrom);
        broadcast.putExtra("com.elbedor.app.extra.TO_PATH", pathTo);

        // broadcast the message
        broadcastManager.sendBroadcast(broadcast);
    }

    // returns a value indicating that there are unsaved changes since last load operation
    private boolean hasUnsavedChanges()
    {
        // Unsaved changes are tracked by time alone. Every status change and every completed load
        // sets lastLoadTime, and only a SAVED broadcast for the file being saved sets
        // lastSaveTime. For example, a load at 1000 followed by a save at 1500 means no changes; a
        // status change at 1600 then makes 1600 > 1500, so the cache needs saving again.
        return (lastLoadTime > lastSaveTime);
    }

    // creates an instance of the notification builder used to publish internal download progress
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            // The builder is created once and reused, so each progress update replaces the text
            // and the bar on the same notification.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setOnlyAlertOnce(true)
                    .setTicker("")
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // adds a URI to the set of pending downloads
    private void addPendingDownload(String fromUri)
    {
        if (pendingDownloads == null) {
            // The set is created lazily and reset to null when it becomes empty. isPending handles
            // the null case by returning false.
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /* Overloads */

    // saves the current cache under the given file name
    private void saveFile(String filename) {
        startSaver(filename, currentCache);
    }

    // triggers a cache loader service for a given file
    final void loadFile(String filename)
    {
        // Loading the same file twice in a row is ignored until a loader broadcast clears
        // loadingFile. An empty or null name is ignored.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile))
        {
            // start the AudioCacheLoader service
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

            // put the file name to load
            loaderIntent.putExtra("com.elbedor.app.extra.FILENAME", filename);

            // start the loader and mark as loading the current file
            loadingFile = filename;
            startService(loaderIntent);

            // if the pending name matches the current file, the operation was successfully triggered,
            // so set the pending name to "no cache".
            if (filename.equals(pendingKey)) {
                pendingKey = "";
            }
        }
    }

    /* Interface Implementations */

    // AudioCacheApi implementation

    // adds or updates an element in the current cache
    public final void setItemSize(String uri, int length) {
        if (currentCache != null) {
            currentCache.setSize(uri, length);
        }
    }

    // adds or updates an element in the current cache
    public final void setItemProgress(String uri, int length, CacheStatus status) {
        if (currentCache != null) {
            currentCache.setSizeAndStatus(uri, length, status);
        }
    }

    // updates an element in the current cache
    public final void setItemStatus(String uri, CacheStatus status) {
        if (currentCache != null) {
            currentCache.setStatus(uri, status);
        }
    }

    // adds or updates an element in the current cache
    public final void setItemFlag(String uri, boolean downloaded) {
        if (currentCache != null) {
            currentCache.setDownloaded(uri, downloaded);
        }
    }

    // download a file unless it is already in the cache
    @SuppressWarnings("UnusedReturnValue")
    public final boolean queueDownload(String fromUri)
    {
        return download(fromUri, false, false, null);
    }

    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // do nothing if the file is pending download
        if (isPending(fromUri)) {
            // A URI already in pendingDownloads counts as accepted. It does not start a second
            // downloader and does not add to activeDownloads.
            return true;
        }

        // don't do anything if the file key or cache is invalid
        if (currentCache == null || fromUri == null || fromUri.length() == 0) {
            return false;
        }

        // if a non-empty entry already exists in the cache, check if it really exists
        if (!overwrite && currentCache.isDownloaded(fromUri))
        {
            // check that the file is not already downloaded
            String toPath = currentCache.getLocalPath(fromUri);
            // An entry flagged as downloaded is trusted only if its file still exists on disk.
            // Otherwise the item is downloaded again.
            File localFile = new File(toPath);
            if (localFile.exists())
            {
                // set the file as downloaded in the internal cache
                currentCache.setStatus(fromUri, CacheStatus.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                return true;
            }
        }

        // don't download if there is no network available
        if (!NetworkUtils.isNetworkAvailable()) {
            return false;
        }

        // mark the item as queued
        currentCache.setStatus(fromUri, CacheStatus.QUEUED);

        // check if parent folder exists in disk, and if not, create it
        File rootPath = new File(currentCache.getBasePath());
        //noinspection ResultOfMethodCallIgnored
        rootPath.mkdirs();

        // build the file path for the download and store it in the cache metadata
        String toPath = currentCache.createPath(fromUri);
        // The path is stored in the cache first, and the downloader receives the value read back
        // through getLocalPath.
        currentCache.setPath(fromUri, toPath);


        // start the file downloader with an intent
        Intent intent = new Intent(this, FileDownloader.class);

        // pass the download data to the file downloader
        intent.putExtra("com.elbedor.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.elbedor.app.extra.TO_PATH", currentCache.getLocalPath(fromUri));

        // configure download rules
        intent.putExtra("com.elbedor.app.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.elbedor.app.extra.AUTOPLAY", autoplay);

        // add extra arguments
        intent.putExtra("com.elbedor.app.extra.AUDIO_CACHE_FILENAME", currentKey);
        intent.putExtra("com.elbedor.app.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.elbedor.app.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        // do not overwrite existing files
        intent.putExtra("com.elbedor.app.extra.OVERWRITE", false);

        // unacceptable MIME types (do not allow web pages)
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        // The text/html type is rejected so that an error or login page is not saved as audio.
        unacceptableTypes.add("text/html");
        intent.putStringArrayListExtra("com.elbedor.app.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

        // prepare the notification to use in the foreground service
        Notification notification = getNotificationBuilder().setContentText("").build();
        // The foreground notification and the activeDownloads count are taken only for a download
        // handed to the file downloader, whose completion releases them.
        startForegroundNotification(notification);

        // start the intent
        startService(intent);

        // file queued for download: add to list of pending downloads
        addPendingDownload(fromUri);
        return true;
    }

    // cancels a download that is queued or in progress
    public final void cancelDownload(String fromUri)
    {
        if (currentCache != null && fromUri != null && fromUri.length() > 0)
        {
            CacheStatus status = currentCache.getStatus(fromUri);
            // Only items in the QUEUED or DOWNLOADING state get a cancel request. The result
            // arrives later as a CANCELLED broadcast.
            if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING)
            {
                Intent intent = new Intent("com.elbedor.app.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.elbedor.app.extra.FROM_URI", fromUri);
                intent.putExtra("com.elbedor.app.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.elbedor.app.extra.AUDIO_CACHE_FILENAME", currentKey);
                startService(intent);
            }
        }
    }

    // returns a value indicating whether the specified URI is pending download
    final boolean isPending(String fromUri)
    {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    // switches the current cache to the given file, saving the previous one first
    public final void switchCache(String filename)
    {
        // A null filename throws here; an empty one does nothing.
        if (filename.length() > 0)
        {
            if (currentCache != null)
            {
                // Switching to the cache that is already current does nothing, so it triggers no
                // save.
                if (filename.equals(currentKey)) {
                    return;
                }

                // no cache selected yet: merge the current entries into the new cache
                if (currentKey == null || currentKey.length() <= 0) {
                    selectFile(filename, true);
                    return;
                }

                // register and save the previous cache before switching
                registerCache(currentKey, currentCache);
                saveFile(currentKey);
            }
            selectFile(filename, false);
        }
    }

    // returns the cache base path of the current cache
    public final String getBasePath() {
        return (currentCache != null) ? currentCache.getBasePath() : "";
    }

    // deletes the file from disk
    public final boolean deleteCachedFile(final String key)
    {
        // Deletion needs a cache, a non-empty key, and an item flagged as downloaded. Any other
        // case returns false without touching the item.
        if (currentCache == null || key == null || key.length() == 0 ||
                !currentCache.isDownloaded(key)) {
            return false;
        }

        final String toPath = currentCache.getLocalPath(key);
        if (toPath != null && toPath.length() > 0)
        {
            if (new File(toPath).exists())
            {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(boolean success)
                    {
                        // This callback runs after the file deletion task finishes. Only a
                        // successful delete clears the downloaded flag; a failure leaves the item
                        // as it was and broadcasts an error.
                        if (success)
                        {
                            // set the file to not downloaded
                            currentCache.setDownloaded(key, false);
                            currentCache.setStatus(key, CacheStatus.READY);

                            // send a notification with the path of the file
                            broadcastDeleted(key, toPath);
                        }
                        else
                        {
                            // send notification explaining the error
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, toPath));

                        }
                    }
                }).execute(toPath);
            }
            else
            {
                // file doesn't exist: just mark as not downloaded to reset the item
                currentCache.setDownloaded(key, false);
                currentCache.setStatus(key, CacheStatus.READY);
            }
        }
        // True means the request was accepted, not that the file was removed, since the deletion
        // finishes asynchronously.
        return true;
    }

    // returns the cache item for the specified key
    public final CacheItem getItem(String key) {
        return (currentCache != null) ? currentCache.getItem(key) : CacheItem.empty();
    }

    // returns a value indicating whether the specified key has download information stored in cache
    public final boolean hasItem(String key) {
        return (currentCache != null) && currentCache.contains(key);
    }

    // returns a value indicating whether the item for the specified key was downloaded or not
    public final boolean isDownloaded(String key) {
        return (currentCache != null) && currentCache.isDownloaded(key);
    }

    // returns the local path of an element in the cache
    public final String getLocalPath(String key) {
        return (currentCache != null) ? currentCache.getLocalPath(key) : "";
    }

    // returns the temp path of an element in the cache
    public final String getTempPath(String key) {
        return (currentCache != null) ? currentCache.getTempPath(key) : "";
    }

    // broadcasters

    // broadcasts a message indicating that the cache contents were loaded from disk
    final void broadcastLoaded(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.elbedor.app.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.elbedor.app.extra.FILENAME", filename);

        // broadcast the message
        broadcastManager.sendBroadcast(broadcast);
    }

    // broadcasts a message indicating that a file is ready for playback after downloading completion
    final void broadcastDownloaded(String uriFrom, String pathTo)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.elbedor.app.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.elbedor.app.extra.FROM_URI", uriFrom);
        broadcast.putExtra("com.elbedor.app.extra.TO_PATH", pathTo);

        // broadcast the message
        broadcastManager.sendBroadcast(broadcast);
    }

    // broadcasts a message indicating that a file has been deleted from disk
    final void broadcastDeleted(String key, String path)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.elbedor.app.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.elbedor.app.extra.FROM_URI", key);
        broadcast.putExtra("com.elbedor.app.extra.TO_PATH", path);

        // broadcast the message
        broadcastManager.sendBroadcast(broadcast);
    }

    // broadcasts a message indicating that a cache operation was cancelled
    final void broadcastCancelled(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.elbedor.app.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.elbedor.app.extra.FILENAME", filename);

        // broadcast the message
        broadcastManager.sendBroadcast(broadcast);
    }

    // broadcasts an error message for a failed cache operation
    final void broadcastError()
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.elbedor.app.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.elbedor.app.extra.FILE", "");

        // broadcast the message
        broadcastManager.sendBroadcast(broadcast);
    }

    // broadcasts an error message for a failed cache operation
    final void broadcastErrorMessage(String key, String message)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.elbedor.app.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.elbedor.app.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.elbedor.app.extra.FILE", key);

        // broadcast the message
        broadcastManager.sendBroadcast(broadcast);
    }

    // loads another cache file to merge it into the current cache and delete it
    public final void mergeAndDeleteCache(String key)
    {
        if (key.length() > 0)
        {
            // do not try to load an empty cache or a cache which was already marked as not found
            // (avoid several "file not found" messages saying that the cache can't be loaded)
            boolean notFound = false;
            if (key.length() > 0)
            {
                SharedPreferences pref = getSharedPreferences(prefFile, MODE_PRIVATE);
                if (pref != null) {
                    notFound = pref.getBoolean(pfxNotFound + key, false);
                }
            }
            // A file recorded as not found, or the current file itself, is never loaded for
            // merging. This avoids repeated not-found errors for the same name.
            if (!notFound && !key.equals(currentKey))
            {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.elbedor.app.extra.FILENAME", key);
                // The MERGE_AND_DELETE flag comes back in the loader's broadcasts and selects the
                // merge branch in AudioCacheLoaderReceiver.
                loadIntent.putExtra("com.elbedor.app.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    // broadcast receivers

    // local broadcast receiver for download notifications
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.elbedor.app.extra.AUDIO_CACHE_FILENAME");
            // A broadcast is treated as belonging to the current cache only when its cache file
            // name matches currentKey. A null or different name takes the paths for another cache
            // file.
            boolean current = (filename != null && filename.equals(currentKey));

            // check if the notification is for a download that started
            if ("com.elbedor.app.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                // check that the given key exists in cache
                String uriFrom = intent.getStringExtra("com.elbedor.app.extra.FROM_URI");
                // A broadcast for another cache file is still applied here if the current cache
                // happens to hold the same URI.
                if (uriFrom != null && uriFrom.length() > 0 && (current || currentCache.contains(uriFrom)))
                {
                    // update the status of the item based on broadcast extra data
                    String pathTo = intent.getStringExtra("com.elbedor.app.extra.TO_PATH");
                    currentCache.setStatus(uriFrom, CacheStatus.DOWNLOADING);
                    addPendingDownload(uriFrom);

                    // send the notification to any interested receiver on local context
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.elbedor.app.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.elbedor.app.extra.FROM_URI", uriFrom);
                    broadcast.putExtra("com.elbedor.app.extra.TO_PATH", pathTo);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }

            // check if the notification is for a download that completed
            if ("com.elbedor.app.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                // check that the given key exists in cache
                String uriFrom = intent.getStringExtra("com.elbedor.app.extra.FROM_URI");
                if (uriFrom != null && uriFrom.length() > 0)
                {
                    // don't change status and flag of current cache if an item wasn't added or updated
                    // (i.e. an update broadcast was received before the service being restarted)
                    boolean updatePending = false;
                    if (current || currentCache.contains(uriFrom))
                    {
                        // update the status of the item based on broadcast extra data
                        String pathTo = intent.getStringExtra("com.elbedor.app.extra.TO_PATH");
                        currentCache.setDownloaded(uriFrom, true);
                        currentCache.setStatus(uriFrom, CacheStatus.DOWNLOADED);

                        // check if URL is pending
                        if (current || isPending(uriFrom)) {
                            updatePending = true;
                        }

                        // check if an intent is provided to notify on file completion
                        if (intent.getBooleanExtra("com.elbedor.app.extra.AUTOPLAY", false))
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.elbedor.app.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try {
                                    // An autoplay intent that has already been cancelled is
                                    // ignored, so the download still counts as complete.
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException pcex) {
                                    // do nothing
                                }
                            }
                        }

                        // remove the URL from pending download list
                        if (pendingDownloads != null)
                        {
                            // Removing the last URI drops the set back to null, which the other
                            // paths expect.
                            pendingDownloads.remove(uriFrom);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // send the notification to any interested receiver on local context
                        broadcastDownloaded(uriFrom, pathTo);
                        if (updatePending)
                        {
                            // Each completed pending download releases one unit of
                            // activeDownloads. The count is clamped at zero so extra completion
                            // broadcasts cannot drive it negative. Only when it reaches zero is
                            // the cache saved and the foreground state dropped.
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // the download belongs to another cache file: let the updater mark it as downloaded there
                    if (!current)
                    {
                        String filePath = intent.getStringExtra("com.elbedor.app.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() &&
                                uriFrom != null && !uriFrom.isEmpty() &&
                                filePath != null && !filePath.isEmpty())
                        {
                            Intent updaterIntent = new Intent("com.elbedor.app.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All of the downloader's extras are copied, including the
                                // autoplay flag and intent, so the updater's SAVED broadcast can
                                // fire autoplay later. The three puts below then override the
                                // cache name, key and path.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.elbedor.app.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.elbedor.app.extra.KEY", uriFrom);
                            updaterIntent.putExtra("com.elbedor.app.extra.PATH", filePath);
                            // The updater is started with startForegroundService, so on newer
                            // Android versions it has to enter the foreground shortly after it
                            // starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // check if the notification is for a download that is making progress
            else if ("com.elbedor.app.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // check that the given key exists in cache and that it's being downloaded
                String uriFrom = intent.getStringExtra("com.elbedor.app.extra.FROM_URI");
                if (uriFrom != null && uriFrom.length() > 0 && (current || currentCache.contains(uriFrom)))
                {
                    // update the status of the item based on broadcast extra data
                    long completed  = intent.getLongExtra("com.elbedor.app.extra.PROGRESS_BYTES", 0);
                    long total      = intent.getLongExtra("com.elbedor.app.extra.TOTAL_BYTES", 0);

                    // truncate the path to be displayed before setting the notification message
                    String pathTo = intent.getStringExtra("com.elbedor.app.extra.TO_PATH");
                    String title = "";
                    if (pathTo != null) {
                        title = pathTo;
                        // Only the file name is shown. For example, "/data/cache/a/song.mp3"
                        // becomes "song.mp3". If there is no '/', a '\\' separator is tried, and a
                        // path with neither is shown whole.
                        int lastSlash = title.lastIndexOf('/');
                        if (lastSlash < 0) {
                            lastSlash = title.lastIndexOf('\\');
                        }
                        if (lastSlash >= 0) {
                            title = title.substring(lastSlash + 1);
                        }
                    }

                    // display the progress of the download in a status notification
                    Notification notification = getNotificationBuilder().setContentText(title).setProgress((int)total, (int)completed, false).build();
                    // This posts under the same id used by startForeground, so it updates the
                    // foreground notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // check if the notification is for a download that was cancelled
            else if ("com.elbedor.app.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // check that the given key exists in cache
                String uriFrom = intent.getStringExtra("com.elbedor.app.extra.FROM_URI");
                if (uriFrom != null && uriFrom.length() > 0 && (current || currentCache.contains(uriFrom)))
                {
                    // update the status of the item based on broadcast extra data
                    currentCache.setStatus(uriFrom, CacheStatus.CANCELLED);

                    // check if URL is pending
                    boolean updatePending       = (current || isPending(uriFrom));
                    if (updatePending)
                    {
                        // remove the URL from pending download list
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(uriFrom);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // decrement the number of active downloads
                        --activeDownloads;
                        // This is the same release rule as for completed downloads: clamp at zero,
                        // then save if changed and leave the foreground state once nothing is
                        // active.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // check if the notification is for a download that failed
            else if ("com.elbedor.app.FileDownloader.broadcast.ERROR".equals(action))
            {
                // check that the given key exists in cache
                String uriFrom = intent.getStringExtra("com.elbedor.app.extra.FROM_URI");
                if (uriFrom != null && uriFrom.length() > 0 && (current || currentCache.contains(uriFrom)))
                {
                    // update the status of the item based on broadcast extra data
                    currentCache.setStatus(uriFrom, CacheStatus.ERROR);

                    // check if an error message was provided in the broadcast
                    String errorMessage = intent.getStringExtra("com.elbedor.app.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        // broadcast the message with the key of the failed item
                        broadcastErrorMessage(uriFrom, errorMessage);
                    }
                    else {
                        // error message empty: send a simple failed message
                        broadcastError();
                    }

                    // check if URL is pending
                    boolean updatePending       = (current || isPending(uriFrom));
                    if (updatePending)
                    {
                        // remove the URL from pending download list
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(uriFrom);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // decrement the number of active downloads
                        --activeDownloads;
                        // This is the same release rule: a failed pending download frees its slot,
                        // and the last one to finish triggers the save and stopForeground.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // local broadcast receiver for saved cache notifications
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.elbedor.app.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                // check if the file being saved matches current file
                String filename = intent.getStringExtra("com.elbedor.app.extra.FILENAME");
                // SAVED broadcasts for files other than the one this service is saving are ignored
                // and leave lastSaveTime unchanged.
                if (filename != null && filename.equals(savingFile))
                {
                    // update the timestamp of the last operation: the time the save started, so a
                    // change made while saving still counts as unsaved
                    lastSaveTime = intent.getLongExtra("com.elbedor.app.extra.TIMESTAMP", System.currentTimeMillis());

                    // broadcast the message
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.elbedor.app.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.elbedor.app.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);

                    // mark the cache as "not saving" anymore
                    savingFile = "";

                    // if there is a pending operation, execute now
                    if (pendingKey != null && pendingKey.length() > 0) {
                        loadFile(pendingKey);
                        pendingKey = "";
                    }
                }
            }
            else if ("com.elbedor.app.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                // check if the file being saved matches current file
                String filename = intent.getStringExtra("com.elbedor.app.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    // broadcast the message
                    broadcastCancelled(filename);

                    // mark the cache as "not saving" anymore
                    savingFile = "";

                    // if there is a pending operation, execute now
                    if (pendingKey != null && pendingKey.length() > 0) {
                        loadFile(pendingKey);
                        pendingKey = "";
                    }
                }
            }
            else if ("com.elbedor.app.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                // check if the file being saved matches current file
                String filename = intent.getStringExtra("com.elbedor.app.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    // broadcast the message
                    broadcastError();

                    // mark the cache as "not saving" anymore
                    savingFile = "";

                    // if there is a pending operation, execute now
                    if (pendingKey != null && pendingKey.length() > 0) {
                        loadFile(pendingKey);
                        pendingKey = "";
                    }
                }
            }
        }
    }

    // local broadcast receiver for loaded cache notifications
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.elbedor.app.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                // check if the file being loaded matches current file
                String filename = intent.getStringExtra("com.elbedor.app.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    // check if the operation is to merge loaded cache and delete
                    boolean merge = intent.getBooleanExtra("com.elbedor.app.extra.MERGE_AND_DELETE", false);
                    if (merge)
                    {
                        // do not continue merging if the file to load is current
                        if (!filename.equals(currentKey))
                        {
                            // check if the file is already being handled as cache
                            AudioCacheMap otherCache = getCache(filename);
                            // This works only when the loader has registered the loaded map under
                            // its file name. Otherwise the broadcast is ignored.
                            if (otherCache != null)
                            {
                                // merge existing cache: add any missing entry
                                if (otherCache != null)
                                {
                                    otherCache.deleteListener = deleteListener;
                                    otherCache.statusListener = cacheStatusListener;

                                    // if required, merge current cache to known cache
                                    if (otherCache != currentCache && currentCache != null) {
                                        otherCache.merge(currentCache);
                                    }

                                    // assign the cache to use as current
                                    currentCache = otherCache;

                                    // re-assign the current cache to the current tracks
                                    registerCache(currentKey, currentCache);
                                }

                                // delete the cache file from disk
                                File fCache = getFileStreamPath(filename);
                                String fcPath = fCache.getAbsolutePath();
                                if (fCache.exists())
                                {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    }).execute(fcPath);
                                }

                                // mark the file to prevent trying to load again (do not broadcast)
                                // prevents error messages saying that the cache file doesn't exist
                                markNotFound(AudioCacheService.this, filename);

                                // do not keep the merged cache registered
                                if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                                    // The source name is unregistered so that getCache no longer
                                    // returns the merged map under the old name.
                                    cacheRegistry.remove(filename);
                                }

                                // broadcast the message
                                lastLoadTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else if (filename.equals(currentKey))
                    {
                        // select the loaded cache and merge the current entries into it
                        selectFile(filename, true);

                        // the pending file has been loaded
                        if (filename.equals(pendingKey)) {
                            pendingKey = "";
                        }

                        // broadcast the message
                        lastLoadTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        // mark the cache as "not loading" anymore
                        loadingFile = "";
                    }
                }
            }
            else if ("com.elbedor.app.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                // check if the file being loaded matches current file
                String filename = intent.getStringExtra("com.elbedor.app.extra.FILENAME");
                // Cancellations of loads other than the tracked one are ignored.
                if (filename != null && filename.equals(loadingFile))
                {
                    // broadcast the message
                    broadcastCancelled(filename);

                    // mark the cache as "not loading" anymore
                    loadingFile = "";
                }
            }
            else if ("com.elbedor.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                // check if the file being loaded matches current file
                String filename = intent.getStringExtra("com.elbedor.app.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.elbedor.app.extra.MERGE_AND_DELETE", false);
                // A missing file during a merge is only recorded, with no error broadcast. Later
                // merge requests for that name are then skipped.
                if (merge)
                {
                    // prevents error messages saying that the cache file doesn't exist
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFile))
                {
                    // broadcast the message
                    broadcastError();

                    // mark the cache as "not loading" anymore
                    loadingFile = "";
                }
            }
            else if ("com.elbedor.app.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                // check if the file being loaded matches current file
                String filename = intent.getStringExtra("com.elbedor.app.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.elbedor.app.extra.MERGE_AND_DELETE", false);
                // Loader errors during a merge are silent. Other errors are reported only for the
                // file currently being loaded.
                if (!merge && filename != null && filename.equals(loadingFile))
                {
                    // broadcast the message
                    broadcastError();

                    // mark the cache as "not loading" anymore
                    loadingFile = "";
                }
            }
        }
    }

    // local broadcast receiver for file download notifications from AudioCacheUpdater service
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // check if the notification is for an update that completed
            if ("com.elbedor.app.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                // get the item key from the intent
                final String key = intent.getStringExtra("com.elbedor.app.extra.KEY");

                // check that the given key is valid
                if (key != null && key.length() > 0)
                {
                    // check if an intent is provided to notify on file completion
                    String pathTo = intent.getStringExtra("com.elbedor.app.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.elbedor.app.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.elbedor.app.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try {
                                // This follows the same rule as the downloader path: a cancelled
                                // autoplay intent is ignored.
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException pcex) {
                                // do nothing
                            }
                        }
                    }

                    // remove the file from pending downloads
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // send the notification to any interested receiver on local context
                        broadcastDownloaded(key, pathTo);

                        // A download finished through the updater releases its activeDownloads
                        // unit here, because the downloader receiver skipped that step for a cache
                        // other than the current one.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        // even if the URL isn't pending any more,
                        // it may be waited for response on another client
                        broadcastDownloaded(key, pathTo);
                    }
                }
                // Returning here keeps a SAVED broadcast from falling into the CANCELLED and ERROR
                // checks below.
                return;
            }

            // check if the notification is for an update that was cancelled
            if ("com.elbedor.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // get the item key from the intent
                final String key = intent.getStringExtra("com.elbedor.app.extra.KEY");

                // check that the given key is valid pending
                if (key != null && key.length() > 0 && isPending(key))
                {
                    // remove file from list of pending downloads
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // A cancelled update of a pending key releases its slot like a cancelled
                    // download.
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            // check if the notification is for an update that failed
            else if ("com.elbedor.app.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                // get the item key from the intent
                final String key = intent.getStringExtra("com.elbedor.app.extra.KEY");

                // check that the given key is valid pending
                if (key != null && key.length() > 0 && isPending(key))
                {
                    // remove file from list of pending downloads
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // A failed update of a pending key releases its slot like a failed download.
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    // cache listeners

    // internal cache status listener to link the cache to the service
    private CacheStatusListener cacheStatusListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheStatus status) {
            // update the timestamp of the last change
            // Any item status change marks the cache as changed relative to the last save, even if
            // the status is the same value as before.
            lastLoadTime = System.currentTimeMillis();

            // broadcast the message
            Intent broadcast = new Intent();
            broadcast.setAction("com.elbedor.app.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.elbedor.app.extra.STATUS", status.name());
            broadcast.putExtra("com.elbedor.app.extra.FILE", key);
            broadcastManager.sendBroadcast(broadcast);

            // forward the status change to the external listener
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };
}
