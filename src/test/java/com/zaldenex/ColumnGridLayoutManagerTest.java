/*
 * Checks that ColumnGridLayoutManager, asked for 3 columns, sets its span count from the
 * RecyclerView's width: twice DisplayUtils' reference width gives 6, width 0 keeps 3 until a later
 * layout, and with the auto column setting off or before attaching the requested count stays. Each
 * test puts a RecyclerView in a Robolectric activity and idles the main looper so that layout
 * passes run.
 */
package com.zaldenex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private Activity activity;
    private RecyclerView recyclerView;
    private ColumnGridLayoutManager layoutManager;
    private int width;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        recyclerView = new RecyclerView(activity);
        layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        // Twice the reference width, so the expected count is 3 × 2 = 6.
        width = 2 * DisplayUtils.getReferenceWidth(activity);
    }

    /**
     * Puts the RecyclerView on the activity's window, twice the reference width wide, and lets the
     * window lay it out.
     */
    private void attach() {
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(width, 100));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aViewTwiceTheReferenceWidthGetsTwiceTheColumns() {
        // Laying the view out before attaching gives it its size at once.
        recyclerView.layout(0, 0, width, 100);
        attach();
        assertEquals(6, layoutManager.getSpanCount());

        // Attached again, as after a rotation, the count is computed from the requested 3 again.
        activity.setContentView(new android.view.View(activity));
        attach();
        // Still 6 and not 12, so attaching again does not multiply the count a second time.
        assertEquals(6, layoutManager.getSpanCount());
    }

    @Test
    public void attachedAtWidthZeroTheCountIsComputedAfterTheNextLayout() {
        // A width of 0 is expected to leave the requested 3 in place.
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(0, 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, layoutManager.getSpanCount());

        // Once the layout parameters are widened and a new layout runs, the count follows: 6.
        recyclerView.getLayoutParams().width = width;
        recyclerView.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, layoutManager.getSpanCount());
    }

    @Test
    public void keepsTheRequestedCountWithTheSettingOffOrWhileNotAttached() {
        // Before the view is attached, computeSpanCount hands back the requested count unchanged.
        assertEquals(3, layoutManager.computeSpanCount(3));

        // commit() writes synchronously, so the setting is off before the layout below.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(DisplayUtils.AUTO_COLUMN_COUNT_KEY, false).commit();
        recyclerView.layout(0, 0, width, 100);
        attach();
        assertEquals(3, layoutManager.getSpanCount());
    }
}
