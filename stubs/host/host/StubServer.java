// Stand-in for the outside servers the app calls (Uber's estimates, Google's directions,
// geocoding and places, and the rides service): one server on 127.0.0.1:80 (http) and :443
// (https, with the key pair the build makes in target/stubs.p12) that computes each answer from
// the request and the places and cars in stubs/rides.tsv. stubs/hosts points the hosts at it.
// Usable alone, from the project's folder, as root: java -cp target/test-classes host.StubServer
package host;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    /** Cars farther than this from the origin are not listed. */
    private static final double NEAR_MILES = 3;
    /** Trips are driven at this speed along roads this much longer than the straight line. */
    private static final double MILES_PER_HOUR = 18, ROAD_FACTOR = 1.3;

    private static ServerSocket[] sServers;

    /** One row of stubs/rides.tsv. */
    private static final class Row {
        final String kind, name, extra;
        final double lat, lng;

        Row(String[] cells) {
            kind = cells[0];
            name = cells[1];
            extra = cells[2];
            lat = Double.parseDouble(cells[3]);
            lng = Double.parseDouble(cells[4]);
        }
    }

    private static List<Row> sRows;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in servers listen on 127.0.0.1:80 and :443");
        Thread.currentThread().join();
    }

    /** Starts the servers, unless they run already. */
    public static synchronized void start() throws Exception {
        if (sServers != null) {
            return;
        }
        sRows = Files.readAllLines(Paths.get("stubs/rides.tsv")).stream()
                .filter(line -> !line.startsWith("#") && !line.isEmpty())
                .map(line -> new Row(line.split("\t")))
                .collect(Collectors.toList());

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (FileInputStream in = new FileInputStream("target/stubs.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        InetAddress local = InetAddress.getByName("127.0.0.1");
        sServers = new ServerSocket[]{new ServerSocket(80, 50, local),
                tls.getServerSocketFactory().createServerSocket(443, 50, local)};
        for (ServerSocket server : sServers) {
            daemon(() -> {
                while (!server.isClosed()) {
                    try {
                        Socket socket = server.accept();
                        daemon(() -> serve(socket));
                    } catch (IOException closed) {
                        // stop() closed the server.
                    }
                }
            });
        }
    }

    /** Stops the servers, as when they are down or out of reach. */
    public static synchronized void stop() throws IOException {
        for (ServerSocket server : sServers) {
            server.close();
        }
        sServers = null;
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work, "stub-server");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Answers one GET request and closes the connection. The request line is read as sent: the
     * app sends characters such as '|' unencoded, as the real servers allow.
     */
    private static void serve(Socket socket) {
        try (Socket closing = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String target = in.readLine().split(" ")[1];
            // Headers, and with them any API key or Authorization token, are read and dropped, so
            // this stub answers a request that Google's or Uber's APIs would reject for lacking
            // one.
            for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                // GET requests carry nothing the answers need in their headers.
            }
            int mark = target.indexOf('?');
            Map<String, String> query = new HashMap<>();
            for (String pair : mark < 0 ? new String[0] : target.substring(mark + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            String body;
            try {
                body = answer(mark < 0 ? target : target.substring(0, mark), query);
            } catch (RuntimeException badRequest) {
                body = null;
            }
            String status = body == null ? "404 Not Found" : "200 OK";
            byte[] bytes = (body == null ? "{\"error\":\"not found\"}" : body).getBytes(StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json; charset=utf-8\r\n"
                    + "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(bytes);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // The client went away: nothing to answer.
        }
    }

    private static String answer(String path, Map<String, String> q) {
        switch (path) {
            case "/api/1/sidecar": {
                double[] origin = point(q, "originLat", "originLng");
                double[] dest = point(q, "destLat", "destLng");
                double fare = 5 + 2 * tripMiles(origin, dest);
                return "{\"drivers\":" + array(near("sidecar", origin), row -> String.format(Locale.US,
                        "{\"DriverID\":%s,\"Latitude\":%s,\"Longitude\":%s,\"Distance\":%.2f,\"Price\":%.2f,\"FareMultiplier\":%s}",
                        row.name, row.lat, row.lng, miles(origin, row), fare * Double.parseDouble(row.extra), row.extra)) + "}";
            }
            case "/api/2/lyft": {
                List<Row> lyfts = near("lyft", point(q, "originLat", "originLng"));
                // Fewer than three cars near the origin is high demand: prices go up by a quarter.
                return "{\"drivers\":" + array(lyfts, row -> String.format(Locale.US,
                        "{\"id\":%s,\"location\":{\"lat\":%s,\"lng\":%s}}", row.name, row.lat, row.lng))
                        + ",\"pricing\":{\"pickup\":\"$2.75\",\"perMile\":\"$1.90\",\"perMinute\":\"$0.35\","
                        + "\"minimum\":\"$6.00\",\"dynamicPricing\":" + (lyfts.size() < 3 ? 25 : 0) + "}}";
            }
            case "/api/1/instantcab": {
                double[] origin = point(q, "originLat", "originLng");
                return "{\"drivers\":" + array(near("instantcab", origin), row -> String.format(Locale.US,
                        "{\"id\":%s,\"lat\":%s,\"lng\":%s,\"time_taken\":%d,\"distance\":%.2f}",
                        row.name, row.lat, row.lng, seconds(miles(origin, row) * ROAD_FACTOR), miles(origin, row))) + "}";
            }
            case "/api/1/flywheel":
                return "{\"drivers\":" + array(near("flywheel", point(q, "originLat", "originLng")), row -> String.format(Locale.US,
                        "{\"id\":%s,\"name\":\"Cab %s\",\"latitude\":%s,\"longitude\":%s}", row.name, row.name, row.lat, row.lng)) + "}";
            case "/v1/estimates/price": {
                double trip = tripMiles(point(q, "start_latitude", "start_longitude"), point(q, "end_latitude", "end_longitude"));
                // Uber's price estimates also carry product_id, surge_multiplier, duration and
                // distance for each product; these carry only the name, the low and high bounds,
                // the estimate text and the currency, and no surge ever applies.
                return "{\"prices\":[" + price("uberX", 2.20 + 1.30 * trip, 5) + "," + price("UberBLACK", 8 + 3.75 * trip, 15) + "]}";
            }
            case "/v1/estimates/time": {
                double[] start = point(q, "start_latitude", "start_longitude");
                List<String> times = new ArrayList<>();
                for (String product : new String[]{"uberX", "UberBLACK"}) {
                    List<Row> cars = near(product, start);
                    if (!cars.isEmpty()) {
                        times.add(String.format(Locale.US, "{\"display_name\":\"%s\",\"estimate\":%d}",
                                product, seconds(miles(start, cars.get(0)) * ROAD_FACTOR)));
                    }
                }
                return "{\"times\":[" + String.join(",", times) + "]}";
            }
            case "/maps/api/directions/json": {
                double miles = tripMiles(point(q.get("origin")), point(q.get("destination")));
                long seconds = seconds(miles);
                long minutes = Math.max(1, Math.round(seconds / 60.0));
                // The directions answer here is one route of one leg with only distance and
                // duration, and its status is OK whenever both points parse; Google's answers also
                // carry steps, polylines and bounds, and use other statuses such as ZERO_RESULTS.
                return String.format(Locale.US, "{\"status\":\"OK\",\"routes\":[{\"legs\":[{"
                                + "\"distance\":{\"value\":%d,\"text\":\"%.1f mi\"},"
                                + "\"duration\":{\"value\":%d,\"text\":\"%d %s\"}}]}]}",
                        Math.round(miles * 1609.34), miles, seconds, minutes, minutes == 1 ? "min" : "mins");
            }
            case "/maps/api/geocode/json": {
                // Google's geocoder takes bounds only as a bias and may answer outside them; here
                // bounds filter strictly, and a request without bounds or address throws and so
                // gets a 404.
                String[] bounds = q.get("bounds").split("\\|");
                double[] low = point(bounds[0]), high = point(bounds[1]);
                String address = q.get("address").toLowerCase(Locale.US);
                List<Row> found = sRows.stream().filter(row -> row.kind.equals("place")
                        && (row.name + ", " + row.extra).toLowerCase(Locale.US).contains(address)
                        && row.lat >= low[0] && row.lat <= high[0] && row.lng >= low[1] && row.lng <= high[1])
                        .collect(Collectors.toList());
                return "{\"status\":\"" + (found.isEmpty() ? "ZERO_RESULTS" : "OK") + "\",\"results\":" + array(found, row ->
                        String.format(Locale.US, "{\"formatted_address\":\"%s\",%s}", row.extra, geometry(row))) + "}";
            }
            case "/maps/api/place/nearbysearch/json": {
                double[] location = point(q.get("location"));
                String name = q.getOrDefault("name", "").toLowerCase(Locale.US);
                // Google's nearby search limits results to a radius and ranks them by prominence
                // unless rankby=distance is given; this stub ignores radius and rankby, returns
                // every place whose name holds the name parameter, and sorts them by distance.
                List<Row> found = sRows.stream().filter(row -> row.kind.equals("place")
                        && row.name.toLowerCase(Locale.US).contains(name))
                        .sorted(Comparator.comparingDouble(row -> miles(location, row)))
                        .collect(Collectors.toList());
                return "{\"status\":\"" + (found.isEmpty() ? "ZERO_RESULTS" : "OK") + "\",\"results\":" + array(found, row ->
                        String.format(Locale.US, "{\"name\":\"%s\",\"vicinity\":\"%s\",%s}", row.name, row.extra, geometry(row))) + "}";
            }
            default:
                return null;
        }
    }

    /** An Uber product's estimate: the fare, at least the minimum, as a range up to 30% above. */
    private static String price(String product, double fare, double minimum) {
        long low = (long) Math.floor(Math.max(fare, minimum));
        long high = (long) Math.ceil(Math.max(fare, minimum) * 1.3);
        return String.format(Locale.US, "{\"display_name\":\"%s\",\"low_estimate\":%d,\"high_estimate\":%d,"
                + "\"estimate\":\"$%d-%d\",\"currency_code\":\"USD\"}", product, low, high, low, high);
    }

    private static String geometry(Row row) {
        return String.format(Locale.US, "\"geometry\":{\"location\":{\"lat\":%s,\"lng\":%s}}", row.lat, row.lng);
    }

    private static String array(List<Row> rows, Function<Row, String> json) {
        return rows.stream().map(json).collect(Collectors.joining(",", "[", "]"));
    }

    /** The cars of one kind within NEAR_MILES of the point, nearest first. */
    private static List<Row> near(String kind, double[] point) {
        return sRows.stream().filter(row -> row.kind.equals(kind) && miles(point, row) <= NEAR_MILES)
                .sorted(Comparator.comparingDouble(row -> miles(point, row)))
                .collect(Collectors.toList());
    }

    private static double[] point(Map<String, String> q, String lat, String lng) {
        return new double[]{Double.parseDouble(q.get(lat)), Double.parseDouble(q.get(lng))};
    }

    /** "lat,lng" as a point. */
    private static double[] point(String latLng) {
        String[] parts = latLng.split(",");
        return new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
    }

    private static double tripMiles(double[] from, double[] to) {
        return miles(from, to[0], to[1]) * ROAD_FACTOR;
    }

    private static long seconds(double roadMiles) {
        return Math.round(roadMiles / MILES_PER_HOUR * 3600);
    }

    private static double miles(double[] from, Row row) {
        return miles(from, row.lat, row.lng);
    }

    /** Great-circle distance in miles. */
    private static double miles(double[] from, double lat, double lng) {
        double dLat = Math.toRadians(lat - from[0]), dLng = Math.toRadians(lng - from[1]);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(from[0])) * Math.cos(Math.toRadians(lat)) * Math.pow(Math.sin(dLng / 2), 2);
        return 3958.8 * 2 * Math.asin(Math.sqrt(a));
    }
}
