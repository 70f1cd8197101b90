/*
 * Stand-in for the app's two own servers (pakete.beispiel.example and
 * download.muster-studio.example): a small HTTPS file server for tests and hand runs. It serves a
 * folder as is, the URL path being the path in the folder (so /design/manifest.json is
 * <ordner>/design/manifest.json, /app/version.json is <ordner>/app/version.json), the way
 * PaketNetz, PaketLader, PaketKatalog and AppUpdate read it: GET and HEAD, ETag and
 * If-None-Match (304), Range and If-Range (206 with Content-Range, 416), Content-Length, 404.
 * It signs nothing: a catalog or update file it serves fails the app's signature checks.
 * The code's fixed host names reach it through the JVM's hosts file and a trust store holding its
 * certificate (see pom.xml, stub-cert); it listens on the loopback address.
 *
 *   java stubs/PaketServer.java <ordner> <schluessel.p12> [port]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PaketServer implements AutoCloseable {

    /** One request as it arrived, with the answer's status code. */
    public static final class Anfrage {
        public final String pfad;
        public final String range;
        public final String ifRange;
        public final String ifNoneMatch;
        public volatile int code;

        Anfrage(String pfad, String range, String ifRange, String ifNoneMatch) {
            this.pfad = pfad;
            this.range = range;
            this.ifRange = ifRange;
            this.ifNoneMatch = ifNoneMatch;
        }
    }

    private static final Pattern BEREICH = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final Path ordner;
    private final HttpsServer server;
    public final List<Anfrage> anfragen = new CopyOnWriteArrayList<>();
    private final Map<String, Long> kappen = new ConcurrentHashMap<>();

    public PaketServer(Path ordner, String schluessel, int port) throws Exception {
        this.ordner = ordner.toAbsolutePath().normalize();
        char[] passwort = "stubpass".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(schluessel)) {
            ks.load(in, passwort);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, passwort);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::antworten);
        server.start();
    }

    /**
     * Started by a test on port 443 with the key store the build made (-Dstubs.keystore). Another
     * test run on this machine may hold the port for a while, so binding is retried for a minute.
     */
    public static PaketServer starten(Path ordner) throws Exception {
        for (int versuch = 0; ; versuch++) {
            try {
                return new PaketServer(ordner, System.getProperty("stubs.keystore"), 443);
            } catch (java.net.BindException belegt) {
                if (versuch >= 300) throw belegt;
                Thread.sleep(200);
            }
        }
    }

    /** The next answer for this path sends only the first n bytes of its body, then drops the connection. */
    public void kappen(String pfad, long n) {
        kappen.put(pfad, n);
    }

    @Override
    public void close() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    private void antworten(HttpExchange ex) throws IOException {
        try (ex) {
            String pfad = ex.getRequestURI().getPath();
            Anfrage a = new Anfrage(pfad, ex.getRequestHeaders().getFirst("Range"),
                    ex.getRequestHeaders().getFirst("If-Range"),
                    ex.getRequestHeaders().getFirst("If-None-Match"));
            anfragen.add(a);
            boolean kopf = "HEAD".equals(ex.getRequestMethod());
            if (!kopf && !"GET".equals(ex.getRequestMethod())) {
                senden(ex, a, 405, -1);
                return;
            }
            Path datei = ordner.resolve(pfad.substring(1)).normalize();
            if (!datei.startsWith(ordner) || !Files.isRegularFile(datei)) {
                senden(ex, a, 404, -1);
                return;
            }
            byte[] inhalt = Files.readAllBytes(datei);
            String etag = etag(inhalt);
            ex.getResponseHeaders().set("ETag", etag);
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            if (a.ifNoneMatch != null && (a.ifNoneMatch.equals("*") || a.ifNoneMatch.contains(etag))) {
                senden(ex, a, 304, -1);
                return;
            }
            long laenge = inhalt.length;
            long von = 0;
            long bis = laenge - 1;
            int code = 200;
            Matcher m = a.range != null ? BEREICH.matcher(a.range.trim()) : null;
            // A Range under an If-Range that no longer matches is ignored: the whole file comes back.
            if (m != null && m.matches() && (a.ifRange == null || a.ifRange.equals(etag))
                    && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
                if (m.group(1).isEmpty()) {
                    von = Math.max(0, laenge - Long.parseLong(m.group(2)));
                } else {
                    von = Long.parseLong(m.group(1));
                    if (!m.group(2).isEmpty()) bis = Math.min(bis, Long.parseLong(m.group(2)));
                }
                if (von >= laenge || von > bis) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + laenge);
                    senden(ex, a, 416, -1);
                    return;
                }
                code = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + von + "-" + bis + "/" + laenge);
            }
            long menge = bis - von + 1;
            Long gekappt = kopf ? null : kappen.remove(pfad);
            if (kopf) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(menge));
                senden(ex, a, code, -1);
                return;
            }
            senden(ex, a, code, menge == 0 ? -1 : menge);
            OutputStream aus = ex.getResponseBody();
            aus.write(inhalt, (int) von, (int) (gekappt != null ? Math.min(gekappt, menge) : menge));
            aus.flush();
            if (gekappt != null && gekappt < menge) {
                // Too few bytes for the announced length: the server closes the connection.
                throw new IOException("gekappt");
            }
        }
    }

    private static void senden(HttpExchange ex, Anfrage a, int code, long laenge) throws IOException {
        a.code = code;
        ex.sendResponseHeaders(code, laenge);
    }

    private static String etag(byte[] inhalt) throws IOException {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(inhalt);
            StringBuilder sb = new StringBuilder("\"");
            for (int i = 0; i < 8; i++) sb.append(String.format("%02x", d[i]));
            return sb.append('"').toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("java stubs/PaketServer.java <ordner> <schluessel.p12> [port]");
            System.exit(2);
        }
        new PaketServer(Path.of(args[0]), args[1], args.length > 2 ? Integer.parseInt(args[2]) : 443);
        System.out.println("PaketServer: " + args[0] + " auf Port " + (args.length > 2 ? args[2] : "443"));
    }
}
