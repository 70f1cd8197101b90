/*
 * Shows a folder as a card over a dimmed full-screen backdrop. The card holds a header with a
 * colour button, an editable name and a plus button, a colour palette that starts hidden, and a
 * horizontally paged grid of the folder's children with page dots. setChildren builds pages of
 * spalten × reihen cells whose width comes from the card. A layout listener resizes the pages when
 * the card's width changes. The inner SeitenScroll snaps to a page when the finger is lifted.
 * aktuelleSeite is shared by SeitenScroll, setChildren and the resize, and all three read it to
 * keep the same page in view. A tap on the backdrop, close() or closeNow() reports a changed name
 * and then removes the view. The closing flag makes sure this happens only once.
 */
package de.zalnevex.launcher.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.zalnevex.launcher.R;
import de.zalnevex.launcher.model.ItemInfo;
import de.zalnevex.launcher.model.OrdnerFarben;
import de.zalnevex.launcher.model.OrdnerRaster;

import java.util.List;

/**
 * Ordner = Mini-Homescreen in einer Karte.
 * Scrollt horizontal mit Einrasten auf Seiten.
 */
public final class FolderView extends FrameLayout {

    /** Was der Ordner von außen braucht. */
    public interface Callbacks {
        void bindFolderChild(ItemInfo child, IconView iv);
        void onFolderChildClick(ItemInfo child, IconView iv);
        /** true = Langdruck behandelt. */
        boolean onFolderChildLongClick(ItemInfo child, IconView iv);

        void onFolderRenamed(ItemInfo folder, String name);
        /** Plus in der Kopfleiste. */
        default void onFolderAdd(ItemInfo folder) {}
        /** Farbe aus der Palette gewählt. */
        default void onFolderColor(ItemInfo folder, int farbe) {}
        void onFolderClosed(FolderView view);
    }

    public final ItemInfo folder;
    private final Callbacks cb;

    private final LinearLayout card;
    private final GradientDrawable tintLayer;
    private final EditText title;
    private final LinearLayout seitenBox;
    private PageIndicator punkte;

    // Farbpalette unter der Kopfleiste
    private LinearLayout palette;
    /**
     * Page count, set by setChildren from OrdnerRaster.seiten. It is 1 before any children are
     * set, and SeitenScroll passes it as the page limit.
     */
    private int seiten = 1;
    /**
     * Current page index. It is written on each snap and reused by setChildren and
     * seitenBreitenAnpassen to restore the scroll position.
     */
    private int aktuelleSeite;

    private boolean closing;

    public FolderView(Context ctx, ItemInfo folder, Callbacks cb) {
        super(ctx);
        this.folder = folder;
        this.cb = cb;
        // The root view is the dimmed backdrop, and any click that reaches it closes the folder.
        setBackgroundColor(0x99050A16);
        setClickable(true);
        setOnClickListener(v -> close());

        // Karte
        card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        tintLayer = new GradientDrawable();
        tintLayer.setCornerRadius(Style.dp(ctx, 28f));
        // tintLayer lies over the card drawable with the same corner radius of 28, so applyColor
        // can recolour only this layer and the tint follows the card's rounded corners.
        card.setBackground(new LayerDrawable(new Drawable[]{
                Style.card(ctx, 28f, 242), tintLayer}));
        card.setElevation(Style.dp(ctx, 16f));
        int pad = Style.dpi(ctx, 16);
        card.setPadding(pad, pad, pad, pad);
        // Because the card consumes its own taps, they never reach the backdrop's close listener.
        card.setClickable(true); // Klicks in der Karte schließen NICHT

        LayoutParams cp = new LayoutParams(-1, -2, Gravity.CENTER);
        int margin = Style.dpi(ctx, 24);
        cp.setMargins(margin, margin, margin, margin);
        addView(card, cp);
        Kanten.polstern(this, this, 0);

        // Name
        title = new EditText(ctx);
        title.setBackground(null);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(0xFF66D9E7);
        title.setHintTextColor(0xFF7F93AD);
        title.setHint(R.string.nll_folder_name_hint);
        title.setTextSize(20f);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        title.setShadowLayer(Style.dp(ctx, 10f), 0, 0, 0xFF66D9E7);
        title.setSingleLine(true);
        title.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        title.setImeOptions(EditorInfo.IME_ACTION_DONE);
        title.setText(folder.title);
        // Done only hides the keyboard and drops focus. It returns true to consume the action. The
        // new name is not reported here but in close() or closeNow().
        title.setOnEditorActionListener((v, actionId, event) -> {
            hideKeyboard();
            title.clearFocus();
            return true;
        });

        // Kopfleiste: Farbe links, Plus rechts, der Name steht dazwischen.
        LinearLayout head = new LinearLayout(ctx);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        int kopf = Style.dpi(ctx, 40);

        ImageView farbKnopf = headerButton(ctx, R.drawable.nll_ic_farbe, R.string.nll_folder_color);
        // palette is assigned further down in the constructor. The listener only reads it when
        // clicked, which is after construction.
        farbKnopf.setOnClickListener(v -> palette.setVisibility(
                palette.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        head.addView(farbKnopf, new LinearLayout.LayoutParams(kopf, kopf));

        head.addView(title, new LinearLayout.LayoutParams(0, -2, 1f));

        ImageView plus = headerButton(ctx, R.drawable.nll_ic_plus, R.string.nll_folder_add);
        plus.setOnClickListener(v -> cb.onFolderAdd(folder));
        head.addView(plus, new LinearLayout.LayoutParams(kopf, kopf));

        card.addView(head, new LinearLayout.LayoutParams(-1, -2));

        // Farbpalette, zunächst zu
        palette = new LinearLayout(ctx);
        palette.setOrientation(LinearLayout.HORIZONTAL);
        palette.setGravity(Gravity.CENTER);
        palette.setVisibility(View.GONE);
        int sw = Style.dpi(ctx, 30);
        int sp = Style.dpi(ctx, 5);
        // One swatch per entry in OrdnerFarben.FARBEN. The description reads
        // R.array.nll_folder_colors at the same index, so that array needs at least as many
        // entries as FARBEN.
        for (int i = 0; i < OrdnerFarben.FARBEN.length; i++) {
            View v = new View(ctx);
            GradientDrawable g = new GradientDrawable();
            g.setShape(GradientDrawable.OVAL);
            int farbe = OrdnerFarben.farbe(i);
            // A colour value of 0 is drawn as a dark fill with a light outline instead of the
            // colour itself.
            g.setColor(farbe == 0 ? 0xFF0D1A30 : farbe);
            g.setStroke(Style.dpi(ctx, 2), farbe == 0 ? 0xFFA8BAD3 : 0x55FFFFFF);
            v.setBackground(g);
            v.setContentDescription(
                    ctx.getResources().getStringArray(R.array.nll_folder_colors)[i]);
            // The loop variable is copied because the lambda needs an effectively final value.
            int idx = i;
            v.setOnClickListener(x -> {
                // The tint is applied locally first, so the card changes right away, and then the
                // callback is told.
                applyColor(idx);
                cb.onFolderColor(folder, idx);
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(sw, sw);
            lp.setMargins(sp, sp, sp, sp);
            palette.addView(v, lp);
        }
        card.addView(palette, new LinearLayout.LayoutParams(-1, -2));

        // Starts with the folder's stored colour index.
        applyColor(folder.color);

        // Seiten
        scroll = new SeitenScroll(ctx);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setOverScrollMode(OVER_SCROLL_NEVER);
        seitenBox = new LinearLayout(ctx);
        seitenBox.setOrientation(LinearLayout.HORIZONTAL);
        scroll.addView(seitenBox);
        LinearLayout.LayoutParams sclp = new LinearLayout.LayoutParams(-1, -2);
        sclp.topMargin = Style.dpi(ctx, 8);
        card.addView(scroll, sclp);

        punkte = new PageIndicator(ctx);
        punkte.setVisibility(View.GONE);
        card.addView(punkte, new LinearLayout.LayoutParams(-1, Style.dpi(ctx, 18)));

        // Seitenbreiten nachziehen, sobald sich die Breite der Karte ändert
        card.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            // Only a change in width matters, and the resize is posted so the pages get new
            // LayoutParams after the current layout pass rather than during it.
            if (r - l != or - ol) post(this::seitenBreitenAnpassen);
        });
    }

    private static ImageView headerButton(Context ctx, int icon, int textRes) {
        ImageView v = new ImageView(ctx);
        v.setImageResource(icon);
        v.setColorFilter(0xFFEDF5FF);
        int pad = Style.dpi(ctx, 8);
        v.setPadding(pad, pad, pad, pad);
        v.setContentDescription(ctx.getString(textRes));
        v.setBackground(Style.pill(ctx, 0x33193B56, 0x3366D9E7));
        v.setClickable(true);
        return v;
    }

    /** Tönt die Karte und färbt den Namen in der gewählten Ordnerfarbe. */
    public void applyColor(int idx) {
        tintLayer.setColor(OrdnerFarben.getoent(idx, 56));
        int c = OrdnerFarben.farbe(idx);
        // When the colour is 0 the name falls back to the same cyan used in the constructor.
        title.setTextColor(c == 0 ? 0xFF66D9E7 : c);
        title.setShadowLayer(Style.dp(getContext(), 10f), 0, 0, c == 0 ? 0xFF66D9E7 : c);
    }

    // ── Seiten ───────────────────────────────────────────────────

    private SeitenScroll scroll;

    public void setChildren(List<ItemInfo> children, int iconSize, boolean labels,
                            int spalten, int reihen) {
        seitenBox.removeAllViews();
        // Clamped to at least 1 so that i % perPage and i % spalten below never divide by zero.
        spalten = Math.max(1, spalten);
        reihen = Math.max(1, reihen);
        // The cell grows when labels are shown. If iconSize is 120 and dpi(36) is 72, a cell is
        // 192. Without labels, with dpi(20) at 40, it is 160.
        int pad = labels ? Style.dpi(getContext(), 36) : Style.dpi(getContext(), 20);
        int cell = iconSize + pad;
        int perPage = spalten * reihen;
        seiten = OrdnerRaster.seiten(children.size(), spalten, reihen);
        int sichtbar = OrdnerRaster.sichtbareReihen(children.size(), spalten, reihen);
        // Die Breite kennt die Karte hier oft noch nicht; seitenBreitenAnpassen zieht nach.
        int seitenBreite = seitenBreite();

        LinearLayout page = null;
        LinearLayout line = null;
        for (int i = 0; i < children.size(); i++) {
            // A new page starts every perPage children. With spalten 3 and reihen 3, children 0, 9
            // and 18 open pages.
            if (i % perPage == 0) {
                page = new LinearLayout(getContext());
                page.setOrientation(LinearLayout.VERTICAL);
                seitenBox.addView(page, new LinearLayout.LayoutParams(
                        seitenBreite, cell * sichtbar));
            }
            // perPage is a multiple of spalten, so every page start is also a row start and a row
            // never spans two pages.
            if (i % spalten == 0) {
                line = new LinearLayout(getContext());
                line.setOrientation(LinearLayout.HORIZONTAL);
                page.addView(line, new LinearLayout.LayoutParams(-1, cell));
            }
            ItemInfo it = children.get(i);
            IconView iv = new IconView(getContext());
            iv.item = it;
            iv.setIconSize(iconSize);
            cb.bindFolderChild(it, iv);
            iv.setOnClickListener(v -> cb.onFolderChildClick(it, iv));
            iv.setOnLongClickListener(v -> cb.onFolderChildLongClick(it, iv));
            // Gleichmäßige Zellen
            line.addView(iv, new LinearLayout.LayoutParams(0, cell, 1f));
        }
        // Die letzte Reihe auffüllen, sonst zieht sie sich zusammen
        if (line != null) {
            // Pads the last row with empty views so its icons keep the same widths as in full
            // rows. With spalten 4 and one icon left, (4 - 1 % 4) % 4 = 3 spacers. With a full
            // row, (4 - 4 % 4) % 4 = 4, which is not below the limit, hence the outer % 4 giving
            // 0.
            int fehlend = (spalten - line.getChildCount() % spalten) % spalten;
            for (int i = 0; i < fehlend; i++) {
                line.addView(new View(getContext()),
                        new LinearLayout.LayoutParams(0, cell, 1f));
            }
        }

        // Höhe des Rasters
        ViewGroup.LayoutParams sp = scroll.getLayoutParams();
        sp.height = cell * sichtbar;
        scroll.setLayoutParams(sp);

        punkte.setCount(seiten);
        punkte.setVisibility(seiten > 1 ? View.VISIBLE : View.GONE);
        // Keeps the page index valid when children shrink. If the view was on page index 2 and
        // only 2 pages remain, it moves to 1.
        aktuelleSeite = Math.min(aktuelleSeite, seiten - 1);
        punkte.setPosition(aktuelleSeite);
        int ziel = aktuelleSeite;
        // Posted so the scroll runs after the new pages are laid out. seitenBreite() is read again
        // at that point instead of reusing the possibly 0 value from above.
        scroll.post(() -> scroll.scrollTo(ziel * seitenBreite(), 0));
    }

    /** Breite einer Seite aus der Karte, oder 0, solange sie unbekannt ist. */
    private int seitenBreite() {
        // The usable width is the card's width minus its left and right padding.
        int breite = card.getWidth() - card.getPaddingLeft() - card.getPaddingRight();
        if (breite > 0) return breite;
        android.view.ViewGroup.LayoutParams clp = card.getLayoutParams();
        // Before the first layout only a fixed positive width counts. MATCH_PARENT and
        // WRAP_CONTENT are negative and fall through to 0.
        if (clp != null && clp.width > 0) {
            return clp.width - card.getPaddingLeft() - card.getPaddingRight();
        }
        return 0;
    }

    private void seitenBreitenAnpassen() {
        int breite = seitenBreite();
        // Nothing is resized until the width is known. The layout listener calls this again later.
        if (breite <= 0) return;
        for (int i = 0; i < seitenBox.getChildCount(); i++) {
            View v = seitenBox.getChildAt(i);
            android.view.ViewGroup.LayoutParams lp = v.getLayoutParams();
            // setLayoutParams is only called for pages whose width really changed, which avoids
            // extra layout requests.
            if (lp.width != breite) {
                lp.width = breite;
                v.setLayoutParams(lp);
            }
        }
        // After a resize, the current page is scrolled into view again at the new width.
        scroll.scrollTo(aktuelleSeite * breite, 0);
    }

    // ── Öffnen / Schließen ───────────────────────────────────────

    public void animateOpen(Rect from) {
        card.setAlpha(0f);
        card.setScaleX(0.6f);
        card.setScaleY(0.6f);
        setAlpha(0f);
        // Posted so the card already has its size and position when the pivot is computed.
        post(() -> {
            // Die Karte wächst aus dem Punkt, von dem aus geöffnet wurde
            if (from != null && card.getWidth() > 0) {
                // The pivot is the opening point relative to the card, clamped to the card. With
                // from.centerX() 100 and card.getLeft() 24, the pivot is 76. A point to the left
                // of the card gives 0.
                card.setPivotX(Math.max(0, Math.min(card.getWidth(), from.centerX() - card.getLeft())));
                card.setPivotY(Math.max(0, Math.min(card.getHeight(), from.centerY() - card.getTop())));
            }
            animate().alpha(1f).setDuration(160).start();
            card.animate().alpha(1f).scaleX(1f).scaleY(1f)
                    .setDuration(200).setInterpolator(new DecelerateInterpolator(1.8f)).start();
        });
    }

    public void close() {
        // close and closeNow share this flag, so whichever runs first wins and a second call does
        // nothing.
        if (closing) return;
        closing = true;
        hideKeyboard();
        String neuer = title.getText().toString().trim();
        // A null folder title is compared as "", so an untouched empty field reports no rename.
        // The trimmed text is what gets passed on.
        if (!neuer.equals(folder.title == null ? "" : folder.title)) {
            cb.onFolderRenamed(folder, neuer);
        }
        // The view is removed only at the end of the fade, and the parent is looked up at that
        // moment.
        animate().alpha(0f).setDuration(140).withEndAction(() -> {
            ViewGroup p = (ViewGroup) getParent();
            if (p != null) p.removeView(this);
        }).start();
        card.animate().scaleX(0.85f).scaleY(0.85f).setDuration(140).start();
        // The callback fires right away, before the fade ends. isClosing tells callers that the
        // view is already on its way out.
        cb.onFolderClosed(this);
    }

    /** Schließt sofort, ohne Animation. */
    public void closeNow() {
        if (closing) return;
        closing = true;
        hideKeyboard();
        String neuer = title.getText().toString().trim();
        if (!neuer.equals(folder.title == null ? "" : folder.title)) {
            cb.onFolderRenamed(folder, neuer);
        }
        // Hidden at once, so the view does not show during the short wait before it is removed.
        setVisibility(View.GONE);
        // The parent is captured before the callback runs, so the posted removal still has a
        // target.
        ViewGroup p = (ViewGroup) getParent();
        cb.onFolderClosed(this);
        // Entfernen erst im nächsten Durchlauf
        if (p != null) p.post(() -> p.removeView(this));
    }

    public boolean isClosing() {
        return closing;
    }

    private void hideKeyboard() {
        InputMethodManager im = getContext().getSystemService(InputMethodManager.class);
        if (im != null) im.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /** Einrasten auf Seiten, Geschwindigkeit mitnehmen */
    private final class SeitenScroll extends HorizontalScrollView {
        private VelocityTracker vt;

        SeitenScroll(Context ctx) {
            super(ctx);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // Beim Loslassen oder Abbrechen auf eine Seite einrasten
            if (vt == null) vt = VelocityTracker.obtain();
            vt.addMovement(e);
            int a = e.getActionMasked();
            if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) {
                // A unit of 1000 gives the velocity in pixels per second.
                vt.computeCurrentVelocity(1000);
                float v = vt.getXVelocity();
                vt.recycle();
                vt = null;
                int breite = seitenBreite();
                // The snap target comes from OrdnerRaster.einrasten using the scroll offset, the
                // page width, the velocity, a threshold of four times the system's minimum fling
                // velocity, and the page count.
                int zielSeite = OrdnerRaster.einrasten(getScrollX(), breite, v,
                        ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity() * 4f,
                        seiten);
                // Stored so that setChildren and seitenBreitenAnpassen later keep this page in
                // view.
                aktuelleSeite = zielSeite;
                punkte.setPosition(zielSeite);
                smoothScrollTo(zielSeite * breite, 0);
                // The release is consumed here and not passed to HorizontalScrollView, which does
                // its own release handling.
                return true;
            }
            return super.onTouchEvent(e);
        }

        @Override
        public void fling(int velocityX) {
            // Wir rasten ein, statt das Gewische auszurollen
        }
    }
}
