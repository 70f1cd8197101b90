package de.zalnevex.design;

import android.content.Context;
import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verwaltet die installierten Designpakete unter {@code designs}: das Register {@code installed.json}, die Paketordner
 * {@code v<version>} und die Zwischenstände unvollendeter Downloads.
 *
 * <p>Ein Paket wird erst umgezogen, dann ins Register eingetragen. Es zählt nur, was im Register steht und auf der Platte liegt.
 */
final class PaketSpeicher {

    private PaketSpeicher() {}

    static final class Installiert {
        final String id;
        final int version;
        final long bytes;

        Installiert(String id, int version, long bytes) {
            this.id = id;
            this.version = version;
            this.bytes = bytes;
        }
    }

    /**
     * Guards the register file, cache and generation. The methods that write the register rely on
     * their callers holding it.
     */
    private static final Object LOCK = new Object();

    static File wurzel(Context ctx) {
        return new File(ctx.getFilesDir(), "designs");
    }

    /** Ordner eines Pakets in einer Version: {@code designs/<id>/v<version>}. */
    static File ordner(Context ctx, String id, int version) {
        return new File(new File(wurzel(ctx), id), "v" + version);
    }

    static File tmp(Context ctx, String id, int version) {
        // The ".tmp" folder starts with a dot, which a valid id cannot do, so it never collides
        // with a package folder.
        return new File(new File(wurzel(ctx), ".tmp"), id + "-v" + version);
    }

    private static File liste(Context ctx) {
        return new File(wurzel(ctx), "installed.json");
    }

    /** Alle Pakete, die im Register stehen UND deren pack.json auf der Platte liegt. */
    static List<Installiert> installiert(Context ctx) {
        synchronized (LOCK) {
            List<Installiert> liste = new ArrayList<>();
            File f = liste(ctx);
            if (!f.isFile()) return liste;
            try {
                // A single malformed entry, such as one missing "id", throws and empties the whole
                // list in the catch.
                JSONArray a = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8))
                        .getJSONArray("pakete");
                for (int i = 0; i < a.length(); i++) {
                    JSONObject o = a.getJSONObject(i);
                    String id = o.getString("id");
                    int version = o.getInt("version");
                    // Nur als eingetragen, was eine gültige Id und Version hat und auch da ist.
                    if (!PaketSicherheit.idOk(id) || version < 1) continue;
                    if (!new File(ordner(ctx, id, version), "pack.json").isFile()) continue;
                    // Size comes from the register, not from the disk; missing means 0.
                    liste.add(new Installiert(id, version, o.optLong("bytes", 0)));
                }
            } catch (Exception e) {
                // kaputtes Register: lieber leer als falsch.
                liste.clear();
            }
            return liste;
        }
    }

    static Installiert installiert(Context ctx, String id) {
        for (Installiert i : installiert(ctx)) if (i.id.equals(id)) return i;
        return null;
    }

    private static void schreiben(Context ctx, List<Installiert> liste) throws IOException {
        try {
            JSONArray a = new JSONArray();
            for (Installiert i : liste) {
                a.put(new JSONObject().put("id", i.id).put("version", i.version).put("bytes", i.bytes));
            }
            byte[] daten = new JSONObject().put("pakete", a).toString().getBytes(StandardCharsets.UTF_8);
            File datei = liste(ctx);
            datei.getParentFile().mkdirs();
            // Written to ".neu" first and synced, then moved atomically into place, so readers
            // only ever see the complete old file or the complete new one.
            File neu = new File(datei.getPath() + ".neu");
            try (FileOutputStream out = new FileOutputStream(neu)) {
                out.write(daten);
                out.getFD().sync();
            }
            Files.move(neu.toPath(), datei.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // Every register change drops the cache and bumps the generation, so pakete() reloads and
        // observers notice the change.
        cache = null;
        generation++;
    }

    /**
     * Übernimmt einen schon heruntergeladenen, entpackten und geprüften Paketordner unter {@code v<version>}.
     *
     * <p>Erst wird ein gleichnamiger Zielordner gelöscht, dann umgezogen, dann das Register geschrieben und zuletzt alle anderen
     * Versionen des Pakets entfernt.
     */
    static void uebernehmen(Context ctx, String id, int version, long bytes, File entpackt) throws IOException {
        synchronized (LOCK) {
            File ziel = ordner(ctx, id, version);
            File eltern = ziel.getParentFile();
            if (!eltern.isDirectory() && !eltern.mkdirs()) throw new IOException("Ordner nicht anlegbar");
            // Leftovers of the same version would make the move fail.
            PaketSicherheit.loeschen(ziel);
            // ATOMIC_MOVE throws instead of copying when the move is not possible, so the folder
            // is never half moved.
            Files.move(entpackt.toPath(), ziel.toPath(), StandardCopyOption.ATOMIC_MOVE);
            List<Installiert> neu = new ArrayList<>();
            // An older entry with the same id is replaced, not added a second time.
            for (Installiert i : installiert(ctx)) if (!i.id.equals(id)) neu.add(i);
            neu.add(new Installiert(id, version, bytes));
            schreiben(ctx, neu);
            // Alte Versionen erst jetzt, wo die neue schon steht: bis hierhin darf jeder Stromausfall nur Reste hinterlassen, keine Lücke.
            File[] liegt = eltern.listFiles();
            if (liegt != null) for (File f : liegt) if (!f.equals(ziel)) PaketSicherheit.loeschen(f);
        }
    }

    /** Entfernt das Paket vollständig. */
    static void loeschen(Context ctx, String id) {
        synchronized (LOCK) {
            try {
                List<Installiert> neu = new ArrayList<>();
                for (Installiert i : installiert(ctx)) if (!i.id.equals(id)) neu.add(i);
                schreiben(ctx, neu);
            } catch (IOException e) {
                // Still counted as a change, so nobody keeps working with the old loaded package.
                cache = null; // Register nicht schreibbar: den Cache trotzdem verwerfen. Der Ordner wird so oder so gelöscht.
                generation++;
            }
            PaketSicherheit.loeschen(new File(wurzel(ctx), id)); // alle Versionen des Pakets
        }
        VideoSpeicher.paketLoeschen(ctx, id);
    }

    /**
     * Bereits geladene Bytes eines unvollendeten Downloads, ohne die {@code .etag}-Dateien.
     */
    static long zwischenstand(Context ctx, String id, int version) {
        File dl = new File(tmp(ctx, id, version), "dl");
        File[] liegt = dl.listFiles();
        // No download folder yet means 0 bytes.
        if (liegt == null) return 0;
        long summe = 0;
        for (File f : liegt) if (f.isFile() && !f.getName().endsWith(".etag")) summe += f.length();
        return summe;
    }

    static void zwischenstandLoeschen(Context ctx, String id, int version) {
        PaketSicherheit.loeschen(tmp(ctx, id, version));
    }

    // Geladene Pakete; wird bei jeder Änderung des Registers verworfen.
    private static volatile List<DesignPaket> cache;
    private static volatile int generation;

    static List<DesignPaket> pakete(Context ctx) {
        // Read without the lock; the volatile field shows either a complete list or null.
        List<DesignPaket> c = cache;
        if (c != null) return c;
        synchronized (LOCK) {
            // Checked again under the lock, because another thread may have finished loading in
            // the meantime.
            if (cache != null) return cache;
            List<DesignPaket> liste = new ArrayList<>();
            for (Installiert i : installiert(ctx)) {
                DesignPaket p = DateiPaket.laden(ordner(ctx, i.id, i.version), i.id, i.version);
                // Packages that fail to load are left out of the list but stay in the register.
                if (p != null) liste.add(p);
            }
            cache = liste;
            return liste;
        }
    }

    /** Steigt bei jeder Änderung des Registers. */
    static int generation() {
        return generation;
    }

    static long belegt(Context ctx) {
        long summe = 0;
        // Sums the sizes from the register, so unfinished downloads are not included.
        for (Installiert i : installiert(ctx)) summe += i.bytes;
        return summe;
    }

    static long frei(Context ctx) {
        return new StatFs(ctx.getFilesDir().getPath()).getAvailableBytes();
    }
}
