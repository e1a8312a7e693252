/*
 * Supplies list rows for StreetAddress items, choosing one of two row layouts per item. Items with
 * a street get the full row with name, address and a favourite marker. The marker is shown when
 * any value stored in the "rememberFavorites" preferences matches the item's number, ignoring
 * case. Items without a street get the simpler favourites row, which shows only the number. Row
 * count and item lookup read the list passed in at construction, so changes to that list show up
 * once the adapter is notified.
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

import app.model.StreetAddress;

import com.obremex.vtlive.R;

import java.util.List;
import java.util.Map;

public class PlaceAdapter extends ArrayAdapter<StreetAddress> {

    private Context context;
    private List<StreetAddress> places;

    public PlaceAdapter(Context context, List<StreetAddress> places) {
        super(context, R.layout.display_places_row, places);
        this.context = context;
        this.places = places;
    }

    @Override
    public int getCount() {
        return places.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Both branches inflate a new row on every call and never reuse convertView, since a
        // recycled view could belong to the other layout.
        if (places.get(position).getStreet() != null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.display_places_row, parent, false);


            TextView placeNameTV = (TextView) convertView.findViewById(R.id.placeNameTV);
            TextView placeAddressTV = (TextView) convertView.findViewById(R.id.placeAddressTV);
            ImageView imageViewFavorite = (ImageView) convertView.findViewById(R.id.imageViewFavorite);
            // The marker starts hidden and is shown only on a match below, so with no stored
            // favourites it stays hidden.
            imageViewFavorite.setVisibility(View.GONE);

            SharedPreferences settings = context.getSharedPreferences("rememberFavorites", Context.MODE_PRIVATE);
            Map<String, ?> allRouteEntries = settings.getAll();

            // Every stored entry is scanned on each bind, and the first value that equals the
            // item's number, ignoring case, ends the scan.
            for (Map.Entry<String, ?> entry : allRouteEntries.entrySet()) {
                if (entry.getValue().toString().equalsIgnoreCase(places.get(position).getNumber())) {
                    imageViewFavorite.setVisibility(View.VISIBLE);
                    break;
                }
            }

            placeNameTV.setText(places.get(position).getNumber());
            placeAddressTV.setText(places.get(position).getStreet());


            return convertView;
        } else {
            convertView = LayoutInflater.from(context).inflate(R.layout.display_places_favs_row, parent, false);
            TextView placeNameTV = (TextView) convertView.findViewById(R.id.placeNameTV);
            placeNameTV.setText(places.get(position).getNumber());
            return convertView;
        }
    }

    @Override
    public StreetAddress getItem(int position) {
        return places.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when items before it are
        // removed.
        return position;
    }
}
