package de.zalnevex.design;

/**
 * Seitenwechsel per Wischgeste, Android-frei: wertet eine Geste aus und liefert den neuen Versatz.
 * Sobald echte Versatzwerte ankommen, übernimmt die Auswertung nichts mehr selbst.
 */
final class WischSeiten {

    /** Mindest-Wischweg als Anteil der Breite. */
    static final float MIN_WEG = 0.18f;
    static final int SEITEN = 3;

    private final int seiten;
    private int seite;
    private float ersterX = Float.NaN, downX = Float.NaN, downY;
    private boolean echt;

    /**
     * At least two pages, so versatz and schritt never divide by zero.
     */
    WischSeiten(int seiten) { this.seiten = Math.max(2, seiten); }

    /**
     * Kommen echte Versatzwerte an? Ja, sobald {@code schritt} zwischen 0 und 1 liegt oder sich
     * {@code versatz} (im Bereich 0..1) um mehr als 0,01 vom ersten gesehenen Wert unterscheidet.
     * Einmal erkannt, bleibt es dabei.
     */
    boolean echteWerte(float versatz, float schritt) {
        if (echt) return true;
        if (schritt > 0f && schritt < 1f) return echt = true;
        // NaN and values outside 0..1 are ignored and not stored as the first value.
        if (!(versatz >= 0f && versatz <= 1f)) return false;
        if (Float.isNaN(ersterX)) { ersterX = versatz; return false; }
        // The flag is set only when the difference exceeds 0.01.
        return Math.abs(versatz - ersterX) > 0.01f && (echt = true);
    }

    boolean echt() { return echt; }

    /** Merkt sich den Startpunkt der Geste. */
    void runter(float x, float y) { downX = x; downY = y; }

    /** Wertet das Ende der Geste aus; liefert den neuen Versatz oder NaN, wenn die Seite bleibt.
     *  w = Breite der Fläche. */
    float hoch(float x, float y, float w) {
        // Once real values arrive, gestures no longer switch pages themselves.
        if (echt || Float.isNaN(downX) || w <= 0f) return Float.NaN;
        float dx = x - downX, dy = y - downY;
        // Cleared so a second hoch without a new runter does nothing.
        downX = Float.NaN;
        // zu kurz oder zu steil: kein Seitenwechsel
        if (Math.abs(dx) < w * MIN_WEG || Math.abs(dx) < Math.abs(dy) * 1.5f) return Float.NaN;
        // nach links wischen = nächste Seite
        int ziel = Math.max(0, Math.min(seiten - 1, seite + (dx < 0 ? 1 : -1)));
        // At the first or last page the clamped target equals the current page.
        if (ziel == seite) return Float.NaN;
        seite = ziel;
        return versatz();
    }

    /** Versatz der aktuellen Seite im Bereich 0..1. */
    float versatz() { return seite / (float) (seiten - 1); }

    /** Versatz-Schritt zwischen zwei Seiten. */
    float schritt() { return 1f / (seiten - 1); }

    int seite() { return seite; }
}
