/*
 * Ranks word suggestions and picks autocorrections by merging scores from one or both language
 * models (chosen by the mode), a German lexicon and counts learned from the user. vorschlaege and
 * korrektur collect candidates into a map that keeps each form's highest score, add a learned
 * bonus, and then order the candidates or pick from them. korrekturen supplies variants one typing
 * edit away from nahe, weighted by keyboard-aware costs. The learning methods update the shared
 * maps of word counts, pair counts, typo mappings, rejections and per-letter tap offsets, and the
 * queries read them back. Every non-private instance method is synchronized, so updates and
 * queries through them do not interleave.
 */
package de.zalnevex.design;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

/**
 * Vorschläge und Autokorrektur über den geladenen Sprachmodellen, dazu das Gelernte.
 * Alle Zugriffe laufen unter der Sperre dieses Objekts (Wortschatz kopiert darunter).
 */
final class Schreibhilfe {

    /** Buchstabenreihen der Tastatur; die dritte beginnt zwei Spalten weiter rechts. */
    private static final String[] REIHEN = {"qwertzuiopü", "asdfghjklöä", "yxcvbnm"};
    /**
     * Letters tried by nahe for substitution and insertion, 30 in all, so a word of n letters
     * yields up to 30·n substitutions and 30·(n+1) insertions.
     */
    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyzäöüß";
    /** Paare Grundbuchstabe/Umlaut. */
    private static final String UMLAUTE = "aäoöuüsß";
    /** Ab so vielen Eingaben gilt ein selbst gelerntes Wort als bekannt. */
    static final int BEKANNT = 2;
    /** Größere Präfixbereiche werden nicht ganz durchlaufen. */
    private static final int BEREICH_MAX = 3000;

    /** Wort → Anzahl. */
    final Map<String, Integer> gelernt = new HashMap<>();
    /** "vorwort\twort" → Anzahl; das Vorwort klein. */
    final Map<String, Integer> gelerntBi = new HashMap<>();
    /** getippt (klein) → gemeinte Form → Anzahl. */
    final Map<String, HashMap<String, Integer>> tippfehler = new HashMap<>();
    /** "aus\tzu" (beide klein) → Anzahl zurückgenommener Korrekturen. */
    final Map<String, Integer> abgelehnt = new HashMap<>();
    /** Buchstabe → mittlerer Versatz {dx, dy} des Tipps und Anzahl. */
    final Map<Character, float[]> versatz = new HashMap<>();

    /**
     * "de" uses only the German model, "en" only the English one, and any other value uses both;
     * deutsch() and modelle() derive everything from this field.
     */
    private String modus = "de";
    /**
     * Both models start empty, so queries work before setModelle has been called.
     */
    private Sprachmodell de = Sprachmodell.leer("de"), en = Sprachmodell.leer("en");
    private Lexikon lexikon = Lexikon.leer();
    /**
     * When not null, bekannt also treats these lowercase words as known in German mode, and
     * gueltig uses them to restrict correction targets.
     */
    private Set<String> nurGueltig;

    private Schreibhilfe() {}

    /**
     * The constructor is private, so this factory is the only way to get an instance.
     */
    static Schreibhilfe leer() { return new Schreibhilfe(); }

    /** "de", "en", alles andere: beide. */
    synchronized void setModus(String sprache) { modus = sprache; }

    /** null behält das bisherige Modell. */
    synchronized void setModelle(Sprachmodell de, Sprachmodell en) {
        if (de != null) this.de = de;
        if (en != null) this.en = en;
    }

    synchronized void setLexikon(Lexikon lexikon) { this.lexikon = lexikon; }

    /** Nur diese deutschen Wörter sind Ziele der Autokorrektur; null = alle. */
    synchronized void setNurGueltig(Set<String> woerter) { nurGueltig = woerter; }

    /** Eine Zeile je Wort, UTF-8; gepackt (gzip) oder nicht. */
    static Set<String> gueltigLesen(InputStream ein) throws IOException {
        // Buffering provides mark/reset, so the first two bytes can be peeked and then read again
        // by the decoder or the reader.
        InputStream in = new BufferedInputStream(ein);
        in.mark(2);
        // A gzip stream starts with the bytes 0x1f 0x8b. Because && short-circuits, only one byte
        // is read when the first does not match, and reset rewinds in either case.
        boolean gz = in.read() == 0x1f && in.read() == 0x8b;
        in.reset();
        if (gz) in = new GZIPInputStream(in);
        Set<String> woerter = new HashSet<>();
        // Closing the reader also closes the wrapped streams, including the caller's stream.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String zeile;
            while ((zeile = r.readLine()) != null) {
                zeile = zeile.trim();
                // Lines are trimmed, blank lines are skipped, and words are stored lowercased with
                // the German locale, so every lookup must lowercase the same way.
                if (!zeile.isEmpty()) woerter.add(klein(zeile));
            }
        }
        return woerter;
    }

    // MARK: - Abfragen

    /**
     * Drei Wörter für die Leiste {links, mitte, rechts}; die Mitte ist der beste Vorschlag oder
     * {@code auto}. Leeres {@code wort}: Vorhersage des nächsten Worts. vor/vorvor dürfen "<s>"
     * (Satzanfang), "," oder null sein.
     */
    synchronized String[] vorschlaege(String vorvor, String vor, String wort, String auto) {
        // Maps each candidate form to its score; dazu keeps the maximum, so a form found by
        // several sources counts once, with its best score.
        Map<String, Float> k = new HashMap<>();
        String kl = klein(wort);
        for (Sprachmodell m : modelle()) {
            HashMap<Integer, Float> v = new HashMap<>();
            // nachfolger fills v with scores keyed by id for the two context words; its return
            // value scales the unigram part inside wert.
            float rest = m.nachfolger(-1, kontext(m, vorvor), kontext(m, vor), v);
            int[] b = m.bereich(m.klein(wort));
            // The loops treat b as a half-open id range. A range of up to BEREICH_MAX ids is
            // scanned completely; a larger one, for example from a one-letter prefix, only checks
            // ids that already have a context score in v or appear in haeufigste.
            if (b[1] - b[0] <= BEREICH_MAX) {
                for (int id = b[0]; id < b[1]; id++) dazu(k, m.form(id), wert(m, id, v, rest));
            } else {
                for (int id : v.keySet()) if (id >= b[0] && id < b[1]) dazu(k, m.form(id), wert(m, id, v, rest));
                for (int id : m.haeufigste()) if (id >= b[0] && id < b[1]) dazu(k, m.form(id), wert(m, id, v, rest));
            }
        }
        // With an empty word only the predictions and learned entries count, because lexicon
        // lookups and corrections need typed letters.
        if (!wort.isEmpty()) {
            if (deutsch()) {
                int[] b = lexikon.bereich(kl);
                if (b[1] - b[0] <= BEREICH_MAX) {
                    for (int i = b[0]; i < b[1]; i++) dazu(k, lexikon.form(i), lexWert(lexikon.freq(i)));
                }
            }
            // Adds near misses so that a misspelt word still gets suggestions; korrekturen removes
            // the lowercase typed word itself.
            korrekturen(vorvor, vor, kl, k);
        }
        for (Map.Entry<String, Integer> e : gelernt.entrySet()) {
            // Learned words enter with score 0 and are ranked by gelerntWert; through dazu's
            // maximum, the 0 never lowers a score found elsewhere.
            if (e.getValue() >= BEKANNT && klein(e.getKey()).startsWith(kl)) dazu(k, e.getKey(), 0f);
        }
        if (vor != null) {
            String vk = klein(vor) + "\t";
            for (Map.Entry<String, Integer> e : gelerntBi.entrySet()) {
                String f = e.getKey();
                // The pair key is the lowercase previous word, a tab, and the second word in its
                // learned spelling, which is also the form added as the candidate.
                if (f.startsWith(vk) && klein(f.substring(vk.length())).startsWith(kl)) {
                    dazu(k, f.substring(vk.length()), 0f);
                }
            }
        }
        List<Map.Entry<String, Float>> liste = new ArrayList<>();
        for (Map.Entry<String, Float> e : k.entrySet()) {
            // The learned bonus is added once, after all sources have merged, so the maximum in
            // dazu cannot swallow it.
            e.setValue(e.getValue() + gelerntWert(e.getKey(), vor));
            liste.add(e);
        }
        liste.sort((a, b) -> Float.compare(b.getValue(), a.getValue()));

        // Erst der Beste, dann das Getippte, dann die übrigen.
        LinkedHashSet<String> reihe = new LinkedHashSet<>();
        // A given auto takes first place; otherwise the top-ranked candidate, cased like the typed
        // word, does.
        if (auto != null) reihe.add(auto);
        else if (!liste.isEmpty()) reihe.add(anpassen(liste.get(0).getKey(), wort, vor));
        // The typed word comes second so the user can keep it. The LinkedHashSet drops exact
        // duplicates, so if the best form equals the typed word the next candidate moves up.
        if (!wort.isEmpty()) reihe.add(wort);
        for (Map.Entry<String, Float> e : liste) {
            if (reihe.size() >= 3) break;
            reihe.add(anpassen(e.getKey(), wort, vor));
        }
        // Example: reihe [best, typed, other] becomes {typed, best, other}; with a single entry
        // both sides are null.
        String[] r = reihe.toArray(new String[0]);
        // Bester in die Mitte, der zweite links, der dritte rechts.
        return new String[]{r.length > 1 ? r[1] : null, r.length > 0 ? r[0] : null,
                r.length > 2 ? r[2] : null};
    }

    /** Sichere Korrektur für das fertig getippte Wort, sonst null. */
    synchronized String korrektur(String vorvor, String vor, String wort) {
        // A word containing a digit or any symbol other than an apostrophe or a hyphen is never
        // corrected.
        if (wort.isEmpty() || !nurBuchstaben(wort)) return null;
        String kl = klein(wort);
        for (Sprachmodell m : modelle()) {
            String e = m.ersatz.get(kl);
            // A model replacement flagged in ersatzAuto applies before the length and known-word
            // checks, so it can change even a one-letter word, unless the user has rejected that
            // pair.
            if (e != null && Boolean.TRUE.equals(m.ersatzAuto.get(kl)) && !abgelehnt(kl, e)) {
                return anpassen(e, wort, vor);
            }
        }
        if (wort.length() < 2) return null;
        // A known word is only ever changed to its capitalized form, and only when none of the
        // sources has it in lowercase and it has not been learned as typed.
        if (bekannt(wort)) {
            // Hauptwort klein getippt: nur großgeschrieben bekannt.
            if (deutsch() && Character.isLowerCase(wort.charAt(0)) && de.kennt(kl)
                    && !de.hatKleinform(kl) && !lexikon.hatKleinform(kl)
                    && ("de".equals(modus) || !en.kennt(kl))
                    && gelernt.getOrDefault(wort, 0) < BEKANNT) {
                // The model's preferred spelling for the lowercase key is offered, unless that
                // exact change was rejected before.
                String gross = de.form(de.beste(kl));
                if (!abgelehnt(kl, gross)) return gross;
            }
            return null;
        }
        Map<String, Float> k = new HashMap<>();
        korrekturen(vorvor, vor, kl, k);
        String beste = null;
        // Both scores start at 0 and only positive scores can win, so a single candidate passes
        // the margin test. Example: 0.5 against 0.3 fails because 0.5 < 0.6, while 0.7 against 0.3
        // passes.
        float eins = 0, zwei = 0;
        for (Map.Entry<String, Float> e : k.entrySet()) {
            float w = e.getValue() + gelerntWert(e.getKey(), vor);
            if (w > eins) { zwei = eins; eins = w; beste = e.getKey(); }
            else if (w > zwei) zwei = w;
        }
        // Nur bei deutlichem Vorsprung vor dem Zweitbesten.
        if (beste == null || eins < 2 * zwei || abgelehnt(kl, beste) || !gueltig(beste)) return null;
        return anpassen(beste, wort, vor);
    }

    /** Kennt ein aktives Wörterbuch oder das Gelernte das Wort? */
    synchronized boolean bekannt(String wort) {
        String kl = klein(wort);
        for (Sprachmodell m : modelle()) {
            // kennt receives the word as typed and kompositum the model's lowercase form; a
            // non-negative compound result counts as known.
            if (m.kennt(wort) || m.kompositum(m.klein(wort)) >= 0) return true;
        }
        // The lexicon and the valid-word set count only while German is active.
        if (deutsch() && (lexikon.kennt(kl) || (nurGueltig != null && nurGueltig.contains(kl)))) {
            return true;
        }
        // The larger of the learned counts for the typed spelling and for the lowercase spelling
        // decides.
        return Math.max(gelernt.getOrDefault(wort, 0), gelernt.getOrDefault(kl, 0)) >= BEKANNT;
    }

    /** Wörter im Tippabstand 1 (und gelernte Tippfehler) mit ihrer Bewertung. */
    private void korrekturen(String vorvor, String vor, String kl, Map<String, Float> k) {
        // nah maps each lowercase variant to its typing cost; a lower cost means a likelier
        // intended word.
        Map<String, Float> nah = nahe(kl);
        HashMap<String, Integer> fehler = tippfehler.get(kl);
        if (fehler != null) {
            for (Map.Entry<String, Integer> e : fehler.entrySet()) {
                // A learned typo costs 0.4 divided by how often it was learned, about 0.13 after
                // three times. The minimum keeps the lower of this cost and the edit cost, and
                // learned targets more than one edit away are added as well.
                nah.merge(klein(e.getKey()), 0.4f / e.getValue(), Math::min);
            }
        }
        for (Sprachmodell m : modelle()) {
            HashMap<Integer, Float> v = new HashMap<>();
            float rest = m.nachfolger(-1, kontext(m, vorvor), kontext(m, vor), v);
            for (Map.Entry<String, Float> n : nah.entrySet()) {
                // Every model id matching the variant exactly is scored by context, as in
                // vorschlaege, and then damped by the variant's cost.
                for (int id : m.genau(n.getKey())) {
                    dazu(k, m.form(id), wert(m, id, v, rest) * strafe(n.getValue()));
                }
            }
        }
        if (deutsch()) {
            for (Map.Entry<String, Float> n : nah.entrySet()) {
                int f = lexikon.freqKlein(n.getKey());
                if (f >= 0) dazu(k, lexikon.beste(n.getKey()), lexWert(f) * strafe(n.getValue()));
            }
        }
        for (Map.Entry<String, Integer> e : gelernt.entrySet()) {
            Float kosten = nah.get(klein(e.getKey()));
            // Known learned words get only a tiny base score, so their rank depends mostly on
            // gelerntWert.
            if (kosten != null && e.getValue() >= BEKANNT) dazu(k, e.getKey(), 0.001f * strafe(kosten));
        }
        if (fehler != null) {
            // Learned targets that no source produced stay candidates with a tiny score;
            // putIfAbsent never lowers a score found above.
            for (String f : fehler.keySet()) k.putIfAbsent(f, 0.001f);
        }
        k.remove(kl);
    }

    /**
     * exp(-3·cost): a cost of 0 gives 1, an umlaut slip of 0.3 gives about 0.41, 1 gives about
     * 0.05, and an insertion at 1.3 gives about 0.02.
     */
    private static float strafe(float kosten) {
        return (float) Math.exp(-3 * kosten);
    }

    /** Abwandlungen des Worts mit ihren Tippkosten: Auslassen, Vertauschen, Ersetzen, Einfügen. */
    private Map<String, Float> nahe(String w) {
        Map<String, Float> r = new HashMap<>();
        int n = w.length();
        for (int i = 0; i < n; i++) {
            // Ein Buchstabe zu viel; doppelt getippt kostet weniger.
            boolean doppelt = i > 0 && w.charAt(i) == w.charAt(i - 1);
            // Example: in "hallo", dropping the second l (i = 3) costs 0.8 because it repeats the
            // letter before it, while dropping the a costs 1.2.
            r.merge(w.substring(0, i) + w.substring(i + 1), doppelt ? 0.8f : 1.2f, Math::min);
            if (i + 1 < n) {
                // Swapping neighbours at i and i+1 costs 1.
                r.merge(w.substring(0, i) + w.charAt(i + 1) + w.charAt(i) + w.substring(i + 2), 1f, Math::min);
            }
            for (int j = 0; j < ALPHABET.length(); j++) {
                char c = ALPHABET.charAt(j);
                if (c != w.charAt(i)) {
                    // The substitution cost depends on the two keys, via tausch.
                    r.merge(w.substring(0, i) + c + w.substring(i + 1), tausch(w.charAt(i), c), Math::min);
                }
            }
        }
        // Insertion is tried at all n+1 positions, the end included.
        for (int i = 0; i <= n; i++) {
            for (int j = 0; j < ALPHABET.length(); j++) {
                r.merge(w.substring(0, i) + ALPHABET.charAt(j) + w.substring(i), 1.3f, Math::min);
            }
        }
        // Swapping two equal neighbours, as in "ll", reproduces the word itself, so it is removed
        // here.
        r.remove(w);
        return r;
    }

    /** Kosten, wenn {@code getippt} statt {@code gemeint} ankam. */
    private float tausch(char getippt, char gemeint) {
        // Letters pair up by index / 2, so a/ä, o/ö, u/ü and s/ß cost 0.3 in either direction.
        int u = UMLAUTE.indexOf(getippt), g = UMLAUTE.indexOf(gemeint);
        if (u >= 0 && g >= 0 && u / 2 == g / 2) return 0.3f; // Umlaut ohne Langdruck
        int[] a = lage(gemeint), b = lage(getippt);
        // Letters not on the grid, such as ß, or keys more than one column or row apart cost 2.2;
        // direct neighbours start at 1.
        if (a == null || b == null) return 2.2f;
        int dx = b[0] - a[0], dy = b[1] - a[1];
        if (Math.abs(dx) > 1 || Math.abs(dy) > 1) return 2.2f;
        float kosten = 1f;
        float[] v = versatz.get(gemeint);
        // Offsets adjust the cost only after five samples of the intended letter.
        if (v != null && v[2] >= 5) {
            // Wer gewöhnlich zur Seite der Nachbartaste hin tippt, trifft sie eher.
            float l = (float) Math.sqrt(dx * dx + dy * dy);
            // l is at least 1 because distinct letters sit at distinct grid positions. Example: an
            // average offset of {0.2, 0} with the neighbour to the right (dx 1) gives 0.4 and a
            // cost of 0.6; to the left it gives 1.4. The clamp keeps the cost between 0.5 and 1.5.
            kosten -= Math.max(-0.5f, Math.min(0.5f, 2 * (v[0] * dx + v[1] * dy) / l));
        }
        return kosten;
    }

    private static int[] lage(char c) {
        for (int r = 0; r < REIHEN.length; r++) {
            int s = REIHEN[r].indexOf(c);
            // Returns {column, row}: 'a' gives {0, 1} and 'y' gives {2, 2}.
            if (s >= 0) return new int[]{s + (r == 2 ? 2 : 0), r};
        }
        return null;
    }

    // MARK: - Lernen

    synchronized void lernen(String wort, String vorwort, boolean mitFolge, int anzahl) {
        // Empty words and counts of zero or less are ignored.
        if (wort == null || wort.isEmpty() || anzahl <= 0) return;
        // Stores the model's spelling when a model knows the word, so the counts line up with the
        // forms that candidates use.
        String form = normal(wort);
        gelernt.merge(form, anzahl, Integer::sum);
        // mitFolge: auch die Folge vorwort → wort.
        if (mitFolge && vorwort != null && !vorwort.isEmpty()) {
            // Same key format that vorschlaege and gelerntWert read back.
            gelerntBi.merge(klein(vorwort) + "\t" + form, anzahl, Integer::sum);
        }
    }

    synchronized void verlernen(String wort, String vorwort, boolean mitFolge, int staerke) {
        if (wort == null || wort.isEmpty()) return;
        String form = normal(wort);
        // weniger deletes an entry once its count falls to zero or below.
        weniger(gelernt, form, staerke);
        if (mitFolge && vorwort != null) weniger(gelerntBi, klein(vorwort) + "\t" + form, staerke);
    }

    /** Bewusst so gewollt: gilt sofort als bekannt. */
    synchronized void behalten(String wort, String vorwort) {
        if (wort == null || wort.isEmpty()) return;
        // Max raises the count to BEKANNT without lowering a higher one; the spelling is stored
        // exactly as given, not normalized.
        gelernt.merge(wort, BEKANNT, Math::max);
        if (vorwort != null && !vorwort.isEmpty()) gelerntBi.merge(klein(vorwort) + "\t" + wort, 1, Integer::sum);
    }

    /** Die Tippversätze {dx, dy} je Buchstabe eines bekannten Worts. */
    synchronized void versatzLernen(String wort, String vorwort, float[] vers) {
        // vers holds dx and dy interleaved, one pair per letter; a length mismatch or an unknown
        // word is ignored.
        if (wort == null || vers.length != 2 * wort.length() || !bekannt(wort)) return;
        String kl = klein(wort);
        for (int i = 0; i < kl.length(); i++) {
            float[] v = versatz.computeIfAbsent(kl.charAt(i), c -> new float[3]);
            // Running mean whose weight is capped at 500. Example: starting from 0, samples 0.3
            // and 0.1 give means of 0.3 and then 0.2; past the cap, each new sample still moves
            // the mean by 1/501 of the difference.
            float n = Math.min(v[2], 500f);
            v[0] = (v[0] * n + vers[2 * i]) / (n + 1);
            v[1] = (v[1] * n + vers[2 * i + 1]) / (n + 1);
            v[2] = n + 1;
        }
    }

    synchronized void tippfehlerLernen(String falsch, String richtig) {
        if (falsch == null || falsch.isEmpty() || richtig == null) return;
        // The key is lowercase, and the target keeps the spelling given.
        tippfehler.computeIfAbsent(klein(falsch), x -> new HashMap<>()).merge(richtig, 1, Integer::sum);
        // Learning a pair clears an earlier rejection of it, so it can be suggested again.
        abgelehnt.remove(klein(falsch) + "\t" + klein(richtig));
    }

    synchronized void korrekturAbgelehnt(String aus, String zu) {
        if (aus == null || zu == null) return;
        // abgelehnt blocks any pair whose count is above zero.
        abgelehnt.merge(klein(aus) + "\t" + klein(zu), 1, Integer::sum);
        HashMap<String, Integer> f = tippfehler.get(klein(aus));
        if (f != null) {
            // The inner map is removed once it is empty, so tippfehler.get returns null for that
            // word again.
            f.remove(zu);
            if (f.isEmpty()) tippfehler.remove(klein(aus));
        }
    }

    /**
     * Clears only learned data; the models, lexicon, mode and valid-word set stay.
     */
    synchronized void vergessen() {
        gelernt.clear();
        gelerntBi.clear();
        tippfehler.clear();
        abgelehnt.clear();
        versatz.clear();
    }

    // MARK: - Hilfen

    private List<Sprachmodell> modelle() {
        // German comes first: "de" gives [de], "en" gives [en], and anything else gives both.
        List<Sprachmodell> l = new ArrayList<>(2);
        if (deutsch()) l.add(de);
        if (!"de".equals(modus)) l.add(en);
        return l;
    }

    private boolean deutsch() { return !"en".equals(modus); }

    private static int kontext(Sprachmodell m, String wort) {
        int id = m.kontextId(wort);
        // Unbekannte Zusammensetzung: ihr letztes Glied trägt den Kontext.
        if (id < 0 && wort != null) id = m.kompositum(m.klein(wort));
        return id;
    }

    private static float wert(Sprachmodell m, int id, HashMap<Integer, Float> v, float rest) {
        Float f = v.get(id);
        // Context score from v, or 0 if there is none, plus rest times the unigram weight from
        // puni.
        return (f == null ? 0f : f) + rest * Sprachmodell.puni(m.freq(id));
    }

    private static float lexWert(int freq) {
        // Lexicon words get a tenth of the unigram weight and no context score.
        return 0.1f * Sprachmodell.puni(freq);
    }

    private float gelerntWert(String form, String vor) {
        // The word count is capped at 20, giving at most 0.02, and the pair count at 5, giving at
        // most 0.1. Example: 3 uses, 2 of them after vor, give 0.003 + 0.04 = 0.043.
        float p = 0.001f * Math.min(gelernt.getOrDefault(form, 0), 20);
        if (vor != null) p += 0.02f * Math.min(gelerntBi.getOrDefault(klein(vor) + "\t" + form, 0), 5);
        return p;
    }

    private static void weniger(Map<String, Integer> m, String schluessel, int um) {
        // Deleting entries at zero or below keeps the maps free of non-positive counts.
        if (m.merge(schluessel, -um, Integer::sum) <= 0) m.remove(schluessel);
    }

    private static void dazu(Map<String, Float> k, String form, float wert) {
        k.merge(form, wert, Math::max);
    }

    private boolean abgelehnt(String kl, String zu) {
        return abgelehnt.getOrDefault(kl + "\t" + klein(zu), 0) > 0;
    }

    private boolean gueltig(String form) {
        String kl = klein(form);
        // && binds tighter than ||, so English knowledge counts only when the mode is not "de".
        return nurGueltig == null || nurGueltig.contains(kl) || !"de".equals(modus) && en.kennt(form)
                || gelernt.getOrDefault(form, 0) >= BEKANNT || tippfehler.containsKey(kl);
    }

    /** Die Schreibweise des Wörterbuchs, wenn es das Wort kennt. */
    private String normal(String wort) {
        for (Sprachmodell m : modelle()) {
            int id = m.index(wort);
            // The first model that knows the word decides: an exact match keeps the typed
            // spelling, otherwise the model's preferred form of the lowercase word is used.
            if (id >= 0) return wort;
            id = m.beste(m.klein(wort));
            if (id >= 0) return m.form(id);
        }
        return wort;
    }

    /** Groß-/Kleinschreibung wie getippt; am Satzanfang groß. */
    private static String anpassen(String form, String wort, String vor) {
        if (form.isEmpty()) return form;
        // Full caps are detected only for words longer than one letter that contain a cased
        // letter, so "HAUS" turns the form into capitals.
        if (wort.length() > 1 && wort.equals(wort.toUpperCase(Locale.GERMANY))
                && !wort.equals(klein(wort))) {
            return form.toUpperCase(Locale.GERMANY);
        }
        // For a prediction (empty word), only the sentence-start marker "<s>" capitalizes.
        boolean gross = wort.isEmpty() ? "<s>".equals(vor) : Character.isUpperCase(wort.charAt(0));
        // Only the first character is raised; the rest of the form stays as it is.
        return gross ? form.substring(0, 1).toUpperCase(Locale.GERMANY) + form.substring(1) : form;
    }

    private static boolean nurBuchstaben(String w) {
        for (int i = 0; i < w.length(); i++) {
            char c = w.charAt(i);
            if (!Character.isLetter(c) && c != '\'' && c != '-') return false;
        }
        return true;
    }

    private static String klein(String s) {
        // Every map key is lowercased with the German locale, so keys match across all the maps.
        return s.toLowerCase(Locale.GERMANY);
    }
}
