/*
 * Robolectric tests of the design-pack pipeline, run against the PaketServer held by StandIn. They
 * cover catalog fetch and signature rejection on the design page, and PaketDienst failing when no
 * verified catalog exists. PaketLader must install a pack from its pack.json, resume a cut file
 * with a range request and unpack an archive. Further cases check the resume rules tied to the
 * .part and .etag files, terminal errors, pauses and stops, and the unpacked-size limit of
 * PaketSicherheit.entpacken. Each test gets a fresh server folder and generous file-system stats,
 * and ends by closing the server and resetting the abend status.
 */
package de.zalnevex.design;

import de.zalnevex.Apps;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import stubs.PaketServer;

/** Katalog und Paket-Downloads gegen den Stand-in (stubs/PaketServer). */
@RunWith(RobolectricTestRunner.class)
public class PaketDownloadTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private StandIn standIn;

    @Before
    public void an() throws Exception {
        // Every test has its own server root under the temporary folder; a file written with
        // schreiben at a relative path is requested under that path with a leading slash, as the
        // asserted paths show.
        standIn = new StandIn(tmp.newFolder("server"));
        // ShadowStatFs reports the files directory with 1,000,000 total, free and available
        // blocks, so free-space queries during a download see plenty of room.
        ShadowStatFs.registerStats(app.getFilesDir(), 1_000_000, 1_000_000, 1_000_000);
    }

    @After
    public void aus() {
        // standIn stays null if the setup failed before it was assigned, and the check keeps aus
        // from adding a NullPointerException on top of that failure.
        if (standIn != null) standIn.close();
        // PaketStatus is reached statically, so the abend entry is reset here to keep one test's
        // phase and reason out of the next.
        PaketStatus.setzen("abend", null);
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A seeded Random makes content repeatable: the same seed gives equal bytes, and different
     * seeds give different content with a different checksum.
     */
    private static byte[] zufall(int n, long saat) {
        byte[] b = new byte[n];
        new Random(saat).nextBytes(b);
        return b;
    }

    /**
     * setup runs the activity through create, start and resume on the design page chosen by the
     * seite extra; the catalog requests the tests wait for are made from there.
     */
    private MainActivity designSeite() {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("seite", "design")).setup().get();
    }

    @Test
    public void katalogVonDerDesignSeiteWirdAnDerSignaturAbgewiesen() throws Exception {
        // The manifest itself is well formed, but its signature file holds FREMDE_SIGNATUR, so the
        // catalog has to be rejected after both files are fetched.
        standIn.schreiben("design/manifest.json", utf8("{\"schema\":1,\"seq\":5,\"pakete\":[{\"id\":\"abend\","
                + "\"version\":1,\"name\":{\"de\":\"Abend\"},\"cover\":\"abend/cover.png\",\"groesseBytes\":1234,"
                + "\"packJson\":{\"pfad\":\"abend/v1/pack.json\",\"sha256\":\"" + "0".repeat(64) + "\"}}]}"));
        standIn.schreiben("design/manifest.json.sig", StandIn.FREMDE_SIGNATUR);
        MainActivity a = designSeite();
        TextView status = a.findViewById(R.id.katalogStatus);
        String offline = a.getString(R.string.design_katalog_offline);
        // Apps.bis is given the condition that exactly two requests were made and the status shows
        // the offline text, so a rejected catalog is shown like an unreachable one.
        Apps.bis(() -> standIn.server.anfragen.size() == 2 && offline.contentEquals(status.getText()));
        // pfade lists the request paths from the given index joined by spaces, pinning the order
        // manifest then signature and that nothing else was asked for.
        assertEquals("/design/manifest.json /design/manifest.json.sig", standIn.pfade(0));

        // Aktualisieren holt beides wieder ganz: ohne geprüften Cache geht kein If-None-Match mit.
        a.findViewById(R.id.katalogAktualisieren).performClick();
        Apps.bis(() -> standIn.server.anfragen.size() == 4 && offline.contentEquals(status.getText()));
        assertEquals("/design/manifest.json /design/manifest.json.sig", standIn.pfade(2));
        for (PaketServer.Anfrage f : standIn.server.anfragen) {
            assertEquals(200, f.code);
            assertNull(f.ifNoneMatch);
        }
        // After the rejection nothing may persist: no list entries, no cached manifest under the
        // pack root, no catalog from ausCache and no stored etag, so a later start cannot build on
        // unverified data.
        assertEquals(0, ((LinearLayout) a.findViewById(R.id.katalogListe)).getChildCount());
        assertFalse(new File(PaketSpeicher.wurzel(app), "katalog/manifest.json").exists());
        assertNull(PaketKatalog.ausCache(app));
        assertFalse(app.getSharedPreferences(PaketKatalog.PREFS, 0).contains("etag"));
    }

    @Test
    public void paketDienstHaeltOhneGeprueftenKatalogUndDieKarteSagtEs() throws Exception {
        // An installed abend v1 is put straight on disk with a pack.json and an installed.json
        // entry, so the page can show its card while the server has no catalog at all.
        File v1 = PaketSpeicher.ordner(app, "abend", 1);
        v1.mkdirs();
        Files.write(new File(v1, "pack.json").toPath(),
                utf8("{\"id\":\"abend\",\"version\":1,\"name\":{\"de\":\"Abend\"}}"));
        Files.write(new File(PaketSpeicher.wurzel(app), "installed.json").toPath(),
                utf8("{\"pakete\":[{\"id\":\"abend\",\"version\":1,\"bytes\":10}]}"));
        MainActivity a = designSeite();
        TextView status = a.findViewById(R.id.katalogStatus);
        String offline = a.getString(R.string.design_katalog_offline);
        Apps.bis(() -> offline.contentEquals(status.getText()));

        LinearLayout liste = a.findViewById(R.id.katalogListe);
        // The one child is the card for the locally installed pack, built without any catalog.
        assertEquals(1, liste.getChildCount());
        TextView meldung = liste.getChildAt(0).findViewById(R.id.paketMeldung);
        String fehler = a.getString(R.string.dl_fehler);

        // starten issues a service start, which Robolectric only records; the test takes that
        // Intent and drives PaketDienst through create and startCommand itself.
        PaketDienst.starten(a, "abend", false);
        Intent start = shadowOf(app).getNextStartedService();
        Robolectric.buildService(PaketDienst.class, start).create().startCommand(0, 1);
        // The failure must reach both the card text, dl_fehler, and the static status, phase
        // FEHLER with reason fehler.
        Apps.bis(() -> fehler.contentEquals(meldung.getText()));
        assertEquals(PaketStatus.Phase.FEHLER, PaketStatus.holen("abend").phase);
        assertEquals("fehler", PaketStatus.holen("abend").grund);
        // Nur der Katalog (hier nicht vorhanden) wurde angefragt, nichts vom Paket.
        assertEquals("/design/manifest.json", standIn.pfade(0));
    }

    /**
     * Builds one dateien entry of pack.json with the name, byte length and SHA-256 hex of the
     * content; entpacken true marks an archive to unpack, as icons.zip below shows by leaving its
     * folder and no zip behind.
     */
    private static String datei(String name, byte[] inhalt, boolean entpacken) {
        return "{\"datei\":\"" + name + "\",\"bytes\":" + inhalt.length + ",\"sha256\":\""
                + PaketSicherheit.sha256(inhalt) + "\"" + (entpacken ? ",\"entpacken\":true" : "") + "}";
    }

    /**
     * A hand-made catalog entry lets PaketLader run without a signed manifest; packSha is the hash
     * of exactly the pack.json bytes the server holds.
     */
    private static PaketKatalog.Eintrag eintrag(byte[] packJson) {
        PaketKatalog.Eintrag e = new PaketKatalog.Eintrag();
        e.id = "abend";
        e.version = 1;
        e.nameDe = "Abend";
        e.packPfad = "abend/v1/pack.json";
        e.packSha = PaketSicherheit.sha256(packJson);
        return e;
    }

    @Test
    public void paketLaederInstalliertVomStandInUndSetztNachAbbruchFort() throws Exception {
        // schreiben returns the stored bytes, so the same array later serves as the expected file
        // content.
        byte[] bild = standIn.schreiben("design/abend/v1/home.png", zufall(200_000, 1));
        File zip = tmp.newFile("icons.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("icons/appfilter.xml"));
            z.write(utf8("<resources/>"));
            z.putNextEntry(new ZipEntry("icons/kalender.png"));
            z.write(zufall(500, 2));
        }
        byte[] archiv = standIn.schreiben("design/abend/v1/icons.zip", Files.readAllBytes(zip.toPath()));
        byte[] pack = standIn.schreiben("design/abend/v1/pack.json", utf8("{\"id\":\"abend\",\"version\":1,"
                + "\"name\":{\"de\":\"Abend\"},\"wallpaper\":{\"home\":\"home.png\"},\"dateien\":["
                + datei("home.png", bild, false) + "," + datei("icons.zip", archiv, true) + "]}"));
        // home.png is 200,000 bytes and kappen makes its first response stop at 70,000, so the
        // loader has to come back for the rest; icons.zip is served whole.
        standIn.server.kappen("/design/abend/v1/home.png", 70_000);

        PaketLader.installieren(app, eintrag(pack), true, null, new AtomicBoolean());

        // Expected order: pack.json first, then home.png twice (cut, then resumed), then
        // icons.zip, following the dateien order.
        assertEquals("/design/abend/v1/pack.json /design/abend/v1/home.png /design/abend/v1/home.png"
                + " /design/abend/v1/icons.zip", standIn.pfade(0));
        PaketServer.Anfrage erste = standIn.server.anfragen.get(1);
        PaketServer.Anfrage weiter = standIn.server.anfragen.get(2);
        assertNull(erste.range);
        // The second home.png request asks from a nonzero offset to open end with a quoted ETag in
        // If-Range, and the 206 reply shows the bytes already on disk were kept.
        assertTrue(weiter.range, weiter.range.matches("bytes=[1-9][0-9]*-"));
        assertEquals(206, weiter.code);
        assertTrue(weiter.ifRange.startsWith("\""));
        File v1 = PaketSpeicher.ordner(app, "abend", 1);
        assertArrayEquals(bild, Files.readAllBytes(new File(v1, "home.png").toPath()));
        assertArrayEquals(pack, Files.readAllBytes(new File(v1, "pack.json").toPath()));
        // icons.zip was unpacked into the version folder and then removed, and the temporary
        // folder for abend v1 no longer exists.
        assertTrue(new File(v1, "icons/appfilter.xml").isFile());
        assertFalse(new File(v1, "icons.zip").exists());
        assertFalse(PaketSpeicher.tmp(app, "abend", 1).exists());
        // The recorded size is the sum of the downloaded file lengths, 200,000 plus the archive
        // length, not the unpacked contents and not pack.json.
        assertEquals(bild.length + archiv.length, PaketSpeicher.installiert(app, "abend").bytes);

        // Choosing the installed pack makes it active, with the home wallpaper named in pack.json
        // resolved to home.png inside the v1 folder.
        assertTrue(DesignPakete.waehlen(app, "abend"));
        assertEquals("abend", DesignPakete.aktiv(app).id);
        assertEquals(new File(v1, "home.png"), DesignPakete.aktiv(app).bildHomeDatei);
    }

    /**
     * Passes the length and SHA-256 of erwartet as the expected size and hash, so handing in other
     * bytes than the server holds provokes a checksum failure.
     */
    private void einzeln(File ziel, String datei, byte[] erwartet, boolean mobil, AtomicBoolean abbruch)
            throws IOException {
        PaketLader.einzeln(app, "abend", 1, datei, ziel, erwartet.length, PaketSicherheit.sha256(erwartet),
                mobil, abbruch, null, 0, 0);
    }

    @Test
    public void fortgesetztWirdNurEinStandMitPassendemEtag() throws Exception {
        byte[] film = standIn.schreiben("design/abend/v1/film.mp4", zufall(50_000, 3));
        File ziel = new File(tmp.getRoot(), "film.mp4");
        // A partial download sits beside the target as .part, with its ETag in .etag.
        File part = new File(ziel.getPath() + ".part");
        File etag = new File(ziel.getPath() + ".etag");

        // Ein alter Stand mit veraltetem ETag: der Server schickt die ganze neue Datei.
        Files.write(part.toPath(), Arrays.copyOf(zufall(50_000, 4), 10_000));
        Files.write(etag.toPath(), utf8("\"alt\""));
        einzeln(ziel, "film.mp4", film, true, new AtomicBoolean());
        PaketServer.Anfrage f = standIn.server.anfragen.get(0);
        // The loader still asks to resume at 10,000 with the old ETag in If-Range, but the 200
        // reply carries the whole new file, which must replace the stale part rather than be
        // appended.
        assertEquals("bytes=10000-", f.range);
        assertEquals("\"alt\"", f.ifRange);
        assertEquals(200, f.code);
        assertArrayEquals(film, Files.readAllBytes(ziel.toPath()));
        // After success neither helper file remains.
        assertFalse(part.exists() || etag.exists());

        // Ohne ETag lässt sich ein Stand nicht sicher fortsetzen: von vorn, ohne Range.
        Files.write(part.toPath(), Arrays.copyOf(film, 10_000));
        einzeln(ziel, "film.mp4", film, true, new AtomicBoolean());
        assertNull(standIn.server.anfragen.get(1).range);

        // Größer als erwartet: verworfen, ebenfalls von vorn.
        Files.write(part.toPath(), Arrays.copyOf(film, 50_001));
        Files.write(etag.toPath(), utf8("\"alt\""));
        einzeln(ziel, "film.mp4", film, true, new AtomicBoolean());
        // A part of 50,001 bytes is one more than the 50,000 expected and is thrown away despite
        // its ETag; the result still matches.
        assertNull(standIn.server.anfragen.get(2).range);
        assertArrayEquals(film, Files.readAllBytes(ziel.toPath()));
    }

    @Test
    public void endgueltigeFehlerUndPausenOhneWartezeit() throws Exception {
        byte[] film = standIn.schreiben("design/abend/v1/film.mp4", zufall(5_000, 5));
        File ziel = new File(tmp.getRoot(), "film.mp4");

        IOException fehlt = assertThrows(IOException.class,
                () -> einzeln(ziel, "fehlt.mp4", film, true, new AtomicBoolean()));
        // A 404 ends at once with message HTTP 404 after a single request, with no retry.
        assertEquals("HTTP 404", fehlt.getMessage());
        assertEquals(1, standIn.server.anfragen.size());

        // Falsche Prüfsumme: einmal neu geladen, dann endgültig, und nichts bleibt liegen.
        IOException kaputt = assertThrows(IOException.class,
                () -> einzeln(ziel, "film.mp4", zufall(5_000, 6), true, new AtomicBoolean()));
        assertTrue(kaputt.getMessage().startsWith("Prüfsumme"));
        // Three requests so far: one for the 404 and two fetches of film.mp4.
        assertEquals(3, standIn.server.anfragen.size());
        assertFalse(ziel.exists() || new File(ziel.getPath() + ".part").exists());

        // Gemessenes Netz (Robolectric: mobil) ohne Erlaubnis pausiert, ohne anzufragen.
        assertTrue(PaketNetz.gemessen(app));
        PaketLader.Pausiert pause = assertThrows(PaketLader.Pausiert.class,
                () -> einzeln(ziel, "film.mp4", film, false, new AtomicBoolean()));
        // The pause carries wartetAufWlan set.
        assertTrue(pause.wartetAufWlan);
        // An abort flag already set ends in Gestoppt; the request count still being 3 shows that
        // neither the pause nor the stop contacted the server.
        assertThrows(PaketLader.Gestoppt.class,
                () -> einzeln(ziel, "film.mp4", film, true, new AtomicBoolean(true)));
        assertEquals(3, standIn.server.anfragen.size());
    }

    /**
     * Writes entries b0.png, b1.png and so on, each holding the given number of zero bytes,
     * written in 1 MiB blocks (1 << 20). Zeros at BEST_SPEED deflate to a small archive, so only
     * the unpacked size can reach the limit.
     */
    private static File nullen(File zip, long... groessen) throws IOException {
        byte[] block = new byte[1 << 20];
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.setLevel(Deflater.BEST_SPEED);
            for (int i = 0; i < groessen.length; i++) {
                z.putNextEntry(new ZipEntry("b" + i + ".png"));
                // The last block is trimmed with Math.min: for 400 MiB + 1 the loop writes 400
                // full blocks and then a single byte.
                for (long rest = groessen[i]; rest > 0; rest -= block.length) {
                    z.write(block, 0, (int) Math.min(rest, block.length));
                }
            }
        }
        return zip;
    }

    @Test
    public void zipGrenzenZaehlenDieEntpacktenBytes() throws Exception {
        // mib is a long, so products such as 400 * mib are computed in long.
        long mib = 1024 * 1024;
        File eine = nullen(tmp.newFile("eine.zip"), 400 * mib + 1);
        IOException e = assertThrows(IOException.class,
                () -> PaketSicherheit.entpacken(eine, tmp.newFolder()));
        assertEquals("Paket zu groß", e.getMessage());
        // Neither entry here is larger than the 400 MiB + 1 of the single-entry case, but together
        // they hold 600 MiB + 1, and the same message is expected.
        File zwei = nullen(tmp.newFile("zwei.zip"), 300 * mib, 300 * mib + 1);
        e = assertThrows(IOException.class, () -> PaketSicherheit.entpacken(zwei, tmp.newFolder()));
        assertEquals("Paket zu groß", e.getMessage());
    }
}
