/*
 * Checks the static rules behind the app overview, its folders, the letter bar, the search history
 * and the landscape layout. Each check feeds small literal inputs to one helper and compares the
 * result with a hand-worked expectation. The tests share no state. Only the landscape test reuses
 * the map from one anordnen call for the later festhalten, umnummerieren and round-trip steps.
 */
package de.zalnevex.launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.zalnevex.launcher.model.AppOrder;
import de.zalnevex.launcher.model.AppOrdner;
import de.zalnevex.launcher.model.Buchstaben;
import de.zalnevex.launcher.model.ItemInfo;
import de.zalnevex.launcher.model.Querformat;
import de.zalnevex.launcher.model.SuchVerlauf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Die Regeln unter App-Übersicht, Suche und Querformat (org.json braucht Robolectric). */
@RunWith(RobolectricTestRunner.class)
public class UebersichtRegelnTest {

    @Test
    public void eigeneReihenfolge() {
        List<String> apps = Arrays.asList("a", "b", "c", "d");
        // gespeicherte zuerst, fremde und doppelte übergangen, neue in Eingabefolge dahinter
        assertEquals(Arrays.asList("c", "a", "b", "d"), AppOrder.apply(apps, Arrays.asList("c", "x", "a", "c"), k -> k));
        // An empty saved order leaves the input order untouched.
        assertEquals(apps, AppOrder.apply(apps, Collections.emptyList(), k -> k));
        // Moving from 0 to 2 takes "a" out of b, c, d and inserts it at index 2 of that shorter
        // list, giving b, c, a, d.
        assertEquals(Arrays.asList("b", "c", "a", "d"), AppOrder.move(apps, 0, 2));
        // A target past the end puts the item last instead of failing.
        assertEquals(Arrays.asList("b", "c", "d", "a"), AppOrder.move(apps, 0, 99));
        // A source index outside the list returns the list unchanged.
        assertEquals(apps, AppOrder.move(apps, 7, 0));
        assertEquals(34, AppOrder.dropIndex(1, 4, 5, 2, 3, 50));
        // This call differs from the one above only in its last argument, and the expected result
        // drops from 34 to 9, one below that argument, so the last argument bounds the result.
        assertEquals(9, AppOrder.dropIndex(1, 4, 5, 2, 3, 10));
        // Ten items at four per page round up to three pages, and even zero items with zero per
        // page still count as one page.
        assertEquals(3, AppOrder.pageCount(10, 4));
        assertEquals(1, AppOrder.pageCount(0, 0));
        // Cleaning drops names that are not installed and repeats of a name, keeping the
        // first-seen order.
        assertEquals(Arrays.asList("b", "a"), AppOrder.bereinigen(Arrays.asList("b", "x", "a", "b"), apps));
    }

    @Test
    public void ordnerDerUebersicht() {
        List<AppOrdner.Ordner> o = new ArrayList<>();
        // A folder of a single app is refused with null and nothing is added.
        assertNull(AppOrdner.erstellen(o, "Eins", Collections.singletonList("a")));
        assertTrue(o.isEmpty());
        // Repeated apps in the request collapse to one entry.
        AppOrdner.Ordner eins = AppOrdner.erstellen(o, "Eins", Arrays.asList("a", "b", "a"));
        assertEquals(Arrays.asList("a", "b"), eins.apps);
        // "a" wechselt in den neuen Ordner; der alte behält eine App und löst sich auf
        AppOrdner.Ordner zwei = AppOrdner.erstellen(o, "Zwei", Arrays.asList("a", "c"));
        // Taking "a" left the first folder with only "b", so it was dissolved and just the new
        // folder remains.
        assertEquals(1, o.size());
        assertSame(zwei, o.get(0));
        // The second folder gets id 2 although the first one is gone, so ids keep counting up.
        assertEquals(2, zwei.id);
        zwei.farbe = 3;
        // Writing then reading keeps name, colour and app order.
        List<AppOrdner.Ordner> gelesen = AppOrdner.lesen(AppOrdner.schreiben(o));
        assertEquals("Zwei", gelesen.get(0).name);
        assertEquals(3, gelesen.get(0).farbe);
        assertEquals(Arrays.asList("a", "c"), gelesen.get(0).apps);
        // With only "a" still installed, the folder would hold one app and is therefore dropped.
        AppOrdner.aufraeumen(gelesen, Collections.singleton("a"));
        assertTrue(gelesen.isEmpty());
        // Truncated JSON reads as an empty list rather than throwing.
        assertTrue(AppOrdner.lesen("[{\"name\":\"x\",\"apps\":[\"a\",\"b\"]},").isEmpty());
    }

    @Test
    public void buchstabenleiste() {
        // Umlauts fold to their base letter, and the leading space below is skipped.
        assertEquals("A", Buchstaben.von("Ärzte"));
        assertEquals("O", Buchstaben.von(" öffi"));
        // Names starting with a digit, and a null name, fall into the "#" bucket.
        assertEquals("#", Buchstaben.von("1Password"));
        assertEquals("#", Buchstaben.von(null));
        // ab Position 1 (hinter einem Ordner), zwei je Reihe
        Map<String, Integer> r = Buchstaben.reihen(Arrays.asList("Ärzte", "Anton", "Bus", "1A", "Zoo"), 2, 1);
        // Positions 1 to 5 at two per row give rows 0, 1, 1, 2, 2, and each letter keeps the row
        // of its first name, so A stays at 0 although "Anton" sits in row 1.
        assertEquals(Integer.valueOf(0), r.get("A"));
        assertEquals(Integer.valueOf(1), r.get("B"));
        assertEquals(Integer.valueOf(2), r.get("#"));
        assertEquals(Integer.valueOf(2), r.get("Z"));
        // The bar lists "#" first, then the letters in alphabetical order.
        assertEquals(Arrays.asList("#", "A", "B", "Z"), Buchstaben.leiste(r));
    }

    @Test
    public void suchVerlauf() {
        // Empty entries and repeats are dropped, keeping the first-seen order.
        assertEquals(Arrays.asList("a", "b"), SuchVerlauf.lesen("[\"a\",\"\",\"b\",\"a\"]"));
        // Unparsable input yields an empty list.
        assertTrue(SuchVerlauf.lesen("kaputt").isEmpty());
        // Null input still yields a list that accepts additions.
        SuchVerlauf.lesen(null).add("x");
        Map<String, Integer> z = SuchVerlauf.zaehlerLesen("{\"a\":3,\"b\":0,\"c\":-1,\"d\":\"x\"}");
        // Only positive integer counts survive: zero, negative and non-numeric values are
        // discarded.
        assertEquals(Collections.singletonMap("a", 3), z);
        assertEquals(z, SuchVerlauf.zaehlerLesen(SuchVerlauf.zaehlerSchreiben(z)));
        // The empty entry is gone after writing and reading again.
        assertEquals(Collections.singletonList("a"), SuchVerlauf.lesen(SuchVerlauf.schreiben(Arrays.asList("a", ""))));
    }

    /**
     * Builds a bare item with only id, type, cell position and span set, leaving every other field
     * at its default.
     */
    private static ItemInfo item(long id, int typ, int x, int y, int sx, int sy) {
        ItemInfo it = new ItemInfo();
        it.id = id;
        it.type = typ;
        it.cellX = x;
        it.cellY = y;
        it.spanX = sx;
        it.spanY = sy;
        return it;
    }

    @Test
    public void querformatAnordnen() {
        // A portrait grid of 4 columns by 6 rows becomes 6 columns by 4 rows in landscape.
        assertEquals(6, Querformat.spalten(4, 6));
        assertEquals(4, Querformat.reihen(4, 6));
        ItemInfo a = item(1, 0, 0, 0, 1, 1), b = item(2, 0, 3, 5, 1, 1), w = item(3, 2, 0, 1, 4, 2);
        Map<Long, int[]> gemerkt = new HashMap<>();
        // The remembered entry has five values, the page first, then the four values returned for
        // the item.
        gemerkt.put(2L, new int[]{0, 5, 3, 1, 1});
        Map<Long, int[]> z = Querformat.anordnen(Arrays.asList(a, b, w), 4, 6, gemerkt);
        // The remembered spot on the same page is reused as given.
        assertArrayEquals(new int[]{5, 3, 1, 1}, z.get(2L));
        assertArrayEquals(new int[]{0, 0, 1, 1}, z.get(1L));
        // The 4×2 item goes to the first free origin after "a", column 1, keeping its span.
        assertArrayEquals(new int[]{1, 0, 4, 2}, z.get(3L));
        // gemerkt für eine andere Seite: neu verteilt
        gemerkt.put(2L, new int[]{1, 5, 3, 1, 1});
        // With the remembered page differing, item 2 is placed afresh in the next free cell after
        // "a".
        assertArrayEquals(new int[]{1, 0, 1, 1}, Querformat.anordnen(Arrays.asList(a, b), 4, 6, gemerkt).get(2L));

        // Überlauf: wer nicht passt, kommt als 1×1 unter; Widgets nicht
        ItemInfo w1 = item(11, 2, 0, 0, 4, 2), w2 = item(12, 2, 0, 2, 4, 2), w3 = item(13, 2, 0, 4, 4, 2);
        ItemInfo c = item(14, 0, 0, 5, 1, 1), f = item(15, 1, 1, 5, 3, 3);
        z = Querformat.anordnen(Arrays.asList(w1, w2, w3, c, f), 4, 6);
        // The first two 4×2 widgets fill rows 0 to 3 of the four landscape rows, so the third no
        // longer fits and is left out.
        assertArrayEquals(new int[]{0, 2, 4, 2}, z.get(12L));
        assertFalse(z.containsKey(13L));
        assertArrayEquals(new int[]{4, 0, 1, 1}, z.get(14L));
        // Item 15 is 3×3 but the remaining space is a single column, so it is placed as 1×1 at
        // column 5.
        assertArrayEquals(new int[]{5, 0, 1, 1}, z.get(15L));

        Map<Long, int[]> pos = new HashMap<>();
        // Records the placements under page 1.
        Querformat.festhalten(pos, 1, z);
        pos.put(99L, new int[]{0, 0, 0, 1, 1});
        // The mapping sends page 0 to -1 and page 1 to 0, so entry 99 is dropped, the page-1
        // entries move to page 0, and the call reports a change.
        assertTrue(Querformat.umnummerieren(pos, new int[]{-1, 0}));
        assertFalse(pos.containsKey(99L));
        assertEquals(0, pos.get(14L)[0]);
        // The four placements from the overflow case survive a write and read.
        assertEquals(4, Querformat.lesen(Querformat.schreiben(pos)).size());
    }
}
