/*
 * Holds the update rules without Android classes: a version file is parsed into Info only after
 * its signature checks out, with strict field checks. entscheiden compares that Info with the
 * installed app and returns the first reason not to offer it, or ANBIETEN. kopierenUndPruefen
 * copies the APK while checking exact length and SHA-256, and faellig spaces checks 24 hours
 * apart. The last seq and last attempt time come from the caller.
 */
package de.zalnevex.design;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Die reine Logik der Selbst-Aktualisierung – ohne Android, damit ohne Android
 * prüfbar.
 */
final class AppUpdateLogik {

    private AppUpdateLogik() {}

    // öffentlicher EC-Schlüssel (X.509, Base64), mit dem die Versionsdatei geprüft wird
    static final String OEFFENTLICHER_SCHLUESSEL = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE0doKFVx0u3RMUkyZ4I+bSQv1pApkt541wBhSCqdQZG3c+OX345mH+sLMVrlO4zHu4NX2fnZu5qArhJizZiBI3A==";

    /** Erlaubte Größe der APK. */
    static final long MIN_APK = 1024 * 1024;
    /**
     * Together with MIN_APK this bounds apk.bytes in parse to 1 MiB through 300 MiB; anything
     * outside rejects the whole version file.
     */
    static final long MAX_APK = 300L * 1024 * 1024;
    static final int MAX_NEU_ZEILEN = 12;

    /** Frühestens alle 24 h wird wieder geprüft. */
    static final long PRUEF_ABSTAND_MS = 24L * 60 * 60 * 1000;

    /** Inhalt der Versionsdatei. */
    static final class Info {
        /**
         * Sequence number of the version file; entscheiden refuses a file whose seq is below the
         * last one seen.
         */
        long seq;
        String kanal, paket, apkPfad, apkSha;
        int versionCode, minSdk;
        String versionName, veroeffentlicht;
        long apkBytes;
        boolean wichtig;
        final List<String> zertifikate = new ArrayList<>();
        final List<String> neuDe = new ArrayList<>();
        final List<String> neuEn = new ArrayList<>();

        /** Die Neuerungen auf Englisch, wenn das Gerät Englisch spricht, sonst auf Deutsch. */
        List<String> neu() {
            boolean deutsch = !"en".equals(Locale.getDefault().getLanguage());
            // English is chosen only when the default locale's language is exactly "en" and
            // English lines exist; an empty English list falls back to German.
            return deutsch || neuEn.isEmpty() ? neuDe : neuEn;
        }
    }

    /** Die Signatur wird über die Originalbytes geprüft, erst danach wird gelesen. */
    static Info pruefen(byte[] wörtlich, byte[] signatur, PublicKey pk)
            throws IOException {
        // The signature is checked over the exact received bytes before any decoding, so the
        // parser never sees unverified content.
        if (!PaketSicherheit.signaturOk(wörtlich, signatur, pk))
            throw new IOException("Signatur der Versionsdatei ungültig");
        try {
            return parse(new String(wörtlich, StandardCharsets.UTF_8));
        } catch (JSONException | RuntimeException kaputt) {
            // Any runtime exception from parsing is wrapped as well, so callers handle one
            // IOException for every kind of unreadable file.
            throw new IOException("Versionsdatei unlesbar", kaputt);
        }
    }

    static PublicKey schluessel() throws Exception {
        return KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(OEFFENTLICHER_SCHLUESSEL)));
    }

    static Info parse(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        // A missing schema counts as 0, so only files declaring schema 1 are read.
        if (o.optInt("schema", 0) != 1) throw new JSONException("Schema");
        Info info = new Info();
        info.seq = o.getLong("seq");
        info.kanal = o.getString("kanal");
        info.paket = o.getString("paket");
        info.versionCode = o.getInt("versionCode");
        if (info.versionCode < 1) throw new JSONException("versionCode");
        info.versionName = o.getString("versionName");
        // One to four dot-separated groups of one to three digits: "2.10.3" passes, "2.10.3.4.5"
        // and "v2" fail.
        if (!info.versionName.matches("[0-9]{1,3}(\\.[0-9]{1,3}){0,3}"))
            throw new JSONException("versionName");
        info.minSdk = o.optInt("minSdk", 0);
        info.veroeffentlicht = o.optString("veroeffentlicht", "");
        info.wichtig = o.optBoolean("wichtig", false);

        JSONObject apk = o.getJSONObject("apk");
        info.apkPfad = apk.getString("pfad");
        // der Pfad muss sicher sein und auf .apk enden
        if (!PaketSicherheit.pfadOk(info.apkPfad) || !info.apkPfad.endsWith(".apk"))
            throw new JSONException("apk.pfad");
        info.apkBytes = apk.getLong("bytes");
        if (info.apkBytes < MIN_APK || info.apkBytes > MAX_APK)
            throw new JSONException("apk.bytes");
        info.apkSha = apk.getString("sha256");
        if (!PaketSicherheit.sha256Ok(info.apkSha))
            throw new JSONException("apk.sha256");

        // Fingerprints are lower-cased and stripped of colons before validation, so "AB:CD:…" and
        // "abcd…" are stored alike; one invalid entry or an empty list rejects the file.
        JSONArray z = o.getJSONArray("zertifikatSha256");
        for (int i = 0; i < z.length(); i++) {
            String s = z.getString(i).toLowerCase(Locale.ROOT).replace(":", "");
            if (!PaketSicherheit.sha256Ok(s)) throw new JSONException("zertifikatSha256");
            info.zertifikate.add(s);
        }
        if (info.zertifikate.isEmpty()) throw new JSONException("zertifikatSha256 leer");

        JSONObject neu = o.optJSONObject("neu");
        if (neu != null) {
            zeilen(neu.optJSONArray("de"), info.neuDe);
            zeilen(neu.optJSONArray("en"), info.neuEn);
        }
        return info;
    }

    /** Übernimmt höchstens MAX_NEU_ZEILEN nicht-leere Zeilen, je auf 200 Zeichen gekürzt. */
    private static void zeilen(JSONArray arr, List<String> ziel) throws JSONException {
        if (arr == null) return;
        // The limit counts kept lines, so blank entries skipped below do not use up the twelve
        // slots.
        for (int i = 0; i < arr.length() && ziel.size() < MAX_NEU_ZEILEN; i++) {
            String z = arr.getString(i).trim();
            if (z.length() > 200) z = z.substring(0, 200);
            if (!z.isEmpty()) ziel.add(z);
        }
    }

    enum Entscheidung {
        ANBIETEN, SCHON_AKTUELL, FALSCHER_KANAL, FALSCHES_PAKET,
        FALSCHES_ZERTIFIKAT, ZU_ALTES_ANDROID, ZURUECKGESETZT
    }

    /** Prüft der Reihe nach, ob die gemeldete Version angeboten werden darf. */
    static Entscheidung entscheiden(Info info, String kanal, String paket,
            int installiert, Collection<String> installierteZertifikate,
            int androidSdk, long letzteSeq) {
        // The first failing check wins: a file with a higher versionCode but a lower seq than last
        // time still yields ZURUECKGESETZT. An equal seq passes.
        if (info.seq < letzteSeq) return Entscheidung.ZURUECKGESETZT;
        if (!kanal.equals(info.kanal)) return Entscheidung.FALSCHER_KANAL;
        if (!paket.equals(info.paket)) return Entscheidung.FALSCHES_PAKET;
        if (!zertifikatPasst(info.zertifikate, installierteZertifikate))
            return Entscheidung.FALSCHES_ZERTIFIKAT;
        // An equal versionCode counts as already current; only strictly newer versions are
        // offered.
        if (info.versionCode <= installiert) return Entscheidung.SCHON_AKTUELL;
        if (info.minSdk > androidSdk) return Entscheidung.ZU_ALTES_ANDROID;
        return Entscheidung.ANBIETEN;
    }

    static boolean zertifikatPasst(Collection<String> manifest,
            Collection<String> installiert) {
        // Every manifest fingerprint must appear among the installed ones, compared
        // case-insensitively; extra installed entries are allowed, and a null or empty side never
        // matches.
        if (manifest == null || manifest.isEmpty()
                || installiert == null || installiert.isEmpty()) return false;
        for (String m : manifest) {
            boolean gefunden = false;
            for (String i : installiert) if (i.equalsIgnoreCase(m)) gefunden = true;
            if (!gefunden) return false;
        }
        return true;
    }

    /** Ob beide Sammlungen mindestens einen Eintrag gemeinsam haben (ohne Groß-/Kleinschreibung). */
    static boolean gemeinsam(Collection<String> a, Collection<String> b) {
        if (a == null || b == null) return false;
        for (String x : a) for (String y : b) if (x.equalsIgnoreCase(y)) return true;
        return false;
    }

    static String apkUrl(String base, Info info) {
        // Plain concatenation with no separator inserted, so base must end where apkPfad begins.
        return base + info.apkPfad;
    }

    /** Kopiert den Strom und prüft dabei Länge und SHA-256. */
    static boolean kopierenUndPruefen(InputStream in, OutputStream aus,
            long erwartetBytes, String erwartetSha) throws IOException {
        MessageDigest digest;
        try { digest = MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException keines) { throw new IOException(keines); }

        byte[] puffer = new byte[64 * 1024];
        long gelesen = 0;
        for (int n; (n = in.read(puffer)) > 0; ) {
            gelesen += n;
            // The total is checked before the chunk is written, so an overlong stream stops
            // without writing that chunk; earlier chunks are already in aus.
            if (gelesen > erwartetBytes) return false;   // länger als angekündigt
            digest.update(puffer, 0, n);
            aus.write(puffer, 0, n);
        }
        // A stream ending early fails too, for example 999,000 bytes read when 1,000,000 were
        // announced.
        if (gelesen != erwartetBytes) return false;

        StringBuilder hex = new StringBuilder(64);
        for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", b));
        // The digest is rendered as lowercase hex and compared case-sensitively, so erwartetSha
        // matches only in lowercase.
        return hex.toString().equals(erwartetSha);
    }

    static String zertifikatHash(byte[] sig) {
        return PaketSicherheit.sha256(sig);
    }

    /** Auch eine zurückgestellte Uhr macht die Prüfung fällig. */
    static boolean faellig(long letzterVersuch, long jetzt) {
        // Due when no attempt is recorded (0 or less), when the clock reads earlier than the last
        // attempt, or after 24 hours: last attempt at 1,000 ms and now at 86,401,000 ms differ by
        // exactly PRUEF_ABSTAND_MS, so it is due.
        return letzterVersuch <= 0 || jetzt < letzterVersuch
                || jetzt - letzterVersuch >= PRUEF_ABSTAND_MS;
    }
}
