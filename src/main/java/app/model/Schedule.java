/*
 * One route's upcoming departures at a stop, used as a list row: countdown holds the first
 * departure's value, leaveTimes every expected leave time in order, and fileName a name built from
 * route number and pattern.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

public class Schedule {
    private String routeNo;
    private String routeName;
    private String direction;
    private String destination;
    /**
     * Boxed so null can mean no countdown; CountdownComparator sorts such rows last.
     */
    private Long countdown;
    private String fileName;

    /**
     * Fixed list, empty at first, that callers fill through getLeaveTimes.
     */
    private final List<String> leaveTimes = new ArrayList<>();

    public String getFileName() {
        return fileName;
    }

    public Long getCountdown() {
        return countdown;
    }

    public void setRouteName(String routeName) {
        this.routeName = routeName;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getDestination() {
        return destination;
    }

    public String getDirection() {
        return direction;
    }

    public List<String> getLeaveTimes() {
        return leaveTimes;
    }

    @Override
    public String toString() {
        // Gives route number, " @ " and direction; an unset part prints as "null".
        return getRouteNo() + " @ " + getDirection();
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setRouteNo(String routeNo) {
        this.routeNo = routeNo;
    }

    public String getRouteNo() {
        return routeNo;
    }

    public String getRouteName() {
        return routeName;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setCountdown(Long countdown) {
        this.countdown = countdown;
    }
}
