package de.zalnevex.launcher.model;

/**
 * Feste Farbpalette der Ordner: Ordner speichern nur den Index, die
 * ARGB-Werte stehen hier. Index 0 = unsichtbar.
 */
public final class OrdnerFarben {

    public static final int[] FARBEN = {
            0x00000000, // unsichtbar
            0xFF66D9E7, // himmelblau
            0xFF5B8CFF, // blau
            0xFFB28DFF, // lila
            0xFFFF7EB6, // rosa
            0xFFFFC857, // gelb
            0xFF6FE3A1, // grün
    };

    private OrdnerFarben() {
    }

    /** Index sicher in den Bereich klemmen (ungültig → unsichtbar). */
    public static int index(int idx) {
        // A stored index outside FARBEN renders invisible instead of throwing.
        return idx >= 0 && idx < FARBEN.length ? idx : 0;
    }

    public static int farbe(int idx) {
        return FARBEN[index(idx)];
    }

    /** Farbe mit übergebener Deckkraft (0..255); unsichtbar bleibt 0. */
    public static int getoent(int idx, int alpha) {
        int f = farbe(idx);
        // Index 0 stays fully transparent whatever alpha is passed.
        if (f == 0) return 0;
        int a = Math.max(0, Math.min(255, alpha));
        // Replaces the alpha byte. getoent(2, 128) gives 0x805B8CFF, and alpha 300 is treated as
        // 255.
        return (a << 24) | (f & 0x00FFFFFF);
    }
}
