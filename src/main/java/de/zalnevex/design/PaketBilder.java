/*
 * Loads images from URLs for display. A hit in the memory cache keyed by url@maxKante is returned
 * at once; otherwise one of two pool threads downloads the image into a cache file if none exists
 * yet, decodes it downsampled and caches the bitmap. The result, or null on any failure, is then
 * posted to the main thread. Downloads are limited to 3 MiB.
 */
package de.zalnevex.design;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/** Lädt Paketbilder asynchron, größenbegrenzt und anschließend im LRU-Speicher. */
final class PaketBilder {
    /**
     * 3 MiB, i.e. 3,145,728 bytes, checked against both the declared length and the bytes actually
     * read.
     */
    private static final long MAX_BYTES = 3L * 1024L * 1024L;

    private static final ExecutorService POOL = Executors.newFixedThreadPool(2);

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * The budget is 24 MiB measured in bitmap bytes; e.g. a 1024 × 1024 ARGB_8888 bitmap takes 4
     * MiB.
     */
    private static final LruCache<String, Bitmap> SPEICHER = new LruCache<String, Bitmap>(24 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private PaketBilder() {
    }

    static Bitmap imSpeicher(String url, int maxKante) {
        // The key includes maxKante, so each size of the same image is cached separately.
        return SPEICHER.get(url + "@" + maxKante);
    }

    /** Liefert das Bild aus dem LRU-Speicher oder lädt es im Hintergrund über eine
     *  Datei im Zwischenspeicher; das Ergebnis (oder null) kommt auf dem Hauptthread an. */
    static void laden(Context context, String url, int maxKante, Consumer<Bitmap> ergebnis) {
        Bitmap speicher = imSpeicher(url, maxKante);
        if (speicher != null) {
            // A cached bitmap is delivered synchronously on the calling thread, not posted.
            ergebnis.accept(speicher);
            return;
        }
        Context app = context.getApplicationContext();
        POOL.execute(() -> {
            Bitmap bitmap = null;
            try {
                File cache = cacheDatei(app, url);
                // Downloads only when no file exists yet or the existing file is empty.
                if (!cache.isFile() || cache.length() == 0) holen(url, cache);
                bitmap = ausDatei(cache, maxKante);
                // A file that cannot be decoded is deleted so the next call downloads it again.
                if (bitmap == null) cache.delete();
                else SPEICHER.put(url + "@" + maxKante, bitmap);
            } catch (IOException | RuntimeException ignored) {
            }
            Bitmap fertig = bitmap;
            // Every path, including a swallowed IOException or RuntimeException, ends here, so the
            // callback always runs, with null on failure.
            MAIN.post(() -> ergebnis.accept(fertig));
        });
    }

    private static File cacheDatei(Context context, String url) {
        File dir = new File(context.getCacheDir(), "design-vorschau");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        // Only slashes are replaced; every other character of the URL is kept in the file name.
        return new File(dir, url.replace('/', '_'));
    }

    private static void holen(String url, File ziel) throws IOException {
        HttpURLConnection connection = PaketNetz.oeffnen(url);
        // The download goes to a .tmp file and is moved into place only when complete, so a
        // partial file never looks cached. Each pool thread has its own .tmp file, so two loads
        // of the same image never write into one.
        File temporaer = new File(ziel.getPath() + "." + Thread.currentThread().getId() + ".tmp");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // An unknown length (−1) passes this check; the loop below enforces the limit while
            // reading.
            if (connection.getContentLengthLong() > MAX_BYTES) {
                throw new IOException("zu groß");
            }
            try (InputStream in = connection.getInputStream();
                 FileOutputStream out = new FileOutputStream(temporaer)) {
                long gelesen = 0;
                byte[] puffer = new byte[16_384];
                for (int n; (n = in.read(puffer)) > 0;) {
                    gelesen += n;
                    if (gelesen > MAX_BYTES) {
                        throw new IOException("zu groß");
                    }
                    out.write(puffer, 0, n);
                }
            }
            Files.move(temporaer.toPath(), ziel.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move there is nothing left to delete; on failure this removes the
            // partial file.
            temporaer.delete();
            connection.disconnect();
        }
    }

    /**
     * First reads only the bounds, then doubles inSampleSize while the halved long edge stays at
     * least maxKante. E.g. 4000 × 3000 with maxKante 1000 gives factor 4 and a 1000 × 750 bitmap.
     */
    static Bitmap ausDatei(File datei, int maxKante) {
        BitmapFactory.Options optionen = new BitmapFactory.Options();
        optionen.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(datei.getPath(), optionen);
        // A width of 0 or less means the file could not be read as an image.
        if (optionen.outWidth <= 0) return null;
        int faktor = 1;
        while (Math.max(optionen.outWidth, optionen.outHeight) / (faktor * 2) >= maxKante) faktor *= 2;
        BitmapFactory.Options lesen = new BitmapFactory.Options();
        lesen.inSampleSize = faktor;
        return BitmapFactory.decodeFile(datei.getPath(), lesen);
    }
}
