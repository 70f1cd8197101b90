/*
 * Tests Bestenliste, the per-game top five kept as a comma-separated list under "<game>_top" in
 * the "spiele" preferences. eintragen returns the 1-based rank of the new value, or 0 when the
 * value is not kept. The extra true argument makes a smaller value rank better, as for times.
 */
package de.zalnevex.design;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BestenlisteTest {

    private final Context c = RuntimeEnvironment.getApplication();

    @Test
    public void punkteRueckenNachVornUndNurFuenfBleiben() {
        assertEquals(1, Bestenliste.eintragen(c, "ball", 50));
        // After 50 then 80, the list is 80,50; the next entry, 60, lands second.
        assertEquals(1, Bestenliste.eintragen(c, "ball", 80));
        assertEquals(2, Bestenliste.eintragen(c, "ball", 60));
        Bestenliste.eintragen(c, "ball", 70);
        Bestenliste.eintragen(c, "ball", 40);
        // With 80,70,60,50,40 the list is full, so 30 is dropped; 90 then pushes 40 out.
        assertEquals(0, Bestenliste.eintragen(c, "ball", 30));
        assertEquals(1, Bestenliste.eintragen(c, "ball", 90));
        assertEquals("90,80,70,60,50",
                c.getSharedPreferences("spiele", Context.MODE_PRIVATE).getString("ball_top", null));
        assertEquals(List.of(90, 80, 70, 60, 50), Bestenliste.lesen(c, "ball"));
        assertEquals(90, Bestenliste.rekord(c, "ball"));
        assertEquals(List.of(), Bestenliste.lesen(c, "sudoku_0"));
    }

    @Test
    public void beiZeitenGewinntDerKleinereWert() {
        for (int zeit : new int[]{300, 200, 400, 500, 600}) Bestenliste.eintragen(c, "sudoku_0", zeit, true);
        // The list is 200,300,400,500,600; 250 takes rank 2 and 600 is dropped.
        assertEquals(2, Bestenliste.eintragen(c, "sudoku_0", 250, true));
        assertEquals(0, Bestenliste.eintragen(c, "sudoku_0", 700, true));
        assertEquals(List.of(200, 250, 300, 400, 500), Bestenliste.lesen(c, "sudoku_0"));
        assertEquals(200, Bestenliste.rekord(c, "sudoku_0", true));
    }

    @Test
    public void ungueltigeWerteBleibenDraussen() {
        assertEquals(0, Bestenliste.eintragen(c, "ball", 0));
        assertEquals(0, Bestenliste.eintragen(c, "ball", -5, true));
        // Values of zero or below are never stored, so this game has no record and rekord gives 0.
        assertEquals(0, Bestenliste.rekord(c, "ball"));
        c.getSharedPreferences("spiele", Context.MODE_PRIVATE).edit()
                .putString("ball_top", "90,x,,70").commit();
        // Non-numeric and empty entries in the stored string are skipped when reading.
        assertEquals(List.of(90, 70), Bestenliste.lesen(c, "ball"));
    }
}
