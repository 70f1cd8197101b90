/*
 * Shows the design catalog on the start page as a filtered, paged list of package cards, and
 * drives downloading, updating, applying and deleting of packages from those cards. The catalog is
 * read from a cache or the network on the single-thread executor netz, and every result is posted
 * back to the main thread, where the zerstoert flag drops late results. aufbauen rebuilds the maps
 * eintraege and karten, the cards, the filter bar and the status line from the current katalog and
 * the installed packages. After that, zustand redraws single cards when PaketStatus events or
 * update-size answers arrive, but only while the view is registered through anzeigen.
 */
package de.zalnevex.design;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Der Design-Katalog auf der Startseite: Katalog-Kopf, Filter-Chips, die Paket-Liste
 * mit einer Karte je Paket. Hört auf Paket-Ereignisse, solange er sichtbar ist.
 */
final class DesignKatalogUi implements PaketStatus.Hoerer {

    /**
     * Hosting activity; it is used for views, strings, preferences and callbacks such as
     * designWaehlen and baukastenAufrischen.
     */
    private final MainActivity act;
    private final LinearLayout liste;
    private final TextView status;
    private final View folgenHinweis;
    /**
     * One background thread for reading the cache, loading the catalog and deleting packages, so
     * these jobs run one after another and never overlap.
     */
    private final ExecutorService netz = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Card view per package id, holding only the cards of the page currently shown; zustand and
     * geaendert use it to find out whether a package has a visible card.
     */
    private final Map<String, View> karten = new HashMap<>();
    /**
     * Catalog entries by id, refilled by every aufbauen; ids that are only installed on the device
     * have no entry here.
     */
    private final Map<String, PaketKatalog.Eintrag> eintraege = new HashMap<>();
    private PaketKatalog.Katalog katalog;
    /**
     * Set and cleared only on the main thread, so katalogLaden never starts a second load while
     * one is still running.
     */
    private boolean laedt;
    /**
     * True after a failed load or a missing connection; statusZeile reads it to choose the offline
     * text.
     */
    private boolean offline;
    private boolean sichtbar;
    /**
     * Set by zerstoeren; every callback posted back from a background thread checks it and drops
     * its result.
     */
    private boolean zerstoert;
    // Aktiver Filter und angezeigte Seite.
    private KatalogSeiten.Filter filter = KatalogSeiten.Filter.ALLE;
    /**
     * Zero-based index of the page shown; aufbauen adjusts it against the filtered count before
     * the page slice is taken.
     */
    private int seite;
    // Update-Größen je "id@version", jede höchstens einmal im Hintergrund angefragt.
    private final ExecutorService groessen = Executors.newSingleThreadExecutor();
    private final Map<String, Long> updateGroessen = new HashMap<>();
    /**
     * Keys already requested, whether the answer came or not; a failed request is not retried for
     * the same id and version, but a new catalog version gives a new key.
     */
    private final java.util.Set<String> updateAngefragt = new java.util.HashSet<>();

    // Merkmale für die Filter des Katalogs.
    private final KatalogSeiten.Merkmale merkmale = new KatalogSeiten.Merkmale() {
        @Override
        public boolean neu(String id) {
            PaketKatalog.Eintrag e = eintraege.get(id);
            return e != null && e.neu
                    && PaketSpeicher.installiert(act, id) == null
                    && !DesignPakete.schonGeladen(act, id);
        }

        @Override
        public boolean geladen(String id) {
            return PaketSpeicher.installiert(act, id) != null;
        }
    };

    DesignKatalogUi(MainActivity act, LinearLayout liste, TextView status,
                    View aktualisieren, View folgenHinweis) {
        this.act = act;
        this.liste = liste;
        this.status = status;
        this.folgenHinweis = folgenHinweis;
        // The refresh button passes true, so the user gets a toast when there is no connection;
        // background loads stay silent.
        aktualisieren.setOnClickListener(v -> katalogLaden(true));
        filterKnopf(R.id.filterAlle, KatalogSeiten.Filter.ALLE);
        filterKnopf(R.id.filterNeu, KatalogSeiten.Filter.NEU);
        filterKnopf(R.id.filterGeladen, KatalogSeiten.Filter.GELADEN);
    }

    private void filterKnopf(int id, KatalogSeiten.Filter f) {
        act.findViewById(id).setOnClickListener(v -> {
            // Tapping the chip that is already active does nothing, which keeps the current page;
            // any other chip starts again at page 0.
            if (filter == f) return;
            filter = f;
            seite = 0;
            aufbauen();
            zumKatalog();
        });
    }

    /** Nach Filter- oder Seitenwechsel zur Filterleiste des Katalogs scrollen. */
    private void zumKatalog() {
        // The local variable seite shadows the page field here; it is the scrolling start page
        // view.
        View seite = act.findViewById(R.id.seiteDesign);
        View leiste = act.findViewById(R.id.katalogFilter);
        if (seite instanceof ScrollView && leiste != null) {
            // Posted so that the scroll runs after the rebuilt list has been laid out and getTop
            // is current; it stops 24 px above the filter bar, clamped to 0.
            seite.post(() -> ((ScrollView) seite).smoothScrollTo(
                    0, Math.max(0, leiste.getTop() - 24)));
        }
    }

    /** Seitenwechsel ohne Netzgang — die Daten stehen bereits im Speicher. */
    private void zuSeite(int neu) {
        seite = neu;
        aufbauen();
        zumKatalog();
    }

    /** Filter-Chips mit Zählern, Seiten-Kopf und Seiten-Leiste. */
    private void leistenZeichnen(java.util.List<String> alle, int gefiltert) {
        // Row i is paired with the i-th constant of Filter.values(), so the rows must follow the
        // declaration order of that enum.
        int[][] chips = {
                {R.id.filterAlle, R.string.filter_alle},
                {R.id.filterNeu, R.string.filter_neu},
                {R.id.filterGeladen, R.string.filter_geladen}};
        KatalogSeiten.Filter[] fs = KatalogSeiten.Filter.values();
        for (int i = 0; i < chips.length; i++) {
            TextView chip = act.findViewById(chips[i][0]);
            // The count on each chip is taken over the whole unfiltered list, so each chip shows
            // how many packages it would show, whichever filter is active.
            int n = KatalogSeiten.filtern(alle, fs[i], merkmale).size();
            chip.setText(act.getString(chips[i][1], n));
            boolean aktiv = filter == fs[i];
            chip.setBackgroundResource(aktiv ? R.drawable.chip_aktiv : R.drawable.chip_bg);
            chip.setTextColor(act.getColor(aktiv ? R.color.auf_akzent : R.color.akzent));
            // The colours only show the state; setSelected makes the active chip announced as
            // selected.
            chip.setSelected(aktiv);   // Screenreader: als ausgewählt ansagen
        }

        int seiten = KatalogSeiten.seiten(gefiltert);
        TextView seiteText = act.findViewById(R.id.katalogSeiteText);
        LinearLayout mitte = act.findViewById(R.id.katalogSeiten);
        mitte.removeAllViews();
        // The page header is shown one-based: with seite 0 and 3 pages the resource gets 1 and 3;
        // an empty filter result shows the empty text instead.
        seiteText.setText(gefiltert == 0
                ? act.getString(R.string.filter_leer)
                : act.getString(R.string.seite_von, seite + 1, seiten));
        // With one page or none, the page bar is hidden and no buttons are built.
        if (seiten <= 1) {
            mitte.setVisibility(View.GONE);
            return;
        }
        mitte.setVisibility(View.VISIBLE);
        // The back button is disabled on the first page. Its lambda reads the seite field when
        // clicked, which is still the page that was built, because every page change rebuilds the
        // bar.
        mitte.addView(seitenKnopf(act.getString(R.string.seite_zurueck),
                act.getString(R.string.seite_zurueck_desc),
                seite > 0, false, () -> zuSeite(seite - 1)));
        // KatalogSeiten.nummern chooses which zero-based page numbers get a button; each is
        // labelled one-based, and the current page is drawn as selected.
        for (int nr : KatalogSeiten.nummern(seite, seiten)) {
            mitte.addView(seitenKnopf(String.valueOf(nr + 1),
                    act.getString(R.string.seite_nummer_desc, nr + 1),
                    true, nr == seite, () -> zuSeite(nr)));
        }
        // The forward button is disabled on the last page, where seite equals seiten minus 1.
        mitte.addView(seitenKnopf(act.getString(R.string.seite_weiter),
                act.getString(R.string.seite_weiter_desc),
                seite < seiten - 1, false, () -> zuSeite(seite + 1)));
    }

    private TextView seitenKnopf(String text, String beschreibung, boolean aktiv,
                                 boolean gewaehlt, Runnable aktion) {
        // Sizes are given in dp and turned into pixels with the screen density: at density 3 the
        // 44 dp button is 132 px square with 9 px margins.
        float dp = act.getResources().getDisplayMetrics().density;
        TextView k = new TextView(act);
        k.setText(text);
        k.setContentDescription(beschreibung);
        k.setGravity(Gravity.CENTER);
        k.setTextSize(16);
        k.setTypeface(k.getTypeface(), Typeface.BOLD);
        // Quadratischer Knopf von 44 dp mit 3 dp Abstand zu beiden Seiten.
        int groesse = Math.round(44 * dp);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(groesse, groesse);
        lp.setMarginStart(Math.round(3 * dp));
        lp.setMarginEnd(Math.round(3 * dp));
        k.setLayoutParams(lp);
        k.setBackgroundResource(gewaehlt ? R.drawable.chip_aktiv : R.drawable.chip_bg);
        k.setTextColor(act.getColor(gewaehlt ? R.color.auf_akzent : R.color.akzent));
        k.setSelected(gewaehlt);
        k.setEnabled(aktiv);
        // Disabled buttons are dimmed to 35 % opacity in addition to being disabled.
        k.setAlpha(aktiv ? 1f : 0.35f);
        // Only a button that is enabled and not the current page gets a click listener, so tapping
        // the current page does nothing.
        if (aktiv && !gewaehlt) k.setOnClickListener(v -> aktion.run());
        return k;
    }

    /** Beim Einblenden der Startseite: Hörer an, Katalog bauen, bei Bedarf frisch holen. */
    void anzeigen() {
        sichtbar = true;
        // From here on PaketStatus events reach geaendert; verbergen removes the listener again.
        PaketStatus.anmelden(this);
        netz.execute(() -> {
            // The cache is read on the background thread; building the cards then runs on the main
            // thread.
            PaketKatalog.Katalog gespeichert = PaketKatalog.ausCache(act);
            main.post(() -> {
                // The view may have been destroyed while the cache was read.
                if (zerstoert) return;
                katalog = gespeichert;
                aufbauen();
                // A cached catalog is shown at once and reloaded only when there is none or it is
                // stale, so opening the page normally needs no network.
                if (gespeichert == null || PaketKatalog.veraltet(act)) {
                    katalogLaden(false);     // still im Hintergrund
                }
            });
        });
    }

    /** Beim Verlassen der Startseite: Hörer ab. */
    void verbergen() {
        sichtbar = false;
        PaketStatus.abmelden(this);
    }

    void zerstoeren() {
        zerstoert = true;
        verbergen();
        // shutdown still runs jobs already queued on netz, such as a started deletion, while
        // shutdownNow drops waiting size requests and interrupts the running one.
        netz.shutdown();
        groessen.shutdownNow();
    }

    private void katalogLaden(boolean ausdruecklich) {
        if (laedt) return;
        // Without a connection no load is started. Only the status line changes, and only a load
        // the user asked for shows a toast.
        if (!PaketNetz.verbunden(act)) {
            offline = true;
            statusZeile();
            if (ausdruecklich) Toast.makeText(act, R.string.dl_keine_verbindung,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        laedt = true;
        this.status.setText(R.string.design_katalog_laedt);
        netz.execute(() -> {
            PaketKatalog.Katalog geladen = null;
            boolean fehlgeschlagen = false;
            // IOException and runtime errors both count as a failure. The previous catalog stays
            // in place and the page is shown as offline.
            try {
                geladen = PaketKatalog.laden(act);
            } catch (IOException | RuntimeException e) {
                fehlgeschlagen = true;
            }
            // Copied into effectively final locals so the lambda posted to the main thread can
            // capture them.
            PaketKatalog.Katalog ergebnis = geladen;
            boolean scheiterte = fehlgeschlagen;
            main.post(() -> {
                // laedt is cleared before the zerstoert check, so the flag is reset even when the
                // result is dropped.
                laedt = false;
                if (zerstoert) return;
                offline = scheiterte;
                // A null result keeps the catalog already shown instead of clearing the list.
                if (ergebnis != null) katalog = ergebnis;
                aufbauen();
            });
        });
    }

    private void statusZeile() {
        // Bytes used by downloaded packages, formatted in a short form for the status texts.
        long belegt = PaketSpeicher.belegt(act);
        String belegtText = Formatter.formatShortFileSize(act, belegt);
        // Three cases: nothing known shows only the offline or empty text; offline with data adds
        // the storage used; otherwise the catalog size and the storage used are shown.
        if (katalog == null && eintraege.isEmpty()) {
            status.setText(offline ? R.string.design_katalog_offline : R.string.design_katalog_leer);
        } else if (offline) {
            status.setText(act.getString(R.string.design_katalog_offline) + " "
                    + act.getString(R.string.design_katalog_ok_leer, belegtText));
        } else {
            status.setText(act.getString(R.string.design_katalog_ok,
                    katalog != null ? katalog.eintraege.size() : 0, belegtText));
        }
        // The hint is shown exactly when there are no catalog entries, for example before the
        // first successful load.
        folgenHinweis.setVisibility(eintraege.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Baut die Kartenliste neu: Katalogeinträge und installierte Pakete, gefiltert und
     * auf die aktuelle Seite zugeschnitten.
     */
    private void aufbauen() {
        liste.removeAllViews();
        // Both maps are cleared, because cards and entries from the previous build must not stay
        // reachable through zustand or name.
        karten.clear();
        eintraege.clear();
        java.util.List<String> alle = new java.util.ArrayList<>();
        if (katalog != null) {
            for (PaketKatalog.Eintrag e : katalog.eintraege) {
                eintraege.put(e.id, e);
                alle.add(e.id);
            }
        }
        // Installierte, die der Katalog nicht kennt, bleiben sichtbar.
        for (PaketSpeicher.Installiert i : PaketSpeicher.installiert(act)) {
            if (!alle.contains(i.id)) alle.add(i.id);
        }
        java.util.List<String> gefiltert = KatalogSeiten.filtern(alle, filter, merkmale);
        // Changing the filter or deleting a package can shrink the list, so the page index is
        // checked against the new filtered count before the slice is taken.
        seite = KatalogSeiten.begrenzen(seite, gefiltert.size());
        LayoutInflater inf = LayoutInflater.from(act);
        for (String id : KatalogSeiten.ausschnitt(gefiltert, seite)) {
            View karte = inf.inflate(R.layout.design_paket_karte, liste, false);
            karten.put(id, karte);
            liste.addView(karte);
            // kopf fills in the static parts, and zustand then sets buttons and progress from the
            // current download state.
            kopf(karte, id);
            zustand(id);
        }
        leistenZeichnen(alle, gefiltert.size());
        statusZeile();
        act.baukastenAufrischen();
        // Vorgemerkte Pakete laden, sobald der Katalog da ist.
        if (!vorgemerkt.isEmpty() && katalog != null) {
            java.util.List<String> fuer = new java.util.ArrayList<>(vorgemerkt);
            vorgemerkt.clear();
            for (String id : fuer) if (eintraege.containsKey(id)) herunterladen(id);
        }
    }

    /** Der Katalogname eines Pakets, oder null, wenn der Katalog es nicht kennt. */
    String name(String id) {
        PaketKatalog.Eintrag e = eintraege.get(id);
        return e != null ? e.name() : null;
    }

    /**
     * Pakete zum Herunterladen vormerken: mit Katalog sofort laden, sonst den Katalog
     * holen und die Vormerkungen nach dem Aufbauen abarbeiten. Pakete, die der Katalog
     * nicht kennt, entfallen.
     */
    private final java.util.Set<String> vorgemerkt = new java.util.LinkedHashSet<>();

    void vormerken(java.util.List<String> ids) {
        vorgemerkt.addAll(ids);
        // With a catalog the queue is handled at once; otherwise a silent load is started, and
        // aufbauen handles the queue when the catalog arrives.
        if (katalog != null) {
            java.util.List<String> fuer = new java.util.ArrayList<>(vorgemerkt);
            vorgemerkt.clear();
            for (String id : fuer) if (eintraege.containsKey(id)) herunterladen(id);
        } else {
            katalogLaden(false);
        }
    }

    private void kopf(View karte, String id) {
        PaketKatalog.Eintrag e = eintraege.get(id);
        DesignPaket lokal = DesignPakete.finden(act, id);
        // Name and short text come from the catalog first, then from the package on the device,
        // and last the bare id with an empty text.
        String name = e != null ? e.name() : (lokal != null ? lokal.name(act) : id);
        String kurz = e != null ? e.kurz() : (lokal != null ? lokal.beschreibung(act) : "");
        ((TextView) karte.findViewById(R.id.paketName)).setText(name);
        ((TextView) karte.findViewById(R.id.paketKurz)).setText(kurz);
        if (lokal != null && lokal.ordner != null) {
            // A package that has a folder on the device is remembered as loaded, so neuMarke below
            // and the NEU filter no longer treat it as new.
            DesignPakete.alsGeladenMerken(act, id);   // lokal vorhanden: nicht mehr »neu«
        }
        neuMarke(karte, id);

        ImageView cover = karte.findViewById(R.id.paketCover);
        // The colour placeholder is shown right away. Its alpha is replaced by 0x66 and its RGB
        // kept: 0xFF193B56 becomes 0x66193B56.
        int farbe = e != null ? e.farbe : (lokal != null ? lokal.farbe : 0xFF193B56);
        cover.setImageDrawable(new ColorDrawable(farbe & 0xFFFFFF | 0x66000000));
        LinearLayout galerie = karte.findViewById(R.id.paketGalerie);
        galerie.removeAllViews();
        View galerieScroll = karte.findViewById(R.id.paketGalerieScroll);

        if (e != null) {
            PaketBilder.laden(act, e.cover, 720, b -> {
                // The bitmap arrives later; it is set only if the card is still attached, because
                // a rebuild may have thrown the card away in the meantime.
                if (b != null && karte.isAttachedToWindow()) cover.setImageBitmap(b);
            });
            // Galerie eingeklappt; der Knopf klappt sie auf und füllt sie beim ersten Mal.
            galerieScroll.setVisibility(View.GONE);
            TextView knopf = karte.findViewById(R.id.paketBilder);
            knopf.setVisibility(e.galerie.isEmpty() ? View.GONE : View.VISIBLE);
            knopf.setText(act.getString(R.string.bilder_ansehen, e.galerie.size()));
            final String anzeigeName = name;
            knopf.setOnClickListener(v -> {
                boolean offen = galerieScroll.getVisibility() != View.VISIBLE;
                // The gallery is built on the first opening only; later taps just show or hide the
                // images already loaded.
                if (offen && galerie.getChildCount() == 0) {
                    galerieFuellen(galerie, e, anzeigeName);
                }
                galerieScroll.setVisibility(offen ? View.VISIBLE : View.GONE);
                knopf.setText(offen
                        ? act.getString(R.string.bilder_ausblenden)
                        : act.getString(R.string.bilder_ansehen, e.galerie.size()));
            });
        } else {
            galerieScroll.setVisibility(View.GONE);
            // Packages without a catalog entry have no gallery and may show a preview file from
            // the device as cover.
            if (lokal != null && lokal.vorschauDatei != null) {
                cover.setImageBitmap(PaketBilder.ausDatei(lokal.vorschauDatei, 720));
            }
        }
    }

    /** Füllt die Galerie; jedes Bild trägt Nummer und Paketnamen als Beschreibung. */
    private void galerieFuellen(LinearLayout galerie, PaketKatalog.Eintrag e, String name) {
        // Images are 190 dp high and 62 % as wide: at density 2 that is 380 × 236 px, with 16 px
        // between images and none before the first.
        int hoehe = Math.round(190 * act.getResources().getDisplayMetrics().density);
        int abstand = Math.round(8 * act.getResources().getDisplayMetrics().density);
        for (int i = 0; i < e.galerie.size(); i++) {
            ImageView bild = new ImageView(act);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    Math.round(hoehe * 0.62f), hoehe);
            if (i > 0) lp.setMarginStart(abstand);
            bild.setLayoutParams(lp);
            bild.setScaleType(ImageView.ScaleType.CENTER_CROP);
            bild.setBackgroundResource(R.drawable.chip_bg);
            bild.setContentDescription(
                    act.getString(R.string.vorschau_bild_desc, i + 1, name));
            galerie.addView(bild);
            PaketBilder.laden(act, e.galerie.get(i), 480, b -> {
                // Failed loads leave the chip background visible as an empty frame.
                if (b != null) bild.setImageBitmap(b);
            });
        }
    }

    private void neuMarke(View karte, String id) {
        PaketKatalog.Eintrag e = eintraege.get(id);
        boolean neu = e != null && e.neu && PaketSpeicher.installiert(act, id) == null
                && !DesignPakete.schonGeladen(act, id);
        karte.findViewById(R.id.paketNeu).setVisibility(neu ? View.VISIBLE : View.GONE);
    }

    /** Schaltflächen und Meldungszeile je nach Zustand (lädt, pausiert, Fehler, installiert, fehlt). */
    private void zustand(String id) {
        View karte = karten.get(id);
        if (karte == null) return;
        PaketKatalog.Eintrag e = eintraege.get(id);
        PaketSpeicher.Installiert inst = PaketSpeicher.installiert(act, id);
        PaketStatus.Zustand lauf = PaketStatus.holen(id);
        TextView meldung = karte.findViewById(R.id.paketMeldung);
        ProgressBar balken = karte.findViewById(R.id.paketBalken);
        TextView haupt = karte.findViewById(R.id.paketHaupt);
        TextView neben = karte.findViewById(R.id.paketNeben);
        TextView updKnopf = karte.findViewById(R.id.paketNeben2);
        // Cards can be redrawn many times, so every optional view is hidden and the main button is
        // reset before the branch for the current state turns its parts on.
        meldung.setVisibility(View.GONE);
        balken.setVisibility(View.GONE);
        neben.setVisibility(View.GONE);
        updKnopf.setVisibility(View.GONE);
        haupt.setEnabled(true);
        haupt.setAlpha(1f);

        long groesse = e != null ? e.groesse : 0L;
        String name = e != null ? e.name() : id;
        String groesseTxt = Formatter.formatShortFileSize(act, groesse);
        // The active design's card is marked as selected for screen readers and shows the active
        // label on its main button.
        boolean istAktiv = DesignPakete.aktiv(act).id.equals(id);
        // Aktives Design für den Screenreader als ausgewählt markieren.
        karte.setSelected(istAktiv);

        // A running or paused download takes priority over the installed state, so an update in
        // progress shows progress and not the apply and delete buttons.
        if (lauf != null && lauf.phase == PaketStatus.Phase.LAEDT) {
            balken.setVisibility(View.VISIBLE);
            balken.setProgress(lauf.prozent());
            meldung.setVisibility(View.VISIBLE);
            meldung.setText(act.getString(R.string.dl_fortschritt, lauf.prozent(), groesseTxt));
            haupt.setText(R.string.btn_laedt);
            // The main button is disabled while loading, so a listener left from an earlier state
            // can't fire.
            haupt.setEnabled(false);
            haupt.setAlpha(0.55f);
            neben.setText(R.string.btn_pausieren);
            neben.setVisibility(View.VISIBLE);
            neben.setOnClickListener(v -> PaketDienst.stoppen(act, id, false));
        } else if (lauf != null && lauf.phase == PaketStatus.Phase.PAUSIERT) {
            balken.setVisibility(View.VISIBLE);
            balken.setProgress(lauf.prozent());
            meldung.setVisibility(View.VISIBLE);
            // The paused text tells waiting for Wi-Fi apart from the reason "netz" and from a
            // plain pause, each with the percentage reached.
            meldung.setText(lauf.wartetAufWlan
                    ? act.getString(R.string.dl_warte_wlan, lauf.prozent())
                    : ("netz".equals(lauf.grund)
                    ? act.getString(R.string.dl_kein_netz, lauf.prozent())
                    : act.getString(R.string.dl_pausiert, lauf.prozent())));
            haupt.setText(R.string.btn_fortsetzen);
            haupt.setOnClickListener(v -> herunterladen(id));
            neben.setText(R.string.btn_abbrechen);
            neben.setVisibility(View.VISIBLE);
            neben.setOnClickListener(v -> {
                PaketDienst.stoppen(act, id, true);   // abbrechen → Zwischenstand löschen
                if (e != null) PaketSpeicher.zwischenstandLoeschen(act, id, e.version);
                // Clearing the state triggers no redraw here; the card changes when PaketStatus
                // reports the change.
                PaketStatus.setzen(id, null);
            });
        } else if (lauf != null && lauf.phase == PaketStatus.Phase.FEHLER) {
            meldung.setVisibility(View.VISIBLE);
            String grund = lauf.grund != null ? lauf.grund : "";
            // The reason has the form "speicher:" plus a number of megabytes; substring(9) skips
            // the prefix. "speicher:150" gives 150 × 1024 × 1024 = 157286400 bytes for the
            // message, and a number that can't be parsed gives 0.
            if (grund.startsWith("speicher:")) {
                long gebraucht = 0;
                try { gebraucht = Long.parseLong(grund.substring(9)); }
                catch (NumberFormatException ignoriert) { }
                meldung.setText(act.getString(R.string.dl_speicher_voll,
                        Formatter.formatShortFileSize(act, gebraucht * 1024 * 1024)));
            } else {
                meldung.setText("appalt".equals(grund)
                        ? R.string.dl_app_alt : R.string.dl_fehler);
            }
            haupt.setText(R.string.btn_erneut);
            haupt.setOnClickListener(v -> herunterladen(id));
        } else if (inst != null) {
            // Installiert → Anwenden/Löschen, plus Update-Knopf, wenn der Katalog neuer ist.
            meldung.setVisibility(View.VISIBLE);
            meldung.setText(act.getString(R.string.dl_installiert,
                    Formatter.formatShortFileSize(act, inst.bytes)));
            haupt.setText(istAktiv ? R.string.btn_aktiv : R.string.btn_anwenden);
            haupt.setOnClickListener(v -> anwenden(id));
            neben.setText(R.string.btn_loeschen);
            neben.setVisibility(View.VISIBLE);
            final String anzeigeName = name;
            neben.setOnClickListener(v -> loeschenFragen(id, anzeigeName));
            // The update button appears only if the catalog entry's version is newer than the
            // installed one; its label includes the update size once updateGroesse knows it.
            if (e != null && PaketSicherheit.neuer(e.version, inst.version)) {
                meldung.setText(R.string.dl_update_da);
                Long ug = updateGroesse(e);
                updKnopf.setText(ug != null
                        ? act.getString(R.string.btn_update,
                        Formatter.formatShortFileSize(act, ug))
                        : act.getString(R.string.btn_update_ohne));
                updKnopf.setVisibility(View.VISIBLE);
                updKnopf.setOnClickListener(v -> herunterladen(id));
            }
        } else {
            // Nicht installiert: einen vorhandenen Zwischenstand als pausiert anzeigen.
            long teil = e != null ? PaketSpeicher.zwischenstand(act, id, e.version) : 0;
            if (teil > 0 && groesse > 0) {
                // Progress from the partial file is capped at 99 %, so a stored partial never
                // looks finished: 30 MB of 40 MB gives 75, and a partial as large as the package
                // gives 99.
                int prozent = (int) Math.min(99, teil * 100 / groesse);
                balken.setVisibility(View.VISIBLE);
                balken.setProgress(prozent);
                meldung.setVisibility(View.VISIBLE);
                meldung.setText(act.getString(R.string.dl_pausiert, prozent));
                haupt.setText(R.string.btn_fortsetzen);
                haupt.setOnClickListener(v -> herunterladen(id));
                // Der Teilstand lässt sich verwerfen.
                neben.setText(R.string.btn_abbrechen);
                neben.setVisibility(View.VISIBLE);
                neben.setOnClickListener(v -> {
                    PaketSpeicher.zwischenstandLoeschen(act, id, e.version);
                    // Redraws just this card, now without a partial, and refreshes the storage
                    // figure in the status line.
                    zustand(id);          // Karte neu zeichnen: wieder zum Herunterladen
                    statusZeile();
                });
                return;
            }
            haupt.setText(act.getString(R.string.btn_herunterladen, groesseTxt));
            haupt.setOnClickListener(v -> herunterladen(id));
            // Packages known only from the device can't be downloaded, so the button is shown but
            // disabled; herunterladen would ignore them anyway.
            if (e == null) {   // nur vom Gerät (lokales Paket ohne Katalogeintrag)
                haupt.setEnabled(false);
            }
        }
    }

    /** Ereignis eines Pakets (vom Dienst, auf dem Main-Thread). */
    @Override
    public void geaendert(String id) {
        // Events that arrive while hidden or after destruction are ignored.
        if (!sichtbar || zerstoert) return;
        if (karten.containsKey(id)) {
            // The installed state is read before the card is redrawn and is used below to decide
            // whether to refresh the start page.
            PaketSpeicher.Installiert vor = PaketSpeicher.installiert(act, id);
            zustand(id);
            neuMarke(karten.get(id), id);
            statusZeile();
            // Kein Vorgang mehr und installiert: Startseite und Baukasten auffrischen.
            if (PaketStatus.holen(id) == null && vor != null) {
                act.designStartseiteAufrischen();
                act.baukastenAufrischen();
            }
        } else if (PaketStatus.holen(id) == null) {
            // A package with no card on this page changes the counts or the list itself, so the
            // whole list is rebuilt once its job is over.
            aufbauen();   // Paket ohne Karte: Liste neu aufbauen
        }
    }

    /**
     * Die Update-Größe dieses Eintrags — null, solange sie noch angefragt wird; nach der
     * Antwort wird die Karte neu gezeichnet.
     */
    private Long updateGroesse(PaketKatalog.Eintrag e) {
        String schluessel = e.id + "@" + e.version;
        Long vorhanden = updateGroessen.get(schluessel);
        // Returns a known size at once. Otherwise it returns null, and the request is started only
        // when this key was not asked for before, so redraws don't queue the same request again.
        if (vorhanden != null || !updateAngefragt.add(schluessel)) return vorhanden;
        groessen.execute(() -> {
            long groesse = -1;
            try {
                // -1 marks a failure, and nothing is stored for it; the card then keeps the label
                // without a size.
                groesse = PaketLader.updateGroesse(act, e);
            } catch (IOException | RuntimeException ignoriert) { }
            long ergebnis = groesse;
            main.post(() -> {
                if (zerstoert) return;
                if (ergebnis >= 0) updateGroessen.put(schluessel, ergebnis);
                // zustand finds no card and returns if the package is no longer on the shown page.
                zustand(e.id);   // Knopf-Etikett nachziehen (Fehler → ohne Größe)
            });
        });
        return null;
    }

    /** Download-Anlauf: Verbindung prüfen, im gemessenen Netz nachfragen, Dienst starten. */
    private void herunterladen(String id) {
        PaketKatalog.Eintrag e = eintraege.get(id);
        // Only ids with a catalog entry can be downloaded; others are ignored without a message.
        if (e == null) return;
        if (!PaketNetz.verbunden(act)) {
            Toast.makeText(act, R.string.dl_keine_verbindung, Toast.LENGTH_SHORT).show();
            return;
        }
        // Bei Updates zählt die Update-Größe, sofern bekannt.
        long zaehlt = e.groesse;
        // For an installed package the known update size counts instead of the full size, so the
        // metered-network prompt compares the data really to be fetched.
        if (PaketSpeicher.installiert(act, id) != null) {
            Long ug = updateGroessen.get(e.id + "@" + e.version);
            if (ug != null) zaehlt = ug;
        }
        // Gemessenes Netz und mehr als 20 MB → ausdrückliche Nachfrage.
        if (PaketNetz.gemessen(act)
                && zaehlt > PaketNetz.MOBIL_FRAGEN_AB) {
            new AlertDialog.Builder(act)
                    .setTitle(R.string.dl_mobil_titel)
                    .setMessage(act.getString(R.string.dl_mobil_text, e.name(),
                            Formatter.formatShortFileSize(act, zaehlt)))
                    .setPositiveButton(R.string.dl_mobil_ja, (d, w) -> starten(id, true))
                    .setNegativeButton(R.string.dl_nur_wlan, null)
                    .show();
            return;
        }
        // Below the threshold on a metered network the download is treated as confirmed; on other
        // networks false is passed.
        starten(id, PaketNetz.gemessen(act));
    }

    private void starten(String id, boolean mobilBestaetigt) {
        // Die Benachrichtigungs-Berechtigung nur einmal erfragen, beim ersten Download.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
                && act.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            android.content.SharedPreferences sp =
                    act.getSharedPreferences("design_katalog", 0);
            // The flag is saved before the request, so users who decline are asked only this once,
            // even if the app is restarted.
            if (!sp.getBoolean("notifFrage", false)) {
                sp.edit().putBoolean("notifFrage", true).apply();
                act.requestPermissions(
                        new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 7);
            }
        }
        // The download starts whether or not the permission is granted.
        PaketDienst.starten(act, id, mobilBestaetigt);
    }

    private void anwenden(String id) {
        DesignPaket p = DesignPakete.finden(act, id);
        // If the package can't be found, nothing happens.
        if (p == null) return;
        act.designWaehlen(p);
    }

    /** Löschen nach Rückfrage — mit Hinweis, wenn ein Mix auf dem Paket aufbaut. */
    private void loeschenFragen(String id, String name) {
        // Mixes built on this package are counted; the dialog text names at most three of them in
        // a plural form.
        java.util.List betroffen = Baukasten.nutzen(DesignPakete.mixe(act), id);
        String text = act.getString(R.string.loeschen_text);
        if (!betroffen.isEmpty()) {
            text += "\n\n" + act.getResources().getQuantityString(
                    R.plurals.loeschen_mix_text, betroffen.size(),
                    Baukasten.namenListe(betroffen, 3));
        }
        new AlertDialog.Builder(act)
                .setTitle(act.getString(R.string.loeschen_titel, name))
                .setMessage(text)
                .setPositiveButton(R.string.loeschen_ja, (d, w) -> {
                    // Read on the main thread before the deletion, since the active design may
                    // change once the package is gone.
                    boolean war_aktiv = DesignPakete.aktiv(act).id.equals(id);
                    netz.execute(() -> {
                        DesignPakete.loeschen(act, id);
                        main.post(() -> {
                            if (zerstoert) return;
                            if (war_aktiv) {
                                // Deleting the active design restarts the design; otherwise the
                                // list is rebuilt without the card.
                                act.designNeuStarten();
                            } else {
                                aufbauen();
                            }
                        });
                    });
                })
                .setNegativeButton(R.string.btn_abbrechen, null)
                .show();
    }
}
