/*
 * Checks the static lookups of LiveUtilities against the route and stop data that
 * loadPropertiesLists fills. Each test runs load() first, because every lookup here reads the
 * lists that call fills. The first test covers route names, colours and stop lists. The second
 * covers stop places and favourites. The third runs the nearest-stop search, which fills a map of
 * markers and reads favourite stops from the "rememberFavorites" preferences file that the test
 * writes first.
 */
package com.obremex.vtlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.widget.ImageView;

import app.model.Schedule;
import app.model.Stop;
import app.transit.LiveUtilities;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LiveUtilitiesTest extends RiderTestBase {

    /**
     * The same application context is used to load the lists, to open the preferences and to build
     * the ImageView in icon().
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void load() {
        // Runs before every test, so every lookup below finds its lists filled.
        LiveUtilities.loadPropertiesLists(context);
    }

    // Routes: name and colour (defaults when unknown), all bus routes by number without SkyTrain, their stops by number
    @Test
    public void routeLookups() {
        assertEquals("Hastings/UBC", LiveUtilities.getRouteName("014"));
        // An unknown route number gives the text "No Data", not null or an exception.
        assertEquals("No Data", LiveUtilities.getRouteName("999"));
        assertEquals("#E67E22", LiveUtilities.getRouteColor("014"));
        // An unknown route gets this fixed colour, while 014 has a colour of its own.
        assertEquals("#EE352E", LiveUtilities.getRouteColor("999"));
        // The expected string fixes both the order and the fields. In these entries getRouteName
        // holds the key that getStops takes (for example 6644), and getDirection holds the route's
        // name.
        assertEquals("[005 6605 Robson/Downtown, 014 6614 Hastings/UBC, 019 6619 Metrotown Station/Stanley Park, 044 6644 UBC/Downtown]",
                LiveUtilities.getAllRoutes().stream().map(s -> s.getRouteNo() + " " + s.getRouteName() + " " + s.getDirection()).toList().toString());
        // With key 6644 the Schedules come back with a stop number in getRouteNo and the stop's
        // name in getDirection.
        List<Schedule> stops = LiveUtilities.getStops("6644");
        assertEquals("[50004, 50005, 50008, 50029, 50030, 50031, 50032, 50033, 50034, 50035, 50036]",
                stops.stream().map(Schedule::getRouteNo).toList().toString());
        assertEquals("EB W HASTINGS ST FS GRANVILLE ST", stops.get(0).getDirection());
        // An unknown key gives an empty list, not null.
        assertTrue(LiveUtilities.getStops("1").isEmpty());
    }

    // Stops: a route's stops with names and places, a stop's place (a default when unknown), which favourites are valid
    @Test
    public void stopLookups() {
        // getStopsForRoute takes the same kind of key as getStops. Key 6614 gives twelve stops.
        List<Stop> stops = LiveUtilities.getStopsForRoute("6614");
        assertEquals(12, stops.size());
        Stop stop = stops.stream().filter(s -> s.getNumber().equals("50006")).findFirst().get();
        assertEquals("EB W HASTINGS ST FS CAMBIE ST", stop.getName());
        // Longitudes are doubles, so they are compared within 1e-9.
        assertEquals(-123.108146, stop.getLocation().getLongitude(), 1e-9);
        assertTrue(LiveUtilities.getStopsForRoute("1").isEmpty());
        assertEquals(new LatLng(49.282676, -123.117727), LiveUtilities.getGPSCoordinates("50002"));
        // A stop number that is not in the data falls back to this fixed point instead of null.
        assertEquals(new LatLng(49.234221, -123.078841), LiveUtilities.getGPSCoordinates("99999"));
        assertTrue(LiveUtilities.isValidFavoriteStop("50002"));
        // 99999, which the place lookup above does not know, is refused as a favourite.
        assertFalse(LiveUtilities.isValidFavoriteStop("99999"));
    }

    // The stops within 500 m become markers and the closest is chosen; favourite stops get the favourite icon
    @Test
    public void closestStops() {
        // A favourite is stored under its stop number as "number @ name". commit() writes it at
        // once, so the search below sees it.
        SharedPreferences favourites = context.getSharedPreferences("rememberFavorites", Context.MODE_PRIVATE);
        favourites.edit().putString("50003", "50003 @ NB GRANVILLE ST FS W PENDER ST").commit();
        // The provider name is left empty; only the coordinates matter to the search.
        Location here = new Location("");
        here.setLatitude(49.28435);
        here.setLongitude(-123.115473);
        // getClosestStops fills this map, keyed by stop number.
        Map<String, MarkerOptions> markers = new HashMap<>();
        assertEquals("50010", LiveUtilities.getClosestStops(here, favourites, markers, context));
        assertTrue(markers.containsKey("50015")); // 408 m away
        assertFalse(markers.containsKey("50012")); // 537 m away
        MarkerOptions favourite = markers.get("50003");
        // The snippet is the part of the saved value after "@ ", without the stop number.
        assertEquals("NB GRANVILLE ST FS W PENDER ST", favourite.getSnippet());
        assertEquals(new LatLng(49.284502, -123.114928), favourite.getPosition());
        assertEquals(R.drawable.busstop_fav, icon(favourite));
        assertEquals(R.drawable.busstop, icon(markers.get("50010")));
        // With no location the search answers an empty string, not a stop number.
        assertEquals("", LiveUtilities.getClosestStops(null, favourites, markers, context));
    }

    /**
     * A marker's icon cannot be compared directly. Applying it to an ImageView lets Robolectric
     * report the drawable resource it was made from.
     */
    private int icon(MarkerOptions marker) {
        ImageView view = new ImageView(context);
        marker.getIcon().applyTo(view);
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
