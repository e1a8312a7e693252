/*
 * Starts MainActivity once and checks what a first start shows: an open drawer, a request for
 * location permission, and the drawer's items, including the message for no favourites.
 */
package com.obremex.vtlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;

public class StartTest extends RiderTestBase {

    // First start: the drawer is open, the location permission is asked, no favourites yet
    @Test
    public void firstStartOpensDrawerAndAsksForLocation() {
        start();
        // The drawer is open on the start side.
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        String drawer = drawerRows();
        // Each item is checked with contains, so neither order nor extra rows are tested.
        for (String item : new String[]{"Home", "Routes map", "Schedules", "Trip planner", "Settings",
                "Favourite Stops", "No favourites yet!"}) {
            assertTrue(drawer, drawer.contains(item));
        }
    }
}
