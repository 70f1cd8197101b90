package de.zalnevex.design;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Random;

/**
 * Punktjagd im Labyrinth, reine Logik ohne Android. Figur 0 ist der Spieler, 1..4 die Jäger.
 * Das Labyrinth wird je Stufe neu erzeugt: spiegelgleich, zusammenhängend, ohne Sackgassen.
 */
final class JaegerLogik {

    static final int SPALTEN = 15;
    /** Ereignis-Bits eines Schritts. */
    static final int PUNKT = 1, KRAFT = 2, JAGD = 4, GEFANGEN = 8, STUFE = 16;
    /** Richtungen wie in {@link SpielView}: 0 rechts, 1 runter, 2 links, 3 hoch. */
    private static final int LINKS = 2, HOCH = 3;
    private static final int[] DX = {1, 0, -1, 0}, DY = {0, 1, 0, -1};

    final int zeilen;
    final boolean[][] frei;
    /** 0 = leer, 1 = Punkt, 2 = Kraftpunkt. */
    final int[][] punkt;
    final int[] x = new int[5], y = new int[5];
    /** Lage zum Zeichnen, zwischen altem und neuem Feld. */
    final float[] zeichenX = new float[5], zeichenY = new float[5];
    /** Sekunden, die ein Jäger noch in der Mitte wartet. */
    final float[] warten = new float[5];
    int jaeger;
    int leben = 3, punkte, stufe = 1;
    /** Restzeit des Kraftpunkts; solange jagt der Spieler die Jäger. */
    float kraft;
    boolean vorbei;

    private final int[] altX = new int[5], altY = new int[5], richtung = new int[5];
    private final float[] akku = new float[5];
    private final int heimX, heimY, startX, startY;
    private final Random zufall;
    private int wunsch = -1, uebrig, kette;

    JaegerLogik(int zeilen, Random zufall) {
        // Odd, so the corridor cells on odd coordinates reach the last row but one.
        this.zeilen = Math.max(11, zeilen) | 1;
        this.zufall = zufall;
        frei = new boolean[this.zeilen][SPALTEN];
        punkt = new int[this.zeilen][SPALTEN];
        heimX = startX = SPALTEN / 2;
        heimY = (this.zeilen / 2) | 1;
        startY = this.zeilen - 2;
        stufeAufbauen();
    }

    private void stufeAufbauen() {
        labyrinth();
        uebrig = 0;
        for (int r = 0; r < zeilen; r++)
            for (int s = 0; s < SPALTEN; s++) {
                boolean leer = !frei[r][s] || (s == heimX && (r == heimY || r == startY));
                punkt[r][s] = leer ? 0 : 1;
                if (!leer) uebrig++;
            }
        for (int[] e : new int[][]{{1, 1}, {SPALTEN - 2, 1}, {1, zeilen - 2}, {SPALTEN - 2, zeilen - 2}})
            punkt[e[1]][e[0]] = 2;
        jaeger = Math.min(4, stufe + 1);
        figurenZurueck();
    }

    private void figurenZurueck() {
        for (int i = 0; i < 5; i++) {
            x[i] = altX[i] = i == 0 ? startX : heimX;
            y[i] = altY[i] = i == 0 ? startY : heimY;
            richtung[i] = i == 0 ? -1 : HOCH;
            akku[i] = 0;
            warten[i] = 1.5f * i;
            zeichenX[i] = x[i];
            zeichenY[i] = y[i];
        }
        wunsch = -1;
        kraft = 0;
    }

    /** Tiefensuche über die linke Hälfte samt Mittelspalte, dann gespiegelt. */
    private void labyrinth() {
        for (boolean[] z : frei) Arrays.fill(z, false);
        int mitte = SPALTEN / 2;
        ArrayDeque<int[]> stapel = new ArrayDeque<>();
        frei[1][1] = true;
        stapel.push(new int[]{1, 1});
        int[] wahl = new int[4];
        while (!stapel.isEmpty()) {
            int[] p = stapel.peek();
            int n = 0;
            for (int r = 0; r < 4; r++) {
                int nx = p[0] + 2 * DX[r], ny = p[1] + 2 * DY[r];
                if (zelle(nx, ny, mitte) && !frei[ny][nx]) wahl[n++] = r;
            }
            if (n == 0) { stapel.pop(); continue; }
            int r = wahl[zufall.nextInt(n)];
            int nx = p[0] + 2 * DX[r], ny = p[1] + 2 * DY[r];
            frei[p[1] + DY[r]][p[0] + DX[r]] = true;
            frei[ny][nx] = true;
            stapel.push(new int[]{nx, ny});
        }
        // Sackgassen öffnen, dazu ein paar Durchbrüche für mehr Wege.
        for (int cy = 1; cy < zeilen - 1; cy += 2)
            for (int cx = 1; cx <= mitte; cx += 2) {
                int offen = 0, n = 0;
                for (int r = 0; r < 4; r++) {
                    if (!zelle(cx + 2 * DX[r], cy + 2 * DY[r], mitte)) continue;
                    // In the middle column the left wall is mirrored to the right, so it counts twice.
                    if (frei[cy + DY[r]][cx + DX[r]])
                        offen += cx == mitte && r == LINKS ? 2 : 1;
                    else wahl[n++] = r;
                }
                if (n > 0 && (offen < 2 || zufall.nextInt(10) == 0)) {
                    int r = wahl[zufall.nextInt(n)];
                    frei[cy + DY[r]][cx + DX[r]] = true;
                }
            }
        for (int r = 0; r < zeilen; r++)
            for (int s = mitte + 1; s < SPALTEN; s++) frei[r][s] = frei[r][SPALTEN - 1 - s];
    }

    private boolean zelle(int cx, int cy, int mitte) {
        return cx >= 1 && cx <= mitte && cy >= 1 && cy <= zeilen - 2;
    }

    boolean offen(int sx, int sy) {
        return sx >= 0 && sy >= 0 && sx < SPALTEN && sy < zeilen && frei[sy][sx];
    }

    /** Gewünschte Richtung; sie gilt, sobald der Weg dorthin frei ist. */
    void lenken(int r) {
        wunsch = r;
    }

    private float takt(int i) {
        if (i == 0) return 0.15f;
        if (kraft > 0) return 0.3f;
        return Math.max(0.13f, 0.2f - (stufe - 1) * 0.012f);
    }

    int schritt(float dt) {
        if (vorbei) return 0;
        int ereignis = 0;
        kraft = Math.max(0, kraft - dt);
        if (kraft == 0) kette = 0;
        for (int i = 0; i <= jaeger && (ereignis & (GEFANGEN | STUFE)) == 0; i++) {
            if (i > 0 && warten[i] > 0) { warten[i] -= dt; continue; }
            akku[i] += dt;
            if (akku[i] < takt(i)) continue;
            akku[i] -= takt(i);
            altX[i] = x[i];
            altY[i] = y[i];
            if (i == 0) ereignis |= spielerZug();
            else jaegerZug(i);
            ereignis |= treffen();
        }
        for (int i = 0; i < 5; i++) {
            float t = Math.min(1, akku[i] / takt(i));
            zeichenX[i] = altX[i] + (x[i] - altX[i]) * t;
            zeichenY[i] = altY[i] + (y[i] - altY[i]) * t;
        }
        return ereignis;
    }

    private int spielerZug() {
        if (wunsch >= 0 && offen(x[0] + DX[wunsch], y[0] + DY[wunsch]))
            richtung[0] = wunsch;
        int r = richtung[0];
        if (r < 0 || !offen(x[0] + DX[r], y[0] + DY[r])) return 0;
        x[0] += DX[r];
        y[0] += DY[r];
        int p = punkt[y[0]][x[0]];
        if (p == 0) return 0;
        punkt[y[0]][x[0]] = 0;
        uebrig--;
        int ereignis = PUNKT;
        punkte += p == 2 ? 50 : 10;
        if (p == 2) {
            kraft = Math.max(2.5f, 7f - (stufe - 1) * 0.75f);
            ereignis = KRAFT;
        }
        if (uebrig == 0) {
            punkte += 100 * stufe;
            stufe++;
            stufeAufbauen();
            ereignis |= STUFE;
        }
        return ereignis;
    }

    /** Kein Umkehren außer in einer Sackgasse; meist zum Ziel hin, unter Kraft davon weg. */
    private void jaegerZug(int i) {
        int zurueck = (richtung[i] + 2) % 4, beste = -1, n = 0;
        // Hunters 2 and 4 aim three fields ahead of the player.
        int vor = richtung[0] >= 0 && i % 2 == 0 ? 3 : 0;
        int zx = x[0] + (vor > 0 ? DX[richtung[0]] * vor : 0);
        int zy = y[0] + (vor > 0 ? DY[richtung[0]] * vor : 0);
        long besterAbstand = 0;
        int[] wahl = new int[4];
        for (int r = 0; r < 4; r++) {
            int nx = x[i] + DX[r], ny = y[i] + DY[r];
            if (r == zurueck || !offen(nx, ny)) continue;
            wahl[n++] = r;
            long d = (long) (nx - zx) * (nx - zx) + (long) (ny - zy) * (ny - zy);
            if (kraft > 0) d = -d;
            if (beste < 0 || d < besterAbstand) { beste = r; besterAbstand = d; }
        }
        if (n == 0) beste = offen(x[i] + DX[zurueck], y[i] + DY[zurueck]) ? zurueck : -1;
        else if (zufall.nextInt(5) == 0) beste = wahl[zufall.nextInt(n)];
        if (beste < 0) return;
        richtung[i] = beste;
        x[i] += DX[beste];
        y[i] += DY[beste];
    }

    /** Gleiches Feld oder aneinander vorbeigezogen. */
    private int treffen() {
        int ereignis = 0;
        for (int i = 1; i <= jaeger; i++) {
            if (warten[i] > 0) continue;
            boolean gleich = x[i] == x[0] && y[i] == y[0];
            boolean getauscht = altX[i] == x[0] && altY[i] == y[0] && altX[0] == x[i] && altY[0] == y[i];
            if (!gleich && !getauscht) continue;
            if (kraft > 0) {
                punkte += 200 << Math.min(3, kette++);
                x[i] = altX[i] = heimX;
                y[i] = altY[i] = heimY;
                warten[i] = 3f;
                ereignis |= JAGD;
            } else {
                leben--;
                vorbei = leben <= 0;
                figurenZurueck();
                return ereignis | GEFANGEN;
            }
        }
        return ereignis;
    }
}
