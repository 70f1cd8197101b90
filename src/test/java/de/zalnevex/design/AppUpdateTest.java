/*
 * Tests the app's self-update. A daily JobScheduler job and the search button on the update page
 * both fetch app/version.json and then its .sig file from the StandIn server in a temporary
 * folder. AppUpdateLogik decides what a parsed version file leads to. Before each test, an()
 * writes the same two files, and aus() closes the server after it. The served signature is
 * rejected, as the first test shows, so both end-to-end tests expect nothing to be stored or
 * offered. The decision rules are checked directly on parsed files, without the server.
 */
package de.zalnevex.design;

import de.zalnevex.Apps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Selbst-Update gegen den Stand-in (stubs/PaketServer) und die Regeln von AppUpdateLogik. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    private StandIn standIn;

    /**
     * Installed certificate fingerprint in the lower-case hex form that entscheiden compares
     * against: 64 characters.
     */
    private static final String CERT = "ab".repeat(32);

    /**
     * Builds a version file for package atelier.lumen.app on channel "store" with the given
     * sequence number, versionCode and listed certificate fingerprints. The APK fields are fixed,
     * because no test here downloads anything.
     */
    private static String version(long seq, int versionCode, String... zertifikate) {
        return "{\"schema\":1,\"seq\":" + seq + ",\"kanal\":\"store\",\"paket\":\"atelier.lumen.app\","
                + "\"versionCode\":" + versionCode + ",\"versionName\":\"2.12\",\"apk\":{\"pfad\":"
                + "\"lumen-37.apk\",\"bytes\":5000000,\"sha256\":\"" + "1".repeat(64) + "\"},"
                + "\"zertifikatSha256\":[\"" + String.join("\",\"", zertifikate) + "\"],"
                + "\"neu\":{\"de\":[\"Neue Designs\"]}}";
    }

    @Before
    public void an() throws Exception {
        // A fresh server folder per test, so requests logged by one test never show up in another.
        standIn = new StandIn(tmp.newFolder("server"));
        standIn.schreiben("app/version.json", version(3, 37, CERT).getBytes(StandardCharsets.UTF_8));
        standIn.schreiben("app/version.json.sig", StandIn.FREMDE_SIGNATUR);
    }

    @After
    public void aus() {
        if (standIn != null) standIn.close();
    }

    /**
     * Collects the text of every TextView under v in drawing order, so a whole page can be
     * compared as one list.
     */
    private static List<String> texte(View v) {
        List<String> out = new ArrayList<>();
        for (TextView t : Apps.alle(v, TextView.class)) out.add(t.getText().toString());
        return out;
    }

    /**
     * Opens MainActivity straight on the update page through the "seite" extra and runs it up to
     * resumed.
     */
    private ActivityController<MainActivity> updateSeite(Intent i) {
        return Robolectric.buildActivity(MainActivity.class, i.putExtra("seite", AppUpdate.SEITE_UPDATE)).setup();
    }

    @Test
    public void taeglichePruefungErreichtDenStandInUndWeistDieVersionsdateiAb() throws Exception {
        ActivityController<MainActivity> c = updateSeite(new Intent(app, MainActivity.class));
        // Opening the update page must already have scheduled the periodic check under
        // AppUpdate.JOB_ID; otherwise plan is null and the next line fails.
        JobInfo plan = app.getSystemService(JobScheduler.class).getPendingJob(AppUpdate.JOB_ID);
        assertEquals(AppUpdateJob.class.getName(), plan.getService().getClassName());
        assertEquals(24 * 60 * 60 * 1000L, plan.getIntervalMillis());

        AppUpdateJob job = Robolectric.buildService(AppUpdateJob.class).create().get();
        // onStartJob returning true means the work goes on in the background, so the test polls
        // until the job reports itself finished.
        assertTrue(job.onStartJob(null));
        Apps.bis(() -> shadowOf(job).getIsJobFinished());
        // pfade(0) lists the request paths of the first check in order: the version file first,
        // then its signature.
        assertEquals("/app/version.json /app/version.json.sig", standIn.pfade(0));
        assertEquals(200, standIn.server.anfragen.get(1).code);
        assertFalse(new File(app.getFilesDir(), "app_update/version.json").exists());
        assertNull(AppUpdate.verfuegbar(app));
        // The check counts as still due after a rejected file, so the next run tries again.
        assertTrue(AppUpdate.faellig(app));

        // A pause and resume makes the page show the state the job left behind.
        c.pause().resume();
        View seite = c.get().findViewById(R.id.seiteUpdate);
        assertTrue(seite.isShown());
        assertEquals(List.of(app.getString(R.string.upd_seite_keins), app.getString(R.string.upd_grund_ungeprueft),
                app.getString(R.string.upd_btn_suchen)), texte(seite));
    }

    @Test
    public void updateSeiteSuchtAufKnopfdruckUndBietetOhneGepruefteVersionNichtsAn() throws Exception {
        ActivityController<MainActivity> c = updateSeite(new Intent(app, MainActivity.class)
                .putExtra(AppUpdate.EXTRA_INSTALLIEREN, true));
        // The notification's install request is used up on the first showing.
        assertFalse(c.get().getIntent().hasExtra(AppUpdate.EXTRA_INSTALLIEREN));
        ViewGroup seite = c.get().findViewById(R.id.seiteUpdate);
        assertEquals(c.get().getString(R.string.bereich_update),
                ((TextView) c.get().findViewById(R.id.kopfTitel)).getText().toString());

        // The search button is the page's last child; the same child is read again below to follow
        // its enabled state.
        View suchen = seite.getChildAt(seite.getChildCount() - 1);
        suchen.performClick();
        // Right after the click, the second text shows the checking state and the button is
        // disabled, so a second search cannot start meanwhile.
        assertEquals(app.getString(R.string.upd_seite_prueft), texte(seite).get(1));
        assertFalse(seite.getChildAt(seite.getChildCount() - 1).isEnabled());
        String gescheitert = app.getString(R.string.upd_grund_fehlgeschlagen);
        Apps.bis(() -> texte(seite).contains(gescheitert));
        assertEquals("/app/version.json /app/version.json.sig", standIn.pfade(0));
        // Herunterladen, Installieren und Ausblenden gibt es nur zu einer geprüften Version.
        assertEquals(List.of(app.getString(R.string.upd_seite_keins), gescheitert,
                app.getString(R.string.upd_btn_suchen)), texte(seite));
        // Once the check has failed, the button is enabled again for a retry.
        assertTrue(seite.getChildAt(seite.getChildCount() - 1).isEnabled());
    }

    @Test
    public void entscheidungNachSeqVersionUndZertifikat() throws Exception {
        List<String> meine = List.of(CERT, "cd".repeat(32));
        // The fingerprint here is written upper-case with colons. ANBIETEN below shows it still
        // matches the lower-case CERT.
        AppUpdateLogik.Info info = AppUpdateLogik.parse(version(7, 37, "AB:".repeat(31) + "AB"));
        // The trailing arguments are the channel, the package, the installed versionCode, the
        // installed fingerprints, 35, and the last accepted seq. Same channel, seq 7 against 7 and
        // 37 above 36 leads to an offer.
        assertEquals(AppUpdateLogik.Entscheidung.ANBIETEN,
                AppUpdateLogik.entscheiden(info, "store", "atelier.lumen.app", 36, meine, 35, 7));
        // A last accepted seq of 8 is above the file's 7 and the channel differs, so the file
        // counts as reset.
        assertEquals(AppUpdateLogik.Entscheidung.ZURUECKGESETZT,
                AppUpdateLogik.entscheiden(info, "x", "atelier.lumen.app", 36, meine, 35, 8));
        // Installed 37 equals the offered 37.
        assertEquals(AppUpdateLogik.Entscheidung.SCHON_AKTUELL,
                AppUpdateLogik.entscheiden(info, "store", "atelier.lumen.app", 37, meine, 35, 0));

        // Jeder genannte Fingerabdruck muss installiert sein; die Prüfung geht der Version vor.
        AppUpdateLogik.Info zwei = AppUpdateLogik.parse(version(7, 37, CERT, "ef".repeat(32)));
        assertEquals(AppUpdateLogik.Entscheidung.FALSCHES_ZERTIFIKAT,
                AppUpdateLogik.entscheiden(zwei, "store", "atelier.lumen.app", 36, meine, 35, 0));
        // Even an installed 40 above 37 does not turn this into SCHON_AKTUELL.
        assertEquals(AppUpdateLogik.Entscheidung.FALSCHES_ZERTIFIKAT,
                AppUpdateLogik.entscheiden(zwei, "store", "atelier.lumen.app", 40, meine, 35, 0));
        // No installed fingerprints at all means nothing can match.
        assertEquals(AppUpdateLogik.Entscheidung.FALSCHES_ZERTIFIKAT,
                AppUpdateLogik.entscheiden(info, "store", "atelier.lumen.app", 36, List.of(), 35, 0));
    }
}
