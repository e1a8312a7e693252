/*
 * Fixed map rectangle given by its southwest corner and then its northeast corner, the order
 * LatLngBounds requires.
 */
package app.constant;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class ServiceArea {
    public static final LatLngBounds BOUNDS = new LatLngBounds(
            new LatLng(49.089835, -123.277458),
            new LatLng(49.354192, -122.865773)
    );
}
