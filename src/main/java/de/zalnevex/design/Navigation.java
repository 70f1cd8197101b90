/*
 * Models the app's areas as a tree rooted at START: the five customisation areas hang under
 * ANPASSEN, ORT hangs under WIDGETS, and every other name hangs under START. ebene measures depth
 * by walking eltern, and zurueck picks the back target from the current area and the area the user
 * came from.
 */
package de.zalnevex.design;

/** Reines Navigationsmodell: welcher Bereich zu welchem übergeordnet ist. */
final class Navigation {

    static final String START = "start";
    static final String DESIGN = "design";
    static final String ANPASSEN = "anpassen";
    static final String SPIELE = "spiele";
    static final String MEHR = "mehr";
    static final String ANWENDEN = "anwenden";
    static final String TASTATUR = "tastatur";
    static final String HINTERGRUENDE = "hintergruende";
    static final String STARTBILDSCHIRM = "startbildschirm";
    static final String WIDGETS = "widgets";
    static final String ORT = "ort";
    static final String[] HAUPTBEREICHE = {DESIGN, ANPASSEN, SPIELE, MEHR};

    private Navigation() {}

    /**
     * Any name not listed, including unknown ones, maps to START; a null name throws, as a switch
     * on a String does.
     */
    static String eltern(String bereich) {
        switch (bereich) {
            case ANWENDEN:
            case HINTERGRUENDE:
            case STARTBILDSCHIRM:
            case WIDGETS:
            case TASTATUR:
                return ANPASSEN;
            case ORT:
                return WIDGETS;
            case START:
                return null;
            default:
                return START;
        }
    }

    /**
     * Counts the steps up to START, e.g. ORT → WIDGETS → ANPASSEN → START gives 3, DESIGN gives 1
     * and START gives 0.
     */
    static int ebene(String bereich) {
        int tiefe = 0;
        for (String bereichsName = bereich; bereichsName != null && !START.equals(bereichsName);
                bereichsName = eltern(bereichsName)) tiefe++;
        return tiefe;
    }

    static boolean hauptmenueKnopf(String bereich) {
        // True from depth 2 on, that is for the areas under ANPASSEN and for ORT.
        return ebene(bereich) >= 2;
    }

    /**
     * Between sibling areas under ANPASSEN, back returns to the source; e.g. from TASTATUR reached
     * via WIDGETS it goes to WIDGETS rather than ANPASSEN.
     */
    static String zurueck(String bereich, String quelle) {
        if (quelle != null && !quelle.equals(bereich) && ANPASSEN.equals(eltern(bereich))
                && ANPASSEN.equals(eltern(quelle))) {
            return quelle;
        }
        return eltern(bereich);
    }
}
