/*
 * Reads a GZIP-compressed word list into one shared char array, where entry i spans anf[i] to
 * anf[i+1] and has one frequency byte in fr. Each entry is stored as a count of leading characters
 * shared with the previous entry plus new single-byte characters. Lookups lowercase the stored
 * characters and compare them with the query as given, so queries must already be lowercase and
 * the file must be sorted in that lowercase order. bereich finds the prefix range by binary
 * search, and the exact-match methods scan the same-length entries that sit next to each other in
 * it.
 */
package de.zalnevex.design;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

/**
 * Woerterbuch als Front-Coded-Block: sortierte Formen mit Frequenz, GZIP-komprimiert
 * gelesen. Alle Wort-Zeichen liegen in EINEM char[] — das spart den Objekt-Overhead
 * einzelner Wort-Strings. Gesucht wird binaer nach Praefix; Varianten stehen nebeneinander.
 */
final class Lexikon {
    private char[] z = new char[0];
    private int[] anf = new int[1];
    private byte[] fr = new byte[0];
    private int n;

    private Lexikon() {}

    static Lexikon leer() { return new Lexikon(); }

    static Lexikon laden(InputStream io) throws IOException {
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(new GZIPInputStream(io, 65536), 65536))) {
            if (in.readInt() != 0x4E4C5831) throw new IOException("kein NLX1-Wörterbuch");
            int anzahl = in.readInt();
            if (anzahl < 0 || anzahl > 3_000_000) throw new IOException("Größe");
            Lexikon l = new Lexikon();
            char[] z = new char[anzahl * 13]; int zp = 0;
            int[] anf = new int[anzahl + 1]; byte[] fr = new byte[anzahl];
            int altStart = 0;
            byte[] puffer = new byte[256];
            for (int i = 0; i < anzahl; i++) {
                // gemeinsamer Praefix mit dem Vorgaenger, dann neue Zeichen
                int pre = in.readUnsignedByte(), suf = in.readUnsignedByte();
                if (zp + pre + suf > z.length) z = Arrays.copyOf(z, z.length * 3 / 2 + pre + suf);
                // Copies the shared prefix from the previous entry's start within the same array;
                // the source always lies before zp, so the regions never clash.
                System.arraycopy(z, altStart, z, zp, pre);
                in.readFully(puffer, 0, suf);
                // Each byte 0..255 becomes the char with the same code, so only single-byte
                // characters can be stored.
                for (int k = 0; k < suf; k++) z[zp + pre + k] = (char) (puffer[k] & 0xFF);
                // The frequency is kept as a signed byte; freq() masks it back to 0..255.
                anf[i] = zp; fr[i] = in.readByte();
                altStart = zp; zp += pre + suf;
            }
            anf[anzahl] = zp;
            // Trims the char block to the used length so speicher() reports only real data.
            l.z = Arrays.copyOf(z, zp); l.anf = anf; l.fr = fr; l.n = anzahl;
            return l;
        }
    }

    int groesse() { return n; }
    int laenge(int i) { return anf[i + 1] - anf[i]; }
    int freq(int i) { return fr[i] & 255; }
    String form(int i) { return new String(z, anf[i], laenge(i)); }

    private char klein(int i) { return Character.toLowerCase(z[i]); }

    private int vergleich(int i, String s) {
        int a = anf[i], l = laenge(i);
        for (int k = 0; k < s.length(); k++) {
            // A stored word shorter than s sorts before it, which keeps the binary search ordered.
            if (k == l) return -1;
            char c = klein(a + k), t = s.charAt(k);
            if (c != t) return c - t;
        }
        return 0;
    }

    /** Halboffenes Intervall aller Stichwörter, die s als Praefix haben. */
    int[] bereich(String s) {
        int lo = 0, hi = n;
        while (lo < hi) { int m = (lo + hi) >>> 1; if (vergleich(m, s) < 0) lo = m + 1; else hi = m; }
        int a = lo; hi = n;
        while (lo < hi) { int m = (lo + hi) >>> 1; if (vergleich(m, s) <= 0) lo = m + 1; else hi = m; }
        return new int[]{a, lo};
    }

    private int erster(String s) {
        int[] r = bereich(s);
        // An entry in the prefix range with the same length as s equals s after lowercasing, so
        // this returns the first such variant.
        for (int i = r[0]; i < r[1]; i++) if (laenge(i) == s.length()) return i;
        return -1;
    }

    boolean kennt(String s) { return erster(s) >= 0; }

    int freqKlein(String s) {
        int i = erster(s), best = -1;
        if (i < 0) return -1;
        // Same-length variants are adjacent, so the scan stops at the first entry that differs or
        // is longer.
        while (i < n && laenge(i) == s.length() && vergleich(i, s) == 0) { best = Math.max(best, freq(i)); i++; }
        return best;
    }

    String beste(String s) {
        int i = erster(s);
        if (i < 0) return null;
        int best = i;
        for (int k = i + 1; k < n && laenge(k) == s.length() && vergleich(k, s) == 0; k++)
            if (freq(k) > freq(best)) best = k;
        return form(best);
    }

    boolean hatKleinform(String s) {
        for (int i = erster(s); i >= 0 && i < n && laenge(i) == s.length() && vergleich(i, s) == 0; i++)
            if (Character.isLowerCase(z[anf[i]])) return true;
        return false;
    }

    long speicher() { return 2L * z.length + 4L * anf.length + fr.length; }

    /**
     * Hands out the internal array itself, with entry bounds taken from start().
     */
    char[] block() { return z; }
    int start(int i) { return anf[i]; }
}
