/*
 * Orders schedules soonest countdown first; Boolean.compare ranks false before true, so a schedule
 * with a countdown sorts ahead of one without, and two without compare equal.
 */
package app.comparator;

import app.model.Schedule;

import java.util.Comparator;

public class CountdownComparator implements Comparator<Schedule> {
    @Override
    public int compare(Schedule o1, Schedule o2) {
        if (o1.getCountdown() != null && o2.getCountdown() != null) {
            return o1.getCountdown().compareTo(o2.getCountdown());
        } else {
            return Boolean.compare(o1.getCountdown() == null, o2.getCountdown() == null);
        }
    }
}
