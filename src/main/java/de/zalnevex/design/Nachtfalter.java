/*
 * Runs the moth game: each tap makes the moth flap and rise, and the moth has to fly through the
 * gaps between lanterns. schritt advances the FalterLogik state each frame, turns passes and the
 * death into sounds and sparks, and calls spielVorbei 0.9 s after death. zeichneFeld turns world
 * units (fractions of the field height) into pixels as origin plus value times hoehe, then draws
 * the moon, two parallax hill layers, four lanterns, the moth and the ground. The drawing helpers
 * all reuse the same two objects, r and pfad.
 */
package de.zalnevex.design;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;

/** Nachtfalter: flattern, Laternen durchfliegen. */
final class Nachtfalter extends SpielView {

    /**
     * Warm lantern colour, used for the glow, the glass fill and the sparks after each pass.
     */
    private static final int WARM = 0xFFFFD58A;

    /**
     * Replaced as a whole by a new FalterLogik rather than reset, so every game and every resize
     * gets fresh lantern positions.
     */
    private FalterLogik logik;
    private float breiteE = 0.6f;   // Weltbreite in Einheiten, passt zum Feld
    /**
     * Field height in pixels and the scale for all world units; it stays 0 until feldGeaendert
     * sees a positive height, and zeichneFeld draws nothing until then.
     */
    private float hoehe;
    private float ox, oy;
    /**
     * Set to 1 on each tap and reduced by 4 per second in schritt, so it returns to 0 after 0.25
     * s.
     */
    private float fluegel;          // Schlag-Animation
    private float totZeit;
    /**
     * Not reset by neuesSpiel, so the hills carry on from where the last game stopped.
     */
    private float weg;              // Strecke für die Bodenbewegung
    /**
     * Scratch objects shared by every drawing helper; each use sets them again right before
     * drawing.
     */
    private final RectF r = new RectF();
    private final Path pfad = new Path();

    Nachtfalter(Context context, Klang klang) {
        super(context, klang);
        // Uses the default width of 0.6 because the field size is not known yet.
        logik = new FalterLogik(breiteE, zufall);
    }

    @Override String schluessel() { return "nachtfalter"; }
    @Override String titel() { return "Nachtfalter"; }
    @Override String steuerHinweis() {
        return "Tippe irgendwo: der Falter schlägt\n"
                + "mit den Flügeln und steigt. Flieg durch\n"
                + "die Lücken zwischen den Laternen.\n"
                + "Jede Laterne bringt einen Punkt.";
    }
    @Override String info() {
        return "";
    }
    @Override float steuerHoehe(int h) {
        // The control strip is always 24 dp, whatever the height passed in.
        return dp * 24;
    }

    @Override void feldGeaendert() {
        // Skips a zero field height, which would otherwise be divided by below.
        if (feld.height() <= 0) return;
        hoehe = feld.height();
        ox = feld.left;
        oy = feld.top;
        // World units are fractions of the field height, so the width is the aspect ratio: a 1080
        // × 1800 px field gives 0.6. In any status other than START the current world keeps its old
        // width until neuesSpiel builds a new one.
        breiteE = feld.width() / hoehe;   // Weltbreite passt zum Feld
        // Frische Welt mit der neuen Breite, nur bei Status START.
        if (status == START) logik = new FalterLogik(breiteE, zufall);
    }

    @Override void neuesSpiel() {
        logik = new FalterLogik(breiteE, zufall);
        totZeit = 0f;
    }

    @Override void beruehrtStart(float x, float y) {
        // Taps after death are ignored, and so is the flap sound.
        if (logik.tot) return;
        logik.schlag();
        fluegel = 1f;
        klang.spielen(Klang.DREH);
    }

    @Override void schritt(float dt) {
        fluegel = Math.max(0f, fluegel - dt * 4f);
        // The hills scroll only while the moth is flying, not while it hovers waiting for the
        // first tap or after it has died.
        if (!logik.bereit && !logik.tot) weg += logik.tempo() * dt;

        // Captured before the step so that the death effects below fire only on the frame where
        // tot turns true.
        boolean vorher = logik.tot;
        boolean durch = logik.schritt(dt);
        if (durch) {
            klang.spielen(Klang.ESSEN);
            // Sparks start at the moth's pixel position, converted from world units the same way
            // zeichneFeld does it.
            funken(ox + logik.falterX * hoehe, oy + logik.y * hoehe, WARM, 8, 120f);
        }
        punkte = logik.punkte;

        if (logik.tot) {
            if (!vorher) {
                klang.spielen(Klang.SCHATTEN);
                wackeln(0.6f);
                funken(ox + logik.falterX * hoehe, oy + logik.y * hoehe,
                        0xFF9CCCF6, 18, 180f);
            }
            totZeit += dt;
            // Lets the death sparks and the shake play for 0.9 s before the game-over screen.
            if (totZeit > 0.9f) spielVorbei();
        }
    }

    @Override void zeichneFeld(Canvas c) {
        if (hoehe <= 0) return;
        // The clip reaches 10 dp past each side so shapes at the field edge are not cut off; it is
        // restored before the prompt text.
        int kopf = c.save();
        c.clipRect(feld.left - dp * 10, feld.top, feld.right + dp * 10, feld.bottom);

        // Mond
        float mx = feld.right - feld.width() * 0.2f, my = oy + hoehe * 0.14f;
        // The moon sits 20% of the field width in from the right and 14% of the height down.
        glow(c, mx, my, 70f * dp, 0xFF9CCCF6, 0.35f);
        pFuell.setColor(0xFFE8F1FF);
        c.drawCircle(mx, my, 16f * dp, pFuell);
        // A dark circle offset by 7 dp right and 4 dp up covers most of the moon and leaves a
        // crescent.
        pFuell.setColor(0xFF0B1428);           // Sichel
        c.drawCircle(mx + 7f * dp, my - 4f * dp, 14f * dp, pFuell);

        // Hügel im Parallax
        huegel(c, 0.35f, 0.86f, 0.07f, 0xFF0E1C33, 2.3f);
        // The nearer layer scrolls at factor 0.60 against 0.35, sits lower and has a flatter wave,
        // which gives the parallax.
        huegel(c, 0.60f, 0.93f, 0.05f, 0xFF12233D, 3.7f);

        // Laternen
        for (int i = 0; i < 4; i++) laterne(c, i);

        // Falter
        falter(c);

        // Boden der Welt
        pFuell.setColor(0xFF0A1528);
        // A 3 dp strip along the bottom, as wide as the clip.
        c.drawRect(feld.left - dp * 10, feld.bottom - dp * 3,
                feld.right + dp * 10, feld.bottom, pFuell);

        c.restoreToCount(kopf);

        // Shown only while running and before the first tap; the alpha pulses between 0.30 and 1.0
        // as 0.65 ± 0.35·sin.
        if (status == LAEUFT && logik.bereit) {
            pText.setTextSize(16f * dp);
            pText.setColor(argb(0.65f + 0.35f * (float) Math.sin(zeit * 4), 0xFF9CCCF6));
            c.drawText("Tippen zum Losfliegen", feld.centerX(), oy + hoehe * 0.68f, pText);
        }
    }

    /**
     * Builds a closed shape from the bottom-left corner through 25 sampled wave points to the
     * bottom-right corner. The top edge lies at basis − wellenHoehe·f, and f stays between 0.2 and
     * 1.0. For the back layer (basis 0.86, wave 0.07) the edge moves between 0.79 and 0.846 field
     * heights.
     */
    private void huegel(Canvas c, float paraFak, float basis, float wellenHoehe,
                        int farbe, float frequenz) {
        float h = hoehe;
        // A smaller paraFak turns the same distance into a smaller offset, so that layer moves
        // more slowly.
        float versatz = weg * paraFak;
        pfad.reset();
        pfad.moveTo(feld.left - dp * 10, feld.bottom);
        int n = 24;
        for (int i = 0; i <= n; i++) {
            float t = i / (float) n;
            float x = feld.left - dp * 10 + (feld.width() + dp * 20) * t;
            // World position across the field plus the scrolled offset, scaled by frequenz as the
            // wave frequency.
            float wx = (t * breiteE + versatz) * frequenz;
            float yy = oy + (basis - wellenHoehe * (0.6f
                    + 0.4f * (float) Math.sin(wx * 2.1f) * (float) Math.cos(wx * 0.7f))) * h;
            pfad.lineTo(x, yy);
        }
        pfad.lineTo(feld.right + dp * 10, feld.bottom);
        pfad.close();
        pFuell.setColor(farbe);
        c.drawPath(pfad, pFuell);
    }

    private void laterne(Canvas c, int i) {
        float h = hoehe;
        // World x times the field height, plus the field's left edge; e.g. lx 0.3 on an 1800 px
        // field lies 540 px in.
        float x = ox + logik.lx[i] * h;
        // Lantern width is 8.5% of the field height, e.g. 153 px on an 1800 px field.
        float breite = h * 0.085f;
        // Nur nahe Laternen zeichnen
        if (x < feld.left - breite * 2 || x > feld.right + breite * 2) return;
        float lueckenMitte = logik.lueckenMitte[i];
        float g = logik.groesse[i];
        // The gap is centred on lueckenMitte with height g, both in field heights.
        float oben = oy + (lueckenMitte - g / 2) * h, unten = oy + (lueckenMitte + g / 2) * h;
        boolean gezaehlt = logik.gezaehlt[i];
        // Lanterns that have already been counted glow brighter, at 0.9 against 0.6.
        float helligkeit = gezaehlt ? 0.9f : 0.6f;

        // Lichtschein
        glow(c, x, oben - breite * 0.3f, breite * 2.6f, WARM, helligkeit * 0.45f);
        glow(c, x, unten + breite * 0.3f, breite * 2.6f, WARM, helligkeit * 0.45f);

        // Träger: dunkle Stäbe nach oben und unten
        pFuell.setColor(0xFF1A2B45);
        float sw = breite * 0.34f;
        // The upper pole runs from 10 dp above the field down to the upper cap; the lower one runs
        // from the lower cap to the field bottom.
        c.drawRect(x - sw / 2, oy - dp * 10, x + sw / 2, oben - breite * 0.6f, pFuell);
        c.drawRect(x - sw / 2, unten + breite * 0.6f, x + sw / 2, feld.bottom, pFuell);
        linie(0x3366D9E7, dp * 1f);
        // A thin highlight along the left edge of each pole.
        c.drawLine(x - sw / 2, oy, x - sw / 2, oben - breite * 0.6f, pLinie);
        c.drawLine(x - sw / 2, unten + breite * 0.6f, x - sw / 2, feld.bottom, pLinie);

        // Lampenkappen
        RectF oberLampe = r;
        // Each cap is 0.16 lantern widths tall and sits 0.5 to 0.66 widths outside the gap edge.
        oberLampe.set(x - breite / 2, oben - breite * 0.66f, x + breite / 2, oben - breite * 0.5f);
        pFuell.setColor(0xFF22385A);
        c.drawRoundRect(oberLampe, dp * 2, dp * 2, pFuell);
        RectF unterLampe = r;
        unterLampe.set(x - breite / 2, unten + breite * 0.5f, x + breite / 2, unten + breite * 0.66f);
        c.drawRoundRect(unterLampe, dp * 2, dp * 2, pFuell);

        // Glasflächen mit Leuchtkern
        lampe(c, x, oben - breite * 0.5f, breite, true, helligkeit);
        lampe(c, x, unten + breite * 0.5f, breite, false, helligkeit);
    }

    /**
     * Eine Hängelampe: trapezförmiges Glas mit Leuchtkern und klarem Rand.
     * zeigtNachOben: die Position zeigt auf die höhere Lampenkante.
     */
    private void lampe(Canvas c, float x, float kante, float breite, boolean zeigtNachOben, float helligkeit) {
        float h = breite * 0.5f;       // Glashöhe
        float weite = breite * 0.55f;  // Weite am breiten Ende
        // If zeigtNachOben is true, the glass reaches down from kante by h; otherwise it reaches
        // up to kante from kante − h.
        float yUeber = zeigtNachOben ? kante : kante - h;
        float yUnter = zeigtNachOben ? kante + h : kante;
        pfad.reset();
        // zeigtNachOben: schmales Ende oben, breites unten; sonst umgekehrt
        if (zeigtNachOben) {
            pfad.moveTo(x - weite * 0.35f, yUeber);
            pfad.lineTo(x + weite * 0.35f, yUeber);
            pfad.lineTo(x + weite * 0.5f, yUnter);
            pfad.lineTo(x - weite * 0.5f, yUnter);
        } else {
            pfad.moveTo(x - weite * 0.5f, yUeber);
            pfad.lineTo(x + weite * 0.5f, yUeber);
            pfad.lineTo(x + weite * 0.35f, yUnter);
            pfad.lineTo(x - weite * 0.35f, yUnter);
        }
        pfad.close();
        // Filled first with the brightness as alpha, then outlined, so the edge stays sharp on top
        // of the fill.
        pFuell.setColor(argb(helligkeit, WARM));
        c.drawPath(pfad, pFuell);
        c.drawPath(pfad, linie(0xFF22385A, dp * 1.6f));
        // Leuchtkern
        pFuell.setColor(argb(0.9f, 0xFFFFFF));
        // The white core sits halfway up the glass.
        float kernY = (yUeber + yUnter) / 2;
        c.drawCircle(x, kernY, weite * 0.13f, pFuell);
    }

    private void falter(Canvas c) {
        float h = hoehe;
        float fx = ox + logik.falterX * h;
        float fy = oy + logik.y * h;
        // Body size is 3.9% of the field height, e.g. about 70 px on an 1800 px field.
        float größe = h * 0.026f * 1.5f;
        // While waiting, the moth bobs by ±4 dp.
        if (logik.bereit) fy += (float) Math.sin(zeit * 3) * 4f * dp; // Schwebe-Wackeln

        // Tilt in degrees is 35·vy clamped to −25…40; e.g. vy 0.5 gives 17.5° and vy 2 gives 40°.
        float kipp = Math.max(-25f, Math.min(40f, logik.vy * 35f));
        int kopf = c.save();
        // Everything up to the restore is drawn in the rotated frame around the moth's centre.
        c.rotate(kipp, fx, fy);

        // kleiner Körper mit Leuchtschein
        glow(c, fx, fy, größe * 3.2f, logik.tot ? 0xFFFB7185 : 0xFF66D9E7, 0.45f);

        // A dead moth keeps its wings still at 0.2. Otherwise the wings beat at frequency 6 while
        // waiting and 10 while flying, and a recent tap shifts the phase.
        float schlag = logik.tot ? 0.2f
                : (float) Math.sin(zeit * (logik.bereit ? 6 : 10) + fluegel * 6);
        // The spread ranges from 0.55 to 1.0 and gains up to 0.3 more right after a tap, so at
        // most 1.3.
        float weit = 0.55f + 0.45f * Math.abs(schlag) + fluegel * 0.3f;
        // Flügel, hinterer zuerst
        int farbeF = logik.tot ? 0xFF6E7F99 : 0xFF9CCCF6;
        // The back wing (−0.5 rad, slightly violet, 0.75 alpha) is drawn before the front wing
        // (−1.15 rad) so the front wing covers it.
        fluegelZeichnen(c, fx, fy, größe * 1.15f * weit, größe * 0.9f, -0.5f,
                argb(0.75f, mische(farbeF, 0xFFA78BFA, 0.4f)));
        fluegelZeichnen(c, fx, fy, größe * 1.35f * weit, größe * 1.05f, -1.15f,
                argb(0.9f, farbeF));
        // Rumpf
        RectF rumpf = r;
        // An oval 1.24 by 0.40 body sizes, centred on the moth.
        rumpf.set(fx - größe * 0.62f, fy - größe * 0.20f,
                fx + größe * 0.62f, fy + größe * 0.20f);
        pFuell.setColor(0xFFE8F1FF);
        c.drawOval(rumpf, pFuell);

        // Fühler
        linie(argb(0.8f, 0xFF9CCCF6), dp * 1.2f);
        // Both antennae point to the +x side, ahead of the body.
        c.drawLine(fx + größe * 0.55f, fy - größe * 0.08f, fx + größe * 0.95f, fy - größe * 0.55f, pLinie);
        c.drawLine(fx + größe * 0.55f, fy - größe * 0.02f, fx + größe * 1.05f, fy - größe * 0.38f, pLinie);

        c.restoreToCount(kopf);
    }

    /** Eine Flügelseite als spitz zulaufende Form. */
    private void fluegelZeichnen(Canvas c, float fx, float fy, float laenge, float breite,
                                 float winkel, int farbe) {
        // The angle is in radians; cs and sn give the direction in which the length reaches out.
        float cs = (float) Math.cos(winkel), sn = (float) Math.sin(winkel);
        // lokale Punkte: Wurzel am Rumpf, Spitze nach außen
        pfad.reset();
        pfad.moveTo(fx - breite * 0.15f, fy);                                   // Wurzel
        // Two quadratic curves run from the root out towards the tip and back to the root 0.4
        // widths further on.
        pfad.quadTo(fx + cs * laenge - breite * 0.60f, fy + sn * laenge - breite * 0.10f,
                fx + cs * laenge * 0.30f - breite * 0.35f, fy + sn * laenge * 1.05f);
        pfad.quadTo(fx + cs * laenge * 0.60f + breite * 0.50f, fy + sn * laenge * 0.60f,
                fx + breite * 0.25f, fy);                                        // zurück zum Rumpf
        pfad.close();
        pFuell.setColor(farbe);
        c.drawPath(pfad, pFuell);
        // Umriss
        c.drawPath(pfad, linie(argb(0.9f, 0xFFEDF5FF), dp * 1f));
    }

    /**
     * This game has no buttons.
     */
    @Override void knoepfeAnordnen(RectF r) {}
    @Override void knopf(int index) {}
}
