/*
 * Gson model of one vehicle's reported position; each field is filled from the JSON key named in
 * its SerializedName annotation, and there are no setters.
 */
package app.model.bus;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BusPosition {
    @Expose
    @SerializedName("RouteNo")
    private String routeNo;
    @Expose
    @SerializedName("Direction")
    private String direction;
    @Expose
    @SerializedName("Destination")
    private String destination;
    /**
     * Boxed, so a missing key leaves null instead of 0.0; unboxing a null coordinate throws
     * NullPointerException.
     */
    @Expose
    @SerializedName("Latitude")
    private Double latitude;
    @Expose
    @SerializedName("Longitude")
    private Double longitude;

    public String getDestination() {
        return destination;
    }

    public String getDirection() {
        return direction;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getRouteNo() {
        return routeNo;
    }
}
