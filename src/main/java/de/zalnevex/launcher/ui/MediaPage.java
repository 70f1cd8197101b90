/*
 * Builds a full-screen overlay page with a heading, a live clock and date, a search field and two
 * shortcut tiles, and reports what the user does through Callbacks. The host adds the view, then
 * calls animateOpen to slide it in from the left. close slides it back out and removes it from its
 * parent once the animation ends. onInterceptTouchEvent watches for a leftward drag and takes over
 * the gesture; onTouchEvent then drags the page with the finger and, on release, either calls
 * close or snaps back. The fields downX, downY and swiping carry the gesture state between those
 * two methods.
 */
package de.zalnevex.launcher.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextClock;
import android.widget.TextView;

import de.zalnevex.launcher.R;

/** Page that slides in from the left edge over the home page: a title, the time and date, a search
 *  field, and shortcut tiles for designs and wallpapers. A leftward swipe closes it again. */
public final class MediaPage extends FrameLayout {

    public interface Callbacks {
        /** Search query entered in the search field. */
        void onMediaSearch(String query);
        /** Tile chosen: {@code design} or {@code hintergruende}. */
        void onMediaTile(String action);
        /** The page is being closed (animation started). */
        void onMediaClosed(MediaPage page);
    }

    private final Callbacks cb;
    private final LinearLayout content;
    private final EditText search;
    /**
     * Minimum leftward travel in pixels before a drag counts as a swipe, so taps and small
     * movements still reach the children.
     */
    private final int slop;
    private float downX;
    private float downY;
    /**
     * Set once a leftward swipe has been recognised; onTouchEvent only moves the page while it is
     * true.
     */
    private boolean swiping;
    /**
     * Latched by close so that a repeated close call neither notifies the host again nor starts
     * another slide-out animation.
     */
    private boolean closing;

    public MediaPage(Context ctx, Callbacks cb, int topInset, int bottomInset) {
        super(ctx);
        this.cb = cb;
        slop = ViewConfiguration.get(ctx).getScaledTouchSlop();
        // Mostly opaque surface over the home page.
        setBackgroundColor(0xE6081022);
        // Clickable so that touches no child handles are consumed here rather than falling through
        // to the view beneath, and so that onTouchEvent receives the rest of the gesture.
        setClickable(true);

        content = new LinearLayout(ctx);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = Style.dpi(ctx, 24);
        // The caller's insets are added to the padding so the content stays clear of whatever
        // covers the top and bottom edges.
        content.setPadding(pad, topInset + Style.dpi(ctx, 28), pad, bottomInset + pad);
        addView(content, new LayoutParams(-1, -1));

        // Title.
        TextView titel = new TextView(ctx);
        titel.setText(R.string.nll_media_title);
        titel.setTextColor(0xFF66D9E7);
        titel.setTextSize(15);
        titel.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        content.addView(titel);

        // Time and date, live via TextClock.
        TextClock clock = new TextClock(ctx);
        clock.setFormat24Hour("HH:mm");
        clock.setFormat12Hour("h:mm");
        clock.setTextColor(0xFFEDF5FF);
        clock.setTextSize(56);
        clock.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        content.addView(clock);
        TextClock date = new TextClock(ctx);
        date.setFormat24Hour("EEEE, d. MMMM");
        date.setFormat12Hour("EEEE, d. MMMM");
        date.setTextColor(0xFFA8BAD3);
        date.setTextSize(16);
        content.addView(date);

        // Search field in a glass pill.
        FrameLayout searchBox = new FrameLayout(ctx);
        searchBox.setBackground(Style.pill(ctx, 0xCC0D1A30, 0x5966D9E7));
        search = new EditText(ctx);
        search.setBackground(null);
        search.setHint(R.string.nll_media_search);
        search.setHintTextColor(0xFF7F93AD);
        search.setTextColor(0xFFEDF5FF);
        search.setTextSize(15);
        search.setSingleLine(true);
        search.setInputType(InputType.TYPE_CLASS_TEXT);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setPadding(Style.dpi(ctx, 18), 0, Style.dpi(ctx, 18), 0);
        search.setGravity(Gravity.CENTER_VERTICAL);
        // Every editor action is consumed by returning true. Only a non-blank trimmed query hides
        // the keyboard and reaches the host, so a query of only spaces does nothing and leaves the
        // keyboard open.
        search.setOnEditorActionListener((v, action, e) -> {
            String query = search.getText().toString().trim();
            if (!query.isEmpty()) {
                hideKeyboard();
                cb.onMediaSearch(query);
            }
            return true;
        });
        searchBox.addView(search, new LayoutParams(-1, -1));
        LinearLayout.LayoutParams sLp = new LinearLayout.LayoutParams(-1, Style.dpi(ctx, 48));
        sLp.topMargin = Style.dpi(ctx, 24);
        content.addView(searchBox, sLp);

        // Shortcut tiles.
        LinearLayout tiles = new LinearLayout(ctx);
        tiles.setOrientation(LinearLayout.HORIZONTAL);
        tiles.addView(tile(ctx, R.drawable.nll_ic_designs, R.string.nll_menu_designs, "design"), tileLp(ctx, false));
        tiles.addView(tile(ctx, R.drawable.nll_ic_hintergrund, R.string.nll_media_wallpapers, "hintergruende"),
                tileLp(ctx, true));
        LinearLayout.LayoutParams tLp = new LinearLayout.LayoutParams(-1, Style.dpi(ctx, 104));
        tLp.topMargin = Style.dpi(ctx, 20);
        content.addView(tiles, tLp);

        // Hint.
        TextView hint = new TextView(ctx);
        hint.setText(R.string.nll_media_hint);
        hint.setTextColor(0xFF7F93AD);
        hint.setTextSize(13);
        LinearLayout.LayoutParams hLp = new LinearLayout.LayoutParams(-1, -2);
        hLp.topMargin = Style.dpi(ctx, 22);
        content.addView(hint, hLp);
    }

    private static LinearLayout.LayoutParams tileLp(Context ctx, boolean last) {
        // Zero width with weight 1 makes the two tiles split the row equally. Only the first tile
        // gets a 12dp right margin, so the gap falls between the tiles and not at the right edge.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1f);
        if (!last) lp.rightMargin = Style.dpi(ctx, 12);
        return lp;
    }

    private LinearLayout tile(Context ctx, int icon, int label, String action) {
        LinearLayout t = new LinearLayout(ctx);
        t.setOrientation(LinearLayout.VERTICAL);
        t.setGravity(Gravity.CENTER);
        t.setBackground(Style.card(ctx, 22, 0xC8));
        ImageView img = new ImageView(ctx);
        img.setImageResource(icon);
        img.setColorFilter(0xFF66D9E7);
        int s = Style.dpi(ctx, 30);
        t.addView(img, new LinearLayout.LayoutParams(s, s));
        TextView tx = new TextView(ctx);
        tx.setText(label);
        tx.setTextColor(0xFFEDF5FF);
        tx.setTextSize(13.5f);
        tx.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(-2, -2);
        tl.topMargin = Style.dpi(ctx, 8);
        t.addView(tx, tl);
        t.setClickable(true);
        // onMediaTile receives the action string passed in here, so the host tells the tiles apart
        // by design and hintergruende.
        t.setOnClickListener(v -> cb.onMediaTile(action));
        return t;
    }

    /** Slides the page in from the left screen edge. */
    public void animateOpen() {
        // Starts one full display width to the left, taken from the display metrics because the
        // view may not be measured yet when this is called.
        setTranslationX(-getResources().getDisplayMetrics().widthPixels);
        animate().translationX(0).setDuration(240)
                .setInterpolator(new DecelerateInterpolator(1.8f)).start();
    }

    /** Slides the page back out and removes it. */
    public void close() {
        if (closing) return;
        closing = true;
        hideKeyboard();
        // The host is notified when the slide starts, before the view is detached.
        cb.onMediaClosed(this);
        // Math.max keeps the target at least one pixel off-screen when the view still has width
        // zero, for example before layout.
        animate().translationX(-Math.max(getWidth(), 1)).setDuration(200)
                .withEndAction(() -> {
                    ViewGroup parent = (ViewGroup) getParent();
                    // The parent check keeps removal harmless if the host has already detached the
                    // page during the animation.
                    if (parent != null) parent.removeView(this);
                }).start();
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A leftward swipe closes the page; other gestures go to the children.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: downX = ev.getRawX(); downY = ev.getY(); swiping = false; break;
            case MotionEvent.ACTION_MOVE: {
                float dx = ev.getRawX() - downX;
                float dy = ev.getY() - downY;
                // Intercepts only a leftward, mostly horizontal move. With a slop of 24 px, dx =
                // -40 and dy = 20 passes because 40 > 26, but dy = 35 fails because 40 < 45.5.
                // Returning true sends the rest of the gesture to onTouchEvent.
                if (dx < -slop && Math.abs(dx) > Math.abs(dy) * 1.3f) { swiping = true; return true; }
                break;
            }
        }
        return false;
    }

    @Override public boolean onTouchEvent(MotionEvent ev) {
        float dx = ev.getRawX() - downX;
        switch (ev.getActionMasked()) {
            // Reached when no child took the down event, such as a press on empty space, so the
            // start point is recorded here instead.
            case MotionEvent.ACTION_DOWN: downX = ev.getRawX(); downY = ev.getY(); return true;
            case MotionEvent.ACTION_MOVE:
                if (!swiping && dx < -slop) swiping = true;
                // Math.min keeps the page at or left of its open position, so dragging right past
                // the start point never moves it further right.
                if (swiping) setTranslationX(Math.min(0, dx));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A release closes the page only when it was swiped beyond a fifth of its width.
                // On a page 1080 px wide, that means any dx below -216; otherwise the page
                // animates back to zero.
                if (swiping && dx < -getWidth() * 0.2f) close();
                else animate().translationX(0).setDuration(150).start();
                swiping = false;
                return true;
            default:
                return true;
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = getContext().getSystemService(InputMethodManager.class);
        if (imm != null) imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }
}
