/*
 * Runs the app once against the servers that TransLinkServer and DirectionsServer start, with the
 * device placed downtown, and prints what the home screen shows; it asserts nothing. startServers
 * points both services at those servers and prepares Retrofit before any app code loads. start
 * then grants location, feeds a GPS location and builds MainActivity, and drives the main looper
 * until departures appear or about five seconds pass. It prints the title, the chosen stop, each
 * departure row and the drawer menu, with rows flattened to visible text by texts.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.obremex.vtlive.R;
import com.obremex.vtlive.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.DirectionsServer;
import server.TransLinkServer;

// The host's part of a start: stand-in servers, a device downtown, MainActivity, and what the screen shows
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    // The stand-in servers on this machine, and the app pointed at them
    public static void startServers() throws Exception {
        // TransLinkApi reads translink.url into BASE_URL when that interface is first initialised,
        // so the property must be set before any app code touches it.
        System.setProperty("translink.url", TransLinkServer.start());
        System.setProperty("directions.url", DirectionsServer.start());
        // As on a device, Retrofit calls back on the main thread
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        // Initialising retrofit2.Platform now, while the VM name reads Dalvik, fixes whatever it
        // takes from that name; a class initialises only once, so restoring the real name
        // afterwards keeps that result.
        Class.forName("retrofit2.Platform", true, retrofit2.Retrofit.class.getClassLoader());
        System.setProperty("java.vm.name", vm);
    }

    @Test
    public void start() throws Exception {
        startServers();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(49.2832);
        location.setLongitude(-123.1191);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(location);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView departures = activity.findViewById(R.id.slider_listView);
        // Replies arrive through the main looper, so each pass runs what was posted and then waits
        // 50 ms; 100 passes cap the wait near 5 s, and a list that is still empty simply prints no
        // rows.
        for (int i = 0; i < 100 && departures.getCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Title: " + activity.getTitle());
        System.out.println("Stop: " + ((TextView) activity.findViewById(R.id.titleTV)).getText());
        for (int i = 0; i < departures.getCount(); i++) {
            System.out.println("  " + texts(departures.getAdapter().getView(i, null, departures)));
        }
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Drawer: " + menu.getItem(i).getTitle());
            if (menu.getItem(i).hasSubMenu()) {
                for (int j = 0; j < menu.getItem(i).getSubMenu().size(); j++) {
                    System.out.println("  " + menu.getItem(i).getSubMenu().getItem(j).getTitle());
                }
            }
        }
    }

    /**
     * A visible TextView gives its text plus a space, and a hidden one gives nothing; a ViewGroup
     * joins its children depth first, so visible "014" and "UBC" give "014 UBC ".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + " " : "";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
