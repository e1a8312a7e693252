/*
 * Orders stops by stop number parsed as an integer, smallest first.
 */
package app.comparator;

import app.model.Stop;

import java.util.Comparator;

public class StopNumberComparator implements Comparator<Stop> {
    @Override
    public int compare(Stop o1, Stop o2) {
        return Integer.valueOf(o1.getNumber()) - Integer.valueOf(o2.getNumber());
    }


}
