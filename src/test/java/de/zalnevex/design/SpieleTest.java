/*
 * Tests the games on two levels. The pure rule classes BlockLogik, WuerfelLogik, SchlangenLogik,
 * JaegerLogik and SternLogik are driven directly, with a seeded Random where they take one so the
 * outcomes repeat. The Android side runs under Robolectric: a tile or card on the games page of
 * MainActivity is clicked, the started intent is used to build SpielActivity, and its SpielView
 * receives hand-made touches and frames. The daily-task test seeds preferences before the page is
 * built and reads the streak label again after MainActivity resumes.
 */
package de.zalnevex.design;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class SpieleTest {

    /**
     * Pixel size used to measure, lay out and draw each SpielView into an offscreen bitmap.
     */
    private static final int B = 1080, H = 1920;

    @Before
    public void bilderVonHand() {
        // A running game posts its next frame from every frame, so an unpaused Choreographer would
        // keep the looper busy forever; the tests call doFrame themselves.
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void eineVolleReiheVerschwindetUndZaehlt() {
        BlockLogik l = new BlockLogik(new Random(1));
        for (int s = 0; s < BlockLogik.BREITE; s++) if (s < 3 || s > 6) l.feld[19][s] = 1;
        // An I piece lying flat over the gap in columns 3..6.
        l.art = 0;
        l.drehung = 0;
        l.x = 3;
        l.y = 0;
        // fallenLassen drops the piece to the bottom and reports LINIE for the completed row. Only
        // row 19 held blocks and the piece lies flat inside it, so clearing leaves row 19 empty
        // with nothing above to shift down.
        assertEquals(BlockLogik.LINIE, l.fallenLassen());
        assertEquals(1, l.linien);
        assertEquals(2 * 18 + 100, l.punkte);
        for (int s = 0; s < BlockLogik.BREITE; s++) assertEquals(0, l.feld[19][s]);
    }

    @Test
    public void kaputteWuerfelDatenLassenDasSpielStehen() {
        WuerfelLogik l = new WuerfelLogik();
        // laden takes a 16-character digit string and a number separated by a semicolon. A minus
        // sign among the digits, or a word in place of the number, makes it return false. Because
        // speichern still returns the first valid state, a failed load leaves the game as it was.
        assertTrue(l.laden("1200000000000000;8"));
        assertFalse(l.laden("12000000000000-0;8"));
        assertFalse(l.laden("3300000000000000;acht"));
        assertEquals("1200000000000000;8", l.speichern());
    }

    @Test
    public void dieSchlangeWaechstAmFutterUndStirbtAnSichSelbst() {
        SchlangenLogik l = new SchlangenLogik(8, 8, new Random(1));
        // Head at (4,4) heading right; food right in front of it.
        l.futter = 5 + 4 * 8;
        // Cells are numbered x + y * 8, so food at 5 + 4 * 8 = 37 lies on the cell ahead of the
        // head. The step from takt, applied with schritt, returns GEGESSEN and gives 10 points.
        assertEquals(SchlangenLogik.GEGESSEN, l.schritt(l.takt()));
        assertEquals(10, l.punkte);
        // Moving the food to cell 0 keeps it out of the path. The queued turns down, left and up
        // lead the head around a small square. The body is 5 cells long before the third step,
        // which puts the head on its own body and returns TOT.
        l.futter = 0;
        assertTrue(l.steuerung.absolut(SchlangenSteuerung.RUNTER));
        assertTrue(l.steuerung.absolut(SchlangenSteuerung.LINKS));
        assertTrue(l.steuerung.absolut(SchlangenSteuerung.HOCH));
        l.schritt(l.takt());
        l.schritt(l.takt());
        assertEquals(5, l.koerper.size());
        assertEquals(SchlangenLogik.TOT, l.schritt(l.takt()));
        assertTrue(l.tot);
    }

    @Test
    public void derJaegerFaengtUndUnterKraftWirdErGejagt() {
        JaegerLogik l = new JaegerLogik(21, new Random(1));
        // With kraft above zero, a meeting gives a result carrying the JAGD bit, awards 200 points
        // and costs no life. With kraft 0, each meeting sets GEFANGEN and takes one life, and
        // after the third loss vorbei is set.
        l.kraft = 5;
        aufSpieler(l);
        assertEquals(JaegerLogik.JAGD, l.schritt(0.2f) & JaegerLogik.JAGD);
        assertEquals(200, l.punkte);
        assertEquals(3, l.leben);
        l.kraft = 0;
        for (int leben = 2; leben >= 0; leben--) {
            aufSpieler(l);
            assertEquals(JaegerLogik.GEFANGEN, l.schritt(0.2f) & JaegerLogik.GEFANGEN);
            assertEquals(leben, l.leben);
        }
        assertTrue(l.vorbei);
    }

    /**
     * Copies the position of entry 0 to entry 1 and clears entry 1's waiting time, so the next
     * schritt makes the two meet.
     */
    private static void aufSpieler(JaegerLogik l) {
        l.x[1] = l.x[0];
        l.y[1] = l.y[0];
        l.warten[1] = 0;
    }

    @Test
    public void einSternbildLaesstSichInEinemZugNachzeichnen() {
        // erzeugen(20) must give more edges than erzeugen(1) and at most MAX_STERNE stars. The
        // degree of each star is counted from the edge list. A pattern can be traced in one stroke
        // only with zero or two odd-degree stars. The downward loop leaves start at the
        // lowest-indexed odd star, or 0 if there is none.
        SternLogik s = new SternLogik();
        s.erzeugen(1);
        int leicht = s.kanten.length;
        s.erzeugen(20);
        assertTrue(s.sx.length <= SternLogik.MAX_STERNE);
        assertTrue(s.kanten.length > leicht);
        int[] grad = new int[s.sx.length];
        for (int[] k : s.kanten) { grad[k[0]]++; grad[k[1]]++; }
        int start = 0, ungerade = 0;
        for (int i = grad.length - 1; i >= 0; i--) if (grad[i] % 2 == 1) { ungerade++; start = i; }
        assertTrue(ungerade == 0 || ungerade == 2);
        s.beginnen(start);
        // The search must use every edge, and verbunden then reports all of them as connected.
        assertTrue(weben(s));
        assertEquals(s.kanten.length, s.verbunden());
    }

    /** Tiefensuche nur über die Züge der Logik: verbinden, zurück, fertig. */
    private static boolean weben(SternLogik s) {
        if (s.fertig()) return true;
        // Backtracking: each star that verbinden accepts is explored further. After a dead end,
        // zurueck must undo that step before the next star is tried, and false is returned only
        // once every star has failed.
        for (int z = 0; z < s.sx.length; z++) {
            if (!s.verbinden(z)) continue;
            if (weben(s)) return true;
            assertTrue(s.zurueck());
        }
        return false;
    }

    @Test
    public void jedesSpielStartetVonSeinerKachelUndLaeuft() {
        // Games LICHTBLOECKE to STERNENWEBER sit at child 1 + i because child 0 is the daily-task
        // card. Each click must start SpielActivity, and the view's titel must match the tile's
        // first text.
        ActivityController<MainActivity> main = spieleSeite();
        LinearLayout seite = main.get().findViewById(R.id.seiteSpiele);
        Canvas leinwand = new Canvas(Bitmap.createBitmap(B, H, Bitmap.Config.ARGB_8888));
        for (int i = SpielActivity.LICHTBLOECKE; i <= SpielActivity.STERNENWEBER; i++) {
            ViewGroup kachel = (ViewGroup) seite.getChildAt(1 + i);
            kachel.performClick();
            Intent start = shadowOf(main.get()).getNextStartedActivity();
            assertEquals(SpielActivity.class.getName(), start.getComponent().getClassName());
            ActivityController<SpielActivity> sc =
                    Robolectric.buildActivity(SpielActivity.class, start).setup();
            SpielView v = (SpielView) wurzel(sc.get()).getChildAt(1);
            assertEquals(((TextView) kachel.getChildAt(0)).getText().toString(), v.titel());
            // Measuring and layout at B by H give the view its feld rectangle and button areas
            // before anything is drawn or touched.
            v.measure(View.MeasureSpec.makeMeasureSpec(B, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
            v.layout(0, 0, B, H);
            v.draw(leinwand);
            v.starten();
            beruehren(v, v.feld.centerX(), v.feld.centerY(), 0);
            beruehren(v, v.feld.centerX(), v.feld.centerY(), 200);
            // The loop runs over a copy of knoepfe, so it stays valid even if a tap changes the
            // list. Buttons with an empty rectangle are not drawn anywhere and are skipped.
            for (SpielView.Knopf k : v.knoepfe.toArray(new SpielView.Knopf[0]))
                if (!k.r.isEmpty()) beruehren(v, k.r.centerX(), k.r.centerY(), 0);
            // Frames are stamped 16,666,667 ns apart, so 120 of them cover two seconds at 60
            // frames per second. After that the status must have left START.
            for (int f = 1; f <= 120; f++) v.doFrame(f * 16_666_667L);
            v.draw(leinwand);
            assertNotEquals(SpielView.START, v.status);
            sc.pause().stop().destroy();
        }
    }

    @Test
    public void dieGeloesteTagesaufgabeVerlaengertDieSerie() {
        // Yesterday in K_TAG with a streak of 4 means today is still open and continues the
        // streak, which the card's second text shows.
        long heute = Tagesaufgabe.heute();
        Tagesaufgabe.prefs(RuntimeEnvironment.getApplication()).edit()
                .putLong(Tagesaufgabe.K_TAG, heute - 1).putInt(Tagesaufgabe.K_SERIE, 4).commit();
        Tagesaufgabe.Aufgabe a = Tagesaufgabe.fuer(heute);
        ActivityController<MainActivity> main = spieleSeite();
        ViewGroup karte = (ViewGroup) ((ViewGroup) main.get().findViewById(R.id.seiteSpiele)).getChildAt(0);
        String name = main.get().getResources().getStringArray(R.array.spiele_namen)[a.spiel];
        assertTrue(((TextView) karte.getChildAt(1)).getText().toString().startsWith(name + ":"));
        assertEquals("Noch offen · Serie: 4 Tage", ((TextView) karte.getChildAt(2)).getText().toString());

        // The card starts the task's game. Setting punkte to a.ziel and ending the game, as won
        // when the task type is GEWINNEN, must count as solving it. After MainActivity restarts,
        // the card shows the streak raised to 5.
        karte.performClick();
        Intent start = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(a.spiel, start.getIntExtra(SpielActivity.EXTRA_SPIEL, -1));
        main.pause().stop();
        ActivityController<SpielActivity> sc = Robolectric.buildActivity(SpielActivity.class, start).setup();
        SpielView v = (SpielView) wurzel(sc.get()).getChildAt(1);
        v.starten();
        v.punkte = a.ziel;
        v.spielVorbei(a.art == Tagesaufgabe.GEWINNEN);
        sc.pause().stop().destroy();

        main.restart().resume();
        karte = (ViewGroup) ((ViewGroup) main.get().findViewById(R.id.seiteSpiele)).getChildAt(0);
        assertEquals("Heute geschafft ✓ · Serie: 5 Tage", ((TextView) karte.getChildAt(2)).getText().toString());
    }

    @Test
    public void hauptmenueImSpielFuehrtZurStartseite() {
        // The main-menu button in the game's top row starts MainActivity and finishes the game.
        // Delivering that intent to the stopped MainActivity must show the start page and hide the
        // games page.
        ActivityController<MainActivity> main = spieleSeite();
        ((ViewGroup) main.get().findViewById(R.id.seiteSpiele)).getChildAt(1).performClick();
        Intent start = shadowOf(main.get()).getNextStartedActivity();
        main.pause().stop();
        SpielActivity spiel = Robolectric.buildActivity(SpielActivity.class, start).setup().get();
        ((ViewGroup) wurzel(spiel).getChildAt(0)).getChildAt(1).performClick();
        Intent zurueck = shadowOf(spiel).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), zurueck.getComponent().getClassName());
        assertTrue(spiel.isFinishing());

        main.newIntent(zurueck).restart().resume();
        assertEquals(View.VISIBLE, ((View) main.get().findViewById(R.id.seiteStart).getParent()).getVisibility());
        assertEquals(View.GONE, ((View) main.get().findViewById(R.id.seiteSpiele).getParent()).getVisibility());
    }

    /**
     * Builds MainActivity opened directly on the games page through EXTRA_SEITE.
     */
    private static ActivityController<MainActivity> spieleSeite() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_SEITE, Navigation.SPIELE);
        return Robolectric.buildActivity(MainActivity.class, i).setup();
    }

    /**
     * The first child of the content frame is the activity's own root layout. The tests use its
     * child 0 as the row holding the menu button and its child 1 as the SpielView.
     */
    private static ViewGroup wurzel(SpielActivity a) {
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Finger auf (x,y), dann um dx nach rechts gezogen wieder hoch: ein Tipp oder ein Wisch. */
    private static void beruehren(View v, float x, float y, float dx) {
        // Both events share down time 0 and the release comes 100 ms later. After dispatch they
        // are recycled back into the MotionEvent pool.
        MotionEvent ab = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent auf = MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x + dx, y, 0);
        v.dispatchTouchEvent(ab);
        v.dispatchTouchEvent(auf);
        ab.recycle();
        auf.recycle();
    }
}
