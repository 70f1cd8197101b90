/*
 * Turns key events from TastaturView into edits on the current InputConnection and, in plain text
 * fields, runs a suggestion bar, autocorrection and learning through Wortschatz. Each new field
 * sets suggestions, learning, layout and the enter label from the editor's input type and options.
 * Every selection change refreshes shift and recomputes the bar on a background thread; the main
 * thread applies the result only if the context still matches. Space can replace the word with a
 * correction, and the next delete can undo that through the stored Rueckgabe. Touch offsets
 * reported by tipp are collected per letter and handed over when the word is learned.
 */
package de.zalnevex.design;

import android.content.Context;
import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Die Tastatur als Eingabemethode: tippt, schlägt vor, korrigiert und lernt. */
public class Tastatur extends InputMethodService implements TastaturView.Hoerer {

    /** Sprachen der Wischgeste; alles außer "de" und "en" heißt beide. */
    private static final String[] MODI = {"de", "en", "beide"};
    /**
     * The first repeat comes 400 ms after the delete key goes down, then one delete every 50 ms
     * while it is held.
     */
    private static final long LOESCHEN_ERST_MS = 400, LOESCHEN_TAKT_MS = 50;

    /**
     * Runs the delete repeat and carries background results back to the main thread, where the
     * view may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs bar computations one at a time, in the order they were requested.
     */
    private final ExecutorService hintergrund = Executors.newSingleThreadExecutor();
    private Wortschatz wortschatz;
    private TastaturView view;
    private String designKennung;
    /**
     * Both are set per field in onStartInputView; learning is never on without suggestions.
     */
    private boolean vorschlaegeAn, lernenAn;
    /** Kontext jetzt und der, zu dem die Leiste berechnet wurde. */
    private String p2, buch, p2Wurf, buchWurf, autoWurf;
    /**
     * Undo record of the last replacement made by space or a bar tap; any other key, enter or a
     * new field clears it, and the next delete uses it up. rueckgabeAuto marks a replacement made
     * by autocorrection at space.
     */
    private VorschlagSchutz.Rueckgabe rueckgabe;
    private boolean rueckgabeAuto;
    /** Tippversätze {dx, dy} je Buchstabe des laufenden Worts. */
    private final float[] tipps = new float[64];
    /**
     * Counts floats, two per letter, so the 64-float buffer holds offsets for 32 letters.
     */
    private int tippAnzahl;
    /**
     * tippOffen means an offset came in and no key has used it yet; tippsGueltig turns false once
     * a letter arrives without an offset or with a full buffer, and then the word's offsets are
     * not learned.
     */
    private boolean tippOffen, tippsGueltig = true;
    private float tippDx, tippDy;

    /**
     * Reposts itself, so deleting goes on until loeschenEnde, onFinishInput or onDestroy removes
     * the callback.
     */
    private final Runnable loeschenWiederholen = new Runnable() {
        @Override
        public void run() {
            loeschen();
            handler.postDelayed(this, LOESCHEN_TAKT_MS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        wortschatz = Wortschatz.von(this);
    }

    @Override
    public View onCreateInputView() {
        // The old view's sound player is released before a new view with its own player replaces
        // it.
        if (view != null && view.ton != null) view.ton.freigeben();
        DesignPaket d = DesignPakete.aktiv(this);
        designKennung = d.kennung();
        view = new TastaturView(this, this);
        view.ton = new TastenTon(this, TastenKlang.profil(d.id, d.tastatur.klang));
        // Passes window insets on to the view and returns them unchanged.
        view.setOnApplyWindowInsetsListener((v, insets) -> {
            ((TastaturView) v).insetsAnwenden(insets);
            return insets;
        });
        return view;
    }

    @Override
    public void onStartInputView(EditorInfo info, boolean neustart) {
        super.onStartInputView(info, neustart);
        // Anderes Design gewählt: Ansicht neu bauen.
        if (!DesignPakete.aktiv(this).kennung().equals(designKennung)) setInputView(onCreateInputView());
        view.hoeheAktualisieren();
        view.ton.einstellen(TastenTon.eingeschaltet(this));
        // The class and variation masks split inputType; a password field, for example, is class
        // TEXT with variation PASSWORD, so it gets no suggestions.
        int klasse = info.inputType & InputType.TYPE_MASK_CLASS;
        int art = info.inputType & InputType.TYPE_MASK_VARIATION;
        vorschlaegeAn = klasse == InputType.TYPE_CLASS_TEXT
                && art != InputType.TYPE_TEXT_VARIATION_PASSWORD
                && art != InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                && art != InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
                && art != InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                && art != InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS
                && art != InputType.TYPE_TEXT_VARIATION_URI
                && (info.inputType & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) == 0;
        // Learning also needs the editor not to forbid personalized learning.
        lernenAn = vorschlaegeAn
                && (info.imeOptions & EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING) == 0;
        view.setVorschlaegeAn(vorschlaegeAn);
        // Number, phone and date fields open on the symbol layer.
        if (klasse == InputType.TYPE_CLASS_NUMBER || klasse == InputType.TYPE_CLASS_PHONE
                || klasse == InputType.TYPE_CLASS_DATETIME) {
            view.zeigeSymbole();
        } else {
            view.zeigeBuchstaben();
        }
        // With NO_ENTER_ACTION or an action aktionText does not know, enter shows the return arrow
        // and the flag tells the view it is not an action label.
        String aktion = (info.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0 ? null
                : aktionText(info.imeOptions & EditorInfo.IME_MASK_ACTION);
        view.setEnter(aktion != null ? aktion : "\u21B5", aktion != null);
        view.setSprache(spracheName(wortschatz.modus()));
        // A new field starts with no undo record, a stale bar and no offsets, so nothing carries
        // over from the last field.
        rueckgabe = null;
        p2Wurf = null;
        tippsLeeren();
        shiftAktualisieren();
        aktualisieren();
    }

    @Override
    public void onFinishInput() {
        super.onFinishInput();
        // Stops the delete repeat so it cannot go on deleting in the next field.
        handler.removeCallbacks(loeschenWiederholen);
        rueckgabe = null;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(loeschenWiederholen);
        hintergrund.shutdownNow();
        if (view != null && view.ton != null) view.ton.freigeben();
        super.onDestroy();
    }

    @Override
    public void onUpdateSelection(int altAnfang, int altEnde, int anfang, int ende,
                                  int kandAnfang, int kandEnde) {
        super.onUpdateSelection(altAnfang, altEnde, anfang, ende, kandAnfang, kandEnde);
        // Every selection change, including those caused by this keyboard's own commits, refreshes
        // shift and the bar.
        shiftAktualisieren();
        aktualisieren();
    }

    // MARK: - TastaturView.Hoerer

    @Override
    public void zeichen(String text) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        rueckgabe = null;
        if (" ".equals(text)) {
            leerzeichen(ic);
            return;
        }
        char c = text.charAt(0);
        // A letter takes the pending offset pair; when there is none or the buffer is full, the
        // whole word loses its offsets.
        if (text.length() == 1 && Character.isLetter(c)) {
            if (tippOffen && tippAnzahl + 2 <= tipps.length) {
                tipps[tippAnzahl++] = tippDx;
                tipps[tippAnzahl++] = tippDy;
            } else {
                tippsGueltig = false;
            }
        } else if (!wortZeichen(c)) {
            wortLernen(kontext(ic));
        }
        tippOffen = false;
        ic.commitText(text, 1);
    }

    @Override
    public void sonder(int code) {
        // The word before the cursor is learned first so that the newline does not change its
        // context.
        if (code == TastaturView.K_ENTER) {
            InputConnection ic = getCurrentInputConnection();
            if (ic != null) wortLernen(kontext(ic));
            rueckgabe = null;
            // Aktion des Editors, sonst Zeilenumbruch.
            sendKeyChar('\n');
        } else if (code == -80) {
            // Code -80 opens the system input method picker.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.showInputMethodPicker();
        }
    }

    @Override
    public void loeschenStart() {
        // The first delete happens at once; repeating starts only after the longer first delay.
        loeschen();
        handler.postDelayed(loeschenWiederholen, LOESCHEN_ERST_MS);
    }

    @Override
    public void loeschenEnde() {
        handler.removeCallbacks(loeschenWiederholen);
    }

    @Override
    public void tipp(float dx, float dy) {
        tippDx = dx;
        tippDy = dy;
        tippOffen = true;
    }

    @Override
    public void sprache(int richtung) {
        // An unknown mode gives index -1 and counts as "beide"; floorMod wraps around, so "de" (0)
        // with richtung -1 lands on index 2.
        int i = Arrays.asList(MODI).indexOf(wortschatz.modus());
        String modus = MODI[Math.floorMod((i < 0 ? 2 : i) + richtung, MODI.length)];
        wortschatz.setModus(modus);
        view.setSprache(spracheName(modus));
        // Clearing p2Wurf marks the bar stale, so leisteAktuell fails until a new result arrives
        // for the new mode.
        p2Wurf = null;
        aktualisieren();
    }

    @Override
    public void vorschlag(String wort) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        String[] k = kontext(ic);
        // k[2] is the partial word before the cursor; it is replaced by the chosen word plus a
        // space.
        ersetzen(ic, k[2], wort + " ");
        // Lets an immediate delete restore the typed word.
        rueckgabe = new VorschlagSchutz.Rueckgabe(k[2], wort, k[1]);
        rueckgabeAuto = false;
        if (lernenAn) {
            // Choosing the typed word itself keeps it, and if the bar's correction belonged to
            // this exact context that correction is recorded as rejected.
            if (wort.equals(k[2])) {
                // Das Getippte statt der Korrektur gewählt.
                wortschatz.behalten(wort, k[1]);
                if (autoWurf != null && VorschlagSchutz.leisteAktuell(p2(k), k[2], p2Wurf, buchWurf)) {
                    wortschatz.korrekturAbgelehnt(wort, autoWurf);
                }
            } else {
                // Any other choice is learned, and also learned as a typo mapping when the record
                // counts it as a correction.
                wortschatz.lernen(wort, k[1], true, 1);
                if (rueckgabe.warKorrektur()) wortschatz.tippfehlerLernen(k[2], wort);
            }
        }
        tippsLeeren();
    }

    // MARK: - Eingabe

    private void leerzeichen(InputConnection ic) {
        String[] k = kontext(ic);
        String korr = null;
        // Corrects only a non-empty word with suggestions and the setting on; the bar's correction
        // is reused while the bar matches this context, otherwise one is computed here on the main
        // thread.
        if (!k[2].isEmpty() && vorschlaegeAn && autokorrektur()) {
            korr = VorschlagSchutz.leisteAktuell(p2(k), k[2], p2Wurf, buchWurf) ? autoWurf
                    : wortschatz.hilfe().korrektur(k[0], k[1], k[2]);
        }
        // A correction equal to the typed word counts as no correction.
        if (korr != null && !korr.equals(k[2])) {
            ersetzen(ic, k[2], korr + " ");
            rueckgabe = new VorschlagSchutz.Rueckgabe(k[2], korr, k[1]);
            rueckgabeAuto = true;
            if (lernenAn) wortschatz.lernen(korr, k[1], true, 1);
            tippsLeeren();
        } else {
            wortLernen(k);
            ic.commitText(" ", 1);
        }
    }

    /** Ein Zeichen löschen; direkt nach einer Korrektur oder einem Vorschlag: diesen zurücknehmen. */
    private void loeschen() {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        // The record is taken and cleared first, so a second delete works normally.
        VorschlagSchutz.Rueckgabe r = rueckgabe;
        rueckgabe = null;
        // Undoes only while the text before the cursor still matches what the replacement left.
        if (r != null && r.passt(ic.getTextBeforeCursor(r.loeschen(), 0))) {
            ic.beginBatchEdit();
            ic.deleteSurroundingText(r.loeschen(), 0);
            ic.commitText(r.wiederherstellen(), 1);
            ic.endBatchEdit();
            if (lernenAn) {
                // The undone word is unlearned; for an autocorrection or a correction the typed
                // word is also kept and the correction marked rejected.
                wortschatz.verlernen(r.wort, r.kontext, true, 1);
                if (rueckgabeAuto || r.warKorrektur()) {
                    wortschatz.korrekturAbgelehnt(r.alt, r.wort);
                    wortschatz.behalten(r.alt, r.kontext);
                }
            }
            return;
        }
        CharSequence auswahl = ic.getSelectedText(0);
        if (auswahl != null && auswahl.length() > 0) {
            ic.commitText("", 1);
        } else {
            CharSequence vorher = ic.getTextBeforeCursor(1, 0);
            // With nothing before the cursor a raw DEL key event goes to the editor; otherwise one
            // code point is removed, so a surrogate pair goes as a whole.
            if (vorher == null || vorher.length() == 0) sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
            else ic.deleteSurroundingTextInCodePoints(1, 0);
        }
        // Drops the last offset pair; three letters (6 floats) become 4.
        if (tippAnzahl >= 2) tippAnzahl -= 2;
    }

    private static void ersetzen(InputConnection ic, String alt, String neu) {
        // The batch makes deleting alt.length() characters and committing neu reach the editor as
        // one edit.
        ic.beginBatchEdit();
        ic.deleteSurroundingText(alt.length(), 0);
        ic.commitText(neu, 1);
        ic.endBatchEdit();
    }

    private void wortLernen(String[] k) {
        if (lernenAn && !k[2].isEmpty()) {
            wortschatz.lernen(k[2], k[1], true, 1);
            // Offsets are learned only with exactly one pair per letter, for example 8 floats for
            // "Haus"; copyOf passes only the filled part.
            if (tippsGueltig && tippAnzahl == 2 * k[2].length()) {
                wortschatz.versatzLernen(k[2], k[1], Arrays.copyOf(tipps, tippAnzahl));
            }
        }
        tippsLeeren();
    }

    private void tippsLeeren() {
        tippAnzahl = 0;
        tippsGueltig = true;
        tippOffen = false;
    }

    private void shiftAktualisieren() {
        EditorInfo info = getCurrentInputEditorInfo();
        InputConnection ic = getCurrentInputConnection();
        if (view == null || ic == null || info == null) return;
        // Shift is on when the editor reports a caps mode at the cursor; TYPE_NULL fields never
        // get it.
        view.setShift(info.inputType != InputType.TYPE_NULL && ic.getCursorCapsMode(info.inputType) != 0);
    }

    /** Leiste im Hintergrund neu berechnen; veraltete Ergebnisse verfallen. */
    private void aktualisieren() {
        InputConnection ic = getCurrentInputConnection();
        if (view == null || ic == null || !vorschlaegeAn) return;
        String[] k = kontext(ic);
        String p = p2(k), b = k[2];
        // The latest requested context; results for any older request are dropped when they come
        // back.
        p2 = p;
        buch = b;
        boolean auto = autokorrektur();
        Schreibhilfe h = wortschatz.hilfe();
        hintergrund.execute(() -> {
            // On the background thread: the correction first, then suggestions that are given that
            // correction.
            String korr = auto && !b.isEmpty() ? h.korrektur(k[0], k[1], b) : null;
            String[] liste = h.vorschlaege(k[0], k[1], b, korr);
            handler.post(() -> {
                // Back on the main thread, the result is dropped if p2 or buch changed since it
                // was requested.
                if (!VorschlagSchutz.leisteAktuell(p2, buch, p, b)) return;
                // Remembers which context the bar and its correction belong to, for leerzeichen
                // and vorschlag.
                p2Wurf = p;
                buchWurf = b;
                autoWurf = korr;
                view.setVorschlaege(liste, korr != null);
            });
        });
    }

    private boolean autokorrektur() {
        return getSharedPreferences(TastaturMasse.PREFS, Context.MODE_PRIVATE)
                .getBoolean("autokorrektur", true);
    }

    private static String p2(String[] k) {
        // String concatenation turns a null word into "null", so {"<s>", null, "Ha"} gives "<s>
        // null".
        return k[0] + " " + k[1];
    }

    private static String[] kontext(InputConnection ic) {
        // Only the last 64 characters before the cursor are looked at.
        return kontext(ic.getTextBeforeCursor(64, 0));
    }

    /**
     * {vorvor, vor, wort}: das Wort am Cursor und die zwei davor; "<s>" am Satzanfang, "," nach
     * einem Komma, null wenn unbekannt.
     */
    static String[] kontext(CharSequence vorher) {
        // Example: "Ich sah, den Ba" gives k[2] "Ba", then "den" for k[1], then the comma for
        // k[0]: {",", "den", "Ba"}.
        String t = vorher == null ? "" : vorher.toString();
        String[] k = new String[3];
        int e = anfang(t, t.length());
        k[2] = t.substring(e);
        for (int i = 1; i >= 0; i--) {
            while (e > 0 && t.charAt(e - 1) == ' ') e--;
            // The start of the text counts like a full stop, so the slot gets "<s>".
            char c = e > 0 ? t.charAt(e - 1) : '.';
            if (c == '.' || c == '!' || c == '?' || c == '\n') {
                k[i] = "<s>";
                break;
            }
            if (c == ',') {
                k[i] = ",";
                e--;
                continue;
            }
            int a = anfang(t, e);
            // Any other character that is not part of a word, such as a digit, stops the search
            // and leaves the slot null.
            if (a == e) break;
            k[i] = t.substring(a, e);
            e = a;
        }
        return k;
    }

    private static int anfang(String t, int e) {
        while (e > 0 && wortZeichen(t.charAt(e - 1))) e--;
        return e;
    }

    private static boolean wortZeichen(char c) {
        return Character.isLetter(c) || c == '\'' || c == '-';
    }

    private static String aktionText(int aktion) {
        switch (aktion) {
            case EditorInfo.IME_ACTION_GO: return "Los";
            case EditorInfo.IME_ACTION_SEARCH: return "Suchen";
            case EditorInfo.IME_ACTION_SEND: return "Senden";
            case EditorInfo.IME_ACTION_NEXT: return "Weiter";
            case EditorInfo.IME_ACTION_DONE: return "Fertig";
            case EditorInfo.IME_ACTION_PREVIOUS: return "Zurück";
            default: return null;
        }
    }

    private String spracheName(String modus) {
        // Any mode other than "de" or "en" shows the label for both languages.
        return getString("de".equals(modus) ? R.string.tastatur_de
                : "en".equals(modus) ? R.string.tastatur_en : R.string.tastatur_beide);
    }
}
