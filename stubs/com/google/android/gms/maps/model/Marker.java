// Stand-in for com.google.android.gms.maps.model.Marker (Maps SDK).
package com.google.android.gms.maps.model;

import java.util.function.ObjIntConsumer;

public final class Marker {
    private final MarkerOptions state;
    private final String id;
    private final ObjIntConsumer<Marker> map;

    /** Made by GoogleMap: state is the map's copy of the options; the map is told 0 changed, 1 remove, 2 show info window. */
    public Marker(MarkerOptions state, String id, ObjIntConsumer<Marker> map) {
        this.state = state;
        this.id = id;
        this.map = map;
    }

    public String getId() { return id; }
    public String getTitle() { return state.getTitle(); }
    public String getSnippet() { return state.getSnippet(); }
    public LatLng getPosition() { return state.getPosition(); }
    public void showInfoWindow() { map.accept(this, 2); }
    public void remove() { map.accept(this, 1); }

    public void setIcon(BitmapDescriptor icon) {
        state.icon(icon);
        map.accept(this, 0);
    }
}
