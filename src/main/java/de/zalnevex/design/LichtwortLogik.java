package de.zalnevex.design;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.GZIPInputStream;

/**
 * Alles, was Lichtwort ausmacht, ohne Zeichnen und ohne Android-Klassen (nur
 * GZIPInputStream zum Aufmachen der Wortliste) – deshalb einfach zu testen.
 *
 * Das Tageswort kommt aus der mitgelieferten Wortliste: wortDesTages() ist nur
 * Mathematik über Tage seit einem festen Starttag. Die Wortliste liegt gepackt
 * vor – Zeile 1 die Lösungswörter, Zeile 2 die nur ratbaren Wörter. Gewertet wird
 * in zwei Durchgängen: erst grüne Treffer, dann gelbe mit Anzahl-Zählung (so
 * bekommt kein Buchstabe mehr gelbe Balken als er im Lösungswort hat).
 */
final class LichtwortLogik {
    /** Alle großen Buchstaben inkl. Ä, Ö, Ü – die Eingabetasten. */
    static final String BUCHSTABEN = "ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÜ";
    static final int LAENGE = 5;
    static final int VERSUCHE = 6;

    /** Statuscodes für absenden(). */
    static final int OK = 0, ZU_KURZ = 1, UNBEKANNTES_WORT = 2, VORBEI = 3, GEWONNEN = 4, VERLOREN = 5;

    /** Wertung pro Buchstabe im Raster (UNBEKANNT = Taste noch nicht geraten). */
    static final int UNBEKANNT = -1, NICHT = 0, ANDERSWO = 1, RICHTIG = 2;

    /** Epochentag des ersten Spiels (Nummer 1) – seitdem ein Spiel pro Tag. */
    static final long START_TAG = 20454L;
    private static final long SAAT = 20261026;   // mischt die Wortliste einmal fest durch

    /** Die Wortliste: Lösungswörter und zusätzlich erlaubte Wörter. */
    static final class Liste {
        final List<String> loesungen;
        final Set<String> erlaubt;
        private final List<String> reihenfolge;   // Loesungen, durchmischt – feste Reihenfolge fürs Tageswort

        Liste(List<String> loesungen, Set<String> mehrErlaubte) {
            this.loesungen = Collections.unmodifiableList(new ArrayList<>(loesungen));
            Set<String> alle = new HashSet<>(mehrErlaubte);
            alle.addAll(loesungen);
            erlaubt = alle;
            List<String> misch = new ArrayList<>(loesungen);
            Collections.sort(misch);                       // erst sortieren, dann deterministisch mischen:
            Collections.shuffle(misch, new Random(SAAT)); // sonst bestimmt die Dateiordnung der Liste die Reihenfolge
            reihenfolge = misch;
        }

        boolean erlaubt(String wort) { return erlaubt.contains(wort); }

        /** Das Tageswort für einen Epochentag. */
        String wortDesTages(long tag) {
            // floorMod keeps the index in range even for days before START_TAG. For example, with
            // 100 solutions, day START_TAG - 1 gives index 99. An empty solution list makes the
            // divisor zero and throws.
            int i = (int) Math.floorMod(tag - START_TAG, (long) reihenfolge.size());
            return reihenfolge.get(i);
        }

        String zufall(Random r) { return loesungen.get(r.nextInt(loesungen.size())); }

        /** Spielnummer eines Epochentags (START_TAG hat Nummer 1). */
        static long nummer(long tag) { return tag - (START_TAG - 1); }
    }

    /** Wertung eines Versuchs gegen die Lösung (Doppelbuchstaben werden korrekt gezählt). */
    static int[] bewerten(String loesung, String wort) {
        int[] w = new int[LAENGE];
        Map<Character, Integer> frei = new HashMap<>();
        // Both strings need at least LAENGE characters. The first pass marks exact hits and counts
        // only the unmatched solution letters, so green letters cannot also turn some other
        // position yellow.
        for (int i = 0; i < LAENGE; i++) {
            char a = loesung.charAt(i);
            if (a == wort.charAt(i)) w[i] = RICHTIG; else frei.merge(a, 1, Integer::sum);
        }
        for (int i = 0; i < LAENGE; i++) {
            if (w[i] == RICHTIG) continue;
            char b = wort.charAt(i);
            Integer n = frei.get(b);
            // Each yellow uses up one remaining count. For example, solution HALLO against LLAMA
            // gives 1,1,1,0,0: both Ls find a free L, the first A takes the only free A, and the
            // second A stays grey.
            if (n != null && n > 0) { w[i] = ANDERSWO; frei.put(b, n - 1); }
        }
        return w;
    }

    final String loesung;
    private final Liste liste;
    final List<String> versuche = new ArrayList<>();
    final List<int[]> wertungen = new ArrayList<>();   // gleich lang wie versuche – für die Tastaturfarben
    final StringBuilder eingabe = new StringBuilder();

    /** Wortliste aus dem gepackten Inhalt lesen: jede Zeile ist eine Folge von Wörtern zu je LAENGE Zeichen. */
    static Liste laden(InputStream eingabe) throws IOException {
        ByteArrayOutputStream puffer = new ByteArrayOutputStream();
        try (GZIPInputStream zip = new GZIPInputStream(eingabe)) {
            byte[] b = new byte[8192];
            int n;
            while ((n = zip.read(b)) > 0) puffer.write(b, 0, n);
        }
        // A missing second line leaves only the solution words allowed. Empty content yields no
        // words at all, and wortDesTages then fails.
        String[] zeilen = new String(puffer.toByteArray(), StandardCharsets.UTF_8).split("\n");
        return new Liste(zerlegen(zeilen[0]), new HashSet<>(zerlegen(zeilen.length > 1 ? zeilen[1] : "")));
    }

    private static List<String> zerlegen(String zeile) {
        List<String> liste = new ArrayList<>(zeile.length() / LAENGE);
        // Words are packed without separators. A trailing piece shorter than LAENGE is dropped.
        for (int i = 0; i + LAENGE <= zeile.length(); i += LAENGE) liste.add(zeile.substring(i, i + LAENGE));
        return liste;
    }

    /** Großschreibung, ß zu SS; null, wenn ein Zeichen keine Eingabetaste ist. */
    static String normalisieren(String s) {
        if (s == null) return null;
        // The capital ẞ is replaced by hand because toUpperCase leaves it as it is, and it is not
        // in BUCHSTABEN. Blank input returns an empty string, not null.
        String gross = s.trim().replace("ß", "SS").replace("ẞ", "SS").toUpperCase(Locale.GERMANY);
        for (int i = 0; i < gross.length(); i++) {
            if (BUCHSTABEN.indexOf(gross.charAt(i)) < 0) return null;
        }
        return gross;
    }

    LichtwortLogik(String loesung, Liste liste) {
        this.loesung = loesung;
        this.liste = liste;
    }

    /**
     * Only the most recent guess decides a win.
     */
    boolean gewonnen() { return !versuche.isEmpty() && versuche.get(versuche.size() - 1).equals(loesung); }
    boolean vorbei() { return gewonnen() || versuche.size() >= VERSUCHE; }

    boolean tippe(char zeichen) {
        if (vorbei() || eingabe.length() >= LAENGE) return false;
        String buchstabe = normalisieren(String.valueOf(zeichen));
        if (buchstabe == null || buchstabe.length() != 1) return false;   // ß wird zu SS und passt nicht auf eine Stelle
        eingabe.append(buchstabe);
        return true;
    }

    boolean loeschen() {
        if (eingabe.length() == 0 || vorbei()) return false;
        eingabe.setLength(eingabe.length() - 1);
        return true;
    }

    int absenden() {
        if (vorbei()) return VORBEI;
        if (eingabe.length() < LAENGE) return ZU_KURZ;
        String wort = eingabe.toString();
        // The solution is always accepted, even if it is missing from the list. Without a list
        // every five-letter word is accepted.
        if (liste != null && !liste.erlaubt(wort) && !wort.equals(loesung)) return UNBEKANNTES_WORT;
        versuche.add(wort);
        wertungen.add(bewerten(loesung, wort));
        eingabe.setLength(0);
        if (gewonnen()) return GEWONNEN;
        if (vorbei()) return VERLOREN;
        return OK;
    }

    /** Einen schon einmal abgeschickten Versuch wiedereinsetzen (Spielstand laden), ohne Statuscode. */
    void wiederherstellen(String wort) {
        // Restored words skip the list check, so a saved game still loads if the list changes.
        // Words arriving after the game ended are ignored.
        if (wort == null || wort.length() != LAENGE || vorbei()) return;
        versuche.add(wort);
        wertungen.add(bewerten(loesung, wort));
    }

    /** Stärkste Wertung, die ein Buchstabe in irgendeinem Versuch bekommen hat (grün > gelb > grau). */
    int tastenStand(char buchstabe) {
        int staerkste = UNBEKANNT;
        for (int r = 0; r < versuche.size(); r++) {
            String wort = versuche.get(r);
            for (int i = 0; i < LAENGE; i++) {
                // max works because the codes rise with strength: UNBEKANNT < NICHT < ANDERSWO <
                // RICHTIG.
                if (wort.charAt(i) == buchstabe) staerkste = Math.max(staerkste, wertungen.get(r)[i]);
            }
        }
        return staerkste;
    }

    /**
     * A win on the first try scores 600, and one on the sixth try scores 100.
     */
    int punkte() { return gewonnen() ? 100 * (VERSUCHE + 1 - versuche.size()) : 0; }
}
