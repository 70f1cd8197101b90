package de.zalnevex.design;

/** Maße der Tastatur in Pixeln eines 1080 breiten Referenzrasters. */
final class TastaturMasse {

    private TastaturMasse() {}

    /** Steuer-Tasten Shift und Löschen: {links, rechts} in Rasterpunkten. */
    static final float[] UMSCHALT = {23, 148};

    static final float[] LOESCHEN = {932, 1057};

    /** Untere Reihe: {links, rechts} je Taste. */
    static final float[][] UNTEN = {{23, 164}, {181, 269}, {286, 794}, {811, 899}, {916, 1057}};

    static final int REIHE3_ERSTE_SPALTE = 2;

    /** Breite des Referenzrasters. */
    static final float REF_BREITE = 1080f;

    /** Seitenrand in Rasterpunkten. */
    static final float RAND = 23;

    /** Abstand nach unten (Rasterpunkte). */
    static final float ABSTAND_UNTEN = 31;

    /** Abstand nach oben (Rasterpunkte). */
    static final float ABSTAND_OBEN = 22;

    static final float LEISTE = 132;

    /** Zahlenreihe eingeschaltet. */
    static final boolean ZAHLENREIHE = true;

    static final float ZAHLEN_HOEHE = 96;

    static final float REIHEN_LUECKE = 34;

    static final float EMOJI_MITTE = 118;

    static final float EMOJI_DURCHMESSER = 96;

    /** Linke Kante von {@code spalte} bei {@code anzahl} gleich verteilten Tasten der Breite {@code breite} zwischen den Rändern. */
    static float raster(int spalte, int anzahl, float breite) {
        // anzahl must be at least 2. For 10 keys of width 81 the step is (1080 - 46 - 81) / 9 ≈
        // 105.9, so column 9 starts at 976 and ends at 1057, the right margin.
        float schritt = (REF_BREITE - 2 * RAND - breite) / (anzahl - 1);
        return RAND + spalte * schritt;
    }

    static final String PREFS = "tastatur";
    static final String K_HOEHE = "hoehe_prozent";
    static final int HOEHE_MIN = 80, HOEHE_MAX = 120, HOEHE_STANDARD = 100;
    static final float PX_PRO_DP = 2.625f;

    static final float ECKE_DP = 6;
    static final float TASTEN_HOEHE = 116;
    static final float BUCHSTABE_BREITE = 81f;

    static final float ZIFFER_BREITE = 89f;

    /** Größte Randabstände {links, rechts, unten} aus drei Quellen, nie negativ. */
    static int[] navRand(int[] geraet, int[] cutout, int[] cutoutDirekt) {
        // Index 1 is never read. geraet and cutout need four entries, cutoutDirekt at least three.
        int li = Math.max(Math.max(geraet[0], cutout[0]), cutoutDirekt[0]);
        int re = Math.max(Math.max(geraet[2], cutout[2]), cutoutDirekt[2]);
        // The bottom inset ignores cutoutDirekt.
        int un = Math.max(geraet[3], cutout[3]);
        return new int[]{Math.max(0, li), Math.max(0, re), Math.max(0, un)};
    }

    /**
     * Divides by PX_PRO_DP, so 26.25 gives 10.
     */
    static float dp(float dps) { return dps / PX_PRO_DP; }
}
