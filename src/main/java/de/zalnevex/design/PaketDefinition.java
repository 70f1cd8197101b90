/*
 * Reads and checks a design's pack.json, which gives the package id, version, minimum app version
 * code and file list, and estimates download sizes from it. parse turns the raw bytes into a
 * PaketDefinition. It throws an IOException when the id or version differs from the values the
 * caller got from the catalog, or when any file entry fails the name, extension, size, checksum or
 * duplicate checks. gesamt sums all file sizes, and updateBytes compares a new definition with the
 * installed one to count only what must be fetched again.
 */
package de.zalnevex.design;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Die pack.json eines Designs: welche Dateien gehören dazu, wie groß, welche Prüfsumme. Dateien mit
 *  "entpacken" müssen ZIP-Archive sein. */
final class PaketDefinition {

    /**
     * One file entry, fixed after construction; parse only builds it for a flat name without "/",
     * a size from 1 up to MAX_EINZELDATEI and a hash accepted by sha256Ok.
     */
    static final class Datei {
        final String name;
        final long bytes;
        final String sha256;
        final boolean entpacken;

        Datei(String name, long bytes, String sha256, boolean entpacken) {
            this.name = name;
            this.bytes = bytes;
            this.sha256 = sha256;
            this.entpacken = entpacken;
        }
    }

    /**
     * Filled by parse; dateien keeps the order of the JSON array.
     */
    String id;
    int version;
    int minVersionCode;
    final List<Datei> dateien = new ArrayList<>();

    /**
     * Sums every entry's size; an empty list gives 0, though parse never returns one.
     */
    long gesamt() {
        long summe = 0;
        for (Datei d : dateien) {
            summe += d.bytes;
        }
        return summe;
    }

    /** Bytes, die für ein Update neu geladen werden müssen: ungeändert gebliebene Dateien werden
     *  nicht mitgezählt, zu entpackende immer. Ohne bisherige Installation ist das Paket komplett neu. */
    static long updateBytes(PaketDefinition alt, PaketDefinition neu) {
        // Without an old definition the whole package counts as new.
        if (alt == null) {
            return neu.gesamt();
        }
        long summe = 0;
        for (Datei d : neu.dateien) {
            // Archives are counted even when name, hash and size are unchanged, so they are always
            // fetched again.
            if (d.entpacken) {
                summe += d.bytes;
                continue;
            }
            boolean gleich = false;
            // An unchanged file must match name, hash and size. Example: new a.png 100 bytes with
            // the old hash, b.png 200 bytes with a changed hash, c.zip 50 bytes to unpack gives 0
            // + 200 + 50 = 250.
            for (Datei a : alt.dateien) {
                if (a.name.equals(d.name) && a.sha256.equals(d.sha256) && a.bytes == d.bytes) {
                    gleich = true;
                    break;
                }
            }
            if (!gleich) {
                summe += d.bytes;
            }
        }
        return summe;
    }

    static PaketDefinition parse(byte[] json, String id, int version) throws IOException {
        try {
            JSONObject o = new JSONObject(new String(json, StandardCharsets.UTF_8));
            PaketDefinition p = new PaketDefinition();
            p.id = o.getString("id");
            p.version = o.getInt("version");
            // Checked right after reading id and version, so a pack.json for another package or
            // version fails before its file list is read.
            if (!p.id.equals(id) || p.version != version) {
                throw new IOException("pack.json passt nicht zum Katalog");
            }
            // A missing minVersionCode counts as 0.
            p.minVersionCode = o.optInt("minVersionCode", 0);
            JSONArray arr = o.getJSONArray("dateien");
            // The list must hold 1 to 40 entries.
            if (arr.length() == 0 || arr.length() > 40) {
                throw new IOException("Dateiliste ungültig");
            }
            for (int i = 0; i < arr.length(); i++) {
                JSONObject d = arr.getJSONObject(i);
                String name = d.getString("datei");
                boolean entpacken = d.optBoolean("entpacken", false);
                long bytes = d.getLong("bytes");
                String sha = d.getString("sha256");
                // keine verschachtelten Pfade, keine verbotenen Namen, erlaubte Endung
                if (!PaketSicherheit.pfadOk(name) || name.contains("/") || name.equals("pack.json")) {
                    throw new IOException("Dateiname ungültig: " + name);
                }
                // Entries to unpack must end in .zip; all others are judged by endungOk instead.
                boolean okEndung = entpacken ? name.endsWith(".zip") : PaketSicherheit.endungOk(name);
                if (!okEndung) {
                    throw new IOException("Dateityp nicht erlaubt: " + name);
                }
                if (bytes <= 0 || bytes > PaketSicherheit.MAX_EINZELDATEI || !PaketSicherheit.sha256Ok(sha)) {
                    throw new IOException("Dateiangaben ungültig: " + name);
                }
                // Names are compared exactly, so only a case-identical repeat counts as a
                // duplicate.
                for (Datei bisher : p.dateien) {
                    if (bisher.name.equals(name)) {
                        throw new IOException("Datei doppelt: " + name);
                    }
                }
                p.dateien.add(new Datei(name, bytes, sha, entpacken));
            }
            return p;
        } catch (JSONException e) {
            throw new IOException("pack.json unlesbar", e);
        }
    }
}
