/*
 * Checks the weather part of Widgets against a local server that answers from a file of rows:
 * latitude, longitude, temperature, code and day flag. wetterLaden stores an answer in the
 * preferences wTemp, wCode, wTag and wZeit, and wetterZeichnen decides from wZeit whether to load
 * again.
 */
package de.zalnevex.design;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.WetterServer;

/** Widgets' weather: reading the service's answer, and when it is loaded again. */
@RunWith(RobolectricTestRunner.class)
public class WetterTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Application c = RuntimeEnvironment.getApplication();
    private final SharedPreferences p = Widgets.prefs(c);

    @Test
    public void antwortWirdGelesenFehlerLassenDenStandStehen() throws Exception {
        try (WetterServer s = WetterServer.starten(daten("53.87 10.69 -3.6 71 1", "52.52 13.38 18.2 95 0"))) {
            // No place is set yet, so loading fails.
            assertFalse(Widgets.wetterLaden(c));
            ort(53.87f, 10.69f);
            assertTrue(Widgets.wetterLaden(c));
            assertEquals(-3.6f, p.getFloat("wTemp", 0), 1e-6);
            assertEquals(71, p.getInt("wCode", 0));
            assertTrue(p.getBoolean("wTag", false));
            assertTrue(Math.abs(System.currentTimeMillis() - p.getLong("wZeit", 0)) < 60_000);
            // These coordinates are answered with the 52.52 13.38 row, whose day flag 0 makes wTag
            // false.
            ort(52.5162f, 13.3777f);
            assertTrue(Widgets.wetterLaden(c));
            assertEquals(95, p.getInt("wCode", 0));
            assertFalse(p.getBoolean("wTag", true));
            ort(1f, 2f);
            // There is no row for (1, 2): loading fails and the stored 18.2 stays.
            assertFalse(Widgets.wetterLaden(c));
            assertEquals(18.2f, p.getFloat("wTemp", 0), 1e-6);
        }
        // Text and icon are chosen separately: code 4 has an unknown text but still the overcast
        // icon, and 81 gives the showers text with the rain icon.
        assertEquals(R.string.wz_schnee, Widgets.wetterText(71));
        assertEquals(R.drawable.ic_wetter_schnee, Widgets.wetterIcon(86, true));
        assertEquals(R.string.wz_schauer, Widgets.wetterText(81));
        assertEquals(R.drawable.ic_wetter_regen, Widgets.wetterIcon(81, false));
        assertEquals(R.string.wz_unbekannt, Widgets.wetterText(4));
        assertEquals(R.drawable.ic_wetter_bedeckt, Widgets.wetterIcon(4, true));
    }

    @Test
    public void neuGeladenWirdAbFuenfundzwanzigMinutenOderAufWunsch() throws Exception {
        try (WetterServer s = WetterServer.starten(daten("53.87 10.69 5.0 0 1"))) {
            ort(53.87f, 10.69f);
            // wTemp starts at 1 and the server sends 5, so the result shows whether drawing
            // reloaded. It does not at 20 minutes, but it does when forced, at 27 minutes (past
            // 25) and when wZeit lies an hour in the future.
            assertEquals(1f, zeichnen(20, false), 0);
            assertEquals(5f, zeichnen(20, true), 0);
            assertEquals(5f, zeichnen(27, false), 0);
            assertEquals(5f, zeichnen(-60, false), 0);
        }
    }

    /** Draws with weather of this age (minutes; negative: from the future) and returns wTemp. */
    private float zeichnen(int alterMin, boolean frisch) {
        p.edit().putFloat("wTemp", 1f).putInt("wCode", 0)
                .putLong("wZeit", System.currentTimeMillis() - alterMin * 60_000L).apply();
        // With no widget ids nothing is drawn; only the reload decision and its loading run take
        // place.
        Widgets.wetterZeichnen(c, AppWidgetManager.getInstance(c), new int[0], frisch);
        return p.getFloat("wTemp", 0);
    }

    private void ort(float lat, float lon) {
        p.edit().putString("ortModus", "hand").putString("mName", "Probe")
                .putFloat("mLat", lat).putFloat("mLon", lon).apply();
    }

    private Path daten(String... zeilen) throws Exception {
        // newFile fails if the file already exists, so daten can be called only once per test.
        Path d = tmp.newFile("wetter.tsv").toPath();
        Files.writeString(d, String.join("\n", zeilen) + "\n");
        return d;
    }
}
