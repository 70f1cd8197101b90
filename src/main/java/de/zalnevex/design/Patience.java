/*
 * Runs a Klondike-style solitaire game view with a talon (stack 0), a waste pile (1), four
 * foundations (2–5) and seven tableau columns (6–12), all drawn on a canvas. The rules and the
 * card lists live in a PatienceLogik instance. This view turns taps and drags into its moves, and
 * after every successful move nachZug updates the score, buttons and saved state. Each frame,
 * schritt recomputes target positions through zielPositionen and eases every card's drawn position
 * (kx, ky) toward its target (zx, zy). zeichneFeld then paints the cards in three layers so that
 * flying and dragged cards appear on top.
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
import android.view.MotionEvent;

import java.util.Locale;

/**
 * Patience mit Talon, Ablage, vier Fundamenten und sieben Spalten.
 * Der Spielstand wird nach jedem Zug gespeichert.
 */
final class Patience extends SpielView {

    /** Auswahl für die Option „Vom Talon ziehen“. */
    static final String[] ZIEHEN = {"Eine Karte", "Drei Karten"};

    /**
     * Preferences key for the saved game, stored as "seconds|" followed by the text from
     * PatienceLogik.alsText.
     */
    private static final String STAND = "patience_stand";

    /**
     * Rank labels indexed by PatienceLogik.wert; index 0 is empty, so ranks 1 to 13 map directly
     * to A through K.
     */
    private static final String[] WERTE =
            {"", "A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "B", "D", "K"};

    /**
     * Button ids passed back to knopf; they match the order of the knoepfe entries, where index 0
     * is undo.
     */
    private static final int K_ZURUECK = 1, K_TIPP = 2;

    private final SharedPreferences prefs;
    /**
     * Starts with a game built from argument 1, so spiel is never null before laden or neuesSpiel
     * replaces it.
     */
    private PatienceLogik spiel = new PatienceLogik(1);
    /**
     * Cards per talon draw, 1 or 3; also the number of waste cards fanned out and drawn.
     */
    private int ziehAnzahl = 1;
    private float spielZeit;
    /**
     * Negative while the game is unwon; from the winning move on, the seconds elapsed since the
     * win.
     */
    private float gewonnenZeit = -1f;
    /**
     * Countdown to the next automatic foundation move while the endgame plays itself.
     */
    private float autoTakt;

    /**
     * Hint from spiel.tipp as {source stack, card index, target stack}; a negative index means the
     * hint points at the talon.
     */
    private int[] tipp;
    /**
     * Remaining seconds the hint stays visible.
     */
    private float tippZeit;

    // Geometrie
    private float lu, kw, kh, reiheOben, tableauOben;
    /** Aktuelle (kx, ky) und Zielpositionen (zx, zy) je Karte. */
    private final float[] kx = new float[52], ky = new float[52];
    /**
     * Target positions set by zielPositionen and read by hit tests and dragging, so taps land
     * where a card is heading, not where it is drawn mid-flight.
     */
    private final float[] zx = new float[52], zy = new float[52];
    /**
     * Face-up flag per card index, refreshed by zielPositionen.
     */
    private final boolean[] offenK = new boolean[52];
    /**
     * Top-left corner of each of the 13 pile slots, set in feldGeaendert.
     */
    private final float[] stapelX = new float[13], stapelY = new float[13];
    /** Stauchfaktor je Spalte: kleiner, je länger die Spalte wird. */
    private final float[] faecher = new float[13];
    /**
     * False after a layout change or load, so the next zielPositionen snaps cards to their targets
     * instead of animating them there.
     */
    private boolean positionenDa;

    // Ziehen
    private int zugStapel = -1, zugIndex = -1;
    /**
     * zugDx/zugDy hold the finger offset of the current drag, added to target positions while it
     * is drawn.
     */
    private float zugX0, zugY0, zugDx, zugDy;
    /**
     * Becomes true once the finger has moved 10 dp with a movable card under it; only then is a
     * release treated as a drop.
     */
    private boolean zugAktiv;

    // Malen
    private final RectF r = new RectF();
    /**
     * Suit outlines in a ±1 unit square, indexed 0 heart, 1 diamond, 2 spade, 3 club.
     */
    private final Path[] symbole = new Path[4];
    /**
     * Shared scratch objects reused for every drawn shape so painting a frame allocates nothing.
     */
    private final Path tmpPfad = new Path();
    private final Matrix m = new Matrix();
    private final Typeface fett = Typeface.create("sans-serif-medium", Typeface.BOLD);
    private final Typeface normal = Typeface.create("sans-serif", Typeface.NORMAL);

    /**
     * The draw count is read from the option before laden runs, and laden may overwrite it with
     * the saved game's count. A restored game starts paused rather than running.
     */
    Patience(Context c, Klang klang) {
        super(c, klang);
        prefs = c.getSharedPreferences("spiele", Context.MODE_PRIVATE);
        option("patience_ziehen", "Vom Talon ziehen", 0, ZIEHEN);
        ziehAnzahl = wahl(0) == 1 ? 3 : 1;
        knoepfe.add(new Knopf(K_ZURUECK, "Zug zurück", false));
        knoepfe.add(new Knopf(K_TIPP, "Tipp", false));
        symboleBauen();
        if (laden()) status = PAUSE;
        knoepfeAktualisieren();
    }

    /**
     * Includes the draw count, so one-card and three-card games are kept under separate keys.
     */
    @Override String schluessel() { return "patience_" + ziehAnzahl; }

    @Override String titel() { return "Patience"; }

    @Override String steuerHinweis() {
        return "Lege alle Karten von Ass bis König ab.\n"
                + "Spalten: absteigend, Farben im Wechsel.\n"
                + "Antippen legt passend an, Ziehen geht auch.\n"
                + "Talon antippen für neue Karten.";
    }

    /**
     * Example: 125 seconds and one move give "2:05 · 1 Zug".
     */
    @Override String info() {
        return zeitText((int) spielZeit) + " · " + spiel.zuege
                + (spiel.zuege == 1 ? " Zug" : " Züge");
    }

    /**
     * Minutes are not wrapped into hours, so 3725 seconds give "62:05".
     */
    static String zeitText(int sek) {
        return String.format(Locale.GERMANY, "%d:%02d", sek / 60, sek % 60);
    }

    @Override String endeTitel() { return "Gewonnen!"; }

    /**
     * Only the stored draw count changes; the running game keeps its own until neuesSpiel builds a
     * new one.
     */
    @Override void optionGeaendert() { ziehAnzahl = wahl(0) == 1 ? 3 : 1; }

    @Override void zumStart() { ziehAnzahl = wahl(0) == 1 ? 3 : 1; }

    // Geometrie ─────────────────────────────────────────────────────────

    @Override float steuerHoehe(int breiteGesamt) {
        // Control strip height is 11 % of the total width, capped at 70 dp.
        return Math.min(70 * dp, breiteGesamt * 0.11f);
    }

    /**
     * Splits the strip into two equal buttons with an 8 dp gap and centers them vertically, at
     * most 48 dp high.
     */
    @Override void knoepfeAnordnen(RectF z) {
        float rand = 8 * dp;
        float h = Math.min(48 * dp, z.height() - 8 * dp);
        float b = (z.width() - rand) / 2f;
        float y = z.centerY() - h / 2f;
        knoepfe.get(0).r.set(z.left, y, z.left + b, y + h);
        knoepfe.get(1).r.set(z.left + b + rand, y, z.right, y + h);
    }

    @Override void feldGeaendert() {
        // lu is the gap between cards: seven columns need six inner gaps plus margins, eight gaps
        // in all.
        lu = 5 * dp;
        // sieben Spalten nebeneinander, Höhe für Reihe oben und Tableau
        kw = (feld.width() - 8 * lu) / 7f;
        // The card height is limited so that about 4.2 card heights fit in the field height after
        // a 16 dp margin. Example: field 1000×1200 at dp 2 gives kw ≈ 131.4, kh = min(186.6,
        // 278.1) = 186.6.
        kh = Math.min(kw * 1.42f, (feld.height() - 16 * dp) / 4.2f);
        // If the height limit won, the width shrinks to keep the 1 : 1.42 card ratio.
        kw = Math.min(kw, kh / 1.42f);
        float links = feld.centerX() - (7 * kw + 6 * lu) / 2f;
        float y = feld.top + 6 * dp;
        reiheOben = y;
        // The tableau starts one card height plus 14 dp below the top row.
        tableauOben = y + kh + 14 * dp;
        // Reihe oben: Talon, Ablage, gap, vier Fundamente
        stapelX[0] = links;
        stapelX[1] = links + kw + lu;
        for (int k = 0; k < 4; k++) stapelX[2 + k] = links + (3 + k) * (kw + lu);
        for (int k = 0; k < 7; k++) stapelX[6 + k] = links + k * (kw + lu);
        for (int k = 0; k < 6; k++) stapelY[k] = reiheOben;
        for (int k = 6; k < 13; k++) stapelY[k] = tableauOben;
        // New geometry makes old on-screen positions meaningless, so the next position pass snaps.
        positionenDa = false;
    }

    // Ablauf ────────────────────────────────────────────────────────────

    @Override void neuesSpiel() {
        ziehAnzahl = wahl(0) == 1 ? 3 : 1;
        // The seed comes from zufall, so each deal differs.
        spiel = new PatienceLogik(zufall.nextLong(), ziehAnzahl);
        spielZeit = 0;
        gewonnenZeit = -1;
        tipp = null;
        zugStapel = -1;
        zugAktiv = false;
        positionenDa = false;
        // With positionenDa false this call copies targets into kx/ky; the loop below then moves
        // every card back onto the talon so the deal animates outward from there.
        zielPositionen();
        for (int k = 0; k < 52; k++) {
            kx[k] = stapelX[0];
            ky[k] = stapelY[0];
        }
        positionenDa = true;
        knoepfeAktualisieren();
        speichern();
    }

    /**
     * While won, the clock stops and sparks are spawned. Otherwise the clock runs. The endgame
     * auto-play and the card easing run in both cases.
     */
    @Override void schritt(float dt) {
        if (gewonnenZeit >= 0) {
            gewonnenZeit += dt;
            // After 0.4 s a spark burst appears with probability 10·dt per frame, about ten per
            // second at any frame rate.
            if (gewonnenZeit > 0.4f && zufall.nextFloat() < 10 * dt)
                funken(feld.left + zufall.nextFloat() * feld.width(),
                        feld.top + zufall.nextFloat() * feld.height() * 0.6f,
                        zufall.nextBoolean() ? 0xFFFBBF24
                                : zufall.nextBoolean() ? 0xFFF472B6 : 0xFF66D9E7,
                        16, 220);
            // The end screen follows 1.6 s after the winning move.
            if (gewonnenZeit > 1.6f) spielVorbei(true);
        } else {
            spielZeit += dt;
        }
        if (tippZeit > 0) tippZeit -= dt;
        // Endspiel: restliche Karten holt die Maschine von allein heim
        if (spiel.loesbarAutomatisch() && !zugAktiv) {
            // Auto moves are paused during a drag and spaced 0.09 s apart so each card's flight is
            // visible.
            autoTakt -= dt;
            if (autoTakt <= 0) {
                autoTakt = 0.09f;
                if (spiel.autoSchritt() != null) {
                    klang.spielen(Klang.BONUS);
                    nachZug();
                }
            }
        }

        zielPositionen();
        // Exponential easing: at 60 fps dt ≈ 0.0167 gives t ≈ 0.23, so each frame covers about 23
        // % of the remaining distance. The min keeps large dt from overshooting.
        float t = Math.min(1f, 14 * dt);
        for (int k = 0; k < 52; k++) {
            kx[k] += (zx[k] - kx[k]) * t;
            ky[k] += (zy[k] - ky[k]) * t;
        }
    }

    /** Zielpositionen aller Karten; zu lange Spalten werden gestaucht. */
    private void zielPositionen() {
        // Top-row piles stack all cards on their slot. Tableau columns fan downward, with a small
        // step after face-down cards and a larger step after face-up ones.
        for (int s = 0; s < 13; s++) {
            int anzahl = spiel.st[s].size();
            float schV = 0.13f * kh; // verdeckt
            float schO = 0.27f * kh; // offen
            if (s < 6) {
                // Obere Reihe: Talon verdeckt, Ablage und Fundamente offen
                for (int k = 0; k < anzahl; k++) {
                    int i = spiel.st[s].get(k);
                    zx[i] = stapelX[s];
                    zy[i] = stapelY[s];
                    offenK[i] = s != 0;
                }
                continue;
            }
            // vV is clamped to the column size; vO leaves out the last card, which adds no offset
            // below itself.
            int vV = Math.min(spiel.verdeckt[s], anzahl);
            int vO = Math.max(0, anzahl - vV - 1);
            // Example: kh 100 gives steps 13 and 27. Six face-down and five face-up cards give
            // 6·13 + 4·27 = 186.
            float hoehe = vV * schV + vO * schO;

            // Spalte stauchen, wenn sie über den unteren Feldrand ginge
            float max = feld.bottom - tableauOben - kh - 4 * dp;
            // If only 150 fits, faktor = 150/186 ≈ 0.81 shrinks every step alike; an empty or
            // offset-free column keeps 1.
            float faktor = (hoehe > max && hoehe > 0) ? max / hoehe : 1f;
            faecher[s] = faktor;

            float pos = stapelY[s];
            for (int k = 0; k < anzahl; k++) {
                int i = spiel.st[s].get(k);
                zx[i] = stapelX[s];
                zy[i] = pos;
                offenK[i] = k >= spiel.verdeckt[s];
                // pos accumulates the scaled steps, so card k's top is the column top plus the sum
                // of the earlier steps.
                pos += (k < vV ? schV : schO) * faktor;
            }
        }
        // Talon verdeckt; auf der Ablage die obersten Karten leicht versetzt
        for (int k = 0; k < spiel.st[0].size(); k++) {
            // Repeats the top-row placement for the talon so its cards are face down at the slot.
            int i = spiel.st[0].get(k);
            zx[i] = stapelX[0];
            zy[i] = stapelY[0];
            offenK[i] = false;
        }
        for (int k = 0; k < spiel.st[1].size(); k++) {
            int i = spiel.st[1].get(k);
            // o counts how far a card lies into the top ziehAnzahl cards. Example: five waste
            // cards and draw 3 give o = k − 2, so cards 2, 3 and 4 sit at offsets 0, 0.3·kw and
            // 0.6·kw. With draw 1 no card is offset.
            float o = (k - (spiel.st[1].size() - Math.min(ziehAnzahl, spiel.st[1].size())));
            zx[i] = stapelX[1] + (o > 0 ? o * kw * 0.3f : 0);
            zy[i] = stapelY[1];
            offenK[i] = true;
        }
        // Snapping here covers both new geometry and a freshly loaded game.
        if (!positionenDa) {
            System.arraycopy(zx, 0, kx, 0, 52);
            System.arraycopy(zy, 0, ky, 0, 52);
            positionenDa = true;
        }
    }

    /**
     * Common follow-up to any successful move, undo and auto move.
     */
    private void nachZug() {
        tipp = null;
        knoepfeAktualisieren();
        // The gewonnenZeit check keeps the win bonus from being granted twice.
        if (spiel.gewonnen() && gewonnenZeit < 0) {
            gewonnenZeit = 0;
            // Score is the game's points plus one per second under 900, plus 200 for three-card
            // draws. Example: 500 points won in 300 s on draw 3 gives 500 + 600 + 200 = 1300.
            punkte = spiel.punkte + Math.max(0, 900 - (int) spielZeit)
                    + (ziehAnzahl == 3 ? 200 : 0);
            // A won game is removed from storage so it is not restored later.
            prefs.edit().remove(STAND).apply();
            klang.spielen(Klang.STUFE);
        } else {
            punkte = spiel.punkte;
            speichern();
        }
    }

    @Override void knopf(int kennung) {
        // Buttons do nothing once the game is won.
        if (gewonnenZeit >= 0) return;
        if (kennung == K_ZURUECK) {
            if (spiel.zurueck()) {
                klang.spielen(Klang.TICK);
                nachZug();
            }
        } else if (kennung == K_TIPP) {
            tipp = spiel.tipp();
            // The hint is shown for 2.2 s.
            tippZeit = 2.2f;
            klang.spielen(Klang.TICK);
        }
    }

    /**
     * Locks the undo button while spiel has nothing to undo.
     */
    private void knoepfeAktualisieren() {
        knoepfe.get(0).gesperrt = !spiel.kannZurueck();
    }

    /** Karte unter dem Finger – von vorn (oben) nach hinten. */
    private int[] karteBei(float x, float y) {
        // Stacks and cards are scanned in reverse drawing order, so the card painted on top is
        // found first. The result is {stack, index}, or null if nothing is hit.
        for (int s = 12; s >= 0; s--) {
            for (int k = spiel.st[s].size() - 1; k >= 0; k--) {
                int i = spiel.st[s].get(k);
                if (x >= zx[i] && x <= zx[i] + kw && y >= zy[i] && y <= zy[i] + kh)
                    return new int[]{s, k};
            }
        }
        return null;
    }

    /**
     * Hit test against the empty slot rectangle, independent of any cards lying there.
     */
    private boolean auf(int stapel, float x, float y) {
        return x >= stapelX[stapel] && x <= stapelX[stapel] + kw
                && y >= stapelY[stapel] && y <= stapelY[stapel] + kh;
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        int a = e.getActionMasked();
        // A drag candidate is only recorded for a running, unwon game, a card outside the talon,
        // and a sequence spiel allows to be moved from that index.
        if (a == MotionEvent.ACTION_DOWN) {
            zugStapel = -1;
            zugAktiv = false;
            if (status == LAEUFT && gewonnenZeit < 0) {
                int[] hit = karteBei(e.getX(), e.getY());
                if (hit != null && hit[0] != 0
                        && spiel.folgeBeweglich(hit[0], hit[1])) {
                    zugStapel = hit[0];
                    zugIndex = hit[1];
                    zugX0 = e.getX();
                    zugY0 = e.getY();
                    zugDx = zugDy = 0;
                }
            }
        }
        // The base class handles the gesture, including tap and drag detection. Drag state is
        // cleared only afterwards.
        boolean ok = super.onTouchEvent(e);
        // Only a finger lift drops the cards; a cancel discards the drag, and the cards ease back
        // to their targets.
        if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) {
            if (zugAktiv && a == MotionEvent.ACTION_UP) ablegen();
            zugAktiv = false;
            zugStapel = -1;
        }
        return ok;
    }

    @Override boolean ziehen(float dx, float dy) {
        // Returns true only while a drag candidate exists and has moved at least 10 dp; after
        // that, smaller offsets still count.
        if (zugStapel < 0) return false;
        if (!zugAktiv && Math.hypot(dx, dy) < 10 * dp) return false;
        zugAktiv = true;
        zugDx = dx;
        zugDy = dy;
        return true;
    }

    /**
     * Picks the allowed foundation or tableau target nearest to the released card's center. If it
     * finds none, it plays a tick and the cards fly back from the finger position.
     */
    private void ablegen() {
        // Mittelpunkt der gezogenen Karte beim Loslassen
        int bottom = spiel.st[zugStapel].get(zugIndex);
        // The center of the lowest dragged card, at its target position plus the finger offset.
        float px = zx[bottom] + zugDx + kw / 2;
        float py = zy[bottom] + zugDy + kh / 2;
        // mitziehende Folgekarten starten ihre Animation am Finger
        for (int k = zugIndex; k < spiel.st[zugStapel].size(); k++) {
            // Starts the drawn positions at the release point, so the cards animate from the
            // finger whether the move succeeds or not.
            int i = spiel.st[zugStapel].get(k);
            kx[i] = zx[i] + zugDx;
            ky[i] = zy[i] + zugDy;
        }
        // Only stacks 2 to 12 are candidates, so nothing is ever dropped on the talon or waste.
        int besteZiel = -1;
        float bestDist = Float.MAX_VALUE;
        for (int z = 2; z < 13; z++) {
            if (!spiel.erlaubt(zugStapel, zugIndex, z)) continue;
            // Each target's center is its slot, or for a non-empty column its top card's target
            // position.
            float cx = stapelX[z] + kw / 2;
            float cy = (z < 6 || spiel.st[z].isEmpty()
                    ? stapelY[z] : zy[spiel.oben(z)]) + kh / 2;
            // A target more than 1.1 card widths away horizontally is ignored even when it is the
            // closest.
            float d = (float) Math.hypot(cx - px, cy - py);
            // nicht quer über die ganze Reihe greifen
            if (d < bestDist && Math.abs(cx - px) < kw * 1.1f) {
                bestDist = d;
                besteZiel = z;
            }
        }
        // The move is checked again by bewegen; a foundation landing plays a different sound than
        // a tableau landing.
        if (besteZiel >= 0 && spiel.bewegen(zugStapel, zugIndex, besteZiel)) {
            klang.spielen(besteZiel < 6 ? Klang.BONUS : Klang.LANDEN);
            nachZug();
        } else {
            klang.spielen(Klang.TICK);
        }
    }

    @Override void tippen(float x, float y) {
        if (gewonnenZeit >= 0) return;
        // A tap on the talon slot always ends here, whether or not spiel.ziehen could draw or
        // recycle.
        if (auf(0, x, y)) {
            if (spiel.ziehen()) {
                klang.spielen(Klang.DREH);
                nachZug();
            }
            return;
        }
        int[] hit = karteBei(x, y);
        // Taps on empty space or on talon cards outside the slot are ignored.
        if (hit == null || hit[0] == 0) return;
        // Von der Ablage zählt immer die oberste Karte
        int index = hit[0] == 1 ? spiel.st[1].size() - 1 : hit[1];
        // autoZiel picks the target for a tap; a negative result or a failed move shakes the view
        // instead.
        int ziel = spiel.autoZiel(hit[0], index);
        if (ziel >= 0 && spiel.bewegen(hit[0], index, ziel)) {
            klang.spielen(ziel < 6 ? Klang.BONUS : Klang.LANDEN);
            if (ziel < 6) funken(stapelX[ziel] + kw / 2, stapelY[ziel] + kh / 2,
                    0xFF66D9E7, 8, 120);
            nachZug();
        } else {
            wackeln(0.25f);
            klang.spielen(Klang.TICK);
        }
    }

    @Override void pausieren() {
        super.pausieren();
        speichern();
    }

    /**
     * Starting a new game from the pause screen is allowed.
     */
    @Override boolean pauseNeuMoeglich() { return true; }

    private void speichern() {
        // Nothing is stored before the first start, after the end, or once the game is won.
        if (status != START && status != ENDE && gewonnenZeit < 0)
            prefs.edit().putString(STAND, (int) spielZeit + "|" + spiel.alsText()).apply();
    }

    /**
     * Returns true only when a stored, unwon game could be parsed; an unreadable or won entry is
     * deleted.
     */
    private boolean laden() {
        String s = prefs.getString(STAND, null);
        if (s == null) return false;
        int trenner = s.indexOf('|');
        // A missing separator or one at position 0 is treated like unreadable game text.
        PatienceLogik p = trenner > 0 ? PatienceLogik.ausText(s.substring(trenner + 1)) : null;
        if (p == null || p.gewonnen()) {
            prefs.edit().remove(STAND).apply();
            return false;
        }
        // A bad time prefix does not reject the save; the clock just restarts at 0.
        try { spielZeit = Integer.parseInt(s.substring(0, trenner)); }
        catch (NumberFormatException e) { spielZeit = 0; }
        spiel = p;
        // The restored game brings its own draw count, which may differ from the current option.
        ziehAnzahl = p.ziehAnzahl;
        punkte = p.punkte;
        positionenDa = false;
        return true;
    }

    // Malen ─────────────────────────────────────────────────────────────

    @Override void zeichneFeld(Canvas c) {
        // Nothing is drawn until feldGeaendert has set a card size.
        if (kw <= 0) return;
        // The first frame after a load or layout change may come before schritt, so targets are
        // computed here if needed.
        if (!positionenDa) zielPositionen();

        // Plätze zeichnen
        platz(c, 0, spiel.st[0].isEmpty() && !spiel.st[1].isEmpty()
                ? "rund" : "");
        platz(c, 1, "");
        for (int k = 0; k < 4; k++) platz(c, 2 + k, "");
        for (int k = 6; k < 13; k++) platz(c, k, "K");

        // Tipp auf den Talon: Rahmen um den Talon
        boolean tippAktiv = tipp != null && tippZeit > 0;
        // puls oscillates between 0 and 1 and drives the hint frame's opacity.
        float puls = 0.5f + 0.5f * (float) Math.sin(zeit * 7);
        // A hint with a negative index points at the talon, so only the talon is framed.
        if (tippAktiv && tipp[1] < 0) {
            r.set(stapelX[0], stapelY[0], stapelX[0] + kw, stapelY[0] + kh);
            c.drawRoundRect(r, kw * 0.1f, kw * 0.1f,
                    linie(argb(0.5f + 0.5f * puls, 0xFF6EE7B7), 2.5f * dp));
        }
        // Drei Durchgänge: ruhende, fliegende, zuletzt gezogene Karten obenauf
        for (int durchlauf = 0; durchlauf < 3; durchlauf++) {
            // Each pass draws only the cards of its layer: 0 resting, 1 flying, 2 dragged. Later
            // passes paint over earlier ones.
            for (int s = 0; s < 13; s++) {
                int n = spiel.st[s].size();
                int ab = 0;
                // Talon cards all share one position, so only the top two are drawn, the lower one
                // visible while the top one flies off.
                if (s == 0) ab = Math.max(0, n - 2);
                // On the waste, the fanned top ziehAnzahl cards plus one beneath them are drawn.
                if (s == 1) ab = Math.max(0, n - ziehAnzahl - 1);
                for (int k = ab; k < n; k++) {
                    int i = spiel.st[s].get(k);
                    boolean nimmtMit = zugAktiv && s == zugStapel && k >= zugIndex;
                    // A card counts as flying while its drawn position is more than 2 dp from its
                    // target, measured as the sum of x and y distances.
                    boolean fliegt = Math.abs(kx[i] - zx[i]) + Math.abs(ky[i] - zy[i]) > 2 * dp;
                    int ebene = nimmtMit ? 2 : fliegt ? 1 : 0;
                    if (ebene != durchlauf) continue;
                    // Dragged cards follow the finger exactly instead of their eased position.
                    float px = nimmtMit ? zx[i] + zugDx : kx[i];
                    float py = nimmtMit ? zy[i] + zugDy : ky[i];
                    // The hinted card and every card above it in the same stack pulse.
                    boolean imTipp = tippAktiv && tipp[1] >= 0
                            && s == tipp[0] && k >= tipp[1];
                    karte(c, i, px, py, offenK[i], imTipp ? puls : 0, nimmtMit);
                }
            }
        }
        if (tippAktiv && tipp[1] >= 0) {
            // The target frame sits on the target column's top card, or on the slot for
            // foundations and empty columns.
            int z = tipp[2];
            float py = (z < 6 || spiel.st[z].isEmpty()
                    ? stapelY[z] : zy[spiel.oben(z)]);
            r.set(stapelX[z], py, stapelX[z] + kw, py + kh);
            c.drawRoundRect(r, kw * 0.1f, kw * 0.1f,
                    linie(argb(0.4f + 0.6f * puls, 0xFF6EE7B7), 2.5f * dp));
        }
        // The text is drawn centered, relying on the CENTER alignment that karte restores.
        if (spiel.loesbarAutomatisch()) {
            pText.setTypeface(fett);
            pText.setTextSize(13 * dp);
            pText.setColor(0xFFFBBF24);
            c.drawText("Alles aufgedeckt, der Rest geht von allein",
                    feld.centerX(), feld.bottom - 4 * dp, pText);
        }
    }

    /**
     * Draws an empty pile slot. Foundations show a faint suit symbol; "rund" draws a recycle
     * arrow, and any other non-empty label is drawn as text.
     */
    private void platz(Canvas c, int s, String beschriftung) {
        r.set(stapelX[s], stapelY[s], stapelX[s] + kw, stapelY[s] + kh);
        float rd = kw * 0.1f;
        pFuell.setColor(0x330D1A30);
        c.drawRoundRect(r, rd, rd, pFuell);
        c.drawRoundRect(r, rd, rd, linie(0x3366D9E7, 1.2f * dp));
        if (s >= 2 && s < 6) {
            // Fundament: blasses Farbsymbol in der Mitte
            int f = s - 2;
            // Foundation s shows suit s − 2 at 22 % opacity in that suit's color.
            symbol(c, f, r.centerX(), r.centerY(), kw * 0.22f, argb(0.22f, farbeVon(f)));
        } else if (beschriftung.equals("rund")) {
            // Pfeil zum Umdrehen des Talons
            float a = kw * 0.2f;
            // A 290° arc starts at −60°, and a filled arrowhead is placed at that start point.
            float cx = r.centerX(), cy = r.centerY();
            c.drawArc(cx - a, cy - a, cx + a, cy + a, -60, 290, false,
                    linie(0x8866D9E7, 2.2f * dp));
            float wx = cx + a * (float) Math.cos(Math.toRadians(-60));
            float wy = cy + a * (float) Math.sin(Math.toRadians(-60));
            tmpPfad.reset();
            tmpPfad.moveTo(wx + 0.5f * a, wy - 0.05f * a);
            tmpPfad.lineTo(wx - 0.35f * a, wy - 0.45f * a);
            tmpPfad.lineTo(wx - 0.2f * a, wy + 0.5f * a);
            tmpPfad.close();
            pFuell.setColor(0x8866D9E7);
            c.drawPath(tmpPfad, pFuell);
        } else if (!beschriftung.isEmpty()) {
            pText.setTypeface(normal);
            pText.setTextSize(kw * 0.34f);
            pText.setColor(0x4466D9E7);
            c.drawText(beschriftung, r.centerX(), r.centerY() + kw * 0.12f, pText);
        }
    }

    /**
     * Face-down cards get a back pattern. Face-up cards get rank, suit and color; hervorhebung > 0
     * swaps the border for a thicker green one whose opacity follows the pulse, and traegt adds a
     * glow under dragged cards.
     */
    private void karte(Canvas c, int i, float px, float py, boolean offen,
                       float hervorhebung, boolean traegt) {
        r.set(px, py, px + kw, py + kh);
        float rd = kw * 0.1f;
        if (traegt) glow(c, r.centerX(), r.centerY(), kh * 0.75f, 0xFF66D9E7, 0.35f);
        if (!offen) {
            pFuell.setColor(0xFF1B1846);
            c.drawRoundRect(r, rd, rd, pFuell);
            // The inset draws an inner border; the negative inset restores r for the later
            // full-size drawing.
            r.inset(kw * 0.1f, kw * 0.1f);
            c.drawRoundRect(r, rd * 0.6f, rd * 0.6f, linie(0x77A78BFA, 1f * dp));
            r.inset(-kw * 0.1f, -kw * 0.1f);
            pFuell.setColor(0x99A78BFA);
            sternchen(c, r.centerX(), r.centerY(), kw * 0.14f);
            c.drawRoundRect(r, rd, rd, linie(0x99A78BFA, 1.1f * dp));
            return;
        }
        // The suit index selects both the symbol shape and, through farbeVon, the color.
        int farbe = PatienceLogik.farbe(i);
        int w = PatienceLogik.wert(i);
        int fb = farbeVon(farbe);
        pFuell.setColor(0xFF14274A);
        c.drawRoundRect(r, rd, rd, pFuell);
        c.drawRoundRect(r, rd, rd, linie(
                argb(hervorhebung > 0 ? 0.6f + 0.4f * hervorhebung : 0.55f,
                        hervorhebung > 0 ? 0xFF6EE7B7 : fb), (hervorhebung > 0 ? 2.4f : 1.2f) * dp));

        // pText is shared: the rank is drawn left-aligned, and alignment is set back to CENTER
        // afterwards because other text drawing expects it.
        pText.setTypeface(fett);
        pText.setTextSize(kw * 0.32f);
        pText.setColor(fb);
        pText.setTextAlign(Paint.Align.LEFT);
        c.drawText(WERTE[w], px + kw * 0.08f, py + kw * 0.32f, pText);
        pText.setTextAlign(Paint.Align.CENTER);
        symbol(c, farbe, px + kw * 0.8f, py + kw * 0.2f, kw * 0.11f, fb);

        // The large suit symbol sits at 62 % of the card height on a soft glow.
        glow(c, px + kw / 2, py + kh * 0.62f, kw * 0.45f, fb, 0.18f);
        symbol(c, farbe, px + kw / 2, py + kh * 0.62f, kw * 0.24f, fb);
    }

    /**
     * Fills a star in the current pFuell color, which the caller must set first.
     */
    private void sternchen(Canvas c, float x, float y, float a) {
        tmpPfad.reset();
        for (int k = 0; k < 8; k++) {
            // Eight points start straight up and alternate between radius a and 0.35·a, which
            // gives a four-pointed star.
            double w = Math.PI / 4 * k - Math.PI / 2;
            float l = k % 2 == 0 ? a : a * 0.35f;
            float px = x + l * (float) Math.cos(w);
            float py = y + l * (float) Math.sin(w);
            if (k == 0) tmpPfad.moveTo(px, py); else tmpPfad.lineTo(px, py);
        }
        tmpPfad.close();
        c.drawPath(tmpPfad, pFuell);
    }

    /** Symbol im Bereich ±1, skaliert und verschoben zeichnen. */
    private void symbol(Canvas c, int form, float cx, float cy, float groesse, int farbe) {
        // Scaling by groesse maps the ±1 outline to ±groesse, and the translation centers it on
        // (cx, cy); the result goes into tmpPfad so the stored outline stays unchanged.
        m.setScale(groesse, groesse);
        m.postTranslate(cx, cy);
        symbole[form].transform(m, tmpPfad);
        pFuell.setColor(farbe);
        c.drawPath(tmpPfad, pFuell);
    }

    /**
     * Builds the four unit-square suit outlines once; y grows downward as on the canvas.
     */
    private void symboleBauen() {
        // Herz
        Path p = new Path();
        p.moveTo(0, 0.95f);
        p.cubicTo(-1.3f, 0.05f, -0.85f, -1.05f, 0, -0.45f);
        p.cubicTo(0.85f, -1.05f, 1.3f, 0.05f, 0, 0.95f);
        p.close();
        symbole[0] = p;
        // Karo
        p = new Path();
        p.moveTo(0, -1f);
        p.lineTo(0.75f, 0);
        p.lineTo(0, 1f);
        p.lineTo(-0.75f, 0);
        p.close();
        symbole[1] = p;
        // Pik
        p = new Path();
        // The spade is the heart shape flipped vertically, plus a triangular stem added as a
        // second subpath.
        p.moveTo(0, -1f);
        p.cubicTo(1.3f, -0.1f, 0.85f, 0.9f, 0, 0.4f);
        p.cubicTo(-0.85f, 0.9f, -1.3f, -0.1f, 0, -1f);
        p.close();
        // Stiel
        p.moveTo(0, 0.2f);
        p.lineTo(0.38f, 1f);
        p.lineTo(-0.38f, 1f);
        p.close();
        symbole[2] = p;
        // Kreuz
        p = new Path();
        // The club is three overlapping circles plus a stem triangle.
        p.addCircle(0, -0.5f, 0.4f, Path.Direction.CW);
        p.addCircle(-0.48f, 0.1f, 0.4f, Path.Direction.CW);
        p.addCircle(0.48f, 0.1f, 0.4f, Path.Direction.CW);
        p.moveTo(0, 0);
        p.lineTo(0.36f, 1f);
        p.lineTo(-0.36f, 1f);
        p.close();
        symbole[3] = p;
        // Winding fill makes overlapping subpaths such as the club's circles fill as one shape.
        for (Path pp : symbole) pp.setFillType(Path.FillType.WINDING);
    }

    /**
     * Suits 0 and 1 (heart, diamond) are drawn pink; suits 2 and 3 are drawn cyan.
     */
    private static int farbeVon(int farbe) {
        return farbe < 2 ? 0xFFF472B6 : 0xFF66D9E7;
    }
}
