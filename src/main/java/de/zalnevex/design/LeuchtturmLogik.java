package de.zalnevex.design;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Logik des Wanderers im Leuchtturmlauf: Abgruende, Scheinwerfer-Energie, Funken. */
final class LeuchtturmLogik {
    /** Meter je logischer Einheit. */
    static final int METER_PRO_EINHEIT = 10;

    /** Abstand des Wanderers vom linken Bildrand in logischen Einheiten. */
    static final float WANDERER_BILD = 0.30F;
    static final float LADEN = 0.22F;
    static final float FUNKE_KRAFT = 0.12F;
    static final float VERBRAUCH = 0.20F;
    static final float STRAHL_TEMPO = 2.6F;

    /** Halbe Breite des Lichtstrahls, in logischen Einheiten. */
    static final float HALB_BREIT = 0.085F;
    /** Randzone eines Abgrunds, in der man noch nicht faellt. */
    static final float KANTE = 0.012F;
    static final float FALL_ZEIT = 0.55F;
    static final int NEBEL_START = 15;

    /** Ereignis-Bits von {@link #schritt}. */
    static final int FUNKE = 1;
    static final int FAELLT = 2;

    /**
     * Pits are appended in build order, so the list is sorted by start. bauen() relies on that
     * when it trims from the front.
     */
    final List<float[]> abgruende = new ArrayList<>(); // {von, bis, neblig(0/1)}
    /** Funken zum Einsammeln. */
    final List<float[]> funken = new ArrayList<>(); // {x, hoehe(0..1), gefangen}

    /** Wanderer-Position in logischen Einheiten. */
    float wx;
    /** Position des Lichtflecks in logischen Einheiten. */
    float spotX = 0.35000002F;
    float energie = 1f;

    boolean an;
    boolean faellt;
    float fall;

    int funkenZahl;
    private float gebautBis = 0.9F;
    private final Random zufall;

    LeuchtturmLogik(Random zufall) {
        this.zufall = zufall;
        bauen();
    }

    /** Linke Bildgrenze; die Kamera haelt den Wanderer sichtbar rechts davon. */
    float kamera() { return wx - WANDERER_BILD; }
    /**
     * Speed grows by 0.0022 per unit travelled and caps at 0.33 from about wx 59. Example: wx 10
     * gives 0.222 units per second.
     */
    float tempo() { return Math.min(0.33f, 0.20f + wx * 0.0022f); }
    int meter() { return (int) (wx * METER_PRO_EINHEIT); }
    /** Gesamtpunkte: Meter plus 15 je gesammeltem Funken. */
    int punkte() { return meter() + funkenZahl * 15; }

    private void bauen() {
        // Keeps the course built 2.5 units ahead of the walker.
        while (gebautBis < wx + 2.5f) {
            // Pits widen with distance and are capped at 0.42. At 0.9 the width lies between about
            // 0.134 and 0.215.
            float breite = Math.min(0.42f,
                    0.13f + zufall.nextFloat() * (0.08f + 0.002f * gebautBis) + 0.004f * gebautBis);
            // Fog appears only after unit 15. Its chance starts at 0.15, rises by 0.02 per unit
            // and caps at 0.5 from unit 32.5.
            boolean nebel = gebautBis > NEBEL_START
                    && zufall.nextFloat() < Math.min(0.5f, 0.15f + (gebautBis - NEBEL_START) * 0.02f);
            abgruende.add(new float[]{gebautBis, gebautBis + breite, nebel ? 1f : 0f});
            // The gap shrinks to its floor of 0.24 at unit 85, plus up to 0.30 at random.
            float luecke = Math.max(0.24f, 0.75f - 0.006f * gebautBis) + zufall.nextFloat() * 0.30f;
            if (zufall.nextFloat() < 0.65f) {
                // Of the 65 percent of pits that get a spark, 30 percent place it over the pit
                // centre. The rest place it 30 to 80 percent into the following gap, so sparks
                // also stay sorted by x.
                float fx = zufall.nextFloat() < 0.30f
                        ? gebautBis + breite / 2f // über der Grube
                        : gebautBis + breite + (0.30f + zufall.nextFloat() * 0.5f) * luecke;
                funken.add(new float[]{fx, 0.15f + zufall.nextFloat() * 0.60f, 0f});
            }
            gebautBis = gebautBis + breite + luecke;
        }
        // Only objects more than 0.6 behind the left edge are dropped. Removing from the front
        // works only because both lists are sorted.
        float links = kamera() - 0.6f;
        while (!abgruende.isEmpty() && abgruende.get(0)[1] < links) abgruende.remove(0);
        while (!funken.isEmpty() && funken.get(0)[0] < links) funken.remove(0);
    }

    /** Abgrund unter x ohne dessen Randzone, sonst null. */
    float[] abgrundBei(float x) {
        // x must lie more than KANTE inside both edges. Standing on the edge zone does not count
        // as a fall.
        for (float[] a : abgruende) {
            if (x > a[0] + KANTE && x < a[1] - KANTE) return a;
        }
        return null;
    }

    /** Fortschritt des Sturzes (0..1), quadratisch beschleunigt. */
    float fallAnteil() {
        if (!faellt) return 0f;
        // Halfway through FALL_ZEIT the result is 0.25.
        float t = Math.min(1f, fall / FALL_ZEIT);
        return t * t;
    }

    /** Abstand bis zum naechsten Abgrund; 0 ueber einem Abgrund, -1 wenn keiner folgt. */
    float abstandZumAbgrund() {
        for (float[] a : abgruende) {
            // Skips pits that lie wholly behind. If the walker is inside the first remaining pit,
            // the result is 0.
            if (a[1] <= wx) continue;
            return Math.max(0f, a[0] - wx);
        }
        return -1f;
    }

    /** Halbe Strahlbreite am Ziel; ueber nebligen Abgruenden ist der Strahl schmaler. */
    float halbBreite(float ziel) {
        float[] abgrund = null;
        // There is no break, so the last pit within 0.05 of the target decides. 0.04675 is 0.55
        // times HALB_BREIT.
        for (float[] a : abgruende) {
            if (ziel >= a[0] - 0.05f && ziel <= a[1] + 0.05f) abgrund = a;
        }
        if (abgrund != null && abgrund[2] > 0f) return 0.04675f;
        return HALB_BREIT;
    }

    /**
     * The width is taken at the spot, not at x, so the whole beam narrows together.
     */
    boolean beleuchtet(float x) { return an && Math.abs(x - spotX) <= halbBreite(spotX); }

    /**
     * EIN logischer Schritt. {@code drueckt}: der Spot soll leuchten und zum Ziel wandern.
     * @return Ereignis-Bits: 1 Funke, 2 Sturz
     */
    int schritt(float dt, boolean drueckt, float ziel) {
        // While falling nothing moves and no bits are returned, so the fall bit is reported only
        // once.
        if (faellt) {
            fall = Math.min(FALL_ZEIT, fall + dt);
            an = false;
            return 0;
        }
        // Energy is checked before this step's drain, so the last lit step may take it to exactly
        // 0.
        an = drueckt && energie > 0f;
        if (drueckt) {
            float d = ziel - spotX, schritt = STRAHL_TEMPO * dt;
            // Moves at most STRAHL_TEMPO*dt and snaps onto the target when closer, so it never
            // overshoots.
            spotX += Math.abs(d) <= schritt ? d : Math.signum(d) * schritt;
        }
        // Drain empties full energy in 5 seconds; recharge refills it in about 4.5 seconds.
        energie = an ? Math.max(0f, energie - VERBRAUCH * dt)
                : Math.min(1f, energie + LADEN * dt);
        wx += tempo() * dt;
        int bits = 0;
        for (float[] f : funken) {
            // f[2] marks a caught spark, so each one counts only once.
            if (f[2] == 0f && beleuchtet(f[0])) {
                f[2] = 1f;
                funkenZahl++;
                energie = Math.min(1f, energie + FUNKE_KRAFT);
                bits |= FUNKE;
            }
        }
        // Checked after moving. A lit pit can be crossed, and the check repeats every step.
        if (abgrundBei(wx) != null && !beleuchtet(wx)) {
            faellt = true;
            fall = 0f;
            bits |= FAELLT;
        }
        bauen();
        return bits;
    }
}
