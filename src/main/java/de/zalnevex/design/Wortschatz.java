/*
 * Keeps one process-wide keyboard vocabulary: a Schreibhilfe holding learned words, word pairs,
 * typo pairs, rejected corrections and per-character touch offsets, plus language models read from
 * app assets. The constructor starts a background thread that first reads the learned file under
 * the lock on hilfe, then sets geladen and loads the chosen language's models before the other
 * language's, then the validity list and the large lexicon. Each learning method forwards to hilfe
 * and then calls speichern. That call coalesces changes into one delayed write, which copies the
 * maps under hilfe's lock and writes a temp file that is renamed over the target.
 */
package de.zalnevex.design;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Gelernte Wörter und Sprachmodelle der Tastatur. Lädt im Hintergrund und speichert
 * Änderungen gebündelt in einer Datei.
 */
final class Wortschatz {

    /**
     * Tab-separated file in the app's files directory, read by gelerntLesen and written by
     * schreiben; the first field is the record type: w word count, p word pair count, f typo pair
     * count, a rejected correction count, v character with three floats.
     */
    private static final String DATEI = "gelernt_v2.tsv";
    /**
     * Older SharedPreferences store whose Integer entries are merged into the learned words on
     * load and then cleared.
     */
    private static final String ALTE_PREFS = "tastatur_woerter";

    private static Wortschatz instanz;

    private final Context app;
    private final Schreibhilfe hilfe = Schreibhilfe.leer();
    /**
     * Volatile because the loading thread sets it while other threads read it in istGeladen and
     * setModus.
     */
    private volatile boolean geladen;
    private boolean lexikonDa;
    private volatile boolean deDa, enDa;
    /**
     * Guarded by this; true while a delayed write is posted, so further changes in that window
     * schedule no second write.
     */
    private boolean speichernGeplant;
    private boolean gueltigDa;

    private Wortschatz(Context app) {
        this.app = app;
        hilfe.setModus(modus());
        // The constructor returns at once, before the file and assets are read, because loading
        // runs on this lower-priority thread.
        Thread hgr = new Thread(this::laden, "Zalnevex-Woerterbuch");
        hgr.setPriority(Thread.NORM_PRIORITY - 1);
        hgr.start();
    }

    /**
     * Synchronized so concurrent first calls create only one instance and start only one loading
     * thread; keeping the application context means no Activity is held.
     */
    static synchronized Wortschatz von(Context context) {
        if (instanz == null) {
            instanz = new Wortschatz(context.getApplicationContext());
        }
        return instanz;
    }

    /** Schlüssel der gewählten Sprache. */
    static final String K_SPRACHE = "sprache";

    String modus() {
        return app.getSharedPreferences("tastatur", Context.MODE_PRIVATE)
                .getString(K_SPRACHE, "de");
    }

    void setModus(String sprache) {
        app.getSharedPreferences("tastatur", Context.MODE_PRIVATE)
                .edit().putString(K_SPRACHE, sprache).apply();
        hilfe.setModus(sprache);
        // Fehlende Modelle der neuen Sprache nachladen.
        if (geladen && ((brauchtDe(sprache) && !deDa) || (brauchtEn(sprache) && !enDa))) {
            Thread hgr = new Thread(this::modelleLaden, "Zalnevex-Woerterbuch");
            hgr.setPriority(Thread.NORM_PRIORITY - 1);
            hgr.start();
        }
    }

    /**
     * Any value other than "en" needs German and any other than "de" needs English, so a value
     * that is neither needs both.
     */
    private static boolean brauchtDe(String sprache) { return !"en".equals(sprache); }
    private static boolean brauchtEn(String sprache) { return !"de".equals(sprache); }

    /**
     * Synchronized so a thread started by setModus waits for a running load and then finds the
     * flags set. deDa and enDa are only set on success, so a failed model is tried again on the
     * next call, while gueltigDa and lexikonDa are set even after a failure, so those are tried
     * once.
     */
    private synchronized void modelleLaden() {
        // Gewaehlte Sprache zuerst.
        String sprache = modus();
        if (brauchtDe(sprache) && !deDa) {
            Sprachmodell d = modellDe();
            if (d != null) { hilfe.setModelle(d, null); deDa = true; }
        }
        if (brauchtEn(sprache) && !enDa) {
            Sprachmodell e = modell("woerterbuch_en.nlw");
            if (e != null) { hilfe.setModelle(null, e); enDa = true; }
        }
        // Danach die andere Sprache.
        if (!deDa) {
            Sprachmodell d = modellDe();
            if (d != null) { hilfe.setModelle(d, null); deDa = true; }
        }
        if (!enDa) {
            Sprachmodell e = modell("woerterbuch_en.nlw");
            if (e != null) { hilfe.setModelle(null, e); enDa = true; }
        }
        // Gueltigkeitsliste, dann das grosse Lexikon; beide duerfen fehlen.
        if (!gueltigDa) {
            try { hilfe.setNurGueltig(Schreibhilfe.gueltigLesen(gueltigOeffnen())); }
            catch (IOException | RuntimeException e) { /* ohne Liste weiter */ }
            gueltigDa = true;
        }
        if (!lexikonDa) {
            try {
                // OutOfMemoryError is caught as well, so a lexicon too large for memory leaves the
                // keyboard working without it.
                hilfe.setLexikon(Lexikon.laden(app.getAssets().open("woerterbuch_de_gross.nlx")));
            } catch (IOException | RuntimeException | OutOfMemoryError e) {
                // ohne grosses Lexikon weiter
            }
            lexikonDa = true;
        }
    }

    /** Deutsche Wortliste plus Wortfolgen; die Folgentabelle ist fakultativ. */
    private Sprachmodell modellDe() {
        // The follow table is only attached when the base list loaded; if the table fails, the
        // list is still returned.
        Sprachmodell d = modell("woerterbuch_de.nlw");
        if (d != null) {
            try {
                d.setFolgen(Folgen.laden(app.getAssets().open("woerterbuch_de_folgen.nlf")));
            } catch (IOException | RuntimeException | OutOfMemoryError e) {
                // ohne Folgen tut es auch die bloße Liste
            }
        }
        return d;
    }

    /**
     * Null for a missing or unreadable asset; callers then leave their flag false.
     */
    private Sprachmodell modell(String asset) {
        try {
            return Sprachmodell.laden(app.getAssets().open(asset));
        } catch (IOException | RuntimeException e) {
            return null;          // fehlt oder kaputt
        }
    }

    private void laden() {
        // Holding hilfe's lock keeps schreiben from copying the maps while they are being filled.
        synchronized (hilfe) {
            gelerntLesen(hilfe);
        }
        // Set before the models load, so istGeladen is true once the learned data are in, even
        // while models are still loading.
        geladen = true;
        modelleLaden();
    }

    boolean istGeladen() { return geladen; }
    Schreibhilfe hilfe() { return hilfe; }

    /**
     * Each line is split at tabs and the record is picked by type and field count, e.g.
     * "w\tHaus\t3" adds 3 to Haus; duplicate keys are summed by merge. Unknown types or wrong
     * field counts are skipped, and a bad number skips only its own line.
     */
    private void gelerntLesen(Schreibhilfe into) {
        File f = new File(app.getFilesDir(), DATEI);
        if (f.exists()) {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    new FileInputStream(f), StandardCharsets.UTF_8))) {
                String zeile;
                while ((zeile = r.readLine()) != null) {
                    String[] teile = zeile.split("\t");
                    try {
                        if (teile.length == 3 && "w".equals(teile[0])) {
                            into.gelernt.merge(teile[1], Integer.parseInt(teile[2]), Integer::sum);
                        } else if (teile.length == 4 && "p".equals(teile[0])) {
                            into.gelerntBi.merge(teile[1] + "\t" + teile[2],
                                    Integer.parseInt(teile[3]), Integer::sum);
                        } else if (teile.length == 4 && "f".equals(teile[0])) {
                            into.tippfehler.computeIfAbsent(teile[1], k -> new HashMap<>())
                                    .merge(teile[2], Integer.parseInt(teile[3]), Integer::sum);
                        } else if (teile.length == 4 && "a".equals(teile[0])) {
                            into.abgelehnt.merge(teile[1] + "\t" + teile[2],
                                    Integer.parseInt(teile[3]), Integer::sum);
                        } else if (teile.length == 5 && "v".equals(teile[0]) && teile[1].length() == 1) {
                            into.versatz.put(teile[1].charAt(0),
                                    new float[]{Float.parseFloat(teile[2]),
                                            Float.parseFloat(teile[3]),
                                            Float.parseFloat(teile[4])});
                        }
                    } catch (NumberFormatException ignoriert) {
                        // kaputte Zeile wird uebergangen
                    }
                }
            } catch (IOException ignoriert) {
            }
        }
        // Einmalige Uebernahme aus dem alten Speicher.
        SharedPreferences alt = app.getSharedPreferences(ALTE_PREFS, Context.MODE_PRIVATE);
        Map<String, ?> daten = alt.getAll();
        // Integer values are merged and other types are dropped; the old store is then cleared and
        // a save is scheduled so the migrated words reach the file.
        if (!daten.isEmpty()) {
            for (Map.Entry<String, ?> e : daten.entrySet()) {
                if (e.getValue() instanceof Integer) {
                    into.gelernt.merge(e.getKey(), (Integer) e.getValue(), Integer::sum);
                }
            }
            alt.edit().clear().apply();
            speichern();
        }
    }

    void lernen(String wort, String vorwort, boolean mitFolge, int anzahl) {
        hilfe.lernen(wort, vorwort, mitFolge, anzahl);
        speichern();
    }

    void versatzLernen(String wort, String vorwort, float[] vers) {
        // Without offsets nothing is learned and no save is scheduled.
        if (vers == null) return;
        hilfe.versatzLernen(wort, vorwort, vers);
        speichern();
    }

    void tippfehlerLernen(String falsch, String richtig) {
        hilfe.tippfehlerLernen(falsch, richtig);
        speichern();
    }

    /** Diese Korrektur wurde wieder zurueckgenommen. */
    void korrekturAbgelehnt(String aus, String zu) {
        hilfe.korrekturAbgelehnt(aus, zu);
        speichern();
    }

    void verlernen(String wort, String vorwort, boolean mitFolge, int staerke) {
        hilfe.verlernen(wort, vorwort, mitFolge, staerke);
        speichern();
    }

    void behalten(String wort, String vorwort) {
        hilfe.behalten(wort, vorwort);
        speichern();
    }

    /**
     * Clears memory, the old store and the file.
     */
    void vergessen() {
        hilfe.vergessen();
        app.getSharedPreferences(ALTE_PREFS, Context.MODE_PRIVATE).edit().clear().apply();
        new File(app.getFilesDir(), DATEI).delete();
    }

    int anzahlGelernt() {
        return hilfe.gelernt.size();
    }

    /** Bündelt Änderungen: ein Schreiben je 4 Sekunden. */
    private synchronized void speichern() {
        // For example, ten changes within 4 seconds give one write. The flag is reset on the main
        // thread before the writing thread starts, so later changes schedule the next write.
        if (speichernGeplant) {
            return;
        }
        speichernGeplant = true;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            synchronized (this) {
                speichernGeplant = false;
            }
            Thread io = new Thread(this::schreiben, "Zalnevex-Lernen");
            io.start();
        }, 4000);
    }

    private void schreiben() {
        Schreibhilfe h = hilfe;
        Map<Character, float[]> versatzKopie = new HashMap<>();
        List<String> zeilen = new ArrayList<>();
        Map<String, Integer> gelernt;
        Map<String, Integer> gelerntBi;
        // Unter der Sperre nur kopieren, geschrieben wird danach.
        synchronized (h) {
            for (Map.Entry<String, HashMap<String, Integer>> e : h.tippfehler.entrySet()) {
                for (Map.Entry<String, Integer> f : e.getValue().entrySet()) {
                    zeilen.add("f\t" + e.getKey() + "\t" + f.getKey() + "\t" + f.getValue());
                }
            }
            for (Map.Entry<String, Integer> e : h.abgelehnt.entrySet()) {
                zeilen.add("a\t" + e.getKey() + "\t" + e.getValue());
            }
            gelernt = new HashMap<>(h.gelernt);
            gelerntBi = new HashMap<>(h.gelerntBi);
            for (Map.Entry<Character, float[]> e : h.versatz.entrySet()) {
                versatzKopie.put(e.getKey(), e.getValue().clone());
            }
        }

        File ziel = new File(app.getFilesDir(), DATEI);
        File tmp = new File(app.getFilesDir(), DATEI + ".tmp");
        // Writing to a temp file and renaming it afterwards means a failed write leaves the
        // previous file as it was; on IOException the method returns before the rename.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, Integer> e : gelernt.entrySet()) {
                w.write("w\t" + e.getKey() + "\t" + e.getValue() + "\n");
            }
            for (Map.Entry<String, Integer> e : gelerntBi.entrySet()) {
                w.write("p\t" + e.getKey() + "\t" + e.getValue() + "\n");
            }
            for (String zeile : zeilen) {
                w.write(zeile + "\n");
            }
            for (Map.Entry<Character, float[]> e : versatzKopie.entrySet()) {
                float[] v = e.getValue();
                // Locale.ROOT keeps a dot as decimal separator so Float.parseFloat can read the
                // values back; they are rounded to 3, 3 and 1 decimals.
                w.write(String.format(Locale.ROOT, "v\t%c\t%.3f\t%.3f\t%.1f%n",
                        e.getKey(), v[0], v[1], v[2]));
            }
        } catch (IOException ignoriert) {
            return;
        }
        tmp.renameTo(ziel);
    }

    /**
     * Prefers the plain asset and falls back to the .gz name; if both fail, the second IOException
     * reaches modelleLaden, which carries on without the list.
     */
    private InputStream gueltigOeffnen() throws IOException {
        try {
            return app.getAssets().open("woerterbuch_de_gueltig.txt");
        } catch (IOException frisch) {
            // sonst die gepackte Fassung
            return app.getAssets().open("woerterbuch_de_gueltig.txt.gz");
        }
    }
}
