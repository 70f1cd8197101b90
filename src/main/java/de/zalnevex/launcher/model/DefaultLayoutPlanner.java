package de.zalnevex.launcher.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

// Package: de.zalnevex.launcher.model
// Zweck: Ersteinrichtungs-Belegungsplan. Die ersten Favoriten kommen ins Dock,
//        alle übrigen Einträge füllen den Desktop von der untersten Reihe an.
// Reine Listenlogik ohne Android-API.

public final class DefaultLayoutPlanner {
    private DefaultLayoutPlanner() {}

    // Liefert Einträge {Schlüssel, container, cellX, cellY}. Doppelte und null
    // werden übergangen.
    public static List<Object[]> plan(List<String> favorites, List<String> rest,
                               int maxFavs, int cols, int rows) {
        List<Object[]> insert = new ArrayList<>();
        // Shared by both lists, so a favorite that also appears in rest is placed only once.
        Set<String> seen = new LinkedHashSet<>();
        List<String> fuerDesktop = new ArrayList<>();
        // Favoriten ins Dock, solange Platz ist.
        int f = 0;
        for (String p : favorites) {
            if (p == null || seen.contains(p)) continue;
            seen.add(p);
            if (f < maxFavs) {
                // Dock slots fill from the left at cellY 0.
                insert.add(new Object[]{p, ItemInfo.CONTAINER_DOCK, f, 0});
                f++;
            } else {
                // Favoriten, die nicht mehr ins Dock passen, kommen auf den Desktop.
                fuerDesktop.add(p);
            }
        }
        for (String p : rest) {
            if (p == null || seen.contains(p)) continue;
            seen.add(p);
            fuerDesktop.add(p);
        }
        // Desktop von der untersten Reihe nach oben, jede Reihe von links.
        int i = 0;
        // Bottom row first; entries beyond cols × rows are dropped. With 4 columns and 5 rows the
        // fifth remaining entry lands at (0,3).
        for (int y = rows - 1; i < fuerDesktop.size() && y >= 0; y--) {
            for (int x = 0; x < cols && i < fuerDesktop.size(); x++, i++) {
                insert.add(new Object[]{fuerDesktop.get(i), ItemInfo.CONTAINER_DESKTOP, x, y});
            }
        }
        return insert;
    }
}
