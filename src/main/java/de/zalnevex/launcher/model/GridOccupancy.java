package de.zalnevex.launcher.model;

/**
 * Belegung eines Rasters aus {@code cols × rows} Zellen. Alles außerhalb des
 * Rasters gilt als nicht frei; Markierungen werden am Rand abgeschnitten.
 */
public final class GridOccupancy {
    public final int cols, rows;
    private final boolean[][] used;

    public GridOccupancy(int cols, int rows) {
        this.cols = Math.max(0, cols);
        this.rows = Math.max(0, rows);
        used = new boolean[this.cols][this.rows];
    }

    /** Markiert den Bereich; was über den Rand ragt, wird übergangen. */
    public void mark(int x, int y, int spanX, int spanY, boolean on) {
        int x0 = Math.max(0, x), y0 = Math.max(0, y);
        int x1 = Math.min(cols, x + spanX), y1 = Math.min(rows, y + spanY);
        for (int i = x0; i < x1; i++) {
            for (int j = y0; j < y1; j++) used[i][j] = on;
        }
    }

    /** Ob der ganze Bereich im Raster liegt und frei ist. */
    public boolean isFree(int x, int y, int spanX, int spanY) {
        if (x < 0 || y < 0 || spanX < 1 || spanY < 1 || x + spanX > cols || y + spanY > rows) {
            return false;
        }
        for (int i = x; i < x + spanX; i++) {
            for (int j = y; j < y + spanY; j++) if (used[i][j]) return false;
        }
        return true;
    }

    /** Außerhalb des Rasters gilt eine Zelle als belegt. */
    public boolean isUsed(int x, int y) {
        return x < 0 || y < 0 || x >= cols || y >= rows || used[x][y];
    }

    /** Erste freie Stelle in Zeilenfolge (oben zuerst, dann von links), oder null. */
    public int[] findFree(int spanX, int spanY) {
        for (int y = 0; y + spanY <= rows; y++) {
            for (int x = 0; x + spanX <= cols; x++) {
                if (isFree(x, y, spanX, spanY)) return new int[]{x, y};
            }
        }
        return null;
    }

    /**
     * Die freie Stelle, deren linke obere Ecke (x,y) am nächsten liegt; bei
     * Gleichstand die erste in Zeilenfolge. Null, wenn nichts passt.
     */
    public int[] findNearest(int x, int y, int spanX, int spanY) {
        int[] best = null;
        long bestDist = Long.MAX_VALUE;
        for (int cy = 0; cy + spanY <= rows; cy++) {
            for (int cx = 0; cx + spanX <= cols; cx++) {
                if (!isFree(cx, cy, spanX, spanY)) continue;
                long dx = cx - x, dy = cy - y;
                long d = dx * dx + dy * dy;
                if (d < bestDist) {
                    bestDist = d;
                    best = new int[]{cx, cy};
                }
            }
        }
        return best;
    }
}
