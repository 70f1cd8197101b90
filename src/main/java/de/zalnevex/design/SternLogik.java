package de.zalnevex.design;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Sternbilder für Sternenweber, reine Logik ohne Android. Ein Bild entsteht als zufälliger
 * Streckenzug, der keine Linie doppelt; so ist es immer zusammenhängend, hat 0 oder 2 Sterne
 * mit ungerader Linienzahl und lässt sich in einem Zug nachzeichnen.
 */
final class SternLogik {

    static final int MAX_STERNE = 16;
    /** Kein dritter Stern darf näher als dies an einer Linie liegen. */
    private static final float FREI = 0.075f;

    /** Sternlagen in 0..1 der quadratischen Spielfläche. */
    float[] sx = new float[0], sy = new float[0];
    int[][] kanten;
    boolean[] benutzt;
    /** Der bisher gezogene Weg als Sternnummern. */
    final List<Integer> weg = new ArrayList<>();
    /** Kante je gezogener Linie, passend zu {@link #weg}. */
    private final List<Integer> linien = new ArrayList<>();

    /** Neues Bild; mit dem Level wachsen Sterne (5 bis 16) und Linien über den Baum hinaus. */
    void erzeugen(int level) {
        int lv = Math.max(1, level);
        Random z = new Random(lv * 7919L + 17);
        int n = Math.min(MAX_STERNE, 4 + (lv + 1) / 2);
        int ziel = n - 1 + Math.max(1, Math.min(n, lv / 2));
        float[] bx = null, by = null;
        List<int[]> bester = null;
        boolean[] besterBesucht = null;
        int besterWert = -1;
        for (int versuch = 0; versuch < 300; versuch++) {
            float[] x = new float[n], y = new float[n];
            verteilen(x, y, z);
            boolean[] besucht = new boolean[n];
            // Crossing lines are allowed only after many failed tries.
            List<int[]> zug = streckenzug(x, y, z, ziel, versuch >= 150, besucht);
            int zahl = 0;
            for (boolean b : besucht) if (b) zahl++;
            int wert = zahl * 100 + Math.min(zug.size(), ziel);
            if (wert > besterWert) {
                besterWert = wert;
                bx = x;
                by = y;
                bester = zug;
                besterBesucht = besucht;
            }
            if (zahl == n && zug.size() >= ziel) break;
        }
        uebernehmen(bx, by, bester, besterBesucht);
    }

    private static void verteilen(float[] x, float[] y, Random z) {
        float abstand = 0.6f / (float) Math.sqrt(x.length);
        int i = 0, fehl = 0;
        while (i < x.length) {
            float px = 0.08f + z.nextFloat() * 0.84f, py = 0.08f + z.nextFloat() * 0.84f;
            boolean ok = true;
            for (int j = 0; j < i && ok; j++)
                ok = Math.hypot(px - x[j], py - y[j]) >= abstand;
            if (ok) {
                x[i] = px;
                y[i++] = py;
            } else if (++fehl > 400) {
                abstand *= 0.9f;
                fehl = 0;
            }
        }
    }

    /** Zufälliger Weg über mögliche Linien, neue Sterne bevorzugt, jede Linie höchstens einmal. */
    private static List<int[]> streckenzug(float[] x, float[] y, Random z, int ziel,
                                           boolean kreuzen, boolean[] besucht) {
        int n = x.length;
        float weit = 2.6f * 0.6f / (float) Math.sqrt(n);
        boolean[][] moeglich = new boolean[n][n];
        for (int a = 0; a < n; a++)
            for (int b = a + 1; b < n; b++) {
                boolean ok = Math.hypot(x[a] - x[b], y[a] - y[b]) <= weit;
                for (int c = 0; c < n && ok; c++)
                    ok = c == a || c == b || abstand(x[c], y[c], x[a], y[a], x[b], y[b]) >= FREI;
                moeglich[a][b] = moeglich[b][a] = ok;
            }
        List<int[]> zug = new ArrayList<>();
        int jetzt = z.nextInt(n), offen = n - 1;
        besucht[jetzt] = true;
        List<Integer> neu = new ArrayList<>(), alt = new ArrayList<>();
        while (offen > 0 || zug.size() < ziel) {
            neu.clear();
            alt.clear();
            for (int b = 0; b < n; b++) {
                if (!moeglich[jetzt][b]) continue;
                boolean ok = true;
                for (int[] k : zug) {
                    if ((k[0] == jetzt && k[1] == b) || (k[0] == b && k[1] == jetzt)) ok = false;
                    else if (!kreuzen && kreuzt(x, y, k[0], k[1], jetzt, b)) ok = false;
                    if (!ok) break;
                }
                if (ok) (besucht[b] ? alt : neu).add(b);
            }
            List<Integer> wahl = !neu.isEmpty() && (alt.isEmpty() || z.nextInt(4) > 0) ? neu : alt;
            if (wahl.isEmpty()) break;
            int b = wahl.get(z.nextInt(wahl.size()));
            zug.add(new int[]{jetzt, b});
            if (!besucht[b]) offen--;
            besucht[b] = true;
            jetzt = b;
        }
        return zug;
    }

    /** Abstand des Punkts (px,py) von der Strecke (ax,ay)-(bx,by). */
    private static float abstand(float px, float py, float ax, float ay, float bx, float by) {
        float dx = bx - ax, dy = by - ay;
        float t = Math.max(0, Math.min(1, ((px - ax) * dx + (py - ay) * dy) / (dx * dx + dy * dy)));
        return (float) Math.hypot(px - ax - t * dx, py - ay - t * dy);
    }

    /** Echte Kreuzung zweier Strecken ohne gemeinsamen Stern. */
    private static boolean kreuzt(float[] x, float[] y, int a, int b, int c, int d) {
        if (a == c || a == d || b == c || b == d) return false;
        return seite(x, y, a, b, c) * seite(x, y, a, b, d) < 0
                && seite(x, y, c, d, a) * seite(x, y, c, d, b) < 0;
    }

    private static float seite(float[] x, float[] y, int a, int b, int p) {
        return Math.signum((x[b] - x[a]) * (y[p] - y[a]) - (y[b] - y[a]) * (x[p] - x[a]));
    }

    /** Übernimmt das Bild; Sterne, die der Zug nicht erreichte, fallen weg. */
    private void uebernehmen(float[] x, float[] y, List<int[]> zug, boolean[] besucht) {
        int[] neu = new int[x.length];
        int n = 0;
        for (int i = 0; i < x.length; i++) neu[i] = besucht[i] ? n++ : -1;
        sx = new float[n];
        sy = new float[n];
        for (int i = 0; i < x.length; i++)
            if (neu[i] >= 0) {
                sx[neu[i]] = x[i];
                sy[neu[i]] = y[i];
            }
        kanten = new int[zug.size()][];
        for (int k = 0; k < kanten.length; k++)
            kanten[k] = new int[]{neu[zug.get(k)[0]], neu[zug.get(k)[1]]};
        benutzt = new boolean[kanten.length];
        weg.clear();
        linien.clear();
    }

    /** Zahl der gezogenen Linien. */
    int verbunden() { return linien.size(); }

    /** Letzter Stern des Wegs, -1 vor dem Beginn. */
    int ende() { return weg.isEmpty() ? -1 : weg.get(weg.size() - 1); }

    void beginnen(int s) {
        vonVorn();
        weg.add(s);
    }

    /** Zieht die unbenutzte Linie vom Ende zu {@code s}; false, wenn es keine gibt. */
    boolean verbinden(int s) {
        int e = ende();
        if (e < 0) return false;
        for (int k = 0; k < kanten.length; k++) {
            if (benutzt[k]) continue;
            if ((kanten[k][0] == e && kanten[k][1] == s) || (kanten[k][0] == s && kanten[k][1] == e)) {
                benutzt[k] = true;
                linien.add(k);
                weg.add(s);
                return true;
            }
        }
        return false;
    }

    /** Nimmt die letzte Linie zurück. */
    boolean zurueck() {
        if (linien.isEmpty()) return false;
        benutzt[linien.remove(linien.size() - 1)] = false;
        weg.remove(weg.size() - 1);
        return true;
    }

    /** Löscht den Weg, das Bild bleibt. */
    void vonVorn() {
        weg.clear();
        linien.clear();
        if (benutzt != null) Arrays.fill(benutzt, false);
    }

    boolean fertig() { return kanten != null && linien.size() == kanten.length; }

    /** Begonnen, nicht fertig, und am Ende liegt keine freie Linie mehr. */
    boolean festgefahren() {
        int e = ende();
        if (e < 0 || fertig()) return false;
        for (int k = 0; k < kanten.length; k++)
            if (!benutzt[k] && (kanten[k][0] == e || kanten[k][1] == e)) return false;
        return true;
    }
}
