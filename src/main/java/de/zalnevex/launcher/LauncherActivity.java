package de.zalnevex.launcher;

import android.app.Activity;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.List;

import de.zalnevex.launcher.model.AppInfo;
import de.zalnevex.launcher.model.AppNamen;
import de.zalnevex.launcher.model.ItemInfo;
import de.zalnevex.launcher.model.LauncherModel;
import de.zalnevex.launcher.model.LauncherPrefs;
import de.zalnevex.launcher.model.OrdnerFarben;
import de.zalnevex.launcher.ui.CellLayout;
import de.zalnevex.launcher.ui.DragLayer;
import de.zalnevex.launcher.ui.IconView;
import de.zalnevex.launcher.ui.Kanten;
import de.zalnevex.launcher.ui.PageIndicator;
import de.zalnevex.launcher.ui.Style;
import de.zalnevex.launcher.ui.Workspace;

/** Der Startbildschirm: Seiten mit Symbolen und Widgets, darunter das Dock. */
public final class LauncherActivity extends Activity implements LauncherModel.Listener,
        DragLayer.Host, Workspace.Listener, BadgeDienst.Beobachter {

    static final int REQ_ROLE = 3;

    private LauncherModel model;
    private LauncherPrefs prefs;
    private DragLayer root;
    private Workspace ws;
    private CellLayout dock;
    private PageIndicator dots;

    /** Ob Fensterunschärfe hinter der App-Übersicht genutzt werden kann. */
    public static boolean blurSupported(Context c) {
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
        int dockH = Style.dpi(this, 96), dotsH = Style.dpi(this, 16);
        FrameLayout.LayoutParams wl = new FrameLayout.LayoutParams(-1, -1);
        wl.bottomMargin = dockH + dotsH;
        root.addView(ws, wl);
        FrameLayout.LayoutParams pl = new FrameLayout.LayoutParams(-1, dotsH, Gravity.BOTTOM);
        pl.bottomMargin = dockH;
        root.addView(dots, pl);
        root.addView(dock, new FrameLayout.LayoutParams(-1, dockH, Gravity.BOTTOM));
        setContentView(root);
        Kanten.polstern(root, root, 0);
        model.addListener(this);
        model.load(this::bindAll);
    }

    @Override
    protected void onStart() {
        super.onStart();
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
        if (model.isLoaded()) bindAll();
    }

    @Override
    protected void onDestroy() {
        model.removeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasCategory(Intent.CATEGORY_HOME)
                && model.isLoaded()) {
            ws.snapTo(model.homePage(), hasWindowFocus());
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == REQ_ROLE) NachtLauncher.onRoleResult(this);
    }

    // --- Binden -------------------------------------------------------------

    private void bindAll() {
        int iconPx = Style.dpi(this, 54) * prefs.iconScale() / 100;
        model.setIconSizePx(iconPx);
        int pages = Math.max(1, model.pageCount());
        ws.removeAllViews();
        for (int p = 0; p < pages; p++) {
            CellLayout cl = new CellLayout(this, prefs.cols(), prefs.rows());
            for (ItemInfo it : model.itemsIn(ItemInfo.CONTAINER_DESKTOP, p)) bindItem(cl, it, iconPx);
            ws.addView(cl);
        }
        dock.removeAllViews();
        dock.setGrid(prefs.dockCols(), 1);
        for (ItemInfo it : model.itemsIn(ItemInfo.CONTAINER_DOCK, 0)) bindItem(dock, it, iconPx);
        dots.setCount(pages);
        ws.snapTo(Math.min(ws.currentPage(), pages - 1), false);
        if (ws.currentPage() == 0 && model.homePage() > 0) ws.snapTo(model.homePage(), false);
        dots.setPosition(ws.currentPage());
    }

    private void bindItem(CellLayout cl, ItemInfo it, int iconPx) {
        CellLayout.LP lp = new CellLayout.LP(it.cellX, it.cellY, it.spanX, it.spanY);
        View v;
        if (it.type == ItemInfo.TYPE_WIDGET) {
            v = widgetView(it);
            if (v == null) return;
        } else if (it.type == ItemInfo.TYPE_STACK) {
            return;
        } else {
            v = iconView(it, iconPx, cl != dock);
        }
        cl.addView(v, lp);
    }

    private View widgetView(ItemInfo it) {
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(this).getAppWidgetInfo(it.appWidgetId);
        if (info == null) return null;
        AppWidgetHostView hv = model.widgetHost.createView(this, it.appWidgetId, info);
        hv.setTag(it);
        return hv;
    }

    private IconView iconView(ItemInfo it, int iconPx, boolean label) {
        IconView iv = new IconView(this);
        iv.item = it;
        iv.setIconSize(iconPx);
        if (it.type == ItemInfo.TYPE_FOLDER) {
            iv.setFolder(true);
            iv.setLabel(it.title == null ? "" : it.title, label && prefs.labels());
            iv.setFolderTint(OrdnerFarben.getoent(it.color, 0x99));
            List<ItemInfo> kids = model.folderChildren(it.id);
            for (int i = 0; i < Math.min(4, kids.size()); i++) {
                final int n = i;
                model.loadItemIcon(kids.get(i), b -> iv.setFolderPreview(n, b));
            }
        } else {
            iv.app = it.type == ItemInfo.TYPE_APP ? model.app(it.component, it.userSerial) : null;
            iv.setLabel(beschriftung(it, iv.app), label && prefs.labels());
            Object token = new Object();
            iv.iconToken = token;
            model.loadItemIcon(it, b -> { if (iv.iconToken == token) iv.setIcon(b); });
            badge(iv);
        }
        iv.setOnClickListener(v -> oeffnen(iv));
        return iv;
    }

    private String beschriftung(ItemInfo it, AppInfo app) {
        String original = app != null ? app.label : it.title != null ? it.title : "";
        return AppNamen.anzeige(prefs.appNames(), String.valueOf(it.id), original);
    }

    private void badge(IconView iv) {
        ItemInfo it = iv.item;
        if (it == null || it.packageName == null && iv.app == null || "aus".equals(prefs.badges())) {
            iv.setBadge(0, false);
            return;
        }
        String pkg = iv.app != null ? iv.app.packageName() : it.packageName;
        iv.setBadge(BadgeDienst.zahl(pkg, it.userSerial), "zahl".equals(prefs.badges()));
    }

    private void oeffnen(IconView iv) {
        ItemInfo it = iv.item;
        Rect r = new Rect();
        iv.getGlobalVisibleRect(r);
        try {
            if (it.type == ItemInfo.TYPE_APP) {
                AppInfo app = iv.app;
                if (app == null) { Toast.makeText(this, R.string.nll_app_unavailable, Toast.LENGTH_SHORT).show(); return; }
                model.launcherApps.startMainActivity(app.component, app.user, r, null);
            } else if (it.type == ItemInfo.TYPE_SHORTCUT) {
                model.launcherApps.startShortcut(it.packageName, it.shortcutId, r, null,
                        model.userFor(it.userSerial));
            }
        } catch (RuntimeException e) {
            Toast.makeText(this, R.string.nll_app_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    // --- Modell -------------------------------------------------------------

    @Override public void onAppsChanged() { bindAll(); }
    @Override public void onLayoutChanged() { bindAll(); }
    @Override public void onLookChanged() { bindAll(); }

    @Override
    public void onBadgesChanged() {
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

    @Override public void onPageSettled(int index) { dots.setPosition(index); }
    @Override public void onScroll(float fractional, float wallpaperFraction) { }
    @Override public boolean allowSwipeUp(float x, float y) { return false; }
    @Override public void onSwipeUpStart() { }
    @Override public void onSwipeUpMove(float dragPx) { }
    @Override public void onSwipeUpEnd(float velocity, boolean cancelled) { }
    @Override public void onSwipeDown(float x) { }

    // --- Menü, Ziehen, Ordner, Auswahl, Bearbeiten ---------------------------

    // --- Widgets ------------------------------------------------------------

    // --- App-Übersicht, Suche, Medienseite, Querformat -----------------------
}
