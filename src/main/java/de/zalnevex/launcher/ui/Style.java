package de.zalnevex.launcher.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;

/**
 * Zentrale Farben und Formen: tief nachtblau mit einem kühlen Akzent.
 */
public final class Style {

    // Hintergrund: fast schwarz mit einem Hauch von Blau
    public static final int NACHT      = 0xFF090F20;
    public static final int TIEFBLAU   = 0xFF193B56;

    public static final int KARTE      = 0xFF0D1A30;   // Karten und Pillen
    public static final int AKZENT     = 0xFF66D9E7;   // kühles Türkis: die Akzentfarbe
    public static final int HELLBLAU   = 0xFF9CCCF6;   // eisiges Hellblau
    public static final int AUF_AKZENT = 0xFF071425;   // Schrift auf einer Akzentfläche
    public static final int TEXT       = 0xFFEDF5FF;
    public static final int TEXT_GEDAEMPFT = 0xFFA8BAD3;
    public static final int METADATEN  = 0xFF7F93AD;   // gedämpftes Grau-Blau
    public static final int TRENNLINIE = 0x5966D9E7;   // Akzentfarbe, stark durchscheinend

    // Schrift auf bewegtem Hintergrund: halbdurchsichtiges Schwarz als Halo und Schatten
    public static final int LABEL_HALO   = 0xB3000000;
    public static final int LABEL_SHADOW = 0xCC000000;

    private Style() {}

    /** dp → Pixel. */
    public static float dp(Context context, float value) {
        // For example, 16 dp at density 2.625 gives 42 px.
        return value * context.getResources().getDisplayMetrics().density;
    }

    public static int dpi(Context context, float value) {
        return Math.round(dp(context, value));
    }

    /**
     * Unlike dp, this also follows the user's font scale.
     */
    public static float sp(Context context, float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value,
                context.getResources().getDisplayMetrics());
    }

    /** Ruhige Karte: dunkle Fläche mit feiner Linie. */
    public static GradientDrawable card(Context context, float rdp, int alpha) {
        GradientDrawable d = new GradientDrawable();
        d.setCornerRadius(dp(context, rdp));
        // Same RGB as KARTE, with the caller's alpha (0–255) in place of KARTE's opaque alpha.
        d.setColor(Color.argb(alpha, 0x0D, 0x1A, 0x30));
        // At least 1 px, so the line stays visible where 1 dp would round to 0.
        d.setStroke(Math.max(1, dpi(context, 1)), 0x4066D9E7);
        return d;
    }

    /** Pille in beliebiger Farbe mit Rand. */
    public static GradientDrawable pill(Context context, int color, int strokeColor) {
        GradientDrawable d = new GradientDrawable();
        d.setCornerRadius(dp(context, 24));
        d.setColor(color);
        d.setStroke(Math.max(1, dpi(context, 1)), strokeColor);
        return d;
    }

    /** Schimmer im Akzentton, nach oben auslaufend. */
    public static GradientDrawable dockGlow(Context context) {
        // Goes from faintly tinted at the bottom to fully transparent at the top.
        GradientDrawable d = new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0x2266D9E7, 0x0D66D9E7, 0x0066D9E7});
        d.setCornerRadius(dp(context, 28));
        return d;
    }
}
