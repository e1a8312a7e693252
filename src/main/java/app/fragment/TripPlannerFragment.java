/*
 * Runs a trip-planning screen that sits over a map owned by the host activity. Two autocomplete
 * fields collect an origin and a destination, an optional time picker fixes a departure or arrival
 * time, and fetchDirections draws the returned route on the map. Each field's text watcher asks
 * the Places client for predictions, and picking one stores a place reference in fromPlaceId or
 * toPlaceId, which fetchDirections prefers over the raw text. The origin can also come from the
 * device location through fillCurrentPlace, and trips can be saved to and reloaded from a private
 * preferences file. Geocoding and directions run on plain threads and post their UI changes back
 * through view posts, while the map reference and its handlers are refreshed in onResume.
 */
package app.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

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
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obremex.vtlive.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import es.dmoral.toasty.Toasty;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.adapter.SavedTripsAdapter;
import app.adapter.PlaceAdapter;
import app.core.BaseFragment;
import app.constant.ServiceArea;
import app.model.FullAddress;
import app.model.Route;
import app.model.RouteGroup;
import app.model.StreetAddress;
import app.transit.LiveUtilities;

/**
 * Listens for info-window clicks so that tapping a route marker's bubble steps the camera to the
 * next marker of the drawn route.
 */
public class TripPlannerFragment extends BaseFragment implements GoogleMap.OnInfoWindowClickListener {

    private PlacesClient placesClient;
    private AutoCompleteTextView fromInput;
    private AutoCompleteTextView toInput;
    private TextView adjustTimeText;
    private RadioButton arriveByButton;
    /**
     * True only after the location button is pressed; panToLocation moves the camera only while it
     * is set, and onPause or any camera move not started by this code clears it.
     */
    private boolean waitingForLocation = false;
    /**
     * Chosen time as Unix seconds in a string, sent as arrival or departure time depending on the
     * radio button; the arrive clear button sets it to null, which sends no time at all.
     */
    private String timeParam = "";
    /**
     * Place reference used instead of the destination text when not empty: a "place_id:" string
     * from a prediction, "lat,lng" from a favourite, or the id saved with a loaded trip.
     */
    private String toPlaceId = "";
    /**
     * Same as toPlaceId for the origin, and may also hold a geocoded address line set by
     * fillCurrentPlace.
     */
    private String fromPlaceId = "";
    /**
     * Markers of the last drawn route in step order; onInfoWindowClick walks this list, and it is
     * replaced on each successful directions result.
     */
    private List<Marker> routeMarkers;
    /**
     * Kept as fields so the load-trip dialog can detach and reattach them around filling the
     * fields in code.
     */
    private TextWatcher fromTextWatcher, toTextWatcher;
    private InputMethodManager inputMethodManager;
    /**
     * One token shared by every prediction request made while this view exists; it is created at
     * the end of onCreateView.
     */
    private AutocompleteSessionToken sessionToken;
    private FloatingActionButton myLocationButton;
    private GoogleMap map;
    private ProgressBar progressBar;

    /**
     * Host activity cast to MapProvider; onResume reads the map from it, so a host that does not
     * implement the interface fails with ClassCastException when attached.
     */
    private MapProvider callbacks;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This overload always sets callbacks; the Activity overload further down only does so
        // below API level 23.
        callbacks = (MapProvider) context;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstance) {
        // Finds every widget in container, the host's layout, rather than in an inflated view, and
        // returns the base class's view at the end.
        getActivity().setTitle("Trip Planner");
        NavigationView navigationView = getActivity().findViewById(R.id.nav_view);
        // Marks the fourth navigation drawer entry (index 3) as the current screen.
        navigationView.getMenu().getItem(3).setChecked(true);

        SlidingUpPanelLayout bottomLayout = container.findViewById(R.id.sliding_layout);
        bottomLayout.setPanelHeight(0); // set sliding panel height to zero
        // Places must be initialised before fetchPlaceSuggestions uses placesClient, so this runs
        // before any watcher is attached.
        initPlaces();

        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        LinearLayout tripPlannerLayout = container.findViewById(R.id.tripPlannerContainer);
        // Fields are emptied on every view creation, so a new visit starts with no origin or
        // destination text.
        LiveUtilities.slideLayout(true, tripPlannerLayout, getActivity());

        toInput = container.findViewById(R.id.autoCompleteTextViewTo);
        toInput.setText("");
        fromInput = container.findViewById(R.id.autoCompleteTextViewFrom);
        fromInput.setText("");

        adjustTimeText = container.findViewById(R.id.adjustTimeButtonTV);
        adjustTimeText.setText(getResources().getString(R.string.adjust));

        progressBar = container.findViewById(R.id.tripPlannerProgressBar);

        FloatingActionButton saveTripButton = container.findViewById(R.id.fabSaveTrip);
        saveTripButton.show();
        saveTripButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Both a place reference and visible text are required for each end; typed
                    // text without a chosen prediction leaves the id empty and is refused.
                    if (!fromPlaceId.isEmpty()
                            && !fromInput.getText().toString().isEmpty()
                            && !toPlaceId.isEmpty()
                            && !toInput.getText().toString().isEmpty()) {

                        SharedPreferences settings = getActivity().getSharedPreferences("SavedTrips", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();

                        // The key uses only the text before the first comma of each field, e.g.
                        // "12 King St, Town" and "Mall, Town" give the key "12 King St TO Mall",
                        // so two trips with equal first parts count as one.
                        String[] fromSplit = fromInput.getText().toString().split(",");
                        String[] toSplit = toInput.getText().toString().split(",");

                        if (!settings.contains(fromSplit[0] + " TO " + toSplit[0])) {
                            // The stored value is "fromText TO toText~fromId|toId", the format the
                            // load button splits apart again.
                            editor.putString(
                                    fromSplit[0] + " TO " + toSplit[0],
                                    fromInput.getText() + " TO " + toInput.getText()
                                            + "~" + fromPlaceId + "|" + toPlaceId
                            ).apply();
                            LiveUtilities.logSelectContent(FirebaseAnalytics.getInstance(getActivity()), "Trip Saved");
                            Toasty.success(getActivity(), fromSplit[0] + " TO " + toSplit[0] + " saved to favourite trips!", Toast.LENGTH_LONG, true).show();
                        } else {
                            Toasty.error(getActivity(), "This trip is already saved to favourite trips!", Toast.LENGTH_LONG, true).show();
                        }
                    } else {
                        Toasty.error(getActivity(), "Missing origin/destination values!", Toast.LENGTH_LONG, true).show();
                    }

                } catch (Exception ex) {
                    Log.e(getTag(), "fabSaveTrip:: onClick", ex);
                }
            }
        });

        FloatingActionButton loadTripButton = container.findViewById(R.id.fabLoadTrip);
        loadTripButton.show();

        loadTripButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
                    mBuilder.setIcon(R.drawable.ic_folder_open);
                    mBuilder.setTitle("Load Trip");

                    // FullAddress fields are reused as slots: postalCode holds the key, unit the
                    // origin text, street the destination text, direction the origin id and number
                    // the destination id.
                    final SavedTripsAdapter adapter = new SavedTripsAdapter(getContext(), new ArrayList<FullAddress>());

                    SharedPreferences settings = getActivity().getSharedPreferences("SavedTrips", Context.MODE_PRIVATE);

                    if (!settings.getAll().isEmpty()) {
                        FullAddress temp;

                        for (Map.Entry<String, ?> trip : settings.getAll().entrySet()) {
                            temp = new FullAddress();
                            temp.setPostalCode(trip.getKey());
                            // Splitting on "~" then on " TO " and "|" reverses the save format; a
                            // value whose place text itself contains "~", " TO " or "|" would be
                            // cut at that point.
                            String[] string = ((String) trip.getValue()).split("~");
                            temp.setUnit(string[0].split(" TO ")[0]);
                            temp.setStreet(string[0].split(" TO ")[1]);

                            String[] idArray = string[1].split("\\|");
                            temp.setDirection(idArray[0]);
                            temp.setNumber(idArray[1]);
                            adapter.add(temp);
                        }

                        mBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        mBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Watchers are removed so that setting the text in code does not
                                // start prediction requests; they are attached again once both
                                // fields and ids are set.
                                fromInput.removeTextChangedListener(fromTextWatcher);
                                toInput.removeTextChangedListener(toTextWatcher);

                                FullAddress address = adapter.getItem(which);
                                if (address != null) {
                                    fromInput.setText(address.getUnit());
                                    toInput.setText(address.getStreet());
                                    fromPlaceId = address.getDirection();
                                    toPlaceId = address.getNumber();

                                    fromInput.addTextChangedListener(fromTextWatcher);
                                    toInput.addTextChangedListener(toTextWatcher);

                                    if (inputMethodManager != null) {
                                        inputMethodManager.hideSoftInputFromWindow(container.getWindowToken(), 0);
                                    }
                                }

                                // Runs even if the chosen item is null, in which case the previous
                                // field values are used.
                                fetchDirections();
                                LiveUtilities.logSelectContent(FirebaseAnalytics.getInstance(getActivity()), "Trip Loaded");
                            }
                        });

                        // Clearing these flags after show lets the dialog window take focus and
                        // interact with the input method.
                        AlertDialog mDialog = mBuilder.show();
                        mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                    } else {
                        Toasty.error(getActivity(), "You have no saved trips!", Toast.LENGTH_LONG, true).show();
                    }

                } catch (Exception ex) {
                    Log.e(getTag(), "fabLoadTrip:: onClick", ex);
                }
            }
        });

        // my location button
        myLocationButton = container.findViewById(R.id.fabMyLocation);
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts following the location and tints the icon; the camera-move listener in
                // onResume tints it with a second colour when following stops.
                moveToMyLocation();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    myLocationButton.getDrawable().setTint(Color.parseColor("#2196F3"));
                }
            }
        });

        FloatingActionButton tripPlanner = container.findViewById(R.id.fabTripPlanner);
        tripPlanner.setImageResource(android.R.drawable.ic_popup_sync);
        tripPlanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-runs the search with the current fields and time, redrawing the route.
                fetchDirections();
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tripPlanner.getDrawable().setTint(Color.parseColor("#2196F3"));
        }

        ImageButton buttonFromClear = container.findViewById(R.id.fromClearButton);
        buttonFromClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fromInput.setText("");
                // Clearing the id as well as the text makes fetchDirections fall back to whatever
                // is typed next.
                fromPlaceId = "";
            }
        });

        ImageButton buttonToClear = container.findViewById(R.id.toClearButton);
        buttonToClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toInput.setText("");
                toPlaceId = "";
            }
        });

        ImageButton buttonArriveClear = container.findViewById(R.id.arriveClearButton);
        buttonArriveClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustTimeText.setText(getResources().getString(R.string.adjust));
                // Null rather than empty, so fetchDirections passes no time to getDirections.
                timeParam = null;
            }
        });

        fromTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // isPerformingCompletion is true while the field is filled from a chosen dropdown
                // item, so picking a suggestion does not trigger a new search for it.
                if (!fromInput.isPerformingCompletion()) {
                    // Queries start from the third character, e.g. "Ma" sends nothing and "Mai"
                    // sends a request.
                    if (fromInput.getText().length() > 2) {
                        fetchPlaceSuggestions(fromInput);
                    }
                }
            }
        };

        fromInput.addTextChangedListener(fromTextWatcher);

        fromInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                StreetAddress address = (StreetAddress) parent.getItemAtPosition(position);
                // Unit carries the place reference: "place_id:…" for predictions or "lat,lng" for
                // favourites.
                fromPlaceId = address.getUnit();
            }
        });

        fromInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the field swaps in the favourites adapter, which is empty unless the
                // field is empty.
                ArrayAdapter<StreetAddress> favoriteAdapter = createFavoriteAdapter(fromInput);
                fromInput.setAdapter(favoriteAdapter);
            }
        });

        fromInput.setVerticalScrollBarEnabled(true);

        toTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!toInput.isPerformingCompletion()) {
                    if (toInput.getText().length() > 2) {
                        fetchPlaceSuggestions(toInput);
                    }
                }
            }
        };

        toInput.addTextChangedListener(toTextWatcher);

        toInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                StreetAddress address = (StreetAddress) parent.getItemAtPosition(position);
                toPlaceId = address.getUnit();

                // Choosing a destination searches at once; choosing an origin only stores its id.
                fetchDirections();

                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(container.getWindowToken(), 0);
                }
            }
        });

        toInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayAdapter<StreetAddress> favoriteAdapter = createFavoriteAdapter(toInput);
                toInput.setAdapter(favoriteAdapter);
            }
        });

        toInput.setVerticalScrollBarEnabled(true);

        adjustTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker();
            }
        });

        arriveByButton = container.findViewById(R.id.arriveByRB);

        // Created last; fetchPlaceSuggestions cannot run before this because the watchers only
        // fire on text changes after the view is shown.
        sessionToken = AutocompleteSessionToken.newInstance();

        return super.onCreateView(inflater, container, savedInstance);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops panToLocation from moving the camera while the screen is not in the foreground.
        waitingForLocation = false;
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The map is read again on each resume, so fetchDirections and the camera calls depend on
        // onResume having run with a non-null map.
        map = callbacks.getMap();
        if (map != null) {
            map.setOnInfoWindowClickListener(this);

            map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                @Override
                public void onCameraMoveStarted(int i) {
                    // any reason other than 3 greys out the location button and stops following
                    if (i != 3) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            myLocationButton.getDrawable().setTint(Color.parseColor("#9E9E9E"));
                        }
                        waitingForLocation = false;
                    }
                }
            });

            // Clears any marker-click and camera-idle handlers left on the map obtained from the
            // host, so they do not run while this screen is shown.
            map.setOnMarkerClickListener(null);
            map.setOnCameraIdleListener(null);

            requestCurrentLocation();
        }
    }

    /**
     * Either fills the origin from the last known location or, when the preference is off, focuses
     * the origin field with the keyboard open.
     */
    private void requestCurrentLocation() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The preference defaults to true, so with no stored value the location path is taken;
        // without the permission nothing further happens.
        if (sharedPreferences.getBoolean("pref_key_set_current_location", true)) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                LocationServices.getFusedLocationProviderClient(getActivity()).getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(final Location loc) {
                        if (loc != null) {
                            progressBar.setVisibility(View.VISIBLE);

                            // Geocoding is delayed by 500 ms after the progress bar is shown; a
                            // null last location leaves the origin empty.
                            fromInput.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    fillCurrentPlace(loc);
                                }
                            }, 500);
                        }
                    }
                });
            }
        } else {
            // The 10 ms post lets the focus and keyboard request run after the current layout
            // pass.
            fromInput.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fromInput.requestFocus();
                    inputMethodManager.showSoftInput(fromInput, 0);
                }
            }, 10);
        }
    }

    /**
     * Resolves each end to its place reference when one is set, or else its typed text, asks
     * LiveUtilities for directions on a worker thread, and draws the result on the map.
     */
    private void fetchDirections() {
        try {
            if (LiveUtilities.isNetworkAvailable(getActivity())) {
                // Removes every polyline and marker from the shared map, including the previous
                // route.
                map.clear(); // clear map
                progressBar.setVisibility(View.VISIBLE);
                fromInput.dismissDropDown();
                toInput.dismissDropDown();

                // getDirections is called off the main thread; every UI change that follows is
                // posted back through arriveByButton.
                Thread mThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String source, destination;
                            RouteGroup result = null;

                            if (toPlaceId.isEmpty()) {
                                destination = toInput.getText().toString();
                            } else {
                                destination = toPlaceId;
                            }

                            if (fromPlaceId.isEmpty()) {
                                source = fromInput.getText().toString();
                            } else {
                                source = fromPlaceId;
                            }

                            // The radio button decides which argument slot gets the time: the
                            // fourth for arrival, the fifth for departure, e.g. "1700000000" with
                            // arrive-by checked is passed as the fourth argument.
                            if (timeParam != null) {
                                if (arriveByButton.isChecked()) {
                                    result = LiveUtilities.getDirections(getContext(), source, destination, timeParam, null);
                                } else {
                                    result = LiveUtilities.getDirections(getContext(), source, destination, null, timeParam);
                                }
                            } else {
                                result = LiveUtilities.getDirections(getContext(), source, destination, null, null);
                            }

                            // A description of "OK" draws the route, "ZERO_RESULTS" reports no
                            // route, and anything else, including a null result, shows the generic
                            // error.
                            if (result != null && result.getDescription() != null && result.getDescription().equalsIgnoreCase("OK")) {
                                final RouteGroup finalResult = result;

                                arriveByButton.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (arriveByButton.isChecked()) {
                                            if (finalResult.getNumber() != null) {
                                                // The result's number holds the arrival time text
                                                // and its name the departure time text; "?" is shown
                                                // when the relevant one is missing.
                                                adjustTimeText.setText("Arrive @ ".concat(finalResult.getNumber()));
                                            } else {
                                                adjustTimeText.setText("Arrive @ ?");
                                            }
                                        } else {
                                            if (finalResult.getName() != null) {
                                                adjustTimeText.setText("Leave @ ".concat(finalResult.getName()));
                                            } else {
                                                adjustTimeText.setText("Leave @ ?");
                                            }
                                        }
                                        progressBar.setVisibility(View.INVISIBLE);

                                        Dot dot = new Dot();
                                        // Walking steps use this gap-then-dot pattern; transit
                                        // steps clear the pattern to get a solid line.
                                        List<PatternItem> styles = Arrays.asList(new Gap(10), dot);

                                        // A fresh list per result, so info-window cycling only
                                        // covers the route now drawn.
                                        routeMarkers = new ArrayList<>();

                                        for (int i = 0; i < finalResult.getRoutes().size(); i++) {
                                            Route line = finalResult.getRoutes().get(i);

                                            BitmapDescriptor icon;
                                            Polyline mPolyline = map.addPolyline(new PolylineOptions().addAll(line.getPolyline()));

                                            if (line.isTransit()) {
                                                mPolyline.setTag("Bus");
                                                mPolyline.setColor(Color.RED);
                                                mPolyline.setPattern(null);

                                                icon = BitmapDescriptorFactory.fromResource(R.drawable.busstop);
                                            } else {
                                                mPolyline.setTag("Walking");
                                                mPolyline.setColor(Color.BLUE);
                                                mPolyline.setPattern(styles);

                                                icon = BitmapDescriptorFactory.fromResource(R.drawable.walking);
                                            }

                                            mPolyline.setStartCap(new RoundCap());
                                            mPolyline.setEndCap(new RoundCap());
                                            mPolyline.setJointType(JointType.ROUND);
                                            mPolyline.setWidth(20.0F);

                                            // Each step gets one marker, at its start when known
                                            // and otherwise at its end, titled with "~" before the
                                            // step summary.
                                            if (line.getStartLocation() != null) {
                                                Marker marker = map.addMarker(new MarkerOptions().title("~" + line.getSummary()).icon(icon).position(line.getStartLocation()).snippet(line.getInstructions()));
                                                marker.showInfoWindow();
                                                routeMarkers.add(marker);
                                            } else {
                                                Marker marker = map.addMarker(new MarkerOptions().title("~" + line.getSummary()).position(line.getEndLocation()).icon(icon).snippet(line.getInstructions()));
                                                marker.showInfoWindow();
                                                routeMarkers.add(marker);
                                            }
                                        }

                                        if (routeMarkers.size() > 0) {
                                            // The camera opens on the first step's marker; an
                                            // empty route list leaves the camera where it was.
                                            centerOnMarker(routeMarkers.get(0));
                                        }
                                    }
                                });
                            } else if (result != null && result.getDescription() != null && result.getDescription().equalsIgnoreCase("ZERO_RESULTS")) {
                                arriveByButton.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.INVISIBLE);
                                        Toasty.error(getActivity(), "No directions found for this trip!", Toast.LENGTH_LONG, true).show();
                                    }
                                });
                            } else {
                                arriveByButton.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.INVISIBLE);
                                        Toasty.error(getActivity(), "Error fetching directions!", Toast.LENGTH_LONG, true).show();
                                    }
                                });
                            }
                        } catch (Exception ex) {
                            Log.e(getTag(), "fetchDirections", ex);
                            Crashlytics.logException(ex);

                            arriveByButton.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.INVISIBLE);
                                    Toasty.error(getActivity(), "Error fetching directions!", Toast.LENGTH_LONG, true).show();
                                }
                            });
                        }
                    }
                });

                mThread.start();

            } else {
                // With no network no thread starts and the map is left unchanged.
                Toasty.error(getActivity(), "Error fetching directions!", Toast.LENGTH_LONG, true).show();
            }
        } catch (Exception ex) {
            Log.e(getTag(), "fetchDirections", ex);
            Crashlytics.logException(ex);
        }
    }

    /**
     * Sets the follow flag, fills the origin and zooms to the last known location, and checks that
     * high-accuracy location settings are on, or asks for the permission when it is missing.
     */
    private void moveToMyLocation() {
        try {
            waitingForLocation = true;

            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationServices.getFusedLocationProviderClient(getActivity()).getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            fillCurrentPlace(location);
                            // Zoom 16 is the same level used by panToLocation and centerOnMarker.
                            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 16));
                        }
                    }
                });

                LocationRequest mRequest = LocationRequest.create();
                mRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                LocationSettingsRequest.Builder mSetting = new LocationSettingsRequest.Builder();
                mSetting.addLocationRequest(mRequest);

                LocationServices.getSettingsClient(getActivity()).checkLocationSettings(mSetting.build()).addOnFailureListener(getActivity(), new OnFailureListener() {
                    @Override
                    public void onFailure(Exception ex) {
                        // Location settings are not satisfied. But could be fixed by showing the
                        // user a dialog.
                        if (((ApiException) ex).getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
                            try {
                                ResolvableApiException resolvable = (ResolvableApiException) ex;
                                resolvable.startResolutionForResult(
                                        getActivity(), 0);
                            } catch (IntentSender.SendIntentException sendEx) {
                                // Ignore the error.
                            }
                        }
                    }
                });
            } else {
                // When the platform says a rationale is due, the explanation dialog is shown first
                // and the permission request, code 1, is made from its button.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                    AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
                    mBuilder.setMessage(getResources().getString(R.string.app_name) + " needs your permission to access your location to display nearby bus stops. This information is anonymous.");
                    mBuilder.setIcon(R.drawable.ic_notification_alert);
                    mBuilder.setTitle("Permission rationale");
                    mBuilder.setPositiveButton("NEXT", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                        }
                    });
                    AlertDialog mDialog = mBuilder.create();
                    mDialog.show();
                } else {

                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                }
            }
        } catch (Exception ex) {
            Log.e(getTag(), "onMyLocationButtonClick", ex);
        }
    }

    /**
     * Reads the key from resources and creates the client that fetchPlaceSuggestions uses.
     */
    private void initPlaces() {
        String apiKey = getResources().getString(R.string.places_key);
        Places.initialize(getContext(), apiKey);

        placesClient = Places.createClient(getContext());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // On API 23 and later the Context overload has already set callbacks, so this overload
        // only fills it on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callbacks = (MapProvider) activity;
        }
    }

    /**
     * Flashes the label colour for 500 ms, then opens a 12-hour time picker preset to the current
     * time.
     */
    private void showTimePicker() {
        adjustTimeText.setTextColor(getResources().getColor(R.color.colorAddition));

        adjustTimeText.postDelayed(new Runnable() {
            @Override
            public void run() {
                adjustTimeText.setTextColor(getResources().getColor(R.color.colorAccent));
            }
        }, 500);

        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        TimePickerDialog dpd = new TimePickerDialog(
                getActivity(),
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        // The chosen hour and minute are applied to today's date, so a time
                        // already past today, e.g. 08:00 picked at 14:00, is rejected rather than
                        // moved to tomorrow.
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.HOUR_OF_DAY, hour);
                        cal.set(Calendar.MINUTE, minute);

                        if (cal.after(Calendar.getInstance())) {
                            // Stored in seconds, e.g. a time 3 hours ahead is the current
                            // millisecond time plus 10,800,000, divided by 1000.
                            timeParam = String.valueOf(cal.getTimeInMillis() / 1000);
                            SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm a", java.util.Locale.CANADA);

                            if (arriveByButton.isChecked()) {
                                adjustTimeText.setText("Arrive @ ".concat(dateFormat.format(cal.getTime())));
                            } else {
                                adjustTimeText.setText("Leave @ ".concat(dateFormat.format(cal.getTime())));
                            }

                            // A valid time triggers a new search at once with the updated label.
                            fetchDirections();
                        } else {
                            Toasty.error(getActivity(), "Adjusted time must be later than current time!", Toast.LENGTH_LONG, true).show();
                        }
                    }
                },
                hour, minute, false);

        dpd.show();
    }

    private void centerOnMarker(Marker marker) {
        // The camera target is 0.001 degrees of latitude north of the marker, so the marker sits a
        // little below the screen centre, under its info window opened on the next line.
        LatLng location = new LatLng(marker.getPosition().latitude + 0.001, marker.getPosition().longitude);
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 16));
        marker.showInfoWindow();
    }

    /**
     * Builds the dropdown of remembered favourites for an empty field; for a field with text the
     * adapter is empty.
     */
    private ArrayAdapter<StreetAddress> createFavoriteAdapter(AutoCompleteTextView inputView) {
        List<StreetAddress> mArray = new ArrayList<>();

        try {

            if (inputView.getText().toString().isEmpty()) {
                SharedPreferences settings = getActivity().getSharedPreferences("rememberFavorites", Context.MODE_PRIVATE);

                for (Map.Entry<String, ?> entry : settings.getAll().entrySet()) {
                    StreetAddress temp = new StreetAddress();
                    // Each favourite's stored value is the display text, and its key is turned
                    // into coordinates that become the "lat,lng" reference read back by the item
                    // click listeners.
                    temp.setNumber((String) entry.getValue());

                    LatLng coors = LiveUtilities.getGPSCoordinates(entry.getKey());
                    temp.setUnit(coors.latitude + "," + coors.longitude);

                    mArray.add(temp);
                }
            }
        } catch (Exception ex) {
            // Any failure, such as a key that cannot be converted, stops the loop and returns the
            // items gathered so far.
            Log.e(getTag(), "addFavoriteStopsToPlaces", ex);
        }
        return new PlaceAdapter(getContext(), mArray);
    }


    /**
     * Reverse-geocodes a location on a worker thread and, back on the main thread, writes the
     * address line into the origin field and its id, then moves focus to the destination.
     */
    private void fillCurrentPlace(Location location) {
        progressBar.setVisibility(View.VISIBLE);

        new Thread(new Runnable() { @Override public void run() {
        try {
            Geocoder gcd = new Geocoder(getContext(), Locale.getDefault());
            // Geocoder blocks on its lookup, which is why this runs off the main thread; at most
            // one address is asked for.
            List<Address> addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            fromInput.post(new Runnable() { @Override public void run() {
            if (addresses != null && addresses.size() > 0) {
                for (Address address : addresses) {
                    // The address text itself becomes the origin reference, so fetchDirections
                    // sends the same text that is shown.
                    fromPlaceId = address.getAddressLine(0);
                    fromInput.setText(address.getAddressLine(0));
                }
            }

            progressBar.setVisibility(View.INVISIBLE);

            // Keyboard focus moves to the destination 100 ms later, leaving the next field to fill
            // ready for typing.
            toInput.postDelayed(new Runnable() {
                @Override
                public void run() {
                    toInput.requestFocus();
                    inputMethodManager.showSoftInput(toInput, 0);
                }
            }, 100);
            } });

        } catch (final Exception ex) {
            Log.e(getTag(), "getCurrentPlace::run", ex);
            Crashlytics.logException(ex);
            // The progress bar is hidden through a post because this catch block runs on the
            // worker thread.
            progressBar.post(new Runnable() { @Override public void run() { progressBar.setVisibility(View.INVISIBLE); } });
        }
        } }).start();
    }


    /**
     * Called from outside this class with location updates; it only moves the camera while
     * following is on and the map has been obtained.
     */
    public void panToLocation(Location location) {
        if (map != null && waitingForLocation) {
            LatLng currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 16));
        }
    }

    /**
     * Attaches an empty adapter at once and fills it as predictions arrive; each entry keeps the
     * main text, the secondary text and a "place_id:"-prefixed reference.
     */
    private void fetchPlaceSuggestions(final AutoCompleteTextView inputField) {
        try {
            progressBar.setVisibility(View.VISIBLE);

            final ArrayAdapter<StreetAddress> adapter = new PlaceAdapter(getActivity(), new ArrayList<StreetAddress>());

            // Results are biased towards the service area bounds and limited to Canada.
            RectangularBounds bounds = RectangularBounds.newInstance(ServiceArea.BOUNDS);

            FindAutocompletePredictionsRequest predictionsRequest = FindAutocompletePredictionsRequest.builder().setLocationBias(bounds)
                    .setCountry("ca")
                    .setSessionToken(sessionToken)
                    .setQuery(inputField.getText().toString())
                    .build();

            final Task<FindAutocompletePredictionsResponse> responseTask = placesClient.findAutocompletePredictions(predictionsRequest);
            responseTask.addOnSuccessListener(new OnSuccessListener<FindAutocompletePredictionsResponse>() {
                        @Override
                        public void onSuccess(FindAutocompletePredictionsResponse response) {

                            for (AutocompletePrediction prediction : response.getAutocompletePredictions()) {
                                StreetAddress temp = new StreetAddress();
                                temp.setNumber(prediction.getPrimaryText(null).toString());
                                temp.setStreet(prediction.getSecondaryText(null).toString());
                                // The prefix keeps prediction references apart from the "lat,lng"
                                // and plain-text values other paths store in the same fields.
                                temp.setUnit("place_id:" + prediction.getPlaceId());
                                adapter.add(temp);
                            }

                            // Both success and failure hide the progress bar with GONE, while
                            // other paths use INVISIBLE.
                            progressBar.setVisibility(View.GONE);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception ex) {
                            progressBar.setVisibility(View.GONE);
                            if (ex instanceof ApiException) {
                                ApiException apiException = (ApiException) ex;
                                Log.e(getTag(), "Place not found: " + apiException.getStatusCode());

                                Crashlytics.logException(apiException);
                            }
                        }
                    });

            // Set before the task finishes; ArrayAdapter.add notifies the attached field as
            // entries arrive.
            inputField.setAdapter(adapter);

        } catch (Exception ex) {
            Log.e(getTag(), "getPlaceSuggestions", ex);
            Crashlytics.logException(ex);
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Tapping a marker's info window moves to the next step's marker, and the last one wraps
        // to the first, e.g. with 3 markers the third leads back to index 0.
        if (routeMarkers != null) {
            for (int i = 0; i < routeMarkers.size(); i++) {
                // Markers are matched by their map id, since the clicked object is compared with
                // the list entries by id, not by reference.
                if (marker.getId().equals(routeMarkers.get(i).getId())) {
                    if (i + 1 < routeMarkers.size()) {
                        centerOnMarker(routeMarkers.get(i + 1));
                    } else {
                        centerOnMarker(routeMarkers.get(0));
                    }
                }
            }
        }
    }

}
