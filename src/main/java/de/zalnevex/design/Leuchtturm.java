/*
 * Runs the lighthouse game as a subclass of SpielView around one LeuchtturmLogik instance. Touch
 * handlers record only whether a finger is down and its screen x. Each step converts that x into a
 * world position and passes it to the logic. The event bits that come back trigger sounds, sparks,
 * haptics and shake. Drawing projects the logic's world coordinates onto the field, where one
 * world unit spans the field width, and draws water, tower, beam, shore, gaps, sparks, walker,
 * energy bar and hints. feldGeaendert must size the field before anything is drawn.
 */
package de.zalnevex.design;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * LEUCHTTURM — der Wanderer läuft von allein; mit dem Finger richtest du den Lichtstrahl
 * aufs Ufer. Über Abgründen trägt nur das Licht, und Licht kostet Kraft.
 */
final class Leuchtturm extends SpielView {

    /**
     * Warm light colour shared by the lamp, beam, lit edges and lantern, and by the energy bar
     * while energy is at least 0.25.
     */
    private static final int WARM = 0xFFFFE3A3;

    /**
     * Replaced by a fresh instance in neuesSpiel, so nothing else may keep a reference to an old
     * one.
     */
    private LeuchtturmLogik logik = new LeuchtturmLogik(zufall);
    /**
     * True from beruehrtStart until beruehrtEnde, and passed to the logic each step as the request
     * for light.
     */
    private boolean finger;

    // Aus dem Feld abgeleitete Maße.
    private float wb, bodenY;
    /**
     * Screen position of the lamp, where both beam triangles start.
     */
    private float lampeX, lampeY;
    /**
     * Seconds added up while the walker is falling; the game ends once the total passes 1.1.
     */
    private float endeIn;
    /**
     * Shared scratch objects: every drawing helper resets pfad or sets r before use, so helpers
     * must not rely on each other's shapes.
     */
    private final RectF r = new RectF();
    private final Path pfad = new Path();

    Leuchtturm(Context c, Klang k) {
        super(c, k);
    }

    @Override String schluessel() { return "leuchtturm"; }
    @Override String titel() { return "Leuchtturm"; }

    @Override
    String steuerHinweis() {
        return "Der Wanderer läuft von allein. Halte den\n"
                + "Finger aufs Ufer, dort leuchtet der Strahl.\n"
                + "Über Abgründen trägt nur das Licht.\n"
                + "Licht kostet Kraft, loslassen lädt auf.\n"
                + "Funken im Licht geben Punkte und Kraft.";
    }

    @Override
    String info() {
        // Empty before the first start, otherwise distance in metres and collected spark count.
        if (status == START) return "";
        return logik.meter() + " m · " + logik.funkenZahl + " Funken";
    }

    /**
     * Fixed 24 dp control strip whatever the height; there are no buttons because steering happens
     * on the field itself.
     */
    @Override
    float steuerHoehe(int h) { return dp * 24f; }

    @Override
    void knoepfeAnordnen(RectF b) { }

    @Override
    void knopf(int welcher) { }

    @Override
    void feldGeaendert() {
        // wb is the pixel width of one world unit; for a 1000×800 field at the origin, bodenY is
        // 560 and the lamp sits at (100, 160).
        wb = feld.width();
        // Boden bei 70 % der Feldhöhe, darunter das Wasser.
        bodenY = feld.top + feld.height() * 0.70f;
        // Lampe des Turms links oben.
        lampeX = feld.left + wb * 0.10f;
        lampeY = feld.top + feld.height() * 0.20f;
    }

    @Override
    void neuesSpiel() {
        // Clearing finger stops a touch still held from the last game from switching the light on,
        // and endeIn restarts the fall timer.
        logik = new LeuchtturmLogik(zufall);
        finger = false;
        endeIn = 0f;
    }

    /** Bildschirm → Welt, Welt → Bildschirm (relativ zur aktuellen Kamera). */
    private float welt(float sx) { return logik.kamera() + (sx - feld.left) / wb; }
    private float bild(float wx) { return feld.left + (wx - logik.kamera()) * wb; }

    /**
     * Setting fingerX here means the first step aims at the new touch rather than a stale
     * position.
     */
    @Override
    void beruehrtStart(float x, float y) { finger = true; fingerX = x; }

    @Override
    void beruehrtZiehen(float x, float y) { fingerX = x; }

    @Override
    void beruehrtEnde(float x, float y) { finger = false; }

    /**
     * Kept in screen pixels and converted every step, so a finger held still aims at a moving
     * world position as the camera scrolls.
     */
    private float fingerX;

    @Override
    void schritt(float dt) {
        // While falling, the logic keeps running with the light off. The game ends on the first
        // step where the total time exceeds 1.1 s.
        if (logik.faellt) {
            logik.schritt(dt, false, 0f);
            if ((endeIn += dt) > 1.1f) spielVorbei(); // Ausklingen = Ende des Ganges
            return;
        }
        // Captured before the step so the switch-on sound plays only when the light changes from
        // off to on.
        boolean warAn = logik.an;
        int ev = logik.schritt(dt, finger, welt(fingerX));
        if (logik.an && !warAn) klang.spielen(Klang.DREH);
        // Bit 1: Funke eingesammelt.
        if ((ev & LeuchtturmLogik.FUNKE) != 0) {
            klang.spielen(Klang.BONUS);
            // Spark burst at the beam spot, 12 % of the field height above the ground line.
            funken(bild(logik.spotX), bodenY - feld.height() * 0.12f, 0xFFFBBF24, 14, 180f);
            haptik();
        }
        // Bit 2: Absturz.
        if ((ev & LeuchtturmLogik.FAELLT) != 0) {
            klang.spielen(Klang.VORBEI);
            wackeln(0.7f);
        }
        // Score is copied from the logic on every step.
        punkte = logik.punkte();
    }

    @Override
    void zeichneFeld(Canvas c) {
        // Nothing is drawn until feldGeaendert has provided a positive width.
        if (wb <= 0) return;
        int savef = c.save();
        // The clip reaches 10 dp past each side so wide shapes like the water and waves fill the
        // edges; it is restored before the HUD.
        c.clipRect(feld.left - dp * 10f, feld.top, feld.right + dp * 10f, feld.bottom);
        float h = feld.height();
        float cam = logik.kamera();

        // Wasser unter dem Boden.
        pFuell.setColor(0xFF081428);
        c.drawRect(feld.left - dp * 10f, bodenY + h * 0.08f, feld.right + dp * 10f, feld.bottom, pFuell);

        // Wellenlinien im Wasser.
        linie(0x3366D9E7, dp * 1.2f);
        // Four wave lines, each 4.5 % of the height lower and fainter (alpha 0.18 down to 0.09).
        // Their phase includes the camera, so they shift as the view scrolls.
        for (int i = 0; i < 4; i++) {
            float y = bodenY + h * (0.12f + i * 0.045f);
            pfad.reset();
            int n = 20;
            for (int k = 0; k <= n; k++) {
                // 21 points spread across the field width plus 10 dp margins on both sides.
                float sx = feld.left - dp * 10f + (wb + dp * 20f) * k / n;
                float sy = y + dp * 2.5f * (float) Math.sin(zeit * 1.4f + k * 0.9f + i + cam * 6f);
                if (k == 0) pfad.moveTo(sx, sy); else pfad.lineTo(sx, sy);
            }
            pLinie.setColor(argb(0.18f - i * 0.03f, 0xFF66D9E7));
            c.drawPath(pfad, pLinie);
        }

        turm(c);

        // Strahlgeometrie (für Land und Abgründe).
        float hw = logik.halbBreite(logik.spotX);
        // s1 and s2 are the screen edges of the beam footprint on the ground; fels and abgrund use
        // them to light the part that falls inside.
        float s1 = bild(logik.spotX - hw), s2 = bild(logik.spotX + hw);

        // Lichtkegel (Ursprung am Turm, Basis nach unten) + eine schmalere helle Ader.
        if (logik.an) {
            // Flicker factor swings between 0.8 and 1.0.
            float flick = 0.9f + 0.1f * (float) Math.sin(zeit * 13f);
            pfad.reset();
            pfad.moveTo(lampeX, lampeY);
            pfad.lineTo(s1, bodenY);
            pfad.lineTo(s2, bodenY);
            pfad.close();
            pFuell.setColor(argb(0.16f * flick, WARM));
            c.drawPath(pfad, pFuell);
            // The inner vein spans 44 % of the footprint, 22 % on each side of its centre.
            float mitte = (s1 + s2) / 2f, bw = (s2 - s1) * 0.22f;
            pfad.reset();
            pfad.moveTo(lampeX, lampeY);
            pfad.lineTo(mitte - bw, bodenY);
            pfad.lineTo(mitte + bw, bodenY);
            pfad.close();
            pFuell.setColor(argb(0.14f * flick, 0xFFFFFF));
            c.drawPath(pfad, pFuell);
            glow(c, (s1 + s2) / 2f, bodenY, (s2 - s1) * 0.9f, WARM, 0.55f);
        }

        // Land und Abgründe in Weltkoordinaten über das Fenster zeichnen.
        float w1 = cam - 0.1f, w2 = cam + 1.1f;
        float ox = w1;
        // Each gap is {start, end, shimmer}. The break relies on gaps being ordered by start.
        // Example: window 1.9–3.1 with gap 2.2–2.4 draws shore 1.9–2.2, the gap, then shore
        // 2.4–3.1.
        for (float[] a : logik.abgruende) {
            if (a[1] < w1) continue;
            if (a[0] > w2) break;
            fels(c, ox, a[0], s1, s2);
            abgrund(c, a, s1, s2);
            ox = a[1];
        }
        fels(c, ox, w2, s1, s2);

        // Funken.
        for (float[] f : logik.funken) {
            // Only sparks whose third value is zero are drawn.
            if (f[2] != 0f) continue;
            float sx = bild(f[0]);
            // Sparks more than 20 dp outside the field are skipped.
            if (sx < feld.left - dp * 20f || sx > feld.right + dp * 20f) continue;
            // The second value lifts the spark by up to 16 % of the field height, with a 3 dp bob.
            float sy = bodenY - dp * 14f - f[1] * h * 0.16f + dp * 3f * (float) Math.sin(zeit * 3f + f[0] * 9f);
            glow(c, sx, sy, dp * 18f, 0xFFFBBF24, 0.7f);
            stern(c, sx, sy, dp * 6f, 0xFFFFF4C9);
        }

        // Wanderer (am Ort, auch über Abgründen sichtbar — er fällt dann).
        wanderer(c);

        // Restored before the energy bar so it is drawn without the playfield clip.
        c.restoreToCount(savef);

        // Energiebalken.
        if (status != START) {
            // Bar width is 160 dp, or 45 % of the field if that is smaller.
            float bw = Math.min(dp * 160f, wb * 0.45f);
            float bx = feld.centerX() - bw / 2f, byy = feld.top + dp * 14f;
            r.set(bx, byy, bx + bw, byy + dp * 8f);
            pFuell.setColor(0x66142A44);
            c.drawRoundRect(r, dp * 4f, dp * 4f, pFuell);
            // Fill length is proportional to energie; nearly empty bars skip the fill so no sliver
            // of rounded rectangle appears.
            r.right = bx + bw * logik.energie;
            pFuell.setColor(logik.energie < 0.25f ? 0xFFFB7185 : WARM);
            if (logik.energie > 0.01f) c.drawRoundRect(r, dp * 4f, dp * 4f, pFuell);
            pText.setTextSize(dp * 11f);
            pText.setColor(0xFFA8BAD3);
            c.drawText("Lichtkraft", feld.centerX(), byy + dp * 24f, pText);

            float lz = logik.abstandZumAbgrund();
            String tipp = null;
            // Hints appear only while status is LAEUFT, the finger is up and the walker is not falling.
            // A negative distance never triggers the urgent hint, and 0.15 world units is 15 % of
            // the field width.
            if (!finger && !logik.faellt && status == LAEUFT) {
                // The urgent hint takes priority over the start hint shown while the walker is
                // below 0.9 world units.
                if (lz >= 0f && lz < 0.15f) tipp = "Finger halten!";
                else if (logik.wx < 0.9f) tipp = "Finger aufs Ufer halten";
            }
            if (tipp != null) {
                pText.setTextSize(dp * 15f);
                // Hint alpha pulses between 0.3 and 1.0.
                pText.setColor(argb(0.65f + 0.35f * (float) Math.sin(zeit * 4f), 0xFF9CCCF6));
                c.drawText(tipp, feld.centerX(), feld.top + h * 0.42f, pText);
            }
        }
    }

    /** Turm unter der Lampe auf seinem Sockel. */
    private void turm(Canvas c) {
        // Size unit is at least 18 dp or 7 % of the width; the foot sits 6 % of the height below
        // the ground.
        float u = Math.max(dp * 18f, wb * 0.070f);
        float fuss = bodenY + feld.height() * 0.06f;

        // Dunkler Sockel am Fuß des Turms.
        pFuell.setColor(0xFF0F1D33);
        c.drawOval(lampeX - 2.2f * u, fuss - 0.8f * u, lampeX + 2.2f * u, fuss + 1.4f * u, pFuell);

        // Turmkörper (trapezförmig).
        pfad.reset();
        pfad.moveTo(lampeX - 0.75f * u, fuss);
        pfad.lineTo(lampeX - 0.5f * u, lampeY + u * 0.6f);
        pfad.lineTo(lampeX + 0.5f * u, lampeY + u * 0.6f);
        pfad.lineTo(lampeX + 0.75f * u, fuss);
        pfad.close();
        pFuell.setColor(0xFF1B2D4A);
        c.drawPath(pfad, pFuell);
        // Clipping to the trunk keeps the lighter bands inside the trapezoid. Bands 1 and 3 each
        // cover 0.6 of one fifth of the lamp-to-foot height.
        int s = c.save();
        c.clipPath(pfad);
        pFuell.setColor(0xFF2A4166);
        float band = (fuss - lampeY) / 5f;
        for (int i = 1; i < 5; i += 2) {
            c.drawRect(lampeX - u, lampeY + band * i, lampeX + u, lampeY + band * (i + 0.6f), pFuell);
        }
        c.restoreToCount(s);
        // The clip does not alter pfad, so the trunk outline is still in it here; linie supplies
        // the paint.
        c.drawPath(pfad, linie(0x5566D9E7, dp * 1.2f));

        // Lampenhaus — hell, wenn das Licht an ist.
        boolean an = logik.an;
        // The glow doubles in radius and brightens when the light is on.
        glow(c, lampeX, lampeY, u * (an ? 4f : 2f), WARM, an ? 0.9f : 0.35f);
        r.set(lampeX - u * 0.45f, lampeY - u * 0.35f, lampeX + u * 0.45f, lampeY + u * 0.6f);
        pFuell.setColor(an ? WARM : 0xFF8A7650);
        c.drawRect(r, pFuell);
        pfad.reset();
        pfad.moveTo(lampeX - u * 0.65f, lampeY - u * 0.35f);
        pfad.lineTo(lampeX, lampeY - u * 1.05f);
        pfad.lineTo(lampeX + u * 0.65f, lampeY - u * 0.35f);
        pfad.close();
        pFuell.setColor(0xFF22385A);
        c.drawPath(pfad, pFuell);
    }

    /** Felsufer zwischen zwei Weltkoordinaten (s1/s2 = Strahlfenster). */
    private void fels(Canvas c, float wa, float wb2, float s1, float s2) {
        // Empty or reversed spans draw nothing, for example when a gap starts before the window
        // edge.
        if (wb2 <= wa) return;
        float ax = bild(wa), bx = bild(wb2);
        float top = bodenY + feld.height() * 0.12f;
        // Felskante aus überlagerten Sinuswellen.
        pfad.reset();
        pfad.moveTo(ax, top);
        pfad.lineTo(ax, bodenY + dp * 3f);
        // About one vertex per 14 dp, with at least two segments.
        int n = Math.max(2, (int) ((bx - ax) / (dp * 14f)));
        for (int i = 0; i <= n; i++) {
            float t = wa + (wb2 - wa) * i / n;
            // Roughness comes from the world coordinate, so the edge keeps its shape as it
            // scrolls; it ranges −1 to 1, giving ±2.5 dp.
            float rau = 0.5f * (float) Math.sin(t * 37f) + 0.5f * (float) Math.sin(t * 91f);
            // Enden fest an der Kante, damit seitlich nichts klafft.
            float zak = (i == 0 || i == n) ? dp * 3f : 2.5f * dp * rau;
            pfad.lineTo(ax + (bx - ax) * i / n, bodenY + zak);
        }
        pfad.lineTo(bx, top);
        pfad.close();
        pFuell.setColor(0xFF15253F);
        c.drawPath(pfad, pFuell);
        linie(0x4466D9E7, dp * 1.5f);
        c.drawLine(ax, bodenY, bx, bodenY, pLinie);
        // Kontaktpunkt, wo der Lichtkegel auf dem Land liegt.
        if (logik.an) {
            // The lit line is the overlap of this shore span with the beam footprint.
            float lx = Math.max(ax, s1), rx = Math.min(bx, s2);
            if (rx > lx) {
                linie(argb(0.9f, WARM), dp * 2.4f);
                c.drawLine(lx, bodenY, rx, bodenY, pLinie);
            }
        }
    }

    /** Abgrund: dunkler Schlund statt Boden, gestrichelte Kante, beleuchteter Teil im Strahl. */
    private void abgrund(Canvas c, float[] a, float s1, float s2) {
        float ax = bild(a[0]), bx = bild(a[1]);
        // Schlund statt Boden.
        pFuell.setColor(0xFF050B18);
        c.drawRect(ax, bodenY, bx, bodenY + feld.height() * 0.12f, pFuell);
        // Kante links/rechts (dünne Linie).
        linie(argb(0.25f, 0xFF66D9E7), dp * 1.0f);
        c.drawLine(ax, bodenY + dp * 2f, ax, bodenY + feld.height() * 0.10f, pLinie);
        c.drawLine(bx, bodenY + dp * 2f, bx, bodenY + feld.height() * 0.10f, pLinie);
        // Gestrichelte Linie über dem Spalt.
        linie(argb(0.18f, 0xFF9CCCF6), dp * 1.2f);
        // Dashes are 4 dp long every 10 dp, inset 4 dp from both edges, with the last one cut at
        // the inset.
        for (float xx = ax + dp * 4f; xx < bx - dp * 4f; xx += dp * 10f) {
            c.drawLine(xx, bodenY, Math.min(xx + dp * 4f, bx - dp * 4f), bodenY, pLinie);
        }
        // Vom Strahl beleuchteter Teil des Spalts.
        if (logik.an) {
            float lx = Math.max(ax, s1), rx = Math.min(bx, s2);
            if (rx > lx) {
                glow(c, (lx + rx) / 2f, bodenY, (rx - lx) * 0.8f, WARM, 0.5f);
                r.set(lx, bodenY - dp * 2f, rx, bodenY + dp * 3f);
                pFuell.setColor(argb(0.95f, WARM));
                c.drawRoundRect(r, dp * 2f, dp * 2f, pFuell);
            }
        }
        // Schimmer über dem Spalt.
        if (a[2] > 0f) {
            float cx = (ax + bx) / 2f, bw = bx - ax;
            for (int i = 0; i < 4; i++) {
                float mx = cx + bw * 0.4f
                        * (float) Math.sin(zeit * 0.6f + i * 1.7f + a[0] * 3f);
                glow(c, mx, bodenY - feld.height() * (0.04f + i * 0.05f), bw * 0.9f + dp * 30f,
                        0xFF8FA6C4, 0.22f);
            }
        }
    }

    /** Wandererfigur mit Laterne; bei einem Sturz versinkt sie im Abgrund. */
    private void wanderer(Canvas c) {
        float sx = bild(logik.wx);
        float u = Math.max(dp * 9f, feld.height() * 0.028f);
        float b = bodenY;
        int sLayer = -1;
        if (logik.faellt) {
            // Fällt in den Abgrund: sinkt weg und verblasst, auf den Spalt beschnitten.
            float h = feld.height() * 0.12f;
            float f = logik.fallAnteil();              // 0 → 1 über die Sturz-Animation
            // Die Grenzen des Abgrunds sind Weltkoordinaten und werden aufs Bild projiziert.
            float[] gap = logik.abgrundBei(logik.wx);
            // If the logic finds no gap at the walker's position, the clip falls back to two units
            // either side of the figure.
            float cl = gap != null ? bild(gap[0]) : sx - u * 2f;
            float cr = gap != null ? bild(gap[1]) : sx + u * 2f;
            // The layer and clip are bounded by the gap edges, so the figure vanishes between
            // them; alpha falls from 255 to about 38 as f goes to 1.
            sLayer = c.saveLayerAlpha(cl, feld.top, cr, bodenY + h, Math.round((1f - 0.85f * f) * 255));
            c.clipRect(cl, feld.top, cr, bodenY + h);
            // At f = 1 the feet are h + 3u lower, so the whole figure, about 3.1u tall, ends below
            // the bottom of the chasm.
            b = bodenY + f * (h + 3f * u);
        }
        // Leg swing follows the walker's world position, so legs move as he advances and freeze
        // during a fall.
        float wack = logik.faellt ? 0f : (float) Math.sin(logik.wx * 70f);
        // Schein um den Wanderer.
        glow(c, sx, b - 1.6f * u, 3.5f * u, 0xFF66D9E7, 0.4f);
        linie(0xFFEDF5FF, dp * 2.2f);
        float huefteY = b - 1.2f * u;
        c.drawLine(sx, huefteY, sx + u * 0.5f * wack, b - dp * 1f, pLinie);          // Bein vorne
        c.drawLine(sx, huefteY, sx - u * 0.5f * wack, b - dp * 1f, pLinie);          // Bein hinten
        c.drawLine(sx, huefteY, sx + u * 0.10f, b - 2.3f * u, pLinie);               // Oberkörper
        c.drawLine(sx + u * 0.05f, b - 2.0f * u, sx + u * 0.55f, b - 1.55f * u, pLinie);   // Arm mit Laterne
        pFuell.setColor(0xFFEDF5FF);
        c.drawCircle(sx + u * 0.15f, b - 2.75f * u, u * 0.36f, pFuell);         // Kopf
        // Laterne in der Hand.
        float lx = sx + u * 0.60f, ly = b - 1.35f * u;
        glow(c, lx, ly, u * 1.4f, WARM, 0.6f);
        pFuell.setColor(WARM);
        c.drawCircle(lx, ly, u * 0.18f, pFuell);
        // The layer is restored only if one was saved for a fall.
        if (sLayer >= 0) c.restoreToCount(sLayer);
    }

    /** Vierzackiger Stern. */
    private void stern(Canvas c, float cx, float cy, float u, int farbe) {
        pfad.reset();
        // Eight vertices start at the top and step 45°, alternating between radius u and 0.38u,
        // which gives four points.
        for (int i = 0; i < 8; i++) {
            float amp = (i % 2 == 0) ? u : u * 0.38f;
            double an = i * (Math.PI / 4) - Math.PI / 2;
            float px = cx + amp * (float) Math.cos(an), py = cy + amp * (float) Math.sin(an);
            if (i == 0) pfad.moveTo(px, py); else pfad.lineTo(px, py);
        }
        pfad.close();
        pFuell.setColor(farbe);
        c.drawPath(pfad, pFuell);
    }
}
