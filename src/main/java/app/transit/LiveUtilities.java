/*
 * Loads three bundled properties assets (stops, routes, and the stop IDs of each route) into
 * static tables, and answers lookups, map-marker and favourite queries from them. Call
 * loadPropertiesLists first: until it has run, lookups return their fallback values, and
 * getClosestStops loads the tables itself but returns no stop on that call. Favourites live in
 * SharedPreferences files: "FavoriteRoutes" is keyed by route number and "rememberFavorites" by
 * stop name. The class also fetches a transit Directions XML response with Jsoup and flattens its
 * steps into Route entries inside a RouteGroup.
 */
package app.transit;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.comparator.DistanceComparator;
import app.comparator.RouteComparator;
import app.comparator.RouteNumberComparator;
import app.comparator.StopNumberComparator;

import app.model.Coordinate;
import app.model.Route;
import app.model.RouteGroup;
import app.model.Schedule;
import app.model.Stop;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import app.maps.PolylineDecoder;
import com.obremex.vtlive.R;

import es.dmoral.toasty.Toasty;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Holds only static members and state, so every caller in the process shares the same loaded
 * tables.
 */
@SuppressWarnings ("deprecation")
public class LiveUtilities {

	// Maps route ID to "number,name,color" as comma fields. getRouteName reads field 1,
	// getRouteColor reads field 2, and getAllRoutes uses field 1 as the direction.
	private static final Properties routeProperties = new Properties();
	// Maps stop ID to "number,name,latitude,longitude". Every stop parser here indexes fields 0 to
	// 3 in that order.
	private static final Properties stopProperties = new Properties();
	// Maps route ID to a comma-separated list of stop IDs, which are resolved through
	// stopProperties.
	private static final Properties routeStopsProperties = new Properties();
	// Parsed form of stopProperties, sorted by StopNumberComparator. The same Stop objects are
	// handed out by getStopList, and getClosestStops overwrites their distance.
	private static final List<Stop> stopDataList = new ArrayList<>();
	// The endpoint can be overridden through the "directions.url" system property; the Directions
	// XML service is used otherwise.
	private static final String DIRECTIONS_URL = System.getProperty ("directions.url", "https://maps.googleapis.com/maps/api/directions/xml");

	// Reports a network as present only when the active network is connected or connecting.
	public static boolean isNetworkAvailable (final Context context) {
		NetworkInfo activeNetworkInfo = null;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE);
			if (connectivityManager != null) {
				activeNetworkInfo = connectivityManager.getActiveNetworkInfo ();
			}
		} catch (Exception e) {
			Log.e ("LiveUtilities", "isNetworkAvailable", e);
		}
		// A missing ConnectivityManager or any exception leaves activeNetworkInfo null, so the
		// result is false.
		return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting ();
	}

	// Each table is cleared before it is loaded, so repeated calls replace entries rather than
	// merge them. If an asset fails to open or parse, the tables after it keep their old contents
	// and the stop list is not rebuilt.
	public static void loadPropertiesLists (final Context context) {
		try {
			stopProperties.clear ();
			InputStream inputStream = context.getApplicationContext ().getAssets ().open ("stops.properties");
			stopProperties.load (inputStream);
			inputStream.close ();

			routeProperties.clear ();
			inputStream = context.getApplicationContext ().getAssets ().open ("routes.properties");
			routeProperties.load (inputStream);
			inputStream.close ();

			routeStopsProperties.clear ();
			inputStream = context.getApplicationContext ().getAssets ().open ("route_stops.properties");
			routeStopsProperties.load (inputStream);
			inputStream.close ();

			// Must run after stopProperties is loaded, because the list is built only from that
			// table.
			populateStopDataList ();
		} catch (Exception ex) {
			Log.e ("LiveUtilities", "loadPropertiesLists", ex);
		}
	}

	// Turns each stop entry into a Stop whose location comes from fields 2 and 3. For example,
	// "51,Main St,49.1,-123.0" gives number "51", name "Main St" and that latitude and longitude.
	private static void populateStopDataList () {
		try {
			stopDataList.clear ();
			Enumeration enumeration = stopProperties.propertyNames ();
			while (enumeration.hasMoreElements ()) {
				String key = (String) enumeration.nextElement ();
				String[] stopData = stopProperties.getProperty (key).split (",");
				Stop stopObject = new Stop ();
				stopObject.setNumber (stopData[0]);
				stopObject.setName (stopData[1]);
				Location stop = new Location ("");
				stop.setLatitude (Double.valueOf (stopData[2]));
				stop.setLongitude (Double.valueOf (stopData[3]));
				stopObject.setLocation (stop);
				stopDataList.add (stopObject);
			}
			// Runs only if every entry parsed. An entry with fewer than four fields, or a number
			// that will not parse, jumps to the catch and leaves the list partly filled and
			// unsorted.
			Collections.sort (stopDataList, new StopNumberComparator ());
		} catch (Exception ex) {
			Log.e ("LiveUtilities", "populateStopDataList", ex);
		}
	}

	// Resolves the number to an ID, then returns field 1 of that route. Both an unknown number (ID
	// "") and unloaded tables give "No Data".
	public static String getRouteName (String routeNumber) {
		String routeId = getRouteIdFromRouteNumber (routeNumber);
		return !routeProperties.containsKey (routeId) ? "No Data" : routeProperties.getProperty (routeId).split (",")[1];
	}

	// Linear scan comparing field 0 of each stop with the number, ignoring case, and returning the
	// first matching key. "-1" is returned when nothing matches, so callers' containsKey checks
	// then fail unless such a key exists.
	private static String getStopIdFromNumber (String stopNumber) {
		Enumeration enumeration = stopProperties.propertyNames ();
		while (enumeration.hasMoreElements ()) {
			String stopId = (String) enumeration.nextElement ();
			String stopData = stopProperties.getProperty (stopId).split (",")[0];
			if (stopData.equalsIgnoreCase (stopNumber)) {
				return stopId;
			}
		}
		return "-1";
	}


	// Builds one Schedule per distinct field-0 value among the route's stops. The route number is
	// set from field 0 and the direction from field 1. The map drops duplicates, keeping the last
	// stop seen for each value, and the list is then ordered by RouteNumberComparator.
	public static List<Schedule> getStops (String routeId) {
		List<Schedule> stopList = new ArrayList<> ();
		Map<String, Schedule> stopsMap = new HashMap<> ();

		try {
			if (routeStopsProperties.containsKey (routeId)) {
				String[] stopIdArray = routeStopsProperties.getProperty (routeId).split (",");
				for (String stopId : stopIdArray) {
					// Stop IDs with no entry in stopProperties are skipped silently.
					if (stopProperties.containsKey (stopId)) {
						String[] stopData = stopProperties.getProperty (stopId).split (",");
						Schedule stop = new Schedule ();
						stop.setRouteNo (stopData[0]);
						stop.setDirection (stopData[1]);
						stopsMap.put (stopData[0], stop);
					}
				}
			}

			for (String stop : stopsMap.keySet ()) {
				stopList.add (stopsMap.get (stop));
			}
		} catch (Exception ex) {
			Log.e ("LiveUtilities", "getStops", ex);
		}

		// Runs even after an exception, so a partial list is still sorted and returned.
		Collections.sort (stopList, new RouteNumberComparator ());
		return stopList;
	}

	// Looks up the given key in routeStopsProperties and returns one Stop per distinct stop
	// number. It is not sorted, so the order follows HashMap iteration.
	public static List<Stop> getStopsForRoute (String stopNumber) {
		List<Stop> busStop = new ArrayList<> ();
		Map<String, Stop> busStopsMap = new HashMap<> ();

		try {
			if (routeStopsProperties.containsKey (stopNumber)) {
				String[] stopIdArray = routeStopsProperties.getProperty (stopNumber).split (",");
				for (String stopId : stopIdArray) {
					// A Stop is created for each ID, but it is stored only when the ID resolves in
					// stopProperties.
					Stop stop = new Stop ();
					if (stopProperties.containsKey (stopId)) {
						String[] stopData = stopProperties.getProperty (stopId).split (",");
						stop.setNumber (stopData[0]);
						stop.setName (stopData[1]);
						Location location = new Location ("");
						location.setLatitude (Double.valueOf (stopData[2]));
						location.setLongitude (Double.valueOf (stopData[3]));
						stop.setLocation (location);
						busStopsMap.put (stopData[0], stop);
					}
				}
			}

			for (String bs : busStopsMap.keySet ()) {
				busStop.add (busStopsMap.get (bs));
			}
		} catch (Exception ex) {
			Log.e ("LiveUtilities", "getStopsForRoute", ex);
		}

		return busStop;
	}

	// Returns true while the stop table is empty (not loaded yet). Once loaded, it returns true
	// only if the number maps to a known stop ID. It returns false if the lookup throws.
	public static boolean isValidFavoriteStop (final String stopNumber) {
		String stopId;
		try {
			if (stopProperties.isEmpty ()) {
				return true;
			}
			stopId = getStopIdFromNumber (stopNumber);
			return stopProperties.containsKey (stopId);
		} catch (Exception ex) {
			Log.e ("LiveUtilities", "isValidFavoriteStop", ex);
		}
		return false;
	}

	public static void setTodayDate (TextView textView) {
		// Formats in US English as the full weekday name, a two-digit day, the full month name and
		// a four-digit year, separated as the pattern shows.
		Format formatter = new SimpleDateFormat ("EEEE dd, MMMM, yyyy", Locale.US);
		if (textView != null)
			textView.setText (formatter.format (new Date ()));
	}

	public static void uncheckAllMenuItems (NavigationView nvDrawer) {
		// Clears the checked state of each top-level menu item only; items inside submenus are not
		// visited.
		for (int i = 0; i < nvDrawer.getMenu ().size (); i++) {
			nvDrawer.getMenu ().getItem (i).setChecked (false);
		}
	}

	// A null context gives false. Otherwise the route is a favourite exactly when its number is a
	// key in "FavoriteRoutes", the file that toggleFavoriteRoute writes.
	public static boolean isRouteFavorite (String routeNo, Context context) {

		if (context != null) {
			SharedPreferences favRoutes = context.getSharedPreferences ("FavoriteRoutes", Context.MODE_PRIVATE);
			return favRoutes.contains (routeNo);
		}

		return false;
	}

	public static void setRouteFavoriteChecked (String routeNo, CheckBox cbImportant, Context context) {
		// Uses the same "FavoriteRoutes" key test as isRouteFavorite, but does not check the
		// context for null.
		cbImportant.setChecked (context.getSharedPreferences ("FavoriteRoutes", Context.MODE_PRIVATE).contains (routeNo));
	}

	// The caller picks the preferences file, and the stop number is the key tested. A null button
	// makes this a no-op.
	public static void updateFavoriteStar (final String stopNo, final SharedPreferences sharedPreferences, final ImageButton imageButton) {
		if (imageButton != null) {
			imageButton.setImageResource (sharedPreferences.contains (stopNo) ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
		}
	}

	// Toggles a stop in "rememberFavorites", keyed by stop name with the value "name @ number". On
	// the very first call it also shows a one-time explanation dialog.
	public static void toggleFavoriteStop (final Context context, final String stopName, final String stopNo) {
		SharedPreferences settings = context.getSharedPreferences ("FavoriteStopDialog", Context.MODE_PRIVATE);
		if (settings.getBoolean ("FavoriteStopDialogStatus", true)) {
			// The flag is saved before the dialog is shown, so the explanation appears at most
			// once, even if the dialog never gets dismissed.
			settings.edit ().putBoolean ("FavoriteStopDialogStatus", false).apply ();
			AlertDialog.Builder builder = new AlertDialog.Builder (context);
			builder.setMessage ("A favourite stop will be selected before other closer stops, so you can see the stops you care about faster!");
			builder.setIcon (R.drawable.ic_notification_alert);
			builder.setTitle ("Favourite Stops");
			builder.setPositiveButton ("OK", new DialogInterface.OnClickListener () {
				public void onClick (DialogInterface dialog, int id) {
				}
			});
			builder.setCancelable (false);
			AlertDialog alert = builder.create ();
			alert.show ();
		}

		SharedPreferences sharedPreferences = context.getSharedPreferences ("rememberFavorites", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit ();

		// Presence of the name key decides the action: absent adds it, present removes it. Each
		// path logs a matching analytics event and shows a toast.
		if (!sharedPreferences.contains (stopName)) {
			LiveUtilities.logSelectContent (FirebaseAnalytics.getInstance (context), "Favorite Stop Added");
			editor.putString (stopName, stopName + " @ " + stopNo).apply ();
			Toast toast = Toasty.success (context, "Saved to favourite stops!", Toast.LENGTH_SHORT, true);
			toast.show ();
		} else {
			LiveUtilities.logSelectContent (FirebaseAnalytics.getInstance (context), "Favorite Stop Removed");
			editor.remove (stopName).apply ();
			Toast toast = Toasty.error (context, "Removed from favourite stops!", Toast.LENGTH_SHORT, true);
			toast.show ();
		}
	}

	// Returns the shared list itself, not a copy, so later reloads and getClosestStops distance
	// updates are visible through it.
	public static List<Stop> getStopList () {
		return stopDataList;
	}


	// Adds the route number as both key and value when absent, otherwise removes it. Analytics
	// logging and a toast follow either way.
	public static void toggleFavoriteRoute (String routeNumber, Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences ("FavoriteRoutes", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit ();

		if (!sharedPreferences.contains (routeNumber)) {
			editor.putString (routeNumber, routeNumber).apply ();
			LiveUtilities.logSelectContent (FirebaseAnalytics.getInstance (context), "Favorite Route Added");
			Toast toast = Toasty.success (context, "Saved to favourite routes!", Toast.LENGTH_SHORT, true);
			toast.show ();
		} else {
			editor.remove (routeNumber).apply ();
			LiveUtilities.logSelectContent (FirebaseAnalytics.getInstance (context), "Favorite Route Removed");
			Toast toast = Toasty.error (context, "Removed from favourite routes!", Toast.LENGTH_SHORT, true);
			toast.show ();
		}
	}

	// Returns the first key whose field 0 equals the number, ignoring case. Properties enumeration
	// order is unspecified, so duplicate numbers may resolve to either ID. It returns "" when
	// nothing matches or on error.
	private static String getRouteIdFromRouteNumber (final String routeNumber) {
		try {
			Enumeration propertyNames = routeProperties.propertyNames ();
			while (propertyNames.hasMoreElements ()) {
				String routeId = (String) propertyNames.nextElement ();
				String[] routeProperty = routeProperties.getProperty (routeId).split (",");
				if (routeProperty[0].equalsIgnoreCase (routeNumber)) {
					return routeId;
				}
			}
		} catch (Exception ex) {
			Log.e ("LiveUtilities", "getRouteIdFromRouteNumber", ex);
		}
		return "";
	}

	// Returns "#" plus field 2 of the matched route. For example, a route with color field
	// "00AA00" gives "#00AA00". The hard-coded colour is used when the route is unknown or the
	// entry is short.
	public static String getRouteColor (final String routeNo) {

		String routeColor = "#EE352E";

		try {
			String routeId = getRouteIdFromRouteNumber (routeNo);
			if (routeProperties.containsKey (routeId)) {
				routeColor = "#" + routeProperties.getProperty (routeId).split (",")[2];
			}
		} catch (Exception ex) {
			Log.e ("LiveUtilities", "getRouteColor", ex);
		}

		return routeColor;
	}

	// Each marker is first reset to the plain stop icon. It is then switched to the favourite icon
	// if its map key equals any key in "rememberFavorites", ignoring case.
	public static void updateMarkerFavoriteStatus (final Map<String, Marker> markerMap, final Context context) {

		try {
			SharedPreferences sharedPreferences = context.getSharedPreferences ("rememberFavorites", Context.MODE_PRIVATE);

			for (String key : markerMap.keySet ()) {
				markerMap.get (key).setIcon (BitmapDescriptorFactory.fromResource (R.drawable.busstop));
				// Reads the full preference map once per marker, so the cost grows with markers
				// times favourites.
				Map<String, ?> map = sharedPreferences.getAll ();

				for (Map.Entry<String, ?> entryAll : map.entrySet ()) {
					if (key.equalsIgnoreCase (entryAll.getKey ())) {
						markerMap.get (key).setIcon (BitmapDescriptorFactory.fromResource (R.drawable.busstop_fav));
						break;
					}
				}
			}
		} catch (Exception ex) {
			Log.e ("LiveUtilities", "updateMarkerFavoriteStatus", ex);
		}
	}

	// Sends the same label both as an Answers custom event and as a Firebase "select_content"
	// event under the "content_type" parameter.
	public static void logSelectContent (FirebaseAnalytics firebaseAnalytics, final String content_type) {
		Answers.getInstance ().logCustom (new CustomEvent (content_type));
		Bundle bundle = new Bundle ();
		bundle.putString ("content_type", content_type);
		firebaseAnalytics.logEvent ("select_content", bundle);
	}

	// Slides the field by one fifth of the screen height over 250 ms: down into view when slide is
	// true, up and out of view otherwise.
	public static void slideSearchBar (boolean slide, final MultiAutoCompleteTextView autoCompleteTextView, Context context, final android.view.Window activityWindow) {
		DisplayMetrics metrics = context.getResources ().getDisplayMetrics ();
		if (slide) {
			// For example, a 1920-pixel-tall display starts the field 384 pixels above its place,
			// and it ends at its layout position.
			TranslateAnimation animate = new TranslateAnimation (0, 0, -metrics.heightPixels / 5.0F, 0);
			animate.setDuration (250);
			animate.setFillAfter (true);
			autoCompleteTextView.setAnimation (animate);
			autoCompleteTextView.animate ();
			autoCompleteTextView.setVisibility (View.VISIBLE);
		} else {
			// The window is held at ADJUST_NOTHING while the field slides out and becomes GONE.
			activityWindow.setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
			TranslateAnimation animate = new TranslateAnimation (0, 0, 0, -metrics.heightPixels / 5.0F);
			animate.setDuration (250);
			animate.setFillAfter (false);
			autoCompleteTextView.setAnimation (animate);
			autoCompleteTextView.animate ();
			autoCompleteTextView.setVisibility (View.GONE);
			// Panning for the soft keyboard is restored 100 ms later, posted on the view's message
			// queue.
			autoCompleteTextView.postDelayed (new Runnable () {
				public void run () {
					activityWindow.setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				}
			}, 100);
		}
	}

	// Same one-fifth-height, 250 ms slide as slideSearchBar, without any soft-input mode changes.
	public static void slideLayout (boolean slide, final LinearLayout layout, Context context) {
		DisplayMetrics metrics = context.getResources ().getDisplayMetrics ();
		if (slide == true) {
			TranslateAnimation animate = new TranslateAnimation (0, 0, -metrics.heightPixels / 5.0F, 0);
			animate.setDuration (250);
			animate.setFillAfter (true);
			layout.setAnimation (animate);
			layout.animate ();
			layout.setVisibility (View.VISIBLE);
		} else {
			TranslateAnimation animate = new TranslateAnimation (0, 0, 0, -metrics.heightPixels / 5.0F);
			animate.setDuration (250);
			animate.setFillAfter (false);
			layout.setAnimation (animate);
			layout.animate ();
			layout.setVisibility (View.GONE);
		}
	}

	// Picks a raw JSON style from the "pref_key_map_style" preference, comparing
	// case-insensitively. Any missing or unknown value falls back to the default style.
	public static void setMapStyle (final GoogleMap googleMap, final Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (context);
		String mapStyle = settings.getString ("pref_key_map_style", "default");

		if (mapStyle.equalsIgnoreCase ("retro")) {
			googleMap.setMapStyle (MapStyleOptions.loadRawResourceStyle (context, R.raw.retro_map_style));
		} else if (mapStyle.equalsIgnoreCase ("night")) {
			googleMap.setMapStyle (MapStyleOptions.loadRawResourceStyle (context, R.raw.night_map_style));
		} else if (mapStyle.equalsIgnoreCase ("aubergine")) {
			googleMap.setMapStyle (MapStyleOptions.loadRawResourceStyle (context, R.raw.aubergine_map_style));
		} else if (mapStyle.equalsIgnoreCase ("low_detail")) {
			googleMap.setMapStyle (MapStyleOptions.loadRawResourceStyle (context, R.raw.low_detail_map_style));
		} else {
			googleMap.setMapStyle (MapStyleOptions.loadRawResourceStyle (context, R.raw.default_map_style));
		}
	}

	// Uses the options-map keys as the marker-map keys. Existing markers are left untouched, and
	// entries missing from the options map are not removed from the map.
	public static void addStopMarkers (final Map<String, MarkerOptions> markerOptionsMap, final Map<String, Marker> markerMap, final GoogleMap googleMap) {

		// add a marker for every stop that is not on the map yet
		if (googleMap != null) {
			for (String markerOptionTitle : markerOptionsMap.keySet ()) {
				if (!markerMap.containsKey (markerOptionTitle)) {
					markerMap.put (markerOptionTitle, googleMap.addMarker (markerOptionsMap.get (markerOptionTitle)));
				}
			}
		}
	}

	// Measures every loaded stop against the current location and keeps those within 500 m,
	// nearest first. It builds a marker option for each and returns the nearest stop's number, or
	// "" when there is none.
	public static String getClosestStops (final Location currentLocation, final SharedPreferences sharedPreferences, final Map<String, MarkerOptions> markerOptionsMap, final Context context) {

		String closestStop = "";
		try {
			// This local list shadows the static field, which is why the static one is qualified
			// with the class name below.
			List<Stop> stopDataList = new ArrayList<> ();

			if (currentLocation != null) {
				if (!LiveUtilities.stopDataList.isEmpty ()) {
					for (Stop stop : LiveUtilities.stopDataList) {
						// Writes the distance into the shared Stop objects, so getStopList callers
						// see the most recent distances.
						stop.setDistance (currentLocation.distanceTo (stop.getLocation ()));
						// Location.distanceTo returns metres. For example, a stop 420.5 m away is
						// kept and one 612 m away is dropped.
						if (stop.getDistance () < 500) {
							stopDataList.add (stop);
						}
					}

					Collections.sort (stopDataList, new DistanceComparator ());
				} else {
					// Loads the tables for the next call only; the local list stays empty, so this
					// call returns "".
					loadPropertiesLists (context);
				}
			}

			if (!stopDataList.isEmpty ()) {
				// After the DistanceComparator sort, index 0 is taken as the closest stop.
				closestStop = stopDataList.get (0).getNumber ();
				for (int i = 0; i < stopDataList.size (); i++) {

					BitmapDescriptor markerIcon;
					// The stop number is the key tested here, so the caller must pass preferences
					// keyed by stop number.
					if (sharedPreferences.contains (stopDataList.get (i).getNumber ()))
						markerIcon = BitmapDescriptorFactory.fromResource (R.drawable.busstop_fav);
					else
						markerIcon = BitmapDescriptorFactory.fromResource (R.drawable.busstop);

					MarkerOptions markerOptions = new MarkerOptions ();
					markerOptions.title (stopDataList.get (i).getNumber ());
					markerOptions.icon (markerIcon);
					LatLng markerPosition = new LatLng (stopDataList.get (i).getLocation ().getLatitude (), stopDataList.get (i).getLocation ().getLongitude ());
					markerOptions.position (markerPosition);
					markerOptions.snippet (stopDataList.get (i).getName ());
					// Keyed by stop number, which is also the marker title. Stops already present
					// are replaced, and stops that are no longer near stay in the map.
					markerOptionsMap.put (stopDataList.get (i).getNumber (), markerOptions);
				}
			}

			return closestStop;
		} catch (Exception ex) {
			Log.e ("LiveUtilities", "getClosestStops", ex);
		}

		return closestStop;
	}

	// Returns the stop's latitude and longitude (fields 2 and 3) from stopProperties. The fixed
	// coordinates below are returned when the number is unknown or the lookup fails.
	public static LatLng getGPSCoordinates (final String stopNo) {

		// default location when the stop is not found
		String[] coordinates = {"49.234221", "-123.078841"};

		try {
			String stopId = getStopIdFromNumber (stopNo);
			if (stopProperties.containsKey (stopId)) {
				// Reassigns coordinates before parsing, so if parsing throws, the fallback below
				// would read fields 0 and 1 of the stop entry instead.
				coordinates = stopProperties.getProperty (stopId).split (",");
				return new LatLng (Double.valueOf (coordinates[2]), Double.valueOf (coordinates[3]));
			}

		} catch (Exception ex) {
			Log.e ("LiveUtilities", "getGPSCoordinates", ex);
		}

		return new LatLng (Double.valueOf (coordinates[0]), Double.valueOf (coordinates[1]));
	}

	// Builds a Schedule for each route whose field 2 does not equal "SKYT", ignoring case. The
	// properties key is stored as the route name, field 0 as the number and field 1 as the
	// direction. The list is ordered by RouteComparator.
	public static List<Schedule> getAllRoutes () {

		List<Schedule> routeList = new ArrayList<> ();

		Enumeration enumeration = routeProperties.propertyNames ();
		while (enumeration.hasMoreElements ()) {
			String key = (String) enumeration.nextElement ();
			String[] routeData = routeProperties.getProperty (key).split (",");
			// An entry with fewer than three fields throws here, and nothing catches it in this
			// method.
			if (!routeData[2].equalsIgnoreCase ("SKYT")) {
				Schedule s = new Schedule ();
				s.setRouteName (key);
				s.setRouteNo (routeData[0]);
				s.setDirection (routeData[1]);
				routeList.add (s);
			}
		}

		Collections.sort (routeList, new RouteComparator ());

		return routeList;
	}

	// Reads the asset "kml/" plus each route name. Each line holds
	// "startLat,startLng,endLat,endLng", so the line "1.0,2.0,3.0,4.0" adds the points (1,2) and
	// (3,4). Results are keyed by route name.
	public static Map<String, List<Coordinate>> getRoutePolylines (final List<String> routeList, final Context context) {

		Map<String, List<Coordinate>> coords = new HashMap<> ();

		try {
			for (String route : routeList) {
				BufferedReader bufferedReader;
				InputStream inputStream;
				try {
					inputStream = context.getAssets ().open ("kml/" + route);
				} catch (IOException ex) {
					// Routes with no asset file are skipped and get no entry in the result.
					continue;
				}
				bufferedReader = new BufferedReader (new InputStreamReader (inputStream));
				String line = bufferedReader.readLine ();

				List<Coordinate> polylineList = new ArrayList<> ();
				while (line != null) {
					String[] polyPoints = line.split (",");

					// start point at: 0,1
					Coordinate coordinate = new Coordinate ();
					coordinate.setLatitude (Double.valueOf (polyPoints[0]));
					coordinate.setLongitude (Double.valueOf (polyPoints[1]));
					polylineList.add (coordinate);

					// end point at: 2,3
					coordinate = new Coordinate ();
					coordinate.setLatitude (Double.valueOf (polyPoints[2]));
					coordinate.setLongitude (Double.valueOf (polyPoints[3]));
					polylineList.add (coordinate);

					line = bufferedReader.readLine ();
				}

				bufferedReader.close ();
				inputStream.close ();

				coords.put (route, polylineList);
			}
		} catch (Exception ex) {
			Log.e ("LiveUtilities", "getRoutePolylines", ex);
		}

		return coords;
	}

	// Requests transit directions in XML. An arrival time takes precedence over a departure time,
	// and with neither the request carries no time. Network or HTTP failures propagate as
	// IOException.
	public static RouteGroup getDirections (Context context, final String origin, final String destination, final String arrivalTime, final String departureTime) throws IOException {

		String KEY = context.getResources ().getString (R.string.directions_key);
		Element root;
		RouteGroup routeGroup = new RouteGroup ();
		if (arrivalTime != null && !arrivalTime.isEmpty ()){
			root = Jsoup.connect (DIRECTIONS_URL + "?origin=" + origin + "&destination=" + destination + "&mode=transit&arrival_time=" + arrivalTime + "&key=" + KEY).get ();
		}else if (departureTime != null && !departureTime.isEmpty ()){
			root = Jsoup.connect (DIRECTIONS_URL + "?origin=" + origin + "&destination=" + destination + "&mode=transit&departure_time=" + departureTime + "&key=" + KEY).get ();
		}
		else{
			root = Jsoup.connect (DIRECTIONS_URL + "?origin=" + origin + "&destination=" + destination + "&mode=transit&key=" + KEY).get ();
		}

		// The description is set to the status text. Only "OK" leads to parsing the routes; any
		// other status leaves the route list empty.
		if (root.select ("status") != null) {
			if (root.select ("status").text () == null) {
				routeGroup.setDescription ("");
			} else {
				if (root.select ("status").text ().equalsIgnoreCase ("OK")) {
					routeGroup.setDescription (root.select ("status").text ());
					// Departure times are read along the response, route, leg path, and the last
					// match is used as the group's name. Arrival times are matched anywhere, and
					// the last one becomes the group's number.
					ArrayList<Element> departureTimesList = root.select ("DirectionsResponse").select ("route").select ("leg").select ("departure_time").select ("text");
					if (departureTimesList.size () > 0) {
						routeGroup.setName (departureTimesList.get (departureTimesList.size () - 1).text ());
					}
					ArrayList<Element> arrivalTimesList = root.select ("arrival_time").select ("text");
					if (arrivalTimesList.size () > 0) {
						routeGroup.setNumber (arrivalTimesList.get (arrivalTimesList.size () - 1).text ());
					}
					// Each step element is turned into Route entries by travel mode, in document
					// order. Steps of other modes are ignored.
					ArrayList<Element> divergenceList = root.select ("step");
					for (int i = 0; i < divergenceList.size (); i++) {
						if (divergenceList.get (i).select ("travel_mode").text ().equalsIgnoreCase ("WALKING")) {
							// The i == 1 test comes before the last-step test. So in a two-step
							// response whose second step is walking, that step gets the start and
							// "Stop walking" pair rather than the destination entry.
							if (i == 1) { // walking step at index 1: add both its start and its end
								Route routeStart = new Route ();
								routeStart.setTransit (false);
								routeStart.setPolyline (PolylineDecoder.decode (divergenceList.get (i).select ("polyline").select ("points").text ()));
								Elements startLocationElements = divergenceList.get (i).select ("start_location");
								routeStart.setSummary ("Walk for " + divergenceList.get (i).select ("duration").select ("text").text ());
								String html_instruction = divergenceList.get (i).select ("html_instructions").text ();
								if (departureTimesList.size () > 0) {
									// The last departure time is placed before the step's
									// instructions when one exists.
									routeStart.setInstructions ("At <b>" + departureTimesList.get (departureTimesList.size () - 1).text () + "</b> " + html_instruction);
								} else {
									routeStart.setInstructions (html_instruction);
								}
								double lat1 = Double.valueOf (startLocationElements.select ("lat").text ());
								double lng1 = Double.valueOf (startLocationElements.select ("lng").text ());
								routeStart.setStartLocation (new LatLng (lat1, lng1));
								routeGroup.getRoutes ().add (routeStart);

								Route routeEnd = new Route ();
								routeEnd.setTransit (false);
								routeEnd.setInstructions ("Stop walking");
								Elements endLocationElements = divergenceList.get (i).select ("end_location");
								double lat2 = Double.valueOf (endLocationElements.select ("lat").text ());
								double lng2 = Double.valueOf (endLocationElements.select ("lng").text ());
								routeEnd.setSummary ("Arrive after " + divergenceList.get (i).select ("distance").select ("text").text ());
								routeEnd.setEndLocation (new LatLng (lat2, lng2));
								routeGroup.getRoutes ().add (routeEnd);

							} else if (i == divergenceList.size () - 1) { // last walking step, ending at the destination
								Route routeStart = new Route ();
								routeStart.setTransit (false);
								routeStart.setPolyline (PolylineDecoder.decode (divergenceList.get (i).select ("polyline").select ("points").text ()));
								if (arrivalTimesList.size () > 0) {
									routeStart.setSummary ("Arrive at <b> " + arrivalTimesList.get (arrivalTimesList.size () - 1).text () + "</b>");
								} else {
									routeStart.setSummary ("");
								}
								routeStart.setInstructions (root.select ("end_address").text ());
								Elements endLocationElements = divergenceList.get (i).select ("end_location");
								double lat2 = Double.valueOf (endLocationElements.select ("lat").text ());
								double lng2 = Double.valueOf (endLocationElements.select ("lng").text ());
								routeStart.setEndLocation (new LatLng (lat2, lng2));
								routeGroup.getRoutes ().add (routeStart);
							} else { // any other walking step
								Route routeBetween = new Route ();
								routeBetween.setTransit (false);
								routeBetween.setPolyline (PolylineDecoder.decode (divergenceList.get (i).select ("polyline").select ("points").text ()));
								Elements startLocationElements = divergenceList.get (i).select ("start_location");
								routeBetween.setSummary ("Walk for " + divergenceList.get (i).select ("duration").select ("text").text ());
								routeBetween.setInstructions (divergenceList.get (i).select ("html_instructions").text ());
								double lat1 = Double.valueOf (startLocationElements.select ("lat").text ());
								double lng1 = Double.valueOf (startLocationElements.select ("lng").text ());
								routeBetween.setStartLocation (new LatLng (lat1, lng1));
								routeGroup.getRoutes ().add (routeBetween);
							}
						} else if (divergenceList.get (i).select ("travel_mode").text ().equalsIgnoreCase ("TRANSIT")) {
							// transit step: add the departure stop and the arrival stop
							Route routeStart = new Route ();
							routeStart.setTransit (true);
							Elements pointsElements = divergenceList.get (i).select ("polyline").select ("points");
							routeStart.setPolyline (PolylineDecoder.decode (pointsElements.text ()));
							Elements departureStop = divergenceList.get (i).select ("transit_details").select ("departure_stop");
							double lat = Double.valueOf (departureStop.select ("location").select ("lat").text ());
							double lng = Double.valueOf (departureStop.select ("location").select ("lng").text ());
							String shortName = divergenceList.get (i).select ("transit_details").select ("line").select ("short_name").text ();
							String longName = divergenceList.get (i).select ("transit_details").select ("line").select ("name").text ();
							// Despite the "Arriving" wording, the time shown is the transit
							// departure time from the departure stop.
							routeStart.setSummary ("Arriving @ " + divergenceList.get (i).select ("transit_details").select ("departure_time").select ("text").text ());
							routeStart.setInstructions ("Catch <b>" + shortName + " " + longName + "</b> at " + departureStop.select ("name").text ());
							routeStart.setStartLocation (new LatLng (lat, lng));
							routeGroup.getRoutes ().add (routeStart);

							Route routeEnd = new Route ();
							routeEnd.setTransit (true);
							routeEnd.setPolyline (PolylineDecoder.decode (pointsElements.text ()));
							Elements arrivalStop = divergenceList.get (i).select ("transit_details").select ("arrival_stop");
							String stopName = arrivalStop.select ("name").text ();
							double lat2 = Double.valueOf (arrivalStop.select ("location").select ("lat").text ());
							double lng2 = Double.valueOf (arrivalStop.select ("location").select ("lng").text ());
							routeEnd.setSummary ("You should arrive @ approximately " + divergenceList.get (i).select ("transit_details").select ("arrival_time").select ("text").text ());
							routeEnd.setInstructions ("Get off at <b>" + stopName + "</b>");
							routeEnd.setEndLocation (new LatLng (lat2, lng2));
							routeGroup.getRoutes ().add (routeEnd);
						}
					}
				} else {
					routeGroup.setDescription (root.select ("status").text ());
				}
			}
		} else {
			routeGroup.setDescription ("");
		}

		// Returned even when the status was not OK, so callers tell success apart by the
		// description text.
		return routeGroup;
	}
}
