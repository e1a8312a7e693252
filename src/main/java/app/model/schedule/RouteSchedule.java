/*
 * Gson model of one route at a stop: route number, name, direction, a RouteMap and the route's
 * list of departures, with getters only for the number and departures.
 */
package app.model.schedule;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class RouteSchedule implements Serializable {
    @Expose
    @SerializedName("RouteNo")
    private String routeNo;
    @Expose
    @SerializedName("RouteName")
    private String routeName;
    @Expose
    @SerializedName("Direction")
    private String direction;
    @Expose
    @SerializedName("RouteMap")
    private RouteMap routeMap;
    @Expose
    @SerializedName("Schedules")
    private List<Departure> schedules = null;

    public String getRouteNo() {
        return routeNo;
    }

    public List<Departure> getSchedules() {
        return schedules;
    }

    @Override
    public String toString() {
        // Text listing every field for logging; departures print through the list's own toString,
        // under the label "ScheduleDatum".
        return "ScheduleDatum{" +
                "routeNo='" + routeNo + '\'' +
                ", routeName='" + routeName + '\'' +
                ", direction='" + direction + '\'' +
                ", routeMap=" + routeMap +
                ", schedules=" + schedules +
                '}';
    }
}
