package de.zalnevex.launcher.model;

/**
 * Reine Raster-Mathe der Ordner-Ansicht: Seitenzahl, sichtbare Reihen und
 * das Einrasten auf eine Seite. Die Abmessungen kommen als Argumente.
 */
public final class OrdnerRaster {

    private OrdnerRaster() {
    }

    /** Anzahl der Ordner-Seiten bei {@code spalten × reihen} Plätzen pro Seite
     *  (mindestens 1). */
    public static int seiten(int kinder, int spalten, int reihen) {
        int proSeite = Math.max(1, spalten) * Math.max(1, reihen);
        // Ceiling division. 9 children at 4×2 give 2 pages, and 0 children still give 1.
        return Math.max(1, (kinder + proSeite - 1) / proSeite);
    }

    /** Benötigte Reihen für {@code kinder} Einträge, höchstens {@code reihen}. */
    public static int sichtbareReihen(int kinder, int spalten, int reihen) {
        int s = Math.max(1, spalten);
        // 10 children in 4 columns need 3 rows, capped at reihen.
        return Math.max(1, Math.min(Math.max(1, reihen), (kinder + s - 1) / s));
    }

    /**
     * Einrasten auf eine Seite: Position durch Seitenbreite, gerundet; ist das
     * Tempo größer als die Wischgrenze, entscheidet seine Richtung. Zuletzt auf
     * die vorhandenen Seiten klemmen.
     */
    public static int einrasten(int scrollX, int seitenBreite, float tempo,
                                float wischGrenze, int seiten) {
        // Avoids division by zero before the page width is known.
        if (seitenBreite <= 0) return 0;
        float roh = (float) scrollX / seitenBreite;
        int seite = Math.round(roh);
        if (Math.abs(tempo) > wischGrenze) {
            // Example: scrollX 1500, seitenBreite 1000 gives roh 1.5. A negative tempo above the
            // limit lands on page 2, a positive one on page 1.
            int basis = (int) Math.floor(roh);
            // negatives Tempo ⇒ nächste Seite, sonst die angebrochene
            seite = tempo < 0 ? basis + 1 : basis;
        }
        // With seiten 0 or less the result is still 0.
        return Math.max(0, Math.min(seiten - 1, seite));
    }
}
