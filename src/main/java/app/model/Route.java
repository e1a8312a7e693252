package app.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Route {
    private boolean active;
    private String name;
    private String direction;
    private LatLng start;
    private LatLng end;
    private List<LatLng> points = new ArrayList<LatLng>();

    public void setSummary(String name) {
        this.name = name;
    }

    public String getSummary() {
        return name;
    }

    public LatLng getEndLocation() {
        return end;
    }

    public String getInstructions() {
        return direction;
    }

    public LatLng getStartLocation() {
        return start;
    }

    public boolean isTransit() {
        return active;
    }

    public void setEndLocation(LatLng end) {
        this.end = end;
    }

    public void setStartLocation(LatLng start) {
        this.start = start;
    }

    public void setTransit(boolean active) {
        this.active = active;
    }

    public void setInstructions(String direction) {
        this.direction = direction;
    }

    public List<LatLng> getPolyline() {
        return points;
    }

    public void setPolyline(List<LatLng> points) {
        this.points = points;
    }
}
