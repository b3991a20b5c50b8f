/*
 * Robolectric tests cover four behaviours: expanding a playlist from resource arrays whose lengths
 * disagree, skipping save and load for a cancelled playlist file, evicting and merging in the
 * audio cache map, and keeping an audio file already present. The service tests record broadcasts
 * or query a service through AndroidSystem, then drive pending work before asserting.
 */
package com.elbedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void arraysOfDifferentLengthsAreNotExpanded() {
        AndroidSystem system = new AndroidSystem();
        String prefix = Audioplayer_1592620380_9066ee76db_PlaylistManager.getPackagePrefix();
        // Recording must start before startService, so that broadcasts sent while settling land in
        // answers.
        List<Intent> answers = AndroidSystem.record(prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.ERROR");
        // The error's PLAYLIST_ID is asserted as "sessions", so this current playlist is the one
        // the error names.
        Audioplayer_1592620380_9066ee76db_PlaylistManager.setCurrentPlaylist(new Playlist("sessions", "Sessions"));
        Intent expand = new Intent(prefix + "action.EXPAND", null, app, Audioplayer_1592620380_9066ee76db_PlaylistManager.class);
        expand.putExtra("com.elbedor.app.PlaylistManager.extra.FILES_RES_ID", R.array.track_files);
        // Titles come from an unrelated platform array rather than the track arrays, so their
        // length disagrees with the other three.
        expand.putExtra("com.elbedor.app.PlaylistManager.extra.TITLES_RES_ID", android.R.array.emailAddressTypes);
        expand.putExtra("com.elbedor.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        expand.putExtra("com.elbedor.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.track_types);

        app.startService(expand);
        system.settle();

        // Exactly one recorded answer means the error was broadcast and PLAYLIST_EXPANDED never
        // was.
        assertEquals(1, answers.size());
        assertEquals("ERROR_EXPANDING", answers.get(0).getStringExtra("com.elbedor.app.PlaylistManager.extra.STATUS"));
        assertEquals("sessions", answers.get(0).getStringExtra("com.elbedor.app.PlaylistManager.extra.PLAYLIST_ID"));
    }

    @Test
    public void aCancelledPlaylistFileNeitherSavesNorLoads() throws Exception {
        Playlist.PlaylistFile saving = new Playlist.PlaylistFile(new Playlist("sessions", "Sessions"));
        // The state is set before save, and the missing file below shows that a cancelled file
        // writes nothing.
        saving.state = Playlist.PlaylistFile.FileState.CANCELLED;
        saving.save(app, "list.json");
        assertFalse(new File(app.getFilesDir(), "list.json").exists());

        // A normal save first writes list.json, so the cancelled load below has a real file to
        // skip.
        new Playlist.PlaylistFile(new Playlist("sessions", "Sessions")).save(app, "list.json");
        Playlist.PlaylistFile loading = new Playlist.PlaylistFile();
        loading.state = Playlist.PlaylistFile.FileState.CANCELLED;
        loading.load(app, "list.json");
        assertTrue(loading.isCancelled());
        // Null confirms the cancelled load never read the saved playlist.
        assertNull(loading.getPlaylist(app));
    }

    @Test
    public void theCacheMapDropsItsEldestFilePastItsCapacityAndMergesOnlyWhatItLacks() throws Exception {
        List<String> deletions = new ArrayList<>();
        // Capacity is 2, and the listener records each removal as "key success".
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deletions.add(key + " " + success));
        File eldest = File.createTempFile("eldest", ".wav");
        map.setPath("a", eldest.getPath());
        map.setPath("b", "b.wav");
        // Adding the third key pushes the map past 2, so the eldest key "a" is dropped and its
        // temp file deleted.
        map.setPath("c", "c.wav");

        assertFalse(map.contains("a"));
        assertFalse(eldest.exists());
        assertEquals(List.of("a true"), deletions);

        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPath("b", "other-b.wav");
        // Merging adds only the keys this map lacks: "b" keeps other-b.wav, while "c" arrives with
        // c.wav.
        other.merge(map);
        assertEquals("other-b.wav", other.getLocalPath("b"));
        assertEquals("c.wav", other.getLocalPath("c"));
    }

    @Test
    public void anExistingFileIsKeptInsteadOfDownloadedAgain() throws Exception {
        AndroidSystem.clearAudioFiles();
        AndroidSystem system = new AndroidSystem();
        AudioCacheService cache = system.service(AudioCacheService.class);
        String track = "http://localhost:8765/first-light.wav";
        // The file is written at the path the map derives for the track URL, so the service finds
        // it there.
        File kept = new File(AudioCacheMap.EMPTY.createPath(track));
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), "kept".getBytes(StandardCharsets.US_ASCII));

        cache.queueDownload(track);
        system.runUntil(() -> cache.isDownloaded(track));

        // Unchanged content proves the file was kept rather than downloaded again over it.
        assertEquals("kept", new String(Files.readAllBytes(kept.toPath()), StandardCharsets.US_ASCII));
    }
}
