/*
 * Stand-in for Google's geocoding server (https://maps.googleapis.com/maps/api/geocode/json), which
 * can't be reached here (see README). It answers reverse geocoding requests over HTTPS on
 * 127.0.0.1:443, in a process of its own, with the places of places.tsv, nearest to the requested
 * latlng first, in the JSON shape the app reads; a request without a usable latlng gets no results.
 * The test JVM's settings point maps.googleapis.com at 127.0.0.1 and trust this server's
 * certificate, which the build makes.
 */
package geocoding;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GeocodingServer {
    private static final List<String[]> PLACES = new ArrayList<String[]>();
    private static Process sServer;

    /**
     * Starts the server in a JVM of its own, unless it runs. (The test JVM's own TLS server can't
     * start beside the Conscrypt provider that Robolectric installs.)
     */
    public static synchronized void start() throws Exception {
        if (sServer != null) {
            return;
        }
        String classes = new File(GeocodingServer.class.getResource("places.tsv").toURI()).getParentFile().getParent();
        sServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
                "-Djavax.net.ssl.trustStorePassword=" + System.getProperty("javax.net.ssl.trustStorePassword"),
                "-cp", classes, GeocodingServer.class.getName())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        final Process server = sServer;
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // the server says when it listens
        if (new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine() == null) {
            sServer = null;
            throw new IllegalStateException("the geocoding stand-in did not start (port 443 needs root)");
        }
    }

    public static synchronized void stop() throws InterruptedException {
        if (sServer != null) {
            sServer.destroy();
            sServer.waitFor();
            sServer = null;
        }
    }

    /** Serves until killed; its key is the one in the trust store that the app's JVM trusts. */
    public static void main(String[] args) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                GeocodingServer.class.getResourceAsStream("places.tsv"), StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            PLACES.add(line.split("\t"));
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/maps/api/geocode/json", exchange -> {
            byte[] body = reverseGeocode(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("listening");
    }

    static String reverseGeocode(String query) {
        double[] latlng = null;
        for (String param : query == null ? new String[0] : query.split("&")) {
            if (param.startsWith("latlng=")) {
                String[] values = URLDecoder.decode(param.substring(7), StandardCharsets.UTF_8).split(",");
                try {
                    latlng = new double[] {Double.parseDouble(values[0]), Double.parseDouble(values[1])};
                } catch (RuntimeException e) {
                    latlng = null;
                }
            }
        }
        StringBuilder json = new StringBuilder("{\"results\":[");
        if (latlng != null) {
            final double[] point = latlng;
            List<String[]> nearest = new ArrayList<String[]>(PLACES);
            nearest.sort(Comparator.comparingDouble(place -> distance(point, place)));
            for (String[] place : nearest) {
                json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
                        .append("{\"formatted_address\":\"")
                        .append(place[2].replace("\\", "\\\\").replace("\"", "\\\""))
                        .append("\"}");
            }
        }
        return json.append("],\"status\":\"").append(latlng == null ? "INVALID_REQUEST" : "OK").append("\"}").toString();
    }

    /** equirectangular distance in degrees, good enough to rank nearby places */
    private static double distance(double[] point, String[] place) {
        double latitude = Double.parseDouble(place[0]);
        double dx = (Double.parseDouble(place[1]) - point[1]) * Math.cos(Math.toRadians((latitude + point[0]) / 2));
        double dy = latitude - point[0];
        return Math.sqrt(dx * dx + dy * dy);
    }
}
