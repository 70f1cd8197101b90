package de.zalnevex.launcher.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Die Ausblend-Liste: ausgeblendete Apps und die Plätze, an denen ihre
 * Symbole standen. Reine Speicherlogik ohne Android-API.
 */
public final class Ausblenden {

    private Ausblenden() {}

    /** Der Platz eines Symbols: Container, Bildschirm und Zelle. */
    public static final class Platz {
        public long container;
        public int screen;
        public int x;
        public int y;

        public Platz() {}

        public Platz(long container, int screen, int x, int y) {
            this.container = container;
            this.screen = screen;
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Liest die gemerkten Plätze aus JSON ("c"/"s"/"x"/"y"). Fehlt "c", gilt
     * der Desktop. Bei unlesbarem JSON bleibt das bisher Gelesene.
     */
    public static Map<String, Platz> lesen(String json) {
        Map<String, Platz> plaetze = new HashMap<>();
        if (json == null || json.isEmpty()) return plaetze;
        try {
            // On a parse error, the entries read so far are kept.
            JSONObject zuletzt = new JSONObject(json);
            Iterator<String> keys = zuletzt.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject pos = zuletzt.optJSONObject(key);
                // Values that are not JSON objects are skipped.
                if (pos == null) continue;
                // A missing c reads as ItemInfo.CONTAINER_DESKTOP; a missing s, x or y reads as 0.
                plaetze.put(key, new Platz(pos.optLong("c", ItemInfo.CONTAINER_DESKTOP),
                        pos.optInt("s"), pos.optInt("x"), pos.optInt("y")));
            }
        } catch (Exception e) {
        }
        return plaetze;
    }

    /** Wandelt die Plätze wieder in JSON um. */
    public static String schreiben(Map<String, Platz> plaetze) {
        JSONObject zuletzt = new JSONObject();
        try {
            for (Map.Entry<String, Platz> e : plaetze.entrySet()) {
                JSONObject pos = new JSONObject();
                pos.put("c", e.getValue().container);
                pos.put("s", e.getValue().screen);
                pos.put("x", e.getValue().x);
                pos.put("y", e.getValue().y);
                zuletzt.put(e.getKey(), pos);
            }
        } catch (Exception e) {
        }
        return zuletzt.toString();
    }

    /**
     * Wie {@link #lesen}, aber mit allen Plätzen je Schlüssel: der erste steht
     * in "c"/"s"/"x"/"y", weitere in der Liste "w".
     */
    public static Map<String, List<Platz>> lesenAlle(String json) {
        Map<String, List<Platz>> plaetze = new HashMap<>();
        if (json == null || json.isEmpty()) return plaetze;
        try {
            JSONObject zuletzt = new JSONObject(json);
            Iterator<String> keys = zuletzt.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject pos = zuletzt.optJSONObject(key);
                if (pos == null) continue;
                // The first place comes from the object's own fields and is always added, even if
                // they are absent, so a read list is never empty.
                List<Platz> liste = new ArrayList<>();
                // Der erste Platz steht vorn in der Liste.
                liste.add(new Platz(pos.optLong("c", ItemInfo.CONTAINER_DESKTOP),
                        pos.optInt("s"), pos.optInt("x"), pos.optInt("y")));
                JSONArray zusatz = pos.optJSONArray("w");
                if (zusatz != null) {
                    for (int i = 0; i < zusatz.length(); i++) {
                        JSONObject z = zusatz.optJSONObject(i);
                        // Non-object entries in "w" are skipped.
                        if (z == null) continue;
                        liste.add(new Platz(z.optLong("c", ItemInfo.CONTAINER_DESKTOP),
                                z.optInt("s"), z.optInt("x"), z.optInt("y")));
                    }
                }
                plaetze.put(key, liste);
            }
        } catch (Exception e) {
        }
        return plaetze;
    }

    /** Das Gegenstück zu {@link #lesenAlle}; leere Listen werden übergangen. */
    public static String schreibenAlle(Map<String, List<Platz>> plaetze) {
        JSONObject zuletzt = new JSONObject();
        try {
            for (Map.Entry<String, List<Platz>> e : plaetze.entrySet()) {
                // An empty list has no first place for the top level, so the key is left out.
                if (e.getValue().isEmpty()) continue;
                // The first place goes to the top level, so lesen can read this data too and gets
                // just the first place, ignoring "w".
                JSONObject pos = punkt(e.getValue().get(0));
                // "w" is only written when there is more than one place.
                if (e.getValue().size() > 1) {
                    JSONArray zusatz = new JSONArray();
                    for (int i = 1; i < e.getValue().size(); i++) {
                        zusatz.put(punkt(e.getValue().get(i)));
                    }
                    pos.put("w", zusatz);
                }
                zuletzt.put(e.getKey(), pos);
            }
        } catch (Exception e) {
        }
        return zuletzt.toString();
    }

    /**
     * Same field layout for top-level and "w" entries, matching what both readers expect.
     */
    private static JSONObject punkt(Platz p) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("c", p.container);
        o.put("s", p.screen);
        o.put("x", p.x);
        o.put("y", p.y);
        return o;
    }

    /** Der Platz eines Symbols. */
    public static Platz platzVon(ItemInfo it) {
        // Records only container, screen and cell; the span is not kept.
        return new Platz(it.container, it.screen, it.cellX, it.cellY);
    }

    /** Alle Schlüssel ohne die ausgeblendeten. */
    public static Set<String> eingeblendet(Set<String> alle, Set<String> ausgeblendete) {
        // Works on a copy; neither input set is changed.
        Set<String> zurueck = new HashSet<>(alle);
        zurueck.removeAll(ausgeblendete);
        return zurueck;
    }

    /** Soll das Symbol zurückgelegt werden? Schon sichtbar nie, sonst wenn eine der
     *  beiden anderen Bedingungen gilt. */
    public static boolean zurueckLegen(boolean platzGemerkt, boolean nurStart,
                                       boolean schonSichtbar) {
        // schonSichtbar overrides both other conditions.
        if (schonSichtbar) return false;
        return platzGemerkt || nurStart;
    }
}
