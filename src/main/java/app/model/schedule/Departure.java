/*
 * Gson model of one departure in a route's schedule list; SerializedName ties each field to its
 * capitalized JSON key, and there are no setters.
 */
package app.model.schedule;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Departure implements Serializable {

    @Expose
    @SerializedName("Pattern")
    private String pattern;
    @Expose
    @SerializedName("Destination")
    private String destination;
    @Expose
    @SerializedName("ExpectedLeaveTime")
    private String expectedLeaveTime;
    /**
     * Null when the key is absent; FavouritesFragment calls longValue on each route's first one,
     * so a null there surfaces as its parse error.
     */
    @Expose
    @SerializedName("ExpectedCountdown")
    private Integer expectedCountdown;
    /**
     * Boxed flags, so absent keys read as null rather than false.
     */
    @Expose
    @SerializedName("CancelledTrip")
    private Boolean cancelledTrip;
    @Expose
    @SerializedName("CancelledStop")
    private Boolean cancelledStop;

    public Boolean getCancelledStop() {
        return cancelledStop;
    }

    public Boolean getCancelledTrip() {
        return cancelledTrip;
    }

    public String getDestination() {
        return destination;
    }

    public Integer getExpectedCountdown() {
        return expectedCountdown;
    }

    public String getExpectedLeaveTime() {
        return expectedLeaveTime;
    }

    public String getPattern() {
        return pattern;
    }
}
