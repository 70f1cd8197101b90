/*
 * Holds the current download state per package id in a concurrent map and notifies registered
 * listeners on the main thread. setzen stores or removes a state, then posts a task that copies
 * the listener list under its lock and calls each listener with the id. Listeners read the state
 * through holen, which may already show a later change.
 */
package de.zalnevex.design;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Was die Paketverwaltung gerade tut, je Paket, mit Prozent. Angemeldete Hörer erfahren jede Änderung auf dem Hauptthread.
 */
final class PaketStatus {

    private PaketStatus() {}

    static final class Zustand {
        final Phase phase;
        final long fertig;
        final long gesamt;
        final String grund;
        final boolean wartetAufWlan;

        Zustand(Phase phase, long fertig, long gesamt, String grund, boolean wartet) {
            this.phase = phase;
            this.fertig = fertig;
            this.gesamt = gesamt;
            this.grund = grund;
            this.wartetAufWlan = wartet;
        }

        int prozent() {
            // For example, fertig 150 of gesamt 600 gives 25; the result is capped at 100, and an
            // unknown total of 0 gives 0.
            return gesamt > 0 ? (int) Math.min(100, fertig * 100 / gesamt) : 0;
        }
    }

    enum Phase {
        LAEDT, PAUSIERT, FEHLER
    }

    private static final Map<String, Zustand> ZUSTAENDE = new ConcurrentHashMap<>();

    static Zustand holen(String id) {
        return ZUSTAENDE.get(id);
    }

    /** {@code null} entfernt den Zustand. Die Hörer werden auf dem Hauptthread benachrichtigt. */
    static void setzen(String id, Zustand z) {
        if (z == null) ZUSTAENDE.remove(id);
        else ZUSTAENDE.put(id, z);
        MAIN.post(() -> {
            List<Hoerer> kopie;
            // Iterates over a copy, so a listener can sign on or off during its callback without
            // disturbing the loop.
            synchronized (HOERER) { kopie = new ArrayList<>(HOERER); }
            for (Hoerer h : kopie) h.geaendert(id);
        });
    }

    /** Wird bei jeder Zustandsänderung eines Pakets benachrichtigt. */
    interface Hoerer {
        void geaendert(String id);
    }

    private static final List<Hoerer> HOERER = new ArrayList<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    static void anmelden(Hoerer h) {
        // Duplicate registrations are ignored, so each listener is called once per change.
        synchronized (HOERER) { if (!HOERER.contains(h)) HOERER.add(h); }
    }

    static void abmelden(Hoerer h) {
        synchronized (HOERER) { HOERER.remove(h); }
    }
}
