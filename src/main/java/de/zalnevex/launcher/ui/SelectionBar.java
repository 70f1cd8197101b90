/*
 * Builds a hidden two-row toolbar: a top card with a close button and a count, and a second card
 * with four action cells, each forwarding to one Callbacks method. The host calls layoutFor to
 * place both rows below its top inset, update to set the count and which actions are visible and
 * enabled, and show or hide to fade the whole bar. Callbacks can be set at any time after
 * construction, and taps are ignored until then.
 */
package de.zalnevex.launcher.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.zalnevex.launcher.R;

/** Floating toolbar over the home surface for marked tiles / folders.
 *
 *  <p>Two rows near the top that fade in together:
 *  <ol>
 *    <li>the close action, followed by the selection count;</li>
 *    <li>the actions, each labelled and given an equal share of the width.</li>
 *  </ol>
 */
public final class SelectionBar extends FrameLayout {

    public interface Callbacks {
        void onSelectionClose();
        void onSelectionRemove();
        void onSelectionAddHome();
        void onSelectionUninstall();
        void onSelectionFolder();
    }

    private final LinearLayout top;
    private final TextView count;
    private final LinearLayout bottom;
    private final View folder;
    private final View remove;
    private final View addHome;
    private final View uninstall;
    /**
     * Set through setCallbacks and possibly null; the close handler and every action cell check it
     * before calling.
     */
    private Callbacks callbacks;

    public SelectionBar(Context ctx) {
        super(ctx);

        // Top row: close button, then the count.
        top = new LinearLayout(ctx);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setBackground(Style.card(ctx, 22, 235));
        top.setElevation(Style.dp(ctx, 6));
        // Clickable so that taps on the card's padding are consumed rather than reaching the
        // surface behind it.
        top.setClickable(true);
        int inset = Style.dpi(ctx, 6);
        top.setPadding(inset, inset, Style.dpi(ctx, 16), inset);

        ImageView close = new ImageView(ctx);
        close.setImageResource(R.drawable.nll_ic_schliessen);
        close.setImageTintList(ColorStateList.valueOf(0xFFEDF5FF));
        int pad = Style.dpi(ctx, 10);
        close.setPadding(pad, pad, pad, pad);
        close.setBackgroundResource(R.drawable.nll_row);
        close.setContentDescription(ctx.getString(R.string.nll_sel_close));
        close.setOnClickListener(v -> { if (callbacks != null) callbacks.onSelectionClose(); });
        top.addView(close, new LinearLayout.LayoutParams(Style.dpi(ctx, 44), Style.dpi(ctx, 44)));

        count = new TextView(ctx);
        count.setTextColor(0xFFEDF5FF);
        count.setTextSize(16);
        count.setTypeface(Typeface.DEFAULT_BOLD);
        // Zero width with weight 1 lets the count take the rest of the row after the fixed 44dp
        // close button.
        LinearLayout.LayoutParams cLp = new LinearLayout.LayoutParams(0, -2, 1f);
        cLp.leftMargin = Style.dpi(ctx, 6);
        top.addView(count, cLp);

        FrameLayout.LayoutParams topLp = new FrameLayout.LayoutParams(-1, -2, Gravity.TOP);
        topLp.leftMargin = topLp.rightMargin = Style.dpi(ctx, 12);
        addView(top, topLp);

        // Bottom row: equal-width columns, icon over a label.
        bottom = new LinearLayout(ctx);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        bottom.setBackground(Style.card(ctx, 22, 235));
        bottom.setElevation(Style.dp(ctx, 6));
        bottom.setClickable(true);
        bottom.setPadding(inset, inset, inset, inset);

        // These lambdas call callbacks without a null check; the cell's click listener only runs
        // them while callbacks is set.
        folder = button(R.drawable.nll_ic_ordner, R.string.nll_sel_folder,
                () -> callbacks.onSelectionFolder());
        remove = button(R.drawable.nll_ic_entfernen, R.string.nll_menu_remove,
                () -> callbacks.onSelectionRemove());
        addHome = button(R.drawable.nll_ic_start_hinzu, R.string.nll_menu_add_home,
                () -> callbacks.onSelectionAddHome());
        uninstall = button(R.drawable.nll_ic_papierkorb, R.string.nll_menu_uninstall,
                () -> callbacks.onSelectionUninstall());

        for (View b : new View[]{folder, remove, addHome, uninstall}) {
            bottom.addView(b, new LinearLayout.LayoutParams(0, -2, 1f));
        }
        // Both rows are anchored at the top, and layoutFor later gives the bottom row a larger top
        // margin so it sits below the top row.
        FrameLayout.LayoutParams botLp = new FrameLayout.LayoutParams(-1, -2, Gravity.TOP);
        botLp.leftMargin = botLp.rightMargin = Style.dpi(ctx, 12);
        addView(bottom, botLp);

        // Starts gone, so the first show fades it in from zero alpha.
        setVisibility(GONE);
    }

    public void setCallbacks(Callbacks cb) { this.callbacks = cb; }

    /** One action cell: icon above a label. */
    private View button(int icon, int label, Runnable act) {
        Context ctx = getContext();
        LinearLayout cell = new LinearLayout(ctx);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        cell.setBackgroundResource(R.drawable.nll_row);
        cell.setPadding(Style.dpi(ctx, 2), Style.dpi(ctx, 8), Style.dpi(ctx, 2), Style.dpi(ctx, 8));

        ImageView i = new ImageView(ctx);
        i.setImageResource(icon);
        i.setImageTintList(ColorStateList.valueOf(0xFFEDF5FF));
        int s = Style.dpi(ctx, 24);
        cell.addView(i, new LinearLayout.LayoutParams(s, s));

        TextView t = new TextView(ctx);
        t.setText(label);
        t.setTextColor(0xFFEDF5FF);
        t.setTextSize(11.5f);
        t.setGravity(Gravity.CENTER_HORIZONTAL);
        // Up to two lines for longer labels.
        t.setMaxLines(2);
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(-1, -2);
        tl.topMargin = Style.dpi(ctx, 5);
        cell.addView(t, tl);

        cell.setContentDescription(ctx.getString(label));
        // Runs the action only while callbacks is set and the cell is enabled, so a cell greyed
        // out by update stays inert.
        cell.setOnClickListener(v -> { if (callbacks != null && v.isEnabled()) act.run(); });
        return cell;
    }

    /** Positions both rows below the given top inset; values are in pixels. */
    public void layoutFor(int topInset, int stripHeight) {
        FrameLayout.LayoutParams tp = (FrameLayout.LayoutParams) top.getLayoutParams();
        tp.topMargin = topInset + Style.dpi(getContext(), 8);
        top.setLayoutParams(tp);
        FrameLayout.LayoutParams bp = (FrameLayout.LayoutParams) bottom.getLayoutParams();
        // Reserves 56dp for the top row, which is the 44dp close button plus 6dp padding above and
        // below, and then adds an 8dp gap. At density 2 with topInset 60, the top row's margin is
        // 76 px and the bottom row's is 76 + 112 + 16 = 204 px.
        bp.topMargin = tp.topMargin + Style.dpi(getContext(), 56) + Style.dpi(getContext(), 8);
        bottom.setLayoutParams(bp);
    }

    /**
     * hasOrphans swaps remove for addHome, so exactly one of the two is shown; folder stays
     * visible and uninstall's visibility is left as is. Remove and addHome need at least one
     * selected item, folder needs folderOk, and all three are disabled when selectionEmpty is
     * true, while uninstall depends only on uninstallOk.
     */
    public void update(int selected, boolean hasOrphans, boolean folderOk, boolean uninstallOk,
                       boolean selectionEmpty) {
        // The plural form is chosen from selected, which is also the number inserted into the
        // text.
        count.setText(getResources().getQuantityString(R.plurals.nll_sel_count,
                selected, selected));
        folder.setVisibility(VISIBLE);
        remove.setVisibility(hasOrphans ? GONE : VISIBLE);
        addHome.setVisibility(hasOrphans ? VISIBLE : GONE);
        enable(folder, folderOk && !selectionEmpty);
        enable(remove, selected > 0 && !selectionEmpty);
        enable(addHome, selected > 0 && !selectionEmpty);
        enable(uninstall, uninstallOk);
    }

    private static void enable(View v, boolean enabled) {
        v.setEnabled(enabled);
        // Disabled cells are drawn at 35% opacity, so the state can be seen as well as being
        // enforced by the click listener.
        v.setAlpha(enabled ? 1f : 0.35f);
    }

    public void show() {
        // Repeated calls while visible do not restart the fade; they continue from the current alpha.
        animate().cancel();
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
            setAlpha(0f);
        }
        animate().alpha(1f).setDuration(160).start();
    }

    public void hide() {
        // The bar becomes GONE only once the fade finishes, and a show call before then cancels
        // that.
        animate().alpha(0f).setDuration(140).withEndAction(() -> setVisibility(GONE)).start();
    }
}
