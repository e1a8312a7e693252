// Stand-in for TransLink's Real-time Transit Information service (rttiapi/v1): stop estimates and bus positions computed from the timetable.
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TransLinkServer {
    private static final Pattern ESTIMATES = Pattern.compile("/rttiapi/v1/stops/([^/]+)/estimates");
    private static String url;

    /** Starts the server once and answers its base URL, http://127.0.0.1:PORT/rttiapi/v1/ */
    public static synchronized String start() {
        if (url == null) {
            url = Timetable.serve(TransLinkServer::handle, "/rttiapi/v1/");
        }
        return url;
    }

    // GET /rttiapi/v1/stops/{stop}/estimates[?count=&timeframe=] (count 4 unless asked: the app shows four times) and GET /rttiapi/v1/buses?stopNo={stop}; apikey is ignored
    private static void handle(HttpExchange ex) throws IOException {
        Matcher estimates = ESTIMATES.matcher(ex.getRequestURI().getPath());
        Map<String, String> q = Timetable.query(ex.getRequestURI());
        String stop = estimates.matches() ? estimates.group(1) : ex.getRequestURI().getPath().equals("/rttiapi/v1/buses") ? q.get("stopNo") : null;
        if (stop == null) {
            Timetable.reply(ex, 404, "text/plain", "Not found");
        } else if (!stop.matches("\\d{5}")) {
            Timetable.reply(ex, 400, "application/json", "{\"Code\":\"3001\",\"Message\":\"Invalid stop number\"}");
        } else if (!Timetable.STOPS.containsKey(stop)) {
            Timetable.reply(ex, 404, "application/json", "{\"Code\":\"3002\",\"Message\":\"Stop number not found\"}");
        } else {
            String host = ex.getRequestHeaders().getFirst("Host");
            Timetable.reply(ex, 200, "application/json", estimates.matches()
                    ? estimates(stop, Integer.parseInt(q.getOrDefault("count", "4")), Integer.parseInt(q.getOrDefault("timeframe", "1440")), host)
                    : buses(stop));
        }
    }

    /** The next departures from the stop of each pattern that serves it, one entry a route and direction. */
    private static String estimates(String stop, int count, int timeframe, String host) {
        long now = Timetable.now();
        String today = Timetable.clock(now, "yyyy-MM-dd");
        List<String> routes = new ArrayList<>();
        for (Timetable.Pattern p : Timetable.PATTERNS) {
            int i = p.indexOf(stop);
            List<String> departures = new ArrayList<>();
            for (long t = now, d; i >= 0 && departures.size() < count && (d = p.next(i, t)) <= now + timeframe * 60L; t = d + 1) {
                String day = Timetable.clock(d, "yyyy-MM-dd");
                // Every departure here is a timetable time, with ScheduleStatus always "*" and the
                // cancelled and added flags always false, whereas the real service marks late or
                // early buses with "-" or "+" and flags cancelled or added trips from live data.
                departures.add("{\"Pattern\":" + quote(p.name) + ",\"Destination\":" + quote(p.destination)
                        + ",\"ExpectedLeaveTime\":\"" + Timetable.clock(d, "h:mma") + (day.equals(today) ? "" : " " + day)
                        + "\",\"ExpectedCountdown\":" + (d - now + now % 60) / 60 + ",\"ScheduleStatus\":\"*\""
                        + ",\"CancelledTrip\":false,\"CancelledStop\":false,\"AddedTrip\":false,\"AddedStop\":false"
                        + ",\"LastUpdate\":\"" + Timetable.clock(now, "h:mm:ss a") + "\"}");
            }
            if (!departures.isEmpty()) {
                routes.add("{\"RouteNo\":" + quote(p.routeNo) + ",\"RouteName\":" + quote(Timetable.ROUTE_NAMES.get(p.routeNo).toUpperCase())
                        + ",\"Direction\":" + quote(p.direction) + ",\"RouteMap\":{\"Href\":\"http://" + host + "/geodata/" + p.routeNo + ".kmz\"}"
                        + ",\"Schedules\":[" + String.join(",", departures) + "]}");
            }
        }
        return "[" + String.join(",", routes) + "]";
    }

    /** The buses on the road now of every route that serves the stop, placed along their patterns. */
    private static String buses(String stop) {
        long now = Timetable.now();
        List<String> buses = new ArrayList<>();
        for (int n = 0; n < Timetable.PATTERNS.size(); n++) {
            Timetable.Pattern p = Timetable.PATTERNS.get(n);
            if (Timetable.PATTERNS.stream().noneMatch(o -> o.routeNo.equals(p.routeNo) && o.indexOf(stop) >= 0)) {
                continue;
            }
            int end = p.offsets[p.offsets.length - 1] * 60;
            for (long s = p.previous(0, now); s != Long.MIN_VALUE && s + end >= now; s = p.previous(0, s - 1)) {
                double[] at = p.position(s, now);
                buses.add("{\"VehicleNo\":\"" + (1000 * (n + 1) + s / 60 % 1000) + "\",\"RouteNo\":" + quote(p.routeNo)
                        + ",\"Direction\":" + quote(p.direction) + ",\"Destination\":" + quote(p.destination) + ",\"Pattern\":" + quote(p.name)
                        + ",\"Latitude\":" + Math.round(at[0] * 1e6) / 1e6 + ",\"Longitude\":" + Math.round(at[1] * 1e6) / 1e6
                        + ",\"RecordedTime\":\"" + Timetable.clock(now, "h:mm:ss a") + "\"}");
            }
        }
        return "[" + String.join(",", buses) + "]";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
