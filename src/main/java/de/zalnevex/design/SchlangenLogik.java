package de.zalnevex.design;

import java.util.ArrayDeque;
import java.util.Random;

/**
 * Schlange auf einem Raster, reine Logik ohne Android. Gelenkt wird über
 * {@link SchlangenSteuerung}; je Takt zieht der Kopf ein Feld weiter.
 */
final class SchlangenLogik {

    /** Ereignisse eines Schritts; gemeldet wird das höchste. */
    static final int NICHTS = 0, GEGESSEN = 1, STUFE = 2, TOT = 3;
    /** Schritt je Richtung von {@link SchlangenSteuerung}. */
    private static final int[] DX = {1, 0, -1, 0}, DY = {0, 1, 0, -1};

    final int spalten, zeilen;
    /** Körperfelder als {@code x + y·spalten}, der Kopf zuerst. */
    final ArrayDeque<Integer> koerper = new ArrayDeque<>();
    final SchlangenSteuerung steuerung = new SchlangenSteuerung(SchlangenSteuerung.RECHTS);
    int futter = -1;
    int punkte, gegessen, stufe = 1;
    boolean tot;

    private final boolean[] belegt;
    private final Random zufall;
    private int wachsen;
    private float akku;

    SchlangenLogik(int spalten, int zeilen, Random zufall) {
        this.spalten = Math.max(8, spalten);
        this.zeilen = Math.max(8, zeilen);
        this.zufall = zufall;
        belegt = new boolean[this.spalten * this.zeilen];
        int y = this.zeilen / 2;
        for (int x = 4; x >= 2; x--) {
            koerper.addLast(x + y * this.spalten);
            belegt[x + y * this.spalten] = true;
        }
        futterLegen();
    }

    /** Sekunden je Feld: 0.16 zu Beginn, je Stufe schneller, nie unter 0.06. */
    float takt() {
        return Math.max(0.06f, 0.16f - (stufe - 1) * 0.012f);
    }

    int kopf() { return koerper.peekFirst(); }

    private void futterLegen() {
        int frei = belegt.length - koerper.size();
        futter = -1;
        if (frei <= 0) return;
        int n = zufall.nextInt(frei);
        for (int i = 0; i < belegt.length; i++) {
            if (belegt[i]) continue;
            if (n-- == 0) { futter = i; return; }
        }
    }

    int schritt(float dt) {
        if (tot) return NICHTS;
        akku += dt;
        int ereignis = NICHTS;
        while (akku >= takt() && !tot) {
            akku -= takt();
            ereignis = Math.max(ereignis, zug());
        }
        return ereignis;
    }

    private int zug() {
        int r = steuerung.takt();
        int k = kopf();
        int x = k % spalten + DX[r], y = k / spalten + DY[r];
        if (x < 0 || y < 0 || x >= spalten || y >= zeilen) { tot = true; return TOT; }
        int neu = x + y * spalten;
        // The tail leaves its cell in this move unless the snake is growing, so the head may
        // follow it directly.
        if (belegt[neu] && (wachsen > 0 || neu != koerper.peekLast())) { tot = true; return TOT; }
        if (wachsen == 0) belegt[koerper.pollLast()] = false;
        else wachsen--;
        koerper.addFirst(neu);
        belegt[neu] = true;
        if (neu != futter) return NICHTS;
        gegessen++;
        punkte += 10 * stufe;
        wachsen += 2;
        futterLegen();
        // Every 5 pieces of food raise the level; a full board ends the game.
        if (futter < 0) { tot = true; return TOT; }
        if (gegessen % 5 == 0) { stufe++; return STUFE; }
        return GEGESSEN;
    }
}
