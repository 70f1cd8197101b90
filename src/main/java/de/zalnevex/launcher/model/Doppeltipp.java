package de.zalnevex.launcher.model;

// Package: de.zalnevex.launcher.model
// Zweck: Erkennt einen Doppeltipp aus zwei Tipps, die zeitlich und räumlich
//        nah genug beieinander liegen, und bestimmt die Aktion dazu.

public final class Doppeltipp {

    /** Zeit des letzten einzelnen Tipps, -1 wenn keiner offen ist. */
    private long letzteZeit = -1;
    private float letztesX;
    private float letztesY;

    /**
     * Meldet einen Tipp. Liefert {@code true}, wenn er mit dem vorigen einen
     * Doppeltipp bildet; danach beginnt die Erkennung neu.
     *
     * @param zeit      Zeitpunkt des Tipps
     * @param x, y      Position des Tipps
     * @param zeitfeld  höchster Abstand zum vorigen Tipp in derselben Zeiteinheit
     * @param distanz   höchster Abstand zur Position des vorigen Tipps
     */
    public boolean tipp(long zeit, float x, float y, long zeitfeld, float distanz) {
        // zeit >= letzteZeit rejects a tap earlier than the stored one; with zeitfeld 300, taps at
        // 1000 and 1250 pair if they are within distanz.
        boolean doppelt = letzteZeit >= 0
                && (zeit - letzteZeit) <= zeitfeld && zeit >= letzteZeit
                && Math.hypot(x - letztesX, y - letztesY) <= distanz;
        if (doppelt) {
            // Zurücksetzen, damit ein dritter Tipp nicht gleich wieder zählt.
            letzteZeit = -1;
            return true;
        }
        // A tap that does not pair becomes the new first tap.
        letzteZeit = zeit;
        letztesX = x;
        letztesY = y;
        return false;
    }

    /** Vergisst den letzten Tipp. */
    public void zuruecksetzen() {
        // -1 means no tap is open, so the next tap cannot pair.
        letzteZeit = -1;
    }

    /** Kein Doppeltipp. */
    public static final int NICHTS = 0;
    /** Doppeltipp bei gesperrtem Zustand. */
    public static final int SPERREN = 1;
    /** Doppeltipp bei nicht gesperrtem Zustand. */
    public static final int ERKLAEREN = 2;

    /**
     * Die Aktion zu einem Tipp: {@link #NICHTS} ohne Doppeltipp, sonst
     * {@link #SPERREN} wenn gesperrt, andernfalls {@link #ERKLAEREN}.
     */
    public static int aktion(boolean doppelt, boolean gesperrt) {
        if (!doppelt) return NICHTS;
        // SPERREN or ERKLAEREN only when doppelt is true.
        return gesperrt ? SPERREN : ERKLAEREN;
    }
}
