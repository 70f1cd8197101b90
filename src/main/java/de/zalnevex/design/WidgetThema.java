package de.zalnevex.design;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;

/**
 * Setzt Widget-Bilder und Textfarben auf RemoteViews — erst die Standardwerte, dann die Werte des
 * aktiven Designs, soweit es welche hat.
 */
final class WidgetThema {

    private WidgetThema() {}

    /** Widget-Stil des aktiven Designpakets, kann {@code null} sein. */
    private static DesignPaket.WidgetStil widgetStil(Context c) {
        DesignPaket p = DesignPakete.aktiv(c);
        // aktiv is used without a null check; only the widget style may be null.
        return p.widgets;
    }

    /** Maximale Kantenlänge der Hintergrundbilder in px. */
    private static final int MAX_PX = 640;

    /** Bitmap aus einer Paketdatei setzen — nichts tun, wenn Datei oder Bild fehlt. */
    private static void bild(RemoteViews rv, int viewId, File datei, int maxPx) {
        if (datei == null) return;
        Bitmap bm = PaketBilder.ausDatei(datei, maxPx);
        if (bm != null) rv.setImageViewBitmap(viewId, bm);
    }

    /** Textfarbe nur bei gesetztem Wert (ungleich 0). */
    private static void farbe(RemoteViews rv, int viewId, int farbe) {
        // 0 means "unset", so a fully transparent black cannot come from a design.
        if (farbe != 0) rv.setTextColor(viewId, farbe);
    }

    /** Textfarbe aus einer Farb-Resource. */
    private static void standardFarbe(Context c, RemoteViews rv, int viewId, int resId) {
        rv.setTextColor(viewId, c.getColor(resId));
    }

    // Wetter

    /** Wetter-Widget: ohne Wetterdaten ({@code mitDaten} falsch) zeigt das Symbol „wolkig, Tag"; mit
     *  Wetterdaten nimmt es das Symbol aus dem Wetterordner des Designs, falls vorhanden. */
    static void wetter(Context c, RemoteViews rv, boolean mitDaten, int code, boolean tag) {
        // Standard values come first, so anything the design leaves unset falls back to them.
        rv.setImageViewResource(R.id.w_bg, R.drawable.wetter_uhr_bg);
        // With weather data the icon is not set here, only below from the design's weather folder.
        if (!mitDaten) rv.setImageViewResource(R.id.w_icon, R.drawable.ic_wetter_wolkig_tag);
        standardFarbe(c, rv, R.id.w_temp, R.color.text);
        standardFarbe(c, rv, R.id.w_uhr, R.color.text);
        standardFarbe(c, rv, R.id.w_datum, R.color.text2);
        standardFarbe(c, rv, R.id.w_ort, R.color.hellblau);
        standardFarbe(c, rv, R.id.w_punkt, R.color.akzent);
        DesignPaket.WidgetStil p = widgetStil(c);
        if (p == null) return;
        bild(rv, R.id.w_bg, p.bgWetter, MAX_PX);
        farbe(rv, R.id.w_temp, p.text);
        farbe(rv, R.id.w_uhr, p.text);
        farbe(rv, R.id.w_datum, p.text2);
        // The place line uses the design's text2, while the standard colour is hellblau.
        farbe(rv, R.id.w_ort, p.text2);
        farbe(rv, R.id.w_punkt, p.akzent);
        if (mitDaten && p.wetterOrdner != null)
            bild(rv, R.id.w_icon, new File(p.wetterOrdner, wetterName(code, tag) + ".webp"), 256);
    }

    /** Dateiname des Wettersymbols ohne .webp, aus dem Wettercode und Tag/Nacht. */
    static String wetterName(int code, boolean tag) {
        String kategorie;
        // Codes not listed fall through to "bedeckt": code 3 by night gives wetter_bedeckt_nacht.
        if (code == 0) kategorie = "klar";
        else if (code == 1 || code == 2) kategorie = "wolkig";
        else if (code == 45 || code == 48) kategorie = "nebel";
        else if ((code >= 51 && code <= 67) || (code >= 80 && code <= 82)) kategorie = "regen";
        else if ((code >= 71 && code <= 77) || code == 85 || code == 86) kategorie = "schnee";
        else if (code >= 95 && code <= 99) kategorie = "gewitter";
        else kategorie = "bedeckt";
        return "wetter_" + kategorie + (tag ? "_tag" : "_nacht");
    }

    // Speicher

    /** Speicher-Widget: Hintergrund, Textfarben und Akzentfarbe der Balken. */
    static void speicher(Context c, RemoteViews rv) {
        rv.setImageViewResource(R.id.s_bg, R.drawable.widget_karte_bg);
        standardFarbe(c, rv, R.id.s_label1, R.color.text);
        standardFarbe(c, rv, R.id.s_label2, R.color.text);
        standardFarbe(c, rv, R.id.s_speicher_wert, R.color.text_gedaempft);
        standardFarbe(c, rv, R.id.s_ram_wert, R.color.text_gedaempft);
        DesignPaket.WidgetStil p = widgetStil(c);
        // Without a design, all three filters are set to 0.
        int balken = p != null ? p.akzent : 0; // ohne Design: Farbfilter 0
        rv.setInt(R.id.s_speicher_balken, "setColorFilter", balken);
        rv.setInt(R.id.s_ram_balken, "setColorFilter", balken);
        rv.setInt(R.id.s_optimieren_bg, "setColorFilter", balken);
        if (p == null) return;
        bild(rv, R.id.s_bg, p.bgSpeicher, MAX_PX);
        farbe(rv, R.id.s_label1, p.text);
        farbe(rv, R.id.s_label2, p.text);
        farbe(rv, R.id.s_speicher_wert, p.text2);
        farbe(rv, R.id.s_ram_wert, p.text2);
    }

    /**
     * Uhr: gibt es ein bgWetter-Bild im Design, ersetzt es den Standard-Hintergrund; die Textfarben
     * kommen aus dem Design, soweit gesetzt.
     */
    static void uhr(Context c, RemoteViews rv) {
        // Visibility is reset first, since a previous call may have swapped u_bg and u_bild.
        rv.setViewVisibility(R.id.u_bg, View.VISIBLE);
        rv.setViewVisibility(R.id.u_bild, View.GONE);
        standardFarbe(c, rv, R.id.u_zeit, R.color.text);
        standardFarbe(c, rv, R.id.u_datum, R.color.text2);
        standardFarbe(c, rv, R.id.u_punkt, R.color.akzent);
        DesignPaket.WidgetStil p = widgetStil(c);
        if (p == null) return;
        Bitmap bg = p.bgWetter != null ? PaketBilder.ausDatei(p.bgWetter, MAX_PX) : null;
        // The standard background is hidden only if the bitmap could be decoded.
        if (bg != null) {
            rv.setImageViewBitmap(R.id.u_bild, bg);
            rv.setViewVisibility(R.id.u_bild, View.VISIBLE);
            rv.setViewVisibility(R.id.u_bg, View.GONE);
        }
        farbe(rv, R.id.u_zeit, p.text);
        farbe(rv, R.id.u_datum, p.text2);
        farbe(rv, R.id.u_punkt, p.akzent);
    }

    /**
     * Shazam-Widget: Knopf immer; ab Größe 1 Hintergrund und Text, bei Größe 1 zusätzlich der
     * zweite Text.
     */
    static void shazam(Context c, RemoteViews rv, int groesse) {
        rv.setImageViewResource(R.id.sz_knopf, R.drawable.shazam_knopf);
        // Size 0 shows only the button; size 1 and above add the background and text; the second
        // text is only at exactly size 1.
        if (groesse >= 1) {
            rv.setImageViewResource(R.id.sz_bg, R.drawable.widget_karte_bg);
            standardFarbe(c, rv, R.id.sz_text, R.color.text);
        }
        if (groesse == 1) standardFarbe(c, rv, R.id.sz_text2, R.color.text_gedaempft);
        DesignPaket.WidgetStil p = widgetStil(c);
        if (p == null) return;
        bild(rv, R.id.sz_knopf, p.knopf, 240);
        if (groesse >= 1) {
            bild(rv, R.id.sz_bg, p.bgShazam, MAX_PX);
            farbe(rv, R.id.sz_text, p.text);
        }
        if (groesse == 1) farbe(rv, R.id.sz_text2, p.text2);
    }
}
