/*
 * Robolectric tests for MainActivity's page navigation, the design catalog, the mix builder and
 * its sharing and import, and the launcher switches, plus the pure rules in Navigation and
 * DesignPakete. Packs are written to disk in PaketSpeicher's layout and added to its
 * installed.json register. PaketSpeicher keeps a static cache of the installed list, so it is
 * cleared by reflection before each test and after every change on disk. Pages open through the
 * "seite" extra or through new intents on a running controller. Dialogs are fetched from
 * ShadowAlertDialog after idling the main looper. Apps.bis and Apps.warten wait for background
 * work and recreates.
 */
package de.zalnevex.design;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import de.zalnevex.Apps;
import de.zalnevex.launcher.LauncherActivity;
import de.zalnevex.launcher.NachtLauncher;
import de.zalnevex.launcher.model.LauncherPrefs;

/** Issue 4: MainActivity, seine Navigation und der Design-Bereich. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void an() {
        // The loaded-pack list is cached process-wide; each test starts with its own files.
        ReflectionHelpers.setStaticField(PaketSpeicher.class, "cache", null);
    }

    /**
     * Returns the controller rather than the activity, so tests can recreate it, send new intents
     * or pause and resume it.
     */
    private ActivityController<MainActivity> starten(Intent i) {
        return Robolectric.buildActivity(MainActivity.class, i).setup();
    }

    private ActivityController<MainActivity> seite(String seite) {
        return starten(new Intent(app, MainActivity.class).putExtra("seite", seite));
    }

    /** Legt ein Paket so ab, wie PaketSpeicher es liest: Ordner designs/<id>/v1 und Registereintrag. */
    private void paket(String id, String name) throws Exception {
        File ordner = PaketSpeicher.ordner(app, id, 1);
        // mkdirs returns false if the folder already exists, so each id can be laid down only once
        // per test.
        assertTrue(ordner.mkdirs());
        Files.write(new File(ordner, "pack.json").toPath(), ("{\"id\":\"" + id + "\",\"version\":1,"
                + "\"name\":{\"de\":\"" + name + "\"}}").getBytes(StandardCharsets.UTF_8));
        File register = new File(PaketSpeicher.wurzel(app), "installed.json");
        // Reads the existing register if there is one and otherwise starts with an empty list. A
        // second call to paket therefore appends an entry instead of replacing the first.
        JSONObject r = new JSONObject(register.isFile() ? new String(Files.readAllBytes(register.toPath()),
                StandardCharsets.UTF_8) : "{\"pakete\":[]}");
        // Every entry records version 1 and 1000 bytes; the deletion test expects belegt to be
        // 1000 after one of two packs is gone.
        r.getJSONArray("pakete").put(new JSONObject().put("id", id).put("version", 1).put("bytes", 1000));
        Files.write(register.toPath(), r.toString().getBytes(StandardCharsets.UTF_8));
        // Clears the cache so the next read picks up the new register.
        ReflectionHelpers.setStaticField(PaketSpeicher.class, "cache", null);
    }

    /** Die sichtbare Ansicht mit diesem Text unter {@code wurzel}, hoch bis zu ihrem Klick. */
    private static View fenster(Activity a) {
        return a.getWindow().getDecorView();
    }

    private static AlertDialog dialog() {
        // Runs pending main-thread tasks first, so a dialog that is shown through a posted task
        // exists before the latest one is fetched.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String titel(Activity a) {
        return ((TextView) a.findViewById(R.id.kopfTitel)).getText().toString();
    }

    private static boolean sichtbar(Activity a, int seite) {
        // Climbs from the given view to its ancestor that is a direct child of R.id.seiten, and
        // checks that ancestor's visibility. A page's id can then sit on a view nested inside the
        // page's container.
        View v = a.findViewById(seite);
        while (v.getParent() != a.findViewById(R.id.seiten)) v = (View) v.getParent();
        return v.getVisibility() == View.VISIBLE;
    }

    private static void tippen(Activity a, int seite, int titel) {
        // Searches only within the given page, so a title that also appears on another page cannot
        // be clicked by mistake.
        Apps.knopf(a.findViewById(seite), a.getString(titel)).performClick();
    }

    // ─── Aufgaben ────────────────────────────────────────────────────────

    @Test
    public void kachelnZurueckHauptmenueUndSeitenExtrasFuehrenZurRichtigenSeite() {
        // The start page has four tiles and no back button. From two levels down, back goes to the
        // parent page and the main-menu button goes to start. The page survives a recreate, and
        // new intents switch pages on a running activity.
        ActivityController<MainActivity> c = starten(new Intent(app, MainActivity.class));
        MainActivity a = c.get();
        assertTrue(sichtbar(a, R.id.seiteStart));
        assertEquals(4, ((LinearLayout) a.findViewById(R.id.seiteStart)).getChildCount());
        assertEquals(View.GONE, a.findViewById(R.id.kopfZurueck).getVisibility());

        tippen(a, R.id.seiteStart, R.string.bereich_anpassen);
        assertTrue(sichtbar(a, R.id.seiteAnpassen));
        // One level below start, the main-menu button stays hidden, in line with
        // Navigation.hauptmenueKnopf(ANPASSEN) being false.
        assertEquals(View.GONE, a.findViewById(R.id.kopfHauptmenue).getVisibility());
        tippen(a, R.id.seiteAnpassen, R.string.bereich_startbildschirm);
        assertTrue(sichtbar(a, R.id.seiteStartbildschirm));
        assertEquals(a.getString(R.string.bereich_startbildschirm), titel(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.kopfHauptmenue).getVisibility());
        // Back goes to the parent, the main-menu button straight to the start page.
        a.findViewById(R.id.kopfZurueck).performClick();
        assertTrue(sichtbar(a, R.id.seiteAnpassen));
        tippen(a, R.id.seiteAnpassen, R.string.bereich_tastatur);
        a.findViewById(R.id.kopfHauptmenue).performClick();
        assertTrue(sichtbar(a, R.id.seiteStart));

        // The area survives a recreate.
        tippen(a, R.id.seiteStart, R.string.bereich_mehr);
        // recreate destroys and rebuilds the activity; the page is restored from saved state.
        c.recreate();
        a = c.get();
        assertTrue(sichtbar(a, R.id.seiteMehr));
        // Back from a page below start goes to start without finishing; back on start finishes.
        a.onBackPressed();
        assertTrue(sichtbar(a, R.id.seiteStart));
        assertFalse(a.isFinishing());

        c.newIntent(new Intent(app, MainActivity.class).putExtra("seite", Navigation.DESIGN));
        assertTrue(sichtbar(a, R.id.seiteDesign));
        assertEquals(a.getString(R.string.bereich_design), titel(a));
        // The value "hauptmenue" shows the start page, even on an activity already running.
        c.newIntent(new Intent(app, MainActivity.class).putExtra("seite", "hauptmenue"));
        assertTrue(sichtbar(a, R.id.seiteStart));
        a.onBackPressed();
        assertTrue(a.isFinishing());

        // An activity opened directly on a sub page still goes back to that page's parent, not to
        // the start page.
        MainActivity b = seite(Navigation.STARTBILDSCHIRM).get();
        assertTrue(sichtbar(b, R.id.seiteStartbildschirm));
        b.findViewById(R.id.kopfZurueck).performClick();
        assertTrue(sichtbar(b, R.id.seiteAnpassen));
    }

    @Test
    public void designWahlSpeichertBautNeuAufUndDasIconPaketFolgt() throws Exception {
        // Applying a catalog pack stores its id, points the launcher's icon pack at
        // "pack:<id>@<version>" and recreates the activity with the pack's theme on the design
        // page.
        paket("nacht", "Nacht");
        ActivityController<MainActivity> c = seite(Navigation.DESIGN);
        MainActivity a = c.get();
        // The catalog list fills asynchronously, so the test waits until its apply button exists.
        Apps.bis(() -> Apps.suchen(a.findViewById(R.id.katalogListe), a.getString(R.string.btn_anwenden)) != null);
        Apps.knopf(a.findViewById(R.id.katalogListe), a.getString(R.string.btn_anwenden)).performClick();
        // Waits for the save and for the recreate it triggers.
        Apps.warten();

        assertEquals("nacht", Widgets.prefs(app).getString(DesignPakete.K_PAKET, null));
        assertEquals("pack:nacht@1", new LauncherPrefs(app).iconPack());
        MainActivity b = c.get();
        // A different instance proves the activity was recreated rather than refreshed in place.
        assertNotSame(a, b);
        assertEquals((Integer) DesignPakete.aktiv(app).theme, (Integer) shadowOf(b).callGetThemeResId());
        assertTrue(sichtbar(b, R.id.seiteDesign));
        assertEquals(b.getString(R.string.design_aktiv, "Nacht"),
                ((TextView) b.findViewById(R.id.designAktiv)).getText().toString());

        // The built-in card, which the catalog never lists, switches back.
        ((ViewGroup) b.findViewById(R.id.designEingebaut)).getChildAt(0).performClick();
        // Switching back sets the icon pack to the app's own package name.
        Apps.warten();
        assertEquals("zalnevex", DesignPakete.aktiv(app).id);
        assertEquals(app.getPackageName(), new LauncherPrefs(app).iconPack());
        assertNotSame(b, c.get());
    }

    /** Öffnet den Editor eines neuen Mix und setzt die Icons auf das Paket "Nacht". */
    private AlertDialog editor(MainActivity a, View knopf) {
        knopf.performClick();
        AlertDialog d = dialog();
        // Clicking the icons part opens a second dialog, a pack chooser, so dialog() is called
        // again. The editor d is returned while still open.
        Apps.knopf(d.getWindow().getDecorView(), a.getString(R.string.bk_teil_icons)).performClick();
        AlertDialog wahl = dialog();
        shadowOf(wahl).clickOnItem(1);
        return d;
    }

    @Test
    public void baukastenLegtAnBearbeitetWaehltUndLoeschtNachRueckfrage() throws Exception {
        // The neutral button saves the mix. A new mix is named "Mein Mix", and each part left
        // unset resolves to the built-in "zalnevex". Editing raises stand from 1 to 2. Tapping the
        // card header activates the mix, and deleting needs a confirmation.
        paket("nacht", "Nacht");
        ActivityController<MainActivity> c = seite(Navigation.DESIGN);
        MainActivity a = c.get();
        AlertDialog d = editor(a, a.findViewById(R.id.baukastenNeu));
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(1, DesignPakete.mixe(app).size());
        Baukasten.Mix mix = DesignPakete.mixe(app).get(0);
        assertEquals("Mein Mix", mix.name);
        assertEquals("nacht", mix.paket(Baukasten.ICONS));
        assertEquals("zalnevex", mix.paket(Baukasten.HINTERGRUND));
        LinearLayout liste = a.findViewById(R.id.baukastenListe);
        assertEquals(1, liste.getChildCount());

        liste.getChildAt(0).findViewById(R.id.bkBearbeiten).performClick();
        d = dialog();
        ((TextView) Apps.suchen(d.getWindow().getDecorView(), "Mein Mix")).setText("Abend");
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals("Abend", DesignPakete.mix(app, mix.id).name);
        assertEquals(2, DesignPakete.mix(app, mix.id).stand);

        // Activating a mix applies its icon part to the launcher and recreates the activity, as
        // choosing a pack does.
        a.findViewById(R.id.baukastenListe).findViewById(R.id.bkKopf).performClick();
        Apps.warten();
        assertEquals(mix.id, DesignPakete.aktiv(app).id);
        assertEquals("pack:nacht@1", new LauncherPrefs(app).iconPack());
        MainActivity b = c.get();
        assertNotSame(a, b);

        b.findViewById(R.id.baukastenListe).findViewById(R.id.bkLoeschen).performClick();
        // The negative button keeps the mix; the positive one deletes it.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, DesignPakete.mixe(app).size());
        b.findViewById(R.id.baukastenListe).findViewById(R.id.bkLoeschen).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Apps.warten();
        assertTrue(DesignPakete.mixe(app).isEmpty());
        // Deleting the active mix falls back to the built-in pack and to the app's own icons.
        assertEquals("zalnevex", DesignPakete.aktiv(app).id);
        assertEquals(app.getPackageName(), new LauncherPrefs(app).iconPack());
        // c.get() is the activity rebuilt after the fallback, so the list is read from the current
        // page.
        assertEquals(0, ((ViewGroup) c.get().findViewById(R.id.baukastenListe)).getChildCount());
    }

    @Test
    public void teilenBautLinkUndQrUndGibtDenLinkAnTeilenUndZwischenablage() throws Exception {
        // Sharing shows a QR code of the mix link. The positive button wraps an ACTION_SEND with
        // the link in a chooser, and the neutral button copies the link to the clipboard.
        paket("nacht", "Nacht");
        MainActivity a = seite(Navigation.DESIGN).get();
        editor(a, a.findViewById(R.id.baukastenNeu)).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Baukasten.Mix mix = DesignPakete.mixe(app).get(0);
        // The version map puts pack versions into the link; the assert only checks that "1."
        // occurs.
        String link = Baukasten.link(mix, Map.of("nacht", 1));
        assertTrue(link, link.contains("1."));

        a.findViewById(R.id.baukastenListe).findViewById(R.id.bkTeilen).performClick();
        AlertDialog d = dialog();
        // The QR view is found by its content description, which names the mix.
        ImageView qr = (ImageView) Apps.suchen(d.getWindow().getDecorView(),
                a.getString(R.string.bk_qr_beschreibung, mix.name));
        Bitmap bild = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        // The reference bitmap is drawn from the same link at 260 dp converted to pixels; at
        // density 1.0 that is 260 px. sameAs then compares every pixel.
        Bitmap soll = BaukastenUi.qrBild(QrCode.text(link),
                Math.round(260 * a.getResources().getDisplayMetrics().density));
        assertTrue(soll.sameAs(bild));

        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The chooser is started through the application context, so it is read from the
        // application's shadow.
        Intent wahl = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, wahl.getAction());
        Intent senden = wahl.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, senden.getAction());
        assertTrue(senden.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));

        a.findViewById(R.id.baukastenListe).findViewById(R.id.bkTeilen).performClick();
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        ClipData clip = app.getSystemService(ClipboardManager.class).getPrimaryClip();
        assertEquals(link, clip.getItemAt(0).getText().toString());
    }

    @Test
    public void einfuegenUndMixLinkLegenDenMixAnUndNennenFehlendePakete() throws Exception {
        // A mix link on the clipboard fills the paste field. Importing asks first and names packs
        // that are not installed; confirming still keeps the unknown part, which fehlend then
        // reports. Opening the app form of the link leads to the design page and the same
        // question.
        paket("nacht", "Nacht");
        Baukasten.Mix vorlage = new Baukasten.Mix("b_vorlage", "Polar", 1);
        vorlage.teile.put(Baukasten.ICONS, "nacht");
        vorlage.teile.put(Baukasten.VIDEO, "fehlt");
        // A null version map builds a link without pack versions.
        String link = Baukasten.link(vorlage, null);

        // Pasted: a code on the clipboard fills the field.
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("x", link));
        MainActivity a = seite(Navigation.DESIGN).get();
        a.findViewById(R.id.baukastenEinfuegen).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The import question appears after parsing, so the test waits for a dialog that carries a
        // message, not just for any dialog.
        Apps.bis(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() != null);
        AlertDialog frage = dialog();
        assertTrue(shadowOf(frage).getMessage().toString().contains(a.getString(R.string.bk_import_fehlt,
                a.getString(R.string.bk_import_unbekannt, "fehlt"))));
        // Confirming imports the mix even though "fehlt" is not installed.
        frage.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, DesignPakete.mixe(app).size());
        Baukasten.Mix mix = DesignPakete.mixe(app).get(0);
        assertEquals("Polar", mix.name);
        assertEquals("fehlt", mix.paket(Baukasten.VIDEO));
        assertEquals("nacht", mix.paket(Baukasten.ICONS));
        assertEquals(java.util.List.of("fehlt"), DesignPakete.fehlend(app, mix));
        assertTrue(((TextView) a.findViewById(R.id.baukastenListe).findViewById(R.id.bkTeile)).getText()
                .toString().endsWith(a.getString(R.string.bk_fehlt, "fehlt")));

        // Opened as a mix link (the app form): the design page asks again.
        ShadowAlertDialog.reset();
        // Swaps the link prefix for the app form that MainActivity receives as an ACTION_VIEW
        // intent.
        String appLink = link.replace(Baukasten.LINK, Baukasten.LINK_APP);
        MainActivity b = starten(new Intent(Intent.ACTION_VIEW, Uri.parse(appLink))).get();
        Apps.bis(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(sichtbar(b, R.id.seiteDesign));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, DesignPakete.mixe(app).size());
        // Importing the same mix again gives it a new name, "Polar 2", next to the existing
        // "Polar".
        assertEquals("Polar 2", DesignPakete.mixe(app).get(1).name);
    }

    @Test
    public void katalogseiteZeigtFilterUndOhneNetzOffline() throws Exception {
        // Without network the status says offline, and the filters count what is known: one loaded
        // pack, nothing new. The "Neu" filter is then empty and shows the filter_leer text.
        paket("nacht", "Nacht");
        MainActivity a = seite(Navigation.DESIGN).get();
        TextView status = a.findViewById(R.id.katalogStatus);
        Apps.bis(() -> a.getString(R.string.design_katalog_offline).contentEquals(status.getText()));
        assertEquals("Alle 1", ((TextView) a.findViewById(R.id.filterAlle)).getText().toString());
        assertEquals("Neu 0", ((TextView) a.findViewById(R.id.filterNeu)).getText().toString());
        assertEquals("Geladen 1", ((TextView) a.findViewById(R.id.filterGeladen)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.folgenHinweis).getVisibility());
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.katalogListe)).getChildCount());

        a.findViewById(R.id.filterNeu).performClick();
        assertTrue(a.findViewById(R.id.filterNeu).isSelected());
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.katalogListe)).getChildCount());
        assertEquals(a.getString(R.string.filter_leer),
                ((TextView) a.findViewById(R.id.katalogSeiteText)).getText().toString());
    }

    @Test
    public void geladenesPaketLaesstSichVonSeinerKarteLoeschen() throws Exception {
        // The first card and the first register entry are taken to be the same pack. Its
        // paketNeben button asks for confirmation before deleting.
        paket("nacht", "Nacht");
        paket("abend", "Abend");
        MainActivity a = seite(Navigation.DESIGN).get();
        ViewGroup liste = a.findViewById(R.id.katalogListe);
        Apps.bis(() -> liste.getChildCount() == 2);
        View karte = liste.getChildAt(0);
        String id = PaketSpeicher.installiert(app).get(0).id;
        karte.findViewById(R.id.paketNeben).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Apps.bis(() -> liste.getChildCount() == 1);

        assertEquals(1, PaketSpeicher.installiert(app).size());
        assertFalse(id.equals(PaketSpeicher.installiert(app).get(0).id));
        // Deleting removes the pack's folder, and belegt sums only the remaining entry's 1000
        // bytes.
        assertFalse(new File(PaketSpeicher.wurzel(app), id).exists());
        assertEquals(1000, PaketSpeicher.belegt(app));
    }

    @Test
    public void startbildschirmSchaltetDenLauncherFragtNachDerRolleUndSetztZurueck() throws Exception {
        // The switch moves the launcher component between ENABLED and DEFAULT. Asking for the home
        // role also enables the launcher, and a refusal opens the home settings instead. Resetting
        // the launcher prefs can be undone.
        ActivityController<MainActivity> c = seite(Navigation.STARTBILDSCHIRM);
        MainActivity a = c.get();
        PackageManager pm = app.getPackageManager();
        android.content.ComponentName home = new android.content.ComponentName(app, LauncherActivity.class);
        a.findViewById(R.id.launcherSchalter).performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(home));
        a.findViewById(R.id.launcherSchalter).performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(home));

        RoleManager rm = app.getSystemService(RoleManager.class);
        // The role must be available, otherwise RoleManager offers no request.
        shadowOf(rm).addAvailableRole(RoleManager.ROLE_HOME);
        a.findViewById(R.id.launcherStandard).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult frage =
                shadowOf(a).getNextStartedActivityForResult();
        assertEquals(rm.createRequestRoleIntent(RoleManager.ROLE_HOME).getAction(), frage.intent.getAction());
        assertTrue(NachtLauncher.isEnabled(app));
        // Declined: the home settings page opens instead.
        shadowOf(a).receiveResult(frage.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        // Once the role is held, pause and resume refresh the status text.
        shadowOf(rm).addHeldRole(RoleManager.ROLE_HOME);
        c.pause().resume();
        assertEquals(a.getString(R.string.sb_standard_ja),
                ((TextView) a.findViewById(R.id.launcherStatus)).getText().toString());

        LauncherPrefs lp = new LauncherPrefs(app);
        lp.raw().edit().putInt("cols", 6).putBoolean(LauncherPrefs.KEY_LABELS, false).apply();
        // The reset sets cols back to its default of 4 and removes the labels key. The undo bar
        // under the content view restores both values.
        a.findViewById(R.id.launcherZuruecksetzen).performClick();
        assertEquals(4, lp.cols());
        assertFalse(lp.raw().contains(LauncherPrefs.KEY_LABELS));
        Apps.knopf(a.findViewById(android.R.id.content),
                a.getString(de.zalnevex.launcher.R.string.nll_rg_rueckgaengig)).performClick();
        assertEquals(6, lp.cols());
        assertFalse(lp.raw().getBoolean(LauncherPrefs.KEY_LABELS, true));
    }

    // ─── Regeln ──────────────────────────────────────────────────────────

    @Test
    public void navigationsregeln() {
        // eltern has no parent for START and sends unknown ids to START. ebene is 0 for START and
        // for null. The main-menu button shows on WIDGETS but not on ANPASSEN.
        assertNull(Navigation.eltern(Navigation.START));
        assertEquals(Navigation.START, Navigation.eltern(Navigation.DESIGN));
        assertEquals(Navigation.START, Navigation.eltern("unbekannt"));
        assertEquals(Navigation.ANPASSEN, Navigation.eltern(Navigation.TASTATUR));
        assertEquals(Navigation.WIDGETS, Navigation.eltern(Navigation.ORT));
        assertEquals(0, Navigation.ebene(Navigation.START));
        assertEquals(0, Navigation.ebene(null));
        assertEquals(3, Navigation.ebene(Navigation.ORT));
        assertFalse(Navigation.hauptmenueKnopf(Navigation.ANPASSEN));
        assertTrue(Navigation.hauptmenueKnopf(Navigation.WIDGETS));
        // Siblings under ANPASSEN return to where the user came from; everything else goes up.
        assertEquals(Navigation.WIDGETS, Navigation.zurueck(Navigation.TASTATUR, Navigation.WIDGETS));
        // Coming from the page itself or from START, Tastatur goes up to ANPASSEN.
        assertEquals(Navigation.ANPASSEN, Navigation.zurueck(Navigation.TASTATUR, Navigation.TASTATUR));
        assertEquals(Navigation.ANPASSEN, Navigation.zurueck(Navigation.TASTATUR, Navigation.START));
        // ORT is not a sibling under ANPASSEN, so it goes to its parent WIDGETS wherever the user
        // came from; START has nowhere to go.
        assertEquals(Navigation.WIDGETS, Navigation.zurueck(Navigation.ORT, Navigation.TASTATUR));
        assertNull(Navigation.zurueck(Navigation.START, null));
    }

    @Test
    public void verschwindetEinPaketGiltDerStandardUndDerMixNimmtIhnFuerDenTeil() throws Exception {
        // When a registered pack loses its files, the built-in default becomes active and the pack
        // can no longer be chosen. A mix keeps its stored part, but that part resolves to the
        // default, and fehlend lists it. Deleting the active pack switches to the default.
        paket("nacht", "Nacht");
        assertTrue(DesignPakete.waehlen(app, "nacht"));
        assertEquals("nacht", DesignPakete.aktiv(app).id);
        // The pack's files vanish without a register change: the default is active again.
        assertTrue(new File(PaketSpeicher.ordner(app, "nacht", 1), "pack.json").delete());
        // Clearing the cache makes the lost pack.json visible.
        ReflectionHelpers.setStaticField(PaketSpeicher.class, "cache", null);
        assertEquals("zalnevex", DesignPakete.aktiv(app).id);
        assertFalse(DesignPakete.waehlen(app, "nacht"));

        // A mix keeps its choice; the missing part shows as the default and is listed as missing.
        paket("abend", "Abend");
        Baukasten.Mix mix = new Baukasten.Mix("b_abcd", "Mix", 1);
        mix.teile.put(Baukasten.ICONS, "abend");
        DesignPakete.mixSpeichern(app, mix);
        // Mix ids can be passed to waehlen just like pack ids.
        assertTrue(DesignPakete.waehlen(app, "b_abcd"));
        assertEquals("pack:abend@1", new LauncherPrefs(app).iconPack());
        // Deleting a pack that the active mix uses keeps the mix active but reverts the launcher
        // icons to the app's own package.
        DesignPakete.loeschen(app, "abend");
        assertEquals("b_abcd", DesignPakete.aktiv(app).id);
        assertEquals(app.getPackageName(), new LauncherPrefs(app).iconPack());
        assertEquals("zalnevex", DesignPakete.teil(app, DesignPakete.mix(app, "b_abcd"), Baukasten.ICONS).id);
        assertEquals(java.util.List.of("abend"), DesignPakete.fehlend(app, DesignPakete.mix(app, "b_abcd")));

        // Deleting the active pack itself switches to the default first.
        paket("morgen", "Morgen");
        assertTrue(DesignPakete.waehlen(app, "morgen"));
        DesignPakete.loeschen(app, "morgen");
        assertEquals("zalnevex", DesignPakete.aktiv(app).id);
        assertEquals(app.getPackageName(), new LauncherPrefs(app).iconPack());
    }
}
