package de.zalnevex.design;

import java.util.Arrays;
import java.util.Locale;

/**
 * Prüfungen rund um den Vorschlagsstreifen, ohne Android-API.
 */
final class VorschlagSchutz {

    /** Mindestabstand in ms zwischen {@code letzterZeit} und {@code jetzt}, damit ein Tipp zählt. */
    static final long NEU_MS = 120;

    private VorschlagSchutz() {}

    /**
     * Zählt dieser Tipp? Nur wenn das Wort vorhanden ist, {@code letzter} gleicht und seit
     * {@code letzterZeit} mindestens {@link #NEU_MS} vergangen sind.
     */
    static boolean tippZaehlt(String tipp, String letzter, long jetzt, long letzterZeit) {
        // Example: letzterZeit 1000 and jetzt 1100 give 100 ms, below 120, so the tap does not
        // count.
        return tipp != null && tipp.equals(letzter) && jetzt - letzterZeit >= NEU_MS;
    }

    /** Hat sich die Leiste inhaltlich verändert? Vergleich per {@link Arrays#equals}. */
    static boolean leisteGeaendert(String[] alt, String[] neu) {
        // Element-wise and order-sensitive; two null arrays are equal.
        return !Arrays.equals(alt, neu);
    }

    /**
     * Gilt die Leiste noch? {@code p2} muss {@code p2Wurf} gleichen (und nicht {@code null} sein),
     * {@code buch} muss {@code buchWurf} gleichen ({@code null} nur gegen {@code null}).
     */
    static boolean leisteAktuell(String p2, String buch, String p2Wurf, String buchWurf) {
        // A null p2 is never current, even when p2Wurf is null too.
        return p2 != null && p2.equals(p2Wurf)
                && (buch == null ? buchWurf == null : buch.equals(buchWurf));
    }

    /**
     * Daten, um ein eingefügtes Vorschlagswort wieder zurückzunehmen: das ersetzte Original, das
     * eingefügte Wort und der eingefügte Text (Wort plus Leerzeichen).
     */
    static final class Rueckgabe {

        /** Ersetzter Text, leer statt {@code null}. */
        final String alt;
        /** Das eingefügte Wort. */
        final String wort;
        /** Wort plus Leerzeichen — der tatsächlich eingefügte Text. */
        final String neu;
        final String kontext;

        Rueckgabe(String alt, String wort, String kontext) {
            this.alt = alt == null ? "" : alt;
            this.wort = wort;
            // The inserted text always ends with one space, so "Haus" gives 5 characters to
            // delete.
            neu = wort + " ";
            this.kontext = kontext;
        }

        /** Entspricht der vorgefundene Text genau dem eingefügten? */
        boolean passt(CharSequence letzter) {
            return letzter != null && neu.contentEquals(letzter);
        }

        /** Anzahl der zu löschenden Zeichen. */
        int loeschen() { return neu.length(); }

        /** Der wiederherzustellende Text; leer, wenn es kein Original gab. */
        String wiederherstellen() { return alt; }

        /** War das Einfügen eine Korrektur statt einer Vervollständigung des Originals? */
        boolean warKorrektur() {
            // Without an original there is nothing to correct; case-only differences are not
            // corrections.
            if (alt.isEmpty() || wort.equalsIgnoreCase(alt)) return false;
            // A fixed locale keeps the lowercase conversion independent of the device language.
            // Example: "hau" to "Haus" is a completion, "Hsu" to "Haus" is a correction.
            return !wort.toLowerCase(Locale.GERMANY)
                    .startsWith(alt.toLowerCase(Locale.GERMANY));
        }
    }
}
