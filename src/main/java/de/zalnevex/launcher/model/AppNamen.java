package de.zalnevex.launcher.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Eigene Anzeigenamen für Apps, getrennt von ihrem echten Namen.
 *
 * Reiner Speicherkram ohne Android-API, daher testbar.
 */
public final class AppNamen {

    /** Höchstlänge eines eigenen Namens. */
    public static final int MAX = 40;

    /**
     * Only static helpers; the class is never instantiated.
     */
    private AppNamen() {}

    /** Liest die Namen aus JSON (Schlüssel → Name). Leere Namen werden
     *  übergangen; bei unlesbarem JSON bleibt das bisher Gelesene. */
    public static Map<String, String> lesen(String json) {
        Map<String, String> namen = new HashMap<>();
        // Null or empty input yields an empty, modifiable map.
        if (json == null || json.isEmpty()) return namen;
        // On a parse error the entries read so far stay in the map and nothing is thrown.
        try {
            JSONObject objekt = new JSONObject(json);
            Iterator<String> keys = objekt.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Stored values pass the same cleaning as input, so a value that cleans to empty
                // is dropped.
                String name = bereinigen(objekt.optString(key, ""));
                if (!name.isEmpty()) namen.put(key, name);
            }
        } catch (Exception e) {
        }
        return namen;
    }

    /** Wandelt die Namen wieder in JSON um. */
    public static String schreiben(Map<String, String> namen) {
        JSONObject objekt = new JSONObject();
        try {
            for (Map.Entry<String, String> e : namen.entrySet()) {
                // Cleaned again on writing, so over-long or multi-line values in the map are
                // stored capped.
                String name = bereinigen(e.getValue());
                if (!name.isEmpty()) objekt.put(e.getKey(), name);
            }
        } catch (Exception e) {
        }
        return objekt.toString();
    }

    /** Säubert die Eingabe: keine Zeilenumbrüche, Ränder getrimmt, Länge
     *  gedeckelt. Besteht der Name nur aus Leerzeichen, ist es keiner. */
    public static String bereinigen(String name) {
        if (name == null) return "";
        String glatt = name.replace('\n', ' ').replace('\r', ' ').trim();
        // Trimming again after the cut drops a space that ended up last: a 45-character name whose
        // 40th character is a space becomes 39 characters.
        return glatt.length() > MAX ? glatt.substring(0, MAX).trim() : glatt;
    }

    /** Setzt den Namen einer App; ein leerer oder dem echten gleicher Name
     *  löscht ihn. Liefert true, wenn sich etwas geändert hat. */
    public static boolean setzen(Map<String, String> namen, String key, String neu, String echter) {
        String glatt = bereinigen(neu);
        String bisher = namen.get(key);
        // A name equal to the real one is never stored; true only if an entry was actually
        // removed.
        if (glatt.isEmpty() || glatt.equals(echter)) {
            return namen.remove(key) != null;
        }
        // Setting the same cleaned name again reports no change.
        if (glatt.equals(bisher)) return false;
        namen.put(key, glatt);
        return true;
    }

    /** Der eigene Name, wenn es einen gibt, sonst der übergebene. */
    public static String anzeige(Map<String, String> namen, String key, String android) {
        String eigen = namen.get(key);
        return eigen != null ? eigen : android;
    }
}
