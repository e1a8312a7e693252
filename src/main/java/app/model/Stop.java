/*
 * Mutable bus stop with a name, a stop number held as text, a location and a distance used for
 * sorting.
 */
package app.model;

import android.location.Location;

public class Stop {
    private String name;
    private String number;
    private Location location;
    /**
     * Boxed, so it stays null until setDistance is called; DistanceComparator needs it set.
     */
    private Float distance;

    public void setLocation(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public String toString() {
        // Label such as "50123 @ Main St", used when a stop is shown as plain text.
        return getNumber() + " @ " + getName();
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Float getDistance() {
        return distance;
    }

    public void setDistance(Float distance) {
        this.distance = distance;
    }
}
