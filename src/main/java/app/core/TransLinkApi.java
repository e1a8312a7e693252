package app.core;

import app.model.bus.BusPosition;
import app.model.schedule.RouteSchedule;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Query;

// TransLink real-time service (RTTI): estimates of a stop and bus positions
public interface TransLinkApi {

    // The system property "translink.url" points the app at another server
    String BASE_URL = System.getProperty("translink.url", "https://api.translink.ca/rttiapi/v1/");
    /**
     * Joined into each path as a query parameter, so every request URL carries the key.
     */
    String API_KEY = "YOUR_TRANSLINK_API_KEY";

    // Relative to the base ".../stops/{stop}/"
    @Headers("Accept: application/json")
    @GET("estimates?apikey=" + API_KEY)
    Call<List<RouteSchedule>> getSchedules();

    /**
     * stopNo is added after the apikey already in the path.
     */
    @Headers("Accept: application/json")
    @GET("buses?apikey=" + API_KEY)
    Call<List<BusPosition>> getBusPositions(@Query("stopNo") String stopNumber);
}
