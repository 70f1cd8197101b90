package de.zalnevex.design;

/**
 * Bewegung als Blick durch einen Rahmen.
 *
 * <p>Reine Mathematik ohne Android-Abhängigkeit. Sie entscheidet, wie weit ein Bild über die Ansicht hinaus vergrößert wird und
 * wohin der Blick wandert.
 *
 * <p>Der Rahmen bleibt immer im Bild: zoom ist mindestens 1, der Versatz wird auf den Rand zurückgebremst, und eine kaputte
 * Bewegung oder Neigung zählt als 0.
 */
final class Panorama {

    // Stufen der Wanderstärke.
    static final int LEICHT = 0;
    static final int MITTEL = 1;
    static final int STARK = 2;

    /** Einstellungsschlüssel für die Stärke der Bewegung. */
    static final String K_STAERKE = "lebendWanderStaerke";

    /** Strecke je weiterer Seite, nach Stärke. */
    static final float[] PRO_SEITE = {0.12f, 0.25f, 0.40f};
    /** Obergrenze der Strecke je Achse, nach Stärke. */
    static final float[] GESAMT_MAX = {0.30f, 0.60f, 0.90f};
    static final float VIDEO_MAX = 1.25f;
    static final float BILD_MAX = 2.0f;
    private static final float NEIGEN_ANTEIL = 1f / 6f;

    static float spanne(int stufe, int seiten) {
        int s = staerke(stufe);
        if (seiten < 2) return GESAMT_MAX[s];
        // Example MITTEL: 3 pages give 0.25 * 2 = 0.50; 4 pages would give 0.75 and are capped at
        // 0.60.
        return Math.min(GESAMT_MAX[s], PRO_SEITE[s] * (seiten - 1));
    }

    /**
     * Anzahl der Seiten, über die man schwenken kann. Rückgabe: Seiten (>= 2), oder 0, wenn die Breite nicht in (0, 1] liegt.
     */
    static int seiten(float breite) {
        // Example: width 0.25 gives round(4) + 1 = 5; width 1 gives 2.
        if (breite > 0f && breite <= 1f) return Math.round(1f / breite) + 1;
        return 0;
    }

    static Lage lage(int bildW, int bildH, int flaecheW, int flaecheH, boolean scrollt, int stufe, int seitenX, int seitenY, float randeUV, float zoomUV) {
        // Without an image size the surface size stands in for it, so the image counts as filling
        // the surface exactly.
        if (bildW <= 0 || bildH <= 0) { bildW = Math.max(1, flaecheW); bildH = Math.max(1, flaecheH); }
        // Neutral position: no zoom, no travel, no tilt.
        if (flaecheW <= 0 || flaecheH <= 0) return new Lage(1f, 1, 1, 0, 0, 0, 0);
        // Füllen, nicht einpassen: die Fläche ist immer ganz gefüllt. Wäre das Bild schmaler, bliebe links und rechts ein
        // leerer Balken.
        float s = Math.max(flaecheW / (float) bildW, flaecheH / (float) bildH);
        // Both base sizes are at least 1, and the axis with the larger surface-to-image ratio gets
        // exactly 1. Example: image 1000x2000, surface 2000x2000 gives s = 2, dx = 1, dy = 2.
        float dx = bildW * s / flaecheW;
        float dy = bildH * s / flaecheH;
        // Zoom: so viel, wie Rand und Wanderstrecke brauchen, höchstens zoomUV, mindestens 1.
        float strecke = scrollt ? GESAMT_MAX[staerke(stufe)] : 0f;
        float rand = Math.max(0f, randeUV);
        // Zoom needed so the base size covers one view plus the travel and a margin on both sides.
        // Example: travel 0.9, margin 0.05, dx 1, dy 2 gives max(2.0, 0.55) = 2.0.
        float zMin = Math.max((strecke + 1f + rand * 2) / dx, (rand * 2 + 1f) / dy);
        // With zoomUV 1.25 the example above gets zIn = 1.25; travel and margin then shrink to fit
        // below.
        float zIn = Math.max(1f, Math.min(Math.max(1f, zoomUV), zMin));
        float breite = dx * zIn;
        float hoehe = dy * zIn;
        // Overhang per side beyond the view.
        float greiftX = (breite - 1) / 2;
        float greiftY = (hoehe - 1) / 2;
        // Beim Wandern bekommt die Neigung nur einen Anteil des Überstands, sonst den ganzen.
        float randX = Math.min(rand, greiftX * NEIGEN_ANTEIL * 2);
        float randY = Math.min(rand, greiftY * NEIGEN_ANTEIL * 2);
        if (!scrollt) {
            randX = Math.min(rand, greiftX);
            randY = Math.min(rand, greiftY);
        }
        // Travel is limited to what the margins on both sides leave over, and it is cut to 0 if
        // that is negative.
        float wegX = scrollt ? Math.min(spanne(stufe, seitenX), breite - 1 - randX * 2) : 0f;
        float wegY = scrollt ? Math.min(spanne(stufe, seitenY), hoehe - 1 - 2 * randY) : 0f;
        return new Lage(zIn, dx, dy, Math.max(0f, wegX), Math.max(0f, wegY), randX, randY);
    }

    /**
     * Versatz = Bewegung * Weg + Neigung * Rand, je Achse auf die eigene Spanne geklemmt.
     */
    static float[] verschiebung(Lage lage, float dx, float dy, float neigungX, float neigungY) {
        float spanneX = (lage.breite() - 1f) / 2f;
        float spanneY = (lage.hoehe() - 1f) / 2f;
        float vx = zahl(dx) * lage.wegX + zahl(neigungX) * lage.neigX;
        float vy = zahl(dy) * lage.wegY + zahl(neigungY) * lage.neigY;
        // Clamped to half the overhang, so the frame stays inside the image whatever the motion
        // and tilt values are.
        return new float[]{Math.max(-spanneX, Math.min(spanneX, vx)), Math.max(-spanneY, Math.min(spanneY, vy))};
    }

    /** Der sichtbare Ausschnitt in Bildkoordinaten: links, oben, rechts, unten. */
    static float[] fenster(Lage lage, float[] versatz) {
        float b = lage.breite();
        float h = lage.hoehe();
        float lx = (1f - b) / 2f + versatz[0];
        float ly = (1f - h) / 2f + versatz[1];
        // Example: width 2, offset 0 gives the window 0.25 to 0.75; offset 0.5 moves it to 0 to
        // 0.5.
        float ox = -lx / b;
        float oy = -ly / h;
        return new float[]{ox, oy, ox + 1f / b, oy + 1f / h};
    }

    // NaN oder unendlich zählt als 0.
    private static float zahl(float wert) {
        return Float.isNaN(wert) || Float.isInfinite(wert) ? 0f : wert;
    }

    static int staerke(int i) {
        // Values outside the known levels count as STARK.
        return i >= LEICHT && i <= STARK ? i : STARK;
    }

    static final class Lage {
        final float faktor;
        final float grundB;
        final float grundH;
        final float wegX;
        final float wegY;
        final float neigX;
        final float neigY;

        Lage(float faktor, float grundB, float grundH, float wegX, float wegY, float neigX, float neigY) {
            this.faktor = faktor;
            this.grundB = grundB;
            this.grundH = grundH;
            this.wegX = wegX;
            this.wegY = wegY;
            this.neigX = neigX;
            this.neigY = neigY;
        }

        float breite() {
            return grundB * faktor;
        }

        float hoehe() {
            return grundH * faktor;
        }
    }

    private Panorama() {}
}
