package app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.model.Schedule;

import com.obremex.vtlive.R;

import java.util.List;

public class StopAdapter extends ArrayAdapter<Schedule> {

    private final List<Schedule> stops;
    private final int layoutResource;

    public StopAdapter(Context context, int layoutResource, List<Schedule> stops) {
        super(context, layoutResource, stops);
        this.layoutResource = layoutResource;
        this.stops = stops;
    }

    @Override
    public int getPosition(Schedule item) {
        return super.getPosition(item);
    }

    @Override
    public int getCount() {
        return stops.size();
    }

    /**
     * @param position    The position of the item within the adapter's data set of the item whose view
     *                    we want.
     * @param convertView The old view to reuse, if possible. Note: You should check that this view
     *                    is non-null and of an appropriate type before using. If it is not possible to convert
     *                    this view to display the correct data, this method can create a new view.
     *                    Heterogeneous lists can specify their number of view types, so that this View is
     *                    always of the right type (see {@link #getViewTypeCount()} and {@link
     *                    #getItemViewType(int)}).
     * @param parent      The parent that this view will eventually be attached to
     * @return A View corresponding to the data at the specified position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            Schedule item = getItem(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(layoutResource, parent, false);
            }

            TextView stopNumber = (TextView) convertView.findViewById(R.id.stopNumber);
            TextView stopName = (TextView) convertView.findViewById(R.id.stopName);

            if (item != null) {
                stopNumber.setText(item.getRouteNo());
                stopName.setText(item.getDirection());
            }

        } catch (Exception e) {
            Log.e("::GenericDisplayList", "" + e.getMessage());
        }
        return convertView;
    }

    @Override
    public Schedule getItem(int position) {
        return stops.get(position);
    }
}
