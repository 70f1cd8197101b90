/*
 * Checks and unpacks design packages: it verifies signatures against a built-in EC public key,
 * checks ids, hashes, relative paths and file endings, computes SHA-256 hex digests, extracts zip
 * archives within limits, deletes recursively, parses colors and compares versions. schluessel()
 * supplies the key that signaturOk needs. entpacken runs pfadOk and endungOk on each entry before
 * it writes anything. All members are static and no mutable state is shared.
 */
package de.zalnevex.design;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Reine Paketregeln ohne Android-Abhängigkeit. */
final class PaketSicherheit {

    /**
     * Limits for entpacken, enforced on the bytes actually streamed rather than on sizes declared
     * in the archive: file entries counted (directories excluded), bytes of one entry, and bytes
     * across all entries.
     */
    static final int MAX_EINTRAEGE = 1500;
    static final long MAX_EINZELDATEI = 400L * 1024 * 1024;
    static final long MAX_ENTPACKT = 600L * 1024 * 1024;

    /** X.509-kodierter öffentlicher EC-Schlüssel zur Prüfung der Paketsignatur. Nur der öffentliche Teil. */
    static final String OEFFENTLICHER_SCHLUESSEL =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEqYo839CNI73LeDG65wMjtzQU7Gpctt1n3JJo5a6Y"
                    + "fFNcOTWP6Cgg/Z444oINm03WA4Hsdv8dITtBf6e/09T08Q==";

    /**
     * Compared after lowercasing, so "Bild.PNG" passes as "png".
     */
    private static final String[] ENDUNGEN = {"json", "png", "webp", "jpg", "jpeg", "mp4", "ttf", "xml"};
    /**
     * Relative paths of slash-separated segments, each starting with a letter, digit or
     * underscore, so a leading slash, an empty segment "a//b" or a backslash fails.
     */
    private static final Pattern PFAD = Pattern.compile("[A-Za-z0-9_][A-Za-z0-9_.\\-]*(/[A-Za-z0-9_][A-Za-z0-9_.\\-]*)*");
    /**
     * One to 32 characters: a lowercase letter followed by up to 31 lowercase letters, digits or
     * underscores.
     */
    private static final Pattern ID = Pattern.compile("[a-z][a-z0-9_]{0,31}");
    /**
     * Exactly the 64 lowercase hex digits that hex() produces for a SHA-256 digest; uppercase is
     * rejected.
     */
    private static final Pattern HEX = Pattern.compile("[0-9a-f]{64}");

    private PaketSicherheit() {}

    static PublicKey schluessel() throws Exception {
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(OEFFENTLICHER_SCHLUESSEL)));
    }

    /**
     * Wirft nie. Scheitert die Prüfung, ist das ein Nein, keine Ausnahme.
     */
    static boolean signaturOk(byte[] daten, byte[] signaturText, PublicKey pub) {
        try {
            // The MIME decoder skips line breaks inside the Base64 text, and trim drops
            // surrounding whitespace; bad Base64 ends in the catch as false.
            byte[] sig = Base64.getMimeDecoder().decode(new String(signaturText, "UTF-8").trim());
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initVerify(pub);
            s.update(daten);
            return s.verify(sig);
        } catch (Exception e) {
            return false;
        }
    }

    static boolean idOk(String id) {
        return id != null && ID.matcher(id).matches();
    }

    static boolean sha256Ok(String hex) {
        return hex != null && HEX.matcher(hex).matches();
    }

    static boolean pfadOk(String path) {
        // The length cap of 160 is checked before the regex runs.
        if (path == null || path.isEmpty() || path.length() > 160) return false;
        if (!PFAD.matcher(path).matches()) return false;
        for (String teil : path.split("/")) {
            // Rejects "." and ".." segments and any hidden name beginning with a dot.
            if (teil.equals("..") || teil.equals(".") || teil.startsWith(".")) return false;
        }
        return true;
    }

    static boolean endungOk(String name) {
        int punkt = name.lastIndexOf('.');
        // "datei" has no dot and "datei." has an empty ending, so both fail; only the last ending
        // counts, so "x.png.exe" yields "exe".
        if (punkt < 0 || punkt == name.length() - 1) return false;
        String endung = name.substring(punkt + 1).toLowerCase(Locale.ROOT);
        for (String erlaubt : ENDUNGEN) if (erlaubt.equals(endung)) return true;
        return false;
    }

    static String sha256(File datei) throws IOException {
        try (InputStream eingabe = new FileInputStream(datei)) {
            return sha256(eingabe);
        }
    }

    static String sha256(InputStream eingabe) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] puffer = new byte[64 * 1024];
            int n;
            while ((n = eingabe.read(puffer)) > 0) digest.update(puffer, 0, n);
            return hex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    static String sha256(byte[] daten) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(daten));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // Each byte gives two lowercase digits, negative bytes as unsigned, so -1 becomes "ff" and
        // 32 bytes become 64 characters.
        for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02x", b));
        return sb.toString();
    }

    /**
     * Entpackt nur erlaubte Pfade und Endungen innerhalb des Zielordners, mit Grenzen für Anzahl und Größe statt Vertrauen.
     */
    static void entpacken(File zip, File zielOrdner) throws IOException {
        // Canonical form so the prefix test below compares resolved paths with the same spelling.
        File ziel = zielOrdner.getCanonicalFile();
        byte[] puffer = new byte[64 * 1024];
        int anzahl = 0;
        long insgesamt = 0;
        try (ZipInputStream strom = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)))) {
            ZipEntry eintrag;
            while ((eintrag = strom.getNextEntry()) != null) {
                String name = eintrag.getName();
                if (eintrag.isDirectory()) {
                    // Directory entries are only validated; folders are created later on demand
                    // for the files inside them.
                    String ordnerPfad = name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
                    if (!pfadOk(ordnerPfad)) throw new IOException("Unerlaubter Ordner im Paket: " + name);
                    continue;
                }
                if (!pfadOk(name) || !endungOk(name)) throw new IOException("Unerlaubte Datei im Paket: " + name);
                if (++anzahl > MAX_EINTRAEGE) throw new IOException("Zu viele Dateien im Paket");
                File datei = new File(ziel, name).getCanonicalFile();
                // Appending the separator keeps a sibling such as "designs2" from passing as
                // inside "designs" and also rejects the target folder itself.
                if (!datei.getPath().startsWith(ziel.getPath() + File.separator)) {
                    throw new IOException("Pfad außerhalb des Paketordners: " + name);
                }
                File ordner = datei.getParentFile();
                if (!ordner.isDirectory() && !ordner.mkdirs()) throw new IOException("Ordner nicht anlegbar");
                long dateiGroesse = 0;
                try (OutputStream out = new FileOutputStream(datei)) {
                    int n;
                    while ((n = strom.read(puffer)) > 0) {
                        dateiGroesse += n;
                        insgesamt += n;
                        // Checked before writing, so the chunk that crosses a limit is never
                        // written; files already extracted stay on disk when this throws.
                        if (dateiGroesse > MAX_EINZELDATEI || insgesamt > MAX_ENTPACKT) {
                            throw new IOException("Paket zu groß");
                        }
                        out.write(puffer, 0, n);
                    }
                }
            }
        }
        // An archive holding no files, or only directories, is refused.
        if (anzahl == 0) throw new IOException("Leeres Paket");
    }

    /**
     * Löscht {@code datei} samt Inhalt. Ein Symlink wird selbst gelöscht, statt in ihn zu steigen.
     */
    static void loeschen(File datei) {
        if (datei == null || !datei.exists()) return;
        // Recurses only into real directories; a symlink to a folder is deleted as a link.
        if (datei.isDirectory() && !Files.isSymbolicLink(datei.toPath())) {
            File[] kinder = datei.listFiles();
            if (kinder != null) for (File kind : kinder) loeschen(kind);
        }
        datei.delete();
    }

    /**
     * Eine Farbe aus pack.json ({@code #RRGGBB} oder {@code #AARRGGBB}) als ARGB-int; sonst {@link IllegalArgumentException}.
     * Ohne Alpha wird sie deckend.
     */
    static int farbe(String wert) {
        if (wert == null || !wert.matches("#([0-9A-Fa-f]{6}|[0-9A-Fa-f]{8})")) {
            throw new IllegalArgumentException("Farbe " + wert);
        }
        // Parsed as long because eight hex digits can exceed int; "#80FF0000" becomes 0x80FF0000,
        // a negative int after the cast.
        long z = Long.parseLong(wert.substring(1), 16);
        // "#FF0000" gives 0xFF0000, and with full alpha added it becomes 0xFFFF0000.
        if (wert.length() == 7) z |= 0xFF000000L;
        // Hier ists ARGB, Android erwartet es bei einem nackten int, also keine Umordnung.
        return (int) z;
    }

    /**
     * Die Versionsregel an einer Stelle: nur eine echt höhere Version gilt als neuer.
     */
    static boolean neuer(int kandidat, int bestand) {
        // An equal version is not newer, so version 3 against stored 3 gives false.
        return kandidat > bestand;
    }
}
