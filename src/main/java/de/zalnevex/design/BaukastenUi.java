/*
 * Builds and manages the gallery's list of user-assembled design mixes, all on the main thread.
 * aufbauen renders one card per stored mix from DesignPakete, and each card leads to the editor
 * (bearbeiten, which uses teilZeile and quelleWaehlen and ends in speichern), to sharing (teilen
 * with qrBild) or to deletion. Shared codes arrive through the paste dialog or through
 * importieren. Both paths end in uebernehmenFragen, which reads the cached catalog on the single
 * worker thread, posts back to the main handler and may then call uebernehmen. After a save or
 * delete the list is rebuilt, or the activity restarts its design when the active mix changed.
 * zerstoeren sets the flag that drops late results and shuts the worker down.
 */
package de.zalnevex.design;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Der Baukasten-Bereich in der Galerie: eigene Designs aus den vorhandenen Bausteinen
 * zusammensetzen – jedes der fünf Teile einzeln aus einer beliebigen Quelle (App oder geladenes
 * Paket), dazu Teilen per Link oder QR-Code und Übernehmen geteilter Mixe.
 */
final class BaukastenUi {

    /**
     * Display-name resources read in parallel with Baukasten.TEILE: teileText, the editor and the
     * import summary all pair TEIL_NAMEN[i] with TEILE[i]. The two arrays must therefore keep the
     * same order, and this one must be at least as long.
     */
    private static final int[] TEIL_NAMEN = {
            R.string.bk_teil_hintergrund,
            R.string.bk_teil_video,
            R.string.bk_teil_icons,
            R.string.bk_teil_tastatur,
            R.string.bk_teil_widgets,
    };

    /** Rückruf der Quellenwahl mit der gewählten Paket-ID. */
    private interface Gewaehlt {
        /**
         * Called once with the id of the list entry the user tapped in quelleWaehlen.
         */
        void id(String paketId);
    }

    private final MainActivity act;
    private final LinearLayout liste;
    private final DesignKatalogUi katalogUi;
    /**
     * One worker thread, used only to read the catalog cache in uebernehmenFragen. After
     * zerstoeren has shut it down, the executor rejects further tasks, so imports must not start
     * after that.
     */
    private final ExecutorService arbeit = Executors.newSingleThreadExecutor();
    /**
     * Results from the worker are posted here because views and dialogs may only be touched on the
     * UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set by zerstoeren. Posted callbacks check it so that no dialog opens after the owner has
     * gone.
     */
    private boolean zerstoert;

    /**
     * Wires the header buttons: one starts the editor for a new mix (null), the other opens the
     * paste dialog. The list is rendered right away, so the cards exist as soon as construction
     * ends.
     */
    BaukastenUi(MainActivity act, LinearLayout liste, View bearbeitenKnopf, View einfuegenKnopf,
                DesignKatalogUi katalogUi) {
        this.act = act;
        this.liste = liste;
        this.katalogUi = katalogUi;
        bearbeitenKnopf.setOnClickListener(v -> bearbeiten(null));
        einfuegenKnopf.setOnClickListener(v -> codeEinfuegen());
        aufbauen();
    }

    /**
     * Call once when the owning screen ends. Queued catalog reads may still run, but their posted
     * result is dropped by the zerstoert check.
     */
    void zerstoeren() {
        zerstoert = true;
        arbeit.shutdown();
    }

    /** Rendert alle Mixe neu – nach Auswahl, Bearbeitung und Löschung. */
    void aufbauen() {
        // Old cards are cleared first, so that calling this again after a save or delete does not
        // duplicate entries.
        liste.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(act);
        // The active design's id is compared with every mix id, so at most the card whose id
        // matches is marked active.
        String aktiv = DesignPakete.aktiv(act).id;
        for (Baukasten.Mix mix : DesignPakete.mixe(act)) {
            // Inflated without attaching, so the card is added to the list only after all its
            // views and listeners are set up.
            View karte = inflater.inflate(R.layout.baukasten_karte, liste, false);
            boolean istAktiv = mix.id.equals(aktiv);

            // The card image is the source of the background part, decoded for 240 px.
            vorschau((ImageView) karte.findViewById(R.id.bkVorschau),
                    DesignPakete.teil(act, mix, "hintergrund"), 240);
            ((TextView) karte.findViewById(R.id.bkName)).setText(mix.name);

            String bausteine = teileText(mix);
            // Ids the mix refers to that are not available are turned into display names and
            // appended as an extra line under the part summary.
            List<String> fehlend = DesignPakete.fehlend(act, mix);
            if (!fehlend.isEmpty()) {
                List<String> namen = new ArrayList<>();
                for (String id : fehlend) {
                    namen.add(paketName(id));
                }
                bausteine += "\n" + act.getString(R.string.bk_fehlt, String.join(", ", namen));
            }
            ((TextView) karte.findViewById(R.id.bkTeile)).setText(bausteine);

            TextView status = karte.findViewById(R.id.bkStatus);
            // The active state is shown three ways on the chip: text, text colour and background.
            status.setText(istAktiv ? R.string.design_status_aktiv : R.string.design_status_waehlen);
            status.setTextColor(act.getColor(istAktiv ? R.color.auf_akzent : R.color.akzent));
            status.setBackgroundResource(istAktiv ? R.drawable.chip_aktiv : R.drawable.chip_bg);

            karte.setSelected(istAktiv);
            View kopf = karte.findViewById(R.id.bkKopf);
            // The description combines name and status, so screen readers announce the active
            // state that the chip otherwise shows only visually.
            kopf.setContentDescription(act.getString(R.string.design_beschreibung, mix.name,
                    act.getString(istAktiv ? R.string.design_status_aktiv : R.string.design_status_waehlen)));
            // Tapping the header selects the mix; the three card buttons edit, share or delete it.
            kopf.setOnClickListener(v -> waehlen(mix.id));

            karte.findViewById(R.id.bkBearbeiten).setOnClickListener(v -> bearbeiten(mix));
            karte.findViewById(R.id.bkTeilen).setOnClickListener(v -> teilen(mix));
            karte.findViewById(R.id.bkLoeschen).setOnClickListener(v -> loeschenFragen(mix));
            liste.addView(karte);
        }
    }

    /** Die fünf Bausteine als eine knappe Zeile: "Hintergrund: Zalnevex · …". */
    private String teileText(Baukasten.Mix mix) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < Baukasten.TEILE.length; i++) {
            // The separator goes only between entries, so the text neither starts nor ends with "
            // · ".
            if (i > 0) {
                text.append(" · ");
            }
            text.append(act.getString(R.string.bk_teil_wert, act.getString(TEIL_NAMEN[i]),
                    paketName(mix.paket(Baukasten.TEILE[i]))));
        }
        return text.toString();
    }

    /** Der Name einer Quelle; ohne bekanntes Paket bleibt wenigstens die ID sichtbar. */
    private String paketName(String paketId) {
        // Lookup order: first a source DesignPakete knows, then a catalog name through katalogUi
        // (which may be null), and finally the raw id, so an unknown package still shows
        // something.
        DesignPaket installiert = DesignPakete.quelle(act, paketId);
        if (installiert != null) {
            return installiert.name(act);
        }
        String katalog = katalogUi != null ? katalogUi.name(paketId) : null;
        return katalog != null ? katalog : paketId;
    }

    /** Vorschau einer Quelle: Bilddatei, sonst eingebautes Bild, sonst bleibt die Ansicht leer. */
    private void vorschau(ImageView ansicht, DesignPaket quelle, int px) {
        // If a preview file exists but decoding returns null, the code falls back to the built-in
        // resource; 0 means there is none. Clearing the drawable matters in editor rows, which are
        // redrawn after each choice and would otherwise keep the previous source's image.
        Bitmap bild = quelle.vorschauDatei != null
                ? PaketBilder.ausDatei(quelle.vorschauDatei, px) : null;
        if (bild != null) {
            ansicht.setImageBitmap(bild);
        } else if (quelle.vorschau != 0) {
            ansicht.setImageResource(quelle.vorschau);
        } else {
            ansicht.setImageDrawable(null);
        }
    }

    private void waehlen(String id) {
        // finden may return null for an id that no longer exists; then nothing happens.
        DesignPaket design = DesignPakete.finden(act, id);
        if (design != null) {
            act.designWaehlen(design);
        }
    }

    /**
     * Der Editor: Name und fünf Bausteine, erst auf "Speichern" geschrieben; "Speichern &amp; wählen"
     * macht den Mix zugleich aktiv.
     */
    private void bearbeiten(Baukasten.Mix vorhanden) {
        List<Baukasten.Mix> mixe = DesignPakete.mixe(act);
        // The MAX_DESIGNS limit applies only to new mixes; editing an existing one is never
        // blocked.
        if (vorhanden == null && mixe.size() >= Baukasten.MAX_DESIGNS) {
            Toast.makeText(act, act.getString(R.string.bk_zu_viele, Baukasten.MAX_DESIGNS),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Startauswahl: beim Neu-Anlegen das aktive Design, beim Bearbeiten der Mix selbst.
        final Map<String, String> teile = new HashMap<>();
        // When the active design is itself a mix, its parts are copied. Otherwise every part
        // starts at the active package's id; for example, an active package with id X and no mix
        // gives X for each part.
        DesignPaket aktiv = DesignPakete.aktiv(act);
        Baukasten.Mix aktivMix = DesignPakete.mix(act, aktiv.id);
        for (String teil : Baukasten.TEILE) {
            String vorgabe = vorhanden != null ? vorhanden.paket(teil)
                    : aktivMix != null ? aktivMix.paket(teil) : aktiv.id;
            teile.put(teil, vorgabe);
        }

        // Density converts dp values to pixels; for example, 20 dp at density 2.0 becomes 40 px.
        float dichte = act.getResources().getDisplayMetrics().density;
        LinearLayout inhalt = new LinearLayout(act);
        inhalt.setOrientation(LinearLayout.VERTICAL);
        inhalt.setPadding(Math.round(20 * dichte), Math.round(8 * dichte), Math.round(20 * dichte), 0);

        TextView nameLabel = new TextView(act);
        nameLabel.setText(R.string.bk_name);
        nameLabel.setTextColor(act.getColor(R.color.text2));
        inhalt.addView(nameLabel);

        EditText nameFeld = new EditText(act);
        nameFeld.setSingleLine(true);
        nameFeld.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // The filter caps typing at MAX_NAME characters; speichern still cleans the name before
        // saving.
        nameFeld.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Baukasten.MAX_NAME)});
        nameFeld.setHint(R.string.bk_name_hinweis);
        nameFeld.setText(vorhanden != null ? vorhanden.name
                : Baukasten.freierName(act.getString(R.string.bk_name_vorschlag), mixe));
        nameFeld.setSelectAllOnFocus(true);
        inhalt.addView(nameFeld);

        // Eine Quellenzeile pro Teil: Vorschau, Teilname, gewählte Quelle – antippen öffnet die
        // Quellenwahl, die Zeile zeigt danach sofort das neue Bild.
        List<Runnable> aktualisierer = new ArrayList<>();
        for (int i = 0; i < Baukasten.TEILE.length; i++) {
            final String teil = Baukasten.TEILE[i];
            final String teilName = act.getString(TEIL_NAMEN[i]);
            View zeile = teilZeile(inhalt, dichte);
            // teilZeile hands back its child views as tags under these ids, because the row is
            // built in code and has no layout ids to search.
            ImageView bild = (ImageView) zeile.getTag(R.id.bkVorschau);
            TextView quelleName = (TextView) zeile.getTag(R.id.bkName);
            ((TextView) zeile.getTag(R.id.bkTeile)).setText(teilName);
            // anzeigen reads teile when it runs, so rerunning it after a choice shows the new
            // source. An id that no longer resolves falls back to DesignPakete.standard(), so the
            // row is never left empty.
            Runnable anzeigen = () -> {
                DesignPaket quelle = DesignPakete.quelle(act, teile.get(teil));
                if (quelle == null) {
                    quelle = DesignPakete.standard();
                }
                quelleName.setText(quelle.name(act));
                vorschau(bild, quelle, 160);
                zeile.setContentDescription(act.getString(R.string.bk_teil_beschreibung,
                        teilName, quelle.name(act)));
            };
            anzeigen.run();
            aktualisierer.add(anzeigen);
            // teile.get(teil) is read at click time, so the picker preselects the current choice
            // rather than the starting one.
            zeile.setOnClickListener(v -> quelleWaehlen(teilName, teile.get(teil), paketId -> {
                teile.put(teil, paketId);
                anzeigen.run();
            }));
        }

        ScrollView scroll = new ScrollView(act);
        scroll.addView(inhalt);
        // The buttons are created with null listeners; the real handlers are attached in the show
        // listener below.
        AlertDialog dialog = new AlertDialog.Builder(act)
                .setTitle(vorhanden != null ? R.string.bk_editor_bearbeiten : R.string.bk_editor_neu)
                .setView(scroll)
                .setPositiveButton(R.string.bk_speichern_waehlen, null)
                .setNeutralButton(R.string.bk_speichern, null)
                .setNegativeButton(R.string.btn_abbrechen, null)
                .create();
        // getButton returns the buttons only once the dialog is shown. Setting a click listener
        // directly also bypasses the automatic dismiss, so an empty name keeps the editor open,
        // and only a successful speichern closes it.
        dialog.setOnShowListener(d -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                if (speichern(vorhanden, nameFeld, teile, true)) {
                    dialog.dismiss();
                }
            });
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
                if (speichern(vorhanden, nameFeld, teile, false)) {
                    dialog.dismiss();
                }
            });
        });
        dialog.show();
    }

    /** Eine Quellenzeile: Vorschau links, Teilname klein, gewählte Quelle groß, Pfeil rechts. */
    private View teilZeile(LinearLayout eltern, float dichte) {
        // The row is added to eltern here and also returned, so callers can attach a click
        // listener and content description.
        LinearLayout zeile = new LinearLayout(act);
        zeile.setOrientation(LinearLayout.HORIZONTAL);
        zeile.setGravity(Gravity.CENTER_VERTICAL);
        zeile.setMinimumHeight(Math.round(64 * dichte));
        zeile.setClickable(true);
        zeile.setFocusable(true);
        // The theme's selectable background gives the row standard touch feedback.
        TypedValue greifbar = new TypedValue();
        act.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, greifbar, true);
        zeile.setBackgroundResource(greifbar.resourceId);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.topMargin = Math.round(6 * dichte);

        ImageView bild = new ImageView(act);
        bild.setScaleType(ImageView.ScaleType.CENTER_CROP);
        bild.setBackgroundResource(R.drawable.chip_bg);
        bild.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The preview is a fixed 36 × 54 dp, a 2:3 portrait frame cropped to fill.
        zeile.addView(bild, new LinearLayout.LayoutParams(Math.round(36 * dichte), Math.round(54 * dichte)));

        LinearLayout spalte = new LinearLayout(act);
        spalte.setOrientation(LinearLayout.VERTICAL);
        // A width of 0 with weight 1 lets the text column take all the space between the preview
        // and the arrow.
        LinearLayout.LayoutParams spaltenLayout = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        spaltenLayout.setMarginStart(Math.round(14 * dichte));
        TextView teil = new TextView(act);
        teil.setTextColor(act.getColor(R.color.metadaten));
        teil.setTextSize(13);
        TextView quelle = new TextView(act);
        quelle.setTextColor(act.getColor(R.color.text));
        quelle.setTextSize(17);
        quelle.setTypeface(quelle.getTypeface(), Typeface.BOLD);
        spalte.addView(teil);
        spalte.addView(quelle);
        zeile.addView(spalte, spaltenLayout);

        TextView pfeil = new TextView(act);
        pfeil.setText("›");
        pfeil.setTextColor(act.getColor(R.color.akzent));
        pfeil.setTextSize(24);
        pfeil.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        zeile.addView(pfeil);

        // Resource ids are reused as tag keys: bkVorschau holds the image, bkTeile the part label
        // and bkName the source label. This matches how bearbeiten reads them back.
        zeile.setTag(R.id.bkVorschau, bild);
        zeile.setTag(R.id.bkTeile, teil);
        zeile.setTag(R.id.bkName, quelle);
        eltern.addView(zeile, layout);
        return zeile;
    }

    /** Auswahl der Quelle für einen einzelnen Baustein. */
    private void quelleWaehlen(String teilName, String aktuell, Gewaehlt auswahl) {
        // Built-in packages come first, then stored ones. The index the dialog reports refers to
        // this same list.
        List<DesignPaket> quellen = new ArrayList<>(Arrays.asList(DesignPakete.EINGEBAUT));
        quellen.addAll(PaketSpeicher.pakete(act));
        String[] namen = new String[quellen.size()];
        // If the current id is in neither list, -1 leaves no item checked.
        int vorwahl = -1;
        for (int i = 0; i < quellen.size(); i++) {
            namen[i] = quellen.get(i).name(act);
            if (quellen.get(i).id.equals(aktuell)) {
                vorwahl = i;
            }
        }
        new AlertDialog.Builder(act)
                .setTitle(act.getString(R.string.bk_waehle_teil, teilName))
                .setSingleChoiceItems(namen, vorwahl, (d, which) -> {
                    // Tapping an item commits the choice at once and closes the picker; there is
                    // no confirm button.
                    auswahl.id(quellen.get(which).id);
                    d.dismiss();
                })
                .setNegativeButton(R.string.btn_abbrechen, null)
                .show();
    }

    /**
     * Schreibt den Mix; {@code aktivieren} wählt ihn danach zugleich.
     *
     * @return false, wenn der Name fehlt – dann bleibt der Editor offen.
     */
    private boolean speichern(Baukasten.Mix vorhanden, EditText nameFeld,
                              Map<String, String> teile, boolean aktivieren) {
        // The name is cleaned first; if nothing remains, the field shows an error and the editor
        // stays open.
        String name = Baukasten.nameBereinigen(nameFeld.getText().toString());
        if (name.isEmpty()) {
            nameFeld.setError(act.getString(R.string.bk_name_fehlt));
            return false;
        }
        // An existing mix keeps its id and stand; a new one gets a random id from SecureRandom and
        // stand 1.
        Baukasten.Mix mix = new Baukasten.Mix(
                vorhanden != null ? vorhanden.id : Baukasten.neueId(new SecureRandom()),
                name, vorhanden != null ? vorhanden.stand : 1);
        for (String teil : Baukasten.TEILE) {
            mix.teile.put(teil, teile.get(teil));
        }
        // The active state is checked by id. A new mix's random id does not match the active id
        // here, so only saving an edited active mix takes the restart branch, whichever save
        // button was pressed. Otherwise the save-and-choose button selects the mix, and plain save
        // rebuilds the list.
        boolean istAktiv = DesignPakete.aktiv(act).id.equals(mix.id);
        DesignPakete.mixSpeichern(act, mix);
        Toast.makeText(act, act.getString(R.string.bk_gespeichert, name), Toast.LENGTH_SHORT).show();
        if (aktivieren && !istAktiv) {
            waehlen(mix.id);
        } else if (istAktiv) {
            act.designNeuStarten();   // ein soeben bearbeitetes aktives Design wird sofort neu geladen
        } else {
            aufbauen();
        }
        return true;
    }

    /** Loeschen bestaetigen; beim aktiven Design wird danach neu gestartet. */
    private void loeschenFragen(Baukasten.Mix mix) {
        new AlertDialog.Builder(act)
                .setTitle(act.getString(R.string.loeschen_titel, mix.name))
                .setMessage(R.string.bk_loeschen_text)
                .setPositiveButton(R.string.loeschen_ja, (d, w) -> {
                    // The check must happen before deletion, while the active design's id still
                    // refers to this mix.
                    boolean warAktiv = DesignPakete.aktiv(act).id.equals(mix.id);
                    DesignPakete.mixLoeschen(act, mix.id);
                    if (warAktiv) {
                        act.designNeuStarten();
                    } else {
                        aufbauen();
                    }
                })
                .setNegativeButton(R.string.btn_abbrechen, null)
                .show();
    }

    /** Link und QR-Code des Mix; die installierten Paket-Versionen reisen als Stand mit. */
    private void teilen(Baukasten.Mix mix) {
        // Maps each installed package id to its version, so the link records which version each
        // package had here.
        Map<String, Integer> installiert = new HashMap<>();
        for (PaketSpeicher.Installiert paket : PaketSpeicher.installiert(act)) {
            installiert.put(paket.id, paket.version);
        }
        String link = Baukasten.link(mix, installiert);
        Bitmap bild;
        try {
            // The QR image aims for 260 dp. The catch treats IllegalArgumentException as the link
            // not fitting into a code, and the dialog then offers only the link.
            int seite = Math.round(260 * act.getResources().getDisplayMetrics().density);
            bild = qrBild(QrCode.text(link), seite);
        } catch (IllegalArgumentException zu_lang) {
            bild = null;   // kein QR-Code möglich: der Link geht trotzdem
        }

        float dichte = act.getResources().getDisplayMetrics().density;
        LinearLayout inhalt = new LinearLayout(act);
        inhalt.setOrientation(LinearLayout.VERTICAL);
        inhalt.setGravity(Gravity.CENTER_HORIZONTAL);
        inhalt.setPadding(Math.round(20 * dichte), Math.round(8 * dichte), Math.round(20 * dichte), 0);
        if (bild != null) {
            ImageView qrView = new ImageView(act);
            qrView.setImageBitmap(bild);
            qrView.setBackgroundColor(0xFFFFFFFF);   // der QR braucht weissen Grund
            // 12 dp of padding inside the white background adds margin beyond the quiet zone drawn
            // by qrBild.
            int innen = Math.round(12 * dichte);
            qrView.setPadding(innen, innen, innen, innen);
            qrView.setContentDescription(act.getString(R.string.bk_qr_beschreibung, mix.name));
            inhalt.addView(qrView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        TextView hinweis = new TextView(act);
        hinweis.setText(act.getString(R.string.bk_teilen_text, act.getString(R.string.app_name)));
        hinweis.setTextColor(act.getColor(R.color.text2));
        hinweis.setTextSize(14);
        hinweis.setPadding(0, Math.round(14 * dichte), 0, 0);
        inhalt.addView(hinweis);

        new AlertDialog.Builder(act)
                .setTitle(act.getString(R.string.bk_teilen_titel, mix.name))
                .setView(inhalt)
                .setPositiveButton(R.string.bk_link_senden, (d, w) -> {
                    // A plain-text send intent carries the message with the link; the chooser lets
                    // the user pick the target app.
                    Intent senden = new Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, act.getString(R.string.bk_nachricht,
                                    act.getString(R.string.marke_kurz), mix.name, link));
                    act.startActivity(Intent.createChooser(senden,
                            act.getString(R.string.bk_teilen)));
                })
                .setNeutralButton(R.string.bk_link_kopieren, (d, w) -> {
                    // getSystemService may return null; in that case nothing is copied, but the
                    // toast still appears.
                    ClipboardManager clip = act.getSystemService(ClipboardManager.class);
                    if (clip != null) {
                        clip.setPrimaryClip(ClipData.newPlainText(mix.name, link));
                    }
                    Toast.makeText(act, R.string.bk_kopiert, Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(R.string.bk_schliessen, null)
                .show();
    }

    /** Skaliert den QR-Code nearest-neighbour zum Bitmap – Ruhezone und weisser Grund mit. */
    static Bitmap qrBild(QrCode matrix, int seite) {
        int ruhe = 4;   // Ruhezone um den Code, in Modulen
        int rasterGroesse = matrix.groesse + 2 * ruhe;
        // The cell size is the floor of seite divided by the grid size, with at least 2 px.
        // Example: seite 780 and groesse 21 give a grid of 29, a cell of 26 and a 754 px image.
        // For a large code the minimum can make the image bigger than seite.
        int zelle = Math.max(2, seite / rasterGroesse);
        int bildGroesse = rasterGroesse * zelle;
        int[] pixel = new int[bildGroesse * bildGroesse];
        Arrays.fill(pixel, 0xFFFFFFFF);
        for (int y = 0; y < matrix.groesse; y++) {
            for (int x = 0; x < matrix.groesse; x++) {
                if (!matrix.module[y][x]) {
                    continue;
                }
                for (int dy = 0; dy < zelle; dy++) {
                    // Index of the first pixel in row dy of this module's cell; both axes are
                    // shifted by the quiet zone.
                    int reihe = ((y + ruhe) * zelle + dy) * bildGroesse + (x + ruhe) * zelle;
                    Arrays.fill(pixel, reihe, reihe + zelle, 0xFF000000);
                }
            }
        }
        // RGB_565 is enough for pure black and white and uses half the memory of ARGB_8888.
        return Bitmap.createBitmap(pixel, bildGroesse, bildGroesse, Bitmap.Config.RGB_565);
    }

    // --- Teilen von anderen: Code einfuegen oder Link oeffnen ------------------------------------

    /**
     * Dialog zum Einfügen eines Codes; steht ein gültiger Code in der Zwischenablage, wird er
     * vorausgefüllt. Übernommen wird erst nach erneuter Prüfung auf Klick.
     */
    private void codeEinfuegen() {
        float dichte = act.getResources().getDisplayMetrics().density;
        EditText feld = new EditText(act);
        feld.setHint(R.string.bk_code_hinweis);
        feld.setMinLines(2);
        feld.setMaxLines(5);
        // The field is prefilled only when the first clipboard item parses as a code; otherwise it
        // stays empty.
        ClipboardManager clip = act.getSystemService(ClipboardManager.class);
        if (clip != null && clip.hasPrimaryClip() && clip.getPrimaryClip() != null
                && clip.getPrimaryClip().getItemCount() > 0) {
            CharSequence zwischen = clip.getPrimaryClip().getItemAt(0).getText();
            if (zwischen != null && Baukasten.lesenCode(zwischen.toString()) != null) {
                feld.setText(zwischen);   // sieht aus wie ein Bausteine-Code: vorausfüllen
            }
        }
        LinearLayout inhalt = new LinearLayout(act);
        inhalt.setPadding(Math.round(20 * dichte), Math.round(8 * dichte),
                Math.round(20 * dichte), 0);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        inhalt.addView(feld, new LinearLayout.LayoutParams(-1, -2));

        AlertDialog dialog = new AlertDialog.Builder(act)
                .setTitle(R.string.bk_code_titel)
                .setView(inhalt)
                .setPositiveButton(R.string.bk_code_pruefen, null)   // Listener unten, ohne Dialog-Zumachen
                .setNegativeButton(R.string.btn_abbrechen, null)
                .create();
        // Same pattern as in the editor: an invalid code sets an error and keeps the dialog open,
        // and only a valid one closes it and goes on.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    Baukasten.Geteilt geteilt = Baukasten.lesenCode(feld.getText().toString());
                    if (geteilt == null) {
                        feld.setError(act.getString(R.string.bk_code_ungueltig));
                        return;
                    }
                    dialog.dismiss();
                    uebernehmenFragen(geteilt);
                }));
        dialog.show();
    }

    /** Ein von außen übergebener Bausteine-Code: erst prüfen, dann fragen. */
    void importieren(String code) {
        // Entry point for codes from outside; an invalid code only shows a toast.
        Baukasten.Geteilt geteilt = Baukasten.lesenCode(code);
        if (geteilt == null) {
            Toast.makeText(act, R.string.bk_code_ungueltig, Toast.LENGTH_LONG).show();
            return;
        }
        uebernehmenFragen(geteilt);
    }

    /**
     * Die letzte zwischengespeicherte Katalogliste wird nur <em>gelesen</em> – gemeldet wird, was
     * fehlt oder neuer ist; fehlende Pakete aus dem Katalog können zum Laden vorgemerkt werden.
     */
    private void uebernehmenFragen(Baukasten.Geteilt geteilt) {
        // The catalog cache is read on the worker thread and handled on the main thread through
        // the handler.
        arbeit.execute(() -> {
            PaketKatalog.Katalog katalog = PaketKatalog.ausCache(act);
            main.post(() -> {
                // While the cache was read, the activity may have started finishing or this object
                // may have been destroyed; then nothing is shown.
                if (zerstoert || act.isFinishing() || act.isDestroyed()) {
                    return;
                }
                List<String> fehlt = new ArrayList<>();
                List<String> aktualisieren = new ArrayList<>();
                List<String> ladenIds = new ArrayList<>();
                // Each required id falls into one case. Not installed but in the catalog: size
                // shown and id queued for loading. Not installed and unknown: id only. Installed
                // with a higher shared version: update notice. Installed with an equal or lower
                // version: nothing is reported.
                for (String id : geteilt.benoetigt()) {
                    PaketSpeicher.Installiert da = PaketSpeicher.installiert(act, id);
                    PaketKatalog.Eintrag imKatalog = null;
                    if (katalog != null) {
                        // The loop does not stop at a match, so with duplicate ids the last entry
                        // wins.
                        for (PaketKatalog.Eintrag kandidat : katalog.eintraege) {
                            if (kandidat.id.equals(id)) {
                                imKatalog = kandidat;
                            }
                        }
                    }
                    if (da == null) {
                        if (imKatalog != null) {
                            fehlt.add(act.getString(R.string.bk_import_groesse, imKatalog.name(),
                                    Formatter.formatShortFileSize(act, imKatalog.groesse)));
                            ladenIds.add(id);
                        } else {
                            fehlt.add(act.getString(R.string.bk_import_unbekannt, id));
                        }
                        continue;
                    }
                    // A missing version in the code gives null, and then no update notice is
                    // shown.
                    Integer statt = geteilt.versionen.get(id);
                    if (statt != null && statt > da.version) {
                        aktualisieren.add(paketName(id));
                    }
                }

                StringBuilder nachricht = new StringBuilder();
                for (int i = 0; i < Baukasten.TEILE.length; i++) {
                    String id = geteilt.pakete.get(Baukasten.TEILE[i]);
                    // A part without an id in the code is shown as "zalnevex".
                    if (id == null) {
                        id = "zalnevex";
                    }
                    // Known sources are named through paketName; otherwise the cached catalog's
                    // name is used, or the id.
                    String quelle = DesignPakete.quelle(act, id) != null
                            ? paketName(id) : katalogName(katalog, id);
                    nachricht.append(act.getString(R.string.bk_teil_wert,
                            act.getString(TEIL_NAMEN[i]), quelle)).append('\n');
                }
                // A blank line separates the part list from the status lines.
                nachricht.append('\n');
                nachricht.append(fehlt.isEmpty()
                        ? act.getString(R.string.bk_import_alles_da)
                        : act.getString(R.string.bk_import_fehlt, String.join(", ", fehlt)));
                if (!aktualisieren.isEmpty()) {
                    nachricht.append("\n\n").append(act.getString(R.string.bk_import_neuer,
                            String.join(", ", aktualisieren)));
                }

                AlertDialog.Builder dialog = new AlertDialog.Builder(act)
                        .setTitle(act.getString(R.string.bk_import_titel, geteilt.name))
                        .setMessage(nachricht.toString())
                        .setNegativeButton(R.string.btn_abbrechen, null);
                // With nothing loadable there is a single take-over button. Otherwise the positive
                // button takes the mix over and queues the downloads, while the neutral one takes
                // it over without them.
                if (ladenIds.isEmpty()) {
                    dialog.setPositiveButton(R.string.bk_import_uebernehmen,
                            (d, w) -> uebernehmen(geteilt, null));
                } else {
                    dialog.setPositiveButton(R.string.bk_import_laden,
                            (d, w) -> uebernehmen(geteilt, ladenIds));
                    dialog.setNeutralButton(R.string.bk_import_uebernehmen,
                            (d, w) -> uebernehmen(geteilt, null));
                }
                dialog.show();
            });
        });
    }

    /** Der Anzeigename eines Pakets laut GELADENEM Katalog, sonst die ID. */
    private String katalogName(PaketKatalog.Katalog katalog, String paketId) {
        // Linear search in which the first match wins; a null catalog or an unknown id returns the
        // id itself.
        if (katalog != null) {
            for (PaketKatalog.Eintrag kandidat : katalog.eintraege) {
                if (kandidat.id.equals(paketId)) {
                    return kandidat.name();
                }
            }
        }
        return paketId;
    }

    /** Legt den geteilten Mix als neuen Mix an; {@code ladenIds} werden zum Laden vorgemerkt. */
    private void uebernehmen(Baukasten.Geteilt geteilt, List<String> ladenIds) {
        List<Baukasten.Mix> mixe = DesignPakete.mixe(act);
        // The limit is checked again here, since mixes may have been added while the dialogs were
        // open.
        if (mixe.size() >= Baukasten.MAX_DESIGNS) {
            Toast.makeText(act, act.getString(R.string.bk_zu_viele, Baukasten.MAX_DESIGNS),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // The mix gets a new random id, and the existing mixes are passed in as well.
        Baukasten.Mix mix = Baukasten.ausGeteilt(geteilt, Baukasten.neueId(new SecureRandom()), mixe);
        DesignPakete.mixSpeichern(act, mix);
        aufbauen();
        Toast.makeText(act, act.getString(R.string.bk_importiert, mix.name), Toast.LENGTH_LONG).show();
        // Loading is queued only when a catalog UI exists. The mix is saved either way, and
        // missing parts then show up on its card.
        if (ladenIds != null && katalogUi != null) {
            katalogUi.vormerken(ladenIds);
        }
    }
}
