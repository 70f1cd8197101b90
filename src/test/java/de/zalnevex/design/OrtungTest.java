/*
 * Robolectric tests for Ortung. They cover how the location mode defaults from the device's
 * location feature, and how permission and the standortAn preference together decide erlaubt. They
 * also cover which coordinates koordinaten returns in each mode, and that letzterStandort picks
 * the newest last-known fix only once a location permission is held. State is set through the
 * shared preferences from Widgets.prefs and through Robolectric shadows of the package manager,
 * the application and LocationManager.
 */
package de.zalnevex.design;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Ortung: mode, permission and switch, coordinates per mode, last known location. */
@RunWith(RobolectricTestRunner.class)
public class OrtungTest {

    private final Application c = RuntimeEnvironment.getApplication();
    /**
     * The test edits the same preferences that Ortung reads, so each edit changes what the next
     * Ortung call returns; Robolectric gives every test a fresh application, so values do not
     * carry over.
     */
    private final SharedPreferences p = Widgets.prefs(c);

    @Test
    public void ohneEinstellungFolgtDerModusDerOrtungsfunktion() {
        // With no ortModus stored and no location feature, the mode falls back to standard and
        // hatOrt reports no location support.
        assertEquals("standard", Ortung.modus(c));
        assertFalse(Ortung.hatOrt(c));
        shadowOf(c.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        // Turning on the location feature alone switches the default mode to auto, with no
        // preference written.
        assertEquals("auto", Ortung.modus(c));
        assertFalse(Ortung.erlaubt(c));
        // Fine location permission is enough while standortAn is unset; writing it as false below
        // withdraws erlaubt even though the permission is still held.
        shadowOf(c).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(Ortung.erlaubt(c));
        p.edit().putBoolean("standortAn", false).apply();
        assertFalse(Ortung.erlaubt(c));
    }

    @Test
    public void koordinatenJeModus() {
        shadowOf(c.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        shadowOf(c).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // mLat is stored as a string with a decimal comma and mLon as a float, and both are
        // expected to parse. In auto mode with permission but no lat/lon stored yet, koordinaten
        // returns null rather than the hand-set place.
        p.edit().putString("ortModus", "auto").putString("mLat", "53,87").putFloat("mLon", 10.69f).apply();
        assertNull(Ortung.koordinaten(c));
        p.edit().putFloat("lat", 52.52f).putFloat("lon", 13.38f).apply();
        assertArrayEquals(new double[]{52.52, 13.38}, Ortung.koordinaten(c), 1e-4);
        // automatic without location use: the place set by hand
        p.edit().putBoolean("standortAn", false).apply();
        assertArrayEquals(new double[]{53.87, 10.69}, Ortung.koordinaten(c), 1e-4);
        p.edit().putString("ortModus", "hand").apply();
        assertArrayEquals(new double[]{53.87, 10.69}, Ortung.koordinaten(c), 1e-4);
        // In hand mode an unparsable mLat such as Nord makes the whole result null rather than
        // half a pair.
        p.edit().putString("mLat", "Nord").apply();
        assertNull(Ortung.koordinaten(c));
        // Standard mode yields null even with a valid float mLat and a stored lat/lon, so neither
        // source is used there.
        p.edit().putString("ortModus", "standard").putFloat("mLat", 53.87f).apply();
        assertNull(Ortung.koordinaten(c));
    }

    @Test
    public void letzterStandortIstDerNeuesteErstMitBerechtigung() {
        LocationManager lm = c.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The GPS fix has time 1000 and the network fix time 2000, so the newer network latitude
        // 48.1 is expected, not 52.5.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 1000, 52.5));
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 2000, 48.1));
        // Both providers hold fixes, yet without any location permission no last location is
        // returned.
        assertNull(Ortung.letzterStandort(c));
        shadowOf(c).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(48.1, Ortung.letzterStandort(c).getLatitude(), 1e-9);
        // runden keeps two decimals: 13.3777 becomes 13.38, and -0.0051 becomes -0.01 rather than
        // zero.
        assertEquals(13.38, Ortung.runden(13.3777), 1e-9);
        assertEquals(-0.01, Ortung.runden(-0.0051), 1e-9);
    }

    /**
     * Builds a fix with longitude fixed at 10, so only the provider, latitude and time tell two
     * fixes apart.
     */
    private static Location fix(String anbieter, long zeit, double lat) {
        Location l = new Location(anbieter);
        l.setLatitude(lat);
        l.setLongitude(10);
        l.setTime(zeit);
        return l;
    }
}
