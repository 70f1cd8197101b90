/*
 * Runs a Sudoku game view. A puzzle comes from SudokuLogik, then taps, swipes and buttons select
 * cells and set digits or toggle notes, wrong digits are counted, and play is timed. Before each
 * change to digits or notes, merken pushes an undo snapshot; the edit follows, and then speichern
 * writes the whole game as one semicolon-separated string to SharedPreferences. The constructor
 * calls laden, which restores that string and resumes in PAUSE. When wert equals loesung, gewonnen
 * starts a 1.3 s countdown, and schritt then calls spielVorbei(true) with the elapsed seconds as
 * the score, where lower is better.
 */
package de.zalnevex.design;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

/**
 * Sudoku. Zwei Modi: Zahl setzen oder Notiz (Merkzahlen als kleines 3×3).
 *
 * Falsche Eingaben sind ERLAUBT — sie werden als Fehler gezählt. Wer will,
 * schaltet die roten Markierungen mit dem Knopf "Fehler zeigen" ab.
 *
 * Bestzeit je Stufe.
 */
final class Sudoku extends SpielView {

    /**
     * The index into STUFEN is stufe, kept in 0..2; laden rejects other values and uebersicht
     * clamps to this range.
     */
    static final String[] STUFEN = { "Leicht", "Mittel", "Schwer" };
    /**
     * Button ids 10..13 follow the digit ids 1..9, and the buttons are added in id order, so the
     * button with id k sits at list index k-1; knoepfeAktualisieren relies on that.
     */
    private static final int K_RUECK = 10, K_LOESCHEN = 11, K_NOTIZ = 12, K_FEHLER = 13;
    private static final String STAND = "sudoku_stand";

    private final SharedPreferences prefs;

    private int stufe, fehler;
    private boolean notizModus, fehlerZeigen;
    private float spielZeit;

    /**
     * vorgabe and loesung are not final because neuesSpiel and laden replace them with new arrays
     * instead of copying into them.
     */
    private int[] vorgabe = new int[81];   // 0 = leer, sonst Vorgabe
    private int[] loesung = new int[81];
    private final int[] wert = new int[81];     // aktuelle Eingaben
    /**
     * Only bits 1..9 are used; for example notes 2 and 5 give the mask 4 + 32 = 36.
     */
    private final int[] notizen = new int[81];  // Bit n gesetzt = Notiz n
    /**
     * -1 means no cell is selected; a new or loaded game selects 40, the centre cell (row 4,
     * column 4).
     */
    private int auswahl = -1;
    /**
     * Per-cell flash strength from 0 to 1, decayed in schritt at 2.2 per second, so a full flash
     * fades in about 0.45 s.
     */
    private final float[] blitz = new float[81];
    /**
     * Undo stack with the newest snapshot at the front (push and poll), capped at 300 entries by
     * merken.
     */
    private final ArrayDeque<int[]> verlauf = new ArrayDeque<>();
    /**
     * A positive value is the remaining win countdown; while it runs, input is ignored and time
     * stops.
     */
    private float gewonnenZeit;

    /**
     * Board origin and cell size in pixels, recomputed by feldGeaendert.
     */
    private float ox, oy, zelle;
    private final Paint pZahl = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Typeface fett, normal;
    private final RectF r = new RectF();

    Sudoku(Context ctx, Klang klang) {
        super(ctx, klang);
        fett = Typeface.create("sans-serif-medium", Typeface.BOLD);
        normal = Typeface.create("sans-serif", Typeface.NORMAL);
        prefs = ctx.getSharedPreferences("spiele", Context.MODE_PRIVATE);
        option("sudoku_stufe", "Stufe", 0, STUFEN);
        stufe = wahl(0);
        fehlerZeigen = prefs.getBoolean("sudoku_fehler_zeigen", true);

        // Digit buttons get ids equal to their digit, so knopf passes nr straight to zahlSetzen.
        for (int i = 1; i <= 9; i++) knoepfe.add(new Knopf(i, String.valueOf(i), false));
        knoepfe.add(new Knopf(K_RUECK, "Rückgängig", false));
        knoepfe.add(new Knopf(K_LOESCHEN, "Löschen", false));
        knoepfe.add(new Knopf(K_NOTIZ, "Notizen", false));
        knoepfe.add(new Knopf(K_FEHLER, "Fehler zeigen", false));

        pZahl.setTextAlign(Paint.Align.CENTER);
        // A restored game starts paused instead of at the start screen.
        if (laden()) status = PAUSE;
        knoepfeAktualisieren();
    }

    @Override String schluessel() { return "sudoku_" + stufe; }
    @Override String titel() { return "Sudoku"; }
    @Override String steuerHinweis() {
        return "Jede Zahl von 1 bis 9 genau einmal\n"
                + "in jeder Zeile, Spalte und jedem Block.\n"
                + "Feld antippen, dann eine Zahl wählen.\nNotizen setzen kleine Merkzahlen.";
    }
    @Override boolean wenigerIstBesser() { return true; }
    @Override String wertText(int w) { return zeitText(w); }
    @Override boolean pauseNeuMoeglich() { return true; }

    @Override String info() {
        // The error count is shown only while errors are visible and a game has begun.
        return STUFEN[stufe] + (fehlerZeigen && status != START ? " · " + fehler + " Fehler" : "");
    }
    @Override String kopfWert() { return zeitText((int) spielZeit); }
    @Override String rekordTitel() { return "BESTZEIT"; }
    @Override String endeTitel() { return "Gelöst!"; }

    /**
     * Example: 3725 s gives "1:02:05", and 125 s gives "2:05".
     */
    static String zeitText(int s) {
        return s >= 3600
                ? String.format(Locale.GERMANY, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.GERMANY, "%d:%02d", s / 60, s % 60);
    }

    @Override void optionGeaendert() { stufe = wahl(0); }

    @Override float steuerHoehe(int h) { return Math.min(dp * 150, h * 0.20f); }

    /**
     * The buttons form two rows: nine digit buttons along the top and four action buttons along
     * the bottom, with 4 dp gaps. For a 360 dp wide area each digit button is (360 - 32) / 9 ≈
     * 36.4 dp wide.
     */
    @Override void knoepfeAnordnen(RectF b) {
        float g = dp * 4;
        float w1 = (b.width() - 8 * g) / 9;
        float h1 = Math.min(dp * 56, b.height() * 0.52f);
        float h2 = Math.min(dp * 42, b.height() * 0.36f);
        float y1 = b.top + dp * 2, y2 = b.bottom - h2;
        for (int i = 0; i < 9; i++)
            knoepfe.get(i).r.set(b.left + i * (w1 + g), y1, b.left + i * (w1 + g) + w1, y1 + h1);
        float w2 = (b.width() - 3 * g) / 4;
        for (int i = 0; i < 4; i++)
            knoepfe.get(9 + i).r.set(b.left + i * (w2 + g), y2, b.left + i * (w2 + g) + w2, y2 + h2);
    }

    @Override void feldGeaendert() {
        // The board is a square 4 dp smaller than the shorter side of feld, centred both ways.
        float s = Math.min(feld.width() - dp * 4, feld.height() - dp * 4);
        zelle = s / 9;
        ox = feld.centerX() - s / 2;
        oy = feld.top + (feld.height() - s) / 2;
    }

    @Override void neuesSpiel() {
        stufe = wahl(0);
        int[][] b = SudokuLogik.erzeugen(stufe, zufall);
        vorgabe = b[0];
        loesung = b[1];
        // wert starts as a copy of the givens, so given cells count as filled and the
        // Arrays.equals win check compares the full grid.
        System.arraycopy(vorgabe, 0, wert, 0, 81);
        Arrays.fill(notizen, 0);
        Arrays.fill(blitz, 0);
        verlauf.clear();
        auswahl = 40;
        fehler = 0;
        spielZeit = 0;
        gewonnenZeit = 0;
        notizModus = false;
        knoepfeAktualisieren();
        speichern();
    }

    @Override void schritt(float dt) {
        // During the win countdown the clock stops; when the countdown reaches zero the game ends
        // as won.
        if (gewonnenZeit > 0) {
            if ((gewonnenZeit -= dt) <= 0) spielVorbei(true);
        } else spielZeit += dt;
        for (int i = 0; i < 81; i++)
            if (blitz[i] > 0) blitz[i] = Math.max(0, blitz[i] - dt * 2.2f);
    }

    @Override void tippen(float x, float y) {
        if (gewonnenZeit > 0) return;
        // Math.floor keeps taps left of or above the board negative so they are rejected; a plain
        // int cast would turn -0.5 into cell 0.
        int sx = (int) Math.floor((x - ox) / zelle), sy = (int) Math.floor((y - oy) / zelle);
        if (sx < 0 || sx > 8 || sy < 0 || sy > 8) return;
        auswahl = sy * 9 + sx;
        klang.spielen(Klang.TICK);
    }

    @Override void wischen(int richtung) {
        if (auswahl < 0) return;
        // A swipe moves the selection one cell, and moves past the border are ignored.
        int sx = auswahl % 9 + DX[richtung], sy = auswahl / 9 + DY[richtung];
        if (sx >= 0 && sx < 9 && sy >= 0 && sy < 9) auswahl = sy * 9 + sx;
    }

    @Override void knopf(int nr) {
        if (gewonnenZeit > 0) return;
        if (nr >= 1 && nr <= 9) zahlSetzen(nr);
        else if (nr == K_RUECK) rueckgaengig();
        else if (nr == K_LOESCHEN) loeschen();
        else if (nr == K_NOTIZ) notizModus = !notizModus;
        else if (nr == K_FEHLER) {
            fehlerZeigen = !fehlerZeigen;
            prefs.edit().putBoolean("sudoku_fehler_zeigen", fehlerZeigen).apply();
        }
        // Refreshes after every button, because undo or a new digit may change which buttons are
        // locked or active.
        knoepfeAktualisieren();
    }

    /** Snapshot vor JEDER Änderung: Zahlen, Notizen, Auswahl. */
    private void merken() {
        // Snapshot layout: 0..80 hold wert, 81..161 hold notizen and 162 holds auswahl, 163 ints
        // in total.
        int[] snap = new int[163];
        System.arraycopy(wert, 0, snap, 0, 81);
        System.arraycopy(notizen, 0, snap, 81, 81);
        snap[162] = auswahl;
        verlauf.push(snap);
        // Snapshots beyond 300 are dropped from the old end.
        while (verlauf.size() > 300) {
            verlauf.removeLast();
        }
    }

    private void zahlSetzen(int n) {
        // Given cells cannot be changed or noted.
        if (auswahl < 0 || vorgabe[auswahl] != 0) return;
        if (notizModus) {
            // Notes go only into empty cells; XOR toggles bit n, so pressing 5 twice removes note
            // 5 again.
            if (wert[auswahl] != 0) return;
            merken();
            notizen[auswahl] ^= 1 << n;
            klang.spielen(Klang.TICK);
            return;
        }
        merken();
        // Pressing the digit already in the cell clears it, and because merken ran first, undo can
        // bring it back.
        if (wert[auswahl] == n) {            // gleiche Zahl erneut ⇒ löschen
            wert[auswahl] = 0;
            klang.spielen(Klang.TICK);
            speichern();
            return;
        }
        wert[auswahl] = n;
        notizen[auswahl] = 0;
        // existierende Notiz in Zeile, Spalte, Block entfernen
        for (int i = 0; i < 81; i++)
            if (SudokuLogik.zeile(i) == SudokuLogik.zeile(auswahl)
                    || SudokuLogik.spalte(i) == SudokuLogik.spalte(auswahl)
                    || SudokuLogik.block(i) == SudokuLogik.block(auswahl))
                notizen[i] &= ~(1 << n);

        // A wrong digit stays in the cell and counts as an error; fehler is never lowered, not
        // even by undo.
        if (n != loesung[auswahl]) {
            fehler++;
            // With errors shown, a wrong digit plays a different sound and calls wackeln(0.25f);
            // otherwise it sounds the same as a right one.
            if (fehlerZeigen) { klang.spielen(Klang.SCHATTEN); wackeln(0.25f); }
            else klang.spielen(Klang.DREH);
        } else {
            klang.spielen(Klang.DREH);
            blitz[auswahl] = 1;
            einheitFertig(auswahl);
        }
        // The win check runs after each placed digit and compares the whole grid.
        if (Arrays.equals(wert, loesung)) gewonnen();
        // After a win this save is skipped because gewonnenZeit is positive, so the saved game
        // removed in gewonnen stays removed.
        speichern();
    }

    /** Zeile/Spalte/Block voll UND richtig ⇒ kurz aufblitzen. */
    private void einheitFertig(int zelleIdx) {
        int z = SudokuLogik.zeile(zelleIdx), s = SudokuLogik.spalte(zelleIdx),
                b = SudokuLogik.block(zelleIdx);
        boolean zOk = true, sOk = true, bOk = true;
        for (int i = 0; i < 81; i++) {
            // A unit counts as finished only if all its cells match the solution; empty cells hold
            // 0, which never matches a complete solution.
            boolean richtig = wert[i] == loesung[i];
            if (SudokuLogik.zeile(i) == z && !richtig) zOk = false;
            if (SudokuLogik.spalte(i) == s && !richtig) sOk = false;
            if (SudokuLogik.block(i) == b && !richtig) bOk = false;
        }
        // None of the three units is finished, so there is nothing to flash.
        if (!zOk && !sOk && !bOk) return;
        for (int i = 0; i < 81; i++)
            if ((zOk && SudokuLogik.zeile(i) == z) || (sOk && SudokuLogik.spalte(i) == s)
                    || (bOk && SudokuLogik.block(i) == b))
                blitz[i] = Math.max(blitz[i], 0.8f);
        klang.spielen(Klang.LINIE);
    }

    private void loeschen() {
        if (auswahl < 0 || vorgabe[auswahl] != 0) return;
        // Clearing an empty cell pushes no snapshot and saves nothing.
        if (wert[auswahl] == 0 && notizen[auswahl] == 0) return;
        merken();
        wert[auswahl] = 0;
        notizen[auswahl] = 0;
        klang.spielen(Klang.TICK);
        speichern();
    }

    private void rueckgaengig() {
        // poll takes the newest snapshot and gives null when the stack is empty.
        int[] s = verlauf.poll();
        if (s == null) return;
        // Undo restores digits, notes and selection only; fehler and spielZeit stay as they are.
        System.arraycopy(s, 0, wert, 0, 81);
        System.arraycopy(s, 81, notizen, 0, 81);
        auswahl = s[162];
        klang.spielen(Klang.TICK);
        speichern();
    }

    private void gewonnen() {
        // The score is whole seconds, at least 1; for example 0.4 s rounds to 0 and becomes 1.
        punkte = Math.max(1, Math.round(spielZeit));
        gewonnenZeit = 1.3f;
        for (int i = 0; i < 81; i++) blitz[i] = 1;
        // Nine bursts of sparks along the middle row, in alternating colours.
        for (int z = 0; z < 9; z++)
            funken(ox + (z + 0.5f) * zelle, oy + zelle * 4.5f,
                    z % 2 == 0 ? 0xFF66D9E7 : 0xFFFBBF24, 14, 260f);
        // A solved game is no longer resumable.
        prefs.edit().remove(STAND).apply();
    }

    private void knoepfeAktualisieren() {
        // A digit button is locked only when nine correct copies are placed; wrong entries of that
        // digit do not count.
        int[] zaehl = new int[10];        // Zifferknöpfe dunkeln bei 9 gesetzten (richtigen)
        for (int i = 0; i < 81; i++) if (wert[i] == loesung[i] && wert[i] > 0) zaehl[wert[i]]++;
        for (int i = 1; i <= 9; i++) knoepfe.get(i - 1).gesperrt = zaehl[i] >= 9;
        knoepfe.get(K_RUECK - 1).gesperrt = verlauf.isEmpty();
        knoepfe.get(K_NOTIZ - 1).aktiv = notizModus;
        knoepfe.get(K_FEHLER - 1).aktiv = fehlerZeigen;
    }

    @Override void pausieren() { super.pausieren(); speichern(); }

    private void speichern() {
        // Nothing is stored before a puzzle exists, during the win delay, or in status START or ENDE. A
        // complete solution contains no 0, so loesung[0] == 0 means no puzzle is loaded yet.
        if (status == START || status == ENDE || gewonnenZeit > 0 || loesung[0] == 0) return;
        StringBuilder sb = new StringBuilder();
        // Saved format: stufe;seconds;errors;81 given digits;81 solution digits;81 entered
        // digits;81 base-36 note masks each followed by a comma. For example, the mask 36 is
        // written as "10".
        sb.append(stufe).append(';').append((int) spielZeit).append(';').append(fehler).append(';');
        for (int v : vorgabe) sb.append(v);
        sb.append(';');
        for (int v : loesung) sb.append(v);
        sb.append(';');
        for (int v : wert) sb.append(v);
        sb.append(';');
        // split(",") drops the trailing empty piece, so laden sees exactly 81 masks.
        for (int v : notizen) sb.append(Integer.toString(v, 36)).append(',');
        prefs.edit().putString(STAND, sb.toString()).apply();
    }

    private boolean laden() {
        String z = prefs.getString(STAND, null);
        if (z == null) return false;
        try {
            String[] t = z.split(";");
            int st = Integer.parseInt(t[0]);
            int[] v = ziffern(t[3]), l = ziffern(t[4]), w = ziffern(t[5]);
            String[] n = t[6].split(",");
            // A wrong number of masks or a level outside 0..2 returns false before any field is
            // changed.
            if (n.length != 81 || st < 0 || st > 2) return false;
            stufe = st;
            // Only whole seconds were saved, so the fraction of the last second is lost.
            spielZeit = Integer.parseInt(t[1]);
            fehler = Integer.parseInt(t[2]);
            vorgabe = v;
            loesung = l;
            System.arraycopy(w, 0, wert, 0, 81);
            for (int i = 0; i < 81; i++) notizen[i] = Integer.parseInt(n[i], 36);
            auswahl = 40;
            return true;
        } catch (RuntimeException e) {
            prefs.edit().remove(STAND).apply();
            return false;
        }
    }

    private static int[] ziffern(String s) {
        // Each of the 81 characters becomes its digit value by subtracting '0'.
        if (s.length() != 81) throw new IllegalArgumentException("Länge");
        int[] r = new int[81];
        for (int i = 0; i < 81; i++) r[i] = s.charAt(i) - '0';
        return r;
    }

    @Override void zumStart() { stufe = wahl(0); spielZeit = 0; fehler = 0; }

    @Override void zeichneFeld(Canvas c) {
        float s = zelle * 9;
        r.set(ox - dp * 5, oy - dp * 5, ox + s + dp * 5, oy + s + dp * 5);
        glow(c, r.centerX(), r.centerY(), s * 0.75f, 0xFF66D9E7, 0.08f);
        pFuell.setColor(0xCC0D1A30);
        c.drawRoundRect(r, dp * 14, dp * 14, pFuell);
        c.drawRoundRect(r, dp * 14, dp * 14, linie(0x6666D9E7, dp * 1.3f));

        // Before a puzzle exists or on the start screen, the board shows only the decorative
        // preview.
        boolean spielt = status != START && loesung[0] != 0;
        int sel = spielt ? auswahl : -1;
        int selWert = sel >= 0 ? wert[sel] : 0;
        // Conflicts are computed only when errors are shown; otherwise fehl stays null.
        boolean[] fehl = fehlerZeigen && spielt ? SudokuLogik.konflikte(wert) : null;

        for (int i = 0; i < 81; i++) {
            float fx = ox + (i % 9) * zelle, fy = oy + (i / 9) * zelle;
            boolean bereich = sel >= 0 && (SudokuLogik.zeile(i) == SudokuLogik.zeile(sel)
                    || SudokuLogik.spalte(i) == SudokuLogik.spalte(sel)
                    || SudokuLogik.block(i) == SudokuLogik.block(sel));
            boolean gleich = selWert > 0 && wert[i] == selWert && spielt;
            int fuell = 0;
            // Fill priority: the selected cell, then cells with the same digit, then its row,
            // column and block.
            if (i == sel) fuell = 0x5566D9E7;
            else if (gleich) fuell = 0x3066D9E7;
            else if (bereich) fuell = 0x149CCCF6;
            if (fuell != 0) {
                pFuell.setColor(fuell);
                c.drawRect(fx + 1, fy + 1, fx + zelle - 1, fy + zelle - 1, pFuell);
            }
            if (blitz[i] > 0) glow(c, fx + zelle / 2, fy + zelle / 2, zelle * 1.1f,
                    0xFF66D9E7, 0.55f * blitz[i]);
        }

        // Zellgitter dünn, Blockgitter kräftig
        linie(0x22A8BAD3, 1);
        for (int l = 1; l < 9; l++) {
            // Every third line is skipped here and drawn thicker in the next loop as a block
            // border.
            if (l % 3 == 0) continue;
            c.drawLine(ox + l * zelle, oy, ox + l * zelle, oy + s, pLinie);
            c.drawLine(ox, oy + l * zelle, ox + s, oy + l * zelle, pLinie);
        }
        linie(0x9966D9E7, dp * 1.8f);
        for (int l = 3; l < 9; l += 3) {
            c.drawLine(ox + l * zelle, oy, ox + l * zelle, oy + s, pLinie);
            c.drawLine(ox, oy + l * zelle, ox + s, oy + l * zelle, pLinie);
        }

        if (sel >= 0) {
            float fx = ox + (sel % 9) * zelle, fy = oy + (sel / 9) * zelle;
            r.set(fx + dp * 1.5f, fy + dp * 1.5f, fx + zelle - dp * 1.5f, fy + zelle - dp * 1.5f);
            // The selection frame turns amber while note mode is on.
            c.drawRoundRect(r, dp * 4, dp * 4, linie(notizModus ? 0xFFFBBF24 : 0xFF66D9E7, dp * 2));
        }

        if (!spielt) { vorschau(c); return; }

        pZahl.setTextSize(zelle * 0.60f);
        for (int i = 0; i < 81; i++) {
            float tx = ox + (i % 9 + 0.5f) * zelle, ty = oy + (i / 9 + 0.5f) * zelle;
            int z = wert[i];
            if (z > 0) {
                // Only entered digits can be red: either they differ from the solution or
                // konflikte flags them. Givens are never marked.
                boolean falsch = fehlerZeigen && vorgabe[i] == 0
                        && (z != loesung[i] || (fehl != null && fehl[i]));
                int farbe = vorgabe[i] != 0 ? 0xFFEDF5FF
                        : (falsch ? 0xFFFB7185 : 0xFF66D9E7);
                pZahl.setTypeface(vorgabe[i] != 0 ? fett : normal);
                pZahl.setColor(farbe);
                if (vorgabe[i] == 0) {
                    pZahl.setShadowLayer(dp * 8, 0, 0, falsch ? 0xFFFB7185 : 0xFF66D9E7);
                }
                c.drawText(String.valueOf(z), tx, ty + zelle * 0.21f, pZahl);
                // The shadow is cleared so the next given digit is drawn without a glow.
                pZahl.clearShadowLayer();
            } else if (notizen[i] != 0) {
                pZahl.setTypeface(normal);
                pZahl.setTextSize(zelle * 0.26f);
                boolean trifft = selWert > 0 && (notizen[i] & (1 << selWert)) != 0;
                pZahl.setColor(trifft ? 0xFFFBBF24 : 0xFFA8BAD3);
                for (int n = 1; n <= 9; n++) {
                    if ((notizen[i] & (1 << n)) == 0) continue;
                    // Note n sits in a 3×3 layout inside the cell: n=1 top left, n=5 centre, n=9
                    // bottom right; (n-1)%3-1 and (n-1)/3-1 each give -1..1, times 0.30 of a cell.
                    float nx = tx + ((n - 1) % 3 - 1) * zelle * 0.30f;
                    float ny = ty + ((n - 1) / 3 - 1) * zelle * 0.30f;
                    c.drawText(String.valueOf(n), nx, ny + zelle * 0.09f, pZahl);
                }
                // Restores the full digit size for the following cells.
                pZahl.setTextSize(zelle * 0.60f);
            }
        }
        if (notizModus) {
            pText.setTextSize(dp * 12);
            pText.setColor(0xFFFBBF24);
            c.drawText("Notizen an", feld.centerX(), oy + s + dp * 22, pText);
        }
    }

    private void vorschau(Canvas c) {
        pZahl.setTextSize(zelle * 0.60f);
        pZahl.setTypeface(normal);
        // The fixed seed 11 draws the same pattern every frame, with roughly one cell in three
        // filled.
        Random r = new Random(11);
        for (int i = 0; i < 81; i++) {
            if (r.nextInt(3) != 0) continue;
            pZahl.setColor(0x5566D9E7);
            c.drawText(String.valueOf(r.nextInt(9) + 1),
                    ox + (i % 9 + 0.5f) * zelle,
                    oy + (i / 9 + 0.5f) * zelle + zelle * 0.21f, pZahl);
        }
    }

    static String uebersicht(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences("spiele", Context.MODE_PRIVATE);
        // The stored level is clamped to 0..2 before it indexes STUFEN.
        int st = Math.max(0, Math.min(2, p.getInt("sudoku_stufe", 0)));
        int best = Bestenliste.rekord(ctx, "sudoku_" + st);
        // A record of 0 or less means no best time exists for that level yet.
        return best > 0 ? "Bestzeit " + STUFEN[st] + ": " + zeitText(best) : "Noch keine Bestzeit";
    }
}
