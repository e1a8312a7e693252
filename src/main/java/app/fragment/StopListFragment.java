/*
 * Lists the stops of the route named by the "route" argument and opens ScheduleFragment for a
 * tapped stop, putting it on the back stack. The shared layout's text box is hidden here.
 */
package app.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.obremex.vtlive.R;

import app.adapter.StopAdapter;
import app.model.Schedule;
import app.transit.LiveUtilities;

// Stops of the route chosen for schedules
public class StopListFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.route_selection_fragment, container, false);

        getActivity().setTitle("Stops");
        NavigationView navigation = getActivity().findViewById(R.id.nav_view);
        // Marks the drawer's third item as checked, because getItem takes a zero-based index.
        navigation.getMenu().getItem(2).setChecked(true);

        v.findViewById(R.id.editText).setVisibility(View.GONE);
        // getArguments must carry a "route" string, and LiveUtilities.getStops supplies the stops
        // for that route.
        final StopAdapter stopAdapter = new StopAdapter(v.getContext(),
                R.layout.display_general_row, LiveUtilities.getStops(getArguments().getString("route")));
        ListView stopListView = (ListView) v.findViewById(R.id.listView);
        stopListView.setAdapter(stopAdapter);
        // Transparent dividers 10 px high leave plain gaps between rows.
        stopListView.setDivider(new ColorDrawable(Color.TRANSPARENT));
        stopListView.setDividerHeight(10);

        // Show the schedules of the chosen stop
        stopListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Schedule stop = stopAdapter.getItem(position);

                Fragment fragment = new ScheduleFragment();
                Bundle bundle = new Bundle();
                // The Schedule's direction is sent as stopName and its route number as stopNumber;
                // the next screen gets nothing else.
                bundle.putString("stopName", stop.getDirection());
                bundle.putString("stopNumber", stop.getRouteNo());
                fragment.setArguments(bundle);

                FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
                transaction.replace(R.id.content_frame, fragment, "Display");
                // Replacing content_frame under the tag "Display" and adding the change to the
                // back stack lets Back return to this stop list.
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        return v;
    }
}
