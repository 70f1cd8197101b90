package de.zalnevex.design;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Folgenmodell zur Laufzeit: je Ebene 1..3 sortierte Schlüssel mit Rückfallgewicht {@code alpha}
 * und ihren Nachfolgern samt Gewicht. Nachschlagen ist eine binäre Suche über die Schlüssel.
 *
 * <p>Gewichte liegen als Byte-Exponent vor und werden über {@link #POWERS} aufgelöst.
 */
final class Folgen {
  /** powers[a] = 2^(a*16/255 - 16). */
  static final float[] POWERS = new float[256];
  static {
    for (int a = 0; a < 256; a++) {
      // Index 255 gives 2^0 = 1, and each step multiplies by 2^(16/255), so weights lie between
      // 2^-16 and 1.
      POWERS[a] = (float) Math.pow(2, a * 16.0 / 255.0 - 16);
    }
    POWERS[0] = 0;                                              // Index 0 bedeutet genau 0
  }

  private final int n;               // Anzahl der Ziele
  /** Sortierte Schlüssel je Ebene (1..3), gebildet mit {@link #schluessel(int, int, int)}. */
  private final long[][] schluessel = new long[4][];
  private final byte[][] alpha = new byte[4][];
  private final int[][] anfang = new int[4][];   // Beginn der Nachfolger-Bereiche je Eintrag
  private final int[][] ziel = new int[4][];
  private final byte[][] gewicht = new byte[4][];

  /** Grundgewicht je Ziel, falls keine Ebene das Ziel kennt. */
  private final byte[] uni;

  private Folgen(int n) {
    this.n = n;
    uni = new byte[n];
  }

  int groesse() {
    return n;
  }

  /** Lädt einen gzip-komprimierten NLF1-Strom. */
  static Folgen laden(InputStream einStrom) throws IOException {
    try (DataInputStream din = new DataInputStream(new BufferedInputStream(new GZIPInputStream(einStrom, 65536), 65536))) {
      if (din.readInt() != 1313621553) throw new IOException("kein NLF1");
      int n = din.readInt();
      if (n < 0 || n >= 262142) throw new IOException("Größe");
      Folgen f = new Folgen(n);
      din.readFully(f.uni);
      for (int ebene = 1; ebene <= 3; ebene++) {
        int m = din.readInt();
        long[] sl = new long[m];
        byte[] al = new byte[m];
        int[] an = new int[m + 1];
        // Nachfolger liegen zusammenhängend; die Reihen wachsen bei Bedarf per Kopie
        int[] zl = new int[m * 4];
        byte[] gw = new byte[m * 4];
        int k = 0;
        for (int g = 0; g < m; g++) {
          // Fields arrive as wort (level 3 only), cc (level 2 and up), then grad, and missing
          // parts become 0 in the key. The binary search in finde needs the stream to list keys in
          // ascending order.
          sl[g] = schluessel(ebene == 3 ? varint(din) : 0, ebene >= 2 ? varint(din) : 0, varint(din));
          al[g] = din.readByte();
          int anzahlNachfolger = din.readUnsignedByte();
          an[g] = k;
          if (k + anzahlNachfolger > zl.length) {
            // Growing by half plus anzahlNachfolger always leaves room for this entry, because k is never more
            // than the old length.
            zl = Arrays.copyOf(zl, zl.length * 3 / 2 + anzahlNachfolger);
            gw = Arrays.copyOf(gw, zl.length);
          }
          for (int j = 0; j < anzahlNachfolger; j++) {
            zl[k] = varint(din);
            gw[k] = din.readByte();
            k++;
          }
        }
        // This is a sentinel: the successors of entry g lie from anfang[g] up to anfang[g+1], so
        // an empty entry has equal bounds.
        an[m] = k;
        f.schluessel[ebene] = sl;
        f.alpha[ebene] = al;
        f.anfang[ebene] = an;
        f.ziel[ebene] = Arrays.copyOf(zl, k);
        f.gewicht[ebene] = Arrays.copyOf(gw, k);
      }
      return f;
    }
  }

  private static int varint(DataInputStream din) throws IOException {
    int v = 0;
    for (int s = 0;; s += 7) {
      int b = din.readUnsignedByte();
      // Each byte carries seven bits, low group first, and a set high bit means another byte
      // follows. Bytes 0x96 0x01 give 22 + 128 = 150.
      v |= (b & 0x7F) << s;
      if ((b & 0x80) == 0) return v;
    }
  }

  /** Index des Eintrags in dieser Ebene; -1, wenn es ihn nicht gibt. */
  private int finde(int ebene, int wort, int cc, int grad) {
    // A negative component never matches. Level 1 ignores wort and cc, and level 2 ignores wort.
    if (grad < 0 || ebene >= 2 && cc < 0 || ebene == 3 && wort < 0) return -1;
    long k = schluessel(ebene == 3 ? wort : 0, ebene >= 2 ? cc : 0, grad);
    int i = Arrays.binarySearch(schluessel[ebene], k);
    return i < 0 ? -1 : i;
  }

  /** Grundgewicht des Ziels {@code ziel}; 0 außerhalb des Bereichs. */
  float uni(int ziel) {
    return ziel < 0 || ziel >= n ? 0 : POWERS[uni[ziel] & 0xFF];
  }

  /**
   * Setzt in {@code verteilung} die Gewichte aller Nachfolger, die eine der getroffenen Ebenen kennt,
   * und liefert das Produkt der Rückfallgewichte dieser Ebenen.
   */
  float nachfolger(int wort, int cc, int grad, HashMap<Integer, Float> verteilung) {
    int[] treffer = new int[4];
    for (int ebene = 1; ebene <= 3; ebene++) treffer[ebene] = finde(ebene, wort, cc, grad);
    // Erst alle bekannten Nachfolger eintragen, danach ihre Gewichte setzen
    for (int ebene = 3; ebene >= 1; ebene--) {
      int g = treffer[ebene];
      // Entries are added in a first pass because a put while iterating over entrySet would change
      // the map's structure, which the setValue below does not. Entries already in verteilung are
      // reweighted too.
      if (g >= 0) for (int k = anfang[ebene][g]; k < anfang[ebene][g + 1]; k++) verteilung.put(ziel[ebene][k], 0f);
    }
    float rueckfall = 1;
    for (int ebene = 3; ebene >= 1; ebene--) {
      int g = treffer[ebene];
      if (g >= 0) rueckfall *= POWERS[alpha[ebene][g] & 0xFF];
    }
    for (Map.Entry<Integer, Float> e : verteilung.entrySet()) {
      e.setValue(gewichtVon(e.getKey(), treffer));
    }
    return rueckfall;
  }

  /**
   * Gewicht aus der höchsten Ebene, die das Ziel kennt, mal die Rückfallgewichte der darüber
   * liegenden Ebenen; sonst Uni.
   */
  private float gewichtVon(int ziel, int[] treffer) {
    float rueckfall = 1;
    for (int ebene = 3; ebene >= 1; ebene--) {
      int g = treffer[ebene];
      if (g < 0) continue;
      for (int i = anfang[ebene][g]; i < anfang[ebene][g + 1]; i++) {
        // A target found only at level 2, when level 3 also matched, gets the alpha of level 3
        // times its level-2 weight.
        if (this.ziel[ebene][i] == ziel) return rueckfall * POWERS[gewicht[ebene][i] & 0xFF];
      }
      rueckfall *= POWERS[alpha[ebene][g] & 0xFF];
    }
    return rueckfall * uni(ziel);
  }

  long speicher() {
    long s = uni.length;
    for (int i = 1; i <= 3; i++) s += schluessel[i].length * 8L + alpha[i].length
        + anfang[i].length * 4L + ziel[i].length * 5L;
    return s;
  }

  static long schluessel(int wort, int cc, int grad) {
    // grad fills bits 0 to 17, cc starts at bit 18 and wort at bit 36, so schluessel(1, 2, 3) =
    // 68720001027.
    return (long) cc << 18 | (long) wort << 36 | grad;
  }
}
