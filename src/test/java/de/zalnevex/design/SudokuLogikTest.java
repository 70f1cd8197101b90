/*
 * Checks SudokuLogik on flat 81-cell boards where 0 marks an empty cell. erzeugen returns the
 * puzzle and its solution. The tests compare every given with the solution, count solutions with
 * anzahlLoesungen, and run konflikte and geloest on boards broken by hand.
 */
package de.zalnevex.design;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class SudokuLogikTest {

    @Test
    public void erzeugtesRaetselIstEindeutigUndPasstZurLoesung() {
        int[][] b = SudokuLogik.erzeugen(2, new Random(1));
        int[] raetsel = b[0], loesung = b[1];
        assertTrue(SudokuLogik.geloest(loesung));
        int vorgaben = 0;
        for (int i = 0; i < 81; i++) {
            if (raetsel[i] == 0) continue;
            vorgaben++;
            assertEquals(loesung[i], raetsel[i]);
        }
        int ziel = SudokuLogik.VORGABEN[2];
        // The generator may end one given short of VORGABEN for the level, so both ziel and ziel
        // minus one pass.
        assertTrue("Vorgaben " + vorgaben, vorgaben <= ziel && vorgaben >= ziel - 1);
        assertEquals(1, SudokuLogik.anzahlLoesungen(raetsel, 2));
        assertArrayEquals(loesung, SudokuLogik.loesen(raetsel));
    }

    @Test(timeout = 10_000)   // ohne Widerspruchsprüfung sucht loesen endlos
    public void falscheEintraegeUndMehrdeutigkeitWerdenErkannt() {
        int[][] b = SudokuLogik.erzeugen(0, new Random(3));
        int[] raetsel = b[0], loesung = b[1];
        int leer = 0, gegeben = 0;
        while (raetsel[leer] != 0) leer++;
        while (raetsel[gegeben] == 0 || SudokuLogik.zeile(gegeben) != SudokuLogik.zeile(leer)) gegeben++;
        // leer is the first empty cell and gegeben the first given in the same row. Copying that
        // digit into the empty cell repeats it in the row, so konflikte must mark both cells.
        int[] feld = raetsel.clone();
        feld[leer] = raetsel[gegeben];
        boolean[] k = SudokuLogik.konflikte(feld);
        assertTrue(k[leer] && k[gegeben]);
        int[] doppelt = new int[81];                         // zwei Fünfen in Zeile 1
        doppelt[0] = 5;
        doppelt[8] = 5;
        assertEquals(0, SudokuLogik.anzahlLoesungen(doppelt, 2));
        assertNull(SudokuLogik.loesen(doppelt));

        int[] vertauscht = loesung.clone();                  // Zeile bleibt gültig, Spalten nicht
        vertauscht[0] = loesung[1];
        vertauscht[1] = loesung[0];
        assertFalse(SudokuLogik.geloest(vertauscht));
        int[] unvollstaendig = loesung.clone();
        unvollstaendig[40] = 0;
        assertFalse(SudokuLogik.geloest(unvollstaendig));

        // The second argument caps the count, so an empty board, which has many solutions, reports
        // exactly 2.
        assertEquals(2, SudokuLogik.anzahlLoesungen(new int[81], 2));
    }
}
