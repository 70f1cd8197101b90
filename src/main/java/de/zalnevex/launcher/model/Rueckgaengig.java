package de.zalnevex.launcher.model;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Steuerlogik für das Rückgängig: genau EIN offenes Angebot, das nach seiner
 * Dauer verfällt, plus Momentaufnahmen von Schlüssel-Werten zum
 * Zurücklegen. {@link #DAUER_MS} ist die Mindestdauer von 8 Sekunden.
 */
public final class Rueckgaengig {

    /** Sichtbarkeitsdauer eines Rückgängig-Angebots. */
    public static final long DAUER_MS = 8000L;

    /**
     * A single slot for the whole process: each new offer replaces the previous one.
     */
    private static Angebot offen;

    private Rueckgaengig() {
    }

    /** Ein offenes Rückgängig-Angebot. */
    public static final class Angebot {
        public final String text;
        public final String art;

        /** null = nur Hinweis, ohne Rückgängig-Aktion. */
        public final Runnable aktion;
        public final long seit;

        /** Die für dieses Angebot gültige Dauer. */
        public final long dauer;
        boolean erledigt;

        Angebot(String text, String art, Runnable aktion, long seit,
                long dauer) {
            this.text = text;
            this.art = art;
            this.aktion = aktion;
            this.seit = seit;
            this.dauer = dauer;
        }

        public boolean nurHinweis() {
            return aktion == null;
        }

        public long rest(long jetzt) {
            // Clamped at 0. seit 1000, dauer 8000, jetzt 5000 leave 4000.
            return Math.max(0L, dauer - (jetzt - seit));
        }
    }

    /** Stellt ein offenes Angebot bereit. Spätere Angebote ersetzen das
     *  vorige: {@link #ausfuehren} gilt daher nur für das zuletzt angebotene. */
    public static synchronized Angebot anbieten(String text, String art,
            Runnable aktion, long jetzt) {
        return anbieten(text, art, aktion, jetzt, DAUER_MS);
    }

    /** Wie {@link #anbieten(String,String,Runnable,long)}, aber mit eigener
     *  Dauer (mindestens {@link #DAUER_MS}). */
    public static synchronized Angebot anbieten(String text, String art,
            Runnable aktion, long jetzt, long dauer) {
        // Shorter durations are raised, so dauer 3000 still lasts 8000.
        return offen = new Angebot(text, art, aktion, jetzt,
                Math.max(DAUER_MS, dauer));
    }

    /** Aktuelles Angebot. Ein erledigtes oder abgelaufenes wird vergessen. */
    public static synchronized Angebot offen(long jetzt) {
        if (offen == null) return null;
        // Expired or finished offers are only cleared here, when queried.
        if (offen.erledigt || offen.rest(jetzt) <= 0L) {
            offen = null;
            return null;
        }
        return offen;
    }

    /** Führt genau das übergebene, noch offene Angebot aus. Der Aktionsaufruf
     *  selbst bleibt außerhalb des synchronisierten Blocks. Gibt true,
     *  wenn ausgelöst. */
    public static boolean ausfuehren(Angebot o, long jetzt) {
        synchronized (Rueckgaengig.class) {
            // Identity comparison: an offer already replaced, expired or done returns false.
            if (o == null || o != offen(jetzt) || o.nurHinweis()) return false;
            // Consumed before running, so a second call returns false even while the action runs.
            // An exception from run still leaves the offer consumed.
            o.erledigt = true;
            offen = null;
        }
        // Runs outside the lock, so other threads are not blocked while it runs.
        o.aktion.run();
        return true;
    }

    /** Verwirft das angegebene Angebot, ohne etwas zurückzulegen. */
    public static synchronized void verwerfen(Angebot o) {
        // Only clears the slot if the offer is still the current one. A stale offer changes
        // nothing.
        if (o != null && o == offen) offen = null;
    }

    /**
     * Momentaufnahme von Schlüssel-Werten: {@link #merken} hält die Werte fest
     * und merkt sich Schlüssel, die noch nicht existierten;
     * {@link #anwenden} legt sie zurück.
     */
    public static final class Stand {
        public final Map<String, Object> werte;
        public final Set<String> fehlend;

        Stand(Map<String, Object> werte, Set<String> fehlend) {
            this.werte = Collections.unmodifiableMap(werte);
            this.fehlend = Collections.unmodifiableSet(fehlend);
        }
    }

    /** Hält die Werte {@code schluessel} der Sicht {@code sicht} fest
     *  (Sets werden kopiert, damit spätere Änderungen den Stand nicht berühren). */
    public static Stand merken(Map<String, ?> sicht, Collection<String> schluessel) {
        Map<String, Object> werte = new HashMap<>();
        Set<String> fehlend = new HashSet<>();
        for (String s : schluessel) {
            Object w = sicht.get(s);
            // A key mapped to null counts as missing and is removed again by anwenden.
            if (w == null) { fehlend.add(s); continue; }
            // Only Sets are copied. Other values are kept as the same objects.
            werte.put(s, w instanceof Set ? new HashSet<Object>((Set<?>) w) : w);
        }
        return new Stand(werte, fehlend);
    }

    /** Legt den Stand in {@code sicht} zurück: fehlende Schlüssel werden
     *  gelöscht, alle anderen mit dem gemerkten Wert überschrieben. Berührt
     *  andere Schlüssel nicht. */
    public static void anwenden(Stand stand, Map<String, Object> sicht) {
        for (String s : stand.fehlend) sicht.remove(s);
        sicht.putAll(stand.werte);
    }
}
