package de.zalnevex.launcher.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Benachrichtigungs-Badges am App-Symbol: Zählen je App und Benutzer,
 * Anzeigetext und Stil.
 *
 * Reine Logik ohne Android-API.
 */
public final class Badges {

    private Badges() {}

    /** Stil: nur ein Punkt. */
    public static final String PUNKT = "punkt";
    /** Stil: die Anzahl. */
    public static final String ZAHL = "zahl";
    /** Stil: kein Badge. */
    public static final String AUS = "aus";

    /** Eine Benachrichtigung: Paket, Benutzer, ob laufend, ob Zusammenfassung,
     *  und ihre Nummer. */
    public static final class Eintrag {
        public final String paket;
        public final long user;
        public final boolean laufend;
        public final boolean zusammenfassung;
        public final int nummer;

        public Eintrag(String paket, long user, boolean laufend,
                       boolean zusammenfassung, int nummer) {
            this.paket = paket;
            this.user = user;
            this.laufend = laufend;
            this.zusammenfassung = zusammenfassung;
            this.nummer = nummer;
        }
    }

    /** Schlüssel aus Paket und Benutzer. */
    public static String schluessel(String paket, long user) {
        // Same "#" join as ItemInfo.appKey.
        return paket + "#" + user;
    }

    /**
     * Zählt die Benachrichtigungen je Schlüssel. Laufende, Zusammenfassungen
     * und solche ohne Paket zählen nicht, jede andere mindestens einmal.
     */
    public static Map<String, Integer> zaehlen(List<Eintrag> eintraege) {
        Map<String, Integer> anzahlJeSchluessel = new HashMap<>();
        for (Eintrag e : eintraege) {
            // Skipped entries add no key, so an app with only ongoing notifications has no entry
            // instead of 0.
            if (e.paket == null) continue;
            if (e.laufend) continue;
            if (e.zusammenfassung) continue;
            String key = schluessel(e.paket, e.user);
            Integer bisher = anzahlJeSchluessel.get(key);
            int bisherige = bisher == null ? 0 : bisher;
            // A number of 0 or less still counts once: numbers 3 and 0 give 4.
            anzahlJeSchluessel.put(key, bisherige + Math.max(1, e.nummer));
        }
        return anzahlJeSchluessel;
    }

    /** Text für eine Anzahl; über 99 wird "99+" gezeigt, negativ als 0. */
    public static String text(int n) {
        // 100 shows "99+", -5 shows "0".
        if (n > 99) return "99+";
        return String.valueOf(Math.max(0, n));
    }

    /** Unbekannte Stile gelten als {@link #PUNKT}. */
    public static String stil(String stil) {
        // null also falls back to PUNKT.
        if (AUS.equals(stil) || ZAHL.equals(stil)) return stil;
        return PUNKT;
    }

    /**
     * Ob der Hinweis gezeigt wird: nur wenn {@code dienstEingetragen} gilt und weder
     * {@code weggeklickt} noch {@code zugriffErteilt}; dann bei eingeschaltetem Stil
     * oder wenn {@code menueAn} gilt.
     */
    public static boolean hinweisZeigen(boolean dienstEingetragen, String stil,
                                        boolean menueAn, boolean weggeklickt, boolean zugriffErteilt) {
        if (!dienstEingetragen) return false;
        if (weggeklickt || zugriffErteilt) return false;
        // The style is normalized first, so an unknown or null style counts as on; menueAn shows
        // the hint even with AUS.
        return !AUS.equals(stil(stil)) || menueAn;
    }
}
