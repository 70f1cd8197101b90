package de.zalnevex.launcher.model;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/** Speichert die Anordnung als JSON-Datei im internen Programmverzeichnis. */
public final class LayoutStore {

    /** Dateiname im internen Programmverzeichnis. */
    public static final String FILE_NAME = "nll_layout.json";

    private static final String TAG = "NllLayoutStore";

    /**
     * AtomicFile writes a new copy and swaps it in, keeping the previous file until finishWrite
     * succeeds.
     */
    private final AtomicFile file;

    public LayoutStore(Context context) {
        file = new AtomicFile(new File(context.getFilesDir(), FILE_NAME));
    }

    /** Die gespeicherte Anordnung, oder {@code null}, wenn es keine gibt. */
    public LayoutCodec.Layout read() {
        // A missing file means there is no layout yet, and it is not logged.
        try (FileInputStream in = file.openRead()) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[16384];
            // Reads until the end of the stream and holds the whole file in memory before
            // decoding.
            for (int read; (read = in.read(chunk)) > 0; ) buffer.write(chunk, 0, read);
            return LayoutCodec.decode(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
        } catch (FileNotFoundException e) {
            return null;
        } catch (Exception e) {
            // Unlesbare Anordnung: lieber neu anfangen.
            Log.w(TAG, "Anordnung unlesbar, beginne neu", e);
            return null;
        }
    }

    /** Die Kennungen der platzierten Widgets; {@code null} ohne Anordnung. */
    public static Set<Integer> placedWidgetIds(Context context) {
        LayoutCodec.Layout layout = new LayoutStore(context).read();
        // null (no layout, or one that cannot be read) stays distinct from an empty set (a layout
        // without widgets).
        if (layout == null) return null;
        Set<Integer> ids = new HashSet<>();
        for (ItemInfo item : layout.items) {
            // Art 2: Widget.
            if (item.type == ItemInfo.TYPE_WIDGET && item.appWidgetId >= 0) {
                ids.add(item.appWidgetId);
            }
        }
        return ids;
    }

    /**
     * Schreibt den vollstaendigen Stand. Ein gescheitertes Schreiben laesst
     * die alte, vollstaendige Datei stehen.
     */
    public void write(String json) {
        FileOutputStream out = null;
        try {
            out = file.startWrite();
            out.write(json.getBytes(StandardCharsets.UTF_8));
            file.finishWrite(out);
        } catch (IOException e) {
            Log.w(TAG, "Speichern fehlgeschlagen", e);
            // failWrite discards the partial output. If startWrite itself fails, out stays null
            // and there is nothing to discard.
            if (out != null) file.failWrite(out);
        }
    }

    /**
     * Once the file is gone, a later schema migration in LauncherPrefs treats the install as one
     * without a layout.
     */
    public void delete() { file.delete(); }
}
