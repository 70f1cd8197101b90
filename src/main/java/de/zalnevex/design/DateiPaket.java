package de.zalnevex.design;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Liest ein installiertes Design-Paket (pack.json und Medien) aus seinem Ordner.
 */
final class DateiPaket {

    private DateiPaket() {}

    /** Höchstzahl der Videos je Liste, die erst auf Wunsch geladen werden (VideoAngebot). */
    static final int MAX_AUF_WUNSCH = 4;

    /** Liest ein installiertes Paket (Ordner enthält pack.json). null, wenn defekt/fremd. */
    static DesignPaket laden(File ordner, String erwarteteId, int erwarteteVersion) {
        try {
            JSONObject m = new JSONObject(new String(java.nio.file.Files.readAllBytes(
                    new File(ordner, "pack.json").toPath()), StandardCharsets.UTF_8));
            // A folder whose manifest names another id or version counts as foreign and yields
            // null.
            if (!erwarteteId.equals(m.getString("id")) || m.getInt("version") != erwarteteVersion) return null;

            String name = text(m.getJSONObject("name"));
            String kurz = m.optJSONObject("kurz") != null ? text(m.optJSONObject("kurz")) : "";
            int farbe;
            // This is the same accent colour the mix constructor uses when a background has none.
            try { farbe = PaketSicherheit.farbe(m.optString("farbe", "#66D9E7")); }
            catch (IllegalArgumentException e) { farbe = 0xFF66D9E7; }

            JSONObject wp = m.optJSONObject("wallpaper");
            // Home and lock pictures are read only from the "wallpaper" object. The cover is a
            // top-level field.
            File home = wp != null ? datei(ordner, wp.optString("home", null)) : null;
            File lock = wp != null ? datei(ordner, wp.optString("sperre", null)) : null;
            File cover = datei(ordner, m.optString("cover", null));
            JSONObject v = m.optJSONObject("videos");
            Videos.Wahl[] normal = videos(ordner, v != null ? v.optJSONArray("normal") : null, Videos.NORMAL, erwarteteId, erwarteteVersion);
            Videos.Wahl[] laden = videos(ordner, v != null ? v.optJSONArray("laden") : null, Videos.LADEN, erwarteteId, erwarteteVersion);

            DesignPaket.TastaturFarben tast = tastatur(ordner, m.optJSONObject("tastatur"));
            DesignPaket.WidgetStil widgets = widgets(ordner, m.optJSONObject("widgets"));
            return new DesignPaket(erwarteteId, erwarteteVersion, ordner, name, kurz, farbe,
                    home, lock, cover, normal, laden, tast, widgets);
        } catch (Exception e) {
            // Any exception lands here: a missing file, broken JSON, or a missing id, version or
            // name.
            return null; // Manifest fehlt oder ist defekt
        }
    }

    /** Datei im Paketordner; null bei ungültigem Pfad oder fehlender Datei. */
    static File datei(File ordner, String rel) {
        // Only paths accepted by pfadOk are resolved against the folder. Directories and missing
        // files also give null.
        if (rel == null || rel.isEmpty() || !PaketSicherheit.pfadOk(rel)) return null;
        File f = new File(ordner, rel);
        return f.isFile() ? f : null;
    }

    /** Text in der passenden Sprache (de/en), Fallback Deutsch. */
    private static String text(JSONObject o) {
        // Only an "en" locale picks English, and an empty "en" text falls back to German. A
        // missing "de" text gives "".
        String sprache = Locale.getDefault().getLanguage();
        String de = o.optString("de", "");
        if ("en".equals(sprache)) {
            String en = o.optString("en", "");
            return en.isEmpty() ? de : en;
        }
        return de;
    }

    /** Liest eine Videoliste; ohne eigenes Video mit Datei bleibt die Basis. */
    private static Videos.Wahl[] videos(File ordner, JSONArray liste, Videos.Wahl[] basis, String paketId, int version) {
        List<Videos.Wahl> out = new ArrayList<>();
        int aufWunsch = 0;
        if (liste != null) {
            for (int i = 0; i < liste.length(); i++) {
                JSONObject o = liste.optJSONObject(i);
                if (o == null) continue;
                // An entry without an id is named after its index, so the third entry becomes
                // "v2".
                String id = o.optString("id", "v" + i);
                if (!PaketSicherheit.idOk(id)) continue; // ungültige Kennung: überspringen
                boolean doppelt = false;
                // For a repeated id the first entry wins, and later ones are dropped.
                for (Videos.Wahl w : out) doppelt |= w.id.equals(id);
                if (doppelt) continue;
                JSONObject n = o.optJSONObject("name");
                String name = n != null ? text(n) : id;
                File bild = datei(ordner, o.optString("bild", null));
                File quelle = datei(ordner, o.optString("datei", null));
                if (quelle != null) {
                    out.add(new Videos.Wahl(id, quelle, bild, name));
                } else {
                    // Keine Datei ⇒ Angebot, das erst auf Wunsch geladen wird; nur mit
                    // Vorschaubild und höchstens MAX_AUF_WUNSCH je Liste.
                    VideoAngebot angebot = VideoAngebot.lesen(o.optJSONObject("auf_wunsch"));
                    // The counter only counts accepted offers. Offers without a preview picture,
                    // or beyond the fourth, are dropped silently.
                    if (angebot != null && bild != null && aufWunsch < MAX_AUF_WUNSCH) {
                        out.add(new Videos.Wahl(id, null, bild, name, angebot, paketId, version));
                        aufWunsch++;
                    }
                }
            }
        }
        // Mindestens ein Video muss eine Datei haben, sonst gilt die Basis.
        boolean hatDatei = false;
        for (Videos.Wahl w : out) hatDatei |= !w.aufWunsch();
        // A list of only on-demand offers is replaced by the basis, so those offers are discarded
        // as well.
        return hatDatei ? out.toArray(new Videos.Wahl[0]) : basis;
    }

    /** Liest eine Farbe; fehlt sie oder ist sie defekt, gilt der Fallback. */
    private static int farbe(JSONObject o, String key, int fallback) {
        // A missing key throws inside getString, so absence and a malformed value both fall back.
        try { return PaketSicherheit.farbe(o.getString(key)); } catch (Exception e) { return fallback; }
    }

    /** Liest die Tastaturfarben; fehlende oder defekte Felder übernehmen die von Zalnevex.
     *  Pfade über datei(). */
    private static DesignPaket.TastaturFarben tastatur(File ordner, JSONObject t) {
        DesignPaket.TastaturFarben d = DesignPakete.ZALNEVEX.tastatur; // Vorgabe je Feld
        // Without a "tastatur" block the pack shares Zalnevex's own object.
        if (t == null) return d;
        // A fresh object, so the fields set below never change Zalnevex's defaults.
        DesignPaket.TastaturFarben k = new DesignPaket.TastaturFarben(
                farbe(t, "taste", d.taste), farbe(t, "sonder", d.sonder),
                farbe(t, "space", d.space), farbe(t, "akzent", d.akzent),
                farbe(t, "text", d.text), farbe(t, "sondertext", d.sondertext),
                farbe(t, "aufAkzent", d.aufAkzent),
                farbe(t, "gedrueckt", d.gedrueckt), farbe(t, "vorschlag", d.vorschlag),
                farbe(t, "hgOben", d.hgOben), farbe(t, "hgUnten", d.hgUnten));
        // Eckenradius nur von 2 bis 24 dp, sonst 0
        double e = t.optDouble("eckenDp", 0);
        // For example, 1.5 gives 0, 12 gives 12f and 30 gives 0.
        k.eckenDp = (e >= 2 && e <= 24) ? (float) e : 0f;
        k.hintergrundBild = datei(ordner, t.optString("hintergrundBild", null));
        k.schrift = datei(ordner, t.optString("schrift", null));
        // Klangname nur, wenn gesetzt und höchstens 20 Zeichen lang.
        String klang = t.optString("klang", "");
        if (!klang.isEmpty() && klang.length() <= 20) k.klang = klang;
        return k;
    }

    /** Liest den Widget-Stil, null ohne Angabe. Pfade über datei(), Farben über farbe(). */
    private static DesignPaket.WidgetStil widgets(File ordner, JSONObject s) {
        if (s == null) return null;
        DesignPaket.WidgetStil w = new DesignPaket.WidgetStil();
        JSONObject farben = s.optJSONObject("farben");
        // Missing colours stay 0, as do colours that fail to parse.
        w.text = farben != null ? farbe(farben, "text", 0) : 0;
        w.text2 = farben != null ? farbe(farben, "text2", 0) : 0;
        w.akzent = farben != null ? farbe(farben, "akzent", 0) : 0;
        JSONObject bg = s.optJSONObject("hintergrund");
        if (bg != null) {
            w.bgWetter = datei(ordner, bg.optString("wetter", null));
            w.bgSpeicher = datei(ordner, bg.optString("speicher", null));
            w.bgShazam = datei(ordner, bg.optString("shazam", null));
            w.knopf = datei(ordner, bg.optString("shazamKnopf", null));
        }
        // Ordner mit eigenen Wetter-Symbolen.
        String ico = s.optString("wetterIcons", "");
        if (PaketSicherheit.pfadOk(ico)) {
            File d = new File(ordner, ico);
            // A plain file under that name is ignored; only a directory is taken.
            if (d.isDirectory()) w.wetterOrdner = d;
        }
        return w;
    }
}
