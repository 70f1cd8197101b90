package de.zalnevex.launcher.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Der Buchstabensprung der App-Übersicht: mit welchem Buchstaben eine App
 * anfängt und in welcher Reihe ein Buchstabe zuerst vorkommt.
 *
 * Alles, was nach {@code Search.normalize} nicht mit A–Z anfängt, landet
 * unter "#".
 */
public final class Buchstaben {

    private Buchstaben() {}

    /** Sammelbuchstabe für alles außer A–Z. */
    public static final String ANDERE = "#";

    /** Der Anfangsbuchstabe eines Namens nach {@code Search.normalize}, groß;
     *  sonst {@link #ANDERE}. */
    public static String von(String name) {
        String n = Search.normalize(name);
        // An empty normalized name goes under "#".
        if (n.isEmpty()) return "#";
        char c = Character.toUpperCase(n.charAt(0));
        // Only A–Z get their own letter; any other first character goes under "#".
        if (c >= 'A' && c <= 'Z') return String.valueOf(c);
        return ANDERE;
    }

    /**
     * Die Reihe, in der jeder Buchstabe zuerst vorkommt, wenn die Namen ab
     * Position {@code startRow} mit {@code spalten} Namen je Reihe stehen.
     */
    public static Map<String, Integer> reihen(List<String> namen, int spalten, int startRow) {
        Map<String, Integer> reihen = new LinkedHashMap<>();
        // A column count of 0 or less is treated as 1, so there is no division by zero.
        int cols = Math.max(1, spalten);
        for (int i = 0; i < namen.size(); i++) {
            String l = von(namen.get(i));
            // Nur das erste Vorkommen zählt.
            if (!reihen.containsKey(l)) {
                // Integer division: startRow 2, 4 per row, i 5 gives 7 / 4 = row 1.
                reihen.put(l, (startRow + i) / cols);
            }
        }
        return reihen;
    }

    /**
     * Die Buchstabenleiste: "#" zuerst, dann A–Z, nur vorhandene Buchstaben.
     */
    public static List<String> leiste(Map<String, Integer> reihen) {
        List<String> l = new ArrayList<>();
        // The bar order is fixed here, not taken from the map's insertion order.
        if (reihen.containsKey(ANDERE)) l.add(ANDERE);
        for (char c = 'A'; c <= 'Z'; c++) {
            String s = String.valueOf(c);
            if (reihen.containsKey(s)) l.add(s);
        }
        return l;
    }
}
