/*
 * Divides the padded area into a cols × rows grid of equal cells, measures each child to exactly
 * its span in cells and lays it out at its cell's top-left corner. Any child that is not an
 * IconView counts as a widget: it is shrunk by an inset on every side, made shorter by a band when
 * it has a label, and its label is drawn centred in that band after the children draw. A highlight
 * set by showHint is drawn in onDraw, beneath the children, until clearHint. Cell sizes are only
 * set in onMeasure, so the geometry helpers give useful results only after a measure pass.
 */
package de.zalnevex.launcher.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fixed-grid container of item views. Children are placed by grid cell and span; widgets
 * get an inset and an optional label below them, and a highlight can mark a target cell area.
 */
public final class CellLayout extends ViewGroup {

    /** Layout params carrying grid coordinates, span, and (for widgets) a label. */
    public static final class LP extends ViewGroup.LayoutParams {
        /**
         * x and y are the top-left cell; sx and sy are the span in cells.
         */
        public int x, y, sx, sy;
        public String label;
        public LP(int x, int y, int sx, int sy) { super(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT); this.x = x; this.y = y; this.sx = sx; this.sy = sy; }
    }

    private int cols, rows;
    private int cellW, cellH;
    private final android.graphics.Rect hint = new android.graphics.Rect(-1, -1, -1, -1);
    /**
     * The rectangle keeps its old values after clearHint, so this flag alone decides whether the
     * hint is drawn.
     */
    private boolean hintValid;
    private final Paint hintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint hintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF tmp = new RectF();
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int widgetInset;

    public CellLayout(Context c, int cols, int rows) {
        super(c);
        this.cols = cols;
        this.rows = rows;
        // A ViewGroup skips onDraw unless this is cleared, and the hint is drawn there.
        setWillNotDraw(false);
        setClipChildren(false);
        setClipToPadding(false);

        hintFill.setColor(0x2266D9E7);
        hintStroke.setStyle(Paint.Style.STROKE);
        hintStroke.setStrokeWidth(Style.dp(c, 1.5f));
        hintStroke.setColor(0xB066D9E7);

        widgetInset = Style.dpi(c, 4f);
        setMotionEventSplittingEnabled(false);
    }

    /* ---- label band below widgets ---- */

    private int labelH() { return Style.dpi(getContext(), 20f); }

    @Override protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(Style.dp(getContext(), 12f));
        labelPaint.setColor(0xFFEDF5FF);
        labelPaint.setShadowLayer(Style.dp(getContext(), 3f), 0, Style.dp(getContext(), 1f), 0xAA000000);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LP lp = (LP) child.getLayoutParams();
            // Labels are drawn only for visible widgets; icons do not get a label band.
            if (lp.label == null || !isWidget(child) || child.getVisibility() != VISIBLE) continue;
            float maxW = child.getWidth();
            String text = lp.label;
            // Shortens the text one character at a time until text plus "…" fits the child's
            // width. The loop stops at one character, so a very narrow child can still get a label
            // wider than itself.
            if (labelPaint.measureText(text) > maxW) {
                while (text.length() > 1 && labelPaint.measureText(text + "…") > maxW) text = text.substring(0, text.length() - 1);
                text = text + "…";
            }
            // The baseline sits 72% of the way down the label band. For example, with cellH 100,
            // sy 2, an 8px inset and a 40px band, the child spans 8..152 and the label baseline is
            // at about 181.
            canvas.drawText(text, child.getLeft() + child.getWidth() / 2f,
                    child.getBottom() + labelH() * 0.72f, labelPaint);
        }
    }

    public void setGrid(int cols, int rows) {
        // Returning early avoids a layout pass when the grid is unchanged.
        if (this.cols == cols && this.rows == rows) return;
        this.cols = cols;
        this.rows = rows;
        requestLayout();
    }

    public int cols() { return cols; }
    public int rows() { return rows; }
    public int cellW() { return cellW; }
    public int cellH() { return cellH; }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(w, h);
        // Integer division leaves any remainder as unused space at the right and bottom. The
        // minimum of 1 keeps the divisions in pointToCell finite.
        cellW = Math.max(1, (w - getPaddingLeft() - getPaddingRight()) / cols);
        cellH = Math.max(1, (h - getPaddingTop() - getPaddingBottom()) / rows);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LP lp = (LP) child.getLayoutParams();
            // The inset is doubled because it is taken from both sides; onLayout then shifts the
            // child by a single inset to centre it in its slot.
            int inset = isWidget(child) ? widgetInset * 2 : 0;
            int labelExtra = (isWidget(child) && lp.label != null) ? labelH() : 0;
            int cw = Math.max(0, lp.sx * cellW - inset);
            int ch = Math.max(0, lp.sy * cellH - inset - labelExtra);
            child.measure(MeasureSpec.makeMeasureSpec(cw, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(ch, MeasureSpec.EXACTLY));
        }
    }

    private static boolean isWidget(View child) {
        // Every child that is not an IconView is treated as a widget.
        return !(child instanceof IconView);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LP lp = (LP) child.getLayoutParams();
            int inset = isWidget(child) ? widgetInset : 0;
            int cl = getPaddingLeft() + lp.x * cellW + inset;
            int ct = getPaddingTop() + lp.y * cellH + inset;
            child.layout(cl, ct, cl + child.getMeasuredWidth(), ct + child.getMeasuredHeight());
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Measure, layout and draw all cast children's params to LP.
        return p instanceof LP;
    }

    /** Maps a point in this layout's coordinates to the containing grid cell. */
    public int[] pointToCell(float x, float y) {
        // The result is clamped into the grid, so points outside it map to the nearest edge cell.
        int cx = (int) Math.floor((x - getPaddingLeft()) / cellW);
        int cy = (int) Math.floor((y - getPaddingTop()) / cellH);
        return new int[] {
                Math.max(0, Math.min(cols - 1, cx)),
                Math.max(0, Math.min(rows - 1, cy)) };
    }

    /** Unclamped fractional cell coordinate of a point in this layout's coordinates. */
    public float[] pointToCellF(float x, float y) {
        // Not clamped: the values can be negative or at least cols or rows.
        return new float[] {
                (x - getPaddingLeft()) / (float) cellW,
                (y - getPaddingTop()) / (float) cellH };
    }

    /** Rectangle of a cell area in this layout's coordinates. */
    public void cellRect(int cx, int cy, int sx, int sy, android.graphics.Rect out) {
        int l = getPaddingLeft() + cx * cellW;
        int t = getPaddingTop() + cy * cellH;
        out.set(l, t, l + sx * cellW, t + sy * cellH);
    }

    /** Returns the child whose grid slot covers the given cell, or null. */
    public View childAtCell(int cx, int cy) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LP lp = (LP) child.getLayoutParams();
            // Children are checked in order, so where spans overlap the earliest child wins.
            if (cx >= lp.x && cx < lp.x + lp.sx && cy >= lp.y && cy < lp.y + lp.sy) {
                return child;
            }
        }
        return null;
    }

    public void showHint(int cx, int cy, int sx, int sy) {
        android.graphics.Rect r = new android.graphics.Rect();
        cellRect(cx, cy, sx, sy, r);
        // Skips invalidation when a drag keeps reporting the same cell area.
        if (hintValid && r.equals(hint)) return;
        hint.set(r);
        hintValid = true;
        invalidate();
    }

    public void clearHint() {
        if (hintValid) {
            hintValid = false;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!hintValid) return;
        // The highlight is inset 6dp on each side; the stroke is drawn after the fill so the
        // outline sits on top.
        float inset = Style.dp(getContext(), 6f);
        tmp.set(hint.left + inset, hint.top + inset, hint.right - inset, hint.bottom - inset);
        float r = Style.dp(getContext(), 18f);
        canvas.drawRoundRect(tmp, r, r, hintFill);
        canvas.drawRoundRect(tmp, r, r, hintStroke);
    }
}
