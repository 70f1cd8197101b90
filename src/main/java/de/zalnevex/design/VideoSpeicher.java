/*
 * Keeps a cache of on-demand videos under files/videos, one subfolder per package id holding the
 * video and an optional poster image. laden first evicts old entries, checks free space, downloads
 * the video only if the local copy's length differs from the offered byte count, checks the file's
 * metadata, then fetches the poster. The shared LOCK keeps eviction and folder deletion from
 * running at the same time on different threads. eintraege lists the cache files for
 * VideoCacheLogik, both for the size total and for choosing what to evict.
 */
package de.zalnevex.design;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

final class VideoSpeicher {

    private static final Object LOCK = new Object();

    private VideoSpeicher() {
    }

    static File wurzel(Context c) {
        return new File(c.getFilesDir(), "videos");
    }

    private static File ordner(Context c, String paketId) {
        return new File(wurzel(c), paketId);
    }

    static File datei(Context c, Videos.Wahl w) {
        if (w.angebot == null || w.paketId == null) return null;
        return new File(ordner(c, w.paketId), w.angebot.cacheName());
    }

    static File poster(Context c, Videos.Wahl w) {
        if (w.angebot == null || w.paketId == null || w.angebot.posterCacheName() == null) return null;
        File p = new File(ordner(c, w.paketId), w.angebot.posterCacheName());
        return p.isFile() ? p : null;
    }

    static boolean vorhanden(Context c, Videos.Wahl w) {
        File f = datei(c, w);
        // A file with the wrong length, such as a partial download, counts as absent, so laden
        // downloads it again.
        return f != null && f.isFile() && f.length() == w.angebot.bytes;
    }

    static void benutzt(Context c, Videos.Wahl w) {
        File f = datei(c, w);
        if (f != null && f.isFile()) {
            // eintraege passes lastModified on to VideoCacheLogik, so this time stamp is what
            // eviction sees for the file.
            f.setLastModified(System.currentTimeMillis());
        }
    }

    static void laden(Context c, Videos.Wahl w, boolean roh, AtomicBoolean stopp,
                      PaketLader.Hoerer hoerer) throws IOException {
        VideoAngebot a = w.angebot;
        if (a == null) throw new IOException("kein Video auf Wunsch");
        // Eviction runs before the free-space check, so space freed by removing old entries counts
        // toward the required amount.
        synchronized (LOCK) {
            aufraeumen(c, a.gesamt());
        }
        // 100 MiB Reserve zusätzlich zur Downloadgröße
        if (PaketSpeicher.frei(c) < a.gesamt() + PaketLader.RESERVE) {
            throw new PaketLader.SpeicherVoll(a.gesamt());
        }
        File ordner = ordner(c, w.paketId);
        if (!ordner.isDirectory() && !ordner.mkdirs()) {
            throw new IOException("Ordner");
        }
        File video = datei(c, w);
        long gesamt = a.gesamt();
        if (!vorhanden(c, w)) {
            PaketLader.einzeln(c, w.paketId, w.paketVersion, a.datei, video,
                    a.bytes, a.sha256, roh, stopp, hoerer, 0, gesamt);
        }
        // The check also runs when the file was already cached, so a cached file that fails it is
        // deleted and the call throws.
        if (!inhaltOk(video)) {
            PaketSicherheit.loeschen(video);
            throw new IOException("Video passt nicht (höchstens 1080p)");
        }
        if (a.posterDatei != null) {
            File cover = new File(ordner, a.posterCacheName());
            if (!cover.isFile()) {
                // A failed poster download is not fatal; only a stop request (Gestoppt) is
                // rethrown. Poster progress starts at a.bytes and ends at gesamt, so the listener
                // sees the video and poster as one range.
                try {
                    PaketLader.einzeln(c, w.paketId, w.paketVersion, a.posterDatei, cover,
                            a.posterBytes, a.posterSha, roh, stopp, hoerer,
                            a.bytes, gesamt);
                } catch (PaketLader.Gestoppt neu) {
                    throw neu;
                } catch (IOException ignoriert) {
                }
            }
        }
        // Progress is reported as complete even when the poster was skipped or failed.
        if (hoerer != null) hoerer.fortschritt(gesamt, gesamt);
    }

    /**
     * Returns false when there is no video track, when width or height is missing or not a number
     * (NumberFormatException is a RuntimeException), or when aufloesungOk rejects the size. The
     * retriever is released on every path.
     */
    private static boolean inhaltOk(File f) {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(f.getPath());
            if (!"yes".equals(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO))) {
                return false;
            }
            int breite = Integer.parseInt(r.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int hoehe = Integer.parseInt(r.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            return VideoAngebot.aufloesungOk(breite, hoehe);
        } catch (RuntimeException kaputt) {
            return false;
        } finally {
            try {
                r.release();
            } catch (IOException | RuntimeException ignoriert) {
            }
        }
    }

    static long belegt(Context c) {
        return VideoCacheLogik.summe(eintraege(c));
    }

    static void allesLoeschen(Context c) {
        synchronized (LOCK) { PaketSicherheit.loeschen(wurzel(c)); }
        // Both modes (roh false and true) are checked; a chosen on-demand video whose files were
        // just deleted is switched back to "original".
        for (boolean roh : new boolean[] {false, true}) {
            String gewaehlt = Videos.gewaehlt(c, roh);
            for (Videos.Wahl w : Videos.liste(c, roh)) {
                if (w.id.equals(gewaehlt) && w.aufWunsch()) {
                    Videos.waehlen(c, roh, "original");
                }
            }
        }
    }

    static void paketLoeschen(Context c, String paketId) {
        // Ids rejected by idOk are ignored, so nothing is deleted for them.
        if (!PaketSicherheit.idOk(paketId)) return;
        synchronized (LOCK) { PaketSicherheit.loeschen(ordner(c, paketId)); }
    }

    private static List<VideoCacheLogik.Eintrag> eintraege(Context c) {
        List<VideoCacheLogik.Eintrag> liste = new ArrayList<>();
        File[] ordner = wurzel(c).listFiles();
        // listFiles gives null when the root folder does not exist yet, which yields an empty
        // list.
        if (ordner == null) return liste;
        for (File o : ordner) {
            File[] dateien = o.listFiles();
            if (dateien == null) continue;
            for (File d : dateien) {
                if (!d.isFile()) continue;
                liste.add(new VideoCacheLogik.Eintrag(o.getName() + "/" + d.getName(),
                        d.length(), d.lastModified()));
            }
        }
        return liste;
    }

    private static void aufraeumen(Context c, long benoetigt) {
        // The chosen on-demand video and its poster for each mode are never handed out for
        // eviction.
        Set<String> behalten = new HashSet<>();
        for (boolean roh : new boolean[] {false, true}) {
            Videos.Wahl w = Videos.wahl(c, roh);
            if (!w.aufWunsch()) continue;
            behalten.add(w.paketId + "/" + w.angebot.cacheName());
            if (w.angebot.posterCacheName() != null) {
                behalten.add(w.paketId + "/" + w.angebot.posterCacheName());
            }
        }
        for (String eintrag : VideoCacheLogik.aufraeumen(eintraege(c),
                50000000L, benoetigt, behalten)) {
            // Each key is resolved relative to the root folder; a failed delete is not reported.
            new File(wurzel(c), eintrag).delete();
        }
    }
}
