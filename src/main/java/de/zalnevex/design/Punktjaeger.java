/*
 * Runs the maze game on top of SpielView: JaegerLogik holds the maze, dots, hunters, score and
 * lives, while this class fits the grid into the field, passes swipes and arrow buttons to
 * logik.lenken, and paints the whole board each frame. schritt advances the logic only while no
 * pause is running and turns the returned event bits into sounds, sparks and new pauses. The row
 * count follows the field's shape only before a game starts, so a running maze keeps its rows when
 * the view is resized.
 */
package de.zalnevex.design;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;

/** Punktjäger: alle Lichtpunkte im Labyrinth sammeln, ohne den Jägern in die Arme zu laufen. */
final class Punktjaeger extends SpielView {

    /**
     * Hunter i takes entry i - 1, since index 0 of the drawing arrays is the player.
     */
    private static final int[] JAEGER_FARBEN = {KORALLE, VIOLETT, ROSA, GOLD};
    /**
     * The constructor indexes this by direction code, so each label matches its direction only if
     * RECHTS, RUNTER, LINKS and HOCH are 0 to 3 in that order.
     */
    private static final String[] PFEILE = {"▶", "▼", "◀", "▲"};

    /**
     * Placeholder of 21 rows; feldGeaendert replaces it once the field has a size.
     */
    private JaegerLogik logik = new JaegerLogik(21, zufall);
    private int zeilen = 21;
    /**
     * Cell size and grid origin in pixels, set in feldGeaendert; zelle stays 0 until then, and
     * zeichneFeld draws nothing in that case.
     */
    private float zelle, ox, oy;
    /** Kurzes Innehalten nach einem Fang oder einer neuen Stufe. */
    private float ruhe;
    /**
     * Seconds since the logic reported the game over; spielVorbei runs once this passes 0.9.
     */
    private float endeIn;
    private final RectF r = new RectF();

    Punktjaeger(Context c, Klang klang) {
        super(c, klang);
        // Button ids are the direction codes, shown as ◀ ▲ ▼ ▶.
        for (int d : new int[]{LINKS, HOCH, RUNTER, RECHTS})
            knoepfe.add(new Knopf(d, PFEILE[d], false));
    }

    @Override String schluessel() { return "punktjaeger"; }
    @Override String titel() { return "Punktjäger"; }
    @Override String steuerHinweis() {
        return "Wisch oder tippe die Pfeile, um durchs\n"
                + "Labyrinth zu laufen, und sammle alle Punkte.\n"
                + "Weich den Jägern aus. Nach einem großen\n"
                + "Kraftpunkt jagst du sie eine Weile selbst.";
    }
    @Override String info() {
        if (status == START) return "";
        return "Stufe " + logik.stufe + " · Leben " + Math.max(0, logik.leben);
    }

    @Override float steuerHoehe(int h) { return Math.min(dp * 90f, h * 0.13f); }

    @Override void knoepfeAnordnen(RectF b) {
        // Four buttons share the width minus three 10 dp gaps, e.g. 330 dp wide gives 75 dp per
        // button.
        float w = (b.width() - 30 * dp) / 4, x = b.left;
        for (Knopf k : knoepfe) {
            k.r.set(x, b.top + 4 * dp, x + w, b.bottom - 4 * dp);
            x += w + 10 * dp;
        }
    }

    @Override void feldGeaendert() {
        if (feld.width() <= 0 || feld.height() <= 0) return;
        float breit = feld.width() - 8 * dp, hoch = feld.height() - 8 * dp;
        // 15 columns across; the odd row count follows the aspect ratio, 11 to 27.
        int z = Math.max(11, Math.min(27, (int) (hoch / (breit / JaegerLogik.SPALTEN)))) | 1;
        // During a game the maze keeps its own row count and only the cell size and origin adapt.
        if (status != START) z = logik.zeilen;
        // The smaller of the two fits keeps square cells inside both width and height.
        zelle = Math.min(breit / JaegerLogik.SPALTEN, hoch / z);
        ox = feld.centerX() - zelle * JaegerLogik.SPALTEN / 2;
        oy = feld.centerY() - zelle * z / 2;
        if (status == START) {
            zeilen = z;
            logik = new JaegerLogik(zeilen, zufall);
        }
    }

    @Override void neuesSpiel() {
        logik = new JaegerLogik(zeilen, zufall);
        ruhe = 0.6f;
        endeIn = 0;
    }

    @Override void knopf(int id) { logik.lenken(id); }

    @Override void wischen(int richtung) { logik.lenken(richtung); }

    private float px(float s) { return ox + (s + 0.5f) * zelle; }
    private float py(float z) { return oy + (z + 0.5f) * zelle; }

    @Override void schritt(float dt) {
        if (logik.vorbei) {
            if ((endeIn += dt) > 0.9f) spielVorbei();
            return;
        }
        // While the pause runs the logic is frozen, so hunters and player do not move.
        if (ruhe > 0) { ruhe -= dt; return; }
        // Read before logik.schritt so the sparks mark where the player was when the step began.
        float sx = px(logik.zeichenX[0]), sy = py(logik.zeichenY[0]);
        int e = logik.schritt(dt);
        punkte = logik.punkte;
        // Catch and level events end the step early, so no dot sound plays for the same step;
        // below, only the first matching bit of hunt, power and dot gets a sound.
        if ((e & JaegerLogik.GEFANGEN) != 0) {
            klang.spielen(Klang.SCHATTEN);
            wackeln(0.8f);
            funken(sx, sy, MINZE, 20, 200);
            ruhe = 1f;
            return;
        }
        if ((e & JaegerLogik.STUFE) != 0) {
            klang.spielen(Klang.STUFE);
            funken(feld.centerX(), feld.centerY(), GOLD, 30, 260);
            ruhe = 1f;
            return;
        }
        if ((e & JaegerLogik.JAGD) != 0) {
            klang.spielen(Klang.BONUS);
            funken(sx, sy, HELLBLAU, 16, 180);
            haptik();
        } else if ((e & JaegerLogik.KRAFT) != 0) {
            klang.spielen(Klang.KRAFT);
            funken(sx, sy, GOLD, 14, 160);
        } else if ((e & JaegerLogik.PUNKT) != 0) {
            klang.spielen(Klang.TICK);
        }
    }

    @Override void zeichneFeld(Canvas c) {
        if (zelle <= 0) return;
        // Pulse between 0 and 1 with a period of about one second, shared by power dots and
        // blinking hunters.
        float p = 0.5f + 0.5f * (float) Math.sin(zeit * 6);
        for (int z = 0; z < logik.zeilen; z++)
            for (int s = 0; s < JaegerLogik.SPALTEN; s++) {
                float x = px(s), y = py(z);
                if (!logik.frei[z][s]) {
                    r.set(x - zelle * 0.42f, y - zelle * 0.42f, x + zelle * 0.42f, y + zelle * 0.42f);
                    pFuell.setColor(0xFF132B47);
                    c.drawRoundRect(r, zelle * 0.18f, zelle * 0.18f, pFuell);
                } else if (logik.punkt[z][s] == 1) {
                    pFuell.setColor(0xFFE8F1FF);
                    c.drawCircle(x, y, zelle * 0.1f, pFuell);
                } else if (logik.punkt[z][s] == 2) {
                    glow(c, x, y, zelle * 1.2f, GOLD, 0.35f + 0.35f * p);
                    pFuell.setColor(GOLD);
                    c.drawCircle(x, y, zelle * 0.24f, pFuell);
                }
            }

        for (int i = 1; i <= logik.jaeger; i++) {
            float x = px(logik.zeichenX[i]), y = py(logik.zeichenY[i]);
            // Hunted hunters turn pale blue and blink during the last 1.5 s.
            boolean gejagt = logik.kraft > 0 && (logik.kraft > 1.5f || p > 0.5f);
            int farbe = gejagt ? HELLBLAU : JAEGER_FARBEN[i - 1];
            // Hunters that are still waiting are drawn at 45 percent opacity.
            float a = logik.warten[i] > 0 ? 0.45f : 1f;
            glow(c, x, y, zelle * 1.3f, farbe, 0.45f * a);
            r.set(x - zelle * 0.36f, y - zelle * 0.38f, x + zelle * 0.36f, y + zelle * 0.4f);
            pFuell.setColor(argb(a, farbe));
            c.drawRoundRect(r, zelle * 0.34f, zelle * 0.34f, pFuell);
            pFuell.setColor(argb(a, NACHT));
            c.drawCircle(x - zelle * 0.13f, y - zelle * 0.06f, zelle * 0.07f, pFuell);
            c.drawCircle(x + zelle * 0.13f, y - zelle * 0.06f, zelle * 0.07f, pFuell);
        }

        float x = px(logik.zeichenX[0]), y = py(logik.zeichenY[0]);
        glow(c, x, y, zelle * 1.5f, MINZE, 0.6f);
        pFuell.setColor(MINZE);
        c.drawCircle(x, y, zelle * 0.34f, pFuell);
        pFuell.setColor(TEXT);
        c.drawCircle(x, y, zelle * 0.14f, pFuell);

        // The level label shows during any pause and fades out over its last half second, because
        // the alpha is ruhe times two capped at 1.
        if (status == LAEUFT && ruhe > 0 && !logik.vorbei) {
            pText.setTextSize(20 * dp);
            pText.setColor(argb(Math.min(1, ruhe * 2), GOLD));
            c.drawText("Stufe " + logik.stufe, feld.centerX(), feld.top + 24 * dp, pText);
        }
    }
}
