package de.zalnevex.design;

import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Spielt ein Video stumm und nahtlos in Schleife mit MediaCodec auf eine Fläche, auf einem
 * eigenen Faden. Beginnt angehalten; {@link #weiter()} lässt es laufen.
 */
final class VideoSchleife {

    /** Meldet einmal, dass der Decoder versagt hat; kann auf jedem Faden kommen. */
    interface Cb {
        void fehler(String grund);
    }

    private static final long WARTEN_US = 10_000;
    /** So viel früher wird ein Bild abgegeben als es gezeigt werden soll. */
    private static final long VORLAUF_NS = 10_000_000L;
    /** Ab dieser Verspätung wird die Uhr neu angesetzt, statt Bilder nachzuholen. */
    private static final long ZU_SPAET_NS = 100_000_000L;

    private final Object lock = new Object();
    private Thread faden;
    private boolean laeuft;
    private boolean ende;
    /** Nach einer Pause setzt das nächste Bild die Uhr neu an. */
    private boolean neuAnsetzen = true;

    /** Genau eins von datei und afd ist gesetzt; afd wird hier geschlossen. */
    void starten(File datei, AssetFileDescriptor afd, Surface ziel, Cb fehler) {
        faden = new Thread(() -> {
            String grund = null;
            try {
                spielen(datei, afd, ziel);
            } catch (IOException | RuntimeException e) {
                grund = e.toString();
            }
            boolean gewollt;
            synchronized (lock) {
                gewollt = ende;
            }
            if (grund != null && !gewollt && fehler != null) fehler.fehler(grund);
        }, "VideoSchleife");
        faden.start();
    }

    void weiter() {
        synchronized (lock) {
            laeuft = true;
            lock.notifyAll();
        }
    }

    void pause() {
        synchronized (lock) {
            laeuft = false;
            neuAnsetzen = true;
            lock.notifyAll();
        }
    }

    /** Hält den Faden an und wartet kurz, bis Decoder und Fläche frei sind. */
    void beenden() {
        Thread t;
        synchronized (lock) {
            ende = true;
            lock.notifyAll();
            t = faden;
            faden = null;
        }
        if (t == null || t == Thread.currentThread()) return;
        try {
            t.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void spielen(File datei, AssetFileDescriptor afd, Surface ziel) throws IOException {
        MediaExtractor ex = new MediaExtractor();
        MediaCodec codec = null;
        try {
            try {
                if (datei != null) {
                    ex.setDataSource(datei.getPath());
                } else {
                    ex.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } finally {
                // The extractor keeps its own reference once setDataSource has returned.
                if (afd != null) afd.close();
            }
            MediaFormat format = null;
            for (int i = 0; i < ex.getTrackCount() && format == null; i++) {
                MediaFormat f = ex.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    ex.selectTrack(i);
                    format = f;
                }
            }
            if (format == null) throw new IOException("keine Videospur");
            float hz = 0f;
            if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                hz = format.getNumber(MediaFormat.KEY_FRAME_RATE).floatValue();
            }
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, ziel, null, 0);
            codec.start();
            schleife(ex, codec, new SchleifenUhr(hz));
        } finally {
            if (codec != null) {
                try {
                    codec.stop();
                } catch (RuntimeException ignoriert) {
                }
                codec.release();
            }
            ex.release();
        }
    }

    private void schleife(MediaExtractor ex, MediaCodec codec, SchleifenUhr uhr) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean eingabeEnde = false;
        long basisNs = 0;
        boolean gezeigt = false;
        while (warten()) {
            if (!eingabeEnde) {
                int i = codec.dequeueInputBuffer(WARTEN_US);
                if (i >= 0) {
                    ByteBuffer puffer = codec.getInputBuffer(i);
                    int n = ex.readSampleData(puffer, 0);
                    if (n < 0) {
                        codec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        eingabeEnde = true;
                    } else {
                        codec.queueInputBuffer(i, 0, n, ex.getSampleTime(), 0);
                        ex.advance();
                    }
                }
            }
            int o = codec.dequeueOutputBuffer(info, WARTEN_US);
            if (o < 0) continue;
            boolean schluss = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            if (info.size > 0) {
                long zeitNs = uhr.zeit(info.presentationTimeUs) * 1000;
                // A pause while waiting holds the frame; after it the clock starts again from it.
                while (true) {
                    if (!warten()) return;
                    long jetzt = System.nanoTime();
                    synchronized (lock) {
                        if (neuAnsetzen || jetzt - (basisNs + zeitNs) > ZU_SPAET_NS) {
                            basisNs = jetzt - zeitNs;
                            neuAnsetzen = false;
                        }
                    }
                    if (bisKurzVor(basisNs + zeitNs - VORLAUF_NS)) break;
                }
                codec.releaseOutputBuffer(o, basisNs + zeitNs);
                gezeigt = true;
            } else {
                codec.releaseOutputBuffer(o, false);
            }
            if (schluss) {
                if (!gezeigt) throw new IllegalStateException("keine Bilder");
                gezeigt = false;
                // Seamless: the clock adds one loop length, so the first frame follows the last.
                uhr.runde();
                ex.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                codec.flush();
                eingabeEnde = false;
            }
        }
    }

    /** Wartet, solange angehalten ist; false, sobald beendet wird. */
    private boolean warten() {
        synchronized (lock) {
            while (!ende && !laeuft) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    return false;
                }
            }
            return !ende;
        }
    }

    /** Wartet bis {@code zielNs}; false, wenn vorher angehalten oder beendet wird. */
    private boolean bisKurzVor(long zielNs) {
        synchronized (lock) {
            while (!ende && laeuft) {
                long rest = zielNs - System.nanoTime();
                if (rest <= 0) return true;
                try {
                    lock.wait(rest / 1_000_000, (int) (rest % 1_000_000));
                } catch (InterruptedException e) {
                    return false;
                }
            }
            return false;
        }
    }
}
