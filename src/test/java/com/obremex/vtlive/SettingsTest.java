/*
 * Starts downtown with departures loaded and records the route-number font of the first row. It
 * then picks a map style and a font in Settings through their dialogs and returns Home. There it
 * checks that the map style equals the night style resource and that the font has changed.
 */
package com.obremex.vtlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;

import org.junit.Test;

public class SettingsTest extends RiderTestBase {

    // The map style and schedule font chosen in Settings are the ones the home screen uses
    @Test
    public void chosenStyleAndFontApplyAtHome() throws Exception {
        startDowntown();
        // Recorded before any choice, to compare against at the end.
        Typeface appFont = font();
        chooseDrawerItem("Settings");
        // The Settings fragment's root view is the ListView of settings.
        ListView settings = (ListView) activity.getSupportFragmentManager().findFragmentByTag("Settings").getView();
        clickRow(settings, 0);
        // Choosing the third style option makes the first settings row read "Night".
        clickRow(latestDialog().getListView(), 2);
        clickRow(settings, 1);
        // The second font option, which should differ from the font used before.
        clickRow(latestDialog().getListView(), 1);
        assertTrue(row(settings, 0), row(settings, 0).contains("Night"));
        chooseDrawerItem("Home");
        waitUntil(() -> list(R.id.slider_listView).getCount() > 0);
        try (InputStream night = activity.getResources().openRawResource(R.raw.night_map_style)) {
            // The style the map uses must equal the raw night style resource, text for text.
            assertEquals(new String(night.readAllBytes()), activity.getMap().getMapStyle().toString());
        }
        assertNotEquals(appFont, font());
    }

    // The font of the first departure row's route number
    private Typeface font() {
        ListView list = list(R.id.slider_listView);
        // Builds a new row view, so the font comes from the adapter's current setting.
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.routeNumber)).getTypeface();
    }
}
