/*
 * Tests ScheduleAdapter on its own, with Schedules built by hand and no activity started. Rows are
 * inflated into a FrameLayout and read through texts(). One test checks the text of departure
 * rows, including reuse of an old row. The other clicks a row's star to add a favourite route and
 * then remove it.
 */
package com.obremex.vtlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import app.adapter.ScheduleAdapter;
import app.model.Schedule;
import app.transit.LiveUtilities;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ScheduleListTest extends RiderTestBase {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A parent for the inflated rows. It is never attached to a window.
     */
    private final FrameLayout parent = new FrameLayout(context);

    private ScheduleAdapter adapter(Schedule... schedules) {
        // Copies the schedules into an ArrayList, so the adapter gets a list it can modify.
        return new ScheduleAdapter(context, R.layout.display_schedule_row, new ArrayList<>(List.of(schedules)));
    }

    private static Schedule schedule(String routeNo, String destination, long countdown, String... leaveTimes) {
        Schedule schedule = new Schedule();
        schedule.setRouteNo(routeNo);
        schedule.setDestination(destination);
        schedule.setCountdown(countdown);
        // The leave times are appended to the list that the Schedule already holds.
        schedule.getLeaveTimes().addAll(List.of(leaveTimes));
        return schedule;
    }

    // A departure row: route, destination in capitals, the countdown in words, up to four leave times without their dates
    @Test
    public void rowsShowCountdownAndLeaveTimes() {
        ScheduleAdapter adapter = adapter(schedule("014", "Hastings Park", 12, "10:05pm 2024-05-01", "10:10pm", "10:15pm", "10:20pm"),
                schedule("5", "Downtown", 1, "9:59pm"), schedule("014", "UBC", 0));
        View row = adapter.getView(0, null, parent);
        // The first leave time carries a date, which the row leaves out.
        assertEquals("014 HASTINGS PARK Next bus in 12 minutes! 10:05pm 10:10pm 10:15pm 10:20pm", texts(row).trim());
        assertEquals("5 DOWNTOWN Next bus in 1 minute! 9:59pm", texts(adapter.getView(1, row, parent)).trim()); // reused: times cleared
        // A countdown of 0 gives the "coming now" text, and with no leave times none are shown.
        assertEquals("014 UBC Next bus is coming now!", texts(adapter.getView(2, null, parent)).trim());
    }

    // A row's star saves its route and destination as a favourite route (explained the first time only), then removes it
    @Test
    public void starTogglesFavouriteRoute() {
        ScheduleAdapter adapter = adapter(schedule("014", "UBC", 3));
        CheckBox star = adapter.getView(0, null, parent).findViewById(R.id.favouriteRouteButton);
        star.performClick();
        // The first click on the star shows an explaining dialog.
        AlertDialog explanation = latestDialog();
        assertNotNull(explanation);
        // The favourite's key is the route number joined to the destination: "014" and "UBC" give
        // "014UBC".
        assertTrue(LiveUtilities.isRouteFavorite("014UBC", context));
        star.performClick();
        assertFalse(LiveUtilities.isRouteFavorite("014UBC", context));
        assertEquals("Removed from favourite routes!", ShadowToast.getTextOfLatestToast());
        // The same dialog object means the second click opened no new dialog.
        assertSame(explanation, latestDialog());
    }
}
