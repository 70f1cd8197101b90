/*
 * Checks the home screen's pure decision helpers with plain JUnit, without Robolectric.
 * MenuPlan.aktionen turns a Lage (source, item type and flags) into an ordered action list, and
 * the tests compare whole lists, so the order of menu entries is part of what is tested.
 * Auswahl.verteilen places a selection on a GridOccupancy. Doppeltipp tracks taps over time and
 * position, and Gesten decides on which part of the width a swipe opens the quick settings.
 */
package de.zalnevex.launcher.model;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static de.zalnevex.launcher.model.MenuPlan.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The home screen's rules: menu plans per situation, spreading a selection, double tap, swipe split. */
public class HomeRegelnTest {

    /**
     * Builds a Lage with only source and type set, so every flag keeps its field default.
     */
    private static Lage lage(int quelle, int typ) {
        Lage l = new Lage();
        l.quelle = quelle;
        l.typ = typ;
        return l;
    }

    @Test
    public void appMenues() {
        Lage l = Lage.app(QUELLE_HOME);
        l.umbenennbar = true;
        l.deinstallierbar = true;
        l.hatWidgets = true;
        assertEquals(Arrays.asList(AUSWAEHLEN, ENTFERNEN, UMBENENNEN, DEINSTALLIEREN, WIDGETS), aktionen(l));
        l.deinstallierbar = false;
        l.system = true;
        l.gesperrt = true;
        // With system and gesperrt set, the menu shrinks to DEAKTIVIEREN alone, and even
        // AUSWAEHLEN drops out.
        assertEquals(Collections.singletonList(DEAKTIVIEREN), aktionen(l));
        // nur Startbildschirm: an app cannot leave it, a shortcut can
        l = Lage.app(QUELLE_DOCK);
        l.nurStart = true;
        assertEquals(Collections.singletonList(AUSWAEHLEN), aktionen(l));
        Lage kurz = lage(QUELLE_HOME, 3);
        kurz.nurStart = true;
        kurz.umbenennbar = true;
        assertEquals(Arrays.asList(AUSWAEHLEN, ENTFERNEN, UMBENENNEN), aktionen(kurz));
        assertFalse(verknuepfungen(kurz));
        // in a home folder nothing is selected; in the overview the app goes home or out of its folder
        assertEquals(Collections.singletonList(ENTFERNEN), aktionen(Lage.app(QUELLE_ORDNER)));
        // From the drawer an app offers ZUM_START in place of ENTFERNEN.
        assertEquals(Arrays.asList(AUSWAEHLEN, ZUM_START), aktionen(Lage.app(QUELLE_DRAWER)));
        l = Lage.app(QUELLE_DRAWER);
        l.imAppOrdner = true;
        l.gesperrt = true;
        assertEquals(Collections.singletonList(AUS_ORDNER), aktionen(l));
        assertTrue(infoKnopf(l));
    }

    @Test
    public void ordnerMenues() {
        assertEquals(Arrays.asList(AUSWAEHLEN, VERGROESSERN, ORDNER_LOESCHEN), aktionen(lage(QUELLE_HOME, 1)));
        Lage gross = lage(QUELLE_HOME, 1);
        gross.gross = true;
        assertEquals(Arrays.asList(AUSWAEHLEN, VERKLEINERN, ORDNER_LOESCHEN), aktionen(gross));
        assertEquals(Arrays.asList(AUSWAEHLEN, ORDNER_LOESCHEN), aktionen(lage(QUELLE_DOCK, 1)));
        Lage gesperrt = lage(QUELLE_HOME, 1);
        gesperrt.gesperrt = true;
        assertTrue(aktionen(gesperrt).isEmpty());
        // The same locked folder moved to the drawer gets ORDNER_LOESCHEN back, so locking empties
        // the menu only on the home screen.
        gesperrt.quelle = QUELLE_DRAWER;
        assertEquals(Collections.singletonList(ORDNER_LOESCHEN), aktionen(gesperrt));
        assertFalse(infoKnopf(gesperrt));
    }

    @Test
    public void widgetMenues() {
        Lage w = lage(QUELLE_HOME, 2);
        w.groesseAenderbar = true;
        w.konfigurierbar = true;
        assertEquals(Arrays.asList(STAPEL_ERSTELLEN, GROESSE, EINSTELLUNGEN, ENTFERNEN), aktionen(w));
        w.imStapel = true;
        // Inside a stack, STAPEL_ERSTELLEN and GROESSE give way to the stack entries, and removal
        // is offered both for one widget and for the whole stack.
        assertEquals(Arrays.asList(STAPEL_BEARBEITEN, EINSTELLUNGEN, AUS_STAPEL, ENTFERNEN, STAPEL_ALLE_ENTFERNEN),
                aktionen(w));
        w.gesperrt = true;
        assertEquals(Collections.singletonList(EINSTELLUNGEN), aktionen(w));
    }

    @Test
    public void verteilenNimmtDieNaechstenFreienZellen() {
        GridOccupancy g = new GridOccupancy(3, 2);
        g.mark(1, 0, 1, 1, true);
        g.mark(1, 1, 1, 1, true);
        // The 3x2 grid has column 1 taken in both rows, and five items spread from anchor (1,0).
        // Cells (0,0) and (2,0) are one step away, and (0,1) and (2,1) are two. Only the four free
        // cells come back.
        List<int[]> orte = Auswahl.verteilen(g, 1, 0, 5);
        // ties go to the first cell in row order; with the grid full the rest stay put
        assertEquals(4, orte.size());
        assertArrayEquals(new int[]{0, 0}, orte.get(0));
        assertArrayEquals(new int[]{2, 0}, orte.get(1));
        assertArrayEquals(new int[]{0, 1}, orte.get(2));
        assertArrayEquals(new int[]{2, 1}, orte.get(3));
        // verteilen marks the cells it hands out in the grid it is given.
        assertTrue(g.isUsed(0, 1));
    }

    @Test
    public void doppeltippBrauchtZeitUndNaehe() {
        Doppeltipp d = new Doppeltipp();
        assertFalse(d.tipp(1000, 10, 10, 300, 20));
        // The tap at 1400 comes 400 ms after the first, past the 300 ms window, so it starts a new
        // pair. The tap at 1500 is close in time but 40 px off in x, past the 20 px radius, so it
        // starts again. The tap at 1700 is 200 ms and 5 px off each way, so it counts.
        assertFalse(d.tipp(1400, 10, 10, 300, 20));
        assertFalse(d.tipp(1500, 50, 10, 300, 20));
        assertTrue(d.tipp(1700, 55, 15, 300, 20));
        // after a double tap a third tap starts anew
        assertFalse(d.tipp(1800, 55, 15, 300, 20));
        d.zuruecksetzen();
        // Without the reset, this tap 50 ms after the one at 1800 would complete a double tap.
        assertFalse(d.tipp(1850, 55, 15, 300, 20));
        assertEquals(Doppeltipp.NICHTS, Doppeltipp.aktion(false, true));
        assertEquals(Doppeltipp.SPERREN, Doppeltipp.aktion(true, true));
        assertEquals(Doppeltipp.ERKLAEREN, Doppeltipp.aktion(true, false));
    }

    @Test
    public void gestenTeilenDieBreite() {
        assertTrue(Gesten.schnellEinstellungen(700, 1000, true, false));
        // With a width of 1000, a swipe at x 700 opens quick settings and one at 600 does not. The
        // fourth argument moves the side (300 qualifies), the third turns it off, and a width of 0
        // is answered false instead of failing.
        assertFalse(Gesten.schnellEinstellungen(600, 1000, true, false));
        assertTrue(Gesten.schnellEinstellungen(300, 1000, true, true));
        assertFalse(Gesten.schnellEinstellungen(700, 1000, false, false));
        assertFalse(Gesten.schnellEinstellungen(700, 0, true, false));
    }
}
