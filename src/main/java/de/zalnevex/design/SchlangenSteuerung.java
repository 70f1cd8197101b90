package de.zalnevex.design;

/**
 * Gepufferte Richtungssteuerung für die Schlange – Logik ohne Zeichenfläche.
 *
 * <p>Richtungswechsel werden <em>gepuffert</em>, nicht sofort angewendet:
 * erst {@link #takt()} übernimmt je Aufruf den nächsten gepufferten Wechsel.
 *
 * <p>Richtungen: 0 = rechts, 1 = unten, 2 = links, 3 = oben, im Uhrzeigersinn.
 */
final class SchlangenSteuerung {
    static final int RECHTS = 0, RUNTER = 1, LINKS = 2, HOCH = 3;

    /** Tiefe des Richtungspuffers (sobald voll, wird die Taste ignoriert). */
    static final int PUFFER = 3;

    private final int[] puffer = new int[PUFFER];
    private int anzahl;
    private int richtung;

    SchlangenSteuerung(int anfangsrichtung) {
        zuruecksetzen(anfangsrichtung);
    }

    void zuruecksetzen(int startrichtung) {
        // Maps any int into 0–3 (−1 becomes 3) and drops all buffered turns.
        this.richtung = ((startrichtung % 4) + 4) % 4;
        this.anzahl = 0;
    }

    /** Aktuelle Zugrichtung. */
    int richtung() { return richtung; }

    /** Anzahl gepufferter, noch nicht ausgeführter Richtungswechsel. */
    int gepuffert() { return anzahl; }

    /** Letzte gepufferte (oder aktuelle) Richtung – Grundlage für relative Drehungen. */
    int letzte() { return anzahl > 0 ? puffer[anzahl - 1] : richtung; }

    /**
     * Absolute Richtungstaste. Reversen und Duplikat derselben Richtung
     * sind wirkungslos (liefern {@code false}).
     */
    boolean absolut(int r) {
        // Compared with the last buffered direction, so each queued entry is a quarter turn from
        // the one before. r must already lie in 0–3.
        if (r == letzte() || (r + 2) % 4 == letzte()) {
            return false;
        }
        return ablegen(r);
    }

    /**
     * Adding 3 mod 4 turns counter-clockwise. Relative turns never duplicate or reverse, so only a
     * full buffer rejects them.
     */
    boolean linksDrehen() { return ablegen((letzte() + 3) % 4); }
    boolean rechtsDrehen() { return ablegen((letzte() + 1) % 4); }

    private boolean ablegen(int r) {
        if (anzahl >= PUFFER) {
            return false;
        }
        puffer[anzahl++] = r;
        return true;
    }

    /**
     * Nimmt die nächste gepufferte Richtung an.
     * @return die Richtung, in die der Kopf dieses Feld zieht
     */
    int takt() {
        if (anzahl > 0) {
            // First in, first out: exactly one buffered change per step.
            richtung = puffer[0];
            for (int i = 1; i < anzahl; i++) {
                puffer[i - 1] = puffer[i];
            }
            anzahl--;
        }
        return richtung;
    }
}
