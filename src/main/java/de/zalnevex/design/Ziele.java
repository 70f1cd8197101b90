/*
 * Builds the activity intents that widget taps launch. Each method tries its preferred targets in
 * order and asks the package manager, through geht, whether any activity resolves each one before
 * falling back. Every intent returned passes through neu, which adds FLAG_ACTIVITY_NEW_TASK to it.
 * wetter, geraetewartung and shazam end in a fallback that is returned without a resolve check,
 * while uhr and kalender return null when nothing resolves.
 */
package de.zalnevex.design;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.storage.StorageManager;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.provider.Settings;

/**
 * Tippziele der Widgets: Activity-Intents mit FLAG_ACTIVITY_NEW_TASK.
 * wetter, geraetewartung und shazam liefern nie {@code null}.
 */
final class Ziele {

    private static final String SHAZAM = "com.shazam.android";

    private Ziele() {}

    /** Websuche nach dem Wetter am gewählten Ort; ohne Suche die App selbst. */
    static Intent wetter(Context ctx) {
        SharedPreferences p = Widgets.prefs(ctx);
        String modus = Ortung.modus(ctx);
        // The place name depends on the location mode. "auto" with location allowed reads K_ORT.
        // Any other mode except "standard", including "auto" without permission, reads "mName".
        // "standard" gives null, and a null or empty name makes the query plain "Wetter".
        String ort = "auto".equals(modus) && Ortung.erlaubt(ctx) ? p.getString(Widgets.K_ORT, null)
                : !"standard".equals(modus) ? p.getString("mName", null) : null;
        Intent i = new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY,
                ort == null || ort.isEmpty() ? "Wetter" : "Wetter " + ort);
        // Without a web-search handler the tap goes to whatever Widgets.appIntent returns.
        return geht(ctx, i) ? neu(i) : Widgets.appIntent(ctx);
    }

    /** Wecker-/Uhr-App, sonst {@code null}. */
    static Intent uhr(Context ctx) {
        Intent i = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
        return geht(ctx, i) ? neu(i) : null;
    }

    /** Kalender-App, sonst die heutige Kalenderansicht, sonst {@code null}. */
    static Intent kalender(Context ctx) {
        Intent i = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_CALENDAR);
        if (geht(ctx, i)) return neu(i);
        // Builds CalendarContract's "time/<millis>" view URI for the current moment, which
        // calendar apps open at today's date.
        Uri heute = CalendarContract.CONTENT_URI.buildUpon().appendPath("time")
                .appendPath(Long.toString(System.currentTimeMillis())).build();
        i = new Intent(Intent.ACTION_VIEW, heute);
        return geht(ctx, i) ? neu(i) : null;
    }

    /** Speicher-Einstellungen, sonst Speicher freigeben, sonst die Einstellungen. */
    static Intent geraetewartung(Context ctx) {
        Intent i = new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
        if (geht(ctx, i)) return neu(i);
        i = new Intent(StorageManager.ACTION_MANAGE_STORAGE);
        if (geht(ctx, i)) return neu(i);
        // The last resort is the settings screen, and it is returned without checking that it
        // resolves.
        return neu(new Intent(Settings.ACTION_SETTINGS));
    }

    /** Die Shazam-App; nicht installiert: ihre Seite im Store. */
    static Intent shazam(Context ctx) {
        // getLaunchIntentForPackage gives null when the package is not installed or has no
        // launcher activity, so a non-null result means the app itself can start.
        Intent i = ctx.getPackageManager().getLaunchIntentForPackage(SHAZAM);
        if (i != null) return neu(i);
        i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + SHAZAM));
        if (geht(ctx, i)) return neu(i);
        // The https store page is returned unchecked; a browser normally handles it when no market
        // handler exists.
        return neu(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + SHAZAM)));
    }

    private static boolean geht(Context ctx, Intent i) {
        return i.resolveActivity(ctx.getPackageManager()) != null;
    }

    /**
     * Adds the flag to the given intent and returns that same object.
     */
    private static Intent neu(Intent i) {
        return i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
