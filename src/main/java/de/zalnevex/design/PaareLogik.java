/*
 * Holds the state of a memory game. neu deals pairs of random motifs in shuffled order, and
 * aufdecken handles each turn. A mismatched pair stays face up until zudecken or the next
 * aufdecken covers it again.
 */
package de.zalnevex.design;

import java.util.Random;

/** Memory: Kartenpaare aufdecken. Reine Logik. */
final class PaareLogik {

    static final int IGNORIERT = 0, ERSTE = 1, PAAR = 2, KEIN_PAAR = 3;

    int[] motiv = new int[0];
    boolean[] gefunden = new boolean[0];
    boolean[] offen = new boolean[0];
    /**
     * erste is the open card of the current turn, or −1; zweite is set only after a mismatch.
     */
    int erste = -1, zweite = -1;
    int paare, zuege;

    void neu(int karten, int motivAnzahl, Random zufall) {
        // Odd counts and too few motifs are rejected; e.g. 16 cards need at least 8 motifs.
        if (karten % 2 != 0 || karten / 2 > motivAnzahl) {
            throw new IllegalArgumentException("karten");
        }
        motiv = new int[karten];
        gefunden = new boolean[karten];
        offen = new boolean[karten];
        int[] nutze = new int[motivAnzahl];
        for (int i = 0; i < nutze.length; i++) nutze[i] = i;
        // Shuffles the motif numbers so that the first karten/2 of them form a random choice.
        for (int i = nutze.length - 1; i > 0; i--) {
            int j = zufall.nextInt(i + 1);
            int tmp = nutze[i];
            nutze[i] = nutze[j];
            nutze[j] = tmp;
        }
        // Index i/2 puts each chosen motif in twice: 0,0,1,1,…
        for (int i = 0; i < karten; i++) motiv[i] = nutze[i / 2];
        // durchmischen
        for (int i = karten - 1; i > 0; i--) {
            int j = zufall.nextInt(i + 1);
            int tmp = motiv[i];
            motiv[i] = motiv[j];
            motiv[j] = tmp;
        }
        erste = zweite = -1;
        paare = zuege = 0;
    }

    /** Deckt ein nicht passendes Paar wieder zu. */
    void zudecken() {
        if (zweite >= 0) {
            offen[erste] = offen[zweite] = false;
            erste = zweite = -1;
        }
    }

    boolean wartetAufZudecken() {
        return zweite >= 0;
    }

    int aufdecken(int i) {
        // Out-of-range indices, found cards and open cards do not count as a turn.
        if (i < 0 || i >= motiv.length || gefunden[i] || offen[i]) return IGNORIERT;
        if (zweite >= 0) zudecken();   // vor dem nächsten Zug sofort zu
        offen[i] = true;
        if (erste < 0) {
            erste = i;
            return ERSTE;
        }
        // Counts attempts at a pair only, not single flips.
        zuege++;
        if (motiv[erste] == motiv[i]) {
            gefunden[erste] = gefunden[i] = true;
            erste = -1;
            paare++;
            return PAAR;
        }
        zweite = i;
        return KEIN_PAAR;
    }

    boolean fertig() {
        // An empty deck never counts as finished.
        return motiv.length > 0 && paare * 2 == motiv.length;
    }
}
