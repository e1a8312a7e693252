/*
 * Drives MainActivity from the drawer and the search menu to a stop's departure screen.
 * departures() checks the title and the stop name, waits for the prediction time to appear, and
 * then reads every row. One test picks a route and then a stop, pulls to reload, and toggles the
 * stop as a favourite. The others search stops by words and open stops that have no departures.
 * The last test adds a stop to the shared static stop list and removes it in a finally block, so
 * other tests never see it.
 */
package com.obremex.vtlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import app.model.Stop;
import app.transit.LiveUtilities;

import org.junit.Test;

public class SchedulesTest extends RiderTestBase {

    // The Schedules screen of a stop, its departures loaded; the rows as shown
    String departures(String stop) {
        // Fails at once if the screen is not the Schedules screen.
        assertEquals("Schedules", activity.getTitle().toString());
        assertEquals(stop, text(R.id.textViewStopName));
        ListView list = list(R.id.listView);
        // This text appears only once the departures have loaded. The wait gives up after 30 s.
        assertTrue(waitUntil(() -> text(R.id.textViewLastUpdated).startsWith("Prediction last updated @")));
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            rows.append(row(list, i)).append('\n');
        }
        return rows.toString();
    }

    void search(String words) {
        clickMenu(R.id.action_search);
        assertEquals("Search", activity.getTitle().toString());
        ((EditText) activity.findViewById(R.id.editText)).setText(words);
    }

    // Schedules: a route, its stops, a stop's departures; a pull reloads them and the star toggles the stop
    @Test
    public void routeThenStopShowsDepartures() {
        start();
        chooseDrawerItem("Schedules");
        assertEquals("Route", activity.getTitle().toString());
        // Picks the first row whose text contains "014".
        clickRowWith(list(R.id.listView), "014");
        assertEquals("Stops", activity.getTitle().toString());
        ListView stops = list(R.id.listView);
        // Twelve stops, the same count that getStopsForRoute gives for this route.
        assertEquals(12, stops.getCount());
        clickRowWith(stops, "50002");
        String rows = departures("50002 @ NB GRANVILLE ST FS W GEORGIA ST");
        assertTrue(rows, rows.contains("014 HASTINGS PARK Next bus"));
        View progress = activity.findViewById(R.id.progressBar);
        pull(activity.findViewById(R.id.swipeRefresh));
        // The progress bar shows straight after the pull, before any answer comes.
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(waitUntil(() -> progress.getVisibility() != View.VISIBLE && list(R.id.listView).getCount() > 0));
        // The star lives in the view of the fragment tagged "Display".
        View star = activity.getFragmentManager().findFragmentByTag("Display").getView().findViewById(R.id.favouriteButton);
        star.performClick();
        // Starring the stop adds a drawer row "number @ name". The second click removes it.
        assertTrue(drawerRows().contains("50002 @ NB GRANVILLE ST FS W GEORGIA ST"));
        star.performClick();
        assertFalse(drawerRows().contains("50002 @"));
    }

    // Search away from the home map: every typed word narrows the stops, a word matching none leaves none; a choice opens its departures, back searches again
    @Test
    public void searchFiltersStopsByWords() {
        start();
        chooseDrawerItem("Settings");
        search("granville pender");
        ListView found = list(R.id.listView);
        // Both words must match, which leaves two stops.
        assertEquals(2, found.getCount());
        assertEquals("50003 NB GRANVILLE ST FS W PENDER ST", row(found, 0));
        clickRowWith(found, "50010 SB GRANVILLE ST FS W PENDER ST");
        String rows = departures("50010 @ SB GRANVILLE ST FS W PENDER ST");
        assertTrue(rows, rows.contains("014 UBC Next bus"));
        // Back returns to the search screen, whose text field is typed into again below.
        activity.onBackPressed();
        idle();
        EditText words = activity.findViewById(R.id.editText);
        words.setText("granville pender");
        assertEquals(2, list(R.id.listView).getCount());
        words.setText("zzz granville");
        assertEquals(0, list(R.id.listView).getCount());
        words.setText("and at");
        // For these words the example text is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewExample).getVisibility());
    }

    // A station no bus serves says so; a stop TransLink doesn't know answers HTTP 404: no departures, loading ends
    @Test
    public void stopsWithoutDepartures() {
        start();
        chooseDrawerItem("Settings");
        search("50038");
        clickRow(list(R.id.listView), 0);
        // A stop with no buses shows this message in place of the prediction time.
        assertTrue(waitUntil(() -> text(R.id.textViewLastUpdated).equals("No further buses scheduled!")));
        Stop retired = new Stop();
        retired.setNumber("59999");
        retired.setName("RETIRED STOP");
        // Adds the stop to the shared list that search reads, so it can be found and opened.
        LiveUtilities.getStopList().add(retired);
        try {
            search("59999");
            clickRow(list(R.id.listView), 0);
            assertEquals("59999 @ RETIRED STOP", text(R.id.textViewStopName));
        } finally {
            LiveUtilities.getStopList().remove(retired);
        }
        View progress = activity.findViewById(R.id.progressBar);
        // Loading still ends when the request fails, and the list stays empty.
        assertTrue(waitUntil(() -> progress.getVisibility() != View.VISIBLE));
        assertEquals(0, list(R.id.listView).getCount());
    }
}
