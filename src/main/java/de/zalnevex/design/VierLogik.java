package de.zalnevex.design;

import java.util.Arrays;
import java.util.Random;

/**
 * Kernlogik von Vier Gewinnt für ein 7×6-Brett ({@link #B} Spalten, {@link #H} Zeilen) — ohne
 * Android-API.
 *
 * <p>Die KI ist eine Negamax-Suche mit Alpha-Beta, deren Tiefe sich nach der Stärke richtet. Vor der
 * Suche nimmt sie einen Sofortgewinn und blockt den Sofortgewinn der Gegenseite.
 *
 * <p>Brett-Konvention: {@code f[zeile][spalte]}, Zeile 0 ganz unten, {@link #LEER}/{@link #DU}/
 * {@link #CPU} = 0/1/2.
 */
final class VierLogik {

    static final int B = 7;
    static final int H = 6;

    /** Spielsteine. */
    static final int LEER = 0;
    static final int DU = 1;
    static final int CPU = 2;

    /** Minimax-Suchtiefe je Stärke — leicht/mittel/schwer. */
    static final int[] TIEFE = {2, 5, 8};

    /** Reihenfolge der Zug-Erkundung von der Mitte nach außen — die Mitte zuerst führt früher zu
     *  Alpha-Beta-Schnitten. Dient zugleich als Ausweich-Zug. */
    private static final int[] ORDNUNG = {3, 2, 4, 1, 5, 0, 6};

    /** Größer als jede Bewertung — Terminal-Wert, je näher am Wurzelzug desto besser. */
    private static final int SIEG = 1_000_000;

    private static final int MITTE_BONUS = 3;

    /** Vier Richtungen je (dx, dy): waagerecht, senkrecht, beide Diagonalen. */
    private static final int[][] RICHTUNGEN = {{1, 0}, {0, 1}, {1, 1}, {1, -1}};

    /** {@code f[zeile][spalte]} — Zeile 0 unten, 0 leer / 1 Du / 2 CPU. */
    final int[][] f = new int[H][B];
    /** Belegte Felder — {@code voll()} ohne Brett-Scan. */
    int zuege;

    /** Brett leeren. */
    void neu() {
        for (int[] zeile : f) Arrays.fill(zeile, LEER);
        zuege = 0;
    }

    /** Tiefe Kopie des Bretts. */
    VierLogik kopie() {
        VierLogik kopie = new VierLogik();
        for (int z = 0; z < H; z++) System.arraycopy(f[z], 0, kopie.f[z], 0, B);
        kopie.zuege = zuege;
        return kopie;
    }

    /** Lässt sich in diese Spalte noch werfen? */
    boolean moeglich(int spalte) {
        // The column still takes a stone while its top row is empty.
        return spalte >= 0 && spalte < B && f[H - 1][spalte] == LEER;
    }

    /** Wirft den Stein in die Spalte — liefert die Zeile, in der er landet, oder -1 bei voller Spalte. */
    int setzen(int spalte, int spieler) {
        if (!moeglich(spalte)) return -1;
        for (int zeile = 0; zeile < H; zeile++) {
            if (f[zeile][spalte] == LEER) {
                f[zeile][spalte] = spieler;
                zuege++;
                return zeile;
            }
        }
        return -1;
    }

    /** Nimmt den obersten Stein der Spalte zurück — nur fürs Durchrechnen der Suche. */
    private void entfernen(int spalte) {
        // Searches from the top down, so the stone removed is the last one dropped into this
        // column.
        for (int zeile = H - 1; zeile >= 0; zeile--) {
            if (f[zeile][spalte] != LEER) {
                f[zeile][spalte] = LEER;
                zuege--;
                return;
            }
        }
    }

    /** Alle 42 Felder belegt. */
    boolean voll() { return zuege >= B * H; }

    /** Gewinner-Steine als {@code {sp,zl, sp,zl, ...}} vom Anfangs-Stein der Reihe aus, oder
     *  {@code null}, wenn keiner gewonnen hat. */
    int[] gewinnReihe() {
        for (int zeile = 0; zeile < H; zeile++) {
            for (int sp = 0; sp < B; sp++) {
                int stein = f[zeile][sp];
                if (stein == LEER) continue;
                for (int[] r : RICHTUNGEN) {
                    // nur vom Anfangs-Stein der Reihe suchen
                    int pz = zeile - r[1], ps = sp - r[0];
                    // Skips the stone if the previous cell in this direction has the same colour,
                    // so each run is walked only once, from its first stone.
                    if (ps >= 0 && ps < B && pz >= 0 && pz < H && f[pz][ps] == stein) continue;
                    int n = 0, z = zeile, ss = sp;
                    while (ss >= 0 && ss < B && z >= 0 && z < H && f[z][ss] == stein) {
                        n++; ss += r[0]; z += r[1];
                    }
                    if (n >= 4) {
                        int[] reihe = new int[n * 2];
                        for (int i = 0; i < n; i++) {
                            reihe[i * 2] = sp + i * r[0];
                            reihe[i * 2 + 1] = zeile + i * r[1];
                        }
                        return reihe;
                    }
                }
            }
        }
        return null;
    }

    /** Gewinner aus {@link #gewinnReihe()} — {@link #DU} / {@link #CPU} / {@link #LEER} ohne Sieg. */
    int gewinner() {
        int[] reihe = gewinnReihe();
        // The row holds column/row pairs, so reihe[0] is the column and reihe[1] the row of the
        // first winning stone.
        return reihe == null ? LEER : f[reihe[1]][reihe[0]];
    }

    /** Ließe sich jetzt mit diesem Stein in der Spalte gewinnen? Setzt das Brett danach zurück. */
    private boolean gewinntMit(int spalte, int spieler) {
        int zeile = setzen(spalte, spieler);
        if (zeile < 0) return false;
        boolean sieg = vierAb(spalte, zeile, spieler);
        // The stone just dropped is the topmost in its column, so this restores the board exactly.
        entfernen(spalte);
        return sieg;
    }

    /** Bildet der Stein auf {@code spalte}/{@code zeile} eine Reihe von mindestens vier? */
    private boolean vierAb(int spalte, int zeile, int spieler) {
        for (int[] r : RICHTUNGEN) {
            // The new stone counts once; the loop below adds its neighbours in both directions.
            int besetzt = 1;
            for (int vor = -1; vor <= 1; vor += 2) {
                int ss = spalte + r[0] * vor, z = zeile + r[1] * vor;
                while (ss >= 0 && ss < B && z >= 0 && z < H && f[z][ss] == spieler) {
                    besetzt++; ss += r[0] * vor; z += r[1] * vor;
                }
            }
            if (besetzt >= 4) return true;
        }
        return false;
    }

    /** KI-Zug (Spalte) für die Stärke {@code level} 0 = leicht … 2 = schwer. Zuerst wird ein
     *  Sofortgewinn genommen, dann der Sofortgewinn der Gegenseite geblockt (leicht nur zu 60 %).
     *  Leicht zieht danach zu 45 % zufällig; sonst entscheidet die Suche. */
    int computerZug(int level, Random rnd) {
        for (int sp : ORDNUNG) if (moeglich(sp) && gewinntMit(sp, CPU)) return sp; // selber gewinnen
        // For level 0 the random number is drawn only here and in the random move, so the sequence
        // of draws differs by level.
        if (level > 0 || rnd.nextInt(100) < 60) {
            for (int sp : ORDNUNG) if (moeglich(sp) && gewinntMit(sp, DU)) return sp; // Sieg blocken
        }
        if (level == 0 && rnd.nextInt(100) < 45) {
            int zug;
            // Ends only if at least one column is still open.
            do { zug = rnd.nextInt(B); } while (!moeglich(zug));
            return zug;
        }
        // The level is clamped to 0..2, so level 5 searches with depth 8 and level -1 with depth
        // 2.
        int tiefe = TIEFE[Math.max(0, Math.min(TIEFE.length - 1, level))];
        int bestSpalte = -1, best = Integer.MIN_VALUE, alpha = -2 * SIEG;
        for (int sp : ORDNUNG) {
            if (!moeglich(sp)) continue;
            int z = setzen(sp, CPU);
            // A win is scored as SIEG plus the remaining depth, so an earlier win scores higher:
            // at depth 8 a root win is 1_000_008.
            int bewert = vierAb(sp, z, CPU) ? SIEG + tiefe  // schneller Sieg schlägt alles
                    : -minimax(tiefe - 1, -2 * SIEG, -(level < 2 ? alpha - 2 : alpha), DU);
            entfernen(sp);
            // Noise of 0..2 can swap moves whose scores differ by at most 2, and it also enters
            // alpha.
            if (level < 2) bewert += rnd.nextInt(3); // leicht/mittel: mal nicht der beste Zug
            if (bewert > best) { best = bewert; bestSpalte = sp; }
            alpha = Math.max(alpha, bewert);
        }
        // Every legal move beats Integer.MIN_VALUE, so this happens only on a full board, and then
        // the method returns -1.
        if (bestSpalte < 0) { // kein Zug gefunden — jeder legale Zug
            for (int sp : ORDNUNG) if (moeglich(sp)) return sp;
        }
        return bestSpalte;
    }

    /** Negamax mit Alpha-Beta, Sicht des Spielers am Zug. */
    private int minimax(int tiefe, int alpha, int beta, int spieler) {
        // A full board scores 0 as a draw, checked before the depth limit.
        if (voll()) return 0;
        int gegner = spieler == DU ? CPU : DU;
        // The leaf score is the heuristic of the player to move minus that of the opponent.
        if (tiefe <= 0) return bewerten(spieler) - bewerten(gegner);
        // Starts below any win or loss value.
        int best = -2 * SIEG;
        for (int sp : ORDNUNG) {
            if (!moeglich(sp)) continue;
            int z = setzen(sp, spieler);
            int bewert = vierAb(sp, z, spieler) ? SIEG + tiefe
                    : -minimax(tiefe - 1, -beta, -alpha, gegner);
            entfernen(sp);
            if (bewert > best) best = bewert;
            if (best > alpha) alpha = best;
            // The opponent already has a better option elsewhere, so the remaining columns cannot
            // change the result.
            if (alpha >= beta) break; // Beta-Schnitt
        }
        return best;
    }

    /** Stellungs-Heuristik ohne Vorausschau: Bonus für Steine in der Mittelspalte, dazu jedes
     *  4er-Fenster ohne gegnerischen Stein mit drei (50) oder zwei (8) eigenen Steinen. */
    private int bewerten(int spieler) {
        int summe = 0;
        // B / 2 is column 3; each own stone there adds 3.
        for (int z = 0; z < H; z++) if (f[z][B / 2] == spieler) summe += MITTE_BONUS;
        for (int zeile = 0; zeile < H; zeile++) {
            for (int sp = 0; sp < B; sp++) {
                for (int[] r : RICHTUNGEN) {
                    int ez = zeile + r[1] * 3, es = sp + r[0] * 3; // Fensterende im Brett?
                    // The start cell is always on the board, so checking the end cell is enough
                    // for a straight window of four.
                    if (es < 0 || es >= B || ez < 0 || ez >= H) continue;
                    int eigen = 0, leer = 0;
                    for (int i = 0; i < 4; i++) {
                        int inhalt = f[zeile + r[1] * i][sp + r[0] * i];
                        if (inhalt == spieler) eigen++;
                        else if (inhalt == LEER) leer++;
                    }
                    // The sum reaches 4 only when the window holds no opponent stone.
                    if (eigen + leer >= 4) {
                        if (eigen == 3) summe += 50;
                        else if (eigen == 2) summe += 8;
                    }
                }
            }
        }
        return summe;
    }
}
