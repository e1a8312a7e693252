/*
 * Mutable description of one leg: whether it is transit, summary and instruction text, start and
 * end points, and the points of its path. The polyline starts as an empty list that callers may
 * add to through getPolyline.
 */
package app.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Route {
    private boolean transit;
    private String summary;
    private String instructions;
    private LatLng startLocation;
    private LatLng endLocation;
    private List<LatLng> polyline = new ArrayList<LatLng>();

    public void setSummary(String name) {
        this.summary = name;
    }

    public String getSummary() {
        return summary;
    }

    public LatLng getEndLocation() {
        return endLocation;
    }

    public String getInstructions() {
        return instructions;
    }

    public LatLng getStartLocation() {
        return startLocation;
    }

    public boolean isTransit() {
        return transit;
    }

    public void setEndLocation(LatLng end) {
        this.endLocation = end;
    }

    public void setStartLocation(LatLng start) {
        this.startLocation = start;
    }

    public void setTransit(boolean active) {
        this.transit = active;
    }

    public void setInstructions(String direction) {
        this.instructions = direction;
    }

    public List<LatLng> getPolyline() {
        return polyline;
    }

    /**
     * Keeps the given list itself in place of the default, so later changes to that list show
     * through getPolyline.
     */
    public void setPolyline(List<LatLng> points) {
        this.polyline = points;
    }
}
