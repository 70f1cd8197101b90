package de.zalnevex.design;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

/**
 * Tagesaufgabe: jeden Tag eine kleine Aufgabe aus
 * wechselnden Spielen, mit Serie über aufeinanderfolgende Tage.
 */
final class Tagesaufgabe {

    /** Art: Punktziel erreichen. */
    static final int PUNKTE = 0;

    /** Art: einfach gewinnen. */
    static final int GEWINNEN = 1;

    /** Einstellungen: Tag der letzten Lösung / Serie. */
    static final String K_TAG = "tagesaufgabe_tag";
    static final String K_SERIE = "tagesaufgabe_serie";

    /** Vorlagen: {spiel, schlüssel, art, {ziel je stufe}}. */
    private static final Object[][] VORLAGEN = {
            {0, "lichtbloecke", PUNKTE, new int[]{1000, 3000, 6000}},
            {1, "lichtschlange", PUNKTE, new int[]{300, 700, 1200}},
            {2, "punktjaeger", PUNKTE, new int[]{1000, 2500, 5000}},
            {4, "lichtwuerfel", PUNKTE, new int[]{1000, 3000, 6000}},
            {10, "lichtball", PUNKTE, new int[]{300, 700, 1500}},
            {11, "nachtfalter", PUNKTE, new int[]{10, 20, 35}},
            {12, "leuchtturm", PUNKTE, new int[]{150, 300, 600}},
            {3, "sudoku_", GEWINNEN, new int[]{0, 0, 0}},
            {8, "patience_", GEWINNEN, new int[]{0, 0, 0}},
            {5, "lichtpaare_", GEWINNEN, new int[]{0, 0, 0}},
    };

    /** Anzahl aller Vorlagen. */
    static int anzahlVorlagen() {
        return VORLAGEN.length;
    }

    private Tagesaufgabe() {}

    // --- Auslosen ---

    /** Rotation: reihum durch alle Vorlagen, mit Mischung der Reihenfolge. */
    private static int[] reihe(long ring) {
        int n = VORLAGEN.length;
        int[] reihe = new int[n];
        for (int i = 0; i < n; i++) reihe[i] = i;
        for (int i = n - 1; i > 0; i--) {
            // The result depends only on ring and i, so the same ring always yields the same
            // order. The unsigned remainder keeps j within 0..i.
            int j = (int) Long.remainderUnsigned(mischen(31 * ring + i), i + 1);
            int t = reihe[i];
            reihe[i] = reihe[j];
            reihe[j] = t;
        }
        return reihe;
    }

    /** Die Runde beginnt nie mit der Aufgabe, die den vorigen Zyklus schloss. */
    private static int[] reiheOhneWiederholung(long ring) {
        int[] reihe = reihe(ring);
        int[] vor = reihe(ring - 1);
        int erste = reihe[0];
        // Swapping the first two entries keeps the same task from falling on two consecutive days
        // across a ring boundary.
        if (erste == vor[vor.length - 1]) {
            reihe[0] = reihe[1];
            reihe[1] = erste;
        }
        return reihe;
    }

    /** Tag → Aufgabe. */
    static Aufgabe fuer(long tag) {
        int n = VORLAGEN.length;
        // Each ring spans n days and visits every template once. With n = 10, day 23 is ring 2,
        // position 3. floorDiv and floorMod keep negative days valid.
        int[] reihe = reiheOhneWiederholung(Math.floorDiv(tag, n));
        int wahl = reihe[(int) Math.floorMod(tag, (long) n)];
        // die Stufe kommt aus derselben Mischung, so bleibt sie reproduzierbar
        int stufe = (int) Long.remainderUnsigned(mischen(tag) >>> 20, 3);
        Object[] v = VORLAGEN[wahl];
        return new Aufgabe((int) v[0], (String) v[1], (int) v[2],
                ((int[]) v[3])[stufe], stufe);
    }

    static final class Aufgabe {
        /** Spielkennung und Schlüssel. */
        final int spiel;
        final String schluessel;
        final int art;
        /** Zielpunktzahl der ausgelosten Stufe. */
        final int ziel;
        /** Ausgeloste Stufe (0..2). */
        final int stufe;

        Aufgabe(int spiel, String schluessel, int art, int ziel, int stufe) {
            this.spiel = spiel;
            this.schluessel = schluessel;
            this.art = art;
            this.ziel = ziel;
            this.stufe = stufe;
        }

        /** Schlüssel mit "_" am Ende gelten als Präfix. */
        boolean erfuellt(String spielSchluessel, int stand, boolean gewonnen) {
            if (spielSchluessel == null) return false;
            boolean vielteilig = schluessel.endsWith("_");
            // A key ending in "_" matches every spielSchluessel that starts with it.
            if (vielteilig ? !spielSchluessel.startsWith(schluessel)
                    : !spielSchluessel.equals(schluessel)) return false;
            // For wins the target value is ignored; the templates store 0 there.
            if (art == GEWINNEN) return gewonnen;
            return stand >= ziel;
        }
    }

    // --- Speicher (spiele.xml) ---

    private static final String PREFS = "spiele";

    /** Heute als Tageszahl in Ortszeit (mit Sommerzeit). */
    static long heute() {
        Calendar c = Calendar.getInstance();
        // Adding the zone and DST offsets moves the day boundary to local midnight.
        long ms = c.getTimeInMillis() + c.get(Calendar.ZONE_OFFSET)
                + c.get(Calendar.DST_OFFSET);
        return Math.floorDiv(ms, 86_400_000L);
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Heute schon gelöst? */
    static boolean geschafft(Context c) {
        // Long.MIN_VALUE as the default never equals a real day, so nothing stored means not
        // solved.
        return prefs(c).getLong(K_TAG, Long.MIN_VALUE) == heute();
    }

    /** Serie; erloschen wenn länger nicht gelöst. */
    static int serie(Context c) {
        SharedPreferences p = prefs(c);
        return serieJetzt(p.getLong(K_TAG, Long.MIN_VALUE),
                p.getInt(K_SERIE, 0), heute());
    }

    /**
     * Meldung eines Ergebnisses: erfüllt es die heutige, noch offene Aufgabe,
     * werden der Tag und die Serie gespeichert. true bei Erfolg.
     */
    static boolean melden(Context c, String schluessel, int stand, boolean gewonnen) {
        long heute = heute();
        SharedPreferences p = prefs(c);
        long tag = p.getLong(K_TAG, Long.MIN_VALUE);
        // Returns false when today is already recorded, so the streak grows at most once per day.
        if (tag == heute || !fuer(heute).erfuellt(schluessel, stand, gewonnen)) return false;
        p.edit().putLong(K_TAG, heute)
                .putInt(K_SERIE, serieNach(tag, p.getInt(K_SERIE, 0), heute))
                .apply();
        return true;
    }

    /** Serie jetzt, aus Tag ({@link #K_TAG}) und Stand ({@link #K_SERIE}). */
    static int serieJetzt(long tag, int gespeichert, long heute) {
        // A streak from yesterday still counts today, since it can still be extended.
        return (tag == heute || tag == heute - 1) ? gespeichert : 0;
    }

    /** Neue Serie nach einem Erfolg (auch nach Lücken). */
    static int serieNach(long tag, int gespeichert, long heute) {
        if (tag == heute) return Math.max(1, gespeichert);
        // Solved yesterday with streak 4 gives 5; a gap of two or more days restarts at 1.
        if (tag == heute - 1) return gespeichert + 1;
        return 1;
    }

    /** SplitMix64-artige Mischung (reproduzierbar). */
    static long mischen(long x) {
        x = x * 0x9E3779B97F4A7C15L + 2685821657736338717L;
        x = (x ^ (x >>> 30)) * 0xBF58476D1CE4E5B9L;
        x = (x ^ (x >>> 27)) * 0x94D049BB133111EBL;
        return x ^ (x >>> 31);
    }
}
