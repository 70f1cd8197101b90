/*
 * Robolectric tests for the wallpaper pages of MainActivity and for FotoActivity. Each test opens
 * a page through the "seite" extra and clicks views found by their visible text. It waits with
 * Apps.bis for the result, then checks the Widgets.prefs preferences and the bitmaps that the
 * WallpaperAttrappe shadow captured. Test images are encoded in memory with ImageIO. Packs are
 * staged in a temporary folder, moved into the cache dir and handed to PaketSpeicher.uebernehmen.
 * The captured wallpapers are static state in WallpaperAttrappe, so they are cleared before every
 * test.
 */
package de.zalnevex.design;

import de.zalnevex.Apps;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Switch;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/** Die Seiten Hintergründe und Anwenden: Design-Bild, Foto, Videos auf Wunsch, Schalter. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperAttrappe.class)
public class HintergruendeTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preference file the app writes; tests read keys such as hintergrundPaket from it.
     */
    private final SharedPreferences prefs = Widgets.prefs(app);

    @Before
    public void an() {
        // Without this, bitmaps set by an earlier test would still sit in WallpaperAttrappe.BILDER
        // and could satisfy this test's size checks.
        WallpaperAttrappe.leeren();
    }

    private MainActivity seite(String seite) {
        // setup() drives the activity through create, start and resume, so the chosen page is laid
        // out and searchable as soon as this returns.
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("seite", seite)).setup().get();
    }

    /** Die sichtbare Ansicht mit diesem Text (oder dieser Beschreibung), hoch bis zu ihrem Klick. */
    private static View knopf(Activity a, String text) {
        return Apps.knopf(a.getWindow().getDecorView(), text);
    }

    private static boolean zeigt(Activity a, String text) {
        // Apps.suchen returns null when nothing under the window's decor view carries the text.
        return Apps.suchen(a.getWindow().getDecorView(), text) != null;
    }

    private static void klick(Activity a, int text) {
        // Resolves the string resource through the activity first, so the lookup matches the text
        // the page actually shows.
        knopf(a, a.getString(text)).performClick();
    }

    private static byte[] bild(String art, int w, int h, int... farben) throws Exception {
        // TYPE_INT_RGB has no alpha channel, so the same pixels can be written as either PNG or
        // JPEG.
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            // Splits the width into equal vertical stripes, one per colour, using index x * n / w.
            // With w = 1200 and five colours the stripes are 240 px wide: x = 500 gives 2500 /
            // 1200 = 2, and x = 1199 gives 4, the last index.
            for (int y = 0; y < h; y++) b.setRGB(x, y, farben[x * farben.length / w]);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // art is the ImageIO format name, "png" or "jpg" in these tests.
        ImageIO.write(b, art, out);
        return out.toByteArray();
    }

    private static String datei(String name, byte[] inhalt) {
        // Builds the JSON record for a file that a pack fetches on demand: its name, its length in
        // bytes and its SHA-256 as PaketSicherheit.sha256 formats it. The downloaded bytes can
        // then be checked against this record.
        return "{\"datei\":\"" + name + "\",\"bytes\":" + inhalt.length + ",\"sha256\":\""
                + PaketSicherheit.sha256(inhalt) + "\"}";
    }

    /** Installiert ein Paket so, wie PaketLader es übergibt: ein Ordner, dann das Register. */
    private void paket(String id, String packJson, String[] namen, byte[][] inhalte) throws Exception {
        // Files are written into a temporary folder named after the id first, so the pack appears
        // in the cache dir in one step, already complete.
        File ordner = tmp.newFolder(id);
        Files.write(new File(ordner, "pack.json").toPath(), packJson.getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < namen.length; i++) Files.write(new File(ordner, namen[i]).toPath(), inhalte[i]);
        File ziel = new File(app.getCacheDir(), id);
        // After the move the staged folder is gone; PaketSpeicher.uebernehmen receives a complete
        // folder in the app cache dir, the place this helper's javadoc names.
        Files.move(ordner.toPath(), ziel.toPath());
        PaketSpeicher.uebernehmen(app, id, 1, 1000, ziel);
    }

    /** Lässt Hauptthread (mit seiner Uhr) und Hintergrund laufen, bis die Bedingung gilt. */
    private void rueckgaengig(Activity a) {
        // Clicks the undo action, whose label lives in the launcher module's strings. Callers then
        // wait for the restored state or assert it directly.
        knopf(a, app.getString(de.zalnevex.launcher.R.string.nll_rg_rueckgaengig)).performClick();
    }

    /**
     * Sets the built-in design wallpaper from the Hintergründe page, then a loaded pack's
     * wallpaper from the Anwenden page, and undoes only the second step. Afterwards the preference
     * and the system bitmap must show the built-in pack again.
     */
    @Test
    public void designBilderWerdenStartUndSperrbildUndDasLetzteLaesstSichZuruecknehmen() throws Exception {
        MainActivity hg = seite(Navigation.HINTERGRUENDE);
        klick(hg, R.string.hg_design_setzen);
        // Die Seite sagt danach, was gesetzt ist.
        Apps.bis(() -> zeigt(hg, hg.getString(R.string.hg_stand, hg.getString(R.string.paket_zalnevex))), 50);
        // The built-in pack's images are told apart by size: its home image is 180 wide and its
        // lock image 320 high.
        assertEquals("zalnevex", prefs.getString("hintergrundPaket", null));
        assertEquals(180, WallpaperAttrappe.BILDER.get(WallpaperManager.FLAG_SYSTEM).getWidth());
        assertEquals(320, WallpaperAttrappe.BILDER.get(WallpaperManager.FLAG_LOCK).getHeight());
        assertTrue(MainActivity.auriloHintergrundAktiv(app));

        // Ein geladenes Paket ohne eigenes Sperrbild, von der Seite Anwenden: sein Startbild auf beiden.
        paket("nacht", "{\"id\":\"nacht\",\"version\":1,\"name\":{\"de\":\"Nacht\"},"
                + "\"wallpaper\":{\"home\":\"home.png\"}}", new String[]{"home.png"},
                new byte[][]{bild("png", 30, 60, 0x203050)});
        // The pack declares only wallpaper.home, so its 30x60 home image is expected in the system
        // slot and in the lock slot.
        assertTrue(DesignPakete.waehlen(app, "nacht"));
        // A fresh activity on the Anwenden page; its hg_stand text uses the German name "Nacht"
        // from pack.json.
        MainActivity an = seite(Navigation.ANWENDEN);
        klick(an, R.string.hg_design_setzen);
        Apps.bis(() -> zeigt(an, an.getString(R.string.hg_stand, "Nacht")), 50);
        assertEquals("nacht", prefs.getString("hintergrundPaket", null));
        assertEquals(30, WallpaperAttrappe.BILDER.get(WallpaperManager.FLAG_SYSTEM).getWidth());
        assertEquals(30, WallpaperAttrappe.BILDER.get(WallpaperManager.FLAG_LOCK).getWidth());
        assertTrue(MainActivity.auriloHintergrundAktiv(app));

        // The restore is awaited with bis rather than asserted at once.
        rueckgaengig(an);
        Apps.bis(() -> "zalnevex".equals(prefs.getString("hintergrundPaket", null)), 50);
        assertEquals(180, WallpaperAttrappe.BILDER.get(WallpaperManager.FLAG_SYSTEM).getWidth());
        assertTrue(MainActivity.auriloHintergrundAktiv(app));
    }

    /**
     * The NATIVE graphics mode gives real bitmap pixels, so the colour filter's effect can be read
     * back with getPixel below.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fotoWirdZugeschnittenGestyltGesetztUndMainActivityNimmtEsZurueck() throws Exception {
        // Writes the built-in design image first. Because of this, FotoActivity reports the
        // built-in pack as the previous state, and the final undo has a 180-wide image to return
        // to.
        assertTrue(MainActivity.designBildSchreiben(app, DesignPakete.ZALNEVEX));
        MainActivity a = seite(Navigation.HINTERGRUENDE);
        klick(a, R.string.hg_foto);
        // This intent is used twice below: once to build FotoActivity, and once to deliver its
        // result back to the page.
        ShadowActivity.IntentForResult zuFoto = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(FotoActivity.class.getName(), zuFoto.intent.getComponent().getClassName());

        // Ein Querformat in fünf Streifen; der Hochformat-Ausschnitt liegt ganz im grünen.
        byte[] foto = bild("jpg", 1200, 800, 0xD02020, 0x20B040, 0x20B040, 0x20B040, 0x2040D0);
        // Registering a stream supplier lets FotoActivity open this URI through the content
        // resolver as if it were a real photo.
        Uri uri = Uri.parse("content://fotos/7");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(foto));
        FotoActivity f = Robolectric.buildActivity(FotoActivity.class, zuFoto.intent).setup().get();
        // FotoActivity starts the system picker during setup; answering it with the URI starts the
        // photo loading.
        ShadowActivity.IntentForResult wahl = shadowOf(f).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, wahl.intent.getAction());
        shadowOf(f).receiveResult(wahl.intent, Activity.RESULT_OK, new Intent().setData(uri));
        View setzen = knopf(f, f.getString(R.string.foto_setzen));
        // The set button is enabled only once the photo has loaded, so waiting on isEnabled waits
        // for the decode.
        Apps.bis(setzen::isEnabled, 50);

        // Reads the preview's private Paint by reflection; its colour filter shows which style
        // matrix is active.
        Paint malen = ReflectionHelpers.getField(ReflectionHelpers.getField(f, "vorschau"), "malen");
        int[] stile = {R.string.foto_stil_original, R.string.foto_stil_design,
                R.string.foto_stil_kraeftig, R.string.foto_stil_nacht};
        ColorMatrix m = new ColorMatrix();
        // The click order matches FotoStil.matrix indices 0 to 3. The last click, Nacht, stays
        // active when the photo is set.
        for (int s = 0; s < stile.length; s++) {
            klick(f, stile[s]);
            ((ColorMatrixColorFilter) malen.getColorFilter()).getColorMatrix(m);
            // 1e-6 absorbs float rounding in the matrix entries.
            assertArrayEquals(FotoStil.matrix(s, 0xff66d9e7), m.getArray(), 1e-6f);
        }
        setzen.performClick();
        // Setting the photo runs asynchronously; isFinishing turns true once FotoActivity has set
        // its result.
        Apps.bis(f::isFinishing, 50);

        assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
        Intent ergebnis = shadowOf(f).getResultIntent();
        // The extras describe the state before the change: the built-in image was active and the
        // pack was "zalnevex". The page needs exactly this to offer undo.
        assertTrue(ergebnis.getBooleanExtra(FotoActivity.ERG_WAR_AURILO, false));
        assertEquals("zalnevex", ergebnis.getStringExtra(FotoActivity.ERG_WAR_PAKET));
        assertEquals(FotoActivity.FOTO, prefs.getString("hintergrundPaket", null));
        assertTrue(MainActivity.auriloHintergrundAktiv(app));
        Bitmap gesetzt = WallpaperAttrappe.BILDER.get(WallpaperManager.FLAG_SYSTEM);
        // The source is 1200x800 landscape, so a taller-than-wide result shows the photo was
        // cropped to portrait.
        assertTrue(gesetzt.getHeight() > gesetzt.getWidth());
        // Expected pixel: the green stripe colour passed through the Nacht matrix, the last style
        // chosen.
        int soll = FotoStil.anwenden(FotoStil.matrix(FotoStil.NACHT, 0xff66d9e7), 0xFF20B040);
        // Samples near the left edge, the centre and near the right edge of the middle row. All
        // three must derive from green, so the crop must lie within the source columns 240 to 959.
        for (int x : new int[]{2, gesetzt.getWidth() / 2, gesetzt.getWidth() - 3}) {
            int ist = gesetzt.getPixel(x, gesetzt.getHeight() / 2);
            // k = 0, 8 and 16 compare the blue, green and red bytes; alpha is skipped. A tolerance
            // of 12 absorbs JPEG loss and scaling.
            for (int k = 0; k < 24; k += 8) {
                assertEquals(Integer.toHexString(ist), (soll >> k) & 0xff, (ist >> k) & 0xff, 12);
            }
        }

        // Hands FotoActivity's result to the page, which enables undo back to the pack named in
        // ERG_WAR_PAKET.
        shadowOf(a).receiveResult(zuFoto.intent, Activity.RESULT_OK, ergebnis);
        rueckgaengig(a);
        Apps.bis(() -> "zalnevex".equals(prefs.getString("hintergrundPaket", null)), 50);
        assertEquals(180, WallpaperAttrappe.BILDER.get(WallpaperManager.FLAG_SYSTEM).getWidth());
        assertTrue(MainActivity.auriloHintergrundAktiv(app));
    }

    @Test
    public void angebotWirdVomServerGeladenGeprueftGecachtUndWaehlbarDerCacheBleibtInDerGrenze()
            throws Exception {
        try (StandIn server = new StandIn(tmp.newFolder("server"))) {
            // ShadowStatFs reports 1,000,000 blocks as total, free and available for the files
            // dir, so storage queries made during the download see plenty of room.
            ShadowStatFs.registerStats(app.getFilesDir(), 1_000_000, 1_000_000, 1_000_000);
            // A fixed seed of 5 makes the 300 KB of content repeatable, so it can be compared byte
            // for byte after the download.
            byte[] film = new byte[300_000];
            new Random(5).nextBytes(film);
            byte[] poster = bild("png", 20, 40, 0x405060);
            // The server serves the files under design/<id>/v<version>/; the request log asserted
            // below shows the client asks for exactly these paths.
            server.schreiben("design/nacht/v1/polar.mp4", film);
            server.schreiben("design/nacht/v1/polar.png", poster);
            byte[] klein = bild("png", 8, 8, 0x808080);
            // Two normal videos: ruhe is bundled with the pack, polar comes on demand. The single
            // closing brace of datei(...) is replaced by a poster field plus a brace, which nests
            // the poster record inside polar's auf_wunsch record.
            paket("nacht", "{\"id\":\"nacht\",\"version\":1,\"name\":{\"de\":\"Nacht\"},\"videos\":{"
                    + "\"normal\":[{\"id\":\"ruhe\",\"name\":{\"de\":\"Ruhe\"},\"bild\":\"ruhe.png\",\"datei\":\"ruhe.mp4\"},"
                    + "{\"id\":\"polar\",\"name\":{\"de\":\"Polarlicht\"},\"bild\":\"polar.png\",\"auf_wunsch\":"
                    + datei("polar.mp4", film).replace("}", ",\"poster\":" + datei("polar.png", poster) + "}")
                    + "}]}}", new String[]{"ruhe.png", "ruhe.mp4", "polar.png"},
                    new byte[][]{klein, new byte[]{1, 2, 3}, klein});
            assertTrue(DesignPakete.waehlen(app, "nacht"));
            // Entry 1 is polar, the second video in declaration order.
            Videos.Wahl polar = Videos.liste(app, false)[1];
            File ziel = VideoSpeicher.datei(app, polar);
            // The shadow retriever reports a 1080x1920 video for the target path once the download
            // lands there.
            ShadowMediaMetadataRetriever.addMetadata(ziel.getPath(), MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
            ShadowMediaMetadataRetriever.addMetadata(ziel.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1080");
            ShadowMediaMetadataRetriever.addMetadata(ziel.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1920");
            // Zwei alte Einträge füllen den Cache über seine 50 MB; der ältere muss weichen.
            File alt = new File(VideoSpeicher.wurzel(app), "abend");
            alt.mkdirs();
            // 30 MB at time 1000 and 25 MB at time 2000, plus the 300 KB download, come to about
            // 55.3 MB. Removing the older 30 MB leaves about 25.3 MB.
            File aelter = gross(new File(alt, "a.mp4"), 30_000_000, 1_000);
            File neuer = gross(new File(alt, "b.mp4"), 25_000_000, 2_000);

            MainActivity a = seite(Navigation.HINTERGRUENDE);
            // Before the click, the bundled ruhe is the selection.
            assertEquals("ruhe", Videos.wahl(app, false).id);
            knopf(a, "Polarlicht").performClick();
            // While polar is loading, its content description ends with the cancel label.
            assertEquals("Polarlicht, " + a.getString(R.string.btn_abbrechen),
                    knopf(a, "Polarlicht").getContentDescription());
            // Die Seite zeigt den Fortschritt und danach das geladene Video als gewählt.
            Apps.bis(() -> knopf(a, "Polarlicht").isSelected(), 50);
            assertEquals("polar", Videos.wahl(app, false).id);

            // The client requested the video first and then its poster.
            assertEquals("/design/nacht/v1/polar.mp4 /design/nacht/v1/polar.png", server.pfade(0));
            assertArrayEquals(film, Files.readAllBytes(ziel.toPath()));
            assertNotNull(VideoSpeicher.poster(app, polar));
            assertFalse(aelter.exists());
            assertTrue(neuer.exists());
            assertTrue(VideoSpeicher.belegt(app) <= 50_000_000);
            Apps.bis(() -> zeigt(a, a.getString(R.string.hg_speicher,
                    android.text.format.Formatter.formatShortFileSize(a, VideoSpeicher.belegt(app)))), 50);

            // Clearing needs confirmation in a dialog. Afterwards the cache root is gone, the
            // selection falls back to ruhe and belegt reports 0.
            klick(a, R.string.hg_speicher_leeren);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Apps.bis(() -> !VideoSpeicher.wurzel(app).exists(), 50);
            assertEquals("ruhe", Videos.wahl(app, false).id);
            assertEquals(0, VideoSpeicher.belegt(app));
        }
    }

    /**
     * setLength creates a file of the given size without writing any data. setLastModified sets
     * the age that decides eviction order, and the assert fails the test if the file system
     * refuses the timestamp.
     */
    private static File gross(File f, long laenge, long zeit) throws Exception {
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            r.setLength(laenge);
        }
        assertTrue(f.setLastModified(zeit));
        return f;
    }

    /**
     * Both live-wallpaper buttons open the system picker with their own service preselected. The
     * switches and choices are saved to preferences, a reset clears every Zuruecksetzen.VIDEO key,
     * and undo brings the old values back.
     */
    @Test
    public void schalterAuswahlUndZuruecksetzenMitRueckgaengig() throws Exception {
        MainActivity a = seite(Navigation.HINTERGRUENDE);
        klick(a, R.string.hg_video_waehlen);
        Intent wahl = shadowOf(a).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, wahl.getAction());
        ComponentName video = new ComponentName(app, VideoWallpaperService.class);
        assertEquals(video, wahl.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        klick(a, R.string.hg_lebend_waehlen);
        assertEquals(new ComponentName(app, LebendWallpaperService.class), shadowOf(a).getNextStartedActivity()
                .getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        // Die Auswahl des Systems setzt den Dienst; die Seite sagt es danach.
        WallpaperAttrappe.live(app, VideoWallpaperService.class);
        assertTrue(MainActivity.videoAktiv(app));
        assertFalse(MainActivity.lebendAktiv(app));

        // A fresh activity, so the page reads the now active service.
        a = seite(Navigation.HINTERGRUENDE);
        assertNotNull(knopf(a, a.getString(R.string.hg_stand, a.getString(R.string.wallpaper_video_name))));
        Switch sparen = (Switch) knopf(a, a.getString(R.string.hg_sparen));
        // The power-saving switch is on by default.
        assertTrue(sparen.isChecked());
        sparen.performClick();
        knopf(a, a.getString(R.string.hg_musik)).performClick();
        klick(a, R.string.hg_staerke_mittel);
        knopf(a, a.getString(R.string.vid_energie)).performClick();
        knopf(a, a.getString(R.string.vid_blitzstrom)).performClick();
        assertFalse(prefs.getBoolean(Videos.K_SPAREN, true));
        assertFalse(prefs.getBoolean(LebendWallpaperService.K_MUSIK, true));
        assertEquals(Panorama.MITTEL, prefs.getInt(Panorama.K_STAERKE, -1));
        assertEquals("energie", Videos.wahl(app, false).id);
        assertEquals("blitzstrom", Videos.wahl(app, true).id);
        assertTrue(knopf(a, a.getString(R.string.vid_energie)).isSelected());

        // After the reset no key in Zuruecksetzen.VIDEO exists, so every default applies again:
        // saving is on and the video is original.
        klick(a, R.string.hg_zuruecksetzen);
        for (String k : Zuruecksetzen.VIDEO) assertFalse(k, prefs.contains(k));
        assertTrue(((Switch) knopf(a, a.getString(R.string.hg_sparen))).isChecked());
        assertEquals("original", Videos.wahl(app, false).id);

        // Undo restores each changed value. K_NEIGEN was never set before the reset, and it stays
        // absent instead of being written with a default.
        rueckgaengig(a);
        assertFalse(prefs.getBoolean(Videos.K_SPAREN, true));
        assertFalse(prefs.getBoolean(LebendWallpaperService.K_MUSIK, true));
        assertEquals(Panorama.MITTEL, prefs.getInt(Panorama.K_STAERKE, -1));
        assertEquals("energie", Videos.wahl(app, false).id);
        assertEquals("blitzstrom", Videos.wahl(app, true).id);
        // Undo does not add keys that were absent before the reset.
        assertFalse(prefs.contains(LebendWallpaperService.K_NEIGEN));
    }
}
