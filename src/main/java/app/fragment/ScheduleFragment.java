/*
 * Shows the upcoming departures for one stop, taken from the "stopNumber" and "stopName"
 * arguments. onAttach keeps the host activity as a listener, and onCreateView finds the views.
 * onViewCreated builds the adapter, the favourites preferences and the listeners, so onResume can
 * then use them. Each resume, pull-to-refresh or swipe at the top calls refreshSchedules, which
 * checks the network before loadSchedules sends an asynchronous Retrofit request. The response
 * callback turns each RouteSchedule into a Schedule row, lists favourite routes first and stamps
 * the update time. The star button toggles the stop as a favourite and tells the host activity.
 */
package app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.navigation.NavigationView;
import com.obremex.vtlive.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import app.adapter.ScheduleAdapter;
import app.model.Schedule;
import app.model.schedule.Departure;
import app.model.schedule.RouteSchedule;
import app.transit.LiveUtilities;
import app.core.BaseFragment;
import app.core.TransLinkApi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ScheduleFragment extends BaseFragment {

    private TextView lastUpdatedText;
    private TextView stopNameText;
    private ScheduleAdapter scheduleAdapter;
    private ListView scheduleListView;
    private SwipeRefreshLayout refreshLayout;
    private ProgressBar progressBar;
    /**
     * Opened in onViewCreated and first read in onResume, which the framework calls after the view
     * exists.
     */
    private SharedPreferences favoritesPrefs;
    private ImageButton favouriteButton;
    /**
     * The host activity, notified whenever the favourite state changes.
     */
    private BaseFragmentListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast throws ClassCastException if the host activity does not implement
        // BaseFragmentListener.
        listener = (BaseFragmentListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.schedule_display_fragment, container, false);

        getActivity().setTitle("Schedules");
        NavigationView navigation = getActivity().findViewById(R.id.nav_view);
        // Marks the menu item at index 2 as the current screen.
        navigation.getMenu().getItem(2).setChecked(true);

        stopNameText = (TextView)v.findViewById(R.id.textViewStopName);
        lastUpdatedText = (TextView)v.findViewById(R.id.textViewLastUpdated);
        progressBar = (ProgressBar)v.findViewById(R.id.progressBar);
        favouriteButton = (ImageButton)v.findViewById(R.id.favouriteButton);
        refreshLayout = (SwipeRefreshLayout)v.findViewById(R.id.swipeRefresh);
        scheduleListView = (ListView)v.findViewById(R.id.listView);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Update the favourite button state before loading schedules
        LiveUtilities.updateFavoriteStar(getArguments().getString("stopNumber"), favoritesPrefs, favouriteButton);

        // Runs on every resume, so coming back from another screen reloads the departures.
        refreshSchedules();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Builds the header as number, " @ ", then name; for example "123" and "Main St" give "123
        // @ Main St".
        stopNameText.setText(getArguments().getString("stopNumber") + " @ " + getArguments().getString("stopName"));

        // Pull to refresh list
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshSchedules();

                // The request is asynchronous, so the swipe spinner stops at once and progressBar
                // shows the loading state instead.
                refreshLayout.setRefreshing(false);
            }
        });

        scheduleAdapter = new ScheduleAdapter(getActivity(),
                R.layout.display_schedule_row, new ArrayList<Schedule>());

        // The "rememberFavorites" file that updateFavoriteStar reads to draw the star.
        favoritesPrefs = getActivity().getSharedPreferences("rememberFavorites", Context.MODE_PRIVATE);

        scheduleListView.setAdapter(scheduleAdapter);
        scheduleListView.setDivider(new ColorDrawable(Color.TRANSPARENT));
        scheduleListView.setDividerHeight(10); // Set blank spacing

        // If the listView is at top when scrolling, set refresher enabled to reload data
        scheduleListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Refresh is enabled only when the list is scrolled fully to the top, or when it
                // is empty.
                boolean enable = false;

                // If scrolled at top, enable swipe refresh
                if (scheduleListView != null && scheduleListView.getChildCount() > 0) {
                    // Check if the first item is already reached the top
                    boolean firstItemVisible = scheduleListView.getFirstVisiblePosition() == 0;
                    // Check if the top of a view is visible
                    boolean topOfFirstItemVisible = scheduleListView.getChildAt(0).getTop() == 0;

                    // Both checks are needed: if the first item is visible but its top sits at
                    // -12, a downward swipe should scroll the list, not reload it.
                    enable = firstItemVisible && topOfFirstItemVisible;
                }

                // If the list is empty, allow reloading
                if (scheduleListView != null && scheduleListView.getChildCount() == 0) {
                    // An empty list has no child to measure, so refresh is always allowed.
                    enable = true;
                }

                refreshLayout.setEnabled(enable);
            }
        });

        favouriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggle favourite on current schedule route
                LiveUtilities.toggleFavoriteStop(getActivity(), getArguments().getString("stopNumber"),
                        getArguments().getString("stopName"));

                // Redraws the star from the stored state after the toggle.
                LiveUtilities.updateFavoriteStar(getArguments().getString("stopNumber"), favoritesPrefs, favouriteButton);

                // Notify parent UI to refresh favourites
                listener.onFavouritesChanged();
            }
        });
    }

    // Load all schedule for the given route selected
    private void loadSchedules(String stopNumber) {
        try {
            // The stop name is hidden while loading; each path out of this method (finally,
            // onFailure or the outer catch) shows it again.
            progressBar.setVisibility(View.VISIBLE);
            stopNameText.setVisibility(View.INVISIBLE);

            // Create a retrofit adapter to construct build the connection
            Retrofit.Builder builder = new Retrofit.Builder();
            // Each stop gets its own base URL: BASE_URL + "stops/" + number + "/". Stop "123"
            // gives BASE_URL + "stops/123/". Retrofit requires the trailing slash so the relative
            // getSchedules path resolves under the stop.
            builder.baseUrl(TransLinkApi.BASE_URL.concat("stops/").concat(stopNumber).concat("/"));
            builder.addConverterFactory(GsonConverterFactory.create());
            // A new Retrofit instance is built on every load.
            Retrofit adapter = builder.build();

            // Retrieve TransLink API using retro-fit
            TransLinkApi api = adapter.create(TransLinkApi.class);
            // enqueue runs the call off the main thread, and Retrofit on Android delivers the
            // callbacks on the main thread, so they can touch the views.
            api.getSchedules().enqueue(new Callback<List<RouteSchedule>>() {

                @Override
                public void onResponse(Call<List<RouteSchedule>> call, Response<List<RouteSchedule>> response) {
                    try {
                        // Clear existing list before loading
                        scheduleAdapter.clear();

                        // Process all the schedule results from station call
                        List<Schedule> schedules = new ArrayList<>();
                        // Retrofit gives a null body for non-2xx responses; the list is then left
                        // cleared and lastUpdatedText is not changed.
                        List<RouteSchedule> stations = response.body();
                        if (stations != null) {
                            for (RouteSchedule station : stations) {
                                // One row per route served at this stop.
                                Schedule schedule = new Schedule();
                                schedule.setRouteNo(station.getRouteNo());

                                // Add bus schedule leave times
                                for (Departure times : station.getSchedules()) {
                                    // Only keep the countdown of the first departure
                                    if (schedule.getCountdown() == null) {
                                        // Set only while the countdown is still null, so the first
                                        // departure in the list sets it.
                                        schedule.setCountdown((long)times.getExpectedCountdown());
                                    }

                                    // Destination and file name are overwritten on every pass, so
                                    // the last departure's values remain. On route "10" with
                                    // patterns "A" then "B", the file name ends as "10-B.txt".
                                    schedule.setDestination(times.getDestination());
                                    // Every departure's expected leave time is appended in
                                    // response order.
                                    schedule.getLeaveTimes().add(times.getExpectedLeaveTime());
                                    schedule.setFileName(station.getRouteNo().concat("-")
                                            .concat(times.getPattern()).concat(".txt"));
                                }

                                schedules.add(schedule);
                            }

                            // Display all the schedules by bus route
                            if (schedules.isEmpty()) {
                                // An empty but successful response shows this message instead of a
                                // timestamp.
                                lastUpdatedText.setText("No further buses scheduled!");
                            } else {
                                // Add favorites first
                                for (Schedule schedule : schedules) {
                                    // Verify if favourite route
                                    if (LiveUtilities.isRouteFavorite(schedule.getRouteNo() + schedule.getDestination(),
                                            getActivity())) {
                                        // Two passes put favourite routes first, keeping server
                                        // order within each group. The favourite key is route
                                        // number plus destination, so "10" and "Downtown" give
                                        // "10Downtown".
                                        scheduleAdapter.add(schedule);
                                    }
                                }

                                // Add rest of the values to adapter
                                for (Schedule schedule : schedules) {
                                    if (!LiveUtilities.isRouteFavorite(schedule.getRouteNo() + schedule.getDestination(),
                                            getActivity())) {
                                        scheduleAdapter.add(schedule);
                                    }
                                }

                                // Update last updated time when predictions refresh
                                SimpleDateFormat formatter = new SimpleDateFormat("h:mm:ss a", Locale.US);
                                // For example "Prediction last updated @ 3:05:09 PM"; the US
                                // locale keeps the AM/PM marker fixed.
                                lastUpdatedText.setText("Prediction last updated @ ".concat(formatter.format(new Date())));
                            }
                        }
                    } catch (Exception ex) {
                        // Any exception while turning the response into rows lands here; finally
                        // still restores the progress bar and stop name.
                        lastUpdatedText.setText("Error parsing data from TransLink servers!");
                        Crashlytics.logException(ex);
                        Log.e("getSchedules", "onResponse", ex);
                    } finally {
                        // Close progress bar
                        progressBar.setVisibility(View.INVISIBLE);
                        stopNameText.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onFailure(Call<List<RouteSchedule>> call, final Throwable t) {
                    // Called for transport failures such as timeouts or no route to the server.
                    lastUpdatedText.setText("Error retrieving data from TransLink servers!");
                    Crashlytics.logException(t);
                    Log.e("getSchedules", "onFailure", t);

                    // Close progress bar
                    progressBar.setVisibility(View.INVISIBLE);
                    stopNameText.setVisibility(View.VISIBLE);
                }
            });
        } catch (Exception ex) {
            // Catches exceptions thrown before any request is sent, such as while building the
            // base URL or Retrofit instance.
            lastUpdatedText.setText("Error retrieving data from TransLink servers!");
            Crashlytics.logException(ex);
            Log.e(getTag(), "getBusPositions", ex);
            progressBar.setVisibility(View.INVISIBLE);
            stopNameText.setVisibility(View.VISIBLE);
        }
    }

    private void refreshSchedules() {
        // When offline, no request is made; the list is emptied and a message shown.
        if (LiveUtilities.isNetworkAvailable(getActivity())) {
            loadSchedules(getArguments().getString("stopNumber"));
        } else {
            scheduleAdapter.clear();
            lastUpdatedText.setText("No internet connection available!");
        }
    }

    /**
     * Below API 23 the listener is assigned again here from the Activity; on newer versions only
     * onAttach(Context) sets it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Attach the listener from the activity on versions before API 23
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            listener = (BaseFragmentListener) activity;
        }
    }
}
