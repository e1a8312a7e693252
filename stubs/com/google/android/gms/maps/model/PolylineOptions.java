// Stand-in for com.google.android.gms.maps.model.PolylineOptions (Maps SDK).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();

    public PolylineOptions addAll(Iterable<LatLng> latLngs) {
        latLngs.forEach(points::add);
        return this;
    }
}
