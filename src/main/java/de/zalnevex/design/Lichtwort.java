/*
 * Runs a five-letter word puzzle with six attempts on one view. Taps on the drawn keyboard go
 * through tasteBei and taste into a LichtwortLogik game, and zeichneFeld paints the grid and
 * keyboard from that game's attempts, ratings and current input. In daily mode the word comes from
 * liste.wortDesTages for the current epoch day, and the attempts are stored under that day so
 * reopening the view restores them; free mode stores its solution and attempts and resumes an
 * unfinished game. After the last submission, schritt counts endeIn down before calling
 * spielVorbei, so the final row's flip animation can play. knoepfeAnordnen and feldGeaendert fill
 * the layout fields that drawing and hit-testing read.
 */
package de.zalnevex.design;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.util.Collections;
import java.util.HashSet;

/**
 * Worträtsel mit fünf Buchstaben und sechs Versuchen, als Wort des Tages oder im freien Spiel.
 */
final class Lichtwort extends SpielView {

    /**
     * Index 0 is the daily word and index 1 is free play; every mode check compares wahl(0)
     * against these two positions.
     */
    static final String[] MODI = {"Wort des Tages", "Freies Spiel"};
    /** Tastaturreihen; &lt; und &gt; belegen die Enden der letzten Reihe. */
    private static final String[] REIHEN = {"QWERTZUIOP\u00DC", "ASDFGHJKL\u00D6\u00C4", "<YXCVBNM>"};
    /**
     * ENTER and LOESCH sit in REIHEN like letters, so tasteBei returns them as ordinary characters
     * and taste branches on them.
     */
    private static final char ENTER = '<';
    private static final char LOESCH = '>';
    /** Aufdeck-Takt je Feld in Sekunden. */
    private static final float AUFDECKEN = 0.22f;

    /**
     * Runs parallel to REIHEN with 11, 11 and 9 rectangles, so a hit at [reihe][i] maps straight
     * to REIHEN[reihe].charAt(i).
     */
    private final RectF[][] tasten = new RectF[3][];
    private final Path pfad = new Path();
    /**
     * Reused for every tile and for the message pill; kachel() shrinks it in place, so zeichneFeld
     * sets it again before each tile.
     */
    private final RectF zeichnenRect = new RectF();
    private final Typeface fett = Typeface.create("sans-serif-medium", Typeface.BOLD);
    private final Typeface normal = Typeface.create("sans-serif", Typeface.NORMAL);

    private LichtwortLogik.Liste liste;
    private final SharedPreferences prefs;
    private long tag;
    private int modus;
    private LichtwortLogik spiel;

    /**
     * Stays 0 until feldGeaendert runs, and zeichneFeld draws nothing while kachel is not
     * positive.
     */
    private float kachel, abstand, gridX, gridY;
    /** Laufzeit des Aufdeckens der letzten Zeile. */
    private float aufdeckZeit = 99;
    /** Countdown bis zur Bilanz nach dem Schlusswort. */
    private float endeIn = -1;
    /**
     * Together with gedruecktZeit this highlights the last pressed key for 0.12 s.
     */
    private char gedrueckt;
    private float gedruecktZeit;
    /**
     * Set only when a restored daily game is already finished; it blocks input for the rest of
     * that day's session.
     */
    private boolean schonFertig;
    private String meldung = "";
    /**
     * The "already solved" notice uses 99 s, so it effectively stays visible; short messages use
     * 1.4 s or 3 s.
     */
    private float meldungZeit;

    /**
     * Registers the mode option before reading it, builds one empty RectF per key, and loads the
     * word list from assets.
     */
    Lichtwort(Context context, Klang klang) {
        super(context, klang);
        prefs = context.getSharedPreferences("spiele", 0);
        option("lichtwort_modus", "Modus", 0, MODI);
        modus = wahl(0);
        for (int i = 0; i < 3; i++) {
            tasten[i] = new RectF[REIHEN[i].length()];
            for (int j = 0; j < tasten[i].length; j++) tasten[i][j] = new RectF();
        }
        // try-with-resources closes the asset stream whether or not loading succeeds.
        try (InputStream in = context.getAssets().open("lichtwort.nlw")) {
            liste = LichtwortLogik.laden(in);
        } catch (IOException ende) {
            // Notnagel, falls die Wortliste nicht geladen werden kann.
            liste = new LichtwortLogik.Liste(Collections.singletonList("LICHT"), new HashSet<>());
        }
        // The epoch day keys both the choice of the daily word and the saved daily progress.
        tag = LocalDate.now().toEpochDay();
        // Starts a game on the daily word so spiel is never null before neuesSpiel replaces it.
        spiel = new LichtwortLogik(liste.wortDesTages(tag), liste);
    }

    @Override String schluessel() { return "lichtwort"; }
    @Override String titel() { return "Lichtwort"; }
    @Override String steuerHinweis() {
        return "Finde das Wort mit f\u00FCnf Buchstaben.\n"
                + "Gr\u00FCn: richtig. Gelb: kommt woanders vor.\n"
                + "\u00C4, \u00D6 und \u00DC sind eigene Buchstaben, \u00DF wird SS.\n"
                + "Jeden Tag gibt es ein neues Wort.";
    }

    @Override
    String info() {
        if (modus == 1) return "Freies Spiel";
        // Maintained by serieAktualisieren, which only runs in daily mode.
        int serie = prefs.getInt("lichtwort_serie", 0);
        return "Nr. " + LichtwortLogik.Liste.nummer(tag)
                + (serie > 0 ? " \u00B7 Serie " + serie : "");
    }

    @Override
    String kopfWert() {
        // Shows the attempt in progress, capped at the limit: 2 finished attempts while running
        // gives "3 / 6", and a win on the third gives "3 / 6".
        return Math.min(spiel.versuche.size() + (spiel.vorbei() ? 0 : 1), LichtwortLogik.VERSUCHE) + " / 6";
    }

    @Override
    String endeTitel() { return spiel.gewonnen() ? "Gefunden!" : "Leider nicht"; }
    @Override
    String endeWert() { return spiel.loesung; }
    @Override
    void knopf(int nummer) {}
    @Override boolean pauseNeuMoeglich() { return true; }

    @Override
    void optionGeaendert() { modus = wahl(0); }

    @Override
    void zumStart() { modus = wahl(0); }

    @Override
    float steuerHoehe(int breite) {
        // Example with dp 3 and width 1080: min(558, 302.4) gives a 302.4 px keyboard.
        return Math.min(dp * 186, breite * 0.28f);
    }

    @Override
    void knoepfeAnordnen(RectF r) {
        float luecke = dp * 5;
        // The first two rows have eleven keys and ten gaps; with width 1000 and luecke 15 (dp 3),
        // each key is (1000 − 150) / 11 ≈ 77.3 px.
        float breitMax = (r.width() - 10 * luecke) / 11f;
        // Three rows and two gaps must fit, with rows capped at 54 dp high.
        float tastenHoehe = Math.min(dp * 54, (r.height() - 2 * luecke) / 3f);
        // Rows are anchored to the bottom edge, so any spare height stays above the keyboard.
        float oben = r.bottom - 3 * tastenHoehe - 2 * luecke;
        for (int reihe = 0; reihe < 3; reihe++) {
            String zeile = REIHEN[reihe];
            float y = oben + reihe * (tastenHoehe + luecke);
            if (reihe < 2) {
                for (int i = 0; i < zeile.length(); i++) {
                    tasten[reihe][i].set(r.left + i * (breitMax + luecke), y,
                            r.left + i * (breitMax + luecke) + breitMax, y + tastenHoehe);
                }
            } else {
                // The last row has seven letters, two wide keys and eight gaps; the wide keys
                // split the rest, (1000 − 541 − 120) / 2 ≈ 169.5, so this row also spans the full
                // width.
                float spezial = (r.width() - 7 * breitMax - 8 * luecke) / 2f;
                float x = r.left;
                for (int i = 0; i < zeile.length(); i++) {
                    char z = zeile.charAt(i);
                    float breit = (z == ENTER || z == LOESCH) ? spezial : breitMax;
                    tasten[reihe][i].set(x, y, x + breit, y + tastenHoehe);
                    x += breit + luecke;
                }
            }
        }
    }

    @Override
    void feldGeaendert() {
        // Fits five columns into at most 380 dp and six rows into the height minus 30 dp kept for
        // the message pill. With dp 3 on a 1080×1200 field: abstand 18, min(201.6, 170) gives
        // kachel 170, and gridX centres 922 px of grid.
        abstand = dp * 6;
        float raum = feld.height() - dp * 30;
        float breite = Math.min(feld.width(), dp * 380);
        kachel = Math.min((breite - 4 * abstand) / 5f, (raum - 5 * abstand) / 6f);
        gridX = feld.centerX() - (kachel * 5 + abstand * 4) / 2f;
        gridY = feld.top + dp * 8 + Math.max(0, (raum - kachel * 6 - abstand * 5) / 2f);
    }

    @Override
    void neuesSpiel() {
        // Re-reading mode and date here means a new calendar day picks a new daily word.
        modus = wahl(0);
        tag = LocalDate.now().toEpochDay();
        schonFertig = false;
        endeIn = -1;
        aufdeckZeit = 99;
        meldung = "";
        if (modus == 0) {
            spiel = new LichtwortLogik(liste.wortDesTages(tag), liste);
            // Saved attempts count only when stored for today; speichern later overwrites older
            // days.
            if (prefs.getLong("lichtwort_tag", -1) == tag) {
                for (String versuch : prefs.getString("lichtwort_versuche", "").split(",")) {
                    spiel.wiederherstellen(versuch);
                }
            }
            // A game that is already won or lost on restore leaves input disabled and shows the
            // result instead.
            if (spiel.vorbei()) {
                schonFertig = true;
                zeigeMeldung(spiel.gewonnen()
                        ? "Heute schon gel\u00F6st. Morgen gibt es ein neues Wort."
                        : "Das Wort von heute war " + spiel.loesung + ".", 99);
            }
        } else {
            // Freies Spiel führt ein angefangenes Zufallswort fort statt neu zu wählen.
            String loesung = prefs.getString("lichtwort_frei_loesung", null);
            // A saved free word is resumed only if it is still in the solution list, and it is
            // dropped if already finished, so a new random word is drawn.
            if (loesung != null && liste.loesungen.contains(loesung)) {
                spiel = new LichtwortLogik(loesung, liste);
                for (String versuch : prefs.getString("lichtwort_frei_versuche", "").split(",")) {
                    spiel.wiederherstellen(versuch);
                }
                if (spiel.vorbei()) spiel = null;
            } else {
                spiel = null;
            }
            if (spiel == null) spiel = new LichtwortLogik(liste.zufall(zufall), liste);
            // Saving at once stores a freshly drawn free word before any guess is made.
            speichern();
        }
        punkte = 0;
    }

    @Override
    void schritt(float dt) {
        // Only differences from the moment of submission matter, so this counter can grow without
        // a reset.
        aufdeckZeit += dt;
        if (wackelZeit > 0) wackelZeit -= dt;
        if (meldungZeit > 0) meldungZeit -= dt;
        if (gedruecktZeit > 0) gedruecktZeit -= dt;
        // A value of −1 means no countdown is running; decrementing inside the test fires
        // spielVorbei exactly once and then disarms it.
        if (endeIn > 0 && (endeIn -= dt) <= 0) {
            endeIn = -1;
            spielVorbei(spiel.gewonnen());
        }
    }

    /**
     * Set to 0.4 s on a rejected submission and drives the shake of the current row in
     * zeichneFeld.
     */
    private float wackelZeit;

    private void zeigeMeldung(String text, float sekunden) {
        meldung = text;
        meldungZeit = sekunden;
    }

    private void taste(char z) {
        // Ignores keys once the game is decided, for an already finished daily game, and while the
        // end countdown runs.
        if (schonFertig || spiel.vorbei() || endeIn > 0) return;
        gedrueckt = z;
        gedruecktZeit = 0.12f;
        haptik();
        // The tick plays only when loeschen reports that something was removed.
        if (z == LOESCH) {
            if (spiel.loeschen()) klang.spielen(Klang.TICK);
            return;
        }
        if (z == ENTER) {
            // 1: zu kurz, 2: nicht in der Liste, 4: gewonnen, 5: verloren
            int ausgang = spiel.absenden();
            if (ausgang == LichtwortLogik.ZU_KURZ) {
                wackelZeit = 0.4f;
                zeigeMeldung("Zu wenig Buchstaben", 1.4f);
                return;
            }
            if (ausgang == LichtwortLogik.UNBEKANNTES_WORT) {
                wackelZeit = 0.4f;
                zeigeMeldung("Nicht in der Wortliste", 1.4f);
                klang.spielen(Klang.DREH);
                return;
            }
            // Resetting to 0 starts the flip of the row just added, and every accepted guess is
            // saved at once.
            aufdeckZeit = 0;
            klang.spielen(Klang.LANDEN);
            speichern();
            // The fifth column finishes flipping at 5 × 0.22 = 1.1 s, so the 2.2 s countdown keeps
            // the revealed row visible before the summary.
            if (ausgang == LichtwortLogik.GEWONNEN || ausgang == LichtwortLogik.VERLOREN) {
                punkte = spiel.punkte();
                if (modus == 0) serieAktualisieren(ausgang == LichtwortLogik.GEWONNEN);
                // Die Bilanz folgt erst nach dem Aufdecken der Reihe.
                endeIn = 2.2f;
                // Praise is indexed by attempts used: a win on the third attempt picks index 2,
                // "Stark!".
                if (ausgang == LichtwortLogik.GEWONNEN) {
                    String[] lob = {"Genial!", "Gro\u00DFartig!", "Stark!", "Sehr gut!",
                            "Gut gemacht!", "Knapp geschafft!"};
                    zeigeMeldung(lob[spiel.versuche.size() - 1], 3.0f);
                } else {
                    zeigeMeldung("Gesucht war " + spiel.loesung, 3.0f);
                }
            }
            return;
        }
        // Any other character is a letter; the tick plays only if tippe accepts it.
        if (spiel.tippe(z)) klang.spielen(Klang.TICK);
    }

    /**
     * A win the day after the last win extends the streak, a second win on the same day keeps it,
     * and a win after a gap restarts it at 1. A loss zeroes the streak but keeps the last win day;
     * the default −10 keeps a first win from counting as consecutive.
     */
    private void serieAktualisieren(boolean gewonnen) {
        long zuletzt = prefs.getLong("lichtwort_sieg_tag", -10);
        int serie = prefs.getInt("lichtwort_serie", 0);
        if (gewonnen) serie = (zuletzt == tag - 1) ? serie + 1
                : (zuletzt == tag ? serie : 1);
        else serie = 0;
        prefs.edit().putInt("lichtwort_serie", serie)
                .putLong("lichtwort_sieg_tag", gewonnen ? tag : zuletzt).apply();
    }

    /**
     * Joins attempts with commas for neuesSpiel to split; keyboard letters contain no comma. Daily
     * progress is stored with its day and free progress with its solution.
     */
    private void speichern() {
        StringBuilder kette = new StringBuilder();
        for (String versuch : spiel.versuche) {
            if (kette.length() > 0) kette.append(',');
            kette.append(versuch);
        }
        if (modus == 0) {
            prefs.edit().putLong("lichtwort_tag", tag)
                    .putString("lichtwort_versuche", kette.toString()).apply();
        } else {
            prefs.edit().putString("lichtwort_frei_loesung", spiel.loesung)
                    .putString("lichtwort_frei_versuche", kette.toString()).apply();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ereignis) {
        int art = ereignis.getActionMasked();
        // Keys are handled only while status is LAEUFT. POINTER_DOWN plus getActionIndex lets a second
        // finger's tap register at its own position. Other touches go to SpielView.
        if (status == LAEUFT
                && (art == MotionEvent.ACTION_DOWN || art == MotionEvent.ACTION_POINTER_DOWN)) {
            int i = ereignis.getActionIndex();
            char z = tasteBei(ereignis.getX(i), ereignis.getY(i));
            // Zero means the touch hit no key, so the event falls through to SpielView.
            if (z != 0) {
                taste(z);
                return true;
            }
        }
        return super.onTouchEvent(ereignis);
    }

    /**
     * Each key accepts touches within 2.5 dp around it. With 5 dp gaps the margins of neighbours
     * meet exactly, and at a shared edge the earlier key in the loop wins.
     */
    private char tasteBei(float x, float y) {
        for (int reihe = 0; reihe < 3; reihe++) {
            for (int i = 0; i < tasten[reihe].length; i++) {
                RectF r = tasten[reihe][i];
                if (x >= r.left - dp * 2.5f && x <= r.right + dp * 2.5f
                        && y >= r.top - dp * 2.5f && y <= r.bottom + dp * 2.5f) {
                    return REIHEN[reihe].charAt(i);
                }
            }
        }
        return 0;
    }

    // --- Zeichnen --------------------------------------------------------------------------

    @Override
    void zeichneFeld(Canvas c) {
        if (kachel <= 0) return;
        int versuche = spiel.versuche.size();
        for (int zeile = 0; zeile < LichtwortLogik.VERSUCHE; zeile++) {
            float wackel = 0;
            // Only the row being typed shakes, because a rejected guess is never added to the
            // attempts.
            if (zeile == versuche && wackelZeit > 0) {
                // The amplitude falls linearly from 6 dp to 0 as wackelZeit goes from 0.4 s to 0.
                wackel = (float) Math.sin(wackelZeit * 60) * 6 * dp * (wackelZeit / 0.4f);
            }
            for (int spalte = 0; spalte < LichtwortLogik.LAENGE; spalte++) {
                float x = gridX + spalte * (kachel + abstand) + wackel;
                float y = gridY + zeile * (kachel + abstand);
                zeichnenRect.set(x, y, x + kachel, y + kachel);
                char z = 0;
                // -2: Eingabe bzw. noch verdeckt, -1: leer, sonst Wertung
                int stand = -2;
                float hoehe = 1;
                if (zeile < versuche) {
                    z = spiel.versuche.get(zeile).charAt(spalte);
                    stand = spiel.wertungen.get(zeile)[spalte];
                    if (zeile == versuche - 1) {
                        // Columns start 0.22 s apart. At aufdeckZeit 0.5, column 1 has p ≈ 1.27
                        // (done), while column 2 has p ≈ 0.27, giving hoehe 0.45 and still
                        // covered. The tile flattens to zero height at p 0.5, and its rating
                        // appears only from there on.
                        float p = (aufdeckZeit - spalte * AUFDECKEN) / AUFDECKEN;
                        if (p < 0) stand = -2;
                        if (p >= 0 && p < 1) {
                            hoehe = Math.abs(1 - 2 * p);
                            if (p < 0.5f) stand = -2;
                        }
                    }
                } else if (zeile == versuche && spalte < spiel.eingabe.length()) {
                    z = spiel.eingabe.charAt(spalte);
                } else {
                    stand = -1;
                }
                kachel(c, zeichnenRect, z, stand, hoehe);
            }
        }

        // Meldung als Kapsel unter dem Raster.
        if (meldungZeit > 0 && !meldung.isEmpty()) {
            // Stays fully opaque until the last third of a second, then fades to zero.
            float deckkraft = Math.min(1, meldungZeit * 3);
            pText.setTypeface(fett);
            pText.setTextSize(dp * 14);
            float breite = pText.measureText(meldung) + dp * 32;
            // Placed below the six rows but pulled up if it would reach more than 6 dp past the
            // field bottom.
            float oben = gridY + (kachel + abstand) * 6 + dp * 4;
            if (oben + dp * 30 > feld.bottom + dp * 6) oben = feld.bottom - dp * 30;
            zeichnenRect.set(feld.centerX() - breite / 2, oben,
                    feld.centerX() + breite / 2, oben + dp * 30);
            pFuell.setColor(argb(0.92f * deckkraft, 0x142A44));
            c.drawRoundRect(zeichnenRect, dp * 15, dp * 15, pFuell);
            c.drawRoundRect(zeichnenRect, dp * 15, dp * 15, linie(argb(0.6f * deckkraft,
                    0x66D9E7), dp * 1.2f));
            pText.setColor(argb(deckkraft, 0xEDF5FF));
            c.drawText(meldung, zeichnenRect.centerX(), zeichnenRect.centerY() + dp * 5, pText);
            // pText is shared, so the typeface goes back to normal after bold drawing.
            pText.setTypeface(normal);
        }
        tastatur(c);
    }

    /**
     * Squeezes r vertically around its centre by hoehe to fake the flip. Rated tiles fill with
     * their rating colour and glow when positive; stand −2 gets a brighter and thicker outline
     * than an empty −1 tile.
     */
    private void kachel(Canvas c, RectF r, char z, int stand, float hoehe) {
        float radius = kachel * 0.16f;
        float mitte = r.centerY();
        float h = r.height() / 2 * hoehe;
        r.set(r.left, mitte - h, r.right, mitte + h);
        if (stand >= 0) {
            int farbe = farbeFuer(stand);
            if (stand > 0) glow(c, r.centerX(), mitte, kachel * 0.95f, farbe, 0.35f);
            pFuell.setColor(farbe);
            c.drawRoundRect(r, radius, radius, pFuell);
        } else {
            pFuell.setColor(stand == -2 ? 0xFF14274A : 0x990D1A30);
            c.drawRoundRect(r, radius, radius, pFuell);
            c.drawRoundRect(r, radius, radius, linie(
                    stand == -2 ? 0xCC66D9E7 : 0x3366D9E7,
                    (stand == -2 ? 1.8f : 1.2f) * dp));
        }
        // Below 15 % height the letter is hidden, and its size scales with hoehe so it flips with
        // the tile.
        if (z != 0 && hoehe > 0.15f) {
            pText.setTypeface(fett);
            pText.setTextSize(kachel * 0.5f * hoehe);
            pText.setColor(stand > 0 ? 0xFF071425 : 0xFFEDF5FF);
            c.drawText(String.valueOf(z), r.centerX(), mitte + kachel * 0.18f * hoehe, pText);
        }
    }

    private void tastatur(Canvas c) {
        // Once the game is over, every key is blended 40 % toward the dark background.
        boolean aus = schonFertig || spiel.vorbei();
        for (int reihe = 0; reihe < 3; reihe++) {
            for (int i = 0; i < tasten[reihe].length; i++) {
                RectF r = tasten[reihe][i];
                char z = REIHEN[reihe].charAt(i);
                // The two special keys always count as unrated, so they keep the outline and
                // default fill.
                int stand = (z == ENTER || z == LOESCH)
                        ? -1 : spiel.tastenStand(z);
                boolean druck = gedruecktZeit > 0 && gedrueckt == z;
                float radius = Math.min(r.width(), r.height()) * 0.22f;

                int farbe;
                if (stand >= 0) farbe = farbeFuer(stand);
                else farbe = druck ? 0xFF2C4A66 : 0xFF142A44;
                // Keys rated 0 get a darker fill than the one farbeFuer returns, so used letters
                // recede.
                if (stand == 0) farbe = 0xFF0E1830;
                if (druck) glow(c, r.centerX(), r.centerY(), r.width() * 1.1f, 0xFF66D9E7, 0.5f);
                pFuell.setColor(aus ? mische(farbe, 0xFF090F20, 0.4f) : farbe);
                c.drawRoundRect(r, radius, radius, pFuell);
                if (stand < 0) {
                    c.drawRoundRect(r, radius, radius, linie(0x4466D9E7, dp * 1.1f));
                }

                int schrift = stand == 2 || stand == 1
                        ? 0xFF071425
                        : (stand == 0 ? 0xFF4E6380 : 0xFF9CCCF6);
                if (z == LOESCH) {
                    loeschSymbol(c, r, schrift);
                } else {
                    String text = (z == ENTER) ? "Pr\u00FCfen" : String.valueOf(z);
                    pText.setTypeface(fett);
                    pText.setTextSize(Math.min(z == ENTER ? dp * 13 : dp * 17,
                            z == ENTER ? r.width() / 4.2f : r.width() * 0.62f));
                    pText.setColor(z == ENTER ? 0xFF66D9E7 : schrift);
                    // The 0.36 × text size offset moves the baseline down so the glyphs appear
                    // vertically centred.
                    c.drawText(text, r.centerX(), r.centerY() + pText.getTextSize() * 0.36f, pText);
                }
            }
        }
        pText.setTypeface(normal);
    }

    private void loeschSymbol(Canvas c, RectF r, int farbe) {
        // halb is half the symbol height, capped at 11 dp; the path is a left-pointing key outline
        // with a cross inside.
        float halb = Math.min(r.height() * 0.22f, dp * 11);
        float mx = r.centerX(), my = r.centerY();
        pfad.reset();
        pfad.moveTo(mx - halb * 1.5f, my);
        pfad.lineTo(mx - halb * 0.6f, my - halb);
        pfad.lineTo(mx + halb * 1.4f, my - halb);
        pfad.lineTo(mx + halb * 1.4f, my + halb);
        pfad.lineTo(mx - halb * 0.6f, my + halb);
        pfad.close();
        c.drawPath(pfad, linie(farbe, dp * 1.6f));
        float k = halb * 0.45f, links = mx - halb * 0.1f, rechts = mx + halb * 0.8f;
        c.drawLine(links, my - k, rechts, my + k, pLinie);
        c.drawLine(rechts, my - k, links, my + k, pLinie);
    }

    /**
     * Matches the hint text: 2 is green (right spot), 1 is yellow (elsewhere), and anything else
     * gets the neutral tile colour.
     */
    private int farbeFuer(int stand) {
        if (stand == 2) return 0xFF6EE7B7;
        if (stand == 1) return 0xFFFBBF24;
        return 0xFF26344D;
    }
}
