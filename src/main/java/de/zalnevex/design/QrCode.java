/*
 * Encodes bytes as a QR symbol in byte mode at error-correction level M, using the smallest
 * version up to MAX_VERSION whose data capacity fits. bytes() packs the mode, length, data,
 * terminator and pad bytes into codewords, then builds the matrix in a fixed order.
 * funktionsMuster() draws and reserves the function modules, mitFehlerkorrektur() adds interleaved
 * Reed-Solomon blocks, and datenSetzen() fills the free modules. Each of the eight masks is then
 * applied, scored and undone before the lowest-scoring one is kept. The funktion matrix is the
 * shared state that keeps data placement and masking off reserved modules, and mal() supplies the
 * GF(256) arithmetic for generator() and rest().
 */
package de.zalnevex.design;

import java.nio.charset.StandardCharsets;

/**
 * Minimaler QR-Code-Encoder: Byte-Modus, Fehlerkorrekturstufe M, Versionen 1
 * bis 20.
 *
 * <p>Aufbau folgt der ISO-Vorlage: Datenbits, Reed-Solomon-Fehlerkorrektur,
 * acht Masken mit Strafpunkten zur Auswahl der besten. Ergebnis ist eine
 * boolische Matrix.
 */
final class QrCode {
    /**
     * Upper bound of the version search in bytes(); both block tables hold exactly this many
     * entries, indexed by version - 1.
     */
    static final int MAX_VERSION = 20;

    /** module[zeile][spalte], true = dunkel. */
    final boolean[][] module;

    /** Seitenlänge der Symbolmatrix in Modulen. */
    final int groesse;
    final int version;

    // Reed-Solomon-Blockaufbau je Version, Fehlerkorrektur Stufe M
    // (ISO/IEC 18004).
    private static final int[] EC_JE_BLOCK =
            {10, 16, 26, 18, 24, 16, 18, 22, 22, 26, 30, 22, 22, 24, 24, 28, 28, 26, 26, 26};
    /**
     * Number of blocks per version; together with EC_JE_BLOCK it fixes the error-correction share,
     * e.g. version 8 uses 4 blocks of 22, so 88 of its 242 codewords.
     */
    private static final int[] BLOECKE =
            {1, 1, 1, 2, 2, 4, 4, 4, 5, 5, 5, 8, 9, 9, 10, 10, 11, 13, 14, 16};

    /**
     * Marks modules owned by function patterns; datenSetzen() and maske() skip every module marked
     * here.
     */
    private final boolean[][] funktion;

    private QrCode(int version) {
        this.version = version;
        // The side grows by 4 modules per version: version 1 gives 21, version 20 gives 97.
        this.groesse = version * 4 + 17;
        this.module = new boolean[groesse][groesse];
        this.funktion = new boolean[groesse][groesse];
    }

    static QrCode text(String text) {
        return bytes(text.getBytes(StandardCharsets.UTF_8));
    }

    static QrCode bytes(byte[] daten) {
        // kleinste Version, die den Text aufnimmt
        int version = 1;
        // A version fits when 4 mode bits, the count field (8 bits up to version 9, 16 above) and
        // 8 bits per byte stay within its data capacity. Version 1 holds 16 codewords = 128 bits,
        // so 14 bytes (124 bits) fit, while 15 bytes (132 bits) move on to version 2.
        while (version <= MAX_VERSION
                && 4 + (version <= 9 ? 8 : 16) + daten.length * 8 > datenWoerter(version) * 8) {
            version++;
        }
        if (version > MAX_VERSION) {
            throw new IllegalArgumentException("zu lang");
        }
        int kapazitaet = datenWoerter(version) * 8;

        var bits = new Bits(kapazitaet);
        bits.add(0b0100, 4); // Modus "Byte"
        // The width must match the one assumed in the search above, or the capacity check and the
        // Bits array size disagree.
        bits.add(daten.length, version <= 9 ? 8 : 16);
        for (byte b : daten) {
            bits.add(b & 0xFF, 8);
        }
        // Up to four zero terminator bits, shortened when fewer remain; for 14 bytes in version 1
        // exactly four fit and reach 128 bits.
        bits.add(0, Math.min(4, kapazitaet - bits.count));
        // Zero-fill to the next byte boundary; the outer % 8 gives 0 when the stream is already
        // aligned.
        bits.add(0, (8 - bits.count % 8) % 8);
        // Füllbytes abwechselnd 0xEC und 0x11
        for (int pad = 0xEC; bits.count < kapazitaet; pad ^= 0xFD) {
            // XOR with 0xFD toggles the pad: 0xEC ^ 0xFD = 0x11 and 0x11 ^ 0xFD = 0xEC. Capacity
            // is whole bytes and the stream is byte-aligned here, so the loop stops exactly at
            // kapazitaet.
            bits.add(pad, 8);
        }
        var woerter = new byte[kapazitaet / 8];
        // Packs bits most significant first: bit i goes into byte i / 8 at position 7 - i % 8.
        for (int i = 0; i < bits.count; i++) {
            if (bits.get(i)) {
                woerter[i >>> 3] |= (byte) (1 << (7 - (i & 7)));
            }
        }

        var code = new QrCode(version);
        // Must run before datenSetzen(), which skips only modules already marked in funktion.
        code.funktionsMuster();
        code.datenSetzen(code.mitFehlerkorrektur(woerter));

        // beste Maskierung suchen (niedrigste Strafpunkte)
        long besterScore = Long.MAX_VALUE;
        int besterMaske = 0;
        for (int maske = 0; maske < 8; maske++) {
            code.maske(maske);
            // Format bits depend on the mask and are part of the scored matrix, so they are
            // written before scoring.
            code.formatSetzen(maske);
            long score = code.strafe();
            if (score < besterScore) {
                besterScore = score;
                besterMaske = maske;
            }
            // Masks flip modules by XOR, so a second application restores the unmasked data for
            // the next candidate.
            code.maske(maske); // maskieren ist invertierbar
        }
        code.maske(besterMaske);
        code.formatSetzen(besterMaske);
        return code;
    }

    // ---------- Kapazität ------------------------------------------------

    /** Module insgesamt − Funktionsmuster − Formatfelder − Versionsfelder. */
    static int rohModule(int version) {
        // Version 1: (16 + 128) * 1 + 64 = 208 modules.
        int rohModule = (16 * version + 128) * version + 64;
        if (version >= 2) {
            int ausrichtungen = version / 7 + 2;
            // Removes alignment patterns, counted per row and column, together with their overlap
            // with the timing lines; version 2 has 2 positions and loses 25 modules.
            rohModule -= (25 * ausrichtungen - 10) * ausrichtungen - 55;
            if (version >= 7) {
                // Two version fields of 18 modules each.
                rohModule -= 36;
            }
        }
        return rohModule;
    }

    /** Rohbytes minus Fehlerkorrekturbytes. */
    static int datenWoerter(int version) {
        // Version 1: 208 / 8 - 10 * 1 = 16 data codewords.
        return rohModule(version) / 8 - EC_JE_BLOCK[version - 1] * BLOECKE[version - 1];
    }

    // ---------- Funktionsmuster ------------------------------------------

    private void setzen(int x, int y, boolean dunkel) {
        // Coordinates are (x, y), but the matrices are indexed row first.
        module[y][x] = dunkel;
        funktion[y][x] = true;
    }

    private void funktionsMuster() {
        // Timing lines span the full side; the finders drawn next overwrite their ends.
        for (int i = 0; i < groesse; i++) {            // synchronlinien
            setzen(6, i, i % 2 == 0);
            setzen(i, 6, i % 2 == 0);
        }
        finder(3, 3);                                  // ecken
        finder(groesse - 4, 3);
        finder(3, groesse - 4);

        int[] ausrichtung = ausrichtung();             // ausrichtungsmuster
        int aa = ausrichtung.length;
        for (int a = 0; a < aa; a++) {
            for (int b = 0; b < aa; b++) {
                // Skips the three corners that already hold finder patterns.
                if ((a == 0 && b == 0) || (a == 0 && b == aa - 1) || (a == aa - 1 && b == 0)) {
                    continue;
                }
                for (int dy = -2; dy <= 2; dy++) {
                    for (int dx = -2; dx <= 2; dx++) {
                        // The centre and the ring at distance 2 are dark, and the ring at distance
                        // 1 is light.
                        setzen(ausrichtung[a] + dx, ausrichtung[b] + dy,
                                Math.max(Math.abs(dx), Math.abs(dy)) != 1);
                    }
                }
            }
        }

        // Reserves the format areas with placeholder mask 0 so data skips them; bytes() later
        // overwrites them with the chosen mask's bits.
        formatSetzen(0);

        if (version >= 7) { // versionsfelder
            long rest = version;
            for (int i = 0; i < 12; i++) {
                // Twelve shift-and-reduce rounds leave the 12-bit BCH remainder of the 6-bit
                // version number; the two are joined into 18 bits below.
                rest = (rest << 1) ^ ((rest >>> 11) * 0x1F25);
            }
            long felder = ((long) version << 12) | rest;
            for (int i = 0; i < 18; i++) {
                boolean dunkel = ((felder >>> i) & 1) != 0;
                // Bit i lands in a 3-wide, 6-high block near the top-right corner, and the
                // transposed call mirrors it near the bottom-left.
                int a = groesse - 11 + i % 3;
                int b = i / 3;
                setzen(a, b, dunkel);
                setzen(b, a, dunkel);
            }
        }
    }

    private void finder(int cx, int cy) {
        for (int dy = -4; dy <= 4; dy++) {
            for (int dx = -4; dx <= 4; dx++) {
                int abstand = Math.max(Math.abs(dx), Math.abs(dy));
                int x = cx + dx, y = cy + dy;
                if (x < 0 || x >= groesse || y < 0 || y >= groesse) {
                    continue;
                }
                // Chebyshev distance 0, 1 and 3 gives dark modules, 2 gives light, and 4 is the
                // light separator; cells outside the matrix are skipped above.
                setzen(x, y, abstand != 2 && abstand != 4); // weißer Rand eingeschlossen
            }
        }
    }

    /** Zentrumspositionen der Ausrichtungsmuster je Reihe/Spalte. */
    int[] ausrichtung() {
        if (version == 1) {
            return new int[0];
        }
        int ausrichtungen = version / 7 + 2;
        // Version 7: 3 positions, side 45, step (56 + 9 + 5) / 8 * 2 = 16, giving 6, 22, 38;
        // version 2 gives {6, 18}.
        int schritt = (version * 8 + ausrichtungen * 3 + 5) / (ausrichtungen * 4 - 4) * 2;
        var ergebnis = new int[ausrichtungen];
        // Fills from the last centre backwards at equal steps; the first centre is always 6.
        for (int i = ausrichtungen - 1, pos = groesse - 7; i >= 1; i--, pos -= schritt) {
            ergebnis[i] = pos;
        }
        ergebnis[0] = 6;
        return ergebnis;
    }

    private void formatSetzen(int maske) {
        int rest = maske; // BCH(15,5)
        for (int i = 0; i < 10; i++) {
            // Only the mask number forms the 5 data bits; ten rounds of shift-and-reduce give the
            // 10-bit BCH remainder.
            rest = (rest << 1) ^ ((rest >>> 9) * 0x537);
        }
        int felder = ((maske << 10) | rest) ^ 0x5412;

        for (int i = 0; i <= 5; i++) {
            // First copy runs down column 8, skipping row 6, then left along row 8, skipping
            // column 6; the second copy is split between the bottom-left and top-right edges.
            setzen(8, i, bit(felder, i));
        }
        setzen(8, 7, bit(felder, 6));
        setzen(8, 8, bit(felder, 7));
        setzen(7, 8, bit(felder, 8));
        for (int i = 9; i < 15; i++) {
            setzen(14 - i, 8, bit(felder, i));
        }
        for (int i = 0; i < 8; i++) {
            setzen(groesse - 1 - i, 8, bit(felder, i));
        }
        for (int i = 8; i < 15; i++) {
            setzen(8, groesse - 15 + i, bit(felder, i));
        }
        // This module is dark in every symbol, regardless of mask.
        setzen(8, groesse - 8, true); // dunkles modul
    }

    // ---------- Fehlerkorrektur (Reed-Solomon) ---------------------------

    private byte[] mitFehlerkorrektur(byte[] daten) {
        int bloecke = BLOECKE[version - 1];
        int ecBytes = EC_JE_BLOCK[version - 1];
        int gesamt = rohModule(version) / 8;
        // Version 8: 242 codewords in 4 blocks, 242 % 4 = 2, so 2 short blocks of 38 and 2 long
        // ones of 39 data bytes, 154 in all.
        int kurzeBloecke = bloecke - gesamt % bloecke;       // erst kurze, dann lange
        int kurz = gesamt / bloecke - ecBytes;               // übliche Datenbytes
        byte[] divisor = generator(ecBytes);

        var datenBloecke = new byte[bloecke][];
        var ecBloecke = new byte[bloecke][];
        int offset = 0;
        for (int b = 0; b < bloecke; b++) {
            int laenge = kurz + (b < kurzeBloecke ? 0 : 1);
            var block = new byte[laenge];
            System.arraycopy(daten, offset, block, 0, laenge);
            offset += laenge;
            datenBloecke[b] = block;
            ecBloecke[b] = rest(block, divisor);
        }

        // Wörter verschränken: erst Datenwörter je Block, dann Fehlerkorrekturwörter je Block
        var ergebnis = new byte[gesamt];
        int idx = 0;
        for (int i = 0; i < kurz + 1; i++) {
            for (int b = 0; b < bloecke; b++) {
                // In the last round only the long blocks still have a byte.
                if (i != kurz || b >= kurzeBloecke) {
                    ergebnis[idx++] = datenBloecke[b][i];
                }
            }
        }
        for (int i = 0; i < ecBytes; i++) {
            for (int b = 0; b < bloecke; b++) {
                ergebnis[idx++] = ecBloecke[b][i];
            }
        }
        return ergebnis;
    }

    static byte[] generator(int grad) {
        var teiler = new byte[grad];
        // Coefficients are stored highest degree first, without the leading 1 that rest() assumes.
        teiler[grad - 1] = 1; // Monom x^0
        int wurzel = 1;       // α^i
        for (int i = 0; i < grad; i++) {
            for (int j = 0; j < grad; j++) {
                teiler[j] = (byte) mal(teiler[j] & 0xFF, wurzel);
                if (j + 1 < grad) {
                    // Each round multiplies the polynomial by (x - α^i); subtraction is XOR in
                    // GF(256).
                    teiler[j] ^= teiler[j + 1]; // mal (x − α^i)
                }
            }
            // Advances the root to α^(i+1), with α = 2.
            wurzel = mal(wurzel, 2);
        }
        return teiler;
    }

    static byte[] rest(byte[] daten, byte[] teiler) {
        var rest = new byte[teiler.length]; // führender Teilerkoeffizient ist 1
        for (byte d : daten) {
            // Polynomial long division as a shift register: the leaving coefficient plus the
            // incoming byte gives the factor for the divisor.
            int faktor = (d ^ rest[0]) & 0xFF;
            System.arraycopy(rest, 1, rest, 0, rest.length - 1);
            rest[rest.length - 1] = 0;
            for (int i = 0; i < rest.length; i++) {
                rest[i] ^= mal(teiler[i] & 0xFF, faktor);
            }
        }
        return rest;
    }

    // ---------- Datenplatzierung -----------------------------------------

    private void datenSetzen(byte[] woerter) {
        int bitIndex = 0;
        // Walks column pairs from the right edge; column 6 is passed by shifting to 5, so the last
        // pairs are (5,4), (3,2) and (1,0).
        for (int spalte = groesse - 1; spalte >= 1; spalte -= 2) {
            if (spalte == 6) {
                spalte--; // synchronspalte überspringen
            }
            for (int v = 0; v < groesse; v++) {
                for (int j = 0; j < 2; j++) {
                    int x = spalte - j;
                    // Direction alternates per pair: version 1 starts at column 20, where (21 & 2)
                    // == 0 moves upward, and column 18 moves downward.
                    int y = ((spalte + 1) & 2) == 0 ? groesse - 1 - v : v;
                    // Free modules left over after the last codeword stay light before masking.
                    if (!funktion[y][x] && bitIndex < woerter.length * 8) {
                        module[y][x] = bit(woerter[bitIndex >>> 3], 7 - (bitIndex & 7));
                        bitIndex++;
                    }
                }
            }
        }
    }

    // ---------- Masken ----------------------------------------------------

    private void maske(int maske) {
        for (int y = 0; y < groesse; y++) {
            for (int x = 0; x < groesse; x++) {
                if (funktion[y][x]) {
                    continue;
                }
                // Only non-function modules are flipped, so format, version and finder areas keep
                // their values.
                boolean umdrehen = switch (maske) {
                    case 0 -> (x + y) % 2 == 0;
                    case 1 -> y % 2 == 0;
                    case 2 -> x % 3 == 0;
                    case 3 -> (x + y) % 3 == 0;
                    case 4 -> (x / 3 + y / 2) % 2 == 0;
                    case 5 -> (x * y) % 2 + (x * y) % 3 == 0;
                    case 6 -> ((x * y) % 2 + (x * y) % 3) % 2 == 0;
                    default -> ((x + y) % 2 + (x * y) % 3) % 2 == 0;
                };
                module[y][x] ^= umdrehen;
            }
        }
    }

    /** Strafpunkte nach ISO 18004 – niedriger ist besser. */
    private long strafe() {
        long strafe = 0;
        // fünf oder mehr gleiche Module in Reihe/Spalte
        for (int richtung = 0; richtung < 2; richtung++) {
            for (int a = 0; a < groesse; a++) {
                boolean davor = false;
                int takt = 0;
                for (int b = 0; b < groesse; b++) {
                    boolean jetzt = richtung == 0 ? module[a][b] : module[b][a];
                    if (b > 0 && jetzt == davor) {
                        takt++;
                    } else {
                        if (takt >= 5) {
                            // A run of 5 equal modules scores 3, and each further module adds 1.
                            strafe += takt - 2;
                        }
                        takt = 1;
                        davor = jetzt;
                    }
                }
                if (takt >= 5) {
                    strafe += takt - 2;
                }
                // Finder-ähnliche Muster (1:1:3:1:1 + 4 hell)
                for (int b = 0; b + 10 < groesse + 4; b++) {
                    // Each finder-like run, with four light modules on either side, adds 40.
                    if (muster(a, b, richtung, true) || muster(a, b, richtung, false)) {
                        strafe += 40;
                    }
                }
            }
        }
        // 2x2-Blöcke gleicher Farbe
        for (int y = 0; y + 1 < groesse; y++) {
            for (int x = 0; x + 1 < groesse; x++) {
                if (module[y][x] == module[y][x + 1]
                        && module[y][x] == module[y + 1][x]
                        && module[y][x] == module[y + 1][x + 1]) {
                    // Each 2x2 square of one colour adds 3, including overlapping squares.
                    strafe += 3;
                }
            }
        }
        // Hell/Dunkel-Verhältnis
        int dunkel = 0;
        for (boolean[] zeile : module) {
            for (boolean m : zeile) {
                if (m) {
                    dunkel++;
                }
            }
        }
        int gesamt = groesse * groesse;
        // Rounds up the deviation from half dark in 5% steps. For version 1 (441 modules) with 300
        // dark: |6000 - 4410| = 1590, plus 440 gives 2030, and 2030 / 441 = 4; minus 1 gives 30
        // points.
        long abstand = Math.abs(dunkel * 20L - gesamt * 10L) + gesamt - 1;
        return strafe + Math.max(0L, abstand / gesamt - 1) * 10;
    }

    private boolean muster(int a, int b, int richtung, boolean hellZuerst) {
        // The dark:light:dark:light:dark ratio 1:1:3:1:1, with true meaning dark.
        boolean[] p = {true, false, true, true, true, false, true};
        int erstesFeld = hellZuerst ? b + 4 : b;
        int zweitesFeld = hellZuerst ? b : b + 7;
        for (int i = 0; i < 7; i++) {
            if (wert(a, erstesFeld + i, richtung) != p[i]) {
                return false;
            }
        }
        for (int i = 0; i < 4; i++) {
            if (wert(a, zweitesFeld + i, richtung)) {
                return false;
            }
        }
        return true;
    }

    private boolean wert(int a, int b, int richtung) {
        // Positions outside the matrix count as light.
        if (b < 0 || b >= groesse) {
            return false;
        }
        return richtung == 0 ? module[a][b] : module[b][a];
    }

    // ---------- GF(256), Primitivpolynom 0x11D ---------------------------

    private static boolean bit(int wert, int bitIndex) {
        return ((wert >>> bitIndex) & 1) != 0;
    }

    static int mal(int a, int b) {
        int produkt = 0;
        for (int i = 7; i >= 0; i--) {
            // Doubles the product and reduces by 0x11D when bit 8 is set, then adds a where b has
            // a bit: 0x80 times 2 gives 0x100 ^ 0x11D = 0x1D.
            produkt = (produkt << 1) ^ ((produkt >>> 7) * 0x11D);
            produkt ^= ((b >>> i) & 1) * a;
        }
        return produkt;
    }

    /**
     * Fixed-size bit buffer; writing beyond its capacity throws ArrayIndexOutOfBoundsException.
     */
    private static final class Bits {
        final boolean[] bits;
        int count;

        Bits(int kapazitaet) {
            bits = new boolean[kapazitaet];
        }

        void add(int wert, int breite) {
            for (int i = breite - 1; i >= 0; i--) {
                // Writes the low breite bits of wert, most significant first.
                bits[count++] = ((wert >>> i) & 1) != 0;
            }
        }

        boolean get(int index) {
            return bits[index];
        }
    }
}
