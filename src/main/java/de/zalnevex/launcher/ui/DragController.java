package de.zalnevex.launcher.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import de.zalnevex.launcher.model.AppInfo;
import de.zalnevex.launcher.model.ItemInfo;

/**
 * Long-press drag-and-drop.
 *
 * Owners arm a source view; {@link DragLayer} calls {@link #start} once the pointer moves
 * beyond the touch slop. A floating snapshot moves with the finger; the {@link Handler}
 * decides where it lands on {@link #drop}.
 */
public final class DragController {

    /**
     * Stored in DragInfo.source. SRC_FOLDER drags keep their origin visible.
     */
    public static final int SRC_WORKSPACE = 0;
    public static final int SRC_DOCK = 1;
    public static final int SRC_DRAWER = 2;
    public static final int SRC_FOLDER = 3;

    /** Everything known about one in-flight drag. */
    public static final class DragInfo {
        public View origin;          // source view
        public ItemInfo item;        // existing item, or null for a new one
        public AppInfo app;          // app payload
        public int source;           // SRC_*
        public int width, height;    // snapshot size in px
        public float offsetX, offsetY; // where the finger grabbed, relative to top-left
        public boolean isNew;        // true when there is no existing item
        public boolean removed;      // true when the dropped item was removed
        /** How many items the drag carries; drawn as a badge on the snapshot when more than one. */
        public int count = 1;
        /** Where the drag snapshot returns to on cancel — in DragLayer coordinates. */
        public final android.graphics.Rect originRect = new android.graphics.Rect();
    }

    /** Drag callbacks. */
    public interface Handler {
        void onDragStart(DragInfo info);
        void onDragMove(DragInfo info, float fingerX, float fingerY);
        /** Returns the landing rectangle in DragLayer coordinates, where the snapshot should
         *  settle, or null when there is none. */
        android.graphics.Rect onDrop(DragInfo info, float fingerX, float fingerY);
        void onDragEnd(DragInfo info);
    }

    private final DragLayer layer;
    private Handler handler;
    private DragInfo armed;
    private DragInfo active;
    private ImageView view;
    private float armX, armY;

    public DragController(DragLayer layer) { this.layer = layer; }

    public void setHandler(Handler h) { handler = h; }

    /** Remember which view/item the user is currently pressing (for possible drag). */
    public void arm(View origin, ItemInfo item, AppInfo app, int source) {
        DragInfo d = new DragInfo();
        d.origin = origin;
        d.item = item;
        d.app = app;
        d.source = source;
        d.isNew = item == null;
        armed = d;
        // DragLayer updates lastX and lastY before children see the event, so this is the press
        // position. It is used later for the slop check and the grab offset.
        armX = layer.lastX;
        armY = layer.lastY;
    }

    public boolean isArmed() { return armed != null; }
    public void disarm() { armed = null; }
    public boolean isDragging() { return active != null; }
    public DragInfo active() { return active; }

    /** Called by DragLayer to check whether movement exceeds slop while armed. */
    public boolean movedEnough(float x, float y, int slop) {
        return Math.hypot(x - armX, y - armY) > slop;
    }

    /** Begin the actual drag: build snapshot and hide the origin view. */
    public void start() {
        DragInfo d = armed;
        armed = null;
        // armed is cleared first, so each arm can start at most once. With no handler or a
        // detached origin, no drag begins.
        if (d == null || handler == null || d.origin == null || !d.origin.isAttachedToWindow()) return;

        Rect originRect = new Rect();
        Bitmap bmp;
        if (d.origin instanceof IconView) {
            // Snapshot only the icon box of the view.
            IconView iv = (IconView) d.origin;
            iv.getIconRect(originRect);              // local to origin view
            // The bitmap is s by s. The translate moves the icon rect's top-left to the bitmap's
            // origin.
            int s = Math.max(1, iv.getIconSize());
            bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            c.translate(-originRect.left, -originRect.top);
            // Draw at scale 1 without the pressed state, then restore the scale.
            float sx = iv.getScaleX(), sy = iv.getScaleY();
            iv.setScaleX(1f); iv.setScaleY(1f);
            iv.setPressed(false);
            iv.draw(c);
            iv.setScaleX(sx); iv.setScaleY(sy);
        } else {
            originRect.set(0, 0, d.origin.getWidth(), d.origin.getHeight());
            bmp = Bitmap.createBitmap(Math.max(1, originRect.width()),
                    Math.max(1, originRect.height()), Bitmap.Config.ARGB_8888);
            d.origin.draw(new Canvas(bmp));
        }
        // The badge is drawn into the bitmap itself, so it moves and scales with the snapshot.
        if (d.count > 1) drawBadge(bmp, d.count);

        // Translate the origin rect into DragLayer coordinates.
        int[] loc = layer.locationOf(d.origin);
        // Converts from origin-local coordinates to DragLayer coordinates.
        originRect.offset(loc[0], loc[1]);
        d.originRect.set(originRect); // a cancelled drop returns here
        d.width = originRect.width();
        d.height = originRect.height();
        // offsetX/Y: where the finger grabbed, relative to the snapshot's top-left.
        d.offsetX = armX - originRect.left;
        d.offsetY = armY - originRect.top;

        view = new ImageView(layer.getContext());
        view.setImageBitmap(bmp);
        view.setLayoutParams(new android.widget.FrameLayout.LayoutParams(d.width, d.height));
        view.setX(originRect.left);
        view.setY(originRect.top);
        view.setElevation(Style.dp(layer.getContext(), 12f));
        layer.addView(view);
        // Scales about the view's default pivot, its centre, so the snapshot grows in place.
        view.animate().scaleX(1.12f).scaleY(1.12f).alpha(0.92f).setDuration(140).start();

        d.origin.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
        // Hide the origin view while dragged, except for new items and folder drags.
        if (!d.isNew && d.source != SRC_FOLDER) d.origin.setVisibility(View.INVISIBLE);

        // active is set before onDragStart, so the handler already sees isDragging(). The move
        // call places the snapshot and sends the first onDragMove.
        active = d;
        handler.onDragStart(d);
        move(layer.lastX, layer.lastY);
    }

    /** Draw the item count as a badge into the snapshot's top-right corner. */
    private void drawBadge(Bitmap bmp, int count) {
        Canvas bc = new Canvas(bmp);
        // The radius is 17% of the bitmap width, but at least 10 dp. For example, a 120 px
        // snapshot gives 20.4 px, unless 10 dp is larger.
        float radius = Math.max(bmp.getWidth() * 0.17f, Style.dp(layer.getContext(), 10f));
        float cx = bmp.getWidth() - radius;
        float cy = radius;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFF66D9E7); bc.drawCircle(cx, cy, radius, p);                                  // badge bg
        p.setColor(0xFF090F20); p.setTextAlign(Paint.Align.CENTER); p.setTextSize(radius * 1.15f);
        p.setFakeBoldText(true);
        // Shifting the baseline by half of ascent plus descent centres the digits vertically on
        // cy.
        bc.drawText(String.valueOf(count), cx, cy - (p.descent() + p.ascent()) / 2f, p);
    }

    /** Sets how many items the armed drag carries (at least 1). */
    public void setArmedCount(int count) {
        if (armed != null) armed.count = Math.max(1, count);
    }

    /** Update snapshot position to the current pointer location (already in DragLayer coords). */
    public void move(float x, float y) {
        if (active == null) return;
        view.setX(x - active.offsetX);
        view.setY(y - active.offsetY);
        handler.onDragMove(active, x, y);
    }

    /** Current left edge of the floating drag snapshot, in DragLayer coordinates;
     *  0 when there is no snapshot. */
    public float dragLeft() { return view != null ? view.getX() : 0f; }

    /** Current top edge of the floating drag snapshot, in DragLayer coordinates. */
    public float dragTop() { return view != null ? view.getY() : 0f; }

    /** Finish the drag: ask handler to commit placement, animate out, cleanup. */
    public void drop(float x, float y, boolean cancelled) {
        final DragInfo d = active;
        if (d == null) return;
        // Cancelled drops never reach onDrop, so slot stays null and the snapshot returns or
        // fades.
        android.graphics.Rect slot = cancelled ? null : handler.onDrop(d, x, y);
        ImageView v = view;

        final View origin = d.origin;
        // Runs after every exit animation. It also restores visibility for new and folder drags,
        // which were never hidden.
        Runnable cleanup = () -> {
            ViewGroup parent = (ViewGroup) v.getParent();
            if (parent != null) parent.removeView(v);
            if (origin != null) origin.setVisibility(View.VISIBLE);
        };
        // State is cleared before onDragEnd, so the handler sees no active drag. A new drag can
        // start while this snapshot is still animating.
        active = null;
        view = null;
        handler.onDragEnd(d);

        // Removed items have no landing spot: shrink away instead of gliding.
        if (d.removed) {
            v.animate().scaleX(0.3f).scaleY(0.3f).alpha(0f).setDuration(180)
                    .withEndAction(cleanup).start();
            return;
        }
        if (slot != null) {
            // Glide to the landing rectangle, scaled to fit it.
            float scale = Math.min(slot.width() / (float) Math.max(1, d.width),
                    slot.height() / (float) Math.max(1, d.height));
            // Centres the unscaled box in the slot. Scaling about the centre pivot then fits it.
            // For example, (100-150)/2 puts it 25 px left of slot.left.
            float tx = slot.left + (slot.width() - d.width) / 2f;
            float ty = slot.top + (slot.height() - d.height) / 2f;
            v.animate().x(tx).y(ty).scaleX(scale).scaleY(scale).alpha(1f)
                    .setDuration(170).withEndAction(cleanup).start();
            return;
        }
        if (!d.isNew && origin != null && origin.isAttachedToWindow()) {
            v.animate().x(d.originRect.left).y(d.originRect.top).scaleX(1f).scaleY(1f)
                    .setDuration(220).withEndAction(cleanup).start();
        } else {
            // No origin to return to: fade out in place.
            v.animate().alpha(0f).setDuration(150).withEndAction(cleanup).start();
        }
    }
}
