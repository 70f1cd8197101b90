/*
 * Shows a photo cropped to a target aspect ratio inside a centered, rounded frame, and lets the
 * user pan with one finger and pinch to zoom. setzen supplies the bitmap and target size and
 * resets zoom and offsets. ausschnitt passes the bitmap size, target size, zoom and dx/dy to
 * FotoStil.zuschnitt and reads back a source rectangle, which onDraw draws into the frame from
 * flaeche. Touch handling updates zoom and dx/dy and then redraws, so ausschnitt always reflects
 * the current gesture.
 */
package de.zalnevex.design;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Die Wischvorschau für den Foto-Hintergrund: ein zum Zielformat passender gerundeter Rahmen. Voll
 * ausgefüllt, wischbar (zur Bildkante-deckend), zoombar; der Zuschnitt kommt aus [FotoStil].
 */
final class FotoZuschnittView extends View {
    private Bitmap bild;
    private final Paint malen = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint rahmen = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Zoom factor, kept between 1 and 5 by the scale listener.
     */
    private float zoom = 1f;
    /**
     * Pan offsets, each kept in -1..1 by the move handler and passed unchanged to
     * FotoStil.zuschnitt.
     */
    private float dx;
    private float dy;
    /**
     * Target size in pixels; only its ratio shapes the frame, while FotoStil receives both values.
     */
    private int zielW = 1080;
    private int zielH = 2400;
    private final ScaleGestureDetector skala;
    private float letzteX;
    private float letzteY;

    FotoZuschnittView(Context kontext) {
        super(kontext);
        rahmen.setStyle(Paint.Style.STROKE);
        rahmen.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
        rahmen.setColor(0xCCFFFFFF);
        skala = new ScaleGestureDetector(kontext, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector s) {
                // The gesture factor multiplies the current zoom: a zoom of 2 with a factor of 1.5
                // gives 3, and the result is clamped to 1..5.
                zoom = Math.max(1f, Math.min(5f, zoom * s.getScaleFactor()));
                invalidate();
                return true;
            }
        });
        setContentDescription(kontext.getString(R.string.foto_vorschau_desc));
    }

    void setzen(Bitmap b, int w, int h) {
        bild = b; zielW = w; zielH = h; zoom = 1f; dx = 0; dy = 0;
        invalidate();
    }

    /**
     * Expects the 20-float 4x5 layout that ColorMatrix takes; the filter affects only the photo
     * paint, not the frame outline.
     */
    void filter(float[] matrix) {
        malen.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(matrix)));
        invalidate();
    }

    /** Aktueller Quellbereich im Originalbild. */
    float[] ausschnitt() {
        // Null until setzen has supplied a bitmap; otherwise four values used as left, top, right,
        // bottom in bitmap pixels.
        if (bild == null) return null;
        return FotoStil.zuschnitt(bild.getWidth(), bild.getHeight(), zielW, zielH, zoom, dx, dy);
    }

    /** Der anzuzeigende Rahmen — exakt das gewählte Seitenverhältnis. */
    private RectF flaeche() {
        float b = getWidth(), h = getHeight();
        float seite = (float) zielW / zielH;
        // Fits the ratio inside the view: for a 1000x1800 view and a 1080x2400 target the ratio is
        // 0.45, so the height 2222 exceeds 1800 and is capped. That gives a width of 810 and a
        // left inset of 95.
        float w = b, hh = w / seite;
        if (hh > h) { hh = h; w = hh * seite; }
        float l = (b - w) / 2f, t = (h - hh) / 2f;
        return new RectF(l, t, l + w, t + hh);
    }

    @Override protected void onDraw(Canvas c) {
        if (bild == null) return;
        float[] a = ausschnitt(); RectF ziel = flaeche();
        // Source coordinates are rounded because Rect holds ints.
        c.drawBitmap(bild, new Rect(Math.round(a[0]), Math.round(a[1]), Math.round(a[2]), Math.round(a[3])), ziel, malen);
        float r = 18f * getResources().getDisplayMetrics().density;
        c.drawRoundRect(ziel, r, r, rahmen);
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        skala.onTouchEvent(e);
        // The scale detector sees every event before this check. True is returned even without a
        // bitmap so the view keeps receiving the rest of the gesture.
        if (bild == null) return true;
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) { letzteX = e.getX(); letzteY = e.getY(); }
        else if (e.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            // Continue from the finger that stays down.
            int rest = e.getActionIndex() == 0 ? 1 : 0;
            // Resetting the anchor here keeps the next one-finger move from jumping by the
            // distance between the two fingers.
            letzteX = e.getX(rest); letzteY = e.getY(rest);
        }
        else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && !skala.isInProgress() && e.getPointerCount() == 1) {
            float[] a = ausschnitt(); RectF ziel = flaeche();
            float skalierung = (a[2] - a[0]) / ziel.width();      // Schirm-px → Bild-px
            float freiX = (bild.getWidth() - (a[2] - a[0])) / 2f;
            float freiY = (bild.getHeight() - (a[3] - a[1])) / 2f;
            // Converts the finger delta to bitmap pixels and then to a fraction of the free
            // margin. With a 540-px crop in a 1080-px frame, skalierung is 0.5; a 1080-px-wide
            // bitmap gives freiX 270, so a 54-px drag to the right lowers dx by 0.1. An axis with
            // no margin keeps its offset.
            if (freiX > 0) dx = Math.max(-1f, Math.min(1f, dx - (e.getX() - letzteX) * skalierung / freiX));
            if (freiY > 0) dy = Math.max(-1f, Math.min(1f, dy - (e.getY() - letzteY) * skalierung / freiY));
            letzteX = e.getX(); letzteY = e.getY();
            invalidate();
        }
        return true;
    }
}
