/*
 * Robolectric tests that drive the launcher's home screen, settings screen, pin request, badge
 * service and icon packs against the shared LauncherModel singleton. Before each test the Apps
 * helpers set up six apps. Each test then builds activities with Robolectric and waits through
 * Apps for loading or background work to finish before asserting on views or model state. The
 * LauncherApps shadow turns app starts into an intent that the application records, so taps can be
 * checked. Private model state and hidden platform types are reached through reflection and a
 * dynamic proxy.
 */
package de.zalnevex.launcher;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.graphics.Bitmap;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Switch;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import de.zalnevex.Apps;
import de.zalnevex.launcher.model.ItemInfo;
import de.zalnevex.launcher.model.LauncherModel;
import de.zalnevex.launcher.ui.IconView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's first cut and the launcher settings, from their own starts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartseiteTest.StartSchatten.class)
public class StartseiteTest {

    /** The system's part of LauncherApps.startMainActivity: it starts the app's main activity. */
    @Implements(LauncherApps.class)
    public static class StartSchatten extends org.robolectric.shadows.ShadowLauncherApps {
        /**
         * Rebuilds the launch as a launcher intent on the application context. That context is not
         * an activity, so FLAG_ACTIVITY_NEW_TASK is needed, and getNextStartedActivity can then
         * return the intent.
         */
        @Implementation
        protected void startMainActivity(android.content.ComponentName cn, android.os.UserHandle u,
                android.graphics.Rect r, android.os.Bundle b) {
            RuntimeEnvironment.getApplication().startActivity(new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER).setComponent(cn)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * The application context, set again before every test and used to fetch the LauncherModel
     * singleton.
     */
    private Context c;

    @Before
    public void apps() throws Exception {
        c = RuntimeEnvironment.getApplication();
        // Six apps are the baseline the tests count on: six icons in total and six rows in the
        // hide-apps list.
        Apps.geben(6);
    }

    /**
     * setup() runs create, start and resume. The extra wait is needed because icon assertions are
     * only meaningful once the model reports it has loaded.
     */
    private ActivityController<LauncherActivity> home() throws Exception {
        ActivityController<LauncherActivity> ac = Robolectric.buildActivity(LauncherActivity.class).setup();
        Apps.bis(() -> LauncherModel.get(c).isLoaded());
        return ac;
    }

    static List<IconView> icons(View v) {
        return Apps.alle(v, IconView.class);
    }

    /**
     * Returns the first IconView whose label matches exactly, or null when none does; the first
     * test relies on that null after removing an app.
     */
    static IconView icon(android.app.Activity a, String label) {
        for (IconView iv : icons(a.getWindow().getDecorView())) if (label.equals(iv.getLabel())) return iv;
        return null;
    }

    /**
     * Whatever view Apps.suchen finds for the text is cast, so a match of another type throws
     * ClassCastException instead of returning null.
     */
    static <T extends View> T mitText(View v, String text, Class<T> typ) {
        return typ.cast(Apps.suchen(v, text));
    }

    @Test
    public void erstePlanungZeigtAppsUndDasGespeicherteKommtZurueck() throws Exception {
        ActivityController<LauncherActivity> ac = home();
        List<IconView> alle = icons(ac.get().getWindow().getDecorView());
        assertEquals(6, alle.size());
        IconView galerie = icon(ac.get(), "Galerie");
        // The bitmap arrives after the icon view exists, so the test waits for it before
        // asserting.
        Apps.bis(() -> galerie.getIcon() != null);
        assertNotNull(galerie.getIcon());
        LauncherModel m = LauncherModel.get(c);
        // Of the six apps, four start in the dock's container 0.
        assertEquals(4, m.itemsIn(ItemInfo.CONTAINER_DOCK, 0).size());
        // a change is saved, and a new process reads that layout instead of planning again
        m.remove(galerie.item);
        m.commit();
        m.flush();
        Apps.warten();
        ac.pause().stop().destroy();
        Apps.modellNeu();
        ac = home();
        // Five icons instead of six shows the saved layout was read; planning again would have
        // brought Galerie back.
        assertEquals(5, icons(ac.get().getWindow().getDecorView()).size());
        assertEquals(null, icon(ac.get(), "Galerie"));
        assertNotNull(icon(ac.get(), "Kalender"));
    }

    @Test
    public void tippenStartetDieApp() throws Exception {
        ActivityController<LauncherActivity> ac = home();
        icon(ac.get(), "Kalender").performClick();
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(i);
        // Kalender belongs to package de.probe.app5; the shadow above turned the tap into this
        // recorded intent.
        assertEquals("de.probe.app5", i.getComponent().getPackageName());
    }

    @Test
    public void einstellungenSchreibenUndStartseiteFolgt() throws Exception {
        ActivityController<LauncherActivity> ac = home();
        LauncherSettingsActivity s = Robolectric.buildActivity(LauncherSettingsActivity.class).setup().get();
        View wurzel = s.getWindow().getDecorView();
        Switch labels = mitText(wurzel, s.getString(R.string.nll_show_labels), Switch.class);
        labels.performClick();
        // A single click must leave labels off, so the switch starts in the on state.
        assertFalse(LauncherModel.get(c).prefs.labels());
        // the spalten stepper: its row holds the label and (−)(+)
        TextView spalten = mitText(wurzel, s.getString(R.string.nll_columns, LauncherModel.get(c).prefs.cols()), TextView.class);
        ViewGroup zeile = (ViewGroup) spalten.getParent();
        int vorher = LauncherModel.get(c).prefs.cols(), zeilen = LauncherModel.get(c).prefs.rows();
        // Preset tiles read "cols × rows"; with 4 columns and 5 rows the tile is "4 × 5".
        View kachel = Apps.suchen(wurzel, vorher + " \u00d7 " + zeilen);
        assertTrue(kachel.isSelected());
        // The last child of the row is the (+) button; one click raises the column count by one.
        zeile.getChildAt(zeile.getChildCount() - 1).performClick();
        Apps.warten();
        assertEquals(vorher + 1, LauncherModel.get(c).prefs.cols());
        // the preset tiles follow the stepper
        assertFalse(kachel.isSelected());
        assertTrue(Apps.suchen(wurzel, (vorher + 1) + " \u00d7 " + zeilen).isSelected());
        // the icon size slider also stores a step made with the keyboard
        String stufe = s.getString(R.string.nll_icon_scale, LauncherModel.get(c).prefs.iconScale());
        for (SeekBar bar : Apps.alle(wurzel, SeekBar.class)) {
            // The slider is recognised by a content description that embeds the current scale, and
            // one DPAD_RIGHT press moves it a single step.
            if (stufe.contentEquals(bar.getContentDescription()))
                bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        // One key step must be stored straight away and give a scale of 105.
        assertEquals(105, LauncherModel.get(c).prefs.iconScale());
        // Resuming lets the home screen apply the changed prefs. The icon's parent is a page, and
        // that page's parent is the Workspace, whose page 0 is then checked.
        ac.resume();
        de.zalnevex.launcher.ui.CellLayout seite = ((de.zalnevex.launcher.ui.Workspace)
                ((ViewGroup) icon(ac.get(), "Kalender").getParent()).getParent()).page(0);
        assertEquals(vorher + 1, seite.cols());
    }

    @Test
    public void appsAusblendenUndLayoutZuruecksetzenOhneStartseite() throws Exception {
        // Settings reached without the home screen in this process, pressed before the apps are loaded.
        CountDownLatch halt = new CountDownLatch(1);
        // The model's private worker executor is fetched by reflection. The blocking task queued
        // on it holds back loading until halt is released, so the settings actions run before the
        // apps are loaded.
        Field f = LauncherModel.class.getDeclaredField("worker");
        f.setAccessible(true);
        ((ExecutorService) f.get(LauncherModel.get(c))).execute(() -> {
            try { halt.await(); } catch (InterruptedException ignored) { }
        });
        LauncherSettingsActivity s = Robolectric.buildActivity(LauncherSettingsActivity.class).setup().get();
        // Resetting asks for confirmation first; only the positive button carries it out.
        mitText(s.getWindow().getDecorView(), s.getString(R.string.nll_reset_layout), TextView.class).performClick();
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog())
                .getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        mitText(s.getWindow().getDecorView(), s.getString(R.string.nll_hide_apps), TextView.class).performClick();
        halt.countDown();
        // After the worker is released, the test waits for loading and then for the queued work.
        // The reset must still produce the planned dock of four.
        Apps.bis(() -> LauncherModel.get(c).isLoaded());
        Apps.warten();
        assertEquals(4, LauncherModel.get(c).itemsIn(ItemInfo.CONTAINER_DOCK, 0).size());
        android.app.AlertDialog d = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The hide-apps dialog lists one row per app, so six rows.
        assertEquals(6, d.getListView().getCount());
        shadowOf(d).clickOnItem(0);
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Apps.warten();
        // Checking the first row and confirming stores exactly one hidden app key.
        assertEquals(1, LauncherModel.get(c).prefs.hidden().size());
        String weg = LauncherModel.get(c).prefs.hidden().iterator().next();
        // No remaining item may carry the hidden key, so hiding also removes the app's items from
        // the layout.
        for (ItemInfo it : LauncherModel.get(c).items()) {
            assertFalse(weg.equals(ItemInfo.appKey(it.component, it.userSerial)));
        }
    }

    @Test
    public void layoutZuruecksetzenUndLeereSeitenEntfernen() throws Exception {
        home();
        LauncherModel m = LauncherModel.get(c);
        // addPage returns the new page's index, and the count is one more than it, so the page was
        // appended last.
        int p = m.addPage();
        assertEquals(p + 1, m.pageCount());
        LauncherSettingsActivity s = Robolectric.buildActivity(LauncherSettingsActivity.class).setup().get();
        mitText(s.getWindow().getDecorView(), s.getString(R.string.nll_remove_empty_pages), TextView.class).performClick();
        // The added page was empty, so removing empty pages leaves only the first.
        assertEquals(1, m.pageCount());
        // A dock item is removed so the reset has something to restore, bringing the dock back to
        // four.
        m.remove(m.itemsIn(ItemInfo.CONTAINER_DOCK, 0).get(0));
        m.commit();
        mitText(s.getWindow().getDecorView(), s.getString(R.string.nll_reset_layout), TextView.class).performClick();
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog())
                .getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Apps.warten();
        assertEquals(4, m.itemsIn(ItemInfo.CONTAINER_DOCK, 0).size());
    }

    @Test
    public void angehefteteVerknuepfungLandetAufDemStartbildschirm() throws Exception {
        ActivityController<LauncherActivity> ac = home();
        ShortcutInfo sc = new ShortcutInfo.Builder(c, "notiz").setShortLabel("Neue Notiz")
                .setIntent(new Intent(Intent.ACTION_VIEW).setPackage(c.getPackageName())).build();
        // The shortcut is registered with the shadow service so the pin flow can resolve it.
        shadowOf(c.getSystemService(LauncherApps.class)).addDynamicShortcut(sc);
        // The request is passed through the same extra the system uses for a shortcut pin
        // confirmation.
        Robolectric.buildActivity(PinRequestActivity.class, new Intent(LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT)
                .putExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST, anfrage(sc))).setup();
        Apps.warten();
        assertNotNull(icon(ac.get(), "Neue Notiz"));
    }

    /** A pin request as the system hands it over, for a shortcut. */
    static LauncherApps.PinItemRequest anfrage(ShortcutInfo sc) throws Exception {
        // IPinItemRequest is a hidden platform interface. The proxy answers isValid and accept
        // with true, returns the shortcut for getShortcutInfo, and returns null for every other
        // call.
        Class<?> inner = Class.forName("android.content.pm.IPinItemRequest");
        Object p = Proxy.newProxyInstance(inner.getClassLoader(), new Class<?>[]{inner}, (o, m, a) -> {
            switch (m.getName()) {
                case "isValid": case "accept": return true;
                case "getShortcutInfo": return sc;
                default: return null;
            }
        });
        // The constructor taking the binder interface and a request type is not public, so it is
        // opened by reflection.
        Constructor<LauncherApps.PinItemRequest> k = LauncherApps.PinItemRequest.class
                .getDeclaredConstructor(inner, int.class);
        k.setAccessible(true);
        return k.newInstance(p, LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT);
    }

    @Test
    public void sperreUndBadges() throws Exception {
        Robolectric.buildActivity(SperrErklaerungActivity.class).setup();
        // getServiceInfo throws NameNotFoundException unless SperrDienst is declared in the
        // manifest.
        assertNotNull(c.getPackageManager().getServiceInfo(
                new android.content.ComponentName(c, SperrDienst.class), 0));
        ActivityController<LauncherActivity> ac = home();
        // Badges are switched to the "zahl" mode before the listener connects.
        LauncherModel.get(c).prefs.setBadges("zahl");
        Apps.warten();
        BadgeDienst d = Robolectric.buildService(BadgeDienst.class).create().get();
        Notification n = new Notification.Builder(c, "k").setContentTitle("Hallo").build();
        // Two notifications for de.probe.app5, with ids 1 and 2, should add up to a count of 2 on
        // Kalender.
        for (int id = 1; id <= 2; id++) {
            shadowOf(d).addActiveNotification(new StatusBarNotification("de.probe.app5", "de.probe.app5",
                    id, null, 20005, 0, n, Process.myUserHandle(), null, id));
        }
        // Robolectric does not bind the listener, so the connection callback is called by hand to
        // make the service read the active notifications.
        d.onListenerConnected();
        Apps.warten();
        assertEquals(2, icon(ac.get(), "Kalender").getBadge());
        assertEquals(0, icon(ac.get(), "Galerie").getBadge());
    }

    @Test
    public void designPaketAlsSymbolPaket() throws Exception {
        // A pack stored under files/designs/probe/v1/icons. Its appfilter.xml maps Kalender's
        // start component to the drawable "kalender", which is a solid red 64×64 PNG.
        File dir = new File(c.getFilesDir(), "designs/probe/v1/icons");
        assertTrue(dir.mkdirs());
        try (FileOutputStream o = new FileOutputStream(new File(dir, "appfilter.xml"))) {
            o.write(("<resources><item component=\"ComponentInfo{de.probe.app5/de.probe.app5.Start}\""
                    + " drawable=\"kalender\"/></resources>").getBytes("UTF-8"));
        }
        Bitmap rot = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        rot.eraseColor(0xFFFF0000);
        try (FileOutputStream o = new FileOutputStream(new File(dir, "kalender.png"))) {
            rot.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        // commit() writes the prefs synchronously, so the icon style and pack are in place before
        // the home screen first loads.
        LauncherModel.get(c).prefs.raw().edit().putString("icon_style", "zalnevex")
                .putString("icon_pack", "pack:probe@1").commit();

        ActivityController<LauncherActivity> ac = home();
        Apps.bis(() -> icon(ac.get(), "Kalender").getIcon() != null && icon(ac.get(), "Galerie").getIcon() != null);
        Bitmap b = icon(ac.get(), "Kalender").getIcon();
        Bitmap anders = icon(ac.get(), "Galerie").getIcon();
        int mitte = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        // The red channel at Kalender's centre is 0xFF, so the pack image was used. Galerie's
        // centre pixel differs, so the unmapped app did not get that image.
        assertEquals(0xFF, (mitte >> 16) & 0xFF);
        assertTrue(anders.getPixel(anders.getWidth() / 2, anders.getHeight() / 2) != mitte);
    }
}
