package de.zalnevex.design;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * Die waehlbaren Videos fuer den normalen Betrieb und fuer das Laden,
 * samt der gespeicherten Wahl in den Einstellungen.
 */
final class Videos {
    private Videos() {}

    static final String K_NORMAL = "videoNormal";
    static final String K_LADEN = "videoLaden";
    static final String K_SPAREN = "videoSparen";

    static final String ORIGINAL = "original";

    /** Eine waehlbare Animation, als eingebautes video (raw-ressource) oder als datei;
     * angebot + paketId sind gesetzt, wenn das video aus einem paket-angebot kommt. */
    static final class Wahl {
        final String id;
        final int video;
        final int bild;
        final int name;
        final File datei;
        final File bildDatei;
        final String nameText;
        final VideoAngebot angebot;
        final String paketId;     // null fuer eingebaute
        final int paketVersion;

        Wahl(String id, int video, int bild, int name) {
            this.id = id; this.video = video; this.bild = bild; this.name = name;
            this.datei = null; this.bildDatei = null; this.nameText = null; this.angebot = null;
            this.paketId = null; this.paketVersion = 0;
        }
        Wahl(String id, File datei, File bildDatei, String nameText) {
            this(id, datei, bildDatei, nameText, null, null, 0);
        }
        Wahl(String id, File datei, File bildDatei, String nameText, VideoAngebot angebot,
                String paketId, int paketVersion) {
            this.id = id; this.video = 0; this.bild = 0; this.name = 0;
            this.datei = datei; this.bildDatei = bildDatei; this.nameText = nameText; this.angebot = angebot;
            this.paketId = paketId; this.paketVersion = paketVersion;
        }
        /** eindeutiger schluessel des videos: paket + cache-name, dateipfad oder raw-ressource. */
        String schluessel() {
            // Package videos get a "w" prefix plus package id and cache name, built-ins get "r"
            // plus the resource id, and files use their path, so the three kinds do not share
            // keys.
            if (angebot != null) return "w" + paketId + "/" + angebot.cacheName();
            return (datei != null) ? datei.getPath() : "r" + video;
        }
        boolean aufWunsch() { return angebot != null; }

        /**
         * A text name, as set for file and package videos, wins over the string resource that only
         * built-ins carry.
         */
        String name(Context c) { return nameText != null ? nameText : c.getString(name); }
    }

    // die eingebauten videos: die videos aus raw, die vorschau-bilder aus drawable
    static final Wahl[] NORMAL = {
        new Wahl("original",     R.raw.zalnevex,           R.drawable.vid_normal_original,     R.string.vid_original),
        new Wahl("energie",      R.raw.zalnevex_energie,  R.drawable.vid_normal_energie,      R.string.vid_energie),
        new Wahl("funkenflug",   R.raw.zalnevex_funkenflug, R.drawable.vid_normal_funkenflug,   R.string.vid_funkenflug),
    };
    static final Wahl[] LADEN = {
        new Wahl("original",     R.raw.zalnevex_laden,           R.drawable.vid_laden_original,     R.string.vid_original),
        new Wahl("energiekern",  R.raw.zalnevex_laden_energiekern, R.drawable.vid_laden_energiekern,  R.string.vid_energiekern),
        new Wahl("blitzstrom",   R.raw.zalnevex_laden_blitzstrom,  R.drawable.vid_laden_blitzstrom,   R.string.vid_blitzstrom),
    };

    static String gewaehlt(Context c, boolean beiLadegeraet) {
        // Without a stored choice the id is "original".
        return Widgets.prefs(c).getString(beiLadegeraet ? K_LADEN : K_NORMAL, ORIGINAL);
    }
    static void waehlen(Context c, boolean beiLadegeraet, String id) {
        Widgets.prefs(c).edit().putString(beiLadegeraet ? K_LADEN : K_NORMAL, id).apply();
    }

    /** das aktiv gewaehlte video der an-art; faellt auf das original zurueck, falls
     * das angebot-video noch nicht vorhanden bzw. die datei weg ist. */
    static Wahl wahl(Context c, boolean beiLadegeraet) {
        String id = gewaehlt(c, beiLadegeraet);
        Wahl[] liste = liste(c, beiLadegeraet);
        // A stored id missing from the current list, for example after the design package changed,
        // falls back to the first entry.
        Wahl w = liste[0];
        for (Wahl x : liste) if (x.id.equals(id)) { w = x; break; }
        // ein angebot-video gilt nur, solange es schon vorhanden ist
        if (w.angebot != null && !VideoSpeicher.vorhanden(c, w)) w = liste[0];
        // datei fehlt -> eingebautes original
        if (w.datei != null && !w.datei.isFile()) w = beiLadegeraet ? LADEN[0] : NORMAL[0];
        return w;
    }

    /** die abspiel-datei eines videos: angebot-videos aus dem video-speicher, sonst die eigene datei. */
    static File datei(Context c, Wahl w) {
        if (w.angebot != null) return VideoSpeicher.datei(c, w);
        return w.datei;
    }

    /** die waehlbaren animationen der an-art aus dem aktiven design-paket. */
    static Wahl[] liste(Context c, boolean beiLadegeraet) {
        DesignPaket p = DesignPakete.aktiv(c);
        return beiLadegeraet ? p.videosLaden : p.videosNormal;
    }

    /** ob ein prefs-schluessel die video-wahl betrifft. */
    static boolean istVideoSchluessel(String k) {
        // The design package keys count as well, because liste() reads the videos from the active
        // design package.
        return K_NORMAL.equals(k) || K_LADEN.equals(k) || K_SPAREN.equals(k)
                || "designPaket".equals(k) || "designStand".equals(k);
    }

    /**
     * Saving is on while the key has never been written.
     */
    static boolean sparen(Context c) { return Widgets.prefs(c).getBoolean(K_SPAREN, true); }

    static SharedPreferences prefs(Context c) { return Widgets.prefs(c); }
}
