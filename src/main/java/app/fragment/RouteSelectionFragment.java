/*
 * Lists every route from LiveUtilities.getAllRoutes() and narrows the list as the user types.
 * Tapping a row sends its route name on to the next screen. When the arguments carry a "train"
 * key, the route goes to the existing map fragment tagged "Home". Otherwise it goes to a new
 * StopListFragment. onCreateView only finds the views; onViewCreated, which runs after it, builds
 * the adapter, attaches the listeners and does the first fill. The text watcher then rebuilds the
 * adapter from allRoutes on every edit.
 */
package app.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.obremex.vtlive.R;

import app.adapter.StopAdapter;
import app.model.Schedule;
import app.transit.LiveUtilities;

import java.util.ArrayList;
import java.util.List;

// Route selection fragment for schedules
public class RouteSelectionFragment extends Fragment {

    /**
     * Holds only the rows currently shown; each filter pass clears it and adds the matches again.
     */
    private StopAdapter routeAdapter;
    private ListView routeListView;
    private EditText filterField;
    /**
     * Full unfiltered route list that each filter pass reads from; it stays null until the first
     * fill at the end of onViewCreated.
     */
    private List<Schedule> allRoutes;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.route_selection_fragment, container, false);

        getActivity().setTitle("Route");
        NavigationView navigation = getActivity().findViewById(R.id.nav_view);

        // Check request type
        if (!getArguments().containsKey("train") && getArguments() != null) {
            // Requests without a "train" key mark the menu item at index 2; train requests mark
            // the one at index 1.
            navigation.getMenu().getItem(2).setChecked(true);
        } else {
            navigation.getMenu().getItem(1).setChecked(true);
        }

        // Kept in fields because onViewCreated attaches the adapter and listeners to these same
        // views.
        filterField = (EditText)v.findViewById(R.id.editText);
        routeListView = (ListView)v.findViewById(R.id.listView);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Starts empty; the first rows are added only at the end of this method, after the
        // listeners are in place.
        routeAdapter = new StopAdapter(view.getContext(),
                R.layout.display_general_row, new ArrayList<Schedule>());

        routeListView.setAdapter(routeAdapter);
        routeListView.setDivider(new ColorDrawable(Color.TRANSPARENT));
        // Transparent 10-pixel dividers act as blank spacing between rows.
        routeListView.setDividerHeight(10);

        // Navigate to stop selection on click
        routeListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
            {
                // The position indexes the adapter's current filtered contents, not allRoutes, so
                // the route comes from the row actually shown.
                String route = routeAdapter.getItem(position).getRouteName();

                // If train, load all stops
                if (getArguments().containsKey("train") || getArguments() == null) {
                    // Reuses the map fragment already registered as "Home" instead of creating
                    // one; if it is missing, nothing navigates, but the keyboard is still closed
                    // below.
                    final BusStopMapFragment fragment = (BusStopMapFragment) getFragmentManager().findFragmentByTag("Home");

                    // Only show the route if the map fragment exists
                    if (fragment != null) {
                        // The route is handed to the fragment before it is put back into
                        // content_frame.
                        fragment.showRouteStops(route);

                        // Update display
                        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
                        transaction.replace(R.id.content_frame, fragment, "Home");
                        // Adding to the back stack lets the back button return to this route list.
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                } else {
                    // Bus requests open a fresh stop list, which receives the route name under the
                    // "route" key.
                    Fragment fragment = new StopListFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("route", route);
                    fragment.setArguments(bundle);

                    // Update display
                    FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
                    transaction.replace(R.id.content_frame, fragment, "Stops");
                    transaction.addToBackStack(null);
                    transaction.commit();
                }

                // Close keyboard
                InputMethodManager keyboard = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);

                // getSystemService can return null, so the keyboard is hidden only when a manager
                // exists; the token comes from the tapped row's view.
                if (keyboard != null) {
                    keyboard.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });

        // Filter line automatically by search text field
        filterField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            // Rebuilds the list from scratch after every edit, comparing lowercased text so
            // matching ignores case.
            @Override
            public void afterTextChanged(Editable editable) {
                // Clear exiting list
                routeAdapter.clear();

                // Filter items in list
                String searchText = filterField.getText().toString().toLowerCase();
                // Only the first space splits the text, and only when it comes after at least one
                // character. For "10 north", firstText is "10" and secondText is "north"; a
                // leading space gives index 0 and falls through to the single-term branch.
                int whitespaceIndex = searchText.indexOf(" ");

                //If text has whitespace, check if its valid for "and" search
                if (whitespaceIndex > 0) {
                    // First pass: keeps routes whose number or direction contains the first term.
                    List<Schedule> switchList = new ArrayList<>();
                    String firstText = searchText.substring(0, whitespaceIndex);
                    String secondText = searchText.substring(whitespaceIndex + 1);

                    // Switch out results list from route to filter
                    if (allRoutes != null && !allRoutes.isEmpty()) {
                        for (Schedule route : allRoutes) {
                            // Find route matches on current text field
                            if (route.getRouteNo() != null && route.getRouteNo().toLowerCase().contains(firstText)) {
                                // The else-if means a route matching on both number and direction
                                // is still added only once.
                                switchList.add(route);
                            } else if (route.getDirection() != null && route.getDirection().toLowerCase().contains(firstText)) {
                                switchList.add(route);
                            }
                        }
                    }

                    // Filter current list of items
                    for (Schedule stop: switchList) {
                        // See if route number or direction contains the second search term
                        if (stop.getRouteNo() != null && stop.getRouteNo().toLowerCase().contains(secondText)) {
                            // Second pass: a route stays only if its number or direction also
                            // contains the second term. So "10 north" keeps route 10 northbound
                            // and drops route 10 southbound.
                            routeAdapter.add(stop);
                        } else if (stop.getDirection() != null && stop.getDirection().toLowerCase().contains(secondText)) {
                            routeAdapter.add(stop);
                        }
                    }
                } else if (searchText.length() > 0) {
                    // Filter items by item name
                    if (allRoutes != null && !allRoutes.isEmpty()) {
                        // Single-term search over number and direction, with no leading space.
                        for (Schedule route : allRoutes) {
                            // Find route matches on current text field
                            if (route.getRouteNo() != null && route.getRouteNo().toLowerCase().contains(searchText)) {
                                routeAdapter.add(route);
                            } else if (route.getDirection() != null && route.getDirection().toLowerCase().contains(searchText)) {
                                routeAdapter.add(route);
                            }
                        }
                    }
                } else {
                    // Otherwise reset the list when the search text is empty
                    if (allRoutes != null) {
                        // Empty text reloads the full list from LiveUtilities, but only once
                        // allRoutes has been loaded at least once.
                        routeAdapter.clear();
                        allRoutes = LiveUtilities.getAllRoutes();

                        for (Schedule stop : allRoutes) {
                            routeAdapter.add(stop);
                        }
                    }
                }
            }
        });

        // Initialize the current view
        routeAdapter.clear();
        // First fill; this also sets allRoutes, which the text watcher above depends on.
        allRoutes = LiveUtilities.getAllRoutes();
        for (Schedule route: allRoutes) {
            routeAdapter.add(route);
        }
    }
}
