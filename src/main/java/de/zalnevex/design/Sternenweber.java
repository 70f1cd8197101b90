/*
 * Runs a one-stroke puzzle as a game view: the player drags a single unbroken line from star to
 * star so that every edge of a figure is used exactly once. SternLogik holds the star positions
 * (sx, sy, normalised to 0..1), the edges, their used flags and the path taken; this view turns
 * touches into calls to beginnen and verbinden, and draws and sounds the result. When fertig
 * reports completion, bildFertig saves the next level and the best level to the "spiele"
 * preferences, and schritt plays the path back as a melody before loading the next level. The same
 * "stern_best" key feeds both rekordText and the static uebersicht.
 */
package de.zalnevex.design;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.Arrays;

/** Sternenweber: Sternbilder in EINEM durchgehenden Strich nachzeichnen,
 *  ohne abzusetzen und ohne dieselbe Linie zu doppeln. Jeder Stern hat
 *  einen Ton, der Strich klingt mit. Ein Zug zu einem falschen Stern wird
 *  abgewiesen. Mit Zurück oder Neu beginnen lässt sich weiterweben,
 *  bis das Bild steht. */
final class Sternenweber extends SpielView {

    /** Tonleiter für die Sterne: pentatonisch. */
    private static final float[] TOENE = {0.50f, 0.5625f, 0.625f, 0.75f, 0.8333f,
            1.0f, 1.125f, 1.25f, 1.5f, 1.6667f, 2.0f};

    private static final int K_ZURUECK = 1;
    private static final int K_NEU = 2;

    private final SternLogik logik = new SternLogik();
    private final SharedPreferences prefs;

    /**
     * Current level, taken from the stored "stern_level" and raised after each solved figure.
     */
    private int level;
    /**
     * Celebration timer: 0 means playing, and any value above 0 blocks all input until schritt
     * loads the next level.
     */
    private float geschafft;

    /**
     * Side length and top-left origin of the square playing area in pixels, recomputed in
     * feldGeaendert.
     */
    private float gr, ox, oy;
    private boolean zieht;
    private float fingerX, fingerY;
    /**
     * Star last rejected; it stops the same wrong star shaking again on every drag event while the
     * finger rests on it.
     */
    private int abgelehntStern = -1;
    private float abgelehnt;

    private int[] ton; // Tonstufe je Stern
    private final float[] leuchten = new float[SternLogik.MAX_STERNE]; // Klangglanz je Stern
    /**
     * Index into logik.weg of the next note of the closing melody; -1 means no melody is playing.
     */
    private int melodieNr;
    private float melodieZeit;

    private final RectF r = new RectF();
    private final Path pfad = new Path();

    Sternenweber(Context c, Klang klang) {
        super(c, klang);
        prefs = c.getSharedPreferences("spiele", Context.MODE_PRIVATE);
        knoepfe.add(new Knopf(K_ZURUECK, "Zurück", false));
        knoepfe.add(new Knopf(K_NEU, "Neu beginnen", false));
        levelLaden(Math.max(1, prefs.getInt("stern_level", 1)));
    }

    @Override String schluessel() { return "sternenweber"; }
    @Override String titel() { return "Sternenweber"; }
    @Override String steuerHinweis() {
        return "Zieh von Stern zu Stern und verbinde\n"
                + "das ganze Sternbild in einem Zug.\n"
                + "Jede Linie genau einmal. Ohne Zeitdruck.\n"
                + "Tipp: Hat ein Stern eine ungerade Zahl\n"
                + "an Linien, beginne dort.";
    }
    @Override String info() {
        if (status == START) return "";
        return logik.verbunden() + " von " + logik.kanten.length + " Linien";
    }
    @Override String kopfWert() { return "Level " + level; }
    @Override String rekordTitel() { return "GESCHAFFT"; }
    @Override String rekordText() {
        int b = prefs.getInt("stern_best", 0);
        return b > 0 ? b + (b == 1 ? " Bild" : " Bilder") : "noch keins";
    }
    @Override boolean zeigeBestenliste() { return false; }

    @Override float steuerHoehe(int h) { return Math.min(dp * 78f, h * 0.11f); }

    @Override void knoepfeAnordnen(RectF flaeche) {
        float b = (flaeche.width() - dp * 14) / 2f;
        knoepfe.get(0).r.set(flaeche.left, flaeche.top + dp * 6,
                flaeche.left + b, flaeche.bottom - dp * 6);
        knoepfe.get(1).r.set(flaeche.right - b, flaeche.top + dp * 6,
                flaeche.right, flaeche.bottom - dp * 6);
    }

    @Override void feldGeaendert() {
        // The area is a square that fits both the width and the height, with margins, and is never
        // negative. For example, a 400×700 px field at dp=2 gives min(368, 560) = 368.
        gr = Math.max(0, Math.min(feld.width() - dp * 16f, feld.height() - dp * 70f));
        ox = feld.centerX() - gr / 2f;
        oy = feld.top + dp * 40f + (feld.height() - dp * 60f - gr) / 2f;
    }

    @Override void zumStart() { levelLaden(Math.max(1, prefs.getInt("stern_level", 1))); }
    @Override void neuesSpiel() { levelLaden(Math.max(1, prefs.getInt("stern_level", 1))); }

    private void levelLaden(int lvl) {
        level = lvl;
        logik.erzeugen(level);
        geschafft = 0;
        zieht = false;
        melodieNr = -1;
        // Tonstufen: höhere Sterne klingen höher, verteilt über die Tonleiter.
        int n = logik.sx.length;
        ton = new int[n];
        for (int a = 0; a < n; a++) {
            // A star's rank counts the stars with a larger sy, which sit lower on screen, with
            // ties broken by index. Stars higher up therefore get a higher rank and a higher tone.
            int rang = 0;
            for (int b = 0; b < n; b++) {
                if (logik.sy[b] > logik.sy[a]
                        || (logik.sy[b] == logik.sy[a] && b < a)) rang++;
            }
            // Ranks are spread over the scale and capped at the top step. With n=5 and 11 tones,
            // ranks 0..4 give 0,2,4,6,8, plus 1 because n<11, so 1,3,5,7,9. With n=20, rank 19
            // gives 209/20 = 10.
            ton[a] = Math.min(TOENE.length - 1,
                    rang * TOENE.length / Math.max(1, n) + (n < TOENE.length ? 1 : 0));
        }
        Arrays.fill(leuchten, 0f);
    }

    private void klingen(int stern) {
        // The tone index is clamped again so that a stale or out-of-range step cannot overrun
        // TOENE.
        klang.spielen(Klang.GLOCKE, TOENE[Math.max(0, Math.min(TOENE.length - 1, ton[stern]))]);
        // leuchten is sized to SternLogik.MAX_STERNE, so a larger star index only sounds and does
        // not glow.
        if (stern < leuchten.length) leuchten[stern] = 1f;
    }

    private float sx(int i) { return ox + logik.sx[i] * gr; }
    private float sy(int i) { return oy + logik.sy[i] * gr; }

    /** Getroffener Stern an dieser Position, mit Toleranz. */
    private int sternBei(float x, float y, float tol) {
        int best = -1;
        // Comparing squared distances avoids a square root. Each closer hit shrinks the limit, so
        // the nearest star within tol wins and -1 means none. A star exactly at tol does not
        // count.
        float bd2 = tol * tol;
        for (int i = 0; i < logik.sx.length; i++) {
            float dx = sx(i) - x, dy = sy(i) - y, d2 = dx * dx + dy * dy;
            if (d2 < bd2) { best = i; bd2 = d2; }
        }
        return best;
    }

    @Override void knopf(int id) {
        // Buttons do nothing during the celebration. Any id other than K_ZURUECK resets the path.
        if (geschafft > 0) return;
        if (id == K_ZURUECK) {
            if (logik.zurueck()) klang.spielen(Klang.TICK);
        } else {
            logik.vonVorn();
            klang.spielen(Klang.DREH);
        }
        // Dragging stops so that a finger still on screen does not continue from an end that undo
        // or reset has moved.
        zieht = false;
    }

    @Override void beruehrtStart(float x, float y) {
        if (geschafft > 0) return;
        fingerX = x; fingerY = y;
        // Touch-down uses a wider catch radius (30 dp) than dragging (22 dp), which makes starting
        // easier while keeping drags from grabbing stars they pass near.
        int s = sternBei(x, y, dp * 30f);
        if (s < 0) return;
        // With no edge drawn yet, any star may start the stroke. Later, only the open end resumes
        // it, and any other star is rejected.
        if (logik.verbunden() == 0) {
            logik.beginnen(s);
            klingen(s);
            zieht = true;
        } else if (s == logik.ende()) {
            zieht = true; // Ansetzen am offenen Ende des Zuges
        } else {
            abweisen(s);
        }
    }

    @Override void beruehrtZiehen(float x, float y) {
        // The finger position is stored even when not dragging, so the line to the finger is up to
        // date once dragging resumes.
        fingerX = x; fingerY = y;
        if (!zieht || geschafft > 0) return;
        int s = sternBei(x, y, dp * 22f);
        // Staying on the current end is ignored. Leaving all stars clears the rejection, so
        // re-entering the same wrong star rejects it again.
        if (s < 0 || s == logik.ende()) {
            if (s < 0) abgelehntStern = -1;
            return;
        }
        if (logik.verbinden(s)) {
            klingen(s);
            haptik();
            funken(sx(s), sy(s), 0xFFFBBF24, 6, 90);
            abgelehntStern = -1;
            if (logik.fertig()) bildFertig();
        } else if (s != abgelehntStern) {
            abweisen(s); // falsche Linie: Stern abweisen
        }
    }

    @Override void beruehrtEnde(float x, float y) {
        zieht = false;
    }

    private void abweisen(int s) {
        abgelehntStern = s;
        abgelehnt = 1f;
        wackeln(0.12f);
    }

    private void bildFertig() {
        zieht = false;
        // A small positive value enters the celebration state at once. schritt then grows it to
        // time the melody and the level change.
        geschafft = 0.01f;
        melodieNr = 0;        // der Strich klingt noch einmal durch, Stern für Stern
        melodieZeit = 0.35f;
        int best = Math.max(prefs.getInt("stern_best", 0), level);
        // The level advances even if it is lower than the best. best only keeps the maximum level
        // ever solved.
        prefs.edit().putInt("stern_level", level + 1).putInt("stern_best", best).apply();
        punkte = best;
        for (int i = 0; i < logik.sx.length; i++)
            funken(sx(i), sy(i), (i % 2 == 0) ? 0xFFFBBF24 : 0xFF66D9E7, 8, 140);
    }

    @Override void schritt(float dt) {
        for (int i = 0; i < leuchten.length; i++)
            leuchten[i] = Math.max(0, leuchten[i] - dt * 1.6f);
        abgelehnt = Math.max(0, abgelehnt - dt * 3.0f);
        if (geschafft > 0) {
            geschafft += dt;
            // Schlussmelodie: der fertige Strich wird noch einmal durchgespielt.
            melodieZeit -= dt;
            // The first note comes 0.35 s after completion, then one star of the path every 0.16
            // s, in the order it was drawn.
            if (melodieNr >= 0 && melodieNr < logik.weg.size() && melodieZeit <= 0) {
                klingen(logik.weg.get(melodieNr));
                melodieNr++;
                melodieZeit = 0.16f;
            }
            // Total display time covers the melody plus pauses. For example, a path of 8 stars
            // gives 1.28 + 0.6 + 1.2 = 3.08 s before the next level loads.
            float anzeige = logik.weg.size() * 0.16f + 0.6f + 1.2f;
            if (geschafft > anzeige) {
                levelLaden(level + 1);
                klang.spielen(Klang.STUFE);
            }
        }
        // Undo is locked until an edge exists. Reset is locked only while the path is empty, so a
        // stroke with just its start star can still be cleared.
        knoepfe.get(0).gesperrt = logik.verbunden() == 0 || geschafft > 0;
        knoepfe.get(1).gesperrt = logik.weg.isEmpty() || geschafft > 0;
    }

    @Override void zeichneFeld(Canvas c) {
        if (gr <= 0 || logik.kanten == null) return;
        boolean jubel = geschafft > 0;
        // p pulses between 0 and 1 and drives the blinking of the open end, the hint text and the
        // celebration glow.
        float p = 0.5f + 0.5f * (float) Math.sin(zeit * 3f);

        // Noch nicht gewobene Linien gestrichelt andeuten
        for (int i = 0; i < logik.kanten.length; i++) {
            int a = logik.kanten[i][0], b = logik.kanten[i][1];
            if (!logik.benutzt[i])
                gestrichelt(c, sx(a), sy(a), sx(b), sy(b), argb(0.32f, 0xFF9CCCF6));
        }

        // Der begangene Faden
        float spur = jubel ? (0.7f + 0.3f * p) : 1f;
        for (int i = 1; i < logik.weg.size(); i++) {
            int a = logik.weg.get(i - 1), b = logik.weg.get(i);
            // Each path segment is drawn twice: a wide faint halo, then a thin bright core on top.
            linie(argb(spur * 0.25f, jubel ? 0xFFFBBF24 : 0xFF66D9E7), dp * 9f);
            c.drawLine(sx(a), sy(a), sx(b), sy(b), pLinie);
            linie(argb(spur * 0.95f, jubel ? 0xFFFFE9A8 : 0xFFBFF4FA), dp * 2.6f);
            c.drawLine(sx(a), sy(a), sx(b), sy(b), pLinie);
        }
        // Faden zum Finger
        if (zieht && logik.ende() >= 0) {
            int e = logik.ende();
            linie(argb(0.5f, 0xFF66D9E7), dp * 2f);
            c.drawLine(sx(e), sy(e), fingerX, fingerY, pLinie);
        }

        // Sterne
        int ende = logik.ende();
        for (int i = 0; i < logik.sx.length; i++) {
            float x = sx(i), y = sy(i), gl = i < leuchten.length ? leuchten[i] : 0;
            // A star counts as open while any unused edge touches it. Open stars are drawn
            // brighter, so the player can see where work remains.
            boolean offen = false;
            for (int k = 0; k < logik.kanten.length; k++)
                if (!logik.benutzt[k] && (logik.kanten[k][0] == i || logik.kanten[k][1] == i))
                    offen = true;
            int farbe = jubel ? 0xFFFBBF24
                    : (i == ende ? 0xFF66D9E7 : (offen ? 0xFFEDF5FF : 0xFF9CCCF6));
            float a = (i == ende && !jubel ? 0.55f + 0.35f * p : 0.3f) + 0.6f * gl;
            // A fresh rejection overrides colour and alpha with red, scaled by the fading
            // abgelehnt.
            if (i == abgelehntStern && abgelehnt > 0) {
                farbe = 0xFFFB7185; // rotes Aufleuchten
                a = abgelehnt * 0.8f;
            }
            float hof = dp * (16 + 14 * gl);
            glow(c, x, y, hof, farbe, Math.min(1f, a));
            stern(c, x, y, dp * (7 + 2.5f * gl + (i == ende ? 1.5f : 0)), mische(farbe, 0xFFFFFFFF, 0.35f));
        }

        pText.setTextSize(dp * 14);
        float ty = feld.top + dp * 22;
        if (jubel) {
            pText.setTextSize(dp * 20);
            pText.setColor(0xFFFBBF24);
            c.drawText("Sternbild gewebt", feld.centerX(), ty, pText);
        } else if (status == LAEUFT && logik.verbunden() == 0) {
            pText.setColor(argb(0.7f + 0.3f * p, 0xFF9CCCF6));
            c.drawText("Zieh von einem Stern aus los", feld.centerX(), ty, pText);
        } else if (status == LAEUFT && logik.festgefahren()) {
            pText.setColor(0xFFFB7185);
            c.drawText("Sackgasse: Zurück oder neu beginnen", feld.centerX(), ty, pText);
        }
    }

    /** Zielandeutung: gestrichelte Linie zwischen zwei Sternen. */
    private void gestrichelt(Canvas c, float ax, float ay, float bx, float by, int farbe) {
        float dx = bx - ax, dy = by - ay;
        // The line is cut into pieces of about 9 dp, and only the even pieces are drawn. A 90 dp
        // line gives 10 pieces and 5 dashes. At least one piece always exists, so very short edges
        // still show.
        int teile = Math.max(1, (int) ((float) Math.hypot(dx, dy) / (dp * 9f)));
        linie(farbe, dp * 1.6f);
        for (int i = 0; i < teile; i += 2) {
            float t0 = (float) i / teile, t1 = Math.min(1f, (float) (i + 1) / teile);
            c.drawLine(ax + dx * t0, ay + dy * t0, ax + dx * t1, ay + dy * t1, pLinie);
        }
    }

    private void stern(Canvas c, float cx, float cy, float gr, int farbe) {
        pfad.reset();
        // Ten vertices 36° apart, starting at the top, alternate between the outer radius and 0.45
        // of it to form a five-pointed star. The parameter gr shadows the field.
        for (int i = 0; i < 10; i++) {
            double a = i * (Math.PI / 5) - Math.PI / 2;
            float r = (i % 2 == 0) ? gr : gr * 0.45f;
            float x = cx + (float) Math.cos(a) * r, y = cy + (float) Math.sin(a) * r;
            if (i == 0) pfad.moveTo(x, y); else pfad.lineTo(x, y);
        }
        pfad.close();
        pFuell.setColor(farbe);
        c.drawPath(pfad, pFuell);
    }

    static String uebersicht(Context c) {
        // Static so that a menu can show progress from the stored best level without creating the
        // view.
        int b = c.getSharedPreferences("spiele", Context.MODE_PRIVATE).getInt("stern_best", 0);
        return b > 0 ? b + (b == 1 ? " Sternbild gewebt" : " Sternbilder gewebt")
                : "Noch kein Sternbild";
    }
}
