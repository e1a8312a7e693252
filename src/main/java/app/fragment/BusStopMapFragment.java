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
import android.os.Looper;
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
import com.google.android.gms.common.api.j;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.c_2;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.h_2;
import com.google.android.gms.maps.model.i;
import com.google.android.gms.maps.model.k;
import com.google.android.gms.maps.model.l;
import com.google.android.gms.maps.model.m;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.obremex.vtlive.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import h.r;
import h.s;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class BusStopMapFragment extends BaseFragment
        implements c_2.d_2,
        c_2.e_2 {
    private FloatingActionButton myLocationButton;
    private FloatingActionButton tripPlannerButton;
    private TripPlannerFragment tripPlannerFragment;
    private BaseFragmentListener stopSelectionListener;
    private h_2 selectedStopMarker;
    private MultiAutoCompleteTextView searchBox;
    private ImageButton favouriteButton;
    private TextView titleText;
    private TextView lastUpdatedText;
    private TextView searchAreaText;
    private FloatingActionButton saveTripButton;
    private FloatingActionButton loadTripButton;
    private InputMethodManager inputMethodManager;
    private ScheduleAdapter scheduleAdapter;
    private Thread searchThread;
    private ProgressBar progressBar;
    private SharedPreferences rememberedFavorites;
    private final Map<String, h_2> stopMarkers = new HashMap<>();
    private final Map<String, i> stopMarkerOptions = new HashMap<>();
    private List<Stop> allStops;
    private final List<h_2> routeMarkers = new ArrayList<>();
    private List<k> routeLines = new ArrayList<>();
    private c_2 map;
    private MapProvider mapProvider;
    private boolean followLocation = true;
    private boolean tripPlannerOpen = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mapProvider = (MapProvider) context;
        stopSelectionListener = (BaseFragmentListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup rootView, Bundle savedInstanceState) {
        getActivity().setTitle("Home");
        NavigationView navigationView = getActivity().findViewById(R.id.nav_view);
        navigationView.getMenu().getItem(0).setChecked(true);
        rememberedFavorites = getActivity().getSharedPreferences("rememberFavorites", Context.MODE_PRIVATE);
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        SlidingUpPanelLayout slidingUpPanelLayout = rootView.findViewById(R.id.sliding_layout);
        slidingUpPanelLayout.setPanelHeight(getResources().getDisplayMetrics().heightPixels / 3);
        progressBar = rootView.findViewById(R.id.sliderProgressBar);
        titleText = rootView.findViewById(R.id.titleTV);
        favouriteButton = rootView.findViewById(R.id.favouriteButton);
        lastUpdatedText = rootView.findViewById(R.id.slider_lastUpdatedTV);
        searchAreaText = rootView.findViewById(R.id.searchArea);

        searchAreaText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (map != null && map.b() != null) {
                    Location mapCenterLocation = new Location("");
                    mapCenterLocation.setLatitude(map.b().b.b);
                    mapCenterLocation.setLongitude(map.b().b.c);

                    LiveUtilities.getClosestStops(mapCenterLocation, rememberedFavorites, stopMarkerOptions, getActivity());

                    LiveUtilities.addStopMarkers(stopMarkerOptions, stopMarkers, map);
                }
            }
        });

        searchBox = rootView.findViewById(R.id.searchBoxET);
        saveTripButton = rootView.findViewById(R.id.fabSaveTrip);
        saveTripButton.b();
        loadTripButton = rootView.findViewById(R.id.fabLoadTrip);
        loadTripButton.b();
        myLocationButton = rootView.findViewById(R.id.fabMyLocation);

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

        scheduleAdapter = new ScheduleAdapter(getContext(), R.layout.display_schedule_row, new ArrayList<Schedule>());
        ListView listView = rootView.findViewById(R.id.slider_listView);
        listView.setAdapter(scheduleAdapter);
        listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
        listView.setDividerHeight(10);
        searchBox.setTokenizer(new SearchTokenizer());

        searchBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                inputMethodManager.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
                Stop stop = (Stop) adapterView.getItemAtPosition(position);
                LatLng stopCoordinates = LiveUtilities.getGPSCoordinates(stop.getNumber());
                com.google.android.gms.maps.model.a_2 markerIcon;
                if (rememberedFavorites.contains(stop.getNumber())) {
                    markerIcon = com.google.android.gms.maps.model.b_2.a(R.drawable.busstop_fav);
                } else {
                    markerIcon = com.google.android.gms.maps.model.b_2.a(R.drawable.busstop);
                }

                i markerOptions = new i();
                markerOptions.b(stop.getNumber());
                markerOptions.a(markerIcon);
                markerOptions.a(stopCoordinates);
                markerOptions.c(stop.getName());

                stopMarkerOptions.put(markerOptions.q(), markerOptions);
                LiveUtilities.addStopMarkers(stopMarkerOptions, stopMarkers, map);

                selectedStopMarker = stopMarkers.get(stop.getNumber());
                searchBox.setText("");
                LiveUtilities.slideSearchBar(false, searchBox, getContext(), getActivity().getWindow());
                map.a(com.google.android.gms.maps.b_2.a(stopCoordinates, 16.0F));
                followLocation = false;
                selectStop(selectedStopMarker);
            }
        });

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

        favouriteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (selectedStopMarker != null) {
                    LiveUtilities.toggleFavoriteStop(getActivity(), selectedStopMarker.c(), selectedStopMarker.d());
                    LiveUtilities.updateFavoriteStar(selectedStopMarker.c(), rememberedFavorites, favouriteButton);
                    stopSelectionListener.onFavouritesChanged();
                }
            }
        });

        tripPlannerFragment = new TripPlannerFragment();
        return super.onCreateView(inflater, rootView, savedInstanceState);
    }

    public void onResume() {
        super.onResume();
        setMap(mapProvider.getMap());
        if (map != null) {

            if (tripPlannerOpen) {
                map.a();
                tripPlannerOpen = false;
                saveTripButton.b();
                loadTripButton.b();
                tripPlannerButton.setImageResource(android.R.drawable.ic_menu_directions);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    tripPlannerButton.getDrawable().setTint(Color.RED);
                }
            }

            if (b.g.d.a_2.a(getActivity(), ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                com.google.android.gms.location.f_2.a(getActivity()).f().a(getActivity(), new c.b.b.a.g.g_2<Location>() {
                    public void onSuccess(Location location) {
                        if (location != null) {
                            updateClosestStop(location);
                        }

                    }
                });
            }
        }

        LinearLayout linearLayout = getActivity().findViewById(R.id.tripPlannerContainer);
        if (linearLayout.getVisibility() == View.VISIBLE) {
            LiveUtilities.slideLayout(false, linearLayout, getActivity());
        }

    }

    private void clearMap() {
        if (map != null) {
            map.a();
        }

        stopMarkers.clear();
        stopMarkerOptions.clear();
        routeMarkers.clear();
        routeLines.clear();
    }

    private void moveToMyLocation() {
        try {
            if (map != null) {
                followLocation = true;
                selectedStopMarker = null;

                if (b.g.d.a_2.a(getActivity(), ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    com.google.android.gms.location.f_2.a(getActivity()).f().a(getActivity(), new c.b.b.a.g.g_2<Location>() {
                        public void onSuccess(Location location) {
                            if (location != null) {
                                map.a(com.google.android.gms.maps.b_2.a(new LatLng(location.getLatitude(), location.getLongitude()), 16.0F));
                                updateClosestStop(location);
                            }
                        }
                    });

                    LocationRequest locationRequest = LocationRequest.k();
                    locationRequest.h(100);
                    com.google.android.gms.location.g_2.a_2 builder = new com.google.android.gms.location.g_2.a_2();
                    builder.a(locationRequest);
                    com.google.android.gms.location.f_2.b(getActivity()).a(builder.a()).a(getActivity(), new c.b.b.a.g.f_2() {
                        public void onFailure(Exception e) {
                            // Ask the user to fix the location settings when that is possible
                            if (((com.google.android.gms.common.api.b_2) e).a() == 6) {
                                try {
                                    ((j) e).a(getActivity(), 0);
                                } catch (IntentSender.SendIntentException sendIntentException) {
                                }
                            }

                        }
                    });
                } else if (androidx.core.app.a_2.a(getActivity(), ACCESS_FINE_LOCATION)) {
                    androidx.appcompat.app.d_2.a_2 alertBuilder = new androidx.appcompat.app.d_2.a_2(getActivity());
                    alertBuilder.a(getResources().getString(R.string.app_name) + " needs your permission to access your location to display nearby bus stops. This information is anonymous.");
                    alertBuilder.a(R.drawable.ic_notification_alert);
                    alertBuilder.b("Permission rationale");

                    alertBuilder.c("NEXT", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            androidx.core.app.a_2.a(getActivity(), new String[]{ACCESS_FINE_LOCATION}, 1);
                        }
                    });

                    alertBuilder.a().show();
                } else {
                    androidx.core.app.a_2.a(getActivity(), new String[]{ACCESS_FINE_LOCATION}, 1);
                }
            }
        } catch (Exception e) {
            Log.e(getTag(), "onMyLocationButtonClick", e);
        }
    }

    private void flashSearchArea() {
        searchAreaText.setVisibility(View.VISIBLE);
        searchAreaText.animate().alpha(1.0F).setDuration(500L);

        // Fade the search area hint out again after a short delay
        if (searchThread == null || !searchThread.isAlive()) {
            searchThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(1500L);
                        Looper.prepare();
                        searchAreaText.animate().alpha(0.0F).setDuration(500L);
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

    public void showTripPlanner() {
        clearMap();
        tripPlannerOpen = true;

        if (searchBox.getVisibility() == View.VISIBLE) {
            LiveUtilities.slideSearchBar(false, searchBox, getContext(), getActivity().getWindow());
        }

        b.j.a.n manager = getFragmentManager().a();
        manager.a(R.id.content_frame, tripPlannerFragment, "Trip Planner");
        manager.a((String) null);
        manager.a();
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            mapProvider = (MapProvider) activity;
            stopSelectionListener = (BaseFragmentListener) activity;
        }
    }

    private void updateClosestStop(Location currentLocation) {
        if (currentLocation != null) {
            try {
                String closestStop = LiveUtilities.getClosestStops(currentLocation, rememberedFavorites, stopMarkerOptions, getActivity());

                if (!closestStop.isEmpty()) {
                    LiveUtilities.addStopMarkers(stopMarkerOptions, stopMarkers, map);

                    if (selectedStopMarker == null) {
                        // Prefer the nearest favourite stop within 500 m over the closest stop
                        boolean isFav = false;

                        for (String key : stopMarkers.keySet()) {
                            if (rememberedFavorites.getAll().containsKey(key)) {
                                if (selectedStopMarker == null) {
                                    Location stopLocation = new Location("");
                                    stopLocation.setLongitude(stopMarkers.get(key).b().c);
                                    stopLocation.setLatitude(stopMarkers.get(key).b().b);

                                    if (stopLocation.distanceTo(currentLocation) < 500.0F) {
                                        selectedStopMarker = stopMarkers.get(key);
                                        isFav = true;
                                    }
                                } else {
                                    Location googleStopLocation = new Location("");
                                    googleStopLocation.setLongitude(stopMarkers.get(key).b().c);
                                    googleStopLocation.setLatitude(stopMarkers.get(key).b().b);

                                    Location oldClosestStop = new Location("");
                                    oldClosestStop.setLongitude(selectedStopMarker.b().c);
                                    oldClosestStop.setLatitude(selectedStopMarker.b().b);

                                    if (googleStopLocation.distanceTo(currentLocation) < oldClosestStop.distanceTo(currentLocation)) {
                                        if (googleStopLocation.distanceTo(currentLocation) < 500.0F) {
                                            selectedStopMarker = stopMarkers.get(key);
                                        }
                                    }
                                    isFav = true;
                                }
                            }
                        }

                        if (!isFav) {
                            selectedStopMarker = stopMarkers.get(closestStop);
                        }
                    } else {
                        selectedStopMarker = stopMarkers.get(selectedStopMarker.c());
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

    private void searchRecursive(List<String> searchTokens, String token, List<Stop> stopMatches) {
        try {
            List<Stop> stopsToCheck;
            if (stopMatches.isEmpty()) {
                if (allStops == null || allStops.isEmpty()) {
                    allStops = LiveUtilities.getStopList();
                }

                stopsToCheck = allStops;
            } else {
                stopsToCheck = new ArrayList<>(stopMatches);
                stopMatches.clear();
            }

            for (Stop stop : stopsToCheck) {
                if (stop.getNumber().startsWith(token) || stop.getName().toLowerCase().contains(token.toLowerCase())) {
                    stopMatches.add(stop);
                }
            }

            searchTokens.remove(token);

            if (searchTokens.isEmpty()) {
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

    private void selectStop(h_2 currentStopMarker) {
        if (currentStopMarker != null) {
            LiveUtilities.updateMarkerFavoriteStatus(stopMarkers, getActivity());
            LiveUtilities.updateFavoriteStar(currentStopMarker.c(), rememberedFavorites, favouriteButton);

            currentStopMarker.a(com.google.android.gms.maps.model.b_2.a(R.drawable.busstop_sel));
            currentStopMarker.f();
            titleText.setText(currentStopMarker.c().concat(" @ ").concat(currentStopMarker.d()));

            if (LiveUtilities.isNetworkAvailable(getActivity())) {
                loadSchedules(currentStopMarker.c());
            } else {
                lastUpdatedText.setText("No internet connection available!");
            }

            selectedStopMarker = currentStopMarker;
        }
    }

    private void loadSchedules(final String stopNumber) {
        try {
            progressBar.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.INVISIBLE);

            s.b_2 builder = new s.b_2();
            builder.a("https://api.translink.ca/rttiapi/v1/stops/".concat(stopNumber).concat("/"));
            builder.a(h.x.a.a_2.a());
            TransLinkApi api = builder.a().a(TransLinkApi.class);
            api.getStopSchedules().a(new h.d_2<List<RouteSchedule>>() {
                public void a(h.b_2<List<RouteSchedule>> call, r<List<RouteSchedule>> response) {
                    try {
                        List<Schedule> schedules;
                        List<Departure> departures;

                        scheduleAdapter.clear();
                        schedules = new ArrayList<>();
                        List<String> scheduleFileNames = new ArrayList<>();
                        List<RouteSchedule> routeList = response.a();

                        if (routeList != null) {
                            for (RouteSchedule route : routeList) {
                                Schedule schedule = new Schedule();
                                schedule.setRouteNo(route.getRouteNo());
                                departures = route.getSchedules();

                                for (Departure departure : departures) {
                                    if (schedule.getCountdown() == null) {
                                        schedule.setCountdown(Long.valueOf(departure.getExpectedCountdown().intValue()));
                                    }

                                    if (schedule.getFileName() == null) {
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

                            Collections.sort(schedules, new CountdownComparator());

                            if (schedules.isEmpty()) {
                                showStatusMessage("No further buses scheduled!");
                            } else {
                                // Favourite routes are listed first; if there are any, only they are drawn on the map
                                boolean scheduleFound = true;
                                Set<String> routesFound = new HashSet<>();

                                for (Schedule schedule : schedules) {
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
                                        if (scheduleFound) {
                                            scheduleFileNames.add(schedule.getFileName());
                                            routesFound.add(schedule.getRouteNo());
                                        }
                                    }
                                }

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

                public void a(h.b_2<List<RouteSchedule>> call, Throwable t) {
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

    public void updateLocation(android.location.Location location) {
        if (map == null) {
            map = mapProvider.getMap();
        } else {
            if (followLocation) {
                map.a(com.google.android.gms.maps.b_2.a(new LatLng(location.getLatitude(), location.getLongitude()), 16.0F));
            }

            updateClosestStop(location);
        }
    }

    public void setMap(c_2 googleMap) {
        if (googleMap != null) {
            LiveUtilities.setMapStyle(googleMap, getActivity());
            map = googleMap;
            map.a((c_2.d_2) this);
            map.a((c_2.e_2) this);

            map.a(new c_2.c_3() {
                public void b(int reason) {
                    if (reason != 3) {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                            myLocationButton.getDrawable().setTint(Color.parseColor("#9E9E9E"));
                        }

                        followLocation = false;
                    }
                }
            });

            map.a(new c_2.b_2() {
                public void l0() {
                    if (!followLocation) {
                        flashSearchArea();
                    }
                }
            });
        }

    }

    @Override
    public void b(h_2 marker) {
        if (!marker.c().startsWith("Direction")) {
            selectStop(marker);
        }
    }

    @Override
    public boolean a(h_2 marker) {
        if (marker.d() != null) {
            if (!marker.c().startsWith("Direction")) {
                selectStop(marker);
            }
            return false;
        }
        return true;
    }

    public void addStopMarker(String stopNumber, String stopName) {
        if (map != null) {
            LatLng stopLocation = LiveUtilities.getGPSCoordinates(stopNumber);
            i markerOptions = new i();
            markerOptions.b(stopNumber);
            markerOptions.a(com.google.android.gms.maps.model.b_2.a(R.drawable.busstop_fav));
            markerOptions.a(stopLocation);
            markerOptions.c(stopName);
            stopMarkerOptions.put(stopNumber, markerOptions);
            LiveUtilities.addStopMarkers(stopMarkerOptions, stopMarkers, map);
            selectedStopMarker = stopMarkers.get(stopNumber);

            map.a(com.google.android.gms.maps.b_2.a(stopLocation, 16.0F));
            followLocation = false;
            selectStop(selectedStopMarker);
        }
    }

    private void showStatusMessage(String errorMessage) {
        lastUpdatedText.setText(errorMessage);
        scheduleAdapter.clear();
        progressBar.setVisibility(View.INVISIBLE);
        titleText.setVisibility(View.VISIBLE);

        for (h_2 marker : routeMarkers) {
            marker.e();
        }

        routeMarkers.clear();

        for (k line : routeLines) {
            line.a();
        }

        routeLines.clear();
    }

    void showRouteStops(String routeNumber) {
        try {
            if (map != null) {
                clearMap();
                List<Stop> routeStops = LiveUtilities.getStopsForRoute(routeNumber);
                LatLngBounds.a_2 latLngBuilder = new LatLngBounds.a_2();

                for (int i = 0; i < routeStops.size(); i++) {
                    LatLng stopLocation;
                    com.google.android.gms.maps.model.a_2 markerIcon;
                    if (rememberedFavorites.contains(routeStops.get(i).getNumber())) {
                        markerIcon = com.google.android.gms.maps.model.b_2.a(R.drawable.busstop_fav);
                    } else {
                        markerIcon = com.google.android.gms.maps.model.b_2.a(R.drawable.busstop);
                    }

                    i markerOptions = new i();
                    markerOptions.b(routeStops.get(i).getNumber());
                    markerOptions.a(markerIcon);
                    markerOptions.a(new LatLng(routeStops.get(i).getLocation().getLatitude(), routeStops.get(i).getLocation().getLongitude()));
                    markerOptions.c(routeStops.get(i).getName());
                    stopMarkerOptions.put(routeStops.get(i).getNumber(), markerOptions);

                    stopLocation = new LatLng(routeStops.get(i).getLocation().getLatitude(), routeStops.get(i).getLocation().getLongitude());
                    latLngBuilder.a(stopLocation);
                }

                LiveUtilities.addStopMarkers(stopMarkerOptions, stopMarkers, map);
                map.a(com.google.android.gms.maps.b_2.a(latLngBuilder.a(), 16));
            }
        } catch (Exception e) {
            Log.e(getTag(), "addRouteStopMarkers", e);
        }

    }

    private void drawRoutes(List<String> routeNames) {
        try {
            for (k line : routeLines) {
                line.a();
            }

            routeLines.clear();
            Map<String, List<Coordinate>> forwardLayouts = LiveUtilities.getRoutePolylines(routeNames, getActivity());

            l lineOptions;
            k polyLine;
            for (String key : forwardLayouts.keySet()) {
                RouteGroup routeGroup = new RouteGroup();
                Route route = new Route();

                for (Coordinate coordinate : forwardLayouts.get(key)) {
                    route.getPoints().add(new LatLng(coordinate.getLongitude(), coordinate.getLatitude()));
                }

                routeGroup.getRoutes().add(route);
                String colour = LiveUtilities.getRouteColor(key.split("-")[0].trim());

                for (Route path : routeGroup.getRoutes()) {
                    lineOptions = new l();
                    lineOptions.a(path.getPoints());
                    polyLine = map.a(lineOptions);
                    polyLine.a(Color.parseColor(colour));
                    polyLine.b(new m());
                    polyLine.a(new m());
                    polyLine.b(2);
                    polyLine.a(15.0F);
                    routeLines.add(polyLine);
                }
            }
        } catch (Exception e) {
            Log.e(getTag(), "drawRouteLayout", e);
        }

    }

    private void loadBusPositions(String stopNumber, final Set<String> routesFound) {
        try {
            s.b_2 builder = new s.b_2();
            builder.a("https://api.translink.ca/rttiapi/v1/");
            builder.a(h.x.a.a_2.a());
            TransLinkApi api = builder.a().a(TransLinkApi.class);
            api.getBusPositions(stopNumber).a(new h.d_2<List<BusPosition>>() {

                public void a(h.b_2<List<BusPosition>> call, r<List<BusPosition>> response) {
                    try {
                        List<BusPosition> positions = response.a();
                        if (positions != null) {
                            for (h_2 marker : routeMarkers) {
                                marker.e();
                            }
                            routeMarkers.clear();

                            com.google.maps.android.ui.b_2 iconGenerator = new com.google.maps.android.ui.b_2(getActivity());
                            for (BusPosition position : positions) {

                                if (routesFound.contains(position.getRouteNo())) {
                                    iconGenerator.b(4);
                                    iconGenerator.c(Color.WHITE);
                                    iconGenerator.a(Color.parseColor(LiveUtilities.getRouteColor(position.getRouteNo())));
                                    iconGenerator.a(10, 5, 10, 5);
                                    com.google.android.gms.maps.model.a_2 routeIcon = com.google.android.gms.maps.model.b_2.a(iconGenerator.a(position.getRouteNo()));
                                    LatLng newLocation = new LatLng(position.getLatitude(), position.getLongitude());

                                    i markerOptions = new i();
                                    markerOptions.b("Direction: " + position.getDirection() + " to " + position.getDestination());
                                    markerOptions.a(routeIcon);
                                    markerOptions.a(newLocation);
                                    markerOptions.a(1.0F);
                                    markerOptions.c(LiveUtilities.getRouteName(position.getRouteNo()));

                                    routeMarkers.add(map.a(markerOptions));
                                }
                            }
                        }
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                        Log.e("getBusPositions", "onResponse", e);
                    }

                }

                public void a(h.b_2<List<BusPosition>> call, Throwable t) {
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
