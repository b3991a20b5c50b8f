/*
 * Robolectric tests of six playlist manager services that share one protocol. A LOAD built by each
 * manager's createLoadIntent, an EXPAND or a CANCEL is answered by broadcasts named prefix plus
 * broadcast.X. These carry extras such as STATUS and PLAYLIST_ID under a second prefix.
 * loadExpandSaveAndLoad runs one sequence against each manager, taking that manager's
 * current-playlist setter and getter as functions; the other tests use the 9066ee76db manager for
 * the stale, unreadable, missing-playlist and cancel cases. AndroidSystem.record collects
 * broadcasts in arrival order, and settle lets started services finish before the asserts.
 */
package com.elbedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Written out literally, so the test also pins the action names the 9066ee76db manager answers
     * to.
     */
    private static final String PREFIX_9066 = "com.elbedor.app.Audioplayer_1592620380_9066ee76db.PlaylistManager.";
    /**
     * Three of the six managers tested prefix their extra keys with this; the others pass prefixes
     * of their own.
     */
    private static final String EXTRAS = "com.elbedor.app.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private AndroidSystem system;

    @Before
    public void setUp() {
        system = new AndroidSystem();
    }

    /**
     * Every field gets a distinct value so the save and load round trip checked by
     * assertSamePlaylist catches any one that is dropped; name and title differ, which the
     * 9066ee76db test relies on.
     */
    private static Playlist basePlaylist() {
        Playlist playlist = new Playlist("sessions", "Sessions");
        playlist.title = "Studio Sessions";
        playlist.author = "Anonymous";
        playlist.version = "2";
        playlist.language = "en";
        playlist.category = "Music";
        playlist.description = "Live sessions";
        playlist.artwork = "cover.png";
        playlist.imageName = "cover";
        playlist.imageUrl = "http://localhost:8765/cover.png";
        playlist.artist = "String Quartet";
        playlist.album = "Sessions";
        playlist.autoSave = true;
        playlist.coverImageResId = 7;
        playlist.titlePrefix = "Live: ";
        return playlist;
    }

    /**
     * Scalar fields are joined with | into one string per side, with the boolean and int rendered
     * like true/7, so a failure shows every field at once; tracks are then compared pairwise by
     * concatenating title, location, description and type.
     */
    private static void assertSamePlaylist(Playlist expected, Playlist actual) {
        String[] expectedFields = {expected.id, expected.name, expected.title, expected.author, expected.version,
                expected.language, expected.category, expected.description, expected.artwork, expected.imageName,
                expected.imageUrl, expected.artist, expected.album, expected.titlePrefix,
                expected.autoSave + "/" + expected.coverImageResId};
        String[] actualFields = {actual.id, actual.name, actual.title, actual.author, actual.version,
                actual.language, actual.category, actual.description, actual.artwork, actual.imageName,
                actual.imageUrl, actual.artist, actual.album, actual.titlePrefix,
                actual.autoSave + "/" + actual.coverImageResId};
        assertEquals(String.join("|", expectedFields), String.join("|", actualFields));
        assertEquals(expected.tracks.size(), actual.tracks.size());
        for (int i = 0; i < expected.tracks.size(); i++) {
            AudioItem track = expected.tracks.get(i);
            AudioItem other = actual.tracks.get(i);
            assertEquals(track.title + track.location + track.description + track.type,
                    other.title + other.location + other.description + other.type);
        }
    }

    /**
     * The intent names its component, so it reaches the given service; the four resource ids point
     * at the string arrays of files, titles, descriptions and types, and SAVE_AFTER_EXPANDING
     * makes the manager write list.json and answer PLAYLIST_SAVED after PLAYLIST_EXPANDED.
     */
    private Intent expandIntent(Class<? extends Service> manager, String prefix, String extras) {
        Intent intent = new Intent(prefix + "action.EXPAND", null, app, manager);
        intent.putExtra(extras + "FILES_RES_ID", R.array.track_files);
        intent.putExtra(extras + "TITLES_RES_ID", R.array.track_titles);
        intent.putExtra(extras + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        intent.putExtra(extras + "TRACK_TYPES_RES_ID", R.array.track_types);
        intent.putExtra(extras + "FILENAME", "list.json");
        intent.putExtra(extras + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /**
     * LOAD of a missing file, EXPAND from the string arrays with SAVE_AFTER_EXPANDING, then LOAD of the saved
     * file, through one manager's intents. Returns the expanded playlist.
     */
    private Playlist loadExpandSaveAndLoad(Class<? extends Service> manager, String prefix, String extras,
            Function<String, Intent> createLoadIntent, Consumer<Playlist> setCurrent, Supplier<Playlist> current) {
        // Recording starts before any intent and each later assert reads a fixed index, so the
        // broadcasts must arrive in exactly this order: NOT_LOADED, EXPANDED, SAVED, LOADED, then
        // one for the cancelled EXPAND.
        List<Intent> answers = AndroidSystem.record(prefix + "broadcast.PLAYLIST_LOADED",
                prefix + "broadcast.PLAYLIST_NOT_LOADED", prefix + "broadcast.PLAYLIST_EXPANDED",
                prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");

        // Robolectric gives each test an empty files directory, so list.json is missing and the
        // LOAD is answered NOT_FOUND.
        app.startService(createLoadIntent.apply("list.json"));
        system.settle();
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", answers.get(0).getAction());
        assertEquals("NOT_FOUND", answers.get(0).getStringExtra(extras + "STATUS"));

        // EXPAND fills the current playlist, so one has to be set first; with none the manager
        // answers ERROR_EXPANDING, as expandWithNoPlaylistIsAnError shows.
        setCurrent.accept(basePlaylist());
        app.startService(expandIntent(manager, prefix, extras));
        system.settle();
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", answers.get(1).getAction());
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", answers.get(2).getAction());
        Playlist expanded = current.get();
        // The manager hands AudioService the very instance it holds.
        assertSame(expanded, AudioService.playlist);
        assertEquals("sessions", expanded.id);
        // Track 2 comes from the third entries of the resource arrays, its title and location
        // paired by index.
        assertEquals("Night Train", expanded.tracks.get(2).title);
        assertEquals("http://localhost:8765/night-train.wav", expanded.tracks.get(2).location);
        assertTrue(new File(app.getFilesDir(), "list.json").exists());

        // Clearing the current playlist leaves the following LOAD as the only source of what the
        // getter returns, so the field-by-field compare checks the file round trip.
        setCurrent.accept(null);
        app.startService(createLoadIntent.apply("list.json"));
        system.settle();
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", answers.get(3).getAction());
        assertEquals("sessions", answers.get(3).getStringExtra(extras + "PLAYLIST_ID"));
        // Four answers mean the reload produced no extra ERROR or EXPANDED broadcast.
        assertEquals(4, answers.size());
        assertSamePlaylist(expanded, current.get());

        // an EXPAND that the service handles after a CANCEL is reported cancelled, once
        app.startService(new Intent(prefix + "action.CANCEL", null, app, manager));
        app.startService(expandIntent(manager, prefix, extras));
        system.settle();
        // CANCEL and EXPAND together add a single answer, and that answer carries the cancelled
        // status.
        assertEquals(5, answers.size());
        assertEquals("CANCELLED_EXPANDING", answers.get(4).getStringExtra(extras + "STATUS"));
        return expanded;
    }

    @Test
    public void manager9066ee76dbExpandsSavesAndLoadsAndHandsThePlaylistsToAudioService() {
        Playlist expanded = loadExpandSaveAndLoad(Audioplayer_1592620380_9066ee76db_PlaylistManager.class, PREFIX_9066, EXTRAS,
                name -> Audioplayer_1592620380_9066ee76db_PlaylistManager.createLoadIntent(app, name),
                Audioplayer_1592620380_9066ee76db_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1592620380_9066ee76db_PlaylistManager::getCurrentPlaylist);
        assertEquals("Anonymous", expanded.author);
        // This manager's EXPAND replaces the base name Sessions with the title Studio Sessions
        // while keeping the author.
        assertEquals("Studio Sessions", expanded.name);
        // The reloaded playlist is also handed to AudioService, as the expanded one was.
        assertSame(Audioplayer_1592620380_9066ee76db_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
        // readStatus returns the last status the manager recorded, here from the cancelled EXPAND
        // that ended the sequence.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1592620380_9066ee76db_PlaylistManager.readStatus(app));
    }

    @Test
    public void manager55ee211482ExpandsSavesAndLoads() {
        loadExpandSaveAndLoad(Audioplayer_1592620380_55ee211482_PlaylistManager.class,
                Audioplayer_1592620380_55ee211482_PlaylistManager.getActionPrefix(), EXTRAS,
                name -> Audioplayer_1592620380_55ee211482_PlaylistManager.createLoadIntent(app, name),
                Audioplayer_1592620380_55ee211482_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1592620380_55ee211482_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void manager776edc7e52ExpandsSavesAndLoads() {
        // This manager exposes its prefix as getNamePrefix and uses an extras prefix of its own.
        loadExpandSaveAndLoad(Audioplayer_1592620380_776edc7e52_PlaylistManager.class,
                Audioplayer_1592620380_776edc7e52_PlaylistManager.getNamePrefix(), "com.tunebox.player.PlaylistManager.extra.",
                name -> Audioplayer_1592620380_776edc7e52_PlaylistManager.createLoadIntent(app, name),
                Audioplayer_1592620380_776edc7e52_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1592620380_776edc7e52_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void manager9ffd68ffbfExpandsSavesAndLoads() {
        loadExpandSaveAndLoad(Audioplayer_1592620380_9ffd68ffbf_PlaylistManager.class,
                Audioplayer_1592620380_9ffd68ffbf_PlaylistManager.getActionPrefix(), "com.examplestudio.app.PlaylistManager.extra.",
                name -> Audioplayer_1592620380_9ffd68ffbf_PlaylistManager.createLoadIntent(app, name),
                Audioplayer_1592620380_9ffd68ffbf_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1592620380_9ffd68ffbf_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void managerC9771b9466ExpandsSavesAndLoads() {
        loadExpandSaveAndLoad(Audioplayer_1592620380_c9771b9466_PlaylistManager.class,
                Audioplayer_1592620380_c9771b9466_PlaylistManager.getActionPrefix(), EXTRAS,
                name -> Audioplayer_1592620380_c9771b9466_PlaylistManager.createLoadIntent(app, name),
                Audioplayer_1592620380_c9771b9466_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1592620380_c9771b9466_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void manager236ad29638ExpandsSavesAndLoads() {
        // Both prefixes are literal here, and the current playlist is reached through
        // setSharedPlaylist and getSharedPlaylist.
        loadExpandSaveAndLoad(Audioplayer_1592620483_236ad29638_PlaylistManager.class,
                "com.example.app.Audioplayer_1592620483_236ad29638.PlaylistManager.", "com.example.app.PlaylistManager.extra.",
                name -> Audioplayer_1592620483_236ad29638_PlaylistManager.createLoadIntent(app, name),
                Audioplayer_1592620483_236ad29638_PlaylistManager::setSharedPlaylist,
                Audioplayer_1592620483_236ad29638_PlaylistManager::getSharedPlaylist);
    }

    // one LOAD of the 9066ee76db manager, with the maximum age given
    private Intent loadOnce(String name, long maxAge) {
        // Three outcomes are recorded and exactly one answer is expected, so each LOAD here must
        // be answered once.
        List<Intent> answers = AndroidSystem.record(PREFIX_9066 + "broadcast.PLAYLIST_LOADED",
                PREFIX_9066 + "broadcast.PLAYLIST_NOT_LOADED", PREFIX_9066 + "broadcast.ERROR");
        Intent load = Audioplayer_1592620380_9066ee76db_PlaylistManager.createLoadIntent(app, name);
        // The maximum age goes in as a long extra; the callers below pass 10, 60000 and 0 ms.
        load.putExtra(EXTRAS + "MAX_AGE_MILLISECS", maxAge);
        app.startService(load);
        system.settle();
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    @Test
    public void aFileOlderThanTheMaximumAgeIsStaleAndAnUnreadableOneAnError() throws Exception {
        new Playlist.PlaylistFile(basePlaylist()).save(app, "old.json");
        // Sleeping 20 ms makes the file older than the 10 ms limit of the next LOAD, while the
        // 60000 ms limit that follows accepts the same file.
        AndroidSystem.sleep(20);
        Intent stale = loadOnce("old.json", 10);
        assertEquals(PREFIX_9066 + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRAS + "STATUS"));
        assertEquals(PREFIX_9066 + "broadcast.PLAYLIST_LOADED", loadOnce("old.json", 60000).getAction());

        try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes());
        }
        // With a maximum age of 0 the answer is ERROR_LOADING rather than STALE, so the unparsable
        // content is what gets reported.
        Intent unreadable = loadOnce("bad.json", 0);
        assertEquals(PREFIX_9066 + "broadcast.PLAYLIST_NOT_LOADED", unreadable.getAction());
        assertEquals("ERROR_LOADING", unreadable.getStringExtra(EXTRAS + "STATUS"));
    }

    @Test
    public void expandWithNoPlaylistIsAnError() {
        List<Intent> answers = AndroidSystem.record(PREFIX_9066 + "broadcast.PLAYLIST_EXPANDED", PREFIX_9066 + "broadcast.ERROR");
        Audioplayer_1592620380_9066ee76db_PlaylistManager.setCurrentPlaylist(null);
        app.startService(expandIntent(Audioplayer_1592620380_9066ee76db_PlaylistManager.class, PREFIX_9066, EXTRAS));
        system.settle();
        assertEquals(1, answers.size());
        assertEquals(PREFIX_9066 + "broadcast.ERROR", answers.get(0).getAction());
        assertEquals("ERROR_EXPANDING", answers.get(0).getStringExtra(EXTRAS + "STATUS"));
        // With no playlist there is no id to report, so the ERROR carries no PLAYLIST_ID.
        assertFalse(answers.get(0).hasExtra(EXTRAS + "PLAYLIST_ID"));
    }

    @Test
    public void cancelStopsTheLoadInProgress() throws Exception {
        new Playlist.PlaylistFile(basePlaylist()).save(app, "list.json");
        List<Intent> answers = AndroidSystem.record(PREFIX_9066 + "broadcast.PLAYLIST_LOADED", PREFIX_9066 + "broadcast.ERROR");
        // Only create() is run, so the test can call onStartCommand and onHandleIntent itself on
        // one thread and fix their order.
        Audioplayer_1592620380_9066ee76db_PlaylistManager manager =
                Robolectric.buildService(Audioplayer_1592620380_9066ee76db_PlaylistManager.class).create().get();

        // the CANCEL arrives, on the main thread, while the worker thread handles the LOAD
        manager.onStartCommand(new Intent(PREFIX_9066 + "action.CANCEL", null, app,
                Audioplayer_1592620380_9066ee76db_PlaylistManager.class), 0, 2);
        // onHandleIntent runs synchronously here, after the CANCEL has been taken in, so the LOAD
        // sees the cancel before it ends.
        manager.onHandleIntent(Audioplayer_1592620380_9066ee76db_PlaylistManager.createLoadIntent(app, "list.json"));
        // Idling the main looper delivers the broadcasts sent during the LOAD.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, answers.size());
        assertEquals(PREFIX_9066 + "broadcast.ERROR", answers.get(0).getAction());
        assertEquals("CANCELLED_LOADING", answers.get(0).getStringExtra(EXTRAS + "STATUS"));
        // The manager stops itself after the cancelled LOAD, which isStoppedBySelf records.
        assertTrue(shadowOf(manager).isStoppedBySelf());
    }
}
