package de.zalnevex.design;

/**
 * Randprofil von Widget-Bildern — Android-frei.
 */
final class WidgetRand {

    private WidgetRand() {}

    /**
     * Je Bildzeile der Abstand des ersten gefüllten Pixels vom linken und vom rechten Rand
     * (Alpha ≥ Schwelle, {@code px[y*breite+x]}), {@code -1} bei leerer Zeile. Die Schwelle ist
     * 70 % des höchsten Alphas, mindestens 40.
     */
    static int[][] profil(int[] px, int breite, int hoehe) {
        int spitze = 0;
        // The unsigned shift yields the alpha byte 0..255 of an ARGB pixel.
        for (int pixel : px) spitze = Math.max(spitze, pixel >>> 24);
        // Example: peak 255 gives 179; peak 50 gives 35, raised to 40.
        int schwelle = Math.max(40, Math.round(spitze * 0.7f));
        int[] links = new int[hoehe];
        int[] rechts = new int[hoehe];
        for (int y = 0; y < hoehe; y++) {
            int l = -1, r = -1;
            for (int x = 0; x < breite; x++) if (px[y * breite + x] >>> 24 >= schwelle) { l = x; break; }
            // Stored as a distance from the right edge: width 100, pixel at x = 97 gives 2.
            for (int x = breite - 1; x >= 0; x--) if (px[y * breite + x] >>> 24 >= schwelle) { r = breite - 1 - x; break; }
            links[y] = l;
            rechts[y] = r;
        }
        return new int[][]{links, rechts};
    }

    /**
     * Größter Randwert im Zeilenband {@code von}..{@code bis} (Anteile der Höhe), als Anteil von
     * {@code bildBreite}, höchstens 0,3.
     */
    static float randImBand(int[] rand, float von, float bis, int bildBreite) {
        int a = Math.max(0, (int) Math.floor(von * rand.length));
        // The end index is rounded up and inclusive, clamped to the last row.
        int e = Math.min(rand.length - 1, (int) Math.ceil(bis * rand.length));
        int hoechst = 0;
        // Empty rows hold -1 and never exceed the start value 0.
        for (int i = a; i <= e; i++) hoechst = Math.max(hoechst, rand[i]);
        return Math.min(0.3f, hoechst / (float) bildBreite);
    }

    /**
     * Mittiges Band um die Mitte, halbe Breite {@code (knopfDp/2 + zugabeDp) / hoeheDp}, begrenzt
     * auf 0..1; bei {@code hoeheDp <= 0} das ganze Band.
     */
    static float[] mittigesBand(int knopfDp, int zugabeDp, int hoeheDp) {
        if (hoeheDp <= 0) return new float[]{0f, 1f};
        // Example: knopfDp 2, zugabeDp 0, hoeheDp 4 gives 0.25 and the band {0.25, 0.75};
        // knopfDp 4 gives the full band.
        float halb = (knopfDp / 2f + zugabeDp) / hoeheDp;
        return new float[]{Math.max(0f, 0.5f - halb), Math.min(1f, halb + 0.5f)};
    }

    /** Anteil mal Breite plus Luft, wenigstens das Minimum (alles in dp). */
    static int abstandDp(float anteil, int breiteDp, int luftDp, int minimumDp) {
        return Math.max(minimumDp, Math.round(anteil * breiteDp) + luftDp);
    }
}
