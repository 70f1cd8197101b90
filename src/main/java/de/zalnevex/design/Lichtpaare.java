/*
 * Runs a memory game on an Android canvas where cards are turned in pairs to find matching motifs,
 * scored by the number of moves with elapsed time as a tiebreaker. Pair state lives in a
 * PaareLogik instance, while this view keeps only layout values and per-card animation arrays.
 * Taps go to tippen, which asks the logic to reveal a card and then starts sounds, sparks and
 * timers. schritt advances those timers and the flip animation every frame, and zeichneFeld draws
 * each card squeezed horizontally to look like it is flipping. neuesSpiel must run before cards
 * are indexed, because it sizes dreh and paarLeuchten to the grid.
 */
package de.zalnevex.design;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.Locale;

/** Lichtpaare: Memory, bei dem gleiche Motive paarweise aufgedeckt werden. */
final class Lichtpaare extends SpielView {

    /**
     * Labels are indexed in parallel with SPALTEN and ZEILEN; every size has an even card count
     * (12, 16, 20), so it splits into 6, 8 or 10 pairs.
     */
    static final String[] GROESSEN = {"4×3", "4×4", "5×4"};
    private static final int[] SPALTEN = {3, 4, 4};
    private static final int[] ZEILEN = {4, 4, 5};

    /**
     * Ten motifs cover the largest grid's 10 pairs; the position of each entry matches its case
     * number in motiv and its colour in MOTIV_FARBE.
     */
    static final String[] MOTIVE = {
            "Mond", "Stern", "Palme", "Laterne", "Welle",
            "Muschel", "Leuchtturm", "Wolke", "Kristall", "Planet"
    };
    private static final int[] MOTIV_FARBE = {
            0xFFFBBF24, 0xFF66D9E7, 0xFF6EE7B7, 0xFFFB923C, 0xFF60A5FA,
            0xFFF472B6, 0xFFFB7185, 0xFF9CCCF6, 0xFFA78BFA, 0xFF5EEAD4
    };

    private final PaareLogik logik = new PaareLogik();
    private int groesse;
    private int spalten = 4, zeilen = 4;
    private float lu, kw, kh, ox, oy;
    /**
     * Per-card flip progress from 0 (back up) to 1 (face up); starts empty so zeichneFeld falls
     * back to preview until neuesSpiel sizes it.
     */
    private float[] dreh = new float[0];
    /**
     * Per-card glow strength after a pair is found, starting at 1 and fading to 0.
     */
    private float[] paarLeuchten = new float[0];
    /**
     * Seconds until schritt calls logik.zudecken; 0 means nothing is pending.
     */
    private float zudeckenIn;
    /**
     * Seconds of the closing delay after the last pair; while positive, taps are ignored and the
     * clock is stopped.
     */
    private float fertigIn;
    private float spielZeit;
    private final RectF r = new RectF();
    private final Path pfad = new Path(), pfad2 = new Path();

    Lichtpaare(Context context, Klang klang) {
        super(context, klang);
        // Registers the size choice under the preference key that uebersicht also reads.
        option("paare_groesse", "Größe", 1, GROESSEN);
        groesse = wahl(0);
        groesseSetzen();
    }

    private void groesseSetzen() {
        spalten = SPALTEN[groesse];
        zeilen = ZEILEN[groesse];
        // Layout depends on the column and row counts, so card sizes must be recomputed whenever
        // they change.
        feldGeaendert();
    }

    @Override String schluessel() { return "lichtpaare_" + groesse; }
    @Override String titel() { return "Lichtpaare"; }
    @Override boolean wenigerIstBesser() { return true; }
    @Override boolean pauseNeuMoeglich() { return true; }
    @Override String steuerHinweis() {
        return "Decke immer zwei Karten auf.\nGleiche Motive bleiben leuchtend liegen.\nFinde alle Paare mit möglichst\nwenigen Zügen.";
    }
    /**
     * The clock is truncated to whole seconds for display.
     */
    @Override String info() { return GROESSEN[groesse] + " · " + Sudoku.zeitText((int) spielZeit); }
    @Override String kopfWert() { return logik.zuege + (logik.zuege == 1 ? " Zug" : " Züge"); }
    /**
     * Decodes the combined score: for 140073 this gives "14 Züge" plus zeitText(73).
     */
    @Override String wertText(int punkte) {
        return (punkte / 10000) + " Züge · " + Sudoku.zeitText(punkte % 10000);
    }
    @Override String listenText(int punkte) { return String.valueOf(punkte / 10000); }
    @Override String rekordText() {
        int punkte = rekordWert();
        // A stored value of 0 or less counts as no record yet.
        return punkte > 0 ? (punkte / 10000) + " Züge" : "offen";
    }
    @Override String endeTitel() { return "Alle Paare!"; }
    @Override void knoepfeAnordnen(RectF rx) {}
    @Override void knopf(int i) {}
    @Override void optionGeaendert() { groesse = wahl(0); groesseSetzen(); }
    @Override float steuerHoehe(int b) { return 20f * dp; }

    @Override
    void feldGeaendert() {
        // Skips layout until the field has a size, for example when called from the constructor.
        if (feld.isEmpty()) return;
        lu = dp * 10f;
        // Widest card that fits: field width minus 16dp margin and the gaps, shared by the
        // columns; the height limit also reserves 30dp.
        float kwMax = (feld.width() - 16f * dp - lu * (spalten - 1)) / spalten;
        float khMax = (feld.height() - 30f * dp - lu * (zeilen - 1)) / zeilen;
        // Cards keep a 1:1.25 aspect ratio, so the tighter of the two limits wins. With dp=1, a
        // 400×600 field and 4×4: kwMax=(400−16−30)/4=88.5, khMax=(600−30−30)/4=135, so
        // kw=min(88.5,108)=88.5 and kh≈110.6.
        kw = Math.min(kwMax, khMax / 1.25f);
        kh = kw * 1.25f;
        // Centres the grid horizontally and vertically inside the field.
        ox = feld.centerX() - (kw * spalten + lu * (spalten - 1)) / 2f;
        oy = feld.top + (feld.height() - (kh * zeilen + lu * (zeilen - 1))) / 2f;
    }

    @Override
    void neuesSpiel() {
        // Reads the size again in case the option changed since the last game.
        groesse = wahl(0);
        groesseSetzen();
        int anzahl = spalten * zeilen;
        logik.neu(anzahl, MOTIVE.length, zufall);
        // Arrays are sized to the new card count; zeichneFeld compares this length with the grid
        // to tell whether they are current.
        dreh = new float[anzahl];
        paarLeuchten = new float[anzahl];
        zudeckenIn = fertigIn = spielZeit = 0;
    }

    @Override
    void schritt(float dt) {
        if (fertigIn > 0f) {
            fertigIn -= dt;
            if (fertigIn <= 0f) {
                // Packs moves and seconds into one number so that fewer moves always rank first
                // and time only breaks ties: 14 moves in 73.4 s gives 14×10000+73 = 140073.
                // Seconds are clamped to 1..9999 so they never carry into the move count.
                punkte = logik.zuege * 10000 + Math.min(9999, Math.max(1, Math.round(spielZeit)));
                spielVorbei(true);
            }
        } else {
            // Time only runs while the game is not closing.
            spielZeit += dt;
        }
        if (zudeckenIn > 0f) {
            zudeckenIn -= dt;
            if (zudeckenIn <= 0f) logik.zudecken();
        }
        for (int i = 0; i < dreh.length; i++) {
            // Open and found cards turn toward face up, all others toward face down.
            float ziel = (logik.offen[i] || logik.gefunden[i]) ? 1f : 0f;
            // Rate 1/0.2 per second: a full turn takes 0.2 s, and the min/max keeps the value from
            // overshooting its target.
            if (dreh[i] < ziel) dreh[i] = Math.min(ziel, dreh[i] + dt / 0.2f);
            else if (dreh[i] > ziel) dreh[i] = Math.max(ziel, dreh[i] - dt / 0.2f);
            // The glow fades at 1.4 per second, so it lasts about 0.71 s.
            if (paarLeuchten[i] > 0f) paarLeuchten[i] = Math.max(0f, paarLeuchten[i] - dt * 1.4f);
        }
    }

    @Override
    void tippen(float x, float y) {
        // Input is blocked during the closing delay so the board cannot change after the last
        // pair.
        if (fertigIn > 0f) return;
        // Converts the touch point to a grid cell by dividing by the card pitch (card plus gap).
        int spalte = (int) Math.floor((x - ox) / (kw + lu));
        int zeile = (int) Math.floor((y - oy) / (kh + lu));
        if (spalte < 0 || spalte >= spalten || zeile < 0 || zeile >= zeilen) return;
        // Within a cell the offset runs from 0 to kw+lu; taps on the right half of the following
        // gap are dropped. With kw=88.5 and lu=10, an offset of 93 still counts but 95 does not.
        if (x - ox - spalte * (kw + lu) > kw + lu / 2f) return;
        if (y - oy - zeile * (kh + lu) > kh + lu / 2f) return;
        int index = zeile * spalten + spalte;
        // A result of 0 is ignored, 1 only plays the turn sound, 2 is handled as a found pair, and
        // any other value schedules covering.
        int ergebnis = logik.aufdecken(index);
        if (ergebnis == 0) return;
        // Any accepted reveal clears the pending countdown, so schritt will not call
        // logik.zudecken for the earlier pair.
        zudeckenIn = 0;
        haptik();
        if (ergebnis == 1) {
            klang.spielen(Klang.DREH);
            return;
        }
        if (ergebnis == 2) {
            klang.spielen(Klang.BONUS);
            // Lights up every found card showing this motif, which is the pair just completed.
            for (int karte = 0; karte < logik.motiv.length; karte++) {
                if (logik.gefunden[karte] && logik.motiv[karte] == logik.motiv[index]) {
                    // Cards whose glow is still running are not lit again or given more sparks.
                    if (paarLeuchten[karte] == 0f) {
                        paarLeuchten[karte] = 1f;
                        // Sparks start at the centre of the card, worked out from its row and
                        // column the same way zeichneFeld places it.
                        funken(ox + (karte % spalten) * (kw + lu) + kw / 2f,
                                oy + (karte / spalten) * (kh + lu) + kh / 2f, MOTIV_FARBE[logik.motiv[index]], 16, 220f);
                    }
                }
            }
            if (logik.fertig()) {
                // Scoring is delayed 0.9 s so the last flip and glow can be seen before
                // spielVorbei.
                fertigIn = 0.9f;
                klang.spielen(Klang.STUFE);
            }
        } else {
            klang.spielen(Klang.DREH);
            // Leaves the mismatched cards visible for 0.85 s before schritt covers them.
            zudeckenIn = 0.85f;
        }
    }

    @Override
    void zeichneFeld(Canvas canvas) {
        int anzahl = spalten * zeilen;
        // Cards are drawn face down with no flip while status is START or after a size change that has
        // not yet reached neuesSpiel. In that state dreh has the old length, and dreh and logik
        // must not be indexed.
        boolean vorschau = status == START || dreh.length != anzahl;
        for (int i = 0; i < anzahl; i++) {
            float x = ox + (i % spalten) * (kw + lu);
            float y = oy + (i / spalten) * (kh + lu);
            float rotation = vorschau ? 0f : dreh[i];
            boolean vorderseite = rotation > 0.5f;
            // Horizontal scale follows |cos(π·rotation)|: 1 at 0, 0 at 0.5 and 1 at 1, so the card
            // narrows to an edge and widens again. At 0.25 it is about 0.71 wide and still shows
            // its back.
            float faktor = (float) Math.abs(Math.cos(rotation * Math.PI));
            int speicher = canvas.save();
            // Scale is kept at least 0.02 so the canvas transform never collapses to zero width.
            canvas.scale(Math.max(0.02f, faktor), 1f, x + kw / 2f, y + kh / 2f);
            // r is reset for every card because rueckseite insets it and some motifs overwrite it.
            r.set(x, y, x + kw, y + kh);
            if (vorderseite) vorderseite(canvas, i, x, y);
            else rueckseite(canvas, x, y, i);
            canvas.restoreToCount(speicher);
        }
    }

    private void rueckseite(Canvas canvas, float x, float y, int i) {
        // Corner radius grows with card width so cards look the same in every grid size.
        float ecke = kw * 0.14f;
        pFuell.setColor(0xFF10213A);
        canvas.drawRoundRect(r, ecke, ecke, pFuell);
        canvas.drawRoundRect(r, ecke, ecke, linie(0x5566D9E7, 1.3f * dp));
        r.inset(kw * 0.09f, kw * 0.09f);
        canvas.drawRoundRect(r, ecke * 0.7f, ecke * 0.7f, linie(0x2266D9E7, 1f * dp));
        float cx = x + kw / 2f, cy = y + kh / 2f, groesse = kw * 0.2f;
        glow(canvas, cx, cy, groesse * 2.4f, 0xFF66D9E7, 0.18f);
        // Four constellation points as x,y pairs, in units of groesse around the card centre.
        float[] stern = {-0.9f, 0.5f, -0.3f, -0.2f, 0.25f, 0.15f, 0.85f, -0.55f};
        linie(0x6666D9E7, 1.2f * dp);
        // Stops two values early so each segment joins one point to the next: three lines for four
        // points.
        for (int j = 0; j < stern.length - 2; j += 2) {
            canvas.drawLine(cx + stern[j] * groesse, cy + stern[j + 1] * groesse,
                    cx + stern[j + 2] * groesse, cy + stern[j + 3] * groesse, pLinie);
        }
        pFuell.setColor(0xFF9CCCF6);
        for (int j = 0; j < stern.length; j += 2) {
            // The third point (j==4) is drawn larger than the other three.
            canvas.drawCircle(cx + stern[j] * groesse, cy + stern[j + 1] * groesse,
                    (j == 4 ? 2.6f : 1.8f) * dp, pFuell);
        }
    }

    private void vorderseite(Canvas canvas, int i, float x, float y) {
        int motiv = logik.motiv[i];
        int farbe = MOTIV_FARBE[motiv];
        boolean gefunden = logik.gefunden[i];
        float ecke = kw * 0.14f, leuchten = paarLeuchten[i];
        // Glow only appears while the found-pair fade is running.
        if (leuchten > 0f) glow(canvas, x + kw / 2f, y + kh / 2f, kw * 1.1f, farbe, 0.6f * leuchten);
        // Found cards get a dark fill tinted 10% with the motif colour; open unmatched cards use a
        // plain lighter fill.
        pFuell.setColor(gefunden ? mische(0xFF0D1A30, farbe, 0.1f) : 0xFF16304E);
        canvas.drawRoundRect(r, ecke, ecke, pFuell);
        // A found card's border goes from full strength down to 0.55 as its glow fades; an open
        // unmatched card has a thicker border at 0.9.
        canvas.drawRoundRect(r, ecke, ecke, linie(argb(gefunden ? 0.55f + leuchten * 0.45f : 0.9f, farbe),
                (gefunden ? 1.4f : 2f) * dp));
        motiv(canvas, motiv, x + kw / 2f, y + kh / 2f, kw * 0.34f,
                gefunden && leuchten == 0f ? 0.8f : 1f);
    }

    /**
     * Draws one motif centred at cx,cy, with groesse as its radius scale and alpha as its opacity;
     * the case numbers follow the order of MOTIVE and MOTIV_FARBE.
     */
    void motiv(Canvas canvas, int motiv, float cx, float cy, float groesse, float alpha) {
        int farbe = MOTIV_FARBE[motiv];
        glow(canvas, cx, cy, groesse * 2.1f, farbe, alpha * 0.42f);
        pFuell.setColor(argb(alpha, farbe));
        pFuell.setStyle(Paint.Style.FILL);
        // Stroke width scales with the motif but never falls below 1.6dp on small cards.
        float dicke = Math.max(1.6f * dp, groesse * 0.09f);
        // pfad is shared by all cases, so it is cleared before each one.
        pfad.reset();
        switch (motiv) {
            case 0: {
                pfad.addCircle(cx, cy, groesse * 0.8f, Path.Direction.CW);
                pfad2.reset();
                pfad2.addCircle(cx + groesse * 0.38f, cy - groesse * 0.22f, groesse * 0.68f, Path.Direction.CW);
                // Subtracting an offset circle from a full disc leaves a crescent.
                pfad.op(pfad2, Path.Op.DIFFERENCE);
                canvas.drawPath(pfad, pFuell);
                pFuell.setColor(argb(alpha, 0xFFF7D6));
                canvas.drawCircle(cx + groesse * 0.62f, cy + groesse * 0.5f, groesse * 0.08f, pFuell);
                break;
            }
            case 1: {
                for (int i = 0; i < 10; i++) {
                    // Ten vertices 36° apart, starting straight up; even ones on the outer radius
                    // (0.9) and odd ones on the inner radius (0.38), which gives a five-pointed
                    // star.
                    double winkel = -Math.PI / 2 + i * Math.PI / 5;
                    float radius = i % 2 == 0 ? groesse * 0.9f : groesse * 0.38f;
                    float px = cx + (float) Math.cos(winkel) * radius;
                    float py = cy + (float) Math.sin(winkel) * radius;
                    if (i == 0) pfad.moveTo(px, py);
                    else pfad.lineTo(px, py);
                }
                pfad.close();
                canvas.drawPath(pfad, pFuell);
                pFuell.setColor(argb(alpha, 0xE6FBFF));
                canvas.drawCircle(cx, cy, groesse * 0.14f, pFuell);
                break;
            }
            case 2: {
                linie(argb(alpha, 0xC8A27A), 1.4f * dicke);
                pfad.moveTo(cx - groesse * 0.05f, cy + groesse * 0.9f);
                // Trunk is a single curve from the ground up to the crown at bx,by.
                pfad.quadTo(cx + groesse * 0.05f, cy + groesse * 0.1f, cx - groesse * 0.12f, cy - groesse * 0.35f);
                canvas.drawPath(pfad, pLinie);
                linie(argb(alpha, farbe), 1.3f * dicke);
                float bx = cx - groesse * 0.12f, by = cy - groesse * 0.38f;
                float[][] wedel = {{-0.85f, -0.05f}, {-0.6f, -0.65f}, {0.05f, -0.85f}, {0.7f, -0.55f}, {0.85f, 0.05f}};
                for (float[] w : wedel) {
                    pfad.reset();
                    pfad.moveTo(bx, by);
                    // Each frond curves out from the crown; the control point is lifted by
                    // 0.18·groesse and the end is dropped by 0.25·groesse, so the frond arcs over.
                    pfad.quadTo(bx + w[0] * groesse * 0.5f, by + w[1] * groesse * 0.75f - groesse * 0.18f,
                            bx + w[0] * groesse, by + w[1] * groesse * 0.6f + groesse * 0.25f);
                    canvas.drawPath(pfad, pLinie);
                }
                pFuell.setColor(argb(alpha, 0x6EE7B7));
                canvas.drawRect(cx - groesse * 0.75f, cy + groesse * 0.86f,
                        cx + groesse * 0.75f, cy + groesse * 0.86f + dicke, pFuell);
                break;
            }
            case 3: {
                linie(argb(alpha, farbe), dicke);
                // Handle is the upper half of a small ellipse above the lantern cap.
                canvas.drawArc(cx - groesse * 0.25f, cy - groesse * 0.95f,
                        cx + groesse * 0.25f, cy - groesse * 0.45f, 180f, 180f, false, pLinie);
                pFuell.setColor(argb(alpha, mische(farbe, 0xFF0D1A30, 0.35f)));
                r.set(cx - groesse * 0.5f, cy - groesse * 0.65f, cx + groesse * 0.5f, cy - groesse * 0.48f);
                canvas.drawRoundRect(r, dicke, dicke, pFuell);
                r.set(cx - groesse * 0.42f, cy + groesse * 0.62f, cx + groesse * 0.42f, cy + groesse * 0.78f);
                canvas.drawRoundRect(r, dicke, dicke, pFuell);
                // Body is drawn translucent and then outlined, with a glow and a teardrop flame on
                // top made from two mirrored quadratic curves.
                r.set(cx - groesse * 0.38f, cy - groesse * 0.48f, cx + groesse * 0.38f, cy + groesse * 0.62f);
                pFuell.setColor(argb(alpha * 0.35f, farbe));
                canvas.drawRoundRect(r, groesse * 0.18f, groesse * 0.18f, pFuell);
                canvas.drawRoundRect(r, groesse * 0.18f, groesse * 0.18f, linie(argb(alpha, farbe), dicke));
                glow(canvas, cx, cy + groesse * 0.08f, groesse * 0.9f, 0xFFFDE68A, alpha * 0.8f);
                pFuell.setColor(argb(alpha, 0xFFF3C4));
                pfad.moveTo(cx, cy - groesse * 0.25f);
                pfad.quadTo(cx + groesse * 0.2f, cy + groesse * 0.12f, cx, cy + groesse * 0.32f);
                pfad.quadTo(cx - groesse * 0.2f, cy + groesse * 0.12f, cx, cy - groesse * 0.25f);
                canvas.drawPath(pfad, pFuell);
                break;
            }
            case 4: {
                linie(argb(alpha, farbe), dicke * 1.3f);
                for (int zeile = 0; zeile < 3; zeile++) {
                    float y = cy - groesse * 0.5f + zeile * groesse * 0.5f;
                    pfad.reset();
                    pfad.moveTo(cx - groesse * 0.9f, y);
                    pfad.cubicTo(cx - groesse * 0.55f, y - groesse * 0.32f, cx - groesse * 0.25f, y - groesse * 0.32f, cx, y);
                    pfad.cubicTo(cx + groesse * 0.25f, y + groesse * 0.32f, cx + groesse * 0.55f, y + groesse * 0.32f, cx + groesse * 0.9f, y);
                    // The middle wave uses the light blue, the outer two use the motif colour.
                    linie(argb(alpha, zeile == 1 ? 0x9CCCF6 : farbe), dicke * 1.3f);
                    canvas.drawPath(pfad, pLinie);
                }
                break;
            }
            case 5: {
                // Shell fan: a point at the hinge, straight sides, and a curved top edge.
                pfad.moveTo(cx, cy + groesse * 0.55f);
                pfad.lineTo(cx - groesse * 0.85f, cy - groesse * 0.15f);
                pfad.quadTo(cx, cy - groesse * 1.25f, cx + groesse * 0.85f, cy - groesse * 0.15f);
                pfad.close();
                pFuell.setColor(argb(alpha * 0.35f, farbe));
                canvas.drawPath(pfad, pFuell);
                canvas.drawPath(pfad, linie(argb(alpha, farbe), dicke));
                // Five ribs fan out from the hinge; they get shorter toward the sides by
                // 0.18·groesse per step from the middle.
                for (int i = -2; i <= 2; i++) {
                    canvas.drawLine(cx, cy + groesse * 0.55f, cx + i * groesse * 0.34f,
                            cy - groesse * 0.62f + Math.abs(i) * groesse * 0.18f, pLinie);
                }
                pFuell.setColor(argb(alpha, farbe));
                r.set(cx - groesse * 0.22f, cy + groesse * 0.55f - groesse * 0.08f,
                        cx + groesse * 0.22f, cy + groesse * 0.55f + groesse * 0.22f);
                canvas.drawRoundRect(r, dicke, dicke, pFuell);
                break;
            }
            case 6: {
                // Both light beams go into one path as two triangles that meet at the lamp, and
                // are filled at half opacity.
                pFuell.setColor(argb(alpha * 0.5f, 0xFDE68A));
                pfad.moveTo(cx, cy - groesse * 0.62f);
                pfad.lineTo(cx - groesse, cy - groesse * 0.95f);
                pfad.lineTo(cx - groesse, cy - groesse * 0.35f);
                pfad.close();
                pfad.moveTo(cx, cy - groesse * 0.62f);
                pfad.lineTo(cx + groesse, cy - groesse * 0.95f);
                pfad.lineTo(cx + groesse, cy - groesse * 0.35f);
                pfad.close();
                canvas.drawPath(pfad, pFuell);
                pfad.reset();
                pfad.moveTo(cx - groesse * 0.2f, cy - groesse * 0.45f);
                pfad.lineTo(cx + groesse * 0.2f, cy - groesse * 0.45f);
                pfad.lineTo(cx + groesse * 0.36f, cy + groesse * 0.85f);
                pfad.lineTo(cx - groesse * 0.36f, cy + groesse * 0.85f);
                pfad.close();
                pFuell.setColor(argb(alpha, 0xEDF5FF));
                canvas.drawPath(pfad, pFuell);
                pFuell.setColor(argb(alpha, farbe));
                // Two stripes on the tower; the lower one is wider because the tower widens
                // downward.
                for (int paar = 0; paar < 2; paar++) {
                    float zeile = cy - groesse * 0.15f + paar * groesse * 0.5f;
                    canvas.drawRect(cx - groesse * (0.28f + paar * 0.12f), zeile,
                            cx + groesse * (0.28f + paar * 0.12f), zeile + groesse * 0.2f, pFuell);
                }
                r.set(cx - groesse * 0.24f, cy - groesse * 0.82f, cx + groesse * 0.24f, cy - groesse * 0.45f);
                canvas.drawRoundRect(r, dicke, dicke, pFuell);
                glow(canvas, cx, cy - groesse * 0.64f, groesse * 0.7f, 0xFFFDE68A, alpha);
                break;
            }
            case 7: {
                pfad.addCircle(cx - groesse * 0.42f, cy + groesse * 0.12f, groesse * 0.36f, Path.Direction.CW);
                pfad.addCircle(cx + groesse * 0.05f, cy - groesse * 0.18f, groesse * 0.5f, Path.Direction.CW);
                pfad.addCircle(cx + groesse * 0.5f, cy + groesse * 0.12f, groesse * 0.34f, Path.Direction.CW);
                r.set(cx - groesse * 0.78f, cy + groesse * 0.05f, cx + groesse * 0.84f, cy + groesse * 0.48f);
                pfad.addRoundRect(r, groesse * 0.2f, groesse * 0.2f, Path.Direction.CW);
                pfad.setFillType(Path.FillType.WINDING);
                pfad2.reset();
                // Union of the empty pfad2 with pfad merges the three circles and the base into
                // one cloud outline.
                pfad2.op(pfad, Path.Op.UNION);
                pFuell.setColor(argb(alpha * 0.85f, farbe));
                canvas.drawPath(pfad2, pFuell);
                pFuell.setColor(argb(alpha, 0xEDF5FF));
                for (int i = 0; i < 3; i++) canvas.drawCircle(cx - groesse * 0.4f + i * groesse * 0.4f, cy + groesse * 0.78f, groesse * 0.07f, pFuell);
                break;
            }
            case 8: {
                // Gem outline: flat top, slanted shoulders and a point at the bottom; the facet
                // lines below join those corners.
                pfad.moveTo(cx - groesse * 0.75f, cy - groesse * 0.3f);
                pfad.lineTo(cx - groesse * 0.4f, cy - groesse * 0.75f);
                pfad.lineTo(cx + groesse * 0.4f, cy - groesse * 0.75f);
                pfad.lineTo(cx + groesse * 0.75f, cy - groesse * 0.3f);
                pfad.lineTo(cx, cy + groesse * 0.9f);
                pfad.close();
                pFuell.setColor(argb(0.4f * alpha, farbe));
                canvas.drawPath(pfad, pFuell);
                canvas.drawPath(pfad, linie(argb(alpha, farbe), dicke));
                linie(argb(0.8f * alpha, 0xD8CCFF), dicke * 0.7f);
                canvas.drawLine(cx - groesse * 0.75f, cy - groesse * 0.3f, cx + groesse * 0.75f, cy - groesse * 0.3f, pLinie);
                canvas.drawLine(cx - groesse * 0.2f, cy - groesse * 0.3f, cx, cy + groesse * 0.9f, pLinie);
                canvas.drawLine(cx + groesse * 0.2f, cy - groesse * 0.3f, cx, cy + groesse * 0.9f, pLinie);
                canvas.drawLine(cx - groesse * 0.4f, cy - groesse * 0.75f, cx - groesse * 0.2f, cy - groesse * 0.3f, pLinie);
                canvas.drawLine(cx + groesse * 0.4f, cy - groesse * 0.75f, cx + groesse * 0.2f, cy - groesse * 0.3f, pLinie);
                break;
            }
            // Planet: also used for index 9 and any index without its own case.
            default: {
                linie(argb(alpha, 0x9CCCF6), dicke);
                r.set(cx - groesse * 0.95f, cy - groesse * 0.3f, cx + groesse * 0.95f, cy + groesse * 0.3f);
                // Back half of the ring is drawn first, tilted −18°, so the planet body covers it.
                int speicher = canvas.save();
                canvas.rotate(-18f, cx, cy);
                canvas.drawArc(r, 180f, 180f, false, pLinie);
                canvas.restoreToCount(speicher);
                pFuell.setColor(argb(alpha, farbe));
                canvas.drawCircle(cx, cy, groesse * 0.52f, pFuell);
                // A half-transparent dark disc under the shifted body circle forms a shadow
                // crescent.
                pFuell.setColor(argb(alpha * 0.5f, 0x0D1A30));
                canvas.drawCircle(cx + groesse * 0.16f, cy + groesse * 0.12f, groesse * 0.36f, pFuell);
                pFuell.setColor(argb(alpha, farbe));
                canvas.drawCircle(cx - groesse * 0.06f, cy - groesse * 0.06f, groesse * 0.36f, pFuell);
                speicher = canvas.save();
                canvas.rotate(-18f, cx, cy);
                // Front half of the ring is clipped to the lower half in the rotated frame, so it
                // passes in front of the planet.
                canvas.clipRect(cx - groesse, cy, cx + groesse, cy + groesse);
                canvas.drawArc(r, 0f, 180f, false, linie(argb(alpha, 0x9CCCF6), dicke));
                canvas.restoreToCount(speicher);
                pFuell.setColor(argb(alpha, 0xEDF5FF));
                canvas.drawCircle(cx + groesse * 0.7f, cy - groesse * 0.7f, groesse * 0.07f, pFuell);
                break;
            }
        }
    }

    static String uebersicht(Context context) {
        // Clamps the stored size to 0..2 so an out-of-range preference cannot index past GROESSEN
        // or SPALTEN; the default 1 is the 4×4 grid.
        int groesse = Math.max(0, Math.min(SPALTEN.length - 1, context.getSharedPreferences("spiele", Context.MODE_PRIVATE).getInt("paare_groesse", 1)));
        // The key is built the same way as in schluessel, so the summary reads the same record the
        // game writes.
        int rekord = Bestenliste.rekord(context, "lichtpaare_" + groesse);
        // Shows only the move count, which is the score divided by 10000.
        return rekord > 0 ? String.format(Locale.GERMANY, "Bestwert %s: %d Züge", GROESSEN[groesse], rekord / 10000)
                : "Noch kein Rekord";
    }
}
