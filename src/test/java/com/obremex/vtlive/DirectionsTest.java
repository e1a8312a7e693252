/*
 * Checks how LiveUtilities.getDirections turns a directions reply into a RouteGroup of steps, and
 * that PolylineDecoder decodes a known polyline. It compares the step order, transit flags,
 * instructions, end points and clock times, with helpers for clock arithmetic and polyline
 * rounding.
 */
package com.obremex.vtlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.maps.PolylineDecoder;
import app.model.Route;
import app.model.RouteGroup;
import app.transit.LiveUtilities;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DirectionsTest extends RiderTestBase {

    private static RouteGroup directions(String origin, String destination, String arrival, String departure) throws IOException {
        // Arrival and departure are passed through as given, and these tests send null for both.
        return LiveUtilities.getDirections(RuntimeEnvironment.getApplication(), origin, destination, arrival, departure);
    }

    // A trip is read as: walk to the stop, catch the bus, get off, walk on to the destination
    @Test
    public void tripStepsAreRead() throws IOException {
        RouteGroup trip = directions("place_id:ChIJ_canada_place", "place_id:ChIJ_library", null, null);
        assertEquals("OK", trip.getDescription());
        List<Route> steps = trip.getRoutes();
        assertEquals(4, steps.size());
        Route walk = steps.get(0), board = steps.get(1), alight = steps.get(2), last = steps.get(3);
        assertTrue(!walk.isTransit() && board.isTransit() && alight.isTransit() && !last.isTransit());
        assertTrue(walk.getSummary(), walk.getSummary().matches("Walk for \\d+ mins"));
        assertTrue(walk.getInstructions(), walk.getInstructions().startsWith("Walk to "));
        assertEquals(new LatLng(49.2888, -123.1111), walk.getStartLocation());
        assertNear(walk.getStartLocation(), walk.getPolyline().get(0));
        // The walk's polyline point at index 1 must sit at the board step's start, so the walk
        // leads to the boarding point.
        assertNear(board.getStartLocation(), walk.getPolyline().get(1));
        assertTrue(board.getInstructions(), board.getInstructions().matches("Catch <b>\\d+ [A-Za-z/ ]+</b> at [NSEW]B .+"));
        assertTrue(alight.getInstructions(), alight.getInstructions().matches("Get off at <b>[NSEW]B .+</b>"));
        assertEquals(board.getPolyline(), alight.getPolyline());
        assertNear(alight.getEndLocation(), alight.getPolyline().get(alight.getPolyline().size() - 1));
        assertNear(alight.getEndLocation(), last.getPolyline().get(0));
        // the trip leaves before the bus comes and arrives after getting off
        assertTrue(minutes(trip.getName(), board.getSummary().replace("Arriving @ ", "")) > 0);
        // getNumber likewise holds the trip's arrival clock time, which the last step's summary
        // repeats below.
        assertTrue(minutes(alight.getSummary().replace("You should arrive @ approximately ", ""), trip.getNumber()) > 0);
        assertEquals("Arrive at <b> " + trip.getNumber() + "</b>", last.getSummary());
        assertEquals("Vancouver Public Library, 350 W Georgia St, Vancouver, BC, Canada", last.getInstructions());
        assertEquals(new LatLng(49.2797, -123.1156), last.getEndLocation());
    }

    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("h:mma", Locale.US);

    // Minutes from one clock time ("9:05pm") to a later one
    private static int minutes(String from, String to) {
        // floorMod keeps a span across midnight positive: 11:50pm is minute 1430 and 12:10am is
        // minute 10, so (10 - 1430) mod 1440 gives 20. Equal times give 0, which the > 0 checks
        // reject.
        return Math.floorMod(minute(to) - minute(from), 1440);
    }

    private static int minute(String clock) {
        // The am/pm marker in the pattern expects capitals in the US locale, hence the
        // upper-casing; "9:05pm" becomes minute 21 * 60 + 5 = 1265.
        LocalTime time = LocalTime.parse(clock.toUpperCase(Locale.US), CLOCK);
        return time.getHour() * 60 + time.getMinute();
    }

    // Google's documented example polyline decodes to its three points
    @Test
    public void polylineDecodes() {
        List<LatLng> points = PolylineDecoder.decode("_p~iF~ps|U_ulLnnqC_mqNvxq`@");
        assertEquals(3, points.size());
        assertNear(new LatLng(38.5, -120.2), points.get(0));
        assertNear(new LatLng(40.7, -120.95), points.get(1));
        assertNear(new LatLng(43.252, -126.453), points.get(2));
    }

    // Polylines keep 1e-5 degrees
    private static void assertNear(LatLng expected, LatLng actual) {
        // Coordinates rounded to 1e-5 can be off by up to 5e-6, so 6e-6 leaves a small margin on
        // the larger difference; the message shows both points.
        assertEquals(expected + " " + actual, 0, Math.max(Math.abs(expected.latitude - actual.latitude), Math.abs(expected.longitude - actual.longitude)), 6e-6);
    }
}
