package com.obremex.vtlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

public class TripPlannerTest extends RiderTestBase {

    private static final int FROM = R.id.autoCompleteTextViewFrom, TO = R.id.autoCompleteTextViewTo, TIME = R.id.adjustTimeButtonTV;
    /**
     * The place names the suggestions begin with; the suggestion text adds the city.
     */
    private static final String PACIFIC = "Pacific Centre 701 W Georgia St", CLOCK = "Gastown Steam Clock 305 Water St";

    private void click(int id) {
        // Unlike the base class click, this doesn't assert that a listener took the click.
        activity.findViewById(id).performClick();
        idle();
    }

    // Types into a place field and taps the first suggestion; answers the suggestion shown
    private String choose(int field, String typed) {
        AutoCompleteTextView input = activity.findViewById(field);
        input.setText(typed);
        // Shown by hand, then idled, so the suggestions are in the popup before it is read.
        input.showDropDown();
        idle();
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        // The suggestion is read before the click chooses it.
        String shown = row(popup.getListView(), 0);
        popup.performItemClick(0);
        idle();
        return shown;
    }

    // Opens the planner and plans from Pacific Centre to the Steam Clock by their suggestions
    private void planTrip() {
        start();
        chooseDrawerItem("Trip planner");
        assertEquals(PACIFIC + ", Vancouver, BC, Canada", choose(FROM, "pacific"));
        assertEquals(CLOCK + ", Vancouver, BC, Canada", choose(TO, "steam clock"));
        // Once both places are set the trip plans itself: the leave time appears with no button
        // pressed.
        assertTrue(waitUntil(() -> text(TIME).matches("Leave @ \\d+:\\d\\d[ap]m")));
    }

    private void pickTime(int hour, int minute) {
        click(TIME);
        TimePickerDialog picker = (TimePickerDialog) latestDialog();
        // updateTime, then the positive button, as a user sets and confirms.
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    // Minutes from 2 pm today, in Vancouver where Google's clock is, to the time the label ends with
    private int minutesFrom2pm(String label) {
        // Drops everything up to "@ " and upper-cases am/pm for the h:mma pattern: "Leave @
        // 2:05pm" gives 14:05.
        LocalTime shown = LocalTime.parse(label.replaceAll(".*@ ", "").toUpperCase(), DateTimeFormatter.ofPattern("h:mma", Locale.US));
        // 2 pm on the device's clock, moved to Vancouver time: at UTC+5, 14:00 is 02:00 in
        // Vancouver in summer (UTC-7).
        LocalTime picked = ZonedDateTime.now().withHour(14).withMinute(0).withZoneSameInstant(ZoneId.of("America/Vancouver")).toLocalTime();
        // Wraps the difference into -720..719 so times across midnight compare: 23:50 against
        // 00:10 gives -20.
        return Math.floorMod(shown.toSecondOfDay() / 60 - picked.toSecondOfDay() / 60 + 720, 1440) - 720;
    }

    // Trip planner: from and to suggestions, the trip drawn with its step markers and leave time; an info-window click moves to the next step, after the last to the first
    @Test
    public void plansTripWithSteps() {
        planTrip();
        List<Marker> steps = markers();
        // One marker and one polyline per step; get(2) is where the rider gets off, and get(3) is
        // the destination.
        assertEquals(4, steps.size());
        assertEquals(4, activity.getMap().getPolylines().size());
        assertTrue(steps.get(2).getSnippet(), steps.get(2).getSnippet().startsWith("Get off at "));
        assertEquals("Gastown Steam Clock, 305 Water St, Vancouver, BC, Canada", steps.get(3).getSnippet());
        // The first step's info window is shown to begin with.
        assertTrue(texts(infoWindow()), texts(infoWindow()).startsWith("Walk to "));
        infoWindow().performClick();
        assertTrue(texts(infoWindow()), texts(infoWindow()).startsWith("Catch "));
        // The camera moves to the step now shown.
        assertEquals(steps.get(1).getPosition().longitude, activity.getMap().getCameraPosition().target.longitude, 1e-9);
        // Three more clicks pass steps 3 and 4 and wrap around to step 1.
        for (int i = 0; i < 3; i++) {
            infoWindow().performClick();
        }
        assertTrue(texts(infoWindow()), texts(infoWindow()).startsWith("Walk to "));
    }

    // The device's geocoder: Waterfront Station's address for the spot the device is at; it notes whether it was asked on the main thread
    @Implements(Geocoder.class)
    public static class WaterfrontGeocoder {
        /**
         * Boolean rather than boolean: null means the geocoder was never asked, and
         * assertEquals(false, …) fails on null as well.
         */
        static Boolean onMainThread;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Recorded on each call, so the last call decides.
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            Address address = new Address(Locale.getDefault());
            // Whatever the coordinates or maxResults, this one address is the answer.
            address.setAddressLine(0, "601 W Cordova St, Vancouver, BC, Canada");
            return List.of(address);
        }
    }

    // From the current place: "From" gets the geocoder's address of where the device is (asked off the main thread), and Google plans the trip from that address
    @Test
    @Config(shadows = WaterfrontGeocoder.class)
    public void plansTripFromCurrentPlace() {
        grantLocation();
        locate(49.2856, -123.1115);
        start();
        chooseDrawerItem("Trip planner");
        // idleFor moves the clock on 1 s, past the half-second delay, which plain idle would not.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the planner asks the geocoder half a second after the location comes
        assertTrue(waitUntil(() -> text(FROM).equals("601 W Cordova St, Vancouver, BC, Canada")));
        // false, not null: the geocoder was asked, and off the main looper.
        assertEquals(false, WaterfrontGeocoder.onMainThread);
        choose(TO, "rogers arena");
        // The markers come once the trip from that address is planned.
        assertTrue(waitUntil(() -> markers().size() == 4));
        assertTrue(text(TIME), text(TIME).matches("Leave @ \\d+:\\d\\d[ap]m"));
    }

    // The same place as from and to has no trip; a place Google doesn't know is an error
    @Test
    public void samePlaceTwiceHasNoTrip() {
        start();
        chooseDrawerItem("Trip planner");
        choose(FROM, "waterfront");
        choose(TO, "waterfront");
        // The message is the receiver of equals, so a missing toast gives false instead of
        // throwing.
        assertTrue(waitUntil(() -> "No directions found for this trip!".equals(ShadowToast.getTextOfLatestToast())));
        click(R.id.toClearButton);
        ((AutoCompleteTextView) activity.findViewById(TO)).setText("Atlantis");
        click(R.id.fabTripPlanner);
        assertTrue(waitUntil(() -> "Error fetching directions!".equals(ShadowToast.getTextOfLatestToast())));
    }

    // Adjusted time: an earlier one is refused; arrive by plans to arrive before it, leave by to leave after it, cleared plans for now
    @Test
    public void adjustedTimeArrivesByOrLeavesBy() {
        // Saved for restoring in finally; the default zone belongs to the whole JVM and so to
        // later tests.
        TimeZone zone = TimeZone.getDefault();
        // The device's clock shows noon, so that 2 pm is later today at any hour
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - LocalTime.now(ZoneOffset.UTC).getHour())));
        try {
            planTrip();
            // 11:00 is before the device's noon, so it is refused.
            pickTime(11, 0);
            assertEquals("Adjusted time must be later than current time!", ShadowToast.getTextOfLatestToast());
            // The mode is chosen first; picking the time then plans the trip.
            click(R.id.arriveByRB);
            pickTime(14, 0);
            assertTrue(waitUntil(() -> text(TIME).matches("Arrive @ \\d+:\\d\\d[ap]m")));
            int arrive = minutesFrom2pm(text(TIME));
            // Arriving by 2 pm: at most an hour early, never late.
            assertTrue(text(TIME), arrive <= 0 && arrive > -60);
            click(R.id.leaveByRB);
            pickTime(14, 0);
            assertTrue(waitUntil(() -> text(TIME).matches("Leave @ \\d+:\\d\\d[ap]m")));
            int leave = minutesFrom2pm(text(TIME));
            // Leaving by 2 pm: within the hour after, never before.
            assertTrue(text(TIME), leave >= 0 && leave < 60);
            click(R.id.arriveClearButton);
            // Cleared, the label returns to its prompt.
            assertEquals("Adjust time", text(TIME));
            click(R.id.fabTripPlanner);
            assertTrue(waitUntil(() -> text(TIME).matches("Leave @ \\d+:\\d\\d[ap]m")));
            // Planned for now, around noon, the leave time is far more than 30 minutes before 2
            // pm.
            assertTrue(text(TIME), minutesFrom2pm(text(TIME)) < -30);
        } finally {
            // Restored even when an assert fails.
            TimeZone.setDefault(zone);
        }
    }

    // Saved trips: none yet; saving needs both places and once only; a trip loads from the dialog, is renamed and deleted there, its buttons' words following their state
    @Test
    public void savesLoadsRenamesAndDeletesTrips() {
        start();
        chooseDrawerItem("Trip planner");
        click(R.id.fabLoadTrip);
        assertEquals("You have no saved trips!", ShadowToast.getTextOfLatestToast());
        choose(FROM, "pacific");
        click(R.id.fabSaveTrip);
        assertEquals("Missing origin/destination values!", ShadowToast.getTextOfLatestToast());
        choose(TO, "steam clock");
        click(R.id.fabSaveTrip);
        // The saved name joins the two places without the city, with TO between them.
        String name = PACIFIC + " TO " + CLOCK;
        assertEquals(name + " saved to favourite trips!", ShadowToast.getTextOfLatestToast());
        // A second save of the same pair is refused.
        click(R.id.fabSaveTrip);
        assertEquals("This trip is already saved to favourite trips!", ShadowToast.getTextOfLatestToast());

        // Both fields are cleared, so loading is seen to fill them.
        click(R.id.fromClearButton);
        click(R.id.toClearButton);
        click(R.id.fabLoadTrip);
        ListView trips = latestDialog().getListView();
        // A saved row shows its name and its two buttons.
        assertEquals(name + " Rename Delete", row(trips, 0));
        clickRow(trips, 0);
        assertEquals(PACIFIC + ", Vancouver, BC, Canada", text(FROM));
        assertEquals(CLOCK + ", Vancouver, BC, Canada", text(TO));
        // Loading plans the trip too, so the markers come back.
        assertTrue(waitUntil(() -> markers().size() == 4));

        click(R.id.fabLoadTrip);
        trips = latestDialog().getListView();
        // This built row is clicked directly; the list's row 0 is read again below to see the
        // change.
        View trip = trips.getAdapter().getView(0, null, trips);
        // Edit turns the buttons into Save and Cancel, and the same button then saves.
        trip.findViewById(R.id.imageViewEdit).performClick();
        assertTrue(texts(trip), texts(trip).endsWith(" Save Cancel "));
        ((EditText) trip.findViewById(R.id.tripNameEditET)).setText("");
        trip.findViewById(R.id.imageViewEdit).performClick();
        // An empty name is refused.
        assertEquals("Please enter a trip name!", ShadowToast.getTextOfLatestToast());
        ((EditText) trip.findViewById(R.id.tripNameEditET)).setText("Shopping");
        trip.findViewById(R.id.imageViewEdit).performClick();
        SharedPreferences saved = activity.getSharedPreferences("SavedTrips", 0);
        // Renaming replaces the key: the old name is gone and only Shopping is stored.
        assertEquals(Set.of("Shopping"), saved.getAll().keySet());
        // A freshly built row shows the new name, and the edited row turns back to Rename and
        // Delete.
        assertEquals("Shopping Rename Delete", row(trips, 0));
        assertTrue(texts(trip), texts(trip).endsWith(" Rename Delete "));
        trip.findViewById(R.id.imageViewDelete).performClick();
        // Delete removes the trip from storage and from the adapter.
        assertTrue(saved.getAll().isEmpty());
        assertEquals(0, trips.getAdapter().getCount());
    }
}
