/*
 * Robolectric tests of the dynamic_columns setting. One test lays out a grid under
 * ColumnGridLayoutManager on a 1000 dp wide mdpi screen, first with the preference unset and then
 * with it set. The other goes from the player's options menu to SettingsActivity and taps the
 * first preference row, then reads the setting back through DisplayUtils.
 */
package com.elbedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class DisplaySettingsTest {

    // the span count of a grid as wide as the screen, under a layout manager set to two columns,
    // once it is laid out and again once it is attached anew
    private static int laidOutSpanCount() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        grid.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        activity.setContentView(grid);
        // Idling the main looper runs the pending layout pass, so the grid is measured before its
        // width and span count are read.
        shadowOf(Looper.getMainLooper()).idle();
        // At mdpi one dp is one pixel, so the w1000dp qualifier gives a 1000 px wide grid.
        assertEquals(1000, grid.getWidth());
        int spanCount = ((ColumnGridLayoutManager) grid.getLayoutManager()).getSpanCount();
        // Swapping in another view and back detaches and reattaches the grid, and the assert after
        // the next idle shows the span count survives that round trip.
        activity.setContentView(new View(activity));
        activity.setContentView(grid);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(spanCount, ((ColumnGridLayoutManager) grid.getLayoutManager()).getSpanCount());
        return spanCount;
    }

    @Test
    @Config(qualifiers = "w1000dp-h600dp-mdpi")
    public void dynamicColumnsFitTheSpanCountToTheWidthOnlyWhenSet() {
        Activity context = Robolectric.buildActivity(Activity.class).get();
        assertEquals(360, DisplayUtils.getReferenceWidth(context));
        assertEquals(2, laidOutSpanCount());

        // commit() writes synchronously, so the next layout already sees the preference.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("dynamic_columns", true).commit();
        // 360 px for two columns is 180 px a column: six columns of a 1000 px width come nearest
        assertEquals(6, laidOutSpanCount());
    }

    /**
     * Native graphics mode measures text for real, which the line count check on the wrapped title
     * needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theOptionsMenuOpensTheSettingsWhoseWrappedCheckboxTurnsDynamicColumnsOn() {
        new AndroidSystem();
        Audioplayer_1592620380_9066ee76db player = Robolectric.buildActivity(Audioplayer_1592620380_9066ee76db.class).setup().get();
        RoboMenu menu = new RoboMenu(player);
        // The item must start SettingsActivity rather than act in place, and the started intent is
        // reused to build that activity.
        assertTrue(player.onCreateOptionsMenu(menu));
        assertTrue(player.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
        Intent next = shadowOf(player).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = ((SettingsActivity.SettingsFragment) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).getListView();
        TextView title = list.getChildAt(0).findViewById(android.R.id.title);
        assertEquals(settings.getString(R.string.pref_dynamic_columns_title), title.getText().toString());
        // More than one line shows that the long title wraps rather than being cut to one line.
        assertTrue(title.getLineCount() > 1);

        assertFalse(DisplayUtils.useDynamicColumns(settings));
        list.getChildAt(0).performClick();
        assertTrue(DisplayUtils.useDynamicColumns(settings));
    }
}
