package de.zalnevex.design;

/**
 * Fortlaufende Zeitwerte für sich wiederholende Abläufe: nach jeder Runde
 * wird die beim ersten Durchlauf gemessene Rundenlänge auf die Rohzeit
 * aufgeschlagen, sodass die Zeit über Rundengrenzen hinweg weiterläuft.
 */
final class SchleifenUhr {
    private final long bildUs;

    private long letzteUs = -1;
    private long vorletzteUs = -1;
    private long ersteUs = Long.MAX_VALUE;
    private long periodeUs = -1;
    private long versatzUs;

    SchleifenUhr(float rendererHz) {
        // Frame length in µs, e.g. 30 Hz gives 33 333. It is −1 when the rate is not positive.
        this.bildUs = rendererHz > 0 ? Math.round(1_000_000.0 / rendererHz) : -1;
    }

    /** Rohzeit mit dem bisherigen Periodenvielfachen korrigieren. */
    long zeit(long zeitUs) {
        // The earliest time is tracked only until the period is fixed.
        if (periodeUs < 0 && zeitUs < ersteUs) {
            ersteUs = zeitUs;
        }
        if (zeitUs > letzteUs) {
            vorletzteUs = letzteUs;
            letzteUs = zeitUs;
        }
        return zeitUs + versatzUs;
    }

    /** Nach jeder Runde den Versatz um die Rundenlänge fortschreiben. */
    void runde() {
        if (periodeUs < 0) {
            long schritt = bildUs > 0 ? bildUs
                    : vorletzteUs >= 0 ? letzteUs - vorletzteUs
                    : 41_667;
            long anfang = ersteUs == Long.MAX_VALUE ? 0 : ersteUs;
            // Fixed on the first call. Example at 30 Hz with frames 0 to 966 667: period 1 000
            // 000. The period is never below 1.
            periodeUs = Math.max(1, letzteUs + schritt - anfang);
        }
        versatzUs += periodeUs;
    }

    /** Rundenlänge in µs; {@code -1} vor der ersten abgeschlossenen Runde. */
    long periode() {
        return periodeUs;
    }
}
