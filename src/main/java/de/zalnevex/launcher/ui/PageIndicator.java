package de.zalnevex.launcher.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import de.zalnevex.launcher.R;

/** Punkteband wie im {@link StackView}: ein Punkt je Seite, der aktive etwas größer. */
public final class PageIndicator extends View {

    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int count;
    private float position;

    public PageIndicator(Context context) {
        super(context);
    }

    public void setCount(int count) {
        int n = Math.max(0, count);
        if (n == this.count) return;
        this.count = n;
        beschreiben();
        invalidate();
    }

    /** Aktuelle Seite; Zwischenwerte (beim Wischen) wandern zum nächsten Punkt. */
    public void setPosition(float position) {
        if (position == this.position) return;
        this.position = position;
        beschreiben();
        invalidate();
    }

    private void beschreiben() {
        int aktiv = Math.max(0, Math.min(count - 1, Math.round(position)));
        // nll_page_desc is the bare word ("Seite"); number and count are appended.
        setContentDescription(count > 1
                ? getContext().getString(R.string.nll_page_desc) + " " + (aktiv + 1) + " / " + count
                : null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (count < 2) return;
        float radius = Style.dp(getContext(), 3), gap = Style.dp(getContext(), 10);
        float y = getHeight() / 2f;
        float startX = getWidth() / 2f - gap * (count - 1) / 2f;
        // The dot nearest to the position is the active one.
        int aktiv = Math.max(0, Math.min(count - 1, Math.round(position)));
        for (int i = 0; i < count; i++) {
            dot.setColor(i == aktiv ? Style.AKZENT : 0x88EDF5FF);
            float r = i == aktiv ? radius * 1.15f : radius;
            canvas.drawCircle(startX + i * gap, y, r, dot);
        }
    }
}
