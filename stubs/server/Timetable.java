// Stand-in for TransLink's network data behind the stand-in servers: the app's stops and routes (src/main/assets) run by timetable.properties.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.stream.LongStream;

final class Timetable {
    static final ZoneId ZONE = ZoneId.of("America/Vancouver");
    static final double BUS_SPEED = 250; // metres a minute, stops included

    record Stop(String number, String name, double[] at) {}

    static final Map<String, Stop> STOPS = new HashMap<>();
    static final Map<String, String> ROUTE_NAMES = new HashMap<>();
    static final List<Pattern> PATTERNS = new ArrayList<>();

    static {
        try {
            Properties stops = load(Files.newInputStream(Paths.get("src/main/assets/stops.properties")));
            for (String id : stops.stringPropertyNames()) {
                String[] s = stops.getProperty(id).split(",");
                STOPS.put(s[0], new Stop(s[0], s[1], new double[]{Double.parseDouble(s[2]), Double.parseDouble(s[3])}));
            }
            Properties routes = load(Files.newInputStream(Paths.get("src/main/assets/routes.properties")));
            for (String id : routes.stringPropertyNames()) {
                String[] r = routes.getProperty(id).split(",");
                ROUTE_NAMES.put(r[0], r[1]);
            }
            Properties timetable = load(resource("timetable.properties"));
            for (String key : timetable.stringPropertyNames()) {
                PATTERNS.add(new Pattern(key, timetable.getProperty(key)));
            }
            PATTERNS.sort(Comparator.comparing(p -> p.routeNo + "-" + p.name));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** One pattern of a route: its stops in order and the buses leaving the first stop every headway minutes. */
    static final class Pattern {
        final String routeNo, name, direction, destination;
        final String[] stops;
        final int first, last, headway; // minutes of the service day
        final int[] offsets; // minutes from the first stop to each stop

        Pattern(String key, String value) {
            String[] v = value.split("\\|");
            routeNo = key.split("-")[0];
            name = key.split("-")[1];
            direction = v[0];
            destination = v[1];
            first = minutes(v[2]);
            last = minutes(v[3]);
            // Every bus of a pattern runs one fixed headway from first to last, the same each day,
            // unlike TransLink's timetables, whose trips vary by time and day.
            headway = Integer.parseInt(v[4]);
            stops = v[5].split(" ");
            offsets = new int[stops.length];
            for (int i = 1; i < stops.length; i++) {
                // Travel times come from straight-line distance at BUS_SPEED, at least one minute
                // a stop, rather than from a published schedule; e.g. stops 600 m apart come 2
                // minutes apart.
                offsets[i] = offsets[i - 1] + (int) Math.max(1, Math.round(distance(at(stops[i - 1]), at(stops[i])) / BUS_SPEED));
            }
        }

        int indexOf(String stop) {
            return List.of(stops).indexOf(stop);
        }

        /** Time (epoch seconds) the first bus leaving stop i at or after t leaves, or Long.MAX_VALUE. */
        long next(int i, long t) {
            long best = Long.MAX_VALUE;
            for (long s0 : days(t, first + offsets[i])) {
                long k = Math.max(0, Math.floorDiv(t - s0 + headway * 60L - 1, headway * 60L));
                if (first + k * headway <= last) {
                    best = Math.min(best, s0 + k * headway * 60);
                }
            }
            return best;
        }

        /** Time (epoch seconds) the last bus leaving stop i at or before t leaves, or Long.MIN_VALUE. */
        long previous(int i, long t) {
            long best = Long.MIN_VALUE;
            for (long s0 : days(t, first + offsets[i])) {
                if (t >= s0) {
                    best = Math.max(best, s0 + Math.min((t - s0) / (headway * 60L), (last - first) / headway) * headway * 60);
                }
            }
            return best;
        }

        /** Where the bus that left the first stop at start is at t: between the two stops it runs between. */
        double[] position(long start, long t) {
            double m = (t - start) / 60.0;
            int i = 0;
            while (i < offsets.length - 2 && offsets[i + 1] <= m) {
                i++;
            }
            // Buses move straight between stops at an even pace, where real buses follow the
            // streets.
            double f = Math.min(1, Math.max(0, (m - offsets[i]) / (offsets[i + 1] - offsets[i])));
            double[] a = at(stops[i]), b = at(stops[i + 1]);
            return new double[]{a[0] + f * (b[0] - a[0]), a[1] + f * (b[1] - a[1])};
        }
    }

    static double[] at(String stop) {
        return STOPS.get(stop).at;
    }

    /** The epoch second at the given minutes of the service days of yesterday, today and tomorrow. */
    private static long[] days(long t, int minutes) {
        LocalDate d = Instant.ofEpochSecond(t).atZone(ZONE).toLocalDate();
        return LongStream.of(-1, 0, 1).map(n -> d.plusDays(n).atStartOfDay().plusMinutes(minutes).atZone(ZONE).toEpochSecond()).toArray();
    }

    private static int minutes(String hm) {
        String[] s = hm.split(":");
        return Integer.parseInt(s[0]) * 60 + Integer.parseInt(s[1]);
    }

    static double distance(double[] a, double[] b) {
        double x = Math.toRadians(b[1] - a[1]) * Math.cos(Math.toRadians((a[0] + b[0]) / 2));
        return Math.hypot(x, Math.toRadians(b[0] - a[0])) * 6371000;
    }

    /** The time as TransLink and Google write it, e.g. "5:42pm". */
    static String clock(long t, String pattern) {
        return DateTimeFormatter.ofPattern(pattern, Locale.US).format(Instant.ofEpochSecond(t).atZone(ZONE)).toLowerCase(Locale.US);
    }

    static long now() {
        return Instant.now().getEpochSecond(); // the wall clock, also where Robolectric fakes System.currentTimeMillis()
    }

    static InputStream resource(String name) {
        return Timetable.class.getResourceAsStream("/server/" + name);
    }

    static Properties load(InputStream in) throws IOException {
        try (in) {
            Properties p = new Properties();
            p.load(in);
            return p;
        }
    }

    static Map<String, String> query(URI uri) {
        Map<String, String> q = new HashMap<>();
        for (String kv : uri.getRawQuery() == null ? new String[0] : uri.getRawQuery().split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) {
                q.put(kv.substring(0, e), URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    /** Serves the handler on 127.0.0.1 at a free port, on daemon threads, and answers its base URL. */
    static String serve(HttpHandler handler, String path) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", ex -> {
                try {
                    handler.handle(ex);
                } catch (RuntimeException e) {
                    reply(ex, 500, "text/plain", e.toString());
                }
            });
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            }));
            Thread starter = new Thread(server::start); // the dispatcher thread takes the daemon flag of this one
            starter.setDaemon(true);
            starter.start();
            starter.join();
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
