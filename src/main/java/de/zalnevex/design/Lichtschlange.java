package de.zalnevex.design;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;

/** Lichtschlange: Lichtpunkte fressen, wachsen, weder Rand noch sich selbst berühren. */
final class Lichtschlange extends SpielView {

    private static final int K_LINKS = 1, K_RECHTS = 2;
    private static final int SPALTEN = 16;

    private SchlangenLogik logik = new SchlangenLogik(SPALTEN, 24, zufall);
    private int zeilen = 24;
    private float zelle, ox, oy;
    private float totZeit;
    private final RectF r = new RectF();

    Lichtschlange(Context c, Klang klang) {
        super(c, klang);
        Knopf links = new Knopf(K_LINKS, "↰", false);
        links.unter = "links";
        knoepfe.add(links);
        Knopf rechts = new Knopf(K_RECHTS, "↱", false);
        rechts.unter = "rechts";
        knoepfe.add(rechts);
    }

    @Override String schluessel() { return "lichtschlange"; }
    @Override String titel() { return "Lichtschlange"; }
    @Override String steuerHinweis() {
        return "Wisch in die Richtung, in die die Schlange\n"
                + "ziehen soll, oder dreh sie mit ↰ und ↱.\n"
                + "Jeder Lichtpunkt lässt sie wachsen.\n"
                + "Rand und eigener Schwanz beenden das Spiel.";
    }
    @Override String info() {
        if (status == START) return "";
        return "Länge " + logik.koerper.size() + " · Stufe " + logik.stufe;
    }

    @Override float steuerHoehe(int h) { return Math.min(dp * 90f, h * 0.13f); }

    @Override void knoepfeAnordnen(RectF b) {
        float w = (b.width() - 14 * dp) / 2;
        knoepfe.get(0).r.set(b.left, b.top + 4 * dp, b.left + w, b.bottom - 4 * dp);
        knoepfe.get(1).r.set(b.right - w, b.top + 4 * dp, b.right, b.bottom - 4 * dp);
    }

    @Override void feldGeaendert() {
        if (feld.width() <= 0 || feld.height() <= 0) return;
        float breit = feld.width() - 8 * dp, hoch = feld.height() - 8 * dp;
        // The width holds 16 columns; the rows follow the aspect ratio, 10 to 32.
        int z = Math.max(10, Math.min(32, (int) (hoch / (breit / SPALTEN))));
        if (status != START) z = logik.zeilen;
        zelle = Math.min(breit / SPALTEN, hoch / z);
        ox = feld.centerX() - zelle * SPALTEN / 2;
        oy = feld.centerY() - zelle * z / 2;
        if (status == START) {
            zeilen = z;
            logik = new SchlangenLogik(SPALTEN, zeilen, zufall);
        }
    }

    @Override void neuesSpiel() {
        logik = new SchlangenLogik(SPALTEN, zeilen, zufall);
        totZeit = 0;
    }

    @Override void knopf(int id) {
        if (id == K_LINKS) logik.steuerung.linksDrehen();
        else logik.steuerung.rechtsDrehen();
    }

    @Override void wischen(int richtung) {
        if (logik.steuerung.absolut(richtung)) haptik();
    }

    private float mx(int feldNr) { return ox + (feldNr % logik.spalten + 0.5f) * zelle; }
    private float my(int feldNr) { return oy + (feldNr / logik.spalten + 0.5f) * zelle; }

    @Override void schritt(float dt) {
        if (logik.tot) {
            if ((totZeit += dt) > 0.9f) spielVorbei();
            return;
        }
        int k = logik.kopf();
        int ereignis = logik.schritt(dt);
        punkte = logik.punkte;
        if (ereignis == SchlangenLogik.TOT) {
            klang.spielen(Klang.SCHATTEN);
            wackeln(0.7f);
            funken(mx(k), my(k), KORALLE, 18, 180);
        } else if (ereignis != SchlangenLogik.NICHTS) {
            int kopf = logik.kopf();
            klang.spielen(ereignis == SchlangenLogik.STUFE ? Klang.STUFE : Klang.ESSEN);
            funken(mx(kopf), my(kopf), GOLD, ereignis == SchlangenLogik.STUFE ? 24 : 10, 150);
            haptik();
        }
    }

    @Override void zeichneFeld(Canvas c) {
        if (zelle <= 0) return;
        // The logic may still have the rows of an older layout until the next game.
        r.set(ox - 3 * dp, oy - 3 * dp, ox + zelle * logik.spalten + 3 * dp,
                oy + zelle * logik.zeilen + 3 * dp);
        pFuell.setColor(0x660D1A30);
        c.drawRoundRect(r, 10 * dp, 10 * dp, pFuell);
        c.drawRoundRect(r, 10 * dp, 10 * dp, linie(logik.tot ? 0x88FB7185 : 0x4466D9E7, 1.2f * dp));
        pFuell.setColor(0x229CCCF6);
        for (int i = 0; i < logik.spalten * logik.zeilen; i++)
            c.drawCircle(mx(i), my(i), 1.2f * dp, pFuell);

        if (logik.futter >= 0) {
            float p = 0.75f + 0.25f * (float) Math.sin(zeit * 5);
            glow(c, mx(logik.futter), my(logik.futter), zelle * 1.6f, GOLD, 0.6f * p);
            pFuell.setColor(0xFFFFE9A8);
            c.drawCircle(mx(logik.futter), my(logik.futter), zelle * 0.22f * (0.8f + 0.2f * p), pFuell);
        }

        // Der Körper als Band von Feldmitte zu Feldmitte, vom Schwanz zum Kopf.
        int n = logik.koerper.size(), i = 0, vor = -1;
        Integer[] teile = logik.koerper.toArray(new Integer[0]);
        for (int j = n - 1; j >= 0; j--, i++) {
            int f = teile[j];
            int farbe = logik.tot ? KORALLE : mische(AKZENT, MINZE, i / (float) Math.max(1, n - 1));
            if (vor >= 0) {
                c.drawLine(mx(vor), my(vor), mx(f), my(f), linie(argb(0.85f, farbe), zelle * 0.62f));
            } else {
                pFuell.setColor(argb(0.85f, farbe));
                c.drawCircle(mx(f), my(f), zelle * 0.31f, pFuell);
            }
            vor = f;
        }
        int k = logik.kopf();
        glow(c, mx(k), my(k), zelle * 1.4f, logik.tot ? KORALLE : MINZE, 0.55f);
        pFuell.setColor(TEXT);
        c.drawCircle(mx(k), my(k), zelle * 0.2f, pFuell);
    }
}
