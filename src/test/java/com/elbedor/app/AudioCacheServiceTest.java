package com.elbedor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.elbedor.app.CacheItem.CacheStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Served by the stub server from stubs/audio/first-light.wav, which the first test compares
     * byte for byte.
     */
    private static final String TRACK = "http://localhost:8765/first-light.wav";
    private static final String BROADCAST = "com.elbedor.app.AudioCache.broadcast.";
    private static final String DOWNLOADER = "com.elbedor.app.FileDownloader.broadcast.";
    private static final String EXTRA = "com.elbedor.app.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private AndroidSystem system;
    private AudioCacheService cache;

    @Before
    public void setUp() {
        AndroidSystem.startAudioServer();
        AndroidSystem.clearAudioFiles();
        system = new AndroidSystem();
        cache = system.service(AudioCacheService.class);
    }

    /**
     * An explicit intent, which AndroidSystem needs to find the service class.
     */
    private Intent cacheIntent(String action) {
        return new Intent("com.elbedor.app.AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    private void download(String uri) {
        app.startService(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        // Also ends on ERROR, so a failing download does not run into the timeout; runUntil hands
        // the DOWNLOAD intent over before it first reads the item.
        system.runUntil(() -> cache.getItem(uri).status == CacheStatus.DOWNLOADED || cache.getItem(uri).status == CacheStatus.ERROR);
    }

    private static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents) {
            // Keeps the text after the last dot, e.g.
            // "com.elbedor.app.FileDownloader.broadcast.PROGRESS" gives "PROGRESS".
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    @Test
    public void aDownloadFromTheServerEndsDownloadedAndSendsTheAutoplayIntent() throws Exception {
        // Recording starts before the download so that no broadcast is missed.
        List<Intent> downloader = AndroidSystem.record(DOWNLOADER + "DOWNLOADING", DOWNLOADER + "PROGRESS", DOWNLOADER + "DOWNLOADED");
        List<Intent> statuses = AndroidSystem.record(BROADCAST + "STATUS_CHANGE");
        List<Intent> downloaded = AndroidSystem.record(BROADCAST + "DOWNLOADED");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("com.elbedor.app.test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);

        app.startService(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", TRACK)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        system.runUntil(() -> downloaded.size() == 1);

        assertTrue(cache.isDownloaded(TRACK));
        byte[] served = Files.readAllBytes(new File("stubs/audio/first-light.wav").toPath());
        assertArrayEquals(served, Files.readAllBytes(new File(cache.getLocalPath(TRACK)).toPath()));
        assertEquals(cache.getLocalPath(TRACK), downloaded.get(0).getStringExtra(EXTRA + "TO_PATH"));
        List<String> steps = actions(downloader);
        assertEquals("DOWNLOADING", steps.get(0));
        assertEquals("DOWNLOADED", steps.get(steps.size() - 1));
        // The last PROGRESS broadcast reports the whole file, as bytes done and as total; at least
        // one must come.
        Intent progress = downloader.get(steps.lastIndexOf("PROGRESS"));
        assertEquals(served.length, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(served.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        List<String> changes = new ArrayList<>();
        for (Intent status : statuses) {
            changes.add(status.getStringExtra(EXTRA + "STATUS"));
        }
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), changes);
        // The autoplay PendingIntent is the first broadcast sent outside the local manager.
        assertEquals("com.elbedor.app.test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // No foreground notification remains once the download has ended.
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void onlyADownloadHandedToTheDownloaderEntersTheForeground() {
        // An empty URI is refused without entering the foreground.
        assertFalse(cache.download("", false, false, null));
        assertNull(shadowOf(cache).getLastForegroundNotification());

        download(TRACK);
        List<Intent> already = AndroidSystem.record(BROADCAST + "ALREADY_IN_CACHE");
        app.startService(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", TRACK));
        system.settle();

        assertEquals(1, already.size());
        assertEquals(cache.getLocalPath(TRACK), already.get(0).getStringExtra(EXTRA + "TO_PATH"));
        // A repeated request for a cached track leaves it READY, not DOWNLOADED.
        assertEquals(CacheStatus.READY, cache.getItem(TRACK).status);
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void aCancelledDownloadLeavesNoFile() throws Exception {
        // Port 0 takes a free port; the test answers by hand so that it can hold the response
        // back.
        try (ServerSocket server = new ServerSocket(0)) {
            String uri = "http://localhost:" + server.getLocalPort() + "/slow.wav";
            app.startService(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
            system.runUntil(() -> system.service(FileDownloader.class) != null);
            try (Socket client = server.accept()) {
                InputStream in = client.getInputStream();
                StringBuilder request = new StringBuilder();
                // Reads the request headers, which end with an empty line.
                while (!request.toString().endsWith("\r\n\r\n")) {
                    request.append((char) in.read());
                }
                assertTrue(request.toString(), request.toString().contains("Accept: audio/*"));

                // the download waits for the answer while it is cancelled
                cache.cancelDownload(uri);
                // One pass, so that what the cancel started or posted is handled before the answer
                // is sent.
                system.runUntil(() -> true);
                OutputStream out = client.getOutputStream();
                out.write("HTTP/1.1 200 OK\r\nContent-Type: audio/x-wav\r\nContent-Length: 10\r\n\r\n0123456789"
                        .getBytes(StandardCharsets.US_ASCII));
                out.flush();
                // The downloader gets a full answer after the cancel and must still drop it.
                system.runUntil(() -> cache.getItem(uri).status == CacheStatus.CANCELLED);
            }
            assertFalse(new File(cache.getLocalPath(uri)).exists());
            assertFalse(new File(cache.getTempPath(uri)).exists());
            assertNull(shadowOf(cache).getLastForegroundNotification());
        }
    }

    @Test
    public void aFailedDownloadBroadcastsTheErrorMessageAndTheItem() {
        List<Intent> errors = AndroidSystem.record(BROADCAST + "ERROR");
        // The stub server answers these with a 404 and with an HTML page, as the asserted messages
        // show.
        String missing = "http://localhost:8765/missing.wav";
        String page = "http://localhost:8765/not-audio.html";

        download(missing);
        download(page);

        // Each download is waited for in turn, so the errors arrive in that order.
        assertEquals(2, errors.size());
        assertEquals(missing, errors.get(0).getStringExtra(EXTRA + "FILE"));
        assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertEquals(page, errors.get(1).getStringExtra(EXTRA + "FILE"));
        assertTrue(errors.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(cache.isDownloaded(page));
        assertFalse(new File(cache.getLocalPath(page)).exists());
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() {
        download(TRACK);
        String path = cache.getLocalPath(TRACK);
        // Recorded after the download, so only the delete's broadcast is counted.
        List<Intent> deleted = AndroidSystem.record(BROADCAST + "DELETED");

        app.startService(cacheIntent("DELETE").putExtra(EXTRA + "FROM_URI", TRACK));
        system.runUntil(() -> deleted.size() == 1);

        assertEquals(path, deleted.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isDownloaded(TRACK));
    }

    @Test
    public void aSavedCacheIsLoadedByANewService() {
        download(TRACK);
        // Settling before the save lets the downloader stop first.
        system.settle();
        List<Intent> saved = AndroidSystem.record(BROADCAST + "SAVED");
        app.startService(cacheIntent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "tracks.cache"));
        system.runUntil(() -> saved.size() == 1);
        assertEquals("tracks.cache", saved.get(0).getStringExtra(EXTRA + "FILENAME"));
        String path = cache.getLocalPath(TRACK);
        // Shutting down and building a new AndroidSystem gives what a new process would see:
        // statics cleared, services new.
        system.shutDown();

        system = new AndroidSystem();
        AudioCacheService restarted = system.service(AudioCacheService.class);
        app.startService(cacheIntent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "tracks.cache"));
        system.settle();
        // Loading alone is not enough; the loaded file must also be selected.
        restarted.switchCache("tracks.cache");

        assertTrue(restarted.isDownloaded(TRACK));
        assertEquals(path, restarted.getLocalPath(TRACK));
    }

    @Test
    public void switchCacheSavesTheCurrentCacheAndSelectsTheOther() {
        // what the cache holds before the first file is selected is kept in that file's cache
        String early = "http://localhost:8765/harbour-walk.wav";
        cache.setItemSize(early, 10);
        cache.switchCache("first.cache");
        download(TRACK);
        system.settle();
        assertTrue(cache.hasItem(early));
        // Recorded only now, so saved.get(0) is the save made by leaving first.cache.
        List<Intent> saved = AndroidSystem.record(BROADCAST + "SAVED");

        cache.switchCache("second.cache");
        system.settle();

        assertFalse(cache.hasItem(TRACK));
        assertEquals("first.cache", saved.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(new File(app.getFilesDir(), "first.cache").exists());
        cache.switchCache("first.cache");
        assertTrue(cache.isDownloaded(TRACK));
    }

    @Test
    public void mergeAndDeleteCacheTakesInTheOtherFileOnce() {
        cache.switchCache("old.cache");
        download(TRACK);
        cache.switchCache("main.cache");
        // Switching to main.cache saved old.cache with the download in it.
        system.shutDown();

        system = new AndroidSystem();
        AudioCacheService restarted = system.service(AudioCacheService.class);
        restarted.switchCache("main.cache");
        system.settle();
        List<Intent> loaded = AndroidSystem.record(BROADCAST + "LOADED");
        restarted.mergeAndDeleteCache("old.cache");
        // Waits for the deletion, after which the merged item must be present.
        system.runUntil(() -> !new File(app.getFilesDir(), "old.cache").exists());

        assertEquals("old.cache", loaded.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(restarted.isDownloaded(TRACK));
        restarted.mergeAndDeleteCache("old.cache");
        // A second merge of a file that is gone starts no service.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsMarkedThereByTheUpdater() throws Exception {
        cache.switchCache("a.cache");
        system.settle();
        List<Intent> downloaded = AndroidSystem.record(BROADCAST + "DOWNLOADED");

        cache.download(TRACK, false, false, null);
        // The cache file changes while the download of a.cache's item still runs.
        cache.switchCache("b.cache");
        system.runUntil(() -> downloaded.size() == 1);
        system.settle();

        assertEquals(TRACK, downloaded.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(cache.hasItem(TRACK));
        // A fresh map loaded from a.cache shows what was written there.
        AudioCacheMap stored = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        AudioCacheLoader.load(app, "a.cache", stored, null);
        assertTrue(stored.isDownloaded(TRACK));
        assertTrue(new File(stored.getLocalPath(TRACK)).exists());
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }
}
