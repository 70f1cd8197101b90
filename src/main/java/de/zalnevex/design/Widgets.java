/*
 * Shared static helpers that build RemoteViews for the weather, clock, storage and Shazam
 * home-screen widgets, attach click targets per instance, and keep cached weather and location
 * data in one private SharedPreferences file. alleAktualisieren is the central drawing entry: it
 * looks up the placed ids for each provider and calls the matching drawer. The weather drawer
 * paints from the cache first and fetches over HTTP only when the cache is stale or a reload is
 * forced. A periodic JobScheduler job is scheduled only if none is pending and is cancelled once
 * no widget remains. PendingIntent request codes combine the widget id and a slot number, and a
 * synchronized map caches edge profiles of background images.
 */
package de.zalnevex.design;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.usage.StorageStatsManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.util.SizeF;
import android.view.View;
import android.widget.RemoteViews;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gemeinsame Hilfen aller Widgets: Zeichnen, Klickziele, Zeitplan, Wetter und Speicher.
 */
final class Widgets
{
    /**
     * Name of the single preferences file returned by prefs(); every key constant below is read
     * from and written to this file.
     */
    static final String PREFS = "zalnevex";

    /**
     * Set as the action on the explicit broadcasts that aktualisierenSenden sends to each provider
     * class.
     */
    static final String ACTION_AKTUALISIEREN = "de.zalnevex.design.action.AKTUALISIEREN";

    // ---- Wetter ----
    // "wZeit" hält den Zeitpunkt des letzten erfolgreichen Abrufs.
    // Job-Intervall 30 Min; neu geladen wird erst ab 25 Min Alter.
    static final float LIMIT_STANDARD = 75f;
    /**
     * Period of the refresh job: 30 * 60,000 = 1,800,000 ms.
     */
    private static final long HALBE_STUNDE = 30 * 60_000L;
    /**
     * Stays below the 30-minute job period, so a job run about one period after a fetch still
     * finds the cache stale and reloads.
     */
    private static final long WETTER_MIN_ALTER = 25 * 60_000L;

    /**
     * Keys for temperature, WMO weather code, day flag and fetch time, which wetterLaden writes
     * together in one edit.
     */
    static final String K_W_TEMP = "wTemp", K_W_CODE = "wCode", K_W_TAG = "wTag", K_W_ZEIT = "wZeit";

    // Letzte bekannte Position.
    static final String K_LAT = "lat", K_LON = "lon";
    /**
     * K_ORT holds the geocoded place name, and K_ORT_LAT/K_ORT_LON hold the coordinates it was
     * resolved for; standortMerken compares new positions against these.
     */
    static final String K_ORT = "ort", K_ORT_LAT = "ortLat", K_ORT_LON = "ortLon";
    static final String K_LIMIT = "datenLimitGb";
    static final String K_STANDORT = "standortAn";
    static final String K_TAG = "zyklusTag";

    // code = appWidgetId * 16 + slot -> eindeutig je Instanz und Rolle
    private static final int SLOT_WETTER = 1, SLOT_UHR = 2, SLOT_DATUM = 3;
    private static final int SLOT_SPEICHER = 4;
    private static final int SLOT_OPTIMIEREN = 5;
    private static final int SLOT_SPEICHER_WERTE = 6;
    private static final int SLOT_SHAZAM = 8;
    /**
     * SLOT_DATEN is package-visible, unlike the other slots. Every slot must stay below 16,
     * otherwise codes collide: code(3, 17) = 65 = code(4, 1).
     */
    static final int SLOT_DATEN = 7;

    // Größenklassen und Abstände (dp).
    static final int S_KNOPF_DP = 30;
    static final int TAG_STANDARD = 1;
    static final int WETTER_VOLL_DP = 330; // darunter: kompaktes Wetter-Layout
    /**
     * Used both as the width and height threshold for the pre-31 layout choice and as the SizeF
     * keys of the responsive layout map.
     */
    private static final int SZ_KARTE_DP = 100; // Schwelle der Shazam-Layouts

    // Speicher-Widget: Größenarten
    static final int S_NORMAL = 0, S_KOMPAKT = 1, S_HOCH = 2;
    /**
     * Widths of 200 dp or more, and an unknown width of 0, select the normal storage layout.
     */
    static final int S_BREIT_DP = 200;
    /**
     * A narrow storage widget that is at least 110 dp tall gets the tall layout; otherwise it gets
     * the compact one.
     */
    static final int S_HOCH_DP = 110;

    /**
     * Padding in dp: S_PAD_H is the default left and right padding and the minimum given to
     * abstandDp; S_PAD_V is always used top and bottom.
     */
    static final int S_PAD_H = 12, S_PAD_V = 9;
    static final int S_LUFT = 6;
    /**
     * Caps the measured left-edge fraction at 12 % before it becomes padding.
     */
    static final float S_LINKS_MAX = 0.12f;

    // Eindeutige, feste ID -> idempotentes schedule beim App-Start.
    private static final int JOB_PERIODISCH = 4711;

    /**
     * German locale, so formatted numbers use a comma as decimal separator; it is also passed to
     * the Geocoder.
     */
    static final Locale DE = Locale.GERMANY;

    /**
     * Provider classes iterated by irgendeinWidget and aktualisierenSenden.
     */
    private static final Class<?>[] PROVIDER = Ausgabe.widgets();

    // Gemessene Rand-Profile je Dateipfad + Zeitstempel.
    private static final Map<String, int[][]> RAND_CACHE = new HashMap<>();

    /**
     * Private constructor; the class only holds static members.
     */
    private Widgets() {}

    static SharedPreferences prefs(Context ctx)
    {
        // Private mode limits the file to this app's uid.
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ================================================================
    // Lebenszyklus der Widgets
    // ================================================================

    static boolean irgendeinWidget(Context ctx)
    {
        AppWidgetManager am = AppWidgetManager.getInstance(ctx);
        // Returns true at the first provider that has at least one placed id; false only if every
        // provider has none.
        for (Class<?> c : PROVIDER)
            if (am.getAppWidgetIds(new ComponentName(ctx, c)).length > 0) return true;
        return false;
    }

    /** Alle platzierten Widgets neu zeichnen. */
    static void alleAktualisieren(Context ctx, boolean frisch)
    {
        AppWidgetManager am = AppWidgetManager.getInstance(ctx);
        // Weather ids are queried first but drawn last, so every other widget is updated before a
        // weather fetch that can block for up to the 8-second connect and read timeouts.
        int[] w = am.getAppWidgetIds(new ComponentName(ctx, WetterWidget.class));
        int[] s = am.getAppWidgetIds(new ComponentName(ctx, SpeicherWidget.class));
        if (s.length > 0) speicherZeichnen(ctx, am, s);
        // Called regardless of whether any data widget is placed.
        Ausgabe.datenZeichnen(ctx, am);
        int[] sh = am.getAppWidgetIds(new ComponentName(ctx, ShazamWidget.class));
        if (sh.length > 0) shazamZeichnen(ctx, am, sh);
        int[] u = am.getAppWidgetIds(new ComponentName(ctx, UhrWidget.class));
        if (u.length > 0) uhrZeichnen(ctx, am, u);
        // frisch is passed through and forces a reload even when the cache is fresh.
        if (w.length > 0) wetterZeichnen(ctx, am, w, frisch);
    }

    /** Einen Zeichenlauf für alle Widget-Provider anstoßen (Broadcast). */
    static void aktualisierenSenden(Context ctx)
    {
        // Sends one broadcast per provider class.
        for (Class<?> c : PROVIDER) aktualisierenSenden(ctx, c);
    }

    static void aktualisierenSenden(Context ctx, Class<?> provider)
    {
        // Explicit component intent, so the broadcast is delivered only to that provider class.
        ctx.sendBroadcast(new Intent(ctx, provider).setAction(ACTION_AKTUALISIEREN));
    }

    /** Periodischen Aktualisierungs-Job einplanen (idempotent). */
    static void zeitplanStarten(Context ctx)
    {
        JobScheduler js = ctx.getSystemService(JobScheduler.class);
        // Returns early while the job is pending, so repeated calls on each app start do not
        // reschedule it. New job parameters would therefore apply only after the job has been
        // cancelled.
        if (js == null || js.getPendingJob(JOB_PERIODISCH) != null) return;
        // The job persists across reboots and runs every 30 minutes, with a 10-minute flex window.
        js.schedule(new JobInfo.Builder(JOB_PERIODISCH,
                new ComponentName(ctx, AktualisierenJob.class))
                .setPeriodic(HALBE_STUNDE, 10 * 60_000L) // ~10 Min Flex
                .setPersisted(true)
                .build());
    }

    /** Den Job stoppen, sobald kein Widget mehr existiert. */
    static void zeitplanStoppenWennLeer(Context ctx)
    {
        // Cancels only when no provider has a placed widget left.
        if (irgendeinWidget(ctx)) return;
        JobScheduler js = ctx.getSystemService(JobScheduler.class);
        if (js != null) js.cancel(JOB_PERIODISCH);
    }

    // ================================================================
    // Hilfen
    // ================================================================

    static PendingIntent oeffnenPI(Context ctx, Intent i, int code)
    {
        // FLAG_UPDATE_CURRENT overwrites the extras of an existing PendingIntent with the same
        // code and intent, which is why callers pass distinct codes from code().
        return PendingIntent.getActivity(ctx, code, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static Intent appIntent(Context ctx)
    {
        // NEW_TASK is required because the activity is started from a non-activity context.
        return new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Copies the base views once per id, so the click targets set by the callback for one instance
     * never end up in the shared base.
     */
    static void anwenden(AppWidgetManager am, int[] ids, RemoteViews basis, Klicks klicks)
    {
        for (int id : ids)
        {
            RemoteViews rv = new RemoteViews(basis);
            klicks.setzen(rv, id);
            am.updateAppWidget(id, rv);
        }
    }

    // ================================================================
    // Wetter-Widget
    // ================================================================

    static void wetterZeichnen(Context ctx, AppWidgetManager am, int[] ids, boolean frisch)
    {
        // Draws cached values immediately, so the widget shows something before any network
        // access.
        wetterAnwenden(ctx, am, ids); // sofort aus dem Merker zeichnen
        SharedPreferences p = prefs(ctx);
        // An absent timestamp reads as 0, which makes the age huge and forces a fetch on the first
        // draw.
        long alter = System.currentTimeMillis() - p.getLong(K_W_ZEIT, 0L);
        // Skips the fetch only when not forced and the age is between 0 and 25 minutes. A negative
        // age, such as after the clock moved back, also reloads. Example: last fetch 10 minutes
        // ago and frisch false gives an early return.
        if (!frisch && alter <= WETTER_MIN_ALTER && alter >= 0) return;
        // Redraws only after a successful fetch; on failure the cached drawing stays.
        if (wetterLaden(ctx)) wetterAnwenden(ctx, am, ids); // frische Daten direkt
    }

    static RemoteViews wetterViews(Context ctx, boolean kompakt)
    {
        SharedPreferences p = prefs(ctx);
        RemoteViews rv = new RemoteViews(ctx.getPackageName(),
                kompakt ? R.layout.widget_wetter_kompakt : R.layout.widget_wetter);
        String ort = ortName(ctx);
        // The presence of a weather code marks whether any fetch has ever succeeded.
        if (p.contains(K_W_CODE))
        {
            int code = p.getInt(K_W_CODE, -1);
            boolean tag = p.getBoolean(K_W_TAG, true);
            // Temperature is rounded to the nearest integer, e.g. 12.6 becomes 13.
            rv.setTextViewText(R.id.w_temp, ctx.getString(R.string.w_temp,
                    Math.round(p.getFloat(K_W_TEMP, 0f))));
            rv.setImageViewResource(R.id.w_icon, wetterIcon(code, tag));
            rv.setTextViewText(R.id.w_ort, ctx.getString(R.string.w_ort_zustand,
                    ort, ctx.getString(wetterText(code))));
            WidgetThema.wetter(ctx, rv, true, code, tag);
        }
        else
        {
            rv.setTextViewText(R.id.w_temp, ctx.getString(R.string.w_temp_leer));
            rv.setTextViewText(R.id.w_ort, ort);
            WidgetThema.wetter(ctx, rv, false, 0, true);
        }
        return rv;
    }

    static void wetterAnwenden(Context ctx, AppWidgetManager am, int[] ids)
    {
        // Without a stored location, tapping the weather area opens the app with extra "seite" =
        // "ort" instead of the weather target.
        Intent orteFehlt = !Ortung.hatOrt(ctx) ? appIntent(ctx).putExtra("seite", "ort") : null;
        Intent wetter = orteFehlt != null ? orteFehlt : Ziele.wetter(ctx);
        Intent uhr = Ziele.uhr(ctx);
        Intent dat = Ziele.kalender(ctx);

        // Höchstens zwei Basis-Views (voll/kompakt); je Instanz nur die Klicks.
        RemoteViews voll = null, klein = null;
        // Builds each base variant lazily, at most once per call, and shares it across instances;
        // wetterKlicks copies it through anwenden before adding clicks.
        for (int id : ids)
        {
            RemoteViews rv;
            // A missing width option reads as 0, which is below 330 and therefore selects the
            // compact layout.
            boolean kl = wetterKompakt(am.getAppWidgetOptions(id)
                    .getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0));
            if (kl)
            {
                if (klein == null) klein = wetterViews(ctx, true);
                rv = klein;
            }
            else
            {
                if (voll == null) voll = wetterViews(ctx, false);
                rv = voll;
            }
            wetterKlicks(ctx, am, id, rv, wetter, uhr, dat);
        }
    }

    private static void wetterKlicks(Context ctx, AppWidgetManager am, int id,
                                     RemoteViews views, Intent wetter, Intent uhr, Intent dat)
    {
        anwenden(am, new int[]{id}, views, (rv, i) -> {
            // One PendingIntent is shared by the root and all three weather views.
            PendingIntent werte = oeffnenPI(ctx, wetter, code(id, SLOT_WETTER));
            // Die ganze Wetterzeile ist Tippziel.
            rv.setOnClickPendingIntent(R.id.w_root, werte);
            rv.setOnClickPendingIntent(R.id.w_icon, werte);
            rv.setOnClickPendingIntent(R.id.w_temp, werte);
            rv.setOnClickPendingIntent(R.id.w_ort, werte);
            // Uhr und Datum öffnen ihre Apps; nicht verfügbar -> Wetter.
            rv.setOnClickPendingIntent(R.id.w_uhr,
                    uhr != null ? oeffnenPI(ctx, uhr, code(id, SLOT_UHR)) : werte);
            rv.setOnClickPendingIntent(R.id.w_datum,
                    dat != null ? oeffnenPI(ctx, dat, code(id, SLOT_DATUM)) : werte);
        });
    }

    /** Welcher Ort zum Wetter angezeigt wird, je nach Ortungs-Modus. */
    static String ortName(Context ctx)
    {
        SharedPreferences p = prefs(ctx);
        String modus = Ortung.modus(ctx);
        // In "auto" mode with permission, shows the geocoded name, or the "here" string when none
        // is stored yet.
        if ("auto".equals(modus) && Ortung.erlaubt(ctx))
        {
            String o = p.getString(K_ORT, null);
            return (o == null || o.isEmpty()) ? ctx.getString(R.string.w_ort_hier) : o;
        }
        // Any mode other than "standard" prefers a stored "mName" if it is not empty. Otherwise,
        // and in "standard" mode, the result depends on whether Ausgabe.STANDARD_ORT is null.
        if (!"standard".equals(modus))
        {
            String n = p.getString("mName", null);
            if (n != null && !n.isEmpty()) return n;
        }
        return Ausgabe.STANDARD_ORT == null ? ctx.getString(R.string.w_ort_waehlen) : ctx.getString(R.string.w_ort_standard);
    }

    /** Beschreibung zum WMO-Wettercode. */
    static int wetterText(int code)
    {
        // Maps WMO codes by exact value or range; anything unlisted, including the -1 default,
        // gives the unknown text.
        if (code == 0) return R.string.wz_klar;
        if (code == 1) return R.string.wz_heiter;
        if (code == 2) return R.string.wz_wolkig;
        if (code == 3) return R.string.wz_bedeckt;
        if (code == 45 || code == 48) return R.string.wz_nebel;
        if (code >= 51 && code <= 57) return R.string.wz_niesel;
        if (code >= 61 && code <= 67) return R.string.wz_regen;
        if (code >= 71 && code <= 77) return R.string.wz_schnee;
        if (code >= 80 && code <= 82) return R.string.wz_schauer;
        // Codes 85 and 86 share the snow text with 71–77.
        if (code == 85 || code == 86) return R.string.wz_schnee;
        if (code >= 95 && code <= 99) return R.string.wz_gewitter;
        return R.string.wz_unbekannt;
    }

    /** Symbol zum WMO-Wettercode, bei klar/wolkig je nach Tag oder Nacht. */
    static int wetterIcon(int code, boolean tag)
    {
        // Only codes 0–2 depend on day or night. Code 3 has no branch of its own and, like unknown
        // codes, falls through to the overcast icon.
        if (code == 0) return tag ? R.drawable.ic_wetter_klar_tag : R.drawable.ic_wetter_klar_nacht;
        if (code == 1 || code == 2) return tag ? R.drawable.ic_wetter_wolkig_tag : R.drawable.ic_wetter_wolkig_nacht;
        if (code == 45 || code == 48) return R.drawable.ic_wetter_nebel;
        // Codes 51–67 and 80–82 all use the rain icon, so drizzle and showers share it.
        if ((code >= 51 && code <= 67) || (code >= 80 && code <= 82)) return R.drawable.ic_wetter_regen;
        if ((code >= 71 && code <= 77) || code == 85 || code == 86) return R.drawable.ic_wetter_schnee;
        if (code >= 95 && code <= 99) return R.drawable.ic_wetter_gewitter;
        return R.drawable.ic_wetter_bedeckt;
    }

    // ================================================================
    // Wetter holen (open-meteo, ohne API-Key)
    // ================================================================

    /** Aktuelles Wetter laden und merken; {@code true} bei Erfolg. */
    static boolean wetterLaden(Context ctx)
    {
        double[] k = koordinaten(ctx);
        // Without coordinates, returns false without any network access.
        if (k == null) return false;
        // Locale.US keeps a dot as decimal separator in the query. Two decimals round the
        // coordinates, e.g. 52.5163 becomes 52.52.
        String url = String.format(Locale.US,
                "https://api.open-meteo.com/v1/forecast?latitude=%.2f&longitude=%.2f&current=temperature_2m,weather_code,is_day&timezone=auto",
                k[0], k[1]);
        HttpURLConnection con = null;
        try
        {
            con = (HttpURLConnection) URI.create(url).toURL().openConnection();
            con.setConnectTimeout(8000);
            con.setReadTimeout(8000);
            con.setRequestProperty("User-Agent", "Zalnevex-Widget/1.3");
            // Any status other than 200 returns false and leaves the cache untouched; the finally
            // block still disconnects.
            if (con.getResponseCode() != 200) return false;
            String text;
            try (InputStream in = con.getInputStream())
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] puffer = new byte[4096];
                int n;
                // höchstens ~64 KB lesen
                while ((n = in.read(puffer)) > 0 && out.size() < 65536) out.write(puffer, 0, n);
                text = out.toString(StandardCharsets.UTF_8.name());
            }
            // A missing "current" object or a missing temperature or code field throws
            // JSONException before anything is written.
            JSONObject aktuell = new JSONObject(text).getJSONObject("current");
            // All four values go into one edit, so the temperature, code, day flag and timestamp
            // always come from the same response; the timestamp is the device time.
            prefs(ctx).edit()
                    .putFloat(K_W_TEMP, (float) aktuell.getDouble("temperature_2m"))
                    .putInt(K_W_CODE, aktuell.getInt("weather_code"))
                    .putBoolean(K_W_TAG, aktuell.optInt("is_day", 1) == 1)
                    .putLong(K_W_ZEIT, System.currentTimeMillis())
                    .apply();
            return true;
        }
        catch (IOException | JSONException | RuntimeException e)
        {
            return false;
        }
        finally
        {
            if (con != null) con.disconnect();
        }
    }

    static double[] koordinaten(Context ctx)
    {
        return Ortung.koordinaten(ctx);
    }

    static Location letzterStandort(Context ctx)
    {
        return Ortung.letzterStandort(ctx);
    }

    /** Merkt die Position und, wenn nötig, den Ortsnamen zu ihr. */
    static void standortMerken(Context ctx, Location pos)
    {
        SharedPreferences p = prefs(ctx);
        // Stores coordinates rounded by Ortung.runden before any geocoding.
        p.edit().putFloat(K_LAT, (float) Ortung.runden(pos.getLatitude()))
                .putFloat(K_LON, (float) Ortung.runden(pos.getLongitude())).apply();
        // Nur nachschlagen, wenn der gemerkte Ort mindestens 1,5 km weg liegt.
        float[] d = new float[1];
        // Geocoding is skipped when the position is under 1,500 m from the coordinates the stored
        // name was resolved for, e.g. after moving 800 m.
        if (p.contains(K_ORT) && p.contains(K_ORT_LAT))
        {
            Location.distanceBetween(pos.getLatitude(), pos.getLongitude(),
                    p.getFloat(K_ORT_LAT, 0), p.getFloat(K_ORT_LON, 0), d);
            if (d[0] < 1500f) return;
        }
        String o = ortSuchen(ctx, pos.getLatitude(), pos.getLongitude());
        // A name is stored only when one was found, together with the unrounded position. On
        // failure the old name stays and the next call tries again.
        if (o != null)
            p.edit().putString(K_ORT, o)
             .putFloat(K_ORT_LAT, (float) pos.getLatitude())
             .putFloat(K_ORT_LON, (float) pos.getLongitude()).apply();
    }

    /** Ortsname zu einem Punkt aus dem Geocoder der Plattform; {@code null}: nichts gefunden.
     *  Ab API 33 asynchron mit Wartezeit von höchstens 6 Sekunden. */
    private static String ortSuchen(Context ctx, double lat, double lon)
    {
        // Without a platform geocoder there is no lookup at all.
        if (!Geocoder.isPresent()) return null;
        Geocoder gc = new Geocoder(ctx, DE);
        List<Address> liste;
        try
        {
            if (Build.VERSION.SDK_INT >= 33)
            {
                final AtomicReference<List<Address>> erg = new AtomicReference<>();
                final CountDownLatch fertig = new CountDownLatch(1);
                // Both callbacks release the latch. onError leaves the result null, so the error
                // case and the empty case are handled alike below.
                gc.getFromLocation(lat, lon, 1, new Geocoder.GeocodeListener() {
                    @Override public void onGeocode(List<Address> l)
                    {
                        erg.set(l);
                        fertig.countDown();
                    }
                    @Override public void onError(String fehler)
                    {
                        fertig.countDown();
                    }
                });
                // After 6 seconds without a callback the result is null; a late callback only sets
                // a value that nobody reads.
                liste = fertig.await(6, TimeUnit.SECONDS) ? erg.get() : null;
            }
            else liste = geocodeAlt(gc, lat, lon);
        }
        catch (IOException | IllegalArgumentException e)
        {
            return null;
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag, so the caller's thread can still see the interruption.
            Thread.currentThread().interrupt();
            return null;
        }
        if (liste == null || liste.isEmpty()) return null;
        Address a = liste.get(0);
        final String lokal = a.getLocality(), teil = a.getSubLocality();
        // Locality and sublocality are joined with a hyphen when both exist and differ, e.g. "A"
        // and "B" give "A-B". Otherwise the first non-null of locality, sublocality and sub-admin
        // area is returned, which may itself be null.
        if (lokal != null && teil != null && !teil.equals(lokal)) return lokal + "-" + teil;
        return lokal != null ? lokal : teil != null ? teil : a.getSubAdminArea();
    }

    /**
     * Synchronous lookup used below API 33; it can block and throws IOException on network
     * failure.
     */
    @SuppressWarnings("deprecation")
    private static List<Address> geocodeAlt(Geocoder gc, double lat, double lon) throws IOException
    {
        return gc.getFromLocation(lat, lon, 1);
    }

    // ================================================================
    // Uhr-Widget
    // ================================================================

    static void uhrZeichnen(Context ctx, AppWidgetManager am, int[] ids)
    {
        // One base view serves every clock instance. Click targets are added only when the clock
        // or calendar target exists, so without a clock app the root has no click.
        RemoteViews basis = uhrViews(ctx);
        Intent uhr = Ziele.uhr(ctx);
        Intent dat = Ziele.kalender(ctx);
        anwenden(am, ids, basis, (rv, id) -> {
            if (uhr != null)
            {
                PendingIntent zeit = oeffnenPI(ctx, uhr, code(id, SLOT_UHR));
                rv.setOnClickPendingIntent(R.id.u_root, zeit);
                rv.setOnClickPendingIntent(R.id.u_zeit, zeit);
            }
            if (dat != null)
                rv.setOnClickPendingIntent(R.id.u_datum, oeffnenPI(ctx, dat, code(id, SLOT_DATUM)));
        });
    }

    static RemoteViews uhrViews(Context ctx)
    {
        RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.widget_uhr);
        WidgetThema.uhr(ctx, rv);
        return rv;
    }

    // ================================================================
    // Speicher-Widget
    // ================================================================

    static void speicherZeichnen(Context ctx, AppWidgetManager am, int[] ids)
    {
        Intent ziel = Ziele.geraetewartung(ctx);
        // je Größenart höchstens einmal aufbauen
        RemoteViews[] basis = new RemoteViews[3];
        for (int id : ids)
        {
            Bundle opt = am.getAppWidgetOptions(id);
            // Missing options give width 0, which selects the normal layout.
            int art = speicherArt(opt != null ? opt.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0) : 0,
                    opt != null ? opt.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0) : 0);
            if (basis[art] == null) basis[art] = speicherViews(ctx, art);
            // Per-instance copy, so clicks and padding do not leak into the shared base.
            RemoteViews rv = new RemoteViews(basis[art]);
            // All three views open the same target, but each has its own slot code, so their
            // PendingIntents stay distinct.
            rv.setOnClickPendingIntent(R.id.s_root, oeffnenPI(ctx, ziel, code(id, SLOT_SPEICHER)));
            rv.setOnClickPendingIntent(R.id.s_werte, oeffnenPI(ctx, ziel, code(id, SLOT_SPEICHER_WERTE)));
            rv.setOnClickPendingIntent(R.id.s_optimieren, oeffnenPI(ctx, ziel, code(id, SLOT_OPTIMIEREN)));
            // Edge-adapted padding is applied only to the normal layout.
            if (art == S_NORMAL) speicherRand(ctx, am, rv, id);
            am.updateAppWidget(id, rv);
        }
    }

    /** Rand-Profil eines Hintergrundbilds: {links, rechts, {Bildbreite}}; {@code null} ohne Bild. */
    static synchronized int[][] randProfil(File datei)
    {
        // Synchronized because the static cache map is shared. The key combines path and
        // modification time, so a changed file gets a new entry.
        if (datei == null || !datei.isFile()) return null;
        String schluessel = datei.getPath() + "@" + datei.lastModified();
        int[][] profil = RAND_CACHE.get(schluessel);
        if (profil != null) return profil;
        Bitmap bild = PaketBilder.ausDatei(datei, 640);
        if (bild == null) return null;
        int w = bild.getWidth(), h = bild.getHeight();
        int[] pixel = new int[w * h];
        bild.getPixels(pixel, 0, w, 0, 0, w, h);
        // Pixels are copied out before recycle, so the bitmap can be freed.
        bild.recycle();
        int[][] raender = WidgetRand.profil(pixel, w, h);
        // Layout of the result: [0] left edge profile, [1] right edge profile, [2][0] decoded
        // image width.
        profil = new int[][]{raender[0], raender[1], {w}};
        RAND_CACHE.put(schluessel, profil);
        return profil;
    }

    /** Innenabstände des Speicher-Widgets an den Rand des Paket-Hintergrunds anpassen. */
    static void speicherRand(Context ctx, AppWidgetManager am, RemoteViews rv, int id)
    {
        DesignPaket.WidgetStil stil = DesignPakete.aktiv(ctx).widgets;
        // Without a style or background image, both sides fall back to 12 dp.
        int[][] profil = stil != null ? randProfil(stil.bgSpeicher) : null;
        int links = S_PAD_H;
        int rechts;
        if (profil != null)
        {
            Bundle opt = am.getAppWidgetOptions(id);
            int breit = opt != null ? opt.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0) : 0;
            int hoch = opt != null ? opt.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0) : 0;
            // Missing size options are replaced by 250 dp width and 60 dp height.
            if (breit <= 0) breit = 250;
            if (hoch <= 0) hoch = 60;
            int bildBreite = profil[2][0];
            // The right edge is measured within a vertical band centred on the 30 dp button, with
            // 4 as the extra argument; the left edge is measured over the middle 25–75 % of the
            // height.
            float[] band = WidgetRand.mittigesBand(S_KNOPF_DP, 4, hoch);
            rechts = WidgetRand.abstandDp(WidgetRand.randImBand(profil[1], band[0], band[1], bildBreite),
                    breit, S_LUFT, S_PAD_H);
            links = WidgetRand.abstandDp(Math.min(S_LINKS_MAX,
                    WidgetRand.randImBand(profil[0], 0.25f, 0.75f, bildBreite)), breit, S_LUFT, S_PAD_H);
        }
        else
        {
            rechts = S_PAD_H;
        }
        float dichte = ctx.getResources().getDisplayMetrics().density;
        float vertikal = S_PAD_V * dichte;
        // Converts dp to pixels by density, e.g. 12 dp at density 2.75 gives 33 px, and 9 dp gives
        // 24.75, which rounds to 25.
        rv.setViewPadding(R.id.s_inhalt, Math.round(links * dichte), Math.round(vertikal),
                Math.round(rechts * dichte), Math.round(vertikal));
    }

    static RemoteViews speicherViews(Context ctx)
    {
        // Defaults to the normal size kind.
        return speicherViews(ctx, S_NORMAL);
    }

    static RemoteViews speicherVorschau(Context ctx, int breitDp, int hochDp)
    {
        // Chooses the size kind from the given dp, using the same thresholds as placed widgets.
        return speicherViews(ctx, speicherArt(breitDp, hochDp));
    }

    static RemoteViews speicherViews(Context ctx, int art)
    {
        RemoteViews rv = new RemoteViews(ctx.getPackageName(),
                art == S_HOCH ? R.layout.widget_speicher_hoch : R.layout.widget_speicher);
        // The compact kind reuses the normal layout and hides the optimize button.
        if (art == S_KOMPAKT) rv.setViewVisibility(R.id.s_optimieren, View.GONE);

        long gesamt, frei;
        try
        {
            StorageStatsManager ssm = ctx.getSystemService(StorageStatsManager.class);
            // Total and free bytes of the default volume. On any failure, StatFs of the data
            // directory is used instead, with its available bytes counted as free.
            gesamt = ssm.getTotalBytes(StorageManager.UUID_DEFAULT);
            frei = ssm.getFreeBytes(StorageManager.UUID_DEFAULT);
        }
        catch (IOException | RuntimeException e)
        {
            StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
            gesamt = fs.getTotalBytes();
            frei = fs.getAvailableBytes();
        }
        // Clamped to 0 in case free exceeds total.
        long belegt = Math.max(0L, gesamt - frei);
        // Rounded percentage, e.g. 64e9 used of 128e9 gives 50; a total of 0 gives 0.
        int prozent = gesamt > 0L ? (int) Math.round(belegt * 100.0 / gesamt) : 0;
        // The normal layout shows decimal gigabytes (1e9), e.g. "64,0" used of "128", plus the
        // percentage; other kinds show only the percentage.
        rv.setTextViewText(R.id.s_speicher_wert, art != S_NORMAL
                ? ctx.getString(R.string.s_prozent, prozent)
                : ctx.getString(R.string.s_wert, zahl(belegt / 1e9, 1), ganz(gesamt / 1e9), prozent));
        // Per mille times 10 gives the drawable level range 0–10,000.
        rv.setInt(R.id.s_speicher_balken, "setImageLevel", balken(belegt, gesamt) * 10);

        // RAM uses binary GiB (1024³), unlike storage. The total is rounded up, e.g. 7.6 GiB is
        // shown as 8.
        final double gib = 1024.0 * 1024 * 1024;
        ActivityManager actm = ctx.getSystemService(ActivityManager.class);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        actm.getMemoryInfo(mi);
        long ramBelegt = Math.max(0L, mi.totalMem - mi.availMem);
        double ramGesamt = Math.ceil(mi.totalMem / gib);
        int ramProzent = mi.totalMem > 0L ? (int) Math.round(ramBelegt * 100.0 / mi.totalMem) : 0;
        rv.setTextViewText(R.id.s_ram_wert, art != S_NORMAL
                ? ctx.getString(R.string.s_prozent, ramProzent)
                : ctx.getString(R.string.s_wert, zahl(ramBelegt / gib, 1), ganz(ramGesamt), ramProzent));
        rv.setInt(R.id.s_ram_balken, "setImageLevel", balken(ramBelegt, mi.totalMem) * 10);

        WidgetThema.speicher(ctx, rv);
        return rv;
    }

    /** Ob die App Nutzungsstatistiken lesen darf. */
    static boolean nutzungErlaubt(Context ctx)
    {
        AppOpsManager ops = ctx.getSystemService(AppOpsManager.class);
        if (ops == null) return false;
        // The app-op is checked for this process's own uid and package.
        int modus = ops.unsafeCheckOpNoThrow("android:get_usage_stats",
                android.os.Process.myUid(), ctx.getPackageName());
        // In default mode the result comes from the permission check; otherwise only MODE_ALLOWED
        // counts as granted.
        if (modus == AppOpsManager.MODE_DEFAULT)
            return ctx.checkCallingOrSelfPermission("android.permission.PACKAGE_USAGE_STATS")
                    == PackageManager.PERMISSION_GRANTED;
        return modus == AppOpsManager.MODE_ALLOWED;
    }

    /** Füllstand in Promille, mindestens 30, solange etwas belegt ist. */
    static int balken(long wert, long gesamt)
    {
        // Zero or negative inputs give an empty bar.
        if (gesamt <= 0L || wert <= 0L) return 0;
        // Capped at 1,000 and raised to at least 30, so small usage stays visible: 10 of 1,000
        // gives 10, which is raised to 30.
        return Math.max((int) Math.min(1000L, Math.round(wert * 1000.0 / gesamt)), 30);
    }

    static String zahl(double d, int stellen)
    {
        // German formatting: zahl(64.04, 1) gives "64,0".
        return String.format(DE, "%." + stellen + "f", d);
    }

    static String ganz(double d)
    {
        // Math.round rounds half up, e.g. 127.9 gives "128".
        return String.format(DE, "%d", Math.round(d));
    }

    static String zahlFlex(double d)
    {
        // Up to two decimals with German grouping, e.g. 1234.5 gives "1.234,5".
        return new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(DE)).format(d);
    }

    // ================================================================
    // Shazam-Widget
    // ================================================================

    static void shazamZeichnen(Context ctx, AppWidgetManager am, int[] ids)
    {
        Intent ziel = Ziele.shazam(ctx);
        for (int id : ids)
        {
            // Each instance gets its own code, while all instances share the same target intent.
            PendingIntent pi = oeffnenPI(ctx, ziel, code(id, SLOT_SHAZAM));
            RemoteViews rv;
            if (Build.VERSION.SDK_INT >= 31)
            {
                // Der Launcher wählt das passende Layout je Größe selbst.
                Map<SizeF, RemoteViews> formen = new HashMap<>();
                // On API 31 and later, the launcher picks among three sized layouts (40×40,
                // 100×40, 100×100 dp), all with the same click.
                formen.put(new SizeF(40f, 40f), shazamLayout(ctx, R.layout.widget_shazam_klein, 0, pi));
                formen.put(new SizeF(SZ_KARTE_DP, 40f), shazamLayout(ctx, R.layout.widget_shazam_zeile, 1, pi));
                formen.put(new SizeF(SZ_KARTE_DP, SZ_KARTE_DP), shazamLayout(ctx, R.layout.widget_shazam, 2, pi));
                rv = new RemoteViews(formen);
            }
            else
            {
                Bundle opt = am.getAppWidgetOptions(id);
                // Missing options default to 100 dp in both dimensions, which selects the card
                // layout.
                int breit = opt.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, SZ_KARTE_DP);
                int hoch = opt.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, SZ_KARTE_DP);
                int layout;
                int art;
                // Width is checked first: under 100 dp gives the small layout. Otherwise a height
                // under 100 dp gives the row, e.g. 250×80 becomes a row, and anything else gives
                // the card.
                if (breit < SZ_KARTE_DP)
                {
                    layout = R.layout.widget_shazam_klein;
                    art = 0;
                }
                else if (hoch < SZ_KARTE_DP)
                {
                    layout = R.layout.widget_shazam_zeile;
                    art = 1;
                }
                else
                {
                    layout = R.layout.widget_shazam;
                    art = 2;
                }
                rv = shazamLayout(ctx, layout, art, pi);
            }
            am.updateAppWidget(id, rv);
        }
    }

    static RemoteViews shazamVorschau(Context ctx, int breitDp, int hochDp)
    {
        // The preview uses the same thresholds as the pre-31 branch but passes no PendingIntent,
        // so it gets no clicks.
        if (breitDp < SZ_KARTE_DP) return shazamLayout(ctx, R.layout.widget_shazam_klein, 0, null);
        if (hochDp < SZ_KARTE_DP) return shazamLayout(ctx, R.layout.widget_shazam_zeile, 1, null);
        return shazamLayout(ctx, R.layout.widget_shazam, 2, null);
    }

    /** art: 0 klein, 1 Zeile, 2 Karte; ohne PendingIntent keine Klicks (Vorschau). */
    private static RemoteViews shazamLayout(Context ctx, int layout, int art, PendingIntent pi)
    {
        RemoteViews rv = new RemoteViews(ctx.getPackageName(), layout);
        // In der Zeile die zweite Beschriftung ausblenden, wenn sie den Titel nur wiederholt.
        if (art == 1 && ctx.getString(R.string.sz_titel).equals(ctx.getString(R.string.sz_beschriftung)))
            rv.setViewVisibility(R.id.sz_text2, View.GONE);
        WidgetThema.shazam(ctx, rv, art);
        // The preview path returns here without click targets.
        if (pi == null) return rv;
        rv.setOnClickPendingIntent(R.id.sz_root, pi);
        rv.setOnClickPendingIntent(R.id.sz_knopf, pi);
        return rv;
    }

    // ================================================================
    // Größen und Codes
    // ================================================================

    /** Eindeutiger PendingIntent-Code je Widget und Rolle. */
    static int code(int widgetId, int rolle)
    {
        // Example: widget 5 in slot 3 gives 5 * 16 + 3 = 83.
        return widgetId * 16 + rolle;
    }

    /** Größenart des Speicher-Widgets: schmal -> kompakt oder hoch, sonst normal. */
    static int speicherArt(int breitDp, int hochDp)
    {
        // Example: 150×120 dp gives S_HOCH, 150×80 gives S_KOMPAKT, and 0×120 gives S_NORMAL.
        if (breitDp <= 0 || breitDp >= S_BREIT_DP) return S_NORMAL;
        return hochDp >= S_HOCH_DP ? S_HOCH : S_KOMPAKT;
    }

    /**
     * Full layout from 330 dp width; anything narrower, including 0, is compact.
     */
    static boolean wetterKompakt(int breitDp) { return breitDp < WETTER_VOLL_DP; }

    /**
     * Callback given the per-instance copy and its id; anwenden sends that copy to the widget
     * afterwards.
     */
    interface Klicks { void setzen(RemoteViews rv, int widgetId); }
}
