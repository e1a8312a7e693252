/*
 * Shows bus stops on a Google map around the user's location or the map centre, lets the user find
 * stops by number or name, and lists the selected stop's upcoming departures in a sliding panel. A
 * location fix, a search pick, a marker tap or addStopMarker each lead to selectStop, which calls
 * loadSchedules. The HTTP response from loadSchedules then feeds loadBusPositions and drawRoutes,
 * which draw live bus labels and route lines. The maps stopMarkerOptions and stopMarkers, both
 * keyed by stop number, are the state these paths share, along with selectedStopMarker and the
 * followLocation flag. The map comes from the host activity through setMap in onResume, and
 * several actions check for it and do nothing while it is null.
 */
package app.fragment;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import app.adapter.ScheduleAdapter;
import app.adapter.StopSearchAdapter;
import app.comparator.CountdownComparator;
import app.core.BaseFragment;
import app.core.TransLinkApi;
import app.model.Coordinate;
import app.model.Route;
import app.model.RouteGroup;
import app.model.Schedule;
import app.model.Stop;
import app.model.bus.BusPosition;
import app.model.schedule.Departure;
import app.model.schedule.RouteSchedule;
import app.transit.LiveUtilities;
import app.widget.SearchTokenizer;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.maps.android.ui.IconGenerator;
import com.obremex.vtlive.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Acts as the map's marker-click and info-window-click listener once setMap registers it. The host
 * activity must implement MapProvider and BaseFragmentListener, because onAttach casts the context
 * to both.
 */
public class BusStopMapFragment extends BaseFragment
        implements GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnMarkerClickListener {
    private FloatingActionButton myLocationButton;
    private FloatingActionButton tripPlannerButton;
    /**
     * Created in onCreateView and reused each time showTripPlanner swaps it into the content
     * frame.
     */
    private TripPlannerFragment tripPlannerFragment;
    private BaseFragmentListener stopSelectionListener;
    /**
     * The stop whose departures are shown. Null means none is chosen, which lets updateClosestStop
     * pick the nearest favourite or the closest stop on the next location fix.
     */
    private Marker selectedStopMarker;
    private MultiAutoCompleteTextView searchBox;
    private ImageButton favouriteButton;
    private TextView titleText;
    private TextView lastUpdatedText;
    private TextView searchAreaText;
    private FloatingActionButton saveTripButton;
    private FloatingActionButton loadTripButton;
    private InputMethodManager inputMethodManager;
    private ScheduleAdapter scheduleAdapter;
    /**
     * Background timer used by flashSearchArea; while it is alive, further calls start no new
     * timer.
     */
    private Thread searchThread;
    private ProgressBar progressBar;
    private SharedPreferences rememberedFavorites;
    /**
     * Markers currently on the map, keyed by stop number, which is also the marker title;
     * LiveUtilities.addStopMarkers fills it from stopMarkerOptions.
     */
    private final Map<String, Marker> stopMarkers = new HashMap<>();
    /**
     * Marker definitions keyed by stop number. Each path that adds stops puts their options here
     * first and then calls addStopMarkers to place them.
     */
    private final Map<String, MarkerOptions> stopMarkerOptions = new HashMap<>();
    /**
     * Full stop list, loaded on the first search and reused afterwards as the starting set for
     * each new search.
     */
    private List<Stop> allStops;
    /**
     * Live bus markers from loadBusPositions; removed and cleared before each redraw and by
     * showStatusMessage.
     */
    private final List<Marker> routeMarkers = new ArrayList<>();
    /**
     * Route polylines from drawRoutes; removed and cleared before each redraw and by
     * showStatusMessage.
     */
    private List<Polyline> routeLines = new ArrayList<>();
    private GoogleMap map;
    private MapProvider mapProvider;
    /**
     * True while the camera should track the user's location. Camera moves this fragment did not
     * animate, picking a stop and addStopMarker turn it off; the my-location button turns it back
     * on.
     */
    private boolean followLocation = true;
    /**
     * Set by showTripPlanner so that onResume, on return from the planner, clears its drawings and
     * resets the floating buttons.
     */
    private boolean tripPlannerOpen = false;

    /**
     * Both casts throw ClassCastException if the host does not implement the interface, so
     * attaching to any other kind of activity fails at once.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mapProvider = (MapProvider) context;
        stopSelectionListener = (BaseFragmentListener) context;
    }

    /**
     * Looks up the panel, search box, buttons and schedule list and attaches their listeners. None
     * of these listeners runs until the user interacts, which happens after onResume has passed
     * the map to setMap.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup rootView, Bundle savedInstanceState) {
        getActivity().setTitle("Home");
        NavigationView navigationView = getActivity().findViewById(R.id.nav_view);
        navigationView.getMenu().getItem(0).setChecked(true);
        rememberedFavorites = getActivity().getSharedPreferences("rememberFavorites", Context.MODE_PRIVATE);
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        SlidingUpPanelLayout slidingUpPanelLayout = rootView.findViewById(R.id.sliding_layout);
        // The collapsed panel takes a third of the screen height; on a screen 1920 px tall that is
        // 640 px.
        slidingUpPanelLayout.setPanelHeight(getResources().getDisplayMetrics().heightPixels / 3);
        progressBar = rootView.findViewById(R.id.sliderProgressBar);
        titleText = rootView.findViewById(R.id.titleTV);
        favouriteButton = rootView.findViewById(R.id.favouriteButton);
        lastUpdatedText = rootView.findViewById(R.id.slider_lastUpdatedTV);
        searchAreaText = rootView.findViewById(R.id.searchArea);

        // Searches around the map centre instead of the user. getClosestStops receives the camera
        // target and the shared stopMarkerOptions map, and addStopMarkers then places whatever
        // that map holds; no stop is selected here.
        searchAreaText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (map != null && map.getCameraPosition() != null) {
                    Location mapCenterLocation = new Location("");
                    mapCenterLocation.setLatitude(map.getCameraPosition().target.latitude);
                    mapCenterLocation.setLongitude(map.getCameraPosition().target.longitude);

                    LiveUtilities.getClosestStops(mapCenterLocation, rememberedFavorites, stopMarkerOptions, getActivity());

                    LiveUtilities.addStopMarkers(stopMarkerOptions, stopMarkers, map);
                }
            }
        });

        searchBox = rootView.findViewById(R.id.searchBoxET);
        saveTripButton = rootView.findViewById(R.id.fabSaveTrip);
        saveTripButton.hide();
        loadTripButton = rootView.findViewById(R.id.fabLoadTrip);
        loadTripButton.hide();
        myLocationButton = rootView.findViewById(R.id.fabMyLocation);

        // The blue tint marks that the camera follows the user, and setMap's camera listener turns
        // it grey when the user moves the map. Drawable tinting needs API 21, hence the version
        // check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            myLocationButton.getDrawable().setTint(Color.parseColor("#2196F3"));
        }

        myLocationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                moveToMyLocation();

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    myLocationButton.getDrawable().setTint(Color.parseColor("#2196F3"));
                }
            }
        });

        tripPlannerButton = rootView.findViewById(R.id.fabTripPlanner);
        tripPlannerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showTripPlanner();
            }
        });

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            tripPlannerButton.getDrawable().setTint(Color.RED);
        }

        // Starts empty; loadSchedules clears and refills it for each selected stop.
        scheduleAdapter = new ScheduleAdapter(getContext(), R.layout.display_schedule_row, new ArrayList<Schedule>());
        ListView listView = rootView.findViewById(R.id.slider_listView);
        listView.setAdapter(scheduleAdapter);
        listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
        listView.setDividerHeight(10);
        searchBox.setTokenizer(new SearchTokenizer());

        // Builds a marker for the chosen suggestion, using the favourite icon if its number is
        // saved in rememberFavorites. It stores the marker under the stop number, zooms to level
        // 16 and selects the stop.
        searchBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                inputMethodManager.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
                Stop stop = (Stop) adapterView.getItemAtPosition(position);
                LatLng stopCoordinates = LiveUtilities.getGPSCoordinates(stop.getNumber());
                BitmapDescriptor markerIcon;
                if (rememberedFavorites.contains(stop.getNumber())) {
                    markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.busstop_fav);
                } else {
                    markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.busstop);
                }

                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.title(stop.getNumber());
                markerOptions.icon(markerIcon);
                markerOptions.position(stopCoordinates);
                markerOptions.snippet(stop.getName());

                // The title is the stop number, so this key matches the stopMarkers lookup just
                // below.
                stopMarkerOptions.put(markerOptions.getTitle(), markerOptions);
                LiveUtilities.addStopMarkers(stopMarkerOptions, stopMarkers, map);

                // Null if addStopMarkers placed no marker under this number, in which case
                // selectStop below does nothing.
                selectedStopMarker = stopMarkers.get(stop.getNumber());
                searchBox.setText("");
                LiveUtilities.slideSearchBar(false, searchBox, getContext(), getActivity().getWindow());
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(stopCoordinates, 16.0F));
                // Stops later location updates from pulling the camera away from the chosen stop.
                // The animation above does not reset this flag, because setMap's listener ignores
                // moves this code animates.
                followLocation = false;
                selectStop(selectedStopMarker);
            }
        });

        // Runs a fresh search on every edit. Words are split on single spaces and the filler words
        // at and and are dropped, so Main at 5th searches for the tokens Main and 5th.
        searchBox.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                try {
                    String searchText = searchBox.getText().toString().trim();

                    if (searchText.isEmpty()) {
                        searchBox.dismissDropDown();
                    } else if (!searchBox.isPerformingCompletion()) {
                        List<String> searchTokens = new ArrayList<>();

                        for (String token : searchText.split(" ")) {
                            if (!token.equalsIgnoreCase("at") && !token.equalsIgnoreCase("and")) {
                                searchTokens.add(token);
                            }
                        }

                        // Reached when the text held only filler words, such as at and.
                        if (searchTokens.isEmpty()) {
                            searchBox.dismissDropDown();
                            return;
                        }

                        // An empty match list tells searchRecursive to start from the full stop
                        // list.
                        searchRecursive(searchTokens, searchTokens.get(0), new ArrayList<Stop>());
                    }
                } catch (Exception e) {
                    Log.e(getTag(), "afterTextChanged", e);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Needs a selected stop. After toggling the favourite it refreshes the star and notifies
        // the host through onFavouritesChanged.
        favouriteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (selectedStopMarker != null) {
                    LiveUtilities.toggleFavoriteStop(getActivity(), selectedStopMarker.getTitle(), selectedStopMarker.getSnippet());
                    LiveUtilities.updateFavoriteStar(selectedStopMarker.getTitle(), rememberedFavorites, favouriteButton);
                    stopSelectionListener.onFavouritesChanged();
                }
            }
        });

        tripPlannerFragment = new TripPlannerFragment();
        return super.onCreateView(inflater, rootView, savedInstanceState);
    }

    /**
     * Runs each time the fragment returns to the front, including after the trip planner is popped
     * off the back stack. It re-fetches the map, undoes trip-planner state and refreshes nearby
     * stops from the last known location.
     */
    public void onResume() {
        super.onResume();
        setMap(mapProvider.getMap());
        if (map != null) {

            if (tripPlannerOpen) {
                // Removes whatever was drawn while the planner was open, and the button goes back
                // to the directions icon with its red tint.
                map.clear();
                tripPlannerOpen = false;
                saveTripButton.hide();
                loadTripButton.hide();
                tripPlannerButton.setImageResource(android.R.drawable.ic_menu_directions);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    tripPlannerButton.getDrawable().setTint(Color.RED);
                }
            }

            // Without the fine-location permission, no nearby stops are loaded here; only
            // moveToMyLocation asks for the permission.
            if (ContextCompat.checkSelfPermission(getActivity(), ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // getLastLocation can deliver null, for example when no fix has been recorded yet,
                // so that case is skipped.
                LocationServices.getFusedLocationProviderClient(getActivity()).getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                    public void onSuccess(Location location) {
                        if (location != null) {
                            updateClosestStop(location);
                        }

                    }
                });
            }
        }

        // Slides the activity's trip planner container out if it is still showing.
        LinearLayout linearLayout = getActivity().findViewById(R.id.tripPlannerContainer);
        if (linearLayout.getVisibility() == View.VISIBLE) {
            LiveUtilities.slideLayout(false, linearLayout, getActivity());
        }

    }

    /**
     * Keeps the tracked collections in step with the map. After map.clear() removes every marker
     * and line, the old Marker and Polyline references are dropped too, so later lookups by stop
     * number find nothing stale.
     */
    private void clearMap() {
        if (map != null) {
            map.clear();
        }

        stopMarkers.clear();
        stopMarkerOptions.clear();
        routeMarkers.clear();
        routeLines.clear();
    }

    /**
     * With location permission, re-centres on the user and reselects the nearest stop. Without it,
     * asks for the permission, showing a rationale dialog first when Android reports one is due.
     */
    private void moveToMyLocation() {
        try {
            if (map != null) {
                followLocation = true;
                // Clearing the selection lets updateClosestStop choose a stop anew instead of
                // keeping the old one.
                selectedStopMarker = null;

                if (ContextCompat.checkSelfPermission(getActivity(), ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    LocationServices.getFusedLocationProviderClient(getActivity()).getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                        public void onSuccess(Location location) {
                            if (location != null) {
                                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 16.0F));
                                updateClosestStop(location);
                            }
                        }
                    });

                    // Checks that the device's location settings allow high-accuracy fixes. Only
                    // the failure path is handled, and a RESOLUTION_REQUIRED failure opens the
                    // system prompt with request code 0.
                    LocationRequest locationRequest = LocationRequest.create();
                    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
                    builder.addLocationRequest(locationRequest);
                    LocationServices.getSettingsClient(getActivity()).checkLocationSettings(builder.build()).addOnFailureListener(getActivity(), new OnFailureListener() {
                        public void onFailure(Exception e) {
                            // Ask the user to fix the location settings when that is possible
                            if (((ApiException) e).getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
                                try {
                                    ((ResolvableApiException) e).startResolutionForResult(getActivity(), 0);
                                } catch (IntentSender.SendIntentException sendIntentException) {
                                }
                            }

                        }
                    });
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), ACCESS_FINE_LOCATION)) {
                    // Shown when the user has declined before; pressing NEXT makes the same
                    // request as the plain branch below.
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                    alertBuilder.setMessage(getResources().getString(R.string.app_name) + " needs your permission to access your location to display nearby bus stops. This information is anonymous.");
                    alertBuilder.setIcon(R.drawable.ic_notification_alert);
                    alertBuilder.setTitle("Permission rationale");

                    alertBuilder.setPositiveButton("NEXT", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{ACCESS_FINE_LOCATION}, 1);
                        }
                    });

                    alertBuilder.create().show();
                } else {
                    // Request code 1 identifies this permission request in the activity's result
                    // callback.
                    ActivityCompat.requestPermissions(getActivity(), new String[]{ACCESS_FINE_LOCATION}, 1);
                }
            }
        } catch (Exception e) {
            Log.e(getTag(), "onMyLocationButtonClick", e);
        }
    }

    /**
     * Shows the search-area hint briefly: a 500 ms fade in, then after 1.5 s a 500 ms fade out and
     * finally GONE. The sleep runs on a background thread, and each view change is posted back to
     * the UI thread because views may only be touched there.
     */
    private void flashSearchArea() {
        searchAreaText.setVisibility(View.VISIBLE);
        searchAreaText.animate().alpha(1.0F).setDuration(500L);

        // Fade the search area hint out again after a short delay
        if (searchThread == null || !searchThread.isAlive()) {
            // While an earlier timer is still sleeping, a new call only replays the fade in, so
            // the hint can vanish less than 1.5 s after the latest call.
            searchThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(1500L);
                        searchAreaText.post(new Runnable() { public void run() {
                        searchAreaText.animate().alpha(0.0F).setDuration(500L);
                        } });
                        // Delayed by the fade's 500 ms, so the view is hidden only after it has
                        // turned transparent.
                        searchAreaText.postDelayed(new Runnable() {
                            public void run() {
                                searchAreaText.setVisibility(View.GONE);
                            }
                        }, 500L);
                    } catch (Exception e) {
                        Log.e(getTag(), "searchCurrentMapViewForStops", e);
                    }

                }
            });

            searchThread.start();
        }
    }

    /**
     * Either slides the search bar in with focus and keyboard, or hides the keyboard and slides
     * the bar out. Does nothing before a map is set.
     */
    public void toggleSearchBox() {
        if (map != null) {
            if (searchBox.getVisibility() != View.VISIBLE) {
                LiveUtilities.slideSearchBar(true, searchBox, getContext(), getActivity().getWindow());
                searchBox.requestFocus();
                inputMethodManager.showSoftInput(searchBox, 0);
            } else {
                inputMethodManager.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
                LiveUtilities.slideSearchBar(false, searchBox, getContext(), getActivity().getWindow());
            }
        }
    }

    /**
     * Clears the map and all tracked markers before swapping in the planner. addToBackStack lets
     * Back return here, where onResume sees tripPlannerOpen and resets the buttons.
     */
    public void showTripPlanner() {
        clearMap();
        tripPlannerOpen = true;

        if (searchBox.getVisibility() == View.VISIBLE) {
            LiveUtilities.slideSearchBar(false, searchBox, getContext(), getActivity().getWindow());
        }

        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, tripPlannerFragment, "Trip Planner");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Deprecated overload that assigns the same two host interfaces as onAttach(Context), but only
     * below API 23.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            mapProvider = (MapProvider) activity;
            stopSelectionListener = (BaseFragmentListener) activity;
        }
    }

    /**
     * Refreshes stops around the given fix and decides which one to show. getClosestStops is
     * passed stopMarkerOptions and returns a stop number, empty meaning none. With nothing
     * selected, the nearest saved favourite within 500 m wins, otherwise the closest stop; an
     * existing selection is kept.
     */
    private void updateClosestStop(Location currentLocation) {
        if (currentLocation != null) {
            try {
                String closestStop = LiveUtilities.getClosestStops(currentLocation, rememberedFavorites, stopMarkerOptions, getActivity());

                if (!closestStop.isEmpty()) {
                    LiveUtilities.addStopMarkers(stopMarkerOptions, stopMarkers, map);

                    if (selectedStopMarker == null) {
                        // Prefer the nearest favourite stop within 500 m over the closest stop
                        boolean isFav = false;

                        // Example: favourites A at 300 m and B at 200 m, visited in that order. A
                        // is taken first as it is under 500 m, then B replaces it for being nearer
                        // and also under 500 m. A lone favourite at 800 m is never taken, isFav
                        // stays false and the closest stop is used.
                        for (String key : stopMarkers.keySet()) {
                            if (rememberedFavorites.getAll().containsKey(key)) {
                                if (selectedStopMarker == null) {
                                    Location stopLocation = new Location("");
                                    stopLocation.setLongitude(stopMarkers.get(key).getPosition().longitude);
                                    stopLocation.setLatitude(stopMarkers.get(key).getPosition().latitude);

                                    if (stopLocation.distanceTo(currentLocation) < 500.0F) {
                                        selectedStopMarker = stopMarkers.get(key);
                                        isFav = true;
                                    }
                                } else {
                                    Location googleStopLocation = new Location("");
                                    googleStopLocation.setLongitude(stopMarkers.get(key).getPosition().longitude);
                                    googleStopLocation.setLatitude(stopMarkers.get(key).getPosition().latitude);

                                    Location oldClosestStop = new Location("");
                                    oldClosestStop.setLongitude(selectedStopMarker.getPosition().longitude);
                                    oldClosestStop.setLatitude(selectedStopMarker.getPosition().latitude);

                                    if (googleStopLocation.distanceTo(currentLocation) < oldClosestStop.distanceTo(currentLocation)) {
                                        if (googleStopLocation.distanceTo(currentLocation) < 500.0F) {
                                            selectedStopMarker = stopMarkers.get(key);
                                        }
                                    }
                                    // Once one favourite has been selected, isFav stays true even
                                    // when this one is not nearer.
                                    isFav = true;
                                }
                            }
                        }

                        if (!isFav) {
                            selectedStopMarker = stopMarkers.get(closestStop);
                        }
                    } else {
                        // Re-reads the selection from stopMarkers by its stop number, so it points
                        // at the marker stored there after addStopMarkers ran. If none is stored,
                        // it becomes null and selectStop does nothing.
                        selectedStopMarker = stopMarkers.get(selectedStopMarker.getTitle());
                    }

                    selectStop(selectedStopMarker);
                } else if (titleText.getText().toString().equalsIgnoreCase("")) {
                    titleText.setText("No nearby stops found!");
                }
            } catch (Exception e) {
                Log.e(getTag(), "setClosestStops", e);
            }
        }
    }

    /**
     * Narrows stops one token at a time: a stop matches when its number starts with the token or
     * its name contains it, ignoring case for the name only. Each call drops its token and
     * recurses on the survivors, and the drop-down is shown once tokens run out or nothing
     * matches. For Main then 5, stops named with main are kept first, then those numbered from 5
     * or named with 5.
     */
    private void searchRecursive(List<String> searchTokens, String token, List<Stop> stopMatches) {
        try {
            List<Stop> stopsToCheck;
            // Only the first call arrives with an empty list, because recursion stops as soon as
            // nothing matches, so the full list is read only at the start.
            if (stopMatches.isEmpty()) {
                if (allStops == null || allStops.isEmpty()) {
                    allStops = LiveUtilities.getStopList();
                }

                stopsToCheck = allStops;
            } else {
                // stopMatches is both the input and the output, so it is copied before being
                // cleared and refilled.
                stopsToCheck = new ArrayList<>(stopMatches);
                stopMatches.clear();
            }

            for (Stop stop : stopsToCheck) {
                if (stop.getNumber().startsWith(token) || stop.getName().toLowerCase().contains(token.toLowerCase())) {
                    stopMatches.add(stop);
                }
            }

            // Removes the first equal element, which is the head the caller passed, so a repeated
            // word is applied once for each time it occurs.
            searchTokens.remove(token);

            // An empty result still replaces the adapter, which clears earlier suggestions from
            // the drop-down.
            if (searchTokens.isEmpty() || stopMatches.isEmpty()) {
                StopSearchAdapter adapter = new StopSearchAdapter(getContext(), stopMatches);
                searchBox.setAdapter(adapter);
                searchBox.showDropDown();
            } else {
                searchRecursive(searchTokens, searchTokens.get(0), stopMatches);
            }
        } catch (Exception e) {
            Log.e(getTag(), "recursiveSearch", e);
        }
    }

    /**
     * Makes the marker the current stop. It refreshes every marker's favourite icon and the star
     * button, marks this marker with the selected icon and opens its info window. It then titles
     * the panel as number @ name and loads departures when the network is up; a null marker is
     * ignored.
     */
    private void selectStop(Marker currentStopMarker) {
        if (currentStopMarker != null) {
            LiveUtilities.updateMarkerFavoriteStatus(stopMarkers, getActivity());
            LiveUtilities.updateFavoriteStar(currentStopMarker.getTitle(), rememberedFavorites, favouriteButton);

            // Set after updateMarkerFavoriteStatus, so that refresh cannot overwrite the selected
            // icon.
            currentStopMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.busstop_sel));
            currentStopMarker.showInfoWindow();
            titleText.setText(currentStopMarker.getTitle().concat(" @ ").concat(currentStopMarker.getSnippet()));

            if (LiveUtilities.isNetworkAvailable(getActivity())) {
                loadSchedules(currentStopMarker.getTitle());
            } else {
                lastUpdatedText.setText("No internet connection available!");
            }

            // Stored even when offline, so the favourite button acts on this stop.
            selectedStopMarker = currentStopMarker;
        }
    }

    /**
     * Fetches predicted departures for one stop asynchronously, and the progress bar replaces the
     * title until the callback finishes.
     */
    private void loadSchedules(final String stopNumber) {
        try {
            progressBar.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.INVISIBLE);

            Retrofit.Builder builder = new Retrofit.Builder();
            // The stop number is part of the base URL, which Retrofit requires to end in a slash;
            // stop 50123 gives BASE_URL followed by stops/50123/.
            builder.baseUrl(TransLinkApi.BASE_URL.concat("stops/").concat(stopNumber).concat("/"));
            builder.addConverterFactory(GsonConverterFactory.create());
            TransLinkApi api = builder.build().create(TransLinkApi.class);
            // Retrofit on Android delivers these callbacks on the main thread, which is why they
            // can update views directly.
            api.getSchedules().enqueue(new Callback<List<RouteSchedule>>() {
                public void onResponse(Call<List<RouteSchedule>> call, Response<List<RouteSchedule>> response) {
                    try {
                        List<Schedule> schedules;
                        List<Departure> departures;

                        // Cleared before parsing, so a null body leaves the list empty instead of
                        // showing the previous stop's departures.
                        scheduleAdapter.clear();
                        schedules = new ArrayList<>();
                        List<String> scheduleFileNames = new ArrayList<>();
                        List<RouteSchedule> routeList = response.body();

                        if (routeList != null) {
                            for (RouteSchedule route : routeList) {
                                // One Schedule per route. Its countdown, file name and destination
                                // come from the first departure, and each departure not cancelled
                                // at this stop or as a whole trip adds its expected leave time.
                                Schedule schedule = new Schedule();
                                schedule.setRouteNo(route.getRouteNo());
                                departures = route.getSchedules();

                                for (Departure departure : departures) {
                                    if (schedule.getCountdown() == null) {
                                        schedule.setCountdown(Long.valueOf(departure.getExpectedCountdown().intValue()));
                                    }

                                    if (schedule.getFileName() == null) {
                                        // For route 099 and pattern EB1 the file name is
                                        // 099-EB1.txt; these names choose which route layouts
                                        // drawRoutes loads.
                                        schedule.setFileName(route.getRouteNo().concat("-").concat(departure.getPattern()).concat(".txt"));
                                    }

                                    if (schedule.getDestination() == null) {
                                        schedule.setDestination(departure.getDestination());
                                    }

                                    if (!departure.getCancelledStop() && !departure.getCancelledTrip()) {
                                        schedule.getLeaveTimes().add(departure.getExpectedLeaveTime());
                                    }
                                }

                                schedules.add(schedule);
                            }

                            // Sorted before grouping, so both the favourite block and the rest
                            // keep CountdownComparator's order.
                            Collections.sort(schedules, new CountdownComparator());

                            if (schedules.isEmpty()) {
                                showStatusMessage("No further buses scheduled!");
                            } else {
                                // Favourite routes are listed first; if there are any, only they are drawn on the map
                                boolean scheduleFound = true;
                                Set<String> routesFound = new HashSet<>();

                                for (Schedule schedule : schedules) {
                                    // The favourite key joins route number and destination, so 099
                                    // and UBC give 099UBC, and one direction of a route can be a
                                    // favourite without the other.
                                    if (LiveUtilities.isRouteFavorite(schedule.getRouteNo() + schedule.getDestination(), getActivity())) {
                                        scheduleFound = false;
                                        scheduleAdapter.add(schedule);
                                        scheduleFileNames.add(schedule.getFileName());
                                        routesFound.add(schedule.getRouteNo());
                                    }
                                }

                                for (Schedule schedule : schedules) {
                                    if (!LiveUtilities.isRouteFavorite(schedule.getRouteNo() + schedule.getDestination(), getActivity())) {
                                        scheduleAdapter.add(schedule);
                                        // scheduleFound stays true only when no favourite route
                                        // was found, so the other routes are drawn and tracked
                                        // only in that case.
                                        if (scheduleFound) {
                                            scheduleFileNames.add(schedule.getFileName());
                                            routesFound.add(schedule.getRouteNo());
                                        }
                                    }
                                }

                                // Bus labels and route lines use the same set of routes as the
                                // file names chosen above.
                                loadBusPositions(stopNumber, routesFound);
                                drawRoutes(scheduleFileNames);
                                SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm:ss a", Locale.US);
                                lastUpdatedText.setText("Prediction last updated @ ".concat(dateFormat.format(new java.util.Date())));
                            }
                        }
                    } catch (Exception e) {
                        showStatusMessage("Error parsing data from TransLink servers!");
                        Crashlytics.logException(e);
                        Log.e("getSchedules", "onResponse", e);
                    } finally {
                        progressBar.setVisibility(View.INVISIBLE);
                        titleText.setVisibility(View.VISIBLE);
                    }
                }

                // On a network or conversion failure, showStatusMessage clears the list and the
                // route drawings and restores the title.
                public void onFailure(Call<List<RouteSchedule>> call, Throwable t) {
                    showStatusMessage("Error retrieving data from TransLink servers!");
                    Crashlytics.logException(t);
                    Log.e("getSchedules", "onFailure", t);
                }
            });
        } catch (Exception e) {
            showStatusMessage("Error retrieving data from TransLink servers!");
            Crashlytics.logException(e);
            Log.e(getTag(), "getBusPositions", e);
        }
    }

    /**
     * Called by the host with new location fixes. A call made before a map is known only fetches
     * the map and skips this fix. Later calls follow the user at zoom 16 while followLocation is
     * set and always refresh the nearest stop.
     */
    public void updateLocation(android.location.Location location) {
        if (map == null) {
            map = mapProvider.getMap();
        } else {
            if (followLocation) {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 16.0F));
            }

            updateClosestStop(location);
        }
    }

    /**
     * Styles the map and registers this fragment plus two camera listeners; a null map is ignored
     * and the previous one is kept.
     */
    public void setMap(GoogleMap googleMap) {
        if (googleMap != null) {
            LiveUtilities.setMapStyle(googleMap, getActivity());
            map = googleMap;
            map.setOnInfoWindowClickListener(this);
            map.setOnMarkerClickListener(this);

            map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                public void onCameraMoveStarted(int reason) {
                    // 3 is OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, the reason
                    // reported for this fragment's own animateCamera calls. Gestures and API
                    // animations turn following off and grey the location button.
                    if (reason != 3) {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                            myLocationButton.getDrawable().setTint(Color.parseColor("#9E9E9E"));
                        }

                        followLocation = false;
                    }
                }
            });

            map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                public void onCameraIdle() {
                    // Once the user has left their location, each time the camera settles the
                    // search-area hint flashes, offering a search around the new centre.
                    if (!followLocation) {
                        flashSearchArea();
                    }
                }
            });
        }

    }

    /**
     * Bus labels have titles starting with Direction, so tapping their info window does not try to
     * select them as a stop.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        if (!marker.getTitle().startsWith("Direction")) {
            selectStop(marker);
        }
    }

    /**
     * Returning false keeps the map's default behaviour, which centres on the marker and opens its
     * info window. Markers without a snippet return true and get neither. Only stop markers
     * trigger selection.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (marker.getSnippet() != null) {
            if (!marker.getTitle().startsWith("Direction")) {
                selectStop(marker);
            }
            return false;
        }
        return true;
    }

    /**
     * Places and selects a stop from outside this fragment, always with the favourite icon,
     * zooming to level 16 and turning following off. Does nothing until a map is set.
     */
    public void addStopMarker(String stopNumber, String stopName) {
        if (map != null) {
            LatLng stopLocation = LiveUtilities.getGPSCoordinates(stopNumber);
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.title(stopNumber);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.busstop_fav));
            markerOptions.position(stopLocation);
            markerOptions.snippet(stopName);
            stopMarkerOptions.put(stopNumber, markerOptions);
            LiveUtilities.addStopMarkers(stopMarkerOptions, stopMarkers, map);
            selectedStopMarker = stopMarkers.get(stopNumber);

            map.animateCamera(CameraUpdateFactory.newLatLngZoom(stopLocation, 16.0F));
            followLocation = false;
            selectStop(selectedStopMarker);
        }
    }

    /**
     * Shows the message in the last-updated line and empties the panel. It also removes bus
     * markers and route lines, so no drawing from an earlier stop stays behind.
     */
    private void showStatusMessage(String errorMessage) {
        lastUpdatedText.setText(errorMessage);
        scheduleAdapter.clear();
        progressBar.setVisibility(View.INVISIBLE);
        titleText.setVisibility(View.VISIBLE);

        for (Marker marker : routeMarkers) {
            marker.remove();
        }

        routeMarkers.clear();

        for (Polyline line : routeLines) {
            line.remove();
        }

        routeLines.clear();
    }

    /**
     * Replaces every marker with the stops of one route and fits the camera around them. The 16
     * passed to newLatLngBounds is padding in pixels, not a zoom level. A route with no stops
     * makes LatLngBounds.Builder.build throw IllegalStateException, which is caught and logged
     * after the map has already been cleared.
     */
    void showRouteStops(String routeNumber) {
        try {
            if (map != null) {
                clearMap();
                List<Stop> routeStops = LiveUtilities.getStopsForRoute(routeNumber);
                LatLngBounds.Builder latLngBuilder = new LatLngBounds.Builder();

                for (int i = 0; i < routeStops.size(); i++) {
                    LatLng stopLocation;
                    BitmapDescriptor markerIcon;
                    if (rememberedFavorites.contains(routeStops.get(i).getNumber())) {
                        markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.busstop_fav);
                    } else {
                        markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.busstop);
                    }

                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.title(routeStops.get(i).getNumber());
                    markerOptions.icon(markerIcon);
                    markerOptions.position(new LatLng(routeStops.get(i).getLocation().getLatitude(), routeStops.get(i).getLocation().getLongitude()));
                    markerOptions.snippet(routeStops.get(i).getName());
                    stopMarkerOptions.put(routeStops.get(i).getNumber(), markerOptions);

                    stopLocation = new LatLng(routeStops.get(i).getLocation().getLatitude(), routeStops.get(i).getLocation().getLongitude());
                    latLngBuilder.include(stopLocation);
                }

                LiveUtilities.addStopMarkers(stopMarkerOptions, stopMarkers, map);
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBuilder.build(), 16));
            }
        } catch (Exception e) {
            Log.e(getTag(), "addRouteStopMarkers", e);
        }

    }

    /**
     * Draws one polyline per key returned by getRoutePolylines, after removing the previous lines;
     * each line is 15 px wide with round caps and joints.
     */
    private void drawRoutes(List<String> routeNames) {
        try {
            for (Polyline line : routeLines) {
                line.remove();
            }

            routeLines.clear();
            Map<String, List<Coordinate>> forwardLayouts = LiveUtilities.getRoutePolylines(routeNames, getActivity());

            PolylineOptions lineOptions;
            Polyline polyLine;
            for (String key : forwardLayouts.keySet()) {
                RouteGroup routeGroup = new RouteGroup();
                Route route = new Route();

                for (Coordinate coordinate : forwardLayouts.get(key)) {
                    route.getPolyline().add(new LatLng(coordinate.getLongitude(), coordinate.getLatitude()));
                }

                routeGroup.getRoutes().add(route);
                // The colour comes from the key text before its first hyphen, so a key of 099-EB1
                // would use the colour of route 099.
                String colour = LiveUtilities.getRouteColor(key.split("-")[0].trim());

                for (Route path : routeGroup.getRoutes()) {
                    lineOptions = new PolylineOptions();
                    lineOptions.addAll(path.getPolyline());
                    polyLine = map.addPolyline(lineOptions);
                    // Color.parseColor throws on a colour string it cannot read; the catch below
                    // then ends drawing for the remaining keys.
                    polyLine.setColor(Color.parseColor(colour));
                    polyLine.setStartCap(new RoundCap());
                    polyLine.setEndCap(new RoundCap());
                    polyLine.setJointType(JointType.ROUND);
                    polyLine.setWidth(15.0F);
                    routeLines.add(polyLine);
                }
            }
        } catch (Exception e) {
            Log.e(getTag(), "drawRouteLayout", e);
        }

    }

    /**
     * Requests live bus positions for a stop and labels each bus whose route is in routesFound,
     * coloured with its route colour.
     */
    private void loadBusPositions(String stopNumber, final Set<String> routesFound) {
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(TransLinkApi.BASE_URL);
            builder.addConverterFactory(GsonConverterFactory.create());
            TransLinkApi api = builder.build().create(TransLinkApi.class);
            api.getBusPositions(stopNumber).enqueue(new Callback<List<BusPosition>>() {

                public void onResponse(Call<List<BusPosition>> call, Response<List<BusPosition>> response) {
                    try {
                        List<BusPosition> positions = response.body();
                        // A null body, such as from an error response, leaves the previous bus
                        // markers in place.
                        if (positions != null) {
                            for (Marker marker : routeMarkers) {
                                marker.remove();
                            }
                            routeMarkers.clear();

                            IconGenerator iconGenerator = new IconGenerator(getActivity());
                            for (BusPosition position : positions) {

                                if (routesFound.contains(position.getRouteNo())) {
                                    iconGenerator.setStyle(IconGenerator.STYLE_BLUE);
                                    iconGenerator.setTextColor(Color.WHITE);
                                    iconGenerator.setColor(Color.parseColor(LiveUtilities.getRouteColor(position.getRouteNo())));
                                    iconGenerator.setContentPadding(10, 5, 10, 5);
                                    BitmapDescriptor routeIcon = BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(position.getRouteNo()));
                                    LatLng newLocation = new LatLng(position.getLatitude(), position.getLongitude());

                                    MarkerOptions markerOptions = new MarkerOptions();
                                    // onMarkerClick and onInfoWindowClick check for the Direction
                                    // prefix, so a tap on a bus never selects it as a stop.
                                    markerOptions.title("Direction: " + position.getDirection() + " to " + position.getDestination());
                                    markerOptions.icon(routeIcon);
                                    markerOptions.position(newLocation);
                                    // A z-index of 1 draws buses above markers left at the default
                                    // of 0.
                                    markerOptions.zIndex(1.0F);
                                    markerOptions.snippet(LiveUtilities.getRouteName(position.getRouteNo()));

                                    routeMarkers.add(map.addMarker(markerOptions));
                                }
                            }
                        }
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                        Log.e("getBusPositions", "onResponse", e);
                    }

                }

                // Unlike the schedule request, a failure here leaves the panel and any existing
                // bus markers as they are.
                public void onFailure(Call<List<BusPosition>> call, Throwable t) {
                    Crashlytics.logException(t);
                    Log.e("getBusPositions", "onFailure", t);
                }
            });
        } catch (Exception e) {
            Crashlytics.logException(e);
            Log.e(getTag(), "getBusPositions", e);
        }

    }
}
