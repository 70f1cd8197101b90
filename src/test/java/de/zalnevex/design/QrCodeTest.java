/*
 * Checks QrCode output against structure fixed by the QR standard. A Baukasten mix link is
 * encoded, and the module grid is then read back. From it the test checks the size, finder, timing
 * and alignment patterns, the dark module, both copies of the format word and both copies of the
 * version word. A second test checks version choice at every byte-capacity boundary of versions 1
 * to 20.
 */
package de.zalnevex.design;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class QrCodeTest {

    // ISO/IEC 18004, Stufe M, Byte-Modus: Bytes je Version 1..20.
    private static final int[] KAPAZITAET = {14, 26, 42, 62, 84, 106, 122, 152, 180, 213,
            251, 287, 331, 362, 412, 450, 504, 560, 624, 666};
    // Formatwörter der Stufe M für Maske 0..7 und Versionswörter ab Version 7.
    private static final int[] FORMAT_M = {0x5412, 0x5125, 0x5E7C, 0x5B4B, 0x45F9, 0x40CE, 0x4F97, 0x4AA0};
    private static final Map<Integer, Integer> VERSION_INFO =
            Map.of(7, 0x07C94, 8, 0x085BC, 9, 0x09A99, 10, 0x0A4D3, 11, 0x0BBF6);

    @Test
    public void mixLinkErgibtWohlgeformtesSymbol() {
        Baukasten.Mix mix = new Baukasten.Mix("b_abcd1234", "Sommerabend am See", 1);
        mix.teile.put(Baukasten.HINTERGRUND, "abendhimmel");
        mix.teile.put(Baukasten.ICONS, "kacheln_rund");
        mix.teile.put(Baukasten.TASTATUR, "tastatur_blau");
        mix.teile.put(Baukasten.WIDGETS, "glas");
        String link = Baukasten.link(mix, Map.of("abendhimmel", 12));
        // The expected version is chosen from the UTF-8 byte length, since the table counts bytes
        // in byte mode.
        int laenge = link.getBytes(StandardCharsets.UTF_8).length;
        QrCode qr = QrCode.text(link);

        // Takes the smallest version whose capacity holds the link: a 120-byte link passes
        // versions 1 to 6 (at most 106) and stops at 7 (122).
        int version = 1;
        while (KAPAZITAET[version - 1] < laenge) version++;
        assertEquals(version, qr.version);
        assertTrue("Versionsfeld wird geprüft", version >= 7);
        int n = qr.groesse;
        // The side grows by 4 modules per version from 21, so version 7 gives 45.
        assertEquals(4 * version + 17, n);
        assertEquals(n, qr.module.length);

        // Finder centres sit 3 modules in from the top-left, top-right and bottom-left corners;
        // module is indexed [y][x].
        finder(qr, 3, 3);
        finder(qr, n - 4, 3);
        finder(qr, 3, n - 4);
        // The timing patterns on row 6 and column 6 alternate between the finders, dark at even
        // indices.
        for (int i = 8; i < n - 8; i++) {
            assertEquals(i % 2 == 0, qr.module[6][i]);
            assertEquals(i % 2 == 0, qr.module[i][6]);
        }
        for (int dy = -2; dy <= 2; dy++)                    // Ausrichtungsmuster unten rechts
            for (int dx = -2; dx <= 2; dx++)
                assertEquals(Math.max(Math.abs(dx), Math.abs(dy)) != 1, qr.module[n - 7 + dy][n - 7 + dx]);
        assertTrue(qr.module[n - 8][8]);                    // dunkles Modul

        int format1 = 0, format2 = 0;
        for (int i = 0; i < 15; i++) {
            // Copy one runs around the top-left finder and steps over row and column 6; copy two
            // puts bits 0 to 7 along the top-right and bits 8 to 14 down the bottom-left.
            int x1 = i < 8 ? 8 : i == 8 ? 7 : 14 - i;
            int y1 = i < 6 ? i : i == 6 ? 7 : 8;
            if (qr.module[y1][x1]) format1 |= 1 << i;
            boolean b2 = i < 8 ? qr.module[8][n - 1 - i] : qr.module[n - 15 + i][8];
            if (b2) format2 |= 1 << i;
        }
        assertEquals(format1, format2);
        int format = format1;
        // Both copies must agree and equal one of the eight level-M words, whichever mask the
        // encoder chose.
        assertTrue(Integer.toHexString(format), Arrays.stream(FORMAT_M).anyMatch(f -> f == format));

        int info1 = 0, info2 = 0;
        for (int i = 0; i < 18; i++) {
            // Version info is 18 bits in a 6-by-3 block left of the top-right finder, three bits
            // per row; info2 reads the transposed block above the bottom-left finder.
            if (qr.module[i / 3][n - 11 + i % 3]) info1 |= 1 << i;
            if (qr.module[n - 11 + i % 3][i / 3]) info2 |= 1 << i;
        }
        assertEquals((int) VERSION_INFO.get(version), info1);
        assertEquals(info1, info2);
    }

    @Test
    public void kleinsteVersionJeLaengeBisZurGrenze() {
        for (int v = 1; v <= 20; v++) {
            // A payload exactly at a version's capacity stays in that version and one byte more
            // moves up; 667 bytes, one over version 20's 666, is refused.
            assertEquals(v, QrCode.bytes(new byte[KAPAZITAET[v - 1]]).version);
            if (v < 20) assertEquals(v + 1, QrCode.bytes(new byte[KAPAZITAET[v - 1] + 1]).version);
        }
        assertThrows(IllegalArgumentException.class, () -> QrCode.bytes(new byte[667]));
    }

    /**
     * Checks the 9-by-9 area around a finder centre including its separator: dark at distances 0,
     * 1 and 3, light at 2 and 4, with cells outside the grid skipped.
     */
    private static void finder(QrCode qr, int cx, int cy) {
        boolean[][] m = qr.module;
        for (int dy = -4; dy <= 4; dy++) {
            for (int dx = -4; dx <= 4; dx++) {
                int x = cx + dx, y = cy + dy;
                if (x < 0 || y < 0 || x >= qr.groesse || y >= qr.groesse) continue;
                int abstand = Math.max(Math.abs(dx), Math.abs(dy));
                assertEquals("Finder " + cx + "," + cy, abstand != 2 && abstand != 4, m[y][x]);
            }
        }
    }
}
