/*
 * Searches all known stops and opens a stop's schedule when a result is tapped. Each stop from
 * LiveUtilities.getStopList() is wrapped in a Schedule. The stop number goes in routeNo and the
 * name in direction, so the shared StopAdapter can show it. Each edit strips the words "at" and
 * "and" and splits on spaces. filterStops then narrows the stops one word at a time and fills the
 * adapter. onResume switches the window to resize mode and brings up the keyboard; onPause hides
 * it and restores pan mode.
 */
package app.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.obremex.vtlive.R;

import app.adapter.StopAdapter;
import app.model.Schedule;
import app.model.Stop;
import app.transit.LiveUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Used for searching up schedules to lookup
public class StopSearchFragment extends Fragment {

    private View rootView;
    private EditText searchField;
    private TextView exampleText;
    private InputMethodManager inputMethods;
    private StopAdapter resultsAdapter;
    /**
     * Rebuilt on every onCreateView; filterStops always starts its first pass from this list.
     */
    private final List<Schedule> allStops = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.search_fragment, container, false);

        getActivity().setTitle("Search");

        exampleText = (TextView)rootView.findViewById(R.id.textViewExample);
        inputMethods = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        searchField = (EditText)rootView.findViewById(R.id.editText);

        // Do initial preparation of stops used for search
        allStops.clear();
        // With no stop list, allStops stays empty and every search shows no results.
        if (LiveUtilities.getStopList() != null) {
            for (Stop stop : LiveUtilities.getStopList()) {
                // Format text display
                Schedule schedule = new Schedule();
                schedule.setRouteNo(stop.getNumber());
                schedule.setDirection(stop.getName());

                allStops.add(schedule);
            }
        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hide keyboard on exit
        inputMethods.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        // Restores pan mode for the activity window once this screen is left.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resize mode shrinks the layout above the keyboard so results stay visible.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        inputMethods.showSoftInput(getActivity().getCurrentFocus(), 0);
        // After 100 ms the field takes focus and the keyboard is requested again for it directly.
        searchField.postDelayed(new Runnable() {
            @Override
            public void run() {
                searchField.requestFocus();
                inputMethods.showSoftInput(searchField, 0);
            }
        }, 100);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Once changes are made, apply dynamic search filter on list of stops
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            // Trims, removes the whole words "at" and "and" (case-sensitive, matched on word
            // boundaries), then trims again. "main at 5th" becomes "main  5th", which splits into
            // "main", "" and "5th". The empty token matches every stop.
            @Override
            public void afterTextChanged(Editable editable) {
                // Get the search text from the words
                String searchText = searchField.getText().toString().trim().replaceAll("\\bat\\b", "").replaceAll("\\band\\b", "").trim();

                // Exit when any of the input is empty
                if (searchText.isEmpty()) {
                    // Input that is empty after stripping shows the example hint and clears the
                    // results.
                    exampleText.setVisibility(View.VISIBLE);
                    resultsAdapter.clear();
                } else {
                    exampleText.setVisibility(View.GONE);

                    // Start by reading in the current text and fill the list
                    List<String> fullText = new ArrayList<>();
                    // Splits on single spaces; the list is mutable because filterStops removes a
                    // word on each step.
                    fullText.addAll(Arrays.asList(searchText.split(" ")));

                    // Use recursion to filter out the list
                    List<Schedule> filterStops = new ArrayList<>();
                    // An empty filterStops list signals the first pass, which searches allStops.
                    filterStops(fullText, fullText.get(0), filterStops);
                }
            }
        });

        ListView listView = (ListView)rootView.findViewById(R.id.listView);
        listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
        listView.setDividerHeight(10); // Set blank spacing
        resultsAdapter = new StopAdapter(view.getContext(),
                R.layout.display_general_row, new ArrayList<Schedule>());
        listView.setAdapter(resultsAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Close keyboard
                inputMethods.hideSoftInputFromWindow(view.getWindowToken(), 0);

                // Create chosen element to display
                Schedule scheduleItem = resultsAdapter.getItem(position);

                Fragment fragment = new ScheduleFragment();
                Bundle bundle = new Bundle();
                // Number and name come back out of the Schedule fields they were stored in and
                // become ScheduleFragment's arguments.
                bundle.putString("stopName", scheduleItem.getDirection());
                bundle.putString("stopNumber", scheduleItem.getRouteNo());
                fragment.setArguments(bundle);

                // Update display
                FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
                // Adding to the back stack lets the back button return to these search results.
                transaction.replace(R.id.content_frame, fragment, "Display");
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
    }

    // Recursive function to filter list of items based on progressive string
    private void filterStops(List<String> fullText, String step, List<Schedule> filterStops) {
        List<Schedule> searchList;
        // Later passes copy the previous matches, then clear the list so it can be refilled with
        // the narrower set. Recursion only continues while matches remain, so an empty list occurs
        // only on the first call.
        if (filterStops.isEmpty()) {
            searchList = allStops;
        } else {
            searchList = new ArrayList<>(filterStops);
            filterStops.clear();
        }

        // Check if stop has step value or matching stop name
        for (Schedule schedule : searchList) {
            // Numbers are matched as typed; names are lowercased on both sides, so name matching
            // ignores case.
            if (schedule.getRouteNo().contains(step)) {
                filterStops.add(schedule);
            } else if (schedule.getDirection().toLowerCase()
                    .contains(step.toLowerCase()))
            {
                filterStops.add(schedule);
            }
        }

        // Remove first item and run recursive step
        fullText.remove(step);

        // The word just used is removed from fullText first, so each call consumes one word.
        // Recursion ends when no words remain or nothing matches. For "main 5th", the first pass
        // keeps stops matching "main", and the second keeps those that also match "5th".
        if (fullText.isEmpty() || filterStops.isEmpty()) {
            // The adapter is replaced only at the end, so the list shows the final narrowed set,
            // or nothing if a word matched no stop.
            resultsAdapter.clear();

            // Display all the matches
            for (Schedule schedule : filterStops) {
                resultsAdapter.add(schedule);
            }
        } else {
            // Recurses on the next word using the matches just found.
            filterStops(fullText, fullText.get(0), filterStops);
        }
    }
}
