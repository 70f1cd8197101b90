package de.zalnevex.design;

import java.util.Random;

/** Reine Sudoku-Logik ohne Android: Erzeugen von Aufgaben, Lösen, Prüfen. */
final class SudokuLogik {

    /** Vorgaben je Stufe (Index 0..2). */
    static final int[] VORGABEN = {38, 31, 26};

    private SudokuLogik() {}

    /** Zeile, Spalte und Block eines Index (0..80). */
    static int zeile(int i) { return i / 9; }
    static int spalte(int i) { return i % 9; }
    /**
     * Blocks are numbered row by row 0..8. For example, i = 40 gives (40/27)*3 + (40%9)/3 = 3 + 1
     * = 4, the centre block.
     */
    static int block(int i) { return (i / 27) * 3 + (i % 9) / 3; }

    /**
     * Erzeugt ein eindeutig lösbares Sudoku: [0] = Rätsel (0 = leer), [1] = Lösung.
     * Die Zahl der Vorgaben richtet sich nach der Stufe; Zellen werden nur
     * entfernt, solange genau eine Lösung bleibt.
     */
    static int[][] erzeugen(int stufe, Random zufall) {

        // Vollständiges Feld per Backtracking mit zufälliger Zahlenreihenfolge
        int[] loesung = new int[81];
        // The grid starts empty, so this always succeeds and loesung ends up completely filled.
        fuellen(loesung, 0, zufall);

        int[] raetsel = loesung.clone();
        // Out-of-range levels are clamped: stufe 5 uses 26 givens and -1 uses 38.
        int ziel = VORGABEN[Math.max(0, Math.min(2, stufe))];

        // Zellen in zufälliger Reihenfolge prüfen; punktsymmetrisch paarweise
        int[] reihe = new int[81];
        for (int i = 0; i < 81; i++) { reihe[i] = i; }
        // This is a Fisher–Yates shuffle, so every visiting order of the 81 cells is equally
        // likely.
        for (int i = 80; i > 0; i--) {
            int j = zufall.nextInt(i + 1);
            int t = reihe[i]; reihe[i] = reihe[j]; reihe[j] = t;
        }

        int vorgaben = 81;
        for (int k = 0; k < 81 && vorgaben > ziel; k++) {
            int i = reihe[k];
            // The centre cell 40 is its own partner, so only one given is removed there.
            int gegen = 80 - i; // punktsymmetrischer Partner
            if (raetsel[i] == 0) { continue; }
            int wert = raetsel[i], wertGegen = raetsel[gegen];
            raetsel[i] = 0; raetsel[gegen] = 0;
            // If the partner is already empty, only one given disappears.
            int neu = vorgaben - (i == gegen ? 1 : (wertGegen != 0 ? 2 : 1));
            // Höchstens eine Vorgabe unter das Ziel;
            // wegnehmen nur wenn genau eine Lösung bleibt
            if (neu >= ziel - 1 && anzahlLoesungen(raetsel, 2) == 1) {
                vorgaben = neu;
            } else {
                // Both cells are restored, including a partner that was already empty (wertGegen = 0).
                raetsel[i] = wert; raetsel[gegen] = wertGegen;
            }
        }
        // Feinschliff: einzelne Zellen ohne Symmetriezwang nachprüfen
        for (int k = 0; k < 81 && vorgaben > ziel; k++) {
            int i = reihe[k];
            if (raetsel[i] == 0) { continue; }
            int wert = raetsel[i];
            raetsel[i] = 0;
            if (anzahlLoesungen(raetsel, 2) != 1) {
                raetsel[i] = wert;
            } else {
                // This pass runs only while the count is above ziel, so it never drops below ziel
                // here.
                vorgaben--;
            }
        }
        return new int[][]{raetsel, loesung};
    }

    private static boolean fuellen(int[] feld, int pos, Random zufall) {
        // Cells that are already set are skipped, so a partly filled grid is completed around
        // them.
        while (pos < 81 && feld[pos] != 0) { pos++; }
        if (pos == 81) { return true; }
        int[] reihe = {1, 2, 3, 4, 5, 6, 7, 8, 9};
        for (int i = 8; i > 0; i--) {
            int j = zufall.nextInt(i + 1);
            int t = reihe[i]; reihe[i] = reihe[j]; reihe[j] = t;
        }
        for (int wert : reihe) {
            if (erlaubt(feld, pos, wert)) {
                feld[pos] = wert;
                if (fuellen(feld, pos + 1, zufall)) { return true; }
                // Undoing the value on failure keeps the grid consistent for the next candidate.
                feld[pos] = 0;
            }
        }
        return false;
    }

    /** Darf {@code wert} an {@code pos} stehen (Zeile, Spalte, Block)? */
    static boolean erlaubt(int[] feld, int pos, int wert) {
        int z = zeile(pos), s = spalte(pos), b = block(pos);
        for (int i = 0; i < 81; i++) {
            // The cell itself is skipped, so a value already placed at pos can be checked against
            // its peers.
            if (i == pos) { continue; }
            if (feld[i] == wert && (zeile(i) == z || spalte(i) == s
                    || block(i) == b)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Anzahl der Lösungen (höchstens {@code grenze}), per Backtracking mit
     * Schrankenmasken. Ein widersprüchliches Vorgabefeld gibt 0.
     */
    static int anzahlLoesungen(int[] feld, int grenze) {
        int[] f = feld.clone();
        int[] zm = new int[9], sm = new int[9], bm = new int[9];
        for (int i = 0; i < 81; i++) {
            int wert = f[i];
            if (wert == 0) { continue; }
            // Bits 1..9 stand for digits 1..9 and bit 0 stays unused, which is why 0x3FE masks the
            // candidates.
            int bit = 1 << wert;
            if ((zm[zeile(i)] & bit) != 0 || (sm[spalte(i)] & bit) != 0
                    || (bm[block(i)] & bit) != 0) {
                return 0; // widersprüchliche Vorgaben
            }
            zm[zeile(i)] |= bit; sm[spalte(i)] |= bit; bm[block(i)] |= bit;
        }
        // With grenze 2 the search stops at the second solution, which is enough to tell a unique
        // grid from an ambiguous one.
        return zaehlen(f, zm, sm, bm, grenze, null);
    }

    /** Eine Lösung des Felds oder null. Das Eingabefeld bleibt unverändert. */
    static int[] loesen(int[] feld) {
        // zaehlen does not check the givens for conflicts, so a contradictory grid is rejected
        // here first.
        if (anzahlLoesungen(feld, 1) == 0) { return null; }
        int[] f = feld.clone();
        int[] zm = new int[9], sm = new int[9], bm = new int[9];
        for (int i = 0; i < 81; i++) {
            int wert = f[i];
            if (wert == 0) { continue; }
            int bit = 1 << wert;
            zm[zeile(i)] |= bit; sm[spalte(i)] |= bit; bm[block(i)] |= bit;
        }
        int[][] erste = new int[1][];
        return zaehlen(f, zm, sm, bm, 1, erste) >= 1 ? erste[0] : null;
    }

    /** Zählt Lösungen per Backtracking (leere Zelle mit wenigsten Möglichkeiten zuerst).*/
    private static int zaehlen(int[] feld, int[] zm, int[] sm, int[] bm,
                               int grenze, int[][] erste) {
        // leere Zelle mit den wenigsten Möglichkeiten wählen
        int best = -1, bestAnz = 10, bestMask = 0;
        for (int i = 0; i < 81; i++) {
            if (feld[i] != 0) { continue; }
            int mask = ~(zm[zeile(i)] | sm[spalte(i)] | bm[block(i)]) & 0x3FE;
            int anz = Integer.bitCount(mask);
            // An empty cell with no candidate ends this branch at once.
            if (anz == 0) { return 0; }
            if (anz < bestAnz) {
                best = i; bestAnz = anz; bestMask = mask;
                // A single candidate cannot be beaten, so the scan stops early.
                if (anz == 1) { break; }
            }
        }
        // No empty cell is left, so the grid is complete and counts as one solution.
        if (best < 0) {
            if (erste != null) { erste[0] = feld.clone(); }
            return 1;
        }
        int z = zeile(best), s = spalte(best), b = block(best);
        int gefunden = 0;
        for (int wert = 1; wert <= 9 && gefunden < grenze; wert++) {
            int bit = 1 << wert;
            if ((bestMask & bit) == 0) { continue; }
            feld[best] = wert;
            zm[z] |= bit; sm[s] |= bit; bm[b] |= bit;
            // Passing the remaining quota lets deeper calls stop once grenze solutions have been
            // found in total.
            gefunden += zaehlen(feld, zm, sm, bm, grenze - gefunden, erste);
            // The masks and the cell are reset so the caller's state is unchanged after return.
            zm[z] &= ~bit; sm[s] &= ~bit; bm[b] &= ~bit;
            feld[best] = 0;
        }
        return gefunden;
    }

    /** Ist das Feld vollständig und nach den Regeln gelöst? */
    static boolean geloest(int[] feld) {
        for (int i = 0; i < 81; i++) {
            if (feld[i] == 0 || !erlaubt(feld, i, feld[i])) { return false; }
        }
        return true;
    }

    /** Markiert Zellen, deren Zahl gegen Zeile, Spalte oder Block verstößt. */
    static boolean[] konflikte(int[] feld) {
        boolean[] zs = new boolean[81];
        for (int i = 0; i < 81; i++) {
            if (feld[i] != 0 && !erlaubt(feld, i, feld[i])) { zs[i] = true; }
        }
        return zs;
    }
}
