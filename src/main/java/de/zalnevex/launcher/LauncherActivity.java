/*
 * Runs the home screen, built in code inside a DragLayer root: pages of a Workspace, a page
 * indicator, the dock, a bar above the dock, the app drawer, and overlays for edit mode,
 * selection, drop targets and undo. Every model callback, resume after loading and edit toggle
 * rebuilds all views through bindAll. User actions change LauncherModel items and then call
 * model.commit. DragController reports drags through onDragStart, onDragMove, onDrop and
 * onDragEnd, which decide between cells, folders, the drop targets and reordering inside an open
 * folder. Adding a widget is a chain of activity results that carries wartendeId from
 * onWidgetPicked through binding and configuration to platzieren. Back presses close the topmost
 * layer first.
 */
package de.zalnevex.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ShortcutInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import de.zalnevex.launcher.model.AppInfo;
import de.zalnevex.launcher.model.AppNamen;
import de.zalnevex.launcher.model.AppOrder;
import de.zalnevex.launcher.model.AppOrdner;
import de.zalnevex.launcher.model.Auswahl;
import de.zalnevex.launcher.model.Badges;
import de.zalnevex.launcher.model.Buchstaben;
import de.zalnevex.launcher.model.Doppeltipp;
import de.zalnevex.launcher.model.Gesten;
import de.zalnevex.launcher.model.GridOccupancy;
import de.zalnevex.launcher.model.ItemInfo;
import de.zalnevex.launcher.model.LauncherModel;
import de.zalnevex.launcher.model.LauncherPrefs;
import de.zalnevex.launcher.model.MenuPlan;
import de.zalnevex.launcher.model.OrdnerFarben;
import de.zalnevex.launcher.model.Rueckgaengig;
import de.zalnevex.launcher.model.Querformat;
import de.zalnevex.launcher.model.Search;
import de.zalnevex.launcher.model.WidgetSizes;
import de.zalnevex.launcher.ui.CellLayout;
import de.zalnevex.launcher.ui.DragController;
import de.zalnevex.launcher.ui.DragLayer;
import de.zalnevex.launcher.ui.EditMode;
import de.zalnevex.launcher.ui.FolderView;
import de.zalnevex.launcher.ui.IconView;
import de.zalnevex.launcher.ui.Kanten;
import de.zalnevex.launcher.ui.MediaPage;
import de.zalnevex.launcher.ui.PageIndicator;
import de.zalnevex.launcher.ui.RueckgaengigLeiste;
import de.zalnevex.launcher.ui.SelectionBar;
import de.zalnevex.launcher.ui.StackView;
import de.zalnevex.launcher.ui.Style;
import de.zalnevex.launcher.ui.WidgetPicker;
import de.zalnevex.launcher.ui.Workspace;

/** Der Startbildschirm: Seiten mit Symbolen und Widgets, darunter das Dock. */
public final class LauncherActivity extends Activity implements LauncherModel.Listener,
        DragLayer.Host, Workspace.Listener, BadgeDienst.Beobachter, WidgetPicker.Callbacks,
        StackView.Listener, MediaPage.Callbacks, DragController.Handler, FolderView.Callbacks,
        EditMode.Callbacks, SelectionBar.Callbacks {

    /**
     * Request code checked in onActivityResult; results carrying it go to
     * NachtLauncher.onRoleResult.
     */
    static final int REQ_ROLE = 3;

    private LauncherModel model;
    private LauncherPrefs prefs;
    private DragLayer root;
    private Workspace ws;
    private CellLayout dock;
    private PageIndicator dots;
    /** Nur das erste Binden springt zur Startseite. */
    private boolean ersteBindung = true;

    /** Ob Fensterunschärfe hinter der App-Übersicht genutzt werden kann. */
    public static boolean blurSupported(Context c) {
        // Window blur exists only from Android S on, and even there the system can report
        // cross-window blur as switched off, so both checks are needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false;
        WindowManager wm = c.getSystemService(WindowManager.class);
        return wm != null && wm.isCrossWindowBlurEnabled();
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        model = LauncherModel.get(this);
        prefs = model.prefs;
        root = new DragLayer(this);
        root.setHost(this);
        ws = new Workspace(this);
        ws.setListener(this);
        dots = new PageIndicator(this);
        dock = new CellLayout(this, prefs.dockCols(), 1);
        dock.setBackground(Style.dockGlow(this));
        // The workspace gets a bottom margin of dock plus dots height (96 dp + 16 dp), so pages
        // end above both; uebersichtBinden later raises it again when the bar above the dock is
        // shown.
        int dockH = Style.dpi(this, 96), dotsH = Style.dpi(this, 16);
        FrameLayout.LayoutParams wl = new FrameLayout.LayoutParams(-1, -1);
        wl.bottomMargin = dockH + dotsH;
        root.addView(ws, wl);
        FrameLayout.LayoutParams pl = new FrameLayout.LayoutParams(-1, dotsH, Gravity.BOTTOM);
        pl.bottomMargin = dockH;
        root.addView(dots, pl);
        root.addView(dock, new FrameLayout.LayoutParams(-1, dockH, Gravity.BOTTOM));
        // Must come after ws and dots are added: it ends in uebersichtBinden, which casts their
        // layout params to FrameLayout.LayoutParams. Adding the drawer after the dock also makes
        // it draw over the dock.
        uebersichtBauen();
        setContentView(root);
        Kanten.polstern(root, root, 0);
        // Needs root.drag and ws from above. The edit bar, selection bar and drop area are added
        // after the drawer, so they draw on top of it.
        zusatzBauen();
        model.addListener(this);
        // The first bind happens in this load callback; onResume only rebinds once the model
        // reports it is loaded.
        model.load(this::bindAll);
        widgetAuftrag(getIntent());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The widget host listens only between onStart and onStop. Any runtime failure from it is
        // swallowed, so the screen still opens.
        try { model.widgetHost.startListening(); } catch (RuntimeException ignored) { }
        BadgeDienst.beobachten(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        try { model.widgetHost.stopListening(); } catch (RuntimeException ignored) { }
        BadgeDienst.entfernen(this);
        model.flush();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before loading finishes, the callback registered in onCreate does the first bind
        // instead.
        if (model.isLoaded()) bindAll();
        undo.offenesZeigen();
        // Re-checked on each resume, because notification access may have been granted in the
        // system settings meanwhile.
        hinweis();
    }

    @Override
    protected void onDestroy() {
        model.removeListener(this);
        undo.beenden();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        widgetAuftrag(intent);
        // Only a HOME intent after loading resets the screen; other new intents only get the
        // widget-picker check above.
        if (Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasCategory(Intent.CATEGORY_HOME)
                && model.isLoaded()) {
            if (media != null) media.close();
            uebersichtSchliessen(true);
            // Each zurueck call closes one layer (folder, then selection, then edit mode) and
            // returns false once nothing is left open.
            while (zurueck()) {
                // Ordner, Auswahl und Bearbeiten schließen nacheinander
            }
            // The jump to the home page is animated only while the window has focus.
            ws.snapTo(model.homePage(), hasWindowFocus());
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == REQ_ROLE) NachtLauncher.onRoleResult(this);
        if (req == REQ_BIND || req == REQ_CONFIG) widgetErgebnis(req, res);
    }

    @Override
    public void onBackPressed() {
        // Back closes the resize frame or widget picker first, then the media page or drawer, then
        // folder, selection or edit mode.
        if (!widgetZurueck() && !uebersichtZurueck()) zurueck();
    }

    // --- Binden -------------------------------------------------------------

    private void bindAll() {
        // Style.dpi(54) scaled by the iconScale percentage; if Style.dpi gives 108 px and the
        // scale is 120, the size is 108 * 120 / 100 = 129 px after integer division.
        int iconPx = Style.dpi(this, 54) * prefs.iconScale() / 100;
        model.setIconSizePx(iconPx);
        // At least one page is built even when the model has none.
        int pages = Math.max(1, model.pageCount());
        // Computed before the pages are built, because zelle reads quer to place each desktop
        // item.
        quer = querAufstellung(pages);
        ws.removeAllViews();
        for (int p = 0; p < pages; p++) {
            CellLayout cl = new CellLayout(this, prefs.cols(), prefs.rows());
            // In landscape every page takes the grid that Querformat derives from the portrait
            // columns and rows.
            if (quer != null) cl.setGrid(Querformat.spalten(prefs.cols(), prefs.rows()), Querformat.reihen(prefs.cols(), prefs.rows()));
            for (ItemInfo it : model.itemsIn(ItemInfo.CONTAINER_DESKTOP, p)) bindItem(cl, it, iconPx);
            ws.addView(cl);
        }
        dock.removeAllViews();
        dock.setGrid(prefs.dockCols(), 1);
        for (ItemInfo it : model.itemsIn(ItemInfo.CONTAINER_DOCK, 0)) bindItem(dock, it, iconPx);
        dots.setCount(pages);
        // Keeps the current page in range after pages vanish; on page 4 with only 3 pages left, it
        // snaps to page 2.
        ws.snapTo(Math.min(ws.currentPage(), pages - 1), false);
        // Only the first bind after creation jumps to the home page, and only while still on page
        // 0, so later rebinds keep the page the user is on.
        if (ersteBindung && ws.currentPage() == 0 && model.homePage() > 0) ws.snapTo(model.homePage(), false);
        ersteBindung = false;
        dots.setPosition(ws.currentPage());
        uebersichtBinden();
        // Runs after the real pages exist, so the extra "add page" page in edit mode ends up last.
        nachBinden();
    }

    private void bindItem(CellLayout cl, ItemInfo it, int iconPx) {
        CellLayout.LP lp = zelle(it);
        // In landscape zelle gives null for an item that has no slot in the arrangement, and the
        // item is then left off the page.
        if (lp == null) return;
        View v;
        if (it.type == ItemInfo.TYPE_WIDGET) {
            v = widgetView(it);
            // The placeholder view has no content description, so only real widgets get a label,
            // and only when the widgetLabels setting is on.
            if (prefs.widgetLabels() && v.getContentDescription() != null) lp.label = v.getContentDescription().toString();
        } else if (it.type == ItemInfo.TYPE_STACK) {
            v = stapelView(it);
            // A stack with no children produces no view and is skipped.
            if (v == null) return;
        } else {
            // Icons in the dock are built without labels.
            v = iconView(it, iconPx, cl != dock);
        }
        cl.addView(v, lp);
    }

    private View widgetView(ItemInfo it) {
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(this).getAppWidgetInfo(it.appWidgetId);
        View v;
        // A null provider info means the id has no provider behind it; a card with the
        // "unavailable" text stands in, still long-pressable so it can be removed.
        if (info == null) {
            TextView t = new TextView(this);
            t.setText(R.string.nll_widget_unavailable);
            t.setTextColor(Style.TEXT_GEDAEMPFT);
            t.setGravity(Gravity.CENTER);
            t.setBackground(Style.card(this, 18, 0x99));
            v = t;
        } else {
            AppWidgetHostView hv = model.widgetHost.createView(this, it.appWidgetId, info);
            hv.setContentDescription(info.loadLabel(getPackageManager()));
            v = hv;
        }
        // ansichtVon finds a widget's view by comparing this tag with the item by identity.
        v.setTag(it);
        v.setOnLongClickListener(x -> langDruck(x, it, null, DragController.SRC_WORKSPACE));
        return v;
    }

    private IconView iconView(ItemInfo it, int iconPx, boolean label) {
        IconView iv = new IconView(this);
        iv.item = it;
        iv.setIconSize(iconPx);
        if (it.type == ItemInfo.TYPE_FOLDER) {
            iv.setFolder(true);
            iv.setLabel(it.title == null ? "" : it.title, label && prefs.labels());
            iv.setFolderTint(OrdnerFarben.getoent(it.color, 0x99));
            // A large folder (spanX above 1) draws its icon at twice the normal size.
            if (it.spanX > 1) iv.setIconSize(iconPx * 2);
            List<ItemInfo> kids = model.folderChildren(it.id);
            // Loads previews for at most the first four children.
            for (int i = 0; i < Math.min(4, kids.size()); i++) {
                final int n = i;
                model.loadItemIcon(kids.get(i), b -> iv.setFolderPreview(n, b));
            }
        } else {
            iv.app = it.type == ItemInfo.TYPE_APP ? model.app(it.component, it.userSerial) : null;
            iv.setLabel(beschriftung(it, iv.app), label && prefs.labels());
            Object token = new Object();
            iv.iconToken = token;
            // The loaded bitmap is applied only if iconToken still holds this token, so giving the
            // view a new token makes a pending load a no-op.
            model.loadItemIcon(it, b -> { if (iv.iconToken == token) iv.setIcon(b); });
            badge(iv);
            // Apps of a paused work profile are drawn at 45 % opacity.
            if (pausiert(iv.app)) iv.setAlpha(0.45f);
        }
        iv.setOnClickListener(v -> tippen(iv));
        // The drag source depends on where the item lives: dock or workspace.
        iv.setOnLongClickListener(v -> langDruck(iv, it, iv.app, it.container == ItemInfo.CONTAINER_DOCK
                ? DragController.SRC_DOCK : DragController.SRC_WORKSPACE));
        return iv;
    }

    private String beschriftung(ItemInfo it, AppInfo app) {
        String original = app != null ? app.label : it.title != null ? it.title : "";
        // User-chosen names are looked up by the item id as text; without one, the app label, then
        // the item title, then "" is shown.
        return AppNamen.anzeige(prefs.appNames(), String.valueOf(it.id), original);
    }

    private void badge(IconView iv) {
        ItemInfo it = iv.item;
        // && binds tighter than ||: no badge when there is no item, when neither a package name
        // nor an app is known, or when badges are set to "aus".
        if (it == null || it.packageName == null && iv.app == null || "aus".equals(prefs.badges())) {
            iv.setBadge(0, false);
            return;
        }
        String pkg = iv.app != null ? iv.app.packageName() : it.packageName;
        // The second argument is true only in the "zahl" badge mode.
        iv.setBadge(BadgeDienst.zahl(pkg, it.userSerial), "zahl".equals(prefs.badges()));
    }

    private void oeffnen(IconView iv) {
        ItemInfo it = iv.item;
        Rect r = new Rect();
        // The icon's on-screen rectangle is passed as the source bounds of the launch.
        iv.getGlobalVisibleRect(r);
        try {
            if (it.type == ItemInfo.TYPE_APP) {
                AppInfo app = iv.app;
                if (app == null) { Toast.makeText(this, R.string.nll_app_unavailable, Toast.LENGTH_SHORT).show(); return; }
                // A paused work app is not started; the user gets a toast instead.
                if (pausiert(app)) { Toast.makeText(this, R.string.nll_work_paused, Toast.LENGTH_SHORT).show(); return; }
                model.launcherApps.startMainActivity(app.component, app.user, r, null);
                merken(app);
            } else if (it.type == ItemInfo.TYPE_SHORTCUT) {
                model.launcherApps.startShortcut(it.packageName, it.shortcutId, r, null,
                        model.userFor(it.userSerial));
            }
        } catch (RuntimeException e) {
            // Any runtime failure of the launch, for example a missing activity, ends in the same
            // "unavailable" toast.
            Toast.makeText(this, R.string.nll_app_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    // --- Modell -------------------------------------------------------------

    @Override public void onAppsChanged() { bindAll(); }
    @Override public void onLayoutChanged() { bindAll(); }
    @Override public void onLookChanged() { bindAll(); }

    @Override
    public void onBadgesChanged() {
        // Wrapped in runOnUiThread, so views are only touched on the main thread whatever thread
        // reports the change.
        runOnUiThread(() -> {
            for (int p = 0; p < ws.pageCount(); p++) badges(ws.page(p));
            badges(dock);
        });
    }

    private void badges(ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            if (g.getChildAt(i) instanceof IconView) badge((IconView) g.getChildAt(i));
        }
    }

    // --- Seiten und Gesten --------------------------------------------------

    @Override
    public void onPageSettled(int index) {
        dots.setPosition(index);
        if (bearbeiten) editUpdate(index);
    }

    @Override
    public void onScroll(float fractional, float wallpaperFraction) {
        dots.setPosition(fractional);
        WallpaperManager wm = WallpaperManager.getInstance(this);
        // One wallpaper step per page gap: with 3 pages each step is 0.5; with one page the step
        // is 1.
        wm.setWallpaperOffsetSteps(ws.pageCount() > 1 ? 1f / (ws.pageCount() - 1) : 1f, 1f);
        // The vertical wallpaper offset stays at the middle.
        wm.setWallpaperOffsets(ws.getWindowToken(), wallpaperFraction, 0.5f);
    }

    /** Auch mit „nur Startbildschirm“ wacht die Geste, dort öffnet nur das Wischen nach unten etwas. */
    @Override public boolean allowSwipeUp(float x, float y) { return model.isLoaded() && !drawerOffen && media == null; }
    /**
     * The gesture starts even with "nur Startbildschirm", but uebersichtErlaubt refuses then, so
     * drawerOffen stays false and the move and end callbacks below do nothing.
     */
    @Override public void onSwipeUpStart() { if (uebersichtErlaubt()) uebersichtZiehen(root.getHeight()); }
    @Override public void onSwipeUpMove(float dragPx) { if (drawerOffen) uebersichtZiehen(root.getHeight() + dragPx); }
    @Override public void onSwipeUpEnd(float velocity, boolean cancelled) { if (drawerOffen) uebersichtLoslassen(velocity, cancelled); }

    /** Nach unten wischen: Benachrichtigungen, rechts oben (mit geteiltem Feld) die Schnelleinstellungen, oder die Apps. */
    @Override
    public void onSwipeDown(float x) {
        String art = prefs.swipeDown();
        if (LauncherPrefs.SWIPE_APPS.equals(art)) {
            if (uebersichtErlaubt()) uebersichtZeigen();
        } else if (LauncherPrefs.SWIPE_NOTIFICATIONS.equals(art)) {
            // Gesten.schnellEinstellungen decides from the touch x, the width, the panel-split
            // setting and the layout direction whether this swipe means quick settings.
            boolean schnell = Gesten.schnellEinstellungen(x, root.getWidth(), prefs.panelSplit(),
                    root.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
            // SperrDienst is tried first; only when it returns false does NachtLauncher open the
            // panel.
            if (schnell && !SperrDienst.schnellEinstellungen()) NachtLauncher.expandQuickSettings(this);
            if (!schnell && !SperrDienst.benachrichtigungen()) NachtLauncher.expandNotifications(this);
        }
    }

    // --- Menü, Ziehen, Ordner, Auswahl, Bearbeiten ---------------------------

    /** Texte der MenuPlan-Aktionen, nach Aktions-Id. */
    private static final int[] AKTION_TEXT = {0, R.string.nll_menu_select, R.string.nll_menu_remove,
            R.string.nll_menu_add_home, R.string.nll_menu_uninstall, R.string.nll_menu_widgets,
            R.string.nll_menu_resize, R.string.nll_menu_folder_delete, R.string.nll_menu_enlarge,
            R.string.nll_menu_shrink, R.string.nll_menu_disable, R.string.nll_menu_widget_settings,
            R.string.nll_menu_stack, R.string.nll_menu_out_of_stack, R.string.nll_menu_out_of_folder,
            R.string.nll_menu_stack_edit, R.string.nll_menu_rename, R.string.nll_stack_remove_all};

    private EditMode edit;
    private SelectionBar selBar;
    private RueckgaengigLeiste undo;
    private LinearLayout ablage, hinweisKarte;
    private TextView ablageWeg, ablageDeinst;
    private FolderView openFolder;
    private AlertDialog menu;
    private boolean bearbeiten, waehlend;
    /** Item-Ids als Text; App-Schlüssel (mit «#») stehen für Apps der Übersicht ohne Platz. */
    final Auswahl<String> auswahl = new Auswahl<>();
    /**
     * Counts taps on free space itself; see leerTippen.
     */
    private final Doppeltipp tipp = new Doppeltipp();
    private IconView hover;
    private CellLayout hintIn;
    /**
     * Which screen edge the drag is at: -1 left, 1 right, 0 none.
     */
    private int kante;
    /**
     * Turns one page toward the edge the drag is at, then repeats every 700 ms while the drag
     * stays there; it stops once kante is 0 or no drag is active.
     */
    private final Runnable kantenLauf = new Runnable() {
        @Override public void run() {
            if (kante == 0 || !root.drag.isDragging()) return;
            ws.scrollPageBy(kante);
            root.postDelayed(this, 700);
        }
    };

    /** Aus onCreate: Bearbeiten, Auswahl, Ablage, Rückgängig und die Gesten auf freier Fläche. */
    private void zusatzBauen() {
        // This activity receives all drag callbacks of the DragLayer.
        root.drag.setHandler(this);
        edit = new EditMode(this);
        edit.setCallbacks(this);
        root.addView(edit, new FrameLayout.LayoutParams(-1, -1));
        selBar = new SelectionBar(this);
        selBar.setCallbacks(this);
        selBar.layoutFor(0, 0);
        root.addView(selBar, new FrameLayout.LayoutParams(-1, -1));
        ablage = new LinearLayout(this);
        ablage.setBackground(Style.card(this, 22, 235));
        ablageWeg = ablageZiel(R.drawable.nll_ic_entfernen, R.string.nll_drop_remove);
        ablageDeinst = ablageZiel(R.drawable.nll_ic_papierkorb, R.string.nll_drop_uninstall);
        ablage.setVisibility(View.GONE);
        FrameLayout.LayoutParams al = new FrameLayout.LayoutParams(-1, Style.dpi(this, 48), Gravity.TOP);
        al.leftMargin = al.rightMargin = Style.dpi(this, 12);
        root.addView(ablage, al);
        undo = new RueckgaengigLeiste(this, Style.AKZENT, 0xF20D1A30, Style.TEXT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R, null);
        GestureDetector g = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onSingleTapUp(MotionEvent e) { leerTippen(e); return true; }
            @Override public void onLongPress(MotionEvent e) { leerLang(); }
        });
        // Doppeltipps zählt Doppeltipp selbst; so meldet jeder Tipp onSingleTapUp.
        g.setOnDoubleTapListener(null);
        // The detector only watches: returning false leaves the touch to the workspace, so paging
        // still works.
        ws.setOnTouchListener((v, e) -> { g.onTouchEvent(e); return false; });
    }

    private TextView ablageZiel(int bild, int text) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextColor(Style.TEXT);
        t.setGravity(Gravity.CENTER);
        t.setCompoundDrawablesRelativeWithIntrinsicBounds(bild, 0, 0, 0);
        t.setCompoundDrawableTintList(ColorStateList.valueOf(Style.TEXT));
        t.setCompoundDrawablePadding(Style.dpi(this, 8));
        ablage.addView(t, new LinearLayout.LayoutParams(0, -1, 1f));
        return t;
    }

    /** Nach jedem Binden: Seitenrahmen und «Seite hinzufügen», offener Ordner, Auswahlzeichen. */
    private void nachBinden() {
        if (bearbeiten) {
            // In edit mode every page gets a frame, and a 1x1 page that adds a page on tap is
            // appended after the real pages. Its index equals model.pageCount(), which editUpdate
            // and leerLang rely on.
            for (int p = 0; p < ws.pageCount(); p++) ws.page(p).setBackground(EditMode.pageFrame(this));
            CellLayout plus = new CellLayout(this, 1, 1);
            plus.setBackground(EditMode.pageFrame(this));
            TextView t = new TextView(this);
            t.setText(R.string.nll_edit_add_page);
            t.setTextColor(Style.TEXT);
            t.setTextSize(16);
            t.setGravity(Gravity.CENTER);
            t.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nll_ic_plus, 0, 0);
            FrameLayout flaeche = new FrameLayout(this);
            flaeche.addView(t, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
            flaeche.setOnClickListener(v -> model.addPage());
            plus.addView(flaeche, new CellLayout.LP(0, 0, 1, 1));
            ws.addView(plus);
        }
        if (openFolder != null) {
            // An open folder closes at once if the model no longer holds that same folder object,
            // by identity; otherwise its contents are rebuilt.
            if (model.findById(openFolder.folder.id) != openFolder.folder) openFolder.closeNow();
            else ordnerFuellen();
        }
        markieren();
    }

    private boolean pausiert(AppInfo a) {
        // Only work-profile apps can count as paused, when their user is in quiet mode.
        return a != null && a.work && model.userManager.isQuietModeEnabled(a.user);
    }

    private static boolean deinstallierbar(AppInfo a) {
        // Apps carrying FLAG_SYSTEM count as not uninstallable.
        return (a.info.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) == 0;
    }

    private String name(ItemInfo it, AppInfo app) {
        AppWidgetProviderInfo w = it != null && it.type == ItemInfo.TYPE_WIDGET
                ? AppWidgetManager.getInstance(this).getAppWidgetInfo(it.appWidgetId) : null;
        // Widgets show the provider label, drawer apps (no item) the app label, and everything
        // else the display name with any user rename.
        return w != null ? w.loadLabel(getPackageManager()) : it == null ? app.label : beschriftung(it, app);
    }

    private void tippen(IconView iv) {
        // In selection mode a tap on a selectable item toggles it instead of opening.
        if (waehlend && Auswahl.auswaehlbar(iv.item)) {
            auswahl.umschalten(String.valueOf(iv.item.id));
            markieren();
        } else if (iv.item.type == ItemInfo.TYPE_FOLDER) {
            ordnerZeigen(iv);
        } else {
            oeffnen(iv);
        }
    }

    // Menü

    /** Langer Druck auf ein Symbol oder Widget (item null = App der Übersicht): Ziehen vorbereiten, Menü zeigen. */
    boolean langDruck(View v, ItemInfo it, AppInfo app, int quelle) {
        // The drag is armed before the menu opens, so moving the finger can still start a drag;
        // onDragStart then dismisses the menu.
        root.drag.arm(v, it, app, quelle);
        if (waehlend) {
            // When the pressed item is part of the selection, the drag carries the whole selected
            // group.
            if (it != null && auswahl.enthaelt(String.valueOf(it.id))) root.drag.setArmedCount(gruppe().size());
            return true;
        }
        MenuPlan.Lage l = new MenuPlan.Lage();
        l.quelle = quelle;
        l.typ = it != null ? it.type : ItemInfo.TYPE_APP;
        l.hatApp = app != null;
        l.system = app != null && !deinstallierbar(app);
        l.deinstallierbar = app != null && !l.system;
        l.gesperrt = prefs.layoutLocked();
        l.nurStart = prefs.nurStart();
        // imAppOrdner only applies to drawer apps (no item) whose key sits in one of the drawer
        // folders.
        l.imAppOrdner = it == null && app != null
                && AppOrdner.enthalten(AppOrdner.lesen(prefs.drawerFolders())).contains(app.key);
        l.umbenennbar = it != null && (it.type == ItemInfo.TYPE_APP || it.type == ItemInfo.TYPE_SHORTCUT);
        l.hatWidgets = app != null && !AppWidgetManager.getInstance(this)
                .getInstalledProvidersForPackage(app.packageName(), app.user).isEmpty();
        l.gross = it != null && it.spanX == 2;
        if (it != null && it.type == ItemInfo.TYPE_WIDGET) {
            AppWidgetProviderInfo info = AppWidgetManager.getInstance(this).getAppWidgetInfo(it.appWidgetId);
            // A non-negative container is the id of a parent item, here a stack.
            l.imStapel = it.container >= 0;
            l.groesseAenderbar = info != null && info.resizeMode != 0;
            l.konfigurierbar = info != null && info.configure != null;
        }
        // Menu rows come in this order: app shortcuts, then actions, then app info. With 2
        // shortcuts and 3 actions, rows 0–1 start shortcuts, rows 2–4 map to actions.get(w - 2),
        // and row 5 opens app info.
        List<Integer> aktionen = MenuPlan.aktionen(l);
        List<ShortcutInfo> kurz = MenuPlan.verknuepfungen(l) ? model.shortcutsFor(app) : Collections.emptyList();
        List<CharSequence> namen = new ArrayList<>();
        for (ShortcutInfo s : kurz) namen.add(s.getShortLabel());
        for (int a : aktionen) namen.add(getString(AKTION_TEXT[a]));
        if (MenuPlan.infoKnopf(l)) namen.add(getString(R.string.nll_menu_app_info));
        // With nothing to offer no menu is shown, but the long press still counts as handled.
        if (namen.isEmpty()) return true;
        menu = new AlertDialog.Builder(this, R.style.nll_Dialog).setTitle(name(it, app))
                .setItems(namen.toArray(new CharSequence[0]), (d, w) -> {
                    if (w < kurz.size()) verknuepfungStarten(kurz.get(w));
                    else if (w < kurz.size() + aktionen.size()) aktion(aktionen.get(w - kurz.size()), it, app);
                    else appInfo(app);
                }).show();
        return true;
    }

    private void aktion(int a, ItemInfo it, AppInfo app) {
        if (a == MenuPlan.AUSWAEHLEN) {
            // Selection keys are the item id as text, or the app key for a drawer app.
            auswahlStarten(it != null ? String.valueOf(it.id) : app.key);
        } else if (a == MenuPlan.ENTFERNEN) {
            entfernen(Collections.singletonList(it), name(it, app));
        } else if (a == MenuPlan.ZUM_START) {
            aufStart(Collections.singletonList(app));
        } else if (a == MenuPlan.DEINSTALLIEREN) {
            deinstallieren(app);
        } else if (a == MenuPlan.DEAKTIVIEREN) {
            appInfo(app);
            Toast.makeText(this, R.string.nll_disable_hint, Toast.LENGTH_LONG).show();
        } else if (a == MenuPlan.ORDNER_LOESCHEN) {
            new AlertDialog.Builder(this, R.style.nll_Dialog).setMessage(R.string.nll_folder_delete_confirm)
                    .setNegativeButton(R.string.nll_cancel, null)
                    .setPositiveButton(R.string.nll_menu_folder_delete, (d, w) -> ordnerAufloesen(it)).show();
        } else if (a == MenuPlan.VERGROESSERN || a == MenuPlan.VERKLEINERN) {
            // setFolderLarge returns false when the larger folder does not fit, and then nothing
            // is committed.
            if (model.setFolderLarge(it, a == MenuPlan.VERGROESSERN)) model.commit();
            else Toast.makeText(this, R.string.nll_no_space, Toast.LENGTH_SHORT).show();
        } else if (a == MenuPlan.UMBENENNEN) {
            umbenennen(it, app);
        } else if (a == MenuPlan.AUS_ORDNER) {
            List<AppOrdner.Ordner> o = AppOrdner.lesen(prefs.drawerFolders());
            // The app key leaves every drawer folder; aufraeumen then tidies the list before it is
            // written back to the settings.
            for (AppOrdner.Ordner f : o) f.apps.remove(app.key);
            AppOrdner.aufraeumen(o, null);
            prefs.setDrawerFolders(AppOrdner.schreiben(o));
        } else {
            // All remaining ids are widget actions; a drawer app gets a fresh app item, so
            // widgetAktion can read its package.
            widgetAktion(a, it != null ? it : model.createAppItem(app));
        }
    }

    private void verknuepfungStarten(ShortcutInfo s) {
        try {
            model.launcherApps.startShortcut(s, null, null);
        } catch (RuntimeException e) {
            Toast.makeText(this, R.string.nll_shortcut_disabled, Toast.LENGTH_SHORT).show();
        }
    }

    private void appInfo(AppInfo app) {
        try {
            model.launcherApps.startAppDetailsActivity(app.component, app.user, null, null);
        } catch (RuntimeException e) {
            Toast.makeText(this, R.string.nll_app_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    private void deinstallieren(AppInfo app) {
        try {
            startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + app.packageName()))
                    .putExtra(Intent.EXTRA_USER, app.user));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.nll_app_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    /** Nimmt Einträge vom Startbildschirm; die Leiste bietet «rückgängig» an. Die Ids entfernter
     *  Widgets gibt der Host erst frei, wenn das Angebot abgelaufen ist. */
    private void entfernen(List<ItemInfo> weg, String name) {
        // Copies are taken before anything changes: each removed item, its folder children, and a
        // parent with all of its children. Undo can then put all of them back in place.
        List<ItemInfo> vorher = new ArrayList<>();
        for (ItemInfo it : weg) {
            // These copies are made before the loop below clears appWidgetId, so restored widgets
            // keep their bound ids.
            vorher.add(it.copy());
            for (ItemInfo k : model.folderChildren(it.id)) vorher.add(k.copy());
            ItemInfo eltern = it.container >= 0 ? model.findById(it.container) : null;
            if (eltern != null) {
                vorher.add(eltern.copy());
                for (ItemInfo k : model.folderChildren(eltern.id)) vorher.add(k.copy());
            }
        }
        List<Integer> ids = new ArrayList<>();
        for (ItemInfo it : weg) {
            List<ItemInfo> teile = new ArrayList<>(model.folderChildren(it.id));
            teile.add(it);
            for (ItemInfo w : teile) {
                if (w.type != ItemInfo.TYPE_WIDGET || w.appWidgetId < 0) continue;
                ids.add(w.appWidgetId);
                w.appWidgetId = -1; // so remove keeps the id bound while undo is offered
            }
        }
        for (ItemInfo it : weg) model.remove(it);
        model.commit();
        // A one-element array lets the undo lambda tell the delayed deletion that it ran.
        boolean[] zurueck = {false};
        // After Rueckgaengig.DAUER_MS the widget ids are released, unless undo was used first.
        if (!ids.isEmpty()) root.postDelayed(() -> {
            if (!zurueck[0]) for (int id : ids) model.widgetHost.deleteAppWidgetId(id);
        }, Rueckgaengig.DAUER_MS);
        undo.anbieten(getString(R.string.nll_menu_remove) + ": " + name, "startbildschirm", () -> {
            zurueck[0] = true;
            for (ItemInfo c : vorher) {
                ItemInfo da = model.findById(c.id);
                // Items gone from the model are added back; items still present only get their
                // container, position, spans and rank restored.
                if (da == null) {
                    model.add(c);
                    // Restored shortcuts are synced with the launcher's pinned shortcuts of that
                    // package and user.
                    if (c.type == ItemInfo.TYPE_SHORTCUT) model.syncPinnedShortcuts(c.packageName, c.userSerial);
                } else {
                    da.container = c.container; da.screen = c.screen; da.cellX = c.cellX; da.cellY = c.cellY;
                    da.spanX = c.spanX; da.spanY = c.spanY; da.rank = c.rank;
                }
            }
            model.commit();
        });
    }

    private void aufStart(List<AppInfo> apps) {
        for (AppInfo a : apps) {
            // findSpot's result is passed in move's order of screen, cellX, cellY, searching from
            // the current page.
            int[] p = model.findSpot(1, 1, ws.currentPage());
            model.move(model.createAppItem(a), ItemInfo.CONTAINER_DESKTOP, p[0], p[1], p[2]);
        }
        model.commit();
        Toast.makeText(this, R.string.nll_sel_added, Toast.LENGTH_SHORT).show();
    }

    /** Die Apps kommen auf freie Plätze, das letzte Kind nimmt den Platz des Ordners ein. */
    private void ordnerAufloesen(ItemInfo ordner) {
        List<ItemInfo> kinder = model.folderChildren(ordner.id);
        // The loop stops one short, so the last child is not moved here.
        for (int i = 0; i < kinder.size() - 1; i++) {
            // Free spots are searched from the folder's own page when it is on the desktop,
            // otherwise from page 0.
            int[] p = model.findSpot(1, 1, ordner.container == ItemInfo.CONTAINER_DESKTOP ? ordner.screen : 0);
            model.move(kinder.get(i), ItemInfo.CONTAINER_DESKTOP, p[0], p[1], p[2]);
        }
        model.commit();
    }

    private void umbenennen(ItemInfo it, AppInfo app) {
        // Renames are stored under the item id, so two icons of the same app can carry different
        // names.
        String key = String.valueOf(it.id);
        String original = app != null ? app.label : it.title != null ? it.title : "";
        EditText feld = new EditText(this);
        feld.setSingleLine(true);
        feld.setHint(R.string.nll_rename_hint);
        feld.setText(beschriftung(it, app));
        feld.selectAll();
        new AlertDialog.Builder(this, R.style.nll_Dialog).setTitle(R.string.nll_rename_title)
                .setMessage(getString(R.string.nll_rename_original) + ": " + original)
                .setView(feld)
                .setPositiveButton(R.string.nll_rename, (d, w) -> namenSetzen(key, feld.getText().toString(), original))
                .setNeutralButton(R.string.nll_rename_reset, (d, w) -> namenSetzen(key, "", original))
                .setNegativeButton(R.string.nll_cancel, null).show();
    }

    private void namenSetzen(String key, String neu, String original) {
        Map<String, String> namen = prefs.appNames();
        // When AppNamen.setzen returns false, nothing is saved and no toast appears.
        if (!AppNamen.setzen(namen, key, neu, original)) return;
        prefs.setAppNames(namen);
        Toast.makeText(this, R.string.nll_rename_done, Toast.LENGTH_SHORT).show();
    }

    // Ziehen

    @Override
    public void onDragStart(DragController.DragInfo d) {
        if (menu != null) menu.dismiss();
        ablageMarkieren(ablageWeg, false);
        ablageMarkieren(ablageDeinst, false);
        // "Remove" is offered only for items on the home screen; "uninstall" only for apps without
        // FLAG_SYSTEM.
        ablageWeg.setVisibility(d.item != null ? View.VISIBLE : View.GONE);
        ablageDeinst.setVisibility(d.app != null && deinstallierbar(d.app) ? View.VISIBLE : View.GONE);
        ablage.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDragMove(DragController.DragInfo d, float x, float y) {
        ablageMarkieren(ablageWeg, trifft(ablageWeg, x, y));
        ablageMarkieren(ablageDeinst, trifft(ablageDeinst, x, y));
        if (hintIn != null) hintIn.clearHint();
        hintIn = null;
        if (openFolder != null) {
            // Moving over the open folder's panel keeps it open; leaving the panel closes it at
            // once, and the drag goes on over the page.
            if (trifft(openFolder.getChildAt(0), x, y)) return;
            openFolder.closeNow();
        }
        CellLayout cl = zielLayout(y);
        int rand = Style.dpi(this, 28);
        // Within 28 dp of the left or right edge the page turns; the dock never turns pages.
        int k = cl == dock ? 0 : x < rand ? -1 : x > root.getWidth() - rand ? 1 : 0;
        // The timer restarts only when the edge changes: the first turn comes after 600 ms, then
        // kantenLauf repeats every 700 ms.
        if (k != kante) {
            kante = k;
            root.removeCallbacks(kantenLauf);
            if (k != 0) root.postDelayed(kantenLauf, 600);
        }
        ItemInfo it = d.item;
        int[] c = zielZelle(cl, it, d, x, y);
        View unter = cl.childAtCell(c[0], c[1]);
        // When dropping here would make or fill a folder, that icon is highlighted and no cell
        // hint is shown.
        hoverSetzen(ordnerZiel(unter, it, d) != null ? (IconView) unter : null);
        if (hover != null) return;
        int sx = it == null ? 1 : it.spanX, sy = it == null ? 1 : it.spanY;
        GridOccupancy occ = model.occupancy(cl == dock ? ItemInfo.CONTAINER_DOCK : ItemInfo.CONTAINER_DESKTOP,
                cl == dock ? 0 : ws.currentPage(), it);
        // An occupied cell falls back to the nearest free place for the item's spans; with none,
        // no hint appears.
        int[] p = occ.isFree(c[0], c[1], sx, sy) ? c : occ.findNearest(c[0], c[1], sx, sy);
        if (p == null) return;
        hintIn = cl;
        cl.showHint(p[0], p[1], sx, sy);
    }

    @Override
    public Rect onDrop(DragController.DragInfo d, float x, float y) {
        // The uninstall target is checked before the lock, so it works even with a locked layout.
        if (trifft(ablageDeinst, x, y)) {
            deinstallieren(d.app);
            return null;
        }
        // A locked layout or landscape refuses every placement, and the toast explains which one
        // applies.
        if (prefs.layoutLocked() || quer != null) {
            Toast.makeText(this, quer != null ? R.string.nll_landscape_edit_hint : R.string.nll_locked_toast,
                    Toast.LENGTH_SHORT).show();
            return null;
        }
        // In a group drag, the other selected items move together with the dragged one.
        List<ItemInfo> mit = d.count > 1 && d.item != null ? Auswahl.mitziehen(gruppe(), d.item.id) : Collections.emptyList();
        if (trifft(ablageWeg, x, y)) {
            d.removed = true;
            List<ItemInfo> weg = new ArrayList<>(mit);
            // The dragged item goes first in the list, so entfernen snapshots and removes it like
            // the rest.
            weg.add(0, d.item);
            entfernen(weg, mit.isEmpty() ? name(d.item, d.app)
                    : getResources().getQuantityString(R.plurals.nll_sel_count, weg.size(), weg.size()));
            if (waehlend) auswahlEnde();
            return null;
        }
        if (openFolder != null) return umsortieren(d, x, y);
        // A drawer app gets a new app item here, placed like any other.
        ItemInfo it = d.item != null ? d.item : model.createAppItem(d.app);
        CellLayout cl = zielLayout(y);
        long container = cl == dock ? ItemInfo.CONTAINER_DOCK : ItemInfo.CONTAINER_DESKTOP;
        int screen = cl == dock ? 0 : ws.currentPage();
        int[] c = zielZelle(cl, it, d, x, y);
        ItemInfo ziel = ordnerZiel(cl.childAtCell(c[0], c[1]), it, d);
        if (ziel != null) {
            if (ziel.type == ItemInfo.TYPE_FOLDER) model.addToFolder(ziel, it);
            else model.createFolder(ziel, it);
        } else {
            GridOccupancy occ = model.occupancy(container, screen, it);
            for (ItemInfo m : mit) {
                // Cells of group members already on the target page are marked free, so the group
                // may land on its own former places.
                if (m.container == container && m.screen == screen) occ.mark(m.cellX, m.cellY, m.spanX, m.spanY, false);
            }
            if (!occ.isFree(c[0], c[1], it.spanX, it.spanY)) c = occ.findNearest(c[0], c[1], it.spanX, it.spanY);
            if (c == null) {
                Toast.makeText(this, R.string.nll_no_space, Toast.LENGTH_SHORT).show();
                return null;
            }
            model.move(it, container, screen, c[0], c[1]);
            occ.mark(c[0], c[1], it.spanX, it.spanY, true);
            // The other group members are spread over free cells near the drop; members for which
            // verteilen returns no place are not moved.
            List<int[]> orte = Auswahl.verteilen(occ, c[0], c[1], mit.size());
            for (int i = 0; i < orte.size(); i++) {
                model.move(mit.get(i), container, screen, orte.get(i)[0], orte.get(i)[1]);
            }
        }
        Rect r = new Rect();
        cl.cellRect(c[0], c[1], it.spanX, it.spanY, r);
        // For a 1x1 item the rectangle shrinks to the icon, centred: a 150 px cell with a 108 px
        // icon is inset by 21 px on each side.
        if (it.spanX == 1 && it.spanY == 1) {
            int px = symbolPx();
            r.inset((r.width() - px) / 2, (r.height() - px) / 2);
        }
        int[] l = root.locationOf(cl);
        // Cell rectangles are in unscaled page coordinates; in edit mode the workspace is scaled
        // down, so they are scaled and shifted into root coordinates.
        float s = cl == dock ? 1f : ws.getScaleX();
        r.set(l[0] + Math.round(r.left * s), l[1] + Math.round(r.top * s),
                l[0] + Math.round(r.right * s), l[1] + Math.round(r.bottom * s));
        model.commit();
        if (waehlend && d.count > 1) auswahlEnde();
        return r;
    }

    @Override
    public void onDragEnd(DragController.DragInfo d) {
        ablage.setVisibility(View.GONE);
        kante = 0;
        root.removeCallbacks(kantenLauf);
        hoverSetzen(null);
        if (hintIn != null) hintIn.clearHint();
        hintIn = null;
    }

    private void ablageMarkieren(TextView t, boolean an) {
        // Returns early when the state is unchanged, so the background is not rebuilt on every
        // move.
        if (an == t.isActivated()) return;
        t.setActivated(an);
        t.setBackground(an ? Style.pill(this, 0x66FF6B8B, 0) : null);
    }

    /** Hebt das Symbol hervor, auf dem ein Ablegen einen Ordner bildet oder füllt. */
    private void hoverSetzen(IconView iv) {
        if (iv == hover) return;
        if (hover != null) hover.setDropHover(false);
        hover = iv;
        if (iv != null) iv.setDropHover(true);
    }

    private CellLayout zielLayout(float y) {
        // In edit mode the dock is hidden, so even drops low on the screen go to the current page.
        return !bearbeiten && y >= root.locationOf(dock)[1] ? dock : ws.currentLayout();
    }

    /** Die Zelle der linken oberen Ecke, gemessen an der Mitte des gezogenen Bilds. */
    private int[] zielZelle(CellLayout cl, ItemInfo it, DragController.DragInfo d, float x, float y) {
        int[] l = root.locationOf(cl);
        float s = cl == dock ? 1f : ws.getScaleX();
        // The centre of the dragged image is the touch point minus the grab offset plus half the
        // image size; it is moved into page coordinates and divided by the scale.
        float[] f = cl.pointToCellF((x - d.offsetX + d.width / 2f - l[0]) / s,
                (y - d.offsetY + d.height / 2f - l[1]) / s);
        int sx = it == null ? 1 : it.spanX, sy = it == null ? 1 : it.spanY;
        // The top-left cell puts the item's centre under the image centre, clamped to the grid: a
        // 2x2 item with centre at cell 3.4, 1.2 gets round(2.4) = 2 and round(0.2) = 0.
        return new int[]{Math.max(0, Math.min(cl.cols() - sx, Math.round(f[0] - sx / 2f))),
                Math.max(0, Math.min(cl.rows() - sy, Math.round(f[1] - sy / 2f)))};
    }

    /** Das Symbol, mit dem ein Ablegen auf {@code unter} einen Ordner bildet oder füllt, sonst null. */
    private ItemInfo ordnerZiel(View unter, ItemInfo it, DragController.DragInfo d) {
        ItemInfo ziel = unter instanceof IconView ? ((IconView) unter).item : null;
        // Only single-item drags can make folders. A null item (a drawer app) may always join;
        // otherwise both sides must allow it, or the target must already be a folder.
        boolean passt = ziel != null && ziel != it && d.count == 1 && (it == null || it.canJoinFolder())
                && (ziel.type == ItemInfo.TYPE_FOLDER || ziel.canJoinFolder());
        return passt ? ziel : null;
    }

    private boolean trifft(View v, float x, float y) {
        // Hidden views never count as hit.
        if (!v.isShown()) return false;
        int[] l = root.locationOf(v);
        return x >= l[0] && x < l[0] + v.getWidth() && y >= l[1] && y < l[1] + v.getHeight();
    }

    // Ordner

    private void ordnerZeigen(IconView iv) {
        // Only one folder can be open at a time.
        if (openFolder != null) return;
        openFolder = new FolderView(this, iv.item, this);
        root.addView(openFolder, new FrameLayout.LayoutParams(-1, -1));
        ordnerFuellen();
        Rect r = new Rect();
        iv.getIconRect(r);
        int[] l = root.locationOf(iv);
        // The folder view sits inside root's padding, so the icon rectangle is shifted from root
        // coordinates into the folder view's own.
        r.offset(l[0] - root.getPaddingLeft(), l[1] - root.getPaddingTop());
        openFolder.animateOpen(r);
    }

    private void ordnerFuellen() {
        openFolder.setChildren(model.folderChildren(openFolder.folder.id), symbolPx(), prefs.labels(),
                prefs.folderCols(), prefs.folderRows());
    }

    /** Ablegen im offenen Ordner: das Gezogene nimmt den Platz des Symbols darunter ein. */
    private Rect umsortieren(DragController.DragInfo d, float x, float y) {
        IconView ziel = symbolBei(openFolder, x, y);
        // Nothing happens without an icon under the finger, for a drawer app (no item), or when
        // the drag is dropped on itself.
        if (ziel == null || d.item == null || ziel.item == d.item) return null;
        List<ItemInfo> kinder = model.folderChildren(openFolder.folder.id);
        // The target index is taken before removal. For children A, B, C: dropping A on C gives B,
        // C, A; dropping C on A gives C, A, B.
        int i = kinder.indexOf(ziel.item);
        kinder.remove(d.item);
        kinder.add(i, d.item);
        model.reorderFolder(openFolder.folder.id, kinder);
        Rect r = new Rect();
        ziel.getIconRect(r);
        int[] l = root.locationOf(ziel);
        r.offset(l[0], l[1]);
        model.commit();
        return r;
    }

    private IconView symbolBei(ViewGroup g, float x, float y) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            if (v instanceof IconView && trifft(v, x, y)) return (IconView) v;
            // Searches nested view groups depth first and returns the first icon hit.
            IconView t = v instanceof ViewGroup ? symbolBei((ViewGroup) v, x, y) : null;
            if (t != null) return t;
        }
        return null;
    }

    @Override
    public void bindFolderChild(ItemInfo child, IconView iv) {
        iv.app = child.type == ItemInfo.TYPE_APP ? model.app(child.component, child.userSerial) : null;
        iv.setLabel(beschriftung(child, iv.app), prefs.labels());
        model.loadItemIcon(child, iv::setIcon);
        badge(iv);
    }

    @Override public void onFolderChildClick(ItemInfo child, IconView iv) { oeffnen(iv); }

    @Override
    public boolean onFolderChildLongClick(ItemInfo child, IconView iv) {
        return langDruck(iv, child, iv.app, DragController.SRC_FOLDER);
    }

    @Override
    public void onFolderRenamed(ItemInfo folder, String name) {
        folder.title = name;
        model.commit();
    }

    @Override
    public void onFolderColor(ItemInfo folder, int farbe) {
        folder.color = farbe;
        model.commit();
    }

    @Override
    public void onFolderAdd(ItemInfo folder) {
        // Apps offered are those neither hidden nor already in this folder; folder children are
        // keyed with ItemInfo.appKey to compare with AppInfo.key.
        Set<String> drin = new HashSet<>(prefs.hidden());
        for (ItemInfo k : model.folderChildren(folder.id)) drin.add(ItemInfo.appKey(k.component, k.userSerial));
        List<AppInfo> frei = new ArrayList<>();
        for (AppInfo a : model.apps()) if (!drin.contains(a.key)) frei.add(a);
        appsWaehlen(frei, keys -> {
            for (AppInfo a : frei) if (keys.contains(a.key)) model.addToFolder(folder, model.createAppItem(a));
            model.commit();
        });
    }

    @Override public void onFolderClosed(FolderView view) { if (openFolder == view) openFolder = null; }

    // Auswahl

    private void auswahlStarten(String key) {
        waehlend = true;
        auswahl.waehlen(key);
        selBar.show();
        markieren();
    }

    private void auswahlEnde() {
        waehlend = false;
        auswahl.leeren();
        selBar.hide();
        markieren();
    }

    /** Die ausgewählten Einträge des Startbildschirms, in Auswahlfolge. */
    private List<ItemInfo> gruppe() {
        List<ItemInfo> g = new ArrayList<>();
        for (String k : auswahl.liste()) {
            // Keys containing "#" belong to drawer apps and have no home-screen item.
            ItemInfo it = k.contains("#") ? null : model.findById(Long.parseLong(k));
            if (it != null) g.add(it);
        }
        return g;
    }

    /** Die ausgewählten Apps: die der Symbole und die aus der Übersicht. */
    private List<AppInfo> auswahlApps(boolean nurOhnePlatz) {
        List<AppInfo> apps = new ArrayList<>();
        for (String k : auswahl.liste()) {
            int i = k.lastIndexOf('#');
            ItemInfo it = i >= 0 ? null : model.findById(Long.parseLong(k));
            // A drawer key splits at its last "#": the part before is the component, the part
            // after is the user serial. With nurOhnePlatz only these keys count; otherwise app
            // icons on the home screen are added too.
            AppInfo a = i >= 0 ? model.app(k.substring(0, i), Long.parseLong(k.substring(i + 1)))
                    : !nurOhnePlatz && it != null && it.type == ItemInfo.TYPE_APP ? model.app(it.component, it.userSerial) : null;
            if (a != null) apps.add(a);
        }
        return apps;
    }

    private void markieren() {
        // The loop runs one past the last page; that extra pass covers the dock.
        for (int p = 0; p <= ws.pageCount(); p++) {
            ViewGroup g = p < ws.pageCount() ? ws.page(p) : dock;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (!(g.getChildAt(i) instanceof IconView)) continue;
                IconView iv = (IconView) g.getChildAt(i);
                // 0 means no selection mark, 1 selectable, 2 selected.
                iv.setSelectState(!waehlend || !Auswahl.auswaehlbar(iv.item) ? 0
                        : auswahl.enthaelt(String.valueOf(iv.item.id)) ? 2 : 1);
            }
        }
        if (!waehlend) return;
        boolean deinst = false;
        for (AppInfo a : auswahlApps(false)) deinst |= deinstallierbar(a);
        // Selected drawer apps without a place offer "add to home screen" and rule out "make
        // folder".
        boolean waisen = !auswahlApps(true).isEmpty();
        selBar.update(auswahl.anzahl(), waisen, !waisen && Auswahl.ordnerMoeglich(gruppe()), deinst, auswahl.leer());
    }

    @Override public void onSelectionClose() { auswahlEnde(); }

    @Override
    public void onSelectionRemove() {
        new AlertDialog.Builder(this, R.style.nll_Dialog).setMessage(R.string.nll_sel_remove_confirm)
                .setNegativeButton(R.string.nll_cancel, null)
                .setPositiveButton(R.string.nll_menu_remove, (d, w) -> {
                    List<ItemInfo> g = gruppe();
                    entfernen(g, getResources().getQuantityString(R.plurals.nll_sel_count, g.size(), g.size()));
                    auswahlEnde();
                }).show();
    }

    @Override
    public void onSelectionAddHome() {
        aufStart(auswahlApps(true));
        auswahlEnde();
    }

    @Override
    public void onSelectionUninstall() {
        for (AppInfo a : auswahlApps(false)) if (deinstallierbar(a)) deinstallieren(a);
        auswahlEnde();
    }

    @Override
    public void onSelectionFolder() {
        List<ItemInfo> g = gruppe();
        if (!Auswahl.ordnerMoeglich(g)) return;
        // The first two selected items form the folder; the rest are added to it in selection
        // order.
        ItemInfo ordner = model.createFolder(g.get(0), g.get(1));
        for (int i = 2; i < g.size(); i++) model.addToFolder(ordner, g.get(i));
        model.commit();
        auswahlEnde();
    }

    // Bearbeiten

    private void bearbeiten(boolean an) {
        if (bearbeiten == an) return;
        // Edit mode cannot start in landscape.
        if (an && quer != null) {
            Toast.makeText(this, R.string.nll_landscape_edit_hint, Toast.LENGTH_SHORT).show();
            return;
        }
        bearbeiten = an;
        if (menu != null) menu.dismiss();
        float s = an ? EditMode.SCALE : 1f;
        ws.setPivotX(ws.getWidth() / 2f);
        // The workspace shrinks around its horizontal centre and a point at PIVOT_Y of its height.
        ws.setPivotY(ws.getHeight() * EditMode.PIVOT_Y);
        ws.animate().scaleX(s).scaleY(s).setDuration(200).start();
        dock.setVisibility(an ? View.INVISIBLE : View.VISIBLE);
        dots.setVisibility(an ? View.INVISIBLE : View.VISIBLE);
        if (an) {
            // The edit bar fills the gap the shrink leaves above the pages: with a 2000 px height,
            // PIVOT_Y 0.5 and SCALE 0.8 that would be 2000 * 0.5 * 0.2 = 200 px.
            edit.layoutFor(Math.round(ws.getHeight() * EditMode.PIVOT_Y * (1 - EditMode.SCALE)), 0);
            edit.show();
        } else {
            edit.hide();
        }
        // Rebinding lets nachBinden add or drop the page frames and the "add page" page.
        bindAll();
        hinweis();
        if (an) editUpdate(ws.currentPage());
    }

    private void editUpdate(int seite) {
        // Tells the edit bar whether this is the home page, whether more than one page exists, and
        // whether this is the "add page" page.
        edit.update(seite == model.homePage(), model.pageCount() > 1, seite >= model.pageCount());
    }

    private void leerTippen(MotionEvent e) {
        // A tap on free space first leaves edit mode, then selection, before it can count toward a
        // double tap.
        if (bearbeiten) { bearbeiten(false); return; }
        if (waehlend) { auswahlEnde(); return; }
        // Every tap is recorded even when double-tap locking is off, so the counter never works
        // from a stale earlier tap.
        boolean doppelt = tipp.tipp(e.getEventTime(), e.getX(), e.getY(), ViewConfiguration.getDoubleTapTimeout(),
                ViewConfiguration.get(this).getScaledDoubleTapSlop());
        if (!prefs.doubleTapLock()) return;
        int a = Doppeltipp.aktion(doppelt, SperrDienst.eingeschaltet(this));
        if (a == Doppeltipp.SPERREN && !SperrDienst.sperren()) {
            Toast.makeText(this, R.string.nll_lock_failed, Toast.LENGTH_SHORT).show();
        } else if (a == Doppeltipp.ERKLAEREN) {
            startActivity(new Intent(this, SperrErklaerungActivity.class));
        }
    }

    /** Langer Druck auf freie Fläche: Bearbeiten beginnt; dort zieht er die Seite (PageDrag). */
    private void leerLang() {
        int von = ws.currentPage();
        // The first long press only enters edit mode; a later one drags the page.
        if (!bearbeiten) { bearbeiten(true); return; }
        // The "add page" page and a lone page cannot be moved.
        if (von >= model.pageCount() || model.pageCount() < 2) return;
        CellLayout seite = ws.page(von);
        float start = root.lastX;
        seite.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        root.setPageDrag(new DragLayer.PageDrag() {
            // The page is drawn scaled, so the finger distance is divided by the scale.
            @Override public void move(float x, float y) { seite.setTranslationX((x - start) / ws.getScaleX()); }
            @Override public void end(boolean cancelled) {
                seite.setTranslationX(0);
                int nach = cancelled ? von : Math.max(0, Math.min(model.pageCount() - 1,
                        von + Math.round((root.lastX - start) / (ws.getWidth() * ws.getScaleX()))));
                if (nach == von) return;
                model.movePage(von, nach);
                ws.snapTo(nach, false);
            }
        });
    }

    @Override public void onWallpaperAndStyle() { designSeite("hintergruende"); }
    @Override public void onDesigns() { designSeite("design"); }
    @Override public void onWidgets() { widgetsOeffnen(null); }
    @Override public void onSettings() { NachtLauncher.openSettings(this); }

    @Override
    public void onDeletePage() {
        int p = ws.currentPage();
        new AlertDialog.Builder(this, R.style.nll_Dialog).setMessage(R.string.nll_edit_delete_confirm)
                .setNegativeButton(R.string.nll_cancel, null)
                .setPositiveButton(R.string.nll_edit_delete, (d, w) -> model.deletePage(p)).show();
    }

    @Override
    public void onSetHomePage() {
        model.setHomePage(ws.currentPage());
        editUpdate(ws.currentPage());
        Toast.makeText(this, R.string.nll_edit_home_set, Toast.LENGTH_SHORT).show();
    }

    private void designSeite(String seite) {
        try {
            // Opens the design screen of this package by class name; when it cannot be found, the
            // tap does nothing.
            startActivity(new Intent().setClassName(getPackageName(), "de.zalnevex.design.MainActivity")
                    .putExtra("seite", seite));
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /**
     * Pinching is ignored while a folder, selection, the drawer or the media page is open.
     */
    @Override public boolean allowPinch() { return openFolder == null && !waehlend && !drawerOffen && media == null; }
    @Override public void onPinchIn() { bearbeiten(true); }
    @Override public void onPinchOut() { bearbeiten(false); }

    /** Zurück schließt, was obenauf liegt; true, wenn etwas offen war. */
    private boolean zurueck() {
        // Closes only the topmost layer per call.
        if (openFolder != null) openFolder.close();
        else if (waehlend) auswahlEnde();
        else if (bearbeiten) bearbeiten(false);
        else return false;
        return true;
    }

    /** Der Hinweis auf den Benachrichtigungszugriff, bis er erteilt oder weggeklickt ist. */
    private void hinweis() {
        // Never shown in edit mode; Badges.hinweisZeigen decides from badge setup, settings,
        // dismissal and granted access.
        boolean zeigen = !bearbeiten && Badges.hinweisZeigen(BadgeDienst.eingetragen(this), prefs.badges(),
                prefs.notifMenu(), prefs.notifPromptDismissed(), BadgeDienst.erlaubt(this));
        // The card is built once and afterwards only shown or hidden.
        if (zeigen && hinweisKarte == null) {
            hinweisKarte = new LinearLayout(this);
            hinweisKarte.setOrientation(LinearLayout.VERTICAL);
            hinweisKarte.setBackground(Style.card(this, 22, 235));
            int pad = Style.dpi(this, 16);
            hinweisKarte.setPadding(pad, pad, pad, pad / 2);
            hinweisKarte.setClickable(true);
            hinweisKarte.addView(karteText(R.string.nll_notif_prompt_title, Style.TEXT));
            hinweisKarte.addView(karteText(R.string.nll_notif_prompt, Style.TEXT_GEDAEMPFT));
            LinearLayout knoepfe = new LinearLayout(this);
            knoepfe.setGravity(Gravity.END);
            TextView spaeter = karteText(R.string.nll_default_banner_later, Style.TEXT_GEDAEMPFT);
            // "Later" dismisses the card for good and reruns hinweis to hide it.
            spaeter.setOnClickListener(v -> { prefs.setNotifPromptDismissed(true); hinweis(); });
            TextView erlauben = karteText(R.string.nll_notif_prompt_button, Style.AKZENT);
            erlauben.setOnClickListener(v -> BadgeDienst.zugriffOeffnen(this));
            knoepfe.addView(spaeter);
            knoepfe.addView(erlauben);
            hinweisKarte.addView(knoepfe);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -2, Gravity.TOP);
            lp.leftMargin = lp.rightMargin = lp.topMargin = Style.dpi(this, 12);
            // Inserted right after the dock, so the drawer and the overlays added later still draw
            // over it.
            root.addView(hinweisKarte, root.indexOfChild(dock) + 1, lp);
            // Keeps the workspace margin matching the card whenever the card's layout changes.
            hinweisKarte.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> hinweisPlatz());
        }
        if (hinweisKarte != null) {
            hinweisKarte.setVisibility(zeigen ? View.VISIBLE : View.GONE);
            hinweisPlatz();
        }
    }

    /** Hält die Seite unter der Hinweiskarte frei, solange sie zu sehen ist. */
    private void hinweisPlatz() {
        FrameLayout.LayoutParams wl = (FrameLayout.LayoutParams) ws.getLayoutParams();
        int oben = hinweisKarte.getVisibility() == View.VISIBLE
                ? Math.max(0, hinweisKarte.getBottom() - root.getPaddingTop()) : 0;
        if (wl.topMargin != oben) {
            wl.topMargin = oben;
            // Posted, since this can run from the card's layout listener in the middle of a layout
            // pass.
            ws.post(ws::requestLayout);
        }
    }

    private TextView karteText(int text, int farbe) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextColor(farbe);
        t.setTextSize(14);
        int pad = Style.dpi(this, 8);
        t.setPadding(pad, pad / 2, pad, pad / 2);
        return t;
    }

    // --- Widgets ------------------------------------------------------------

    static final int REQ_BIND = 11, REQ_CONFIG = 12, REQ_RECONFIG = 13;

    /** Das zuletzt geöffnete Blatt; es rechnet auch die Spannen des gewählten Widgets. */
    private WidgetPicker picker;
    /**
     * Set while the picker is shown; onPickerClosed clears it.
     */
    private boolean pickerOffen;
    /** Das Widget zwischen Binden, Einrichten und Ablegen; -1 = keins. */
    private int wartendeId = -1;
    private AppWidgetProviderInfo wartendeInfo;
    private int[] wartendeSpannen;
    /** Widget oder Stapel, zu dem das nächste gewählte Widget kommt. */
    private ItemInfo stapelZiel;
    /** Beendet den offenen Größenrahmen; null = keiner offen. */
    private Runnable rahmenFertig;
    /**
     * One shared instance, so removeCallbacks can cancel a save that is already scheduled.
     */
    private final Runnable stapelSichern = () -> model.commit();

    /** Öffnet die Widget-Auswahl, auf Wunsch nur mit den Widgets eines Pakets. */
    void widgetsOeffnen(String paketFilter) {
        if (pickerOffen || !model.isLoaded()) return;
        // A new picker never adds to a stack; stapelWaehlen sets stapelZiel after opening.
        stapelZiel = null;
        CellLayout cl = ws.currentLayout();
        // The picker gets the current cell size and grid, so it can work out each widget's spans.
        picker = new WidgetPicker(this, model.icons, paketFilter, cl.cellW(), cl.cellH(),
                prefs.cols(), prefs.rows(), 0, this);
        pickerOffen = true;
        root.addView(picker, new FrameLayout.LayoutParams(-1, -1));
    }

    /** NachtLauncher.openWidgetPicker: einmal öffnen, sobald das Modell geladen ist. */
    private void widgetAuftrag(Intent intent) {
        if (intent == null || !intent.getBooleanExtra(NachtLauncher.EXTRA_WIDGETS, false)) return;
        // The extra is removed, so the same Intent object does not open the picker a second time.
        intent.removeExtra(NachtLauncher.EXTRA_WIDGETS);
        // Waits for the model to load, then posts the opening to the UI thread.
        model.load(() -> root.post(() -> widgetsOeffnen(null)));
    }

    @Override public void onPickerClosed(WidgetPicker self) { pickerOffen = false; }

    @Override
    public void onWidgetPicked(AppWidgetProviderInfo info) {
        wartendeInfo = info;
        // Spans and a new id are kept in fields, because binding and configuration can each return
        // through onActivityResult.
        wartendeSpannen = picker.spansFor(info);
        wartendeId = model.widgetHost.allocateAppWidgetId();
        boolean erlaubt;
        try {
            // A silent bind succeeds only if the launcher may bind widgets; otherwise the system's
            // bind dialog asks, and its answer comes back with REQ_BIND.
            erlaubt = AppWidgetManager.getInstance(this)
                    .bindAppWidgetIdIfAllowed(wartendeId, info.getProfile(), info.provider, null);
        } catch (RuntimeException e) {
            erlaubt = false;
        }
        if (erlaubt) { einrichten(); return; }
        try {
            startActivityForResult(new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wartendeId)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, info.provider)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER_PROFILE, info.getProfile()), REQ_BIND);
        } catch (RuntimeException e) {
            // If even the dialog cannot start, the id is released.
            verwerfen();
        }
    }

    private void widgetErgebnis(int req, int res) {
        // With no pending widget, results are ignored.
        if (wartendeId < 0) return;
        if (res != RESULT_OK) verwerfen();
        else if (req == REQ_BIND) einrichten();
        else platzieren();
    }

    private void einrichten() {
        AppWidgetProviderInfo info = wartendeInfo;
        // Configuration is skipped when the provider has none or marks it optional.
        if (info.configure == null
                || (info.widgetFeatures & AppWidgetProviderInfo.WIDGET_FEATURE_CONFIGURATION_OPTIONAL) != 0) {
            platzieren();
        } else if (!konfigurieren(wartendeId, info, REQ_CONFIG)) {
            verwerfen();
        }
    }

    /** Startet die Einrichtung des Anbieters; fremde Profile und nicht exportierte gehen über den Host. */
    private boolean konfigurieren(int id, AppWidgetProviderInfo info, int req) {
        // For the own profile the configure activity is started directly. If that fails, for
        // example because it is not exported, or for another profile, the host starts it instead.
        if (Process.myUserHandle().equals(info.getProfile())) {
            try {
                startActivityForResult(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                        .setComponent(info.configure).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id), req);
                return true;
            } catch (RuntimeException ignored) {
            }
        }
        try {
            model.widgetHost.startAppWidgetConfigureActivityForResult(this, id, 0, req, null);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private void platzieren() {
        AppWidgetProviderInfo info = wartendeInfo;
        int[] sp = wartendeSpannen;
        ItemInfo neu = model.createWidgetItem(wartendeId, info.provider,
                model.userManager.getSerialNumberForUser(info.getProfile()), sp[0], sp[1]);
        // The pending id is cleared first, so later results for it are ignored.
        wartendeId = -1;
        ItemInfo ziel = stapelZiel;
        stapelZiel = null;
        // The stack target is used only if the model still holds that same object.
        if (ziel != null && model.findById(ziel.id) == ziel) {
            // A stack's color field holds the index of the page it shows; addToStack's result is
            // stored there.
            if (ziel.type == ItemInfo.TYPE_STACK) ziel.color = model.addToStack(ziel, neu);
            else model.createStack(ziel, neu);
        } else {
            // Without a target, the widget goes to the first free spot that fits its spans,
            // searching from the current page.
            int[] ort = model.findSpot(sp[0], sp[1], ws.currentPage());
            model.move(neu, ItemInfo.CONTAINER_DESKTOP, ort[0], ort[1], ort[2]);
        }
        model.commit();
    }

    /** Bindung oder Einrichtung gescheitert: die Id wird wieder frei. */
    private void verwerfen() {
        // Releases the allocated id and forgets any stack target.
        model.widgetHost.deleteAppWidgetId(wartendeId);
        wartendeId = -1;
        stapelZiel = null;
        Toast.makeText(this, R.string.nll_widget_failed, Toast.LENGTH_SHORT).show();
    }

    private View stapelView(ItemInfo stapel) {
        List<View> seiten = new ArrayList<>();
        // Every child becomes its own widget view; color passes the page to show.
        for (ItemInfo blatt : model.folderChildren(stapel.id)) seiten.add(widgetView(blatt));
        if (seiten.isEmpty()) return null;
        StackView sv = new StackView(this);
        sv.stack = stapel;
        sv.setTag(stapel);
        sv.setPages(seiten, stapel.color);
        sv.setListener(this);
        return sv;
    }

    @Override
    public void onStackPage(StackView stapel, int index) {
        // The shown page index is kept in color, and only a change is saved.
        if (stapel.stack == null || stapel.stack.color == index) return;
        stapel.stack.color = index;
        // erst nach der Wischbewegung sichern, denn das Sichern baut die Seiten neu auf
        root.removeCallbacks(stapelSichern);
        root.postDelayed(stapelSichern, 250);
    }

    /** Die Widget-Aktionen des Menüs (MenuPlan-Ids). */
    void widgetAktion(int aktion, ItemInfo it) {
        // The parent stack, when the widget sits inside one.
        ItemInfo stapel = it.container >= 0 ? model.findById(it.container) : null;
        if (aktion == MenuPlan.WIDGETS) {
            widgetsOeffnen(it.packageName);
        } else if (aktion == MenuPlan.GROESSE) {
            groesseAendern(it);
        } else if (aktion == MenuPlan.EINSTELLUNGEN) {
            AppWidgetProviderInfo info = AppWidgetManager.getInstance(this).getAppWidgetInfo(it.appWidgetId);
            // Reconfiguring uses REQ_RECONFIG, which onActivityResult does not pass to
            // widgetErgebnis.
            if (info != null && info.configure != null) konfigurieren(it.appWidgetId, info, REQ_RECONFIG);
        } else if (aktion == MenuPlan.STAPEL_ERSTELLEN) {
            stapelWaehlen(it);
        } else if (aktion == MenuPlan.STAPEL_BEARBEITEN && stapel != null) {
            new AlertDialog.Builder(this, R.style.nll_Dialog).setTitle(R.string.nll_stack_edit_title)
                    .setItems(new CharSequence[]{getString(R.string.nll_stack_edit_add),
                            getString(R.string.nll_stack_remove_all)}, (d, w) -> {
                        if (w == 0) stapelWaehlen(stapel); else alleLoesen(stapel);
                    }).show();
        } else if (aktion == MenuPlan.AUS_STAPEL) {
            if (model.takeOutOfStack(it)) model.commit();
        } else if (aktion == MenuPlan.STAPEL_ALLE_ENTFERNEN && stapel != null) {
            alleLoesen(stapel);
        }
    }

    private void stapelWaehlen(ItemInfo ziel) {
        widgetsOeffnen(null);
        // If the picker did not open (already open or model not loaded), no stack target is set.
        if (!pickerOffen) return;
        stapelZiel = ziel;
        Toast.makeText(this, R.string.nll_stack_pick, Toast.LENGTH_SHORT).show();
    }

    private void alleLoesen(ItemInfo stapel) {
        new AlertDialog.Builder(this, R.style.nll_Dialog).setMessage(R.string.nll_stack_remove_all_confirm)
                .setNegativeButton(R.string.nll_cancel, null)
                .setPositiveButton(R.string.nll_stack_remove_all, (d, w) -> {
                    // das vorletzte löst den Stapel auf; das letzte bleibt an seinem Platz
                    for (ItemInfo blatt : model.folderChildren(stapel.id)) model.takeOutOfStack(blatt);
                    model.commit();
                }).show();
    }

    private View ansichtVon(ItemInfo it) {
        // Looks for the view whose tag is this exact item on the item's page; a missing page gives
        // null.
        CellLayout cl = ws.page(it.screen);
        for (int i = 0; cl != null && i < cl.getChildCount(); i++) {
            if (cl.getChildAt(i).getTag() == it) return cl.getChildAt(i);
        }
        return null;
    }

    /** Abstand von der Seite des Widgets zu {@code ueber}, in Fensterkoordinaten. */
    private int[] versatz(ItemInfo it, View ueber) {
        int[] a = new int[2], b = new int[2];
        ws.page(it.screen).getLocationInWindow(a);
        ueber.getLocationInWindow(b);
        return new int[]{a[0] - b[0], a[1] - b[1]};
    }

    /** Die Zellen des Widgets in Koordinaten von {@code ueber}. */
    private void kasten(ItemInfo it, View ueber, Rect box) {
        ws.page(it.screen).cellRect(it.cellX, it.cellY, it.spanX, it.spanY, box);
        int[] d = versatz(it, ueber);
        box.offset(d[0], d[1]);
    }

    /** Der Größenrahmen: Griffe an den Kanten ändern die Spannen, nur in freie Zellen. */
    private void groesseAendern(ItemInfo it) {
        if (quer != null) {
            Toast.makeText(this, R.string.nll_resize_landscape, Toast.LENGTH_SHORT).show();
            return;
        }
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(this).getAppWidgetInfo(it.appWidgetId);
        // Needs provider info and a bound view, and only one resize frame can be open.
        if (info == null || ansichtVon(it) == null || rahmenFertig != null) return;
        // Index 0 says whether the left and right edges are resizable, index 1 whether top and
        // bottom are.
        boolean[] kanten = {(info.resizeMode & AppWidgetProviderInfo.RESIZE_HORIZONTAL) != 0,
                (info.resizeMode & AppWidgetProviderInfo.RESIZE_VERTICAL) != 0};
        Rect box = new Rect();
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Style.AKZENT);
        p.setStrokeWidth(Style.dp(this, 2));
        p.setTextAlign(Paint.Align.CENTER);
        p.setTextSize(Style.sp(this, 18));
        FrameLayout rahmen = new FrameLayout(this) {
            @Override protected void onDraw(Canvas c) {
                // The box is recomputed on every draw, so it follows the spans changed by ziehen.
                kasten(it, this, box);
                p.setStyle(Paint.Style.STROKE);
                c.drawRect(box, p);
                p.setStyle(Paint.Style.FILL);
                float r = Style.dp(getContext(), 7);
                if (kanten[0]) { c.drawCircle(box.left, box.centerY(), r, p); c.drawCircle(box.right, box.centerY(), r, p); }
                if (kanten[1]) { c.drawCircle(box.centerX(), box.top, r, p); c.drawCircle(box.centerX(), box.bottom, r, p); }
                c.drawText(it.spanX + " × " + it.spanY, box.centerX(), box.centerY(), p);
            }
        };
        rahmen.setWillNotDraw(false);
        TextView knopf = new TextView(this);
        knopf.setText(R.string.nll_resize_done);
        knopf.setTextColor(Style.AUF_AKZENT);
        knopf.setBackground(Style.pill(this, Style.AKZENT, Style.AKZENT));
        int pad = Style.dpi(this, 12);
        knopf.setPadding(pad * 2, pad, pad * 2, pad);
        FrameLayout.LayoutParams kl = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        kl.bottomMargin = Style.dpi(this, 120);
        rahmen.addView(knopf, kl);
        // Spans are already changed in place on the item while dragging; closing the frame only
        // removes it and commits.
        rahmenFertig = () -> {
            root.removeView(rahmen);
            rahmenFertig = null;
            model.commit();
        };
        knopf.setOnClickListener(v -> rahmenFertig.run());
        int greif = Style.dpi(this, 28);
        int[] kante = {-1};
        rahmen.setOnTouchListener((v, e) -> {
            float x = e.getX(), y = e.getY();
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                kasten(it, rahmen, box);
                // Edge indexes run 0 left, 1 top, 2 right, 3 bottom, and k % 2 picks the axis
                // flag. A left or right edge counts only when the touch lies within the box's
                // height plus the grab margin, and top or bottom likewise for the width.
                float[] abstand = {Math.abs(x - box.left), Math.abs(y - box.top), Math.abs(x - box.right), Math.abs(y - box.bottom)};
                boolean[] neben = {y > box.top - greif && y < box.bottom + greif, x > box.left - greif && x < box.right + greif};
                kante[0] = -1;
                for (int k = 0; k < 4; k++) {
                    // The nearest edge within 28 dp wins: a touch 10 px from the right edge and 20
                    // px from the bottom, both resizable, picks the right edge.
                    if (kanten[k % 2] && neben[k % 2] && abstand[k] < greif
                            && (kante[0] < 0 || abstand[k] < abstand[kante[0]])) kante[0] = k;
                }
            } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && kante[0] >= 0) {
                int[] d = versatz(it, rahmen);
                // The finger position is moved into the widget page's coordinates and turned into
                // fractional cells.
                if (ziehen(it, info, kante[0], ws.page(it.screen).pointToCellF(x - d[0], y - d[1]))) rahmen.invalidate();
            } else if (e.getActionMasked() == MotionEvent.ACTION_UP && kante[0] < 0) {
                // Lifting a finger that never grabbed an edge closes the frame.
                rahmenFertig.run();
            }
            // Consumes every touch, so nothing under the frame reacts.
            return true;
        });
        root.addView(rahmen, new FrameLayout.LayoutParams(-1, -1));
    }

    /** Zieht eine Kante (0 links, 1 oben, 2 rechts, 3 unten) zur Zelle unter dem Finger, wenn dort frei ist. */
    private boolean ziehen(ItemInfo it, AppWidgetProviderInfo info, int kante, float[] zelle) {
        CellLayout cl = ws.page(it.screen);
        // The minimum spans come from the provider's minimum resize width and height.
        int minX = WidgetSizes.span(info.minResizeWidth, cl.cellW(), cl.cols());
        int minY = WidgetSizes.span(info.minResizeHeight, cl.cellH(), cl.rows());
        int l = it.cellX, t = it.cellY, r = l + it.spanX, b = t + it.spanY;
        int x = Math.round(zelle[0]), y = Math.round(zelle[1]);
        // Only the dragged edge moves, clamped so the span keeps its minimum. A widget at x 1 with
        // span 3 (r = 4) and minX 2 dragged to cell 3.6 gets l = clamp(4, 0, 2) = 2 and span 2.
        if (kante == 0) l = WidgetSizes.clamp(x, 0, r - minX);
        else if (kante == 2) r = WidgetSizes.clamp(x, l + minX, cl.cols());
        else if (kante == 1) t = WidgetSizes.clamp(y, 0, b - minY);
        else b = WidgetSizes.clamp(y, t + minY, cl.rows());
        // No change, or cells taken by other items, leaves everything as it is and skips the
        // redraw.
        if (r - l == it.spanX && b - t == it.spanY
                || !model.occupancy(ItemInfo.CONTAINER_DESKTOP, it.screen, it).isFree(l, t, r - l, b - t)) {
            return false;
        }
        // Item and view layout params change directly; the model is committed when the frame
        // closes.
        it.cellX = l;
        it.cellY = t;
        it.spanX = r - l;
        it.spanY = b - t;
        View v = ansichtVon(it);
        if (v != null) {
            CellLayout.LP lp = (CellLayout.LP) v.getLayoutParams();
            lp.x = l; lp.y = t; lp.sx = it.spanX; lp.sy = it.spanY;
            v.requestLayout();
        }
        return true;
    }

    /** Schließt Größenrahmen oder Widget-Auswahl; true, wenn etwas offen war. */
    private boolean widgetZurueck() {
        // The resize frame is closed before the picker.
        if (rahmenFertig != null) rahmenFertig.run();
        else if (pickerOffen) picker.close();
        else return false;
        return true;
    }

    // --- App-Übersicht, Suche, Medienseite, Querformat -----------------------

    private FrameLayout drawer;
    private FrameLayout drawerInhalt;
    private EditText suche;
    private LinearLayout buchstaben;
    private ScrollView trefferScroll;
    private LinearLayout treffer;
    private LinearLayout startLeiste;
    private TextView pille, appsKnopf;
    /** ScrollView (senkrecht) oder Workspace (seitenweise) mit den Zeilen bzw. Seiten. */
    private View drawerListe;
    private final List<CellLayout> drawerSeiten = new ArrayList<>();
    /** Alle gezeigten Apps in Anzeigefolge; davon die außerhalb der Ordner. */
    private List<AppInfo> drawerAlle = new ArrayList<>(), drawerApps = new ArrayList<>();
    private List<AppOrdner.Ordner> drawerOrdner = new ArrayList<>();
    private boolean drawerOffen;
    private IconView gezogen;
    private float zugX, zugY;
    private MediaPage media;
    /** Im Querformat Item-id → {x, y, spanX, spanY}; im Hochformat null. */
    private Map<Long, int[]> quer;

    private void uebersichtBauen() {
        int pad = Style.dpi(this, 12), h = Style.dpi(this, 44);
        startLeiste = new LinearLayout(this);
        startLeiste.setPadding(pad, Style.dpi(this, 4), pad, Style.dpi(this, 4));
        pille = knopf(getString(R.string.nll_search_pill));
        pille.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.nll_lupe, 0, 0, 0);
        pille.setOnClickListener(v -> {
            uebersichtZeigen();
            suche.requestFocus();
            tastatur(true);
        });
        startLeiste.addView(pille, new LinearLayout.LayoutParams(0, -1, 1));
        appsKnopf = knopf(getString(R.string.nll_section_apps));
        appsKnopf.setContentDescription(getString(R.string.nll_apps_button_desc));
        appsKnopf.setOnClickListener(v -> uebersichtZeigen());
        LinearLayout.LayoutParams al = new LinearLayout.LayoutParams(-2, -1);
        al.setMarginStart(pad);
        startLeiste.addView(appsKnopf, al);
        // Its bottom margin is set in uebersichtBinden, above the page dots.
        root.addView(startLeiste, new FrameLayout.LayoutParams(-1, Style.dpi(this, 52), Gravity.BOTTOM));

        drawer = new FrameLayout(this);
        drawer.setClickable(true);
        // Clickable so touches on the open drawer do not fall through to the home screen.
        drawer.setVisibility(View.GONE);
        LinearLayout spalte = new LinearLayout(this);
        spalte.setOrientation(LinearLayout.VERTICAL);
        spalte.setPadding(pad, pad, pad, 0);
        LinearLayout kopf = new LinearLayout(this);
        suche = new EditText(this);
        suche.setHint(R.string.nll_search_hint);
        suche.setSingleLine(true);
        suche.setTextColor(Style.TEXT);
        suche.setHintTextColor(Style.METADATEN);
        suche.setBackground(Style.pill(this, Style.KARTE, Style.TRENNLINIE));
        suche.setPadding(pad + pad / 2, 0, pad, 0);
        suche.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void afterTextChanged(Editable s) { trefferZeigen(); }
        });
        // Focus alone also shows the results panel, with recents and suggestions.
        suche.setOnFocusChangeListener((v, f) -> trefferZeigen());
        kopf.addView(suche, new LinearLayout.LayoutParams(0, h, 1));
        TextView menue = knopf("⋮");
        menue.setContentDescription(getString(R.string.nll_drawer_menu));
        menue.setOnClickListener(v -> uebersichtMenue());
        LinearLayout.LayoutParams ml = new LinearLayout.LayoutParams(h, h);
        ml.setMarginStart(pad);
        kopf.addView(menue, ml);
        spalte.addView(kopf);
        FrameLayout koerper = new FrameLayout(this);
        drawerInhalt = new FrameLayout(this);
        FrameLayout.LayoutParams il = new FrameLayout.LayoutParams(-1, -1);
        // Leaves 20 dp at the end for the letter bar placed there.
        il.setMarginEnd(Style.dpi(this, 20));
        koerper.addView(drawerInhalt, il);
        buchstaben = new LinearLayout(this);
        buchstaben.setOrientation(LinearLayout.VERTICAL);
        buchstaben.setContentDescription(getString(R.string.nll_az_bar));
        koerper.addView(buchstaben, new FrameLayout.LayoutParams(Style.dpi(this, 20), -1, Gravity.END));
        treffer = new LinearLayout(this);
        treffer.setOrientation(LinearLayout.VERTICAL);
        trefferScroll = new ScrollView(this);
        trefferScroll.setBackgroundColor(Style.NACHT);
        trefferScroll.setVisibility(View.GONE);
        trefferScroll.addView(treffer);
        koerper.addView(trefferScroll);
        LinearLayout.LayoutParams kl = new LinearLayout.LayoutParams(-1, 0, 1);
        kl.topMargin = pad;
        spalte.addView(koerper, kl);
        drawer.addView(spalte);
        root.addView(drawer);
        uebersichtBinden();
    }

    private TextView knopf(CharSequence text) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextColor(Style.TEXT);
        t.setGravity(Gravity.CENTER);
        t.setCompoundDrawablePadding(Style.dpi(this, 8));
        t.setPadding(Style.dpi(this, 14), 0, Style.dpi(this, 14), 0);
        t.setBackground(Style.pill(this, Style.KARTE, Style.TRENNLINIE));
        return t;
    }

    /** Was die Einstellungen für Drehen, Medienseite und die Leiste über dem Dock vorgeben. */
    private void uebersichtBinden() {
        // Without the rotate setting the screen stays in portrait.
        setRequestedOrientation(prefs.rotate() ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ws.setEdgeStart(prefs.mediaPage());
        pille.setVisibility(prefs.homeSearch() ? View.VISIBLE : View.GONE);
        boolean knopfAn = prefs.appsButton() && !prefs.nurStart();
        appsKnopf.setVisibility(knopfAn ? View.VISIBLE : View.GONE);
        boolean leiste = knopfAn || prefs.homeSearch();
        startLeiste.setVisibility(leiste ? View.VISIBLE : View.GONE);
        FrameLayout.LayoutParams pl = (FrameLayout.LayoutParams) dots.getLayoutParams();
        FrameLayout.LayoutParams sl = (FrameLayout.LayoutParams) startLeiste.getLayoutParams();
        // The bar sits directly above the dots: with dock 96 dp and dots 16 dp its bottom margin
        // is 112 dp, and the workspace's margin adds the bar's 52 dp only when the bar shows.
        sl.bottomMargin = pl.bottomMargin + pl.height;
        ((FrameLayout.LayoutParams) ws.getLayoutParams()).bottomMargin = sl.bottomMargin + (leiste ? sl.height : 0);
        ws.requestLayout();
        // An open drawer is rebuilt so it picks up changed settings.
        if (drawerOffen) uebersichtFuellen();
    }

    /**
     * Same formula as the icon size in bindAll.
     */
    private int symbolPx() { return Style.dpi(this, 54) * prefs.iconScale() / 100; }

    /** Apps ohne die ausgeblendeten, A–Z oder in eigener Folge, Ordner vorn; dazu die Buchstaben. */
    private void uebersichtFuellen() {
        Set<String> versteckt = prefs.hidden();
        List<AppInfo> apps = new ArrayList<>();
        for (AppInfo a : model.apps()) if (!versteckt.contains(a.key)) apps.add(a);
        Search.sortByLabel(apps, a -> a.label);
        // Sorted by label first; in custom mode AppOrder.apply then reorders by the saved keys.
        if (AppOrder.SORT_CUSTOM.equals(prefs.appsSort())) apps = AppOrder.apply(apps, prefs.appsOrder(), a -> a.key);
        drawerAlle = apps;
        drawerOrdner = AppOrdner.lesen(prefs.drawerFolders());
        // Folders lose keys of apps no longer shown.
        AppOrdner.aufraeumen(drawerOrdner, new HashSet<>(AppOrder.keys(apps, a -> a.key)));
        Set<String> inOrdnern = AppOrdner.enthalten(drawerOrdner);
        drawerApps = new ArrayList<>();
        for (AppInfo a : apps) if (!inOrdnern.contains(a.key)) drawerApps.add(a);

        // Drawer folders come first, then apps that are in no folder.
        int cols = prefs.appsCols(), n = drawerOrdner.size() + drawerApps.size();
        boolean senkrecht = prefs.appsVertical();
        // Vertical mode builds one-row grids of 100 dp stacked in a scroll view; paged mode builds
        // pages of columns times rows in a Workspace.
        int reihen = senkrecht ? 1 : prefs.appsRows(), proSeite = cols * reihen;
        ViewGroup liste = senkrecht ? new LinearLayout(this) : new Workspace(this);
        if (senkrecht) ((LinearLayout) liste).setOrientation(LinearLayout.VERTICAL);
        drawerSeiten.clear();
        for (int s = 0; s < AppOrder.pageCount(n, proSeite); s++) {
            CellLayout cl = new CellLayout(this, cols, reihen);
            drawerSeiten.add(cl);
            liste.addView(cl, new ViewGroup.LayoutParams(-1, senkrecht ? Style.dpi(this, 100) : -1));
        }
        for (int i = 0; i < n; i++) {
            IconView iv = i < drawerOrdner.size() ? ordnerSymbol(drawerOrdner.get(i))
                    : appSymbol(drawerApps.get(i - drawerOrdner.size()), true);
            // Entry i goes to page i / proSeite, column i % cols, row (i % proSeite) / cols: with
            // 4 columns and 5 rows, i = 27 lands on page 1, column 3, row 1.
            drawerSeiten.get(i / proSeite).addView(iv, new CellLayout.LP(i % cols, i % proSeite / cols, 1, 1));
        }
        if (senkrecht) {
            ScrollView sv = new ScrollView(this);
            sv.addView(liste);
            liste = sv;
        }
        drawerListe = liste;
        drawerInhalt.removeAllViews();
        drawerInhalt.addView(liste);

        List<String> namen = new ArrayList<>();
        for (AppInfo a : drawerApps) namen.add(a.label);
        // Buchstaben.reihen maps initial letters to row indices, offset by the number of folders.
        Map<String, Integer> reiheVon = Buchstaben.reihen(namen, cols, drawerOrdner.size());
        buchstaben.removeAllViews();
        for (String b : Buchstaben.leiste(reiheVon)) {
            TextView t = new TextView(this);
            t.setText(b);
            t.setTextColor(Style.TEXT_GEDAEMPFT);
            t.setTextSize(11);
            t.setGravity(Gravity.CENTER);
            int reihe = reiheVon.get(b);
            t.setOnClickListener(v -> zuReihe(reihe));
            buchstaben.addView(t, new LinearLayout.LayoutParams(-1, 0, 1));
        }
        // The dim setting is a percentage turned into alpha: 40 gives 40 * 255 / 100 = 102.
        drawer.setBackgroundColor(Color.argb(prefs.drawerDim() * 255 / 100, 0, 0, 0));
    }

    private void zuReihe(int reihe) {
        // Vertically each entry of drawerSeiten is one row, so it scrolls to that row's top.
        // Paged, the row divided by rows per page gives the page: row 12 with 5 rows is page 2.
        if (drawerListe instanceof ScrollView) drawerListe.scrollTo(0, drawerSeiten.get(reihe).getTop());
        else ((Workspace) drawerListe).snapTo(reihe / prefs.appsRows(), true);
    }

    private IconView appSymbol(AppInfo app, boolean ziehbar) {
        IconView iv = new IconView(this);
        iv.app = app;
        iv.setIconSize(symbolPx());
        iv.setLabel(app.label, true);
        Object token = new Object();
        iv.iconToken = token;
        model.loadAppIcon(app, b -> { if (iv.iconToken == token) iv.setIcon(b); });
        iv.setOnClickListener(v -> {
            // In selection mode a tap toggles the app key instead of starting the app.
            if (!waehlend) {
                appStarten(app, v);
                return;
            }
            auswahl.umschalten(app.key);
            markieren();
            iv.setSelectState(auswahl.enthaelt(app.key) ? 2 : 1);
        });
        // Icons in folder dialogs and search results get no long press and no touch tracking.
        if (!ziehbar) return iv;
        if (waehlend) iv.setSelectState(auswahl.enthaelt(app.key) ? 2 : 1);
        iv.setOnLongClickListener(v -> {
            langDruck(v, null, app, DragController.SRC_DRAWER);
            // In custom order the launcher drag is disarmed and the icon follows the finger inside
            // the drawer; the parent must not intercept, so the scroll view or pager does not take
            // over the gesture.
            if (AppOrder.SORT_CUSTOM.equals(prefs.appsSort())) {
                root.drag.disarm();
                gezogen = iv;
                v.getParent().requestDisallowInterceptTouchEvent(true);
            }
            return true;
        });
        iv.setOnTouchListener(this::verfolgen);
        return iv;
    }

    /**
     * Ein lang gedrücktes Symbol der Übersicht: beginnt es als neues Symbol zu ziehen, gibt die
     * Übersicht den Startbildschirm frei. In eigener Reihenfolge folgt es dem Finger und wird beim
     * Loslassen eingereiht; über dem Raster wird es doch zum neuen Symbol.
     */
    private boolean verfolgen(View v, MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Each new touch starts untracked and remembers its raw start point.
            gezogen = null;
            zugX = e.getRawX();
            zugY = e.getRawY();
        }
        // When the system cancels the touch because a launcher drag of this icon has started, the
        // drawer closes at once so the home screen shows under the drag.
        if (e.getActionMasked() == MotionEvent.ACTION_CANCEL && root.drag.isDragging()
                && root.drag.active().origin == v) {
            uebersichtSchliessen(false);
        }
        if (v != gezogen) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (menu != null) menu.dismiss();
                int[] o = new int[2];
                drawerInhalt.getLocationOnScreen(o);
                // Moving above the drawer content turns the gesture into a home-screen drag.
                if (e.getRawY() < o[1]) {
                    zumStart((IconView) v);
                } else {
                    v.setTranslationX(e.getRawX() - zugX);
                    v.setTranslationY(e.getRawY() - zugY);
                }
                return true;
            case MotionEvent.ACTION_UP:
                einreihen((IconView) v, e.getRawX(), e.getRawY());
                // fall through
            case MotionEvent.ACTION_CANCEL:
                gezogen = null;
                v.setPressed(false);
                v.setTranslationX(0);
                v.setTranslationY(0);
                return true;
            default:
                return true;
        }
    }

    private void zumStart(IconView iv) {
        gezogen = null;
        // Hands the icon to a normal drag and lets the parent intercept again.
        root.drag.arm(iv, null, iv.app, DragController.SRC_DRAWER);
        root.drag.start();
        iv.setTranslationX(0);
        iv.setTranslationY(0);
        iv.getParent().requestDisallowInterceptTouchEvent(false);
    }

    private void einreihen(IconView iv, float x, float y) {
        if (!AppOrder.SORT_CUSTOM.equals(prefs.appsSort())) return;
        int[] o = new int[2];
        for (int s = 0; s < drawerSeiten.size(); s++) {
            CellLayout cl = drawerSeiten.get(s);
            cl.getLocationOnScreen(o);
            // Only the page under the finger counts.
            if (x < o[0] || y < o[1] || x >= o[0] + cl.getWidth() || y >= o[1] + cl.getHeight()) continue;
            int[] c = cl.pointToCell(x - o[0], y - o[1]);
            // dropIndex counts over folders and apps together, so the folder count is subtracted
            // to get an index among loose apps.
            int ziel = AppOrder.dropIndex(s, cl.cols(), cl.rows(), c[0], c[1],
                    drawerOrdner.size() + drawerApps.size()) - drawerOrdner.size();
            int von = drawerApps.indexOf(iv.app);
            if (ziel == von) return;
            List<AppInfo> neu = AppOrder.move(drawerApps, von, ziel);
            // The new order is saved as app keys.
            prefs.setAppsSort(AppOrder.SORT_CUSTOM, AppOrder.keys(neu, a -> a.key));
            // Posted, so the views are not rebuilt while the icon is still handling this touch
            // event.
            drawer.post(this::uebersichtFuellen);
            return;
        }
    }

    private IconView ordnerSymbol(AppOrdner.Ordner f) {
        IconView iv = new IconView(this);
        iv.setIconSize(symbolPx());
        iv.setFolder(true);
        iv.setLabel(f.name, true);
        iv.setFolderTint(OrdnerFarben.getoent(f.farbe, 0x99));
        List<AppInfo> drin = inOrdner(f);
        // Shows previews of at most four apps.
        for (int i = 0; i < Math.min(4, drin.size()); i++) {
            int n = i;
            model.loadAppIcon(drin.get(i), b -> iv.setFolderPreview(n, b));
        }
        iv.setOnClickListener(v -> ordnerOeffnen(f));
        return iv;
    }

    private List<AppInfo> inOrdner(AppOrdner.Ordner f) {
        List<AppInfo> out = new ArrayList<>();
        for (AppInfo a : drawerAlle) if (f.apps.contains(a.key)) out.add(a);
        return out;
    }

    private void ordnerOeffnen(AppOrdner.Ordner f) {
        GridLayout g = new GridLayout(this);
        g.setColumnCount(prefs.folderCols());
        AlertDialog d = new AlertDialog.Builder(this, R.style.nll_Dialog)
                .setTitle(f.name)
                .setView(g)
                .setNeutralButton(R.string.nll_folder_add, (x, w) -> appsWaehlen(drawerApps, k -> {
                    AppOrdner.hinzufuegen(drawerOrdner, f, k);
                    ordnerSpeichern();
                }))
                .setNegativeButton(R.string.nll_menu_folder_delete, (x, w) -> {
                    AppOrdner.entfernen(drawerOrdner, f.id);
                    ordnerSpeichern();
                })
                .setPositiveButton(R.string.nll_ok, null)
                .create();
        for (AppInfo a : inOrdner(f)) {
            IconView iv = appSymbol(a, false);
            iv.setOnLongClickListener(v -> {
                new AlertDialog.Builder(this, R.style.nll_Dialog)
                        .setItems(new String[]{getString(R.string.nll_menu_out_of_folder)}, (x, w) -> {
                            // After removing the app, aufraeumen tidies the folder list; the
                            // dialog closes before saving rebuilds the drawer.
                            f.apps.remove(a.key);
                            AppOrdner.aufraeumen(drawerOrdner, null);
                            d.dismiss();
                            ordnerSpeichern();
                        })
                        .show();
                return true;
            });
            g.addView(iv, new ViewGroup.LayoutParams(Style.dpi(this, 76), Style.dpi(this, 96)));
        }
        d.show();
    }

    private void appsWaehlen(List<AppInfo> liste, Consumer<List<String>> fertig) {
        // An empty list only shows a toast, and the callback never runs.
        if (liste.isEmpty()) {
            Toast.makeText(this, R.string.nll_folder_add_none, Toast.LENGTH_SHORT).show();
            return;
        }
        String[] namen = new String[liste.size()];
        boolean[] an = new boolean[namen.length];
        for (int i = 0; i < namen.length; i++) namen[i] = liste.get(i).label;
        new AlertDialog.Builder(this, R.style.nll_Dialog)
                .setTitle(R.string.nll_folder_add_title)
                .setMultiChoiceItems(namen, an, (d, i, b) -> an[i] = b)
                .setPositiveButton(R.string.nll_ok, (d, w) -> {
                    List<String> keys = new ArrayList<>();
                    // Returns the keys of the checked apps in list order.
                    for (int i = 0; i < an.length; i++) if (an[i]) keys.add(liste.get(i).key);
                    fertig.accept(keys);
                })
                .setNegativeButton(R.string.nll_cancel, null)
                .show();
    }

    private void ordnerSpeichern() {
        prefs.setDrawerFolders(AppOrdner.schreiben(drawerOrdner));
        uebersichtFuellen();
    }

    /** Sortierung umschalten (die eigene Folge bleibt gespeichert) oder einen Ordner anlegen. */
    private void uebersichtMenue() {
        String[] punkte = {getString(R.string.nll_sort_az), getString(R.string.nll_sort_custom),
                getString(R.string.nll_sel_folder)};
        new AlertDialog.Builder(this, R.style.nll_Dialog)
                .setTitle(R.string.nll_drawer_menu)
                .setItems(punkte, (d, w) -> {
                    if (w == 2) {
                        appsWaehlen(drawerApps, k -> {
                            // When AppOrdner.erstellen returns null, nothing is saved.
                            if (AppOrdner.erstellen(drawerOrdner, getString(R.string.nll_folder_default), k) != null) {
                                ordnerSpeichern();
                            }
                        });
                    } else {
                        // Switching to A–Z keeps the saved custom order for later.
                        prefs.setAppsSort(w == 1 ? AppOrder.SORT_CUSTOM : AppOrder.SORT_AZ, prefs.appsOrder());
                        uebersichtFuellen();
                    }
                })
                .show();
    }

    // Suche

    private boolean passt(AppInfo a, String q) {
        // q is already normalized; the label is normalized the same way before comparing.
        return Search.normalize(a.label).contains(q);
    }

    /** Zuletzt gestartete und oft gestartete Apps, Treffer, Verknüpfungen und die Websuche. */
    private void trefferZeigen() {
        String text = suche.getText().toString().trim(), q = Search.normalize(text);
        // Results show while there is a query or the field has focus.
        boolean an = !q.isEmpty() || suche.isFocused();
        trefferScroll.setVisibility(an ? View.VISIBLE : View.GONE);
        drawerInhalt.setVisibility(an ? View.INVISIBLE : View.VISIBLE);
        buchstaben.setVisibility(an ? View.INVISIBLE : View.VISIBLE);
        treffer.removeAllViews();
        if (!an) return;
        Map<String, Integer> zaehler = prefs.launchCounts();
        List<AppInfo> zuletzt = new ArrayList<>(), oft = new ArrayList<>(), apps = new ArrayList<>();
        // Recent apps come in recent order; an empty query matches every app.
        for (String k : prefs.searchRecent()) {
            for (AppInfo a : drawerAlle) if (a.key.equals(k) && passt(a, q)) zuletzt.add(a);
        }
        for (AppInfo a : drawerAlle) {
            if (zuletzt.contains(a) || !passt(a, q)) continue;
            // "Often" holds every matching app with a launch count; the plain app list is filled
            // only when there is a query.
            if (zaehler.containsKey(a.key)) oft.add(a);
            if (!q.isEmpty()) apps.add(a);
        }
        // Highest launch count first, then cut to one row of appsCols.
        oft.sort((a, b) -> zaehler.get(b.key) - zaehler.get(a.key));
        oft = oft.subList(0, Math.min(oft.size(), prefs.appsCols()));
        apps.removeAll(oft);
        // The sort is stable and puts prefix matches first: for "ma", "Mail" comes before
        // "Camera".
        apps.sort(Comparator.comparing(a -> !Search.normalize(a.label).startsWith(q)));
        // Shortcuts are searched only with a query.
        List<ShortcutInfo> sc = q.isEmpty() ? Collections.emptyList() : model.shortcutsSearch(text);
        if (!q.isEmpty() && zuletzt.isEmpty() && oft.isEmpty() && apps.isEmpty() && sc.isEmpty()) {
            treffer.addView(zeile(getString(R.string.nll_no_results), null));
        }
        abschnitt(R.string.nll_search_section_recent, symbole(zuletzt));
        if (!zuletzt.isEmpty()) {
            treffer.addView(zeile(getString(R.string.nll_search_recent_clear), v -> {
                prefs.setSearchRecent(Collections.emptyList());
                trefferZeigen();
            }));
        }
        abschnitt(R.string.nll_search_section_suggested, symbole(oft));
        abschnitt(R.string.nll_search_section_apps, symbole(apps));
        List<IconView> verkn = new ArrayList<>();
        for (ShortcutInfo s : sc) {
            IconView iv = new IconView(this);
            iv.setIconSize(symbolPx());
            iv.setLabel(String.valueOf(s.getShortLabel()), true);
            // The icon cache key combines package, shortcut id and user serial.
            model.icons.load("s:" + s.getPackage() + "/" + s.getId() + "#"
                    + model.userManager.getSerialNumberForUser(s.getUserHandle()),
                    () -> model.factory().forShortcut(model.launcherApps, s), iv::setIcon);
            iv.setOnClickListener(v -> verknuepfungStarten(s));
            verkn.add(iv);
        }
        abschnitt(R.string.nll_search_section_shortcuts, verkn);
        if (!q.isEmpty() && prefs.webSearch()) {
            treffer.addView(zeile(getString(R.string.nll_search_section_web), null));
            treffer.addView(zeile(getString(R.string.nll_search_google) + ": „" + text + "“", v -> webSuche(text)));
        }
    }

    private List<IconView> symbole(List<AppInfo> apps) {
        List<IconView> out = new ArrayList<>();
        for (AppInfo a : apps) out.add(appSymbol(a, false));
        return out;
    }

    private void abschnitt(int titel, List<IconView> symbole) {
        if (symbole.isEmpty()) return;
        treffer.addView(zeile(getString(titel), null));
        int cols = prefs.appsCols();
        CellLayout reihe = null;
        for (int i = 0; i < symbole.size(); i++) {
            // Starts a new one-row grid every cols icons.
            if (i % cols == 0) {
                reihe = new CellLayout(this, cols, 1);
                treffer.addView(reihe, new LinearLayout.LayoutParams(-1, Style.dpi(this, 100)));
            }
            reihe.addView(symbole.get(i), new CellLayout.LP(i % cols, 0, 1, 1));
        }
    }

    /** Eine Textzeile; mit {@code klick} als Knopf. */
    private TextView zeile(String text, View.OnClickListener klick) {
        // Rows with an action look like buttons; plain rows are dimmed text.
        TextView t = klick != null ? knopf(text) : new TextView(this);
        t.setText(text);
        if (klick == null) t.setTextColor(Style.TEXT_GEDAEMPFT);
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setMinHeight(Style.dpi(this, 40));
        t.setOnClickListener(klick);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Style.dpi(this, 8);
        t.setLayoutParams(lp);
        return t;
    }

    private void webSuche(String text) {
        try {
            // The query is URL-encoded before it goes into the search address.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.google.com/search?q=" + Uri.encode(text))));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.nll_search_no_browser, Toast.LENGTH_SHORT).show();
        }
    }

    private void appStarten(AppInfo app, View v) {
        Rect r = new Rect();
        v.getGlobalVisibleRect(r);
        try {
            model.launcherApps.startMainActivity(app.component, app.user, r, null);
            merken(app);
        } catch (RuntimeException e) {
            Toast.makeText(this, R.string.nll_app_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    /** Ein Start für „Zuletzt“ und „Vorschläge“, solange der Suchverlauf an ist. */
    private void merken(AppInfo app) {
        // Nothing is recorded while search history is off.
        if (!prefs.searchHistory()) return;
        List<String> zuletzt = prefs.searchRecent();
        zuletzt.remove(app.key);
        zuletzt.add(0, app.key);
        // Keeps at most the 8 latest, newest first and without duplicates.
        prefs.setSearchRecent(zuletzt.subList(0, Math.min(8, zuletzt.size())));
        Map<String, Integer> zaehler = prefs.launchCounts();
        zaehler.merge(app.key, 1, Integer::sum);
        prefs.setLaunchCounts(zaehler);
    }

    // Öffnen und Schließen

    private boolean uebersichtErlaubt() {
        // The drawer is refused until loading ends, while it or the media page is open, and in
        // "nur Startbildschirm".
        return model.isLoaded() && !drawerOffen && media == null && !prefs.nurStart();
    }

    /** Schiebt die Übersicht auf {@code y} Pixel unter den oberen Rand und öffnet sie dabei. */
    private void uebersichtZiehen(float y) {
        // The first call opens the drawer: it cancels a running close animation whose end action
        // would hide it, then fills it, shows it and turns on the blur.
        if (!drawerOffen) {
            drawerOffen = true;
            drawer.animate().cancel();
            uebersichtFuellen();
            drawer.setVisibility(View.VISIBLE);
            unschaerfe(true);
        }
        // Never moves above the top edge.
        drawer.setTranslationY(Math.max(0, y));
    }

    private void uebersichtLoslassen(float tempo, boolean abgebrochen) {
        float schnell = Style.dp(this, 400);
        // Opens only if not cancelled, not flung down at 400 dp/s or faster, and either flung up
        // that fast or pulled above 70 % of the height: at 2000 px height a slow release at 1200
        // px opens.
        if (!abgebrochen && tempo < schnell
                && (tempo < -schnell || drawer.getTranslationY() < root.getHeight() * 0.7f)) {
            uebersichtZeigen();
        } else {
            uebersichtSchliessen(true);
        }
    }

    private void uebersichtZeigen() {
        // Animates from where the drawer is, or from the bottom when it was closed.
        uebersichtZiehen(drawerOffen ? drawer.getTranslationY() : root.getHeight());
        drawer.animate().translationY(0).setDuration(220).start();
    }

    private void uebersichtSchliessen(boolean animiert) {
        if (!drawerOffen) return;
        drawerOffen = false;
        gezogen = null;
        // Closing clears the search and its focus, so the drawer next opens on the app list.
        suche.setText("");
        suche.clearFocus();
        tastatur(false);
        unschaerfe(false);
        drawer.animate().cancel();
        if (!animiert) drawer.setVisibility(View.GONE);
        else drawer.animate().translationY(root.getHeight()).setDuration(200)
                .withEndAction(() -> drawer.setVisibility(View.GONE)).start();
    }

    /** Weichzeichner hinter der Übersicht, nur wo das Gerät ihn kann. */
    private void unschaerfe(boolean an) {
        if (!blurSupported(this)) return;
        int px = an ? Style.dpi(this, LauncherPrefs.blurDp(prefs.drawerBlur())) : 0;
        // Radius 0 removes the window blur and the render effect.
        getWindow().setBackgroundBlurRadius(px);
        RenderEffect e = px > 0 ? RenderEffect.createBlurEffect(px, px, Shader.TileMode.CLAMP) : null;
        // The home screen and dock are blurred as well, not only the window behind them.
        ws.setRenderEffect(e);
        dock.setRenderEffect(e);
    }

    private void tastatur(boolean zeigen) {
        InputMethodManager imm = getSystemService(InputMethodManager.class);
        if (imm == null) return;
        if (zeigen) imm.showSoftInput(suche, 0);
        else imm.hideSoftInputFromWindow(suche.getWindowToken(), 0);
    }

    /** Schließt Medienseite oder Übersicht; false, wenn keine offen war. */
    private boolean uebersichtZurueck() {
        if (media != null) media.close();
        else if (drawerOffen) uebersichtSchliessen(true);
        else return false;
        return true;
    }

    // Medienseite

    @Override
    public void onEdgeStart() {
        // Opens only if the media page setting is on and nothing else is open.
        if (media != null || drawerOffen || !prefs.mediaPage()) return;
        media = new MediaPage(this, this, 0, 0);
        root.addView(media);
        media.animateOpen();
    }

    @Override public void onMediaSearch(String query) { webSuche(query); }

    @Override public void onMediaTile(String action) { designSeite(action); }

    @Override public void onMediaClosed(MediaPage page) { if (media == page) media = null; }

    // Querformat

    /** Im Querformat (mit Drehen erlaubt) die Aufstellung aller Seiten; sonst null. */
    private Map<Long, int[]> querAufstellung(int pages) {
        // The landscape arrangement is used only with rotation allowed and the screen in
        // landscape; otherwise null means portrait cells.
        if (!prefs.rotate() || getResources().getConfiguration().orientation
                != Configuration.ORIENTATION_LANDSCAPE) return null;
        Map<Long, int[]> gemerkt = prefs.querLayout(), ziele = new HashMap<>();
        Set<Long> ids = new HashSet<>();
        for (int p = 0; p < pages; p++) {
            List<ItemInfo> seite = model.itemsIn(ItemInfo.CONTAINER_DESKTOP, p);
            for (ItemInfo it : seite) ids.add(it.id);
            // Each page is arranged with the remembered positions, which festhalten then updates.
            Map<Long, int[]> z = Querformat.anordnen(seite, prefs.cols(), prefs.rows(), gemerkt);
            Querformat.festhalten(gemerkt, p, z);
            ziele.putAll(z);
        }
        // Positions of ids no longer on any page are dropped before saving.
        Querformat.aufraeumen(gemerkt, ids);
        prefs.setQuerLayout(gemerkt);
        return ziele;
    }

    /** Die Zelle eines Eintrags, im Querformat nach der Aufstellung; null, wenn er dort keinen Platz hat. */
    private CellLayout.LP zelle(ItemInfo it) {
        // The dock and portrait mode use the item's own cells.
        if (quer == null || it.container != ItemInfo.CONTAINER_DESKTOP) {
            return new CellLayout.LP(it.cellX, it.cellY, it.spanX, it.spanY);
        }
        int[] z = quer.get(it.id);
        return z == null ? null : new CellLayout.LP(z[0], z[1], z[2], z[3]);
    }
}
