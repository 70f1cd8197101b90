package stubs;

// Stand-in for the weather service api.open-meteo.com (Widgets.wetterLaden): serves the forecast
// JSON for the coordinates asked, from a data file the run gives it. One place per line,
// separated by tabs or spaces: latitude longitude temperature_2m weather_code is_day, the
// coordinates with two decimals as the app asks for them; '#' starts a comment line. The file is
// read on every request. Unknown coordinates get 404, other paths 404, missing coordinates 400.
// It listens on port 443 of the address the host name resolves to, so the JVM's hosts file points
// api.open-meteo.com here; its key is the PKCS12 store named by -Dstubs.keystore (alias "stub").
//
// By hand, after a test run has made target/stubs:
//   java -cp target/test-classes -Djdk.net.hosts.file=target/stubs/hosts \
//        -Dstubs.keystore=target/stubs/stubs.p12 stubs.WetterServer wetter.tsv

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class WetterServer implements AutoCloseable {

    public static final String HOST = "api.open-meteo.com";

    private final HttpsServer server;
    private final Path daten;

    private WetterServer(HttpsServer server, Path daten) {
        this.server = server;
        this.daten = daten;
    }

    public static WetterServer starten(Path daten) throws Exception {
        char[] pass = "stubpass".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        WetterServer w = new WetterServer(s, daten);
        s.createContext("/", w::antworten);
        s.start();
        return w;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void antworten(HttpExchange ax) throws IOException {
        int status;
        String text;
        Map<String, String> q = abfrage(ax.getRequestURI().getRawQuery());
        if (!"GET".equals(ax.getRequestMethod()) || !"/v1/forecast".equals(ax.getRequestURI().getPath())) {
            status = 404;
            text = fehler("Not Found");
        } else if (zahl(q.get("latitude")) == null || zahl(q.get("longitude")) == null) {
            status = 400;
            text = fehler("Parameter latitude and longitude required");
        } else {
            String[] ort = suchen(zahl(q.get("latitude")), zahl(q.get("longitude")));
            status = ort != null ? 200 : 404;
            text = ort != null ? vorhersage(ort, q.get("current")) : fehler("No data for these coordinates");
        }
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ax.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // one request per connection: kept-alive TLS connections stall between the JDK server and Conscrypt
        ax.getResponseHeaders().set("Connection", "close");
        ax.sendResponseHeaders(status, b.length);
        try (OutputStream out = ax.getResponseBody()) {
            out.write(b);
        }
    }

    /** The data line {lat, lon, temperature, code, is_day} for the rounded coordinates, or null. */
    private String[] suchen(double lat, double lon) throws IOException {
        String sLat = String.format(Locale.US, "%.2f", lat), sLon = String.format(Locale.US, "%.2f", lon);
        for (String zeile : Files.readAllLines(daten, StandardCharsets.UTF_8)) {
            String[] f = zeile.trim().split("\\s+");
            if (f.length < 5 || f[0].startsWith("#")) continue;
            if (String.format(Locale.US, "%.2f", Double.parseDouble(f[0])).equals(sLat)
                    && String.format(Locale.US, "%.2f", Double.parseDouble(f[1])).equals(sLon)) return f;
        }
        return null;
    }

    /** Only the "current" fields the request names, as the service does. */
    private static String vorhersage(String[] ort, String felder) {
        StringBuilder cur = new StringBuilder("\"interval\":900");
        for (String f : felder == null ? new String[0] : felder.split(",")) {
            if (f.equals("temperature_2m")) cur.append(",\"temperature_2m\":").append(Double.parseDouble(ort[2]));
            else if (f.equals("weather_code")) cur.append(",\"weather_code\":").append(Integer.parseInt(ort[3]));
            else if (f.equals("is_day")) cur.append(",\"is_day\":").append(Integer.parseInt(ort[4]));
        }
        return "{\"latitude\":" + ort[0] + ",\"longitude\":" + ort[1] + ",\"current\":{" + cur + "}}";
    }

    private static Double zahl(String s) {
        try {
            return s != null ? Double.valueOf(s) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String fehler(String grund) {
        return "{\"error\":true,\"reason\":\"" + grund + "\"}";
    }

    private static Map<String, String> abfrage(String roh) {
        Map<String, String> m = new HashMap<>();
        if (roh == null) return m;
        for (String teil : roh.split("&")) {
            int i = teil.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(teil.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(teil.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: WetterServer <data file>");
            System.exit(2);
        }
        starten(Path.of(args[0]));
        System.out.println("WetterServer: https://" + HOST + "/v1/forecast from " + args[0]);
    }
}
