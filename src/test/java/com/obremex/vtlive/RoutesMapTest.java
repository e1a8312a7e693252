/*
 * Starts the app, opens the routes map and reads the route list after each filter is typed. The
 * filter matches route names and numbers without regard to case, and every typed word must match.
 * Choosing the first remaining route should put that route's stops on the map as markers and
 * centre the camera on them.
 */
package com.obremex.vtlive;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.TreeSet;

import org.junit.Test;

public class RoutesMapTest extends RiderTestBase {

    // The routes listed after typing a filter, a line each
    private String filter(String typed) {
        ((EditText) activity.findViewById(R.id.editText)).setText(typed);
        ListView routes = list(R.id.listView);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < routes.getCount(); i++) {
            rows.append(row(routes, i)).append('\n');
        }
        return rows.toString();
    }

    // Routes map: the routes but SkyTrain, filtered by one word and by two; a choice shows that route's stops on the map
    @Test
    public void routesMapFiltersAndShowsRouteStops() {
        start();
        chooseDrawerItem("Routes map");
        assertEquals("Route", activity.getTitle().toString());
        assertEquals("005 Robson/Downtown\n014 Hastings/UBC\n019 Metrotown Station/Stanley Park\n044 UBC/Downtown\n", filter(""));
        assertEquals("005 Robson/Downtown\n019 Metrotown Station/Stanley Park\n044 UBC/Downtown\n", filter("Town"));
        assertEquals("044 UBC/Downtown\n", filter("ubc downtown"));
        assertEquals("014 Hastings/UBC\n", filter("14"));
        clickRow(list(R.id.listView), 0);
        // A TreeSet sorts the marker titles and drops repeats, so the order of the markers does
        // not matter.
        TreeSet<String> stops = new TreeSet<>();
        for (Marker marker : markers()) {
            stops.add(marker.getTitle());
        }
        assertEquals("[50001, 50002, 50003, 50004, 50005, 50006, 50007, 50008, 50009, 50010, 50011, 50012]", stops.toString());
        // The camera centre is compared within 0.001 degrees.
        LatLng centre = activity.getMap().getCameraPosition().target;
        assertEquals(49.2830, centre.latitude, 0.001);
        assertEquals(-123.1144, centre.longitude, 0.001);
    }
}
