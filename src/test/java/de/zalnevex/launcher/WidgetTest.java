/*
 * Drives LauncherActivity under Robolectric through the home-screen widget flows: opening and
 * filtering the picker, binding a picked provider through the system bind request, the optional
 * configure activity, the resize frame, stacks, and removal with undo. The shadow Host records
 * every id handed back through deleteAppWidgetId, so the tests can tell which ids were freed and
 * when. Setup installs the app's own providers, read from its manifest and provider XML, plus a
 * foreign 1×1 provider labelled "Karte". Placing a widget always follows the same order: set the
 * id the host will allocate, tap the picker row, answer the bind request, wait, then find the item
 * by that id.
 */
package de.zalnevex.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Rect;
import android.os.Process;
import android.os.SystemClock;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetHost;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import de.zalnevex.Apps;
import de.zalnevex.launcher.model.ItemInfo;
import de.zalnevex.launcher.model.LauncherModel;
import de.zalnevex.launcher.model.Rueckgaengig;
import de.zalnevex.launcher.model.MenuPlan;
import de.zalnevex.launcher.ui.CellLayout;
import de.zalnevex.launcher.ui.DragLayer;
import de.zalnevex.launcher.ui.StackView;
import de.zalnevex.launcher.ui.WidgetPicker;
import de.zalnevex.launcher.widget.NachtWidgetHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's widgets from the home screen: picker, binding and placing, resize, stacks, removal. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.Host.class)
public class WidgetTest {

    /** The host as the system would see it: which ids were handed back. */
    @Implements(AppWidgetHost.class)
    public static class Host extends ShadowAppWidgetHost {
        /**
         * Static, because the shadow instance is not reachable from the test; it is therefore
         * cleared before each test so ids freed in one test do not leak into the next.
         */
        static final List<Integer> geloescht = new ArrayList<>();

        /**
         * Replaces the real deletion and only records the id.
         */
        @Implementation
        protected void deleteAppWidgetId(int id) { geloescht.add(id); }
    }

    private Context c;
    private ShadowAppWidgetManager awm;
    private AppWidgetProviderInfo fremd;
    /**
     * Ids handed out by ablegen start at 40 and increase by one per call, so widgets in one test
     * never share an id.
     */
    private int naechsteId = 40;

    @Before
    public void anbieter() throws Exception {
        c = RuntimeEnvironment.getApplication();
        Host.geloescht.clear();
        Apps.geben(2);
        awm = shadowOf(AppWidgetManager.getInstance(c));
        PackageManager pm = c.getPackageManager();
        // Only receivers that carry app-widget provider meta-data count as this app's widget
        // providers.
        for (ActivityInfo r : pm.getPackageInfo(c.getPackageName(),
                PackageManager.GET_RECEIVERS | PackageManager.GET_META_DATA).receivers) {
            if (r.metaData != null && r.metaData.containsKey(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)) {
                anbieten(ausManifest(r));
            }
        }
        ActivityInfo ai = new ActivityInfo();
        ai.packageName = "de.probe.app0";
        ai.name = "de.probe.app0.Karte";
        ai.nonLocalizedLabel = "Karte";
        // The foreign provider borrows the application info of de.probe.app0, which must already
        // be known to the package manager.
        ai.applicationInfo = pm.getApplicationInfo("de.probe.app0", 0);
        fremd = new AppWidgetProviderInfo();
        fremd.provider = new ComponentName(ai.packageName, ai.name);
        fremd.providerInfo = ai;
        fremd.minWidth = 1;
        fremd.minHeight = 1;
        // Minimum size 1×1 and two-way resizing make "Karte" a one-cell widget the resize test can
        // widen.
        fremd.resizeMode = AppWidgetProviderInfo.RESIZE_BOTH;
        fremd.widgetCategory = AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN;
        anbieten(fremd);
    }

    /** One of this app's widget providers, built from its manifest receiver and provider XML. */
    private AppWidgetProviderInfo ausManifest(ActivityInfo r) throws Exception {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(r.packageName, r.name);
        info.providerInfo = r;
        info.widgetCategory = AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN;
        try (XmlResourceParser x = r.loadXmlMetaData(c.getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)) {
            // Skips to the first start tag, the root element whose attributes describe the
            // provider.
            while (x.next() != XmlPullParser.START_TAG) { }
            // The attribute array is read by position below: 0 width, 1 height, 2 preview, 3
            // resize mode, 4 and 5 minimum resize sizes.
            TypedArray a = c.obtainStyledAttributes(Xml.asAttributeSet(x), new int[]{android.R.attr.minWidth,
                    android.R.attr.minHeight, android.R.attr.previewImage, android.R.attr.resizeMode,
                    android.R.attr.minResizeWidth, android.R.attr.minResizeHeight});
            info.minWidth = a.getDimensionPixelSize(0, 0);
            info.minHeight = a.getDimensionPixelSize(1, 0);
            info.previewImage = a.getResourceId(2, 0);
            info.resizeMode = a.getInt(3, 0);
            info.minResizeWidth = a.getDimensionPixelSize(4, 0);
            info.minResizeHeight = a.getDimensionPixelSize(5, 0);
            a.recycle();
        }
        return info;
    }

    private void anbieten(AppWidgetProviderInfo info) {
        // Registered both for all profiles and for the current user, so lookups by either route
        // find it.
        awm.addInstalledProvider(info);
        awm.addInstalledProvidersForProfile(Process.myUserHandle(), info);
    }

    private LauncherActivity home(Intent i) throws Exception {
        ActivityController<LauncherActivity> ac = Robolectric.buildActivity(LauncherActivity.class, i).setup();
        // The activity is only usable once the model has loaded; before that, icons and items may
        // not exist yet.
        Apps.bis(() -> LauncherModel.get(c).isLoaded());
        return ac.get();
    }

    private static WidgetPicker picker(Activity a) throws Exception {
        // Waits until a picker is attached and its list has at least one row.
        Apps.bis(() -> {
            List<WidgetPicker> p = Apps.alle(a.getWindow().getDecorView(), WidgetPicker.class);
            return !p.isEmpty() && Apps.alle(p.get(0), ListView.class).get(0).getAdapter().getCount() > 0;
        });
        List<WidgetPicker> p = Apps.alle(a.getWindow().getDecorView(), WidgetPicker.class);
        // Takes the last picker in the view tree when there are several.
        return p.isEmpty() ? null : p.get(p.size() - 1);
    }

    /** The picker's rows as label texts (group headers and widget lines). */
    private static List<String> zeilen(WidgetPicker p) {
        ListView l = Apps.alle(p, ListView.class).get(0);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            // Builds every row through the adapter instead of reading the list's children, so rows
            // not laid out still count; the last TextView in a row holds its label.
            View v = l.getAdapter().getView(i, null, l);
            List<TextView> t = Apps.alle(v, TextView.class);
            out.add(t.get(t.size() - 1).getText().toString());
        }
        return out;
    }

    /** Taps the picker row whose label starts with {@code name}. */
    private static void waehlen(WidgetPicker p, String name) {
        ListView l = Apps.alle(p, ListView.class).get(0);
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            View v = l.getAdapter().getView(i, null, l);
            List<TextView> t = Apps.alle(v, TextView.class);
            // Only clickable rows are widget lines, and their labels start with the name followed
            // by " ·", which keeps group headers from matching.
            if (v.hasOnClickListeners() && t.get(t.size() - 1).getText().toString().startsWith(name + " ·")) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("keine Zeile " + name);
    }

    /** Answers the system's bind request as the user would; returns the widget id. */
    private int binden(LauncherActivity a, boolean ja) {
        // The picker's tap must have started the system bind request, which carries the allocated
        // id.
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, r.intent.getAction());
        int id = r.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        // On consent the shadow manager binds the id before the result is delivered, as the system
        // would.
        if (ja) awm.bindAppWidgetId(id, r.intent.getParcelableExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, ComponentName.class));
        shadowOf(a).receiveResult(r.intent, ja ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        return id;
    }

    /** Picks {@code name} in the open picker and answers the bind request with yes. */
    private ItemInfo ablegen(LauncherActivity a, String name) throws Exception {
        // Post-increment: this widget gets the current value and the next call gets the following
        // one.
        int id = naechsteId++;
        ((Host) shadowOf(LauncherModel.get(c).widgetHost)).setAppWidgetIdToAllocate(id);
        waehlen(picker(a), name);
        assertEquals(id, binden(a, true));
        // After the bind result, the model gets time to store the item; null means no item was
        // created for the id.
        Apps.warten();
        for (ItemInfo it : LauncherModel.get(c).items()) if (it.appWidgetId == id) return it;
        return null;
    }

    /**
     * Looks up a string resource by its name and returns its text.
     */
    private static String name(Context c, String res) {
        return c.getString(c.getResources().getIdentifier(res, "string", c.getPackageName()));
    }

    @Test
    public void waehlerOeffnetUeberDenAuftragUndListetNachApps() throws Exception {
        LauncherActivity a = home(new Intent(c, LauncherActivity.class).putExtra(NachtLauncher.EXTRA_WIDGETS, true));
        WidgetPicker p = picker(a);
        assertNotNull(p);
        // The extra is removed once handled, so the picker does not open again from the same
        // intent.
        assertFalse(a.getIntent().hasExtra(NachtLauncher.EXTRA_WIDGETS));
        List<String> z = zeilen(p);
        // own four first as recommendations, then one group per app in label order
        assertEquals(c.getString(R.string.nll_widgets_recommended), z.get(0));
        // Twelve rows: the recommended header with four widgets, then one group per app, each a
        // header followed by its widgets.
        assertEquals(4 + 1 + 1 + 4 + 1 + 1, z.size());
        int telefon = z.indexOf("Telefon");
        assertTrue(telefon > 4);
        // The foreign provider appears under the app it belongs to, right after its header.
        assertTrue(z.get(telefon + 1).startsWith("Karte · "));
        // A widget row reads as name, " · ", then span width "×" span height.
        String uhrZeile = name(c, "widget_uhr_name") + " · " + p.spansFor(uhr())[0] + " × " + p.spansFor(uhr())[1];
        assertTrue(z.contains(uhrZeile));
        // the search keeps the widgets whose name or app matches, under their headers
        EditText suche = Apps.alle(p, EditText.class).get(0);
        // The upper-case query still matches, so filtering ignores case.
        suche.setText(name(c, "widget_uhr_name").toUpperCase());
        List<String> f = zeilen(p);
        // The clock matches twice, once among the recommendations and once under its own app's
        // header.
        assertEquals(List.of(c.getString(R.string.nll_widgets_recommended), uhrZeile, f.get(2), uhrZeile), f);
        assertTrue(z.indexOf(f.get(2)) > 4); // the app's own group header
        suche.setText("Telef");
        // Matching an app name keeps that app's whole group.
        assertEquals(List.of("Telefon", "Karte · 1 × 1"), zeilen(p));
        suche.setText("qqq");
        assertTrue(zeilen(p).isEmpty());
        assertNotNull(Apps.suchen(p, c.getString(R.string.nll_no_results)));
        suche.setText("");
        // Clearing the query restores exactly the unfiltered rows.
        assertEquals(z, zeilen(p));
        // the previews arrive through the icon cache: own widgets live, others from the provider
        Apps.warten();
        ListView l = Apps.alle(p, ListView.class).get(0);
        // Building the first recommended row triggers the preview load.
        l.getAdapter().getView(1, null, l);
        // The cache key joins the provider, the user's hash and the previewer's state, so a
        // previewer change yields a new entry.
        Apps.bis(() -> LauncherModel.get(c).icons.getCached("wp:" + uhr().provider.flattenToString()
                + "#" + Process.myUserHandle().hashCode() + "@" + NachtLauncher.widgetPreviewer().state(c)) != null);
        // back closes it
        a.onBackPressed();
        Apps.warten();
        assertTrue(Apps.alle(a.getWindow().getDecorView(), WidgetPicker.class).isEmpty());
        // an app's menu opens it with that app's widgets only
        StartseiteTest.icon(a, "Telefon").performLongClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        for (int i = 0; i < d.getListView().getAdapter().getCount(); i++) {
            if (c.getString(R.string.nll_menu_widgets).equals(d.getListView().getAdapter().getItem(i).toString())) {
                d.getListView().performItemClick(null, i, 0);
            }
        }
        // Opened from an app's menu, the picker shows only that app's group.
        assertEquals(List.of("Telefon", "Karte · 1 × 1"), zeilen(picker(a)));
    }

    /**
     * Finds this app's clock provider by class-name suffix, or null if none is installed.
     */
    private AppWidgetProviderInfo uhr() {
        for (AppWidgetProviderInfo i : AppWidgetManager.getInstance(c).getInstalledProviders()) {
            if (i.provider.getClassName().endsWith("UhrWidget")) return i;
        }
        return null;
    }

    @Test
    public void gewaehltesWidgetWirdGebundenUndMitSeinenSpannenAbgelegt() throws Exception {
        LauncherActivity a = home(new Intent(c, LauncherActivity.class));
        // Opening with null shows widgets of every app.
        a.widgetsOeffnen(null);
        WidgetPicker p = picker(a);
        int[] spannen = p.spansFor(uhr());
        ItemInfo it = ablegen(a, name(c, "widget_uhr_name"));
        assertNotNull(it);
        assertEquals(ItemInfo.TYPE_WIDGET, it.type);
        // The stored span equals the span the picker computed for the provider.
        assertArrayEquals(spannen, new int[]{it.spanX, it.spanY});
        assertEquals(0, it.screen);
        View v = Apps.alle(a.getWindow().getDecorView(), NachtWidgetHost.Ansicht.class).get(0);
        // The widget view's tag is the model item itself.
        assertEquals(it, v.getTag());
        assertEquals(it.appWidgetId, ((NachtWidgetHost.Ansicht) v).getAppWidgetId());
        // A successful placement frees no id.
        assertTrue(Host.geloescht.isEmpty());
    }

    @Test
    public void einrichtungLaeuftUndAbbruchGibtDieIdFrei() throws Exception {
        // Giving the provider a configure component makes the launcher start configuration right
        // after the bind.
        fremd.configure = new ComponentName(fremd.provider.getPackageName(), "de.probe.app0.Einrichten");
        LauncherActivity a = home(new Intent(c, LauncherActivity.class));
        a.widgetsOeffnen(null);
        ((Host) shadowOf(LauncherModel.get(c).widgetHost)).setAppWidgetIdToAllocate(7);
        waehlen(picker(a), "Karte");
        binden(a, true);
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, r.intent.getAction());
        assertEquals(fremd.configure, r.intent.getComponent());
        assertEquals(7, r.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // Cancelling configuration hands id 7 back to the host.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(7), Host.geloescht);
        // a refused bind frees its id as well
        a.widgetsOeffnen(null);
        ((Host) shadowOf(LauncherModel.get(c).widgetHost)).setAppWidgetIdToAllocate(8);
        waehlen(picker(a), "Karte");
        // Refusing the bind frees id 8 too, and no widget item is left in the model.
        binden(a, false);
        assertEquals(List.of(7, 8), Host.geloescht);
        for (ItemInfo it : LauncherModel.get(c).items()) assertFalse(it.type == ItemInfo.TYPE_WIDGET);
        // a configured one is placed
        a.widgetsOeffnen(null);
        ((Host) shadowOf(LauncherModel.get(c).widgetHost)).setAppWidgetIdToAllocate(9);
        waehlen(picker(a), "Karte");
        binden(a, true);
        // Confirming configuration places the widget.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(1, Apps.alle(a.getWindow().getDecorView(), NachtWidgetHost.Ansicht.class).size());
    }

    /**
     * Down and event time are the same instant; the event is recycled after dispatch.
     */
    private static void tippen(View v, int aktion, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, aktion, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Presses long on a widget view, then picks {@code eintrag} in the menu that opens. */
    private static void menue(View v, String eintrag) {
        tippen(v, MotionEvent.ACTION_DOWN, 5, 5);
        // Advancing the looper past the long-press timeout before lifting the finger is what makes
        // the press count as long.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 50, TimeUnit.MILLISECONDS);
        tippen(v, MotionEvent.ACTION_UP, 5, 5);
        // The long press must also have armed a drag in the drag layer.
        assertTrue(Apps.alle(v.getRootView(), DragLayer.class).get(0).drag.isArmed());
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        for (int i = 0; i < d.getListView().getAdapter().getCount(); i++) {
            if (eintrag.equals(d.getListView().getAdapter().getItem(i).toString())) {
                d.getListView().performItemClick(null, i, 0);
                return;
            }
        }
        throw new AssertionError("kein Eintrag " + eintrag);
    }

    private static View ansicht(Activity a, ItemInfo it) {
        // Compares the tag by identity, so only the view bound to this exact item matches.
        for (View v : Apps.alle(a.getWindow().getDecorView(), NachtWidgetHost.Ansicht.class)) if (v.getTag() == it) return v;
        return null;
    }

    @Test
    public void rahmenAendertDieGroesseNurInFreieZellenUndEinstellungenOeffnen() throws Exception {
        LauncherActivity a = home(new Intent(c, LauncherActivity.class));
        LauncherModel m = LauncherModel.get(c);
        a.widgetsOeffnen(null);
        ItemInfo it = ablegen(a, "Karte");
        assertEquals(1, it.spanX);
        // the cell right of it is free, the one after gets an app icon
        ItemInfo app = m.itemsIn(ItemInfo.CONTAINER_DOCK, 0).get(0);
        m.move(app, ItemInfo.CONTAINER_DESKTOP, it.screen, it.cellX + 2, it.cellY);
        m.commit();
        assertTrue(m.occupancy(ItemInfo.CONTAINER_DESKTOP, it.screen, null).isFree(it.cellX + 1, it.cellY, 1, 1));
        menue(ansicht(a, it), c.getString(R.string.nll_menu_resize));
        Apps.warten();
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // The resize frame is the last child added to the content root.
        View f = root.getChildAt(root.getChildCount() - 1);
        CellLayout cl = (CellLayout) ansicht(a, it).getParent();
        int[] fl = new int[2], cll = new int[2];
        f.getLocationInWindow(fl);
        cl.getLocationInWindow(cll);
        Rect r = new Rect();
        cl.cellRect(it.cellX, it.cellY, 1, 1, r);
        // The widget cell's rectangle is shifted by the difference of window positions, so touches
        // can be given in the frame's own coordinates.
        r.offset(cll[0] - fl[0], cll[1] - fl[1]);
        // the right edge drawn two cells on stops before the icon
        tippen(f, MotionEvent.ACTION_DOWN, r.right, r.centerY());
        tippen(f, MotionEvent.ACTION_MOVE, r.right + cl.cellW(), r.centerY());
        tippen(f, MotionEvent.ACTION_MOVE, r.right + 2 * cl.cellW(), r.centerY());
        tippen(f, MotionEvent.ACTION_UP, r.right + 2 * cl.cellW(), r.centerY());
        assertEquals(2, it.spanX);
        assertEquals(2, ((CellLayout.LP) ansicht(a, it).getLayoutParams()).sx);
        // a tap outside ends it and saves
        tippen(f, MotionEvent.ACTION_DOWN, f.getWidth() - 2, f.getHeight() - 2);
        tippen(f, MotionEvent.ACTION_UP, f.getWidth() - 2, f.getHeight() - 2);
        Apps.warten();
        assertNull(f.getParent());
        assertEquals(2, ((CellLayout.LP) ansicht(a, it).getLayoutParams()).sx);
        // reconfigure opens the provider's settings activity
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(c).getAppWidgetInfo(it.appWidgetId);
        info.configure = new ComponentName(c, "de.zalnevex.design.Einstellung");
        // The settings action starts the provider's configure activity for this widget's id.
        a.widgetAktion(MenuPlan.EINSTELLUNGEN, it);
        ShadowActivity.IntentForResult k = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, k.intent.getAction());
        assertEquals(it.appWidgetId, k.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        info.configure = null;
    }

    @Test
    public void stapelErstellenErweiternWischenUndLoesen() throws Exception {
        LauncherActivity a = home(new Intent(c, LauncherActivity.class));
        LauncherModel m = LauncherModel.get(c);
        a.widgetsOeffnen(null);
        ItemInfo uhr = ablegen(a, name(c, "widget_uhr_name"));
        // Choosing stack on the clock opens the picker, and the next widget placed joins the clock
        // in a new stack.
        menue(ansicht(a, uhr), c.getString(R.string.nll_menu_stack));
        ItemInfo speicher = ablegen(a, name(c, "widget_speicher_name"));
        // The clock's container is now the stack item, and the added widget takes the clock's
        // width.
        ItemInfo stapel = m.findById(uhr.container);
        assertEquals(ItemInfo.TYPE_STACK, stapel.type);
        assertEquals(stapel.id, speicher.container);
        assertEquals(uhr.spanX, speicher.spanX);
        StackView sv = Apps.alle(a.getWindow().getDecorView(), StackView.class).get(0);
        assertEquals(2, sv.count());
        // The widget just added is the one shown.
        assertEquals(speicher, sv.current().getTag());
        // a swipe to the right goes back to the first; the stack remembers it
        int y = sv.getHeight() / 2;
        tippen(sv, MotionEvent.ACTION_DOWN, 10, y);
        tippen(sv, MotionEvent.ACTION_MOVE, 10 + sv.getWidth() / 2f, y);
        tippen(sv, MotionEvent.ACTION_UP, 10 + sv.getWidth() / 2f, y);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // The stack's color field holds the shown index, back to 0 after the swipe.
        assertEquals(0, stapel.color);
        // saved: the home screen was bound anew and still shows the first
        StackView neu = Apps.alle(a.getWindow().getDecorView(), StackView.class).get(0);
        // A new StackView instance shows the home screen was rebuilt after saving.
        assertNotSame(sv, neu);
        assertEquals(uhr, neu.current().getTag());
        sv = neu;
        // edit: add a third, which is then shown
        menue(sv.current(), c.getString(R.string.nll_menu_stack_edit));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ItemInfo wetter = ablegen(a, name(c, "widget_wetter_name"));
        assertEquals(3, m.folderChildren(stapel.id).size());
        // The third widget, at index 2, becomes the shown one.
        assertEquals(2, stapel.color);
        // one out, then all out
        menue(ansicht(a, wetter), c.getString(R.string.nll_menu_out_of_stack));
        assertEquals(ItemInfo.CONTAINER_DESKTOP, wetter.container);
        // With two widgets left, the shown index falls back to 1.
        assertEquals(1, stapel.color);
        sv = Apps.alle(a.getWindow().getDecorView(), StackView.class).get(0);
        menue(sv.current(), c.getString(R.string.nll_stack_remove_all));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Apps.warten();
        assertNull(m.findById(stapel.id));
        assertEquals(ItemInfo.CONTAINER_DESKTOP, uhr.container);
        assertEquals(ItemInfo.CONTAINER_DESKTOP, speicher.container);
        assertTrue(Apps.alle(a.getWindow().getDecorView(), StackView.class).isEmpty());
        // The stack is gone and its three widgets remain as separate views on the desktop.
        assertEquals(3, Apps.alle(a.getWindow().getDecorView(), NachtWidgetHost.Ansicht.class).size());
    }

    @Test
    public void entfernenMitRueckgaengigUndDannGibtDerHostDieIdFrei() throws Exception {
        LauncherActivity a = home(new Intent(c, LauncherActivity.class));
        a.widgetsOeffnen(null);
        ItemInfo uhr = ablegen(a, name(c, "widget_uhr_name"));
        int id = uhr.appWidgetId;
        menue(ansicht(a, uhr), c.getString(R.string.nll_menu_remove));
        Apps.warten();
        assertNull(LauncherModel.get(c).findById(uhr.id));
        assertNull(ansicht(a, uhr));
        // undo, as for icons, brings it back bound to the same id, which the host kept meanwhile
        assertTrue(Host.geloescht.isEmpty());
        View zurueck = Apps.suchen(a.getWindow().getDecorView(), c.getString(R.string.nll_rg_rueckgaengig));
        while (!zurueck.hasOnClickListeners()) zurueck = (View) zurueck.getParent();
        zurueck.performClick();
        Apps.warten();
        ItemInfo wieder = LauncherModel.get(c).findById(uhr.id);
        assertEquals(id, wieder.appWidgetId);
        assertNotNull(ansicht(a, wieder));
        // Once the offer runs out, the restored widget still holds its id.
        ShadowLooper.idleMainLooper(Rueckgaengig.DAUER_MS, TimeUnit.MILLISECONDS);
        assertTrue(Host.geloescht.isEmpty());
        // removed for good: the id is freed once the offer has run out
        menue(ansicht(a, wieder), c.getString(R.string.nll_menu_remove));
        Apps.warten();
        // The id is handed back only after the undo offer expires.
        ShadowLooper.idleMainLooper(Rueckgaengig.DAUER_MS, TimeUnit.MILLISECONDS);
        assertEquals(List.of(id), Host.geloescht);
    }

    @Test
    public void stapelSeitenRegeln() throws Exception {
        StackView sv = new StackView(c);
        List<Integer> gemeldet = new ArrayList<>();
        // Records every index the view reports.
        sv.setListener((s, i) -> gemeldet.add(i));
        List<View> drei = List.of(new View(c), new View(c), new View(c));
        // any start index wraps into range, so does stepping past either end
        sv.setPages(drei, -1);
        // A start index of -1 wraps to the last of three pages.
        assertEquals(2, sv.index());
        sv.showPage(3, 1);
        assertEquals(0, sv.index());
        sv.showPage(-1, -1);
        // Stepping from 0 backwards wraps to 2; only the showPage calls were reported, not
        // setPages.
        assertEquals(List.of(0, 2), gemeldet);
        assertTrue(sv.isSwipeable());
        // A single page cannot be swiped, and a start index of 5 does not fail.
        sv.setPages(List.of(new View(c)), 5);
        assertFalse(sv.isSwipeable());
        sv.setPages(new ArrayList<>(), 3);
        // With no pages there is no current view.
        assertNull(sv.current());
        // the model keeps the shown index inside the stack when a leaf goes
        LauncherModel m = LauncherModel.get(c);
        // Keeps calling load until the model reports itself loaded.
        Apps.bis(() -> { m.load(null); return m.isLoaded(); });
        ItemInfo[] b = new ItemInfo[3];
        for (int i = 0; i < 3; i++) {
            b[i] = m.createWidgetItem(-1, fremd.provider, 0, 2, 2);
            m.move(b[i], ItemInfo.CONTAINER_DESKTOP, 0, 0, 4);
        }
        // A new stack of two shows the second, index 1, and adding a third returns and shows index
        // 2.
        ItemInfo stapel = m.createStack(b[0], b[1]);
        assertEquals(1, stapel.color);
        assertEquals(2, m.addToStack(stapel, b[2]));
        stapel.color = 2;
        // Removing the shown leaf at index 2 clamps the index to 1, the last one still there.
        m.remove(b[2]);
        assertEquals(1, stapel.color);
    }

    @Test
    public void spannenRegeln() throws Exception {
        // The cell size is 100 by 100 on a grid of 4 by 5.
        WidgetPicker p = new WidgetPicker(c, LauncherModel.get(c).icons, "niemand", 100, 100, 4, 5, 0, null);
        AppWidgetProviderInfo i = new AppWidgetProviderInfo();
        i.minWidth = 250;
        i.minHeight = 100;
        // 250 px over 100 px cells rounds up to 3 cells; 100 px is exactly 1.
        assertArrayEquals(new int[]{3, 1}, p.spansFor(i));
        i.minWidth = 900;
        i.minHeight = 0;
        // 900 px would need 9 cells but is capped at 4, and a height of 0 still takes 1 cell.
        assertArrayEquals(new int[]{4, 1}, p.spansFor(i));
        // the target cell size wins, capped at the grid
        i.targetCellWidth = 2;
        i.targetCellHeight = 9;
        // The target cells override the minimum sizes; 9 rows are capped to the grid's 5.
        assertArrayEquals(new int[]{2, 5}, p.spansFor(i));
        // without known cell sizes everything is one cell
        WidgetPicker leer = new WidgetPicker(c, LauncherModel.get(c).icons, "niemand", 0, 0, 4, 5, 0, null);
        i.targetCellWidth = 0;
        i.targetCellHeight = 0;
        assertArrayEquals(new int[]{1, 1}, leer.spansFor(i));
    }
}
