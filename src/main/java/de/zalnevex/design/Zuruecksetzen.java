/*
 * Provides key lists and default values for resetting settings groups: each array names a group's
 * keys, and each factory method returns an insertion-ordered map from key to default, where
 * several keys map to null. WIDGETS holds the ORT keys plus the two data keys.
 */
package de.zalnevex.design;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Standardwerte zum Zurücksetzen einzelner Einstellungsbereiche.
 */
final class Zuruecksetzen {

    /**
     * Private so no instance exists; all members are static.
     */
    private Zuruecksetzen() {}

    /** Schlüssel der Ortseinstellungen. */
    static final String[] ORT = {"ortModus", "standortAn", "mLat", "mLon", "mName"};

    /** Schlüssel der Widget-Einstellungen. */
    static final String[] WIDGETS = {"ortModus", "standortAn", "mLat", "mLon", "mName",
            "datenLimitGb", "zyklusTag"};

    /** Schlüssel der Video-Einstellungen. */
    static final String[] VIDEO = {"videoNormal", "videoLaden", "videoSparen",
            "lebendNeigen", "lebendBeruehren", "lebendMusik", "lebendMitwandern",
            "lebendWanderStaerke"};

    /**
     * Same four keys as the tastatur map, in a different order; "sprache" equals
     * Wortschatz.K_SPRACHE and its default "de" matches the fallback in Wortschatz.modus.
     */
    static final String[] TASTATUR = {"hoehe_prozent", "autokorrektur", "sprache", "tippton"};

    /** Standardwerte der Tastatur. */
    static Map<String, Object> tastatur() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("hoehe_prozent", 100);
        m.put("autokorrektur", true);
        m.put("tippton", true);
        m.put("sprache", "de");
        return m;
    }

    static Map<String, Object> video() {
        // All eight VIDEO keys, each mapped to null.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("videoNormal", null);
        m.put("videoLaden", null);
        m.put("videoSparen", null);
        m.put("lebendNeigen", null);
        m.put("lebendBeruehren", null);
        m.put("lebendMusik", null);
        m.put("lebendMitwandern", null);
        m.put("lebendWanderStaerke", null);
        return m;
    }

    /** Standardwerte der Widgets; Datenlimit und Zyklustag nur mit {@code mitDaten}. */
    static Map<String, Object> widgets(boolean gps, boolean mitDaten) {
        // With gps true, ortModus is "auto" and standortAn true, otherwise "standard" and false.
        // Without mitDaten the map has the five ORT keys; with it, the seven WIDGETS keys.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ortModus", gps ? "auto" : "standard");
        m.put("standortAn", gps);
        m.put("mLat", null);
        m.put("mLon", null);
        m.put("mName", null);
        if (mitDaten) {
            m.put("datenLimitGb", null);
            m.put("zyklusTag", null);
        }
        return m;
    }
}
