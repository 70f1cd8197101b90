/*
 * Holds a list of page views and keeps only the current one attached as a child. Both setPages and
 * showPage go through attachCurrent, which detaches every other child, resets its translation and
 * alpha, and moves the current page over from any earlier parent. onInterceptTouchEvent watches
 * each gesture from ACTION_DOWN and claims it once horizontal movement passes the touch slop and
 * clearly outweighs vertical movement. onTouchEvent then drags the page, and on release either
 * switches the page through showPage or springs the page back. dispatchDraw paints a centred row
 * of dots over the children.
 */
package de.zalnevex.launcher.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import de.zalnevex.launcher.model.ItemInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Stapel aus Kacheln, von denen immer nur eine sichtbar ist. Ein waagerechter Wisch
 * (mit Zugfaktor) wechselt zur nächsten oder vorherigen Kachel, ein Punkteband
 * zeigt Position und Anzahl.
 */
public final class StackView extends FrameLayout {

    /** Wird bei jedem (auch animiertem) Seitenwechsel gerufen. */
    public interface Listener {
        /**
         * Called from showPage with the already wrapped index, after the new page is attached and
         * its slide-in has started; setPages does not call it.
         */
        void onStackPage(StackView stack, int index);
    }

    /**
     * Page views in display order; after attachCurrent only the one at index is a child of this
     * layout.
     */
    private final List<View> pages = new ArrayList<>();
    /**
     * Kept in [0, size) by floorMod whenever pages is non-empty, and 0 when it is empty.
     */
    private int index;
    private Listener listener;

    /**
     * Scaled touch slop: the horizontal distance in pixels that a move must exceed before it can
     * count as a swipe.
     */
    private final int slop;
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Pointer position recorded at ACTION_DOWN; onTouchEvent measures the drag from here.
     */
    private float downX, downY;
    /**
     * Set once onInterceptTouchEvent claims a gesture; while it is false, onTouchEvent moves
     * nothing.
     */
    private boolean swiping;

    public ItemInfo stack;

    public StackView(Context context) {
        super(context);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClipChildren(true);
        setWillNotDraw(false);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public int count() {
        return pages.size();
    }

    public int index() {
        return index;
    }

    public View current() {
        // Yields null when pages is empty, because index 0 then fails the size check.
        return (index >= 0 && index < pages.size()) ? pages.get(index) : null;
    }

    public void setPages(List<View> newPages, int startIndex) {
        pages.clear();
        pages.addAll(newPages);
        // floorMod rather than % so that a negative start wraps: -1 with 3 pages gives 2, and 5
        // gives 2.
        index = pages.isEmpty() ? 0 : Math.floorMod(startIndex, pages.size());
        attachCurrent();
    }

    private void attachCurrent() {
        View view = current();
        // Runs backwards so that removeViewAt(i) does not shift the children still to be visited.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child != view) {
                // Stops running slide or spring animations and clears their offset, so a detached
                // page shows up unshifted when it is attached again later.
                child.animate().cancel();
                child.setTranslationX(0f);
                child.setAlpha(1f);
                removeViewAt(i);
            }
        }
        // A view can have only one parent, so the page is taken out of its old group first;
        // addView would otherwise throw IllegalStateException.
        if (view != null && view.getParent() != this) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        if (view != null) {
            // Clears any drag offset left by onTouchEvent.
            view.setTranslationX(0f);
            view.setAlpha(1f);
        }
        invalidate();
    }

    /** Nur bei mehreren Kacheln gibt es etwas zum Wischen. */
    public boolean isSwipeable() {
        return pages.size() > 1;
    }

    /**
     * Wechselt die Seite. direction +1 schiebt von rechts ein (Wisch nach links),
     * -1 von links (Wisch nach rechts), 0 ohne Animation.
     */
    public void showPage(int target, int direction) {
        // Guards the floorMod below against a modulus of zero.
        if (pages.isEmpty()) return;
        index = Math.floorMod(target, pages.size());
        attachCurrent();
        View view = current();
        if (view != null && direction != 0) {
            // With a width of 1000 and direction +1, the page starts 350 px to the right at alpha
            // 0.3 and glides to 0 within 180 ms.
            view.setTranslationX(direction * getWidth() * 0.35f);
            view.setAlpha(0.3f);
            view.animate().translationX(0f).alpha(1f).setDuration(180L).start();
        }
        if (listener != null) listener.onStackPage(this, index);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With zero or one page, every gesture goes straight to the children.
        if (!isSwipeable()) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                swiping = false;
                return false; // erst gelten lassen, wenn es wirklich ein Wisch wird
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX, dy = ev.getY() - downY;
                // With a slop of 24, dx 40 and dy 30 is a swipe (40 > 39), but dy 31 is not (40 >
                // 40.3 fails).
                if (Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy) * 1.3f) {
                    swiping = true;
                    View view = current();
                    // The gesture now belongs to the stack, so a long press pending on the page is
                    // dropped.
                    if (view != null) view.cancelLongPress();
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swiping) return isSwipeable();
        View view = current();
        float dx = ev.getX() - downX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The page trails the finger at 60%: a drag of 100 px moves it by 60 px.
                if (view != null) view.setTranslationX(dx * 0.6f);
                return true;
            case MotionEvent.ACTION_UP:
                swiping = false;
                // The threshold is measured on the raw finger distance: a stack 1000 px wide
                // switches only beyond 150 px.
                if (Math.abs(dx) > getWidth() * 0.15f) {
                    // A leftward drag (dx < 0) goes to the next page, which slides in from the
                    // right.
                    int direction = dx < 0 ? 1 : -1;
                    showPage(index + direction, direction);
                } else if (view != null) {
                    view.animate().translationX(0f).setDuration(150L).start(); // federt zurück
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                swiping = false;
                if (view != null) view.animate().translationX(0f).setDuration(150L).start();
                return true;
            default:
                return true;
        }
    }

    /** Punkteband: die aktive Seite etwas größer. */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int count = pages.size();
        // Dots are drawn only when there are at least two pages.
        if (count < 2) return;
        float radius = Style.dp(getContext(), 3), gap = Style.dp(getContext(), 10);
        float y = getHeight() - Style.dp(getContext(), 7);
        // Centres the row: with 3 pages, a gap of 10 px and a width of 300 px, the dots sit at
        // 140, 150 and 160.
        float startX = getWidth() / 2f - gap * (count - 1) / 2f;
        for (int i = 0; i < count; i++) {
            dot.setColor(i == index ? Style.AKZENT : 0x88EDF5FF);
            float r = i == index ? radius * 1.15f : radius;
            canvas.drawCircle(startX + i * gap, y, r, dot);
        }
    }
}
