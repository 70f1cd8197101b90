/*
 * Plays Connect Four against a computer opponent on a 7×6 board held in a VierLogik instance. A
 * tap picks a column and starts a falling stone, which schritt moves with gravity and bounce until
 * gelandet checks for a win or a draw and passes the turn. On the computer's turn a daemon thread
 * computes a move on a copy of the board, and schritt applies it after a minimum think time. The
 * kiRunde counter, guarded by kiSperre, throws away results from threads started in an earlier
 * round. When a game ends, abschluss stores wins, losses, draws and the winning streak per
 * difficulty in the "spiele" preferences.
 */
package de.zalnevex.design;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Arrays;
import java.util.Random;

/** Vier in Reihe gegen den Computer. */
final class VierInReihe extends SpielView {
    /**
     * The index into STUFEN is the difficulty. It selects the per-difficulty preference keys and
     * is passed to computerZug.
     */
    static final String[] STUFEN = {"Leicht", "Mittel", "Schwer"};
    static final int FARBE_DU = 0xFF66D9E7, FARBE_CPU = 0xFFFB923C;
    /**
     * landeLeuchten and markier are flat arrays indexed zeile*SPALTEN+spalte, so column 3 in row 2
     * is index 17.
     */
    private static final int SPALTEN = 7, ZEILEN = 6;

    private final SharedPreferences prefs;
    private int stufe;

    private final VierLogik logik = new VierLogik();
    private int amZug;                 // 1 = du, 2 = computer
    private float zeigerX = -1;
    private int ergebnis;
    /**
     * Seconds left until abschluss runs. While it is positive, taps and the computer are blocked.
     * It is set to 1.7 after a win and 0.8 after a draw.
     */
    private float endeIn;

    // layout
    private float zelle, ox, oy;

    // fallender stein
    private boolean faellt;
    /**
     * Column, owner and target row of the falling stone. fy and fv below hold its pixel y position
     * and its velocity.
     */
    private int fx, fWer, fyZiel;
    private float fy, fv;
    // kurzes aufleuchten gelandeter steine, pro brett-zelle gehalten
    private final float[] landeLeuchten = new float[SPALTEN * ZEILEN];

    // computer
    private volatile int kiErgebnis = -1;
    /**
     * A generation number. A thread keeps the value current when it started and writes its result
     * only if the value still matches.
     */
    private volatile int kiRunde;
    private final Object kiSperre = new Object();
    /**
     * Time since the computer started thinking. Its move is applied no earlier than 0.45 s, even
     * if it is ready sooner.
     */
    private float denkZeit;
    private Thread kiFaden;

    /**
     * Option 0 is the difficulty, default 1 ("Mittel"). Option 1 is who starts, default 0 (the
     * player).
     */
    VierInReihe(Context c, Klang klang) {
        super(c, klang);
        prefs = c.getSharedPreferences("spiele", Context.MODE_PRIVATE);
        option("vier_stufe", "Stufe", 1, STUFEN);
        option("vier_beginn", "Wer beginnt", 0, "Du", "Computer");
        stufe = wahl(0);
    }

    @Override String schluessel() { return "vier_" + stufe; }
    @Override String titel() { return "Vier in Reihe"; }

    @Override float steuerHoehe(int b) { return dp * 40; }
    @Override String steuerHinweis() {
        return "Tippe auf eine Spalte, dein Stein fällt\nnach unten. Wer zuerst vier in einer\nReihe hat, gewinnt: waagerecht,\nsenkrecht oder schräg.";
    }
    /**
     * Draws are counted under vier_u_ but never shown; kopfWert shows wins against losses.
     */
    @Override String info() { return STUFEN[stufe] + " · Serie " + prefs.getInt("vier_serie_" + stufe, 0); }
    @Override String kopfWert() {
        return prefs.getInt("vier_s_" + stufe, 0) + " : " + prefs.getInt("vier_n_" + stufe, 0);
    }
    @Override String rekordTitel() { return "BESTE SERIE"; }
    @Override String rekordText() { return zahl(rekordWert()); }
    @Override String endeTitel() {
        return ergebnis == VierLogik.DU ? "Gewonnen!" : ergebnis == VierLogik.CPU ? "Verloren" : "Unentschieden";
    }
    @Override String endeWert() { return kopfWert(); }

    @Override void optionGeaendert() { stufe = wahl(0); }

    @Override void zumStart() {
        stufe = wahl(0);
        // Bumping the round makes a thread that is still thinking drop its result when the game
        // returns to start.
        kiRunde++;
    }

    @Override void feldGeaendert() {
        // The cell fits the width less 20dp and the height less 110dp, which leaves room for
        // status text and legend. With dp=1 and a 360×640 field, min(340/7, 530/6) gives about
        // 48.6.
        zelle = Math.min((feld.width() - dp * 20) / SPALTEN, (feld.height() - dp * 110) / ZEILEN);
        ox = feld.centerX() - zelle * SPALTEN / 2f;
        // The board is centred, shifted 10dp up, but its top stays at least 70dp below the field
        // top so the status line fits above it.
        oy = Math.max(feld.top + dp * 70, feld.centerY() - zelle * ZEILEN / 2f - dp * 10);
    }

    @Override void neuesSpiel() {
        stufe = wahl(0);
        logik.neu();
        gewinnReihe = null;
        ergebnis = 0;
        endeIn = 0;
        faellt = false;
        // Integer division puts the pointer in column 3, the middle one.
        zeigerX = SPALTEN / 2;
        Arrays.fill(landeLeuchten, 0);
        // Doing this under the lock stops a finishing thread from storing an old move after the
        // reset.
        synchronized (kiSperre) { kiRunde++; kiErgebnis = -1; }
        // The old thread is not stopped. It runs to the end and its result is dropped through
        // kiRunde.
        kiFaden = null;
        amZug = wahl(1) == 0 ? VierLogik.DU : VierLogik.CPU;
        if (amZug == VierLogik.CPU) kiStarten();
    }

    private void kiStarten() {
        denkZeit = 0;
        kiErgebnis = -1;
        // The thread never touches logik, so the UI thread can keep drawing and changing the board
        // while it computes.
        VierLogik kopie = logik.kopie();                                    // sicherer schnappschuss
        final int s = stufe, run = kiRunde;
        // The seed comes from zufall on the UI thread, so the thread uses its own Random.
        final long seed = zufall.nextLong();
        kiFaden = new Thread(() -> {
            int z = kopie.computerZug(s, new Random(seed));  // rechnet im hintergrund
            synchronized (kiSperre) { if (run == kiRunde) kiErgebnis = z; }      // verworfen wenn neu gestartet
        }, "VierKI");
        // A daemon thread does not keep the process alive.
        kiFaden.setDaemon(true);
        kiFaden.start();
    }

    // ────────────────────────────── takt ──────────────────────────────
    // Fallen und Abprallen der Steine, Gewinn-Funken an der Sieger-Viererreihe
    private int[] gewinnReihe;   // flache paare {spalte,zeile} der Sieger-Viererreihe, sonst null

    /**
     * The glow fades in every frame, 1 to 0 in 0.5 s. After that, the end countdown, the falling
     * stone and the computer poll each return early, so the computer cannot move while a stone
     * falls or the game is ending.
     */
    @Override void schritt(float dt) {
        // aufleuchten gelandeter steine abklingen lassen
        for (int i = 0; i < landeLeuchten.length; i++)
            if (landeLeuchten[i] > 0) landeLeuchten[i] = Math.max(0, landeLeuchten[i] - dt * 2f);
        if (endeIn > 0) {
            endeIn -= dt;
            if (endeIn <= 0) abschluss();
            return;
        }
        if (faellt) {
            // Gravity of 2600 dp/s². The velocity is updated before the position.
            fv += dp * 2600 * dt;
            fy += fv * dt;
            float ziel = zeileY(fyZiel);
            if (fy >= ziel) {
                fy = ziel;
                // abprallen, solange der stein noch genug wucht hat
                if (fv > dp * 500) {
                    // The bounce reverses and damps the speed to 22%. A 1000 dp/s impact rebounds
                    // at 220 dp/s. Once an impact is below 500 dp/s the stone lands.
                    fv = -fv * 0.22f;
                    klang.spielen(Klang.LANDEN);
                }
                else gelandet();
            }
            return;
        }
        if (amZug == VierLogik.CPU) {
            denkZeit += dt;
            int z = kiErgebnis;
            // kiErgebnis is -1 until the thread delivers a column.
            if (z >= 0 && denkZeit > 0.45f) {
                // Clearing it first stops the same move from being applied again next frame.
                kiErgebnis = -1;
                zeigerX = z;
                fallen(z,VierLogik.CPU);
            }
        }
    }

    /**
     * Row 0 is the bottom row: zeileY(0) is oy+5.5 cells and zeileY(5) is oy+0.5 cells.
     */
    private float zeileY(int zeile) {
        return oy + (ZEILEN - 1 - zeile + 0.5f) * zelle;
    }
    private void fallen(int s, int wer) {
        // A negative landing row leaves everything unchanged, so no stone falls and the turn does
        // not pass.
        int z = logik.setzen(s, wer);
        if (z < 0) return;
        faellt = true;
        fx = s;
        fyZiel = z;
        fWer = wer;
        // The stone starts at rest 0.6 cells above the top of the board.
        fy = oy - zelle * 0.6f;
        fv = 0;
        klang.spielen(Klang.TICK);
    }

    private void gelandet() {
        faellt = false;
        landeLeuchten[fyZiel * SPALTEN + fx] = 1f;
        haptik();
        int g = logik.gewinner();
        if (g != 0) {
            gewinnReihe = logik.gewinnReihe();                         // die vier gewinnsteine fuer den effekt merken
            ergebnis = g; endeIn = 1.7f;
            // gewinn-funken an der sieger-viererreihe, in der farbe des gewinners
            int fc = (g == VierLogik.DU) ? FARBE_DU : FARBE_CPU;
            // Walks {spalte,zeile} pairs; the k+1 check stops at an odd trailing element.
            for (int k = 0; k + 1 < gewinnReihe.length; k += 2) {
                funken(ox + (gewinnReihe[k] + 0.5f) * zelle, zeileY(gewinnReihe[k + 1]), fc, 14, 220);
            }
            klang.spielen(g == VierLogik.DU ? Klang.BONUS : Klang.SCHATTEN);
            return;
        }
        if (logik.voll()) { ergebnis = 0; endeIn = 0.8f; return; }
        // The turn goes to the opponent of whoever placed the stone that just landed.
        amZug = (fWer == VierLogik.DU) ? VierLogik.CPU : VierLogik.DU;
        if (amZug == VierLogik.CPU) kiStarten();
    }

    private void abschluss() {
        // Four counters per difficulty: wins, losses, draws and the current streak.
        String ks = "vier_s_" + stufe, kn = "vier_n_" + stufe, ku = "vier_u_" + stufe, ke = "vier_serie_" + stufe;
        SharedPreferences.Editor e = prefs.edit();
        int serie = prefs.getInt(ke, 0);
        // A win raises the streak, a loss resets it to 0 and a draw keeps it. One apply writes all
        // of them.
        if (ergebnis == VierLogik.DU) { e.putInt(ks, prefs.getInt(ks, 0) + 1); serie++; }
        else if (ergebnis == VierLogik.CPU) { e.putInt(kn, prefs.getInt(kn, 0) + 1); serie = 0; }
        else e.putInt(ku, prefs.getInt(ku, 0) + 1);
        e.putInt(ke, serie).apply();
        // The score is the new streak after a win and 0 otherwise. spielVorbei gets true for a win
        // or a draw.
        punkte = (ergebnis == VierLogik.DU) ? serie : 0;
        spielVorbei(ergebnis != VierLogik.CPU);
    }

    // ────────────────────────────── eingabe ──────────────────────────────
    @Override void tippen(float x, float y) {
        if (amZug != VierLogik.DU || faellt || endeIn > 0) return;
        // floor rather than an int cast, so a tap just left of ox gives -1 and is rejected instead
        // of becoming column 0.
        int s = (int) Math.floor((x - ox) / zelle);
        if (s < 0 || s >= SPALTEN) return;
        if (y < oy - zelle * 1.5f) return;     // ueber dem feld = keine spalte, kein wackeln
        // A full column only shakes the view; the turn stays with the player.
        if (!logik.moeglich(s)) { wackeln(0.15f); return; }
        zeigerX = s;
        fallen(s,VierLogik.DU);
    }

    @Override boolean ziehen(float x, float y) {
        return false;
    }

    @Override void knopf(int a) {}
    @Override void knoepfeAnordnen(RectF r) {}

    // ────────────────────────────── zeichnen ──────────────────────────────
    private final RectF feldRahmen = new RectF();

    @Override void zeichneFeld(Canvas c) {
        float brettB = zelle * SPALTEN, brettH = zelle * ZEILEN;

        // The aiming stone is shown only while a tap would be accepted, which is the same
        // condition tippen checks.
        boolean duZielst = status != START && amZug == VierLogik.DU && !faellt && endeIn <= 0;

        // ampel direkt ueber dem feld - wer gerade dran ist
        if (status != START) {
            String amp;
            int ampFarbe;
            if (endeIn > 0 || status == ENDE) {
                amp = ergebnis == VierLogik.DU ? "Vier in Reihe, stark!" : ergebnis == VierLogik.CPU ? "Der Computer hat vier in Reihe" : "Alles voll, unentschieden";
                ampFarbe = (ergebnis == VierLogik.CPU) ? FARBE_CPU : (ergebnis == VierLogik.DU ? FARBE_DU : 0xFF9CCCF6);
            } else if (amZug == VierLogik.DU) { amp = "Du bist dran"; ampFarbe = FARBE_DU; }
            else {
                // Shows 1, 2 or 3 dots, changing every third of a second.
                amp = "Computer überlegt" + "...".substring(0, (int) (zeit * 3) % 3 + 1);
                ampFarbe = FARBE_CPU;
            }
            pText.setTextSize(dp * 15);
            pText.setColor(ampFarbe);
            c.drawText(amp, feld.centerX(), oy - zelle - dp * 18, pText);
        }

        // zeiger: stein ueber der gewaehlten spalte, nur wenn du gerade zielst
        if (duZielst && zeigerX >= 0) {
            float zx = ox + (zeigerX + 0.5f) * zelle;
            float pls = 0.5f + (float) Math.sin(zeit * 4) * 0.5f;
            stein(c, zx, oy - zelle * 0.62f, zelle * 0.3f, FARBE_DU, 0.35f + pls * 0.25f, false);
        }
        // fallender stein
        if (faellt) {
            // auf den bereich ueber und im brett beschnitten zeichnen
            int sh = c.save();
            // The clip spans from 1.2 cells above the board to its bottom edge, with 10dp of side
            // margin.
            c.clipRect(ox - dp * 10, oy - zelle * 1.2f, ox + brettB + dp * 10, oy + brettH);
            stein(c, ox + (fx + 0.5f) * zelle, fy, zelle * 0.4f, fWer == VierLogik.DU ? FARBE_DU : FARBE_CPU, 1f, true);
            c.restoreToCount(sh);
        }
        feldRahmen.set(ox - dp * 8, oy - dp * 8, ox + brettB + dp * 8, oy + brettH + dp * 8);
        glow(c, feldRahmen.centerX(), feldRahmen.centerY(), brettB * 0.75f, FARBE_DU, 0.10f);
        pFuell.setColor(0xD90D1A30); c.drawRoundRect(feldRahmen, dp * 18, dp * 18, pFuell);
        c.drawRoundRect(feldRahmen, dp * 18, dp * 18, linie(0x7766D9E7, dp * 1.4f));

        // gewinnsteine pulsieren; die uebrigen steine werden dann gedimmt
        boolean[] markier = new boolean[SPALTEN * ZEILEN];
        if (gewinnReihe != null) {
            for (int k = 0; k + 1 < gewinnReihe.length; k += 2) {
                markier[gewinnReihe[k + 1] * SPALTEN + gewinnReihe[k]] = true;
            }
        }
        // The pulse of the winning stones runs between 0.2 and 1.0.
        float gwPuls = 0.6f + (float) Math.sin(zeit * 7f) * 0.4f;

        // mulden + steine
        for (int z = 0; z < ZEILEN; z++) {
            for (int s = 0; s < SPALTEN; s++) {
                float cx = ox + (s + 0.5f) * zelle;
                float cy = zeileY(z);
                // Status START draws a fixed demo position instead of the board.
                int wert = (status == START) ? demo(s, z) : logik.f[z][s];
                boolean faelltHier = faellt && s == fx && z == fyZiel; // der gleitende stein steht nie doppelt da

                // mulde
                pFuell.setColor(0xFF071022); c.drawCircle(cx, cy, zelle * 0.4f, pFuell);
                c.drawCircle(cx, cy, zelle * 0.4f, linie(0x2266D9E7, dp * 1f));

                // Empty cells, and the target cell of a stone still falling, get only the hole.
                if (wert == 0 || faelltHier) continue;
                int fr = (wert == VierLogik.DU) ? FARBE_DU : FARBE_CPU;
                boolean mk = markier[z * SPALTEN + s];
                if (mk) glow(c, cx, cy, zelle * 1.15f, fr, 0.85f * gwPuls);
                // aufleuchten nach dem landen, klingt in schritt() ab
                if (landeLeuchten[z * SPALTEN + s] > 0)
                    glow(c, cx, cy, zelle * 0.95f, fr, landeLeuchten[z * SPALTEN + s] * 0.6f);
                // Opacity is 0.6 for the start demo, 0.55 for stones outside the winning row once
                // someone has won, and 1 otherwise.
                stein(c, cx, cy, zelle * 0.4f, fr, status == START ? 0.6f : (gewinnReihe != null && !mk ? 0.55f : 1f), mk);
            }
        }

        // beschriftung: legende wer ist wer
        if (status != START) {
            float ly = oy + brettH + dp * 30;
            stein(c, feld.centerX() - dp * 90, ly - dp * 5, dp * 8, FARBE_DU, 1f, false);
            stein(c, feld.centerX() + dp * 30, ly - dp * 5, dp * 8, FARBE_CPU, 1f, false);
            pText.setTextSize(dp * 13);
            pText.setTextAlign(Paint.Align.LEFT);
            pText.setColor(0xFFA8BAD3);
            c.drawText("Du", feld.centerX() - dp * 76, ly, pText);
            c.drawText("Computer", feld.centerX() + dp * 44, ly, pText);
            pText.setTextAlign(Paint.Align.CENTER);
        }
    }

    /**
     * Rows run from the bottom. Player stones at (0,0), (1,1), (2,2) and (3,3) form a diagonal
     * four for the start screen.
     */
    private static int demo(int s, int z) {
        int[][] demoStellung = {{1, 2, 1, 1, 2, 0, 0}, {0, 1, 2, 2, 1, 0, 0},
                                    {0, 0, 1, 2, 0, 0, 0}, {0, 0, 0, 1, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}};
        return demoStellung[z][s];
    }

    private void stein(Canvas c, float cx, float cy, float r, int farbe, float deckung, boolean mk) {
        // Only marked or fully opaque stones get a halo, so dimmed stones draw without a glow.
        if (mk || deckung >= 1f) glow(c, cx, cy, r * 2.1f, farbe, (mk ? 0.6f : 0.3f) * deckung);
        pFuell.setColor(argb(deckung, mische(farbe, 0xFF0D1A30, 0.5f)));
        c.drawCircle(cx, cy, r, pFuell);
        c.drawCircle(cx, cy, r - dp * 1f, linie(argb(deckung, farbe), dp * 2.2f));
        pFuell.setColor(argb(deckung * 0.9f, mische(farbe, 0xFFFFFFFF, 0.25f)));
        c.drawCircle(cx, cy, r * 0.5f, pFuell);
        pFuell.setColor(argb(deckung * 0.5f, 0xFFFFFF));
        c.drawCircle(cx - r * 0.32f, cy - r * 0.36f, r * 0.14f, pFuell);
    }

    @Override boolean pauseNeuMoeglich() { return true; }

    @Override boolean zeigeBestenliste() { return false; }

    static String uebersicht(Context c) {
        SharedPreferences p = c.getSharedPreferences("spiele", Context.MODE_PRIVATE);
        // Clamps the stored difficulty to 0..2 so STUFEN and the keys stay valid.
        int s = Math.max(0, Math.min(2, p.getInt("vier_stufe", 1)));
        int sg = p.getInt("vier_s_" + s, 0), ve = p.getInt("vier_n_" + s, 0);
        // Draws are not counted, so a history of only draws still reports no game played.
        return (sg + ve == 0) ? "Noch keine Partie" : STUFEN[s] + ": " + sg + " Siege, " + ve + " Niederlagen";
    }
}
