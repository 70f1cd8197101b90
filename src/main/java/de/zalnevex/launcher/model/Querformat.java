package de.zalnevex.launcher.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reine Mathe für das Querformat der Home-Ansicht: Raster-Swap (Spalten und
 * Reihen tauschen) und die Neuverteilung der Items im Quer-Raster.
 *
 * <p>Eine Querformat-Aufstellung kann gespeichert werden;
 * {@link #anordnen(List, int, int, Map)} setzt wiedergefundene Items an ihre
 * gemerkte Zelle und verteilt den Rest neu.
 * Schlüssel = Item-id; Wert = {@code [screen,x,y,spanX,spanY]}.
 */
public final class Querformat {

    private Querformat() {
    }

    /** Der Raster-Swap: quer ist die größere Abmessung die Spaltenzahl. */
    public static int spalten(int wHoch, int hHoch) {
        // A 4×6 portrait grid becomes 6 columns by 4 rows.
        return Math.max(wHoch, hHoch);
    }

    public static int reihen(int wHoch, int hHoch) {
        return Math.min(wHoch, hHoch);
    }

    /** Verteilung ohne gespeicherte Aufstellung. */
    public static Map<Long, int[]> anordnen(List<ItemInfo> favoriten,
            int wHoch, int hHoch) {
        return anordnen(favoriten, wHoch, hHoch, null);
    }

    /**
     * Verteilt die Items in den Quer-Raster. Items einer gespeicherten
     * Aufstellung kommen zuerst an ihre gemerkte Zelle, sofern sie dort noch
     * passen; alle übrigen werden nach Reihe und Spalte sortiert in die freien
     * Plätze verteilt.
     *
     * @param gespeichert Item-id → {@code [screen,x,y,spanX,spanY]}, oder null.
     * @return Item-id → {@code [x,y,spanX,spanY]}
     */
    public static Map<Long, int[]> anordnen(List<ItemInfo> favoriten,
            int wHoch, int hHoch, Map<Long, int[]> gespeichert) {
        int sp = spalten(wHoch, hHoch);
        int re = reihen(wHoch, hHoch);
        GridOccupancy grid = new GridOccupancy(sp, re);
        Map<Long, int[]> ziele = new HashMap<>();
        List<ItemInfo> rest = new ArrayList<>();
        for (ItemInfo it : favoriten) {
            // Without a saved layout every item goes through the redistribution.
            int[] g = gespeichert != null ? gespeichert.get(it.id) : null;
            // Spans are capped to the landscape grid and never drop below 1.
            int spanX = Math.max(1, Math.min(it.spanX, sp));
            int spanY = Math.max(1, Math.min(it.spanY, re));
            // Gespeicherte Aufstellung gilt nur, wenn sie (noch) zum Raster
            // passt – sonst rutscht das Item durch den Rest-Verteiler.
            if (g != null && g.length >= 5 && g[0] == it.screen
                    && g[1] >= 0 && g[2] >= 0
                    && g[1] + spanX <= sp && g[2] + spanY <= re
                    && grid.isFree(g[1], g[2], spanX, spanY)) {
                // Marking before the next item is checked means an earlier item in favoriten wins
                // a contested saved cell. The later one falls to the rest.
                grid.mark(g[1], g[2], spanX, spanY, true);
                ziele.put(it.id, new int[]{g[1], g[2], spanX, spanY});
            } else {
                rest.add(it);
            }
        }
        // grid and ziele already hold the restored items, so only the remaining cells get filled.
        return verteilen(rest, sp, re, grid, ziele);
    }

    /** Verteilt die nicht wiedergefundenen Items in den freien Rest des Rasters. */
    private static Map<Long, int[]> verteilen(List<ItemInfo> favoriten,
            int sp, int re, GridOccupancy grid, Map<Long, int[]> ziele) {
        List<ItemInfo> sorted = new ArrayList<>(favoriten);
        // Row first, then column, keeps reading order. Collections.sort is stable, so ties keep
        // list order.
        Collections.sort(sorted, (a, b) -> a.cellY != b.cellY
                ? Integer.compare(a.cellY, b.cellY) : Integer.compare(a.cellX, b.cellX));
        List<ItemInfo> warteschlange = new ArrayList<>();
        for (ItemInfo it : sorted) {
            int spanX = Math.max(1, Math.min(it.spanX, sp));
            int spanY = Math.max(1, Math.min(it.spanY, re));
            int[] platz = grid.findFree(spanX, spanY);
            if (platz == null) {
                // Items that do not fit at full span wait for the 1×1 pass.
                warteschlange.add(it);
                continue;
            }
            grid.mark(platz[0], platz[1], spanX, spanY, true);
            ziele.put(it.id, new int[]{platz[0], platz[1], spanX, spanY});
        }
        // Überläufer als 1×1 in die verbleibenden freien Zellen setzen,
        // solange Zellen bleiben. Items vom Typ TYPE_WIDGET und TYPE_STACK werden dabei nicht
        // verteilt.
        for (ItemInfo it : warteschlange) {
            int[] platz = grid.findFree(1, 1);
            // Once no cell is left, the remaining overflow items get no entry in the result at
            // all.
            if (platz == null) break;
            // Skipped items use no cell and also end up without a target.
            if (it.type == ItemInfo.TYPE_WIDGET || it.type == ItemInfo.TYPE_STACK) continue;
            grid.mark(platz[0], platz[1], 1, 1, true);
            ziele.put(it.id, new int[]{platz[0], platz[1], 1, 1});
        }
        return ziele;
    }

    /** Gespeicherte Aufstellung lesen: {@code {itemId: [screen,x,y,spanX,spanY]}}. */
    public static Map<Long, int[]> lesen(String json) {
        Map<Long, int[]> out = new HashMap<>();
        // null or empty input gives an empty map, not an error.
        if (json == null || json.isEmpty()) return out;
        try {
            JSONObject o = new JSONObject(json);
            Iterator<String> it = o.keys();
            while (it.hasNext()) {
                String k = it.next();
                JSONArray a = o.optJSONArray(k);
                // Values that are not arrays, or have fewer than 5 elements, are skipped. Extra
                // elements are ignored.
                if (a == null || a.length() < 5) continue;
                // A non-numeric key or element throws. Reading stops there, and entries already
                // read stay in out.
                out.put(Long.parseLong(k), new int[]{
                        a.getInt(0), a.getInt(1), a.getInt(2), a.getInt(3), a.getInt(4)});
            }
        } catch (Exception ignored) {
            // kaputte Aufstellung ⇒ die bis dahin gelesenen Einträge bleiben
        }
        return out;
    }

    /** Aufstellung als JSON schreiben. */
    public static String schreiben(Map<Long, int[]> pos) {
        JSONObject o = new JSONObject();
        try {
            for (Map.Entry<Long, int[]> e : pos.entrySet()) {
                JSONArray a = new JSONArray();
                // Every array element is written in order, so the 5-element arrays from festhalten
                // round-trip through lesen.
                for (int v : e.getValue()) a.put(v);
                o.put(String.valueOf(e.getKey()), a);
            }
        } catch (Exception ignored) {
        }
        return o.toString();
    }

    /** Die Ziele eines Screens in die Merk-Aufstellung übernehmen. */
    public static void festhalten(Map<Long, int[]> pos, int screen,
            Map<Long, int[]> ziele) {
        for (Map.Entry<Long, int[]> e : ziele.entrySet()) {
            int[] c = e.getValue();
            // Prefixes the screen, turning [x,y,spanX,spanY] into the stored form. An existing
            // entry for the same id is replaced.
            pos.put(e.getKey(), new int[]{screen, c[0], c[1], c[2], c[3]});
        }
    }

    /**
     * Screen-Umnummerierung auf die Querformat-Aufstellung übertragen.
     * {@code map} = alter Index → neuer Index (negativ = gelöscht ⇒ der
     * Eintrag wird verworfen). Zurückgemeldet wird, ob sich etwas geändert hat.
     */
    public static boolean umnummerieren(Map<Long, int[]> pos, int[] map) {
        boolean geaendert = false;
        Iterator<Map.Entry<Long, int[]>> it = pos.entrySet().iterator();
        while (it.hasNext()) {
            int[] c = it.next().getValue();
            // Screens outside the map keep their index.
            int s = (c[0] >= 0 && c[0] < map.length) ? map[c[0]] : c[0];
            if (s < 0) { it.remove(); geaendert = true; continue; }
            // The stored array is changed in place.
            if (s != c[0]) { c[0] = s; geaendert = true; }
        }
        return geaendert;
    }

    /** Einträge ohne gültige Item-id entfernen. */
    public static boolean aufraeumen(Map<Long, int[]> pos,
            Set<Long> gueltigeIds) {
        // true if at least one entry was removed.
        return pos.keySet().retainAll(gueltigeIds);
    }
}
