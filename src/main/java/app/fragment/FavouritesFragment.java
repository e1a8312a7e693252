/*
 * Shows live departures for the stop named by the "stopNumber" and "stopName" arguments, with a
 * star button that adds or removes the stop from favourites. Each resume or pull-to-refresh runs
 * refreshSchedules, which checks the network and then has loadSchedules request that stop's route
 * schedules asynchronously through Retrofit. The response is folded into one Schedule per route
 * and put into the adapter, favourite routes first. The views found in onCreateView and the
 * preferences and adapter set up in onViewCreated must exist before onResume, and the fragment
 * lifecycle calls these in that order.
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
import android.view.Menu;
import android.view.MenuItem;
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
import app.core.BaseFragment;
import app.core.TransLinkApi;
import app.model.Schedule;
import app.model.schedule.Departure;
import app.model.schedule.RouteSchedule;
import app.transit.LiveUtilities;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressWarnings({"PackageVisibleField", "unchecked"})
public class FavouritesFragment extends BaseFragment {

    private ScheduleAdapter adapter;
    private TextView stopNameView;
    private ListView listView;
    private TextView lastUpdatedView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout refreshLayout;
    private ImageButton favouriteButton;
    private SharedPreferences favourites;
    // Host activity as listener; told after the star button changes the stop's favourite state.
    private BaseFragment.BaseFragmentListener callback;

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // A host that does not implement BaseFragmentListener fails here with ClassCastException.
        callback = (BaseFragment.BaseFragmentListener) context;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.favorites_fragment, container, false);

        getActivity().setTitle("Favourites");

        stopNameView = view.findViewById(R.id.textViewStopName);
        lastUpdatedView = view.findViewById(R.id.textViewLastUpdated);
        progressBar = view.findViewById(R.id.progressBar);
        listView = view.findViewById(R.id.listView);
        favouriteButton = view.findViewById(R.id.favouriteButton);
        refreshLayout = view.findViewById(R.id.swipeRefresh);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws the star on every resume so it matches the preferences as they stand now;
        // favourites was set in onViewCreated, which runs earlier.
        LiveUtilities.updateFavoriteStar(this.getArguments().getString("stopNumber"), favourites, favouriteButton);

        refreshSchedules();
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final NavigationView navigationView = getActivity().findViewById(R.id.nav_view);
        final Menu menu = navigationView.getMenu();
        // Marks the drawer entry at index 2 as the current screen.
        final MenuItem menuItem = menu.getItem(2);
        menuItem.setChecked(true);

        final String stopNumber = this.getArguments().getString("stopNumber");
        final String stopName = this.getArguments().getString("stopName");

        // Header reads stop number, " @ " and stop name, e.g. "50123 @ Main St".
        stopNameView.setText(String.format("%s @ %s", stopNumber, stopName));

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshSchedules();

                // The request is asynchronous, so the swipe spinner is cleared at once and
                // progressBar shows the load instead.
                refreshLayout.setRefreshing(false);
            }
        });

        // Same preferences file that the search adapter and the star use for favourite stops.
        favourites = getActivity().getSharedPreferences("rememberFavorites", Context.MODE_PRIVATE);

        // Starts empty; each successful response refills it.
        adapter = new ScheduleAdapter(getActivity(), R.layout.display_schedule_row, new ArrayList<>());
        listView.setAdapter(adapter);
        listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
        listView.setDividerHeight(10);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView absListView, final int i) {
            }

            @Override
            public void onScroll(final AbsListView absListView, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                // Pull-to-refresh only while the list is scrolled to its top or is empty
                boolean enable = false;
                if (listView != null && listView.getChildCount() > 0) {
                    final boolean firstItemVisible = listView.getFirstVisiblePosition() == 0;
                    // Position 0 being visible is not enough, since that row can be partly
                    // scrolled off, so its top edge must also sit at 0.
                    final boolean atTop = listView.getChildAt(0).getTop() == 0;
                    enable = firstItemVisible && atTop;
                }

                // An empty list has no child row to measure, so refresh stays enabled.
                if (listView != null && listView.getChildCount() == 0) {
                    enable = true;
                }

                refreshLayout.setEnabled(enable);
            }
        });

        favouriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The toggle writes the preference first, so the star update that follows reads
                // the new state.
                LiveUtilities.toggleFavoriteStop(getActivity(), getArguments().getString("stopNumber"), getArguments().getString("stopName"));
                LiveUtilities.updateFavoriteStar(getArguments().getString("stopNumber"), favourites, favouriteButton);

                callback.onFavouritesChanged();
            }
        });
    }

    private void loadSchedules(final String stopNumber) {
        try {
            // The progress bar replaces the stop header until the callback or a catch block
            // restores both.
            progressBar.setVisibility(View.VISIBLE);
            stopNameView.setVisibility(View.INVISIBLE);

            final Retrofit.Builder builder = new Retrofit.Builder();
            // Retrofit needs a base URL ending in "/", so a new instance is built per load with
            // the stop in its base, e.g. stop "50123" gives BASE_URL + "stops/50123/".
            builder.baseUrl(TransLinkApi.BASE_URL.concat("stops/").concat(stopNumber).concat("/"));
            builder.addConverterFactory(GsonConverterFactory.create());

            Retrofit retrofit = builder.build();

            final TransLinkApi api = retrofit.create(TransLinkApi.class);

            final Call<List<RouteSchedule>> call = api.getSchedules();

            // Retrofit on Android delivers these callbacks on the main thread, which is why they
            // can update views directly.
            call.enqueue(new Callback<List<RouteSchedule>>() {
                @Override
                public void onResponse(final Call<List<RouteSchedule>> call, final Response<List<RouteSchedule>> response) {
                    try {
                        // Old rows are dropped even when the body turns out null, e.g. for an HTTP
                        // error status; the list then stays empty and lastUpdatedView keeps its
                        // old text.
                        adapter.clear();

                        final List<Schedule> schedules = new ArrayList<>();
                        final List<RouteSchedule> routeSchedules = response.body();

                        if (routeSchedules != null) {

                            for (final RouteSchedule routeSchedule : routeSchedules) {
                                // One row per route: the countdown comes from the first departure
                                // only, destination and fileName are overwritten so they end up
                                // from the last departure, and every expected leave time is
                                // collected in order.
                                final Schedule schedule = new Schedule();

                                schedule.setRouteNo(routeSchedule.getRouteNo());

                                for (final Departure departure : routeSchedule.getSchedules()) {
                                    if (schedule.getCountdown() == null) {
                                        // A departure with no countdown makes longValue throw,
                                        // which the catch below reports as a parse error.
                                        schedule.setCountdown(departure.getExpectedCountdown().longValue());
                                    }

                                    schedule.setDestination(departure.getDestination());
                                    schedule.getLeaveTimes().add(departure.getExpectedLeaveTime());
                                    // E.g. route "099" with pattern "EB1" gives "099-EB1.txt".
                                    schedule.setFileName(routeSchedule.getRouteNo().concat("-").concat(departure.getPattern()).concat(".txt"));
                                }

                                schedules.add(schedule);
                            }

                            // Empty only when the response holds no routes; a route with no
                            // departures still adds a row.
                            if (schedules.isEmpty()) {
                                lastUpdatedView.setText("No further buses scheduled!");
                            } else {
                                // Favourite routes are listed before the others
                                for (final Schedule schedule : schedules) {
                                    // Route favourites are keyed by route number joined to
                                    // destination, e.g. "099" and "Downtown" give "099Downtown".
                                    if (LiveUtilities.isRouteFavorite(schedule.getRouteNo() + schedule.getDestination(), getActivity())) {
                                        adapter.add(schedule);
                                    }
                                }

                                // Second pass adds the remaining routes, keeping the response
                                // order within each group.
                                for (final Schedule schedule : schedules) {
                                    if (!LiveUtilities.isRouteFavorite(schedule.getRouteNo() + schedule.getDestination(), getActivity())) {
                                        adapter.add(schedule);
                                    }
                                }

                                // Device-clock time when the rows were filled, e.g. "3:07:45 PM".
                                final DateFormat dateFormat = new SimpleDateFormat("h:mm:ss a", Locale.US);
                                final String lastUpdated = dateFormat.format(new Date());
                                lastUpdatedView.setText("Prediction last updated @ ".concat(lastUpdated));
                            }
                        }
                    } catch (final Exception ex) {
                        // Any failure while converting the body, such as a null departure list or
                        // countdown, ends here, and the finally block still restores the views.
                        lastUpdatedView.setText("Error parsing data from TransLink servers!");
                        Log.e("getSchedules", "onResponse", ex);
                        Crashlytics.logException(ex);
                    } finally {
                        progressBar.setVisibility(View.INVISIBLE);
                        stopNameView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onFailure(final Call<List<RouteSchedule>> call, final Throwable t) {
                    // Rows are not cleared on a failed call, so the previous list stays on screen
                    // under the error text.
                    lastUpdatedView.setText("Error retrieving data from TransLink servers!");
                    Crashlytics.logException(t);
                    Log.e("getSchedules", "onFailure", t);
                    progressBar.setVisibility(View.INVISIBLE);
                    stopNameView.setVisibility(View.VISIBLE);
                }
            });
        } catch (final Exception ex) {
            // Errors thrown while building or queuing the request, before any callback runs, land
            // here.
            lastUpdatedView.setText("Error retrieving data from TransLink servers!");
            Crashlytics.logException(ex);
            Log.e(this.getTag(), "getBusPositions", ex);
            progressBar.setVisibility(View.INVISIBLE);
            stopNameView.setVisibility(View.VISIBLE);
        }
    }

    private void refreshSchedules() {
        if (LiveUtilities.isNetworkAvailable(getActivity())) {
            loadSchedules(this.getArguments().getString("stopNumber"));
        } else {
            // Offline, old rows are removed so earlier predictions are not left on screen beside
            // the message.
            adapter.clear();
            lastUpdatedView.setText("No internet connection available!");
        }
    }

    // Sets the callback here only below API 23 (M); on newer levels onAttach(Context) sets it.
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback = (BaseFragment.BaseFragmentListener) activity;
        }
    }
}
