package de.zalnevex.launcher.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Neuverteilung der Items als reine Anordnungslogik auf den
 * {@link ItemInfo}s (ohne Android-Abhängigkeit).
 *
 * Regeln:
 *  - Plätze werden in {@link GridOccupancy} berechnet.
 *  - Container {@code -100} (Desktop): passende Items zuerst belegen, Konflikte
 *    danach auf dem eigenen oder einem Folge-Screen unterbringen.
 *  - Container {@code -101} (Dock): feste 1×1-Spans in
 *    {@code GridOccupancy(spalten, 1)}.
 *  - Kein freier Platz ⇒ neuer Screen am Ende.
 */
public final class Reflow {
    private Reflow() {}

    /** Begrenzt die Spans aller Desktop-Items auf das Raster und löst
     *  Überlappungen auf. */
    public static void apply(List<ItemInfo> items, int cols, int rows) {
        int screenCount = 0;
        for (ItemInfo it : items) {
            // One grid per desktop screen up to the highest used one, and at least one grid even
            // with no desktop items.
            if (it.container == ItemInfo.CONTAINER_DESKTOP)
                screenCount = Math.max(screenCount, it.screen + 1);
        }
        List<GridOccupancy> grids = new ArrayList<>();
        for (int s = 0; s < Math.max(1, screenCount); s++) {
            grids.add(new GridOccupancy(cols, rows));
        }

        List<ItemInfo> conflicts = new ArrayList<>();
        for (ItemInfo it : items) {
            if (it.container != ItemInfo.CONTAINER_DESKTOP) continue;
            // Spans auf das Raster begrenzen
            it.spanX = Math.min(it.spanX, cols);
            it.spanY = Math.min(it.spanY, rows);
            GridOccupancy g = grids.get(it.screen);
            // List order decides overlaps: earlier items keep their cell, later overlapping ones
            // become conflicts.
            if (g.isFree(it.cellX, it.cellY, it.spanX, it.spanY)) {
                g.mark(it.cellX, it.cellY, it.spanX, it.spanY, true);
            } else {
                conflicts.add(it);
            }
        }

        // Konflikte: nächster freier Platz auf dem eigenen Screen, sonst der
        // erste freie Platz auf einem Folge-Screen.
        for (ItemInfo it : conflicts) {
            boolean placed = false;
            // The search starts at the item's own screen and never moves it to an earlier one.
            for (int s = it.screen; s < grids.size() && !placed; s++) {
                GridOccupancy g = grids.get(s);
                int[] slot = (s == it.screen)
                        ? g.findNearest(Math.min(it.cellX, cols - it.spanX),
                                        Math.min(it.cellY, rows - it.spanY),
                                        it.spanX, it.spanY)
                        : g.findFree(it.spanX, it.spanY);
                if (slot != null) {
                    it.screen = s;
                    it.cellX = slot[0];
                    it.cellY = slot[1];
                    g.mark(slot[0], slot[1], it.spanX, it.spanY, true);
                    placed = true;
                }
            }
            // The appended screen stays in grids, so later conflicts can use its remaining cells.
            if (!placed) {
                GridOccupancy g = new GridOccupancy(cols, rows);
                grids.add(g);
                it.screen = grids.size() - 1;
                it.cellX = 0;
                it.cellY = 0;
                // Spans were capped above, so the item fits at 0,0 on the empty grid.
                g.mark(0, 0, it.spanX, it.spanY, true);
            }
        }
    }

    /** Dock: feste 1×1-Items auf eine Reihe verteilen.
     *  @return nicht platzierbare Dock-Items. */
    public static List<ItemInfo> applyDock(List<ItemInfo> items,
                                           int cols) {
        GridOccupancy dock = new GridOccupancy(cols, 1);
        List<ItemInfo> conflicts = new ArrayList<>();
        for (ItemInfo it : items) {
            if (it.container != ItemInfo.CONTAINER_DOCK) continue;
            // Dock items are forced to 1×1 in row 0, whatever they stored.
            it.spanX = 1;
            it.spanY = 1;
            it.cellY = 0;
            // Out-of-range or already taken columns become conflicts, and the first item in list
            // order keeps the column.
            if (it.cellX >= 0 && it.cellX < cols && dock.isFree(it.cellX, 0, 1, 1)) {
                dock.mark(it.cellX, 0, 1, 1, true);
            } else {
                conflicts.add(it);
            }
        }
        List<ItemInfo> unplaceable = new ArrayList<>();
        for (ItemInfo it : conflicts) {
            // Conflicts take the leftmost free column in list order. Unplaceable items keep their
            // cellX.
            int[] slot = dock.findFree(1, 1);
            if (slot != null) {
                it.cellX = slot[0];
                dock.mark(slot[0], 0, 1, 1, true);
            } else {
                unplaceable.add(it);
            }
        }
        return unplaceable;
    }
}
