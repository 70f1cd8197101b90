/*
 * Builds, entirely in code, the screen that explains the lock accessibility service: a scrolling
 * column with a title, an intro, four title-and-body cards, a status line and three buttons.
 * onCreate builds the views once and keeps the status line and the main button in fields. onResume
 * asks SperrDienst.eingeschaltet again each time the screen comes to the front, for example after
 * the user returns from the system settings, and updates the status text, its colour and the main
 * button's label to match. While the service is on, onResume also switches on the double-tap lock
 * preference.
 */
package de.zalnevex.launcher;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.zalnevex.launcher.model.LauncherModel;
import de.zalnevex.launcher.ui.Kanten;
import de.zalnevex.launcher.ui.Style;

public final class SperrErklaerungActivity extends Activity {

    /**
     * Both fields are assigned in onCreate, which always runs before onResume, so onResume can use
     * them without a null check.
     */
    private TextView status;
    private TextView haupt;

    @Override
    protected void onCreate(Bundle gespeicherterZustand) {
        super.onCreate(gespeicherterZustand);

        ScrollView scroll = new ScrollView(this);
        // Stretches the column to at least the screen height when the text is shorter than the
        // screen.
        scroll.setFillViewport(true);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int rand = Style.dpi(this, 22);
        // The bottom gets twice the padding of the other three sides: with rand for 22, the bottom
        // passes rand * 2.
        root.setPadding(rand, rand, rand, rand

                * 2);
        scroll.addView(root);
        setContentView(scroll);
        // From API 30 on, the window content is allowed to draw behind the system bars, and
        // Kanten.polstern is given the scroll view and the column.
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
            Kanten.polstern(scroll, root, 0);
        }

        TextView titel = new TextView(this);
        titel.setText(R.string.nll_lock_title);
        titel.setTextColor(0xFFEDF5FF);
        titel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        titel.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        titel.setShadowLayer(Style.dp(this, 14), 0, 0,
                0xFF66D9E7);
        root.addView(titel);

        text(root, R.string.nll_lock_intro, 0xFFEDF5FF, 16, 10);

        karte(root, R.string.nll_lock_why_title, R.string.nll_lock_why);
        karte(root, R.string.nll_lock_does_title, R.string.nll_lock_does);
        karte(root, R.string.nll_lock_not_title, R.string.nll_lock_not);
        karte(root, R.string.nll_lock_steps_title, R.string.nll_lock_steps);

        // Starts with the "off" text and colour; onResume sets the real state before the screen is
        // shown.
        status = text(root, R.string.nll_lock_state_off,
                0xFF9CCCF6, 15, 16);
        status.setTypeface(Typeface.DEFAULT_BOLD);

        haupt = knopf(root, R.string.nll_lock_open, true);
        // Checks the state again at click time instead of relying on the label: if the service is
        // on, the screen closes, otherwise the system page for switching it on opens.
        haupt.setOnClickListener(v -> {
            if (SperrDienst.eingeschaltet(this))
                finish();
            else
                SperrDienst.einstellungenOeffnen(
                        this);
        });

        knopf(root, R.string.nll_lock_app_info,
                false).setOnClickListener(v ->
                SperrDienst.appInfoOeffnen(this));

        knopf(root, R.string.nll_lock_later,
                false).setOnClickListener(v -> finish());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The service's state can change while the user is in the system settings, so it is read
        // on every resume rather than once.
        boolean an = SperrDienst.eingeschaltet(this);
        status.setText(an ? R.string.nll_lock_state_on
                : R.string.nll_lock_state_off);
        status.setTextColor(an ? 0xFF66D9E7
                : 0xFF9CCCF6);
        haupt.setText(an ? R.string.nll_lock_done : R.string.nll_lock_open);
        // Only switches the preference on; a service found off here leaves the preference as it
        // is.
        if (an)
            LauncherModel.get(this).prefs.setDoubleTapLock(true);
    }

    /**
     * Adds a full-width text line with the given colour, size in sp and top margin, and returns it
     * so the caller can keep a reference, as done for status.
     */
    private TextView text(LinearLayout root, int res, int color,
                      float sp, int abstandOben) {
        TextView text = new TextView(this);
        text.setText(res);
        text.setTextColor(color);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        text.setLineSpacing(0, 1.15f);
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Style.dpi(this, abstandOben);
        root.addView(text, lp);
        return text;
    }

    /**
     * Adds a card with an accent-coloured bold heading and body text below, spaced from the item
     * above.
     */
    private void karte(LinearLayout root, int titel, int inhalt) {
        LinearLayout block = new LinearLayout(this);
        block.setOrientation(LinearLayout.VERTICAL);
        int p = Style.dpi(this, 16);
        block.setPadding(p, p, p, p);
        block.setBackground(Style.card(this, 18, 217));

        TextView head = new TextView(this);
        head.setText(titel);
        head.setTextColor(0xFF66D9E7);
        head.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        head.setTypeface(Typeface.DEFAULT_BOLD);
        block.addView(head);

        TextView body = new TextView(this);
        body.setText(inhalt);
        body.setTextColor(0xFFEDF5FF);
        body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        body.setLineSpacing(0, 1.15f);
        body.setPadding(0, Style.dpi(this, 6), 0, 0);
        block.addView(body);

        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Style.dpi(this, 14);
        root.addView(block, lp);
    }

    /**
     * With haupt true, both pill colours are the accent colour and the text is dark and bold;
     * otherwise the first colour is a translucent dark fill and the second is the accent at half
     * alpha.
     */
    private TextView knopf(LinearLayout root, int res, boolean haupt) {
        TextView btn = new TextView(this);
        btn.setText(res);
        btn.setGravity(Gravity.CENTER);
        btn.setTextColor(haupt ? 0xFF071425
                : 0xFFEDF5FF);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        btn.setTypeface(haupt ? Typeface.DEFAULT_BOLD
                : Typeface.DEFAULT);
        btn.setMinHeight(Style.dpi(this, 52));
        btn.setBackground(haupt
                ? Style.pill(this, 0xFF66D9E7, 0xFF66D9E7)
                : Style.pill(this, 0xD90D1A30,
                0x8066D9E7));
        // A plain TextView is made clickable and focusable so it also takes focus from a keyboard
        // or D-pad like a button.
        btn.setClickable(true);
        btn.setFocusable(true);
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Style.dpi(this, 12);
        root.addView(btn, lp);
        return btn;
    }
}
