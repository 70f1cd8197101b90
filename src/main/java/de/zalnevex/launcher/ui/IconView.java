package de.zalnevex.launcher.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import de.zalnevex.launcher.model.AppInfo;
import de.zalnevex.launcher.model.Badges;
import de.zalnevex.launcher.model.ItemInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Zeichnet ein Launcher-Symbol: Bitmap plus Label, dazu optional
 * Ordner-Schicht mit Vorschau, Badge, Drop-Ring und Auswahl-Bubble.
 */
public final class IconView extends View {

    // --- Zuordnung -----------------------------------------------------------

    public AppInfo app;
    public ItemInfo item;
    public Object iconToken;

    // --- Konfiguration -------------------------------------------------------

    /** Kantenlänge des Symbols in Pixeln. */
    private int iconSizePx;

    /** Abstand zwischen Symbol und Label. */
    private final float labelGap;

    private String label = "";
    private String shownLabel = "";   // bereits gekürzt für die aktuelle Breite
    private boolean showLabel = true;

    // --- Symbolinhalt --------------------------------------------------------

    private Bitmap icon;                  // App-Icon
    /** Ordner-Vorschau: Mini-Icons in Reihenfolge (max. 4 gezeichnet). */
    private final List<Bitmap> preview = new ArrayList<>();
    private boolean folder;
    /** Farbige Ordner-Schicht (ARGB). 0 = keine. */
    private int tint;

    // --- Extras --------------------------------------------------------------

    /** Badge-Wert, nie negativ; 0 = kein Badge. */
    private int badgeCount;
    /** Ob das Badge als Zahl oder als Pünktchen gezeichnet wird. */
    private boolean badgeNumber;
    private boolean dropHover;

    /** Mehrfachauswahl-Zustand: 0 = keiner, 2 = gefüllter Kreis mit Haken,
     *  sonst dunkler Kreis mit hellem Ring. */
    private int selectState;

    // --- gecachte Paints/Rechtecke -------------------------------------------

    private final TextPaint text;
    private final TextPaint halo;        // dunkler Halo hinter dem Text
    private final Paint bmp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint ring;
    private Paint selFill;               // Kreis-Hintergrund des Auswahl-Bubbles
    private Paint selStroke;             // Ring + Haken des Auswahl-Bubbles
    private Paint tintPaint;
    private Paint badgeFill;
    private Paint badgeText;
    private final RectF dst = new RectF();
    private final android.graphics.Rect tmp = new android.graphics.Rect();
    private final RectF miniDst = new RectF();

    /** Akzentfarbe: Drop-Ring und vorgemerkte Auswahl. */
    private static final int AKZENT = 0xFF66D9E7;
    /** Badge-Farbe. */
    public static final int BADGE_FARBE = 0xFFFF6B8B;

    public IconView(Context c) {
        super(c);
        text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(0xFFEDF5FF);
        text.setTextSize(Style.sp(c, 12.5f));
        text.setTextAlign(Paint.Align.CENTER);
        // Leichter Schatten am Label für Lesbarkeit auf hellen Hintergründen.
        text.setShadowLayer(Style.dp(c, 3f), 0, Style.dp(c, 1f), 0xCC000000);
        text.setTypeface(android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL));

        // Umriss-Paint fürs Label.
        halo = new TextPaint(text);
        halo.setShadowLayer(Style.dp(c, 1.2f), 0, 0, 0xB3000000);

        ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(Style.dp(c, 2f));
        ring.setColor(0xFF66D9E7);
        ring.setShadowLayer(Style.dp(c, 8f), 0, 0, 0xFF66D9E7);

        labelGap = Style.dp(c, 5f);

        setFocusable(true);
        setClickable(true);
        setLongClickable(true);
        setHapticFeedbackEnabled(true);
        setLayerType(LAYER_TYPE_NONE, null);
    }

    // --- Konfiguration -------------------------------------------------------

    public void setIconSize(int px) {
        // Avoids a needless relayout when the size is unchanged.
        if (px == iconSizePx) return;
        iconSizePx = px;
        requestLayout();
        invalidate();
    }

    public int getIconSize() {
        return iconSizePx;
    }

    public void setLabel(String s, boolean show) {
        label = s != null ? s : "";
        showLabel = show;
        setContentDescription(label);
        // An empty shownLabel forces it to be shortened again on the next draw.
        shownLabel = ""; // beim nächsten Zeichnen neu kürzen
        invalidate();
    }

    public String getLabel() {
        return label;
    }

    public void setIcon(Bitmap b) {
        icon = b;
        invalidate();
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setFolder(boolean isFolder) {
        folder = isFolder;
        if (!isFolder) {
            // Turning folder mode on keeps any existing preview; only turning it off clears it.
            preview.clear();
        }
        invalidate();
    }

    public boolean isFolder() {
        return folder;
    }

    /** Mini-Icon an einer Position der Ordner-Vorschau setzen. */
    public void setFolderPreview(int index, Bitmap b) {
        // Pads with null so positions can be set in any order; a negative index still throws in
        // set.
        while (preview.size() <= index) {
            preview.add(null);
        }
        preview.set(index, b);
        invalidate();
    }

    public void clearFolderPreview(int fromIndex) {
        // Trims from the end; a fromIndex of 0 or less empties the list. Nothing is redrawn here.
        while (preview.size() > fromIndex) {
            preview.remove(preview.size() - 1);
        }
    }

    /** Farbige Ordner-Schicht setzen (0 = keine). */
    public void setFolderTint(int color) {
        if (tint == color) return;
        tint = color;
        invalidate();
    }

    // --- Extras --------------------------------------------------------------

    /**
     * Badge: Zahl oder Pünktchen. Negative Werte werden zu 0, 0 blendet
     * das Badge aus.
     */
    public void setBadge(int count, boolean asNumber) {
        if (badgeCount == count && badgeNumber == asNumber) return;
        // The early return compares the raw count; the stored value is never negative.
        badgeCount = Math.max(0, count);
        badgeNumber = asNumber;
        invalidate();
    }

    public int getBadge() {
        return badgeCount;
    }

    /** Zeichnet das Badge oben rechts: mit Zahl als Pille, sonst als Pünktchen. */
    private void drawBadge(Canvas cv, RectF r) {
        if (badgeFill == null) {
            badgeFill = new Paint(Paint.ANTI_ALIAS_FLAG);
            badgeFill.setColor(BADGE_FARBE);
            badgeFill.setShadowLayer(Style.dp(getContext(), 2f), 0, Style.dp(getContext(), 1f),
                    0x66000000);
            badgeText = new Paint(Paint.ANTI_ALIAS_FLAG);
            badgeText.setColor(0xFFFFFFFF);
            badgeText.setTextAlign(Paint.Align.CENTER);
            badgeText.setTypeface(android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.BOLD));
        }
        if (!badgeNumber) {
            // Ohne Zahl: nur ein Pünktchen.
            float rad = Math.max(Style.dp(getContext(), 4.5f), r.width() * 0.10f);
            // The center sits 0.6 × rad inside the corner, so part of the dot overhangs the icon.
            cv.drawCircle(r.right - rad * 0.6f, r.top + rad * 0.6f, rad, badgeFill);
            return;
        }
        String t = Badges.text(badgeCount);
        float textSize = Math.max(Style.dp(getContext(), 9f), r.width() * 0.17f);
        badgeText.setTextSize(textSize * (t.length() > 2 ? 0.95f : 1.15f));
        // Pille (bei einstelligen Zahlen rund): Breite wächst mit dem Text.
        float pillW = Math.max(textSize * 2f, badgeText.measureText(t) + textSize * 0.9f);
        // Pill center is pulled left when needed so the right end stays 1px inside the view; e.g.
        // width 100, pillW 40 gives cx at most 79.
        float cx = Math.min(getWidth() - pillW / 2f - 1f, r.right - textSize * 0.4f);
        // Pill half-height is textSize, so cy of at least textSize + 1 keeps its top edge at least
        // 1px below the view's top.
        float cy = Math.max(1f + textSize, r.top + textSize * 0.4f);
        cv.drawRoundRect(new RectF(cx - pillW / 2f, cy - textSize, cx + pillW / 2f, cy + textSize),
                textSize, textSize, badgeFill);
        // ascent is negative, so this baseline centers the glyphs vertically on cy.
        float baseline = cy - (badgeText.descent() + badgeText.ascent()) / 2f;
        cv.drawText(t, cx, baseline, badgeText);
    }

    /**
     * Mehrfachauswahl-Zustand: 0 = keiner. In den Nicht-Null-Zuständen wird
     * der gleiche Bubble gezeichnet, nur mit anderer Optik (2 = gefüllter
     * Akzentkreis mit Haken, sonst dunkler Kreis mit hellem Ring).
     */
    public void setSelectState(int s) {
        if (selectState == s) return;
        selectState = s;
        invalidate();
    }

    public int getSelectState() {
        return selectState;
    }

    /** Zeichnet den Bubble oben rechts auf dem Symbol. */
    private void drawSelection(Canvas cv, RectF r) {
        if (selFill == null) {
            selFill = new Paint(Paint.ANTI_ALIAS_FLAG);
            selStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
            selStroke.setStyle(Paint.Style.STROKE);
            selStroke.setStrokeCap(Paint.Cap.ROUND);
            selStroke.setStrokeJoin(Paint.Join.ROUND);
        }
        float rad = Math.max(Style.dp(getContext(), 9f), r.width() * 0.15f);
        // The bubble is clamped like the badge: at least 1px inside the right and top edges of the
        // view.
        float cx = Math.min(getWidth() - rad - 1f, r.right - rad * 0.35f);
        float cy = Math.max(1f + rad, r.top + rad * 0.35f);
        selStroke.setStrokeWidth(Style.dp(getContext(), 1.8f));
        if (selectState == 2) {
            // voller Akzentkreis mit dunklem Haken
            selFill.setColor(AKZENT);
            cv.drawCircle(cx, cy, rad, selFill);
            selStroke.setColor(0xFF090F20);
            Path p = new Path();
            p.moveTo(cx - rad * 0.45f, cy + rad * 0.02f);
            p.lineTo(cx - rad * 0.10f, cy + rad * 0.38f);
            p.lineTo(cx + rad * 0.48f, cy - rad * 0.32f);
            cv.drawPath(p, selStroke);
        } else {
            // halbtransparenter dunkler Kreis mit hellem Ring
            selFill.setColor(0x99090F20);
            cv.drawCircle(cx, cy, rad, selFill);
            selStroke.setColor(0xFFEDF5FF);
            // Shrinking the radius by half the stroke width keeps the ring inside the filled
            // circle.
            cv.drawCircle(cx, cy, rad - selStroke.getStrokeWidth() / 2f, selStroke);
        }
    }

    /** Hervorhebung als Drop-Ziel: Skalierung und Ring um das Symbol. */
    public void setDropHover(boolean on) {
        if (dropHover == on) return;
        dropHover = on;
        animate()
                .scaleX(on ? 1.12f : 1f).scaleY(on ? 1.12f : 1f)
                .setDuration(140)
                .setInterpolator(new DecelerateInterpolator())
                .start();
        invalidate();
    }

    /** Das Symbol-Rechteck in View-Koordinaten. */
    public void getIconRect(Rect out) {
        int sz = iconSizePx;
        int left = (getWidth() - sz) / 2;
        int top = iconTop();
        out.set(left, top, left + sz, top + sz);
    }

    private int iconTop() {
        // zentriert das Gesamtpaket (Symbol + Label) vertikal
        float totalH = iconSizePx + (showLabel ? labelGap + (text.descent() - text.ascent()) : 0);
        // Clamped to 0 when the content is taller than the view, so the label can then reach past
        // the bottom.
        return Math.max(0, Math.round((getHeight() - totalH) / 2f));
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // The ellipsized label depends on the width; an empty string makes onDraw shorten it
        // again.
        shownLabel = ""; // Kürzung gehört zur Breite
    }

    @Override
    public void setPressed(boolean pressed) {
        // Must be read before super.setPressed, which changes isPressed().
        boolean changed = isPressed() != pressed;
        super.setPressed(pressed);
        // Skipped during drop hover, because a new scale animation would replace the 1.12 hover
        // scale.
        if (changed && !dropHover) {
            // kurzer Druck-Puls
            animate()
                    .scaleX(pressed ? 0.92f : 1f).scaleY(pressed ? 0.92f : 1f)
                    .setDuration(pressed ? 90 : 160).start();
        }
    }

    // --- Zeichnen ------------------------------------------------------------

    @Override
    protected void onDraw(Canvas cv) {
        int sz = iconSizePx;
        // Without an icon size nothing is drawn, including the label.
        if (sz <= 0) return;
        int left = (getWidth() - sz) / 2;
        int top = iconTop();
        dst.set(left, top, left + sz, top + sz);

        // App-Symbol
        if (icon != null) {
            // A null source rect scales the whole bitmap into dst.
            cv.drawBitmap(icon, null, dst, bmp);
        }

        // farbige Ordner-Schicht (Fläche unter der Vorschau)
        if (folder && tint != 0) {
            if (tintPaint == null) {
                tintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            }
            tintPaint.setColor(tint);
            // Same corner radius as the drop ring, so the tint and the ring line up.
            float rad = sz * 0.26f;
            cv.drawRoundRect(dst, rad, rad, tintPaint);
        }

        // Ordner-Vorschau (bis zu 4 Mini-Icons im 2×2-Raster)
        if (folder) {
            drawPreview(cv, dst);
        }

        // Badge
        if (badgeCount > 0 && selectState == 0) {
            drawBadge(cv, dst);
        }

        // Drop-Indikator (Ring)
        if (dropHover) {
            float rad = sz * 0.26f;
            cv.drawRoundRect(dst, rad, rad, ring);
        }

        // Auswahl-Bubble
        if (selectState != 0) {
            drawSelection(cv, dst);
        }

        // Label: erst der dunkle Halo, dann der Text darüber
        if (showLabel && getWidth() > 0) {
            // An empty shownLabel means "not yet shortened"; an empty label is never shortened and
            // draws nothing.
            if (shownLabel.isEmpty() && !label.isEmpty()) {
                shownLabel = TextUtils.ellipsize(label, text,
                        getWidth() - Style.dp(getContext(), 4f), TextUtils.TruncateAt.END).toString();
            }
            // Subtracting the negative ascent moves the baseline below the gap so the top of the
            // text starts there.
            float y = top + sz + labelGap - text.ascent();
            // The halo goes first so the text is drawn on top of its shadow.
            cv.drawText(shownLabel, getWidth() / 2f, y, halo);
            cv.drawText(shownLabel, getWidth() / 2f, y, text);
        }
    }

    private void drawPreview(Canvas cv, RectF b) {
        float p = b.width() * 0.17f;
        float gap = b.width() * 0.06f;
        // Example for a 100px icon: p 17, gap 6, ms 30; columns start at 17 and 53, and the second
        // ends at 83, i.e. 17 from the edge.
        float ms = (b.width() - p * 2 - gap) / 2f; // Kantenlänge eines Mini-Felds
        for (int i = 0; i < Math.min(4, preview.size()); i++) {
            Bitmap bm = preview.get(i);
            // Slots padded with null by setFolderPreview stay empty.
            if (bm == null) continue;
            // Row-major: 0 top left, 1 top right, 2 bottom left, 3 bottom right.
            int col = i % 2, row = i / 2;
            float x = b.left + p + col * (ms + gap);
            float y = b.top + p + row * (ms + gap);
            tmp.set(0, 0, bm.getWidth(), bm.getHeight());
            miniDst.set(x, y, x + ms, y + ms);
            cv.drawBitmap(bm, tmp, miniDst, bmp);
        }
    }
}
