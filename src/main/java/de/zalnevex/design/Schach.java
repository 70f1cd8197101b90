/*
 * Runs a chess game against the computer on top of SpielView, leaving rules, move generation and
 * move search to SchachLogik. Taps go through tippen, which selects a piece, lists its
 * destinations and then either plays a move through ausfuehren or opens the promotion picker. When
 * the computer is on move, schritt calls computerZiehen, which searches a copy of the position on
 * a background thread and posts the result back. A generation counter, shared by the search, the
 * hint search, undo and new game, discards results that arrive after the position changed. The
 * move list is saved to SharedPreferences after each move and is replayed by laden during
 * construction.
 */
package de.zalnevex.design;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

final class Schach extends SpielView {

    private static final String STAND = "schach_stand";
    static final String[] STUFEN = {"Leicht", "Mittel", "Stark"};
    static final String[] FARBEN = {"Weiß", "Schwarz", "Zufall"};

    /**
     * Search settings indexed by stufe (0 Leicht, 1 Mittel, 2 Stark). TIEFE is the first and
     * STREUUNG the second argument to besterZug, so a stronger level passes a larger TIEFE and a
     * smaller STREUUNG value.
     */
    private static final int[] TIEFE = {1, 2, 4};
    private static final int[] STREUUNG = {140, 35, 8};

    private static final int K_ZURUECK = 1;
    private static final int K_TIPP = 2;

    /**
     * Only the STAND key is read and written here; it holds the unfinished game.
     */
    private final SharedPreferences prefs;
    private SchachLogik spiel = new SchachLogik();
    /**
     * Colour the human plays: 1 for White, -1 for Black. This is the same sign convention as
     * pieces on spiel.brett, so brett[f] * ich > 0 tests for an own piece.
     */
    private int ich = 1;
    /**
     * Index into STUFEN, TIEFE and STREUUNG, range 0 to 2; laden rejects other values.
     */
    private int stufe = 1;
    /**
     * Zero while the game runs, otherwise the nonzero result code from spiel.stand() that ended
     * it; most handlers return early once it is set.
     */
    private int ende = 0;

    // Auswahl
    private int auswahl = -1;
    /**
     * Destination squares of the selected piece (auswahl, which is -1 when nothing is selected).
     * They are drawn as markers and checked before a tap is accepted as a move.
     */
    private final List<Integer> ziele = new ArrayList<>();
    /**
     * Origin square of a pending promotion, -1 when the picker is closed; umwNach holds the
     * destination. While it is set, taps go to the picker and schritt does not start the computer.
     */
    private int umwVon = -1;
    private int umwNach = -1;
    /**
     * Promotion choices in the order the four picker boxes are drawn, so umwFelder[i] plays
     * UMW[i].
     */
    private static final int[] UMW = {SchachLogik.DAME, SchachLogik.TURM, SchachLogik.LAEUFER, SchachLogik.SPRINGER};
    /**
     * Hit rectangles of the picker boxes. umwandlungWahl fills them while drawing, so tippen can
     * only hit-test them after the picker has been drawn.
     */
    private final RectF[] umwFelder = {new RectF(), new RectF(), new RectF(), new RectF()};

    // Letzter Zug (hervorgehoben) und Tipp
    private int letzter = 0;
    /**
     * Move suggested by the hint search, 0 for none; letzter likewise holds the last move played,
     * or 0. Playing or undoing a move clears it.
     */
    private int tippZug = 0;

    // Animation
    private float animT = 1f;
    /**
     * Piece drawn sliding during the move animation. It is read from the destination after the
     * move, so a promoted pawn already shows its new piece; animT runs from 0 to 1, and 1 means no
     * animation.
     */
    private int animFigur;
    /**
     * Time since the last check was given, driving the pulse of the red glow on the checked king.
     */
    private float schachPuls;

    private boolean denkt;
    /**
     * Bumped by new game, zumStart, undo and each computer search; a background result is applied
     * only if the value it captured still matches.
     */
    private int generation;

    /**
     * Board geometry in pixels: zelle is the side of one square, and ox, oy are the board's
     * top-left corner, all set by feldGeaendert.
     */
    private float zelle;
    private float ox, oy;

    private final RectF r = new RectF();
    /**
     * Piece outlines in a 100×100 space, indexed by piece type 1 to 6; index 0 stays empty.
     */
    private final Path[] form = new Path[7];
    private final Path tmpPfad = new Path();
    private final Matrix m = new Matrix();
    private final Typeface fett = Typeface.create("sans-serif-medium", Typeface.BOLD);
    private final Typeface normal = Typeface.create("sans-serif", Typeface.NORMAL);

    /**
     * Registers the two options before reading stufe from option 0. Both buttons are added before
     * knoepfeAktualisieren, which reads them by index 0 and 1. A saved unfinished game is
     * replayed, and the view then opens paused on it.
     */
    Schach(Context c, Klang klang) {
        super(c, klang);
        prefs = c.getSharedPreferences("spiele", Context.MODE_PRIVATE);
        option("schach_stufe", "Stärke", 1, STUFEN);
        option("schach_farbe", "Du spielst", 0, FARBEN);
        stufe = wahl(0);
        knoepfe.add(new Knopf(K_ZURUECK, "Zug zurück", false));
        knoepfe.add(new Knopf(K_TIPP, "Tipp", false));
        formenBauen();
        if (laden()) status = PAUSE;
        knoepfeAktualisieren();
    }

    /**
     * Score key per strength, so each level keeps its own points.
     */
    @Override String schluessel() { return "schach_" + stufe; }
    @Override String titel() { return "Schach"; }
    @Override String steuerHinweis() {
        return "Spiele gegen den Computer.\nFigur antippen, dann ein leuchtendes Feld.\nRochade: König zwei Felder ziehen.\nPunkte gibt es nur für Siege.";
    }

    @Override String info() {
        return STUFEN[stufe] + " · " + (ich == 1 ? "Weiß" : "Schwarz");
    }

    @Override String kopfWert() { return "Zug " + spiel.zugNummer; }

    @Override String endeTitel() {
        // MATT with the human on move means the human was mated; any other MATT is the computer's
        // loss.
        if (ende == SchachLogik.MATT) return spiel.amZug == ich ? "Schachmatt" : "Gewonnen!";
        return "Remis";
    }

    @Override String endeWert() {
        // Only a human win shows points; every other ending shows the loss or draw reason.
        if (ende == SchachLogik.MATT && spiel.amZug != ich) return zahl(punkte) + " Punkte";
        switch (ende) {
            case SchachLogik.MATT: return "Verloren";
            case SchachLogik.PATT: return "Patt";
            case SchachLogik.REMIS_50: return "50 Züge";
            case SchachLogik.REMIS_MATERIAL: return "Zu wenig Material";
            case SchachLogik.REMIS_WIEDERHOLUNG: return "Wiederholung";
            default: return "";
        }
    }

    @Override void optionGeaendert() { stufe = wahl(0); }

    /**
     * Bumping generation and clearing denkt drops any computer move still being searched.
     */
    @Override void zumStart() {
        stufe = wahl(0);
        generation++;
        denkt = false;
    }

    /**
     * Button strip height: the smaller of 78 dp and 12% of the image height.
     */
    @Override float steuerHoehe(int bildHoehe) {
        return Math.min(78 * dp, bildHoehe * 0.12f);
    }

    /**
     * Places two equal buttons side by side with an 8 dp gap, at most 50 dp high and centred
     * vertically.
     */
    @Override void knoepfeAnordnen(RectF b) {
        float abstand = 8 * dp;
        float hoehe = Math.min(50 * dp, b.height() - 8 * dp);
        float breite = (b.width() - abstand) / 2f;
        float y = b.centerY() - hoehe / 2f;
        knoepfe.get(0).r.set(b.left, y, b.left + breite, y + hoehe);
        knoepfe.get(1).r.set(b.left + breite + abstand, y, b.right, y + hoehe);
    }

    @Override void feldGeaendert() {
        // The board side is limited by the width less 8 dp and the height less 96 dp, which leaves
        // room above and below for captured pieces and the status line. For example, a 360×640 px
        // field with dp = 1 gives min(352, 544) = 352, so zelle = 44 and oy = top + 144.
        float kante = Math.min(feld.width() - 8 * dp, feld.height() - 96 * dp);
        zelle = kante / 8f;
        ox = feld.centerX() - kante / 2f;
        oy = feld.top + (feld.height() - kante) / 2f;
    }

    // ---------- Spielablauf ----------

    @Override void neuesSpiel() {
        // Draws the colour from option 1, with a coin flip for Zufall, and starts from a fresh
        // position; if the human plays Black, the computer opens at once.
        stufe = wahl(0);
        int farbeWahl = wahl(1);
        // 0=Weiß, 1=Schwarz, 2=Zufall
        ich = farbeWahl == 0 ? 1
                : farbeWahl == 1 ? -1
                : (zufall.nextBoolean() ? 1 : -1);
        spiel = new SchachLogik();
        ende = 0;
        auswahl = -1;
        ziele.clear();
        letzter = 0;
        tippZug = 0;
        umwVon = -1;
        // Bumping generation discards a search still running for the previous game.
        generation++;
        denkt = false;
        knoepfeAktualisieren();
        speichern();
        if (spiel.amZug != ich) computerZiehen();
    }

    @Override void schritt(float dt) {
        // animT rises by 5·dt per step, so a move slides until dt has summed to 0.2.
        if (animT < 1f) animT = Math.min(1f, animT + dt * 5f);
        schachPuls += dt;
        // Polling here starts the computer's turn whenever the side to move changes to it,
        // including after undo, but not while the promotion picker is open.
        if (!denkt && ende == 0 && spiel.amZug != ich && umwVon < 0) computerZiehen();
    }

    /**
     * Searches a copy so the UI thread keeps using spiel. The posted result is applied only if
     * generation still equals the value taken here and denkt is still set.
     */
    private void computerZiehen() {
        if (denkt || ende != 0) return;
        denkt = true;
        knoepfeAktualisieren();
        // Bumping and capturing generation invalidates any earlier search still in flight.
        int gen = ++generation;
        SchachLogik kopie = spiel.kopie();
        int tiefe = TIEFE[stufe];
        int streu = STREUUNG[stufe];
        // The seed is drawn here so the worker gets its own Random instance.
        long seed = zufall.nextLong();
        Thread t = new Thread(() -> {
            long start = System.currentTimeMillis();
            int zug = kopie.besterZug(tiefe, streu, new Random(seed));
            // Pads the thinking time to at least 450 ms from the start of the search; for example,
            // a 100 ms search sleeps another 350 ms. An interruption only shortens the wait.
            long rest = 450 - (System.currentTimeMillis() - start);
            if (rest > 0) try { Thread.sleep(rest); } catch (InterruptedException e) { /* weiter */ }
            post(() -> {
                if (gen != generation || !denkt) return;
                denkt = false;
                // A zero result plays nothing.
                if (zug != 0) ausfuehren(zug);
                knoepfeAktualisieren();
            });
        }, "Zalnevex-Schach");
        // The lowered priority gives other threads precedence over the search.
        t.setPriority(Thread.NORM_PRIORITY - 1);
        t.start();
    }

    /**
     * Plays a move for either side. It reads the captured piece before the board changes, applies
     * the move, sets up the highlight and slide animation, plays a capture or landing sound, then
     * checks for check and game end. If spiel.ziehen rejects the move, nothing changes.
     */
    private void ausfuehren(int zug) {
        int schlagFigur = spiel.brett[SchachLogik.nach(zug)];
        boolean enPassant = SchachLogik.art(zug) == SchachLogik.EN_PASSANT;
        // An en passant target square is empty, so this marks the move as a capture anyway, using
        // the captured pawn of the side not on move.
        if (enPassant) schlagFigur = -spiel.amZug;
        if (!spiel.ziehen(zug)) return;
        letzter = zug;
        tippZug = 0;
        animT = 0f;
        animFigur = spiel.brett[SchachLogik.nach(zug)];
        auswahl = -1;
        ziele.clear();
        if (schlagFigur != 0) {
            klang.spielen(Klang.ESSEN);
            // The spark colour follows the captured piece's side: positive (White) pieces give
            // cyan and negative ones give violet.
            funken(mitteX(SchachLogik.nach(zug)), mitteY(SchachLogik.nach(zug)),
                    schlagFigur > 0 ? 0xFF66D9E7 : 0xFFA78BFA, 14, 180f);
        } else {
            klang.spielen(Klang.LANDEN);
        }
        if (spiel.imSchach()) {
            schachPuls = 0f;
            haptik();
        }
        // pruefeEnde must run before speichern, because speichern skips once ende is set; this way
        // a finished game is never written back after pruefeEnde removed the save.
        pruefeEnde();
        speichern();
    }

    private void pruefeEnde() {
        int s = spiel.stand();
        if (s == 0) return;
        ende = s;
        boolean gewonnen = s == SchachLogik.MATT && spiel.amZug != ich;
        // zuege counts full moves in the ply list. For example, a win on Stark (stufe 2) after 40
        // plies gives zuege 20 and 300 + 40·3 = 420 points; from 120 plies on, only the base of
        // 100·(stufe+1) remains.
        int zuege = spiel.partie.size() / 2;
        // Schnellere Umsetzung und stärkere Stufe: mehr Punkte
        punkte = gewonnen ? (100 * (stufe + 1)) + Math.max(0, 60 - zuege) * (stufe + 1) : 0;
        // Clears the save so a finished game is not resumed.
        prefs.edit().remove(STAND).apply();
        if (gewonnen) {
            // Celebration sparks burst at the computer's king.
            int k = spiel.koenig(-ich);
            for (int i = 0; i < 4; i++) {
                funken(mitteX(k), mitteY(k), i % 2 == 0 ? 0xFFFBBF24 : 0xFF66D9E7, 18, 260f);
            }
        }
        animT = 1f;
        // The argument is false only when the human was mated; wins and every draw pass true.
        spielVorbei(gewonnen || s != SchachLogik.MATT);
    }

    // ---------- Knöpfe ----------

    @Override void knopf(int id) {
        if (id == K_ZURUECK) zurueck();
        else if (id == K_TIPP) tipp();
    }

    /**
     * While the computer is thinking, only the human's last ply is taken back, and the generation
     * bump discards the pending search. Otherwise one ply is undone, and if that leaves the
     * computer on move, a second one is too. For example, a human playing White after e4 e5 loses
     * both plies and is on move again.
     */
    private void zurueck() {
        if (spiel.partie.isEmpty()) return;
        generation++;
        if (denkt) {
            denkt = false;
            spiel.partieZurueck();   // nur den Zug des Menschen rückgängig machen
        } else {
            spiel.partieZurueck();
            if (spiel.amZug != ich && !spiel.partie.isEmpty()) spiel.partieZurueck();
        }
        // Restores the last-move highlight from the remaining moves, or 0 when none remain.
        letzter = spiel.partie.isEmpty() ? 0 : spiel.partie.get(spiel.partie.size() - 1);
        auswahl = -1;
        ziele.clear();
        tippZug = 0;
        umwVon = -1;
        animT = 1f;
        klang.spielen(Klang.TICK);
        knoepfeAktualisieren();
        speichern();
    }

    private void tipp() {
        // One hint per position: only while the human is on move, no search runs and no hint is
        // shown yet.
        if (denkt || spiel.amZug != ich || tippZug != 0) return;
        int gen = generation;
        SchachLogik kopie = spiel.kopie();
        Thread t = new Thread(() -> {
            // Fixed depth 3, spread 0 and seed 1 give the hint search the same inputs every time
            // for a given position.
            int zug = kopie.besterZug(3, 0, new Random(1));
            post(() -> {
                // The hint is kept only if nothing bumped generation meanwhile and the human is
                // still on move.
                if (gen == generation && spiel.amZug == ich) {
                    tippZug = zug;
                    klang.spielen(Klang.TICK);
                }
            });
        }, "Zalnevex-Schach-Tipp");
        t.start();
    }

    private void knoepfeAktualisieren() {
        // Undo is locked when there are no moves, and also when the only move is the computer's
        // opening move for a human playing Black, which schritt would simply replay.
        knoepfe.get(0).gesperrt = spiel.partie.isEmpty() || (spiel.partie.size() == 1 && ich == -1 && !denkt);
        knoepfe.get(1).gesperrt = denkt || spiel.amZug != ich;
    }

    /** Feld unter einer Bildschirmposition – je nach Blickrichtung von Weiß oder Schwarz aus. */
    private int feldBei(float x, float y) {
        // Maps a screen point to square reihe * 8 + linie, flipping both axes for Black. For
        // example, the top-left cell is square 56 (a8) for White and 7 (h1) for Black; points
        // outside the board give -1.
        int sp = (int) Math.floor((x - ox) / zelle);
        int zl = (int) Math.floor((y - oy) / zelle);
        if (sp < 0 || sp > 7 || zl < 0 || zl > 7) return -1;
        int linie = ich == 1 ? sp : 7 - sp;
        int reihe = ich == 1 ? 7 - zl : zl;
        return reihe * 8 + linie;
    }

    /**
     * With the picker open, a tap either picks one of the four boxes or just closes the picker.
     * Otherwise, on the human's turn, a tap on a listed destination plays the move or, for a pawn
     * reaching rank 0 or 7, opens the picker. A tap on an own piece selects it, or deselects it
     * when tapped again; any other tap clears the selection.
     */
    @Override void tippen(float x, float y) {
        if (ende != 0) return;
        if (umwVon >= 0) {
            for (int i = 0; i < 4; i++) {
                if (umwFelder[i].contains(x, y)) {
                    // finde looks up the move with this origin, destination and promotion piece;
                    // zero means none, and nothing is played.
                    int zug = spiel.finde(umwVon, umwNach, UMW[i]);
                    umwVon = -1;
                    if (zug != 0) ausfuehren(zug);
                    knoepfeAktualisieren();
                    return;
                }
            }
            umwVon = -1;
            return;
        }
        // Taps are ignored while the computer thinks or is on move.
        if (denkt || spiel.amZug != ich) return;
        int feldNummer = feldBei(x, y);
        if (feldNummer < 0) {
            auswahl = -1;
            ziele.clear();
            return;
        }
        if (auswahl >= 0 && ziele.contains(feldNummer)) {
            // Umwandlung?
            if (Math.abs(spiel.brett[auswahl]) == SchachLogik.BAUER
                    && (SchachLogik.reihe(feldNummer) == 7 || SchachLogik.reihe(feldNummer) == 0)) {
                umwVon = auswahl;
                umwNach = feldNummer;
                klang.spielen(Klang.TICK);
                return;
            }
            int zug = spiel.finde(auswahl, feldNummer, 0);
            if (zug != 0) ausfuehren(zug);
            knoepfeAktualisieren();
        } else if (spiel.brett[feldNummer] * ich > 0) {
            auswahl = feldNummer == auswahl ? -1 : feldNummer;
            ziele.clear();
            if (auswahl >= 0) {
                for (int zug : spiel.legaleZuege()) {
                    // Several legal moves can share a destination, so each square is added only
                    // once.
                    if (SchachLogik.von(zug) == feldNummer && !ziele.contains(SchachLogik.nach(zug))) {
                        ziele.add(SchachLogik.nach(zug));
                    }
                }
            }
            klang.spielen(Klang.TICK);
        } else {
            auswahl = -1;
            ziele.clear();
        }
    }

    @Override void pausieren() {
        super.pausieren();
        // Saves on pause as well as after each move.
        speichern();
    }

    /**
     * Writes the level, the colour and then each move's text followed by a comma, in the form
     * laden parses back. Nothing is saved before the first start or after the game ended.
     */
    private void speichern() {
        if (status == START || ende != 0) return;
        StringBuilder s = new StringBuilder();
        s.append(stufe).append(';').append(ich).append(';');
        for (int zug : spiel.partie) s.append(SchachLogik.text(zug)).append(',');
        prefs.edit().putString(STAND, s.toString()).apply();
    }

    /**
     * Replays every saved move on a fresh SchachLogik through finde and ziehen, and adopts the
     * result only if all moves succeed and the game is not over. A parse error or rejected move
     * throws, which deletes the save and returns false; an out-of-range level or colour returns
     * false but keeps the save.
     */
    private boolean laden() {
        String s = prefs.getString(STAND, null);
        if (s == null) return false;
        try {
            // Limit -1 keeps trailing empty parts, so teile[2] exists even when no moves were
            // saved.
            String[] teile = s.split(";", -1);
            int st = Integer.parseInt(teile[0]);
            int farbe = Integer.parseInt(teile[1]);
            if (st < 0 || st > 2 || (farbe != 1 && farbe != -1)) return false;
            SchachLogik neu = new SchachLogik();
            for (String zugText : teile[2].split(",")) {
                // Skips the empty piece after the trailing comma.
                if (zugText.isEmpty()) continue;
                // A fifth character names the promotion piece: n, b, r and q become 2, 3, 4 and 5,
                // the same type numbers as the shape indices.
                int umwandeln = (zugText.length() > 4) ? "nbrq".indexOf(zugText.charAt(4)) + 2 : 0;
                int zug = neu.finde(SchachLogik.feld(zugText.substring(0, 2)), SchachLogik.feld(zugText.substring(2, 4)), umwandeln);
                if (zug == 0 || !neu.ziehen(zug)) throw new IllegalStateException(zugText);
            }
            if (neu.stand() != 0) throw new IllegalStateException("vorbei");
            spiel = neu;
            stufe = st;
            ich = farbe;
            letzter = spiel.partie.isEmpty() ? 0 : spiel.partie.get(spiel.partie.size() - 1);
            return true;
        } catch (RuntimeException e) {
            prefs.edit().remove(STAND).apply();
            return false;
        }
    }

    // ---------- Zeichnen ----------

    private float mitteX(int feldNummer) {
        // Inverse of feldBei: maps a square to its pixel centre, flipped for Black. With ich = 1,
        // square 0 lies in the bottom-left cell.
        int linie = ich == 1 ? SchachLogik.linie(feldNummer) : 7 - SchachLogik.linie(feldNummer);
        return ox + (linie + 0.5f) * zelle;
    }

    private float mitteY(int feldNummer) {
        int reihe = ich == 1 ? 7 - SchachLogik.reihe(feldNummer) : SchachLogik.reihe(feldNummer);
        return oy + (reihe + 0.5f) * zelle;
    }

    @Override void zeichneFeld(Canvas c) {
        // Draws in layers: the frame, then squares with last-move, selection, hint and check
        // highlights, then coordinates, static pieces, the sliding piece, destination markers,
        // captured pieces, the status line, and finally the promotion picker on top.
        float kante = zelle * 8f;
        r.set(ox - 6 * dp, oy - 6 * dp, ox + kante + 6 * dp, oy + kante + 6 * dp);
        glow(c, r.centerX(), r.centerY(), kante * 0.8f, 0xFF66D9E7, 0.10f);
        pFuell.setColor(0xEE0B162B);
        c.drawRoundRect(r, 12 * dp, 12 * dp, pFuell);
        c.drawRoundRect(r, 12 * dp, 12 * dp, linie(0x8866D9E7, 1.4f * dp));

        int tippVon = tippZug != 0 ? SchachLogik.von(tippZug) : -1;
        int tippNach = tippZug != 0 ? SchachLogik.nach(tippZug) : -1;
        int schachFeld = spiel.imSchach() ? spiel.koenig(spiel.amZug) : -1;

        for (int f = 0; f < 64; f++) {
            float fx = mitteX(f) - zelle / 2f;
            float fy = mitteY(f) - zelle / 2f;
            // An odd file-plus-rank sum is light, so square 0 (a1) is dark.
            boolean hell = (SchachLogik.linie(f) + SchachLogik.reihe(f)) % 2 == 1;
            pFuell.setColor(hell ? 0xFF1E3654 : 0xFF0F1D35);
            c.drawRect(fx, fy, fx + zelle, fy + zelle, pFuell);
            if (letzter != 0 && (f == SchachLogik.von(letzter) || f == SchachLogik.nach(letzter))) {
                pFuell.setColor(argb(0.22f, 0xFFFBBF24));
                c.drawRect(fx, fy, fx + zelle, fy + zelle, pFuell);
            }
            if (f == auswahl) {
                pFuell.setColor(argb(0.35f, 0xFF66D9E7));
                c.drawRect(fx, fy, fx + zelle, fy + zelle, pFuell);
            }
            if (f == tippVon || f == tippNach) {
                float glanz = 0.5f + 0.5f * (float) Math.sin(zeit * 6f);
                c.drawRect(fx + 2 * dp, fy + 2 * dp, fx + zelle - 2 * dp, fy + zelle - 2 * dp,
                        linie(argb(0.5f + 0.4f * glanz, 0xFF6EE7B7), 2.4f * dp));
            }
            if (f == schachFeld) {
                float glanz = 0.6f + 0.4f * (float) Math.sin(schachPuls * 5f);
                glow(c, fx + zelle / 2f, fy + zelle / 2f, zelle * 0.9f, 0xFFFB7185, 0.7f * glanz);
            }
        }

        // Koordinaten
        pText.setTypeface(normal);
        pText.setTextSize(Math.max(8 * dp, zelle * 0.16f));
        pText.setColor(0x997F93AD);
        pText.setTextAlign(Paint.Align.LEFT);
        for (int i = 0; i < 8; i++) {
            int spalte = ich == 1 ? i : 7 - i;
            int zeilenZiffer = ich == 1 ? 7 - i : i;
            // Letters run along the bottom row and digits down the left column, both reversed for
            // Black.
            c.drawText(String.valueOf((char) ('a' + spalte)), ox + i * zelle + zelle * 0.06f, oy + kante - zelle * 0.06f, pText);
            c.drawText(String.valueOf((char) ('1' + zeilenZiffer)), ox + zelle * 0.06f, oy + i * zelle + zelle * 0.22f, pText);
        }
        pText.setTextAlign(Paint.Align.CENTER);

        // Figuren (das animierte Feld lassen wir kurz weg)
        int ziehFeld = animT < 1f && letzter != 0 ? SchachLogik.nach(letzter) : -1;
        for (int f = 0; f < 64; f++) {
            int figur = spiel.brett[f];
            if (figur != 0 && f != ziehFeld) {
                figur(c, figur, mitteX(f), mitteY(f), zelle);
            }
        }
        if (ziehFeld >= 0) {
            // Sanft von der Startposition über das Feld ziehen
            float t = 1f - (1f - animT) * (1f - animT);
            float fx = mitteX(SchachLogik.von(letzter)) + (mitteX(ziehFeld) - mitteX(SchachLogik.von(letzter))) * t;
            float fy = mitteY(SchachLogik.von(letzter)) + (mitteY(ziehFeld) - mitteY(SchachLogik.von(letzter))) * t;
            figur(c, animFigur, fx, fy, zelle);
        }

        // Zielfelder
        for (int f : ziele) {
            float fx = mitteX(f), fy = mitteY(f);
            // An occupied destination is a capture and gets a ring instead of a dot.
            boolean schlag = spiel.brett[f] != 0;
            if (schlag) {
                c.drawCircle(fx, fy, zelle * 0.44f, linie(argb(0.85f, 0xFF6EE7B7), 2.2f * dp));
            } else {
                glow(c, fx, fy, zelle * 0.32f, 0xFF6EE7B7, 0.55f);
                pFuell.setColor(0xFF6EE7B7);
                c.drawCircle(fx, fy, zelle * 0.09f, pFuell);
            }
        }

        geschlagene(c);
        statusZeile(c);

        if (umwVon >= 0) umwandlungWahl(c);
    }

    /** Geschlagene Figuren, klein über und unter dem Brett. */
    private void geschlagene(Canvas c) {
        // A missing count is the starting count per type (indices 1 to 5, without the king) minus
        // the current count from bestand, which is keyed by signed type. Icons are drawn from
        // queen down to pawn, each stepping 0.62 of the icon size. A negative difference, as after
        // a promotion, draws nothing.
        int[] anzahl = {0, 8, 2, 2, 2, 1};
        HashMap<Integer, Integer> bestand = spiel.bestand();
        float groesse = Math.min(zelle * 0.5f, 22 * dp);
        for (int seite = 0; seite < 2; seite++) {
            // Oben die fehlenden Figuren des Gegners, unten die eigenen
            int gegner = seite == 0 ? -ich : ich;
            float y = seite == 0 ? oy - 16 * dp - groesse / 2f : oy + 8 * zelle + 14 * dp + groesse / 2f;
            float x = ox + groesse / 2f;
            for (int art = 5; art >= 1; art--) {
                int fehlt = anzahl[art] - bestand.getOrDefault(gegner * art, 0);
                for (int i = 0; i < fehlt; i++) {
                    figur(c, gegner * art, x, y, groesse);
                    x += groesse * 0.62f;
                }
            }
        }
    }

    private void statusZeile(Canvas c) {
        String text = "";
        int farbe = 0xFFA8BAD3;
        if (ende == 0) {
            if (denkt) {
                // The number of dots cycles from zero to three as zeit grows.
                text = "Computer denkt nach" + "...".substring(0, (int) (zeit * 3f) % 4);
                farbe = 0xFFA78BFA;
            } else if (spiel.amZug == ich) {
                if (spiel.imSchach()) text = "Schach! Du bist am Zug";
                else if (tippZug != 0) text = "Tipp: " + SchachLogik.text(tippZug).substring(0, 2) + " nach " + SchachLogik.text(tippZug).substring(2, 4);
                else text = "Du bist am Zug";
                farbe = spiel.imSchach() ? 0xFFFB7185 : tippZug != 0 ? 0xFF6EE7B7 : 0xFF66D9E7;
            }
        }
        if (text.isEmpty()) return;
        pText.setTypeface(fett);
        pText.setTextSize(14 * dp);
        pText.setColor(farbe);
        // Sits below the captured-pieces row, but never lower than 6 dp above the field's bottom.
        float y = Math.min(feld.bottom - 6 * dp, oy + 8 * zelle + 44 * dp + Math.min(zelle * 0.5f, 22 * dp) / 2f);
        c.drawText(text, feld.centerX(), y, pText);
        pText.setTypeface(normal);
    }

    private void umwandlungWahl(Canvas c) {
        // The picker is centred on the board, 4.6 squares wide and 1.9 high; its four box
        // rectangles are stored in umwFelder for tippen.
        float breite = zelle * 4.6f;
        float mx = ox + 4 * zelle, my = oy + 4 * zelle;
        r.set(mx - breite / 2f, my - 1.9f * zelle / 2f, mx + breite / 2f, my + 1.9f * zelle / 2f);
        pFuell.setColor(0xF00D1A30);
        c.drawRoundRect(r, 16 * dp, 16 * dp, pFuell);
        c.drawRoundRect(r, 16 * dp, 16 * dp, linie(0xAA66D9E7, 1.4f * dp));
        pText.setTypeface(normal);
        pText.setTextSize(12 * dp);
        pText.setColor(0xFFA8BAD3);
        c.drawText("Umwandeln in", mx, r.top + 18 * dp, pText);
        float feldBreite = (breite - 16 * dp) / 4f;
        for (int i = 0; i < 4; i++) {
            float fx = r.left + 8 * dp + i * feldBreite;
            umwFelder[i].set(fx + 2 * dp, r.top + 26 * dp, fx + feldBreite - 2 * dp, r.bottom - 8 * dp);
            pFuell.setColor(0xFF142A44);
            c.drawRoundRect(umwFelder[i], 10 * dp, 10 * dp, pFuell);
            // Choices are shown in the human's colour.
            figur(c, ich * UMW[i], umwFelder[i].centerX(), umwFelder[i].centerY(), Math.min(feldBreite, umwFelder[i].height()) * 1.05f);
        }
    }

    // ---------- Figuren-Formen (Bildraum 100×100) ----------

    private void figur(Canvas c, int figur, float x, float y, float groesse) {
        // Scales the 100×100 outline to groesse and centres it at (x, y). For example, with
        // groesse 50 at (200, 300), the point (50, 50) maps to (25, 25) + (175, 275) = (200, 300).
        // The result goes into the shared tmpPfad before the halo, fill and outline are drawn.
        int art = Math.abs(figur);
        boolean weiss = figur > 0;
        m.setScale(groesse / 100f, groesse / 100f);
        m.postTranslate(x - groesse / 2f, y - groesse / 2f);
        form[art].transform(m, tmpPfad);

        // Leuchtender Hof hinter der Figur
        glow(c, x, y + groesse * 0.05f, groesse * 0.55f, weiss ? 0xFF66D9E7 : 0xFFA78BFA, weiss ? 0.32f : 0.42f);
        pFuell.setColor(weiss ? 0xFFEAF6FF : 0xFF231A4A);
        c.drawPath(tmpPfad, pFuell);
        c.drawPath(tmpPfad, linie(weiss ? 0xFF2B6F86 : 0xFFB9A4FF, Math.max(1f, groesse * 0.035f)));
    }

    private void formenBauen() {
        // Every slot gets a path, so form[0] is a valid empty one; types 1 to 6 then share a
        // rounded base spanning y 80 to 90.
        for (int i = 0; i < 7; i++) form[i] = new Path();
        // Sockel für alle Figuren
        for (int i = 1; i <= 6; i++) {
            form[i].addRoundRect(new RectF(24, 80, 76, 90), 4, 4, Path.Direction.CW);
        }
        // Bauer
        Path bauer = form[1];
        bauer.addCircle(50, 32, 12, Path.Direction.CW);
        bauer.moveTo(34, 80);
        bauer.cubicTo(36, 64, 42, 54, 44, 46);
        bauer.lineTo(56, 46);
        bauer.cubicTo(58, 54, 64, 64, 66, 80);
        bauer.close();
        // Springer
        Path springer = form[2];
        springer.moveTo(30, 80); springer.lineTo(72, 80);
        springer.cubicTo(74, 60, 70, 44, 66, 32);
        springer.cubicTo(62, 20, 52, 14, 46, 14);
        springer.lineTo(42, 6); springer.lineTo(37, 17);
        springer.cubicTo(30, 22, 24, 34, 22, 46);
        springer.lineTo(24, 54); springer.lineTo(32, 56); springer.lineTo(44, 46);
        springer.cubicTo(46, 56, 34, 64, 30, 80);
        springer.close();
        // Läufer
        Path laeufer = form[3];
        laeufer.addCircle(50, 16, 6, Path.Direction.CW);
        laeufer.moveTo(36, 80);
        laeufer.lineTo(40, 66);
        laeufer.cubicTo(30, 58, 32, 38, 50, 24);
        laeufer.cubicTo(68, 38, 70, 58, 60, 66);
        laeufer.lineTo(64, 80);
        laeufer.close();
        // Turm
        Path turm = form[4];
        turm.moveTo(30, 80); turm.lineTo(34, 42); turm.lineTo(28, 38); turm.lineTo(28, 18);
        turm.lineTo(38, 18); turm.lineTo(38, 26); turm.lineTo(45, 26); turm.lineTo(45, 18);
        turm.lineTo(55, 18); turm.lineTo(55, 26); turm.lineTo(62, 26); turm.lineTo(62, 18);
        turm.lineTo(72, 18); turm.lineTo(72, 38); turm.lineTo(66, 42); turm.lineTo(70, 80);
        turm.close();
        // Dame
        Path dame = form[5];
        dame.moveTo(32, 80); dame.lineTo(36, 62);
        dame.lineTo(22, 26); dame.lineTo(37, 46); dame.lineTo(40, 20);
        dame.lineTo(50, 44); dame.lineTo(60, 20); dame.lineTo(63, 46);
        dame.lineTo(78, 26); dame.lineTo(64, 62); dame.lineTo(68, 80);
        dame.close();
        // Adds four balls on the crown tips.
        for (float[] k : new float[][]{{22, 24}, {40, 17}, {60, 17}, {78, 24}}) {
            dame.addCircle(k[0], k[1], 5, Path.Direction.CW);
        }
        // König mit Kreuz
        Path koenig = form[6];
        koenig.moveTo(32, 80); koenig.lineTo(36, 62);
        koenig.cubicTo(20, 52, 22, 32, 36, 32);
        koenig.cubicTo(42, 32, 46, 36, 50, 42);
        koenig.cubicTo(54, 36, 58, 32, 64, 32);
        koenig.cubicTo(78, 32, 80, 52, 64, 62);
        koenig.lineTo(68, 80);
        koenig.close();
        // The cross is a vertical and a horizontal bar above the body.
        koenig.addRect(46, 6, 54, 30, Path.Direction.CW);
        koenig.addRect(39, 12, 61, 19, Path.Direction.CW);
        // WINDING fill is set on all six shapes once they are complete.
        for (int i = 1; i <= 6; i++) {
            form[i].setFillType(Path.FillType.WINDING);
        }
    }

    @Override boolean pauseNeuMoeglich() { return true; }
}
