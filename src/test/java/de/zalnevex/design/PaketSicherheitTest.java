/*
 * Plain JUnit tests of the guards in PaketSicherheit. They check that a zip unpacks into a target
 * folder, and that zips are refused when entry names escape the target, are absolute or hidden,
 * use a refused extension, or are too many. Further cases cover the rules for relative paths, pack
 * ids, file extensions and SHA-256 hex strings, signature checks on malformed input, and deletion
 * that leaves the target of a symbolic link alone. Zips are built on the fly by the zip helper,
 * and each file entry holds its own name as bytes so extracted content can be compared.
 */
package de.zalnevex.design;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PaketSicherheitTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Ein Zip mit den Namen; Ordner enden auf "/", Dateien enthalten ihren Namen. */
    private File zip(String... namen) throws IOException {
        File f = tmp.newFile();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            for (String n : namen) {
                z.putNextEntry(new ZipEntry(n));
                // Folder entries get no data, only their trailing-slash name.
                if (!n.endsWith("/")) z.write(n.getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
        }
        return f;
    }

    @Test
    public void paketWirdInDenZielordnerEntpackt() throws Exception {
        File ziel = new File(tmp.getRoot(), "stage");
        // The stage folder does not exist yet, so extraction must create it and the bilder
        // subfolder; an upper-case .PNG extension passes.
        PaketSicherheit.entpacken(zip("pack.json", "bilder/", "bilder/kachel.PNG"), ziel);
        assertArrayEquals("bilder/kachel.PNG".getBytes(StandardCharsets.UTF_8),
                Files.readAllBytes(new File(ziel, "bilder/kachel.PNG").toPath()));
    }

    @Test
    public void unerlaubteZipsWerdenAbgelehnt() throws Exception {
        // Each case must fail: a parent escape, an absolute path, a backslash escape, a hidden dot
        // folder, a .sh file, a bare ../ entry ahead of a valid file, and a zip holding only an
        // empty folder.
        String[][] faelle = {
                {"pack.json", "../draussen.png"},
                {"/tmp/absolut.png"},
                {"bilder\\..\\..\\x.png"},
                {".versteckt/a.png"},
                {"skript.sh"},
                {"../", "pack.json"},
                {"leer/"},
        };
        for (String[] namen : faelle) {
            // Each case gets a fresh target, so leftovers from one case cannot affect the next.
            File ziel = tmp.newFolder();
            assertThrows(String.join(" ", namen), IOException.class,
                    () -> PaketSicherheit.entpacken(zip(namen), ziel));
        }
        // Targets are created directly under the root, so ../draussen.png would land at
        // root/draussen.png; its absence shows the escape wrote nothing.
        assertFalse(new File(tmp.getRoot(), "draussen.png").exists());

        // MAX_EINTRAEGE + 1 distinct, otherwise valid .json names must still fail, so the entry
        // limit applies whatever the names are.
        String[] viele = new String[PaketSicherheit.MAX_EINTRAEGE + 1];
        for (int i = 0; i < viele.length; i++) viele[i] = "d" + i + ".json";
        File zuViele = zip(viele);
        assertThrows(IOException.class, () -> PaketSicherheit.entpacken(zuViele, tmp.newFolder()));
    }

    @Test
    public void pfadIdUndPruefsummenRegeln() throws Exception {
        assertTrue(PaketSicherheit.pfadOk("bilder/kachel_1.png"));
        // Rejected are null, empty, dot segments, a hidden name, a leading or double slash, a
        // trailing slash, a backslash, and a 161-character name (157 letters plus .png).
        for (String p : new String[]{null, "", "../a.png", "a/../b.png", "./a.png", "a/.b.png",
                "/a.png", "a//b.png", "a/", "a\\b.png", "a".repeat(157) + ".png"}) {
            assertFalse(p, PaketSicherheit.pfadOk(p));
        }
        assertTrue(PaketSicherheit.idOk("nacht_2"));
        // 32 lower-case letters pass and 33 fail; a leading digit, upper case, a hyphen and a
        // leading dot fail as well.
        assertTrue(PaketSicherheit.idOk("a".repeat(32)));
        for (String id : new String[]{null, "", "2nacht", "Nacht", "nacht-2", ".tmp", "a".repeat(33)}) {
            assertFalse(id, PaketSicherheit.idOk(id));
        }
        // An upper-case MP4 passes, while a trailing dot and a name ending in .exe fail.
        assertTrue(PaketSicherheit.endungOk("Video.MP4"));
        assertFalse(PaketSicherheit.endungOk("bild."));
        assertFalse(PaketSicherheit.endungOk("apk.png.exe"));
        File abc = tmp.newFile();
        Files.write(abc.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        // sha256 of a File hashes its contents, here the three bytes abc.
        String sha = PaketSicherheit.sha256(abc);
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", sha);
        // sha256Ok accepts the lower-case digest but rejects its upper-case form and the
        // 63-character form with the first character cut off.
        assertTrue(PaketSicherheit.sha256Ok(sha));
        assertFalse(PaketSicherheit.sha256Ok(sha.toUpperCase()));
        assertFalse(PaketSicherheit.sha256Ok(sha.substring(1)));
    }

    @Test
    public void kaputteSignaturIstNein() throws Exception {
        byte[] daten = "{\"pakete\":[]}".getBytes(StandardCharsets.UTF_8);
        // Signature bytes that are not base64, and a short base64 string, both must return false
        // rather than throw.
        assertFalse(PaketSicherheit.signaturOk(daten, "kein base64!".getBytes(StandardCharsets.UTF_8),
                PaketSicherheit.schluessel()));
        assertFalse(PaketSicherheit.signaturOk(daten, "MEUCIQDx".getBytes(StandardCharsets.UTF_8),
                PaketSicherheit.schluessel()));
    }

    @Test
    public void loeschenFolgtKeinemSymlink() throws Exception {
        File draussen = tmp.newFolder("draussen");
        File wichtig = new File(draussen, "wichtig.json");
        Files.write(wichtig.toPath(), new byte[]{1});
        File paket = tmp.newFolder("paket");
        // The pack folder holds a link to a folder outside it; deletion must remove the folder and
        // the link while the outside file stays.
        Files.createSymbolicLink(new File(paket, "link").toPath(), draussen.toPath());
        PaketSicherheit.loeschen(paket);
        assertFalse(paket.exists());
        assertTrue(wichtig.exists());
    }
}
