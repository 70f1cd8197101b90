package de.zalnevex.launcher.icons;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Bitmaps nach Schlüssel ("a:", "x:", "s:", "wp:" …): im Hintergrund erzeugt,
 * auf dem Main-Thread ausgeliefert, im LRU-Speicher gehalten.
 */
public final class IconCache {

    private final LruCache<String, Bitmap> speicher =
            new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
                @Override protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };

    private final ExecutorService pool = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "nll-icons"); t.setDaemon(true); return t;
    });
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Wartende Ziele je Schlüssel, der gerade geladen wird. */
    private final Map<String, List<Consumer<Bitmap>>> wartend = new HashMap<>();
    /** Steigt bei clear/invalidate; ältere Ladungen gelten als veraltet. */
    private int generation;

    public Bitmap getCached(String key) {
        return speicher.get(key);
    }

    /**
     * Liefert das Bild an {@code target}: aus dem Speicher sofort, sonst nach
     * {@code loader} (Hintergrund) auf dem Main-Thread; null, wenn der Loader
     * keins liefert.
     */
    public void load(String key, Supplier<Bitmap> loader, Consumer<Bitmap> target) {
        Bitmap hit = speicher.get(key);
        if (hit != null) { target.accept(hit); return; }
        final int gen;
        synchronized (this) {
            List<Consumer<Bitmap>> ziele = wartend.get(key);
            // The same key already loading: this target waits for that result.
            if (ziele != null) { ziele.add(target); return; }
            ziele = new ArrayList<>();
            ziele.add(target);
            wartend.put(key, ziele);
            gen = generation;
        }
        pool.execute(() -> {
            Bitmap bmp;
            try {
                bmp = loader.get();
            } catch (RuntimeException e) {
                bmp = null;
            }
            final Bitmap fertig = bmp;
            main.post(() -> abliefern(key, loader, fertig, gen));
        });
    }

    private void abliefern(String key, Supplier<Bitmap> loader, Bitmap bmp, int gen) {
        List<Consumer<Bitmap>> ziele;
        boolean veraltet;
        synchronized (this) {
            ziele = wartend.remove(key);
            veraltet = gen != generation;
            // Nulls are not stored, so the next request tries again.
            if (!veraltet && bmp != null) speicher.put(key, bmp);
        }
        if (ziele == null) return;
        for (Consumer<Bitmap> z : ziele) {
            // Cleared or invalidated while loading: load again with the current state instead
            // of handing out (or storing) a stale image.
            if (veraltet) load(key, loader, z);
            else z.accept(bmp);
        }
    }

    /** Verwirft alle Einträge, deren Schlüssel {@code part} enthält. */
    public synchronized void invalidate(String part) {
        generation++;
        for (String k : speicher.snapshot().keySet()) {
            if (k.contains(part)) speicher.remove(k);
        }
    }

    public synchronized void clear() {
        generation++;
        speicher.evictAll();
    }
}
