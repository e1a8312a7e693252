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

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public LatLng getEnd() {
        return end;
    }

    public String getDirection() {
        return direction;
    }

    public LatLng getStart() {
        return start;
    }

    public boolean isActive() {
        return active;
    }

    public void setEnd(LatLng end) {
        this.end = end;
    }

    public void setStart(LatLng start) {
        this.start = start;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public void setPoints(List<LatLng> points) {
        this.points = points;
    }
}
