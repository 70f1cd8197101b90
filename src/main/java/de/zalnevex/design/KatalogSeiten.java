package de.zalnevex.design;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reine Logik für Filter und Paginierung des Hintergrund-Katalogs (Android-frei).
 */
final class KatalogSeiten {
    static final int PRO_SEITE = 5;

    enum Filter { ALLE, NEU, GELADEN }

    /** Welches Bild welches Merkmal hat. */
    interface Merkmale {
        boolean neu(String bild);
        boolean geladen(String bild);
    }

    private KatalogSeiten() {}

    static List<String> filtern(List<String> bilder, Filter filter, Merkmale merkmale) {
        // Always returns a new list, so callers can change it without touching the input.
        if (filter == Filter.ALLE) return new ArrayList<>(bilder);
        List<String> ergebnis = new ArrayList<>();
        for (String bild : bilder) {
            // Every filter other than NEU checks geladen.
            if (filter == Filter.NEU ? merkmale.neu(bild) : merkmale.geladen(bild)) ergebnis.add(bild);
        }
        return ergebnis;
    }

    static int seiten(int anzahl) {
        // Ceiling division, with at least one page even when there are no pictures. Example: 11
        // pictures give 3 pages.
        return Math.max(1, (anzahl + PRO_SEITE - 1) / PRO_SEITE);
    }

    /** Hält eine Seitenzahl im gültigen Bereich. */
    static int begrenzen(int seite, int anzahl) {
        // The result lies in 0..pages-1, and negative input becomes 0.
        return Math.max(0, Math.min(seite, seiten(anzahl) - 1));
    }

    /** Die Bilder, die auf `seite` zu sehen sind. */
    static List<String> ausschnitt(List<String> bilder, int seite) {
        int s = begrenzen(seite, bilder.size());
        int anfang = s * PRO_SEITE;
        // Only reached for an empty list, where page 0 has no entries.
        if (anfang >= bilder.size()) return Collections.emptyList();
        return new ArrayList<>(bilder.subList(anfang, Math.min(bilder.size(), anfang + PRO_SEITE)));
    }

    /** Auf welcher Seite ein Bild liegt; -1 wenn nicht dabei. */
    static int seiteVon(List<String> bilder, String bild) {
        int pos = bilder.indexOf(bild);
        return pos < 0 ? -1 : pos / PRO_SEITE;
    }

    /** Die Seitennummern, die um `seite` herum sichtbar sind (höchstens fünf). */
    static List<Integer> nummern(int seite, int seiten) {
        int zeigen = Math.min(5, seiten);
        // Centres the window on `seite` and shifts it at the edges. Example: page 8 of 10 shows
        // 5..9, and page 0 shows 0..4.
        int anfang = Math.max(0, Math.min(seite - zeigen / 2, seiten - zeigen));
        List<Integer> liste = new ArrayList<>();
        for (int i = anfang; i < anfang + zeigen; i++) liste.add(i);
        return liste;
    }
}
