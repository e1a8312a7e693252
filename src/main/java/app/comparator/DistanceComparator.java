/*
 * Orders stops nearest first by distance; both stops need a non-null distance set.
 */
package app.comparator;

import app.model.Stop;

import java.util.Comparator;

public class DistanceComparator implements Comparator<Stop> {
    @Override
    public int compare(Stop o1, Stop o2) {
        return o1.getDistance().compareTo(o2.getDistance());
    }
}
