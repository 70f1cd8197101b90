/*
 * Opens HTTPS connections to the package server, fetches small files into memory and reports the
 * state of the active network. Both `holeKlein` variants go through `oeffnen`, which checks the
 * path and base address, enforces HTTPS, sets timeouts and disables redirects and compression
 * before any request is sent. `holeKlein` adds a conditional request through a one-element ETag
 * array, maps 304 and 404 to their own exceptions and caps the body size. `verbunden` and
 * `gemessen` read the active network from `ConnectivityManager`; the downloader uses them to wait
 * for a connection or to pause on metered networks.
 */
package de.zalnevex.design;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** HTTP-Mechanik gegen den Paket-Server — HTTPS zwingend. Nur Bytes rein, Dateien raus. */
final class PaketNetz {
    static final String BASIS = "https://pakete.beispiel.example/design/";
    static volatile String testBasis;

    static void testBasisLesen(Context context) {
    }

    /** Größe in Bytes (20 MiB). */
    static final long MOBIL_FRAGEN_AB = 20L * 1024 * 1024;
    /**
     * The connect timeout is 8 s, and the read timeout is 20 s of silence between reads, not a
     * limit on the whole transfer.
     */
    static final int VERBINDUNG_MS = 8_000;
    static final int LESEN_MS = 20_000;

    private PaketNetz() {
    }

    static HttpURLConnection oeffnen(String pfad) throws IOException {
        return oeffnen(BASIS, pfad);
    }

    static HttpURLConnection oeffnen(String basis, String pfad) throws IOException {
        // The path is checked before the base because the two are simply joined by string
        // concatenation into the URL.
        if (!PaketSicherheit.pfadOk(pfad)) {
            throw new IOException("Ungültiger Pfad");
        }
        /* Nur die eigenen Server (Pakete und App-Update) sind als Ziel erlaubt. */
        if (!basis.startsWith("https://pakete.beispiel.example/") && !basis.startsWith(AppUpdate.BASIS)) {
            throw new IOException("Unbekannte Adresse");
        }
        URL url = new URL(basis + pfad);
        if (!"https".equals(url.getProtocol())) {
            throw new IOException("Nur HTTPS");
        }
        HttpURLConnection verbindung = (HttpURLConnection) url.openConnection();
        verbindung.setConnectTimeout(VERBINDUNG_MS);
        verbindung.setReadTimeout(LESEN_MS);
        // A 3xx reply is therefore returned as its status code; `holeKlein`, for example, turns a
        // 302 into IOException "HTTP 302".
        verbindung.setInstanceFollowRedirects(false); // Umleitungen = keine stillen Ziele
        // Identity encoding keeps Content-Length equal to the bytes written to disk, which the
        // downloader's range and size checks compare against.
        verbindung.setRequestProperty("Accept-Encoding", "identity"); // Bytes = Platte
        verbindung.setRequestProperty("User-Agent", "Beispiel-App");
        return verbindung;
    }

    /** Eine kleine Datei komplett holen, höchstens grenze Bytes; etag[0] dient der
     *  bedingten Anfrage und erhält den neuen ETag. */
    static byte[] holeKlein(String pfad, long grenze, String[] etag) throws IOException {
        return holeKlein(BASIS, pfad, grenze, etag);
    }

    /**
     * `etag` is an in/out array: null skips both the If-None-Match header and ETag capture. After
     * a 200, `etag[0]` is overwritten and can become null if the reply has no ETag.
     */
    static byte[] holeKlein(String basis, String pfad, long grenze, String[] etag) throws IOException {
        HttpURLConnection verbindung = oeffnen(basis, pfad);
        try {
            if (etag != null && etag[0] != null && !etag[0].isEmpty()) {
                verbindung.setRequestProperty("If-None-Match", etag[0]);
            }
            int code = verbindung.getResponseCode();
            if (code == 304) {
                throw new NichtGeaendert();
            }
            if (code == 404) {
                throw new NichtGefunden();
            }
            if (code != 200) {
                throw new IOException("HTTP " + code);
            }
            if (etag != null) {
                etag[0] = verbindung.getHeaderField("ETag");
            }
            // `getContentLengthLong` returns -1 when the length is unknown, so this check passes
            // and the read loop enforces the limit instead.
            long laenge = verbindung.getContentLengthLong();
            if (laenge > grenze) {
                throw new IOException("Datei zu groß");
            }
            ByteArrayOutputStream koerper = new ByteArrayOutputStream(
                    laenge > 0 ? (int) laenge : 8 * 1024);
            try (InputStream in = verbindung.getInputStream()) {
                byte[] puffer = new byte[16 * 1024];
                int n;
                while ((n = in.read(puffer)) > 0) {
                    koerper.write(puffer, 0, n);
                    // The size is checked after each write, so at most grenze plus one 16 KiB
                    // chunk is buffered before aborting; with grenze 1000, a body reaching 1001
                    // bytes fails.
                    if (koerper.size() > grenze) {
                        throw new IOException("Datei zu groß");
                    }
                }
            }
            return koerper.toByteArray();
        } finally {
            verbindung.disconnect();
        }
    }

    /** Antwort 304: die Datei hat sich seit dem übergebenen ETag nicht geändert. */
    static final class NichtGeaendert extends IOException {
        NichtGeaendert() {
            super("304");
        }
    }

    /** Antwort 404: die Datei gibt es auf dem Server nicht. */
    static final class NichtGefunden extends IOException {
        NichtGefunden() {
            super("404");
        }
    }

    /** Aktives Netz mit Internet-Fähigkeit vorhanden? */
    static boolean verbunden(Context context) {
        ConnectivityManager verwalter = context.getSystemService(ConnectivityManager.class);
        // A missing service, no active network or missing capabilities all count as offline.
        if (verwalter == null) {
            return false;
        }
        Network aktiv = verwalter.getActiveNetwork();
        if (aktiv == null) {
            return false;
        }
        NetworkCapabilities fähig = verwalter.getNetworkCapabilities(aktiv);
        return fähig != null && fähig.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /** Ist das aktive Netz gemessen (z. B. mobile Daten)? */
    static boolean gemessen(Context context) {
        ConnectivityManager verwalter = context.getSystemService(ConnectivityManager.class);
        return verwalter != null && verwalter.isActiveNetworkMetered();
    }
}
