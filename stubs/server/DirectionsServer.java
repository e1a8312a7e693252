// Stand-in for Google's Directions API (maps/api/directions/xml, transit mode): walk to a stop, ride one bus of the timetable, walk on.
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;

public final class DirectionsServer {
    private static final long MAX_WALK = 1200; // metres, walked at 1 m/s in a straight line (the streets go round)
    private static final java.util.regex.Pattern LAT_LNG = java.util.regex.Pattern.compile("\\s*(-?\\d+(?:\\.\\d+)?)\\s*,\\s*(-?\\d+(?:\\.\\d+)?)\\s*");
    private static final Properties PLACES;
    private static String url;

    static {
        try {
            PLACES = Timetable.load(Timetable.resource("places.properties"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private record Place(String name, String address, double[] at) {}

    private record Trip(Timetable.Pattern p, int i, int j, long board, long leave, long arrive) {}

    /** Starts the server once and answers its URL, http://127.0.0.1:PORT/maps/api/directions/xml */
    public static synchronized String start() {
        if (url == null) {
            url = Timetable.serve(DirectionsServer::handle, "/maps/api/directions/xml");
        }
        return url;
    }

    // GET …/directions/xml?origin=&destination=&mode=transit[&arrival_time=|&departure_time=]&key= (the key is ignored)
    private static void handle(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().equals("/maps/api/directions/xml")) {
            Timetable.reply(ex, 404, "text/plain", "Not found");
            return;
        }
        Map<String, String> q = Timetable.query(ex.getRequestURI());
        Place from = place(q.get("origin")), to = place(q.get("destination"));
        Trip trip = from == null || to == null ? null : trip(from, to, q);
        String status = q.get("origin") == null || q.get("destination") == null ? "INVALID_REQUEST"
                : from == null || to == null ? "NOT_FOUND" : trip == null ? "ZERO_RESULTS" : "OK";
        Timetable.reply(ex, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DirectionsResponse><status>" + status
                + "</status>" + (trip == null ? "" : route(from, to, trip)) + "</DirectionsResponse>\n");
    }

    /** A place given as "lat,lng", "place_id:…", a place's name, its address, or both as "name, address". */
    private static Place place(String s) {
        Matcher m = LAT_LNG.matcher(s == null ? "" : s);
        if (m.matches()) {
            return new Place(s.trim(), s.trim(), new double[]{Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))});
        }
        // Only exact, case-insensitive matches against the place list are found; the Directions
        // API geocodes free-form address text.
        for (String id : PLACES.stringPropertyNames()) {
            String[] v = PLACES.getProperty(id).split("\\|");
            if (s != null && (s.equals("place_id:" + id) || s.trim().equalsIgnoreCase(v[0]) || s.trim().equalsIgnoreCase(v[1]) || s.trim().equalsIgnoreCase(v[0] + ", " + v[1]))) {
                return new Place(v[0], v[0] + ", " + v[1], new double[]{Double.parseDouble(v[2]), Double.parseDouble(v[3])});
            }
        }
        return null;
    }

    /** The ride on one pattern, from a stop near the origin to a stop near the destination, that arrives first (or leaves last when arriving by a time). */
    private static Trip trip(Place from, Place to, Map<String, String> q) {
        boolean arriveBy = q.containsKey("arrival_time");
        String time = q.get(arriveBy ? "arrival_time" : "departure_time");
        long t = time == null || time.equals("now") ? Timetable.now() : Long.parseLong(time);
        Trip best = null;
        for (Timetable.Pattern p : Timetable.PATTERNS) {
            for (int i = 0; i < p.stops.length; i++) {
                for (int j = i + 1; j < p.stops.length; j++) {
                    long w1 = walk(from.at, Timetable.at(p.stops[i])), w2 = walk(Timetable.at(p.stops[j]), to.at);
                    long ride = (p.offsets[j] - p.offsets[i]) * 60L;
                    // Rides whose two walks together are no shorter than walking the whole way are
                    // skipped, so a short trip gets ZERO_RESULTS, where the Directions API in
                    // transit mode gives a walking-only route.
                    if (w1 > MAX_WALK || w2 > MAX_WALK || w1 + w2 >= walk(from.at, to.at)) {
                        continue;
                    }
                    long at = arriveBy ? p.previous(j, t - w2) : p.next(i, t + w1);
                    if (at == Long.MIN_VALUE || at == Long.MAX_VALUE) {
                        continue;
                    }
                    long board = arriveBy ? at - ride : at;
                    Trip trip = new Trip(p, i, j, board, board - w1, board + ride + w2);
                    if (best == null || (arriveBy ? trip.leave > best.leave || trip.leave == best.leave && trip.arrive < best.arrive
                            : trip.arrive < best.arrive || trip.arrive == best.arrive && trip.leave > best.leave)) {
                        best = trip;
                    }
                }
            }
        }
        return best;
    }

    private static String route(Place from, Place to, Trip trip) {
        Timetable.Pattern p = trip.p;
        double[][] ride = new double[trip.j - trip.i + 1][];
        for (int k = 0; k < ride.length; k++) {
            ride[k] = Timetable.at(p.stops[trip.i + k]);
        }
        Timetable.Stop a = Timetable.STOPS.get(p.stops[trip.i]), b = Timetable.STOPS.get(p.stops[trip.j]);
        long alight = trip.board + (p.offsets[trip.j] - p.offsets[trip.i]) * 60L;
        double[][] walk1 = {from.at, a.at()}, walk2 = {b.at(), to.at};
        String transit = "<transit_details><departure_stop>" + location("location", a.at()) + "<name>" + escape(a.name()) + "</name></departure_stop>"
                + "<arrival_stop>" + location("location", b.at()) + "<name>" + escape(b.name()) + "</name></arrival_stop>"
                + time("departure_time", trip.board) + time("arrival_time", alight) + "<headsign>" + escape(p.destination) + "</headsign>"
                + "<line><name>" + escape(Timetable.ROUTE_NAMES.get(p.routeNo)) + "</name><short_name>" + p.routeNo.replaceFirst("^0+(?=.)", "")
                + "</short_name></line><num_stops>" + (trip.j - trip.i) + "</num_stops></transit_details>";
        return "<route><leg>" + step("WALKING", walk1, trip.board - trip.leave, "Walk to " + a.name(), "")
                + step("TRANSIT", ride, alight - trip.board, "Bus towards " + p.destination, transit)
                + step("WALKING", walk2, trip.arrive - alight, "Walk to " + to.name, "")
                + value("duration", trip.arrive - trip.leave, minutes(trip.arrive - trip.leave))
                + value("distance", Math.round(metres(walk1) + metres(ride) + metres(walk2)), distance(metres(walk1) + metres(ride) + metres(walk2)))
                + location("start_location", from.at) + location("end_location", to.at) + "<start_address>" + escape(from.address)
                + "</start_address><end_address>" + escape(to.address) + "</end_address>"
                + time("departure_time", trip.leave) + time("arrival_time", trip.arrive) + "</leg></route>";
    }

    private static String step(String mode, double[][] line, long seconds, String instructions, String details) {
        return "<step><travel_mode>" + mode + "</travel_mode>" + location("start_location", line[0]) + location("end_location", line[line.length - 1])
                + "<polyline><points>" + encode(line) + "</points></polyline>" + value("duration", seconds, minutes(seconds))
                + "<html_instructions>" + escape(instructions) + "</html_instructions>"
                + value("distance", Math.round(metres(line)), distance(metres(line))) + details + "</step>";
    }

    /** Google's encoded polyline: each point's latitude and longitude in 1e-5 degrees, less the previous point's, in 5-bit chunks. */
    private static String encode(double[][] line) {
        StringBuilder out = new StringBuilder();
        long[] last = new long[2];
        for (double[] point : line) {
            for (int k = 0; k < 2; k++) {
                long e5 = Math.round(point[k] * 1e5), v = (e5 - last[k]) << 1;
                last[k] = e5;
                for (v = v < 0 ? ~v : v; v >= 0x20; v >>= 5) {
                    out.append((char) ((0x20 | (v & 0x1f)) + 63));
                }
                out.append((char) (v + 63));
            }
        }
        return out.toString();
    }

    private static long walk(double[] a, double[] b) {
        return Math.round(Timetable.distance(a, b));
    }

    private static double metres(double[][] line) {
        double m = 0;
        for (int k = 1; k < line.length; k++) {
            m += Timetable.distance(line[k - 1], line[k]);
        }
        return m;
    }

    private static String minutes(long seconds) {
        long m = Math.max(1, Math.round(seconds / 60.0));
        return m + (m == 1 ? " min" : " mins");
    }

    private static String distance(double metres) {
        return metres < 1000 ? Math.round(metres) + " m" : String.format(Locale.US, "%.1f km", metres / 1000);
    }

    private static String location(String tag, double[] at) {
        return "<" + tag + "><lat>" + at[0] + "</lat><lng>" + at[1] + "</lng></" + tag + ">";
    }

    private static String value(String tag, long value, String text) {
        return "<" + tag + "><value>" + value + "</value><text>" + text + "</text></" + tag + ">";
    }

    private static String time(String tag, long t) {
        return "<" + tag + "><value>" + t + "</value><text>" + Timetable.clock(t, "h:mma") + "</text><time_zone>" + Timetable.ZONE + "</time_zone></" + tag + ">";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
