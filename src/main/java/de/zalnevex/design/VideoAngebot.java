package de.zalnevex.design;

import org.json.JSONObject;

/**
 * Ein Video aus einem Paket, das erst auf Wunsch geladen wird: Datei, genaue Größe,
 * Prüfsumme und ein optionales Poster ({@code auf_wunsch} in pack.json).
 */
final class VideoAngebot {

    final String datei;
    final long bytes;
    final String sha256;
    final String posterDatei;
    final long posterBytes;
    final String posterSha;

    private VideoAngebot(String datei, long bytes, String sha256,
                         String posterDatei, long posterBytes, String posterSha) {
        this.datei = datei;
        this.bytes = bytes;
        this.sha256 = sha256;
        this.posterDatei = posterDatei;
        this.posterBytes = posterBytes;
        this.posterSha = posterSha;
    }

    /**
     * {@code {"datei", "bytes", "sha256", "poster": {"datei", "bytes", "sha256"}}}; null, wenn
     * das Objekt fehlt oder das Video ungültig ist. Ein ungültiges Poster entfällt nur.
     */
    static VideoAngebot lesen(JSONObject o) {
        if (o == null || !ok(o)) return null;
        JSONObject p = o.optJSONObject("poster");
        if (p == null || !ok(p)) {
            return new VideoAngebot(o.optString("datei"), o.optLong("bytes"), o.optString("sha256"),
                    null, 0, null);
        }
        return new VideoAngebot(o.optString("datei"), o.optLong("bytes"), o.optString("sha256"),
                p.optString("datei"), p.optLong("bytes"), p.optString("sha256"));
    }

    // The same rules as a package file, plus a flat name, because PaketLader.einzeln only loads
    // flat names.
    private static boolean ok(JSONObject o) {
        String name = o.optString("datei", null);
        long bytes = o.optLong("bytes", -1);
        return PaketSicherheit.pfadOk(name) && !name.contains("/") && PaketSicherheit.endungOk(name)
                && bytes > 0 && bytes <= PaketSicherheit.MAX_EINZELDATEI
                && PaketSicherheit.sha256Ok(o.optString("sha256", null));
    }

    /** Flacher Name im Videoordner; der Prüfsummen-Anfang hält Versionen auseinander. */
    String cacheName() {
        return sha256.substring(0, 16) + "_" + datei;
    }

    String posterCacheName() {
        return posterDatei == null ? null : posterSha.substring(0, 16) + "_" + posterDatei;
    }

    long gesamt() {
        return bytes + posterBytes;
    }

    /** Höchstens 1080p, hoch oder quer, denn die Containergröße ist nicht gedreht. */
    static boolean aufloesungOk(int w, int h) {
        return w > 0 && h > 0 && Math.max(w, h) <= 1920 && Math.min(w, h) <= 1080;
    }
}
