/*
 * Drives MainActivity's home map through Robolectric. It covers choosing a nearby stop from the
 * rider's location, stop and bus markers, search this area, the search box, my location and its
 * permission flow, the rating prompt and Back handling. Each test sets location or preferences
 * before the activity starts where they matter. It then acts through clicks, touch events or
 * location updates, and idles or waits so posted work runs. Private helpers press Back, make a
 * one-move drag, and find marker views, bus markers and list row text.
 */
package com.obremex.vtlive;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

public class HomeMapTest extends RiderTestBase {

    // Nearby stops: downtown the closest stop is chosen, its departures listed, its routes and buses drawn; a ticked route comes first and alone on the map
    @Test
    public void nearbyStopListsDeparturesFavouriteRoutesFirst() {
        startDowntown();
        assertEquals("50011 @ SB GRANVILLE ST FS W GEORGIA ST", text(R.id.titleTV));
        // Bus markers come from a later reply, so the test waits for them before counting route
        // lines.
        assertTrue(waitUntil(() -> !buses().isEmpty()));
        assertEquals(2, activity.getMap().getPolylines().size()); // routes 005 and 014
        ListView list = list(R.id.slider_listView);
        assertTrue(row(list, 0), row(list, 0).contains("Next bus"));
        int last = list.getCount() - 1;
        // The row's first word is the route number, for example "014".
        String route = row(list, last).split(" ")[0];
        list.getAdapter().getView(last, null, list).findViewById(R.id.favouriteRouteButton).performClick();
        assertEquals("Saved to favourite routes!", ShadowToast.getTextOfLatestToast());
        // Keeping the earlier markers lets the wait spot a new set: it ends only when none of the
        // old markers is left.
        List<Marker> before = buses();
        locate(DOWNTOWN_LAT, DOWNTOWN_LNG);
        assertTrue(waitUntil(() -> buses().stream().noneMatch(before::contains)));
        assertTrue(row(list, 0).startsWith(route + " "));
        // With a route ticked only its line stays on the map, where both routes were drawn before.
        assertEquals(1, activity.getMap().getPolylines().size());
        // Bus markers then share one snippet, or there are none.
        assertTrue(buses().stream().map(Marker::getSnippet).distinct().count() <= 1);
    }

    // Nearby stops: far from any stop none is chosen
    @Test
    public void farFromStopsShowsNoNearbyStops() {
        // Permission and the far-away location are set before start, so the first location the
        // activity sees is already far from every stop.
        grantLocation();
        locate(49.0, -122.0);
        start();
        assertEquals("No nearby stops found!", text(R.id.titleTV));
    }

    // The closest-stop choice prefers the nearest favourite stop within 500 m
    @Test
    public void nearestFavouriteStopWithin500mIsChosen() {
        RuntimeEnvironment.getApplication().getSharedPreferences("rememberFavorites", 0).edit()
                .putString("50001", "50001 @ NB GRANVILLE ST FS SMITHE ST")
                .putString("50002", "50002 @ NB GRANVILLE ST FS W GEORGIA ST")
                .putString("50013", "50013 @ EB ROBSON ST FS BUTE ST").commit();
        startDowntown();
        // Without favourites the downtown location selects 50011, as the first test shows; here
        // the favourite 50002 wins over it.
        assertEquals("50002 @ NB GRANVILLE ST FS W GEORGIA ST", text(R.id.titleTV));
    }

    // Markers: a stop's marker selects it and loads its departures, its info window reloads them; a bus selects nothing
    @Test
    public void stopMarkerSelectsAndInfoWindowReloads() {
        startDowntown();
        // Clicks the marker's view on the map, found by the stop number its title starts with.
        click(marker("50002"));
        assertEquals("50002 @ NB GRANVILLE ST FS W GEORGIA ST", text(R.id.titleTV));
        ListView list = list(R.id.slider_listView);
        assertTrue(waitUntil(() -> row(list, 0).contains("Next bus") && rows(list.getAdapter()).contains("HASTINGS PARK")));
        assertTrue(texts(infoWindow()), texts(infoWindow()).contains("tap to refresh"));
        View progress = activity.findViewById(R.id.sliderProgressBar);
        // Tapping the info window reloads: the slider's progress bar shows at once and hides once
        // rows are back.
        infoWindow().performClick();
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(waitUntil(() -> progress.getVisibility() != View.VISIBLE && list.getCount() > 0));
        // the rider's choice stays on a new location; a bus shows its direction only
        locate(DOWNTOWN_LAT, DOWNTOWN_LNG);
        assertTrue(waitUntil(() -> !buses().isEmpty()));
        click(marker("Direction"));
        infoWindow().performClick();
        assertTrue(texts(infoWindow()).contains("Direction: "));
        assertEquals("50002 @ NB GRANVILLE ST FS W GEORGIA ST", text(R.id.titleTV));
    }

    // Search this area: after a drag of the map the stops near the new centre are added
    @Test
    public void searchThisAreaAddsStopsNearMapCentre() {
        startDowntown();
        // A null here means no marker view with that title exists yet.
        assertNull(marker("50041"));
        // The finger moves 871 px left and 720 px up, so the map content follows it and the camera
        // moves the other way, south-east.
        drag(activity.findViewById(R.id.main_map), 2000, 2000, 1129, 1280); // ~1.7 km south-east
        View searchArea = activity.findViewById(R.id.searchArea);
        // The drag makes the search-this-area button show.
        assertEquals(View.VISIBLE, searchArea.getVisibility());
        click(searchArea);
        assertNotNull(marker("50041"));
        // the map no longer follows the rider
        LatLng centre = activity.getMap().getCameraPosition().target;
        // A new location after the search leaves the camera where the search put it.
        locate(DOWNTOWN_LAT, DOWNTOWN_LNG);
        assertEquals(centre, activity.getMap().getCameraPosition().target);
    }

    // Home search box: the typed words (not "at", "and") list only the stops matching all, none if one matches none; choosing one selects it
    @Test
    public void searchBoxListsStopsMatchingAllWordsAndSelectsChosen() {
        startDowntown();
        clickMenu(R.id.action_search);
        MultiAutoCompleteTextView box = activity.findViewById(R.id.searchBoxET);
        assertEquals(View.VISIBLE, box.getVisibility());
        box.setText("granville georgia");
        // The expected text lists each matching stop's name, "Stop #" and number, with 50002
        // before 50011.
        assertEquals("NB GRANVILLE ST FS W GEORGIA ST Stop # 50002 SB GRANVILLE ST FS W GEORGIA ST Stop # 50011 ",
                rows(box.getAdapter()));
        box.setText("zzz georgia");
        assertEquals(0, box.getAdapter().getCount());
        // Case is ignored and "at" and "and" drop out, leaving granville and georgia, which match
        // the same two stops.
        box.setText("Granville at Georgia and");
        assertEquals(2, box.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the drop-down lays out its rows
        // Row 0 is stop 50002, as the list above shows.
        assertTrue(ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0));
        idle();
        assertEquals("50002 @ NB GRANVILLE ST FS W GEORGIA ST", text(R.id.titleTV));
        assertEquals(View.GONE, box.getVisibility());
        assertTrue(waitUntil(() -> row(list(R.id.slider_listView), 0).contains("Next bus")));
    }

    // My location: without permission it asks, after the rationale when due; granted, the map goes to the rider
    @Test
    public void myLocationAsksForPermission() {
        RuntimeEnvironment.getApplication().getSharedPreferences("firstOpen", 0).edit().putBoolean("firstOpenStatus", false).commit();
        start();
        View button = activity.findViewById(R.id.fabMyLocation);
        click(button);
        // Without the permission, the first tap asks for it at once.
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        click(button);
        assertEquals("Permission rationale", shadowOf(latestDialog()).getTitle());
        // While a rationale is due, the tap shows the dialog and makes no new request, so the last
        // request is still the first one.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The dialog's positive button leads to a new request.
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
        grantLocation();
        locate(49.2856, -123.1115);
        // The grant goes straight to the activity after the permission and location are in place.
        // The camera must then sit exactly on that location.
        activity.onRequestPermissionsResult(1, new String[]{ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(new LatLng(49.2856, -123.1115), activity.getMap().getCameraPosition().target);
    }

    // My location: the camera returns to the rider and the closest stop is chosen again
    @Test
    public void myLocationReturnsToRider() {
        startDowntown();
        click(marker("50002"));
        drag(activity.findViewById(R.id.main_map), 2000, 2000, 1129, 1280);
        click(activity.findViewById(R.id.fabMyLocation));
        assertEquals(new LatLng(DOWNTOWN_LAT, DOWNTOWN_LNG), activity.getMap().getCameraPosition().target);
        assertEquals("50011 @ SB GRANVILLE ST FS W GEORGIA ST", text(R.id.titleTV));
    }

    // Rating: the 100th location update on the home map asks for a rating; NOT EVER stops it
    @Test
    public void hundredthUpdateAsksForRatingUntilNotEver() {
        SharedPreferences rating = RuntimeEnvironment.getApplication().getSharedPreferences("rating", 0);
        // With the stored count at 98, the first update after start brings no dialog and the
        // second one does.
        rating.edit().putInt("openCount", 98).commit();
        startDowntown();
        locate(DOWNTOWN_LAT, DOWNTOWN_LNG);
        assertNull(latestDialog());
        locate(DOWNTOWN_LAT, DOWNTOWN_LNG);
        AlertDialog dialog = latestDialog();
        assertEquals("Rate VT Live", shadowOf(dialog).getTitle());
        // The neutral button is pressed. After that, even a count of 199 brings no new dialog, so
        // the latest is still the old one.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        rating.edit().putInt("openCount", 199).commit();
        locate(DOWNTOWN_LAT, DOWNTOWN_LNG);
        assertSame(dialog, latestDialog());
    }

    // Back closes the drawer, then the panel, the search box, the trip planner, and leaves the app from home
    @Test
    public void backClosesOneThingAtATimeThenLeaves() {
        startDowntown();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        SlidingUpPanelLayout panel = activity.findViewById(R.id.sliding_layout);
        View search = activity.findViewById(R.id.searchBoxET), planner = activity.findViewById(R.id.tripPlannerContainer);
        clickMenu(R.id.action_search);
        int top = activity.findViewById(R.id.sliding_panel_layout).getTop();
        // The drag starts 10 px from the left edge, just inside the panel's top, and moves 210 px
        // up. The checks expect both the drawer open and the panel expanded after it.
        drag(panel, 10, top + 10, 10, top - 200);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        back();
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertEquals(PanelState.EXPANDED, panel.getPanelState());
        back();
        assertEquals(PanelState.COLLAPSED, panel.getPanelState());
        assertEquals(View.VISIBLE, search.getVisibility());
        back();
        assertEquals(View.GONE, search.getVisibility());
        click(activity.findViewById(R.id.fabTripPlanner));
        assertEquals(View.VISIBLE, planner.getVisibility());
        back();
        assertEquals(View.GONE, planner.getVisibility());
        assertEquals("Home", activity.getTitle().toString());
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }

    private void back() {
        // Idling runs whatever Back posted to the main looper before the next check.
        activity.onBackPressed();
        idle();
    }

    private static void drag(View view, float x0, float y0, float x1, float y1) {
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            // Sends DOWN at the start point, then one MOVE and the UP at the end point, with event
            // times 0, 1 and 2 ms.
            view.dispatchTouchEvent(MotionEvent.obtain(0, i, actions[i], i == 0 ? x0 : x1, i == 0 ? y0 : y1, 0));
        }
        idle();
    }

    // The view of the map's first marker whose title starts so
    private View marker(String titleStart) {
        ViewGroup map = activity.findViewById(R.id.main_map);
        for (int i = 0; i < map.getChildCount(); i++) {
            // Marker views are children of the map view that carry their Marker as tag. The first
            // whose title starts with titleStart wins, and no match returns null.
            if (map.getChildAt(i).getTag() instanceof Marker m && m.getTitle().startsWith(titleStart)) {
                return map.getChildAt(i);
            }
        }
        return null;
    }

    private List<Marker> buses() {
        // Bus markers are the markers whose title starts with "Direction".
        return markers().stream().filter(m -> m.getTitle().startsWith("Direction")).toList();
    }

    private static String rows(ListAdapter adapter) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built anew with no parent and passed to texts, and the results are
            // joined in row order.
            rows.append(texts(adapter.getView(i, null, null)));
        }
        return rows.toString();
    }
}
