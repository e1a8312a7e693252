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

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.m;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.transit.live.adapter.FullAddressAdapter;
import app.transit.live.adapter.StreetAddressAdapter;
import app.transit.live.base.BaseFragment;
import app.constant.ServiceArea;
import app.model.FullAddress;
import app.model.Route;
import app.model.RouteGroup;
import app.model.StreetAddress;
import app.transit.LiveUtilities;

public class TripPlannerFragment extends BaseFragment implements GoogleMap.d_2 {

    private PlacesClient placesClient;
    private AutoCompleteTextView fromInput;
    private AutoCompleteTextView toInput;
    private TextView adjustTimeText;
    private RadioButton arriveByButton;
    private boolean waitingForLocation = false;
    private String timeParam = "";
    private String toPlaceId = "";
    private String fromPlaceId = "";
    private List<Marker> routeMarkers;
    private TextWatcher fromTextWatcher, toTextWatcher;
    private InputMethodManager inputMethodManager;
    private AutocompleteSessionToken sessionToken;
    private FloatingActionButton myLocationButton;
    private GoogleMap map;
    private ProgressBar progressBar;

    private Callbacks callbacks;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        callbacks = (Callbacks) context;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstance) {
        getActivity().setTitle("Trip Planner");
        NavigationView navigationView = getActivity().findViewById(R.id.nav_view);
        navigationView.getMenu().getItem(4).setChecked(true);

        SlidingUpPanelLayout bottomLayout = container.findViewById(R.id.sliding_layout);
        bottomLayout.setPanelHeight(0); // set sliding panel height to zero
        initPlaces();

        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        LinearLayout tripPlannerLayout = container.findViewById(R.id.tripPlannerContainer);
        LiveUtilities.slideLayout(true, tripPlannerLayout, getActivity());

        toInput = container.findViewById(R.id.autoCompleteTextViewTo);
        toInput.setText("");
        fromInput = container.findViewById(R.id.autoCompleteTextViewFrom);
        fromInput.setText("");

        adjustTimeText = container.findViewById(R.id.adjustTimeButtonTV);
        adjustTimeText.setText(getResources().getString(R.string.adjust));

        progressBar = container.findViewById(R.id.tripPlannerProgressBar);

        FloatingActionButton saveTripButton = container.findViewById(R.id.fabSaveTrip);
        saveTripButton.d();
        saveTripButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (!fromPlaceId.isEmpty()
                            && !fromInput.getText().toString().isEmpty()
                            && !toPlaceId.isEmpty()
                            && !toInput.getText().toString().isEmpty()) {

                        SharedPreferences settings = getActivity().getSharedPreferences("SavedTrips", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();

                        String[] fromSplit = fromInput.getText().toString().split(",");
                        String[] toSplit = toInput.getText().toString().split(",");

                        if (!settings.contains(fromSplit[0] + " TO " + toSplit[0])) {
                            editor.putString(
                                    fromSplit[0] + " TO " + toSplit[0],
                                    fromInput.getText() + " TO " + toInput.getText()
                                            + "~" + fromPlaceId + "|" + toPlaceId
                            ).apply();
                            LiveUtilities.logSelectContent(FirebaseAnalytics.getInstance(getActivity()), "Trip Saved");
                            d.a.a.e_2.b(getActivity(), fromSplit[0] + " TO " + toSplit[0] + " saved to favourite trips!", 1, true).show();
                        } else {
                            d.a.a.e_2.a(getActivity(), "This trip is already saved to favourite trips!", 1, true).show();
                        }
                    } else {
                        d.a.a.e_2.a(getActivity(), "Missing origin/destination values!", 1, true).show();
                    }

                } catch (Exception ex) {
                    Log.e(getTag(), "fabSaveTrip:: onClick", ex);
                }
            }
        });

        FloatingActionButton loadTripButton = container.findViewById(R.id.fabLoadTrip);
        loadTripButton.d();

        loadTripButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
                    mBuilder.a(R.drawable.ic_folder_open);
                    mBuilder.b("Load Trip");

                    final FullAddressAdapter adapter = new FullAddressAdapter(getContext(), new ArrayList<FullAddress>());

                    SharedPreferences settings = getActivity().getSharedPreferences("SavedTrips", Context.MODE_PRIVATE);

                    if (!settings.getAll().isEmpty()) {
                        FullAddress temp;

                        for (Map.Entry<String, ?> trip : settings.getAll().entrySet()) {
                            temp = new FullAddress();
                            temp.e(trip.getKey());
                            String[] string = ((String) trip.getValue()).split("~");
                            temp.a(string[0].split(" TO ")[0]);
                            temp.c(string[0].split(" TO ")[1]);

                            String[] idArray = string[1].split("\\|");
                            temp.b(idArray[0]);
                            temp.d(idArray[1]);
                            adapter.add(temp);
                        }

                        mBuilder.a("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        mBuilder.a(adapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                fromInput.removeTextChangedListener(fromTextWatcher);
                                toInput.removeTextChangedListener(toTextWatcher);

                                FullAddress address = adapter.getItem(which);
                                if (address != null) {
                                    fromInput.setText(address.a());
                                    toInput.setText(address.c());
                                    fromPlaceId = address.b();
                                    toPlaceId = address.d();

                                    fromInput.addTextChangedListener(fromTextWatcher);
                                    toInput.addTextChangedListener(toTextWatcher);

                                    if (inputMethodManager != null) {
                                        inputMethodManager.hideSoftInputFromWindow(container.getWindowToken(), 0);
                                    }
                                }

                                fetchDirections();
                                LiveUtilities.logSelectContent(FirebaseAnalytics.getInstance(getActivity()), "Trip Loaded");
                            }
                        });

                        AlertDialog mDialog = mBuilder.c();
                        mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                    } else {
                        d.a.a.e_2.a(getActivity(), "You have no saved trips!", 1, true).show();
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
                moveToMyLocation();
                if (Build.VERSION.SDK_INT >= 21) {
                    myLocationButton.getDrawable().setTint(Color.parseColor("#2196F3"));
                }
            }
        });

        FloatingActionButton tripPlanner = container.findViewById(R.id.fabTripPlanner);
        tripPlanner.setImageResource(android.R.drawable.ic_popup_sync);
        tripPlanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchDirections();
            }
        });
        if (Build.VERSION.SDK_INT >= 21) {
            tripPlanner.getDrawable().setTint(Color.parseColor("#2196F3"));
        }

        ImageButton buttonFromClear = container.findViewById(R.id.fromClearButton);
        buttonFromClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fromInput.setText("");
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
                if (!fromInput.isPerformingCompletion()) {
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
                fromPlaceId = address.b();
            }
        });

        fromInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
                toPlaceId = address.b();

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

        sessionToken = AutocompleteSessionToken.newInstance();

        return super.onCreateView(inflater, container, savedInstance);
    }

    @Override
    public void onPause() {
        super.onPause();
        waitingForLocation = false;
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        map = callbacks.getMap();
        if (map != null) {
            map.a(this);

            map.a(new GoogleMap.c_3() {
                @Override
                public void b(int i) {
                    // any reason other than 3 greys out the location button and stops following
                    if (i != 3) {
                        if (Build.VERSION.SDK_INT >= 21) {
                            myLocationButton.getDrawable().setTint(Color.parseColor("#9E9E9E"));
                        }
                        waitingForLocation = false;
                    }
                }
            });

            map.a((GoogleMap.e_2) null);
            map.a((GoogleMap.b_2) null);

            requestCurrentLocation();
        }
    }

    private void requestCurrentLocation() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (sharedPreferences.getBoolean("pref_key_set_current_location", true)) {
            if (b.g.d.a_2.a(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                LocationServices.a(getActivity()).f().a(getActivity(), new c.b.b.a.g.g_2<Location>() {
                    @Override
                    public void onSuccess(final Location loc) {
                        if (loc != null) {
                            progressBar.setVisibility(View.VISIBLE);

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
            fromInput.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fromInput.requestFocus();
                    inputMethodManager.showSoftInput(fromInput, 0);
                }
            }, 10);
        }
    }

    private void fetchDirections() {
        try {
            if (LiveUtilities.isNetworkAvailable(getActivity())) {
                map.a(); // clear map
                progressBar.setVisibility(View.VISIBLE);
                fromInput.dismissDropDown();
                toInput.dismissDropDown();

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

                            if (timeParam != null) {
                                if (arriveByButton.isChecked()) {
                                    result = LiveUtilities.getDirections(getContext(), source, destination, timeParam, null);
                                } else {
                                    result = LiveUtilities.getDirections(getContext(), source, destination, null, timeParam);
                                }
                            } else {
                                result = LiveUtilities.getDirections(getContext(), source, destination, null, null);
                            }

                            if (result != null && result.d() != null && result.d().equalsIgnoreCase("OK")) {
                                final RouteGroup finalResult = result;

                                arriveByButton.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (arriveByButton.isChecked()) {
                                            if (finalResult.a() != null) {
                                                adjustTimeText.setText("Arrive @ ".concat(finalResult.a()));
                                            } else {
                                                adjustTimeText.setText("Arrive @ ?");
                                            }
                                        } else {
                                            if (finalResult.b() != null) {
                                                adjustTimeText.setText("Leave @ ".concat(finalResult.b()));
                                            } else {
                                                adjustTimeText.setText("Leave @ ?");
                                            }
                                        }
                                        progressBar.setVisibility(View.INVISIBLE);

                                        Dot dot = new Dot();
                                        List<PatternItem> styles = Arrays.asList(new com.google.android.gms.maps.model.f_2(10), dot);

                                        routeMarkers = new ArrayList<>();

                                        for (int i = 0; i < finalResult.c().size(); i++) {
                                            Route line = (Route) finalResult.c().get(i);

                                            BitmapDescriptor icon;
                                            Polyline mPolyline = map.addPolyline(new PolylineOptions().a(line.a()));

                                            if (line.f()) {
                                                mPolyline.a("Bus");
                                                mPolyline.a(Color.RED);
                                                mPolyline.a((List<PatternItem>) null);

                                                icon = BitmapDescriptorFactory.fromResource(R.drawable.busstop);
                                            } else {
                                                mPolyline.a("Walking");
                                                mPolyline.a(Color.BLUE);
                                                mPolyline.a(styles);

                                                icon = BitmapDescriptorFactory.fromResource(R.drawable.walking);
                                            }

                                            mPolyline.b(new m());
                                            mPolyline.a(new m());
                                            mPolyline.b(2);
                                            mPolyline.a(20.0F);

                                            if (line.c() != null) {
                                                Marker marker = map.addMarker(new MarkerOptions().b("~" + line.d()).icon(icon).a(line.c()).c(line.b()));
                                                marker.f();
                                                routeMarkers.add(marker);
                                            } else {
                                                Marker marker = map.addMarker(new MarkerOptions().b("~" + line.d()).a(line.e()).icon(icon).c(line.b()));
                                                marker.f();
                                                routeMarkers.add(marker);
                                            }
                                        }

                                        if (routeMarkers.size() > 0) {
                                            centerOnMarker(routeMarkers.get(0));
                                        }
                                    }
                                });
                            } else if (result != null && result.d() != null && result.d().equalsIgnoreCase("ZERO_RESULTS")) {
                                arriveByButton.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.INVISIBLE);
                                        d.a.a.e_2.a(getActivity(), "No directions found for this trip!", 1, true).show();
                                    }
                                });
                            } else {
                                arriveByButton.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.INVISIBLE);
                                        d.a.a.e_2.a(getActivity(), "Error fetching directions!", 1, true).show();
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
                                    d.a.a.e_2.a(getActivity(), "Error fetching directions!", 1, true).show();
                                }
                            });
                        }
                    }
                });

                mThread.start();

            } else {
                d.a.a.e_2.a(getActivity(), "Error fetching directions!", 1, true).show();
            }
        } catch (Exception ex) {
            Log.e(getTag(), "fetchDirections", ex);
            Crashlytics.logException(ex);
        }
    }

    private void moveToMyLocation() {
        try {
            waitingForLocation = true;

            if (b.g.d.a_2.a(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationServices.a(getActivity()).f().a(getActivity(), new c.b.b.a.g.g_2<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            fillCurrentPlace(location);
                            map.a(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 16));
                        }
                    }
                });

                LocationRequest mRequest = LocationRequest.k();
                mRequest.h(LocationRequest.PRIORITY_HIGH_ACCURACY);

                LocationSettingsRequest.Builder mSetting = new LocationSettingsRequest.Builder();
                mSetting.a(mRequest);

                LocationServices.b(getActivity()).a(mSetting.a()).a(getActivity(), new c.b.b.a.g.f_2() {
                    @Override
                    public void onFailure(Exception ex) {
                        // Location settings are not satisfied. But could be fixed by showing the
                        // user a dialog.
                        if (((ApiException) ex).a() == 6) {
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
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                    AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
                    mBuilder.a(getResources().getString(R.string.app_name) + " needs your permission to access your location to display nearby bus stops. This information is anonymous.");
                    mBuilder.a(R.drawable.ic_notification_alert);
                    mBuilder.b("Permission rationale");
                    mBuilder.c("NEXT", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                        }
                    });
                    AlertDialog mDialog = mBuilder.a();
                    mDialog.show();
                } else {

                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                }
            }
        } catch (Exception ex) {
            Log.e(getTag(), "onMyLocationButtonClick", ex);
        }
    }

    private void initPlaces() {
        String apiKey = getResources().getString(R.string.places_key);
        Places.initialize(getContext(), apiKey);

        placesClient = Places.createClient(getContext());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (Build.VERSION.SDK_INT < 23) {
            callbacks = (Callbacks) activity;
        }
    }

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
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.HOUR_OF_DAY, hour);
                        cal.set(Calendar.MINUTE, minute);

                        if (cal.after(Calendar.getInstance())) {
                            timeParam = String.valueOf(cal.getTimeInMillis() / 1000);
                            SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm a", java.util.Locale.CANADA);

                            if (arriveByButton.isChecked()) {
                                adjustTimeText.setText("Arrive @ ".concat(dateFormat.format(cal.getTime())));
                            } else {
                                adjustTimeText.setText("Leave @ ".concat(dateFormat.format(cal.getTime())));
                            }

                            fetchDirections();
                        } else {
                            d.a.a.e_2.a(getActivity(), "Adjusted time must be later than current time!", 1, true).show();
                        }
                    }
                },
                hour, minute, false);

        dpd.show();
    }

    private void centerOnMarker(Marker marker) {
        LatLng location = new LatLng(marker.b().b + 0.001, marker.b().c);
        map.a(CameraUpdateFactory.newLatLngZoom(location, 16));
        marker.f();
    }

    private ArrayAdapter<StreetAddress> createFavoriteAdapter(AutoCompleteTextView inputView) {
        List<StreetAddress> mArray = new ArrayList<>();

        try {

            if (inputView.getText().toString().isEmpty()) {
                SharedPreferences settings = getActivity().getSharedPreferences("rememberFavorites", Context.MODE_PRIVATE);

                for (Map.Entry<String, ?> entry : settings.getAll().entrySet()) {
                    StreetAddress temp = new StreetAddress();
                    temp.c((String) entry.getValue());

                    LatLng coors = LiveUtilities.getGPSCoordinates(entry.getKey());
                    temp.b(coors.b + "," + coors.c);

                    mArray.add(temp);
                }
            }
        } catch (Exception ex) {
            Log.e(getTag(), "addFavoriteStopsToPlaces", ex);
        }
        return new StreetAddressAdapter(getContext(), mArray);
    }


    private void fillCurrentPlace(Location location) {
        progressBar.setVisibility(View.VISIBLE);

        try {
            Geocoder gcd = new Geocoder(getContext(), Locale.getDefault());
            List<Address> addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses.size() > 0) {
                for (Address address : addresses) {
                    fromPlaceId = address.getAddressLine(0);
                    fromInput.setText(address.getAddressLine(0));
                }
            }

            progressBar.setVisibility(View.INVISIBLE);

            toInput.postDelayed(new Runnable() {
                @Override
                public void run() {
                    toInput.requestFocus();
                    inputMethodManager.showSoftInput(toInput, 0);
                }
            }, 100);

        } catch (final Exception ex) {
            Log.e(getTag(), "getCurrentPlace::run", ex);
            Crashlytics.logException(ex);
        }
    }


    public void panToLocation(Location location) {
        if (map != null && waitingForLocation) {
            LatLng currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
            map.a(CameraUpdateFactory.newLatLngZoom(currentLocation, 16));
        }
    }

    private void fetchPlaceSuggestions(final AutoCompleteTextView inputField) {
        try {
            progressBar.setVisibility(View.VISIBLE);

            final ArrayAdapter<StreetAddress> adapter = new StreetAddressAdapter(getActivity(), new ArrayList<StreetAddress>());

            RectangularBounds bounds = RectangularBounds.newInstance(ServiceArea.BOUNDS);

            FindAutocompletePredictionsRequest predictionsRequest = FindAutocompletePredictionsRequest.builder().setLocationBias(bounds)
                    .setCountry("ca")
                    .setSessionToken(sessionToken)
                    .setQuery(inputField.getText().toString())
                    .build();

            final c.b.b.a.g.k<FindAutocompletePredictionsResponse> responseTask = placesClient.findAutocompletePredictions(predictionsRequest);
            responseTask.a(new c.b.b.a.g.g_2<FindAutocompletePredictionsResponse>() {
                        @Override
                        public void onSuccess(FindAutocompletePredictionsResponse response) {

                            for (AutocompletePrediction prediction : response.getAutocompletePredictions()) {
                                StreetAddress temp = new StreetAddress();
                                temp.c(prediction.getPrimaryText(null).toString());
                                temp.a(prediction.getSecondaryText(null).toString());
                                temp.b("place_id:" + prediction.getPlaceId());
                                adapter.add(temp);
                            }

                            progressBar.setVisibility(View.GONE);
                        }
                    })
                    .a(new c.b.b.a.g.f_2() {
                        @Override
                        public void onFailure(Exception ex) {
                            progressBar.setVisibility(View.GONE);
                            if (ex instanceof ApiException) {
                                ApiException apiException = (ApiException) ex;
                                Log.e(getTag(), "Place not found: " + apiException.a());

                                Crashlytics.logException(apiException);
                            }
                        }
                    });

            inputField.setAdapter(adapter);

        } catch (Exception ex) {
            Log.e(getTag(), "getPlaceSuggestions", ex);
            Crashlytics.logException(ex);
        }
    }

    @Override
    public void b(Marker marker) {
        if (routeMarkers != null) {
            for (int i = 0; i < routeMarkers.size(); i++) {
                if (marker.a().equals(routeMarkers.get(i).a())) {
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
