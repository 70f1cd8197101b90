package de.zalnevex.design;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.io.File;
import java.nio.file.Files;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import stubs.PaketServer;

/** Test helper: the stand-in server (stubs/) on a folder the test fills, a network with internet, waiting. */
final class StandIn implements AutoCloseable {

    /** A well-formed DER ECDSA signature (r = s = 1) that no key of the maker made. */
    static final byte[] FREMDE_SIGNATUR = "MAYCAQECAQE=".getBytes();

    final File ordner;
    final PaketServer server;

    StandIn(File ordner) throws Exception {
        this.ordner = ordner;
        server = PaketServer.starten(ordner.toPath());
        // Robolectric's default network has no internet capability; PaketNetz.verbunden needs it.
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
    }

    /** Legt eine Datei unter ihrem URL-Pfad ab, z. B. "design/manifest.json". */
    byte[] schreiben(String pfad, byte[] inhalt) throws Exception {
        File f = new File(ordner, pfad);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), inhalt);
        return inhalt;
    }

    /** Die Pfade der Anfragen ab Nummer von, in Reihenfolge. */
    String pfade(int von) {
        StringBuilder sb = new StringBuilder();
        for (int i = von; i < server.anfragen.size(); i++) {
            sb.append(sb.length() > 0 ? " " : "").append(server.anfragen.get(i).pfad);
        }
        return sb.toString();
    }

    @Override
    public void close() {
        server.close();
    }
}
