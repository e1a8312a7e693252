/*
 * Binds Schedule items to rows that show a route number, destination, a countdown to the next bus
 * and up to four leave times. Each row's checkbox toggles the route as a favourite through
 * LiveUtilities, and each bind sets the checkbox from the stored state. The favourite key is the
 * route number joined with the destination. Font and text sizes are chosen per row from the
 * default preferences and from string lengths. Any exception while binding is logged, and the row
 * is returned as far as it was filled.
 */
package app.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.model.Schedule;
import app.transit.LiveUtilities;

import com.obremex.vtlive.R;

import java.util.List;

public class ScheduleAdapter extends ArrayAdapter<Schedule> {

    private final Context context;
    private final List<Schedule> routes;
    private final int layoutResource;

    /**
     * The layout passed in must contain every view id looked up in getView.
     */
    public ScheduleAdapter(Context context, int layoutResource, List<Schedule> routes) {
        super(context, layoutResource, routes);
        this.layoutResource = layoutResource;
        this.routes = routes;
        this.context = context;
    }

    @Override
    public int getCount() {
        return routes.size();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final Schedule item;
        // The whole bind runs in one try block. A failure, such as a null destination, is logged
        // and the partly filled row is still returned; if inflation itself fails, null is
        // returned.
        try {
            item = getItem(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(layoutResource, parent, false);
            }

            convertView.setBackgroundResource(R.drawable.listviewshape);
            final TextView routeNumberLabel = (TextView) convertView.findViewById(R.id.routeNumber);
            final TextView busTripDescriptionLabel = (TextView) convertView.findViewById(R.id.busTripDescription);
            TextView nextActualBusLabel = (TextView) convertView.findViewById(R.id.nextActualBus);
            TextView stopTimeData1Label = (TextView) convertView.findViewById(R.id.stopTimes1);
            TextView stopTimeData2Label = (TextView) convertView.findViewById(R.id.stopTimes2);
            TextView stopTimeData3Label = (TextView) convertView.findViewById(R.id.stopTimes3);
            TextView stopTimeData4Label = (TextView) convertView.findViewById(R.id.stopTimes4);
            CheckBox favouriteRouteButton = (CheckBox) convertView.findViewById(R.id.favouriteRouteButton);

            if (item != null) {
                // The listener is attached again on each bind so it refers to the current item.
                favouriteRouteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreferences settings = context.getSharedPreferences("FavoriteRoutesDialog", Context.MODE_PRIVATE);
                        // Explain favourite routes only the first time
                        if (settings.getBoolean("FavoriteRoutesDialogStatus", true)) {
                            // The flag is cleared before the dialog is shown, so the explanation
                            // appears once, and the favourite is still toggled on that first tap.
                            settings.edit().putBoolean("FavoriteRoutesDialogStatus", false).apply();
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setMessage("Adding a favourite route will cause that route to appear earlier in the list of schedules, allowing you to specify which routes you care about.");
                            builder.setIcon(R.drawable.ic_notification_alert);
                            builder.setTitle("Favourite Routes");
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            builder.setCancelable(false);
                            builder.create().show();
                        }
                        // The key joins route number and destination with no separator, so route
                        // "10" to "Downtown" becomes "10Downtown". It must match the key passed to
                        // setRouteFavoriteChecked below.
                        LiveUtilities.toggleFavoriteRoute(item.getRouteNo() + item.getDestination(), context);
                    }
                });

                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                String fontSize = sharedPrefs.getString("pref_key_map_font", "default");
                // Only "default", which is also the value when the setting is unset, applies the
                // bundled font. The font is loaded from assets on each bind.
                if (fontSize.equalsIgnoreCase("default")) {
                    Typeface myFont = Typeface.createFromAsset(context.getAssets(), "Unibody8Pro-Regular.otf");
                    routeNumberLabel.setTypeface(myFont);
                    busTripDescriptionLabel.setTypeface(myFont);
                }


                LiveUtilities.setRouteFavoriteChecked(item.getRouteNo() + item.getDestination(), favouriteRouteButton, context);

                routeNumberLabel.setText(item.getRouteNo());

                // Longer route numbers get smaller text: "10" gets 26, "100" gets 24 and "1000"
                // gets 22.
                if (item.getRouteNo().length() >= 4) {
                    routeNumberLabel.setTextSize(22);
                } else if (item.getRouteNo().length() == 3) {
                    routeNumberLabel.setTextSize(24);
                } else {
                    routeNumberLabel.setTextSize(26);
                }

                busTripDescriptionLabel.setText(item.getDestination().toUpperCase());

                // Destination text size depends on length: 16 characters or fewer get 18, 17 to 31
                // get 16, and 32 or more get 14.
                if (item.getDestination().length() >= 32) {
                    busTripDescriptionLabel.setTextSize(14);
                } else if (item.getDestination().length() > 16) {
                    busTripDescriptionLabel.setTextSize(16);
                } else {
                    busTripDescriptionLabel.setTextSize(18);
                }

                // The label is cleared first so a recycled row does not keep the last countdown
                // when this item has none.
                nextActualBusLabel.setText("");
                if (item.getCountdown() != null) {
                    // The countdown is in minutes: 5 shows "Next bus in 5 minutes!", 1 uses the
                    // singular, and 0 or less says the bus is coming now.
                    if (item.getCountdown() > 1) {
                        nextActualBusLabel.setText("Next bus in " + item.getCountdown() + " minutes!");
                    } else if (item.getCountdown() == 1) {
                        nextActualBusLabel.setText("Next bus in 1 minute!");
                    } else {
                        nextActualBusLabel.setText("Next bus is coming now!");
                    }
                }

                // All four labels are blanked first so unused slots do not show times from a
                // recycled row.
                TextView[] stopTimeLabels = new TextView[]{stopTimeData1Label, stopTimeData2Label, stopTimeData3Label, stopTimeData4Label};
                for (TextView stopTime : stopTimeLabels) {
                    stopTime.setText("");
                }
                // Only the text before the first space is shown, so "7:45 am" shows "7:45". A
                // fifth leave time throws ArrayIndexOutOfBoundsException, which the catch logs,
                // and the first four stay shown.
                for (int count = 0; count < item.getLeaveTimes().size(); count++) {
                    String timeLeave = item.getLeaveTimes().get(count);
                    String[] separated = timeLeave.split(" ");
                    stopTimeLabels[count].setText(separated[0].trim());
                }
            }
        } catch (Exception e) {
            Log.e("ScheduleDisplayAdapter", "getView", e);
        }
        return convertView;
    }

    @Override
    public int getPosition(Schedule item) {
        return super.getPosition(item);
    }

    @Override
    public Schedule getItem(int position) {
        return routes.get(position);
    }
}
