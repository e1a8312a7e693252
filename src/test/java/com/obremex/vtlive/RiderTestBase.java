/*
 * Base class for every Robolectric test here: it starts the servers before each test and drives
 * MainActivity as a rider would. start() sets the controller and activity fields that subclasses
 * and the view helpers read, so these helpers need start() first. grantLocation and locate must
 * come before start, as in startDowntown, so the new activity finds both the permission and a
 * location fix. Helpers that cause UI work call idle() so that posted main-looper tasks run before
 * any assertion. Work done on other threads is awaited with waitUntil instead.
 */
package com.obremex.vtlive;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.obremex.vtlive.activities.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import example.StartApp;

// Starts the app as the host does, with the stand-in servers, and drives it as a rider would
@RunWith(RobolectricTestRunner.class)
public abstract class RiderTestBase {

    /**
     * startDowntown places the device here.
     */
    public static final double DOWNTOWN_LAT = 49.2832, DOWNTOWN_LNG = -123.1191;

    /**
     * Each call to start() replaces both fields, so a test that starts twice reads only the second
     * activity.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServers() throws Exception {
        // Runs before each test, and so before any subclass test calls start().
        StartApp.startServers();
    }

    protected static void grantLocation() {
        // The permission is granted to the application, so activities started after this call see
        // it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    // The device reports this location (the GPS provider on)
    protected static void locate(double latitude, double longitude) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // Moves the fake clock forward before the fix is stamped, so each fix carries a later
        // elapsed time than the one before.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // Both timestamps are set, because the platform treats a Location without a time and an
        // elapsed time as incomplete.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
        idle();
    }

    // Starts MainActivity as the program does
    protected MainActivity start() {
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs the tasks posted while the activity was starting.
        idle();
        return activity;
    }

    // Starts with permission, downtown, and waits for the nearest stop's departures
    protected MainActivity startDowntown() {
        grantLocation();
        locate(DOWNTOWN_LAT, DOWNTOWN_LNG);
        start();
        // The departures arrive from the network, so the test waits for the list to fill.
        waitUntil(() -> list(R.id.slider_listView).getCount() > 0);
        return activity;
    }

    protected static void idle() {
        // Runs every task now due on the paused main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Lets the network answer: runs the main looper until the condition holds (at most 30 s)
    protected static boolean waitUntil(BooleanSupplier condition) {
        // 600 rounds of 50 ms is at most 30 s. On timeout it answers false instead of failing, so
        // each caller asserts the result.
        for (int i = 0; i < 600; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                // A real sleep, so background threads can make progress while the looper's clock
                // stays still.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return false;
    }

    protected ListView list(int id) {
        return activity.findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // The text a list row shows
    protected static String row(ListView list, int position) {
        // Asks the adapter for a new view without a view to reuse, so the text comes from the
        // adapter's data. trim() removes the trailing space that texts() adds.
        return texts(list.getAdapter().getView(position, null, list)).trim();
    }

    protected static void click(View view) {
        // performClick answers true only if a click listener ran, so this assertion also proves a
        // listener was set.
        assertTrue(view.performClick());
        idle();
    }

    // The shown info window: drawn last on the map, after the markers' views
    protected View infoWindow() {
        ViewGroup map = activity.findViewById(R.id.main_map);
        // The last child is taken to be the info window.
        return map.getChildAt(map.getChildCount() - 1);
    }

    protected static void clickRow(ListView list, int position) {
        // Passes the position as the row id as well.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    // Clicks the first row showing this text
    protected static void clickRowWith(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            if (row(list, i).contains(text)) {
                clickRow(list, i);
                return;
            }
        }
        // No matching row fails the test.
        throw new AssertionError("No row with " + text);
    }

    // Pulls a SwipeRefreshLayout's content down by 200dp and lets go
    protected static void pull(View layout) {
        long t = SystemClock.uptimeMillis();
        // 200dp is converted to pixels. At density 1 the finger moves from 1 to 100 and then to
        // 200 px at x = 10.
        float y = 200 * layout.getResources().getDisplayMetrics().density;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] ys = {1, y / 2, y, y};
        for (int i = 0; i < 4; i++) {
            // Events are spaced 10 ms apart from the same down time.
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, actions[i], 10, ys[i], 0));
        }
    }

    // Chooses a row of the drawer by its title
    protected void chooseDrawerItem(String title) {
        ListView drawer = findList(activity.findViewById(R.id.nav_view));
        for (int i = 0; i < drawer.getCount(); i++) {
            // Menu titles are CharSequences, so they are compared with contentEquals.
            if (title.contentEquals(((MenuItem) drawer.getItemAtPosition(i)).getTitle())) {
                clickRow(drawer, i);
                return;
            }
        }
        throw new AssertionError("No drawer item " + title);
    }

    // The rows the drawer lists, as shown
    protected String drawerRows() {
        ListView drawer = findList(activity.findViewById(R.id.nav_view));
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < drawer.getCount(); i++) {
            rows.append(row(drawer, i)).append('\n');
        }
        return rows.toString();
    }

    protected void clickMenu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    protected static AlertDialog latestDialog() {
        // The last dialog Robolectric saw shown, or null if none was shown.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Searches depth first and answers the first ListView in child order, or null if there is
     * none.
     */
    protected static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    // The markers the map shows, by the view it holds for each
    protected List<Marker> markers() {
        ViewGroup map = activity.findViewById(R.id.main_map);
        List<Marker> markers = new ArrayList<>();
        for (int i = 0; i < map.getChildCount(); i++) {
            // The map holds a child view for each marker, with the Marker as its tag. Children
            // without such a tag, such as the info window, are skipped.
            if (map.getChildAt(i).getTag() instanceof Marker) {
                markers.add((Marker) map.getChildAt(i).getTag());
            }
        }
        return markers;
    }

    // Every visible text under a view
    protected static String texts(View view) {
        // A hidden or gone view adds nothing, and neither do any of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            // Each text is followed by a space, so texts join with spaces. For example, "014 " and
            // "UBC " give "014 UBC ".
            return ((TextView) view).getText() + " ";
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }
}
