package de.zalnevex.design;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

/**
 * Sprachmodell: das Wörterbuch (Formen mit Häufigkeiten), Ersatzformen und
 * die N-Gramm-Tabellen, die zu einer Trigramm/Bigramm-Interpolation mit
 * Summierung gleicher Ziele zusammengeführt werden.
 *
 * <p>Die Daten sind eine gzip-komprimierte NLW3-Datei: Kennung, Versionsbyte,
 * Sprach-Code, dann pro Wort {@code [ u8 Länge ][ UTF-8 Form ][ Häufigkeit ]},
 * dann je Ersatz zwei Strings und ein Auto-Byte, dann die Bigramme und die
 * Trigramme (delta-kodierte Varint-Schlüssel, je Schlüssel eine Liste aus
 * Varint-Ziel und Gewichtsbyte). Gewichte sind logarithmisch quantisierte
 * u8-Werte und werden über {@link #P} zurückgerechnet.</p>
 */
final class Sprachmodell {

    /** Dequantisierungstabelle: 2^(12·(q/255 − 1)) für q ∈ [0, 255]. */
    static final float[] P = new float[256];

    /** Steigung der Exponentialkurve in {@link #puni(int)}. */
    static float UNI_STEIGUNG = 0.05f;

    /** Gewicht der Trigramm-Interpolation. */
    static float L_TRI = 0.55f;

    /** Bigramm-Gewicht bei vorhandenem Trigramm. */
    static float L_BI_MIT_TRI = 0.35f;

    /** Bigramm-Gewicht ohne Trigramm. */
    static float L_BI = 0.82f;

    /** Faktor auf die Restmasse des Folgenmodells. */
    static float FOLGEN_REST = 1.0f;

    /** Fugenelemente für die Zerlegung von Komposita. */
    private static final String[] FUGEN = { "", "s", "es", "n", "en", "e", "er" };

    /** Sprach-Code des Wörterbuchs. */
    final String sprache;

    /** Locale des Kleinmachens. */
    final Locale locale;

    /** Ob zusammengesetzte Wörter zerlegt werden (nur für Deutsch). */
    final boolean komposita;

    /** Ersatzformen des Wörterbuchs. */
    final HashMap<String, String> ersatz = new HashMap<>();

    /** Auto-Flag je Ersatzform (Auto-Byte == 1). */
    final HashMap<String, Boolean> ersatzAuto = new HashMap<>();

    private char[] zeichenPuffer = new char[0];
    /**
     * All forms lie back to back in zeichenPuffer. wortAnfaenge holds wortAnzahl + 1 offsets, so
     * entry id + 1 always ends word id; the single 0 of an empty model fits that rule.
     */
    private int[] wortAnfaenge = new int[1];
    private byte[] wortHaeufigkeit = new byte[0];
    private int wortAnzahl;

    private int[] biKey = new int[0];
    private int[] biAnf = new int[1];
    private int[] biZiel = new int[0];
    private byte[] biQ = new byte[0];

    private long[] triKey = new long[0];
    private int[] triAnf = new int[1];
    private int[] triZiel = new int[0];
    private byte[] triQ = new byte[0];

    private int[] haeufigste = new int[0];

    /** Optionales Folgenmodell; ersetzt die N-Gramme komplett. */
    private Folgen folgen;

    static {
        for (int n = 0; n < 256; n++) {
            // q = 255 maps to 1.0 and q = 0 to 2^−12 = 1/4096; every 255/12 ≈ 21.25 steps the
            // value doubles.
            P[n] = (float) Math.pow(2.0, 12.0 * n / 255.0 - 12.0);
        }
    }

    /** Leeres Modell. */
    private Sprachmodell(String sprache) {
        this.sprache = sprache;
        // Any code other than "en" gets German lowercasing rules.
        this.locale = "en".equals(sprache) ? Locale.US : Locale.GERMANY;
        this.komposita = "de".equals(sprache);
    }

    /** Neues leeres Modell. */
    static Sprachmodell leer(String sprache) {
        return new Sprachmodell(sprache);
    }

    /** Liest eine gzip-komprimierte NLW3-Datei. */
    static Sprachmodell laden(InputStream komprimiert) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                new GZIPInputStream(komprimiert, 65536), 65536))) {
            if (in.readInt() != 0x4E4C5733) {
                throw new IOException("kein NLW3-Wörterbuch");
            }
            in.readUnsignedByte(); // Version
            byte[] puffer = new byte[256];
            Sprachmodell s = new Sprachmodell(text(in, puffer));

            int n = in.readInt();
            // Initial capacity assumes 11 chars per word. On overflow it grows by half plus the
            // current word, and it is trimmed to the written length afterwards.
            char[] zeichen = new char[n * 11];
            int[] anfaenge = new int[n + 1];
            byte[] haeufig = new byte[n];
            int geschrieben = 0;
            for (int i = 0; i < n; i++) {
                int l = in.readUnsignedByte();
                in.readFully(puffer, 0, l);
                String wort = new String(puffer, 0, l, StandardCharsets.UTF_8);
                if (geschrieben + wort.length() > zeichen.length) {
                    zeichen = Arrays.copyOf(zeichen, zeichen.length * 3 / 2 + wort.length());
                }
                wort.getChars(0, wort.length(), zeichen, geschrieben);
                anfaenge[i] = geschrieben;
                geschrieben += wort.length();
                haeufig[i] = in.readByte();
            }
            anfaenge[n] = geschrieben;
            s.zeichenPuffer = Arrays.copyOf(zeichen, geschrieben);
            s.wortAnfaenge = anfaenge;
            s.wortHaeufigkeit = haeufig;
            s.wortAnzahl = n;

            int er = in.readInt();
            for (int i = 0; i < er; i++) {
                String form = text(in, puffer);
                s.ersatz.put(form, text(in, puffer));
                s.ersatzAuto.put(form, in.readUnsignedByte() == 1);
            }

            int biN = in.readInt();
            s.biKey = new int[biN];
            s.biAnf = new int[biN + 1];
            int[] z = new int[biN * 6];
            byte[] q = new byte[z.length];
            int last = 0;
            int geschrieben2 = 0;
            for (int i = 0; i < biN; i++) {
                last += varint(in);
                s.biKey[i] = last;
                // biAnf[i] to biAnf[i + 1] delimits the targets of key i in biZiel and biQ; the
                // entry at biN closes the last list.
                s.biAnf[i] = geschrieben2;
                int l = in.readUnsignedByte();
                if (geschrieben2 + l > z.length) {
                    z = Arrays.copyOf(z, z.length * 3 / 2 + l);
                    // q is resized to the new length of z, so both arrays share indices.
                    q = Arrays.copyOf(q, z.length);
                }
                for (int j = 0; j < l; j++) {
                    z[geschrieben2] = varint(in);
                    q[geschrieben2] = in.readByte();
                    geschrieben2++;
                }
            }
            s.biAnf[biN] = geschrieben2;
            s.biZiel = Arrays.copyOf(z, geschrieben2);
            s.biQ = Arrays.copyOf(q, geschrieben2);

            int triN = in.readInt();
            s.triKey = new long[triN];
            s.triAnf = new int[triN + 1];
            int[] z2 = new int[triN * 3];
            byte[] q2 = new byte[z2.length];
            int a0 = 0;
            int a1 = 0;
            int g2 = 0;
            for (int i = 0; i < triN; i++) {
                int da = varint(in);
                int db = varint(in);
                a0 += da;
                // The second key is delta-coded only within a run of equal first keys; when the
                // first key changes (da > 0), db is absolute. Example: (5,7),(5,9),(6,2) are
                // stored as (5,7),(0,2),(1,2).
                a1 = (i == 0 || da > 0) ? db : a1 + db;
                // With non-negative deltas the packed keys come out ascending, which the binary
                // search in nachfolger requires.
                s.triKey[i] = ((long) a0 << 32) | a1;
                s.triAnf[i] = g2;
                int l = in.readUnsignedByte();
                if (g2 + l > z2.length) {
                    z2 = Arrays.copyOf(z2, z2.length * 3 / 2 + l);
                    q2 = Arrays.copyOf(q2, z2.length);
                }
                for (int j = 0; j < l; j++) {
                    z2[g2] = varint(in);
                    q2[g2] = in.readByte();
                    g2++;
                }
            }
            s.triAnf[triN] = g2;
            s.triZiel = Arrays.copyOf(z2, g2);
            s.triQ = Arrays.copyOf(q2, g2);
            s.haeufigsteBerechnen();
            return s;
        }
    }

    private static String text(DataInputStream in, byte[] puffer) throws IOException {
        int l = in.readUnsignedByte();
        in.readFully(puffer, 0, l);
        return new String(puffer, 0, l, StandardCharsets.UTF_8);
    }

    private static int varint(DataInputStream in) throws IOException {
        int ergebnis = 0;
        int shift = 0;
        int b;
        do {
            b = in.readUnsignedByte();
            // Little-endian 7-bit groups, where a set high bit means another byte follows; for
            // example 0xAC 0x02 gives 44 + 2·128 = 300.
            ergebnis |= (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return ergebnis;
    }

    /** Merkt die 24 häufigsten Wörter vor. */
    private void haeufigsteBerechnen() {
        int[] spitze = new int[24];
        Arrays.fill(spitze, -1);
        for (int i = 0; i < wortAnzahl; i++) {
            int h = freq(i);
            if (h == 0) {
                continue;
            }
            for (int j = 0; j < 24; j++) {
                // Slots stay sorted by descending frequency. Only a strictly higher frequency
                // moves ahead, so on ties the lower id keeps its place. Words of frequency 0 are
                // never listed, and slots stay −1 when fewer than 24 words qualify.
                if (spitze[j] < 0 || h > freq(spitze[j])) {
                    System.arraycopy(spitze, j, spitze, j + 1, 23 - j);
                    spitze[j] = i;
                    break;
                }
            }
        }
        haeufigste = spitze;
    }

    // MARK: - Abfragen

    int groesse() {
        return wortAnzahl;
    }

    int bigrammAnzahl() {
        return biKey.length;
    }

    int trigrammAnzahl() {
        return triKey.length;
    }

    int laenge(int id) {
        return wortAnfaenge[id + 1] - wortAnfaenge[id];
    }

    String form(int id) {
        return new String(zeichenPuffer, wortAnfaenge[id], laenge(id));
    }

    int freq(int id) {
        return wortHaeufigkeit[id] & 0xFF;
    }

    char zeichen(int id, int j) {
        return zeichenPuffer[wortAnfaenge[id] + j];
    }

    /** Zeichenblock des Wörterbuchs. */
    char[] block() {
        return zeichenPuffer;
    }

    /** Anfang von {@code id} im {@link #block() Zeichenblock}. */
    int start(int id) {
        return wortAnfaenge[id];
    }

    /** Kleingeschriebene Suchform nach denselben Regeln wie die Tabelle. */
    String klein(String wort) {
        return wort.toLowerCase(locale);
    }

    /** Lexikographischer Vergleich Wortform ↔ kleingeschriebene Anfrage (negativ, 0 oder positiv). */
    private int vergleich(int id, String anfrage) {
        int start = wortAnfaenge[id];
        int l = laenge(id);
        for (int j = 0; j < anfrage.length(); j++) {
            if (j == l) {
                return -1; // Form ist Präfix der Anfrage → kleiner
            }
            // Only the stored form is lowercased here, so the query must already be lowercase, and
            // the table must be sorted in this lowercase order for bereich to work.
            char a = Character.toLowerCase(zeichenPuffer[start + j]);
            char b = anfrage.charAt(j);
            if (a != b) {
                return a - b;
            }
        }
        // Returning 0 for a prefix makes bereich yield every form that starts with the query, not
        // only exact matches.
        return 0; // Anfrage ist Präfix der Form (oder gleich)
    }

    /** Bereich der sortierten Tabelle, dessen kleingeschriebene Form mit {@code anfrageKlein} beginnt. */
    int[] bereich(String anfrageKlein) {
        int lo = 0;
        int hi = wortAnzahl;
        while (lo < hi) { // erster Index, an dem die Form >= anfrageKlein ist
            int mitte = (lo + hi) >>> 1;
            if (vergleich(mitte, anfrageKlein) < 0) {
                lo = mitte + 1;
            } else {
                hi = mitte;
            }
        }
        int anfang = lo;
        hi = wortAnzahl;
        while (lo < hi) { // erster Index, an dem die Form nicht mehr mit anfrageKlein beginnt
            int mitte = (lo + hi) >>> 1;
            if (vergleich(mitte, anfrageKlein) <= 0) {
                lo = mitte + 1;
            } else {
                hi = mitte;
            }
        }
        return new int[] { anfang, lo };
    }

    /** Alle Ids, deren kleingeschriebene Form gleich der Anfrage ist. */
    List<Integer> genau(String anfrageKlein) {
        List<Integer> treffer = new ArrayList<>(3);
        int[] b = bereich(anfrageKlein);
        for (int id = b[0]; id < b[1]; id++) {
            // Inside the prefix range, an equal length means the lowercase form equals the query
            // exactly.
            if (laenge(id) == anfrageKlein.length()) {
                treffer.add(id);
            }
        }
        return treffer;
    }

    /** Id der genau so geschriebenen Form, sonst −1. */
    int index(String wort) {
        for (int id : genau(klein(wort))) {
            if (laenge(id) == wort.length()) {
                if (new String(zeichenPuffer, wortAnfaenge[id],
                        laenge(id)).equals(wort)) {
                    return id;
                }
            }
        }
        return -1;
    }

    /** Bester Einzeltreffer (höchste Häufigkeit) zur Suchform. */
    int beste(String anfrageKlein) {
        int bestId = -1;
        for (int id : genau(anfrageKlein)) {
            // Ties keep the lower id, since only a strictly higher frequency replaces it.
            if (bestId < 0 || freq(id) > freq(bestId)) {
                bestId = id;
            }
        }
        return bestId;
    }

    /** Ob das Wörterbuch das Wort kennt. */
    boolean kennt(String anfrage) {
        return !genau(klein(anfrage)).isEmpty();
    }

    /** Häufigkeit der Suchform (−1 wenn unbekannt). */
    int freqKlein(String anfrageKlein) {
        int id = beste(anfrageKlein);
        return id < 0 ? -1 : freq(id);
    }

    /** Ob mindestens ein Treffer mit Kleinbuchstaben-Anfang existiert. */
    boolean hatKleinform(String anfrageKlein) {
        for (int id : genau(anfrageKlein)) {
            if (Character.isLowerCase(zeichenPuffer[wortAnfaenge[id]])) {
                return true;
            }
        }
        return false;
    }

    /** Unigramm-Gewicht zu einer Häufigkeitsstufe. */
    static float puni(int stufe) {
        // With the default slope of 0.05, stage 255 yields 0.03 and every 20 stages lower divides
        // it by e; for example, 235 gives about 0.011.
        return (float) (Math.exp((stufe - 255) * UNI_STEIGUNG) * 0.03);
    }

    /** Wort-Ids der 24 häufigsten Wörter. */
    int[] haeufigste() {
        return haeufigste;
    }

    // MARK: - Folgenwahrscheinlichkeiten (N-Gramm oder Folgenmodell)

    /** Kontext-Id eines Wortes: Wort-Id oder virtuelle Id für Satzanfang/Komma; −1 unbekannt. */
    int kontextId(String wort) {
        if (wort == null) {
            return -1;
        }
        if ("<s>".equals(wort)) {
            // Virtual ids lie just past the vocabulary, so they cannot collide with real word ids.
            return wortAnzahl; // virtuelle Satzanfang-Id
        }
        if (",".equals(wort)) {
            return wortAnzahl + 1; // virtuelle Komma-Id – kein Vokabularwort
        }
        int id = beste(klein(wort));
        // Known words of frequency 0 count as unknown.
        return id < 0 || freq(id) <= 0 ? -1 : id;
    }

    /** Aktiviert das Folgenmodell, wenn seine Größe zum Wörterbuch passt. */
    void setFolgen(Folgen folgen) {
        // A successor model whose size differs from the word count is ignored, and the N-gram
        // tables stay.
        if (folgen != null && folgen.groesse() == wortAnzahl) {
            this.folgen = folgen;
            // Die N-Gramm-Tabellen werden nicht mehr gebraucht.
            biKey = new int[0];
            // The emptied tables keep one sentinel entry in biAnf and triAnf, so the N-gram path
            // finds nothing and returns a remainder of 1.0.
            biAnf = new int[1];
            biZiel = new int[0];
            biQ = new byte[0];
            triKey = new long[0];
            triAnf = new int[1];
            triZiel = new int[0];
            triQ = new byte[0];
        }
    }

    boolean hatFolgen() {
        return folgen != null;
    }

    /**
     * Folgenverteilung zur Historie, in {@code verteilung} aufsummiert. Mit
     * Folgenmodell über alle drei Kontext-Ids; ohne Folgenmodell die
     * N-Gramm-Interpolation über {@code letztId} und {@code letztKontext}.
     * Rückgabewert: Restmasse für nicht erfasste Wörter.
     */
    float nachfolger(int letztIdKontext, int letztId, int letztKontext,
            HashMap<Integer, Float> verteilung) {
        if (folgen != null && letztKontext >= 0) {
            return FOLGEN_REST * folgen.nachfolger(
                    letztIdKontext, letztId, letztKontext, verteilung);
        }
        if (folgen != null) {
            // Without the third context id the successor model adds nothing, and all mass is left
            // as remainder.
            return 1.0f; // Folgenmodell ohne Kontext: nur Restmasse
        }
        return nachfolger(letztId, letztKontext, verteilung);
    }

    /**
     * Folgenverteilung zur zweiwortigen Historie (N-Gramm-Pfad): Trigramm- und
     * Bigramm-Ziele werden gewichtet in {@code verteilung} summiert; Rückgabe
     * ist die Restmasse.
     */
    float nachfolger(int idA, int idB, HashMap<Integer, Float> verteilung) {
        int bi = idB < 0 ? -1 : Arrays.binarySearch(biKey, idB);
        int tri = -1;
        if (idA >= 0 && idB >= 0) {
            tri = Arrays.binarySearch(triKey, ((long) idA << 32) | idB);
        }
        // Misses come back as negative insertion points; all of them collapse to −1.
        if (tri < 0) tri = -1;
        if (bi < 0) bi = -1;
        float gewichtTri = tri >= 0 ? L_TRI : 0f;
        float gewichtBi = bi >= 0 ? (tri >= 0 ? L_BI_MIT_TRI : L_BI) : 0f;
        if (tri >= 0) {
            for (int j = triAnf[tri]; j < triAnf[tri + 1]; j++) {
                // merge adds to an existing entry, so a target found in both tables gets the sum
                // of both weighted values.
                verteilung.merge(triZiel[j], P[triQ[j] & 0xFF] * gewichtTri,
                        (a, b2) -> a + b2);
            }
        }
        if (bi >= 0) {
            for (int j = biAnf[bi]; j < biAnf[bi + 1]; j++) {
                verteilung.merge(biZiel[j], P[biQ[j] & 0xFF] * gewichtBi,
                        (a, b2) -> a + b2);
            }
        }
        // Remainder with the default weights: both found 1 − 0.55 − 0.35 = 0.10, only bigram 0.18,
        // only trigram 0.45, neither 1.0.
        return 1.0f - gewichtTri - gewichtBi;
    }

    // MARK: - Komposita (nur Deutsch)

    /** Id des letzten Glieds einer zerlegbaren Zusammensetzung; −1 sonst. */
    int kompositum(String wort) {
        // Only German models split; words shorter than 8 or longer than 40 chars are not tried.
        if (!komposita || wort.length() < 8 || wort.length() > 40) {
            return -1;
        }
        // Parts go to beste unchanged, so the word must already be lowercase.
        return zerlegen(wort, 0, 0);
    }

    private int zerlegen(String wort, int start, int tiefe) {
        // Depths 0 to 3 are allowed; depth 4 always fails, so a word splits into at most four
        // parts.
        if (tiefe > 3) {
            return -1;
        }
        // At depth 0 the whole word is never accepted as a single part. From depth 1 on, the
        // remaining tail is tried first.
        if (tiefe > 0) {
            int rest = teil(wort.substring(start));
            if (rest >= 0) {
                return rest;
            }
        }
        // Heads are tried longest first. Each is at least 3 chars and must leave at least 3 chars
        // after it; for a 10-char word, ende runs from 7 down to 3.
        for (int ende = wort.length() - 3; ende >= start + 3; ende--) {
            if (teil(wort.substring(start, ende)) >= 0) {
                // The empty link comes first, so a split without a linking element is preferred.
                for (String fuge : FUGEN) {
                    if (wort.startsWith(fuge, ende)) {
                        int nach = ende + fuge.length();
                        if (wort.length() - nach >= 3) {
                            int letztesGlied = zerlegen(wort, nach, tiefe + 1);
                            if (letztesGlied >= 0) {
                                return letztesGlied;
                            }
                        }
                    }
                }
            }
        }
        return -1;
    }

    /** Id eines ausreichend häufigen Teilworts (auch mit angehängtem "e"); −1 sonst. */
    private int teil(String klein) {
        int id = beste(klein);
        if (id < 0 && klein.length() >= 4) {
            id = beste(klein + "e");
        }
        if (id < 0) {
            return -1;
        }
        int laenge = klein.length();
        int h = freq(id);
        // Short parts need a higher frequency: 3 chars at least 90, 4 chars at least 50, longer at
        // least 20. The length is taken before any appended "e".
        boolean genug = laenge == 3 ? h >= 90 : (laenge == 4 ? h >= 50 : h >= 20);
        return genug ? id : -1;
    }
}
