/*
 * Fetches, verifies and caches the signed design catalog. laden downloads manifest.json and its
 * signature through PaketNetz and lets pruefen check the signature before parse reads any JSON. It
 * rejects catalogs whose seq is below the stored one, then writes both files atomically and
 * records ETag, time and seq in SharedPreferences. ausCache rereads the cached pair and runs
 * pruefen again on every call, returning null on any failure. veraltet decides from the stored
 * time whether a refresh is due. Katalog and Eintrag hold the parsed data.
 */
package de.zalnevex.design;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Der signierte Design-Katalog: erst Signatur prüfen, dann erst verarbeiten.
 * Zwischengespeichert werden Katalog und Signatur in getrennten Dateien, damit der Cache
 * beim Lesen erneut geprüft werden kann.
 */
final class PaketKatalog {

    private PaketKatalog() {
    }

    /**
     * The keys hold the ETag for conditional requests, the time of the last successful check and
     * the highest accepted seq.
     */
    static final String PREFS = "design_katalog";
    private static final String K_ETAG = "etag";
    private static final String K_ZEIT = "zeit";
    private static final String K_SEQ = "seq";
    /** Alter, ab dem der Cache als veraltet gilt. */
    static final long MAX_ALTER_MS = 6L * 60 * 60 * 1000;
    /** Obergrenze für die Größe des Katalogs. */
    private static final long MAX_BYTES = 256 * 1024;

    /**
     * If mkdirs fails, ausCache finds no files and returns null, and writing in laden throws.
     */
    private static File ordner(Context ctx) {
        File d = new File(PaketSpeicher.wurzel(ctx), "katalog");
        //noinspection ResultOfMethodCallIgnored
        d.mkdirs();
        return d;
    }

    /** Prüft Signatur und JSON in einem Schritt. Nur ein hier geprüfter Katalog wird weiterverwendet. */
    static Katalog pruefen(byte[] json, byte[] sig) throws IOException {
        // A JSONException from parse becomes "unlesbar". An IOException, including the signature
        // failure above, passes through unchanged. Any other exception, such as one from loading
        // the key, becomes "nicht prüfbar".
        try {
            if (!PaketSicherheit.signaturOk(json, sig, PaketSicherheit.schluessel())) {
                throw new IOException("Signatur des Katalogs ungültig");
            }
            return parse(new String(json, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("Katalog unlesbar", e);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Katalog nicht prüfbar", e);
        }
    }

    static Katalog parse(String text) throws JSONException {
        JSONObject o = new JSONObject(text);
        // Only schema 1 is accepted; a missing schema counts as 0 and is rejected.
        if (o.optInt("schema", 0) != 1) {
            throw new JSONException("Schema");
        }
        Katalog kat = new Katalog();
        kat.seq = o.optLong("seq", 0);
        kat.erstellt = o.optString("erstellt", "");
        JSONArray arr = o.getJSONArray("pakete");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject p = arr.getJSONObject(i);
            Eintrag e = new Eintrag();
            e.id = p.getString("id");
            // A single bad entry rejects the whole catalog; the id "zalnevex" is refused as well.
            if (!PaketSicherheit.idOk(e.id) || e.id.equals("zalnevex")) {
                throw new JSONException("id");
            }
            e.version = p.getInt("version");
            if (e.version < 1) {
                throw new JSONException("version");
            }
            JSONObject name = p.getJSONObject("name");
            e.nameDe = name.getString("de");
            // Missing English texts fall back to German, and a missing kurz object leaves both
            // short texts empty.
            e.nameEn = name.optString("en", e.nameDe);
            JSONObject kurz = p.optJSONObject("kurz");
            e.kurzDe = kurz != null ? kurz.optString("de", "") : "";
            e.kurzEn = kurz != null ? kurz.optString("en", e.kurzDe) : "";
            // When the color cannot be parsed, farbe keeps its field initializer.
            try {
                e.farbe = PaketSicherheit.farbe(p.optString("farbe", "#66D9E7"));
            } catch (IllegalArgumentException ignoriert) {
                // ungültige Farbe: es bleibt bei der Standardfarbe
            }
            e.cover = pfad(p.getString("cover"));
            JSONArray gal = p.optJSONArray("galerie");
            if (gal != null) {
                // At most 8 gallery paths are read, and extra ones are ignored; each path must
                // pass pfadOk.
                for (int j = 0; j < gal.length() && j < 8; j++) {
                    e.galerie.add(pfad(gal.getString(j)));
                }
            }
            // Required, but not range-checked here.
            e.groesse = p.getLong("groesseBytes");
            JSONObject pack = p.getJSONObject("packJson");
            e.packPfad = pfad(pack.getString("pfad"));
            e.packSha = pack.getString("sha256");
            if (!PaketSicherheit.sha256Ok(e.packSha)) {
                throw new JSONException("sha256");
            }
            e.minVersionCode = p.optInt("minVersionCode", 0);
            e.neu = p.optBoolean("neu", false);
            kat.eintraege.add(e);
        }
        return kat;
    }

    /**
     * Throws JSONException, so a bad path makes pruefen report the whole catalog as unreadable.
     */
    private static String pfad(String s) throws JSONException {
        if (!PaketSicherheit.pfadOk(s)) {
            throw new JSONException("Pfad " + s);
        }
        return s;
    }

    /** Der zuletzt geprüfte Katalog aus dem Cache, nur nach einer erneuten Prüfung. */
    static Katalog ausCache(Context ctx) {
        // Any read or check failure gives null, so callers treat a broken cache like no cache.
        try {
            File d = ordner(ctx);
            File json = new File(d, "manifest.json");
            File sig = new File(d, "manifest.json.sig");
            if (!json.isFile() || !sig.isFile()) {
                return null;
            }
            return pruefen(Files.readAllBytes(json.toPath()), Files.readAllBytes(sig.toPath()));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Ist der Cache älter als sechs Stunden oder aus der Zukunft? Dann gilt er als veraltet. */
    static boolean veraltet(Context ctx) {
        long zeit = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(K_ZEIT, 0);
        long jetzt = System.currentTimeMillis();
        // Example: a stored time of 0 (never loaded) is stale, and so is a time ahead of the
        // clock, as after the clock is set back.
        return jetzt - zeit > MAX_ALTER_MS || jetzt < zeit;
    }

    /** Holt den Katalog neu. Schlägt das fehl, bleibt der letzte geprüfte Cache gültig. */
    static Katalog laden(Context ctx) throws IOException {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The ETag is only sent when a checked cache exists, because a not-modified answer returns
        // that cache.
        Katalog alt = ausCache(ctx);
        // One-element array; whatever holeKlein leaves in etag[0] is stored after a successful
        // load.
        String[] etag = {alt != null ? sp.getString(K_ETAG, null) : null};
        try {
            byte[] json = PaketNetz.holeKlein("manifest.json", MAX_BYTES, etag);
            // The signature is fetched without an ETag and limited to 4096 bytes.
            byte[] sig = PaketNetz.holeKlein("manifest.json.sig", 4096, new String[]{null});
            Katalog neu = pruefen(json, sig); // schlägt das fehl, wird nichts gespeichert
            // An equal seq is accepted. Example: with 12 stored, seq 11 is refused and 12 is
            // taken.
            if (neu.seq < sp.getLong(K_SEQ, 0)) {
                // ein älterer, aber gültig signierter Katalog soll nicht bekannte Stände überschreiben
                throw new IOException("Katalog ist älter als der bekannte Stand");
            }
            File d = ordner(ctx);
            // Written manifest first, then signature; a pair that does not match is caught by the
            // check in ausCache, which then returns null.
            schreibenAtomar(new File(d, "manifest.json"), json);
            schreibenAtomar(new File(d, "manifest.json.sig"), sig);
            sp.edit().putString(K_ETAG, etag[0]).putLong(K_ZEIT, System.currentTimeMillis())
                    .putLong(K_SEQ, neu.seq).apply();
            return neu;
        } catch (PaketNetz.NichtGeaendert ohneInhalt) {
            sp.edit().putLong(K_ZEIT, System.currentTimeMillis()).apply();
            return alt;
        }
    }

    /**
     * Writes to a ".neu" sibling, syncs it to disk and renames it over the target, so readers see
     * either the old or the new file, never a partial one.
     */
    private static void schreibenAtomar(File ziel, byte[] daten) throws IOException {
        File tmp = new File(ziel.getPath() + ".neu");
        try (FileOutputStream os = new FileOutputStream(tmp)) {
            os.write(daten);
            os.getFD().sync();
        }
        Files.move(tmp.toPath(), ziel.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Ein eingelesener Katalog. */
    static final class Katalog {
        long seq;
        String erstellt;
        List<Eintrag> eintraege = new ArrayList<>();

        /**
         * Linear search returning the first match or null; parse does not reject repeated ids, so
         * the first one wins.
         */
        Eintrag finden(String id) {
            for (Eintrag e : eintraege) {
                if (e.id.equals(id)) {
                    return e;
                }
            }
            return null;
        }
    }

    /** Ein Design im Katalog. */
    static final class Eintrag {
        String id;
        int version;
        String nameDe;
        String nameEn;
        String kurzDe;
        String kurzEn;
        /**
         * Default used when the catalog color is invalid.
         */
        int farbe = 0xFF66D9E7;
        String cover;
        List<String> galerie = new ArrayList<>();
        long groesse;
        String packPfad;
        String packSha;
        int minVersionCode;
        boolean neu;

        /**
         * English text only when the default locale's language is "en"; otherwise German.
         */
        String name() {
            return "en".equals(Locale.getDefault().getLanguage()) && nameEn != null ? nameEn : nameDe;
        }

        String kurz() {
            return "en".equals(Locale.getDefault().getLanguage()) && kurzEn != null ? kurzEn : kurzDe;
        }
    }
}
