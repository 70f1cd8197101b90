/*
 * Runs a live wallpaper that draws the picture of the active design package and moves it with the
 * launcher's page offsets or its own swipe tracking, and optionally with device tilt. It also adds
 * rings where the user taps and a pulsing glow while music plays. Preference changes and power
 * broadcasts lead to neuEinstellen, which sets the feature flags and starts or stops the sensor
 * and the music polling. bildLaden decodes the picture on one background thread and installs it on
 * the main looper. zeichnen advances LebendLogik by the elapsed time and reschedules itself
 * through planen only while something still moves or glows.
 */
package de.zalnevex.design;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lebende Leitmotiv-Tapete: pausiert komplett, wenn sie nicht sichtbar ist.
 * Ohne Neigen keinerlei Sensor; ohne Musik kein Audio-Polling. Farbe und Bildpfad
 * kommen aus dem aktiven Designpaket.
 */
public class LebendWallpaperService extends WallpaperService {

  /**
   * Frame spacing: 33 ms is about 30 frames per second for rings and taps, and 16 ms is about 60
   * for tilt and swipe motion. Music is checked every 4 s.
   */
  private static final long BILD_MS = 33L;
  private static final long BEWEGUNG_MS = 16L;
  private static final long MUSIK_PRUEFEN_MS = 4000L;

  /**
   * These keys are also listed in istSchluessel, which is how a change to them reaches the
   * preference listener.
   */
  static final String K_NEIGEN = "lebendNeigen";
  static final String K_BERUEHREN = "lebendBeruehren";
  static final String K_MUSIK = "lebendMusik";
  /** Mitwandern: Bild folgt dem Wisch statt statisch zu stehen. */
  static final String K_MITWANDERN = "lebendMitwandern";
  /** Stärke des Mitwanderns. */
  static final String K_WANDER_STAERKE = "lebendWanderStaerke";

  /**
   * Every live feature counts as switched on until the user turns it off, because the default is
   * true.
   */
  static boolean an(Context context, String schluessel) {
    return Widgets.prefs(context).getBoolean(schluessel, true);
  }

  /** Mitwander-Stärke aus den Einstellungen, über Panorama normiert. */
  static int staerke(Context context) {
    // An unset strength falls back to Panorama.STARK before it is normalised.
    return Panorama.staerke(Widgets.prefs(context).getInt(K_WANDER_STAERKE, Panorama.STARK));
  }

  /** Vergrößerung, damit das Bild beim Mitwandern bis an den Rand reicht (gg. schwarze Ränder). */
  static float bildFaktor(boolean neigen, boolean wandern, int stufe) {
    // Lays out a 1×1 picture in a 1×1 frame with zero page counts and keeps only the faktor, so
    // the result depends only on wandering, strength and tilt. Tilt contributes 0.06, or 0 when it
    // is off.
    return Panorama.lage(1, 1, 1, 1,
        wandern, stufe, 0, 0,
        neigen ? 0.06f : 0f, Panorama.BILD_MAX).faktor;
  }

  @Override
  public Engine onCreateEngine() {
    return new LebendEngine();
  }

  /**
   * Implements SensorEventListener so sensorEin can register the engine itself for tilt events.
   */
  private final class LebendEngine extends Engine implements SensorEventListener {

    private final Handler haupt = new Handler(Looper.getMainLooper());
    private final LebendLogik logik = new LebendLogik();
    private final Paint bildFarbe = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint ringFarbe = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint licht = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Fallback colour, used again in bildLaden whenever the package colour is 0.
     */
    private int farbe = 0xFF66D9E7;

    /**
     * A single thread, so decodes run one after another in the order they were submitted.
     */
    private final ExecutorService lader = Executors.newSingleThreadExecutor();
    private SharedPreferences prefs;
    private SensorManager sensoren;
    private Bitmap bild;
    private String bildPaket;
    /**
     * laedt holds the key of the decode in flight and bildPaket the key of the picture on screen.
     * A finished decode is installed only if its key still equals laedt.
     */
    private String laedt;
    private boolean zerstoert;

    private boolean sichtbar;
    private boolean sensorAn;
    private boolean neigenAn;
    private boolean wandernAn;
    private boolean musik;
    private boolean sparen;
    private boolean geplant;
    private float vergroesserung = 1f;
    private int staerke = Panorama.STARK;

    private long letzterSchritt;
    private long letzterSensor;
    private long letzterTipp;
    private float tippX;
    private float tippY;
    private int breite;
    private int hoehe;

    private float offX = 0.5f;
    private float offY = 0.5f;
    private float stepX = -1f;
    private float stepY = -1f;

    /**
     * Fängt Wisch-Beginn und -Ende selbst — die ruhige Logik ({@link WischSeiten}) bekommt
     * so nur noch Zahlen, nicht Android-eigene Ereignisse.
     */
    private final WischSeiten wisch = new WischSeiten(3);

    /**
     * A null key is treated as "everything may have changed", so saving mode is re-read and all
     * features are re-tuned.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener hoerer = (p, schluessel) -> {
      if (schluessel == null || istSchluessel(schluessel)) {
        sparen = sparenJetzt();
        neuEinstellen();
      }
    };

    /** Energiesparmodus oder Ladezustand geändert: der Spar-Schalter wird sofort neu geprüft. */
    private final android.content.BroadcastReceiver strom = new android.content.BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        // ACTION_BATTERY_CHANGED arrives often, so the engine re-tunes only when the saving
        // decision actually flips.
        boolean sparenVorher = sparen;
        sparen = sparenJetzt();
        if (sparenVorher != sparen) {
          neuEinstellen();
        }
      }
    };

    /**
     * The receiver and the preference listener stay registered for the engine's whole life, not
     * just while it is visible. They are released in onDestroy.
     */
    @Override public void onCreate(SurfaceHolder halter) {
      super.onCreate(halter);
      sensoren = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
      prefs = Widgets.prefs(LebendWallpaperService.this);
      prefs.registerOnSharedPreferenceChangeListener(hoerer);
      IntentFilter filter = new IntentFilter();
      filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
      filter.addAction(Intent.ACTION_BATTERY_CHANGED);
      filter.addAction(Intent.ACTION_POWER_CONNECTED);
      filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
      // The not-exported flag exists only from API 33, so older devices use the plain
      // registration.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        registerReceiver(strom, filter, Context.RECEIVER_NOT_EXPORTED);
      } else {
        registerReceiver(strom, filter);
      }
      sparen = sparenJetzt();
      staerke = staerke(LebendWallpaperService.this);
      // neigenAn and wandernAn are set only by neuEinstellen while visible, so the first
      // magnification reads the preferences directly. In saving mode it stays at 1.
      vergroesserung = sparen ? 1f : bildFaktor(
          an(LebendWallpaperService.this, K_NEIGEN), an(LebendWallpaperService.this, K_MITWANDERN), staerke);
      ringFarbe.setStyle(Paint.Style.STROKE);
      setTouchEventsEnabled(true);
    }

    @Override public void onDestroy() {
      // Set first, so a decode result posted after this point is recycled instead of being
      // installed on a dead engine.
      zerstoert = true;
      lader.shutdownNow();
      sensorAus();
      haupt.removeCallbacksAndMessages(null);
      // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
      // That case is swallowed so destruction can continue.
      try {
        unregisterReceiver(strom);
      } catch (IllegalArgumentException ignoriert) {
      }
      if (prefs != null) {
        prefs.unregisterOnSharedPreferenceChangeListener(hoerer);
      }
      if (bild != null) {
        bild.recycle();
      }
      bild = null;
      super.onDestroy();
    }

    @Override public void onSurfaceChanged(SurfaceHolder halter, int format, int w, int h) {
      super.onSurfaceChanged(halter, format, w, h);
      // The frame size is part of the picture key, so a new size triggers a fresh decode at the
      // matching resolution.
      breite = w;
      hoehe = h;
      bildLaden();
      zeichnen();
    }

    @Override public void onSurfaceDestroyed(SurfaceHolder halter) {
      sensorAus();
      haupt.removeCallbacks(bildTakt);
      geplant = false;
      super.onSurfaceDestroyed(halter);
    }

    @Override public void onVisibilityChanged(boolean sichtbarNeu) {
      sichtbar = sichtbarNeu;
      if (sichtbar) {
        // Saving mode is re-read on becoming visible, then neuEinstellen restarts the sensor,
        // wandering and music polling as allowed.
        sparen = sparenJetzt();
        neuEinstellen();
      } else {
        // When hidden, all periodic work stops. musik is cleared so the glow comes back only after
        // the next poll confirms playback.
        sensorAus();
        haupt.removeCallbacks(bildTakt);
        haupt.removeCallbacks(musikPruefen);
        geplant = false;
        musik = false;
      }
    }

    /**
     * Does nothing while hidden, because onVisibilityChanged calls it again on becoming visible.
     * Saving mode disables tilt, wandering and music together.
     */
    private void neuEinstellen() {
      if (!sichtbar) {
        return;
      }
      neigenAn = !sparen && an(LebendWallpaperService.this, K_NEIGEN);
      wandernAn = !sparen && an(LebendWallpaperService.this, K_MITWANDERN);
      staerke = staerke(LebendWallpaperService.this);
      // The magnification goes into the picture key, so a change here makes bildLaden decode
      // again.
      vergroesserung = bildFaktor(neigenAn, wandernAn, staerke);
      if (neigenAn) {
        sensorEin();
      } else {
        sensorAus();
        logik.neigungAus();
      }
      if (wandernAn) {
        logik.wandern(offX, offY, stepX, stepY);
      } else {
        logik.wandernAus();
      }
      // Removing the callback before posting keeps a single polling loop running even if this
      // method is called repeatedly.
      haupt.removeCallbacks(musikPruefen);
      musik = false;
      // Im Sparmodus wird die Musik-Erkennung gar nicht gestartet (kein Audio-Polling).
      if (!sparen && an(LebendWallpaperService.this, K_MUSIK)) {
        haupt.post(musikPruefen);
      }
      bildLaden();
      zeichnen();
    }

    /** Ob gespart wird, entscheidet VideoSparen.standbild aus der Starter-Einstellung,
        dem Batteriesparmodus, dem Ladestand und dem Ladezustand. */
    private boolean sparenJetzt() {
      Context context = LebendWallpaperService.this;
      PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      // Registering a null receiver for the sticky battery broadcast just returns the last battery
      // intent without subscribing. For example, level 45 with scale 50 gives 90 percent.
      Intent akku = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      // -1 means the percentage is unknown, used when there is no battery intent or the level or
      // scale is invalid.
      int prozent = -1;
      boolean laden = false;
      if (akku != null) {
        int level = akku.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = akku.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        if (level >= 0 && scale > 0) {
          prozent = level * 100 / scale;
        }
        // Any non-zero plug type (AC, USB, wireless and so on) counts as charging.
        laden = akku.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
      }
      return VideoSparen.standbild(
          Videos.sparen(context),
          pm != null && pm.isPowerSaveMode(),
          prozent,
          laden);
    }

    private final Runnable bildTakt = () -> {
      // The flag is cleared before drawing so that zeichnen can schedule the next frame itself.
      geplant = false;
      zeichnen();
    };

    private void planen() {
      planen(BILD_MS);
    }

    /**
     * Only one frame is pending at a time. A later request with a shorter delay does not replace
     * it: with a 33 ms tick pending, a 16 ms request is ignored. Nothing is scheduled while
     * hidden.
     */
    private void planen(long millis) {
      if (!geplant && sichtbar) {
        geplant = true;
        haupt.postDelayed(bildTakt, millis);
      }
    }

    private void sensorEin() {
      if (sensorAn || sensoren == null) {
        return;
      }
      // Prefers the gravity sensor and falls back to the raw accelerometer when there is none.
      Sensor sensor = sensoren.getDefaultSensor(Sensor.TYPE_GRAVITY);
      if (sensor == null) {
        sensor = sensoren.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
      }
      if (sensor != null) {
        // SENSOR_DELAY_UI with a 100 000 µs maximum report latency lets the system batch events
        // for up to 0.1 s. sensorAn records whether registration succeeded, so a failed attempt is
        // retried on the next neuEinstellen.
        sensorAn = sensoren.registerListener(this, sensor,
            SensorManager.SENSOR_DELAY_UI, 100_000);
      }
    }

    private void sensorAus() {
      if (!sensorAn) {
        return;
      }
      sensoren.unregisterListener(this);
      sensorAn = false;
      // Reset so the first event after re-registration gets dt 0 instead of a gap that spans the
      // whole pause.
      letzterSensor = 0;
    }

    @Override public void onSensorChanged(SensorEvent event) {
      // Event timestamps are in nanoseconds, so dividing by one million gives milliseconds: a 20
      // 000 000 ns gap becomes dt 20.
      float dt = letzterSensor == 0 ? 0f : (event.timestamp - letzterSensor) / 1_000_000f;
      letzterSensor = event.timestamp;
      if (logik.neigung(event.values[0], event.values[1], dt)) {
        planen(BEWEGUNG_MS);
      }
    }

    @Override public void onAccuracyChanged(Sensor sensor, int genauigkeit) {
    }

    @Override public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int pixX, int pixY) {
      offY = yOffset;
      stepY = yStep;
      // The vertical offset is always taken from the launcher. The horizontal one is taken only
      // when WischSeiten accepts the reported pair.
      if (wisch.echteWerte(xOffset, xStep)) {
        offX = xOffset;
        stepX = xStep;
      } else {
        // Keine brauchbaren Versätze vom Starter: die eigene Wischlogik liefert sie.
        offX = wisch.versatz();
        stepX = wisch.schritt();
      }
      if (wandernAn && sichtbar && logik.wandern(offX, offY, stepX, stepY)) {
        planen(BEWEGUNG_MS);
      }
    }

    /**
     * ACTION_DOWN records where the swipe starts. On ACTION_UP, hoch returns the new horizontal
     * offset, or NaN when the gesture gives none.
     */
    private void wischBeruehrung(MotionEvent ereignis, int rahmenBreite) {
      int aktion = ereignis.getActionMasked();
      if (aktion == MotionEvent.ACTION_DOWN) {
        wisch.runter(ereignis.getX(), ereignis.getY());
        return;
      }
      if (aktion == MotionEvent.ACTION_UP) {
        float versatz = wisch.hoch(ereignis.getX(), ereignis.getY(), rahmenBreite);
        if (!Float.isNaN(versatz)) {
          offX = versatz;
          stepX = wisch.schritt();
          if (wandernAn && sichtbar && logik.wandern(offX, offY, stepX, stepY)) {
            planen(BEWEGUNG_MS);
          }
        }
      }
    }

    @Override public void onTouchEvent(MotionEvent ereignis) {
      // The same ACTION_DOWN feeds both the tap rings and the swipe tracking.
      if (ereignis.getActionMasked() == MotionEvent.ACTION_DOWN) {
        tippen(ereignis.getX(), ereignis.getY());
      }
      wischBeruehrung(ereignis, breite);
    }

    /** Tipp, den der Starter als Befehl weiterreicht. */
    @Override public Bundle onCommand(String befehl, int x, int y, int z, Bundle daten, boolean antwort) {
      if (WallpaperManager.COMMAND_TAP.equals(befehl)) {
        tippen(x, y);
      }
      // Returns no result bundle to the caller.
      return null;
    }

    private void tippen(float x, float y) {
      // Taps do nothing in saving mode, while hidden, or when touch is switched off.
      if (sparen || !sichtbar || !an(LebendWallpaperService.this, K_BERUEHREN)) {
        return;
      }
      long millis = SystemClock.uptimeMillis();
      // Tippen und der mitgemeldete Befehl beschreiben denselben Tipp: nicht doppelt feuern.
      if (millis - letzterTipp < 150 && Math.abs(x - tippX) < 60 && Math.abs(y - tippY) < 60) {
        return;
      }
      letzterTipp = millis;
      tippX = x;
      tippY = y;
      logik.beruehrt(x, y, millis);
      planen();
    }

    /**
     * Reschedules itself every 4 s while visible and ends the chain when run while hidden. It
     * requests a frame only when the playback state changes, which starts or ends the glow.
     */
    private final Runnable musikPruefen = new Runnable() {
      @Override public void run() {
        if (!sichtbar) {
          return;
        }
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        boolean aktiv = !sparen
            && an(LebendWallpaperService.this, K_MUSIK)
            && am != null
            && am.isMusicActive();
        if (aktiv != musik) {
          musik = aktiv;
          planen();
        }
        haupt.postDelayed(this, MUSIK_PRUEFEN_MS);
      }
    };

    /**
     * Skipped until the surface has a width. The colour is refreshed even when the picture itself
     * is already current or loading.
     */
    private void bildLaden() {
      if (breite <= 0) {
        return;
      }
      DesignPaket paket = DesignPakete.aktiv(LebendWallpaperService.this);
      // Captured once so the key and the background decode use the same factor even if vergroesserung
      // changes meanwhile.
      float faktor = vergroesserung;
      // The key combines package, frame and magnification, for example "<kennung>/1080x2400/1.2".
      // A new key while an older decode runs replaces laedt, so the stale result is recycled on
      // arrival.
      String kennung = paket.kennung() + "/" + breite + "x" + hoehe + "/" + faktor;
      farbe = paket.farbe != 0 ? paket.farbe : 0xFF66D9E7;
      if (kennung.equals(bildPaket) || kennung.equals(laedt)) {
        return;
      }
      laedt = kennung;
      int rahmenBreite = breite;
      int rahmenHoehe = hoehe;
      lader.execute(() -> {
        Bitmap geladen = dekodieren(paket, rahmenBreite, rahmenHoehe, faktor);
        haupt.post(() -> {
          if (!kennung.equals(laedt) || zerstoert) {
            if (geladen != null) {
              geladen.recycle();
            }
            return;
          }
          laedt = null;
          bildPaket = kennung;
          // The new picture is in place before the old one is recycled, so zeichnen never sees a
          // recycled bitmap.
          Bitmap alt = bild;
          bild = geladen;
          if (alt != null) {
            alt.recycle();
          }
          zeichnen();
        });
      });
    }

    /**
     * The stream is opened twice because the bounds-only pass consumes the first one. Any
     * exception or OutOfMemoryError yields null, and then only the black background is drawn.
     */
    private Bitmap dekodieren(DesignPaket paket, int w, int h, float faktor) {
      try {
        BitmapFactory.Options grenzen = new BitmapFactory.Options();
        grenzen.inJustDecodeBounds = true;
        try (InputStream stream = oeffnen(paket)) {
          if (stream == null) {
            return null;
          }
          BitmapFactory.decodeStream(stream, null, grenzen);
        }
        // Ziel: der Rahmen samt Vergrößerung; in Zweierpotenzen verkleinert dekodieren,
        // solange das Bild dabei noch mindestens so groß bleibt.
        float zielFaktor = Math.max(1f, faktor);
        // Worked example: a 1080×2400 frame at factor 1.2 gives ziel 2880. For a 6000×4000 image,
        // 6000/2 = 3000 ≥ 2880, so teiler becomes 2, and 6000/4 < 2880 stops the loop.
        int ziel = Math.round(Math.max(w, h) * zielFaktor);
        int groesse = Math.max(grenzen.outWidth, grenzen.outHeight);
        int teiler = 1;
        while (groesse / (teiler * 2) >= ziel) {
          teiler *= 2;
        }
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inSampleSize = teiler;
        Bitmap dekodiert;
        try (InputStream stream2 = oeffnen(paket)) {
          dekodiert = stream2 == null ? null : BitmapFactory.decodeStream(stream2, null, opt);
        }
        if (dekodiert == null) {
          return null;
        }
        // The picture is scaled to cover both frame dimensions, and only shrinking happens. In the
        // example above, the 3000×2000 decode gives skal = max(0.432, 1.44) = 1.44, so it is
        // returned unscaled.
        float skal = Math.max(
            w * zielFaktor / dekodiert.getWidth(), h * zielFaktor / dekodiert.getHeight());
        int zw = Math.max(1, Math.round(dekodiert.getWidth() * skal));
        int zh = Math.max(1, Math.round(dekodiert.getHeight() * skal));
        if (zw < dekodiert.getWidth()) {
          Bitmap skaliert = Bitmap.createScaledBitmap(dekodiert, zw, zh, true);
          if (skaliert != dekodiert) {
            dekodiert.recycle();
          }
          return skaliert;
        }
        return dekodiert;
      } catch (Exception | OutOfMemoryError ignoriert) {
        return null;
      }
    }

    private InputStream oeffnen(DesignPaket paket) throws java.io.IOException {
      // A file from the package takes precedence over a bundled asset. With neither available,
      // there is no picture.
      if (paket.bildHomeDatei != null && paket.bildHomeDatei.isFile()) {
        return new FileInputStream(paket.bildHomeDatei);
      }
      if (paket.bildHome != null) {
        return getAssets().open(paket.bildHome);
      }
      return null;
    }

    private void zeichnen() {
      SurfaceHolder halter = getSurfaceHolder();
      if (halter == null || breite <= 0) {
        return;
      }
      long millis = SystemClock.uptimeMillis();
      // The step is capped at 50 ms, so a long idle gap cannot make the motion jump. After an idle
      // reset, the first frame assumes 16 ms.
      float dt = letzterSchritt == 0 ? 16f : Math.min(50f, millis - letzterSchritt);
      letzterSchritt = millis;
      boolean weiterbewegen = logik.schritt(dt);

      Canvas canvas = null;
      try {
        canvas = halter.lockHardwareCanvas();
        if (canvas == null) {
          return;
        }
        canvas.drawColor(Color.BLACK);
        if (bild != null) {
          // Lage und Verschiebung des Bildes berechnet Panorama.
          Panorama.Lage lage = Panorama.lage(bild.getWidth(), bild.getHeight(), breite, hoehe,
              wandernAn, staerke, Panorama.seiten(stepX), Panorama.seiten(stepY),
              neigenAn ? 0.06f : 0f, Panorama.BILD_MAX);
          float[] v = Panorama.verschiebung(lage,
              logik.wanderX(), logik.wanderY(), logik.neigX(), logik.neigY());
          // The picture is centred and then shifted by fractions of the frame. Example: width 1080
          // with lage.breite() 1.2 gives zoomBreite 1296 and links = -108 + v[0]·1080.
          float zoomBreite = lage.breite() * breite;
          float zoomHoehe = lage.hoehe() * hoehe;
          float links = (breite - zoomBreite) / 2f + v[0] * breite;
          float oben = (hoehe - zoomHoehe) / 2f + v[1] * hoehe;
          canvas.drawBitmap(bild, null,
              new RectF(links, oben, links + zoomBreite, oben + zoomHoehe), bildFarbe);
        }
        if (musik) {
          // Alpha is 40 + 60·puls, so puls 0.5 gives 70. The gradient fades from that alpha to
          // fully transparent over 0.6 of the height, centred at 80% of the height.
          int alpha = Math.round(40 + 60 * LebendLogik.puls(millis));
          licht.setShader(new RadialGradient(breite / 2f, hoehe * 0.8f, hoehe * 0.6f,
              (alpha << 24) | (farbe & 0x00FFFFFF), farbe & 0x00FFFFFF, Shader.TileMode.CLAMP));
          canvas.drawRect(0, 0, breite, hoehe, licht);
        }
        if (logik.ringeAktiv(millis)) {
          float dichte = getResources().getDisplayMetrics().density;
          for (LebendLogik.Ring ring : logik.ringe()) {
            float phase = LebendLogik.ringPhase(ring, millis);
            // Rings thin, fade and grow with their phase. At phase 0.5 and density 2 the stroke is
            // 8 px, alpha is 100 and the radius is 24 + 110 = 134 px.
            ringFarbe.setStrokeWidth(6f * (1f - phase) * dichte + dichte);
            ringFarbe.setColor(((int) (200 * (1f - phase)) << 24) | (farbe & 0x00FFFFFF));
            canvas.drawCircle(ring.x, ring.y, dichte * 12f + phase * 110f * dichte, ringFarbe);
          }
        }
      } catch (RuntimeException zeichenFehler) {
        Log.w("NeoTygerLebendig", "zeichnen", zeichenFehler);
      } finally {
        if (canvas != null) {
          try {
            halter.unlockCanvasAndPost(canvas);
          } catch (RuntimeException entsperrFehler) {
            // Die Fläche ist inzwischen weg; nichts mehr zu zeigen.
          }
        }
      }
      // Continuing motion gets 16 ms frames, fading rings 33 ms and music alone 66 ms, about 15
      // frames per second.
      if (weiterbewegen) {
        planen(BEWEGUNG_MS);
      } else if (logik.ringeAktiv(millis)) {
        // Nachklang: weich weiterzeichnen, bis der letzte Ring verflogen ist.
        planen();
      } else if (musik) {
        planen(66L);
      }
      // With nothing pending, the step time restarts from the default, so the next animation does
      // not treat the idle time as elapsed time.
      if (!weiterbewegen && !geplant) {
        // Nichts mehr geplant: der nächste Schritt beginnt mit dem Standardabstand.
        letzterSchritt = 0;
      }
    }
  }

  /**
   * Besides the feature keys, this accepts the video saving key and the design package key, so
   * changing either re-reads saving mode and reloads the picture.
   */
  static boolean istSchluessel(String schluessel) {
    return K_NEIGEN.equals(schluessel)
        || K_BERUEHREN.equals(schluessel)
        || K_MUSIK.equals(schluessel)
        || K_MITWANDERN.equals(schluessel)
        || K_WANDER_STAERKE.equals(schluessel)
        || "videoSparen".equals(schluessel)
        || "designPaket".equals(schluessel);
  }
}
