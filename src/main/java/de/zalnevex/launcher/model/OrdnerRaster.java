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
     * Einrasten auf eine Seite: Position durch Seitenbreite, gerundet; ist der
     * Versatz größer als die Grenze, entscheidet seine Richtung. Zuletzt auf
     * die vorhandenen Seiten klemmen.
     */
    public static int einrasten(int mitteRand, int wPx, float versatz,
                                float versatzGrenze, int seiten) {
        // Avoids division by zero before the page width is known.
        if (wPx <= 0) return 0;
        float roh = (float) mitteRand / wPx;
        int seite = Math.round(roh);
        if (Math.abs(versatz) > versatzGrenze) {
            // Example: mitteRand 1500, wPx 1000 gives roh 1.5. A negative offset above the limit
            // lands on page 2, a positive one on page 1.
            int basis = (int) Math.floor(roh);
            // negativer Versatz ⇒ nächste Seite, sonst die angebrochene
            seite = versatz < 0 ? basis + 1 : basis;
        }
        // With seiten 0 or less the result is still 0.
        return Math.max(0, Math.min(seiten - 1, seite));
    }
}
