/*
 * Tests the Tastatur input method and its Wortschatz store under Robolectric. starten builds a
 * bare activity with an EditText and creates the service, then waits for the store's deDa, enDa
 * and lexikonDa flags. It sets the input connection, editor info and input view into
 * InputMethodService's private fields before calling onStartInput and onStartInputView, so keys
 * sent by the tests land in the real field. tippen waits until buch equals buchWurf before
 * suggestions are read. Later tests call the Schreibhilfe engine directly and check learned data
 * across a reload.
 */
package de.zalnevex.design;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import de.zalnevex.Apps;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TastaturTest {

    private Context c;
    private Tastatur t;
    private TastaturView view;
    private EditText feld;
    /**
     * The editor action id the field last received; it stays -1 until Enter fires one.
     */
    private int aktion = -1;

    @Before
    public void neu() throws Exception {
        c = RuntimeEnvironment.getApplication();
        // Clearing the static instanz field means the next Wortschatz.von call does not reuse a
        // store left by an earlier test.
        setzen(Wortschatz.class, null, "instanz", null);
    }

    /** Dienst wie vom System: create, Ansicht, Eingabe in ein echtes Textfeld. */
    private void starten(int art) throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        feld = new EditText(a);
        feld.setInputType(art);
        feld.setImeOptions(EditorInfo.IME_ACTION_SEND);
        feld.setOnEditorActionListener((v, id, e) -> { aktion = id; return true; });
        a.setContentView(feld);
        t = Robolectric.buildService(Tastatur.class).create().get();
        warteGeladen();
        EditorInfo info = new EditorInfo();
        // These fields are normally filled by the system. Setting them by reflection lets the
        // service reach the EditText and its EditorInfo, which getCurrentInputEditorInfo later
        // returns.
        setzen(android.inputmethodservice.InputMethodService.class, t, "mStartedInputConnection",
                feld.onCreateInputConnection(info));
        setzen(android.inputmethodservice.InputMethodService.class, t, "mInputEditorInfo", info);
        view = (TastaturView) t.onCreateInputView();
        setzen(android.inputmethodservice.InputMethodService.class, t, "mInputView", view);
        t.onStartInput(info, false);
        t.onStartInputView(info, false);
        Apps.warten();
    }

    private void warteGeladen() throws Exception {
        Wortschatz w = Wortschatz.von(c);
        Apps.bis(() -> feld(w, "deDa") && feld(w, "enDa") && feld(w, "lexikonDa"));
    }

    /**
     * Reads a private Boolean field by name. A missing field becomes an AssertionError, so the
     * helper can be called inside a lambda without a checked exception.
     */
    private static boolean feld(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (Boolean) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * getDeclaredField only finds fields declared in the named class, so the class is passed
     * explicitly; fields of InputMethodService are not visible through the Tastatur subclass. A
     * null o sets a static field.
     */
    private static void setzen(Class<?> k, Object o, String name, Object wert) throws Exception {
        Field f = k.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, wert);
    }

    private static Object lesen(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private void tippen(String text) throws Exception {
        // Each character goes through zeichen separately. The selection update then puts the
        // cursor at the end of the field before the wait on buch and buchWurf.
        for (char z : text.toCharArray()) t.zeichen(String.valueOf(z));
        t.onUpdateSelection(0, 0, feld.length(), feld.length(), -1, -1);
        Apps.bis(() -> {
            try {
                return lesen(t, "buch").equals(lesen(t, "buchWurf"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * The suggestion strings the view holds in its private vorschlaege array.
     */
    private List<String> leiste() throws Exception {
        return Arrays.asList((String[]) lesen(view, "vorschlaege"));
    }

    private String text() {
        return feld.getText().toString();
    }

    /**
     * Plain text with sentence capitalisation, which is why shift is already on at the empty
     * start.
     */
    private static final int TEXT = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;

    @Test
    public void tippenShiftLoeschenEnterUndSymbole() throws Exception {
        starten(TEXT);
        assertTrue(view.isShift());
        tippen("Hi");
        assertFalse(view.isShift());
        assertEquals("Hi", text());
        // loeschenStart followed at once by loeschenEnde removes one character. Holding it for 600
        // ms of looper time before releasing also removes the remaining H.
        t.loeschenStart();
        t.loeschenEnde();
        assertEquals("H", text());
        t.loeschenStart();
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        t.loeschenEnde();
        assertEquals("", text());
        // Enter triggers the field's IME action, IME_ACTION_SEND, which the listener stores in
        // aktion.
        t.sonder(TastaturView.K_ENTER);
        assertEquals(EditorInfo.IME_ACTION_SEND, aktion);

        // A number field switches the view to layout 1.
        starten(InputType.TYPE_CLASS_NUMBER);
        assertEquals(1, (int) lesen(view, "layoutNr"));
    }

    @Test
    public void vorschlaegeErsetzenUndAutokorrekturMitRuecknahme() throws Exception {
        starten(TEXT);
        // Choosing a suggestion replaces the typed fragment and adds a space. Autp followed by a
        // space is corrected to Auto, and a delete right after that reverts the correction and
        // drops the space.
        tippen("Arb");
        assertTrue(leiste().toString(), leiste().contains("Arbeit"));
        t.vorschlag("Arbeit");
        assertEquals("Arbeit ", text());
        tippen("Autp");
        t.zeichen(" ");
        assertEquals("Arbeit Auto ", text());
        t.loeschenStart();
        t.loeschenEnde();
        assertEquals("Arbeit Autp", text());
    }

    @Test
    public void gelerntesWirdGespeichertVorgeschlagenUndVergessen() throws Exception {
        starten(TEXT);
        // Typing the new word twice teaches it. After 5 s of looper time the learned data reach
        // gelernt_v2.tsv, where the tab-separated line w, word, count 2 must appear.
        tippen("Zalnevex ");
        tippen("Zalnevex ");
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        File datei = new File(c.getFilesDir(), "gelernt_v2.tsv");
        Apps.bis(datei::exists);
        assertTrue(new String(java.nio.file.Files.readAllBytes(datei.toPath()), StandardCharsets.UTF_8)
                .contains("w\tZalnevex\t2"));
        tippen("Zal");
        assertTrue(leiste().toString(), leiste().contains("Zalnevex"));
        // vergessen must delete the file and leave no learned words.
        Wortschatz.von(c).vergessen();
        assertFalse(datei.exists());
        assertEquals(0, Wortschatz.von(c).anzahlGelernt());
    }

    @Test
    public void wischenWechseltDieSpracheUndDieVorschlaegeFolgen() throws Exception {
        starten(TEXT);
        // chi brings no children while mode de is active. Each sprache(1) steps from de to en, to
        // beide and back to de, and the choice is stored under sprache in the tastatur
        // preferences.
        tippen("chi");
        assertFalse(leiste().toString(), leiste().contains("children"));
        t.sprache(1);
        Apps.warten();
        assertEquals("en", Wortschatz.von(c).modus());
        assertTrue(leiste().toString(), leiste().contains("children"));
        t.sprache(1);
        assertEquals("beide", c.getSharedPreferences("tastatur", 0).getString("sprache", null));
        t.sprache(1);
        assertEquals("de", Wortschatz.von(c).modus());
    }

    @Test
    public void designfarbenUndTippton() throws Exception {
        // The tap sound is switched off before start, so the view's ton begins with an false. The
        // key and accent colours must equal the tastatur colours of the active design package.
        // Restarting the input view afterwards picks up tippton again.
        c.getSharedPreferences("tastatur", 0).edit().putBoolean("tippton", false).apply();
        starten(TEXT);
        DesignPaket.TastaturFarben f = DesignPakete.aktiv(c).tastatur;
        assertEquals(f.taste, (int) lesen(view, "FARBE_TASTE"));
        assertEquals(f.akzent, (int) lesen(view, "FARBE_AKZENT"));
        assertFalse((Boolean) lesen(view.ton, "an"));
        c.getSharedPreferences("tastatur", 0).edit().putBoolean("tippton", true).apply();
        t.onStartInputView(t.getCurrentInputEditorInfo(), true);
        assertTrue((Boolean) lesen(view.ton, "an"));
    }

    @Test
    public void seiteAendertEinstellungenUndSetztMitRueckgaengigZurueck() throws Exception {
        // Six clicks on the larger button are enough to reach HOEHE_MAX. The switch changes and
        // the language click are written straight to the tastatur preferences.
        Activity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(c, MainActivity.class).putExtra("seite", Navigation.TASTATUR)).setup().get();
        warteGeladen();
        SharedPreferences p = c.getSharedPreferences("tastatur", 0);
        ViewGroup seite = a.findViewById(R.id.seiteTastatur);
        for (int i = 0; i < 6; i++) Apps.suchen(seite, a.getString(R.string.ts_groesser)).performClick();
        assertEquals(TastaturMasse.HOEHE_MAX, p.getInt("hoehe_prozent", 0));
        Apps.suchen(seite, a.getString(R.string.tastatur_en)).performClick();
        assertEquals("en", p.getString("sprache", null));
        ((Switch) Apps.suchen(seite, a.getString(R.string.ts_tippton))).setChecked(false);
        ((Switch) Apps.suchen(seite, a.getString(R.string.ts_autokorrektur))).setChecked(false);
        assertFalse(p.getBoolean("tippton", true) || p.getBoolean("autokorrektur", true));
        Apps.suchen(seite, a.getString(R.string.ts_einstellungen)).performClick();
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS,
                shadowOf(a).getNextStartedActivity().getAction());

        // Reset restores 100 percent height, language de and both switches on. The undo offered
        // afterwards in the window must bring back the earlier height, language and tap-sound
        // setting.
        Apps.suchen(seite, a.getString(R.string.ts_zuruecksetzen)).performClick();
        assertEquals(100, p.getInt("hoehe_prozent", 0));
        assertEquals("de", p.getString("sprache", null));
        assertTrue(p.getBoolean("tippton", false) && p.getBoolean("autokorrektur", false));
        Apps.suchen(a.getWindow().getDecorView(),
                a.getString(de.zalnevex.launcher.R.string.nll_rg_rueckgaengig)).performClick();
        assertEquals(TastaturMasse.HOEHE_MAX, p.getInt("hoehe_prozent", 0));
        assertEquals("en", Wortschatz.von(c).modus());
        assertFalse(p.getBoolean("tippton", true));
    }

    // ─── Schreibhilfe ──────────────────────────────────────────────────

    @Test
    public void rangfolgeUndKorrekturregeln() throws Exception {
        Schreibhilfe h = Wortschatz.von(c).hilfe();
        warteGeladen();
        // Mitte: bester Vorschlag, links das Getippte; am Satzanfang groß.
        String[] r = h.vorschlaege("<s>", "<s>", "Arb", null);
        assertEquals("Arb", r[0]);
        assertTrue(r[1].startsWith("Arb"));
        // Bekannte Wörter bleiben, Tippfehler werden korrigiert, Großschreibung folgt dem Getippten.
        assertNull(h.korrektur(null, null, "Auto"));
        assertEquals("Auto", h.korrektur(null, null, "Autp"));
        assertEquals("AUTO", h.korrektur(null, null, "AUTP"));
        // Hauptwort klein getippt: groß.
        assertEquals("Arbeit", h.korrektur(null, null, "arbeit"));
        // Abgelehnt: nicht wieder; ein gelernter Tippfehler hebt die Ablehnung auf.
        h.korrekturAbgelehnt("Autp", "Auto");
        assertNull(h.korrektur(null, null, "Autp"));
        h.tippfehlerLernen("Autp", "Auto");
        assertEquals("Auto", h.korrektur(null, null, "Autp"));
        // Ein Wort gilt erst ab zweimal gelernt als bekannt.
        h.lernen("Quaxel", null, true, 1);
        assertFalse(h.bekannt("Quaxel"));
        h.lernen("Quaxel", null, true, 1);
        assertTrue(h.bekannt("Quaxel"));
    }

    @Test
    public void gelernteDatenUeberstehenNeustartUndGueltigListeAuchGepackt() throws Exception {
        // Learns a word with predecessor and count, a typo pair, a rejected correction and key
        // offsets, then waits for gelernt_v2.tsv. Clearing instanz makes von build a new store,
        // whose tables must equal the old ones and whose offsets for 'a' must match within 0.001.
        Wortschatz w = Wortschatz.von(c);
        warteGeladen();
        w.lernen("Quaxel", "mein", true, 3);
        w.tippfehlerLernen("Qaxel", "Quaxel");
        w.korrekturAbgelehnt("Autp", "Auto");
        w.versatzLernen("Auto", null, new float[]{0.5f, -0.25f, 0, 0, 0, 0, 0, 0});
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        File datei = new File(c.getFilesDir(), "gelernt_v2.tsv");
        Apps.bis(datei::exists);
        Schreibhilfe alt = w.hilfe();

        setzen(Wortschatz.class, null, "instanz", null);
        Schreibhilfe h = Wortschatz.von(c).hilfe();
        warteGeladen();
        assertEquals(alt.gelernt, h.gelernt);
        assertEquals(alt.gelerntBi, h.gelerntBi);
        assertEquals(alt.tippfehler, h.tippfehler);
        assertEquals(alt.abgelehnt, h.abgelehnt);
        assertArrayEquals(alt.versatz.get('a'), h.versatz.get('a'), 1e-3f);

        // gueltigLesen reads a gzip stream with one word per line. Each word is lowercased and
        // empty lines are skipped, so the result is exactly haus and baum.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(b)) {
            gz.write("Haus\nBAUM\n\n".getBytes(StandardCharsets.UTF_8));
        }
        Set<String> s = Schreibhilfe.gueltigLesen(new ByteArrayInputStream(b.toByteArray()));
        assertEquals(Set.of("haus", "baum"), s);
    }

}
