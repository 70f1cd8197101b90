package de.zalnevex.launcher.model;

import java.util.List;

/**
 * Reine Mathe der Home-Seiten: Anzahl, Belegung und Abbildungen alter auf
 * neue Seitenindizes beim Löschen, Verschieben und Aufräumen. Eine Abbildung
 * ist ein Array alt → neu, -1 = Seite fällt weg. Nur Zahlen, keine
 * Android-Typen.
 */
public final class Seiten {
    private Seiten() {}

    /** Anzahl der Seiten: mindestens {@code angelegt} (und mindestens 1),
     *  sonst bis zur höchsten belegten Desktop-Seite. */
    public static int anzahl(int angelegt, List<ItemInfo> items) {
        // angelegt of 0 or less still gives one page.
        int anzahl = Math.max(1, angelegt);
        for (ItemInfo it : items) {
            if (it.container == ItemInfo.CONTAINER_DESKTOP) {
                anzahl = Math.max(anzahl, it.screen + 1);
            }
        }
        return anzahl;
    }

    /** Wie viele Items liegen im Desktop-Container auf {@code screen}. */
    public static int belegung(List<ItemInfo> items, int screen) {
        int n = 0;
        for (ItemInfo it : items) {
            if (it.container == ItemInfo.CONTAINER_DESKTOP && it.screen == screen) n++;
        }
        return n;
    }

    /** Abbildung beim Löschen der Seite {@code geloescht}. */
    public static int[] nachLoeschen(int anzahl, int geloescht) {
        int[] map = new int[anzahl];
        for (int i = 0; i < anzahl; i++) {
            // anzahl 4, geloescht 1 give [0,-1,1,2]. A geloescht outside the range leaves every
            // index unchanged.
            map[i] = i < geloescht ? i : (i == geloescht ? -1 : i - 1);
        }
        return map;
    }

    /** Abbildung beim Verschieben einer Seite {@code von→nach}: die Seiten
     *  dazwischen rücken um eine Stelle, die Anzahl bleibt. */
    public static int[] nachVerschieben(int anzahl, int von, int nach) {
        int[] map = new int[anzahl];
        int vonK = klemmen(von, anzahl);
        int nachK = klemmen(nach, anzahl);
        for (int i = 0; i < anzahl; i++) {
            // anzahl 5, von 1, nach 3 give [0,3,1,2,4]. Out-of-range von or nach are clamped
            // first.
            if (i == vonK) map[i] = nachK;
            else if (vonK < nachK && i > vonK && i <= nachK) map[i] = i - 1;
            else if (vonK > nachK && i >= nachK && i < vonK) map[i] = i + 1;
            else map[i] = i;
        }
        return map;
    }

    /** Hauptseite nach einer Abbildung: Seite {@code screen} → neuer Index,
     *  sonst die nächste bestehende links (sonst rechts), sonst 0. */
    public static int hauptNach(int screen, int[] map) {
        if (screen < 0 || screen >= map.length) return 0;
        if (map[screen] >= 0) return map[screen];
        // Left neighbour first. Map [0,-1,1] with screen 1 gives 0.
        for (int j = screen - 1; j >= 0; j--) if (map[j] >= 0) return map[j];
        for (int j = screen + 1; j < map.length; j++) if (map[j] >= 0) return map[j];
        return 0;
    }

    /** Wendet die Abbildung auf alle Desktop-Items an; Items auf wegfallenden
     *  Seiten bleiben unverändert. */
    public static void anwenden(List<ItemInfo> items, int[] map) {
        for (ItemInfo it : items) {
            // Items on dropped pages keep their old index, so the caller has to handle them.
            if (it.container == ItemInfo.CONTAINER_DESKTOP
                    && it.screen >= 0 && it.screen < map.length && map[it.screen] >= 0) {
                it.screen = map[it.screen];
            }
        }
    }

    /** Aufräumen: leere Seiten ab Index {@code max(1, angelegt)} fallen weg,
     *  die übrigen rücken zusammen. */
    public static int[] aufraeumen(int angelegt, List<ItemInfo> items) {
        int anzahl = anzahl(angelegt, items);
        boolean[] belegt = new boolean[anzahl];
        for (ItemInfo it : items) {
            if (it.container == ItemInfo.CONTAINER_DESKTOP && it.screen < anzahl) {
                belegt[it.screen] = true;
            }
        }
        int[] map = new int[anzahl];
        int naechste = 0;
        for (int i = 0; i < anzahl; i++) {
            // The first max(1, angelegt) pages stay even when empty. angelegt 2 with only
            // pages 2 and 4 used gives [0,1,2,-1,3].
            if (belegt[i] || i < Math.max(1, angelegt)) {
                map[i] = naechste++;
            } else {
                map[i] = -1;
            }
        }
        return map;
    }

    /** Alle leeren Seiten entfernen: belegte bleiben in ihrer Reihenfolge und
     *  rücken zusammen. Ohne belegte Seiten bleibt Seite 0 erhalten. */
    public static int[] leereEntfernen(int angelegt, List<ItemInfo> items) {
        int anzahl = anzahl(angelegt, items);
        boolean[] belegt = new boolean[anzahl];
        for (ItemInfo it : items) {
            if (it.container == ItemInfo.CONTAINER_DESKTOP && it.screen >= 0 && it.screen < anzahl) {
                belegt[it.screen] = true;
            }
        }
        int[] map = new int[anzahl];
        int naechste = 0;
        for (int i = 0; i < anzahl; i++) {
            map[i] = belegt[i] ? naechste++ : -1;
        }
        // With every page empty, page 0 is kept as 0 and all others map to -1.
        if (naechste == 0) map[0] = 0; // nie null Seiten
        return map;
    }

    /** Wie viele Seiten nach einer Abbildung bleiben (mindestens 1). */
    public static int nachher(int[] map) {
        int n = 0;
        for (int v : map) if (v >= 0) n++;
        // The floor of 1 matches leereEntfernen always keeping one page.
        return Math.max(1, n);
    }

    static int klemmen(int wert, int anzahl) {
        return Math.max(0, Math.min(anzahl - 1, wert));
    }

    /** Die letzte Seite ist nicht löschbar. */
    public static boolean loeschbar(int anzahl) {
        // Deletion needs more than one page.
        return anzahl > 1;
    }
}
