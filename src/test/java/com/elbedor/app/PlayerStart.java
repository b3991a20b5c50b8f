package com.elbedor.app;

import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric (README): starts the player screen with the stub audio server running,
 * plays the system's part for its services, and prints the track titles that its grid shows.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {

    @Test
    public void start() {
        // The playlist's URLs name the stub server, so it must be up before the player starts.
        AndroidSystem.startAudioServer();
        AndroidSystem system = new AndroidSystem();
        Audioplayer_1592620380_9066ee76db player = Robolectric.setupActivity(Audioplayer_1592620380_9066ee76db.class);
        system.settle();
        RecyclerView grid = player.findViewById(R.id.tracks);
        // Gives the grid a size, so it creates item views for the rows that fit 320 by 480; only
        // those are printed.
        grid.measure(0, 0);
        grid.layout(0, 0, 320, 480);
        System.out.println(player.getTitle());
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println(((TextView) grid.getChildAt(i).findViewById(R.id.track_title)).getText());
        }
    }
}
