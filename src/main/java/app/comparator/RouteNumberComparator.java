/*
 * Orders schedules by route number as an integer, so "9" sorts before "10"; schedules without a
 * route number go last, and a non-numeric one makes Integer.valueOf throw NumberFormatException.
 */
package app.comparator;

import app.model.Schedule;

import java.util.Comparator;

public class RouteNumberComparator implements Comparator<Schedule> {
    @Override
    public int compare(Schedule o1, Schedule o2) {
        if (o1.getRouteNo() != null && o2.getRouteNo() != null) {
            return Integer.valueOf(o1.getRouteNo()).compareTo(Integer.valueOf(o2.getRouteNo()));
        } else {
            return Boolean.compare(o1.getRouteNo() == null, o2.getRouteNo() == null);
        }
    }
}
