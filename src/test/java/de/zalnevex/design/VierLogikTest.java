/*
 * Checks a four-in-a-row game on a grid of columns: dropping pieces with setzen, the winner and
 * its four winning cells, refused moves, and the computer's choice of column. Every test builds
 * its position through spiel, which alternates DU and CPU over the given columns, so the list of
 * columns alone fixes the board.
 */
package de.zalnevex.design;

import static de.zalnevex.design.VierLogik.CPU;
import static de.zalnevex.design.VierLogik.DU;
import static de.zalnevex.design.VierLogik.LEER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Random;

import org.junit.Test;

public class VierLogikTest {

    /** Setzt abwechselnd DU, CPU, DU … in die Spalten. */
    private static VierLogik spiel(int... spalten) {
        VierLogik v = new VierLogik();
        // Even positions in the list go to DU and odd ones to CPU, so DU always moves first.
        // Return values are ignored, so a refused column just leaves out a stone while the colours
        // keep alternating by index.
        for (int i = 0; i < spalten.length; i++) v.setzen(spalten[i], i % 2 == 0 ? DU : CPU);
        return v;
    }

    @Test
    public void vierWaagerechtGewinnen() {
        VierLogik v = spiel(0, 0, 1, 1, 2, 2);
        assertEquals(LEER, v.gewinner());
        v.setzen(3, DU);
        assertEquals(DU, v.gewinner());
        // The winning row comes back as flat column/row pairs: here columns 0 to 3, each at height
        // 0, which is the bottom row.
        assertArrayEquals(new int[]{0, 0, 1, 0, 2, 0, 3, 0}, v.gewinnReihe());
    }

    @Test
    public void senkrechtUndSchraegZaehlenDreiNicht() {
        // DU plays column 6 at positions 0, 2, 4 and 6 and stacks four; CPU's moves 0, 0 and 1 in
        // between never block it.
        assertEquals(DU, spiel(6, 0, 6, 0, 6, 1, 6).gewinner());
        // DU steigt schräg von a1 nach d4, CPU darunter als Füllsteine
        VierLogik auf = spiel(0, 1, 1, 2, 2, 3, 2, 3, 3, 6, 3);
        // DU ends on (0,0), (1,1), (2,2) and (3,3), plus extra stones; the CPU stones in columns
        // 1, 2, 3, 3 and 6 raise the columns so that DU's later drops land at those heights.
        assertArrayEquals(new int[]{0, 0, 1, 1, 2, 2, 3, 3}, auf.gewinnReihe());
        // This is the mirror case: DU lands on (6,0), (5,1), (4,2) and (3,3), a diagonal falling
        // from column 6 to column 3.
        VierLogik ab = spiel(6, 5, 5, 4, 4, 3, 4, 3, 3, 0, 3);
        assertEquals(DU, ab.gewinner());
        // DU holds columns 0 to 2 on the bottom and CPU's stone in column 3 stops the row at
        // three, so there is no winning row and gewinnReihe answers null.
        assertNull(spiel(0, 6, 1, 6, 2, 3).gewinnReihe());   // drei DU, dann CPU dazwischen
    }

    @Test
    public void volleSpalteNimmtKeinenStein() {
        // Six drops fill column 3. The out-of-range columns 7 and -1 are also refused with -1, and
        // zuege stays 6 because refused moves are not counted.
        VierLogik v = spiel(3, 3, 3, 3, 3, 3);
        assertFalse(v.moeglich(3));
        assertEquals(-1, v.setzen(3, DU));
        assertEquals(-1, v.setzen(7, DU));
        assertEquals(-1, v.setzen(-1, DU));
        assertEquals(6, v.zuege);
    }

    @Test
    public void computerNimmtSiegOderBlockt() {
        VierLogik sieg = spiel(6, 0, 6, 1, 5, 2);             // CPU hat 0..2 unten
        // CPU owns columns 0 to 2 on the bottom with column 3 open, so the winning column 3 is
        // expected; the seeded Random keeps any random choice repeatable.
        assertEquals(3, sieg.computerZug(1, new Random(1)));
        // DU has three stones stacked in column 4, so the computer has to answer 4 to block.
        VierLogik block = spiel(4, 0, 4, 1, 4);               // DU hat drei in Spalte 4
        // The copy taken beforehand proves that computerZug only picks a column: the grid f and
        // the move count zuege are unchanged afterwards.
        VierLogik vorher = block.kopie();
        assertEquals(4, block.computerZug(2, new Random(1)));
        assertArrayEquals(vorher.f, block.f);
        assertEquals(vorher.zuege, block.zuege);
    }
}
