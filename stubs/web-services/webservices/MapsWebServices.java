// Test stand-in for Google's Places and Directions web services (https://maps.googleapis.com/maps/api/...),
// answering from the place list in places.tsv beside this class.
package webservices;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapsWebServices {

    public static final String HOST = "maps.googleapis.com";
    static final double SPEED = 10.0; // metres per second, for directions durations
    static final int STEPS = 4;

    /** Routes https://maps.googleapis.com to this class in this JVM; other URLs keep the JDK handlers. Safe to call repeatedly. */
    public static synchronized void install() {
        if (System.getProperty("webservices.installed") != null) return;
        final URL jdkContext;
        try {
            jdkContext = new URL("https://localhost/"); // made before the factory, so it keeps the JDK's https handler
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
        final URLStreamHandler https = new URLStreamHandler() {
            protected URLConnection openConnection(URL u) throws IOException {
                // Only the maps host is answered, from places.tsv inside the JVM, so nothing goes
                // over the network.
                if (HOST.equalsIgnoreCase(u.getHost())) return new Connection(u);
                return new URL(jdkContext, u.toExternalForm()).openConnection();
            }
            protected URLConnection openConnection(URL u, Proxy p) throws IOException {
                if (HOST.equalsIgnoreCase(u.getHost())) return new Connection(u);
                return new URL(jdkContext, u.toExternalForm()).openConnection(p);
            }
            protected int getDefaultPort() { return 443; }
        };
        try {
            URL.setURLStreamHandlerFactory(p -> "https".equalsIgnoreCase(p) ? https : null);
        } catch (Error alreadySet) {
            // a factory is already installed (e.g. by another class loader)
        }
        System.setProperty("webservices.installed", "true");
    }

    static class Connection extends URLConnection {
        Connection(URL u) { super(u); }
        public void connect() { connected = true; }
        public String getContentType() { return "application/json; charset=UTF-8"; }
        public InputStream getInputStream() throws IOException {
            try {
                // Any request to the host gets a JSON answer and no API key is checked, unlike the
                // real service, which refuses requests without one.
                return new ByteArrayInputStream(answer(url).getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    static class Place {
        String id, name, address; double lat, lng; List<String> types;
    }

    static List<Place> places() throws IOException {
        List<Place> list = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                MapsWebServices.class.getResourceAsStream("places.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\t");
                Place p = new Place();
                p.id = f[0]; p.name = f[1]; p.address = f[2];
                p.lat = Double.parseDouble(f[3]); p.lng = Double.parseDouble(f[4]);
                p.types = Arrays.asList(f[5].split("\\|"));
                list.add(p);
            }
        }
        return list;
    }

    /** The JSON text answering a maps.googleapis.com URL. */
    public static String answer(URL url) throws IOException, JSONException {
        Map<String, String> q = new HashMap<>();
        if (url.getQuery() != null) {
            for (String pair : url.getQuery().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String path = url.getPath();
        JSONObject out = new JSONObject();
        if (path.endsWith("/place/autocomplete/json")) {
            String input = q.getOrDefault("input", "").toLowerCase(Locale.ROOT);
            JSONArray preds = new JSONArray();
            for (Place p : places()) {
                String description = p.name + ", " + p.address;
                // Matching is a plain case-insensitive substring test on name and address over the
                // fixed list, with no ranking or limit, unlike the real service's predictions.
                if (description.toLowerCase(Locale.ROOT).contains(input)) {
                    preds.put(new JSONObject().put("description", description).put("place_id", p.id));
                }
            }
            out.put("predictions", preds).put("status", preds.length() > 0 ? "OK" : "ZERO_RESULTS");
        } else if (path.endsWith("/place/details/json")) {
            out.put("status", "NOT_FOUND");
            for (Place p : places()) {
                if (p.id.equals(q.get("placeid"))) {
                    out.put("result", placeJson(p).put("formatted_address", p.address)).put("status", "OK");
                }
            }
        } else if (path.endsWith("/place/nearbysearch/json") || path.endsWith("/place/search/json")) {
            String name = q.containsKey("name") ? q.get("name").replace("\"", "").toLowerCase(Locale.ROOT) : null;
            List<String> types = q.containsKey("types") ? Arrays.asList(q.get("types").split("\\|")) : null;
            String[] loc = q.get("location").split(",");
            double lat = Double.parseDouble(loc[0]), lng = Double.parseDouble(loc[1]);
            List<Place> found = new ArrayList<>();
            for (Place p : places()) {
                boolean nameOk = name == null || p.name.toLowerCase(Locale.ROOT).contains(name);
                boolean typeOk = types == null || !Collections.disjoint(types, p.types);
                if (nameOk && typeOk) found.add(p);
            }
            // Any radius is ignored: every match comes back, nearest first by straight-line
            // distance, however far away it is, where the real search is bounded.
            found.sort(Comparator.comparingDouble(p -> metres(lat, lng, p.lat, p.lng)));
            JSONArray results = new JSONArray();
            for (Place p : found) results.put(placeJson(p).put("vicinity", p.address));
            out.put("results", results).put("status", found.isEmpty() ? "ZERO_RESULTS" : "OK");
        } else if (path.endsWith("/directions/json")) {
            String[] o = q.get("origin").split(","), d = q.get("destination").split(",");
            double lat0 = Double.parseDouble(o[0]), lng0 = Double.parseDouble(o[1]);
            double lat1 = Double.parseDouble(d[0]), lng1 = Double.parseDouble(d[1]);
            JSONArray steps = new JSONArray();
            int total = 0, totalTime = 0;
            double pLat = lat0, pLng = lng0;
            // The route is the straight line cut into STEPS equal legs timed at SPEED, not a road
            // route like the one the real Directions service returns.
            for (int i = 1; i <= STEPS; i++) {
                double sLat = lat0 + (lat1 - lat0) * i / STEPS, sLng = lng0 + (lng1 - lng0) * i / STEPS;
                int dist = (int) Math.round(metres(pLat, pLng, sLat, sLng));
                int time = (int) Math.round(dist / SPEED);
                steps.put(new JSONObject().put("distance", new JSONObject().put("value", dist))
                        .put("duration", new JSONObject().put("value", time))
                        .put("start_location", latLng(pLat, pLng)).put("end_location", latLng(sLat, sLng)));
                total += dist; totalTime += time;
                pLat = sLat; pLng = sLng;
            }
            JSONObject leg = new JSONObject().put("distance", new JSONObject().put("value", total))
                    .put("duration", new JSONObject().put("value", totalTime))
                    .put("start_location", latLng(lat0, lng0)).put("end_location", latLng(lat1, lng1))
                    .put("steps", steps);
            out.put("routes", new JSONArray().put(new JSONObject().put("legs", new JSONArray().put(leg))))
                    .put("status", "OK");
        } else {
            out.put("status", "INVALID_REQUEST");
        }
        return out.toString();
    }

    static JSONObject placeJson(Place p) throws JSONException {
        return new JSONObject().put("place_id", p.id).put("name", p.name).put("types", new JSONArray(p.types))
                .put("geometry", new JSONObject().put("location", latLng(p.lat, p.lng)));
    }

    static JSONObject latLng(double lat, double lng) throws JSONException {
        return new JSONObject().put("lat", lat).put("lng", lng);
    }

    /** Haversine distance in metres. */
    public static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }
}
