/*
 * Robolectric tests of the player activity against the stub audio server. The first start fills
 * the track grid from resources and saves playlist.json, which a second start loads. A long press
 * fetches the track and shows its tags in dialog 2 behind progress dialog 3, a failed fetch ends
 * in a toast, and a tap starts AudioService playing in the foreground. Tags and media info are
 * registered on Robolectric's shadows under the local path that AudioCacheMap.EMPTY derives from a
 * track URL.
 */
package com.elbedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private static final String PREFIX = Audioplayer_1592620380_9066ee76db_PlaylistManager.getPackagePrefix();
    private static final String FIRST_TRACK = "http://localhost:8765/first-light.wav";

    private AndroidSystem system;

    @Before
    public void setUp() {
        AndroidSystem.startAudioServer();
        AndroidSystem.clearAudioFiles();
        system = new AndroidSystem();
    }

    private Audioplayer_1592620380_9066ee76db start() {
        Audioplayer_1592620380_9066ee76db player = Robolectric.buildActivity(Audioplayer_1592620380_9066ee76db.class).setup().get();
        // settle lets the work set off by the start run, so the grid holds the playlist when this
        // returns.
        system.settle();
        return player;
    }

    private static RecyclerView grid(Audioplayer_1592620380_9066ee76db player) {
        RecyclerView grid = player.findViewById(R.id.tracks);
        // A RecyclerView creates no child rows until it is laid out, so the grid is measured
        // unspecified and placed in a fixed 320 by 480 box; callers then see the rows that fit.
        grid.measure(0, 0);
        grid.layout(0, 0, 320, 480);
        return grid;
    }

    private static List<String> titles(Audioplayer_1592620380_9066ee76db player) {
        RecyclerView grid = grid(player);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.track_title)).getText().toString());
        }
        return titles;
    }

    // the long press on the first track, until dialog 3 (progress) is removed
    private void longPressFirstTrack(Audioplayer_1592620380_9066ee76db player) {
        grid(player).getChildAt(0).performLongClick();
        // The progress dialog must be up right after the press; waiting until it is removed lets
        // the fetch end, whether it brings a file or an error.
        assertTrue(shadowOf(player).getDialogById(3) instanceof ProgressDialog);
        system.runUntil(() -> shadowOf(player).getDialogById(3) == null);
    }

    // dialog 2, once it is shown
    private AlertDialog trackInfoDialog(Audioplayer_1592620380_9066ee76db player) {
        // The info dialog may not be up yet when the progress dialog goes, so it is awaited rather
        // than read at once.
        system.runUntil(() -> shadowOf(player).getDialogById(2) != null);
        AlertDialog info = (AlertDialog) shadowOf(player).getDialogById(2);
        assertTrue(info.isShowing());
        return info;
    }

    @Test
    public void firstStartExpandsAndSavesThePlaylistAndASecondStartLoadsIt() {
        ActivityController<Audioplayer_1592620380_9066ee76db> first =
                Robolectric.buildActivity(Audioplayer_1592620380_9066ee76db.class).setup();
        system.settle();
        List<String> expected = Arrays.asList("First Light", "Harbour Walk", "Night Train");
        assertEquals(expected, titles(first.get()));
        assertTrue(new File(first.get().getFilesDir(), "playlist.json").exists());
        // Destroying the activity and shutting the system down ends the first run, so the second
        // run starts from the saved file alone.
        first.destroy();
        system.shutDown();

        system = new AndroidSystem();
        // Recording before the second start catches both kinds of answer; exactly one LOADED and
        // no EXPANDED shows the saved file was used instead of the resources.
        List<Intent> answers = AndroidSystem.record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED");
        assertEquals(expected, titles(start()));
        assertEquals(1, answers.size());
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", answers.get(0).getAction());
    }

    @Test
    public void longPressShowsTheTagsOfTheTrackFile() {
        // The shadow retriever keys its tags by data source, so they go under the same cached path
        // the player reads the downloaded file from.
        DataSource file = DataSource.toDataSource(AudioCacheMap.EMPTY.createPath(FIRST_TRACK));
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "String Quartet");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sessions");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        Audioplayer_1592620380_9066ee76db player = start();

        longPressFirstTrack(player);

        AlertDialog info = trackInfoDialog(player);
        assertEquals("First Light", shadowOf(info).getTitle().toString());
        // The message lists the known tags as labelled lines in the order artist, album, year,
        // then the track URL as its location.
        assertEquals("Artist: String Quartet\nAlbum: Sessions\nYear: 2019\nLocation: " + FIRST_TRACK,
                shadowOf(info).getMessage().toString());
    }

    @Test
    public void aFileWhoseTagsCannotBeReadShowsTitleAndLocationOnly() {
        // Making the retriever throw for that path shows that unreadable tags drop only their own
        // lines and leave the location.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(AudioCacheMap.EMPTY.createPath(FIRST_TRACK)),
                new IllegalArgumentException("not an audio file"));
        Audioplayer_1592620380_9066ee76db player = start();

        longPressFirstTrack(player);

        AlertDialog info = trackInfoDialog(player);
        assertEquals("First Light", shadowOf(info).getTitle().toString());
        assertEquals("Location: " + FIRST_TRACK, shadowOf(info).getMessage().toString());
    }

    @Test
    public void aTrackThatCannotBeDownloadedEndsInTheToast() throws Exception {
        Playlist playlist = new Playlist("broken", "Broken");
        playlist.tracks.add(new AudioItem("Lost", "http://localhost:8765/lost.wav", "", "music"));
        // Saving a one-track playlist as playlist.json before the start makes the player load it
        // instead of the resource tracks; the stub server answers its URL with a 404.
        new Playlist.PlaylistFile(playlist).save(RuntimeEnvironment.getApplication(), "playlist.json");
        Audioplayer_1592620380_9066ee76db player = start();

        longPressFirstTrack(player);

        assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertTrue(player.trackLoadError, player.trackLoadError.contains("404"));
        assertNull(shadowOf(player).getDialogById(2));
    }

    @Test
    public void aTapPlaysTheDownloadedFileInTheForeground() {
        String path = AudioCacheMap.EMPTY.createPath(FIRST_TRACK);
        // ShadowMediaPlayer plays only data sources it has media info for; this registers a 60000
        // ms track with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Audioplayer_1592620380_9066ee76db player = start();

        grid(player).getChildAt(0).performClick();
        // The service starts after the tap rather than during it, so the test waits until the
        // system holds an instance.
        system.runUntil(() -> system.service(AudioService.class) != null);

        AudioService service = system.service(AudioService.class);
        assertTrue(service.player.isPlaying());
        assertEquals(DataSource.toDataSource(path), shadowOf(service.player).getDataSource());
        assertTrue(new File(path).exists());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("Sessions", notification.extras.getString(Notification.EXTRA_TITLE));
    }
}
