package de.zalnevex.launcher.model;

// Package: de.zalnevex.launcher.model
// Zweck: Reine Entscheidungen zu Gesten, ohne Android testbar.

/**
 * Entscheidungen zu Gesten des Arbeitsbereichs, getrennt von der
 * Touch-Verarbeitung, damit sie ohne Android voll testbar bleiben.
 */
public final class Gesten {

    /** Anteil der Breite für den rechten Bereich. */
    public static final float RECHTS = 0.35F;

    private Gesten() {}

    /**
     * Öffnet die Geste an Position {@code x} die Schnelleinstellungen? Nur wenn
     * {@code geteilt} gilt und die Breite positiv ist; dann bei {@code rtl} im
     * Bereich bis 35 % der Breite, sonst ab 65 %.
     */
    public static boolean schnellEinstellungen(float x, int breite, boolean geteilt, boolean rtl) {
        // A non-positive width returns false before dividing.
        if (!geteilt || breite <= 0) return false;
        float anteil = x / breite;
        // Width 1000, x 300 gives 0.3: true with rtl, false otherwise.
        return rtl ? anteil <= RECHTS : anteil >= 0.65f;
    }
}
