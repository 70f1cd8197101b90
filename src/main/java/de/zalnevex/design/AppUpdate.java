/*
 * Keeps the app updated from a fixed server. A persisted periodic job calls pruefen, which fetches
 * a signed version file, verifies it through AppUpdateLogik and stores it on disk; verfuegbar
 * re-verifies that copy on every read and decides whether this device is offered the update.
 * herunterladen queues the package in DownloadManager, stand turns the queue entry into a display
 * phase, and geladeneApkPruefen checks size, hash, package name, versionCode and certificates
 * before installieren streams the file into a PackageInstaller session. The methods share state
 * only through one private preferences set (download id and its versionCode, last error, verified,
 * hidden and notified versionCodes) and the files, and aufraeumen removes leftovers once the
 * installed version has caught up.
 */
package de.zalnevex.design;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * App-Updates: prüft gedrosselt ({@link #zeitplan}), lädt im Hintergrund
 * ({@link #herunterladen}) und installiert mit Bestätigungsdialog ({@link
 * #installieren}). Die Entscheidungen trifft {@link AppUpdateLogik}; hier
 * folgt nur das Gerätewerk.
 */
final class AppUpdate {
    /**
     * Never instantiated; every member is static and takes a Context.
     */
    private AppUpdate() {
    }

    /** Eigener Preferences-Satz des Update-Anbieters. */
    static final String PREFS = "app_update";

    /**
     * Every read and write of update state goes through this one preferences set, so the keys
     * below are the only coordination between the job, the receivers and the UI.
     */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static final String K_ZEIT = "zeit";
    private static final String K_SEQ = "seq";
    private static final String K_ETAG = "etag";
    private static final String K_GEMELDET = "gemeldetVc";
    private static final String K_DL_ID = "dlId";
    /**
     * versionCode that the download under K_DL_ID belongs to; stand ignores the download when it
     * differs from the offered version.
     */
    private static final String K_DL_VC = "dlVc";
    /**
     * versionCode whose downloaded file passed geladeneApkPruefen; herunterladen and abbrechen
     * reset it, so a new file must be checked again before installieren skips that check.
     */
    private static final String K_GEPRUEFT_VC = "geprueftVc";
    private static final String K_FEHLER = "fehler";
    /**
     * Set just before a session is committed and cleared by installFehler or aufraeumen.
     */
    private static final String K_INSTALL_LAEUFT = "installLaeuft";
    // 0 heißt: nichts ausgeblendet.
    private static final String K_AUSGEBLENDET = "ausgeblendetVc";

    // Fehlercodes unter K_FEHLER.
    static final int F_KEIN = 0;
    static final int F_LADEN = 1;
    static final int F_PRUEFUNG = 2;
    static final int F_INSTALL = 3;
    /**
     * Only stand produces this code, in its returned Stand, when DownloadManager reports
     * insufficient space; it is not written to the preferences.
     */
    static final int F_SPEICHER = 4;

    /** Verzeichnis unter App-Eigenem, das die Versionsdatei und ihre Signatur hält. */
    private static File ordner(Context c) {
        // mkdirs runs on every call, so callers can write into the folder without checking that it
        // exists.
        File d = new File(c.getFilesDir(), "app_update");
        //noinspection ResultOfMethodCallIgnored
        d.mkdirs();
        return d;
    }

    // ── Prüfen ────────────────────────────────────────────────────────────

    static final String KANAL = "store";

    /** Basis-Adresse der Versionsdatei und der Pakete. */
    static final String BASIS = "https://download.muster-studio.example/app/";

    static final String SEITE_UPDATE = "update";

    static final int JOB_ID = 4713;

    /**
     * Plant die tägliche Prüfung (Flex sechs Stunden), falls noch kein Job
     * eingeplant ist.
     */
    static void zeitplan(Context cx) {
        JobScheduler js = cx.getSystemService(JobScheduler.class);
        // An already pending job is left alone, so repeated calls, for example on each start, do
        // not restart the period.
        if (js == null || js.getPendingJob(JOB_ID) != null) return;
        JobInfo ji = new JobInfo.Builder(JOB_ID,
                new ComponentName(cx, AppUpdateJob.class))
                .setPeriodic(AppUpdateLogik.PRUEF_ABSTAND_MS, 21600000L)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setRequiresBatteryNotLow(true)
                .setPersisted(true)
                .build();
        // A refused schedule is swallowed; the next call tries again because no job is pending
        // then.
        try {
            js.schedule(ji);
        } catch (RuntimeException ignored) {
        }
    }

    /** Ist die nächste Prüfung fällig, gemessen an der letzten Prüfzeit? */
    static boolean faellig(Context cx) {
        // The default 0 stands for "never checked", so on a fresh install the verdict is
        // AppUpdateLogik.faellig's with a last check at time 0.
        return AppUpdateLogik.faellig(prefs(cx).getLong(K_ZEIT, 0),
                System.currentTimeMillis());
    }

    /**
     * Lädt und speichert die Versionsdatei. Offline bleibt der bekannte Stand.
     */
    static Ergebnis pruefen(Context cx) {
        // Returns NEU when an offer exists (also offline with a cached, still valid file), AKTUELL
        // when nothing is offered, OFFLINE when fetching failed and nothing is cached.
        SharedPreferences p = prefs(cx);
        File json = new File(ordner(cx), "version.json");
        File sig = new File(ordner(cx), "version.json.sig");

        // Den ETag nur senden, wenn die zugehörigen Dateien vorliegen — sonst
        // käme auf ein „nicht geändert“ nie wieder eine Datei.
        String[] etag = {json.isFile() && sig.isFile()
                ? p.getString(K_ETAG, null) : null};
        byte[] daten;
        try {
            // The ETag travels in a one-element array; whatever holeKlein leaves in etag[0] is
            // what gets stored under K_ETAG below. The signature is fetched without an ETag, so it
            // is never answered as unchanged.
            daten = PaketNetz.holeKlein(BASIS, "version.json", 65536, etag);
            byte[] signatur = PaketNetz.holeKlein(BASIS, "version.json.sig",
                    4096, new String[]{null});
            AppUpdateLogik.Info info = AppUpdateLogik.pruefen(daten, signatur,
                    AppUpdateLogik.schluessel());
            // Eine ältere Versionsdatei als die bekannte wird abgewiesen.
            if (info.seq < p.getLong(K_SEQ, 0)) throw new IOException(
                    "Versionsdatei älter als bekannt");
            // Files are written only after the signature check passed, so a rejected download
            // never replaces a good cached pair.
            schreiben(new File(ordner(cx), "version.json"), daten);
            schreiben(new File(ordner(cx), "version.json.sig"), signatur);
            p.edit().putString(K_ETAG, etag[0]).putLong(K_SEQ, info.seq)
                    .putLong(K_ZEIT, System.currentTimeMillis()).apply();
        } catch (PaketNetz.NichtGeaendert e) {
            p.edit().putLong(K_ZEIT, System.currentTimeMillis()).apply();
        } catch (PaketNetz.NichtGefunden e) {
            // Keine Versionsdatei auf dem Server: nichts anzubieten.
            p.edit().putLong(K_ZEIT, System.currentTimeMillis()).apply();
            return Ergebnis.AKTUELL;
        } catch (Exception e) {
            // Was bereits geladen wurde, bleibt nutzbar.
            return verfuegbar(cx) != null ? Ergebnis.NEU : Ergebnis.OFFLINE;
        }
        // The offer is recomputed from disk rather than from the fresh info, so a successful fetch
        // and an unchanged answer take the same path.
        AppUpdateLogik.Info info = verfuegbar(cx);
        if (info == null) {
            // Nothing to offer any more, e.g. after the installed version caught up, so stale
            // downloads, files and notifications are removed.
            aufraeumen(cx);
            return Ergebnis.AKTUELL;
        }
        // Die Benachrichtigung geht nur einmal pro Stand.
        if (p.getInt(K_GEMELDET, 0) < info.versionCode) {
            melden(cx, info);
            p.edit().putInt(K_GEMELDET, info.versionCode).apply();
        }
        return Ergebnis.NEU;
    }

    /** Schreibt atomar über eine Zwischendatei. */
    private static void schreiben(File ziel, byte[] daten) throws IOException {
        // The data is written and synced to a side file first; the atomic move then replaces the
        // target in one step, so readers see either the old or the complete new file.
        File neu = new File(ziel.getPath() + ".neu");
        try (FileOutputStream os = new FileOutputStream(neu)) {
            os.write(daten);
            os.getFD().sync();
        }
        Files.move(neu.toPath(), ziel.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Der geprüfte, auf diesem Gerät anbietbare Stand — oder {@code null}.
     */
    static AppUpdateLogik.Info verfuegbar(Context cx) {
        try {
            File json = new File(ordner(cx), "version.json");
            File sig = new File(ordner(cx), "version.json.sig");
            // Both halves are required; a version file without its signature is never trusted.
            if (!json.isFile() || !sig.isFile()) return null;
            // The signature is checked again on every read, so a file altered on disk is treated
            // as no offer.
            AppUpdateLogik.Info info = AppUpdateLogik.pruefen(
                    Files.readAllBytes(json.toPath()),
                    Files.readAllBytes(sig.toPath()),
                    AppUpdateLogik.schluessel());
            // BuildConfig.VERSION_CODE: versionCode dieser Installation.
            AppUpdateLogik.Entscheidung e = AppUpdateLogik.entscheiden(info, KANAL,
                    cx.getPackageName(), BuildConfig.VERSION_CODE,
                    eigeneZertifikate(cx), Build.VERSION.SDK_INT, 0);
            // Any failure while reading or checking yields null rather than an exception, so
            // callers treat it as "no update".
            return e == AppUpdateLogik.Entscheidung.ANBIETEN ? info : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Hat der Nutzer diesen Stand (oder einen neueren) ausgeblendet? */
    static boolean ausgeblendet(Context cx, AppUpdateLogik.Info info) {
        // Example: hidden 40, offered 40 gives true; once 41 is offered it shows again, because 40
        // is no longer at least 41.
        return prefs(cx).getInt(K_AUSGEBLENDET, 0) >= info.versionCode;
    }

    /** Blendet den Stand aus oder wieder ein. */
    static void ausblenden(Context cx, AppUpdateLogik.Info info, boolean ausblenden) {
        // Un-hiding writes 0, the value that means nothing is hidden.
        prefs(cx).edit().putInt(K_AUSGEBLENDET,
                ausblenden ? info.versionCode : 0).apply();
    }

    /** Setzt die Ausblendung zurück. */
    static void ausblendenZuruecksetzen(Context cx) {
        prefs(cx).edit().putInt(K_AUSGEBLENDET, 0).apply();
    }

    /** Der Grund des letzten Fehlschlags: 0 keiner, sonst ein {@code F_*}. */
    static int letzterFehler(Context cx) {
        return prefs(cx).getInt(K_FEHLER, F_KEIN);
    }

    // ── Eigene Identität ──────────────────────────────────────────────────

    /** Zertifikats-Fingerabdrücke der eigenen Installation. */
    static List<String> eigeneZertifikate(Context cx) {
        try {
            PackageInfo pi = cx.getPackageManager().getPackageInfo(
                    cx.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            // A missing own package yields an empty list instead of an exception.
            return zertifikate(pi.signingInfo);
        } catch (PackageManager.NameNotFoundException e) {
            return new ArrayList<>();
        }
    }

    private static List<String> zertifikate(SigningInfo si) {
        List<String> out = new ArrayList<>();
        if (si == null) return out;
        // With several signers all current signers count; with one signer the certificate history
        // is used, which includes earlier keys after a key rotation.
        Signature[] sig = si.hasMultipleSigners()
                ? si.getApkContentsSigners() : si.getSigningCertificateHistory();
        // Each certificate is reduced to the hash form AppUpdateLogik compares, so both lists can
        // be matched as strings.
        if (sig != null) for (Signature s : sig)
            out.add(AppUpdateLogik.zertifikatHash(s.toByteArray()));
        return out;
    }

    // ── Benachrichtigung ──────────────────────────────────────────────────

    static final String KANAL_NOTIF = "app_update";
    static final int NOTIF_ID = 4712;

    private static NotificationManager kanal(Context cx) {
        NotificationManager nm = cx.getSystemService(NotificationManager.class);
        // The channel is created on first use only; its name and description come from resources.
        if (nm != null && nm.getNotificationChannel(KANAL_NOTIF) == null) {
            NotificationChannel ch = new NotificationChannel(KANAL_NOTIF,
                    cx.getString(R.string.upd_kanal), NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription(cx.getString(R.string.upd_kanal_text));
            ch.setShowBadge(true);
            nm.createNotificationChannel(ch);
        }
        return nm;
    }

    /** Titel aus App-Name und Versionsname. */
    static String titel(Context cx, AppUpdateLogik.Info info) {
        // Shared by the notification and the DownloadManager title.
        return cx.getString(R.string.upd_titel,
                cx.getString(R.string.app_name), info.versionName);
    }

    /**
     * Die merkbaren Änderungen, als fertige Zeilen für die Anzeige. Leer heißt,
     * es gibt keine.
     */
    static String neuText(Context cx, AppUpdateLogik.Info info) {
        StringBuilder sb = new StringBuilder();
        // Each entry becomes one formatted line; with no entries the result is empty and callers
        // fall back to a generic text.
        for (String s : info.neu()) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(cx.getString(R.string.upd_neu_punkt, s));
        }
        return sb.toString();
    }

    private static PendingIntent oeffnen(Context cx, boolean zurInstallation) {
        Intent i = new Intent(cx, MainActivity.class)
                .putExtra("seite", SEITE_UPDATE)
                .putExtra(EXTRA_INSTALLIEREN, zurInstallation)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Distinct request codes 1 and 2 keep the two PendingIntents apart; otherwise
        // FLAG_UPDATE_CURRENT would let one overwrite the other's install extra, since extras do
        // not make intents differ.
        return PendingIntent.getActivity(cx, zurInstallation ? 2 : 1, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void melden(Context cx, AppUpdateLogik.Info info) {
        NotificationManager nm = kanal(cx);
        // Disabled notifications skip building entirely; the state in the preferences is still
        // updated by the caller.
        if (nm == null || !nm.areNotificationsEnabled()) return;
        String neu = neuText(cx, info);
        Notification n = new Notification.Builder(cx, KANAL_NOTIF)
                .setSmallIcon(R.drawable.ic_notif_update)
                .setContentTitle(titel(cx, info))
                .setContentText(neu.isEmpty() ? cx.getString(R.string.upd_notif_text)
                        : info.neu().get(0))
                .setStyle(new Notification.BigTextStyle().bigText(
                        neu.isEmpty() ? cx.getString(R.string.upd_notif_text) : neu))
                .setContentIntent(oeffnen(cx, false))
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_RECOMMENDATION)
                .build();
        try {
            // Uses the same id as meldenBereit, so the "ready" notice replaces the "available" one
            // instead of stacking.
            nm.notify(NOTIF_ID, n);
        } catch (SecurityException ignored) {
        }
    }

    /** Geladen und bereit zum Einspielen. */
    static void meldenBereit(Context cx, AppUpdateLogik.Info info) {
        NotificationManager nm = kanal(cx);
        if (nm == null || !nm.areNotificationsEnabled()) return;
        Notification n = new Notification.Builder(cx, KANAL_NOTIF)
                .setSmallIcon(R.drawable.ic_notif_update)
                .setContentTitle(cx.getString(R.string.upd_bereit_titel, info.versionName))
                .setContentText(cx.getString(R.string.upd_bereit_text))
                .setContentIntent(oeffnen(cx, true))
                .setAutoCancel(true)
                .build();
        try {
            nm.notify(NOTIF_ID, n);
        } catch (SecurityException ignored) {
        }
    }

    static void meldungWeg(Context cx) {
        NotificationManager nm = cx.getSystemService(NotificationManager.class);
        if (nm != null) nm.cancel(NOTIF_ID);
    }

    // ── Laden ─────────────────────────────────────────────────────────────

    /** Zielort des Pakets im app-eigenen externen Verzeichnis. */
    static File apkDatei(Context cx, int versionCode) {
        // getExternalFilesDir returns null when external storage is unavailable; callers treat
        // that as "cannot download".
        File d = cx.getExternalFilesDir(SEITE_UPDATE);
        if (d == null) return null;
        // The versionCode is part of the name, which lets aufraeumen parse it back and delete
        // outdated packages.
        return new File(d, "Muster-Studio-vc" + versionCode + ".apk");
    }

    /**
     * Lädt ein verfügbares Update über den DownloadManager. {@code true} heißt:
     * der Download wurde eingereiht; den Abschluss meldet
     * {@link AppUpdateEmpfaenger}.
     */
    static boolean herunterladen(Context cx, AppUpdateLogik.Info info, boolean mobil) {
        // Returns false without queueing when the service or the target folder is missing.
        DownloadManager dm = cx.getSystemService(DownloadManager.class);
        File ziel = apkDatei(cx, info.versionCode);
        if (dm == null || ziel == null) return false;

        // Einen früheren Download und seine Datei zuerst verwerfen.
        abbrechen(cx);
        //noinspection ResultOfMethodCallIgnored
        ziel.delete();

        DownloadManager.Request r = new DownloadManager.Request(
                Uri.parse(AppUpdateLogik.apkUrl(BASIS, info)))
                .setTitle(titel(cx, info))
                .setDestinationUri(Uri.fromFile(ziel))
                .setAllowedOverMetered(mobil)
                .setAllowedOverRoaming(false)
                .setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE)
                .addRequestHeader("User-Agent", "Muster-Studio");
        try {
            long id = dm.enqueue(r);
            // The download id and its versionCode are stored together; the previous error is
            // cleared and the verified mark reset so installieren checks the new file.
            prefs(cx).edit().putLong(K_DL_ID, id).putInt(K_DL_VC, info.versionCode)
                    .putInt(K_FEHLER, F_KEIN)
                    .putInt(K_GEPRUEFT_VC, 0).apply();
            // The "available" notice goes away because DownloadManager shows its own progress
            // notification.
            meldungWeg(cx);
            return true;
        } catch (RuntimeException e) {
            // Only a refused enqueue is recorded as F_LADEN here; failures during the transfer are
            // reported later by stand.
            prefs(cx).edit().putInt(K_FEHLER, F_LADEN).apply();
            return false;
        }
    }

    /** Die laufende Anfrage, oder −1. */
    static long downloadId(Context cx) {
        // The completion receiver compares broadcast ids with this value to ignore other apps'
        // downloads.
        return prefs(cx).getLong(K_DL_ID, -1);
    }

    static void abbrechen(Context cx) {
        SharedPreferences p = prefs(cx);
        long id = p.getLong(K_DL_ID, -1);
        // Removing from DownloadManager is best effort; the keys below are cleared either way, so
        // the app forgets the download even if removal failed.
        if (id >= 0) {
            DownloadManager dm = cx.getSystemService(DownloadManager.class);
            if (dm != null) try {
                dm.remove(id);
            } catch (RuntimeException ignored) {
            }
        }
        p.edit().remove(K_DL_ID).remove(K_DL_VC).remove(K_GEPRUEFT_VC).apply();
    }

    enum Ergebnis {NEU, AKTUELL, OFFLINE}

    /** Fortschritt für die Anzeige; gibt es keinen, zeigt die Seite das Anbieten. */
    static final class Stand {
        enum Phase {BEREIT_ZUM_LADEN, LAEDT, WARTET, WARTET_WLAN, GELADEN, FEHLER}

        Phase phase = Phase.BEREIT_ZUM_LADEN;

        long fertig;
        long gesamt;
        int fehler;
    }

    /**
     * Phase is decided in order: no matching download gives BEREIT_ZUM_LADEN or FEHLER from the
     * stored error; otherwise the DownloadManager status decides.
     */
    static Stand stand(Context cx, AppUpdateLogik.Info info) {
        Stand s = new Stand();
        SharedPreferences p = prefs(cx);
        s.fehler = p.getInt(K_FEHLER, F_KEIN);
        // The expected total comes from the signed version info, not from DownloadManager.
        s.gesamt = info.apkBytes;
        long id = p.getLong(K_DL_ID, -1);
        // A download for another versionCode, e.g. 40 while 41 is offered, is treated as absent.
        if (id < 0 || p.getInt(K_DL_VC, 0) != info.versionCode) {
            if (s.fehler != F_KEIN) s.phase = Stand.Phase.FEHLER;
            return s;
        }
        // Fortschritt vom DownloadManager.
        DownloadManager dm = cx.getSystemService(DownloadManager.class);
        if (dm == null) return s;
        try (Cursor c = dm.query(new DownloadManager.Query().setFilterById(id))) {
            // DownloadManager no longer knows the id, e.g. removed by the user, so the id is
            // forgotten and the page offers the download again.
            if (c == null || !c.moveToFirst()) {
                p.edit().remove(K_DL_ID).apply();
                return s;
            }
            int status = c.getInt(c.getColumnIndexOrThrow(
                    DownloadManager.COLUMN_STATUS));
            s.fertig = c.getLong(c.getColumnIndexOrThrow(
                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            int warum = c.getInt(c.getColumnIndexOrThrow(
                    DownloadManager.COLUMN_REASON));
            switch (status) {
                case DownloadManager.STATUS_SUCCESSFUL:
                    // The size reported by DownloadManager is ignored here.
                    s.phase = Stand.Phase.GELADEN;
                    // On success the bar shows full, whatever COLUMN_BYTES_DOWNLOADED_SO_FAR reported.
                    s.fertig = s.gesamt;
                    break;
                case DownloadManager.STATUS_FAILED:
                    s.phase = Stand.Phase.FEHLER;
                    // Example: reason ERROR_INSUFFICIENT_SPACE gives F_SPEICHER, any other failure
                    // reason F_LADEN; neither is stored in the preferences.
                    s.fehler = warum == DownloadManager.ERROR_INSUFFICIENT_SPACE
                            ? F_SPEICHER : F_LADEN;
                    break;
                case DownloadManager.STATUS_PAUSED:
                    // Pausen nicht als Fehler zeigen.
                    s.phase = warum == DownloadManager.PAUSED_QUEUED_FOR_WIFI
                            ? Stand.Phase.WARTET_WLAN : Stand.Phase.WARTET;
                    break;
                // Pending and running both show as loading.
                default:
                    s.phase = Stand.Phase.LAEDT;
            }
        } catch (RuntimeException ignored) {
        }
        return s;
    }

    // ── Prüfen und Einspielen ─────────────────────────────────────────────

    private static final OutputStream NICHTS = new OutputStream() {
        @Override
        public void write(int b) {
        }

        @Override
        public void write(byte[] b, int off, int len) {
        }
    };

    /**
     * Hat sich das Archiv als vollständig und echt bestätigt? Ein ungültiges
     * Archiv wird verworfen.
     */
    static boolean geladeneApkPruefen(Context cx, AppUpdateLogik.Info info) {
        File f = apkDatei(cx, info.versionCode);
        // The cheap size comparison comes first; e.g. 999 bytes on disk against 1000 expected
        // fails without reading the file.
        boolean ok = f != null && f.isFile() && f.length() == info.apkBytes;
        if (ok) try (InputStream in = new FileInputStream(f)) {
            ok = AppUpdateLogik.kopierenUndPruefen(in, NICHTS, info.apkBytes, info.apkSha);
        } catch (IOException e) {
            ok = false;
        }
        // The archive is parsed only after size and hash matched.
        if (ok) ok = archivPasst(cx, f, info);
        if (!ok) {
            // A failed file is removed together with the download record, so the next attempt
            // starts from scratch and the error shows as F_PRUEFUNG.
            abbrechen(cx);
            //noinspection ResultOfMethodCallIgnored
            if (f != null) f.delete();
            prefs(cx).edit().putInt(K_FEHLER, F_PRUEFUNG).apply();
        } else {
            // Storing the versionCode lets installieren skip this full re-read for the same
            // version.
            prefs(cx).edit().putInt(K_GEPRUEFT_VC, info.versionCode).apply();
        }
        return ok;
    }

    /**
     * Gleiches Paket, erwarteter versionCode und ein gemeinsames Zertifikat
     * mit der eigenen Installation (oder keines erklärt).
     */
    private static boolean archivPasst(Context cx, File apk, AppUpdateLogik.Info info) {
        // Returns null for a file the package manager cannot parse, which counts as not matching.
        PackageInfo pi = cx.getPackageManager().getPackageArchiveInfo(
                apk.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
        if (pi == null || !cx.getPackageName().equals(pi.packageName)) return false;
        if (pi.getLongVersionCode() != info.versionCode) return false;
        List<String> erklaert = zertifikate(pi.signingInfo);
        // An archive declaring no certificates passes; otherwise at least one hash must appear in
        // both lists.
        return erklaert.isEmpty()
                || AppUpdateLogik.gemeinsam(erklaert, eigeneZertifikate(cx));
    }

    /** Darf die App Pakete installieren lassen? */
    static boolean installierenErlaubt(Context cx) {
        return cx.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Spielt das geprüfte Archiv über den Paketinstallierer ein. Gelingt die
     * Prüfung nicht, wird nichts eingespielt und die Datei verworfen.
     *
     * @return {@code true}, wenn die Installationssitzung übergeben wurde
     */
    static boolean installieren(Context cx, AppUpdateLogik.Info info) {
        File apk = apkDatei(cx, info.versionCode);
        // A missing file fails before any check, so no error code is recorded.
        if (apk == null || !apk.isFile()) return false;

        // Nur ein geprüftes Archiv einspielen.
        if (prefs(cx).getInt(K_GEPRUEFT_VC, 0) != info.versionCode
                && !geladeneApkPruefen(cx, info)) return false;

        PackageInstaller ins = cx.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams sp = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Restricting the session to the own package name keeps the installer from accepting a
        // different package.
        sp.setAppPackageName(cx.getPackageName());
        sp.setSize(info.apkBytes);

        // -1 marks "no session yet", so the catch only abandons a session that was actually
        // created.
        int sid = -1;
        try {
            sid = ins.createSession(sp);
            try (PackageInstaller.Session ses = ins.openSession(sid)) {
                boolean ok;
                try (InputStream in = new FileInputStream(apk);
                     OutputStream out = ses.openWrite("base.apk", 0, info.apkBytes)) {
                    // The hash is verified again while streaming into the session, so a file
                    // changed after the earlier check is still caught.
                    ok = AppUpdateLogik.kopierenUndPruefen(in, out, info.apkBytes, info.apkSha);
                    // fsync is called only for a verified copy; the stream is closed by the try
                    // block before commit.
                    if (ok) ses.fsync(out);
                }
                if (!ok) {
                    // The session is abandoned, the file and the download record are dropped, and
                    // F_PRUEFUNG is recorded, as in geladeneApkPruefen.
                    ses.abandon();
                    //noinspection ResultOfMethodCallIgnored
                    apk.delete();
                    abbrechen(cx);
                    prefs(cx).edit().putInt(K_FEHLER, F_PRUEFUNG).apply();
                    return false;
                }
                // The session id as request code gives each session its own PendingIntent;
                // FLAG_MUTABLE lets the installer add its status extras to the broadcast.
                PendingIntent status = PendingIntent.getBroadcast(cx, sid,
                        new Intent(cx, AppUpdateInstallEmpfaenger.class)
                                .setAction(A_INSTALL_STATUS),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                // The running flag is set before commit so it is already visible when the status
                // broadcast arrives.
                prefs(cx).edit().putInt(K_FEHLER, F_KEIN)
                        .putBoolean(K_INSTALL_LAEUFT, true).apply();
                ses.commit(status.getIntentSender());
            }
            // true means only that the session was handed over; the outcome arrives later at
            // AppUpdateInstallEmpfaenger.
            return true;
        } catch (IOException | RuntimeException e) {
            // Abandoning is best effort; F_INSTALL is recorded even if it fails.
            if (sid >= 0) try {
                ins.abandonSession(sid);
            } catch (RuntimeException ignored) {
            }
            prefs(cx).edit().putInt(K_FEHLER, F_INSTALL).apply();
            return false;
        }
    }

    static final String EXTRA_INSTALLIEREN = "updateInstallieren";
    static final String A_INSTALL_STATUS = "de.zalnevex.design.UPDATE_INSTALL_STATUS";

    /** Vermerkt eine fehlgeschlagene Installation. */
    static void installFehler(Context cx) {
        // Clears the running flag together with recording the error.
        prefs(cx).edit().putInt(K_FEHLER, F_INSTALL)
                .putBoolean(K_INSTALL_LAEUFT, false).apply();
    }

    // ── Aufräumen ─────────────────────────────────────────────────────────

    /**
     * Räumt Downloads, Pakete und Meldungen zu Ständen ab, die nicht neuer als
     * die installierte Version (versionCode 36) sind.
     */
    static void aufraeumen(Context cx) {
        SharedPreferences p = prefs(cx);
        // Download eines nicht mehr neueren Stands verwerfen.
        int dlVc = p.getInt(K_DL_VC, 0);
        // 0 means no download recorded; any other value not above the installed versionCode is
        // outdated.
        if (dlVc != 0 && dlVc <= BuildConfig.VERSION_CODE)
            abbrechen(cx);
        File d = cx.getExternalFilesDir(SEITE_UPDATE);
        File[] dateien = d != null ? d.listFiles() : null;
        if (dateien != null) for (File f : dateien) {
            // Names that do not match the pattern or do not parse keep vc 0 and are deleted too,
            // since installed versionCodes are positive.
            int vc = 0;
            String n = f.getName();
            try {
                if (n.startsWith("Muster-Studio-vc") && n.endsWith(".apk"))
                    vc = Integer.parseInt(n.substring("Muster-Studio-vc".length(), n.length() - 4));
            } catch (NumberFormatException ignored) {
            }
            // Example: installed 40, so a package for vc 40 is deleted and one for vc 41 is kept.
            if (vc <= BuildConfig.VERSION_CODE) //noinspection ResultOfMethodCallIgnored
                f.delete();
        }
        // Eine laufende Installation gilt als beendet.
        p.edit().putBoolean(K_INSTALL_LAEUFT, false).apply();
        // The notice is removed only if it announced a version not newer than the installed one.
        if (p.getInt(K_GEMELDET, 0) <= BuildConfig.VERSION_CODE) meldungWeg(cx);
    }
}
