/*
 * Lays out its children side by side as full-width pages and scrolls between them with horizontal
 * touch drags. The intercept and touch handlers share the gesture state (downX, lastX, dragging,
 * blocked, the velocity tracker). Once a drag passes the slop, the view scrolls itself. On
 * release, settle picks a page from velocity or position, and snapTo either jumps there or starts
 * the OverScroller, which computeScroll advances frame by frame. onScrollChanged reports the
 * position to the listener, and onPageSettled fires when an instant snap or an animation ends.
 */
package de.zalnevex.launcher.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.OverScroller;

/** Horizontally paged container with Android-like flingy paging. */
public final class Workspace extends ViewGroup {
    public interface Listener {
        void onPageSettled(int index);
        /**
         * fractional is the scroll position in pages, clamped to 0..pageCount-1. wallpaperFraction
         * is progress across all pages from 0 to 1, or 0.5 when there is at most one page.
         */
        void onScroll(float fractional, float wallpaperFraction);
        /**
         * Called from settle right after it snaps back to page 0 on an over-swipe.
         */
        default void onEdgeStart() {}
    }

    /** Something that can block horizontal swiping. */
    public interface Blocker { boolean blocksHorizontal(); }

    private final OverScroller scroller;
    /**
     * Obtained lazily by track and released by recycle at the end of a gesture, so it is null
     * between gestures.
     */
    private VelocityTracker vt;
    private Listener listener;
    private Blocker blocker;
    private boolean edgeStart;
    /**
     * Set by snapTo to the target page before any animation finishes, so it may lead the visible
     * scroll position.
     */
    private int current;
    /**
     * blocked is read from the blocker on ACTION_DOWN and holds for the whole gesture.
     */
    private boolean dragging, blocked;
    private float downX, downY, lastX;
    private final int slop, minFling;

    /** When enabled, a rightward over-swipe past page 0 triggers the edge callback. */
    public void setEdgeStart(boolean e) { edgeStart = e; }

    public void setBlocker(Blocker b) { blocker = b; }

    public Workspace(Context c) {
        super(c);
        scroller = new OverScroller(c, new DecelerateInterpolator(2.2f));
        ViewConfiguration vc = ViewConfiguration.get(c);
        slop = vc.getScaledTouchSlop();
        // Four times the platform minimum, so only decisive flicks move a page past the nearest
        // one.
        minFling = vc.getScaledMinimumFlingVelocity() * 4;
        setClipChildren(false);
        setMotionEventSplittingEnabled(false);
    }

    public void setListener(Listener l) { listener = l; }
    public int pageCount() { return getChildCount(); }
    /**
     * Returns null for an index out of range; every child is cast to CellLayout.
     */
    public CellLayout page(int i) { return i >= 0 && i < getChildCount() ? (CellLayout) getChildAt(i) : null; }
    public int currentPage() { return current; }
    public CellLayout currentLayout() { return page(current); }
    public boolean isScrolling() { return dragging || !scroller.isFinished(); }

    @Override protected void onMeasure(int wSpec, int hSpec) {
        int w = MeasureSpec.getSize(wSpec), h = MeasureSpec.getSize(hSpec);
        setMeasuredDimension(w, h);
        int pw = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        int ph = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        // Every page is measured to exactly the workspace's own size.
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).measure(pw, ph);
    }

    @Override protected void onLayout(boolean c, int l, int t, int r, int b) {
        int w = r - l;
        // Page i spans x from i*w to (i+1)*w.
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).layout(i * w, 0, (i + 1) * w, b - t);
        // On a size change with no animation running, the view jumps back to the current page. For
        // example, page 2 at a new width of 2400 scrolls to 4800.
        if (c && scroller.isFinished()) scrollTo(current * w, 0);
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent e) {
        track(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = e.getX(); downY = e.getY();
                blocked = blocker != null && blocker.blocksHorizontal();
                // A touch during a snap animation stops it and counts as a drag at once, so the
                // view intercepts from the down event.
                if (!scroller.isFinished()) { scroller.abortAnimation(); dragging = true; }
                else dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(e.getX() - downX), dy = Math.abs(e.getY() - downY);
                // Starts a drag only if the horizontal distance exceeds the slop and is more than
                // 1.2 times the vertical distance. With a single page, only a rightward drag
                // qualifies, and only when edgeStart is enabled.
                if (!dragging && !blocked && dx > slop && dx > dy * 1.2f
                        && (getChildCount() > 1 || (edgeStart && e.getX() > downX))) {
                    dragging = true; lastX = e.getX();
                    // Keeps ancestors from taking over the rest of the gesture.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // kill long-press on children as soon as the page moves
                    for (int i = 0; i < getChildCount(); i++) getChildAt(i).cancelLongPress();
                    cancelChildLongPress(this);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // No velocity is read here, so the settle goes by position alone.
                if (dragging) settle(0); dragging = false; recycle(); break;
        }
        return dragging;
    }

    /** Recursively cancel pending long presses on all descendants. */
    private static void cancelChildLongPress(android.view.ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            c.cancelLongPress();
            if (c instanceof android.view.ViewGroup) cancelChildLongPress((android.view.ViewGroup) c);
        }
    }

    /**
     * Always returns true so the rest of the gesture keeps arriving, whether it came through
     * interception or because no child consumed the down event.
     */
    @Override public boolean onTouchEvent(MotionEvent e) {
        track(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = e.getX(); downY = e.getY(); break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && !blocked) {
                    float dx = Math.abs(e.getX() - downX), dy = Math.abs(e.getY() - downY);
                    // A looser test than the intercept test: the horizontal distance only has to
                    // exceed the vertical one.
                    if (dx > slop && dx > dy
                            && (getChildCount() > 1 || (edgeStart && e.getX() > downX))) {
                        dragging = true; lastX = e.getX();
                        getParent().requestDisallowInterceptTouchEvent(true);
                        for (int i = 0; i < getChildCount(); i++) getChildAt(i).cancelLongPress();
                        cancelChildLongPress(this);
                    }
                }
                if (dragging) {
                    // delta is positive when the finger moves left, which scrolls toward higher
                    // pages.
                    float delta = lastX - e.getX();
                    lastX = e.getX();
                    int max = (getChildCount() - 1) * getWidth();
                    float nx = getScrollX() + delta;
                    // resist dragging past the first or last page
                    if (nx < 0 || nx > max) nx = getScrollX() + delta * 0.35f;
                    scrollTo(Math.round(nx), 0);
                }
                break;
            case MotionEvent.ACTION_UP:
                // The velocity is in pixels per second. A negative value means the finger moved
                // left.
                if (dragging) { vt.computeCurrentVelocity(1000); settle(vt.getXVelocity()); }
                dragging = false; recycle(); break;
            case MotionEvent.ACTION_POINTER_UP: {
                // The pointer that becomes index 0 once this one lifts continues the drag.
                int up = e.getActionIndex();
                // After a pointer lifts, lastX comes from the other pointer in the event, so the
                // next move does not jump.
                lastX = e.getX(up == 0 ? 1 : 0);
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                if (dragging) settle(0); dragging = false; recycle(); break;
        }
        return true;
    }

    private void track(MotionEvent e) {
        if (vt == null) vt = VelocityTracker.obtain();
        vt.addMovement(e);
    }
    private void recycle() { if (vt != null) { vt.recycle(); vt = null; } }

    private void settle(float vel) {
        int w = Math.max(1, getWidth());
        float pos = (float) getScrollX() / w;
        int target;
        // An over-swipe more than 8% of the width left of page 0 snaps back and fires the edge
        // callback instead of a normal settle.
        if (edgeStart && getScrollX() < -(w * 0.08f) && listener != null) {
            snapTo(0, true); listener.onEdgeStart(); return;
        }
        if (Math.abs(vel) > minFling)
            target = vel < 0 ? (int) Math.floor(pos) + 1 : (int) Math.ceil(pos) - 1;
        else
            target = Math.round(pos);
        snapTo(target, true);
    }

    public void snapTo(int page, boolean animate) {
        int max = getChildCount() - 1;
        // Clamps the page to 0..max. With no children, max is -1 and the page becomes 0.
        page = Math.max(0, Math.min(max, page));
        int w = getWidth();
        int dest = page * w;
        int dx = dest - getScrollX();
        current = page;
        if (animate && w != 0) {
            // The duration is 180 ms plus 260 ms per page width travelled, capped at 420 ms, so
            // half a page takes 310 ms.
            int dur = (int) Math.min(420, 180 + 260f * Math.abs(dx) / Math.max(1, w));
            scroller.startScroll(getScrollX(), 0, dx, 0, dur);
            postInvalidateOnAnimation();
        } else {
            scroller.abortAnimation();
            scrollTo(dest, 0);
            // The instant path reports the settle here; the animated path reports it from
            // computeScroll.
            if (listener != null) listener.onPageSettled(page);
        }
    }

    @Override public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidateOnAnimation();
            // Fires on the frame where the scroller reports that it has finished.
            if (scroller.isFinished() && listener != null) listener.onPageSettled(current);
        }
    }

    @Override protected void onScrollChanged(int l, int t, int ol, int ot) {
        super.onScrollChanged(l, t, ol, ot);
        if (listener == null || getWidth() == 0) return;
        // For example, a scroll of 1620 at width 1080 gives f = 1.5, and with 4 pages wp = 1.5/3 =
        // 0.5.
        float f = (float) l / getWidth();
        // overall progress across all pages, clamped to 0..1
        int childCount = getChildCount();
        float wp = childCount <= 1 ? 0.5f
                : Math.max(0f, Math.min(1f, f / (childCount - 1)));
        listener.onScroll(Math.max(0, Math.min(childCount - 1f, f)), wp);
    }

    /** Animates to the page offset by delta from the current one, clamped to the valid range. */
    public void scrollPageBy(int delta) { snapTo(current + delta, true); }
}
