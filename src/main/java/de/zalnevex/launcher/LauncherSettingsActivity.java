/*
 * Builds the launcher's settings screen in code as one scrolling column. Each control reads its
 * starting value from the shared LauncherPrefs and writes back through a setter when the user
 * changes it. Nearly every write follows the same pattern: stand() snapshots the settings first,
 * the setter runs, then geaendert() hands the snapshot to the undo bar. Small builders create and
 * style the views: sub, hint, abschnitt, toggle, radio, stepper and the button helpers. The
 * home-grid steppers and the preset tiles keep each other in step through a view tag and the
 * rasterMarkieren callback, and onResume refreshes the two status lines that depend on state
 * changed outside this screen.
 */
package de.zalnevex.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import de.zalnevex.launcher.model.AppInfo;
import de.zalnevex.launcher.model.LauncherModel;
import de.zalnevex.launcher.model.LauncherPrefs;
import de.zalnevex.launcher.model.PrefsStand;
import de.zalnevex.launcher.model.Rueckgaengig;
import de.zalnevex.launcher.ui.Kanten;
import de.zalnevex.launcher.ui.RueckgaengigLeiste;
import de.zalnevex.launcher.ui.Style;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.IntConsumer;

/**
 * Einstellungsseite des Launchers, in dunklen Farben.
 */
public final class LauncherSettingsActivity extends Activity {

    /**
     * Shared preference object taken from the LauncherModel in onCreate before any control is
     * built; every control below reads and writes through it.
     */
    private LauncherPrefs prefs;
    /**
     * Status line under the double-tap switch. It stays null until onCreate creates it, which is
     * why sperrStatusZeigen checks it first.
     */
    private TextView sperrStatus;
    /**
     * Label with the current number of empty home pages. It is created only at the end of
     * onCreate, so leereSeitenZeigen returns early before that.
     */
    private TextView leereSeiten;
    /**
     * Undo bar shared by all controls; geaendert offers nothing while it is null.
     */
    private RueckgaengigLeiste leiste;
    /** Markiert die Rasterkachel, die zu den gespeicherten Werten passt. */
    private Runnable rasterMarkieren;

    /** Leuchtschatten des Titels. */
    private static final int SCHATTEN = 0xFF66D9E7;

    /** Merkt den Stand vor einer Änderung, für «rückgängig». */
    private Rueckgaengig.Stand stand() {
        // Captures only the keys listed in LauncherPrefs.EINSTELLUNGEN from the raw preferences,
        // so undo restores those settings and no others. Callers take it before the setter runs;
        // taken afterwards, the snapshot would already hold the new value.
        return PrefsStand.merken(prefs.raw(), LauncherPrefs.EINSTELLUNGEN);
    }

    /** Bietet «rückgängig» für den gemerkten Stand an und nennt die Änderung. */
    private void geaendert(final CharSequence name, final Rueckgaengig.Stand vorher) {
        if (leiste == null) return;
        // The offer text is built from the changed control's label, such as the switch text or the
        // slider's current caption. The undo action itself only writes the snapshot back to the
        // raw preferences; the visible controls are brought up to date by the callback given to
        // the bar in onCreate.
        leiste.anbieten(getString(R.string.nll_rg_geaendert, name), "startbildschirm",
                () -> {
                    PrefsStand.zurueckschreiben(prefs.raw(), vorher);
                });
    }

    @Override
    protected void onDestroy() {
        // Lets the undo bar finish its own work before the activity is torn down.
        if (leiste != null) leiste.beenden();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows an offer that is still pending, then refreshes both status lines. The
        // accessibility service or the page layout may have changed while another screen was in
        // front.
        if (leiste != null) leiste.offenesZeigen();
        // Nach einem Besuch in den Systemeinstellungen: ist der Dienst nun an?
        sperrStatusZeigen();
        leereSeitenZeigen();
    }

    /** Zeigt, wie viele Seiten leer sind. */
    private void leereSeitenZeigen() {
        if (leereSeiten == null) return;
        // Asks the model for the count on every call instead of caching it, because the removal
        // button and the home screen can change it. Zero gets its own text; any other count, e.g.
        // 2, goes through the plural resource, with the number passed both as quantity and as
        // format argument.
        final int leer = LauncherModel.get(this).emptyPageCount();
        leereSeiten.setText(leer == 0
                ? getString(R.string.nll_remove_empty_pages_none)
                : getResources()
                        .getQuantityString(R.plurals.nll_empty_pages_count, leer, leer));
    }

    /** Zeigt unter dem Doppeltipp-Schalter entweder den Hinweis auf die fehlende
     *  Freigabe oder nur, was der Schalter tut. */
    private void sperrStatusZeigen() {
        if (sperrStatus == null) return;
        // braucht is true only when double-tap lock is on but the service reports off. Only then
        // does the line turn accent-coloured and become tappable, leading to the explanation page;
        // in every other case it shows the plain hint in the muted colour.
        final boolean an = SperrDienst.eingeschaltet(this);
        final boolean braucht = prefs.doubleTapLock() && !an;
        sperrStatus.setText(braucht ? R.string.nll_double_tap_lock_needs
                : R.string.nll_double_tap_lock_hint);
        sperrStatus.setTextColor(braucht ? 0xFF66D9E7 : 0xFFA8BAD3);
        sperrStatus.setClickable(braucht);
    }

    @Override
    protected void onCreate(final Bundle gespeichert) {
        super.onCreate(gespeichert);
        // Must be set here, before the first builder below reads a starting value from prefs.
        prefs = LauncherModel.get(this).prefs;
        // Apps and layout are needed by the hide dialog and the layout reset, also without home.
        LauncherModel.get(this).load(null);

        // fillViewport stretches the column to at least the screen height when the content is
        // short; the column gets double padding at the bottom.
        final ScrollView sz = new ScrollView(this);
        sz.setFillViewport(true);
        final LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        final int pad = Style.dpi(this, 20);
        c.setPadding(pad, pad, pad, pad * 2);
        sz.addView(c);
        setContentView(sz);
        // Leiste für «rückgängig»
        leiste = new RueckgaengigLeiste(this,
                0xFF66D9E7, 0xF20D1A30, 0xFFEDF5FF,
                Build.VERSION.SDK_INT >= 30,
                angebot -> {
                    // The callback handed to the bar shows a toast and calls recreate(). That runs
                    // onCreate again, so every switch, slider and tile is rebuilt from whatever
                    // the preferences hold at that moment.
                    Toast.makeText(this, R.string.nll_rg_zurueck, Toast.LENGTH_SHORT).show();
                    recreate();
                });
        if (Build.VERSION.SDK_INT >= 30) {
            // From API 30 the window stops fitting itself inside the system bars. The scroll view
            // and the column are then handed to Kanten.polstern.
            getWindow().setDecorFitsSystemWindows(false);
            Kanten.polstern(sz, c, 0);
        }

        // Kopfzeile: zurück und Hauptmenü.
        final LinearLayout kopf = new LinearLayout(this);
        kopf.setOrientation(LinearLayout.HORIZONTAL);
        final TextView zurueck = kopfKnopf(R.string.nll_kopf_zurueck);
        zurueck.setContentDescription(getString(R.string.nll_zurueck));
        // Back only finishes this screen; no setting is written.
        zurueck.setOnClickListener(v -> finish());
        kopf.addView(zurueck);
        final TextView hauptmenue = kopfKnopf(R.string.nll_kopf_hauptmenue);
        final LinearLayout.LayoutParams hmLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hmLp.setMarginStart(Style.dpi(this, 10));
        hauptmenue.setOnClickListener(v -> {
            // Die Design-App muss nicht installiert sein.
            final Intent haupt = new Intent()
                    .setClassName(getPackageName(), "de.zalnevex.design.MainActivity")
                    .putExtra("seite", "hauptmenue")
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The intent names an activity in this package by class name. If it is absent, the
            // exception is dropped and the screen still finishes. CLEAR_TOP together with
            // SINGLE_TOP brings a running instance forward instead of stacking a new one.
            try { startActivity(haupt); } catch (final ActivityNotFoundException ignoriert) {}
            finish();
        });
        kopf.addView(hauptmenue, hmLp);

        final LinearLayout.LayoutParams kopfLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        kopfLp.bottomMargin = Style.dpi(this, 12);
        c.addView(kopf, kopfLp);

        final TextView titel = new TextView(this);
        titel.setText(R.string.nll_settings_title);
        titel.setTextColor(0xFFEDF5FF);
        titel.setTextSize(28);
        titel.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        // A shadow with zero offset and a 14 dp radius in SCHATTEN draws a glow around the title.
        titel.setShadowLayer(Style.dp(this, 14), 0, 0, SCHATTEN);
        c.addView(titel);

        // ── Startseite ────────────────────────────────────────────────

        abschnitt(c, R.string.nll_section_home);

        sub(c, R.string.nll_layout);
        final RadioGroup layout = new RadioGroup(this);
        final RadioButton beide = radio(R.string.nll_layout_both);
        final RadioButton nurStart = radio(R.string.nll_layout_home_only);
        layout.addView(beide);
        layout.addView(nurStart);
        (prefs.nurStart() ? nurStart : beide).setChecked(true);
        // The initial check is set before this listener is attached, so opening the screen writes
        // nothing and offers no undo. The label of the newly checked button becomes the undo text.
        layout.setOnCheckedChangeListener((g, id) -> {
            final Rueckgaengig.Stand vorher = stand();
            prefs.setNurStart(id == nurStart.getId());
            geaendert(((RadioButton) g.findViewById(id)).getText(), vorher);
        });
        c.addView(layout);
        hint(c, R.string.nll_layout_home_only_hint);

        // toggle() wraps each of these lambdas in the snapshot-and-offer steps, so the lambdas
        // only call the setter.
        c.addView(toggle(R.string.nll_show_labels, prefs.labels(),
                (b, on) -> prefs.setLabels(on)));
        c.addView(toggle(R.string.nll_widget_labels, prefs.widgetLabels(),
                (b, on) -> prefs.setWidgetLabels(on)));
        hint(c, R.string.nll_widget_labels_hint);

        iconScale(c);

        sub(c, R.string.nll_grid_home);
        // Both steppers are built before the preset tiles, so the tiles can push values into them
        // through their tags. rasterMarkieren is still null during the steppers' first refresh,
        // and the null check in stepper allows for that.
        final View cols = stepper(R.string.nll_columns, prefs.cols(), LauncherPrefs.MIN_COLS, LauncherPrefs.MAX_COLS, prefs::setCols);
        final View rows = stepper(R.string.nll_rows, prefs.rows(), LauncherPrefs.MIN_ROWS, LauncherPrefs.MAX_ROWS, prefs::setRows);
        // Feste Kombinationen als Kacheln, die Schritter darunter für andere Raster.
        c.addView(rasterKacheln(cols, rows));
        c.addView(cols);
        c.addView(rows);
        hint(c, R.string.nll_dock_hint);

        sub(c, R.string.nll_grid_apps);
        // The drawer grid uses the same bounds as the home grid. These steppers also run
        // rasterMarkieren on every refresh, which only re-reads the home values and changes
        // nothing for them.
        c.addView(stepper(R.string.nll_columns, prefs.appsCols(), LauncherPrefs.MIN_COLS, LauncherPrefs.MAX_COLS, prefs::setAppsCols));
        c.addView(stepper(R.string.nll_rows, prefs.appsRows(), LauncherPrefs.MIN_ROWS, LauncherPrefs.MAX_ROWS, prefs::setAppsRows));

        // Drei oder vier Spalten im Ordner.
        sub(c, R.string.nll_grid_folder);
        final RadioGroup ordner = new RadioGroup(this);
        ordner.setOrientation(LinearLayout.HORIZONTAL);
        final RadioButton drei = radio(R.string.nll_folder_3x4);
        final RadioButton vier = radio(R.string.nll_folder_4x4);
        ordner.addView(drei, new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ordner.addView(vier, new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        (prefs.folderCols() == 4 ? vier : drei).setChecked(true);
        // Any stored value other than 4 shows the three-column choice; the listener only ever
        // writes 3 or 4.
        ordner.setOnCheckedChangeListener((g, id) -> {
            final Rueckgaengig.Stand vorher = stand();
            prefs.setFolderCols(id == vier.getId() ? 4 : 3);
            geaendert(getString(R.string.nll_grid_folder) + " "
                    + ((RadioButton) g.findViewById(id)).getText(), vorher);
        });
        c.addView(ordner);

        c.addView(toggle(R.string.nll_media_page, prefs.mediaPage(),
                (b, on) -> prefs.setMediaPage(on)));
        hint(c, R.string.nll_media_page_hint);

        badges(c);

        c.addView(toggle(R.string.nll_home_search, prefs.homeSearch(),
                (b, on) -> prefs.setHomeSearch(on)));
        hint(c, R.string.nll_home_search_hint);

        c.addView(toggle(R.string.nll_apps_button, prefs.appsButton(),
                (b, on) -> prefs.setAppsButton(on)));

        // Created before the lock switch because that switch's listener changes it, but added
        // after the lock hint so it appears below. While the layout is locked, it is disabled and
        // drawn at 45 % opacity.
        final View neueApps = toggle(R.string.nll_add_new_apps, prefs.addNewApps(),
                (b, on) -> prefs.setAddNewApps(on));
        neueApps.setEnabled(!prefs.layoutLocked());
        neueApps.setAlpha(prefs.layoutLocked() ? 0.45f : 1f);
        c.addView(toggle(R.string.nll_lock_layout, prefs.layoutLocked(), (b, on) -> {
            // Writes the lock first, then enables or dims the new-apps switch to match, so the two
            // never disagree on screen.
            prefs.setLayoutLocked(on);
            neueApps.setEnabled(!on);
            neueApps.setAlpha(on ? 0.45f : 1f);
        }));
        hint(c, R.string.nll_lock_layout_hint);
        c.addView(neueApps);

        hiddenApps(c);

        // Nach unten wischen: Benachrichtigungen haben Vorrang vor der Schublade.
        final View schubladeGleich = toggle(R.string.nll_swipe_apps_instead,
                "apps".equals(prefs.swipeDown()), (b, on) -> {
                    // Writes only "apps" or "keine". The switch is enabled only while
                    // notifications do not own the swipe-down gesture.
                    prefs.setSwipeDown(on ? "apps" : "keine");
                });
        // The stored swipe value has three states. The notifications switch stands for
        // "benachrichtigungen", and when that state is stored, the drawer switch starts disabled.
        final boolean mitBenachrichtigungen = "benachrichtigungen".equals(prefs.swipeDown());
        schubladeGleich.setEnabled(!mitBenachrichtigungen);
        schubladeGleich.setAlpha(mitBenachrichtigungen ? 0.45f : 1f);
        c.addView(toggle(R.string.nll_swipe_notifications_switch, mitBenachrichtigungen,
                (b, on) -> {
                    // Turning notifications off falls back on the drawer switch's current check:
                    // checked gives "apps", unchecked gives "keine". Its check can still be on
                    // from before, even while it was disabled.
                    prefs.setSwipeDown(on ? "benachrichtigungen"
                            : ((Switch) schubladeGleich).isChecked() ? "apps" : "keine");
                    schubladeGleich.setEnabled(!on);
                    schubladeGleich.setAlpha(on ? 0.45f : 1f);
                }));
        c.addView(schubladeGleich);
        c.addView(toggle(R.string.nll_panel_split, prefs.panelSplit(),
                (b, on) -> prefs.setPanelSplit(on)));
        hint(c, R.string.nll_panel_split_hint);
        hint(c, R.string.nll_swipe_up_hint);

        c.addView(toggle(R.string.nll_rotate, prefs.rotate(),
                (b, on) -> prefs.setRotate(on)));
        hint(c, R.string.nll_rotate_hint);

        // Doppeltippen sperrt; dafür muss der Dienst freigegeben sein.
        c.addView(toggle(R.string.nll_double_tap_lock, prefs.doubleTapLock(), (b, on) -> {
            // The setter runs first. If the service is off, turning the lock on opens the
            // explanation page at once. The status line is refreshed in both directions.
            prefs.setDoubleTapLock(on);
            // Eingeschaltet, ohne dass der Dienst läuft? Dann erklärt eine Seite die Freigabe.
            if (on && !SperrDienst.eingeschaltet(this)) {
                startActivity(new Intent(this, SperrErklaerungActivity.class));
            }
            sperrStatusZeigen();
        }));
        sperrStatus = new TextView(this);
        sperrStatus.setTextSize(13);
        sperrStatus.setPadding(0, 0, 0, Style.dpi(this, 6));
        sperrStatus.setOnClickListener(v ->
                startActivity(new Intent(this, SperrErklaerungActivity.class)));
        c.addView(sperrStatus);
        // Runs after setOnClickListener, which makes a view clickable by itself, so the clickable
        // flag ends up as braucht decides.
        sperrStatusZeigen();

        // ── Apps ──────────────────────────────────────────────────────

        abschnitt(c, R.string.nll_section_apps);

        appsBackground(c);

        sub(c, R.string.nll_sort_title);
        final RadioGroup sort = new RadioGroup(this);
        final RadioButton az = radio(R.string.nll_sort_az_short);
        final RadioButton eigen = radio(R.string.nll_sort_custom_short);
        sort.addView(az);
        sort.addView(eigen);
        ("custom".equals(prefs.appsSort()) ? eigen : az).setChecked(true);
        // The new sort mode is written together with the currently stored order, which is passed
        // along unchanged.
        sort.setOnCheckedChangeListener((g, id) -> {
            final Rueckgaengig.Stand vorher = stand();
            prefs.setAppsSort(id == eigen.getId() ? "custom" : "az", prefs.appsOrder());
            geaendert(getString(R.string.nll_sort_title), vorher);
        });
        c.addView(sort);
        hint(c, R.string.nll_sort_hint);

        c.addView(toggle(R.string.nll_apps_vertical, prefs.appsVertical(),
                (b, on) -> prefs.setAppsVertical(on)));
        hint(c, R.string.nll_apps_vertical_hint);

        c.addView(toggle(R.string.nll_web_search, prefs.webSearch(),
                (b, on) -> prefs.setWebSearch(on)));
        hint(c, R.string.nll_web_search_hint);

        c.addView(toggle(R.string.nll_search_history, prefs.searchHistory(),
                (b, on) -> prefs.setSearchHistory(on)));
        hint(c, R.string.nll_search_history_hint);

        // ── aurilo ────────────────────────────────────────────────────

        abschnitt(c, R.string.nll_section_aurilo);
        final RadioGroup icons = new RadioGroup(this);
        final RadioButton eigeneIcons = radio(R.string.nll_icons_zalnevex);
        final RadioButton orig = radio(R.string.nll_icons_original);
        icons.addView(eigeneIcons);
        icons.addView(orig);
        (prefs.zalnevexIcons() ? eigeneIcons : orig).setChecked(true);
        // Writes "zalnevex" or "original"; the starting check comes from zalnevexIcons().
        icons.setOnCheckedChangeListener((g, id) -> {
            final Rueckgaengig.Stand vorher = stand();
            prefs.setIconStyle(id == eigeneIcons.getId() ? "zalnevex" : "original");
            geaendert(((RadioButton) g.findViewById(id)).getText(), vorher);
        });
        c.addView(icons);

        // ── Über ──────────────────────────────────────────────────────
        abschnitt(c, R.string.nll_about_home);
        String version = "";
        try {
            // versionName can be null, and a failed lookup leaves the empty string. Both cases end
            // as an empty argument to the about text.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (final Exception ignoriert) {}
        final TextView about = new TextView(this);
        about.setText(getString(R.string.nll_about_version, version != null ? version : ""));
        about.setTextColor(0xFFA8BAD3);
        about.setTextSize(14);
        c.addView(about);

        // ── Das Raster räumen ────────────────────────────────────────
        abschnitt(c, R.string.nll_section_layout);
        final TextView reset = secondaryButton(R.string.nll_reset_layout);
        reset.setOnClickListener(v -> {
            // While the layout is locked, reset stops with a toast before any dialog is shown.
            if (prefs.layoutLocked()) {
                Toast.makeText(this, R.string.nll_locked_toast, Toast.LENGTH_SHORT).show();
                return;
            }
            // Yes passes resetLayout as the callback of load, so the reset runs only after the
            // model has loaded apps and layout.
            new AlertDialog.Builder(this, R.style.nll_Dialog)
                    .setMessage(R.string.nll_reset_confirm)
                    .setPositiveButton(R.string.nll_yes,
                            (d, w) -> LauncherModel.get(this).load(LauncherModel.get(this)::resetLayout))
                    .setNegativeButton(R.string.nll_cancel, null)
                    .show();
        });
        c.addView(reset);

        // Leere Seiten werden nur auf Antippen entfernt.
        final TextView leeren = secondaryButton(R.string.nll_remove_empty_pages);
        leeren.setOnClickListener(v -> {
            if (prefs.layoutLocked()) {
                Toast.makeText(this, R.string.nll_locked_toast, Toast.LENGTH_SHORT).show();
                return;
            }
            // removeEmptyPages returns how many pages it removed. Zero shows the same "none" text
            // as the status line; any other count uses the plural message. The status line is then
            // recounted.
            final int weg = LauncherModel.get(this).removeEmptyPages();
            Toast.makeText(this,
                    weg == 0 ? getString(R.string.nll_remove_empty_pages_none)
                            : getResources().getQuantityString(
                                    R.plurals.nll_empty_pages_removed, weg, weg),
                    Toast.LENGTH_SHORT).show();
            leereSeitenZeigen();
        });
        c.addView(leeren);
        // Created last in onCreate and filled at once; onResume refills it.
        leereSeiten = new TextView(this);
        leereSeiten.setTextColor(0xFFA8BAD3);
        leereSeiten.setTextSize(13);
        leereSeiten.setPadding(0, Style.dpi(this, 4), 0, Style.dpi(this, 6));
        c.addView(leereSeiten);
        leereSeitenZeigen();
    }

    // ── Bausteine ─────────────────────────────────────────────────

    /** Abdunkeln und Unschärfe des Fotos hinter der Schublade. */
    private void appsBackground(final LinearLayout c) {
        sub(c, R.string.nll_apps_bg);
        hint(c, R.string.nll_apps_bg_hint);

        final TextView stufe = new TextView(this);
        stufe.setTextColor(0xFFEDF5FF);
        stufe.setTextSize(16);
        // The caption shows the stored dim level; the listener keeps it in step with the thumb.
        stufe.setText(getString(R.string.nll_apps_dim, prefs.drawerDim()));
        stufe.setPadding(0, Style.dpi(this, 8), 0, 0);
        c.addView(stufe);

        // Rückgängig merkt den Stand beim Anfassen des Reglers; geschrieben wird
        // beim Loslassen oder, ohne Berührung, sofort.
        final SeekBar bar = new SeekBar(this);
        // The slider runs from 0 to MAX_DRAWER_DIM, and its position is written unchanged as the
        // dim level.
        bar.setMax(LauncherPrefs.MAX_DRAWER_DIM);
        bar.setProgress(prefs.drawerDim());
        bar.setProgressTintList(android.content.res.ColorStateList.valueOf(0xFF66D9E7));
        bar.setThumbTintList(android.content.res.ColorStateList.valueOf(0xFF66D9E7));
        bar.setContentDescription(getString(R.string.nll_apps_dim, prefs.drawerDim()));
        // One-element array, so the anonymous listener can hold and clear the snapshot. Null means
        // no touch drag is in progress.
        final Rueckgaengig.Stand[] vorher = new Rueckgaengig.Stand[1];
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // During a drag, mensch is true but vorher[0] is set, so only the caption follows the
            // thumb. For a keyboard step, vorher[0] is null and the value is written at once,
            // without an undo offer.
            @Override public void onProgressChanged(final SeekBar s, final int wert, final boolean mensch) {
                stufe.setText(getString(R.string.nll_apps_dim, wert));
                s.setContentDescription(stufe.getText());
                // Ohne Berührung (etwa per Tastatur) sofort schreiben.
                if (mensch && vorher[0] == null) prefs.setDrawerDim(wert);
            }
            // The snapshot is taken when the finger lands, before any value is written.
            @Override public void onStartTrackingTouch(final SeekBar s) { vorher[0] = stand(); }
            @Override public void onStopTrackingTouch(final SeekBar s) {
                // Writes the final position and offers undo with the current caption. It then
                // clears the snapshot, so the next keyboard change writes immediately again.
                prefs.setDrawerDim(s.getProgress());
                if (vorher[0] != null) geaendert(stufe.getText(), vorher[0]);
                vorher[0] = null;
            }
        });
        c.addView(bar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Style.dpi(this, 48)));

        sub(c, R.string.nll_apps_blur);
        // Queried once while the screen is built. Without blur support, the whole group is
        // disabled and dimmed, and a hint explains why.
        final boolean kannUnschaerfe = LauncherActivity.blurSupported(this);
        final RadioGroup g = new RadioGroup(this);
        g.setOrientation(LinearLayout.HORIZONTAL);
        final int[] namen = {R.string.nll_blur_off, R.string.nll_blur_light,
                R.string.nll_blur_medium, R.string.nll_blur_strong};
        final RadioButton[] knoepfe = new RadioButton[namen.length];
        for (int i = 0; i < namen.length; i++) {
            knoepfe[i] = radio(namen[i]);
            knoepfe[i].setTextSize(14);
            knoepfe[i].setEnabled(kannUnschaerfe);
            g.addView(knoepfe[i], new RadioGroup.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        // Without blur support, the first button is checked whatever is stored. Otherwise the
        // stored level is used directly as the button index, from 0 to 3.
        knoepfe[kannUnschaerfe ? prefs.drawerBlur() : 0].setChecked(true);
        g.setAlpha(kannUnschaerfe ? 1f : 0.45f);
        // Finds the index of the checked id and writes it as the blur level; the third button, for
        // example, writes 2.
        g.setOnCheckedChangeListener((group, id) -> {
            for (int i = 0; i < knoepfe.length; i++) {
                if (knoepfe[i].getId() == id) {
                    final Rueckgaengig.Stand vorher2 = stand();
                    prefs.setDrawerBlur(i);
                    geaendert(getString(R.string.nll_apps_blur) + " " + knoepfe[i].getText(), vorher2);
                }
            }
        });
        c.addView(g);
        if (!kannUnschaerfe) hint(c, R.string.nll_blur_unavailable);

        c.addView(toggle(R.string.nll_blur_window, prefs.blurWindow(),
                (b, on) -> prefs.setBlurWindow(on)));
        hint(c, R.string.nll_blur_window_hint);
    }

    private void iconScale(final LinearLayout c) {
        final TextView stufe = new TextView(this);
        stufe.setTextColor(0xFFEDF5FF);
        stufe.setTextSize(16);
        // Caption for the icon scale; the listener keeps it in step with the thumb.
        stufe.setText(getString(R.string.nll_icon_scale, prefs.iconScale()));
        stufe.setPadding(0, Style.dpi(this, 8), 0, 0);
        c.addView(stufe);
        // 80…120 % in Fünferschritten
        final SeekBar bar = new SeekBar(this);
        // Eight steps of 5 give nine positions: progress 0 is MIN_ICON_SCALE, and progress 8 is
        // MIN_ICON_SCALE + 40.
        bar.setMax(8);
        // Integer division rounds toward zero. A stored scale of MIN_ICON_SCALE + 12 puts the
        // thumb at 2, which the caption shows as MIN_ICON_SCALE + 10 once it moves.
        bar.setProgress((prefs.iconScale() - LauncherPrefs.MIN_ICON_SCALE) / 5);
        bar.setProgressTintList(android.content.res.ColorStateList.valueOf(0xFF66D9E7));
        bar.setThumbTintList(android.content.res.ColorStateList.valueOf(0xFF66D9E7));
        bar.setContentDescription(stufe.getText());
        final Rueckgaengig.Stand[] vorher = new Rueckgaengig.Stand[1];
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Same touch and keyboard split as the dim slider: the caption always follows, while
            // the stored scale changes here only when no touch snapshot is held.
            @Override public void onProgressChanged(final SeekBar s, final int wert, final boolean m) {
                stufe.setText(getString(R.string.nll_icon_scale, LauncherPrefs.MIN_ICON_SCALE + wert * 5));
                s.setContentDescription(stufe.getText());
                // Ohne Berührung (etwa per Tastatur) sofort schreiben.
                if (m && vorher[0] == null) prefs.setIconScale(LauncherPrefs.MIN_ICON_SCALE + wert * 5);
            }
            @Override public void onStartTrackingTouch(final SeekBar s) { vorher[0] = stand(); }
            @Override public void onStopTrackingTouch(final SeekBar s) {
                // After a touch the scale is written when the finger lifts, together with the undo offer.
                prefs.setIconScale(LauncherPrefs.MIN_ICON_SCALE + s.getProgress() * 5);
                if (vorher[0] != null) geaendert(stufe.getText(), vorher[0]);
                vorher[0] = null;
            }
        });
        c.addView(bar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Style.dpi(this, 48)));
    }

    private void badges(final LinearLayout c) {
        sub(c, R.string.nll_badges);
        // Ohne den Dienst abgeschaltet, nicht ausgeblendet.
        final boolean darf = badgeServiceDeclared();
        final RadioGroup g = new RadioGroup(this);
        g.setOrientation(LinearLayout.HORIZONTAL);
        // werte and namen pair up by index. If the stored value matches none of the three, no
        // button starts checked. The checks are set before the listener is attached.
        final String[] werte = {"aus", "punkt", "zahl"};
        final int[] namen = {R.string.nll_badges_off, R.string.nll_badges_dot, R.string.nll_badges_number};
        final RadioButton[] knoepfe = new RadioButton[3];
        for (int i = 0; i < 3; i++) {
            knoepfe[i] = radio(namen[i]);
            knoepfe[i].setEnabled(darf);
            g.addView(knoepfe[i], new RadioGroup.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            if (werte[i].equals(prefs.badges())) knoepfe[i].setChecked(true);
        }
        g.setAlpha(darf ? 1f : 0.45f);
        // Writes werte[i] for the checked button; the middle button, for example, writes "punkt".
        g.setOnCheckedChangeListener((group, id) -> {
            for (int i = 0; i < 3; i++)
                if (knoepfe[i].getId() == id) {
                    final Rueckgaengig.Stand vorher = stand();
                    prefs.setBadges(werte[i]);
                    geaendert(getString(R.string.nll_badges) + " " + knoepfe[i].getText(), vorher);
                }
        });
        c.addView(g);

        final View menueSchalter = toggle(R.string.nll_notif_menu, prefs.notifMenu(),
                (b, on) -> prefs.setNotifMenu(on));
        menueSchalter.setEnabled(darf);
        menueSchalter.setAlpha(darf ? 1f : 0.45f);
        c.addView(menueSchalter);
        // Führt zur Freigabe des Benachrichtigungszugriffs; zeigt auch, ob sie schon erteilt ist.
        final TextView knopf = secondaryButton(BadgeDienst.erlaubt(this)
                ? R.string.nll_notif_access_on : R.string.nll_notif_access);
        knopf.setEnabled(darf);
        knopf.setAlpha(darf ? 1f : 0.45f);
        knopf.setOnClickListener(v -> BadgeDienst.zugriffOeffnen(this));
        c.addView(knopf);
        hint(c, R.string.nll_notif_access_hint);
    }

    /** Ob der Badge-Dienst im Launcher deklariert ist. */
    private boolean badgeServiceDeclared() {
        // getServiceInfo throws when the component is not declared in the manifest, and any
        // exception here counts as not declared.
        try {
            getPackageManager().getServiceInfo(
                    new android.content.ComponentName(this, BadgeDienst.class), 0);
            return true;
        } catch (final Exception ignoriert) {
            return false;
        }
    }

    private void hiddenApps(final LinearLayout c) {
        final TextView knopf = secondaryButton(R.string.nll_hide_apps);
        c.addView(knopf);
        // Daneben die Zahl der ausgeblendeten Apps.
        final TextView zaehler = new TextView(this);
        zaehler.setTextColor(0xFFA8BAD3);
        zaehler.setTextSize(13);
        // The count comes from the hidden set at build time; the dialog's OK button rewrites this
        // text with the new count.
        zaehler.setText(getString(R.string.nll_hide_apps_count, prefs.hidden().size())
                + "  \u00b7  " + getString(R.string.nll_hide_apps_hint));
        zaehler.setPadding(0, 0, 0, Style.dpi(this, 6));
        c.addView(zaehler);

        // The dialog lists the apps only once the model has them.
        final View.OnClickListener zeigen = v -> {
            // Sorts a copy of the model's list case-insensitively by label, so the model's own
            // order is untouched. Each row starts checked when its app key is in the hidden set.
            final LauncherModel model = LauncherModel.get(this);
            final List<AppInfo> apps = new ArrayList<>(model.apps());
            apps.sort((x, y) -> x.label.compareToIgnoreCase(y.label));
            final Set<String> ausgeblendet = prefs.hidden();
            final String[] namen = new String[apps.size()];
            final boolean[] gesetzt = new boolean[apps.size()];
            for (int i = 0; i < apps.size(); i++) {
                namen[i] = apps.get(i).label;
                gesetzt[i] = ausgeblendet.contains(apps.get(i).key);
            }
            new AlertDialog.Builder(this, R.style.nll_Dialog)
                    .setTitle(R.string.nll_hide_apps)
                    .setMultiChoiceItems(namen, gesetzt, (d, i, an) -> gesetzt[i] = an)
                    .setPositiveButton(R.string.nll_ok, (d, w) -> {
                        // The stored hidden set is replaced by exactly the keys checked in this
                        // list. The snapshot is taken only when OK is pressed, just before
                        // setHidden.
                        final Set<String> neu = new HashSet<>();
                        for (int i = 0; i < apps.size(); i++)
                            if (gesetzt[i]) neu.add(apps.get(i).key);
                        final Rueckgaengig.Stand vorher = stand();
                        prefs.setHidden(neu);
                        zaehler.setText(getString(R.string.nll_hide_apps_count, neu.size())
                                + "  \u00b7  " + getString(R.string.nll_hide_apps_hint));
                        geaendert(getString(R.string.nll_hide_apps_count, neu.size()), vorher);
                    })
                    .setNegativeButton(R.string.nll_cancel, null)
                    .show();
        };
        // Loads the model first and builds the dialog from load's callback, so the list is made
        // from loaded apps.
        knopf.setOnClickListener(v -> LauncherModel.get(this).load(() -> zeigen.onClick(v)));
    }

    /** Überschrift für eine Untergruppe innerhalb eines Abschnitts. */
    private void sub(final LinearLayout c, final int text) {
        // Group heading with a 14 dp top margin that separates it from the control above.
        final TextView v = new TextView(this);
        v.setText(text);
        v.setTextColor(0xFF9CCCF6);
        v.setTextSize(14);
        v.setTypeface(Typeface.DEFAULT_BOLD);
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Style.dpi(this, 14);
        c.addView(v, lp);
    }

    /** Hinweistext unter einem Punkt. */
    private void hint(final LinearLayout c, final int text) {
        // Muted small text with 6 dp padding below, so it sits close to the control it explains.
        final TextView v = new TextView(this);
        v.setText(text);
        v.setTextColor(0xFFA8BAD3);
        v.setTextSize(13);
        v.setPadding(0, 0, 0, Style.dpi(this, 6));
        c.addView(v);
    }

    private void abschnitt(final LinearLayout c, final int text) {
        // Section heading in capitals with a 32 dp top margin, set further apart than group
        // headings.
        final TextView v = new TextView(this);
        v.setText(text);
        v.setTextColor(0xFF66D9E7);
        v.setTextSize(15);
        v.setTypeface(Typeface.DEFAULT_BOLD);
        v.setLetterSpacing(0.08f);
        v.setAllCaps(true);
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Style.dpi(this, 32);
        lp.bottomMargin = Style.dpi(this, 8);
        c.addView(v, lp);
    }

    private RadioButton radio(final int text) {
        final RadioButton r = new RadioButton(this);
        // Each button gets a fresh unique id, which the group listeners compare against to find
        // which button was checked.
        r.setId(View.generateViewId());
        r.setText(text);
        r.setTextColor(0xFFEDF5FF);
        r.setTextSize(16);
        r.setButtonTintList(android.content.res.ColorStateList.valueOf(0xFF66D9E7));
        r.setMinHeight(Style.dpi(this, 52));
        return r;
    }

    private View toggle(final int text, final boolean an,
                        final CompoundButton.OnCheckedChangeListener wie) {
        final Switch s = new Switch(this);
        s.setText(text);
        s.setTextColor(0xFFEDF5FF);
        s.setTextSize(16);
        // The starting state is set before the listener below is attached, so building the screen
        // writes nothing.
        s.setChecked(an);
        s.setMinHeight(Style.dpi(this, 56));
        s.setThumbTintList(new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{0xFF66D9E7, 0xFF7F93AD}));
        s.setTrackTintList(new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{0x8066D9E7, 0x407F93AD}));
        // Snapshot, then the caller's setter, then the offer, which uses the switch's own label as
        // its text.
        s.setOnCheckedChangeListener((b, on) -> {
            final Rueckgaengig.Stand vorher = stand();
            wie.onCheckedChanged(b, on);
            geaendert(b.getText(), vorher);
        });
        return s;
    }

    /**
     * Ein Stufenschalter mit Beschriftung und (−)(+). Tippen schreibt sofort in die
     * Einstellungen.
     */
    private View stepper(final int labelText, final int start, final int min, final int max,
                         final IntSetter wie) {
        final LinearLayout zeile = new LinearLayout(this);
        zeile.setGravity(Gravity.CENTER_VERTICAL);
        // The label takes all free width by weight 1, which pushes the round buttons to the right
        // edge.
        zeile.setMinimumHeight(Style.dpi(this, 56));

        final TextView label = new TextView(this);
        label.setTextColor(0xFFEDF5FF);
        label.setTextSize(16);
        label.setText(getString(labelText, start));
        zeile.addView(label, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // One-element array shared by minus, plus, the refresh and the tag consumer. It is the
        // stepper's own copy of the value, changed only here.
        final int[] wert = {start};
        final TextView minus = roundButton("\u2212");
        final TextView plus = roundButton("+");
        final Runnable aktualisieren = () -> {
            label.setText(getString(labelText, wert[0]));
            // Each button dims to 35 % at its bound; at max, for example, plus fades while minus
            // stays bright.
            minus.setAlpha(wert[0] > min ? 1f : 0.35f);
            plus.setAlpha(wert[0] < max ? 1f : 0.35f);
            if (rasterMarkieren != null) rasterMarkieren.run();
        };
        minus.setOnClickListener(v -> {
            // A tap at the bound does nothing. Otherwise the value is decremented first, then
            // written through the setter, and only then are the label and the undo offer updated.
            if (wert[0] > min) {
                final Rueckgaengig.Stand vorher = stand();
                wie.set(--wert[0]);
                aktualisieren.run();
                geaendert(label.getText(), vorher);
            }
        });
        plus.setOnClickListener(v -> {
            if (wert[0] < max) {
                final Rueckgaengig.Stand vorher = stand();
                wie.set(++wert[0]);
                aktualisieren.run();
                geaendert(label.getText(), vorher);
            }
        });
        // The first refresh shows the starting value and the bound opacities before any tap.
        aktualisieren.run();

        // Für rasterKacheln: setzt eine Kachel den Wert, zieht die Zeile nach.
        zeile.setTag((IntConsumer) neu -> { wert[0] = neu; aktualisieren.run(); });

        // The minus and plus buttons are 44 dp squares with a 12 dp gap between them.
        final int knopf = Style.dpi(this, 44);
        zeile.addView(minus, new LinearLayout.LayoutParams(knopf, knopf));
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(knopf, knopf);
        lp.leftMargin = Style.dpi(this, 12);
        zeile.addView(plus, lp);
        return zeile;
    }

    /**
     * Lets method references such as prefs::setCols serve as a stepper's write action.
     */
    private interface IntSetter { void set(int wert); }

    /** Vier feste Raster für die Startseite als Kacheln. */
    private View rasterKacheln(final View zeileCols, final View zeileRows) {
        // Four fixed presets as {columns, rows}.
        final int[][] raster = {{4, 5}, {4, 6}, {5, 5}, {5, 6}};
        final LinearLayout reihe = new LinearLayout(this);
        reihe.setOrientation(LinearLayout.HORIZONTAL);
        final java.util.List<RasterKachel> kacheln = new java.util.ArrayList<>();
        for (int i = 0; i < raster.length; i++) {
            final int sp = raster[i][0];
            final int ze = raster[i][1];
            final RasterKachel k = new RasterKachel(this, sp, ze);
            // A tile starts selected only when both stored values match it.
            k.setAusgewaehlt(prefs.cols() == sp && prefs.rows() == ze);
            k.setOnClickListener(v -> {
                final Rueckgaengig.Stand vorher = stand();
                // Both prefs are written before the steppers are updated, because their refresh
                // runs rasterMarkieren, which re-reads prefs. The tag consumers only update the
                // label and do not call the setter again.
                prefs.setCols(sp);
                prefs.setRows(ze);
                for (final RasterKachel x : kacheln) x.setAusgewaehlt(x == k);
                // Die Schritter darunter ziehen nach.
                if (zeileCols.getTag() instanceof IntConsumer) ((IntConsumer) zeileCols.getTag()).accept(sp);
                if (zeileRows.getTag() instanceof IntConsumer) ((IntConsumer) zeileRows.getTag()).accept(ze);
                geaendert(getString(R.string.nll_grid_presets) + " " + k.text(), vorher);
            });
            kacheln.add(k);
            final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, Style.dpi(this, 104), 1);
            lp.setMargins(Style.dpi(this, 4), Style.dpi(this, 4),
                    Style.dpi(this, 4), Style.dpi(this, 4));
            reihe.addView(k, lp);
        }
        // Marks the tile whose values equal the stored columns and rows. When the steppers reach a
        // grid with no preset, such as 6 × 5, no tile is marked.
        rasterMarkieren = () -> {
            for (final RasterKachel x : kacheln)
                x.setAusgewaehlt(prefs.cols() == x.cols && prefs.rows() == x.rows);
        };
        return reihe;
    }

    /** Eine Kachel, die ihr Raster als Punkte in einem Handyumriss zeichnet. */
    private static final class RasterKachel extends View {
        /**
         * Grid size this tile draws and stands for; rasterMarkieren compares these fields with the
         * stored values.
         */
        private final int cols;
        private final int rows;
        private boolean ausgewaehlt;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();

        RasterKachel(final android.content.Context kontext, final int spalten, final int zeilen) {
            super(kontext);
            cols = spalten;
            rows = zeilen;
            setClickable(true);
            setContentDescription(text());
        }

        /**
         * Builds the text, e.g. "4 × 5", used as the tile's caption, its content description and
         * part of the undo text.
         */
        String text() { return cols + " \u00d7 " + rows; }

        void setAusgewaehlt(final boolean an) {
            ausgewaehlt = an;
            // setSelected exposes the state to the view system as well as to drawing; invalidate
            // redraws the tile.
            setSelected(an);
            invalidate();
        }

        @Override
        protected void onDraw(final Canvas c) {
            final float dp = getResources().getDisplayMetrics().density;
            final float w = getWidth();
            final float h = getHeight();
            // Inset by one dp so the stroke, up to 2 dp wide, is not cut off at the view's edges.
            r.set(dp, dp, w - dp, h - dp);

            // Grundfläche und Rahmen – der Rahmen trägt die Auswahl.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(ausgewaehlt ? 0x3366D9E7 : 0xFF0B1629);
            c.drawRoundRect(r, 14 * dp, 14 * dp, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(ausgewaehlt ? 2 * dp : dp);
            paint.setColor(ausgewaehlt ? 0xFF66D9E7 : 0x5966D9E7);
            c.drawRoundRect(r, 14 * dp, 14 * dp, paint);

            // Das Raster im Kleinen, in einem Handyumriss.
            final float gitterH = h - 40 * dp;
            // The phone outline has fixed proportions. At the 104 dp tile height, gitterH is 64 dp
            // and gitterW is about 33.3 dp, centred horizontally and 10 dp from the top.
            final float gitterW = gitterH * 0.52f;
            final float gx = (w - gitterW) / 2f;
            final float gy = 10 * dp;
            paint.setStrokeWidth(dp);
            paint.setColor(0xFF7F93AD);
            r.set(gx, gy, gx + gitterW, gy + gitterH);
            c.drawRoundRect(r, 5 * dp, 5 * dp, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(ausgewaehlt ? 0xFF66D9E7 : 0xFFA8BAD3);
            final float fuge = 6 * dp;
            // A 6 dp gap is taken off before dividing the outline. For 4 × 5 that gives cells of
            // about 6.8 by 11.6 dp, with dots starting 3 dp inside the outline.
            final float zw = (gitterW - fuge) / cols;
            final float zh = (gitterH - fuge) / rows;
            // The dot radius is 26 % of the smaller cell side, so dense grids get smaller dots;
            // for 4 × 5 that is about 1.8 dp.
            final float p = Math.min(zw, zh) * 0.26f;
            for (int row = 0; row < rows; row++)
                for (int item = 0; item < cols; item++)
                    c.drawCircle(gx + 3 * dp + item * zw + zw / 2,
                            gy + 3 * dp + row * zh + zh / 2, p, paint);

            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(13 * dp);
            paint.setColor(ausgewaehlt ? 0xFF66D9E7 : 0xFFEDF5FF);
            // The caption is centred with its baseline 12 dp above the bottom edge, below the
            // outline.
            c.drawText(text(), w / 2, h - 12 * dp, paint);
        }
    }

    private TextView roundButton(final String t) {
        final TextView b = new TextView(this);
        b.setText(t);
        b.setGravity(Gravity.CENTER);
        b.setTextColor(0xFF66D9E7);
        b.setTextSize(22);
        b.setBackground(Style.pill(this, 0xFF0B1629, 0x8066D9E7));
        // The content description is the button's own sign, "−" or "+".
        b.setContentDescription(t);
        return b;
    }

    /** Zweitrangiger Knopf über die ganze Breite. */
    private TextView secondaryButton(final int text) {
        final TextView b = new TextView(this);
        b.setText(text);
        b.setGravity(Gravity.CENTER);
        b.setTextColor(0xFFEDF5FF);
        b.setTextSize(16);
        b.setMinHeight(Style.dpi(this, 52));
        b.setBackground(Style.pill(this, 0xD90D1A30, 0x8066D9E7));
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Style.dpi(this, 12);
        // The layout params, including the 12 dp top margin, are set on the view itself, so a
        // plain addView(b) keeps them.
        b.setLayoutParams(lp);
        return b;
    }

    /** Knopf oben in der Kopfzeile der Seite. */
    private TextView kopfKnopf(final int text) {
        final TextView b = new TextView(this);
        b.setText(text);
        b.setGravity(Gravity.CENTER);
        b.setTextColor(0xFF66D9E7);
        b.setTextSize(15);
        b.setTypeface(b.getTypeface(), android.graphics.Typeface.BOLD);
        b.setMinHeight(Style.dpi(this, 44));
        b.setPadding(Style.dpi(this, 14), 0, Style.dpi(this, 18), 0);
        b.setBackground(Style.pill(this, 0xD90D1A30, 0x8066D9E7));
        // Clickable and focusable, so the header buttons can be reached and pressed by keyboard as
        // well as by touch.
        b.setClickable(true);
        b.setFocusable(true);
        return b;
    }

}
