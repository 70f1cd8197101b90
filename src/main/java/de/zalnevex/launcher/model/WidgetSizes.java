package de.zalnevex.launcher.model;

/** Reine Rechnerei für Rastergrößen. */
public final class WidgetSizes {

    private WidgetSizes() {}

    /** {@code v} in die Grenzen {@code min..max} gelegt. */
    public static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Wie viele Zellen {@code sizePx} braucht, zwischen 1 und {@code maxSpan}.
     * Ohne bekannte Zellgröße: 1.
     */
    public static int span(int sizePx, int cellPx, int maxSpan) {
        if (cellPx <= 0 || sizePx <= 0) return 1;
        // Rounded up: 250 px in 200 px cells needs 2 cells.
        int n = (sizePx + cellPx - 1) / cellPx;
        return clamp(n, 1, Math.max(1, maxSpan));
    }
}
