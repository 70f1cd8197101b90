/*
 * Tests LauncherActivity's home screen on a 360×780 dp configuration under Robolectric. start()
 * calls Apps.geben(6), builds the activity, waits for the model and keeps the DragLayer root and
 * its Workspace for every test. Aufrufe shadows LauncherApps: shortcut queries return the static
 * kurz list, and app, shortcut and app-info starts are written to gestartet as strings instead of
 * launching anything. Tapete keeps the last wallpaper x offset. The helpers find icons by label
 * (symbol), open and use long-press menus (menue, waehle), and synthesise touches in root
 * coordinates (beruehren, anfassen, ablegen, zelle), then let Apps.warten or the looper settle
 * drags, animations and model commits before the assertions run.
 */
package de.zalnevex.launcher;

import android.accessibilityservice.AccessibilityService;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.UserManager;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLauncherApps;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUserManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import de.zalnevex.Apps;
import de.zalnevex.launcher.model.AppInfo;
import de.zalnevex.launcher.model.ItemInfo;
import de.zalnevex.launcher.model.LauncherModel;
import de.zalnevex.launcher.model.LauncherPrefs;
import de.zalnevex.launcher.ui.CellLayout;
import de.zalnevex.launcher.ui.DragController;
import de.zalnevex.launcher.ui.DragLayer;
import de.zalnevex.launcher.ui.EditMode;
import de.zalnevex.launcher.ui.FolderView;
import de.zalnevex.launcher.ui.IconView;
import de.zalnevex.launcher.ui.Workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's menu, drag and drop, folders, selection, edit mode and gestures, from LauncherActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HomeTest.Aufrufe.class, HomeTest.Tapete.class}, qualifiers = "w360dp-h780dp")
public class HomeTest {

    /** The system's side of app, shortcut and app-info starts: it notes what was asked for. */
    @Implements(LauncherApps.class)
    public static class Aufrufe extends ShadowLauncherApps {
        /**
         * Entries take three forms: the package for an app start, "kurz:" plus the id for a
         * shortcut, and "info:" plus the package for app details. The list is static and shared
         * with DrawerTest, and both test classes empty it in their setup.
         */
        static final List<String> gestartet = new ArrayList<>();
        static final List<ShortcutInfo> kurz = new ArrayList<>();

        @Implementation
        protected List<ShortcutInfo> getShortcuts(LauncherApps.ShortcutQuery q, UserHandle u) { return new ArrayList<>(kurz); }

        @Implementation
        protected void startMainActivity(ComponentName cn, UserHandle u, Rect r, Bundle b) { gestartet.add(cn.getPackageName()); }

        @Implementation
        protected void startShortcut(ShortcutInfo s, Rect r, Bundle b) { gestartet.add("kurz:" + s.getId()); }

        @Implementation
        protected void startAppDetailsActivity(ComponentName cn, UserHandle u, Rect r, Bundle b) {
            gestartet.add("info:" + cn.getPackageName());
        }
    }

    /** WallpaperManager (Robolectric's own shadow cannot load on SDK 35): notes the offset. */
    @Implements(WallpaperManager.class)
    public static class Tapete {
        /**
         * Starts at -1 so that no call can be told apart from an offset of 0; it is not reset
         * between tests.
         */
        static float x = -1;

        @Implementation
        protected void setWallpaperOffsets(IBinder fenster, float px, float py) { x = px; }
    }

    private Context c;
    private LauncherActivity a;
    private LauncherModel m;
    private DragLayer root;
    private Workspace ws;

    @Before
    public void start() throws Exception {
        c = RuntimeEnvironment.getApplication();
        Apps.modellNeu();
        Apps.geben(6);
        a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        m = LauncherModel.get(c);
        Apps.bis(m::isLoaded);
        // After loading, Apps.warten lets pending binds finish so the icons exist when root and ws
        // are looked up.
        Apps.warten();
        root = Apps.finde(a.getWindow().getDecorView(), DragLayer.class);
        ws = Apps.finde(root, Workspace.class);
        // Cleared after setup, so starts made while the activity comes up do not count in any
        // test.
        Aufrufe.gestartet.clear();
        Aufrufe.kurz.clear();
    }

    private void klick(String text) throws Exception {
        View v = Apps.suchen(a.getWindow().getDecorView(), text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        Apps.warten();
    }

    private IconView symbol(String label) {
        return symbol(root, label);
    }

    private static IconView symbol(View v, String label) {
        // A depth-first search that returns the first shown IconView with this exact label.
        // Passing a subtree such as an open FolderView limits the search to that subtree.
        if (v instanceof IconView && v.isShown() && label.equals(((IconView) v).getLabel())) return (IconView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            IconView t = symbol(((ViewGroup) v).getChildAt(i), label);
            if (t != null) return t;
        }
        return null;
    }

    private ItemInfo item(String label) { return symbol(label).item; }

    private List<String> menue(View v) {
        // The long press opens the item's menu dialog, and its entries are returned as strings in
        // display order.
        v.performLongClick();
        List<String> l = new ArrayList<>();
        for (CharSequence s : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()) l.add(s.toString());
        return l;
    }

    private void waehle(View v, String eintrag) throws Exception {
        int i = menue(v).indexOf(eintrag);
        // The entry name is the failure message, so a missing entry is named in the report.
        assertTrue(eintrag, i >= 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
        Apps.warten();
    }

    private void knopf(int welcher) throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(welcher).performClick();
        Apps.warten();
    }

    private void beruehren(int art, float x, float y) {
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, art, x, y, 0));
    }

    /** Long press on v and the first move: the drag runs, the drop targets are laid out. */
    private void anfassen(View v) {
        int[] l = root.locationOf(v);
        float x = l[0] + v.getWidth() / 2f, y = l[1] + v.getHeight() / 2f;
        beruehren(MotionEvent.ACTION_DOWN, x, y);
        // performLongClick starts the drag at once, without waiting for the long-press timeout;
        // the DOWN before it gives the drag its start point.
        v.performLongClick();
        // A 30 px move lets the drag controller see motion, after which the drop targets appear
        // and get laid out during the 100 ms idle.
        beruehren(MotionEvent.ACTION_MOVE, x + 30, y + 30);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private void ablegen(float[] p) throws Exception {
        beruehren(MotionEvent.ACTION_MOVE, p[0], p[1]);
        beruehren(MotionEvent.ACTION_UP, p[0], p[1]);
        // The move and the release land on the same point; the extra 500 ms idle lets the drop
        // animation end before positions are read.
        Apps.warten();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    private float[] mitte(View v) {
        int[] l = root.locationOf(v);
        return new float[]{l[0] + v.getWidth() / 2f, l[1] + v.getHeight() / 2f};
    }

    private float[] zelle(int x, int y) {
        CellLayout cl = ws.currentLayout();
        Rect r = new Rect();
        cl.cellRect(x, y, 1, 1, r);
        int[] l = root.locationOf(cl);
        // cellRect gives the cell in the CellLayout's own, unscaled units, so the centre is
        // multiplied by the workspace scale and offset by the layout's position in root. For
        // example, centre (45,60) at scale 1 with the layout at (0,120) gives (45,180). In edit
        // mode the same centre shrinks by EditMode.SCALE.
        return new float[]{l[0] + r.exactCenterX() * ws.getScaleX(), l[1] + r.exactCenterY() * ws.getScaleY()};
    }

    @Test
    public void menueZeigtPlanUndVerknuepfungenUndFuehrtAus() throws Exception {
        LauncherApps la = c.getSystemService(LauncherApps.class);
        shadowOf(la).setHasShortcutHostPermission(true);
        ComponentName kalender = new ComponentName("de.probe.app5", "de.probe.app5.Start");
        // ShortcutInfo.Builder takes its package from the context, so this wrapper makes the
        // shortcut belong to de.probe.app5, the Kalender app.
        Context fremd = new ContextWrapper(c) {
            @Override public String getPackageName() { return "de.probe.app5"; }
        };
        Aufrufe.kurz.add(new ShortcutInfo.Builder(fremd, "termin").setShortLabel("Neuer Termin")
                .setActivity(kalender).setIntent(new Intent(Intent.ACTION_VIEW)).build());

        // The shortcut comes first, ahead of the fixed actions of an app icon.
        assertEquals(Arrays.asList("Neuer Termin", "Auswählen", "Entfernen", "Umbenennen", "Deinstallieren",
                "App-Info"), menue(symbol("Kalender")));
        waehle(symbol("Kalender"), "Neuer Termin");
        waehle(symbol("Kalender"), "App-Info");
        // The shadow logged both choices instead of starting them: "kurz:termin" for the shortcut
        // and "info:de.probe.app5" for the app details.
        assertEquals(Arrays.asList("kurz:termin", "info:de.probe.app5"), Aufrufe.gestartet);
        // a folder has its own actions, and enlarging makes it 2 x 2
        ItemInfo ordner = m.createFolder(item("Kalender"), item("Galerie"));
        m.commit();
        Apps.warten();
        assertEquals(Arrays.asList("Auswählen", "Vergrößern", "Ordner auflösen"),
                menue(symbol(ordner.title)));
        waehle(symbol(ordner.title), "Vergrößern");
        assertEquals(2, ordner.spanX);
        assertEquals(2, ordner.spanY);
    }

    @Test
    public void ziehenVerschiebtEntferntUndDeinstalliert() throws Exception {
        ItemInfo galerie = item("Galerie");
        anfassen(symbol("Galerie"));
        // Dropping on cell (1,1) updates the model item and the view in that cell together.
        ablegen(zelle(1, 1));
        assertEquals(1, galerie.cellX);
        assertEquals(1, galerie.cellY);
        assertEquals(galerie, ((IconView) ws.currentLayout().childAtCell(1, 1)).item);

        anfassen(symbol("Kalender"));
        // The uninstall target only asks the system through an ACTION_DELETE intent with a
        // package: URI, so the icon remains until the package actually goes.
        ablegen(mitte(Apps.suchen(root, "Deinstallieren")));
        Intent weg = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, weg.getAction());
        assertEquals("package:de.probe.app5", weg.getDataString());
        assertNotNull(symbol("Kalender"));

        anfassen(symbol("Kalender"));
        ablegen(mitte(Apps.suchen(root, "Entfernen")));
        assertNull(symbol("Kalender"));
        // Removal shows a message naming the app, "Entfernen: Kalender".
        assertNotNull(Apps.suchen(a.getWindow().getDecorView(), "Entfernen: Kalender"));
    }

    @Test
    public void ordnerEntstehenOeffnenSichUndLassenSichPflegen() throws Exception {
        anfassen(symbol("Galerie"));
        // Dropping one app onto another creates a folder titled "Ordner" holding both apps.
        ablegen(mitte(symbol("Kalender")));
        ItemInfo ordner = item("Ordner");
        assertEquals(2, m.folderChildren(ordner.id).size());

        symbol("Ordner").performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        FolderView fv = Apps.finde(root, FolderView.class);
        assertNotNull(fv);
        // more apps through the plus, then a new colour and name
        klick(c.getString(R.string.nll_folder_add));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The pick is made by label, so the test does not depend on the order of the picker's
        // entries.
        shadowOf(d).clickOnItem(Arrays.asList(shadowOf(d).getItems()).indexOf("Telefon"));
        knopf(AlertDialog.BUTTON_POSITIVE);
        assertEquals(3, m.folderChildren(ordner.id).size());
        klick(c.getString(R.string.nll_folder_color));
        // The colour choices come from the nll_folder_colors array; picking index 2 stores 2 in
        // ordner.color.
        klick(c.getResources().getStringArray(R.array.nll_folder_colors)[2]);
        assertEquals(2, ordner.color);
        // dragging inside the open folder reorders it
        List<ItemInfo> vorher = m.folderChildren(ordner.id);
        anfassen(symbol(fv, "Galerie"));
        ablegen(mitte(symbol(fv, "Telefon")));
        List<ItemInfo> nachher = m.folderChildren(ordner.id);
        // Dropping Galerie onto Telefon swaps the entries at positions 1 and 2 of the folder's
        // children.
        assertEquals(vorher.get(1), nachher.get(2));
        assertEquals(vorher.get(2), nachher.get(1));
        Apps.finde(fv, EditText.class).setText("Fotos");
        // The new name is taken on closing, which happens here through back.
        a.onBackPressed();
        Apps.warten();
        assertEquals("Fotos", ordner.title);
        assertNull(Apps.finde(root, FolderView.class));

        waehle(symbol("Fotos"), "Ordner auflösen");
        knopf(AlertDialog.BUTTON_POSITIVE);
        // After confirming, the folder item is gone and both apps are back on the home screen.
        assertNull(m.findById(ordner.id));
        assertNotNull(symbol("Galerie"));
        assertNotNull(symbol("Kalender"));

        // an app in a folder that went while the launcher was not running: the next load dissolves the folder
        ItemInfo kalender = item("Kalender"), galerie = item("Galerie");
        ItemInfo zweiter = m.createFolder(kalender, galerie);
        // Pointing Galerie at a package that the test apps do not include imitates an app removed
        // while the launcher was not running.
        galerie.component = "de.probe.weg/de.probe.weg.Start";
        galerie.packageName = "de.probe.weg";
        m.commit();
        // flush and warten let the change be stored before Apps.modellNeu, so the new activity's
        // load reads it back.
        m.flush();
        Apps.warten();
        Apps.modellNeu();
        Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherModel neu = LauncherModel.get(c);
        Apps.bis(neu::isLoaded);
        assertNull(neu.findById(zweiter.id));
        assertNull(neu.findById(galerie.id));
        assertEquals(ItemInfo.CONTAINER_DESKTOP, neu.findById(kalender.id).container);
        // The remaining child takes the dissolved folder's cell on the desktop, while the missing
        // app's item is dropped.
        assertEquals(zweiter.cellX, neu.findById(kalender.id).cellX);
    }

    @Test
    public void auswahlMachtOrdnerZiehtMitUndLegtApps() throws Exception {
        waehle(symbol("Galerie"), "Auswählen");
        // Assertions show the states: 2 for selected, 1 for the other icons while selection is
        // active, 0 when no selection runs.
        assertEquals(2, symbol("Galerie").getSelectState());
        assertEquals(1, symbol("Kalender").getSelectState());
        symbol("Kalender").performClick();
        assertEquals(2, symbol("Kalender").getSelectState());
        assertNotNull(Apps.suchen(root, "2 ausgewählt"));
        // both move together: the lead to its cell, the other to the nearest free one
        anfassen(symbol("Galerie"));
        ablegen(zelle(0, 2));
        assertEquals(0, item("Galerie").cellX);
        assertEquals(2, item("Galerie").cellY);
        // The second app lands in a cell at Manhattan distance 1 from the lead's target (0,2), for
        // example (1,2) or (0,3).
        assertEquals(1, Math.abs(item("Kalender").cellX - 0) + Math.abs(item("Kalender").cellY - 2));
        // The drop ends selection mode.
        assertEquals(0, symbol("Galerie").getSelectState());

        waehle(symbol("Galerie"), "Auswählen");
        symbol("Kalender").performClick();
        // "Ordner" is the folder button of the selection bar; it puts the two selected apps into a
        // new folder.
        klick("Ordner");
        assertNull(symbol("Galerie"));
        assertEquals(2, m.folderChildren(item("Ordner").id).size());

        // apps from the overview that have no place yet go onto the home screen
        Apps.app("de.probe.extra", "Extra");
        m.reloadApps(null);
        Apps.warten();
        // A long press with SRC_DRAWER and no view stands for an overview app that has no
        // home-screen place.
        a.langDruck(root, null, m.app("de.probe.extra/de.probe.extra.Start", m.mySerial()), DragController.SRC_DRAWER);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        klick(c.getString(R.string.nll_menu_add_home));
        assertNotNull(symbol("Extra"));
        // Selection keys have the form "component#serial"; an app placed this way is taken out of
        // the selection.
        assertFalse(a.auswahl.enthaelt("de.probe.extra/de.probe.extra.Start#" + m.mySerial()));
    }

    @Test
    public void bearbeitenSchrumpftSeitenUndPflegtSie() throws Exception {
        a.onPinchIn();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // Pinching in scales the workspace to EditMode.SCALE and shows the edit controls.
        assertEquals(EditMode.SCALE, ws.getScaleX(), 0.01f);
        assertTrue(Apps.finde(root, EditMode.class).isShown());
        ws.snapTo(1, false);
        klick(c.getString(R.string.nll_edit_add_page));
        // The model started with one page, so adding one gives two, and the new page becomes
        // current.
        assertEquals(2, m.pageCount());
        assertEquals(1, ws.currentPage());
        klick(c.getString(R.string.nll_edit_home_page));
        assertEquals(1, m.homePage());
        // a later change of the model leaves the page that the user went to
        ws.snapTo(0, false);
        m.commit();
        Apps.warten();
        // A commit rebinds the workspace but keeps the page the user snapped to, even though the
        // home page is 1.
        assertEquals(0, ws.currentPage());
        // a long press on the page and a drag by one page moves it
        ItemInfo galerie = item("Galerie");
        ws.snapTo(0, false);
        float[] p = zelle(3, 4);
        beruehren(MotionEvent.ACTION_DOWN, p[0], p[1]);
        // A second of idling at cell (3,4) turns the press into a page long press.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // Moving by one page width times the edit scale shifts page 0 one place right: Galerie's
        // screen becomes 1 and the home page, which was 1, follows to 0.
        beruehren(MotionEvent.ACTION_MOVE, p[0] + ws.getWidth() * EditMode.SCALE, p[1]);
        beruehren(MotionEvent.ACTION_UP, p[0] + ws.getWidth() * EditMode.SCALE, p[1]);
        Apps.warten();
        assertEquals(1, galerie.screen);
        assertEquals(0, m.homePage());

        klick(c.getString(R.string.nll_edit_delete_page));
        knopf(AlertDialog.BUTTON_POSITIVE);
        // Deleting after confirmation leaves one page.
        assertEquals(1, m.pageCount());
        klick(c.getString(R.string.nll_edit_wallpaper));
        assertEquals("hintergruende", shadowOf(a).getNextStartedActivity().getStringExtra("seite"));
        klick(c.getString(R.string.nll_edit_designs));
        assertEquals("design", shadowOf(a).getNextStartedActivity().getStringExtra("seite"));
        klick(c.getString(R.string.nll_edit_settings));
        assertEquals(LauncherSettingsActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.onPinchOut();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // Pinching out returns the scale to 1 and removes the edit controls.
        assertEquals(1f, ws.getScaleX(), 0.01f);
        assertNull(Apps.finde(root, EditMode.class));
    }

    @Test
    public void rueckgaengigHoltEntferntesZurueck() throws Exception {
        ItemInfo kalender = item("Kalender");
        int x = kalender.cellX, y = kalender.cellY;
        waehle(symbol("Kalender"), "Entfernen");
        assertNull(m.findById(kalender.id));
        klick(c.getString(R.string.nll_rg_rueckgaengig));
        assertNotNull(symbol("Kalender"));
        // Undo restores the item at its old cell, not at the first free cell.
        assertEquals(x, item("Kalender").cellX);
        assertEquals(y, item("Kalender").cellY);
    }

    @Test
    public void umbenennenZeigtDenNamenUndSetztIhnZurueck() throws Exception {
        waehle(symbol("Kalender"), "Umbenennen");
        Apps.finde(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class).setText("Termine");
        knopf(AlertDialog.BUTTON_POSITIVE);
        assertNotNull(symbol("Termine"));
        waehle(symbol("Termine"), "Umbenennen");
        // The neutral button drops the custom title, and the app's own label shows again.
        knopf(AlertDialog.BUTTON_NEUTRAL);
        assertNotNull(symbol("Kalender"));
    }

    private void doppeltippen() throws Exception {
        float[] p = zelle(2, 3);
        long t = SystemClock.uptimeMillis();
        // Two taps 150 ms apart, each released 40 ms after going down, on the same point count as
        // a double tap.
        for (long d : new long[]{0, 150}) {
            root.dispatchTouchEvent(MotionEvent.obtain(t + d, t + d, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
            root.dispatchTouchEvent(MotionEvent.obtain(t + d, t + d + 40, MotionEvent.ACTION_UP, p[0], p[1], 0));
        }
        Apps.warten();
    }

    @Test
    public void doppeltippSperrtOderErklaert() throws Exception {
        m.prefs.setDoubleTapLock(true);
        SperrDienst dienst = Robolectric.buildService(SperrDienst.class).create().get();
        dienst.onServiceConnected();
        doppeltippen();
        // While SperrDienst is connected, a double tap locks the screen through its global action.
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN),
                shadowOf(dienst).getGlobalActionsPerformed());
        dienst.onDestroy();
        doppeltippen();
        // Once the service is destroyed, the double tap starts an explanation screen instead.
        assertEquals(SperrErklaerungActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        m.prefs.setDoubleTapLock(false);
        doppeltippen();
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    private void wischen(float x) throws Exception { wischen(x, 150); }

    private void wischen(float x, float dy) throws Exception {
        // The swipe starts at the height of cell row 2 and reaches dy in two moves; a positive dy
        // goes downward.
        float y = zelle(0, 2)[1];
        beruehren(MotionEvent.ACTION_DOWN, x, y);
        beruehren(MotionEvent.ACTION_MOVE, x, y + dy / 2);
        beruehren(MotionEvent.ACTION_MOVE, x, y + dy);
        beruehren(MotionEvent.ACTION_UP, x, y + dy);
        Apps.warten();
    }

    @Test
    public void nachUntenWischenOeffnetBenachrichtigungenOderSchnelleinstellungen() throws Exception {
        SperrDienst dienst = Robolectric.buildService(SperrDienst.class).create().get();
        dienst.onServiceConnected();
        // Assertions show that a downward swipe near the left edge opens notifications and one
        // near the right edge opens quick settings.
        wischen(5);
        wischen(root.getWidth() - 5);
        m.prefs.setSwipeDown(LauncherPrefs.SWIPE_NONE);
        // With SWIPE_NONE this swipe adds nothing to the actions asserted at the end.
        wischen(5);
        // nur Startbildschirm: nach unten wirkt weiter, nach oben öffnet keine Übersicht
        m.prefs.setSwipeDown(LauncherPrefs.SWIPE_NOTIFICATIONS);
        m.prefs.setNurStart(true);
        Apps.warten();
        wischen(5);
        // An upward swipe of 400 px is what would open the overview; its search hint must stay
        // absent.
        wischen(5, -400);
        assertNull(Apps.suchen(root, c.getString(R.string.nll_search_hint)));
        dienst.onDestroy();
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS,
                AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS, AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS),
                shadowOf(dienst).getGlobalActionsPerformed());
    }

    @Test
    public void kennzeichenFolgenDenBenachrichtigungen() throws Exception {
        View karte = (View) Apps.suchen(root, c.getString(R.string.nll_notif_prompt)).getParent();
        // The notification-access card sits between the top padding and the workspace, which is
        // pushed down below it.
        assertTrue(karte.getBottom() > root.getPaddingTop() && karte.getBottom() <= ws.getTop());
        BadgeDienst dienst = Robolectric.buildService(BadgeDienst.class).create().get();
        Notification n = new Notification.Builder(c, "k").setSmallIcon(android.R.drawable.star_on).build();
        // The notification's number becomes the badge: 3 on Kalender (app5) and 0 on Galerie.
        n.number = 3;
        shadowOf(dienst).addActiveNotification(new StatusBarNotification("de.probe.app5", "de.probe.app5", 1, null,
                20005, 0, n, Process.myUserHandle(), null, 1L));
        dienst.onListenerConnected();
        Apps.warten();
        assertEquals(3, symbol("Kalender").getBadge());
        assertEquals(0, symbol("Galerie").getBadge());
        // "aus" hides the badges and "zahl" brings back the numbers.
        m.prefs.setBadges("aus");
        Apps.warten();
        assertEquals(0, symbol("Kalender").getBadge());
        m.prefs.setBadges("zahl");
        BadgeDienst.entfernen(dienst.getActiveNotifications()[0]);
        // BadgeDienst.entfernen drops the notification, and the removal callback makes the
        // launcher recount to 0.
        dienst.onNotificationRemoved(null);
        Apps.warten();
        assertEquals(0, symbol("Kalender").getBadge());
        dienst.onListenerDisconnected();
        klick(c.getString(R.string.nll_default_banner_later));
        assertNull(Apps.suchen(root, c.getString(R.string.nll_notif_prompt)));
        assertTrue(m.prefs.notifPromptDismissed());
        // Dismissing the card with "later" stores the choice, and the workspace moves back up to
        // the top padding.
        assertEquals(root.getPaddingTop(), ws.getTop());
    }

    @Test
    public void gesperrtesLayoutBietetNichtsUndNimmtNichtsAn() throws Exception {
        m.prefs.setLayoutLocked(true);
        // A locked layout leaves only the entries that do not change the home screen.
        assertEquals(Arrays.asList("Deinstallieren", "App-Info"), menue(symbol("Kalender")));
        ItemInfo galerie = item("Galerie");
        int x = galerie.cellX, y = galerie.cellY;
        anfassen(symbol("Galerie"));
        ablegen(zelle(0, 0));
        assertEquals(x, galerie.cellX);
        assertEquals(y, galerie.cellY);
        // The drop is refused and the lock message is shown as a toast.
        assertEquals(c.getString(R.string.nll_locked_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paketeKommenUndGehenArbeitsprofilPausiert() throws Exception {
        LauncherApps la = c.getSystemService(LauncherApps.class);
        Apps.app("de.probe.neu", "Neu");
        shadowOf(la).notifyPackageAdded("de.probe.neu");
        // The package callback updates the model, which runs asynchronously, so the test waits
        // until the icon exists.
        Apps.bis(() -> symbol("Neu") != null);
        assertNotNull(symbol("Neu"));
        shadowOf(la).notifyPackageRemoved("de.probe.neu");
        Apps.warten();
        assertNull(symbol("Neu"));
        // an app of the paused work profile shows so and does not start
        UserManager um = c.getSystemService(UserManager.class);
        UserHandle arbeit = UserHandle.of(10);
        // User 10 is added as a managed profile with the flags given here, and serial 10 is mapped
        // to it so model keys can name it.
        shadowOf(um).addProfile(0, 10, "Arbeit", ShadowUserManager.FLAG_MANAGED_PROFILE | 0x80);
        shadowOf(um).setSerialNumberForUser(arbeit, 10L);
        // Apps' private launcherInfo builds a LauncherActivityInfo for app5's activity under the
        // work user and is reached through reflection.
        Method info = Apps.class.getDeclaredMethod("launcherInfo", Context.class, ActivityInfo.class, UserHandle.class);
        info.setAccessible(true);
        ActivityInfo act = c.getPackageManager().getActivityInfo(new ComponentName("de.probe.app5", "de.probe.app5.Start"), 0);
        shadowOf(la).addActivity(arbeit, (LauncherActivityInfo) info.invoke(null, c, act, arbeit));
        m.reloadApps(null);
        Apps.warten();
        // The same component under serial 10 is a separate app entry, marked as a work app.
        AppInfo app = m.app("de.probe.app5/de.probe.app5.Start", 10L);
        assertTrue(app.work);
        m.move(m.createAppItem(app), ItemInfo.CONTAINER_DESKTOP, 0, 3, 0);
        m.commit();
        Apps.warten();
        IconView iv = (IconView) ws.currentLayout().childAtCell(3, 0);
        // The icon of a paused work app is drawn at 45% opacity, and tapping it shows a toast
        // instead of starting the app.
        assertEquals(0.45f, iv.getAlpha(), 0.01f);
        iv.performClick();
        assertEquals(c.getString(R.string.nll_work_paused), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapeteFolgtDenSeiten() throws Exception {
        m.addPage();
        Apps.warten();
        ws.snapTo(1, false);
        // With two pages, the last page gives offset 1 and the first gives offset 0.
        assertEquals(1f, Tapete.x, 0.001f);
        ws.snapTo(0, false);
        assertEquals(0f, Tapete.x, 0.001f);
    }
}
