/*
 * Exercises the launcher's app overview, reached from the home screen, under Robolectric. Each
 * test builds LauncherActivity through home(), opens the overview with a synthetic upward swipe,
 * then checks labels, sorting, folders, the letter bar, search, the media page and the landscape
 * grid against LauncherPrefs and LauncherModel. The touch helpers dispatch MotionEvents on the
 * decor view and then idle the main looper, so posted work and animations finish before the
 * assertions run. Starts are logged by the HomeTest.Aufrufe shadow rather than launched. gezeigt
 * keeps only icons without a home-screen item, which separates overview and search results from
 * desktop icons.
 */
package de.zalnevex.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import de.zalnevex.Apps;
import de.zalnevex.launcher.model.AppOrdner;
import de.zalnevex.launcher.model.ItemInfo;
import de.zalnevex.launcher.model.LauncherModel;
import de.zalnevex.launcher.model.LauncherPrefs;
import de.zalnevex.launcher.ui.CellLayout;
import de.zalnevex.launcher.ui.IconView;
import de.zalnevex.launcher.ui.MediaPage;
import de.zalnevex.launcher.ui.Workspace;

import static de.zalnevex.launcher.StartseiteTest.icons;
import static de.zalnevex.launcher.StartseiteTest.mitText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** App-Übersicht, Suche, Medienseite und Querformat, vom Startbildschirm aus. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeTest.Aufrufe.class)
public class DrawerTest {

    private Context c;
    private LauncherPrefs prefs;

    @Before
    public void vorher() throws Exception {
        c = RuntimeEnvironment.getApplication();
        Apps.modellNeu();
        // Taken from the model that LauncherModel.get returns after Apps.modellNeu, so preferences
        // a test sets before home() are the ones the activity reads.
        prefs = LauncherModel.get(c).prefs;
        // These lists are static in the shadow and outlive a single test, so they are emptied
        // before each one.
        HomeTest.Aufrufe.gestartet.clear();
        HomeTest.Aufrufe.kurz.clear();
        // die Karte zum Benachrichtigungszugriff läge über der Übersicht
        prefs.setNotifPromptDismissed(true);
    }

    private ActivityController<LauncherActivity> home() throws Exception {
        // setup() drives the activity to resumed; the model loads on its own, so Apps.bis waits
        // until isLoaded is true before any view is searched.
        ActivityController<LauncherActivity> ac = Robolectric.buildActivity(LauncherActivity.class).setup();
        Apps.bis(() -> LauncherModel.get(c).isLoaded());
        return ac;
    }

    private String key(String pkg) {
        // Test apps use the activity "<pkg>.Start", so key("de.probe.app9") uses the component
        // "de.probe.app9/de.probe.app9.Start" together with this user's serial, the same form the
        // prefs store.
        return ItemInfo.appKey(pkg + "/" + pkg + ".Start", LauncherModel.get(c).mySerial());
    }

    /** Hochwischen über die Mitte des Startbildschirms. */
    private static void hochwischen(Activity a) {
        View d = a.getWindow().getDecorView();
        // The swipe starts at 70% of the height and rises 65 px per step. Over five events (DOWN,
        // three MOVEs, UP, 16 ms apart) the finger travels 260 px upward.
        float x = d.getWidth() / 2f, y = d.getHeight() * 0.7f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 5; i++) {
            int art = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            d.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, art, x, y - i * 65, 0));
        }
        // One second of idling lets the overview's opening run to its end before callers inspect
        // it.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static float[] mitte(View v) {
        int[] o = new int[2];
        v.getLocationInWindow(o);
        // Window coordinates match what the decor view expects in dispatchTouchEvent, so the
        // result can be used directly as a touch point.
        return new float[]{o[0] + v.getWidth() / 2f, o[1] + v.getHeight() / 2f};
    }

    /** Lang drücken, dann über die Punkte ziehen und loslassen. */
    private static void langZiehen(View d, View von, float[]... weiter) {
        float[] a = mitte(von);
        long t = SystemClock.uptimeMillis();
        d.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, a[0], a[1], 0));
        // Idling a full second after DOWN lets the long-press timeout fire, so the drag has
        // started before the first move arrives.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        t = SystemClock.uptimeMillis();
        for (int i = 0; i < weiter.length; i++) {
            // Only the last point is sent as UP. Callers therefore repeat the target point to have
            // one MOVE and the release at the same spot.
            int art = i == weiter.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            d.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, art, weiter[i][0], weiter[i][1], 0));
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Die gezeigten Symbole ohne Startbildschirm-Eintrag (Übersicht oder Suche), in Reihenfolge. */
    private static List<IconView> gezeigt(View v) {
        List<IconView> out = new ArrayList<>();
        // item == null marks an entry of the overview or search rather than the home screen, and
        // isShown drops icons of a closed overview.
        for (IconView iv : icons(v)) if (iv.item == null && iv.isShown()) out.add(iv);
        return out;
    }

    private static List<String> namen(List<IconView> ivs) {
        List<String> out = new ArrayList<>();
        for (IconView iv : ivs) out.add(iv.getLabel());
        return out;
    }

    private static IconView gezeigt(Activity a, String label) {
        // Returns the first shown icon with exactly this label, or null if none matches.
        for (IconView iv : gezeigt(a.getWindow().getDecorView())) if (label.equals(iv.getLabel())) return iv;
        return null;
    }

    private void menue(Activity a, int punkt) {
        View d = a.getWindow().getDecorView();
        ArrayList<View> knopf = new ArrayList<>();
        // The menu button is found by its content description, and the first match is taken.
        d.findViewsWithText(knopf, a.getString(R.string.nll_drawer_menu), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        knopf.get(0).performClick();
        // punkt is the position in the menu list. In the tests, 1 switches the sort to "custom"
        // and 2 leads to the folder picker.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(punkt);
        ShadowLooper.idleMainLooper();
    }

    /** Wählt im Mehrfach-Dialog die Einträge an und bestätigt. */
    private static void waehlen(int... stellen) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Each click toggles one position of the multi-choice list, so passing a position twice
        // would deselect it again.
        for (int i : stellen) d.getListView().performItemClick(null, i, i);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void uebersichtZeigtAppsVonAbisZOhneAusgeblendeteUndStartetSie() throws Exception {
        Apps.geben(12);
        // Hiding one of the twelve apps leaves the eleven labels asserted below, in alphabetical
        // order.
        prefs.setHidden(Collections.singleton(key("de.probe.app9")));
        LauncherActivity a = home().get();
        View d = a.getWindow().getDecorView();
        hochwischen(a);
        assertEquals(Arrays.asList("Browser", "E-Mail", "Galerie", "Kalender", "Kamera", "Karten",
                "Kontakte", "Nachrichten", "Notizen", "Rechner", "Telefon"), namen(gezeigt(d)));

        gezeigt(a, "Kamera").performClick();
        a.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // After back, no overview icon is shown any more.
        assertTrue(gezeigt(d).isEmpty());
        StartseiteTest.icon(a, "Telefon").performClick();
        assertEquals(Arrays.asList("de.probe.app3", "de.probe.app0"), HomeTest.Aufrufe.gestartet);
        // The recent list puts the latest start first: Telefon (app0), started from the home
        // screen, comes before Kamera (app3), started from the overview.
        assertEquals(Arrays.asList(key("de.probe.app0"), key("de.probe.app3")), prefs.searchRecent());
        assertEquals(Integer.valueOf(1), prefs.launchCounts().get(key("de.probe.app3")));

        // lang drücken und ziehen legt die App auf den Startbildschirm
        hochwischen(a);
        int vorher = notizen();
        float[] ziel = mitte(Apps.finde(d, Workspace.class));
        // The first move goes 60 px above the workspace centre and then onto the centre, so the
        // drop happens on the home screen and the overview closes.
        langZiehen(d, gezeigt(a, "Notizen"), new float[]{ziel[0], ziel[1] - 60}, ziel, ziel);
        assertTrue(gezeigt(d).isEmpty());
        assertEquals(vorher + 1, notizen());
    }

    private int notizen() {
        int n = 0;
        // Counts home-screen items for app10's component (Notizen in the test above), so one drop
        // adds exactly one.
        for (ItemInfo it : LauncherModel.get(c).items()) if ("de.probe.app10/de.probe.app10.Start".equals(it.component)) n++;
        return n;
    }

    @Test
    public void eigeneReihenfolgeWirdGezogenUndGespeichert() throws Exception {
        Apps.geben(12);
        LauncherActivity a = home().get();
        View d = a.getWindow().getDecorView();
        hochwischen(a);
        menue(a, 1);
        assertEquals("custom", prefs.appsSort());
        // Dragging Browser across Galerie onto Kalender places it after Kalender: E-Mail, Galerie
        // and Kalender move up one place and Browser (app2) takes index 3 of appsOrder.
        langZiehen(d, gezeigt(a, "Browser"), mitte(gezeigt(a, "Galerie")), mitte(gezeigt(a, "Kalender")),
                mitte(gezeigt(a, "Kalender")));
        List<String> neu = Arrays.asList("E-Mail", "Galerie", "Kalender", "Browser", "Kamera");
        assertEquals(neu, namen(gezeigt(d)).subList(0, 5));
        assertEquals(key("de.probe.app2"), prefs.appsOrder().get(3));
        // eine neue Übersicht liest die Folge wieder
        a.onBackPressed();
        // Reopening builds the list again from prefs.appsOrder(), which shows the order was saved
        // and not only shown.
        hochwischen(a);
        assertEquals(neu, namen(gezeigt(d)).subList(0, 5));
    }

    @Test
    public void ordnerDerUebersichtAnlegenFuellenLeeren() throws Exception {
        Apps.geben(12);
        LauncherActivity a = home().get();
        View d = a.getWindow().getDecorView();
        hochwischen(a);
        menue(a, 2);
        // Positions 0 and 1 of the alphabetical picker are Browser (app2) and E-Mail (app7); the
        // folder is kept as a string in drawerFolders, which AppOrdner.lesen parses.
        waehlen(0, 1);
        List<AppOrdner.Ordner> ordner = AppOrdner.lesen(prefs.drawerFolders());
        assertEquals(Arrays.asList(key("de.probe.app2"), key("de.probe.app7")), ordner.get(0).apps);
        List<IconView> gezeigt = gezeigt(d);
        assertTrue(gezeigt.get(0).isFolder());
        // The folder comes first, then the remaining apps alphabetically from Galerie onward,
        // since Browser and E-Mail now live inside it.
        assertEquals(Arrays.asList("Ordner", "Galerie", "Kalender"), namen(gezeigt).subList(0, 3));

        gezeigt.get(0).performClick();
        // The folder dialog's neutral button opens a picker over the apps still outside, and
        // choosing its first entry raises the count to three.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        waehlen(0);
        assertEquals(3, AppOrdner.lesen(prefs.drawerFolders()).get(0).apps.size());

        // Each pass opens the folder and takes out its first app through the first entry of that
        // app's long-press menu: 3 apps become 2, then 1.
        for (int rest = 2; rest >= 1; rest--) {
            gezeigt(d).get(0).performClick();
            AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
            gezeigt(dlg.getWindow().getDecorView()).get(0).performLongClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        }
        // unter zwei Apps löst sich der Ordner auf
        assertEquals("[]", prefs.drawerFolders());
        // With the folder gone, all twelve apps are shown loose again.
        assertEquals(12, gezeigt(d).size());
    }

    @Test
    public void buchstabenleisteSpringtZuDenApps() throws Exception {
        Apps.geben(12);
        Apps.app("de.probe.ae", "Ärzte");
        // Twenty-four Zeta apps make the list tall enough that jumping to Z needs a real scroll.
        for (int i = 0; i < 24; i++) Apps.app("de.probe.z" + i, "Zeta " + i);
        LauncherActivity a = home().get();
        View d = a.getWindow().getDecorView();
        hochwischen(a);
        ArrayList<View> leiste = new ArrayList<>();
        d.findViewsWithText(leiste, a.getString(R.string.nll_az_bar), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        ViewGroup bar = (ViewGroup) leiste.get(0);
        List<String> buchstaben = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++) buchstaben.add(((TextView) bar.getChildAt(i)).getText().toString());
        // Only initials that occur get a letter, and Ärzte counts under A rather than a letter of
        // its own.
        assertEquals(Arrays.asList("A", "B", "E", "G", "K", "M", "N", "R", "T", "Z"), buchstaben);
        assertEquals("Ärzte", gezeigt(d).get(0).getLabel());

        // The icon sits in a row, and three levels up from the icon is the ScrollView of the list.
        ScrollView liste = (ScrollView) gezeigt(a, "Zeta 0").getParent().getParent().getParent();
        bar.getChildAt(buchstaben.indexOf("Z")).performClick();
        // Tapping Z scrolls so that the row holding the first Z app lines up with the top edge.
        assertEquals(((View) gezeigt(a, "Zeta 0").getParent()).getTop(), liste.getScrollY());
        assertTrue(liste.getScrollY() > 0);
        bar.getChildAt(0).performClick();
        assertEquals(0, liste.getScrollY());
    }

    @Test
    public void sucheFindetAppsVerknuepfungenVerlaufUndWeb() throws Exception {
        Apps.geben(12);
        Apps.app("de.probe.ae", "Ärzte");
        shadowOf(c.getSystemService(LauncherApps.class)).setHasShortcutHostPermission(true);
        // The shadow hands this shortcut to every query, and the assertions show "KAM" matching it
        // as well as the Kamera app.
        HomeTest.Aufrufe.kurz.add(new ShortcutInfo.Builder(c, "fahrt").setShortLabel("Kamerafahrt")
                .setIntent(new Intent(Intent.ACTION_VIEW).setPackage(c.getPackageName())).build());
        Map<String, Integer> zaehler = new HashMap<>();
        zaehler.put(key("de.probe.app3"), 2);
        zaehler.put(key("de.probe.app5"), 5);
        // Launch counts rank the empty-query suggestions: Kalender (app5, 5 starts) comes before
        // Kamera (app3, 2 starts).
        prefs.setLaunchCounts(zaehler);
        prefs.setSearchRecent(Collections.singletonList(key("de.probe.app0")));
        LauncherActivity a = home().get();
        View d = a.getWindow().getDecorView();
        hochwischen(a);
        EditText suche = Apps.finde(d, EditText.class);

        suche.setText("KAM");
        // Matching ignores case, so "KAM" finds Kamera and the shortcut Kamerafahrt; the shortcut
        // is shown under its own section header.
        assertEquals(Arrays.asList("Kamera", "Kamerafahrt"), namen(gezeigt(d)));
        assertTrue(mitText(d, a.getString(R.string.nll_search_section_shortcuts), TextView.class).isShown());
        suche.setText("arz");
        // "arz" matches Ärzte, so the umlaut is compared like its base letter.
        assertEquals(Collections.singletonList("Ärzte"), namen(gezeigt(d)));

        suche.setText("");
        suche.requestFocus();
        // An empty, focused field shows the recent app first (Telefon), then the apps ranked by
        // launch count.
        assertEquals(Arrays.asList("Telefon", "Kalender", "Kamera"), namen(gezeigt(d)));
        mitText(d, a.getString(R.string.nll_search_recent_clear), TextView.class).performClick();
        assertTrue(prefs.searchRecent().isEmpty());
        // Clearing the recent list removes only Telefon; the count-based suggestions stay.
        assertEquals(Arrays.asList("Kalender", "Kamera"), namen(gezeigt(d)));

        suche.setText("qqq");
        assertTrue(gezeigt(d).isEmpty());
        assertTrue(mitText(d, a.getString(R.string.nll_no_results), TextView.class).isShown());
        // The web entry's text is the search label followed by the query in German quotation
        // marks, and clicking it starts an ACTION_VIEW intent whose q parameter holds the query.
        mitText(d, a.getString(R.string.nll_search_google) + ": „qqq“", TextView.class).performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("qqq", web.getData().getQueryParameter("q"));
    }

    @Test
    public void medienseiteSuchtImWebUndOeffnetDesigns() throws Exception {
        Apps.geben(6);
        LauncherActivity a = home().get();
        a.onEdgeStart();
        // With the media page setting off, the edge call adds no MediaPage.
        assertNull(Apps.finde(a.getWindow().getDecorView(), MediaPage.class));
        prefs.setMediaPage(true);
        View d = a.getWindow().getDecorView();
        // Workspace meldet das Wischen über die erste Seite hinaus so
        a.onEdgeStart();
        MediaPage m = Apps.finde(d, MediaPage.class);
        assertNotNull(m);

        EditText feld = Apps.finde(m, EditText.class);
        feld.setText("wetter morgen");
        // The IME search action sends the field's text as the q parameter of a web intent.
        feld.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("wetter morgen", shadowOf(a).getNextStartedActivity().getData().getQueryParameter("q"));
        ((View) mitText(m, a.getString(R.string.nll_menu_designs), TextView.class).getParent()).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals("de.zalnevex.design.MainActivity", i.getComponent().getClassName());
        assertEquals("design", i.getStringExtra("seite"));
        ((View) mitText(m, a.getString(R.string.nll_media_wallpapers), TextView.class).getParent()).performClick();
        assertEquals("hintergruende", shadowOf(a).getNextStartedActivity().getStringExtra("seite"));

        a.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(Apps.finde(d, MediaPage.class));
    }

    /** Label → {x, y} der Symbole auf der ersten Seite, samt Raster. */
    private static Map<String, String> seite(Activity a) {
        // Only page 0 of the first Workspace is read; every child is cast to IconView, which these
        // tests meet because that page holds only app icons.
        CellLayout p = Apps.alle(a.getWindow().getDecorView(), Workspace.class).get(0).page(0);
        Map<String, String> out = new HashMap<>();
        out.put("raster", p.cols() + "x" + p.rows());
        for (int i = 0; i < p.getChildCount(); i++) {
            CellLayout.LP lp = (CellLayout.LP) p.getChildAt(i).getLayoutParams();
            // Each item must fit inside the grid; for example x=3, span 1 passes on 4 columns,
            // while y=5 would fail on a grid with 4 rows.
            assertTrue(lp.x + lp.sx <= p.cols() && lp.y + lp.sy <= p.rows());
            out.put(((IconView) p.getChildAt(i)).getLabel(), lp.x + "," + lp.y);
        }
        return out;
    }

    @Test
    public void querformatOrdnetUmUndHochformatBleibt() throws Exception {
        Apps.geben(12);
        prefs.setRotate(true);
        ActivityController<LauncherActivity> ac = home();
        LauncherModel m = LauncherModel.get(c);
        // Cell (3,5) is the bottom-right cell of the 4x6 portrait grid and lies outside the 6x4
        // landscape grid, so landscape has to place that item somewhere else.
        m.move(m.itemsIn(ItemInfo.CONTAINER_DESKTOP, 0).get(0), ItemInfo.CONTAINER_DESKTOP, 0, 3, 5);
        m.commit();
        Apps.warten();
        Map<String, String> hoch = seite(ac.get());
        assertEquals("4x6", hoch.get("raster"));
        assertTrue(hoch.containsValue("3,5"));

        // The qualifier change plus configurationChange() recreates the activity, so the model
        // load is awaited again.
        RuntimeEnvironment.setQualifiers("+land");
        ac.configurationChange();
        Apps.bis(() -> LauncherModel.get(c).isLoaded());
        Map<String, String> quer = seite(ac.get());
        assertEquals("6x4", quer.get("raster"));
        // Landscape shows the same labels, and its own arrangement is saved in querLayout.
        assertEquals(hoch.keySet(), quer.keySet());
        assertFalse(prefs.querLayout().isEmpty());

        RuntimeEnvironment.setQualifiers("+port");
        ac.configurationChange();
        Apps.warten();
        // Returning to portrait gives back every original position, so landscape placement does
        // not touch the portrait layout.
        assertEquals(hoch, seite(ac.get()));
    }
}
