/*
 * Checks the launcher model rules that the home screen jobs build on. Robolectric runs the class
 * because the PrefsStand test needs real SharedPreferences, while the other tests use plain model
 * classes. It covers grid bounds and free-cell search, label folding and sorting, icon-pack lookup
 * with a fallback to the package, reflow into a smaller grid, the layout encode/decode round trip,
 * and restoring preferences from a snapshot.
 */
package de.zalnevex.launcher.model;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.zalnevex.launcher.icons.AppfilterIndex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The launcher model's rules that the home screen jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RegelnTest {

    @Test
    public void rasterGrenzenUndNaechsterPlatz() {
        GridOccupancy g = new GridOccupancy(4, 5);
        assertFalse(g.isFree(-1, 0, 1, 1));
        // A span that crosses the edge counts as not free: x 3 plus width 2 passes the 4 columns.
        assertFalse(g.isFree(3, 4, 2, 1));
        g.mark(3, 4, 2, 2, true); // clipped to the grid
        assertFalse(g.isFree(3, 4, 1, 1));
        g.mark(0, 0, 4, 1, true);
        // With row 0 full, findFree goes on in row order and returns (0,1).
        assertArrayEquals(new int[]{0, 1}, g.findFree(1, 1));
        assertArrayEquals(new int[]{2, 2}, g.findNearest(2, 2, 1, 1));
        g.mark(2, 2, 1, 1, true);
        // Once (2,2) is taken, the test only asks for a cell one step away, whichever neighbour is
        // picked.
        int[] n = g.findNearest(2, 2, 1, 1);
        assertEquals(1, Math.abs(n[0] - 2) + Math.abs(n[1] - 2));
        // A span wider than the grid yields null, not a cell.
        assertNull(new GridOccupancy(2, 1).findFree(3, 1));
    }

    @Test
    public void sucheFaltetUndOrdnet() {
        assertEquals("arger uber", Search.normalize("  Ärger Über "));
        // normalize trims, lowercases, strips accents and turns ß into ss.
        assertEquals("strasse", Search.normalize("Straße"));
        assertEquals("ecole", Search.normalize("École"));
        List<String> l = new ArrayList<>(Arrays.asList("Zebra", "äpfel", "Birne", "Apfel"));
        Search.sortByLabel(l, s -> s);
        // Sorting compares folded labels, so "äpfel" and "Apfel" tie and may come in either order.
        assertEquals(Arrays.asList("Birne", "Zebra"), l.subList(2, 4));
        assertTrue(l.subList(0, 2).containsAll(Arrays.asList("äpfel", "Apfel")));
    }

    @Test
    public void appfilterFaelltAufsPaketZurueck() {
        AppfilterIndex i = new AppfilterIndex();
        i.add("ComponentInfo{de.a/de.a.Main}", "a_main");
        // A class starting with a dot is resolved against the package, so ".Zwei" matches
        // de.a.Zwei.
        i.add("ComponentInfo{de.a/.Zwei}", "a_zwei");
        i.add("de.b", "b_paket");
        i.add(null, "x");
        assertEquals("a_main", i.resolve("de.a", "de.a.Main"));
        assertEquals("a_zwei", i.resolve("de.a", "de.a.Zwei"));
        assertEquals("b_paket", i.resolve("de.b", "de.b.Irgendwas"));
        // An unknown class in a known package falls back to a_main. A null key is ignored, and an
        // unknown package gives null.
        assertEquals("a_main", i.resolve("de.a", "de.a.Andere"));
        assertNull(i.resolve("de.c", "de.c.Main"));
    }

    private static ItemInfo app(long id, int screen, int x, int y) {
        ItemInfo it = new ItemInfo();
        it.id = id;
        it.screen = screen;
        it.cellX = x;
        it.cellY = y;
        it.component = "de.p" + id + "/.M";
        return it;
    }

    @Test
    public void kleineresRasterVerschiebtOhneUeberlappung() {
        List<ItemInfo> items = new ArrayList<>();
        items.add(app(1, 0, 0, 0));
        items.add(app(2, 0, 4, 0)); // outside a 4-column grid
        items.add(app(3, 0, 3, 5)); // outside 5 rows
        ItemInfo gross = app(4, 0, 1, 1);
        gross.spanX = 6;
        items.add(gross);
        // Items lie at column 4, at row 5 and with span 6, all outside a 4x5 grid. The check
        // replays every item into a grid for its screen, so any overlap or cell outside the grid
        // fails the test, and a screen beyond 1 would overflow the array.
        Reflow.apply(items, 4, 5);
        GridOccupancy[] g = {new GridOccupancy(4, 5), new GridOccupancy(4, 5)};
        for (ItemInfo it : items) {
            assertTrue(it + " passt", g[it.screen].isFree(it.cellX, it.cellY, it.spanX, it.spanY));
            g[it.screen].mark(it.cellX, it.cellY, it.spanX, it.spanY, true);
        }
        // A span wider than the grid is cut to the column count.
        assertEquals(4, gross.spanX);
    }

    @Test
    public void layoutHinUndZurueck() throws Exception {
        LayoutCodec.Layout l = new LayoutCodec.Layout();
        l.cols = 5;
        l.rows = 6;
        l.pages = 2;
        l.home = 1;
        l.nextId = 9;
        ItemInfo w = app(3, 1, 2, 3);
        w.type = ItemInfo.TYPE_WIDGET;
        w.appWidgetId = 42;
        w.spanX = 2;
        l.items.add(w);
        LayoutCodec.Layout z = LayoutCodec.decode(LayoutCodec.encode(l));
        // nextId is compared as 9L because it is a long. appWidgetId is checked on its own below.
        assertEquals(Arrays.asList(5, 6, 2, 1, 9L), Arrays.asList(z.cols, z.rows, z.pages, z.home, z.nextId));
        assertEquals(w.toString(), z.items.get(0).toString());
        assertEquals(42, z.items.get(0).appWidgetId);
    }

    @Test
    public void prefsStandSchreibtDenAltenStandZurueck() {
        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("p", 0);
        sp.edit().putInt("cols", 5).putBoolean("labels", false).apply();
        // The snapshot also lists "badges", which is absent at this point.
        Rueckgaengig.Stand vorher = PrefsStand.merken(sp, new String[]{"cols", "labels", "badges"});
        sp.edit().putInt("cols", 4).putBoolean("labels", true).putString("badges", "zahl").apply();
        PrefsStand.zurueckschreiben(sp, vorher);
        assertEquals(5, sp.getInt("cols", 0));
        assertFalse(sp.getBoolean("labels", true));
        // Restoring removes a key that was absent when the snapshot was taken; it does not just
        // reset values.
        assertFalse(sp.contains("badges"));
    }
}
