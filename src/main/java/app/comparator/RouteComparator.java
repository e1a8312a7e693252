/*
 * Orders schedules by route number as text, so "10" sorts before "9".
 */
package app.comparator;

import app.model.Schedule;

import java.util.Comparator;

public class RouteComparator implements Comparator<Schedule> {
    @Override
    public int compare(Schedule o1, Schedule o2) {
        return o1.getRouteNo().compareTo(o2.getRouteNo());
    }
}
