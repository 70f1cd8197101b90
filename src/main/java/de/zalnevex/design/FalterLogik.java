package de.zalnevex.design;

import java.util.Random;

/**
 * Reine Physik des Stippe-Spiels, in Canvas-Koordinaten (x wächst nach rechts, y wächst nach
 * unten); also ohne Processing.
 *
 * <p><b>Ort des Falters:</b> fest bei {@code falterX = breite·0,3} (30 % der Breite). {@code breite}
 * ist <b>nie kleiner als 0,45</b>.
 */
final class FalterLogik {
  static final float SCHWERE = 2.3f;
  static final float SCHLAG = -0.78f;
  static final float MAX_FALL = 1.25f;
  static final float ABSTAND = 0.62f;     // Abstand der Laternen (Bruch der Breite)
  static final float PFAHL_B = 0.085f;    // Pfahlbreite im Canvas
  static final int MAX_LATERNEN = 4;

  float y = 0.45f, vy;
  boolean bereit = true, tot;
  int punkte;
  final float breite;         // nie < 0,45
  final float falterX;
  // Laternenpaare wandern nach links und kommen rechts wieder herein
  final float[] lx = new float[MAX_LATERNEN];
  final float[] lueckenMitte = new float[MAX_LATERNEN], groesse = new float[MAX_LATERNEN];
  final boolean[] gezaehlt = new boolean[MAX_LATERNEN];

  private final Random zufall;
  private float letzteMitte = 0.5f;

  FalterLogik(float breiteRoh, Random zufall) {
    breite = Math.max(0.45f, breiteRoh);
    falterX = breite * 0.3f;
    this.zufall = zufall;
    // Startpositionen rechts außerhalb des Bildes, im festen Abstand
    for (int i = 0; i < MAX_LATERNEN; i++) {
      lx[i] = breite + 0.25f + i * ABSTAND;
      neueLuecke(i);
    }
  }

  float lueckenGroesse() {
    // The gap shrinks from 0.36 by 0.003 per point and stops at 0.27 after 30 points.
    return Math.max(0.27f, 0.36f - punkte * 0.003f);
  }

  float tempo() {
    // Speed rises from 0.30 by 0.004 per point and is capped at 0.42 after 30 points.
    return Math.min(0.42f, 0.30f + punkte * 0.004f);
  }

  private void neueLuecke(int i) {
    float hoehe = lueckenGroesse();
    float lo = 0.12f + hoehe / 2, hi = 0.88f - hoehe / 2;
    // letzteMitte is shared by all posts, so each new centre moves at most 0.24 from the last. It
    // is then clamped to keep the gap between 0.12 and 0.88, which for a height of 0.36 means a
    // centre from 0.30 to 0.70.
    letzteMitte = Math.max(lo, Math.min(hi, letzteMitte + (zufall.nextFloat() * 2 - 1) * 0.24f));
    lueckenMitte[i] = letzteMitte;
    groesse[i] = hoehe;
    gezaehlt[i] = false;
  }

  /** Flügelschlag: gibt dem Falter Auftrieb nach oben, solange er lebt. */
  void schlag() {
    if (tot) return;
    bereit = false;
    vy = SCHLAG;
  }

  /**
   * Einen Frame weit simulieren. Liefert true, wenn dieser Frame einen Punkt eingebracht hat.
   */
  boolean schritt(float dt) {
    if (tot) {
      // Nach dem Tod fällt der Falter bis zum Boden
      vy = Math.min(MAX_FALL, vy + SCHWERE * dt);
      y = Math.min(0.974f, y + vy * dt);
      return false;
    }
    // While bereit is set, neither gravity nor the posts move.
    if (bereit) return false;                              // bis zum ersten Schlag schwebt der Falter

    vy = Math.min(MAX_FALL, vy + SCHWERE * dt);
    y += vy * dt;
    // Upward speed is dropped at the top so the moth falls at once.
    if (y < 0.026f) { y = 0.026f; vy = Math.max(vy, 0); }
    float tempo = tempo();
    boolean punkt = false;
    // Laternenpaare bewegen, Punkte zählen, Hinausgewanderte rechts neu verteilen
    for (int i = 0; i < MAX_LATERNEN; i++) {
      lx[i] -= tempo * dt;
      // 0.0425 is half of PFAHL_B, so a post scores once its right edge is past falterX - 0.026.
      // gezaehlt limits each post to one point.
      if (!gezaehlt[i] && lx[i] + 0.0425f < falterX - 0.026f) {
        gezaehlt[i] = true;
        punkte++;
        punkt = true;
      }
    }
    for (int i = 0; i < MAX_LATERNEN; i++) {
      // A post gone a full width past the left edge moves ABSTAND behind the rightmost one, which
      // keeps the spacing even.
      if (lx[i] < -PFAHL_B) {
        float hinten = lx[0];
        for (float v : lx) hinten = Math.max(hinten, v);
        lx[i] = hinten + ABSTAND;
        neueLuecke(i);
      }
    }
    if (y > 0.974f || trifft()) tot = true;
    return punkt;
  }

  /** Berührt der Falter einen Pfahl oberhalb oder unterhalb der Lücke? */
  boolean trifft() {
    for (int i = 0; i < MAX_LATERNEN; i++) {
      float px = falterX, py = y, r = 0.022100002f, p = 0.0425f;
      float obenSpitze = lueckenMitte[i] - groesse[i] / 2;
      float untenSpitze = lueckenMitte[i] + groesse[i] / 2;
      // The posts reach y = -10 and 10, so they cover everything outside the gap.
      if (kreisRechteck(px, py, r, lx[i] - p, -10, lx[i] + p, obenSpitze)) return true;
      if (kreisRechteck(px, py, r, lx[i] - p, untenSpitze, lx[i] + p, 10)) return true;
    }
    return false;
  }

  /** Kreis gegen achsparalleles Rechteck. */
  static boolean kreisRechteck(float cx, float cy, float r,
                               float x0, float y0, float x1, float y1) {
    float nx = Math.max(x0, Math.min(cx, x1)), ny = Math.max(y0, Math.min(cy, y1));
    float dx = cx - nx, dy = cy - ny;
    return dx * dx + dy * dy < r * r;
  }
}
