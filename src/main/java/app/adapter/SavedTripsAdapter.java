/*
 * Shows saved trips as rows that can be renamed or deleted, keeping the "SavedTrips" preferences
 * in step with the list. Each trip's getPostalCode value serves as both its displayed name and its
 * preferences key. The edit button switches a row between viewing and editing. In edit mode the
 * same two buttons become Save and Cancel, so both click handlers branch on whether the EditText
 * is visible. Renaming copies the stored value to the new key, removes the old key, then updates
 * the in-memory item and notifies the list.
 */
package app.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.model.FullAddress;

import com.obremex.vtlive.R;

import java.util.List;
import java.util.Map;

public class SavedTripsAdapter extends ArrayAdapter<FullAddress> {

    private Context context;
    private List<FullAddress> trips;
    /**
     * Shows and hides the soft keyboard. The hide calls check it for null before use.
     */
    private InputMethodManager inputMethodManager;

    public SavedTripsAdapter(Context context, List<FullAddress> trips) {
        super(context, R.layout.display_saved_trips_row, trips);
        this.context = context;
        this.trips = trips;
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public int getCount() {
        return trips.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are recycled, and the listeners below are attached again on each bind so they
        // capture the current position.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.display_saved_trips_row, parent, false);
        }
        final TextView tripNameTV = (TextView) convertView.findViewById(R.id.tripNameTV);
        final EditText tripNameEditET = (EditText) convertView.findViewById(R.id.tripNameEditET);

        final ImageView imageViewEdit = (ImageView) convertView.findViewById(R.id.imageViewEdit);
        final ImageView imageViewDelete = (ImageView) convertView.findViewById(R.id.imageViewDelete);
        final TextView editLabelTV = (TextView) convertView.findViewById(R.id.editLabelTV);
        final TextView deleteLabelTV = (TextView) convertView.findViewById(R.id.deleteLabelTV);

        // The anonymous listeners need a final reference to the row to get its window token when
        // hiding the keyboard.
        final View finalConvertView = convertView;

        imageViewEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tripNameEditET.getVisibility() == View.GONE) {
                    tripNameEditET.setVisibility(View.VISIBLE);
                    tripNameTV.setVisibility(View.GONE);
                    imageViewEdit.setImageResource(R.drawable.check);
                    imageViewDelete.setImageResource(R.drawable.close);
                    editLabelTV.setText("Save");
                    deleteLabelTV.setText("Cancel");
                    // Focus and the keyboard are requested after a 10 ms delay, which gives the
                    // newly visible EditText time to take focus.
                    tripNameEditET.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tripNameEditET.requestFocus();
                            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        }
                    }, 10L);
                } else {
                    // An empty name shows a toast and leaves the row in edit mode.
                    if (!tripNameEditET.getText().toString().isEmpty()) {

                        SharedPreferences savedTrips = context.getSharedPreferences("SavedTrips", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = savedTrips.edit();

                        // If the new name already exists as a key, nothing is saved: only the
                        // keyboard is hidden and the row stays in edit mode. Saving "Home"
                        // unchanged as "Home" takes this path, because the key "Home" exists.
                        if (!savedTrips.contains(tripNameEditET.getText().toString())) {
                            tripNameEditET.setVisibility(View.GONE);
                            tripNameTV.setVisibility(View.VISIBLE);
                            imageViewEdit.setImageResource(R.drawable.pencil);
                            imageViewDelete.setImageResource(R.drawable.delete_forever);
                            editLabelTV.setText("Rename");
                            deleteLabelTV.setText("Delete");


                            Map<String, ?> allRouteEntries = savedTrips.getAll();

                            // Copy the stored trip under the new name
                            for (Map.Entry<String, ?> entry : allRouteEntries.entrySet()) {
                                // The key match ignores case, and only the first matching entry is
                                // copied.
                                if (trips.get(position).getPostalCode().equalsIgnoreCase(entry.getKey())) {

                                    editor.putString(tripNameEditET.getText().toString(), (String) entry.getValue()).apply();
                                    break;
                                }
                            }


                            if (inputMethodManager != null) {
                                inputMethodManager.hideSoftInputFromWindow(finalConvertView.getWindowToken(), 0);
                            }
                            // The old key is removed with the same editor only after the value has
                            // been written under the new key.
                            editor.remove(trips.get(position).getPostalCode()).apply();

                            // Updating the item means the row and any later rename or delete use
                            // the new key.
                            trips.get(position).setPostalCode(tripNameEditET.getText().toString());
                            notifyDataSetChanged();
                        } else {
                            if (inputMethodManager != null) {
                                inputMethodManager.hideSoftInputFromWindow(finalConvertView.getWindowToken(), 0);
                            }
                        }
                    } else {
                        Toast.makeText(context, "Please enter a trip name!", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        imageViewDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In view mode this button deletes the trip, removing both the preferences key and
                // the list item. In edit mode it cancels the edit, restoring the Rename/Delete
                // icons and labels without saving.
                if (tripNameEditET.getVisibility() == View.GONE) {
                    SharedPreferences savedTrips = context.getSharedPreferences("SavedTrips", Context.MODE_PRIVATE);
                    savedTrips.edit().remove(trips.get(position).getPostalCode()).apply();
                    trips.remove(position);
                    notifyDataSetChanged();
                } else {
                    tripNameEditET.setVisibility(View.GONE);
                    tripNameTV.setVisibility(View.VISIBLE);
                    imageViewEdit.setImageResource(R.drawable.pencil);
                    imageViewDelete.setImageResource(R.drawable.delete_forever);
                    editLabelTV.setText("Rename");
                    deleteLabelTV.setText("Delete");

                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(finalConvertView.getWindowToken(), 0);
                    }
                }
            }
        });

        // Both views get the current name, so opening the editor starts from it.
        tripNameTV.setText(trips.get(position).getPostalCode());
        tripNameEditET.setText(trips.get(position).getPostalCode());

        return convertView;
    }

    @Override
    public FullAddress getItem(int position) {
        return trips.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
