package de.zalnevex.launcher.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.zalnevex.launcher.R;
import de.zalnevex.launcher.model.Rueckgaengig;

/** Undo bar: shows an offer at the bottom of the screen, with a live countdown and an undo button.
 *
 *  <p>The interface is minimal and callback-based; it knows nothing about storage, search, or any
 *  other screen.
 *
 *  <p>The timeout is 8 seconds, or the accessibility recommendation for text and controls
 *  ({@link AccessibilityManager#getRecommendedTimeoutMillis}).
 *
 *  <p>Showing a new offer while another is visible replaces it in the bar.
 */
public final class RueckgaengigLeiste {

    /** Hook for screens that need to react after an undo (e.g. re-render). Optional. */
    public interface Nachher {
        void nachRueckgaengig(Rueckgaengig.Angebot angebot);
    }

    private final Activity act;
    private final int akzent;
    private final int flaeche;
    private final int textFarbe;
    /** True where the bar must stay above keyboard and system bars. */
    private final boolean randUnten;
    private final Nachher nachher;

    /**
     * Ticks always post the same Runnable instance, so removeCallbacks(takt) cancels any pending
     * tick.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable takt = this::ticken;

    /**
     * Built lazily on the first zeigen() and dropped again by beenden().
     */
    private LinearLayout leiste;
    private TextView text;
    private TextView knopf;
    private Rueckgaengig.Angebot angebot;
    private int randBasis;
    private View.OnLayoutChangeListener randHoerer;

    /** @param randUnten lift the bar above system bars and keyboard. */
    public RueckgaengigLeiste(Activity act, int akzent, int flaeche, int textFarbe,
                              boolean randUnten, Nachher nachher) {
        this.act = act;
        this.akzent = akzent;
        this.flaeche = flaeche;
        this.textFarbe = textFarbe;
        this.randUnten = randUnten;
        this.nachher = nachher;
    }

    /** Offers an undo process and shows it in the bar. */
    public void anbieten(String text, String art, Runnable rueckgaengig) {
        // elapsedRealtime is monotonic, so changes to the wall clock do not shorten or extend an
        // offer.
        zeigen(Rueckgaengig.anbieten(text, art, rueckgaengig,
                SystemClock.elapsedRealtime(), dauer()));
    }

    /** Duration: 8 s, or the accessibility recommendation for text and controls. */
    private long dauer() {
        AccessibilityManager am = act.getSystemService(AccessibilityManager.class);
        int mindestMs = 8000;
        // Without the service the 8 s default applies. Both flags are passed because the bar holds
        // text and a control.
        if (am == null) return mindestMs;
        return am.getRecommendedTimeoutMillis(mindestMs,
                AccessibilityManager.FLAG_CONTENT_CONTROLS
                        | AccessibilityManager.FLAG_CONTENT_TEXT);
    }

    /** Shows an existing, still valid offer again, or hides the bar if there is none. */
    public void offenesZeigen() {
        Rueckgaengig.Angebot offen = Rueckgaengig.offen(SystemClock.elapsedRealtime());
        if (offen != null) zeigen(offen); else verbergen();
    }

    /**
     * Does nothing while the activity is finishing or destroyed. A new offer replaces the current
     * one and restarts the countdown.
     */
    public void zeigen(Rueckgaengig.Angebot a) {
        if (act.isFinishing() || act.isDestroyed()) return;
        angebot = a;
        if (leiste == null) bauen();
        text.setText(a.text);
        leiste.setVisibility(View.VISIBLE);
        leiste.bringToFront();
        randAnpassen();
        // The bar is reset to transparent and any running fade is cancelled, so a replacing offer
        // fades in from 0 each time.
        leiste.setAlpha(0f);
        leiste.animate().cancel();
        leiste.animate().alpha(1f).setDuration(150).start();
        // Announce it, otherwise it only exists visually.
        leiste.announceForAccessibility(a.text);
        // Cancels the pending tick before ticking immediately, so only one tick chain runs at a
        // time.
        main.removeCallbacks(takt);
        ticken();
    }

    public void verbergen() {
        main.removeCallbacks(takt);
        angebot = null;
        if (leiste != null) leiste.setVisibility(View.GONE);
    }

    private void ticken() {
        Rueckgaengig.Angebot a = angebot;
        if (a == null) return;
        long rest = a.rest(SystemClock.elapsedRealtime());
        if (rest <= 0) {
            // Expired: undo is no longer possible.
            verbergen();
            return;
        }
        // Re-check against the model rather than showing a stale label for a replaced or cancelled offer.
        if (Rueckgaengig.offen(SystemClock.elapsedRealtime()) != a) {
            verbergen();
            return;
        }
        // Rounds up, so the button never shows 0 while the offer is still valid. 7001 ms shows 8,
        // 7000 ms shows 7, and 1 ms shows 1.
        long sek = (rest + 999) / 1000;
        knopf.setText(a.nurHinweis()
                ? act.getString(R.string.nll_rg_ok)
                : act.getString(R.string.nll_rg_knopf, sek));
        knopf.setContentDescription(act.getString(a.nurHinweis()
                ? R.string.nll_rg_ok : R.string.nll_rg_rueckgaengig));
        // Wait until the displayed number of seconds changes.
        long naechster = rest % 1000;
        main.postDelayed(takt, Math.min(1000, naechster == 0 ? 1000 : naechster));
    }

    private void knopfGedrueckt() {
        // The offer is captured before verbergen() clears the field. The bar hides before the undo
        // runs.
        Rueckgaengig.Angebot a = angebot;
        verbergen();
        if (a == null) return;
        if (a.nurHinweis()) {
            Rueckgaengig.verwerfen(a);
            return;
        }
        // The follow-up hook runs only when ausfuehren reports success.
        if (Rueckgaengig.ausfuehren(a, SystemClock.elapsedRealtime()) && nachher != null) {
            nachher.nachRueckgaengig(a);
        }
    }

    private void bauen() {
        // Attaches to the activity's content root, so the bar overlays whatever that screen shows.
        ViewGroup root = act.findViewById(android.R.id.content);

        leiste = new LinearLayout(act);
        leiste.setOrientation(LinearLayout.HORIZONTAL);
        leiste.setGravity(Gravity.CENTER_VERTICAL);
        int pad = Style.dpi(act, 14);
        leiste.setPadding(Style.dpi(act, 18), pad / 2, pad / 2, pad / 2);
        leiste.setBackground(Style.pill(act, flaeche, akzent));
        leiste.setElevation(Style.dp(act, 8));
        // Fixed minimum height for the interactive bar.
        leiste.setMinimumHeight(Style.dpi(act, 56));
        leiste.setClickable(true);

        text = new TextView(act);
        text.setTextColor(textFarbe);
        text.setTextSize(15);
        // Allow several lines for longer offer texts.
        text.setMaxLines(4);
        leiste.addView(text, new LinearLayout.LayoutParams(0, -2, 1f));

        knopf = new TextView(act);
        knopf.setTextColor(akzent);
        knopf.setTextSize(15);
        knopf.setTypeface(knopf.getTypeface(), android.graphics.Typeface.BOLD);
        knopf.setGravity(Gravity.CENTER);
        // At least 48dp touch target.
        knopf.setMinHeight(Style.dpi(act, 48));
        knopf.setMinWidth(Style.dpi(act, 48));
        knopf.setPadding(Style.dpi(act, 12), 0, Style.dpi(act, 12), 0);
        knopf.setClickable(true);
        knopf.setFocusable(true);
        knopf.setOnClickListener(v -> knopfGedrueckt());
        LinearLayout.LayoutParams kp = new LinearLayout.LayoutParams(-2, -2);
        kp.setMarginStart(Style.dpi(act, 8));
        leiste.addView(knopf, kp);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        int rand = Style.dpi(act, 16);
        randBasis = rand;
        // randBasis keeps this 16dp base; randAnpassen adds inset offsets on top of it.
        lp.setMargins(rand, 0, rand, rand);
        root.addView(leiste, lp);

        if (randUnten) {
            // Rotation or keyboard changes re-layout the root; keep the margin current.
            randHoerer = (v, l, t, r, b, ol, ot, or2, ob) -> randAnpassen();
            root.addOnLayoutChangeListener(randHoerer);
            randAnpassen();
        }
    }

    /** Lifts the bar above the system bars and any open keyboard (only with randUnten). */
    private void randAnpassen() {
        if (leiste == null || !randUnten) return;
        View decor = act.getWindow().getDecorView();
        WindowInsets ins = decor.getRootWindowInsets();
        ViewGroup root = (ViewGroup) leiste.getParent();
        if (ins == null || root == null) return;
        // Indices as used here: [0] left, [2] right, [3] bottom.
        int[] i = Kanten.leisten(ins);
        // The larger of the bottom bar and the keyboard is used, since the keyboard covers the
        // navigation bar.
        int un = Math.max(i[3], Kanten.tastatur(ins));
        int[] ort = new int[2];
        root.getLocationInWindow(ort);
        int rootUnten = ort[1] + root.getHeight();
        // Only add what the root view does not already cover itself, otherwise the bar floats too high.
        un = Math.max(0, un - (decor.getHeight() - rootUnten));
        int le = Math.max(0, i[0] - ort[0]);
        int ri = Math.max(0, i[2] - (decor.getWidth() - (ort[0] + root.getWidth())));
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) leiste.getLayoutParams();
        if (lp == null) return;
        int b = randBasis + un;
        int l = randBasis + le;
        int r = randBasis + ri;
        // Skipped when unchanged because setLayoutParams triggers a relayout, which fires the root
        // layout listener that calls back into this method.
        if (lp.bottomMargin == b && lp.leftMargin == l && lp.rightMargin == r) return;
        lp.setMargins(l, lp.topMargin, r, b);
        leiste.setLayoutParams(lp);
    }

    /**
     * Removes the bar entirely; the next zeigen() rebuilds it. Only the local reference to the
     * offer is cleared.
     */
    public void beenden() {
        main.removeCallbacks(takt);
        angebot = null;
        if (leiste != null) {
            leiste.animate().cancel();
            ViewGroup p = (ViewGroup) leiste.getParent();
            if (p != null) {
                if (randHoerer != null) p.removeOnLayoutChangeListener(randHoerer);
                p.removeView(leiste);
            }
            randHoerer = null;
            leiste = null;
        }
    }
}
