package de.zalnevex.launcher.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Verlauf der Suche: zuletzt gestartete Apps (Liste) und wie oft jede
 * gestartet wurde (Zähler).
 *
 * Reiner Speicherkram ohne Android-API, daher testbar.
 */
public final class SuchVerlauf {

    private SuchVerlauf() {}

    /** Liest die Liste aus JSON; leere Einträge werden übergangen. Bei
     *  unlesbarem JSON bleibt das bisher Gelesene. */
    public static List<String> lesen(String json) {
        List<String> out = new ArrayList<>();
        // Null or empty input yields an empty, modifiable list.
        if (json == null || json.isEmpty()) return out;
        try {
            JSONArray a = new JSONArray(json);
            for (int i = 0; i < a.length(); i++) {
                String s = a.optString(i, "");
                if (!s.isEmpty() && !out.contains(s)) out.add(s);
            }
        } catch (Exception e) {
        }
        return out;
    }

    public static String schreiben(List<String> liste) {
        JSONArray a = new JSONArray();
        for (String s : liste) if (s != null && !s.isEmpty()) a.put(s);
        return a.toString();
    }

    /** Liest die Zähler aus JSON; nur positive Zahlen zählen. */
    public static Map<String, Integer> zaehlerLesen(String json) {
        Map<String, Integer> out = new HashMap<>();
        if (json == null || json.isEmpty()) return out;
        try {
            JSONObject o = new JSONObject(json);
            Iterator<String> keys = o.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                int n = o.optInt(k, 0);
                if (n > 0) out.put(k, n);
            }
        } catch (Exception e) {
        }
        return out;
    }

    public static String zaehlerSchreiben(Map<String, Integer> zaehler) {
        JSONObject o = new JSONObject();
        try {
            for (Map.Entry<String, Integer> e : zaehler.entrySet()) {
                Integer n = e.getValue();
                if (e.getKey() != null && n != null && n > 0) o.put(e.getKey(), n);
            }
        } catch (Exception e) {
        }
        return o.toString();
    }
}
