/*
 * Each rule is a static call or a small object checked against fixed inputs. The cache test traces
 * which entries are evicted and in what order. The saving test covers when standbild is true, and
 * the offer test covers which JSON an offer accepts. Panorama must keep its window inside the
 * frame even for NaN and infinite offsets, and LebendLogik must ease toward its targets and cap
 * its rings.
 */
package de.zalnevex.design;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Die Regeln unter den Hintergründen: Cache, Sparen, Angebote, Panorama und LebendLogik. */
@RunWith(RobolectricTestRunner.class)
public class VideoRegelnTest {

    /**
     * 64 hex characters, the length of a SHA-256 hex digest, so offers using it pass the checksum
     * format check.
     */
    private static final String SHA = "ab".repeat(32);

    @Test
    public void cacheLoeschtDieAeltestenZuerstNieBehalteneUndNurBisEsPasst() {
        // The second value of each entry is its size (total 120) and the third its age order. With
        // limit 100 and reserve 20, 140 does not fit, so alt (100) goes, giving 110, then the
        // .part (200), giving 80, which fits. The kept entry at 50 is never removed. With limit
        // 140 the 140 already fits, so nothing is removed.
        List<VideoCacheLogik.Eintrag> liste = List.of(
                new VideoCacheLogik.Eintrag("a/neu.mp4", 30, 300),
                new VideoCacheLogik.Eintrag("a/alt.mp4", 30, 100),
                new VideoCacheLogik.Eintrag("b/gewaehlt.mp4", 30, 50),
                new VideoCacheLogik.Eintrag("b/mittel.mp4.part", 30, 200));
        assertEquals(120, VideoCacheLogik.summe(liste));
        assertEquals(List.of("a/alt.mp4", "b/mittel.mp4.part"),
                VideoCacheLogik.aufraeumen(liste, 100, 20, Set.of("b/gewaehlt.mp4")));
        assertEquals(List.of(), VideoCacheLogik.aufraeumen(liste, 140, 20, Set.of()));
        // Passt es selbst ohne alles Löschbare nicht, geht alles Löschbare, das Behaltene bleibt.
        assertEquals(List.of("a/alt.mp4", "b/mittel.mp4.part", "a/neu.mp4"),
                VideoCacheLogik.aufraeumen(liste, 10, 0, Set.of("b/gewaehlt.mp4")));
    }

    @Test
    public void standbildNurMitEinstellungNieBeimLadenSonstImSparmodusOderAbZwanzigProzent() {
        // A still image needs the first argument true and the last false. Then either the second
        // is true, or the third is at most SCHWELLE; SCHWELLE + 1 and -1 both give false.
        assertFalse(VideoSparen.standbild(false, true, 5, false));
        assertFalse(VideoSparen.standbild(true, true, 5, true));
        assertTrue(VideoSparen.standbild(true, true, 90, false));
        assertTrue(VideoSparen.standbild(true, false, VideoSparen.SCHWELLE, false));
        assertFalse(VideoSparen.standbild(true, false, VideoSparen.SCHWELLE + 1, false));
        assertFalse(VideoSparen.standbild(true, false, -1, false));
    }

    private static JSONObject angebot(String datei, long bytes, String sha) throws Exception {
        return new JSONObject().put("datei", datei).put("bytes", bytes).put("sha256", sha);
    }

    @Test
    public void angebotNurMitFlachemNamenGroesseUndPruefsummeEinKaputtesPosterEntfaellt() throws Exception {
        // A valid offer has a flat file name with an accepted extension, a size from 1 to
        // MAX_EINZELDATEI and a 64-hex sha256. gesamt adds the poster, 1000 + 50 = 1050. Cache
        // names end with the file name behind a prefix that changes with the checksum.
        VideoAngebot a = VideoAngebot.lesen(angebot("polar.mp4", 1000, SHA)
                .put("poster", angebot("polar.png", 50, "cd".repeat(32))));
        assertEquals(1050, a.gesamt());
        assertTrue(a.cacheName().endsWith("_polar.mp4"));
        assertTrue(a.posterCacheName().endsWith("_polar.png"));
        assertNotEquals(a.cacheName(), VideoAngebot.lesen(angebot("polar.mp4", 1000, "ef".repeat(32))).cacheName());

        // A poster with a path in its name is dropped on its own, and the video offer survives
        // with gesamt 1000.
        VideoAngebot ohne = VideoAngebot.lesen(angebot("polar.mp4", 1000, SHA)
                .put("poster", angebot("../polar.png", 50, SHA)));
        assertNull(ohne.posterDatei);
        assertNull(ohne.posterCacheName());
        assertEquals(1000, ohne.gesamt());

        assertNull(VideoAngebot.lesen(null));
        for (JSONObject falsch : new JSONObject[]{angebot("a/polar.mp4", 1000, SHA),
                angebot("../polar.mp4", 1000, SHA), angebot("polar.exe", 1000, SHA),
                angebot("polar.mp4", 0, SHA), angebot("polar.mp4", PaketSicherheit.MAX_EINZELDATEI + 1, SHA),
                angebot("polar.mp4", 1000, "xyz"), new JSONObject().put("bytes", 1000).put("sha256", SHA)}) {
            assertNull(falsch.toString(), VideoAngebot.lesen(falsch));
        }

        // Of these sizes, only 1920 by 1080 in either orientation passes.
        assertTrue(VideoAngebot.aufloesungOk(1920, 1080));
        assertTrue(VideoAngebot.aufloesungOk(1080, 1920));
        assertFalse(VideoAngebot.aufloesungOk(1920, 1200));
        assertFalse(VideoAngebot.aufloesungOk(2560, 1440));
        assertFalse(VideoAngebot.aufloesungOk(0, 720));
    }

    @Test
    public void panoramaFuelltHaeltDenRahmenImBildUndBegrenztZoomUndWeg() {
        // Ein Querformat-Video auf einem hohen Schirm: gefüllt, also links und rechts beschnitten.
        Panorama.Lage ruhig = Panorama.lage(1920, 1080, 1080, 2280, false, Panorama.STARK, 3, 0, 0f, 1f);
        // A 1920 by 1080 video filling 2280 pixels of height is scaled about 2.11 times, to
        // roughly 4053 pixels wide. Of that width only 1080, about 0.27, is visible, so the window
        // spans the full height but less than half the width.
        float[] f = Panorama.fenster(ruhig, Panorama.verschiebung(ruhig, 1f, 1f, 1f, 1f));
        assertEquals(0f, ruhig.wegX, 0f);
        assertEquals(0f, f[1], 1e-6f);
        assertEquals(1f, f[3], 1e-6f);
        assertTrue(f[2] - f[0] < 0.5f);

        // Large, NaN and infinite offsets must all be clamped: the zoom factor stays between 1 and
        // VIDEO_MAX, and the window edges stay in 0..1 within 1e-5.
        for (float weg : new float[]{-50f, 50f, Float.NaN, Float.POSITIVE_INFINITY}) {
            Panorama.Lage l = Panorama.lage(1080, 1920, 1080, 2280, true, 7, 5, 2, 0.06f, Panorama.VIDEO_MAX);
            assertTrue(l.faktor >= 1f && l.faktor <= Panorama.VIDEO_MAX);
            float[] g = Panorama.fenster(l, Panorama.verschiebung(l, weg, weg, weg, weg));
            assertTrue(weg + " " + g[0], g[0] >= -1e-5f && g[1] >= -1e-5f);
            assertTrue(weg + " " + g[2], g[2] <= 1 + 1e-5f && g[3] <= 1 + 1e-5f);
        }
        assertEquals(Panorama.STARK, Panorama.staerke(7));
        assertEquals(0, Panorama.seiten(0f));
        assertEquals(3, Panorama.seiten(0.5f));
        assertEquals(0.50f, Panorama.spanne(Panorama.MITTEL, 3), 1e-6f);
        assertEquals(0.60f, Panorama.spanne(Panorama.MITTEL, 9), 1e-6f);
    }

    @Test
    public void lebendLogikNimmtDieErsteLageAlsRuheFolgtSanftUndKappt() {
        LebendLogik l = new LebendLogik();
        // The first neigung call returns false. A second reading shifted by 9.81 on the first axis
        // returns true, and stepping in 16 ms frames until schritt returns false ends at rest with
        // neigX within 0.02 of 1. After neigungAus, neigX returns to exactly 0.
        assertFalse(l.neigung(3f, 4f, 0f));
        assertTrue(l.neigung(3f - 9.81f, 4f, 20f));
        for (int i = 0; i < 100 && l.schritt(16f); i++) { }
        assertFalse(l.bewegt());
        assertEquals(1f, l.neigX(), 0.02f);
        l.neigungAus();
        for (int i = 0; i < 100 && l.schritt(16f); i++) { }
        assertEquals(0f, l.neigX(), 0f);

        // Die y-Achse wandert erst, wenn sich ihr Wert einmal ändert; x sofort mit echtem Schritt.
        l.wandern(1f, 0f, 0.5f, -1f);
        // Langsam: nach gut 100 ms ist das Wandern noch nicht auf halbem Weg.
        for (int i = 0; i < 7; i++) l.schritt(16f);
        assertTrue(l.wanderX() > -0.25f);
        // Once stepping stops, wanderX sits exactly on its target of -0.5 and wanderY is still 0.
        for (int i = 0; i < 200 && l.schritt(16f); i++) { }
        assertEquals(-0.5f, l.wanderX(), 1e-6f);
        assertEquals(0f, l.wanderY(), 1e-6f);

        // Touching MAX_RINGE + 2 times at x 0, 1, 2 and so on keeps only MAX_RINGE rings. The
        // first one left has x 2, so the two oldest were dropped. ringeAktiv is still true at
        // RING_MS + 2 and false at RING_MS + 8.
        for (int i = 0; i < LebendLogik.MAX_RINGE + 2; i++) l.beruehrt(i, 0, i);
        assertEquals(LebendLogik.MAX_RINGE, l.ringe().size());
        assertEquals(2f, l.ringe().get(0).x, 0f);
        assertTrue(l.ringeAktiv(LebendLogik.RING_MS + 2));
        assertFalse(l.ringeAktiv(LebendLogik.RING_MS + 8));
        assertEquals(0f, LebendLogik.puls(0), 1e-6f);
        assertEquals(1f, LebendLogik.puls(1000), 1e-6f);
    }
}
