package de.zalnevex.design;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

/**
 * Ort für das Wetter: Modus "auto" (Standort des Geräts), "standard" (voreingestellter Ort)
 * oder ein von Hand gewählter Ort (mLat/mLon/mName).
 */
final class Ortung {

    private Ortung() {}

    /** Aktueller Modus; ungesetzt wie nach dem Zurücksetzen ("auto" nur mit Ortungsfunktion). */
    static String modus(Context ctx) {
        String m = Widgets.prefs(ctx).getString("ortModus", null);
        return m != null ? m : gps(ctx) ? "auto" : "standard";
    }

    /** Standort eingeschaltet und Berechtigung erteilt. */
    static boolean erlaubt(Context ctx) {
        return Widgets.prefs(ctx).getBoolean(Widgets.K_STANDORT, gps(ctx)) && berechtigt(ctx);
    }

    static boolean hatOrt(Context ctx) {
        return koordinaten(ctx) != null;
    }

    /** {lat, lon} passend zum Modus, {@code null} ohne bekannten Ort. */
    static double[] koordinaten(Context ctx) {
        SharedPreferences p = Widgets.prefs(ctx);
        String modus = modus(ctx);
        if ("auto".equals(modus) && erlaubt(ctx)) {
            if (!p.contains(Widgets.K_LAT) || !p.contains(Widgets.K_LON)) return null;
            return new double[]{p.getFloat(Widgets.K_LAT, 0f), p.getFloat(Widgets.K_LON, 0f)};
        }
        if (!"standard".equals(modus)) {
            Double lat = zahl(p, "mLat"), lon = zahl(p, "mLon");
            if (lat != null && lon != null) return new double[]{lat, lon};
        }
        return Ausgabe.STANDARD_ORT;
    }

    /** Jüngste letzte bekannte Position aller Anbieter; {@code null} ohne Berechtigung. */
    static Location letzterStandort(Context ctx) {
        if (!berechtigt(ctx)) return null;
        LocationManager lm = ctx.getSystemService(LocationManager.class);
        if (lm == null) return null;
        Location beste = null;
        try {
            for (String anbieter : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(anbieter);
                if (l != null && (beste == null || l.getTime() > beste.getTime())) beste = l;
            }
        } catch (SecurityException | IllegalArgumentException e) {
            // Berechtigung entzogen oder Anbieter verschwunden: bisher Gefundenes gilt
        }
        return beste;
    }

    /** Auf zwei Nachkommastellen (~1 km) vergröbern. */
    static double runden(double wert) {
        return Math.round(wert * 100d) / 100d;
    }

    private static boolean berechtigt(Context ctx) {
        return ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    static boolean gps(Context ctx) {
        return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION);
    }

    // Der Typ der Handeingabe ist offen: Zahl jeder Art oder Text.
    private static Double zahl(SharedPreferences p, String key) {
        Object o = p.getAll().get(key);
        if (o instanceof Number) return ((Number) o).doubleValue();
        if (o instanceof String) {
            try {
                return Double.valueOf(((String) o).replace(',', '.').trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
