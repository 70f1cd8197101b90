package de.zalnevex.design;

import java.util.ArrayList;
import java.util.List;

/**
 * Reine Logik des "lebenden Hintergrunds" — Android-frei: Neigung mit Nachzug, langsames Wandern
 * und Berührungsringe.
 */
final class LebendLogik {
    /** Maximale Verschiebung durch die Neigung als Bildanteil. */
    static final float MAX_VERSATZ = 0.06f;
    static final float MAX_NEIGEN = 0.06f;
    /** Erdbeschleunigung (m/s²), auf die die Neigung normiert wird. */
    private static final float G = 9.81f;
    /** Abweichung von der Ruhelage (in g), die vollen Ausschlag ergibt. */
    static final float EMPFINDLICH = 0.26f;
    /** Schwelle, unter der die Bewegung als beendet gilt. */
    private static final float RUHIG = 0.0015f;
    /** Zeitkonstanten (ms) des Nachziehens für Neigung und Wandern. */
    static final float FOLGEN_MS = 110f, WANDER_MS = 300f;
    /** Gewicht des Wanderns im Gesamtversatz. */
    static final float WANDER_SPANNE = 0.10f;
    /** Zeitkonstante (ms), mit der die Ruhelage der Neigung nachgeführt wird. */
    static final float RUHE_MS = 3000f;
    /** Puls-Frequenz in Hz. */
    static final float PULS_HZ = 0.5f;

    private boolean ruheDa;
    private float rx, ry;
    private float zx, zy;
    private float vx, vy;
    private float wzx = 0.5f, wzy = 0.5f;
    private float wx = 0.5f, wy = 0.5f;

    /** Neue Beschleunigungswerte (m/s²), mit 60 ms seit dem letzten Aufruf. */
    boolean neigung(float rohX, float rohY) { return neigung(rohX, rohY, 60f); }

    /** Wie [neigung], mit gemessener Zeitspanne seit dem letzten Aufruf. */
    boolean neigung(float rohX, float rohY, float dauerMs) {
        // The value is normalised to g and clamped to -1..1. The x axis is negated.
        float ziel_x = Math.max(-1f, Math.min(1f, -rohX / G));
        float ziel_y = Math.max(-1f, Math.min(1f, rohY / G));
        // The first value after start or `neigungAus` becomes the rest position, so the view does
        // not jump.
        if (!ruheDa) { rx = ziel_x; ry = ziel_y; ruheDa = true; }
        else {
            // Die Ruhelage folgt den Werten nur langsam; ausgelenkt wird die Abweichung davon.
            float mittel = anteil(dauerMs, RUHE_MS);
            // The rest position follows with a 3 s time constant, so a held tilt slowly returns to
            // zero deflection.
            rx += (ziel_x - rx) * mittel;
            ry += (ziel_y - ry) * mittel;
        }
        // A deviation of 0.26 g gives full deflection. Example: 1.3 m/s² above rest is 0.1325 g,
        // which gives about 0.51.
        zx = Math.max(-1f, Math.min(1f, (ziel_x - rx) / EMPFINDLICH));
        zy = Math.max(-1f, Math.min(1f, (ziel_y - ry) / EMPFINDLICH));
        return bewegt();
    }

    /** Neigung abschalten: Ziel zurück auf null, Ruhelage beim nächsten Wert neu erfassen. */
    void neigungAus() { zx = 0f; zy = 0f; ruheDa = false; }

    /** Neue Wanderziele (0..1); Werte außerhalb gelten als Mitte. */
    boolean wandern(float versatzX, float versatzY) { return wandern(versatzX, versatzY, -1f, -1f); }

    boolean wandern(float versatzX, float versatzY, float schrittX, float schrittY) {
        wzx = achse(0, versatzX, schrittX);
        wzy = achse(1, versatzY, schrittY);
        return bewegt();
    }

    /**
     * Eine Achse folgt ihrem Wert erst, wenn er sich gegenüber dem ersten einmal geändert hat; die x-Achse
     * sofort, wenn [schritt] in (0, 1] liegt. Sonst bleibt das Ziel die Mitte.
     */
    private final float[] ersterWert = {Float.NaN, Float.NaN};
    private final boolean[] veraendert = new boolean[2];

    private float achse(int index, float roh, float schritt) {
        float gueltig = gueltig(roh);
        // The first value is stored. The axis only counts as changed after moving more than 0.01
        // away from it.
        if (Float.isNaN(ersterWert[index])) ersterWert[index] = gueltig;
        else if (Math.abs(gueltig - ersterWert[index]) > 0.01f) veraendert[index] = true;
        // `schritt` only decides whether the x axis follows at once. The target itself is always
        // `gueltig`.
        return (index == 0 && schritt > 0f && schritt <= 1f) || veraendert[index] ? gueltig : 0.5f;
    }

    void wandernAus() { wzx = 0.5f; wzy = 0.5f; }

    /** Eine Animationsstufe; [dauerMs] = tatsächlich verstrichene ms (Δt der Animation). */
    boolean schritt(float dauerMs) {
        // Exponential smoothing toward the targets, with separate time constants for tilt and
        // wander.
        float n = anteil(dauerMs, FOLGEN_MS), w = anteil(dauerMs, WANDER_MS);
        vx += (zx - vx) * n; vy += (zy - vy) * n;
        wx += (wzx - wx) * w; wy += (wzy - wy) * w;
        // Below the threshold the values snap onto their targets, so the motion ends exactly there
        // and reports that it has stopped.
        if (!bewegt()) { vx = zx; vy = zy; wx = wzx; wy = wzy; return false; }
        return true;
    }

    boolean bewegt() {
        return Math.abs(zx - vx) > RUHIG || Math.abs(zy - vy) > RUHIG
                || Math.abs(wzx - wx) > RUHIG || Math.abs(wzy - wy) > RUHIG;
    }

    /** Gesamtversatz: Neigung plus Wandern, dieses entgegen der Wanderrichtung. */
    float versatzX() { return vx * MAX_VERSATZ + (0.5f - wx) * WANDER_SPANNE; }
    float versatzY() { return vy * MAX_VERSATZ + (0.5f - wy) * WANDER_SPANNE; }

    /** Wandern als Bildverschiebung (ohne Neigung). */
    float wanderX() { return 0.5f - wx; }
    float wanderY() { return 0.5f - wy; }

    /** Geglättete Neigung (Skala −1..1). */
    float neigX() { return vx; }
    float neigY() { return vy; }

    /** Anteil eines Schritts bei Zeitkonstante τ; framerate-unabhängig, bei „0 ms“ 0. */
    private static float anteil(float dauerMs, float tauMs) {
        // 1 − e^(−dt/τ) with dt capped at 1000 ms. Example: 16 ms at τ = 110 gives about 0.135.
        // Zero or negative dt gives no step.
        return dauerMs > 0f ? (float) (1 - Math.exp(-Math.min(dauerMs, 1000f) / tauMs)) : 0f;
    }

    // ── Berührungsringe ───────────────────────────────────────────────────────────
    /** Höchstzahl gleichzeitiger Ringe und ihre Lebensdauer (ms). */
    static final int MAX_RINGE = 6;
    static final long RING_MS = 1100L;

    /** Ein Ring an einem Fingeranker; [start] = Zeitstempel (ms) des Antippens. */
    static final class Ring {
        final float x, y; final long start;
        Ring(float x, float y, long start) { this.x = x; this.y = y; this.start = start; }
    }

    private final List<Ring> ringe = new ArrayList<>();

    /** Ring an (x,y) starten; ist die Höchstzahl erreicht, fällt der älteste weg. */
    void beruehrt(float x, float y, long startMs) {
        // At the limit the oldest ring, at index 0, is dropped.
        if (ringe.size() >= MAX_RINGE) ringe.remove(0);
        ringe.add(new Ring(x, y, startMs));
    }

    /** Entfernt verklungene Ringe und meldet, ob noch welche leben. */
    boolean ringeAktiv(long jetztMs) {
        // Iterating backwards keeps removals from skipping elements.
        for (int i = ringe.size() - 1; i >= 0; i--) if (jetztMs - ringe.get(i).start > RING_MS) ringe.remove(i);
        return !ringe.isEmpty();
    }

    /**
     * Returns the live list, so callers see later additions and removals.
     */
    List<Ring> ringe() { return ringe; }

    /** Lebensphase eines Rings 0..1 (0 = frisch, 1 = verschwunden). */
    static float ringPhase(Ring ring, long jetztMs) {
        return Math.max(0f, Math.min(1f, (jetztMs - ring.start) / (float) RING_MS));
    }

    /** Sanfter Pulsschlag 0..1 zur Zeit [zeitMs] (0,5 Hz, anfangs niedrig). */
    static float puls(long zeitMs) {
        // Starts at 0, peaks at 1 after 1000 ms, and repeats every 2 s.
        return (float) (0.5 - 0.5 * Math.cos(PULS_HZ * 2 * Math.PI * (zeitMs / 1000.0)));
    }

    /** Randzuschlag: 0,06 für die erste, 0,05 für die zweite gesetzte Markierung. */
    static float rand(boolean grenzeX, boolean grenzeY) {
        return (grenzeX ? MAX_VERSATZ : 0f) + (grenzeY ? 0.05f : 0f);
    }

    /**
     * NaN fails both comparisons and also becomes 0.5.
     */
    private static float gueltig(float wert) { return wert >= 0f && wert <= 1f ? wert : 0.5f; }
}
