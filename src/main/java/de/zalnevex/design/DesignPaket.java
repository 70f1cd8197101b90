package de.zalnevex.design;

import android.content.Context;

import java.io.File;

/**
 * Ein Design: Wallpaper, Videos, Icon-Paket, Tastatur- und Widget-Stil.
 *
 * Drei Varianten in einer Klasse:
 *
 * - EINGEBAUT: ressourcen-basiert (name, beschreibung, symbol, vorschau, theme, bildHome,
 *   bildSperre).
 * - GELADEN: datei-basiert aus einem heruntergeladenen Paket (ordner, version, nameText,
 *   farbe, bildHomeDatei, bildSperreDatei, vorschauDatei, videos …).
 * - MIX: aus dem Baukasten, jeder Teil aus einem anderen Design.
 */
final class DesignPaket {

    /** Eindeutige Kennung; wird als gewähltes Design gespeichert. */
    final String id;
    /** String-Ressource, 0 bei geladenen Paketen und Mixen (dann nameText). */
    final int name;
    final int beschreibung;
    /** Drawable des Symbols. */
    final int symbol;
    final int vorschau;
    /** StyleRes des App-Themes für dieses Design. */
    final int theme;
    /** Bildnamen für Start- und Sperrbildschirm (eingebaut). */
    final String bildHome;
    final String bildSperre;
    final Videos.Wahl[] videosNormal;
    final Videos.Wahl[] videosLaden;
    final TastaturFarben tastatur;
    /** Kennung des Icon-Pakets, null = Icons der App selbst. */
    final String iconPaket;

    DesignPaket(String id, int name, int beschreibung, int symbol, int vorschau, int theme,
                String bildHome, String bildSperre,
                Videos.Wahl[] videosNormal, Videos.Wahl[] videosLaden,
                TastaturFarben tastatur, String iconPaket) {
        this.id = id; this.name = name; this.beschreibung = beschreibung;
        this.symbol = symbol; this.vorschau = vorschau; this.theme = theme;
        this.bildHome = bildHome; this.bildSperre = bildSperre;
        this.videosNormal = videosNormal; this.videosLaden = videosLaden;
        this.tastatur = tastatur;
        this.iconPaket = iconPaket;
        // Every final field must be assigned in every constructor. The fields a built-in design
        // lacks are set to null, 0 or false here.
        this.ordner = null; this.version = 0; this.nameText = null; this.beschreibungText = null;
        this.farbe = 0; this.bildHomeDatei = null; this.bildSperreDatei = null;
        this.vorschauDatei = null; this.widgets = null; this.mix = false;
    }

    /** Geladenes Paket aus seinem Ordner; Theme ist das von Zalnevex. */
    DesignPaket(String id, int version, File ordner, String nameText, String beschreibungText,
                int farbe, File bildHome, File bildSperre, File vorschau,
                Videos.Wahl[] videosNormal, Videos.Wahl[] videosLaden,
                TastaturFarben tastatur, WidgetStil widgets) {
        this.id = id; this.version = version; this.ordner = ordner;
        this.nameText = nameText; this.beschreibungText = beschreibungText; this.farbe = farbe;
        this.bildHomeDatei = bildHome; this.bildSperreDatei = bildSperre; this.vorschauDatei = vorschau;
        this.videosNormal = videosNormal; this.videosLaden = videosLaden;
        this.tastatur = tastatur;
        this.widgets = widgets;
        // The key contains the version, e.g. "pack:x@3". An update therefore yields a different
        // icon-pack key.
        this.iconPaket = "pack:" + id + "@" + version; // Icons kommen aus den Paket-Dateien
        this.name = 0; this.beschreibung = 0; this.symbol = 0; this.vorschau = 0;
        // Loaded packs have no resource ids; name(c) and beschreibung(c) then rely on the texts.
        this.theme = R.style.Theme_Zalnevex; this.bildHome = null; this.bildSperre = null;
        this.mix = false;
    }

    /** true bei einem Mix aus dem Baukasten. */
    final boolean mix;

    /** Mix aus dem Baukasten: Hintergrund, Video, Icons, Tastatur und Widgets stammen je aus
     *  einem eigenen Design. */
    DesignPaket(String kennung, int stand, String nameText, String beschreibungText,
                DesignPaket hintergrund, DesignPaket video, DesignPaket icons,
                DesignPaket tastatur, DesignPaket widgets) {
        this.id = kennung; this.version = stand; this.nameText = nameText; this.beschreibungText = beschreibungText;
        // Symbol, preview, pictures and colour all follow the background part. The other parts
        // only supply their own aspect.
        this.symbol = hintergrund.symbol; this.vorschau = hintergrund.vorschau; this.theme = R.style.Theme_Zalnevex;
        this.bildHome = hintergrund.bildHome; this.bildSperre = hintergrund.bildSperre;
        this.videosNormal = video.videosNormal; this.videosLaden = video.videosLaden;
        this.tastatur = tastatur.tastatur;
        this.iconPaket = icons.iconPaket;
        this.bildHomeDatei = hintergrund.bildHomeDatei; this.bildSperreDatei = hintergrund.bildSperreDatei;
        this.vorschauDatei = hintergrund.vorschauDatei; this.widgets = widgets.widgets;
        // Built-in designs have colour 0, so a mix over Zalnevex still gets a visible accent.
        this.farbe = hintergrund.farbe != 0 ? hintergrund.farbe : 0xFF66D9E7;
        // name stays 0, so name(c) needs a non-null nameText for a mix.
        this.ordner = null; this.name = 0; this.beschreibung = 0; this.mix = true;
    }

    /** Widget-Stil, null ohne eigenen. */
    final WidgetStil widgets;

    /**
     * Mutable and filled field by field by DateiPaket. A 0 colour or a null file means not given.
     */
    static final class WidgetStil {
        int text, text2, akzent;
        File bgWetter, bgSpeicher, bgShazam, knopf;
        File wetterOrdner;
    }

    /** Paketordner, null bei eingebauten Designs und Mixen. */
    final File ordner;
    /** Paket-Version (beim Mix der Stand), 0 bei Eingebaut. */
    final int version;
    /** Texte in der Sprache des Geräts; null bei Eingebaut (dann aus Ressourcen). */
    final String nameText;
    final String beschreibungText;
    /** Akzentfarbe (ARGB), 0 bei Eingebaut. */
    final int farbe;
    final File bildHomeDatei;
    final File bildSperreDatei;
    final File vorschauDatei;

    /**
     * Mixes also have no folder, so the flag is needed to tell them apart.
     */
    boolean eingebaut() { return ordner == null && !mix; }

    /** Farben und Stil der Tastatur. */
    static final class TastaturFarben {
        /**
         * ARGB colours in constructor order. DateiPaket uses each one as the per-field default.
         */
        final int taste, sonder, space, akzent, text, sondertext, aufAkzent,
                gedrueckt, vorschlag, hgOben, hgUnten;
        /** Eckenradius in dp, 0 = keiner angegeben. */
        float eckenDp;
        /** Hintergrundbild aus dem Paket, null = keins. */
        File hintergrundBild;
        /** Eigene Schriftdatei aus dem Paket, null = keine. */
        File schrift;
        /** Name des Tastenklangs, null = keiner angegeben. */
        String klang;

        TastaturFarben(int taste, int sonder, int space, int akzent, int text, int sondertext,
                       int aufAkzent, int gedrueckt, int vorschlag, int hgOben, int hgUnten) {
            this.taste = taste; this.sonder = sonder; this.space = space; this.akzent = akzent;
            this.text = text; this.sondertext = sondertext; this.aufAkzent = aufAkzent;
            this.gedrueckt = gedrueckt; this.vorschlag = vorschlag;
            this.hgOben = hgOben; this.hgUnten = hgUnten;
        }
    }

    /** Kennung aus id, Version und Speicher-Generation. */
    String kennung() { return id + "@" + version + "#" + PaketSpeicher.generation(); }

    String name(Context c) { return nameText != null ? nameText : c.getString(name); }
    String beschreibung(Context c) { return beschreibungText != null ? beschreibungText : c.getString(beschreibung); }
}
