/*
 * Reads bullet lines of the form "• 1.2.3: text" as belonging to series "1.2" and finds where the
 * leading run of lines with the same series as the first line ends.
 */
package de.zalnevex.design;

final class NeuText {
    private NeuText() {}

    /**
     * Gives null unless the line starts with the bullet, has a colon at index 3 or later and
     * dotted digits before it; e.g. "• 2.4.1: x" gives "2.4".
     */
    static String reihe(String zeile) {
        if (!zeile.startsWith("• ")) return null;
        int doppelpunkt = zeile.indexOf(':');
        if (doppelpunkt < 3) return null;
        String nummer = zeile.substring(2, doppelpunkt).trim();
        if (!nummer.matches("\\d+\\.\\d+(\\.\\d+)*")) return null;
        String[] teile = nummer.split("\\.");
        return teile[0] + "." + teile[1];
    }

    /**
     * Returns the index of the newline that ends the run, or −1 if there is no newline or the run
     * reaches the end of the text.
     */
    static int endeAktuelleReihe(String text) {
        int ende = text.indexOf('\n');
        if (ende < 0) return -1;
        String reihe = reihe(text.substring(0, ende));
        if (reihe == null) return ende;
        while (true) {
            int anfang = ende + 1;
            int naechste = text.indexOf('\n', anfang);
            String zeile = text.substring(anfang, naechste < 0 ? text.length() : naechste);
            if (!reihe.equals(reihe(zeile))) return ende;
            if (naechste < 0) return -1;
            ende = naechste;
        }
    }
}
