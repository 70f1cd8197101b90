package de.zalnevex.design;

import java.util.Arrays;
import java.util.Random;

/**
 * 2048-Spiel auf einem 4×4-Feld, reine Logik ohne Android.
 */
final class WuerfelLogik {

    /**
     * The board is stored row by row: cell i is row i / N, column i % N.
     */
    static final int N = 4;

    /** Wert je Zelle, 0=leer, n für 2^n, z.B. 11 für 2048. */
    final int[] feld = new int[N * N];
    int punkte;

    /** Feld vor dem letzten {@link #schieben}. */
    final int[] vorher = new int[N * N];
    /** Zielzelle je Ausgangszelle im letzten Zug, -1 für leere Zellen. */
    final int[] ziel = new int[N * N];
    /** True für Zellen, die im letzten Zug durch Verschmelzen entstanden. */
    final boolean[] verschmolzen = new boolean[N * N];
    /** Index der zuletzt gewürfelten Kachel, -1 nach einem Zug. */
    int neuesFeld = -1;

    private final int[] sicherFeld = new int[N * N];
    private int sicherPunkte;
    private boolean sicherDa;

    /** Neues Spiel mit zwei Startkacheln. */
    void neu(Random rng) {
        Arrays.fill(feld, 0);
        punkte = 0;
        sicherDa = false;
        zufallsWuerfel(rng);
        zufallsWuerfel(rng);
    }

    /**
     * Setzt eine Kachel auf ein zufälliges leeres Feld, mit 1-in-10-Wahrscheinlichkeit 2,
     * sonst 1. False, wenn kein Feld frei ist.
     */
    boolean zufallsWuerfel(Random rng) {
        int leerAnzahl = 0;
        for (int v : feld) {
            if (v == 0) {
                leerAnzahl++;
            }
        }
        if (leerAnzahl == 0) {
            return false;
        }
        // This picks uniformly among the empty cells. The loop below finds the chosen one by
        // counting only empty cells.
        int gewählt = rng.nextInt(leerAnzahl);
        for (int i = 0, idx = 0; i < feld.length; i++) {
            if (feld[i] == 0) {
                if (idx == gewählt) {
                    // Exponent 2 is a 4 tile and 1 is a 2 tile.
                    feld[i] = (rng.nextInt(10) == 0) ? 2 : 1;
                    neuesFeld = i;
                    return true;
                }
                idx++;
            }
        }
        return false;
    }

    /**
     * Schiebt alle Kacheln in Richtung {@code richtung} (0=rechts, 1=runter, 2=links, 3=hoch)
     * und verschmilzt gleiche Nachbarn. Gibt die Punkte des Zugs zurück, -1, wenn sich
     * nichts bewegt hat.
     */
    int schieben(int richtung) {
        // vorher, ziel and verschmolzen are overwritten even when the move later returns -1.
        System.arraycopy(feld, 0, vorher, 0, feld.length);
        Arrays.fill(ziel, -1);
        Arrays.fill(verschmolzen, false);
        int[] n = new int[N * N];
        boolean gezogen = false;
        int zugPunkte = 0;

        // Each line is read from the edge the tiles move toward (s = 0), and tiles are packed
        // toward that edge.
        for (int feste = 0; feste < N; feste++) {
            int[] linie = new int[N];
            for (int s = 0; s < N; s++) {
                linie[s] = index(richtung, feste, s);
            }
            int schreib = 0;
            // This holds the value of the last written tile while it may still merge. After a
            // merge it is 0, so a tile merges at most once per move. Example: the row 1,1,1,1
            // moved right becomes 0,0,2,2 for 8 points.
            int letzterWert = 0;
            for (int lesen = 0; lesen < N; lesen++) {
                int wert = feld[linie[lesen]];
                if (wert == 0) {
                    continue;
                }
                if (letzterWert == wert && !verschmolzen[linie[schreib - 1]]) {
                    n[linie[schreib - 1]] = wert + 1;
                    verschmolzen[linie[schreib - 1]] = true;
                    // The points equal the new tile's value, e.g. two 2 tiles (exponent 1) give 1
                    // << 2 = 4.
                    zugPunkte += 1 << (wert + 1);
                    ziel[linie[lesen]] = linie[schreib - 1];
                    letzterWert = 0;
                    gezogen = true;
                } else {
                    n[linie[schreib]] = wert;
                    ziel[linie[lesen]] = linie[schreib];
                    if (linie[schreib] != linie[lesen]) {
                        gezogen = true;
                    }
                    letzterWert = wert;
                    schreib++;
                }
            }
        }

        if (!gezogen) {
            return -1;
        }

        // Only one move can be undone. A move that changes nothing does not replace the snapshot.
        System.arraycopy(feld, 0, sicherFeld, 0, feld.length);
        sicherPunkte = punkte;
        sicherDa = true;

        System.arraycopy(n, 0, feld, 0, feld.length);
        punkte += zugPunkte;
        neuesFeld = -1;
        return zugPunkte;
    }

    /** Gibt an, ob der letzte Zug zurückgenommen werden kann. */
    boolean kannRueckgaengig() {
        return sicherDa;
    }

    /** Nimmt den letzten Zug zurück; false, wenn nichts gesichert ist. */
    boolean rueckgaengig() {
        if (!sicherDa) {
            return false;
        }
        System.arraycopy(sicherFeld, 0, feld, 0, feld.length);
        punkte = sicherPunkte;
        sicherDa = false;
        neuesFeld = -1;
        return true;
    }

    boolean zugMoeglich() {
        for (int i = 0; i < feld.length; i++) {
            int wert = feld[i];
            if (wert == 0) {
                return true;
            }
            int sp = i % N;
            int ze = i / N;
            // Checking only the right and lower neighbour is enough, because equality between
            // neighbours is symmetric.
            if (sp < N - 1 && wert == feld[i + 1]) {
                return true;
            }
            if (ze < N - 1 && wert == feld[i + N]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the exponent, e.g. 11 for 2048, not the tile value.
     */
    int hoechster() {
        int groesster = 0;
        for (int v : feld) {
            groesster = Math.max(groesster, v);
        }
        return groesster;
    }

    /** Die 16 Feldwerte als Ziffern zur Basis 36, dann ';' und der Punktwert; {@link #laden} liest dasselbe Format. */
    String speichern() {
        StringBuilder sb = new StringBuilder();
        for (int v : feld) {
            // Each cell takes one character, which holds for exponents below 36.
            sb.append(Character.forDigit(v, 36));
        }
        sb.append(';').append(punkte);
        return sb.toString();
    }

    /** Feld aus {@link #speichern} wiederherstellen; false bei kaputten Daten. */
    boolean laden(String daten) {
        try {
            String[] teil = daten.split(";");
            if (teil.length != 2 || teil[0].length() != N * N) {
                return false;
            }
            int[] neu = new int[N * N];
            for (int i = 0; i < N * N; i++) {
                neu[i] = Character.digit(teil[0].charAt(i), 36);
                if (neu[i] < 0) {
                    return false;
                }
            }
            int neuPunkte = Integer.parseInt(teil[1]);
            System.arraycopy(neu, 0, feld, 0, feld.length);
            punkte = neuPunkte;
            // The undo snapshot belongs to the old board, so undo is never possible right after
            // loading.
            sicherDa = false;
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    static int index(int richtung, int feste, int s) {
        switch (richtung) {
            case 0:
                return feste * N + (N - 1 - s);
            case 1:
                return (N - 1 - s) * N + feste;
            case 2:
                return feste * N + s;
            case 3:
            default:
                return s * N + feste;
        }
    }
}
