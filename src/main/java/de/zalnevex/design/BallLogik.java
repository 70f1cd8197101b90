package de.zalnevex.design;

/**
 * x runs from 0 to 1 across the width. y runs from 0 at the top down to hoehe; a negative vy moves
 * upwards.
 */
final class BallLogik {

    static final int ZEILEN = 7;
    static final int SPALTEN = 8;

    /** Maße in Anteilen der Spielfeldbreite. */
    static final float RADIUS = 0.017f;
    static final float PADDEL_H = 0.024f;
    static final float STEIN_OBEN = 0.10f;
    static final float STEIN_H = 0.05f;

    // Ereignisse eines Schritts; gemeldet wird das höchste
    static final int EREIGNIS_WAND = 1;
    static final int EREIGNIS_PADDEL = 2;
    static final int EREIGNIS_TREFFER = 3;
    static final int EREIGNIS_ZERSTOERT = 4;
    static final int EREIGNIS_VERLOREN = 5;
    /**
     * melde always records LEVEL, even when an event of equal rank was already reported.
     */
    static final int EREIGNIS_LEVEL = 6;

    /** Spielfeldhöhe im Verhältnis zur Breite, auf 1.1 bis 2.0 begrenzt. */
    final float hoehe;

    /** Restliche Treffer je Stein; 0 = weg. */
    final int[][] stein = new int[ZEILEN][SPALTEN];

    /** Anfangsfestigkeit je Stein. */
    final int[][] steinMax = new int[ZEILEN][SPALTEN];

    /** Mitte und Breite des Paddels. */
    float paddelX = 0.5f;
    float paddelB = 0.22f;

    // Ball: fliegt erst nach dem Schuss
    float bx;
    float by;
    float vx;
    float vy;
    boolean klebt = true;

    int leben = 3;
    int punkte;
    int level = 1;

    /** Stärkstes Ereignis des letzten Schritts, sein Ort und die Zeile des zuletzt
     *  getroffenen Steins. */
    int ereignis;
    float ereignisX;
    float ereignisY;
    int ereignisZeile;

    BallLogik(float hoehe) {
        // Clamped, for example 2.5 becomes 2.0 and 0.9 becomes 1.1.
        this.hoehe = Math.max(1.1f, Math.min(2.0f, hoehe));
        levelAufbauen(1);
    }

    /**
     * The paddle centre sits 0.07 above the bottom edge.
     */
    float paddelY() { return hoehe - 0.070f; }

    /** Ballgeschwindigkeit, steigt mit dem Level bis 1.25. */
    float tempo() { return Math.min(1.25f, 0.72f + (level - 1) * 0.060f); }

    /** Baut eines von sechs Mustern auf; alle sechs Level werden die Steine fester. */
    void levelAufbauen(int level) {
        this.level = level;
        int lvl = level - 1;
        // Example: level 7 gives pattern 0 with akku 1, so strength 2. Level 13 gives akku 2, and
        // strength is capped at 3.
        int muster = lvl % 6;
        int akku = lvl / 6;  // härter
        for (int r = 0; r < ZEILEN; r++) {
            for (int c = 0; c < SPALTEN; c++) {
                boolean da;
                int basis;
                switch (muster) {
                    case 0: da = r >= 1 && r <= 4; basis = 1; break;
                    case 1: da = r <= 5 && Math.abs(c - 3.5f) <= r + 0.5f; basis = r >= 2 ? 1 : 2; break;
                    case 2: da = r <= 5 && ((c + r) % 2 == 0); basis = r % 3 == 0 ? 2 : 1; break;
                    case 3: da = Math.abs(c - 3.5f) + Math.abs(r - 3) <= 4; basis = r == 3 ? 2 : 1; break;
                    // && binds before ||, so row 0 is full and the other rows leave columns 3 and
                    // 4 empty.
                    case 4: da = r <= 6 && (c != 3 && c != 4) || r == 0; basis = r > 1 ? 1 : 2; break;
                    default: da = r <= 6 && (c == 0 || c == 7 || r == 0 || r == 6
                            || (r == 3 && c > 1 && c < 6)); basis = r == 3 ? 3 : 2; break;
                }
                stein[r][c] = da ? Math.min(3, basis + akku) : 0;
                // The starting strength is kept for scoring when the brick is destroyed.
                steinMax[r][c] = stein[r][c];
            }
        }
        // das Paddel schrumpft mit dem Level
        paddelB = Math.max(0.15f, 0.22f - lvl * 0.010f);
        // Paddle width: 0.22 at level 1, down to the floor of 0.15 from level 8 on. The ball goes
        // back onto it afterwards.
        zurPaddel();
    }

    /** Legt den Ball wieder aufs Paddel. */
    void zurPaddel() {
        klebt = true;
        bx = paddelX;
        by = paddelY() - PADDEL_H / 2 - RADIUS - 0.002f;
        vx = 0;
        vy = 0;
    }

    /** Zahl der noch stehenden Steine. */
    int steineUebrig() {
        int n = 0;
        for (int[] r : stein) for (int s : r) if (s > 0) n++;
        return n;
    }

    /** Setzt die Paddelmitte, im Feld gehalten; ein liegender Ball folgt. */
    void paddelSetzen(float mitte) {
        // Keeps the whole paddle inside 0 to 1.
        paddelX = Math.max(paddelB / 2, Math.min(1 - paddelB / 2, mitte));
        if (klebt) bx = paddelX;
    }

    /** Schießt den liegenden Ball schräg nach oben ab. */
    void abschiessen() {
        // Does nothing while the ball is in flight.
        if (!klebt) return;
        klebt = false;
        float v = tempo();
        // (0.34, -0.94) is close to a unit vector, so the speed is about tempo(), launched up and
        // to the right.
        vx = 0.340f * v;
        vy = -0.940f * v;
    }

    /** Bewegt den Ball in kleinen Teilschritten und liefert das stärkste Ereignis. */
    int schritt(float dtSek) {
        ereignis = 0;
        if (klebt) return 0; // liegt noch auf dem Paddel
        // Sub-steps of at most 3 ms keep the ball from passing through a brick. For example, 16 ms
        // becomes 6 steps, and at 1.25 per second each step moves about 0.004, well under RADIUS.
        int stuecke = Math.max(1, (int) Math.ceil(dtSek / 0.003f));
        float dt = dtSek / stuecke;
        // Stops early once the ball is back on the paddle after a lost life.
        for (int i = 0; i < stuecke && !klebt; i++) teilSchritt(dt);
        return ereignis;
    }

    private void melde(int e, float x, float y) {
        // The higher number wins; LEVEL always replaces the current event.
        if (e > ereignis || e == EREIGNIS_LEVEL) {
            ereignis = e;
            ereignisX = x;
            ereignisY = y;
        }
    }

    private void teilSchritt(float dt) {
        bx += vx * dt;
        by += vy * dt;
        // Left, right and top walls only. The bottom is open.
        if (bx < RADIUS) { bx = RADIUS; vx = Math.abs(vx); melde(EREIGNIS_WAND, bx, by); }
        else if (bx > 1 - RADIUS) { bx = 1 - RADIUS; vx = -Math.abs(vx); melde(EREIGNIS_WAND, bx, by); }
        if (by < RADIUS) { by = RADIUS; vy = Math.abs(vy); melde(EREIGNIS_WAND, bx, by); }

        // Paddel: der Abprallwinkel hängt vom Auftreffpunkt ab, höchstens 62°
        float py = paddelY();
        // Only while moving down, so a ball leaving the paddle is not caught again.
        if (vy > 0 && by + RADIUS >= py - PADDEL_H / 2 && by < py + PADDEL_H / 2
                && bx >= paddelX - paddelB / 2 - RADIUS && bx <= paddelX + paddelB / 2 + RADIUS) {
            // The hit offset is normalized to -1 to 1. The edge gives 62°, a quarter of the
            // half-width gives 15.5°, and the centre gives 0°, which is raised to 9° below.
            double winkel = Math.toRadians(62) * Math.max(-1, Math.min(1, (bx - paddelX) / (paddelB / 2)));
            // mindestens 9° Neigung
            if (Math.abs(winkel) < Math.toRadians(9)) winkel = (vx < 0 ? -1 : 1) * Math.toRadians(9);
            float v = tempo();
            // The speed is reset to tempo(), which raises it to the current level's speed.
            vx = (float) (v * Math.sin(winkel));
            vy = (float) (-v * Math.cos(winkel));
            by = py - PADDEL_H / 2 - RADIUS;
            melde(EREIGNIS_PADDEL, bx, by);
        }

        // Steine: nur die Zellen um den Ball prüfen; höchstens ein Treffer je Teilschritt.
        // Abgeprallt wird an der Achse mit der geringeren Überlappung.
        int z0 = Math.max(0, (int) ((by - RADIUS - STEIN_OBEN) / STEIN_H));
        // A negative index from a ball above the band is cut to 0 by the max.
        int z1 = Math.min(ZEILEN - 1, (int) ((by + RADIUS - STEIN_OBEN) / STEIN_H));
        int s0 = Math.max(0, (int) ((bx - RADIUS) * SPALTEN));
        int s1 = Math.min(SPALTEN - 1, (int) ((bx + RADIUS) * SPALTEN));
        // The brick cells are checked only when the ball overlaps the brick band.
        if (by + RADIUS >= STEIN_OBEN && by - RADIUS <= STEIN_OBEN + ZEILEN * STEIN_H) {
            reihen:
            for (int r = z0; r <= z1; r++) {
                for (int c = s0; c <= s1; c++) {
                    if (stein[r][c] <= 0) continue;
                    float sl = steinLinks(c), so = steinOben(r);
                    float sr = sl + steinBreite(), su = so + steinHoehe();
                    float nx = Math.max(sl, Math.min(bx, sr)), ny = Math.max(so, Math.min(by, su));
                    float dx = bx - nx, dy = by - ny;
                    // Circle-rectangle test using the nearest point of the brick.
                    if (dx * dx + dy * dy > RADIUS * RADIUS) continue;
                    float ueberlappX = Math.min((bx + RADIUS) - sl, sr - (bx - RADIUS));
                    float ueberlappY = Math.min((by + RADIUS) - so, su - (by - RADIUS));
                    // Reflects on the axis with the smaller overlap and sets the sign away from
                    // the brick centre.
                    if (ueberlappX < ueberlappY) vx = bx < (sl + sr) / 2 ? -Math.abs(vx) : Math.abs(vx);
                    else vy = by < (so + su) / 2 ? -Math.abs(vy) : Math.abs(vy);
                    treffen(r, c);
                    // One hit per sub-step.
                    break reihen;
                }
            }
        }

        // Only once the ball is completely below the bottom edge.
        if (by - RADIUS > hoehe) {
            leben--;
            melde(EREIGNIS_VERLOREN, bx, hoehe);
            zurPaddel();
        }
    }

    /** Zieht dem Stein einen Treffer ab und vergibt Punkte. */
    private void treffen(int zeile, int spalte) {
        stein[zeile][spalte]--;
        ereignisZeile = zeile;
        float cx = steinLinks(spalte) + steinBreite() / 2, cy = steinOben(zeile) + steinHoehe() / 2;
        if (stein[zeile][spalte] > 0) {
            punkte += 5;
            melde(EREIGNIS_TREFFER, cx, cy);
            return;
        }
        // zerstört: Punkte nach Festigkeit und Höhe des Steins
        punkte += 10 * steinMax[zeile][spalte] + (ZEILEN - zeile);
        melde(EREIGNIS_ZERSTOERT, cx, cy);
        // alle Steine weg: Bonus und nächstes Level
        if (steineUebrig() == 0) {
            // The bonus uses the level just cleared, before it is increased.
            punkte += 100 * level;
            levelAufbauen(level + 1);
            melde(EREIGNIS_LEVEL, cx, cy);
        }
    }

    boolean vorbei() { return leben <= 0; }

    /** Lage und Maße eines Steins, mit Fuge. */
    static float steinBreite() { return (1f / SPALTEN) - 0.008f; }
    static float steinHoehe() { return STEIN_H - 0.008f; }
    static float steinLinks(int spalte) { return spalte / (float) SPALTEN + 0.004f; }
    static float steinOben(int zeile) { return STEIN_OBEN + zeile * STEIN_H + 0.004f; }
}
