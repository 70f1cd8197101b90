package de.zalnevex.launcher.icons;

/**
 * Pixelarbeit fuer den Glyphen auf der Kachel: Deckung messen, Formen in den
 * Zweiton aus Cyan und Flieder uebersetzen, Vordergrund vom Randhintergrund
 * trennen.
 */
public final class Glyph {

    private Glyph() {
    }

    /** Ab diesem Deckungsanteil gilt ein Glyph als Vollfeld-Symbol. */
    static final float VOLL = 0.8f;

    /** Die beiden Farben des Zweitons. */
    public static final int CYAN = 0xFF65D7E5;
    public static final int LILAC = 0xFF98C8F0;

    /** Mittlere Deckkraft im inneren Feld (je 15 % Rand ausgespart). */
    public static float coverage(int[] px, int w, int h) {
        // The inner field leaves out 15 % on each side. For w = 64, x0 = round(9.6) = 10 and x1 =
        // round(54.4) = 54, so 44 columns are sampled.
        int x0 = Math.round(w * 0.15f), x1 = Math.round(w * 0.85f);
        int y0 = Math.round(h * 0.15f), y1 = Math.round(h * 0.85f);
        long sum = 0;
        int count = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                // The unsigned shift gives the alpha as 0..255. A signed shift would turn alpha
                // 128 and above negative.
                sum += px[y * w + x] >>> 24;
                count++;
            }
        }
        // The result lies in 0..1. An empty inner field counts as no coverage.
        return count == 0 ? 0f : (float) sum / (count * 255f);
    }

    /** Faerbt jedes sichtbare Pixel im Zweiton, die Deckkraft bleibt. */
    public static void silhouette(int[] px, int w, int h) {
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            int a = c >>> 24;
            if (a == 0) continue;
            // twoTone always sets alpha to 0xFF, so its alpha byte is masked off and the pixel's
            // own alpha goes back in.
            px[i] = (a << 24) | (twoTone(c) & 0x00FFFFFF);
        }
    }

    /**
     * Trennt die Form von der Randfarbe und faerbt sie im Zweiton; Pixel, die
     * der Randfarbe gleichen, werden durchsichtig.
     */
    public static void separate(int[] px, int w, int h) {
        int[] bg = edgeColor(px, w, h);
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            int a = c >>> 24;
            if (a == 0) continue;
            int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
            // d is the largest single-channel distance from the edge colour, in 0..255.
            int d = Math.max(Math.abs(r - bg[0]), Math.max(
                    Math.abs(g - bg[1]), Math.abs(b - bg[2])));
            // weicher Uebergang von Rand (0) zur Geometrie (1) statt harter Kante
            float k = clamp((d / 255f - 0.2f) / 0.35f);
            int na = Math.round(a * k);
            // Pixels that end up fully transparent are written as 0, so they carry no leftover
            // colour.
            px[i] = na == 0 ? 0 : (na << 24) | (twoTone(c) & 0x00FFFFFF);
        }
    }

    /** Jedes sichtbare Pixel wird Cyan, die Deckkraft bleibt. */
    public static void mono(int[] px) {
        for (int i = 0; i < px.length; i++) {
            int a = px[i] >>> 24;
            px[i] = a == 0 ? 0 : (a << 24) | (CYAN & 0x00FFFFFF);
        }
    }

    /** Zweiton der Helligkeit nach: dunkel -> Cyan, hell -> Flieder. */
    static int twoTone(int px) {
        float lum = (0.299f * ((px >> 16) & 0xFF)
                + 0.587f * ((px >> 8) & 0xFF)
                + 0.114f * (px & 0xFF)) / 255f;
        // Luminance up to 0.45 gives pure cyan and from 0.95 pure lilac. For example, lum 0.7
        // gives t = 0.5, halfway between the two.
        float t = clamp((lum - 0.45f) / 0.5f);
        // Shift binds tighter than &, so this reads (CYAN >> 16) & 0xFF.
        int r = Math.round((1f - t) * (CYAN >> 16 & 0xFF) + t * (LILAC >> 16 & 0xFF));
        int g = Math.round((1f - t) * (CYAN >> 8 & 0xFF) + t * (LILAC >> 8 & 0xFF));
        int b = Math.round((1f - t) * (CYAN & 0xFF) + t * (LILAC & 0xFF));
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /** Mittelfarbe des undurchsichtigen Feldrandes. */
    static int[] edgeColor(int[] px, int w, int h) {
        // The sampled ring sits 10 % inside the border, at least 1 pixel in. For w = 64 it lies at
        // x = 6 and x = 57.
        int mx = Math.max(1, Math.round(w * 0.10f));
        int my = Math.max(1, Math.round(h * 0.10f));
        long r = 0, g = 0, b = 0;
        int count = 0;
        for (int x = mx; x < w - mx; x++) {
            for (int y : new int[]{my, h - 1 - my}) {
                int c = px[y * w + x];
                // Only nearly opaque pixels (alpha above 200) count, so soft or transparent
                // corners do not pull the average.
                if (c >>> 24 > 200) {
                    r += (c >> 16) & 0xFF;
                    g += (c >> 8) & 0xFF;
                    b += c & 0xFF;
                    count++;
                }
            }
        }
        for (int y = my; y < h - my; y++) {
            for (int x : new int[]{mx, w - 1 - mx}) {
                int c = px[y * w + x];
                if (c >>> 24 > 200) {
                    r += (c >> 16) & 0xFF;
                    g += (c >> 8) & 0xFF;
                    b += c & 0xFF;
                    count++;
                }
            }
        }
        // With no opaque ring pixels, the edge colour falls back to black.
        if (count == 0) return new int[]{0, 0, 0};
        return new int[]{(int) (r / count), (int) (g / count), (int) (b / count)};
    }

    private static float clamp(float v) {
        return v < 0f ? 0f : Math.min(v, 1f);
    }
}
