/*
 * Provides the shared frame for the games: a full-screen View that drives a Choreographer frame
 * loop, splits the screen into header, play field and control strip, and turns touches into button
 * presses (with auto-repeat), swipes, drags or taps. Each frame, doFrame advances time and, only
 * while a round runs, calls the subclass step and the button repeat, then invalidates so onDraw
 * paints background, shaken field, particles, header, buttons and overlay. The status field moves
 * START → LAEUFT → PAUSE or ENDE. starten resets shared state before neuesSpiel. spielVorbei
 * records the score. Option rectangles and the start/new buttons only become tap targets after the
 * overlay has drawn them once.
 */
package de.zalnevex.design;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.Choreographer;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Gemeinsames Gerüst für alle Spiele: Vollbild-Aufbau mit Sternenhimmel, Eingabe
 * (Touch-Knöpfe mit Wiederholung und Wischgesten), Glow-Partikel, Start-/Pause-/Ende-Overlay
 * mit Bestenliste und ein Game-Loop auf {@link Choreographer}. Spiele überschreiben kleine Hooks.
 */
abstract class SpielView extends View implements Choreographer.FrameCallback {

    // ---- Palette ------------------------------------------------------------------------------
    static final int NACHT = 0xFF090F20, MINZE = 0xFF6EE7B7, AKZENT = 0xFF66D9E7,
            GOLD = 0xFFFBBF24, KORALLE = 0xFFFB7185, AUF_AKZENT = 0xFF071425,
            TEXT = 0xFFEDF5FF, GEDAEMPFT = 0xFFA8BAD3, ROSA = 0xFFF472B6,
            VIOLETT = 0xFFA78BFA, HELLBLAU = 0xFF9CCCF6;
    /**
     * TASTE fills the control buttons and the pause overlay's new-game button; KARTE fills the
     * overlay panel.
     */
    static final int TASTE = 0xFF142A44, KARTE = 0xFF0D1A30;

    /**
     * Values of status: START shows the start overlay, LAEUFT runs the step loop with no overlay,
     * PAUSE freezes particles and shows the pause overlay, ENDE shows the result overlay.
     */
    static final int START = 0, LAEUFT = 1, PAUSE = 2, ENDE = 3;

    /**
     * Sound object used for effect playback and for the mute toggle in the header; its mute state
     * also picks the speaker icon colour.
     */
    protected final Klang klang;
    /**
     * Display density; every size in this class is given in dp and multiplied by this factor, so
     * 20 * dp is 60 px at density 3.
     */
    protected final float dp;
    /**
     * Shared random source for particle directions, lifetimes and sizes and for the per-frame
     * shake offset.
     */
    protected final Random zufall = new Random();
    /**
     * Filled by subclasses; the list order decides which button wins a hit test when rectangles
     * overlap, and buttons with an empty rectangle are neither drawn nor hit.
     */
    protected final List<Knopf> knoepfe = new ArrayList<>();
    /** Das eigentliche Spielfeld zwischen Kopfzeile und Steuerung. */
    protected final RectF feld = new RectF();
    /** Steuerbereich am unteren Rand (Knöpfe), vom Spiel in {@link #knoepfeAnordnen} gefüllt. */
    protected final RectF steuerung = new RectF();

    /**
     * Read by doFrame, onDraw and onTouchEvent each frame; subclasses switch it only through
     * starten, pausieren, spielVorbei and zeigeStart.
     */
    protected int status = START;
    /**
     * Reset to 0 by starten; a final score of 0 can never count as a new record in spielVorbei.
     */
    protected int punkte;
    /**
     * Grows by the clamped frame time on every frame in every state; nothing in this class resets
     * it.
     */
    protected float zeit;

    // ---- Optionen -----------------------------------------------------------------------------
    private final List<String> optSchluessel = new ArrayList<>();
    /**
     * Parallel to optSchluessel, optWerte, optWahl and optFelder: index n in each list belongs to
     * the n-th option registered with option().
     */
    private final List<String> optTitel = new ArrayList<>();
    /**
     * Labels of each option's choices; their count fixes how many tap fields the option gets.
     */
    private final List<String[]> optWerte = new ArrayList<>();
    /**
     * Selected index per option, kept inside 0..values-1 when loaded and only set to an index of a
     * tapped field afterwards.
     */
    private final List<Integer> optWahl = new ArrayList<>();
    /**
     * Hit rectangles per option value; optionZeichnen writes them while drawing and overlayTipp
     * reads them, so they lag one draw behind the layout.
     */
    private final List<RectF[]> optFelder = new ArrayList<>();
    /**
     * Both are cleared at each overlay draw and set only when their button is shown; an empty
     * RectF contains no point, so hidden buttons cannot be hit.
     */
    private final RectF startKnopf = new RectF(), neuKnopf = new RectF();

    /**
     * Best known value for the current schluessel(), refreshed by rekordLaden; 0 means none yet.
     */
    private int rekord;
    /**
     * Computed once per round in spielVorbei and shown on the end overlay.
     */
    private boolean neuerRekord;
    /**
     * Position in the high-score list returned when the score was entered; values above 0 are
     * shown when there is no new record.
     */
    private int platz;

    // ---- Gesteneingabe ------------------------------------------------------------------------
    private int gestenZeiger = -1;
    /**
     * -1 means no gesture, -2 marks a primary touch made while no round runs (waiting for its lift
     * to act as an overlay tap), and any other value is the pointer id tracked for swipes and
     * drags; gx0/gy0 hold the start point and gx/gy the latest one.
     */
    private float gx0, gy0, gx, gy;
    /**
     * Event time in milliseconds at gesture start, used for the 600 ms swipe limit.
     */
    private long gesteStart;
    /**
     * Set once ziehen reports that the drag was consumed; it suppresses taps and horizontal swipes
     * at the lift.
     */
    private boolean gesteGezogen;

    // ---- Partikel (Glow-Sprites) --------------------------------------------------------------
    private static final int MAX_P = 600;
    /**
     * Particles stored as parallel arrays; only the first pAnzahl slots are live, and dead ones
     * are filled by moving the last live particle in.
     */
    private final float[] px = new float[MAX_P], py = new float[MAX_P], pvx = new float[MAX_P],
            pvy = new float[MAX_P], pLeben = new float[MAX_P], pMax = new float[MAX_P],
            pGroesse = new float[MAX_P];
    /**
     * Colour per particle, forced opaque again when its glow texture is looked up.
     */
    private final int[] pFarbe = new int[MAX_P];
    /**
     * Number of live particles, between 0 and MAX_P.
     */
    private int pAnzahl;
    /**
     * One 64×64 glow texture per opaque colour, created on first use and kept for the life of the
     * view.
     */
    private final SparseArray<Bitmap> glowCache = new SparseArray<>();

    // ---- Malerei ------------------------------------------------------------------------------
    protected final Paint pFuell = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Stroke paint that linie() recolours and resizes in place before handing it back.
     */
    protected final Paint pLinie = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Centre-aligned by default; the header switches it to left and right and puts it back to
     * centre at the end.
     */
    protected final Paint pText = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Bitmap filtering smooths the upscaled half-resolution star image and the scaled glow
     * textures.
     */
    private final Paint pBild = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Holds the vertical background gradient built in onSizeChanged.
     */
    private final Paint pHg = new Paint();
    /**
     * The rectangles and path are reused on every draw so painting allocates nothing per frame.
     */
    private final Rect quelle = new Rect();
    private final RectF ziel = new RectF(), tmp = new RectF();
    private final Path symbolPfad = new Path();
    /**
     * Half-resolution star image, stretched over the view; null until the first size change with a
     * positive size.
     */
    private Bitmap sterne;

    /**
     * Typefaces are created once here and swapped into pText as needed.
     */
    private final Typeface fett = Typeface.create("sans-serif-medium", Typeface.BOLD);
    private final Typeface normal = Typeface.create("sans-serif", Typeface.NORMAL);
    private final Typeface leicht = Typeface.create("sans-serif-light", Typeface.NORMAL);

    // ---- Loop ---------------------------------------------------------------------------------
    private long letzterFrame;
    /**
     * Guards against posting the frame callback twice and lets an already posted frame end without
     * reposting.
     */
    private boolean laeuftSchleife;
    /**
     * Seconds since the last state change; drives overlay fade-in, the pulse of the action text
     * and the 0.6 s tap lock on the end screen.
     */
    private float overlayZeit;
    /**
     * Shake strength from 0 to 1, decaying 3 per second and squared into a pixel offset while
     * drawing.
     */
    private float wackeln;

    // ---- Spielspezifisch (Hooks) --------------------------------------------------------------

    /** Eindeutiger Schlüssel für Bestenliste und Tagesaufgabe. */
    abstract String schluessel();

    /**
     * Upper-cased in the header and used as the start overlay heading.
     */
    abstract String titel();

    /**
     * Short text drawn right-aligned under the record value in the header.
     */
    abstract String info();

    /**
     * Ordnet die Knöpfe im Steuerbereich an; läuft bei jeder Neuaufteilung.
     */
    abstract void knoepfeAnordnen(RectF b);

    /**
     * Ein Knopf {@code id} wurde gedrückt.
     */
    abstract void knopf(int id);

    /**
     * Drawn inside the shake translation and before the particles, so particles appear on top of
     * the field.
     */
    abstract void zeichneFeld(Canvas c);

    /**
     * Called by starten after score, record flags and particles are reset and before status
     * becomes LAEUFT.
     */
    abstract void neuesSpiel();

    /**
     * Split at newlines; each line is drawn on the start overlay and also counted for the panel
     * height.
     */
    abstract String steuerHinweis();

    /**
     * Spielzustand fortschreiben. Nur aufgerufen, während das Spiel läuft.
     */
    abstract void schritt(float dt);

    /**
     * Sets the shared paint defaults once; only the colour, width and size-related properties
     * change later.
     */
    SpielView(Context c, Klang klang) {
        super(c);
        this.klang = klang;
        // Read once here, so density changes later in the view's life are not picked up.
        dp = c.getResources().getDisplayMetrics().density;
        pText.setTextAlign(Paint.Align.CENTER);
        pLinie.setStyle(Paint.Style.STROKE);
        pLinie.setStrokeCap(Paint.Cap.ROUND);
        pLinie.setStrokeJoin(Paint.Join.ROUND);
        // Haptics must be enabled for the performHapticFeedback calls; the screen is kept on while
        // the view is shown.
        setHapticFeedbackEnabled(true);
        setKeepScreenOn(true);
    }

    /** Meldet eine Auswahloption an, die im Startbildschirm gezeigt und gespeichert wird. */
    protected final void option(String schluessel, String titel, int standard, String... ws) {
        // Reads the stored choice from the "spiele" preferences, falling back to the given
        // default.
        int gespeichert = getContext().getSharedPreferences("spiele", Context.MODE_PRIVATE)
                .getInt(schluessel, standard);
        optSchluessel.add(schluessel);
        optTitel.add(titel);
        optWerte.add(ws);
        // Clamps the stored index into the value range, so a stale stored 5 with three values
        // becomes 2 and a negative one becomes 0.
        optWahl.add(Math.max(0, Math.min(ws.length - 1, gespeichert)));
        // One empty rectangle per value; they receive real bounds the first time the start overlay
        // is drawn.
        RectF[] fs = new RectF[ws.length];
        for (int i = 0; i < fs.length; i++) fs[i] = new RectF();
        optFelder.add(fs);
    }

    /** Wahl der {@code n}-ten Option. */
    protected final int wahl(int n) {
        // n is the registration order of option(); an index outside the list throws.
        return optWahl.get(n);
    }

    /** Mit {@code true}, wenn ein Spiel irgendwelche Optionen anbietet. */
    protected final boolean hatOptionen() {
        // Decides whether the start overlay shows option fields and a start button or just a "tap
        // to start" line.
        return !optWahl.isEmpty();
    }

    /** Bekannten Rekord anhand der aktuellen {@link #schluessel()} neu laden. */
    protected final void rekordLaden() {
        // Called before and after every score entry and after an option change, because the record
        // is looked up by the current schluessel().
        rekord = Bestenliste.rekord(getContext(), schluessel(), wenigerIstBesser());
    }

    /** Bestmarke des Spielers für diese Konfiguration (0, wenn keine). */
    protected final int rekordWert() {
        return rekord;
    }

    /** Text für einen Wert. Standard: Zahl mit Tausendertrennung. */
    String wertText(int p) {
        return zahl(p);
    }

    /** Großwert für die Kopfzeile. */
    String kopfWert() {
        return wertText(punkte);
    }

    /** Bezeichnung der Bestmarken-Leiste. */
    String rekordTitel() {
        return "REKORD";
    }

    /** Eigentlicher Wert der Bestmarken-Leiste. Standard: bekannte Bestmarke. */
    String rekordText() {
        // For lower-is-better games a record of 0 means none and shows "offen"; otherwise the
        // larger of record and running score is shown, so a score of 120 over a record of 100
        // shows 120 live.
        return wenigerIstBesser() ? rekord > 0 ? wertText(rekord) : "offen"
                : wertText(rekordAnzeige());
    }

    /** Überschrift des Endbildschirms. */
    String endeTitel() {
        return "Spiel vorbei";
    }

    /** Ergebnis im Endbildschirm. */
    String endeWert() {
        return wertText(punkte);
    }

    /** Eintrag der Bestenliste für den Wert {@code p}. */
    String listenText(int p) {
        return wertText(p);
    }

    /** Höhe des Steuerbereichs bei der Gesamthöhe {@code h}. */
    float steuerHoehe(int h) {
        // Takes the smaller of 200 dp and 24 % of the height; at density 3 and 2400 px height that
        // is min(600, 576) = 576 px.
        return Math.min(200 * dp, h * 0.24f);
    }

    /** Wird beim Wechsel in den Startbildschirm aufgerufen. */
    void zumStart() {
    }

    /** Zeigt den Startbildschirm. */
    protected final void zeigeStart() {
        // Resets the fade, reloads the record for the current options and then lets the subclass
        // react.
        status = START;
        overlayZeit = 0;
        rekordLaden();
        zumStart();
    }

    // ---- Systemränder -------------------------------------------------------------------------
    /**
     * Übernimmt die Ränder der Systemleisten, sodass Kopfzeile und Steuerung davon frei bleiben.
     */
    private int obenRand, untenRand;

    /**
     * Re-splits immediately only if the view already has a size; otherwise onSizeChanged does the
     * split later.
     */
    void setRaender(int oben, int unten) {
        obenRand = oben;
        untenRand = unten;
        if (getWidth() > 0) aufteilen(getWidth(), getHeight());
        invalidate();
    }

    /** Pausiert eine laufende Partie und hält die Schleife an. */
    void pausieren() {
        // Only a running round turns into PAUSE; in other states the loop is merely stopped.
        if (status == LAEUFT) {
            status = PAUSE;
            overlayZeit = 0;
        }
        // Stopping the loop freezes time, particles and shake; the invalidate still draws one
        // frame with the pause overlay.
        schleifeStopp();
        invalidate();
    }

    /** Startet die Zeichenschleife wieder. */
    void fortsetzenSichtbar() {
        // Restarts only the loop; status stays PAUSE until the player taps.
        schleifeStart();
    }

    void freigeben() {

        // Stops the frame loop so no further callbacks reach this view.
        schleifeStopp();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Loads the record before the first frame draws it and starts the loop on attach.
        rekordLaden();
        schleifeStart();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes the pending frame callback before the view leaves its window.
        schleifeStopp();
        super.onDetachedFromWindow();
    }

    private void schleifeStart() {
        // Second calls are ignored so only one callback is ever pending.
        if (laeuftSchleife) return;
        laeuftSchleife = true;
        // Zero makes doFrame use 1/60 s for the first step instead of the gap since the loop last
        // ran.
        letzterFrame = 0;
        Choreographer.getInstance().postFrameCallback(this);
    }

    private void schleifeStopp() {
        laeuftSchleife = false;
        // Removing the callback and clearing the flag together make sure a frame already in flight
        // ends without reposting.
        Choreographer.getInstance().removeFrameCallback(this);
    }

    @Override
    public void doFrame(long jetzt) {
        // A frame that still arrives after schleifeStopp returns here without reposting, which
        // ends the loop.
        if (!laeuftSchleife) return;
        // Frame time is in nanoseconds; a 16.7 ms gap gives dt ≈ 0.0167 s.
        float dt = letzterFrame == 0 ? 1f / 60f : (jetzt - letzterFrame) / 1e9f;
        letzterFrame = jetzt;
        // A 100 ms hitch is cut to 0.05 s, so game steps never jump more than 50 ms at once.
        dt = Math.max(0f, Math.min(dt, 0.05f)); // große Zeitsprünge begrenzen

        // Overlay time and the global clock run in every state; game logic and button repeat only
        // while running.
        overlayZeit += dt;
        zeit += dt;
        if (status == LAEUFT) {
            schritt(dt);
            knoepfeWiederholen(dt);
        }
        // Particles keep moving on start and end screens but stay still during a pause.
        if (status != PAUSE) partikelSchritt(dt);
        // A held button glows fully; after release the glow falls by 5 per second, reaching 0
        // after 0.2 s.
        for (Knopf k : knoepfe) k.leuchten = k.unten ? 1 : Math.max(0, k.leuchten - dt * 5);
        // Shake of 1 fades to 0 in about a third of a second.
        wackeln = Math.max(0, wackeln - dt * 3);

        // Redraws and reposts every frame, even when nothing changed, as long as the loop runs.
        invalidate();
        Choreographer.getInstance().postFrameCallback(this);
    }

    /**
     * Startet eine neue Partie.
     */
    protected void starten() {
        // Reloads the record so the header and the later comparison use the value for the current
        // options.
        rekordLaden();
        punkte = 0;
        neuerRekord = false;
        platz = 0;
        // Dropping the live count clears all particles at once without touching the arrays.
        pAnzahl = 0;
        neuesSpiel();
        // status is set only after neuesSpiel, so the subclass builds its state while the start or
        // end overlay is still active.
        status = LAEUFT;
        overlayZeit = 0;
    }

    /**
     * Beendet die Partie ohne Erfolg.
     */
    protected void spielVorbei() {
        spielVorbei(false);
    }

    protected void spielVorbei(boolean erfolg) {
        // Repeated calls in one round return here, so a score is entered only once.
        if (status == ENDE) return;

        status = ENDE;
        overlayZeit = 0;

        // Takes the record before the entry as comparison base, enters the score, then reloads so
        // the header shows the updated record.
        rekordLaden();
        int vorher = rekord;
        boolean wenigerIstBesser = wenigerIstBesser();
        // The returned place is shown on the end screen when it is above 0 and no new record was
        // set.
        platz = Bestenliste.eintragen(getContext(), schluessel(), punkte, wenigerIstBesser);
        rekordLaden();
        // Example: higher-is-better with previous 100 and score 120 gives true; lower-is-better
        // with no previous record (0) and score 42 gives true; a score of 0 never counts.
        neuerRekord = punkte > 0 && (wenigerIstBesser
                ? (vorher == 0 || punkte < vorher) : punkte > vorher);

        // Shows a toast whenever the daily task reports true for this result.
        if (Tagesaufgabe.melden(getContext(), schluessel(), punkte, erfolg))
            Toast.makeText(getContext(), R.string.ta_geschafft_toast, Toast.LENGTH_LONG).show();

        klang.spielen(erfolg ? Klang.STUFE : Klang.VORBEI);
        // Only a failed round shakes the view; every ending plays a sound and a long-press haptic.
        if (!erfolg) wackeln(1f);
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        // Releases all buttons so none stays highlighted or bound to a pointer once the round is
        // over.
        for (Knopf k : knoepfe) {
            k.unten = false;
            k.zeiger = -1;
        }
    }

    protected void wackeln(float staerke) {
        // Keeps the stronger of current and requested shake, so a weak hit cannot shorten a strong
        // one.
        wackeln = Math.max(wackeln, staerke);
    }

    protected void haptik() {
        // Light tick used for button presses, header taps and option changes.
        performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
    }

    /**
     * Angezeigter Rekord: mindestens der laufende Punktestand.
     */
    protected int rekordAnzeige() {
        // Lets the header show a running score that already beats the stored record.
        return Math.max(rekord, punkte);
    }

    // ---- Layout & Zeichnung -------------------------------------------------------------------
    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        // Dark three-stop gradient over the full height, rebuilt on every size change.
        pHg.setShader(new LinearGradient(0, 0, 0, h,
                new int[]{0xFF0B1428, NACHT, 0xFF0F2238},
                new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        sterneBauen(w, h);
        // Stars are rebuilt and the layout redone on each size change; setRaender covers later
        // inset changes.
        aufteilen(w, h);
    }

    /**
     * Teilt den Bildschirm auf: Kopfzeile | Spielfeld | Steuerknöpfe.
     */
    private void aufteilen(int w, int h) {
        // Example at density 3, width 1080, height 2400, no insets: the control strip spans y 1824
        // to 2370 and the field y 210 to 1800, 30 px from each side.
        float kopf = 70 * dp;
        float steuer = steuerHoehe(h);
        steuerung.set(12 * dp, h - untenRand - steuer, w - 12 * dp, h - untenRand - 10 * dp);
        feld.set(10 * dp, kopf + obenRand, w - 10 * dp, steuerung.top - 8 * dp);
        // Subclasses place their buttons inside the new control rectangle before being told the
        // field changed.
        knoepfeAnordnen(steuerung);
        feldGeaendert();
    }

    /**
     * Wird nach jeder Neuaufteilung von Spielfeld und Steuerung aufgerufen.
     */
    void feldGeaendert() {
    }

    /**
     * Zeichnet den Sternenhimmel in halber Auflösung vor.
     */
    private void sterneBauen(int w, int h) {
        // A zero-size layout builds no star image, leaving sterne as it was.
        if (w <= 0 || h <= 0) return;
        // Half resolution keeps the bitmap at a quarter of the pixels; it is stretched back when
        // drawn.
        int bw = Math.max(1, w / 2), bh = Math.max(1, h / 2);
        sterne = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(sterne);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Fixed seed, so every rebuild places the 90 stars at the same relative positions.
        Random r = new Random(7);
        for (int i = 0; i < 90; i++) {
            float x = r.nextFloat() * bw, y = r.nextFloat() * bh;
            float g = 0.4f + r.nextFloat() * 1.1f;
            // Star alpha lies between 40 and 150, mixed from two colours chosen at random.
            int a = (int) (40 + r.nextFloat() * 110);
            p.setColor((a << 24) | (r.nextBoolean() ? 0x009CCCF6 : 0x00EDF5FF));
            c.drawCircle(x, y, g * dp / 2f, p);
        }
        // Zwei weiche Farbschleier.
        p.setShader(new RadialGradient(bw * 0.15f, bh * 0.2f, bw * 0.7f,
                0x2266D9E7, 0x0066D9E7, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, bw, bh, p);
        p.setShader(new RadialGradient(bw * 0.9f, bh * 0.85f, bw * 0.8f,
                0x1A9CCCF6, 0x009CCCF6, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, bw, bh, p);
    }

    /**
     * Zeichnet einen radialen Leuchtfleck; die Textur wird je Farbe zwischengespeichert.
     */
    protected void glow(Canvas c, float x, float y, float radius, int farbe, float deckkraft) {
        // Forces full alpha so the cache key ignores alpha; transparency comes only from
        // deckkraft.
        farbe |= 0xFF000000;
        Bitmap tex = glowCache.get(farbe);
        if (tex == null) {
            // Texture fades from the full colour at the centre through about 40 % and 9 % alpha to
            // transparent at the edge.
            int gr = 64;
            tex = Bitmap.createBitmap(gr, gr, Bitmap.Config.ARGB_8888);
            Canvas b = new Canvas(tex);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            int mitte = farbe & 0x00FFFFFF;
            p.setShader(new RadialGradient(gr / 2f, gr / 2f, gr / 2f,
                    new int[]{farbe, 0x66000000 | mitte, 0x18000000 | mitte, 0x00000000 | mitte},
                    new float[]{0f, 0.25f, 0.6f, 1f}, Shader.TileMode.CLAMP));
            b.drawCircle(gr / 2f, gr / 2f, gr / 2f, p);
            glowCache.put(farbe, tex);
        }
        quelle.set(0, 0, 64, 64);
        ziel.set(x - radius, y - radius, x + radius, y + radius);
        // Opacity is clamped to 0..1 before scaling, so 1.4 draws fully opaque and -0.2 not at
        // all.
        pBild.setAlpha(Math.round(Math.max(0, Math.min(1, deckkraft)) * 255));
        c.drawBitmap(tex, quelle, ziel, pBild);
    }

    // ---- Partikel -----------------------------------------------------------------------------
    protected void funken(float x, float y, int farbe, int n, float kraft) {
        // Emission stops at MAX_P live particles; the rest of the request is dropped.
        for (int i = 0; i < n && pAnzahl < MAX_P; i++) {
            double winkel = zufall.nextDouble() * Math.PI * 2;
            // Start speed is kraft dp per second times a factor from 0.3 to 1.3, in a random
            // direction.
            float t = dp * kraft * (0.3f + zufall.nextFloat());
            px[pAnzahl] = x;
            py[pAnzahl] = y;
            pvx[pAnzahl] = (float) Math.cos(winkel) * t;
            pvy[pAnzahl] = (float) Math.sin(winkel) * t;
            // Lifetime between 0.35 and 0.85 s; pMax keeps the start value for the fade ratio.
            pMax[pAnzahl] = pLeben[pAnzahl] = 0.35f + zufall.nextFloat() * 0.5f;
            pGroesse[pAnzahl] = (1.2f + zufall.nextFloat() * 2.2f) * dp;
            pFarbe[pAnzahl] = farbe;
            pAnzahl++;
        }
    }

    private void partikelSchritt(float dt) {
        for (int i = 0; i < pAnzahl; i++) {
            pLeben[i] -= dt;
            if (pLeben[i] <= 0) {
                // Removal swaps in the last live particle and re-checks this index, so order is
                // not kept but the live block stays contiguous.
                int j = --pAnzahl; // abgelaufenes Partikel durch das letzte ersetzen
                px[i] = px[j];
                py[i] = py[j];
                pvx[i] = pvx[j];
                pvy[i] = pvy[j];
                pLeben[i] = pLeben[j];
                pMax[i] = pMax[j];
                pGroesse[i] = pGroesse[j];
                pFarbe[i] = pFarbe[j];
                i--;
                continue;
            }
            px[i] += pvx[i] * dt;
            py[i] += pvy[i] * dt;
            // Velocity is damped by 2.2 per second; at dt = 1/60 it keeps about 96 % each frame.
            pvx[i] *= 1 - dt * 2.2f;
            // Adds a downward pull of 60 dp/s² after damping.
            pvy[i] = pvy[i] * (1 - dt * 2.2f) + 60 * dp * dt; // leichte Schwerkraft
        }
    }

    private void partikelZeichnen(Canvas c) {
        for (int i = 0; i < pAnzahl; i++) {
            // Fraction of life left, used for the glow opacity (up to 0.6), the dot alpha and a
            // radius shrinking to half.
            float ab = pLeben[i] / pMax[i];   // 1 → 0
            glow(c, px[i], py[i], pGroesse[i] * 4f, pFarbe[i], ab * 0.6f);
            pFuell.setColor(pFarbe[i]);
            pFuell.setAlpha(Math.round(255 * ab));
            c.drawCircle(px[i], py[i], pGroesse[i] * (0.5f + ab * 0.5f), pFuell);
        }
        // Restores full alpha because pFuell is shared with later drawing.
        pFuell.setAlpha(255);
    }

    // ---- Zeichnung ----------------------------------------------------------------------------
    @Override
    protected void onDraw(Canvas c) {
        alles(c);
    }

    private void alles(Canvas c) {
        // Background gradient first, then the star image stretched over the whole view.
        c.drawRect(0, 0, getWidth(), getHeight(), pHg);
        if (sterne != null) {
            quelle.set(0, 0, sterne.getWidth(), sterne.getHeight());
            ziel.set(0, 0, getWidth(), getHeight());
            pBild.setAlpha(255);
            c.drawBitmap(sterne, quelle, ziel, pBild);
        }

        // Spielfeld, bei Bedarf verwackelt.
        int save = c.save();
        if (wackeln > 0) {
            // The offset grows with the square of the strength: at 1 it reaches ±3 dp per axis, at
            // 0.5 only ±0.75 dp.
            float versatz = wackeln * wackeln * 6f * dp;
            c.translate((zufall.nextFloat() - 0.5f) * versatz,
                    (zufall.nextFloat() - 0.5f) * versatz);
        }
        zeichneFeld(c);
        partikelZeichnen(c);
        c.restoreToCount(save);

        // Overlay is drawn last so its dim layer covers field, header and buttons.
        kopfzeile(c);
        knoepfeZeichnen(c);
        overlay(c);
    }

    private void kopfzeile(Canvas c) {
        // These header positions must match kopfTippen, which hit-tests the same coordinates.
        float y0 = obenRand + 8 * dp;
        float rand = 20 * dp;
        float w = getWidth();

        // Links: Spieltitel + Wert.
        pText.setTextAlign(Paint.Align.LEFT);
        pText.setTypeface(normal);
        pText.setTextSize(12 * dp);
        pText.setColor(GEDAEMPFT);
        // Title in the upper left, current value below it in large text with an accent glow.
        c.drawText(titel().toUpperCase(Locale.GERMANY), rand, y0 + 14 * dp, pText);
        pText.setTypeface(fett);
        pText.setTextSize(30 * dp);
        pText.setColor(TEXT);
        pText.setShadowLayer(14 * dp, 0, 0, AKZENT);
        c.drawText(kopfWert(), rand, y0 + 48 * dp, pText);
        pText.clearShadowLayer();

        // Rekord und Info.
        pText.setTextAlign(Paint.Align.RIGHT);
        pText.setTypeface(normal);
        pText.setTextSize(12 * dp);
        pText.setColor(GEDAEMPFT);
        // The right-hand column ends 104 dp before the right margin to leave room for the two
        // round buttons.
        float rx = w - rand - 104 * dp;
        c.drawText(rekordTitel(), rx, y0 + 14 * dp, pText);
        pText.setTypeface(fett);
        pText.setTextSize(18 * dp);
        pText.setColor(HELLBLAU);
        c.drawText(rekordText(), rx, y0 + 36 * dp, pText);
        pText.setTypeface(normal);
        pText.setTextSize(12 * dp);
        pText.setColor(AKZENT);
        c.drawText(info(), rx, y0 + 54 * dp, pText);
        pText.setTextAlign(Paint.Align.CENTER);

        // Rechts: Knöpfe.
        float br = 20 * dp, by = y0 + 28 * dp;
        float bx = w - 38 * dp;
        float ex = w - 88 * dp;
        rundKnopf(c, bx, by, br);
        rundKnopf(c, ex, by, br);
        pFuell.setColor(HELLBLAU);
        // While running the pause button shows two bars, otherwise a play triangle.
        if (status == LAEUFT) {
            c.drawRoundRect(bx - 6 * dp, by - 7 * dp, bx - 2 * dp, by + 7 * dp, 2 * dp, 2 * dp,
                    pFuell);
            c.drawRoundRect(bx + 2 * dp, by - 7 * dp, bx + 6 * dp, by + 7 * dp, 2 * dp, 2 * dp,
                    pFuell);
        } else {
            symbol(c, "▶", bx + 1.5f * dp, by, 7 * dp, HELLBLAU, 0);
        }
        // Ton & Mute: Lautsprechersymbol
        pFuell.setColor(klang.istStumm() ? 0xFF7F93AD : HELLBLAU);
        c.drawRect(ex - 8 * dp, by - 4 * dp, ex - 4 * dp, by + 4 * dp, pFuell);
        // linie also sets pLinie, so the next two lines reuse its colour and width.
        c.drawLine(ex - 4 * dp, by - 4 * dp, ex + 2 * dp, by - 9 * dp, linie(pFuell.getColor(), 2 * dp));
        c.drawLine(ex + 2 * dp, by - 9 * dp, ex + 2 * dp, by + 9 * dp, pLinie);
        c.drawLine(ex + 2 * dp, by + 9 * dp, ex - 4 * dp, by + 4 * dp, pLinie);
        // Muted shows a coral cross next to the speaker, unmuted a sound arc.
        if (klang.istStumm()) {
            linie(KORALLE, 2 * dp);
            c.drawLine(ex + 5 * dp, by - 4 * dp, ex + 11 * dp, by + 4 * dp, pLinie);
            c.drawLine(ex + 11 * dp, by - 4 * dp, ex + 5 * dp, by + 4 * dp, pLinie);
        } else {
            c.drawArc(ex, by - 6 * dp, ex + 10 * dp, by + 6 * dp, -50, 100, false, pLinie);
        }
    }

    /**
     * Translucent dark disc with a thin accent ring, shared by both header buttons.
     */
    private void rundKnopf(Canvas c, float x, float y, float r) {
        pFuell.setColor(0xCC0D1A30);
        c.drawCircle(x, y, r, pFuell);
        c.drawCircle(x, y, r, linie(0x6666D9E7, 1.2f * dp));
    }

    /**
     * Mutates the shared pLinie and returns it for chaining, so any caller changes it for later
     * users too.
     */
    protected Paint linie(int farbe, float breite) {
        pLinie.setColor(farbe);
        pLinie.setStrokeWidth(breite);
        return pLinie;
    }

    // ---- Knöpfe -------------------------------------------------------------------------------
    private void knoepfeZeichnen(Canvas c) {
        for (Knopf k : knoepfe) {
            // Buttons with an empty rectangle are hidden: not drawn here and not hit in knopfBei.
            if (k.r.isEmpty()) continue;
            // Disabled buttons never glow; active ones glow at least at 0.55, and a press or
            // recent release can raise that.
            float glow = k.gesperrt ? 0 : Math.max(k.leuchten, k.aktiv ? 0.55f : 0);
            if (glow > 0)
                glow(c, k.r.centerX(), k.r.centerY(), Math.max(k.r.width(), k.r.height()) * 0.85f,
                        AKZENT, glow * 0.45f);
            // Glow also brightens the fill from TASTE towards a lighter blue; disabled buttons get
            // a translucent fill instead.
            pFuell.setColor(mische(TASTE, 0xFF2C4A66, glow));
            if (k.gesperrt) pFuell.setColor(0x99142A44);
            // Corner radius is 32 % of the shorter side, capped at 22 dp.
            float ecke = Math.min(Math.min(k.r.width(), k.r.height()) * 0.32f, 22 * dp);
            c.drawRoundRect(k.r, ecke, ecke, pFuell);
            linie(argb(k.gesperrt ? 0.12f : 0.25f + glow * 0.6f, AKZENT), 1.5f * dp);
            c.drawRoundRect(k.r, ecke, ecke, pLinie);

            int schrift = k.gesperrt ? 0xFF4E6380 : glow > 0.3f ? TEXT : HELLBLAU;
            // A subtitle moves the main label up 6 dp to make room below it.
            float yText = k.unter != null ? k.r.centerY() - 6 * dp : k.r.centerY();
            // Labels of three or more characters are drawn as text, shorter ones go through
            // symbol().
            if (k.label.length() > 2) {
                pText.setTypeface(fett);
                // Text size shrinks to fit: a 100 px wide button with a 5-character label gets at
                // most 100 / 3.1 ≈ 32 px, capped at 13.5 dp.
                pText.setTextSize(Math.min(13.5f * dp, k.r.width() / (k.label.length() * 0.62f)));
                pText.setColor(schrift);
                c.drawText(k.label, k.r.centerX(), yText + 5 * dp, pText);
                pText.setTypeface(normal);
            } else {
                symbol(c, k.label, k.r.centerX(), yText, Math.min(k.r.height() * 0.2f, 14 * dp),
                        schrift, glow);
            }
            // Untertitel unter dem Symbol.
            if (k.unter != null) {
                pText.setTypeface(normal);
                pText.setTextSize(10.5f * dp);
                pText.setColor(k.gesperrt ? 0xFF3E5068 : GEDAEMPFT);
                c.drawText(k.unter, k.r.centerX(), k.r.bottom - 7 * dp, pText);
            }
        }
    }

    /**
     * Zeichnet ein kleines Vektorsymbol mittig ({@code ▲ ▼ ◀ ▶ ⟳ ↰ ↱ ⤓}); andere Zeichen als Text.
     */
    private void symbol(Canvas c, String s, float cx, float cy, float g, int farbe,
                        float glow) {
        // A glow is only drawn above 5 % strength, centred on the symbol.
        if (glow > 0.05f) glow(c, cx, cy, g * 3.2f, AKZENT, glow * 0.5f);
        pFuell.setColor(farbe);
        symbolPfad.reset();
        // g is the half-size; each case builds its shape around (cx, cy) in the shared path, which
        // is reset first.
        switch (s) {
            case "▲":
                symbolPfad.moveTo(cx, cy - g);
                symbolPfad.lineTo(cx + g, cy + g * 0.8f);
                symbolPfad.lineTo(cx - g, cy + g * 0.8f);
                symbolPfad.close();
                c.drawPath(symbolPfad, pFuell);
                break;
            case "▼":
                symbolPfad.moveTo(cx, cy + g);
                symbolPfad.lineTo(cx + g, cy - g * 0.8f);
                symbolPfad.lineTo(cx - g, cy - g * 0.8f);
                symbolPfad.close();
                c.drawPath(symbolPfad, pFuell);
                break;
            case "◀":
                symbolPfad.moveTo(cx - g, cy);
                symbolPfad.lineTo(cx + g * 0.8f, cy - g);
                symbolPfad.lineTo(cx + g * 0.8f, cy + g);
                symbolPfad.close();
                c.drawPath(symbolPfad, pFuell);
                break;
            case "▶":
                symbolPfad.moveTo(cx + g, cy);
                symbolPfad.lineTo(cx - g * 0.8f, cy - g);
                symbolPfad.lineTo(cx - g * 0.8f, cy + g);
                symbolPfad.close();
                c.drawPath(symbolPfad, pFuell);
                break;
            case "⟳":
                linie(farbe, g * 0.28f);
                // Arc from -60° sweeping 290°, with a filled arrowhead at its start point.
                c.drawArc(cx - g, cy - g, cx + g, cy + g, -60, 290, false, pLinie);
                double wl = Math.toRadians(-60);
                float ex = cx + (float) Math.cos(wl) * g, ey = cy + (float) Math.sin(wl) * g;
                symbolPfad.moveTo(ex + g * 0.5f, ey - g * 0.05f);
                symbolPfad.lineTo(ex - g * 0.35f, ey - g * 0.45f);
                symbolPfad.lineTo(ex - g * 0.2f, ey + g * 0.5f);
                symbolPfad.close();
                c.drawPath(symbolPfad, pFuell);
                break;
            case "↰":
            case "↱":
                linie(farbe, g * 0.34f);
                // z mirrors the same shape: -1 for the left turn arrow, 1 for the right.
                float z = s.equals("↰") ? -1 : 1;
                symbolPfad.moveTo(cx - z * g * 0.45f, cy + g);
                symbolPfad.lineTo(cx - z * g * 0.45f, cy - g * 0.2f);
                symbolPfad.lineTo(cx + z * g * 0.3f, cy - g * 0.2f);
                c.drawPath(symbolPfad, pLinie);
                symbolPfad.reset();
                symbolPfad.moveTo(cx + z * g * 1.05f, cy - g * 0.2f);
                symbolPfad.lineTo(cx + z * g * 0.25f, cy - g * 0.85f);
                symbolPfad.lineTo(cx + z * g * 0.25f, cy + g * 0.45f);
                symbolPfad.close();
                c.drawPath(symbolPfad, pFuell);
                break;
            case "⤓":
                // Two stacked chevrons over a flat bar.
                symbolPfad.moveTo(cx, cy + g * 0.15f);
                symbolPfad.lineTo(cx + g, cy - g);
                symbolPfad.lineTo(cx - g, cy - g);
                symbolPfad.close();
                symbolPfad.moveTo(cx, cy + g * 0.85f);
                symbolPfad.lineTo(cx + g, cy - g * 0.3f);
                symbolPfad.lineTo(cx - g, cy - g * 0.3f);
                symbolPfad.close();
                c.drawPath(symbolPfad, pFuell);
                c.drawRoundRect(cx - g, cy + g * 1.05f, cx + g, cy + g * 1.3f, g * 0.12f,
                        g * 0.12f, pFuell);
                break;
            default:
                // Unknown labels are drawn as text at twice the half-size, shifted down to look
                // centred.
                pText.setTextSize(g * 2f);
                pText.setColor(farbe);
                c.drawText(s, cx, cy + g * 0.7f, pText);
                break;
        }
    }

    // ---- Overlay ------------------------------------------------------------------------------
    /**
     * Liefert die benötigte Höhe des Overlaypanels je Zustand.
     */
    private float overlayInhalt() {
        // The height estimate repeats the vertical steps of overlay(), so changing one without the
        // other leaves content outside the panel.
        if (status == PAUSE) {
            return (pauseNeuMoeglich() ? 220 : 170) * dp;
        }
        float h = 52 * dp;                                  // Titel
        if (status == START) {
            String[] zeilen = steuerHinweis().split("\n");
            h += zeilen.length * 21 * dp + 34 * dp + 8 * dp; // Steuerhinweis
            // Same condition as the drawing code: the list only adds height when shown and not
            // empty.
            if (zeigeBestenliste() && !Bestenliste.lesen(getContext(), schluessel()).isEmpty())
                h += 46 * dp;                                 // Bestenliste
            h += optWahl.size() * 72 * dp;                   // Einstellungen
            // Options need a taller area for the start button; otherwise only the tap prompt line
            // is added.
            h += hatOptionen() ? 78 * dp : 50 * dp;          // Start-Knopf
        } else {
            // Ergebnis + Rekord + Bestenliste + Aktion
            h += 46 * dp + 28 * dp + 22 * dp + 46 * dp + 50 * dp;
        }
        // Minimum height of 250 dp on the start screen and 300 dp on the end screen.
        return Math.max(h, dp * (status == START ? 250f : 300f));
    }

    private void overlay(Canvas c) {
        if (status == LAEUFT) return;

        // Fades the overlay in over 0.25 s after each state change.
        float a = Math.min(1, overlayZeit * 4f);
        pFuell.setColor(argb(0.55f * a, 0x050A16));
        c.drawRect(0, 0, getWidth(), getHeight(), pFuell);

        // Panel centred horizontally and on the play field's vertical middle, at most 340 dp wide.
        float mx = getWidth() / 2f, my = (feld.top + feld.bottom) / 2f;
        float breit = Math.min(getWidth() - 48 * dp, 340 * dp);
        // Panel height is capped to the space between the system insets.
        float hoeh = Math.min(overlayInhalt(), getHeight() - obenRand - untenRand - 24 * dp);
        tmp.set(mx - breit / 2, my - hoeh / 2, mx + breit / 2, my + hoeh / 2);
        // If centring pushed the panel above the top inset, it is moved down to start 12 dp below
        // it.
        if (tmp.top < obenRand + 12 * dp) tmp.offset(0, obenRand + 12 * dp - tmp.top);

        // Panel und Titel.
        glow(c, mx, tmp.top + 30 * dp, breit * 0.6f, AKZENT, 0.22f * a);
        pFuell.setColor(argb(0.95f * a, KARTE));
        c.drawRoundRect(tmp, 24 * dp, 24 * dp, pFuell);
        c.drawRoundRect(tmp, 24 * dp, 24 * dp, linie(argb(0.35f * a, AKZENT), 1.2f * dp));

        float y = tmp.top + 52 * dp;
        pText.setTypeface(leicht);
        pText.setTextSize(32 * dp);
        pText.setColor(TEXT);
        pText.setAlpha(Math.round(255 * a));
        pText.setShadowLayer(18 * dp, 0, 0, AKZENT);
        // Heading by state: game title, "Pause" or the subclass's end title.
        String titel = status == START ? titel()
                : status == PAUSE ? "Pause" : endeTitel();
        c.drawText(titel, mx, y, pText);
        pText.clearShadowLayer();

        // Inhalt je Zustand.
        pText.setTypeface(normal);
        pText.setTextSize(14 * dp);
        // Cleared every draw so only buttons shown in this frame can be hit by overlayTipp.
        startKnopf.setEmpty();
        neuKnopf.setEmpty();
        if (status == START) {
            pText.setColor(GEDAEMPFT);
            y += 34 * dp;
            for (String z : steuerHinweis().split("\n")) {
                c.drawText(z, mx, y, pText);
                y += 21 * dp;
            }
            y += 8 * dp;
            // The list is read again here; the condition matches the height estimate.
            if (zeigeBestenliste() && !Bestenliste.lesen(getContext(), schluessel()).isEmpty()) {
                bestenliste(c, mx, y);
                y += 46 * dp;
            }
            // Each option advances y by 72 dp, matching the height estimate.
            for (int i = 0; i < optWahl.size(); i++)
                y = optionZeichnen(c, i, tmp.left + 18 * dp, tmp.right - 18 * dp, y, a);
        } else if (status == ENDE) {
            y += 46 * dp;
            pText.setTypeface(fett);
            String ez = endeWert();
            // Result text shrinks to fit the panel width at about 0.6 em per character, capped at
            // 40 dp.
            pText.setTextSize(Math.min(40 * dp, (tmp.width() - 40 * dp) / Math.max(1, ez.length() * 0.6f)));
            pText.setColor(AKZENT);
            pText.setShadowLayer(16 * dp, 0, 0, AKZENT);
            c.drawText(ez, mx, y, pText);
            pText.clearShadowLayer();
            pText.setTypeface(normal);
            pText.setTextSize(14 * dp);
            y += 28 * dp;
            pText.setColor(neuerRekord ? GOLD : GEDAEMPFT);
            // A new record wins over the list place, and the place wins over the plain record
            // line.
            String z = rekord > 0 ? "Rekord: " + wertText(rekord) : "";
            if (neuerRekord) z = "✦ Neuer Rekord! ✦";
            else if (platz > 0) z = "Platz " + platz + " in deiner Bestenliste";
            c.drawText(z, mx, y, pText);
            bestenliste(c, mx, y + 22 * dp);
        } else if (pauseNeuMoeglich()) {
            float bw = 150 * dp;
            neuKnopf.set(mx - bw / 2, tmp.bottom - 112 * dp, mx + bw / 2, tmp.bottom - 72 * dp);
            pFuell.setColor(argb(a, TASTE));
            c.drawRoundRect(neuKnopf, 20 * dp, 20 * dp, pFuell);
            c.drawRoundRect(neuKnopf, 20 * dp, 20 * dp, linie(argb(0.5f * a, AKZENT), 1.2f * dp));
            pText.setTypeface(fett);
            pText.setTextSize(14 * dp);
            pText.setColor(argb(a, HELLBLAU));
            c.drawText("Neues Spiel", mx, neuKnopf.centerY() + 5 * dp, pText);
        }

        // Hauptaktion.
        pText.setTypeface(fett);
        pText.setTextSize(15 * dp);
        // Pulse oscillates between 0.2 and 1.0 at 4 rad/s.
        float puls = 0.6f + (float) Math.sin(overlayZeit * 4f) * 0.4f;
        // With options, a filled start button replaces the tap prompt and the method returns
        // early.
        if (status == START && hatOptionen()) {
            float bw = Math.min(220 * dp, tmp.width() - 60 * dp);
            startKnopf.set(mx - bw / 2, tmp.bottom - 70 * dp, mx + bw / 2, tmp.bottom - 22 * dp);
            glow(c, mx, startKnopf.centerY(), bw * 0.75f, AKZENT, 0.25f * a * puls);
            pFuell.setColor(argb(a, AKZENT));
            c.drawRoundRect(startKnopf, 24 * dp, 24 * dp, pFuell);
            pText.setColor(argb(a, AUF_AKZENT));
            c.drawText("Spiel starten", mx, startKnopf.centerY() + 5.5f * dp, pText);
            pText.setAlpha(255);
            return;
        }

        pText.setColor(argb(puls * a, AKZENT));
        String z = status == PAUSE ? "Tippen zum Weiterspielen"
                : status == START ? "Tippen zum Starten" : "Tippen für neue Runde";
        // With options, a tap on the end screen leads back to the start screen instead of a new
        // round.
        if (status == ENDE && hatOptionen()) z = "Tippen zum Fortfahren";
        c.drawText(z, mx, tmp.bottom - 24 * dp, pText);
        pText.setAlpha(255);
    }

    private float optionZeichnen(Canvas c, int n, float x0, float x1, float y, float a) {
        pText.setTypeface(normal);
        pText.setTextSize(11.5f * dp);
        pText.setColor(argb(a, 0x7F93AD));
        c.drawText(optTitel.get(n).toUpperCase(Locale.GERMANY), (x0 + x1) / 2, y + 10 * dp, pText);

        String[] werte = optWerte.get(n);
        RectF[] felder = optFelder.get(n);
        float gap = 6 * dp;
        // Equal-width fields with 6 dp gaps: a 300 px row with three values gives (300 − 12) / 3 =
        // 96 px each.
        float w = (x1 - x0 - gap * (werte.length - 1)) / werte.length;
        float fy = y + 20 * dp, hh = 38 * dp;
        for (int i = 0; i < werte.length; i++) {
            felder[i].set(x0 + i * (w + gap), fy, x0 + i * (w + gap) + w, fy + hh);
            boolean an = optWahl.get(n) == i;
            if (an) glow(c, felder[i].centerX(), felder[i].centerY(), w * 0.7f, AKZENT, 0.28f * a);
            pFuell.setColor(argb(a, an ? 0x1C3F5C : 0x101F36));
            c.drawRoundRect(felder[i], 18 * dp, 18 * dp, pFuell);
            c.drawRoundRect(felder[i], 18 * dp, 18 * dp, linie(argb((an ? 0.95f : 0.3f) * a, AKZENT),
                    (an ? 1.6f : 1f) * dp));
            pText.setTypeface(an ? fett : normal);
            // Text size fits width, counting at least four characters, so short labels do not grow
            // beyond 14 dp.
            pText.setTextSize(Math.min(14 * dp, w / Math.max(4, werte[i].length()) * 1.6f));
            pText.setColor(argb(a, an ? TEXT : GEDAEMPFT));
            c.drawText(werte[i], felder[i].centerX(), felder[i].centerY() + 5 * dp, pText);
        }
        pText.setTypeface(normal);
        // Fixed step so the height estimate can use 72 dp per option.
        return y + 72 * dp;
    }

    private void bestenliste(Canvas c, float mx, float y) {
        // Draws nothing when the subclass hides the list or it is empty.
        if (!zeigeBestenliste()) return;
        List<Integer> liste = Bestenliste.lesen(getContext(), schluessel());
        if (liste.isEmpty()) return;
        pText.setTextSize(12 * dp);
        pText.setColor(0xFF7F93AD);
        c.drawText("BESTENLISTE", mx, y + 10 * dp, pText);
        pText.setTextSize(14 * dp);
        StringBuilder sb = new StringBuilder();
        // At most the first five entries are joined on one line.
        for (int i = 0; i < Math.min(5, liste.size()); i++) {
            if (i > 0) sb.append("   ");
            sb.append(listenText(liste.get(i)));
        }
        pText.setColor(HELLBLAU);
        c.drawText(sb.toString(), mx, y + 32 * dp, pText);
    }

    /**
     * Formatiert eine Ganzzahl mit deutscher Tausendertrennung.
     */
    static String zahl(int n) {
        // Uses German grouping: 1234567 becomes "1.234.567".
        return String.format(Locale.GERMANY, "%,d", n);
    }

    // ---- Farben -------------------------------------------------------------------------------
    static int argb(float deckkraft, int farbe) {
        // Clamps opacity and replaces the alpha byte; 0.5 gives alpha 128 on the colour's RGB.
        int a = Math.round(Math.max(0, Math.min(1, deckkraft)) * 255);
        return (a << 24) | (farbe & 0x00FFFFFF);
    }

    static int mische(int a, int b, float t) {
        // Blends each channel linearly and returns opaque; t = 0.5 between 0x00 and 0xFF gives
        // 0x80 per channel.
        t = Math.max(0, Math.min(1, t));
        int r = Math.round(((a >> 16) & 0xFF) + t * (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)));
        int g = Math.round(((a >> 8) & 0xFF) + t * (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)));
        int bl = Math.round((a & 0xFF) + t * ((b & 0xFF) - (a & 0xFF)));
        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }

    // ---- Interaktion -------------------------------------------------------------------------
    private Knopf knopfBei(float x, float y) {
        // Each button counts 4 dp around its rectangle; the first match in list order wins.
        for (Knopf k : knoepfe)
            if (!k.r.isEmpty() && x >= k.r.left - 4 * dp && x <= k.r.right + 4 * dp
                    && y >= k.r.top - 4 * dp && y <= k.r.bottom + 4 * dp) return k;
        return null;
    }

    /**
     * While held, a repeating button fires again after the 0.22 s start delay and then every 0.07
     * s; adding instead of resetting keeps the pace steady across uneven frames.
     */
    private void knoepfeWiederholen(float dt) {
        for (Knopf k : knoepfe) {
            if (!k.unten || !k.wiederholen) continue;
            k.wartezeit -= dt;
            if (k.wartezeit <= 0) {
                k.wartezeit += 0.07f;
                knopf(k.id);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The action index picks the pointer that went down or up; for moves it is 0, so that
        // branch looks up its own pointer.
        int sorte = e.getActionMasked();
        int zeiger = e.getActionIndex();
        int id = e.getPointerId(zeiger);
        float x = e.getX(zeiger), y = e.getY(zeiger);

        switch (sorte) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Header buttons are checked first, in every state.
                if (kopfTippen(x, y)) return true;
                if (status != LAEUFT) {
                    // Only the first finger of a touch marks a pending overlay tap; the tap acts
                    // on its lift.
                    if (sorte == MotionEvent.ACTION_DOWN) gestenZeiger = -2; // nur für Klick
                    return true;
                }
                Knopf k = knopfBei(x, y);
                // A touch on a disabled button is consumed and starts no gesture.
                if (k != null && k.gesperrt) return true; // gesperrte Knöpfe ignorieren
                if (k != null) {
                    k.unten = true;
                    k.zeiger = id;
                    // The first press fires at once; repeats wait 0.22 s.
                    k.wartezeit = 0.22f;
                    haptik();
                    knopf(k.id);
                } else if (gestenZeiger < 0) {
                    gestenZeiger = id;
                    gx0 = gx = x;
                    gy0 = gy = y;
                    gesteGezogen = false;
                    gesteStart = e.getEventTime();
                    gesteBeginnt();
                    beruehrtStart(x, y);
                }
                return true;

            case MotionEvent.ACTION_MOVE:
                // Moves only matter for the tracked gesture pointer while running.
                if (status != LAEUFT || gestenZeiger < 0) return true;
                int pi = e.findPointerIndex(gestenZeiger);
                if (pi < 0) return true;
                gx = e.getX(pi);
                gy = e.getY(pi);
                beruehrtZiehen(gx, gy);
                // Once ziehen returns true the gesture stays marked as a drag until the lift.
                if (ziehen(gx - gx0, gy - gy0)) gesteGezogen = true;
                return true;

            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Releases buttons held by the lifted pointer; a cancel releases all.
                for (Knopf kk : knoepfe)
                    if (kk.zeiger == id || sorte == MotionEvent.ACTION_CANCEL) {
                        kk.unten = false;
                        kk.zeiger = -1;
                    }
                // Lift of a touch that began outside a running round is handled as a tap on the
                // overlay.
                if (gestenZeiger == -2 && sorte == MotionEvent.ACTION_UP) {
                    gestenZeiger = -1;
                    overlayTipp(x, y);
                    performClick();
                    return true;
                }
                // The subclass hears the touch end on lift or cancel, but swipes and taps are
                // judged only on lift or pointer-up.
                if (id == gestenZeiger && status == LAEUFT) beruehrtEnde(x, y);
                if (id == gestenZeiger && sorte != MotionEvent.ACTION_CANCEL && status == LAEUFT) {
                    float dx = x - gx0, dy = y - gy0;
                    float dist = (float) Math.hypot(dx, dy);
                    long dauer = e.getEventTime() - gesteStart;
                    // Swipe needs more than 28 dp in under 600 ms; after a consumed drag only
                    // mainly vertical swipes count. Example: dx 60 dp, dy 10 dp in 200 ms without
                    // drag gives RECHTS.
                    if (dist > 28 * dp && dauer < 600 && (!gesteGezogen || !(Math.abs(dx) > Math.abs(dy)))) {
                        int r;
                        if (Math.abs(dx) > Math.abs(dy)) r = dx > 0 ? RECHTS : LINKS;
                        else r = dy > 0 ? RUNTER : HOCH;
                        wischen(r);
                    } else if (dist < 14 * dp && !gesteGezogen) {
                        tippen(x, y);
                    }
                }
                // The gesture slot is freed when its pointer lifts and always on the final up or
                // on cancel.
                if (id == gestenZeiger || sorte == MotionEvent.ACTION_UP
                        || sorte == MotionEvent.ACTION_CANCEL) gestenZeiger = -1;
                if (sorte == MotionEvent.ACTION_UP) performClick();
                return true;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        // Called from onTouchEvent on each final lift so click handling and accessibility see the
        // touch.
        return super.performClick();
    }

    /**
     * Tipp auf den Pause- oder den Tonknopf in der Kopfzeile.
     */
    private boolean kopfTippen(float x, float y) {
        // Same geometry as the header drawing; a tap must lie within 28 dp vertically of the
        // button centres.
        float y0 = obenRand + 8 * dp;
        float br = 20 * dp, by = y0 + 28 * dp;
        float bx = getWidth() - 38 * dp;
        float ex = getWidth() - 88 * dp;
        if (Math.abs(y - by) > br + 8 * dp) return false;
        // The pause button area reaches 26 dp horizontally: it pauses a running round or acts as a
        // tap on the overlay.
        if (Math.abs(x - bx) < br + 6 * dp) {
            haptik();
            if (status == LAEUFT) pausieren();
            else overlayTipp();
            // Restarts the loop, so the pause overlay still draws after pausieren stopped it.
            schleifeStart();
            return true;
        }
        // The sound button area reaches 24 dp horizontally; it toggles mute and plays a tick.
        if (Math.abs(x - ex) < br + 4 * dp) {
            haptik();
            klang.umschalten();
            klang.spielen(Klang.TICK);
            return true;
        }
        return false;
    }

    void beruehrtStart(float x, float y) {
    }

    void beruehrtZiehen(float x, float y) {
    }

    void beruehrtEnde(float x, float y) {
    }

    void tippen(float x, float y) {
    }

    void gesteBeginnt() {
    }

    /**
     * Wischgeste in Richtung {@link #RECHTS}, {@link #RUNTER}, {@link #LINKS} oder {@link #HOCH}.
     */
    void wischen(int richtung) {
    }

    /**
     * Ob die Bestenliste angezeigt wird.
     */
    boolean zeigeBestenliste() {
        // Default shows the high-score list on start and end screens.
        return true;
    }

    /**
     * Überschreiben, wenn ein kleinerer Wert besser ist.
     */
    boolean wenigerIstBesser() {
        // Default is higher-is-better; this flag steers record comparison, list order and the
        // record label.
        return false;
    }

    /**
     * Ziehen um dx/dy seit Gestenbeginn; {@code true} markiert die Geste als gezogen.
     */
    boolean ziehen(float dx, float dy) {
        // Default never consumes drags, so all swipes and taps stay possible.
        return false;
    }

    /**
     * Ob das Pause-Overlay einen Knopf „Neues Spiel“ zeigt.
     */
    boolean pauseNeuMoeglich() {
        // Default hides the new-game button on the pause overlay.
        return false;
    }

    /**
     * Wird nach Änderung einer Option aufgerufen.
     */
    void optionGeaendert() {
    }

    private void overlayTipp() {
        // Used by the header pause button, passing (-1, -1) as the tap point.
        overlayTipp(-1, -1);
    }

    private void overlayTipp(float x, float y) {
        // On the start screen with options, a tap only changes an option or hits the start button;
        // everything else is ignored.
        boolean mitOptionen = status == START && hatOptionen();
        if (mitOptionen) {
            // Tipp auf ein Optionsfeld wählt es aus.
            for (int o = 0; o < optFelder.size(); o++) {
                RectF[] fs = optFelder.get(o);
                for (int i = 0; i < fs.length; i++) {
                    // The first field containing the point wins; tapping the already chosen value
                    // returns without any effect.
                    if (fs[i].contains(x, y)) {
                        if (optWahl.get(o) != i) {
                            optWahl.set(o, i);
                            // The new index is stored under the option's key, so the choice is
                            // read back by option() next time.
                            getContext().getSharedPreferences("spiele", Context.MODE_PRIVATE)
                                    .edit().putInt(optSchluessel.get(o), i).apply();
                            klang.spielen(Klang.TICK);
                            haptik();
                            // The record is reloaded because it is looked up by schluessel(), then
                            // the subclass is told.
                            rekordLaden();
                            optionGeaendert();
                        }
                        return;
                    }
                }
            }
            // The start button's hit area extends 10 dp beyond its drawn bounds.
            RectF trefferFlaeche = new RectF(startKnopf);
            trefferFlaeche.inset(-10 * dp, -10 * dp);
            if (trefferFlaeche.contains(x, y)) {
                klang.spielen(Klang.TICK);
                starten();
            }
            schleifeStart();
            return;
        }
        // The new-game button goes back to the start screen instead of resuming; its hit area
        // extends 8 dp.
        if (status == PAUSE && !neuKnopf.isEmpty()) {
            RectF trefferFlaeche = new RectF(neuKnopf);
            trefferFlaeche.inset(-8 * dp, -8 * dp);
            if (trefferFlaeche.contains(x, y)) {
                klang.spielen(Klang.TICK);
                zeigeStart();
                schleifeStart();
                return;
            }
        }
        // Any other tap resumes a pause; on the end screen taps in the first 0.6 s are ignored,
        // then lead to the start screen with options or straight to a new round without.
        if (status == PAUSE) status = LAEUFT;

        else if (status == ENDE && overlayZeit > 0.6f && hatOptionen()) zeigeStart();
        else if (status == START || status == ENDE && overlayZeit > 0.6f) starten();
        schleifeStart();
    }

    /**
     * Directions passed to wischen; DX and DY give the unit step for each, so RUNTER is (0, 1) in
     * screen coordinates.
     */
    static final int RECHTS = 0, RUNTER = 1, LINKS = 2, HOCH = 3;
    static final int[] DX = {1, 0, -1, 0}, DY = {0, 1, 0, -1};


    /**
     * Ein Steuerknopf.
     */
    static final class Knopf {
        /**
         * Passed to knopf() on every press and repeat.
         */
        final int id;
        /**
         * Labels of up to two characters are drawn as vector symbols, longer ones as text.
         */
        final String label;
        /**
         * Repeating buttons fire again while held and the round runs.
         */
        final boolean wiederholen;
        /**
         * Bounds set by the subclass in knoepfeAnordnen; an empty rectangle hides the button.
         */
        final RectF r = new RectF();
        /**
         * Optional subtitle drawn under the label; null draws none and keeps the label centred.
         */
        String unter;
        /**
         * aktiv gives a steady glow, gesperrt blocks touches and dims the button, unten is true
         * while a pointer holds it.
         */
        boolean aktiv, gesperrt, unten;
        /**
         * leuchten is the decaying glow from 0 to 1; wartezeit counts down to the next repeat.
         */
        float leuchten, wartezeit;
        /**
         * Pointer id holding the button, -1 when free; matched on pointer-up to release the right
         * button.
         */
        int zeiger = -1;

        /**
         * Starts unpressed, not active, not disabled and with no glow.
         */
        Knopf(int id, String label, boolean wiederholen) {
            this.id = id;
            this.label = label;
            this.wiederholen = wiederholen;
        }
    }
}
