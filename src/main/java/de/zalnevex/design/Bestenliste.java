package de.zalnevex.design;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Bestenliste der 5 besten Werte je Spiel. Wiederverwendbar für alle Spiele:
 * Schlüssel = Spielname, Wert = komma-getrennte Liste, beste zuerst. Ohne Internet.
 */
final class Bestenliste {

    /**
     * The same key holds the list for both orderings, so a game must always enter its values with
     * one ordering. rekord() simply returns the first entry.
     */
    private static final String PREFS = "spiele";
    private Bestenliste() {}

    /** Bestenliste, beste zuerst. */
    static List<Integer> lesen(Context c, String spiel) {
        String s = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(spiel + "_top", "");
        List<Integer> liste = new ArrayList<>();
        for (String t : s.split(",")) {
            // An unset key reads as no entries. Empty or non-numeric pieces are skipped rather
            // than failing the whole read.
            try { if (!t.isEmpty()) liste.add(Integer.parseInt(t)); } catch (NumberFormatException ignored) {}
        }
        return liste;
    }

    /** Bester Wert (erster Eintrag), 0 ohne Eintrag. */
    static int rekord(Context c, String spiel) {
        List<Integer> l = lesen(c, spiel);
        return l.isEmpty() ? 0 : l.get(0);
    }

    /** Einheitliche Signatur (der aufsteigend-Schalter wird ignoriert). */
    static int rekord(Context c, String spiel, boolean aufsteigend) {
        return rekord(c, spiel);
    }

    /** Wie eintragen(c, spiel, wert); bei aufsteigend gelten kleinere Werte als besser. */
    static int eintragen(Context c, String spiel, int wert, boolean aufsteigend) {
        if (!aufsteigend) return eintragen(c, spiel, wert);
        // Values of zero or below are never stored and leave the list untouched.
        if (wert <= 0) return 0;
        List<Integer> liste = lesen(c, spiel);
        liste.add(wert);
        Collections.sort(liste);
        while (liste.size() > 5) liste.remove(liste.size() - 1);
        StringBuilder sb = new StringBuilder();
        for (int v : liste) { if (sb.length() > 0) sb.append(','); sb.append(v); }
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(spiel + "_top", sb.toString()).apply();
        // indexOf finds the first equal value. Adding 80 to 90,80,70 gives 90,80,80,70 and returns
        // place 2.
        int platz = liste.indexOf(wert);
        return platz < 0 ? 0 : platz + 1;
    }

    /** Trägt wert ein; liefert den Platz (1–5, 0 = nicht in den Top 5). */
    static int eintragen(Context c, String spiel, int wert) {
        if (wert <= 0) return 0;
        List<Integer> liste = lesen(c, spiel);
        liste.add(wert);
        liste.sort(Collections.reverseOrder());
        while (liste.size() > 5) liste.remove(liste.size() - 1);
        StringBuilder sb = new StringBuilder();
        for (int v : liste) { if (sb.length() > 0) sb.append(','); sb.append(v); }
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(spiel + "_top", sb.toString()).apply();
        int platz = liste.indexOf(wert);
        return platz < 0 ? 0 : platz + 1;
    }
}
