/*
 * Runs the app's home-screen widgets through ShadowAppWidgetManager: creating and resizing them,
 * the periodic refresh job, clicks that start activities, and the MainActivity pages for widgets
 * and place. Location comes from a shadowed LocationManager and the class-wide OrtGeocoder, and
 * weather from a local WetterServer reading a temporary file. Widget updates, the job and the
 * pages work on threads named with a zalnevex- prefix, so each step ends in fertig, which waits
 * for those threads, before views are read back from the host.
 */
package de.zalnevex.design;

import de.zalnevex.Apps;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.usage.StorageStatsManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.AlarmClock;
import android.util.SizeF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextClock;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import de.zalnevex.launcher.LauncherActivity;
import de.zalnevex.launcher.NachtLauncher;
import stubs.WetterServer;

/** The widget jobs from their starts: widget updates, the refresh job, MainActivity's pages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetsTest.OrtGeocoder.class)
public class WidgetsTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Application c = RuntimeEnvironment.getApplication();
    /**
     * The manager and its shadow act as the widget host: views, options and the last RemoteViews
     * are read back through host.
     */
    private final AppWidgetManager am = AppWidgetManager.getInstance(c);
    private final ShadowAppWidgetManager host = shadowOf(am);

    /** The host's geocoder: names the place the test sets (ShadowGeocoder answers per instance). */
    @Implements(Geocoder.class)
    public static class OrtGeocoder {
        /**
         * Shared by every Geocoder instance and set by standort; while it is null, every lookup
         * yields an empty list.
         */
        static Address ort;

        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoder as present, so place names are looked up through it.
            return true;
        }

        @Implementation
        protected void getFromLocation(double lat, double lon, int max, Geocoder.GeocodeListener l) {
            // Answers through the listener form of getFromLocation and ignores the coordinates and
            // max.
            l.onGeocode(ort == null ? List.of() : List.of(ort));
        }
    }

    @Test
    public void wetterKommtMitStandortVomDienst() throws Exception {
        try (WetterServer s = WetterServer.starten(daten("52.52 13.38 21.4 0 0"))) {
            int id = host.createWidget(WetterWidget.class, R.layout.widget_wetter);
            fertig();
            standort(52.5163, 13.3777, "Berlin", "Mitte");
            laufen(Robolectric.buildService(AktualisierenJob.class).create().get());
            View v = host.getViewFor(id);
            // 21.4 is shown rounded as 21°. The place line joins locality and sub-locality with a
            // hyphen, followed by the weather text.
            assertEquals("21°", text(v, R.id.w_temp));
            assertEquals("Berlin-Mitte · Klar", text(v, R.id.w_ort));
            // Code 0 with day flag 0 selects the night variant of the clear icon.
            assertEquals(R.drawable.ic_wetter_klar_nacht, shadowOf(
                    ((ImageView) v.findViewById(R.id.w_icon)).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void wetterOhneOrtOeffnetDieOrtSeite() throws Exception {
        int id = host.createWidget(WetterWidget.class, R.layout.widget_wetter);
        fertig();
        View v = host.getViewFor(id);
        // Without a place the temperature shows a dash; tapping it opens MainActivity with seite =
        // ort.
        assertEquals("–°", text(v, R.id.w_temp));
        v.findViewById(R.id.w_temp).performClick();
        Intent i = shadowOf(c).getNextStartedActivity();
        assertEquals("ort", i.getStringExtra("seite"));
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        View seite = a.findViewById(R.id.seiteOrt);
        // The page is shown through its parent, so visibility is checked there.
        assertEquals(View.VISIBLE, ((View) seite.getParent()).getVisibility());
        assertNotNull(Apps.suchen(seite, a.getString(R.string.ort_uebernehmen)));
    }

    @Test
    public void uhrZeigtZeitUndDatumUndOeffnetUhrUndKalender() throws Exception {
        app("de.probe.uhr", new IntentFilter(AlarmClock.ACTION_SHOW_ALARMS));
        // Robolectric resolves no selector intents, the platform does: answer it as it would
        ResolveInfo kal = new ResolveInfo();
        // A calendar app is installed and returned for the calendar selector intent, so the date
        // click has an activity to start.
        kal.activityInfo = c.getPackageManager().getActivityInfo(
                app("de.probe.kalender", new IntentFilter(Intent.ACTION_MAIN)), 0);
        shadowOf(c.getPackageManager()).addResolveInfoForIntent(
                Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_CALENDAR), kal);
        int id = host.createWidget(UhrWidget.class, R.layout.widget_uhr);
        fertig();
        View v = host.getViewFor(id);
        assertTrue(v.findViewById(R.id.u_zeit) instanceof TextClock);
        assertTrue(v.findViewById(R.id.u_datum) instanceof TextClock);
        v.findViewById(R.id.u_zeit).performClick();
        // Tapping the time opens the alarm list; tapping the date starts an intent whose selector
        // carries the calendar category.
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, shadowOf(c).getNextStartedActivity().getAction());
        v.findViewById(R.id.u_datum).performClick();
        assertTrue(shadowOf(c).getNextStartedActivity().getSelector().hasCategory(Intent.CATEGORY_APP_CALENDAR));
    }

    @Test
    public void speicherZeigtWerteUndBalkenJeGroesse() throws Exception {
        // 32 of 128 GB free gives 96 GB used and 75 %. RAM with 2 of 8 GiB available gives 6 used
        // and the same 75 %, shown as drawable level 7500 out of 10000.
        shadowOf(c.getSystemService(StorageStatsManager.class)).setStorageDeviceFreeAndTotalBytes(
                StorageManager.UUID_DEFAULT, 32_000_000_000L, 128_000_000_000L);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mi.totalMem = 8L << 30;
        mi.availMem = 2L << 30;
        shadowOf(c.getSystemService(ActivityManager.class)).setMemoryInfo(mi);
        int id = host.createWidget(SpeicherWidget.class, R.layout.widget_speicher);
        fertig();
        View v = host.getViewFor(id);
        assertEquals("96,0 / 128 GB · 75 %", text(v, R.id.s_speicher_wert));
        assertEquals("6,0 / 8 GB · 75 %", text(v, R.id.s_ram_wert));
        assertEquals(7500, ((ImageView) v.findViewById(R.id.s_ram_balken)).getDrawable().getLevel());

        // At 180 x 80 dp the same layout is kept, but the value shrinks to the percentage and the
        // optimise button is hidden; 120 dp of height switches to the tall layout.
        groesse(id, 180, 80);
        v = host.getViewFor(id);
        assertEquals(R.layout.widget_speicher, letzte(id).getLayoutId());
        assertEquals("75 %", text(v, R.id.s_speicher_wert));
        assertEquals(View.GONE, v.findViewById(R.id.s_optimieren).getVisibility());
        groesse(id, 180, 120);
        assertEquals(R.layout.widget_speicher_hoch, letzte(id).getLayoutId());
    }

    @Test
    public void shazamWaehltLayoutNachGroesseUndOeffnetShazam() throws Exception {
        IntentFilter start = new IntentFilter(Intent.ACTION_MAIN);
        start.addCategory(Intent.CATEGORY_LAUNCHER);
        // The app must answer a launcher intent, since the button click starts it by package.
        app("com.shazam.android", start);
        int id = host.createWidget(ShazamWidget.class, R.layout.widget_shazam);
        fertig();
        RemoteViews rv = letzte(id);
        // One RemoteViews carries layouts per size: a small square, a wide row and a large size
        // each get their own layout.
        assertEquals(R.layout.widget_shazam_klein, fuer(rv, 60, 60).getLayoutId());
        assertEquals(R.layout.widget_shazam_zeile, fuer(rv, 250, 60).getLayoutId());
        assertEquals(R.layout.widget_shazam, fuer(rv, 150, 150).getLayoutId());
        host.getViewFor(id).findViewById(R.id.sz_knopf).performClick();
        assertEquals("com.shazam.android", shadowOf(c).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void jobKommtMitDemErstenWidgetZeichnetAlleUndGehtMitDemLetzten() throws Exception {
        JobScheduler js = c.getSystemService(JobScheduler.class);
        // There is no refresh job before the first widget exists.
        assertNull(js.getPendingJob(4711));
        Map<Integer, View> vorher = new HashMap<>();
        for (Class<?> k : Ausgabe.widgets()) {
            @SuppressWarnings("unchecked")
            int id = host.createWidget((Class<? extends AppWidgetProvider>) k, R.layout.widget_uhr);
            fertig();
            vorher.put(id, host.getViewFor(id));
        }
        // Once the widgets exist, one periodic job is pending: AktualisierenJob every 30 minutes,
        // persisted across reboots.
        JobInfo job = js.getPendingJob(4711);
        assertEquals(AktualisierenJob.class.getName(), job.getService().getClassName());
        assertEquals(30 * 60_000L, job.getIntervalMillis());
        assertTrue(job.isPersisted());

        // Recreating views on every update lets assertNotSame prove that the job drew each widget
        // again.
        host.setAlwaysRecreateViewsDuringUpdate(true);
        laufen(Robolectric.buildService(AktualisierenJob.class).create().get());
        for (int id : vorher.keySet()) assertNotSame(vorher.get(id), host.getViewFor(id));

        // The shadow's widget table is edited directly to act as removals. A DISABLED broadcast
        // with one widget left must keep the job, and with none must cancel it.
        Map<Integer, ?> widgets = ReflectionHelpers.getField(host, "widgetInfos");
        int letztes = vorher.keySet().iterator().next();
        AppWidgetProvider p = host.getAppWidgetProviderFor(letztes);
        widgets.keySet().removeIf(id -> id != letztes);
        p.onReceive(c, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertNotNull(js.getPendingJob(4711));
        widgets.clear();
        p.onReceive(c, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertNull(js.getPendingJob(4711));
    }

    @Test
    public void widgetSeiteZeigtVorschauenUndOeffnetDenWidgetWaehler() throws Exception {
        for (Class<?> k : Ausgabe.widgets()) {
            // Each provider is registered as installed with a minimum of 500 x 250 dp, the same 2
            // : 1 ratio the previews are checked for.
            AppWidgetProviderInfo info = new AppWidgetProviderInfo();
            info.provider = new ComponentName(c, k);
            info.providerInfo = c.getPackageManager().getReceiverInfo(info.provider, 0);
            info.minWidth = 500;
            info.minHeight = 250;
            host.addInstalledProvidersForProfile(Process.myUserHandle(), info);
        }
        NachtLauncher.setEnabled(c, true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(c, MainActivity.class).putExtra("seite", "widgets")).setup().get();
        fertig();
        ViewGroup seite = a.findViewById(R.id.seiteWidgets);
        int vorschauen = 0;
        // Every ImageView child counts as a preview, and the page is expected to show four of
        // them.
        for (int i = 0; i < seite.getChildCount(); i++) {
            if (seite.getChildAt(i) instanceof ImageView) {
                Bitmap b = ((BitmapDrawable) ((ImageView) seite.getChildAt(i)).getDrawable()).getBitmap();
                assertEquals(b.getWidth() / 2, b.getHeight());
                vorschauen++;
            }
        }
        assertEquals(4, vorschauen);
        // the launcher's picker renders through the same previewer, set at the app's start
        NachtLauncher.WidgetPreviewer p = NachtLauncher.widgetPreviewer();
        // The launcher's previewer draws this app's widgets at the requested width of 300 and
        // returns null for a component from another package.
        assertEquals(300, p.render(c, new ComponentName(c, ShazamWidget.class), 300, 300).getWidth());
        assertNull(p.render(c, new ComponentName("de.fremd", "de.fremd.Widget"), 300, 300));

        Apps.suchen(seite, a.getString(R.string.ws_hinzufuegen)).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        // Adding a widget goes to LauncherActivity with EXTRA_WIDGETS set.
        assertEquals(LauncherActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra(NachtLauncher.EXTRA_WIDGETS, false));
    }

    @Test
    public void ortSeiteVonHandAutomatischUndZuruecksetzenMitRueckgaengig() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(c, MainActivity.class).putExtra("seite", "ort")).setup().get();
        ViewGroup seite = a.findViewById(R.id.seiteOrt);
        // Wetter des alten Orts, frisch geladen; für Lübeck liefert der Dienst hier nichts
        Widgets.prefs(c).edit().putFloat(Widgets.K_W_TEMP, 24f).putInt(Widgets.K_W_CODE, 0)
                .putLong(Widgets.K_W_ZEIT, System.currentTimeMillis()).apply();
        // The weather widget is created so the place change has something to redraw.
        int wetter = host.createWidget(WetterWidget.class, R.layout.widget_wetter);
        ((EditText) Apps.suchen(seite, a.getString(R.string.ort_name))).setText("Lübeck");
        ((EditText) Apps.suchen(seite, a.getString(R.string.ort_breite))).setText("53,87");
        ((EditText) Apps.suchen(seite, a.getString(R.string.ort_laenge))).setText("10.69");
        // A latitude with a decimal comma and a longitude with a point are both accepted.
        Apps.suchen(seite, a.getString(R.string.ort_uebernehmen)).performClick();
        fertig();
        // The stored 24° no longer appears after the change: the old place's weather is not used,
        // and with no answer for the new place a dash is shown.
        assertEquals("–°", text(host.getViewFor(wetter), R.id.w_temp));
        assertEquals("Lübeck", text(host.getViewFor(wetter), R.id.w_ort));
        assertArrayEquals(new double[]{53.87, 10.69}, Ortung.koordinaten(c), 1e-4);
        assertEquals("Lübeck", Widgets.ortName(c));
        assertNotNull(Apps.suchen(seite, a.getString(R.string.ort_aktuell, "Lübeck")));

        Apps.suchen(seite, a.getString(R.string.ort_auto)).performClick();
        // Switching to automatic first asks for coarse location.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        standort(48.1372, 11.5756, "München", null);
        // Granting the request with the device at 48.1372, 11.5756 stores 48.14, 11.58 (the fix
        // rounded to two decimals) together with the geocoded name.
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        fertig();
        assertArrayEquals(new double[]{48.14, 11.58}, Ortung.koordinaten(c), 1e-4);
        assertEquals("München", Widgets.ortName(c));

        Apps.suchen(seite, a.getString(R.string.ort_zuruecksetzen)).performClick();
        // Reset removes the manual name and returns to automatic mode; the undo action in the
        // window then restores Lübeck.
        assertNull(Widgets.prefs(c).getString("mName", null));
        assertEquals("auto", Widgets.prefs(c).getString("ortModus", null));
        Apps.suchen(a.getWindow().getDecorView(),
                a.getString(de.zalnevex.launcher.R.string.nll_rg_rueckgaengig)).performClick();
        assertEquals("Lübeck", Widgets.prefs(c).getString("mName", null));
    }

    @Test
    public void designWechselZeichnetAlleWidgetsUndLaedtDasWetterNeu() throws Exception {
        try (WetterServer s = WetterServer.starten(daten("53.87 10.69 -3.6 71 1"))) {
            Widgets.prefs(c).edit().putString("ortModus", "hand").putString("mName", "Lübeck")
                    .putFloat("mLat", 53.87f).putFloat("mLon", 10.69f).apply();
            int wetter = host.createWidget(WetterWidget.class, R.layout.widget_wetter);
            int uhr = host.createWidget(UhrWidget.class, R.layout.widget_uhr);
            fertig();
            // -3.6 shows as -4°, rounded to the nearest degree.
            assertEquals("-4°", text(host.getViewFor(wetter), R.id.w_temp));
            // The file is rewritten with 1.2 and code 3, so only a reload after the design change
            // can show 1°.
            Files.writeString(tmp.getRoot().toPath().resolve("wetter.tsv"), "53.87 10.69 1.2 3 1\n");
            View uhrVorher = host.getViewFor(uhr);
            host.setAlwaysRecreateViewsDuringUpdate(true);

            // Saving a mix and choosing it is the design change; afterwards every widget is
            // expected to be redrawn and the weather loaded anew.
            DesignPakete.mixSpeichern(c, new Baukasten.Mix("b_abcd1234", "Abendrot", 1));
            assertTrue(DesignPakete.waehlen(c, "b_abcd1234"));
            fertig();
            assertNotSame(uhrVorher, host.getViewFor(uhr));
            assertEquals("1°", text(host.getViewFor(wetter), R.id.w_temp));
            assertEquals("Lübeck · Bedeckt", text(host.getViewFor(wetter), R.id.w_ort));
        }
    }

    // ─── helpers ──────────────────────────────────────────────────────────

    private Path daten(String zeile) throws Exception {
        // Resolves a fixed path instead of calling newFile, so a test can rewrite the same file
        // later; the first line is a comment header.
        Path p = tmp.getRoot().toPath().resolve("wetter.tsv");
        Files.writeString(p, "# lat lon temperature code is_day\n" + zeile + "\n");
        return p;
    }

    /** A device with location: feature, permission, a last known fix and its place name. */
    private void standort(double lat, double lon, String ort, String teil) {
        // Sets the location feature, the coarse permission, a last known GPS fix stamped with the
        // current time, and the address that OrtGeocoder hands out.
        shadowOf(c.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        shadowOf(c).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        shadowOf(c.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        Address a = new Address(Locale.GERMANY);
        a.setLocality(ort);
        a.setSubLocality(teil);
        OrtGeocoder.ort = a;
    }

    /** Installs an app whose activity answers the filter. */
    private ComponentName app(String pkg, IntentFilter f) {
        // Installs an activity named pkg.Start. CATEGORY_DEFAULT is added to the caller's filter
        // because implicit activity intents only resolve to activities that declare it.
        ComponentName cn = new ComponentName(pkg, pkg + ".Start");
        shadowOf(c.getPackageManager()).addActivityIfNotPresent(cn);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(c.getPackageManager()).addIntentFilterForActivity(cn, f);
        return cn;
    }

    /** Runs a job as the scheduler would and waits until it reports itself finished. */
    private static void laufen(AktualisierenJob job) throws InterruptedException {
        // onStartJob must return true, meaning the work goes on in the background; the shadow's
        // finished flag then reports the job's jobFinished call.
        assertTrue(job.onStartJob(null));
        Apps.bis(() -> shadowOf(job).getIsJobFinished());
    }

    /** The host resizes a widget: new options, then the options-changed broadcast. */
    private void groesse(int id, int breitDp, int hochDp) throws InterruptedException {
        // Only the minimum width and the maximum height are set; the resize checks in this test
        // vary just these two.
        Bundle o = new Bundle();
        o.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, breitDp);
        o.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, hochDp);
        am.updateAppWidgetOptions(id, o);
        // The options broadcast is delivered straight to the provider, as the host would after
        // updateAppWidgetOptions.
        host.getAppWidgetProviderFor(id).onReceive(c,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, o));
        fertig();
    }

    /** The RemoteViews the widget got last. */
    private RemoteViews letzte(int id) {
        // Read by reflection from the shadow's private table, so renaming the shadow's fields
        // breaks it.
        Map<Integer, ?> widgets = ReflectionHelpers.getField(host, "widgetInfos");
        return ReflectionHelpers.getField(widgets.get(id), "lastRemoteViews");
    }

    /** The layout a launcher shows for a widget of this size (dp). */
    private RemoteViews fuer(RemoteViews rv, float w, float h) {
        // Calls the hidden getRemoteViewsToApply with a size, which picks the matching entry of a
        // size-mapped RemoteViews.
        return ReflectionHelpers.callInstanceMethod(rv, "getRemoteViewsToApply",
                ClassParameter.from(android.content.Context.class, c),
                ClassParameter.from(SizeF.class, new SizeF(w, h)));
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Waits until the app's worker threads (widgets, job, pages) are done. */
    private static void fertig() throws InterruptedException {
        // Polls until no live thread has a name starting with zalnevex-; threads named any other
        // way are not waited for.
        Apps.bis(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("zalnevex-") && t.isAlive()));
    }
}
