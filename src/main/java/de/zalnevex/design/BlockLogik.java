package de.zalnevex.design;

import java.util.Random;

/**
 * Fallende Blöcke auf einem 10×20-Feld, reine Logik ohne Android. Zeile 0 ist oben.
 */
final class BlockLogik {

    static final int BREITE = 10, HOEHE = 20;

    /** Ereignisse eines Schritts. */
    static final int NICHTS = 0, GELANDET = 1, LINIE = 2, STUFE = 3, VORBEI = 4;

    /** Die sieben Steine als Zellen {x,y} in ihrem Drehkasten (3×3, I und O eigen). */
    private static final int[][][] FORMEN = {
            {{0, 1}, {1, 1}, {2, 1}, {3, 1}},  // I
            {{0, 0}, {1, 0}, {0, 1}, {1, 1}},  // O
            {{1, 0}, {0, 1}, {1, 1}, {2, 1}},  // T
            {{1, 0}, {2, 0}, {0, 1}, {1, 1}},  // S
            {{0, 0}, {1, 0}, {1, 1}, {2, 1}},  // Z
            {{0, 0}, {0, 1}, {1, 1}, {2, 1}},  // J
            {{2, 0}, {0, 1}, {1, 1}, {2, 1}},  // L
    };
    private static final int[] KASTEN = {4, 2, 3, 3, 3, 3, 3};
    /** Seitliche Ausweichschritte beim Drehen, dann einer nach oben. */
    private static final int[][] AUSWEICHEN = {{0, 0}, {-1, 0}, {1, 0}, {-2, 0}, {2, 0}, {0, -1}};

    /** 0 = leer, sonst Steinart + 1. */
    final int[][] feld = new int[HOEHE][BREITE];
    int art, naechste, drehung, x, y;
    int punkte, linien, stufe = 1;
    boolean vorbei;
    /** Zeilen, die beim letzten Landen verschwanden (für Funken). */
    final int[] geloescht = new int[4];
    int geloeschtZahl;

    private final Random zufall;
    private final int[] beutel = new int[7];
    private int beutelRest;
    private float fall;

    BlockLogik(Random zufall) {
        this.zufall = zufall;
        naechste = ziehen();
        neuerStein();
    }

    /** Sieben-Beutel: jede Steinart einmal je Runde von sieben. */
    private int ziehen() {
        if (beutelRest == 0) {
            for (int i = 0; i < 7; i++) beutel[i] = i;
            beutelRest = 7;
        }
        int i = zufall.nextInt(beutelRest);
        int a = beutel[i];
        beutel[i] = beutel[--beutelRest];
        return a;
    }

    private void neuerStein() {
        art = naechste;
        naechste = ziehen();
        drehung = 0;
        x = (BREITE - KASTEN[art]) / 2;
        y = 0;
        fall = 0;
        if (!passt(art, drehung, x, y)) vorbei = true;
    }

    /** Zelle {@code i} (0..3) eines Steins in Drehung {@code d}, relativ zum Kasten. */
    static int zelleX(int art, int d, int i) {
        int n = KASTEN[art], cx = FORMEN[art][i][0], cy = FORMEN[art][i][1];
        for (int k = 0; k < d; k++) { int t = cx; cx = n - 1 - cy; cy = t; }
        return cx;
    }

    static int zelleY(int art, int d, int i) {
        int n = KASTEN[art], cx = FORMEN[art][i][0], cy = FORMEN[art][i][1];
        for (int k = 0; k < d; k++) { int t = cx; cx = n - 1 - cy; cy = t; }
        return cy;
    }

    boolean passt(int a, int d, int px, int py) {
        for (int i = 0; i < 4; i++) {
            int fx = px + zelleX(a, d, i), fy = py + zelleY(a, d, i);
            if (fx < 0 || fx >= BREITE || fy >= HOEHE) return false;
            if (fy >= 0 && feld[fy][fx] != 0) return false;
        }
        return true;
    }

    boolean schieben(int dx) {
        if (vorbei || !passt(art, drehung, x + dx, y)) return false;
        x += dx;
        return true;
    }

    /** Dreht um eine Vierteldrehung (1 rechts, -1 links) und weicht bei Bedarf aus. */
    boolean drehen(int richtung) {
        if (vorbei) return false;
        int d = (drehung + richtung + 4) % 4;
        for (int[] a : AUSWEICHEN) {
            if (passt(art, d, x + a[0], y + a[1])) {
                drehung = d;
                x += a[0];
                y += a[1];
                return true;
            }
        }
        return false;
    }

    /** Eine Zeile tiefer (1 Punkt); landet, wenn es nicht weitergeht. */
    int runter() {
        if (vorbei) return NICHTS;
        fall = 0;
        if (passt(art, drehung, x, y + 1)) {
            y++;
            punkte++;
            return NICHTS;
        }
        return landen();
    }

    /** Ganz nach unten (2 Punkte je Zeile) und sofort landen. */
    int fallenLassen() {
        if (vorbei) return NICHTS;
        int z = geisterY() - y;
        y += z;
        punkte += 2 * z;
        return landen();
    }

    /** Tiefste freie Lage des fallenden Steins. */
    int geisterY() {
        int g = y;
        while (passt(art, drehung, x, g + 1)) g++;
        return g;
    }

    float fallZeit() {
        // 0.8 s per row at level 1, 0.08 s from level 11 on.
        return Math.max(0.08f, 0.8f - (stufe - 1) * 0.072f);
    }

    int schritt(float dt) {
        if (vorbei) return NICHTS;
        fall += dt;
        if (fall < fallZeit()) return NICHTS;
        fall = 0;
        if (passt(art, drehung, x, y + 1)) {
            y++;
            return NICHTS;
        }
        return landen();
    }

    private int landen() {
        for (int i = 0; i < 4; i++) {
            int fy = y + zelleY(art, drehung, i);
            // A cell above the top means the stack has overflowed.
            if (fy < 0) { vorbei = true; return VORBEI; }
            feld[fy][x + zelleX(art, drehung, i)] = art + 1;
        }
        geloeschtZahl = 0;
        for (int r = 0; r < HOEHE; r++) {
            boolean voll = true;
            for (int c = 0; c < BREITE && voll; c++) voll = feld[r][c] != 0;
            if (!voll) continue;
            geloescht[geloeschtZahl++] = r;
            for (int z = r; z > 0; z--) System.arraycopy(feld[z - 1], 0, feld[z], 0, BREITE);
            feld[0] = new int[BREITE];
        }
        int ereignis = GELANDET;
        if (geloeschtZahl > 0) {
            punkte += new int[]{0, 100, 300, 500, 800}[geloeschtZahl] * stufe;
            linien += geloeschtZahl;
            ereignis = LINIE;
            if (linien / 10 + 1 > stufe) {
                stufe = linien / 10 + 1;
                ereignis = STUFE;
            }
        }
        neuerStein();
        return vorbei ? VORBEI : ereignis;
    }
}
