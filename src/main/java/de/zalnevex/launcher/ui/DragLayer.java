package de.zalnevex.launcher.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Full-screen container that dispatches touches to the drag controller and page drags,
 * and owns the home-screen swipe-up / swipe-down and pinch gestures.
 */
public final class DragLayer extends FrameLayout {

    /** Host callbacks for the window-level home gestures. */
    public interface Host {
        /** May a swipe-up that starts at (x, y) begin right now? */
        boolean allowSwipeUp(float x, float y);
        /** May a pinch (either direction) start right now? */
        default boolean allowPinch() { return false; }
        /** Swipe-up: the finger just crossed into the gesture. */
        void onSwipeUpStart();
        /** Swipe-up: position update, dragPx since onSwipeUpStart. */
        void onSwipeUpMove(float dragPx);
        /** Swipe-up ended: fling velocity (px/s, negative = up) or cancel. */
        void onSwipeUpEnd(float velocity, boolean cancelled);
        /** A downward stroke started at x. */
        void onSwipeDown(float x);
        /** The pinch closed past the threshold. */
        default void onPinchIn() {}
        /** The pinch opened past the threshold. */
        default void onPinchOut() {}
    }

    /** A page drag that owns all input until it ends. */
    public interface PageDrag {
        void move(float x, float y);
        void end(boolean cancelled);
    }

    public final DragController drag;
    private Host host;
    private PageDrag pageDrag;
    /**
     * Written on every dispatched event before children get it. DragController reads it as the
     * current pointer.
     */
    public float lastX, lastY;

    private final int slop;

    // ---- home swipe-up / swipe-down ----
    private VelocityTracker vt;
    private float downX, downY;
    private boolean swipeCandidate, swiping, swallowing;

    private final ScaleGestureDetector pinch;
    private float pinchFactor = 1f;
    private boolean pinchDone;

    public DragLayer(Context c) {
        super(c);
        slop = ViewConfiguration.get(c).getScaledTouchSlop();
        drag = new DragController(this);
        // Keeps every pointer on one target, so pinches and drags see the whole gesture.
        setMotionEventSplittingEnabled(false);
        setClipChildren(false);
        pinch = new ScaleGestureDetector(c, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScaleBegin(ScaleGestureDetector s) {
                pinchFactor = 1f;
                // A pinch begins only when no item or page drag is running and the host allows it.
                return host != null && !drag.isDragging() && pageDrag == null && host.allowPinch();
            }
            @Override public boolean onScale(ScaleGestureDetector s) {
                if (pinchDone) return true;
                pinchFactor *= s.getScaleFactor();
                // pinchFactor is the product of per-event factors since onScaleBegin. For example,
                // 0.9 × 0.9 = 0.81 fires a pinch-in. pinchDone stops further firing, and
                // swallowing makes intercept take the rest of the gesture.
                if (pinchFactor < 0.82f) { pinchDone = true; swallowing = true; cancelSwipe(); host.onPinchIn(); }
                else if (pinchFactor > 1.22f) { pinchDone = true; swallowing = true; cancelSwipe(); host.onPinchOut(); }
                return true;
            }
        });
        // A double-tap-and-drag must not count as a pinch.
        pinch.setQuickScaleEnabled(false);
    }

    /** Ends a running swipe-up as cancelled so the host leaves its drag state. */
    private void cancelSwipe() {
        if (swiping) { swiping = false; host.onSwipeUpEnd(0f, true); }
    }

    public void setPageDrag(PageDrag pd) { pageDrag = pd; }
    public boolean isPageDragging() { return pageDrag != null; }

    /** Optional host for the home gestures. */
    public void setHost(Host h) { host = h; }

    /** Position of a view relative to this layer. */
    public int[] locationOf(View v) {
        int[] loc = new int[2];
        // Both positions are in window coordinates, so their difference is v's offset inside this
        // layer.
        v.getLocationInWindow(tmpLoc);
        getLocationInWindow(myLoc);
        loc[0] = tmpLoc[0] - myLoc[0];
        loc[1] = tmpLoc[1] - myLoc[1];
        return loc;
    }
    private final int[] tmpLoc = new int[2];
    private final int[] myLoc = new int[2];

    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        lastX = ev.getX();
        lastY = ev.getY();
        // Per-gesture flags are reset on DOWN, before the pinch detector sees it.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) { pinchDone = false; swallowing = false; }
        // feed the pinch detector every event, before children can consume it
        if (host != null) pinch.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once any of these owns the gesture, intercepting sends CANCEL to children and routes the
        // rest here.
        if (drag.isDragging() || pageDrag != null || swallowing) return true;
        int action = ev.getActionMasked();
        if (drag.isArmed()) {
            if (action == MotionEvent.ACTION_MOVE
                    && drag.movedEnough(ev.getX(), ev.getY(), slop)) {
                drag.start();
                // start() can bail out, for example on a detached origin. In that case the
                // children keep the events.
                return drag.isDragging();
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // A tap without movement must not leave a stale armed drag for the next gesture.
                drag.disarm();
            }
            return false;
        }
        return detectSwipe(ev);
    }

    /** Home swipe-up / swipe-down watcher shared by intercept and touch handling. */
    private boolean detectSwipe(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN -> {
                downX = ev.getX(); downY = ev.getY(); swiping = false; swallowing = false;
                swipeCandidate = host != null && host.allowSwipeUp(downX, downY);
                if (vt != null) vt.clear();
                track(ev);
            }
            case MotionEvent.ACTION_MOVE -> {
                track(ev);
                if (swipeCandidate && !swiping) {
                    // Re-checked per move so a change mid-gesture disarms the candidate.
                    if (!host.allowSwipeUp(downX, downY)) {
                        swipeCandidate = false;
                        return false;
                    }
                    float dy = ev.getY() - downY;
                    float dx = Math.abs(ev.getX() - downX);
                    // Upward dy is negative. It must pass the slop and be more than 1.3 times the
                    // horizontal travel. For example, dy=-40 with dx=20 passes because 40 > 26.
                    if (dy < -slop && Math.abs(dy) > dx * 1.3f) {
                        // finger-following from here, re-anchored at the current position
                        swiping = true; downY = ev.getY();
                        host.onSwipeUpStart(); return true;
                    }
                    // A downward stroke needs twice the slop before it counts.
                    if (dy > slop * 2 && dy > dx * 1.3f) {
                        // downward stroke: swallow the rest of the gesture
                        swipeCandidate = false; swallowing = true; host.onSwipeDown(downX);
                        return true;
                    }
                }
            }
            default -> { }
        }
        return false;
    }

    @Override public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();

        if (pageDrag != null) {
            if (action == MotionEvent.ACTION_MOVE) {
                pageDrag.move(ev.getX(), ev.getY());
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                PageDrag pd = pageDrag;
                pageDrag = null;
                pd.end(action == MotionEvent.ACTION_CANCEL);
            }
            return true;
        }
        if (drag.isDragging()) {
            if (action == MotionEvent.ACTION_MOVE) {
                drag.move(ev.getX(), ev.getY());
            } else if (action == MotionEvent.ACTION_UP) {
                drag.drop(ev.getX(), ev.getY(), false);
            } else if (action == MotionEvent.ACTION_CANCEL) {
                drag.drop(ev.getX(), ev.getY(), true);
            }
            return true;
        }
        if (swallowing) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) swallowing = false;
            return true;
        }
        if (!swiping) {
            boolean over = detectSwipe(ev);
            // On DOWN, claim the stream only when a swipe-up could follow. Otherwise later events
            // are not delivered here.
            if (action == MotionEvent.ACTION_DOWN) return swipeCandidate;
            if (!swiping) return over || swipeCandidate;
        }
        // ---- swiping: the finger owns the gesture ----
        track(ev);
        if (action == MotionEvent.ACTION_MOVE) {
            host.onSwipeUpMove(ev.getY() - downY);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            float velocity;
            if (vt != null) {
                // Units of 1000 give px/s. Upward motion is negative, as onSwipeUpEnd expects.
                vt.computeCurrentVelocity(1000);
                velocity = vt.getYVelocity();
            } else {
                velocity = 0f;
            }
            swiping = false;
            host.onSwipeUpEnd(velocity, action == MotionEvent.ACTION_CANCEL);
        }
        return true;
    }

    private void track(MotionEvent ev) {
        if (vt == null) vt = VelocityTracker.obtain();
        vt.addMovement(ev);
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The VelocityTracker is pooled. It is released here, and track() obtains a new one on the
        // next gesture.
        if (vt != null) { vt.recycle(); vt = null; }
    }
}
