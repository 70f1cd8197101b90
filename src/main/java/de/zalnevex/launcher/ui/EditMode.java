/*
 * Shows the overlay for editing the home screen: a top row with a delete-page and a set-home-page
 * button, a hint line, and a bottom bar of four equally wide items. Every button forwards its
 * click to the Callbacks set through setCallbacks, and a click is dropped while none is set. The
 * view starts GONE. show and hide fade it in and out. layoutFor places the parts against the
 * system insets, and update shows the page's state on the top buttons. pageFrame is a separate
 * static helper that builds the frame drawn around a page in this mode.
 */
package de.zalnevex.launcher.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.zalnevex.launcher.R;

/**
 * Bearbeitungsansicht des Startbildschirms.
 *  - oben: Seite löschen und die Startseite setzen.
 *  - unten: die Leiste mit Hintergrund, Designs, Widgets und Einstellungen.
 */
public final class EditMode extends FrameLayout {

    public static final float PIVOT_Y = 0.40f;
    public static final float SCALE = 0.68f;

    public interface Callbacks {
        void onWallpaperAndStyle();
        void onDesigns();
        void onWidgets();
        void onSettings();
        void onDeletePage();
        void onSetHomePage();
    }

    private final LinearLayout top;
    private final LinearLayout bar;
    private final TextView hint;
    private final ImageView home;
    private final ImageView trash;
    private Callbacks callbacks;

    public EditMode(Context context) {
        super(context);
        // Lets children draw outside their own bounds instead of being clipped by this layout.
        setClipChildren(false);

        // Oben: Seite löschen / Startseite.
        top = new LinearLayout(context);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER);
        trash = roundIcon(R.drawable.nll_ic_papierkorb, R.string.nll_edit_delete_page);
        trash.setOnClickListener(v -> { if (callbacks != null) callbacks.onDeletePage(); });
        home = roundIcon(R.drawable.nll_ic_haus, R.string.nll_edit_home_page);
        home.setOnClickListener(v -> { if (callbacks != null) callbacks.onSetHomePage(); });
        // One size, d, serves as the square size of both round buttons and as the height of the
        // top row.
        int d = Style.dpi(context, 44);
        top.addView(trash, new LinearLayout.LayoutParams(d, d));
        LinearLayout.LayoutParams hl = new LinearLayout.LayoutParams(d, d);
        hl.leftMargin = Style.dpi(context, 28);
        top.addView(home, hl);
        // MATCH_PARENT width and height d, pinned to the top. The top margin is set later in
        // layoutFor.
        addView(top, new FrameLayout.LayoutParams(-1, d, Gravity.TOP));

        // Hinweis über der Leiste
        hint = new TextView(context);
        hint.setTextColor(0xFFA8BAD3);
        hint.setTextSize(12f);
        hint.setGravity(Gravity.CENTER);
        hint.setText(R.string.nll_edit_hint);
        // The hint is pinned to the bottom like the bar. Its bottom margin in layoutFor lifts it
        // above the bar.
        addView(hint, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

        // Unten: die Leiste.
        bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setGravity(Gravity.CENTER);
        // These lambdas call callbacks without a check. barItem's click listener tests callbacks
        // for null before running them, so they never run while it is unset.
        bar.addView(barItem(R.drawable.nll_ic_hintergrund, R.string.nll_edit_wallpaper, () -> callbacks.onWallpaperAndStyle()), barLp());
        bar.addView(barItem(R.drawable.nll_ic_designs, R.string.nll_edit_designs, () -> callbacks.onDesigns()), barLp());
        bar.addView(barItem(R.drawable.nll_ic_widgets, R.string.nll_edit_widgets, () -> callbacks.onWidgets()), barLp());
        bar.addView(barItem(R.drawable.nll_ic_einstellungen, R.string.nll_edit_settings, () -> callbacks.onSettings()), barLp());
        addView(bar, new FrameLayout.LayoutParams(-1, Style.dpi(context, 76), Gravity.BOTTOM));

        // Stays hidden until show() is called.
        setVisibility(GONE);
    }

    public void setCallbacks(Callbacks cb) {
        callbacks = cb;
    }

    private LinearLayout.LayoutParams barLp() {
        // Width 0 with weight 1 makes the four items split the bar width equally. Height -1 fills
        // the bar.
        return new LinearLayout.LayoutParams(0, -1, 1f);
    }

    /** Rahmen um eine Seite in der Bearbeitungsansicht. */
    public static GradientDrawable pageFrame(Context ctx) {
        GradientDrawable g = new GradientDrawable();
        g.setCornerRadius(Style.dp(ctx, 26f));
        g.setColor(0x26090F20);
        // Math.max keeps the stroke at least 2 pixels wide even when the scaled 1.5 comes out
        // smaller.
        g.setStroke(Math.max(2, Style.dpi(ctx, 1.5f)), 0x9966D9E7);
        return g;
    }

    private ImageView roundIcon(int iconRes, int textRes) {
        ImageView v = new ImageView(getContext());
        v.setImageResource(iconRes);
        v.setImageTintList(ColorStateList.valueOf(0xFFEDF5FF));
        int pad = Style.dpi(getContext(), 10);
        v.setPadding(pad, pad, pad, pad);
        v.setBackground(Style.pill(getContext(), 0xCC0D1A30, 0x8066D9E7));
        // The round icons have no visible label, so the string resource becomes their
        // accessibility description.
        v.setContentDescription(getContext().getString(textRes));
        v.setClickable(true);
        v.setFocusable(true);
        return v;
    }

    private View barItem(int iconRes, int labelRes, Runnable action) {
        Context c = getContext();
        LinearLayout item = new LinearLayout(c);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER);
        item.setBackgroundResource(R.drawable.nll_row);
        item.setClickable(true);
        item.setFocusable(true);

        ImageView img = new ImageView(c);
        img.setImageResource(iconRes);
        img.setImageTintList(ColorStateList.valueOf(0xFFEDF5FF));
        int s = Style.dpi(c, 26);
        item.addView(img, new LinearLayout.LayoutParams(s, s));

        TextView label = new TextView(c);
        label.setText(labelRes);
        label.setTextColor(0xFFEDF5FF);
        label.setTextSize(12f);
        label.setGravity(Gravity.CENTER);
        label.setMaxLines(2);
        label.setShadowLayer(Style.dp(c, 3f), 0, 0, 0xCC000000);
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(-2, -2);
        ll.topMargin = Style.dpi(c, 6);
        item.addView(label, ll);

        // Dropping clicks while callbacks is null is what keeps the unguarded lambdas in the
        // constructor from failing.
        item.setOnClickListener(v -> { if (callbacks != null) action.run(); });
        return item;
    }

    /** Setzt die Abstände der oberen Knöpfe, der Leiste und des Hinweises nach den Insets. */
    public void layoutFor(int topInset, int bottomInset) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) top.getLayoutParams();
        // The top inset is reduced by Style.dpi(…, 52) and clamped at 0. If that value is 104 and
        // topInset is 150, the margin is 46. Any inset below 104 gives 0.
        lp.topMargin = Math.max(0, topInset - Style.dpi(getContext(), 52));
        top.setLayoutParams(lp);
        FrameLayout.LayoutParams bp = (FrameLayout.LayoutParams) bar.getLayoutParams();
        // Lifts the bar 8 units above the bottom inset.
        bp.bottomMargin = bottomInset + Style.dpi(getContext(), 8);
        bar.setLayoutParams(bp);

        // Hinweis über der Leiste; im Querformat ausgeblendet.
        FrameLayout.LayoutParams hp = (FrameLayout.LayoutParams) hint.getLayoutParams();
        // The bar is 76 tall and sits 8 above the inset, so it reaches 84. A margin of 88 leaves a
        // gap of 4 between the bar's top and the hint's bottom.
        hp.bottomMargin = bottomInset + Style.dpi(getContext(), 88);
        hint.setLayoutParams(hp);
        // The orientation is read on each call, so layoutFor has to run again after a rotation to
        // show or hide the hint.
        boolean landscape = getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        hint.setVisibility(landscape ? View.GONE : View.VISIBLE);
    }

    public void update(boolean isHome, boolean canDelete, boolean widgetFocus) {
        home.setImageResource(isHome ? R.drawable.nll_ic_haus_voll : R.drawable.nll_ic_haus);
        home.setImageTintList(ColorStateList.valueOf(isHome ? 0xFF66D9E7 : 0xFFEDF5FF));
        home.setSelected(isHome);
        home.setContentDescription(getContext().getString(
                isHome ? R.string.nll_edit_is_home : R.string.nll_edit_home_page));

        // A disabled view does not fire its click listener, so onDeletePage cannot be reached. The
        // alpha only dims the button.
        trash.setEnabled(canDelete);
        trash.setAlpha(canDelete ? 1f : 0.35f);

        // Die oberen Knöpfe werden ausgeblendet, behalten aber ihren Platz.
        top.setVisibility(widgetFocus ? View.INVISIBLE : View.VISIBLE);
    }

    public void show() {
        setVisibility(VISIBLE);
        // Alpha is reset to 0 so the fade always starts from fully transparent.
        setAlpha(0f);
        animate().alpha(1f).setDuration(200).start();
    }

    public void hide() {
        // setVisibility erst am Ende der Ausblendung
        animate().alpha(0f).setDuration(160).withEndAction(() -> setVisibility(GONE)).start();
    }
}
