package de.zalnevex.design;

/**
 * Reine Rechnung für die Fußleiste mit drei Feldern.
 *
 * <p>Die Klasse bleibt frei von Android-Zeichenobjekten; die Textbreite liefert der
 * Aufrufer über {@link Messer}.
 *
 * <p><strong>Mindestbreite.</strong> Ist eine Vorgabe größer als ein Drittel der Breite,
 * erhält jedes übrige Feld mindestens {@link #MIN_ANTEIL} der Gesamtbreite, höchstens aber
 * ein Drittel. Die Summe der Breiten ergibt dabei stets die Leistenbreite.</p>
 */
final class LeistenTeilung {

    /** Mindestanteil eines Feldes an der Gesamtbreite. */
    static final float MIN_ANTEIL = 0.2f;

    private LeistenTeilung() {
    }

    /**
     * Breiten der drei Leistenfelder in Pixel.
     *
     * <ul>
     *   <li>Keine Vorgabe größer als ein Drittel (oder Breite ≤ 0) → drei gleiche Drittel.</li>
     *   <li>Eine oder mehrere Vorgaben größer als ein Drittel → die übrigen Felder erhalten
     *       ihre Vorgabe, begrenzt auf Mindestbreite bis Drittel. Die großen Felder behalten
     *       ihre Vorgabe, wenn ihre Summe in die verbleibende Breite passt, und der Rest wird
     *       gleichmäßig auf alle drei verteilt; sonst schrumpfen sie gemeinsam proportional.</li>
     * </ul>
     */
    static float[] breiten(float breite, float[] anteile) {
        float drittel = breite / 3f;
        float[] b = {drittel, drittel, drittel};
        boolean gross = false;
        // Only an entry above a third triggers redistribution. The loop below reads indices 0 to
        // 2, so anteile needs at least three entries.
        for (float a : anteile) {
            if (a > drittel) {
                gross = true;
                break;
            }
        }
        // If breite <= 0, any positive entry counts as large, but this check still returns the
        // plain thirds.
        if (!gross || breite <= 0f) {
            return b;
        }
        // Mindestbreite jedes kleinen Feldes; höchstens ein Drittel.
        float minBreite = Math.min(drittel, breite * MIN_ANTEIL);
        boolean[] voll = new boolean[3];
        float summeVoll = 0f;
        float summeGekuerzt = 0f;
        for (int i = 0; i < 3; i++) {
            float a = anteile[i];
            if (a > drittel) {
                voll[i] = true;
                summeVoll += a;
            } else {
                // A share of zero or less gets the minimum width, and every other share is clamped
                // to [minBreite, drittel]. Because 20 % is below a third, minBreite is always
                // breite · 0.2.
                float g = a <= 0f ? minBreite : Math.min(drittel, Math.max(minBreite, a));
                b[i] = g;
                summeGekuerzt += g;
            }
        }
        // Example, breite 300, anteile {150, 20, 80}: the small fields get 60 and 80, verfuegbar =
        // 160 and zusatz = 10/3, giving about {153.3, 63.3, 83.3}. The sum is 300.
        float verfuegbar = breite - summeGekuerzt;
        if (summeVoll <= verfuegbar) {
            float zusatz = (verfuegbar - summeVoll) / 3f;
            for (int i = 0; i < 3; i++) {
                float kern = voll[i] ? anteile[i] : b[i];
                b[i] = kern + zusatz;
            }
        } else {
            // Example, breite 300, anteile {200, 150, 80}: the small field keeps 80 and verfuegbar
            // = 220. The large fields become 200·220/350 ≈ 125.7 and 94.3, so the sum stays 300.
            for (int i = 0; i < 3; i++) {
                if (voll[i]) {
                    b[i] = anteile[i] * verfuegbar / summeVoll;
                }
            }
        }
        return b;
    }

    /** Misst eine Textbreite. */
    interface Messer {
        float breite(String text);
    }

    /**
     * Kürzt eine zu breite Beschriftung in der Mitte mit einer Auslassung, sodass Anfang und
     * Ende lesbar bleiben. Passt auch die kürzeste Form nicht, bleibt nur das erste Zeichen
     * mit Auslassung übrig.
     */
    static String mitteKuerzen(String text, float breite, Messer messer) {
        if (text == null || messer.breite(text) <= breite) {
            return text;
        }
        int n = text.length();
        // uebrig is the number of original characters kept, and the head gets the extra one when
        // it is odd. For example, "Abendlicht" with 9 kept becomes "Abend…icht". Each attempt
        // measures once.
        for (int uebrig = n - 1; uebrig >= 2; uebrig--) {
            int beginn = (uebrig + 1) / 2;
            String kandidat = text.substring(0, beginn)
                    + "…" + text.substring(n - (uebrig - beginn));
            if (messer.breite(kandidat) <= breite) {
                return kandidat;
            }
        }
        // This fallback is not measured and can still be wider than breite. It needs at least one
        // character.
        return text.substring(0, 1) + "…";
    }

    /**
     * Schriftgröße: die Grundgröße, solange der Text in die verfügbare Breite passt, sonst
     * proportional verkleinert, aber nicht unter die Mindestgröße.
     */
    static float schrift(float textBreite, float verfuegbar, float grundgroesse, float mindest) {
        // Example: text width 200, room 150 and base size 16 give 12. With mindest 14 the result
        // is 14 and the text still overflows.
        if (textBreite <= verfuegbar || textBreite <= 0f) {
            return grundgroesse;
        }
        return Math.max(mindest, grundgroesse * verfuegbar / textBreite);
    }
}
