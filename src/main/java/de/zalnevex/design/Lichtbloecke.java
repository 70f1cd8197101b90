package de.zalnevex.design;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;

/** Lichtblöcke: fallende Steine zu vollen Reihen legen. */
final class Lichtbloecke extends SpielView {

    private static final int K_LINKS = 1, K_RUNTER = 2, K_RECHTS = 3, K_DREHEN = 4, K_FALLEN = 5;
    private static final int[] FARBEN = {0xFF66D9E7, 0xFFFBBF24, 0xFFA78BFA, 0xFF6EE7B7,
            0xFFFB7185, 0xFF9CCCF6, 0xFFF472B6};

    private BlockLogik logik = new BlockLogik(zufall);
    private float zelle, ox, oy;
    private float endeIn;
    private final RectF r = new RectF();

    Lichtbloecke(Context c, Klang klang) {
        super(c, klang);
        knoepfe.add(new Knopf(K_LINKS, "◀", true));
        knoepfe.add(new Knopf(K_RUNTER, "▼", true));
        knoepfe.add(new Knopf(K_RECHTS, "▶", true));
        Knopf drehen = new Knopf(K_DREHEN, "⟳", false);
        drehen.unter = "Drehen";
        knoepfe.add(drehen);
        Knopf fallen = new Knopf(K_FALLEN, "⤓", false);
        fallen.unter = "Ablegen";
        knoepfe.add(fallen);
    }

    @Override String schluessel() { return "lichtbloecke"; }
    @Override String titel() { return "Lichtblöcke"; }
    @Override String steuerHinweis() {
        return "Schieb die fallenden Steine mit ◀ ▶,\n"
                + "drehe mit ⟳ oder einem Tipp ins Feld.\n"
                + "Volle Reihen leuchten auf und verschwinden.\n"
                + "Wisch nach unten legt den Stein sofort ab.";
    }
    @Override String info() {
        if (status == START) return "";
        return "Stufe " + logik.stufe + " · " + logik.linien + " Reihen";
    }

    @Override float steuerHoehe(int h) { return Math.min(dp * 100f, h * 0.15f); }

    @Override void knoepfeAnordnen(RectF b) {
        // Five equal buttons with 8 dp gaps.
        float w = (b.width() - 32 * dp) / 5, x = b.left;
        for (Knopf k : knoepfe) {
            k.r.set(x, b.top + 4 * dp, x + w, b.bottom - 4 * dp);
            x += w + 8 * dp;
        }
    }

    @Override void feldGeaendert() {
        // The board takes 10 columns plus 5 for the preview beside it.
        zelle = Math.max(0, Math.min((feld.width() - 8 * dp) / 15f, (feld.height() - 8 * dp) / 20f));
        ox = feld.centerX() - zelle * 15 / 2;
        oy = feld.centerY() - zelle * 10;
        if (status == START) logik = new BlockLogik(zufall);
    }

    @Override void neuesSpiel() {
        logik = new BlockLogik(zufall);
        endeIn = 0;
    }

    @Override void knopf(int id) {
        switch (id) {
            case K_LINKS: if (logik.schieben(-1)) klang.spielen(Klang.TICK); break;
            case K_RECHTS: if (logik.schieben(1)) klang.spielen(Klang.TICK); break;
            case K_RUNTER: melden(logik.runter()); break;
            case K_DREHEN: drehen(); break;
            default: melden(logik.fallenLassen()); break;
        }
    }

    private void drehen() {
        if (logik.drehen(1)) klang.spielen(Klang.DREH);
    }

    @Override void tippen(float x, float y) { drehen(); }

    @Override void wischen(int richtung) {
        if (richtung == LINKS) knopf(K_LINKS);
        else if (richtung == RECHTS) knopf(K_RECHTS);
        else if (richtung == HOCH) drehen();
        else knopf(K_FALLEN);
    }

    @Override void schritt(float dt) {
        if (logik.vorbei) {
            // A short pause so the full stack can be seen before the end screen.
            if ((endeIn += dt) > 0.8f) spielVorbei();
            return;
        }
        melden(logik.schritt(dt));
    }

    private void melden(int ereignis) {
        punkte = logik.punkte;
        if (ereignis == BlockLogik.NICHTS) return;
        if (ereignis == BlockLogik.VORBEI) {
            wackeln(0.8f);
            return;
        }
        if (ereignis == BlockLogik.GELANDET) {
            klang.spielen(Klang.LANDEN);
            return;
        }
        klang.spielen(ereignis == BlockLogik.STUFE ? Klang.STUFE : Klang.LINIE);
        for (int i = 0; i < logik.geloeschtZahl; i++) {
            float zy = oy + (logik.geloescht[i] + 0.5f) * zelle;
            for (int s = 0; s < BlockLogik.BREITE; s += 2)
                funken(ox + (s + 1) * zelle, zy, FARBEN[s % FARBEN.length], 3, 140);
        }
        if (logik.geloeschtZahl == 4) wackeln(0.5f);
        haptik();
    }

    @Override void zeichneFeld(Canvas c) {
        if (zelle <= 0) return;
        r.set(ox - 3 * dp, oy - 3 * dp, ox + zelle * 10 + 3 * dp, oy + zelle * 20 + 3 * dp);
        pFuell.setColor(0x660D1A30);
        c.drawRoundRect(r, 10 * dp, 10 * dp, pFuell);
        c.drawRoundRect(r, 10 * dp, 10 * dp, linie(0x4466D9E7, 1.2f * dp));
        for (int z = 0; z < BlockLogik.HOEHE; z++)
            for (int s = 0; s < BlockLogik.BREITE; s++)
                if (logik.feld[z][s] != 0) block(c, ox + s * zelle, oy + z * zelle, zelle,
                        FARBEN[logik.feld[z][s] - 1], 1f);
        if (!logik.vorbei) {
            int g = logik.geisterY();
            for (int i = 0; i < 4; i++) {
                float bx = ox + (logik.x + BlockLogik.zelleX(logik.art, logik.drehung, i)) * zelle;
                int gz = g + BlockLogik.zelleY(logik.art, logik.drehung, i);
                int fz = logik.y + BlockLogik.zelleY(logik.art, logik.drehung, i);
                if (gz >= 0) {
                    r.set(bx + 2 * dp, oy + gz * zelle + 2 * dp, bx + zelle - 2 * dp, oy + (gz + 1) * zelle - 2 * dp);
                    c.drawRoundRect(r, 3 * dp, 3 * dp, linie(argb(0.35f, FARBEN[logik.art]), 1.2f * dp));
                }
                if (fz >= 0) block(c, bx, oy + fz * zelle, zelle, FARBEN[logik.art], 1f);
            }
        }
        // Vorschau rechts neben dem Feld, halb so groß.
        float px = ox + zelle * 11, py = oy + zelle;
        pText.setTextSize(11 * dp);
        pText.setColor(GEDAEMPFT);
        c.drawText("NÄCHSTER", px + zelle * 2, py, pText);
        float k = zelle * 0.8f;
        for (int i = 0; i < 4; i++)
            block(c, px + zelle * 0.4f + BlockLogik.zelleX(logik.naechste, 0, i) * k,
                    py + zelle * 0.6f + BlockLogik.zelleY(logik.naechste, 0, i) * k, k,
                    FARBEN[logik.naechste], 0.85f);
    }

    private void block(Canvas c, float x, float y, float g, int farbe, float a) {
        r.set(x + 1.5f * dp, y + 1.5f * dp, x + g - 1.5f * dp, y + g - 1.5f * dp);
        glow(c, r.centerX(), r.centerY(), g * 0.9f, farbe, 0.18f * a);
        pFuell.setColor(argb(0.7f * a, mische(farbe, 0xFF0D1A30, 0.4f)));
        c.drawRoundRect(r, 3 * dp, 3 * dp, pFuell);
        c.drawRoundRect(r, 3 * dp, 3 * dp, linie(argb(0.95f * a, farbe), 1.4f * dp));
    }
}
