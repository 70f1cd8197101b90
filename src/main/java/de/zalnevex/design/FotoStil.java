package de.zalnevex.design;

/**
 * Die Stile der Foto-Hintergründe. Jeder Stil ist ein Bildfilter als
 * ColorMatrix (android.graphics) — dieselbe Matrix färbt die Vorschau
 * UND das gespeicherte Hintergrundbild, Vorschau und Wirklichkeit können
 * nicht auseinanderlaufen.
 *
 * Die Stile verändern nur Helligkeit/Sättigung/Kontrast und eine dem Design
 * entliehene Tönung, niemals den Farbton. Die Palette ist genau dieser Satz
 * (vier Stile, kein Schieber, kein Regler).
 */
final class FotoStil {
    /**
     * Values double as indices of the four style buttons, in the same order; ANZAHL is their
     * count.
     */
    static final int ORIGINAL = 0;
    static final int DESIGN = 1;   // leicht entsättigt + sanfte Design-Tönung
    static final int KRAEFTIG = 2; // mehr Kontrast + starke Design-Tönung
    static final int NACHT = 3;    // gedimmt + getönt
    static final int ANZAHL = 4;

    private FotoStil() {
    }

    /** Berechnet den Bildausschnitt (links, oben, rechts, unten) im
     *  Seitenverhältnis z/n. zoom 1 = größter Ausschnitt, der ins Bild passt;
     *  man zoomt nur hinein, höchstens bis 5. vx/vy verschieben den Ausschnitt
     *  in Einheiten des halben freien Raums je Richtung und werden auf −1…1
     *  geklemmt, so dass er nie über eine Bildkante hinausragt. */
    static float[] zuschnitt(int breiteBild, int hoeheBild, int z, int n,
                             float zoom, float vx, float vy) {
        float ar = (float) z / n;
        // Fit to full width first, then fall back to full height. E.g. 4000×3000 at 9/16 gives
        // height 7111 > 3000, so the crop is 1687.5×3000.
        float passendBreite = breiteBild, passendHoehe = passendBreite / ar;
        if (passendHoehe > hoeheBild) {
            // Ausschnitt wäre höher als das Bild → volle Bildhöhe, Breite passend
            passendHoehe = hoeheBild; passendBreite = passendHoehe * ar;
        }
        zoom = Math.max(1f, Math.min(5f, zoom));
        float breite = passendBreite / zoom, hoehe = passendHoehe / zoom;
        // With vx = 1 the centre moves by half the free width, e.g. 2000 + (4000−1687.5)/2 =
        // 3156.25. The right edge then lands exactly on 4000.
        float mx = breiteBild / 2f + klemmen(vx) * ((breiteBild - breite) / 2f);
        float my = hoeheBild / 2f + klemmen(vy) * ((hoeheBild - hoehe) / 2f);
        return new float[]{mx - breite / 2f, my - hoehe / 2f, mx + breite / 2f, my + hoehe / 2f};
    }

    private static float klemmen(float v) {
        return Math.max(-1f, Math.min(1f, v));
    }

    /** 20er-Farbmatrix für den Stil; farbeArgb gibt die Tönung vor. */
    static float[] matrix(int stil, int farbeArgb) {
        float s, kontrast, helligkeit, tont;
        float tr = ((farbeArgb >> 16) & 0xff) / 255f;
        float tg = ((farbeArgb >> 8) & 0xff) / 255f;
        float tb = (farbeArgb & 0xff) / 255f;
        switch (stil) {
            case DESIGN:
                s = 0.75f; kontrast = 1.08f; helligkeit = 0f; tont = 0.22f; break;
            case KRAEFTIG:
                s = 0.45f; kontrast = 1.15f; helligkeit = 0f; tont = 0.45f; break;
            case NACHT:
                s = 0.6f; kontrast = 1.1f; helligkeit = -0.18f; tont = 0.3f; break;
            case ORIGINAL:
            default:
                // Unknown style values give the identity matrix with zero offset.
                s = 1f; kontrast = 1f; helligkeit = 0f; tont = 0f; break;
        }
        // Sättigung + Tönung: lerp(Original-Farbe, tönfarbe) → dann Kontrast.
        float a = 1 - s;
        // Blends each channel with Rec. 709 luminance; every row sums to a + s = 1, so grey stays
        // grey before tinting.
        float[][] m = {
                {a * 0.2126f + s, a * 0.7152f, a * 0.0722f},
                {a * 0.2126f, a * 0.7152f + s, a * 0.0722f},
                {a * 0.2126f, a * 0.7152f, a * 0.0722f + s}};
        float[] tont3 = {tr, tg, tb};
        float[] mat = new float[20];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                float lum = j == 0 ? 0.2126f : (j == 1 ? 0.7152f : 0.0722f);
                // The tint adds luminance times the tint channel, boosted by 1.6 and weighted by
                // tont. A grey value v becomes ((1−tont) + 1.6·tont·tint)·v before contrast.
                float wert = m[i][j] * (1 - tont) + lum * tont * tont3[i] * 1.6f;
                mat[i * 5 + j] = wert * kontrast;
            }
            // Kontrast um die Mitte, dann Helligkeit.
            mat[i * 5 + 4] = (0.5f * (1 - kontrast) + helligkeit) * 255f;
        }
        // The alpha row passes alpha through unchanged.
        mat[18] = 1f;
        return mat;
    }

    /** Wendet die Matrix auf einen Farbwert an; Alpha bleibt erhalten. */
    static int anwenden(float[] m, int farbe) {
        int r = (farbe >> 16) & 0xff, g = (farbe >> 8) & 0xff, b = farbe & 0xff;
        int[] ergebnis = new int[3];
        for (int i = 0; i < 3; i++) {
            int o = i * 5;
            // Same arithmetic as the ColorMatrix for one colour, rounded and clamped to 0…255.
            ergebnis[i] = Math.max(0, Math.min(255,
                    Math.round(m[o] * r + m[o + 1] * g + m[o + 2] * b + m[o + 4])));
        }
        return (farbe & 0xff000000) | (ergebnis[0] << 16) | (ergebnis[1] << 8) | ergebnis[2];
    }
}
