/*
 * Runs a brick game on top of SpielView, with the rules and state kept in BallLogik and this class
 * handling input, sound, effects and drawing. Dragging maps finger movement to paddle position,
 * and the side buttons move the paddle at a fixed speed. Each schritt advances the logic, turns
 * its event code into sound, sparks, shake or level text, and records a short ball trail.
 * feldGeaendert must run before drawing, because it sets the pixel scale massstab and origin
 * ox/oy. Every logical coordinate is then drawn as origin plus value times massstab.
 */
package de.zalnevex.design;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * Der Lichtball: ein Paddel schiesst den Ball auf sieben Reihen leuchtender Steine.
 * Faellt der Ball unten durch, ist einer der Baelle verloren.
 */
final class Lichtball extends SpielView {
    private static final int K_LINKS = 1;
    private static final int K_START = 2;
    private static final int K_RECHTS = 3;
    private BallLogik logik = new BallLogik(1.5f);
    private float seitenVerh = 1.5f;
    private float ox, oy, massstab;
    /**
     * Ring of recent ball positions, newest at index 0; spurN counts how many are valid.
     */
    private final float[] spurX = new float[10], spurY = new float[10];
    private int spurN;
    /**
     * levelText is a countdown in seconds that controls how long and how brightly the level banner
     * shows; trefferLeuchten fades from 1 to 0 at four units per second.
     */
    private float levelText, trefferLeuchten;
    private float paddelStart;
    private static final int[] FARBEN = {0xFFFB7185, 0xFFFBBF24, 0xFF6EE7B7, 0xFF66D9E7,
            0xFF9CCCF6, 0xFFA78BFA, 0xFFF472B6};

    Lichtball(Context c, Klang klang) {
        super(c, klang);
        knoepfe.add(new Knopf(K_LINKS, "◀", false));
        knoepfe.add(new Knopf(K_START, "▲", false));
        knoepfe.add(new Knopf(K_RECHTS, "▶", false));
    }

    @Override String schluessel() { return "lichtball"; }
    @Override String titel() { return "Lichtball"; }
    @Override String steuerHinweis() { return "Zieh mit dem Finger, das Paddel folgt.\nTippen oder ▲ schießt den Ball ab.\nLöse alle Steine, dann wartet das\nnächste Level. Drei Bälle hast du."; }
    @Override String info() {
        if (status == START) return "";
        return "Level " + logik.level + " · Bälle " + Math.max(0, logik.leben);
    }

    @Override float steuerHoehe(int h) { return Math.min(dp * 96f, h * 0.13f); }

    @Override void knoepfeAnordnen(RectF r) {
        float b = (r.width() - 24 * dp) / 3, x = r.left;
        for (int i = 0; i < 3; i++) { knoepfe.get(i).r.set(x, r.top + 4 * dp, x + b, r.bottom - 4 * dp); x += b + 12 * dp; }
    }

    @Override void feldGeaendert() {
        if (feld.width() <= 0) return;
        float moeglichB = feld.width() - dp * 8, moeglichH = feld.height() - dp * 8;
        // Height-to-width ratio clamped to 1.1..2.0. With a 392 by 792 pixel space, 792/392 is
        // about 2.02, which clamps to 2.0, and massstab becomes min(392, 396) = 392.
        seitenVerh = Math.max(1.1f, Math.min(2.0f, moeglichH / moeglichB));
        // massstab is the field width in pixels, chosen so that the width and massstab*verh both
        // fit. A running game keeps the height ratio of its own field.
        float verh = status == START ? seitenVerh : logik.hoehe;
        massstab = Math.min(moeglichB, moeglichH / verh);
        ox = feld.centerX() - massstab / 2;
        oy = feld.centerY() - massstab * verh / 2;
        // The logic is only rebuilt before a game starts, so a resize never wipes a game in
        // progress.
        if (status == START) logik = new BallLogik(seitenVerh);
    }

    @Override void neuesSpiel() {
        logik = new BallLogik(seitenVerh);
        spurN = 0;
        levelText = 1.6f;
        punkte = 0;
    }

    @Override void knopf(int id) { if (id == K_START) abschuss(); }

    private void abschuss() { if (logik.klebt) { logik.abschiessen(); klang.spielen(Klang.DREH); } }

    @Override void tippen(float x, float y) { abschuss(); }

    @Override void gesteBeginnt() { paddelStart = logik.paddelX; }

    @Override boolean ziehen(float dx, float dy) {
        if (massstab <= 0) return false;
        // Converts pixel movement into field-width units with a gain of 1.15, measured from the
        // paddle position saved when the gesture began; the gesture only counts as a drag once it
        // passes 6 dp.
        logik.paddelSetzen(paddelStart + dx / massstab * 1.15f);
        return Math.abs(dx) > dp * 6;
    }

    @Override void schritt(float dt) {
        float r = 0;
        if (knoepfe.get(0).unten) r -= 1;
        if (knoepfe.get(2).unten) r += 1;
        // Held buttons move the paddle 1.1 field widths per second, and pressing both cancels out.
        if (r != 0) logik.paddelSetzen(logik.paddelX + r * 1.1f * dt);
        levelText = Math.max(0, levelText - dt);
        trefferLeuchten = Math.max(0, trefferLeuchten - dt * 4);
        int ereignis = logik.schritt(dt);
        // The event position in pixels, where sparks are spawned.
        float wx = ox + logik.ereignisX * massstab, wy = oy + logik.ereignisY * massstab;
        switch (ereignis) {
            case 2:
                klang.spielen(Klang.LANDEN);
                trefferLeuchten = 1;
                break;
            case 3:
                klang.spielen(Klang.TICK);
                funken(wx, wy, FARBEN[logik.ereignisZeile % FARBEN.length], 5, 120);
                break;
            case 4:
                klang.spielen(Klang.ESSEN);
                funken(wx, wy, FARBEN[logik.ereignisZeile % FARBEN.length], 14, 200);
                haptik();
                break;
            case 5:
                spurN = 0;
                // Returns early when no balls remain, which skips the trail update and hands the
                // final score to spielVorbei.
                if (logik.vorbei()) { punkte = logik.punkte; spielVorbei(); return; }
                klang.spielen(Klang.SCHATTEN);
                wackeln(0.5f);
                break;
            case 6:
                klang.spielen(Klang.STUFE);
                funken(wx, wy, 0xFFFBBF24, 30, 260);
                levelText = 1.8f;
                spurN = 0;
                break;
        }
        punkte = logik.punkte;
        if (!logik.klebt) {
            // Shifts the trail back by one before storing the newest position; nothing is recorded
            // while the ball sticks to the paddle.
            System.arraycopy(spurX, 0, spurX, 1, spurX.length - 1);
            System.arraycopy(spurY, 0, spurY, 1, spurY.length - 1);
            spurX[0] = logik.bx; spurY[0] = logik.by;
            spurN = Math.min(spurX.length, spurN + 1);
        }
    }

    private final RectF r = new RectF();

    @Override void zeichneFeld(Canvas c) {
        if (massstab <= 0) return;
        float h = massstab * logik.hoehe;
        r.set(ox - 3 * dp, oy - 3 * dp, ox + massstab + 3 * dp, oy + h + 3 * dp);
        pFuell.setColor(0x660D1A30);
        c.drawRoundRect(r, 14 * dp, 14 * dp, pFuell);
        c.drawRoundRect(r, 14 * dp, 14 * dp, linie(0x4466D9E7, 1.2f * dp));
        float sb = massstab * BallLogik.steinBreite(), sh = massstab * BallLogik.steinHoehe();
        float rand = Math.min(sh * 0.35f, 7 * dp);
        for (int reihe = 0; reihe < 7; reihe++) {
            int f = FARBEN[reihe % FARBEN.length];
            for (int s = 0; s < 8; s++) {
                // lv is the brick's remaining strength; bricks at zero or below are skipped, and
                // higher values make the glow and fill stronger.
                int lv = logik.stein[reihe][s];
                if (lv <= 0) continue;
                float sx = ox + BallLogik.steinLinks(s) * massstab, sy = oy + BallLogik.steinOben(reihe) * massstab;
                r.set(sx, sy, sx + sb, sy + sh);
                glow(c, r.centerX(), r.centerY(), sb * 0.8f, f, 0.12f + 0.12f * lv / 3f);
                pFuell.setColor(argb(0.35f + 0.2f * lv, mische(f, 0xFF0D1A30, 0.45f)));
                c.drawRoundRect(r, rand, rand, pFuell);
                c.drawRoundRect(r, rand, rand, linie(argb(0.9f, f), 1.6f * dp));
                // Bricks with strength 2 or more get an inner highlight, which is brighter at 3
                // and above.
                if (lv >= 2) {
                    r.inset(sb * 0.18f, sh * 0.3f);
                    pFuell.setColor(argb(lv >= 3 ? 0.9f : 0.55f, mische(f, 0xFFFFFFFF, 0.35f)));
                    c.drawRoundRect(r, rand * 0.6f, rand * 0.6f, pFuell);
                }
            }
        }
        float py = oy + logik.paddelY() * massstab;
        float pl = ox + (logik.paddelX - logik.paddelB / 2) * massstab;
        float pr = ox + (logik.paddelX + logik.paddelB / 2) * massstab;
        glow(c, (pl + pr) / 2, py, (pr - pl) * 0.8f, 0xFF66D9E7, 0.35f + trefferLeuchten * 0.35f);
        // The paddle is 0.024 field widths tall, with its corner radius at half that height, which
        // makes the ends fully round.
        r.set(pl, py - massstab * 0.024f / 2, pr, py + massstab * 0.024f / 2);
        pFuell.setColor(mische(0xFF2C4A66, 0xFF66D9E7, 0.45f + trefferLeuchten * 0.4f));
        c.drawRoundRect(r, massstab * 0.024f / 2, massstab * 0.024f / 2, pFuell);
        c.drawRoundRect(r, massstab * 0.024f / 2, massstab * 0.024f / 2, linie(0xFFEDF5FF, 1.2f * dp));
        float br = massstab * 0.017f;
        // Draws from oldest to newest and skips index 0, where the ball itself is drawn. Alpha
        // fades with age, so i=9 gives a=0.1.
        for (int i = spurN - 1; i >= 1; i--) {
            float a = 1f - i / (float) spurX.length;
            pFuell.setColor(argb(a * 0.35f, 0xFF66D9E7));
            c.drawCircle(ox + spurX[i] * massstab, oy + spurY[i] * massstab, br * (0.4f + 0.6f * a), pFuell);
        }
        float bxp = ox + logik.bx * massstab, byp = oy + logik.by * massstab;
        glow(c, bxp, byp, br * 5, 0xFF66D9E7, 0.8f);
        pFuell.setColor(0xFFEDF5FF);
        c.drawCircle(bxp, byp, br, pFuell);
        pText.setTextSize(15 * dp);
        if (status == LAEUFT && levelText > 0) {
            // The banner fades out during its final second, because alpha is min(1, levelText).
            pText.setColor(argb(Math.min(1f, levelText), 0xFFFBBF24));
            pText.setTextSize(26 * dp);
            c.drawText("Level " + logik.level, feld.centerX(), oy + massstab * 0.57f, pText);
        }
        if (status == LAEUFT && logik.klebt) {
            pText.setTextSize(14 * dp);
            // Alpha pulses between 0.2 and 1.0 with a sine of the elapsed time.
            pText.setColor(argb(0.6f + (float) Math.sin(zeit * 4) * 0.4f, 0xFF9CCCF6));
            c.drawText("Tippen zum Abschießen", feld.centerX(), py - 34 * dp, pText);
        }
        // Shows one dot for each reserve ball, which is leben minus the ball in play.
        for (int i = 0; i < logik.leben - 1; i++) {
            float bx = ox + (12 + i * 16) * dp, by = oy + h - 10 * dp;
            pFuell.setColor(argb(0.8f, 0xFF66D9E7));
            c.drawCircle(bx, by, 4 * dp, pFuell);
        }
    }
}
