package de.zalnevex.design;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/** Downloader: lädt fehlende Dateien laut Paketdefinition — fortsetzbar
 *  (.part + HTTP-Range, Sperre per ETag) und bei Netzabbruch mit Wartepausen wiederholend.
 *  Neu geladene Dateien werden gegen die Definition geprüft (Größe + SHA-256), erst dann
 *  entpackt und als ganzes Paket übernommen. */
final class PaketLader {
    /** Reserve über dem benötigten Speicher (100 MiB). */
    static final long RESERVE = 100L * 1024 * 1024;
    /** Wartezeiten zwischen Wiederholungen; danach wird pausiert. */
    private static final int[] WARTEZEITEN_S = {2, 5, 15, 45};

    /**
     * Receives bytes for the whole package: files already on disk are included, and gesamt is the
     * definition's total, not the size of one file.
     */
    interface Hoerer {
        void fortschritt(long geladen, long gesamt);
    }

    /** Das Paket verlangt eine neuere App-Version. */
    static final class AppZuAlt extends IOException {
        AppZuAlt() {
            super("App Update nötig");
        }
    }

    /** Zu wenig freier Speicher; noetig = benötigte Bytes inklusive Reserve. */
    static final class SpeicherVoll extends IOException {
        final long noetig;

        SpeicherVoll(long noetig) {
            super("Speicher voll");
            this.noetig = noetig;
        }
    }

    /** Laden pausiert; wartetAufWlan, wenn nur ein gemessenes Netz verfügbar ist. */
    static final class Pausiert extends IOException {
        final boolean wartetAufWlan;

        Pausiert(String grund, boolean wlan) {
            super(grund);
            this.wartetAufWlan = wlan;
        }
    }

    /** Laden abgebrochen (Abbruch-Flag gesetzt oder Thread unterbrochen). */
    static final class Gestoppt extends IOException {
        Gestoppt() {
            super("gestoppt");
        }
    }

    private PaketLader() {
    }

    /** Lädt und installiert ein Paket: Definition → Speicher-Test → Altbestand übernehmen →
     *  Nachladen → Prüfen/Entpacken → übernehmen. Ist schon dieselbe oder eine neuere
     *  Version installiert, passiert nichts. */
    static void installieren(Context context, PaketKatalog.Eintrag paket,
            boolean mobilErlaubt, Hoerer hoerer, AtomicBoolean abbruch) throws IOException {
        PaketSpeicher.Installiert alt = PaketSpeicher.installiert(context, paket.id);
        // Same or newer version installed: nothing is downloaded, so an older package never
        // replaces a newer one.
        if (alt != null && alt.version >= paket.version) {
            return;
        }
        // The catalog value is checked before anything is downloaded. The definition's own value
        // is checked again after parsing, because the two may differ.
        if (paket.minVersionCode > BuildConfig.VERSION_CODE) {
            throw new AppZuAlt();
        }
        // The temporary folder depends on id and version, so partial files from an earlier call of
        // the same version are resumed.
        File tmp = PaketSpeicher.tmp(context, paket.id, paket.version);
        File download = new File(tmp, "dl");
        if (!download.isDirectory() && !download.mkdirs()) {
            throw new IOException("Ordner nicht anlegbar");
        }
        /* Angefangene Downloads anderer Versionen desselben Pakets wegräumen. */
        File[] andere = tmp.getParentFile().listFiles();
        if (andere != null) {
            for (File f : andere) {
                // The current version's folder is kept because it holds the state that can be
                // resumed.
                if (f.getName().startsWith(paket.id + "-v") && !f.equals(tmp)) {
                    PaketSicherheit.loeschen(f);
                }
            }
        }
        /* 1 Definition — Prüfsumme gegen den Katalog; wiederverwendet, wenn sie schon liegt. */
        byte[] def = packJson(context, paket, tmp, mobilErlaubt, abbruch);
        PaketDefinition paketDef = PaketDefinition.parse(def, paket.id, paket.version);
        if (paketDef.minVersionCode > BuildConfig.VERSION_CODE) {
            throw new AppZuAlt();
        }
        long gesamt = paketDef.gesamt();
        /* 2 Speicher-Test: noch zu ladende Bytes (fertige und .part-Dateien abgezogen)
         *   plus entpackte Größe plus Reserve. */
        long vorhanden = 0;
        long entpackt = 0;
        for (PaketDefinition.Datei d : paketDef.dateien) {
            File fertig = new File(download, d.name);
            if (fertig.isFile()) {
                vorhanden += fertig.length();
            } else {
                File part = new File(download, d.name + ".part");
                if (part.isFile()) {
                    vorhanden += part.length();
                }
            }
            if (d.entpacken) {
                entpackt += d.bytes;
            }
        }
        // Example: gesamt 500 MiB, 200 MiB already on disk (finished or .part), archives 300 MiB
        // gives 500 - 200 + 300 + 100 = 700 MiB needed.
        long noetig = gesamt - vorhanden + entpackt + RESERVE;
        if (PaketSpeicher.frei(context) < noetig) {
            throw new SpeicherVoll(noetig);
        }
        /* 3 Dateien, die identisch (Name + Prüfsumme) im installierten Paket liegen,
         *   werden lokal kopiert statt geladen. */
        if (alt != null) {
            // This runs after the space test. Copied files add disk use that the test above did
            // not count.
            uebernehmenAlt(context, alt, paketDef, download);
        }
        /* 4 Nachladen — verifiziert, fortsetzbar, mit Wiederholungen. */
        AtomicLong geladen = new AtomicLong();
        // Files that are already complete are counted first, so progress starts at their sum and
        // not at zero.
        for (PaketDefinition.Datei d : paketDef.dateien) {
            File fertig = new File(download, d.name);
            if (fertig.isFile() && fertig.length() == d.bytes) {
                geladen.addAndGet(d.bytes); // schon vollständig vorhanden
            }
        }
        melden(hoerer, geladen.get(), gesamt);
        for (PaketDefinition.Datei d : paketDef.dateien) {
            File fertig = new File(download, d.name);
            if (!fertig.isFile() || fertig.length() != d.bytes) {
                // Captured per file so the callback adds the bytes of the running file to a fixed
                // base.
                long basis = geladen.get();
                String pfad = paket.id + "/v" + paket.version + "/" + d.name;
                ladeDatei(context, pfad, fertig, d.bytes, d.sha256, mobilErlaubt, abbruch,
                        geladenInDatei -> melden(hoerer, basis + geladenInDatei, gesamt));
                // Set to the full file size, not to the bytes received, so a resumed file counts
                // completely.
                geladen.set(basis + d.bytes);
                melden(hoerer, geladen.get(), gesamt);
            }
        }
        // Needed when every file was already complete, because ladeDatei then never ran and never
        // checked the flag.
        if (abbruch.get()) {
            throw new Gestoppt();
        }
        /* 5 Prüfen/Entpacken in einen frischen stage-Ordner. */
        File stage = new File(tmp, "stage");
        // Cleared first so leftovers from an earlier failed attempt never end up in the package.
        PaketSicherheit.loeschen(stage);
        if (!stage.mkdirs()) {
            throw new IOException("Ordner nicht anlegbar");
        }
        try {
            for (PaketDefinition.Datei d : paketDef.dateien) {
                File quelle = new File(download, d.name);
                if (d.entpacken) {
                    PaketSicherheit.entpacken(quelle, stage);
                } else {
                    File ziel = new File(stage, d.name);
                    // A plain file may not overwrite anything already in stage, for example from
                    // an archive unpacked earlier.
                    if (ziel.exists()) {
                        throw new IOException("Doppelte Datei: " + d.name);
                    }
                    Files.copy(quelle.toPath(), ziel.toPath());
                }
            }
            // The installed package keeps its definition here. uebernehmenAlt and updateGroesse
            // read it back from the installed folder.
            Files.write(new File(stage, "pack.json").toPath(), def);
            // A null result means stage is not a loadable package, and nothing is taken over.
            if (DateiPaket.laden(stage, paket.id, paket.version) == null) {
                throw new IOException("Paket unvollständig");
            }
            PaketSpeicher.uebernehmen(context, paket.id, paket.version, gesamt, stage);
        } catch (IOException | RuntimeException fehler) {
            // Only stage is removed. The download folder stays, so the next attempt reuses the
            // verified files.
            PaketSicherheit.loeschen(stage);
            throw fehler;
        }
        // The temporary folder is deleted only after a successful takeover.
        PaketSicherheit.loeschen(tmp);
    }

    private static void melden(Hoerer hoerer, long geladen, long gesamt) {
        if (hoerer != null) {
            hoerer.fortschritt(geladen, gesamt);
        }
    }

    /** Die Definition selbst: vorhandene pack.json wiederverwenden, wenn die Prüfsumme
     *  stimmt, sonst ohne bekannte Länge neu laden. */
    private static byte[] packJson(Context context, PaketKatalog.Eintrag paket, File tmp,
            boolean mobilErlaubt, AtomicBoolean abbruch) throws IOException {
        File fertig = new File(tmp, "pack.json");
        if (fertig.isFile()) {
            byte[] vorhanden = Files.readAllBytes(fertig.toPath());
            if (PaketSicherheit.sha256(vorhanden).equals(paket.packSha)) {
                return vorhanden;
            }
        }
        File ziel = new File(tmp, "pack.json.tmp");
        // Size -1: no .part and no resume, at most 1 MiB, but the checksum is still verified. The
        // file is moved into place only after that check.
        ladeDatei(context, paket.packPfad, ziel, -1, paket.packSha, mobilErlaubt, abbruch, null);
        byte[] def = Files.readAllBytes(ziel.toPath());
        Files.move(ziel.toPath(), fertig.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return def;
    }

    /** Größe eines Updates: bei installierter älterer Version aus dem Vergleich der beiden
     *  Definitionen, sonst die Katalog-Größe. */
    static long updateGroesse(Context context, PaketKatalog.Eintrag paket) throws IOException {
        PaketSpeicher.Installiert alt = PaketSpeicher.installiert(context, paket.id);
        if (alt == null || alt.version >= paket.version) {
            return paket.groesse;
        }
        File tmp = PaketSpeicher.tmp(context, paket.id, paket.version);
        if (!tmp.isDirectory() && !tmp.mkdirs()) {
            throw new IOException("Ordner nicht anlegbar");
        }
        // Loads the definition even on a metered network, with no way to abort. It stays in tmp,
        // so a later installieren reuses it.
        byte[] def = packJson(context, paket, tmp, true, new AtomicBoolean());
        PaketDefinition neu = PaketDefinition.parse(def, paket.id, paket.version);
        File altOrdner = PaketSpeicher.ordner(context, alt.id, alt.version);
        PaketDefinition aktuell = PaketDefinition.parse(Files.readAllBytes(
                new File(altOrdner, "pack.json").toPath()), alt.id, alt.version);
        return PaketDefinition.updateBytes(aktuell, neu);
    }

    /** Dateien mit gleichem Namen UND gleicher Prüfsumme aus dem installierten Paket
     *  übernehmen. Best-effort: alles strikt geprüft, jeder Fehler lässt die Datei
     *  einfach nachladen. */
    private static void uebernehmenAlt(Context context, PaketSpeicher.Installiert alt,
            PaketDefinition neu, File download) {
        try {
            File altOrdner = PaketSpeicher.ordner(context, alt.id, alt.version);
            PaketDefinition altDef = PaketDefinition.parse(Files.readAllBytes(
                    new File(altOrdner, "pack.json").toPath()), alt.id, alt.version);
            for (PaketDefinition.Datei d : neu.dateien) {
                if (d.entpacken) {
                    continue; // Archive liegen im Altpaket nur entpackt vor
                }
                File ziel = new File(download, d.name);
                if (ziel.isFile()) {
                    continue; // schon da
                }
                for (PaketDefinition.Datei a : altDef.dateien) {
                    if (a.name.equals(d.name) && a.sha256.equals(d.sha256)) {
                        File quelle = new File(altOrdner, d.name);
                        // A matching entry in the old definition does not prove the file on disk
                        // is intact, so size and hash are checked again.
                        if (quelle.isFile() && quelle.length() == d.bytes
                                && d.sha256.equals(PaketSicherheit.sha256(quelle))) {
                            Files.copy(quelle.toPath(), ziel.toPath());
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException ignoriert) {
            // Best effort — ohne Altpaket-Kopie wird alles nachgeladen.
        }
    }

    private interface DateiFortschritt {
        void bytes(long geladenInDieserDatei);
    }

    /** Eine Datei laden, bis sie vollständig und geprüft ist oder abgebrochen wird;
     *  bei Netzproblemen mit Wartepausen wiederholen. */
    private static void ladeDatei(Context context, String pfad, File ziel, long erwartet,
            String sha256, boolean mobilErlaubt, AtomicBoolean abbruch,
            DateiFortschritt fortschritt) throws IOException {
        File part = new File(ziel.getPath() + ".part");
        File etagDatei = new File(ziel.getPath() + ".etag");
        /* Ohne erwartete Größe wird direkt in ziel geschrieben, ohne .part und Resume. */
        if (erwartet < 0) {
            // Without .part, a broken transfer leaves a partial ziel. The next attempt starts
            // again from zero, because no ETag is stored for it.
            part = ziel;
        }
        // fehler counts wait rounds for both lost and broken connections. prueffehler allows
        // exactly one new download after a hash mismatch.
        int fehler = 0;
        int prueffehler = 0;
        while (true) {
            if (abbruch.get()) {
                throw new Gestoppt();
            }
            if (!PaketNetz.verbunden(context)) { // keine Verbindung: warten
                fehler = warten(fehler, abbruch, context, "Keine Verbindung", false);
                continue;
            }
            // Metered network without permission: pause right away, with no wait rounds.
            if (PaketNetz.gemessen(context) && !mobilErlaubt) {
                throw new Pausiert("Mobile Daten", true);
            }
            try {
                anlauf(pfad, part, etagDatei, erwartet, abbruch, fortschritt);
                // The stream can end early without an error. A short file is then retried as a
                // broken connection and resumed from .part.
                if (erwartet >= 0 && part.length() != erwartet) {
                    throw new IOException("Größe stimmt nicht");
                }
                if (!sha256.equals(PaketSicherheit.sha256(part))) {
                    /* Beschädigt → verwerfen und einmal neu versuchen. */
                    part.delete();
                    etagDatei.delete();
                    // The second mismatch is final. Its message prefix "Prüfsumme" makes the
                    // handler below rethrow it without waiting.
                    if (++prueffehler > 1) {
                        throw new IOException("Prüfsumme stimmt nicht: " + ziel.getName());
                    }
                    continue;
                }
                if (erwartet >= 0) { // mit .part gelaufen: erst jetzt ist die Datei fertig
                    Files.move(part.toPath(), ziel.toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                    etagDatei.delete();
                }
                return;
            } catch (Gestoppt | Pausiert e) {
                throw e;
            } catch (IOException ioFehler) {
                // The decision depends on the message prefix. Renaming these messages, including
                // "HTTP " + code in anlauf, changes what gets retried. Other HTTP codes are
                // retried.
                if (ioFehler.getMessage() != null && (ioFehler.getMessage().startsWith("Prüfsumme")
                        || ioFehler.getMessage().startsWith("HTTP 404"))) {
                    throw ioFehler; // endgültig, keine Wiederholung
                }
                // Connection is present, so the full wait time is used.
                fehler = warten(fehler, abbruch, context, "Verbindung unterbrochen", true);
            }
        }
    }

    /** Eine einzelne Datei eines Pakets laden; Paket-Id und flacher Dateiname werden
     *  vorher geprüft, der Fortschritt wird auf basis/gesamt umgerechnet. */
    static void einzeln(Context context, String paketId, int version, String pfad, File ziel,
            long erwartet, String sha256, boolean mobilErlaubt, AtomicBoolean abbruch,
            Hoerer hoerer, long basis, long gesamt) throws IOException {
        if (!PaketSicherheit.idOk(paketId) || !PaketSicherheit.pfadOk(pfad)
                || pfad.contains("/")) { // Einzeldownload nur flache Dateinamen
            throw new IOException("Pfad ungültig");
        }
        ladeDatei(context, paketId + "/v" + version + "/" + pfad, ziel, erwartet, sha256,
                mobilErlaubt, abbruch, hoerer == null ? null
                        : geladenInDatei -> hoerer.fortschritt(basis + geladenInDatei, gesamt));
    }

    /** Eine Fehlerrunde abwarten: Rückgabe der neuen Rundenzahl, Pausiert am Ende der
     *  Tabelle, Gestoppt bei Abbruch. Ohne Verbindung ($verbunden false) endet das Warten
     *  vorzeitig, sobald das Netz zurück ist. */
    private static int warten(int fehler, AtomicBoolean abbruch, Context context, String grund,
            boolean verbunden) throws IOException {
        // Rounds 0 to 3 wait 2, 5, 15 and 45 s, 67 s in total. The fifth failure pauses.
        if (fehler >= WARTEZEITEN_S.length) {
            throw new Pausiert(grund, false);
        }
        long bis = System.currentTimeMillis() + WARTEZEITEN_S[fehler] * 1000L;
        while (System.currentTimeMillis() < bis) {
            if (abbruch.get()) {
                throw new Gestoppt();
            }
            try {
                // Abort and the return of the network are noticed within about 250 ms.
                Thread.sleep(250);
            } catch (InterruptedException unterbrochen) {
                // The interrupt flag is restored so callers further up still see it.
                Thread.currentThread().interrupt();
                throw new Gestoppt();
            }
            if (!verbunden && PaketNetz.verbunden(context)) {
                break; // Netz ist zurück: nicht weiter warten
            }
        }
        // The counter grows even when the wait ended early, so repeated losses still reach the
        // pause.
        return fehler + 1;
    }

    /** Ein GET-Anlauf: per Range fortsetzen oder neu beginnen, je nach Stand von "ziel"
     *  (= .part, bei unbekannter Größe direkt die Datei) und gespeichertem ETag. */
    private static void anlauf(String pfad, File ziel, File etagDatei, long erwartet,
            AtomicBoolean abbruch, DateiFortschritt fortschritt) throws IOException {
        long vorhanden = ziel.isFile() ? ziel.length() : 0;
        if (erwartet >= 0 && vorhanden > erwartet) {
            ziel.delete(); // größer als erwartet: unbrauchbar
            vorhanden = 0;
        }
        /* Fertig, wenn der Stand exakt stimmt. */
        if (erwartet >= 0 && vorhanden == erwartet) {
            return;
        }
        String etag = null;
        if (vorhanden > 0 && etagDatei.isFile()) {
            etag = new String(Files.readAllBytes(etagDatei.toPath()),
                    StandardCharsets.UTF_8).trim();
        }
        if (vorhanden > 0 && (etag == null || etag.isEmpty())) {
            // Without If-Range the server could send a changed file from the offset, and the parts
            // would not fit together.
            vorhanden = 0; // Stand ohne ETag lässt sich nicht sicher fortsetzen → neu ab 0
        }
        HttpURLConnection verbindung = PaketNetz.oeffnen(pfad);
        try {
            if (vorhanden > 0) {
                verbindung.setRequestProperty("Range", "bytes=" + vorhanden + "-");
                // If the file on the server has changed, the server answers 200 with the full
                // body. That case is handled below as a new start.
                verbindung.setRequestProperty("If-Range", etag);
            }
            int code = verbindung.getResponseCode();
            boolean anhaengen;
            if (code == 206 && vorhanden > 0) {
                String bereich = verbindung.getHeaderField("Content-Range");
                // Appending is allowed only if the returned range starts exactly at the local
                // length. Otherwise the file would get a gap or an overlap.
                if (bereich == null || !bereich.startsWith("bytes " + vorhanden + "-")) {
                    throw new IOException("Falscher Bereich");
                }
                anhaengen = true;
            } else if (code == 200) {
                anhaengen = false;
                vorhanden = 0;
            } else if (code == 416) {
                /* Bereich abgelehnt: Stand verwerfen, die Wiederholung lädt neu. */
                ziel.delete();
                throw new IOException("Bereich abgelehnt");
            } else {
                throw new IOException("HTTP " + code);
            }
            // When appending, the stored ETag stays the one the file was started with.
            if (!anhaengen) { // neuer Download = neuer ETag
                String etagNeu = verbindung.getHeaderField("ETag");
                if (erwartet >= 0) { // nur mit .part wird fortgesetzt
                    if (etagNeu != null) {
                        Files.write(etagDatei.toPath(),
                                etagNeu.getBytes(StandardCharsets.UTF_8));
                    } else {
                        etagDatei.delete();
                    }
                }
            }
            long laenge = verbindung.getContentLengthLong();
            // Example: expected 1000, have 400, the 206 body must be 600. A missing length (-1) is
            // not checked here.
            if (erwartet >= 0 && laenge >= 0 && vorhanden + laenge != erwartet) {
                throw new IOException("Größe stimmt nicht");
            }
            long seitStand = 0;
            try (InputStream in = verbindung.getInputStream();
                    FileOutputStream out = new FileOutputStream(ziel, anhaengen)) {
                byte[] puffer = new byte[64 * 1024];
                long stand = vorhanden;
                int n;
                while ((n = in.read(puffer)) > 0) {
                    /* Abbruch sofort beachten; die .part bleibt für später. */
                    if (abbruch.get()) {
                        throw new Gestoppt();
                    }
                    out.write(puffer, 0, n);
                    stand += n;
                    // The 1 MiB cap applies only to files of unknown size. Known sizes are bounded
                    // by the checks above.
                    if (erwartet < 0 && stand > 1024L * 1024) { // ohne Größe: Obergrenze 1 MiB
                        throw new IOException("Datei zu groß");
                    }
                    if (fortschritt != null) {
                        long nun = System.nanoTime();
                        // At most one report every 200 ms.
                        if (nun - seitStand > 200_000_000L) {
                            fortschritt.bytes(stand);
                            seitStand = nun;
                        }
                    }
                }
                /* Erst auf die Platte, dann als geladen melden. */
                out.getFD().sync();
                if (fortschritt != null) {
                    fortschritt.bytes(stand);
                }
            }
        } finally {
            verbindung.disconnect();
        }
    }
}
