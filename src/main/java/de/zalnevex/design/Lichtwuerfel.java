/*
 * Runs the 2048 sliding game on a 4×4 board as a SpielView, with the board rules kept in
 * WuerfelLogik and this class handling drawing, input and saving. A swipe calls schieben, then
 * adds a random tile, takes over the score and plays sounds and sparks. After a swipe, the state
 * is either written to SharedPreferences or, if no move is left, deleted and the game ended. The
 * timers anim, pop and neuT are advanced in schritt and choose what zeichneFeld draws: first the
 * slide, then the merge bump and the new tile growing in. The constructor resumes a saved board in
 * PAUSE status.
 */
package de.zalnevex.design;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import java.util.Arrays;

/**
 * Lichtwürfel – das 2048-Schiebe-Spiel auf dem 4×4-Brett.
 *
 * Die Spiellogik steht in WuerfelLogik; diese Klasse bringt dazu Anzeige, Eingabe
 * und den Spielstand-Speicher. Jeder Würfel hat einen farbigen Glow und einen
 * Verlauf, und beim ersten Erreichen von 2048 gibt es Funken und eine Meldung.
 */
final class Lichtwuerfel extends SpielView {
    /**
     * Key in the "spiele" preferences holding the string from logik.speichern(). It is removed
     * when the game ends or a new game is started, so a finished board is never resumed.
     */
    private static final String STAND = "lichtwuerfel_stand";

    /**
     * Button ids. knoepfeAnordnen and knoepfeAktualisieren reach the buttons by list position, so
     * undo must stay first and new game second, as added in the constructor.
     */
    private static final int K_RUECK = 1, K_NEU = 2;
    /**
     * Board edge length. Cell index i maps to column i % N and row i / N, and the loops written
     * with 16 rely on N * N being 16.
     */
    private static final int N = 4;

    /** Rahmenfarben je Stufe (Exponent 1 bis 11, danach Weiß). */
    private static final int[] FARBEN = {
            0xFF7FB3E8, 0xFF66D9E7, 0xFF5EEAD4, 0xFF6EE7B7, 0xFFA78BFA, 0xFFC084FC,
            0xFFF472B6, 0xFFFB7185, 0xFFFB923C, 0xFFFBBF24, 0xFFFDE68A, 0xFFFFFFFF
    };

    /**
     * Durations in the units of dt: anim rises by dt / ANIM, so a slide lasts 0.11 units and a
     * merge bump 0.18.
     */
    private static final float ANIM = 0.11f, POP = 0.18f;

    private final Paint pZahl = new Paint(Paint.ANTI_ALIAS_FLAG), pVerlauf = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final WuerfelLogik logik = new WuerfelLogik();
    private final SharedPreferences prefs;
    /**
     * Gradients cached per colour index and built lazily in wuerfel in local coordinates 0..gr.
     * They are cleared whenever the cell size changes.
     */
    private final Shader[] verlauf = new Shader[FARBEN.length];
    private float verlaufGroesse;
    /**
     * Set only in feldGeaendert. ox/oy is the top-left corner of the square board window and rand
     * is the gap between tiles.
     */
    private float zelle, rand, ox, oy;
    /**
     * A value of 1 means that phase is finished. A move sets anim to 0, and when it reaches 1,
     * schritt resets pop and neuT to 0 so the bump and the grow-in run after the slide.
     */
    private float anim = 1, pop = 1, neuT = 1;
    /**
     * Remaining display time of the 2048 message. zeichneFeld uses min(1, meldung * 2) as alpha,
     * so the text fades out during the last half unit.
     */
    private float meldung;
    /**
     * Ensures the 2048 message and sparks appear only once per game. Exponent 11 is 2^11 = 2048.
     */
    private boolean zweitausendGesehen;
    private final RectF r = new RectF();

    Lichtwuerfel(Context c, Klang klang) {
        super(c, klang);
        prefs = c.getSharedPreferences("spiele", Context.MODE_PRIVATE);
        knoepfe.add(new SpielView.Knopf(K_RUECK, "Rückgängig", false));
        knoepfe.add(new SpielView.Knopf(K_NEU, "Neues Spiel", false));
        pZahl.setTextAlign(Paint.Align.CENTER);
        pZahl.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));

        // laufendes Spiel weiterführen
        String gespeichert = prefs.getString(STAND, null);
        // A board is resumed only if it loads and still has a move, because a board that is full
        // and stuck would end immediately.
        if (gespeichert != null && logik.laden(gespeichert) && logik.zugMoeglich()) {
            punkte = logik.punkte;
            zweitausendGesehen = logik.hoechster() >= 11;
            status = PAUSE;
        }
        knoepfeAktualisieren();
    }

    @Override String schluessel() { return "lichtwuerfel"; }
    @Override String titel() { return "Lichtwürfel"; }
    @Override String steuerHinweis() { return "Wische, um alle Würfel zu schieben.\nZwei gleiche Würfel verschmelzen\nzu einem helleren mit doppeltem Wert.\nSchaffst du die 2048?"; }
    /**
     * Control strip height: 12 % of kb, capped at 96 dp.
     */
    @Override float steuerHoehe(int kb) { return Math.min(96 * dp, kb * 0.12f); }
    @Override boolean pauseNeuMoeglich() { return true; }   // Neustart-Taste auch im Pausenmenü

    @Override void zumStart() {
        punkte = 0;
    }

    @Override String info() {
        if (status == START) return "";
        int h = logik.hoechster();
        // h is an exponent, so h = 7 shows "Höchster Würfel 128"; an empty board shows nothing.
        return h > 0 ? "Höchster Würfel " + zahl(1 << h) : "";
    }

    @Override void knoepfeAnordnen(RectF bereich) {
        // Two buttons of width breite sit 8 dp either side of the centre. For a 400 dp wide area,
        // breite = min(170, 192) = 170 dp.
        float h = Math.min(52 * dp, bereich.height() - 16 * dp);
        float breite = Math.min(170 * dp, (bereich.width() - 16 * dp) / 2);
        float y = bereich.centerY() - h / 2;
        knoepfe.get(0).r.set(bereich.centerX() - breite - 8 * dp, y, bereich.centerX() - 8 * dp, y + h);
        knoepfe.get(1).r.set(bereich.centerX() + 8 * dp, y, bereich.centerX() + breite + 8 * dp, y + h);
    }

    @Override void feldGeaendert() {
        // The board square must fit the width less 16 dp and the height less 70 dp. With fenster =
        // 400, rand = 14 and zelle = 96.5, so N cells plus one extra rand fill the window exactly.
        float fenster = Math.min(feld.width() - 16 * dp, feld.height() - 70 * dp);
        rand = fenster * 0.035f;
        zelle = (fenster - rand) / N;
        ox = feld.centerX() - fenster / 2;
        // Places the board 42 % of the way down the spare vertical space, leaving room below for
        // the 2048 message.
        oy = feld.top + (feld.height() - fenster) * 0.42f;
        // The cell size may have changed, and cached gradients are sized to the old cell.
        Arrays.fill(verlauf, null);
    }

    @Override void neuesSpiel() {
        logik.neu(zufall);
        punkte = 0;
        pop = 1;
        anim = 1;
        // No slide or bump, but neuT = 0 lets the starting tile grow in.
        neuT = 0;
        zweitausendGesehen = false;
        meldung = 0;
        Arrays.fill(logik.verschmolzen, false);
        knoepfeAktualisieren();
        speichern();
    }

    @Override void schritt(float dt) {
        if (anim < 1) {
            anim = Math.min(1, anim + dt / ANIM);
            if (anim >= 1) {
                neuT = 0;
                pop = 0;
            }
        } else {
            pop = Math.min(1, pop + dt / POP);
            neuT = Math.min(1, neuT + dt / 0.16f);
        }
        if (meldung > 0) meldung -= dt;
    }

    @Override void wischen(int richtung) {
        // When swiping too fast, the previous move's slide is finished at once so the new one
        // starts from a settled board.
        if (anim < 1) anim = 1;   // zu schnell gewischt: den vorigen Zug sofort abschließen
        int gewinn = logik.schieben(richtung);
        if (gewinn < 0) {   // nichts rückte – auch kein neuer Würfel
            wackeln(0.15f);
            return;
        }
        // The slide is drawn from logik.vorher and logik.ziel, so the random tile is added only
        // after schieben and does not slide.
        anim = 0;
        pop = 1;
        logik.zufallsWuerfel(zufall);
        punkte = logik.punkte;
        if (gewinn > 0) {
            // A gain of 128 or more plays the bonus sound, any smaller gain plays the eating
            // sound, and a move without a merge ticks.
            klang.spielen(gewinn >= 128 ? Klang.BONUS : Klang.ESSEN);
            // Funken aus den großen Verschmelzungen (ab Stufe 6, also 64)
            for (int i = 0; i < 16; i++) if (logik.verschmolzen[i] && logik.feld[i] >= 6) {
                // Centre of cell i on screen; for i = 6 that is column 2, row 1.
                float sx = ox + rand + (i % N + 0.5f) * zelle;
                float sy = oy + rand + (i / N + 0.5f) * zelle;
                // Spark count grows with the level, so a merged 128 (exp 7) gives 17 sparks.
                funken(sx, sy, farbe(logik.feld[i]), 10 + logik.feld[i], 200);
            }
        } else klang.spielen(Klang.TICK);
        // erste Erreichung von 2048 – weitermachen ist erlaubt
        if (!zweitausendGesehen && logik.hoechster() >= 11) {
            zweitausendGesehen = true;
            meldung = 2.5f;
            klang.spielen(Klang.STUFE);
            funken(feld.centerX(), oy + zelle * 2, 0xFFFBBF24, 60, 380);
        }
        knoepfeAktualisieren();
        // The saved state is removed before spielVorbei, so reopening the game does not resume the
        // lost board.
        if (!logik.zugMoeglich()) {
            prefs.edit().remove(STAND).apply();
            spielVorbei();
        } else speichern();
    }

    @Override void knopf(int id) {
        if (id == K_RUECK) {
            // After a successful undo, all timers are set to 1 so the restored board appears
            // without slide, bump or grow-in.
            if (logik.rueckgaengig()) {
                punkte = logik.punkte;
                anim = 1;
                pop = 1;
                neuT = 1;
                Arrays.fill(logik.verschmolzen, false);
                klang.spielen(Klang.DREH);
                speichern();
            }
        } else if (id == K_NEU) {
            // Drops the saved board so the restarted game cannot bring the old one back.
            prefs.edit().remove(STAND).apply();
            starten();
            klang.spielen(Klang.DREH);
        }
        knoepfeAktualisieren();
    }

    /**
     * The undo button is disabled whenever the logic has no step to undo.
     */
    private void knoepfeAktualisieren() { knoepfe.get(0).gesperrt = !logik.kannRueckgaengig(); }

    @Override void pausieren() {
        super.pausieren();
        speichern();
    }

    private void speichern() {
        // Nothing is saved in status START or ENDE, or while the board is still empty.
        if (status == ENDE || status == START || logik.hoechster() == 0) return;
        prefs.edit().putString(STAND, logik.speichern()).apply();
    }

    private static int farbe(int exp) {
        // Clamps exp - 1 to 0..11: exp 1 (value 2) uses the first colour, and exp 12 or higher
        // uses white.
        return FARBEN[Math.max(0, Math.min(FARBEN.length - 1, exp - 1))];
    }

    /** Rechteck eines Würfels an einer (auch gebrochenen) Zellposition, mit Maßstab. */
    private void zellRechteck(float sx, float sy, float skala) {
        // Centre of cell (sx, sy), shifted by rand/2 so each tile sits between the gaps. The tile
        // side is zelle - rand, e.g. 82.5 for zelle 96.5 and rand 14, times skala.
        float x = ox + rand + (sx + 0.5f) * zelle - rand / 2;
        float y = oy + rand + (sy + 0.5f) * zelle - rand / 2;
        float halb = (zelle - rand) / 2 * skala;
        r.set(x - halb, y - halb, x + halb, y + halb);
    }

    @Override void zeichneFeld(Canvas leinwand) {
        // board equals the window side fenster from feldGeaendert.
        float board = zelle * N + rand;
        r.set(ox - 4 * dp, oy - 4 * dp, ox + board + 4 * dp, oy + board + 4 * dp);
        glow(leinwand, r.centerX(), r.centerY(), board * 0.8f, FARBEN[1], 0.10f);
        pFuell.setColor(0xCC0D1A30);
        leinwand.drawRoundRect(r, 18 * dp, 18 * dp, pFuell);
        leinwand.drawRoundRect(r, 18 * dp, 18 * dp, linie(0x6666D9E7, 1.3f * dp));

        // Mulden-Raster – als ob die Würfel auf ihren Höhlen leuchten.
        for (int i = 0; i < N * N; i++) {
            zellRechteck(i % N, i / N, 1);
            pFuell.setColor(0xFF0B1730);
            leinwand.drawRoundRect(r, zelle * 0.16f, zelle * 0.16f, pFuell);
            leinwand.drawRoundRect(r, zelle * 0.16f, zelle * 0.16f, linie(0x1A9CCCF6, dp));
        }

        if (status == START) {   // sanfter Würfel-Fächer im Startbild
            // Exponents 1 to 11 shown at 35 % visibility. The method returns before drawing any
            // live board.
            int[] deko = {1, 2, 3, 0, 0, 4, 5, 6, 0, 0, 7, 8, 9, 10, 11, 0};
            for (int i = 0; i < 16; i++) if (deko[i] > 0) wuerfel(leinwand, i % N, i / N, deko[i], 1, 0.35f);
            return;
        }

        if (anim < 1) {
            // Ease-out curve: anim 0.5 gives t 0.75, so tiles slow down near their target.
            float t = 1 - (1 - anim) * (1 - anim);   // sanftes Gleiten
            for (int i = 0; i < 16; i++) {
                // vorher holds exponents before the move and ziel the target index, so each tile
                // moves from cell i toward cell ziel[i].
                if (logik.vorher[i] == 0 || logik.ziel[i] < 0) continue; // ohne Ziel wird nichts gezeichnet
                float px = (i % N) + ((logik.ziel[i] % N) - (i % N)) * t;
                float py = (i / N) + ((logik.ziel[i] / N) - (i / N)) * t;
                wuerfel(leinwand, px, py, logik.vorher[i], 1, 1);
            }
        } else {
            for (int i = 0; i < 16; i++) {
                int exp = logik.feld[i];
                if (exp == 0) continue;
                float skala = 1;
                // Merged tiles swell along a sine curve up to 1.16 at pop 0.5 and return to 1. The
                // new-tile check below takes precedence for its cell.
                if (logik.verschmolzen[i] && pop < 1) skala = 1 + (float) Math.sin(pop * Math.PI) * 0.16f;
                // The new tile grows from 30 % to full size as neuT goes from 0 to 1.
                if (i == logik.neuesFeld && neuT < 1) skala = 0.3f + 0.7f * neuT;
                wuerfel(leinwand, i % N, i / N, exp, skala, 1);
            }
            if (meldung > 0) {   // 2048 erreicht – Meldung unter dem Feld
                float a = Math.min(1, meldung * 2);
                pText.setTextSize(22 * dp);
                pText.setColor(argb(a, 0xFBBF24));
                pText.setShadowLayer(16 * dp, 0, 0, 0xFFFBBF24);
                leinwand.drawText("2048 erreicht! Weiter geht's", feld.centerX(), oy + board + 40 * dp, pText);
                pText.clearShadowLayer();
            }
        }
    }

    /** Ein Würfel der Stufe exp an Zellposition (sx,sy) mit Maßstab und Sichtbarkeit. */
    private void wuerfel(Canvas leinwand, float sx, float sy, int exp, float skala, float sichtbar) {
        int farbe = farbe(exp);
        zellRechteck(sx, sy, skala);
        float rundung = zelle * 0.16f;

        // Glow unter den Würfeln – höhere Stufen leuchten heller
        float leuchten = 0.32f + Math.min(exp, 11) * 0.035f;
        // Glow radius and strength grow with the level, capped at exponent 11.
        glow(leinwand, r.centerX(), r.centerY(), r.width() * (0.85f + Math.min(exp, 11) * 0.04f), farbe, leuchten * sichtbar);

        // dunkler Verlauf in der Würfelfarbe – die Rahmenfarbe bildet die Kante
        float gr = zelle - rand;
        // A change in cell size invalidates every cached gradient, because each was built for the
        // old gr.
        if (verlaufGroesse != gr) { Arrays.fill(verlauf, null); verlaufGroesse = gr; }
        int idx = Math.max(0, Math.min(FARBEN.length - 1, exp - 1));
        if (verlauf[idx] == null) verlauf[idx] = new LinearGradient(0, 0, gr, gr,
                mische(farbe, 0xFF0D1A30, 0.50f), mische(farbe, 0xFF0D1A30, 0.78f), Shader.TileMode.CLAMP);
        // The gradient is built for a gr×gr square at the origin. It is mapped onto r by translate
        // and scale, so one cached shader serves every position and skala, and the canvas is
        // restored afterwards.
        int st = leinwand.save();
        leinwand.translate(r.left, r.top);
        leinwand.scale(r.width() / gr, r.height() / gr);   // Verlauf deckt auch den pop-Maßstab ab
        pVerlauf.setShader(verlauf[idx]);
        pVerlauf.setAlpha(Math.round(255 * sichtbar));
        leinwand.drawRoundRect(0, 0, gr, gr, rundung, rundung, pVerlauf);
        leinwand.restoreToCount(st);
        leinwand.drawRoundRect(r, rundung, rundung, linie(argb(sichtbar, farbe), 2.2f * dp));
        // heller Lichtstreifen oben – macht den Würfel plastisch
        linie(argb(0.22f * sichtbar, 0xFFFFFF), 1.2f * dp);
        leinwand.drawLine(r.left + rundung * 1.3f, r.top + 4 * dp, r.right - rundung * 1.3f, r.top + 4 * dp, pLinie);

        // Zahl – passt sich der Ziffernzahl an; ab 2048 dunkle Schrift ohne Leuchten
        String text = String.valueOf(1 << exp);
        // Font size follows the digit count: "8" uses 0.42 of the tile width, "128" 0.36, "2048"
        // 0.29, and five or more digits 0.23.
        float schrift = r.width() * (text.length() <= 2 ? 0.42f : text.length() == 3 ? 0.36f : text.length() == 4 ? 0.29f : 0.23f);
        pZahl.setTextSize(schrift);
        // From 2048 on, the tile colour is light, so the number is drawn dark and without a
        // shadow.
        pZahl.setColor(argb(sichtbar, exp >= 11 ? 0x071425 : mische(farbe, 0xFFFFFFFF, 0.75f)));
        if (exp < 11) {
            pZahl.setShadowLayer(12 * dp, 0, 0, farbe);   // getönt leuchtend, auf dunklem Stein lesbar
        }
        // Lowers the baseline by 0.36 of the text size to centre the digits vertically.
        leinwand.drawText(text, r.centerX(), r.centerY() + schrift * 0.36f, pZahl);
        // Cleared so a later 2048+ tile does not inherit the glow.
        pZahl.clearShadowLayer();
    }

    static String uebersicht(Context c) {
        // Uses the same key as schluessel() to read the record.
        int h = Bestenliste.rekord(c, "lichtwuerfel");
        return h > 0 ? "Rekord: " + zahl(h) : "Noch kein Rekord";
    }
}
