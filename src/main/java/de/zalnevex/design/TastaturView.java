/*
 * Draws and drives an on-screen keyboard. bauen builds four key layouts once: letters, two symbol
 * pages and emoji. alleAnordnen scales every layout's reference grid to the usable width, giving
 * each key drawn bounds and an enlarged touch area, and onDraw paints the active layout under a
 * suggestion bar. onTouchEvent routes bar touches to the emoji button or the three suggestion
 * fields, and key touches through finde, druecken and loslassen to ausloesen, which reports
 * results only through the Hoerer callbacks. A delayed langDruck runnable either opens a selection
 * popup for keys with extra characters or reports a held space bar. Shift, caps lock, the active
 * layout and the touched key are shared state that drawing reads to choose case, colors and the
 * fading glow.
 */
package de.zalnevex.design;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.view.DisplayCutout;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Bildschirmtastatur mit Buchstaben-, Symbol- und Emoji-Seiten, Vorschlagsleiste,
 * Langdruck-Auswahl und optionalem Bildhintergrund.
 */
final class TastaturView extends View {

    /**
     * Receives every result of the keyboard. zeichen gets committed text, and sonder gets the
     * negative key codes that ausloesen does not handle itself, plus -80 for a held space bar.
     * loeschenStart and loeschenEnde bracket each press of the delete key. tipp gets the
     * normalized tap offset just before a letter, sprache gets +1 or -1 from a space swipe, and
     * vorschlag gets a tapped suggestion.
     */
    interface Hoerer {
        void zeichen(String text);

        void sonder(int code);

        void loeschenStart();

        void loeschenEnde();

        void tipp(float dx, float dy);

        void sprache(int richtung);

        void vorschlag(String wort);
    }

    /**
     * A touch must start at least LEISTE_RAND_DP above the bar's lower edge, and more than
     * LEISTE_SPERRE_MS after the last key press, to count as a suggestion tap. Otherwise a key row
     * touch that strays upward cannot pick a word by accident.
     */
    static final float LEISTE_RAND_DP = 6f;
    static final long LEISTE_SPERRE_MS = 150L;

    /**
     * Negative codes mark function keys; code 0 marks a plain character key whose text field is
     * committed. Codes that ausloesen has no case for, such as K_ENTER, are passed on unchanged
     * through Hoerer.sonder.
     */
    static final int K_SHIFT = -1;
    static final int K_DEL = -2;
    static final int K_ENTER = -3;
    static final int K_SYM = -4;
    static final int K_ABC = -5;
    static final int K_SYM2 = -6;
  static final int K_EMOJI = -7;
    static final int K_SPACE = -8;

    /**
     * These values double as indices into layouts, because bauen adds the four pages in exactly
     * this order.
     */
    private static final int L_BUCHSTABEN = 0;
    private static final int L_SYMBOLE = 1;

  private static final int L_SYMBOLE2 = 2;

  private static final int L_EMOJI = 3;

  /**
   * bauen splits this string on single spaces and takes the first 40 entries, so it must keep at
   * least 40 space-separated items with no double spaces.
   */
  private static final String EMOJIS = "😀 😂 🥰 😍 😘 😊 😉 😎 🤔 😅 😭 😢 😡 🥳 😴 🙈 👍 👎 👏 🙏 💪 👋 🤝 ✌️ ❤️ 💙 💜 🔥 ✨ ⭐ 🌙 ☀️ 🎉 🎁 🍕 ☕ 🍺 🚗 🏠 📱 ✅ ❌ ⚡ 💡 🎮 🎵 💤 🤗";

    /**
     * One key. text is what gets committed, or null for function keys. label is what gets drawn.
     * bounds is the painted rectangle, and hitArea is the larger rectangle that finde tests
     * against. refL and refR are positions in the reference width, which anordnen multiplies by
     * the current scale.
     */
    private static final class Taste {
        final String label, text;
        final int code;
        final float breite;
        final String[] extra;
        final String hinweis; // kleines Zeichen oben rechts, zugleich erste Langdruck-Wahl
        final RectF bounds = new RectF();
        final RectF hitArea = new RectF(); // erweiterte Trefferzone bis in die Luecken
        float refL;                           // Referenzkoordinaten fuer die Skalierung
        float refR;
        /**
         * losgelassen drives the fading glow in zeichneTaste; a value of 0 means never released,
         * which draws no glow. unten is true while a finger holds the key.
         */
        long gedrueckt, losgelassen;
        boolean unten;

        Taste(String text, String label, int code, float breite, String[] extra, String hinweis) {
            this.text = text;
            this.label = label;
            this.code = code;
            this.breite = breite;
            this.extra = extra;
            this.hinweis = hinweis;
        }
    }

    /**
     * Builds a plain character key with no hint and no long-press choices.
     */
    private static Taste z(String zeichen) {
        return new Taste(zeichen, zeichen, 0, 1f, null, null);
    }

    /**
     * An empty varargs list is stored as null, so druecken schedules no long press for such a key.
     */
    private static Taste z(String zeichen, String hinweis, String... extra) {
        return new Taste(zeichen, zeichen, 0, 1f, extra.length == 0 ? null : extra, hinweis);
    }

    /**
     * Builds a function key: its text is null, so ausloesen must handle it by code, not by
     * committing text.
     */
    private static Taste s(String label, int code, float breite) {
        return new Taste(null, label, code, breite, null, null);
    }

    // Legt die Referenzgrenzen jeder Taste einer Reihe nach dem Raster fest.
    private static void raster(List<Taste> reihe, int anzahl, float einheit, int erste) {
        // Places the keys on consecutive cells, starting at cell erste of an anzahl-cell grid,
        // asking TastaturMasse.raster for each cell's left edge. Every key ends exactly one unit
        // further right, so gaps between keys come only from the grid positions.
        for (int i = 0; i < reihe.size(); i++) {
            Taste k = reihe.get(i);
            k.refL = TastaturMasse.raster(erste + i, anzahl, einheit);
            k.refR = k.refL + einheit;
        }
    }

    // Feste Referenzgrenzen {links, rechts} setzen.
    private static Taste bei(Taste taste, float[] grenzen) {
        // Overwrites any grid placement with the fixed pair, where grenzen[0] is the left edge and
        // grenzen[1] the right edge. Returns the same key so calls can be chained.
        taste.refL = grenzen[0];
        taste.refR = grenzen[1];
        return taste;
    }

    // Dritte Reihe: Umschalter und Loeschtaste an festen Grenzen, dazwischen die Zeichen ab Rasterzelle 2.
    private static List<Taste> dritteReihe(Taste shift, List<Taste> tasten) {
        // Re-rasters the keys starting at REIHE3_ERSTE_SPALTE. This replaces the column-0
        // placement that zeichenReihe already gave them, leaving room on the left for the fixed
        // shift slot.
        raster(tasten, 11, TastaturMasse.BUCHSTABE_BREITE, TastaturMasse.REIHE3_ERSTE_SPALTE);
        List<Taste> reihe = new ArrayList<Taste>();
        reihe.add(bei(shift, TastaturMasse.UMSCHALT));
        reihe.addAll(tasten);
        reihe.add(bei(s("\u232B", K_DEL, 1f), TastaturMasse.LOESCHEN));
        return reihe;
    }

    // Eine Zeichenreihe auf dem Raster; Hinweise (falls vorhanden) werden zur ersten Langdruck-Wahl.
    private static List<Taste> zeichenReihe(String[] feld, String[] hinweis, int anzahl, float einheit) {
        // When hinweis is non-null, it must have at least feld.length entries. Each character's
        // long-press choices come from buchstabenExtra, so the hint becomes choice zero.
        List<Taste> reihe = new ArrayList<Taste>();
        for (int i = 0; i < feld.length; i++) {
            String h = hinweis == null ? null : hinweis[i];
            reihe.add(z(feld[i], h, buchstabenExtra(feld[i], h)));
        }
        raster(reihe, anzahl, einheit, 0);
        return reihe;
    }

    // Buchstabentasten: halten Umlaute und passende Sonderzeichen als Langdruck-Auswahl.
    private static String[] buchstabenExtra(String zeichen, String hinweis) {
        // Letters map to accented variants; any other character falls through to symExtra, which
        // may return an empty array. Example: q with hint + gives {+}, and a with hint % gives {%,
        // ä, à, á, â, æ, å}. A character without hint or extras ends as an empty array, which z
        // turns into null.
        String[] extra;
        switch (zeichen) {
            case "a": extra = new String[]{"ä", "à", "á", "â", "æ", "å"}; break;
            case "e": extra = new String[]{"é", "è", "ê", "ë", "€"}; break;
            case "i": extra = new String[]{"í", "ì", "î", "ï"}; break;
            case "o": extra = new String[]{"ö", "ó", "ò", "ô", "ø"}; break;
            case "u": extra = new String[]{"ü", "ú", "ù", "û"}; break;
            case "y": extra = new String[]{"ý"}; break;
            case "s": extra = new String[]{"ß", "š", "$"}; break;
            case "c": extra = new String[]{"ç", "č"}; break;
            case "n": extra = new String[]{"ñ", "ń"}; break;
            case "l": extra = new String[]{"ł"}; break;
            case "z": extra = new String[]{"ž"}; break;
            case "ä": extra = new String[]{"a", "à", "á"}; break;
            case "ö": extra = new String[]{"o", "ó", "ò"}; break;
            case "ü": extra = new String[]{"u", "ú", "ù"}; break;
            default: extra = symExtra(zeichen); break;
        }
        // Without a hint the array is returned as is. Otherwise the hint is prepended, so
        // langDruckStart preselects it as choice 0.
        if (hinweis == null) return extra;
        String[] mit = new String[extra.length + 1];
        mit[0] = hinweis;          // der Hinweis steht ganz vorn
        System.arraycopy(extra, 0, mit, 1, extra.length);
        return mit;
    }

    /**
     * Hints for the three letter rows; each array lines up index by index with its row's
     * characters, and zeichneTaste draws them only on the letter page.
     */
    private static final String[] HINWEISE_REIHE1 = {"+", "×", "÷", "=", "/", "_", "<", ">", "[", "]", "~"};
    private static final String[] HINWEISE_REIHE2 = {"!", "@", "#", "€", "%", "^", "&", "*", "(", ")", "`"};
    private static final String[] HINWEISE_REIHE3 = {"-", "'", "\"", ":", ";", ",", "?"};
    private static final String[] SYM2_REIHE1 = {"£", "¥", "$", "¢", "°", "§", "×", "÷", "π", "√"};
    private static final String[] SYM2_REIHE2 = {"{", "}", "|", "•", "^", "`", "©", "®", "™", "✓"};
    private static final String[] SYM2_REIHE3 = {"…", "¶", "∆", "‰", "¬", "¤", "¿"};

    /**
     * Builds all four pages as arrays of five rows: numbers, three character rows and the bottom
     * row. The fourth row always has the shift slot on the left and delete on the right. The add
     * order must match the L_ constants, since wechsle looks pages up by those indices.
     */
    private void bauen() {
        List<Taste>[] buchstaben = new List[]{
                zahlenreihe(),
                zeichenReihe(new String[]{"q", "w", "e", "r", "t", "z", "u", "i", "o", "p", "ü"}, HINWEISE_REIHE1, 11, TastaturMasse.BUCHSTABE_BREITE),
                zeichenReihe(new String[]{"a", "s", "d", "f", "g", "h", "j", "k", "l", "ö", "ä"}, HINWEISE_REIHE2, 11, TastaturMasse.BUCHSTABE_BREITE),
                dritteReihe(s("\u21E7", K_SHIFT, 1f),
                        zeichenReihe(new String[]{"y", "x", "c", "v", "b", "n", "m"}, HINWEISE_REIHE3, 11, TastaturMasse.BUCHSTABE_BREITE)),
                untereReihe("!#1", K_SYM)};
        layouts.add(buchstaben);
        // The first symbol page puts its two middle rows on a 10-cell grid with an 89-unit cell.
        // Its shift slot holds the 1/2 key with code K_SYM2, which switches to the second symbol
        // page.
        List<Taste>[] symbole = new List[]{
                zahlenreihe(),
                zeichenReihe(new String[]{"@", "#", "€", "%", "&", "-", "+", "(", ")", "/"}, null, 10, 89f),
                zeichenReihe(new String[]{"*", "\"", "'", ":", ";", "!", "?", "_", "=", "\\"}, null, 10, 89f),
                dritteReihe(s("1/2", K_SYM2, 1f), zeichenReihe(new String[]{",", ".", "~", "<", ">", "[", "]"}, null, 11, TastaturMasse.BUCHSTABE_BREITE)),
                untereReihe("ABC", K_ABC)};
        layouts.add(symbole);
        // On the second symbol page the shift slot becomes 2/2 with code K_SYM, leading back to
        // the first symbol page.
        List<Taste>[] symbole2 = new List[]{
                zahlenreihe(),
                zeichenReihe(SYM2_REIHE1, null, 10, 89f),
                zeichenReihe(SYM2_REIHE2, null, 10, 89f),
                dritteReihe(s("2/2", K_SYM, 1f), zeichenReihe(SYM2_REIHE3, null, 11, TastaturMasse.BUCHSTABE_BREITE)),
                untereReihe("ABC", K_ABC)};
        layouts.add(symbole2);
        // Emoji-Seite: 10 + 11 + 11 + 7 Emojis, das naechste sitzt auf dem Platz des Umschalters.
        List<Taste> er1 = new ArrayList<Taste>();
        List<Taste> er2 = new ArrayList<Taste>();
        List<Taste> er3 = new ArrayList<Taste>();
        List<Taste> er4 = new ArrayList<Taste>();
        // n runs across all rows, so the page consumes entries 0 to 38 for the rows and entry 39
        // for the shift slot.
        String[] em = EMOJIS.split(" ");
        int n = 0;
        for (int i = 0; i < 10; i++) er1.add(z(em[n++]));
        raster(er1, 10, 89f, 0);
        for (int i = 0; i < 11; i++) er2.add(z(em[n++]));
        raster(er2, 11, TastaturMasse.BUCHSTABE_BREITE, 0);
        for (int i = 0; i < 11; i++) er3.add(z(em[n++]));
        raster(er3, 11, TastaturMasse.BUCHSTABE_BREITE, 0);
        for (int i = 0; i < 7; i++) er4.add(z(em[n++]));
        // The shift slot here receives a plain emoji key, code 0, so no shift toggle exists on
        // this page; delete keeps its place on the right.
        er4 = dritteReihe(z(em[n]), er4);
        List<Taste>[] emoji = new List[]{er1, er2, er3, er4, untereReihe("ABC", K_ABC)};
        layouts.add(emoji);
    }

    /**
     * Only 1, 2, 3 and 0 get choices; the other digits get an empty array, so they never open a
     * long-press popup.
     */
    private static String[] ziffernExtra(String z) {
        switch (z) {
            case "1":
                return new String[]{"¹", "½", "⅓", "¼"};
            case "2":
                return new String[]{"²", "⅔"};
            case "3":
                return new String[]{"³", "¾"};
            case "0":
                return new String[]{"°", "∅"};
            default:
                return new String[0];
        }
    }

    /**
     * Extra choices for punctuation keys. It also serves buchstabenExtra as the fallback for any
     * character without a letter case.
     */
    private static String[] symExtra(String z) {
        switch (z) {
            case "-":
                return new String[]{"–", "—", "_"};
            case "'":
                return new String[]{"‚", "‘", "’"};
            case "\"":
                return new String[]{"„", "“", "”", "«", "»"};
            case "€":
                return new String[]{"$", "£", "¥", "¢"};
            case "?":
                return new String[]{"¿"};
            case "!":
                return new String[]{"¡"};
            case "%":
                return new String[]{"‰"};
            default:
                return new String[0];
        }
    }

    /**
     * The number row is the same on every page except the emoji page, and it uses its own cell
     * width, ZIFFER_BREITE.
     */
    private static List<Taste> zahlenreihe() {
        List<Taste> r = new ArrayList<Taste>();
        String[] z = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"};
        for (String s : z) r.add(z(s, null, ziffernExtra(s)));
        raster(r, 10, TastaturMasse.ZIFFER_BREITE, 0);
        return r;
    }

    /**
     * Five keys at the fixed boundaries of TastaturMasse.UNTEN: page switch, comma, space, period
     * and enter. The space label is only a default, because zeichneTaste draws leerLabel instead.
     */
    private static List<Taste> untereReihe(String nav, int navcode) {
        float[][] grenzen = TastaturMasse.UNTEN;
        List<Taste> row = new ArrayList<Taste>();
        row.add(bei(s(nav, navcode, 1f), grenzen[0]));
        row.add(bei(z(",", null, ";", ":", "-", "'"), grenzen[1]));
        row.add(bei(s("Polarfuchs Werk", K_SPACE, 1f), grenzen[2]));
        row.add(bei(z(".", null, "…", "!", "?", "@", "/"), grenzen[3]));
        row.add(bei(s("\u21B5", K_ENTER, 1f), grenzen[4]));
        return row;
    }

    /**
     * The only channel for results. It is never checked for null, so the constructor argument must
     * be set.
     */
    private final Hoerer hoerer;
    /**
     * Optional key sound, assigned from outside. druecken skips it while it is null.
     */
    TastenTon ton;

    /**
     * Every layout is an array of rows, indexed by the L_ constants. All of them stay laid out, so
     * switching pages only swaps aktiv.
     */
    private final List<List<Taste>[]> layouts = new ArrayList<>();

    /**
     * The page that is drawn and hit-tested. It always points into layouts, and it changes in step
     * with layoutNr.
     */
    private List<Taste>[] aktiv;

    private int layoutNr = L_BUCHSTABEN;

    // Farben aus dem aktiven DesignPaket
    private final int FARBE_TASTE, FARBE_SONDER, FARBE_SPACE, FARBE_AKZENT;
    private final int FARBE_TEXT, FARBE_SONDERTEXT, FARBE_AUF_AKZENT, FARBE_GEDRUECKT, FARBE_VOR;
    private final int FARBE_HG_OBEN, FARBE_HG_UNTEN;
    private Typeface vorNormal, vorFett; // vorFett: mittlerer Vorschlag, fett
    private final String vorText[] = new String[3];          // was wirklich gezeichnet wird, schon passend gekuerzt
    private final float   vorSchrift[] = new float[3];      // seine Schriftgroesse
    private Bitmap hgBild;
    private final Rect hgQuelle = new Rect(), hgZiel = new Rect();
    /**
     * Three bar fields left to right, recomputed by leisteTeilen. Touch mapping and drawing both
     * use these same rectangles.
     */
    private final RectF vorschlagR[] = {new RectF(), new RectF(), new RectF()};
    /**
     * Index of the suggestion field under a held finger, or -1. A non-negative value makes the
     * next up event a suggestion tap instead of a key release.
     */
    private int vorschlagGedrueckt = -1;
    private boolean vorschlaegeAn = true;
    /**
     * Time of the last real change of the suggestion list. VorschlagSchutz.tippZaehlt compares it
     * with the press time to reject taps on a word that changed under the finger.
     */
    private long leisteGeaendertMs;
    private long vorschlagDownMs;
    /**
     * The word that sat under the finger at press time; the release compares it with the word
     * found at release.
     */
    private String vorschlagWortDown;

    /**
     * Display density, in pixels per dp. It must be set before masseSetzen, which multiplies every
     * size by it.
     */
    private float dp;

    // Hoehe ueber SharedPreferences steuerbar (80–120 %, Standard 100).
    private float hoeheFaktor = 1f;
    /**
     * Corner radius in dp. The constructor replaces it with the design value when that value is
     * positive.
     */
    private float eckenDp = TastaturMasse.ECKE_DP;
    // Leiste oben: Emoji-Knopf und Vorschlaege.
    private float leiste, leisteLinks, leisteBreite;
    /**
     * Circle bounds of the emoji button, on the left edge of the bar. The touch logic treats
     * everything left of the first suggestion field as this button.
     */
    private final RectF emojiR = new RectF();
    private boolean emojiGedrueckt;
    /**
     * Heights in pixels for the bar layout, set by masseSetzen. Every value except the bar height
     * is scaled by hoeheFaktor.
     */
    private float obenAbstand, zahlenH, tasteH, luecke, untenAbstand, radius;
    /**
     * Horizontal margin in pixels, scaled with the width in alleAnordnen. It limits the bar line,
     * the preview bubble and the long-press popup.
     */
    private float rand;

    /**
     * The key currently held, or null. druecken sets it, and loslassen, a space swipe or a held
     * space bar clear it. Clearing it early makes the later up event do nothing.
     */
    private Taste aktuelle;
    private boolean caps, shift;
    private float downX, tippX, tippY; // Kontaktpunkt des letzten Drucks
    private boolean mitteFett; // mittlerer Vorschlag wird fett gezeichnet
    /**
     * Time of the last shift tap. A second tap within 350 ms, while shift is on, turns on caps
     * lock.
     */
    private long letzterShift;
    private boolean leerGewischt; // dieser Druck gilt schon als Wischgeste, nicht als Leerzeichen
    private long letzteTasteMs;     // letzter Tastendruck; sperrt die Leiste kurz danach

    private final RectF blase = new RectF(), tmp = new RectF();
    private final Path pfad = new Path();

    /**
     * langTaste is the key whose popup is open, or null. langWahl is the selected index into its
     * extra array. langR holds one rectangle per choice, in the same order.
     */
    private Taste langTaste;
    private int langWahl;
    private final List<RectF> langR = new ArrayList<>();
    /**
     * A single shared runnable, so removeCallbacks in loslassen cancels any pending long press,
     * whether it was posted for a character key or for space.
     */
    private final Runnable langDruck = this::langDruckStart;
    private final Paint pHg = new Paint();
    private final Paint pTaste = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pRahmen = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pGlow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pKlein = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pVor = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint pSymbol = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Reads colors, corner radius, an optional background image and an optional font from the
     * active DesignPaket. It then sets the sizes, prepares the paints and builds all layouts,
     * starting on the letter page.
     */
    TastaturView(Context context, Hoerer hoerer) {
        super(context);
        this.hoerer = hoerer;
        de.zalnevex.design.DesignPaket.TastaturFarben k = de.zalnevex.design.DesignPakete.aktiv(context).tastatur;
        FARBE_TASTE = k.taste;
        FARBE_SONDER = k.sonder;
        FARBE_SPACE = k.space;
        FARBE_AKZENT = k.akzent;
        FARBE_TEXT = k.text;
        FARBE_SONDERTEXT = k.sondertext;
        FARBE_AUF_AKZENT = k.aufAkzent;
        FARBE_GEDRUECKT = k.gedrueckt;
        FARBE_VOR = k.vorschlag;
        FARBE_HG_OBEN = k.hgOben;
        FARBE_HG_UNTEN = k.hgUnten;
        // Must run before masseSetzen, which turns eckenDp into the pixel radius.
        eckenDp = k.eckenDp > 0 ? k.eckenDp : TastaturMasse.ECKE_DP;
        // If decoding fails with an exception or runs out of memory, hgBild stays null and only
        // the gradient is drawn. decodeFile also returns null for unreadable files.
        if (k.hintergrundBild != null) {
            try {
                hgBild = BitmapFactory.decodeFile(k.hintergrundBild.getPath());
            } catch (RuntimeException | OutOfMemoryError ex) {
                hgBild = null;
            }
        }
        dp = context.getResources().getDisplayMetrics().density;
        masseSetzen();
        // This medium sans-serif face is kept when the design font file cannot be loaded.
        Typeface tf = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        if (k.schrift != null) {
            try {
                tf = Typeface.createFromFile(k.schrift);
            } catch (RuntimeException ignored) {
            }
        }
        pText.setTypeface(tf);
        pText.setTextAlign(Paint.Align.CENTER);
        pKlein.setTextAlign(Paint.Align.CENTER);
        pKlein.setTextSize(10 * dp);
        pKlein.setColor(FARBE_SONDERTEXT);
        // Beide Schnitte vorbereiten: beim Zeichnen wird getauscht, nicht neu geholt
        vorNormal = tf;
        // The bold face is fixed to sans-serif bold, whatever the design font is; leisteTeilen and
        // zeichneLeiste switch between the two faces.
        vorFett = Typeface.create("sans-serif", Typeface.BOLD);
        pVor.setTypeface(tf);
        pVor.setTextAlign(Paint.Align.CENTER);
        pVor.setTextSize(16 * dp);
     pSymbol.setStrokeCap(Paint.Cap.ROUND);
     pSymbol.setStrokeJoin(Paint.Join.ROUND);
        pRahmen.setStyle(Paint.Style.STROKE);
        pRahmen.setStrokeWidth(dp * 1.5f);
        setHapticFeedbackEnabled(true);
        bauen();
        aktiv = layouts.get(L_BUCHSTABEN);
    }

    void zeigeBuchstaben() {
        wechsle(L_BUCHSTABEN);
    }

    void zeigeSymbole() {
        wechsle(L_SYMBOLE);
    }

    /**
     * No re-layout of keys is needed, because alleAnordnen already positioned every page. Shift
     * and caps are left as they are.
     */
    private void wechsle(int nr) {
        layoutNr = nr;
        aktiv = layouts.get(nr);
        requestLayout();
        invalidate();
    }

    /**
     * Ignored while caps lock is on, so an outside request cannot drop the shifted state that caps
     * implies.
     */
    void setShift(boolean an) {
        if (caps) return;
        if (shift != an) {
            shift = an;
            invalidate();
        }
    }

    /**
     * Caps lock counts as shift for every uppercase decision in drawing and in output.
     */
    boolean isShift() {
        return shift || caps;
    }

    private String leerLabel = "Polarfuchs Werk";

    /**
     * spracheName must not be null, since equals is called on it. Only a changed label causes a
     * redraw.
     */
    void setSprache(String spracheName) {
        if (!spracheName.equals(leerLabel)) {
            leerLabel = spracheName;
            invalidate();
        }
    }

    private String enterLabel = "\u21B5";
    private boolean enterAktion;

    /**
     * With aktion true, the label is drawn as text at 15 dp. With aktion false, vektorSymbol draws
     * the return arrow instead, and the label is not shown.
     */
    void setEnter(String label, boolean aktion) {
        enterLabel = label;
        enterAktion = aktion;
        invalidate();
    }

    private final String[] vorschlaege = new String[3];

    /**
     * Switching off clears the stored words at once, so the bar shows the placeholder without
     * waiting for the next setVorschlaege call.
     */
    void setVorschlaegeAn(boolean an) {
        vorschlaegeAn = an;
        if (!an) Arrays.fill(vorschlaege, null);
        leisteTeilen();
        invalidate();
    }

    /**
     * Keeps at most the first three words; missing or excess entries are ignored. While
     * suggestions are off, every slot becomes null.
     */
    void setVorschlaege(String[] wortliste, boolean mittigFett) {
        String[] alt = vorschlaege.clone();
        for (int i = 0; i < 3; i++)
            vorschlaege[i] = vorschlaegeAn && wortliste != null && i < wortliste.length ? wortliste[i] : null;
        // The timestamp moves only when VorschlagSchutz reports a change between the old and new
        // arrays. Calling again with the same words therefore does not invalidate a tap in
        // progress.
        if (de.zalnevex.design.VorschlagSchutz.leisteGeaendert(alt, vorschlaege))
            leisteGeaendertMs = SystemClock.uptimeMillis();
        // Bold applies only when a middle word exists, so leisteTeilen never measures an empty
        // slot with the bold face.
        mitteFett = mittigFett && vorschlaege[1] != null;
        leisteTeilen();
        invalidate();
    }

    private boolean keineVorschlaege() {
        return vorschlaege[0] == null && vorschlaege[1] == null && vorschlaege[2] == null;
    }

    /**
     * Bottom inset in pixels, added below the keys in onMeasure. The last row's touch area
     * stretches across it.
     */
    private int unterRand;

    private int seitLinks, seitRechts; // seitliche Raender (Navigationsleiste, Displayausschnitt)

    /**
     * Keeps the current side margins and changes only the bottom one.
     */
    void setUnterRand(int unten) {
        setNavRand(seitLinks, seitRechts, unten);
    }

    /**
     * The margins affect layout in two ways. A changed bottom changes the measured height and
     * needs a new layout pass. A changed side leaves the size alone, so the keys are rearranged
     * directly, but only once the view has a width.
     */
    void setNavRand(int links, int rechts, int unten) {
        boolean seitGeaendert = links != seitLinks || rechts != seitRechts;
        boolean hoeheGeaendert = unten != unterRand;
        seitLinks = links;
        seitRechts = rechts;
        unterRand = unten;
        if (hoeheGeaendert) {
            requestLayout();
        }
        if (seitGeaendert && getWidth() > 0) {
            alleAnordnen(getWidth(), getHeight());
            invalidate();
        }
    }

    void insetsAnwenden(WindowInsets insets) {
        if (insets == null) {
            return;
        }
        // From API 30 on, the navigation bar insets, both as currently visible and ignoring
        // visibility, and the display cutout go to TastaturMasse.navRand. Its result is read as
        // left, right and bottom.
        if (Build.VERSION.SDK_INT >= 30) {
            Insets bars = insets.getInsets(WindowInsets.Type.navigationBars());
            Insets leistenImmer = insets.getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars());
            Insets kerbe = insets.getInsets(WindowInsets.Type.displayCutout());
            int[] r = TastaturMasse.navRand(
                    new int[]{bars.left, bars.top, bars.right, bars.bottom},
                    new int[]{leistenImmer.left, leistenImmer.top, leistenImmer.right, leistenImmer.bottom},
                    new int[]{kerbe.left, kerbe.top, kerbe.right, kerbe.bottom});
            setNavRand(r[0], r[1], r[2]);
        } else {
            // On older versions, each side takes the larger of the system window inset and the
            // cutout safe inset. The bottom uses only the system window inset.
            DisplayCutout ausschnitt = insets.getDisplayCutout();
            setNavRand(
                    Math.max(insets.getSystemWindowInsetLeft(), ausschnitt != null ? ausschnitt.getSafeInsetLeft() : 0),
                    Math.max(insets.getSystemWindowInsetRight(), ausschnitt != null ? ausschnitt.getSafeInsetRight() : 0),
                    insets.getSystemWindowInsetBottom());
        }
    }

    /**
     * Requests a fresh dispatch of window insets whenever the view is attached, so the margins can
     * be refreshed.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        requestApplyInsets();
    }

    /**
     * Rotation or a display change can move the navigation bar, so insets are requested again.
     */
    @Override
    protected void onConfigurationChanged(Configuration neu) {
        super.onConfigurationChanged(neu);
        requestApplyInsets();
    }

    private void masseSetzen() {
          // The stored percentage is clamped to HOEHE_MIN..HOEHE_MAX and divided by 100. Example:
          // 110 gives 1.1, so every row height and gap grows by ten percent.
          hoeheFaktor = Math.max(TastaturMasse.HOEHE_MIN, Math.min(TastaturMasse.HOEHE_MAX,
                  getContext().getSharedPreferences("tastatur", 0).getInt("hoehe_prozent", TastaturMasse.HOEHE_STANDARD))) / 100f;
        float v = hoeheFaktor * dp;   // nur die Hoehen skalieren

          // The bar keeps its height at every percentage, so suggestion text and the emoji button
          // do not change size.
          leiste = TastaturMasse.dp(TastaturMasse.LEISTE) * dp; // Leiste unskaliert
          obenAbstand = TastaturMasse.dp(TastaturMasse.ABSTAND_OBEN) * v;
          zahlenH = TastaturMasse.dp(TastaturMasse.ZAHLEN_HOEHE) * v;
          tasteH = TastaturMasse.dp(TastaturMasse.TASTEN_HOEHE) * v;
          luecke = TastaturMasse.dp(TastaturMasse.REIHEN_LUECKE) * v;
          untenAbstand = TastaturMasse.dp(TastaturMasse.ABSTAND_UNTEN) * v;
          radius = eckenDp * dp;
    }

    /**
     * Hoehe neu lesen; nur neu layouten, wenn sich der Prozent-Wert geaendert hat.
     */
    void hoeheAktualisieren() {
        // The exact float comparison is enough, because both values come from the same integer
        // percentage divided by 100.
        float alt = hoeheFaktor;
        masseSetzen();
        if (alt != hoeheFaktor) {
            requestLayout();
            invalidate();
        }
    }

    /**
     * Bar plus top spacing, then five rows, one number row and four key rows, with four gaps
     * between them, then bottom spacing. This matches the y steps in anordnen.
     */
    private float gesamtHoehe() {
          return leiste + obenAbstand + tasteH * 4 + luecke * 3 + untenAbstand + (zahlenH + luecke);
    }

    @Override
    protected void onMeasure(int breiteSpec, int hoeheSpec) {
        // Width follows the parent's spec size; the height spec is ignored in favor of the
        // computed keyboard height plus the bottom inset.
        setMeasuredDimension(MeasureSpec.getSize(breiteSpec), Math.round(gesamtHoehe() + unterRand));
    }

    @Override
    protected void onSizeChanged(int breite, int hoehe, int altB, int altH) {
        // The gradient shader spans the full new height, including the bottom inset, so it must be
        // rebuilt whenever the size changes.
        pHg.setShader(new LinearGradient(0, 0, 0, hoehe, FARBE_HG_OBEN, FARBE_HG_UNTEN, Shader.TileMode.CLAMP));
        alleAnordnen(breite, hoehe);
    }

    private void alleAnordnen(int breite, int hoehe) {
    // Seitliche Raender abziehen und um den linken versetzen; bliebe dabei weniger als die
    // halbe Breite, wird die volle Breite ohne Versatz genutzt.
        int mitteVersatz = seitLinks;
        // Example: width 1080 with side margins 0 and 126 gives 954, which is at least half the
        // width. So keys span 954 px starting at x 0. If the margins left less than half the
        // width, the full width is used with no offset.
        int nutzbar = Math.max(1, breite - seitLinks - seitRechts);
        int inhalt = breite - seitLinks - seitRechts;
        if (inhalt < breite / 2) {
            mitteVersatz = 0;
        } else {
            breite = nutzbar;     // gezeichnet wird nur im nutzbaren Bereich
        }
        // s converts reference units to pixels. Every refL and refR, the margin and the emoji
        // button position are multiplied by it.
        float s = breite / TastaturMasse.REF_BREITE;
        rand = TastaturMasse.RAND * s;
        // All pages are arranged, not just the active one. Each key's bounds and hit area are then
        // shifted right by the left margin.
        for (List<Taste>[] lage : layouts) {
            anordnen(lage, breite, hoehe, s);
            if (mitteVersatz != 0) {
                for (List<Taste> zeile : lage)
                    for (Taste k : zeile) {
                        k.bounds.offset(mitteVersatz, 0);
                        k.hitArea.offset(mitteVersatz, 0);
                    }
            }
        }
        // The button is as wide as its scaled reference size, but never more than three quarters
        // of the bar height. It is centered vertically in the bar.
        float knopfBreite = TastaturMasse.EMOJI_DURCHMESSER * s;
        float emojiDurchmesser = Math.min(knopfBreite, leiste * 0.75f);
        emojiR.set(TastaturMasse.EMOJI_MITTE * s - emojiDurchmesser / 2f, leiste / 2f - emojiDurchmesser / 2f, TastaturMasse.EMOJI_MITTE * s + emojiDurchmesser / 2f, leiste / 2f + emojiDurchmesser / 2f);
        emojiR.offset(mitteVersatz, 0f);
        // The fields start after the button's unclamped scaled width plus 8 dp, and they end at
        // the right margin of the usable width.
        float leisteStart = TastaturMasse.EMOJI_MITTE * s + knopfBreite / 2f + 8f * dp;
        leisteLinks = mitteVersatz + leisteStart;
        leisteBreite = breite - rand - leisteStart;
        leisteTeilen();
    }

    /**
     * Teilt die Leiste nach den Textbreiten auf die drei Vorschlagsfelder auf und kuerzt
     * jeden Vorschlag vorab auf sein Feld.
      */
    private void leisteTeilen() {
        // leisteBreite is 0 until the first alleAnordnen, so calls from the setters before layout
        // do nothing. The next arrangement splits the bar.
        if (leisteBreite <= 0) return; // noch nicht vermessen
        float textRand = 12f * dp, schriftGross = 16f * dp;
        // Each wanted width is the word's width at 16 dp plus 12 dp padding; an empty slot asks
        // for 0. LeistenTeilung.breiten turns these into actual widths that fill leisteBreite.
        float[] breiten = new float[3];         // Wunschbreiten bei voller Schrift
        for (int i = 0; i < vorschlaege.length; i++) {
            if (vorschlaege[i] != null) {
                pVor.setTypeface(i == 1 && mitteFett ? vorFett : vorNormal);
                pVor.setTextSize(schriftGross);
                breiten[i] = pVor.measureText(vorschlaege[i]) + textRand;
            }
        }
        float[] wirklich = de.zalnevex.design.LeistenTeilung.breiten(leisteBreite, breiten);
        float x = leisteLinks;
        for (int i = 0; i < vorschlaege.length; i++) {
            vorschlagR[i].set(x, 0, x + wirklich[i], leiste);
            x += wirklich[i];
            vorText[i] = null;
            if (vorschlaege[i] != null) {   // Text und Schrift vorab passend machen
                // LeistenTeilung.schrift receives the word's natural width, the field's text
                // width, 16 dp and 11 dp, and returns a size. The word is then shortened in the
                // middle with pVor measuring at that size. zeichneLeiste reuses both results
                // without measuring again.
                float textBreite = wirklich[i] - textRand;
                float genug = de.zalnevex.design.LeistenTeilung.schrift(breiten[i] - textRand, textBreite,
                        schriftGross, 11f * dp);
                pVor.setTypeface(i == 1 && mitteFett ? vorFett : vorNormal);
                pVor.setTextSize(genug);
                vorSchrift[i] = genug;
                vorText[i] = de.zalnevex.design.LeistenTeilung.mitteKuerzen(vorschlaege[i], textBreite, pVor::measureText);
            }
        }
    }

    /**
     * Walks down from below the bar. Row 0 gets the number-row height and every other row the key
     * height, and each step adds the row height plus one gap.
     */
    private void anordnen(List<Taste>[] layout, int breite, int hoehe, float s) {
        float y = leiste + obenAbstand;
        for (int r = 0; r < layout.length; r++) {
            List<Taste> reihe = layout[r];
            float h = r == 0 ? zahlenH : tasteH;
             // Trefferzone reicht bis zur Mitte der Luecken; die letzte Reihe bis zum unteren Rand
             float tiefe = r == layout.length - 1
                     ? hoehe
                     : y + h + luecke / 2f;
             // Touch areas fill the gaps. Vertically each row reaches the middle of the gap above
             // and below it; the number row starts right at the bar, and the last row reaches the
             // view's bottom.
             float hit = r != 0
                   ? y - luecke / 2f
                      : leiste;
             for (int i = 0; i < reihe.size(); i++) {
            Taste k = reihe.get(i);
      // Waagerecht teilen sich Nachbarn die Luecke zwischen sich zur Haelfte; die Raender gehoeren den aeusseren Tasten.
      k.bounds.set(k.refL * s, y, k.refR * s, y + h);
            // Horizontally, neighbors split the space between them at the midpoint. The first key
            // reaches x 0 and the last key reaches the usable width. Example: refR 100 and next
            // refL 110 at s 1.5 put the boundary at 157.5 px.
            float links = i == 0
                       ? 0
                       : (reihe.get(i - 1).refR + k.refL) / 2f * s;
            float rechts = i == reihe.size() - 1
                       ? breite
                       : (k.refR + reihe.get(i + 1).refL) / 2f * s;
            k.hitArea.set(links, hit, rechts, tiefe);
         }
            y += h + luecke;
        }
    }

    @Override
    protected void onLayout(boolean geaendert, int l, int o, int rr, int unt) {
        super.onLayout(geaendert, l, o, rr, unt);
        // Layout passes with no size or position change keep the existing arrangement.
        if (geaendert) alleAnordnen(rr - l, unt - o);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        zeichneAlles(canvas);
    }

    /**
     * One timestamp serves every key's glow in this frame. Draw order matters: the preview bubble
     * and the long-press popup come after all keys so they cover the rows above.
     */
    private void zeichneAlles(Canvas c) {
        long n = SystemClock.uptimeMillis();

        c.drawRect(0, 0, getWidth(), getHeight(), pHg);
        if (hgBild != null) {
            zeichneHintergrundBild(c);
        }
        zeichneLeiste(c);
        boolean animiert = false;
        for (List<Taste> zeile : aktiv)
            for (Taste k : zeile) animiert |= zeichneTaste(c, k, n);
        // The bubble appears only for character keys, not while a popup is open and not on the
        // emoji page.
        if (aktuelle != null && aktuelle.code == 0 && langTaste == null && layoutNr != L_EMOJI) zeichneBlase(c, aktuelle);
        if (langTaste != null) zeichneLang(c);
        // Any key still fading after release asks for the next animation frame. Drawing stops
        // requesting frames once every glow has reached 0.
        if (animiert) postInvalidateOnAnimation();
    }

    /**
     * Scales the image to cover the whole view and crops horizontally centered and bottom aligned.
     * Example: view 1080x800 and image 1000x1500 give a scale of 1.08 and a source of 1000x741
     * starting at row 759.
     */
    private void zeichneHintergrundBild(Canvas c) {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;
        float bildW = hgBild.getWidth(), bildH = hgBild.getHeight();
        float s = Math.max(w / bildW, h / bildH);
        int rw = Math.round(w / s), rh = Math.round(h / s);
        int left = (hgBild.getWidth() - rw) / 2;
        int top = hgBild.getHeight() - rh;           // Ausschnitt unten buendig
        hgQuelle.set(left, Math.max(0, top), left + rw, Math.max(0, top) + rh);
        hgZiel.set(0, 0, w, h);
        c.drawBitmap(hgBild, hgQuelle, hgZiel, null);
    }

    /**
     * The bar's line, the emoji button, then either the placeholder text or up to three words. The
     * middle word uses the accent color, and a held field gets a rounded highlight.
     */
    private void zeichneLeiste(Canvas c) {
        pRahmen.setColor(0x3366D9E7);
        c.drawLine(rand, leiste - 0.5f, getWidth() - rand, leiste - 0.5f, pRahmen);
        zeichneEmojiKnopf(c);
        boolean leer = keineVorschlaege();
        // With no words, a fixed placeholder is centered across the whole field span, and no
        // separators are drawn.
        if (leer) {
            pVor.setTypeface(vorNormal);
            pVor.setColor(0x667F93AD);
            pVor.setTextSize(13 * dp);
            c.drawText("Polarfuchs Werk", (vorschlagR[0].left + vorschlagR[2].right) / 2f, leiste / 2f + 4.5f * dp, pVor);
            return;
        }
        pVor.setTextSize(16 * dp);
        for (int i = 0; i < 3; i++) {
            RectF f = vorschlagR[i];
            if (i > 0) {
                pRahmen.setColor(0x262C4A66); // Trennlinien immer zwischen den echten Feldgrenzen
                c.drawLine(f.left, f.top + 12f * dp, f.left, f.bottom - 12f * dp, pRahmen);
            }
            if (vorschlaege[i] == null) continue;
            if (vorschlagGedrueckt == i) {
                pTaste.setColor(0x332C4A66);
                c.drawRoundRect(f.left + 2f * dp, f.top + 5f * dp, f.right - 2f * dp, f.bottom - 5f * dp, radius, radius, pTaste);
            }
            pVor.setTypeface(i == 1 && mitteFett ? vorFett : vorNormal);
            pVor.setColor(i == 1 ? FARBE_AKZENT : FARBE_VOR);
            // A size of 0 means leisteTeilen has not run for this slot yet, so 16 dp is used.
            float vmGroesse = vorSchrift[i] > 0 ? vorSchrift[i] : 16f * dp;
            pVor.setTextSize(vmGroesse);
            String anzeige = vorText[i] != null ? vorText[i] : vorschlaege[i]; // vorab gekuerzt
            // The baseline offset scales with the font size so text stays vertically centered.
            // Example: at 11 dp the offset is 5.5 * 11 / 16, about 3.8 dp.
            c.drawText(anzeige, f.centerX(), f.centerY() + 5.5f * dp * vmGroesse / (16f * dp), pVor);
        }
    }

    /**
     * The button looks pressed while held and for as long as the emoji page is open. On that page
     * it shows ABC, since tapping it returns to letters.
     */
    private void zeichneEmojiKnopf(Canvas c) {
        float cx = emojiR.centerX(), cy = emojiR.centerY(), r = emojiR.width() / 2f;
        pTaste.setColor(emojiGedrueckt || layoutNr == L_EMOJI ? FARBE_GEDRUECKT : FARBE_SONDER);
        c.drawCircle(cx, cy, r, pTaste);
        pRahmen.setColor(0x3366D9E7);
        c.drawCircle(cx, cy, r, pRahmen);
        pSymbol.setStyle(Paint.Style.STROKE);
        pSymbol.setStrokeWidth(dp * 1.8f);
        pSymbol.setColor(layoutNr == L_EMOJI ? FARBE_AKZENT : FARBE_SONDERTEXT);
        if (layoutNr == L_EMOJI) {
            pText.setTextSize(13 * dp);
            pText.setColor(FARBE_AKZENT);
            c.drawText("ABC", cx, cy + 4.5f * dp, pText);
        } else {
            float innen = r * 0.48f;
            c.drawCircle(cx, cy, innen, pSymbol);
            c.drawArc(cx - innen * 0.55f, cy - innen * 0.35f, cx + innen * 0.55f, cy + innen * 0.60f, 20, 140, false, pSymbol);
            pSymbol.setStyle(Paint.Style.FILL);
            c.drawCircle(cx - innen * 0.35f, cy - innen * 0.25f, 1.3f * dp, pSymbol);
            c.drawCircle(cx + innen * 0.35f, cy - innen * 0.25f, 1.3f * dp, pSymbol);
        }
    }

    /**
     * Returns true while the key is in its post-release fade, so zeichneAlles schedules another
     * frame.
     */
    private boolean zeichneTaste(Canvas c, Taste k, long n) {
        // Glow is 1 while held and falls linearly to 0 over 220 ms after release. Example: 110 ms
        // after release gives 0.5.
        float glut = k.unten ? 1f : Math.max(0f, 1f - (n - k.losgelassen) / 220f);
        if (k.losgelassen == 0 && !k.unten) glut = 0f;
        boolean akzentTaste = k.code == K_ENTER;
        boolean shiftAktiv = k.code == K_SHIFT && (shift || caps);
        // Enter uses the accent color, space its own color, and other function keys the special
        // color. Shift turns to the pressed color while shift or caps is on. Character keys use
        // the key color.
        int grund = akzentTaste ? FARBE_AKZENT
                : k.code == K_SPACE ? FARBE_SPACE
                : k.code != 0 ? (shiftAktiv ? FARBE_GEDRUECKT : FARBE_SONDER) : FARBE_TASTE;

        // Nachleuchten nach dem Druecken
        if (glut > 0f) {
            float halo = Math.max(k.bounds.width(), k.bounds.height());
            pGlow.setShader(new RadialGradient(k.bounds.centerX(), k.bounds.centerY(), halo * 0.9f,
                    new int[]{argb(0.55f * glut, 0x66D9E7), argb(0f, 0x66D9E7)}, null, Shader.TileMode.CLAMP));
            tmp.set(k.bounds.left - 10 * dp, k.bounds.top - 10 * dp, k.bounds.right + 10 * dp, k.bounds.bottom + 10 * dp);
            c.drawRoundRect(tmp, radius * 2f, radius * 2f, pGlow);
            // The glow also blends the body toward the pressed color in proportion. Enter keeps
            // its accent fill.
            if (!akzentTaste) grund = mische(grund, FARBE_GEDRUECKT, glut);
        }
        pTaste.setColor(grund);
        c.drawRoundRect(k.bounds, radius, radius, pTaste);
        // Rahmen
        pRahmen.setColor(akzentTaste ? 0 : argb(0.10f + 0.6f * glut, 0x66D9E7));
        c.drawRoundRect(k.bounds, radius, radius, pRahmen);

        String anzeige = k.label;
        int textFarbe = FARBE_TEXT;
        float textGroesse = 22f * dp;
        // Character labels are uppercased only on the letter page; emoji are drawn slightly
        // larger. Function keys take their size and color from the switch below.
        if (k.code == 0) {
            if (isShift() && layoutNr == L_BUCHSTABEN) anzeige = gross(anzeige);
            if (layoutNr == L_EMOJI) textGroesse = 24f * dp;
        } else {
            textFarbe = FARBE_SONDERTEXT;
            switch (k.code) {
                case K_SPACE:
                    anzeige = leerLabel;
                    textGroesse = 13f * dp;
                    textFarbe = 0x997F93AD;
                    break;
                case K_DEL:
                    textGroesse = 20f * dp;
                    break;
                case K_SHIFT:
                    anzeige = caps ? "\u21EA" : "\u21E7";
                    textFarbe = shift || caps ? FARBE_AKZENT : FARBE_SONDERTEXT;
                    textGroesse = 21f * dp;
                    break;
                case K_ENTER:
                    anzeige = enterLabel;
                    textFarbe = FARBE_AUF_AKZENT;
                    textGroesse = enterAktion ? 15f * dp : 21f * dp;
                    break;
                case K_EMOJI:
                    textGroesse = 20f * dp;
                    break;
                default:
                    textGroesse = 15f * dp;
            }
        }
        pText.setColor(textFarbe);
        pText.setTextSize(textGroesse);
        // A text halo is added only for character keys with noticeable glow. It is cleared again
        // after drawing, because pText is shared with the other draw methods.
        if (glut > 0.05f && k.code == 0) {
            pText.setShadowLayer(10 * dp * glut, 0, 0, FARBE_AKZENT);
        } else {
            pText.clearShadowLayer();
        }
        // Shift, delete and enter without an action label are drawn as paths, so their text label
        // is skipped.
        if (!vektorSymbol(c, k, textFarbe)) {
            c.drawText(anzeige, k.bounds.centerX(), k.bounds.centerY() + textGroesse * 0.36f, pText);
        }
        pText.clearShadowLayer();
        if (k.hinweis != null && layoutNr == L_BUCHSTABEN)
            c.drawText(k.hinweis, k.bounds.right - 7 * dp, k.bounds.top + 12 * dp, pKlein);
        // A held key does not animate; its glow is constant until release.
        return glut > 0f && !k.unten;
    }

    // Umschalt-, Loesch- und Enter-Symbol als Vektor; false = Beschriftung wird als Text gezeichnet.
    private boolean vektorSymbol(Canvas c, Taste k, int farbe) {
        // Draws a symbol sized from s = 8.5 dp around the key center and returns whether it drew
        // one. The stroke width is reset here on every call, because the enter arrow changes it to
        // 2.2 dp.
        float cx = k.bounds.centerX(), cy = k.bounds.centerY();
        float s = 8.5f * dp;
        pfad.reset();
        pSymbol.setColor(farbe);
        pSymbol.setStrokeWidth(1.8f * dp);
        switch (k.code) {
            case K_SHIFT: { // Konturpfeil; gefuellt = aktiv, Feststellung zusaetzlich als Strich.
                pfad.moveTo(cx, cy - s);
                pfad.lineTo(cx + s, cy + s * 0.05f);
                pfad.lineTo(cx + s * 0.45f, cy + s * 0.05f);
                pfad.lineTo(cx + s * 0.45f, cy + s * 0.75f);
                pfad.lineTo(cx - s * 0.45f, cy + s * 0.75f);
                pfad.lineTo(cx - s * 0.45f, cy + s * 0.05f);
                pfad.lineTo(cx - s, cy + s * 0.05f);
                pfad.close();
                // The arrow is filled while shift or caps is on. Caps lock also adds a bar under
                // it.
                pSymbol.setStyle(shift || caps ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
                c.drawPath(pfad, pSymbol);
                if (caps) {
                    pSymbol.setStyle(Paint.Style.STROKE);
                    c.drawLine(cx - s * 0.55f, cy + s * 1.15f, cx + s * 0.55f, cy + s * 1.15f, pSymbol);
                }
                return true;
            }
            case K_DEL: { // Ruecktrittstaste: Kontur + X
                pfad.moveTo(cx - s * 1.15f, cy);
                pfad.lineTo(cx - s * 0.5f, cy - s * 0.75f);
                pfad.lineTo(cx + s * 1.1f, cy - s * 0.75f);
                pfad.lineTo(cx + s * 1.1f, cy + s * 0.75f);
                pfad.lineTo(cx - s * 0.5f, cy + s * 0.75f);
                pfad.close();
                pSymbol.setStyle(Paint.Style.STROKE);
                c.drawPath(pfad, pSymbol);
                float x = s * 0.3f;
                // The cross lies right of the center, from cx to cx plus twice x, inside the
                // tag-shaped outline.
                c.drawLine(cx + x - x, cy - x, cx + x + x, cy + x, pSymbol);
                c.drawLine(cx + x - x, cy + x, cx + x + x, cy - x, pSymbol);
                return true;
            }
            case K_ENTER: 
                // An action label such as a word must be drawn as text by the caller, so no arrow
                // is drawn here.
                if (enterAktion) return false;
                // Zeilenumbruch-Pfeil
                pSymbol.setStyle(Paint.Style.STROKE);
                pSymbol.setStrokeWidth(2.2f * dp);
                pfad.moveTo(cx + s, cy - s * 0.75f);
                pfad.lineTo(cx + s, cy + s * 0.25f);
                pfad.lineTo(cx - s, cy + s * 0.25f);
                c.drawPath(pfad, pSymbol);
                pfad.reset();
                pfad.moveTo(cx - s * 0.5f, cy - s * 0.25f);
                pfad.lineTo(cx - s, cy + s * 0.25f);
                pfad.lineTo(cx - s * 0.5f, cy + s * 0.75f);
                c.drawPath(pfad, pSymbol);
                return true;
            default:
                return false;
        }
    }

    private void zeichneBlase(Canvas c, Taste k) {
        // Vorschau-Blase ueber der gedrueckten Taste
        float bw = k.bounds.width() * 1.25f, bh = tasteH * 1.35f;
        // The bubble is 1.25 times the key width and 1.35 times the key height. Its bottom sits 4
        // dp above the top of a standard-height key.
        blase.set(k.bounds.centerX() - bw / 2, k.bounds.bottom - tasteH - bh - 4 * dp,
                k.bounds.centerX() + bw / 2, k.bounds.bottom - tasteH - 4 * dp);
        // The bubble is pushed back inside the side margins and below the top edge, so keys in the
        // edge columns and the first row still show a full bubble.
        if (blase.left < rand) blase.offset(rand - blase.left, 0);
        if (blase.right > getWidth() - rand) blase.offset(getWidth() - rand - blase.right, 0);
        if (blase.top < 0) blase.offset(0, -blase.top); // Blase darf nicht oben aus dem Bild
        pGlow.setShader(new RadialGradient(blase.centerX(), blase.centerY(), bh, argb(0.5f, 0x66D9E7), argb(0f, 0x66D9E7),
                Shader.TileMode.CLAMP));
        c.drawRoundRect(blase.left - 12 * dp, blase.top - 12 * dp, blase.right + 12 * dp, blase.bottom + 12 * dp, radius * 2f, radius * 2f, pGlow);
        pTaste.setColor(0xFF1A3350);
        c.drawRoundRect(blase, radius * 1.3f, radius * 1.3f, pTaste);
        pRahmen.setColor(0xCC66D9E7);
        c.drawRoundRect(blase, radius * 1.3f, radius * 1.3f, pRahmen);
        String anzeige = isShift() && layoutNr == L_BUCHSTABEN ? gross(k.label) : k.label;
        pText.setColor(FARBE_TEXT);
        pText.setTextSize(30 * dp);
        pText.setShadowLayer(12 * dp, 0, 0, FARBE_AKZENT);
        c.drawText(anzeige, blase.centerX(), blase.centerY() + 11 * dp, pText);
        pText.clearShadowLayer();
    }

    /**
     * The popup background spans from the first to the last cell plus 4 dp. Each cell shows one
     * entry of langTaste.extra, and the selected one has an accent fill.
     */
    private void zeichneLang(Canvas c) {
        RectF erste = langR.get(0), letzte = langR.get(langR.size() - 1);
        tmp.set(erste.left - 4 * dp, erste.top - 4 * dp, letzte.right + 4 * dp, letzte.bottom + 4 * dp);
        pGlow.setShader(new RadialGradient(tmp.centerX(), tmp.centerY(), tmp.width(), argb(0.35f, 0x66D9E7), argb(0f, 0x66D9E7),
                Shader.TileMode.CLAMP));
        c.drawRoundRect(tmp.left - 14 * dp, tmp.top - 14 * dp, tmp.right + 14 * dp, tmp.bottom + 14 * dp, radius * 2f, radius * 2f, pGlow);
        pTaste.setColor(0xFF1A3350);
        c.drawRoundRect(tmp, radius * 1.3f, radius * 1.3f, pTaste);
        pRahmen.setColor(0xCC66D9E7);
        c.drawRoundRect(tmp, radius * 1.3f, radius * 1.3f, pRahmen);
        // Je Auswahl eine Zelle; die gewaehlte wird hervorgehoben.
        pText.setTextSize(22 * dp);
        for (int i = 0; i < langR.size(); i++) {
            RectF f = langR.get(i);
            // Uppercases whenever shift or caps is on, on any page.
            String s = isShift() ? gross(langTaste.extra[i]) : langTaste.extra[i];
            if (i == langWahl) {
                pTaste.setColor(FARBE_AKZENT);
                c.drawRoundRect(f, radius, radius, pTaste);
                pText.setColor(FARBE_AUF_AKZENT);
            } else pText.setColor(FARBE_TEXT);
            c.drawText(s, f.centerX(), f.centerY() + 8 * dp, pText);
        }
    }

    /**
     * ß maps to the capital ẞ; toUpperCase would return the two letters SS, which no longer fit
     * one key.
     */
    private static String gross(String z) {
        return "ß".equals(z) ? "ẞ" : z.toUpperCase(Locale.GERMANY);
    }

    /**
     * The alpha is clamped to 0..1 and placed in the top byte. rgb must carry no alpha bits.
     * Example: 0.5 gives 128, so 0x66D9E7 becomes 0x8066D9E7.
     */
    private static int argb(float a, int rgb) {
        return (Math.round(Math.max(0f, Math.min(1f, a)) * 255) << 24) | rgb;
    }

    /**
     * Interpolates each color channel linearly and returns a fully opaque color. Example: red 0x20
     * toward 0x60 at 0.5 gives 0x40.
     */
    private static int mische(int von, int nach, float anteil) {
        int r = Math.round(((von >> 16) & 0xFF) + (((nach >> 16) & 0xFF) - ((von >> 16) & 0xFF)) * anteil);
        int g = Math.round(((von >> 8) & 0xFF) + (((nach >> 8) & 0xFF) - ((von >> 8) & 0xFF)) * anteil);
        int b = Math.round((von & 0xFF) + ((nach & 0xFF) - (von & 0xFF)) * anteil);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Touches on the bar never hit a key. A direct hit returns at once. Otherwise the key whose
     * hit area is nearest, by squared distance to the rectangle edge, wins. Empty areas before the
     * first layout are skipped, so the result can be null.
     */
    private Taste finde(float x, float y) {
        if (y < leiste) return null;
        Taste bestimmt = null;
        float bestDist = Float.MAX_VALUE;
        for (List<Taste> zeile : aktiv) {
            for (Taste taste : zeile) {
                if (taste.hitArea.isEmpty()) continue;
                if (taste.hitArea.contains(x, y)) return taste;
                float dx = Math.max(0, Math.max(taste.hitArea.left - x, x - taste.hitArea.right));
                float dy = Math.max(0, Math.max(taste.hitArea.top - y, y - taste.hitArea.bottom));
                float dist = dx * dx + dy * dy;
                if (dist < bestDist) {
                    bestDist = dist;
                    bestimmt = taste;
                }
            }
        }
        return bestimmt;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the first pointer's coordinates are used for the down, emoji, suggestion and
        // space-swipe decisions.
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The emoji button always reacts. A suggestion field reacts only above the bar's
                // lower edge strip and outside the lock period after a key press. Other bar
                // touches fall to finde, which returns null for them, so they are dropped.
                if (y < leiste && (x < vorschlagR[0].left
                        || (y < leiste - LEISTE_RAND_DP * dp && SystemClock.uptimeMillis() - letzteTasteMs > LEISTE_SPERRE_MS))) {
                    if (x < vorschlagR[0].left) {
                        emojiGedrueckt = true;
                        haptik();
                    } else {
                        vorschlagGedrueckt = vorschlagIndex(x);
                        vorschlagWortDown = vorschlagFuer(vorschlagGedrueckt);
                        vorschlagDownMs = SystemClock.uptimeMillis();
                    }
                    invalidate();
                } else {
                    // Records the press point for the swipe threshold and for the tap offset
                    // reported by tipp, and clears the swipe flag for this new press.
                    Taste k = finde(x, y);
                    downX = tippX = x;
                    tippY = y;
                    leerGewischt = false;
                    druecken(k);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
            // Leertaste seitlich gewischt: Sprache wechseln
                if (aktuelle != null && aktuelle.code == K_SPACE && langTaste == null && !leerGewischt && event.getPointerCount() == 1 &&
                        Math.abs(x - downX) > 36 * dp) {
                    // Swiping more than 36 dp sideways on space releases the key without typing a
                    // space, cancels the pending long press and reports the direction. aktuelle is
                    // cleared, so the later up event does nothing.
                    leerGewischt = true;
                    removeCallbacks(langDruck);
                    Taste t = aktuelle;
                    aktuelle = null;
                    t.unten = false;
                    t.losgelassen = SystemClock.uptimeMillis();
                    haptik();
                    hoerer.sprache(x > downX ? 1 : -1);
                    invalidate();
                    return true;
                }
                if (langTaste != null) {
                    // Follows the last pointer. The first cell whose span, widened by one gap on
                    // each side, contains its x becomes the selection. Outside all cells the
                    // selection stays unchanged.
                    int zeiger = event.getPointerCount() - 1;
                    float px = event.getX(zeiger);
                    for (int i = 0; i < langR.size(); i++) {
                        RectF f = langR.get(i);
                        if (px >= f.left - luecke && px <= f.right + luecke) {
                            if (langWahl != i) {
                                langWahl = i;
                                invalidate();
                            }
                            break;
                        }
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                if (emojiGedrueckt) {
                    emojiGedrueckt = false;
                    // The layout toggles only when the finger lifts near the button, within 1.3
                    // times the bar height and 8 dp past the first field. Sliding away cancels.
                    if (y < leiste * 1.3f && x < vorschlagR[0].left + 8 * dp) wechsle(layoutNr == L_EMOJI ? L_BUCHSTABEN : L_EMOJI);
                    invalidate();
                    return true;
                }
                if (vorschlagGedrueckt >= 0) {
                    int gefundener = vorschlagIndex(x);
                    // Lifting over a different field cancels. The word then also has to pass
                    // VorschlagSchutz.tippZaehlt, which gets the press-time word, the current
                    // word, the press time and the time of the last list change.
                    int gedrueckter = gefundener == vorschlagGedrueckt ? vorschlagGedrueckt : -1;
                    vorschlagGedrueckt = -1;
                    String wort = vorschlagFuer(gedrueckter);
                    boolean gleichesWort = de.zalnevex.design.VorschlagSchutz.tippZaehlt(
                            vorschlagWortDown, wort, vorschlagDownMs, leisteGeaendertMs);
                    vorschlagWortDown = null;
                    if (gleichesWort && wort != null) {
                        haptik();
                        hoerer.vorschlag(wort);
                    }
                    invalidate();
                    return true;
                }
                // Commits the held key or the popup choice. performClick runs only on the final
                // up, not when a second finger lifts.
                loslassen(true);
                if (event.getActionMasked() == MotionEvent.ACTION_UP) performClick();
                return true;
            // Nothing is committed, but loslassen still reports the end of a delete press.
            case MotionEvent.ACTION_CANCEL:
                vorschlagGedrueckt = -1;
                emojiGedrueckt = false;
                loslassen(false);
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Zweiter Finger: eine noch gedrueckte Taste zuerst ausloesen, dann die neue druecken.
                if (aktuelle != null && langTaste == null) loslassen(true);
                // The new key is pressed at the second pointer's own position, which also becomes
                // the tap point for tipp.
                int z = event.getActionIndex();
                tippX = event.getX(z);
                tippY = event.getY(z);
                druecken(finde(event.getX(z), event.getY(z)));
                return true;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * The fields are half-open, so a point on a shared border belongs to the right field. Anything
     * outside the three fields gives -1.
     */
    private int vorschlagIndex(float x) {
        for (int i = 0; i < 3; i++) {
            if (x >= vorschlagR[i].left && x < vorschlagR[i].right) return i;
        }
        return -1;
    }

    /**
     * Maps -1, or any index outside the three slots, to null. Callers can pass the result of
     * vorschlagIndex directly.
     */
    private String vorschlagFuer(int i) {
        if (i < 0) return null;
        if (i < 3) return vorschlaege[i];
        return null;
    }

    /**
     * Sets the key's pressed state and time, gives haptic feedback and plays a sound. The sound
     * type is 1 for delete, 2 for space or enter and 0 otherwise.
     */
    private void druecken(Taste k) {
        if (k == null) return;
        letzteTasteMs = SystemClock.uptimeMillis();
        aktuelle = k;
        k.unten = true;
        k.gedrueckt = SystemClock.uptimeMillis();
        haptik();
        if (ton != null) {
            ton.tippen(k.code == K_DEL ? 1 : k.code == K_SPACE || k.code == K_ENTER ? 2 : 0);
        }
        // Delete reports only its start here and its end in loslassen; the listener decides what
        // happens while it is held.
        if (k.code == K_DEL) hoerer.loeschenStart();
        // Keys with choices open the popup after 380 ms. Space reports a hold after 600 ms, except
        // on the emoji page. Space has no extras, so at most one callback is posted.
        if (k.extra != null) postDelayed(langDruck, 380);
        if (k.code == K_SPACE && layoutNr != L_EMOJI) postDelayed(langDruck, 600);
        invalidate();
    }

    /**
     * Cancels a pending long press first, so a quick tap never opens the popup. With no held key,
     * which is the case after a space swipe or a reported space hold, it does nothing.
     */
    private void loslassen(boolean ausfuehren) {
        removeCallbacks(langDruck);
        Taste k = aktuelle;
        aktuelle = null;
        if (k == null) return;
        k.unten = false;
        k.losgelassen = SystemClock.uptimeMillis();
        // With the popup open, the selected choice is committed instead of the key's own text,
        // uppercased only on the letter page. The popup then closes.
        if (langTaste != null) {
            if (ausfuehren && langWahl >= 0) {
                String s = langTaste.extra[langWahl];
                hoerer.zeichen(isShift() && layoutNr == L_BUCHSTABEN ? gross(s) : s);
                nachZeichen();
            }
            langTaste = null;
            invalidate();
            return;
        }
        // Auch bei Abbruch immer loeschenEnde melden.
        if (k.code == K_DEL) hoerer.loeschenEnde();
        // Runs the key's action only on a real release; cancellation skips it.
        if (ausfuehren) ausloesen(k);
        invalidate();
    }

    /**
     * Runs from the delayed runnable. If the key was released or swiped in the meantime, aktuelle
     * is null and nothing happens.
     */
    private void langDruckStart() {
        if (aktuelle == null) return;
        // A held space is released at once and reported as -80. The later up event finds no held
        // key and types no space.
        if (aktuelle.code == K_SPACE) {
            // Leertaste lange gehalten: Taste freigeben und als Sondercode melden
            Taste t = aktuelle;
            aktuelle = null;
            t.unten = false;
            t.losgelassen = SystemClock.uptimeMillis();
            hoerer.sonder(-80);
            invalidate();
            return;
        }
        if (aktuelle.extra == null || aktuelle.extra.length == 0) return;
        langTaste = aktuelle;
        langR.clear();
        // Each cell is as wide as the key, but narrower when the row would not fit. Example: a 90
        // px key with 7 choices on 1080 px gives cells of min(90, 135) = 90, 630 px in total,
        // placed from the key center minus half a cell and clamped into the margins.
        float zellBreite = Math.min(aktuelle.bounds.width(), ((float) getWidth()) / (aktuelle.extra.length + 1));
        float breite = zellBreite * aktuelle.extra.length;
        float x = Math.max(rand, Math.min(aktuelle.bounds.centerX() - zellBreite / 2f, getWidth() - rand - breite));
        // The popup sits one key height plus 8 dp above the key, but never higher than 2 dp from
        // the top.
        float y = Math.max(2 * dp, aktuelle.bounds.top - tasteH - 8 * dp);
        for (int i = 0; i < aktuelle.extra.length; i++)
            langR.add(new RectF(x + i * zellBreite + 2 * dp, y, x + (i + 1) * zellBreite - 2 * dp, y + tasteH));
        // Choice 0, the hint when one exists, is preselected, so lifting without moving commits
        // it.
        langWahl = 0;
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        invalidate();
    }

    /**
     * Acts on a released key by code: commits text, toggles shift, switches pages or passes the
     * code to the listener.
     */
    private void ausloesen(Taste k) {
        switch (k.code) {
            case 0:
                String s = k.text;
                // On the letter page the tap offset from the key center is reported first, divided
                // by the hit-area size. Example: 20 px right of center in a 100 px wide area gives
                // 0.2.
                if (layoutNr == L_BUCHSTABEN && isShift()) s = gross(s);
                // Lage des Tipps relativ zur Tastenmitte, auf die Trefferzone normiert.
                if (layoutNr == L_BUCHSTABEN && k.hitArea.width() > 0 && k.hitArea.height() > 0)
                    hoerer.tipp((tippX - k.bounds.centerX()) / k.hitArea.width(),
                            (tippY - k.bounds.centerY()) / k.hitArea.height());
                // nachZeichen then drops a one-shot shift after the character.
                hoerer.zeichen(s);
                nachZeichen();
                break;
            case K_SHIFT:
                // The order of checks matters. Caps turns fully off on any tap. A second tap
                // within 350 ms while shift is on sets caps. Any other tap toggles shift.
                long jetzt = SystemClock.uptimeMillis();
                if (caps) {
                    caps = false;
                    shift = false;
                } else if (shift && jetzt - letzterShift < 350) {
                    caps = true;
                } else {
                    shift = !shift;
                }
                letzterShift = jetzt;
                break;
            // Delete has no action on release; its effect comes from loeschenStart and
            // loeschenEnde.
            case K_DEL:
                break;
            case K_SPACE:
                hoerer.zeichen(" ");
                break;
            case K_SYM:
                wechsle(L_SYMBOLE);
                break;
          case K_SYM2:
                wechsle(L_SYMBOLE2);
                break;
            case K_ABC:
                wechsle(L_BUCHSTABEN);
                break;
            case K_EMOJI:
                wechsle(L_EMOJI);
                break;
            // Enter, and any other code without its own case, goes to the listener unchanged.
            default:
                hoerer.sonder(k.code);
                break;
        }
    }

    /**
     * A one-shot shift lasts for a single committed character; caps lock is kept.
     */
    private void nachZeichen() {
        if (shift && !caps) shift = false;
    }

    /**
     * Sends the standard keyboard-press haptic feedback; the constructor enables haptic feedback
     * on this view.
     */
    private void haptik() {
        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_PRESS);
    }
}
