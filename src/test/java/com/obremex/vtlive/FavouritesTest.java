/*
 * Tests favourite stops and routes through the UI: the home panel's star, drawer entries, the
 * Favourites screen with pull to refresh, route checkboxes and clearing them from Settings, and
 * screens with no network. Favourites are planted in preferences so they exist before the activity
 * starts.
 */
package com.obremex.vtlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class FavouritesTest extends RiderTestBase {

    // Served by route 014 at all hours, farther than 500 m from downtown
    static final String CAMBIE = "50007 @ WB W HASTINGS ST FS CAMBIE ST";

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    // A favourite stop kept from an earlier session
    static void keepFavourite(String stop) {
        // The key is the stop's first five characters, so CAMBIE is stored as "50007" mapped to
        // the whole text; commit writes it at once.
        prefs("rememberFavorites").edit().putString(stop.substring(0, 5), stop).commit();
    }

    // Opens a favourite from the drawer away from the home map
    void openFavourite(String stop) {
        // Going to Settings first leaves the home map, where a drawer favourite is only selected,
        // as drawerFavouriteShowsItsDepartures shows.
        chooseDrawerItem("Settings");
        chooseDrawerItem(stop);
        assertEquals("Favourites", activity.getTitle().toString());
    }

    // The home panel's star adds the stop (explained the first time) and the drawer lists it; again removes it
    @Test
    public void starAddsAndRemovesFavouriteStop() {
        startDowntown();
        String stop = text(R.id.titleTV);
        activity.findViewById(R.id.favouriteButton).performClick();
        // The first press also raises a dialog titled "Favourite Stops", and its positive button
        // is pressed below before the second press.
        assertEquals("Favourite Stops", shadowOf(latestDialog()).getTitle());
        assertEquals("Saved to favourite stops!", ShadowToast.getTextOfLatestToast());
        assertTrue(drawerRows(), drawerRows().contains(stop));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        activity.findViewById(R.id.favouriteButton).performClick();
        // The second press brings no new dialog, so the latest is still the first one, now closed.
        assertFalse(latestDialog().isShowing());
        assertEquals("Removed from favourite stops!", ShadowToast.getTextOfLatestToast());
        assertFalse(drawerRows().contains(stop));
        assertTrue(drawerRows().contains("No favourites yet!"));
    }

    // A favourite from the drawer: selected on the home map; elsewhere Favourites lists its departures, a pull reloads them, TransLink unreachable ends loading too
    @Test
    public void drawerFavouriteShowsItsDepartures() throws IOException {
        keepFavourite(CAMBIE);
        startDowntown();
        // On the home map, choosing a drawer favourite selects it in place: the panel title
        // changes to it.
        chooseDrawerItem(CAMBIE);
        assertEquals(CAMBIE, text(R.id.titleTV));
        openFavourite(CAMBIE);
        assertTrue(text(R.id.textViewStopName), text(R.id.textViewStopName).endsWith(CAMBIE));
        ListView list = list(R.id.listView);
        assertTrue(waitUntil(() -> list.getCount() > 0));
        assertTrue(row(list, 0), row(list, 0).startsWith("014 UBC Next bus"));
        View progress = activity.findViewById(R.id.progressBar);
        pull(activity.findViewById(R.id.swipeRefresh));
        // The progress bar shows as soon as a pull starts and hides when the reload ends.
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(waitUntil(() -> progress.getVisibility() != View.VISIBLE && list.getCount() > 0));
        ProxySelector direct = ProxySelector.getDefault();
        // Binding port 0 takes a free port, and closing the socket leaves nothing listening there.
        // Sending every connection through that port as a proxy makes the requests to TransLink
        // fail.
        try (ServerSocket closed = new ServerSocket(0)) {
            ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", closed.getLocalPort())));
        }
        try {
            pull(activity.findViewById(R.id.swipeRefresh));
            assertTrue(waitUntil(() -> text(R.id.textViewLastUpdated).equals("Error retrieving data from TransLink servers!")));
        } finally {
            // The usual selector comes back even if the wait fails, so later tests reach the
            // servers again.
            ProxySelector.setDefault(direct);
        }
        // After the failure the progress bar is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewStopName).getVisibility());
    }

    // A route's checkbox puts it first from the next load on (explained the first time); Settings clears favourite routes
    @Test
    public void favouriteRouteComesFirstUntilCleared() {
        keepFavourite("50010 @ SB GRANVILLE ST FS W PENDER ST");
        start();
        openFavourite("50010 @ SB GRANVILLE ST FS W PENDER ST");
        ListView list = list(R.id.listView);
        assertTrue(waitUntil(() -> list.getCount() > 0));
        int last = list.getCount() - 1; // 014 runs at all hours, 005 by day
        // Keeps the text before " Next", so a row "014 UBC Next bus ..." gives "014 UBC".
        String route = row(list, last).split(" Next")[0];
        ((CheckBox) list.getAdapter().getView(last, null, list).findViewById(R.id.favouriteRouteButton)).performClick();
        assertEquals("Favourite Routes", shadowOf(latestDialog()).getTitle());
        assertEquals("Saved to favourite routes!", ShadowToast.getTextOfLatestToast());
        // The new order only shows on a load, so a pull is needed before the route moves to the
        // top.
        pull(activity.findViewById(R.id.swipeRefresh));
        assertTrue(waitUntil(() -> list.getCount() > 0));
        assertTrue(row(list, 0), row(list, 0).startsWith(route + " Next"));
        assertTrue(((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.favouriteRouteButton)).isChecked());
        chooseDrawerItem("Settings");
        // Settings is a platform fragment found by its tag, and its view is a ListView.
        clickRowWith((ListView) activity.getFragmentManager().findFragmentByTag("Settings").getView(), "Clear favourite routes");
        assertEquals("Favourite routes cleared!", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs("FavoriteRoutes").getAll().isEmpty());
    }

    // With no network the home panel, Favourites and Schedules each say so
    @Test
    public void offlineScreensSayNoInternet() {
        keepFavourite(CAMBIE);
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start();
        assertEquals("No internet connection available!", text(R.id.slider_lastUpdatedTV));
        openFavourite(CAMBIE);
        assertEquals("No internet connection available!", text(R.id.textViewLastUpdated));
        assertEquals(0, list(R.id.listView).getCount());
        clickMenu(R.id.action_search);
        ((EditText) activity.findViewById(R.id.editText)).setText("50002");
        clickRow(list(R.id.listView), 0);
        assertEquals("Schedules", activity.getTitle().toString());
        assertEquals("No internet connection available!", text(R.id.textViewLastUpdated));
    }
}
