package de.zalnevex.launcher.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Mehrfach-Auswahl: eine geordnete Menge von Schlüsseln, dazu Regeln für
 * Auswählbarkeit, Ordner und das Verteilen mitgezogener Symbole.
 *
 * Reine Logik ohne Android-API.
 */
public final class Auswahl<K> {

    /** In Einfügereihenfolge, jeder Schlüssel höchstens einmal. */
    private final LinkedHashSet<K> keys = new LinkedHashSet<>();

    /** Schaltet die Auswahl um. Liefert true, wenn der Schlüssel danach ausgewählt ist. */
    public boolean umschalten(K key) {
        // remove returns true if the key was present, so a second call deselects it.
        if (keys.remove(key)) return false;
        keys.add(key);
        return true;
    }

    /** Wählt ohne Umschalten. */
    public void waehlen(K key) {
        // An already selected key keeps its earlier position.
        keys.add(key);
    }

    public boolean enthaelt(K key) { return keys.contains(key); }
    public int anzahl() { return keys.size(); }
    public boolean leer() { return keys.isEmpty(); }
    /**
     * A copy in selection order; changing it does not touch the selection.
     */
    public List<K> liste() { return new ArrayList<>(keys); }
    public void leeren() { keys.clear(); }

    /** Behält nur noch die Schlüssel, die in {@code existing} stehen. */
    public void behalten(Collection<K> existing) {
        keys.retainAll(existing);
    }

    // ── Regeln: Auswählbarkeit / Ordner ─────────────────

    /** Widgets und Stapel sind nicht auswählbar. */
    public static boolean auswaehlbar(ItemInfo it) {
        // null counts as not selectable.
        return it != null && it.type != ItemInfo.TYPE_WIDGET && it.type != ItemInfo.TYPE_STACK;
    }

    /** Ein Ordner geht nur aus mindestens zwei Apps oder Verknüpfungen. */
    public static boolean ordnerMoeglich(List<ItemInfo> group) {
        int zaehl = 0;
        for (ItemInfo it : group) {
            // One item of any other type rules the folder out whatever the count; an empty group
            // gives false.
            if (it.type != ItemInfo.TYPE_APP && it.type != ItemInfo.TYPE_SHORTCUT) return false;
            zaehl++;
        }
        return zaehl >= 2;
    }

    /** Die auswählbaren Elemente der Gruppe außer dem mit {@code leadId}. */
    public static List<ItemInfo> mitziehen(List<ItemInfo> group, long leadId) {
        List<ItemInfo> zieht = new ArrayList<>();
        for (ItemInfo it : group) {
            // The lead is excluded by id even when it is selectable.
            if (it.id == leadId) continue;
            if (auswaehlbar(it)) {
                zieht.add(it);
            }
        }
        return zieht;
    }

    /**
     * Sucht für {@code count} Elemente je die freie Zelle, die
     * {@code leadCellX/Y} am nächsten liegt (bei Gleichstand die erste in
     * Zeilenfolge), und markiert sie in {@link GridOccupancy} als belegt.
     * Hört auf, wenn keine Zelle mehr frei ist.
     */
    public static List<int[]> verteilen(GridOccupancy occupancy, int leadCellX,
                                                 int leadCellY, int count) {
        List<int[]> placed = new ArrayList<>();
        for (int n = 0; n < count; n++) {
            int[] best = null;
            int bestDist = Integer.MAX_VALUE;
            for (int y = 0; y < occupancy.rows; y++) {
                for (int x = 0; x < occupancy.cols; x++) {
                    if (occupancy.isUsed(x, y)) continue;
                    int dx = x - leadCellX;
                    int dy = y - leadCellY;
                    // Squared distance suffices for comparing; strict < keeps the first cell in
                    // row order on ties: lead (2,1) with (1,1) and (3,1) free picks (1,1).
                    int d = dx * dx + dy * dy;
                    if (d < bestDist) {
                        bestDist = d;
                        best = new int[]{x, y};
                    }
                }
            }
            if (best == null) break; // Raster voll
            // Marked at once so the next element gets another cell; the passed occupancy is
            // changed.
            occupancy.mark(best[0], best[1], 1, 1, true);
            placed.add(best);
        }
        return placed;
    }
}
