/*
 * Shows stop search results as rows with the stop name, a "Stop # N" line and a star when the stop
 * is a saved favourite. The adapter keeps its own reference to the list passed in, and count,
 * items and views are all served from it. Row ids are simply row positions.
 */
package app.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obremex.vtlive.R;

import app.model.Stop;

import java.util.List;
import java.util.Map;

public class StopSearchAdapter extends ArrayAdapter<Stop> {
    private Context context;
    /**
     * Same list handed to ArrayAdapter; getCount, getItem and getView read it directly.
     */
    private List<Stop> stops;

    public StopSearchAdapter(Context context, List<Stop> stops) {
        super(context, R.layout.display_search_row, stops);
        this.context = context;
        this.stops = stops;
    }

    @Override
    public int getCount() {
        return stops.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given, otherwise inflates without attaching, since the
        // ListView adds the row itself.
        if (convertView == null) convertView = LayoutInflater.from(context).inflate(R.layout.display_search_row, parent, false);

        final TextView placeNameTextView = (TextView) convertView.findViewById(R.id.placeNameTV);
        final TextView placeAddress = (TextView) convertView.findViewById(R.id.placeAddressTV);
        ImageView favoriteImageView = (ImageView) convertView.findViewById(R.id.imageViewFavorite);

        // Hidden first so a recycled row that showed a star for another stop does not keep it.
        favoriteImageView.setVisibility(View.GONE);

        // Every saved favourite is read on each call; a key matching the stop number ignoring
        // case, e.g. key "50123" for stop "50123", shows the star, and values are never looked at.
        SharedPreferences favorites = context.getSharedPreferences("rememberFavorites", Context.MODE_PRIVATE);
        Map<String, ?> favoriteList = favorites.getAll();

        for (Map.Entry<String, ?> entry : favoriteList.entrySet()) {
            String key = entry.getKey();
            if (key.equalsIgnoreCase(stops.get(position).getNumber())) {
                favoriteImageView.setVisibility(View.VISIBLE);
                break;
            }
        }

        placeNameTextView.setText(stops.get(position).getName());
        placeAddress.setText("Stop # " + stops.get(position).getNumber());

        return convertView;
    }

    @Override
    public Stop getItem(int position) {
        return stops.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
