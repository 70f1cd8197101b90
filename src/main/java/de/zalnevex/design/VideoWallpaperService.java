/*
 * Runs a live wallpaper that plays the chosen video silently and in a loop, through a
 * VideoSchleife decoder or, once the decoder has failed for that selection, through a MediaPlayer;
 * while saving power it draws a still image instead. With tilt or follow enabled, the decoder
 * writes into a VideoGl input surface, and a main-thread tick steps LebendLogik and pushes a
 * shifted view window to VideoGl until the motion settles. refresh() is the shared entry point for
 * surface callbacks, visibility changes, preference changes and power broadcasts. It builds a key
 * from the mode and the selection, and if that key differs from playingKey it tears everything
 * down through freigeben() and starts again. Every release clears the owning field before shutting
 * the object down, so late callbacks from an old decoder or player see that they are no longer
 * current and are ignored.
 */
package de.zalnevex.design;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Live Wallpaper mit Video. Mit Neigen oder Mitwandern laeuft das Bild ueber VideoGl,
 * im Stromsparen wird ein Standbild gezeigt; versagt der Decoder, springt der
 * MediaPlayer ein.
 */
public class VideoWallpaperService extends WallpaperService {

    private static final String TAG = "NeoTyger-Video";

    /**
     * Each call returns a new engine, so every wallpaper instance has its own player, surfaces,
     * sensor registration and listeners.
     */
    public Engine onCreateEngine() {
        return new VideoEngine();
    }

    /**
     * One wallpaper instance, which also acts as the sensor listener for tilt. starten sets only
     * one of schleife and player for a given key, and freigeben clears both together with gl and
     * standbild.
     */
    private final class VideoEngine extends Engine implements SensorEventListener {

        private MediaPlayer player;
        private VideoSchleife schleife;
        private SurfaceHolder holder;
        private SharedPreferences prefs;
        private VideoGl gl;
        private SensorManager sensoren;

        /**
         * surfaceReady is set by surface creation and change and cleared on destruction. prepared
         * becomes true only in the prepared callback of the current player.
         */
        private boolean surfaceReady;
        private boolean visible;
        private boolean prepared;
        private boolean sensorAn;
        private boolean receiverRegistered;
        /**
         * Updated by the power broadcasts, and read fresh from the sticky battery intent on
         * creation and whenever the engine becomes visible.
         */
        private boolean charging;

        /**
         * Key of what is currently shown, or null when nothing runs. It carries the prefix "s|"
         * for the still image, "b|" for motion, or no prefix for plain video, followed by
         * wahl.schluessel(). Only freigeben sets it back to null.
         */
        private String playingKey;
        /**
         * Kennung, bei der der Decoder versagt hat; fuer sie spielt der MediaPlayer.
         */
        private String rueckfallKey;

        private static final long BEWEGUNG_MS = 16; // etwa ein Bild bei 60 Hz
        /**
         * Holds tilt and follow positions. onSensorChanged and the offset and swipe handlers feed
         * it, and bewegungTakt advances it.
         */
        private final LebendLogik logik = new LebendLogik();
        /**
         * Builds page offsets from swipe gestures when the launcher reports no usable offsets of
         * its own.
         */
        private final WischSeiten wisch = new WischSeiten(3);
        /**
         * Surface width from the last onSurfaceChanged, used to judge swipe distance.
         */
        private int breitePx;
        private boolean wandernAn;
        private boolean neigenAn;
        private int staerke = Panorama.STARK;
        /**
         * Video size after rotation, as read by videoGroesse. Both are 0 when the metadata could
         * not be read.
         */
        private int videoB;
        private int videoH;
        /**
         * Timestamp in nanoseconds of the previous sensor event. 0 means none yet, and sensorAus
         * resets it so the first event after re-registering yields dt 0.
         */
        private long letzterSensor;
        /**
         * Launcher offsets start at the centre; the steps start at 0 until the first
         * onOffsetsChanged.
         */
        private float offX = 0.5f;
        private float offY = 0.5f;
        private float stepX;
        private float stepY;
        /**
         * Uptime of the previous tick. 0 marks an idle chain, so the next first step uses
         * BEWEGUNG_MS.
         */
        private long letzterSchritt;
        /**
         * True while a tick is posted, so takt never queues a second one.
         */
        private boolean taktGeplant;
        private final Handler haupt = new Handler(Looper.getMainLooper());
        /**
         * The flag is cleared first so that takt() further down can post the next tick.
         */
        private final Runnable bewegungTakt = () -> {
            taktGeplant = false;
            long jetzt = SystemClock.uptimeMillis();
            // Example: ticks at uptimes 1000 and 1016 give dt 16. After a stall, ticks at 1000 and
            // 1300 give 300, which is capped to 50 so the logic advances by one bounded step.
            float dtMs = letzterSchritt == 0 ? (float) BEWEGUNG_MS
                    : Math.min(50f, jetzt - letzterSchritt);
            letzterSchritt = jetzt;
            boolean bewegtNoch = logik.schritt(dtMs);
            // Sent even when the logic has come to rest, so the final resting window still reaches
            // VideoGl.
            bewegungSenden();
            if (bewegtNoch && visible) {
                takt();
            } else {
                letzterSchritt = 0; // alles ruht, das naechste Tippen startet sauber
            }
        };

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            // The receiver and preference listener registered here are undone in onDestroy;
            // receiverRegistered guards that pairing.
            super.onCreate(surfaceHolder);
            setTouchEventsEnabled(true); // vom Launcher bekommen wir sonst keine Beruehrung

            sensoren = (SensorManager) getSystemService(SENSOR_SERVICE);

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_POWER_CONNECTED);
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
            filter.addAction(Intent.ACTION_BATTERY_LOW);
            filter.addAction(Intent.ACTION_BATTERY_OKAY);
            // Ladestand, damit das Sparen der Schwelle folgt
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            // From API 33 the receiver is registered as not exported, so other apps cannot send it
            // these actions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(powerReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(powerReceiver, filter);
            }
            receiverRegistered = true;

            prefs = Videos.prefs(VideoWallpaperService.this);
            prefs.registerOnSharedPreferenceChangeListener(auswahlListener);
            // Read once here so refresh already sees the right state before the first broadcast
            // arrives.
            charging = readChargingState();

        }

        @Override
        public void onDestroy() {
            // The listeners are removed first, so no refresh can start new playback while the
            // engine is being torn down.
            if (prefs != null) {
                prefs.unregisterOnSharedPreferenceChangeListener(auswahlListener);
                prefs = null;
            }
            if (receiverRegistered) {
                try {
                    // An IllegalArgumentException from an already unregistered receiver is
                    // swallowed, and the flag is cleared either way.
                    unregisterReceiver(powerReceiver);
                } catch (IllegalArgumentException ignored) {
                }
                receiverRegistered = false;
            }
            sensorAus();
            haupt.removeCallbacks(bewegungTakt);
            freigeben();
            super.onDestroy();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder h) {
            super.onSurfaceCreated(h);
            holder = h;
            surfaceReady = true;
            // After freigeben, playingKey is null, so the following refresh starts from scratch on
            // the new surface.
            freigeben(); // frisches Blatt nach einem Surface Wechsel, altes EGL taugt nicht mehr
            refresh();
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder h, int format, int width, int height) {
            super.onSurfaceChanged(h, format, width, height);
            // Kept for swipe evaluation in wischBeruehrung.
            breitePx = width;
            holder = h;
            surfaceReady = true;
            // One of three cases applies: a still image is redrawn at the new size, the GL path is
            // released for refresh to rebuild, or a plain player is moved onto the new surface. A
            // decoder without GL is left as it is, and refresh just resumes it.
            if (standbild != null) {
                zeichnen(standbild); // Standbild in der neuen Groesse zeichnen
            } else if (gl != null) {
                freigeben(); // GL Fenster passt nicht mehr, refresh startet neu
            } else if (player != null) {
                Surface s = h.getSurface();
                if (s != null && s.isValid()) {
                    try {
                        player.setSurface(s);
                        // Before preparation, the prepared callback sets the same scaling mode.
                        if (prepared) {
                            // zuschneiden statt verzerren
                            player.setVideoScalingMode(
                                    MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                        }
                    } catch (IllegalStateException e) {
                        // With playingKey cleared, the refresh below starts playback again.
                        freigeben();
                    }
                }
            }
            refresh();
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder h) {
            surfaceReady = false;
            // Releasing has to happen before super returns, because the surface must not be used
            // after this callback.
            freigeben(); // ohne Zielflaeche stirbt jedes GL Fenster
            holder = null;
            super.onSurfaceDestroyed(h);
        }

        @Override
        public void onVisibilityChanged(boolean v) {
            // Hiding only pauses the decoder, player and motion; the next visible refresh resumes
            // them without a restart.
            visible = v;
            if (v) {
                charging = readChargingState(); // Ladezustand frisch lesen
                refresh();
            } else {
                // Both the sensor and any pending tick stop, and the flag is reset so takt can
                // post again once visible.
                sensorAus();
                haupt.removeCallbacks(bewegungTakt);
                taktGeplant = false;
                if (schleife != null) {
                    schleife.pause();
                }
                if (player != null && prepared) {
                    // der Player kann in einem unpassenden Zustand sein
                    try {
                        if (player.isPlaying()) {
                            player.pause();
                        }
                    } catch (IllegalStateException e) {
                        freigeben();
                    }
                }
            }
        }

        /**
         * Ob statt des Videos ein Standbild gezeigt wird.
         */
        private boolean sparen() {
            Context ctx = VideoWallpaperService.this;
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            int level = -1;
            // Registering a null receiver only returns the sticky battery intent and keeps no
            // registration.
            Intent bat = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (bat != null) {
                int raw = bat.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int max = bat.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                if (raw >= 0 && max > 0) {
                    // The level becomes a percentage by integer division, for example raw 37 at
                    // scale 50 gives 74. It stays -1 when the extras are missing.
                    level = raw * 100 / max;
                }
            }
            // The decision is left to VideoSparen, which gets the user setting, the system power
            // save mode, the level and the charging flag.
            return VideoSparen.standbild(
                    Videos.sparen(ctx), pm != null && pm.isPowerSaveMode(), level, charging);
        }

        /**
         * Waehlt Video und Modus und startet, setzt fort oder zeigt das Standbild. Aendert
         * sich die Kennung gegenueber {@link #playingKey}, wird vorher alles freigegeben.
         */
        private void refresh() {
            Videos.Wahl wahl = Videos.wahl(VideoWallpaperService.this, charging);
            boolean sp = sparen();
            // kein Bewegen im Stromsparen
            boolean bewegen = !sp && (LebendWallpaperService.an(VideoWallpaperService.this, "lebendNeigen")
                    || LebendWallpaperService.an(VideoWallpaperService.this, "lebendMitwandern"));
            // der Modus steckt mit in der Kennung, ein Wechsel startet neu
            String key = (sp ? "s|" : bewegen ? "b|" : "") + wahl.schluessel();

            // Releasing happens before the surface check, so a change of selection or mode also
            // stops the old output while no surface exists.
            if (playingKey != null && !key.equals(playingKey)) {
                freigeben();
            }
            if (!surfaceReady || holder == null) {
                return;
            }
            // The still image is handled before the visibility check, so it is drawn even while
            // hidden. With an unchanged key it is not redrawn.
            if (sp) {
                if (playingKey == null) {
                    standbildZeigen(wahl, key);
                }
                return;
            }
            // Video is started or resumed only while visible; onVisibilityChanged(true) calls
            // refresh again.
            if (!visible) {
                return;
            }
            if (playingKey == null) {
                bewegungEinstellen(bewegen);
                starten(wahl, key);
            } else {
                // Motion settings are applied again on resume, since visibility and preferences
                // may have changed meanwhile.
                bewegungEinstellen(bewegen);
                if (schleife != null) {
                    schleife.weiter(); // Decoder weiterlaufen lassen
                } else if (player != null && prepared) {
                    try {
                        if (!player.isPlaying()) {
                            player.start();
                        }
                    } catch (IllegalStateException e) {
                        // A player in an invalid state is dropped and rebuilt under the same key.
                        freigeben();
                        starten(wahl, key);
                    }
                }
            }
        }

        /**
         * Builds the GL stage first when the key asks for motion, then chooses the MediaPlayer if
         * this key has failed in the decoder before, and otherwise starts a new decoder loop. If
         * GL cannot start, the video plays directly on the wallpaper surface without motion, but
         * the key keeps its "b|" prefix.
         */
        private void starten(Videos.Wahl wahl, String key) {
            Surface sf = holder.getSurface();
            if (sf == null || !sf.isValid()) {
                return;
            }
            Context ctx = VideoWallpaperService.this;
            if (wahl.aufWunsch()) {
                VideoSpeicher.benutzt(ctx, wahl);
            }
            if (key.startsWith("b|")) {
                // mit Bewegung decodiert das Video in die Flaeche von VideoGl
                Rect fl = holder.getSurfaceFrame();
                VideoGl glNeu = new VideoGl();
                // Returns the input surface the decoder or player should write to, or null on
                // failure. On success the video goes there instead of onto the wallpaper surface.
                Surface eingang = glNeu.starten(sf, fl.width(), fl.height());
                if (eingang != null) {
                    gl = glNeu;
                    sf = eingang;
                    // The size is needed before the first window can be computed, which
                    // bewegungSenden then pushes right away.
                    int[] gross = videoGroesse(wahl);
                    glNeu.videoGroesse(gross[0], gross[1]);
                    videoB = gross[0];
                    videoH = gross[1];
                    bewegungSenden();
                } else {
                    Log.w(TAG, "GL Weg nicht verf\u00fcgbar, Video ohne Bewegung");
                    sensorAus();
                    neigenAn = false;
                    wandernAn = false;
                }
            }
            // rueckfallKey is assigned only in the decoder error callback, so the fallback to the
            // player stays in place for that key on this engine.
            if (key.equals(rueckfallKey)) {
                startPlayer(wahl, sf, key);
                return;
            }
            File datei = Videos.datei(ctx, wahl);
            AssetFileDescriptor afd = null;
            // Without a downloaded file, the bundled raw resource is opened and handed to the
            // decoder.
            if (datei == null) {
                try {
                    afd = getResources().openRawResourceFd(wahl.video);
                } catch (Exception e) {
                    // GL laeuft schon, wieder beenden
                    glBeenden();
                    return;
                }
            }
            VideoSchleife neu = new VideoSchleife();
            // schleife is assigned before starting, so the error callback can compare itself
            // against the current loop.
            schleife = neu;
            playingKey = key;
            neu.starten(datei, afd, sf, fehler -> haupt.post(() -> {
                // Decoder gescheitert: fuer diese Kennung auf den MediaPlayer ausweichen
                Log.w(TAG, "Decoder Fehler, R\u00fcckfall auf MediaPlayer: " + fehler);
                // Errors from a loop that has since been replaced or released are dropped, so they
                // cannot tear down newer playback.
                if (schleife != neu) {
                    return;
                }
                // Marking the key and refreshing leads back into starten, which then takes the
                // startPlayer path.
                rueckfallKey = key;
                freigeben();
                refresh();
            }));
            // The loop only runs when visible; otherwise the resume branch of refresh calls weiter
            // later.
            if (visible) {
                neu.weiter();
            }
        }

        /**
         * Spielt das Video stumm und in Schleife ueber den MediaPlayer.
         */
        private void startPlayer(Videos.Wahl wahl, Surface sf, String key) {
            MediaPlayer neu = new MediaPlayer();
            FileInputStream fis = null;
            try {
                try {
                    // The file is opened through a stream whose descriptor goes to the player; the
                    // stream is closed in the finally block once the source is set or an error has
                    // occurred.
                    File datei = Videos.datei(VideoWallpaperService.this, wahl);
                    if (datei != null) {
                        fis = new FileInputStream(datei);
                        neu.setDataSource(fis.getFD());
                    } else {
                        AssetFileDescriptor afd = VideoWallpaperService.this.getResources()
                                .openRawResourceFd(wahl.video);
                        try {
                            neu.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                                    afd.getLength());
                        } finally {
                            // The asset descriptor is closed right after setDataSource, even if
                            // that call throws.
                            afd.close();
                        }
                    }
                    neu.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                            .build());
                    neu.setSurface(sf);
                    neu.setLooping(true);
                    // Playback is muted and looping; the audio attributes only classify the
                    // stream.
                    neu.setVolume(0f, 0f);
                    neu.setOnPreparedListener(p -> {
                        if (p != player) {
                            return; // ein frueherer Durchlauf, dessen Gong zu spaet kommt
                        }
                        // Cropping is set here because the scaling mode is applied only once
                        // prepared. If hidden, the player waits for the resume branch of refresh
                        // to start it.
                        prepared = true;
                        p.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                        if (visible) {
                            p.start();
                        }
                    });
                    neu.setOnErrorListener((p, what, extra) -> {
                        if (p == player) {
                            freigeben();
                        }
                        // Returning true marks the error as handled. Releasing clears playingKey,
                        // so the next refresh starts again, and again through the player as long
                        // as rueckfallKey matches.
                        return true;
                    });

                    // The player fields are assigned only once setup has succeeded, just before
                    // the asynchronous prepare.
                    player = neu;
                    playingKey = key;
                    prepared = false;
                    neu.prepareAsync();
                } catch (Exception e) {
                    neu.release();
                    // The fields are cleared only when the failure came after the assignment, that
                    // is in prepareAsync.
                    if (player == neu) {
                        player = null;
                        prepared = false;
                        playingKey = null;
                    }
                    // GL laeuft schon, wieder beenden
                    glBeenden();
                }
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ignorieren) {
                    }
                }
            }
        }

        /**
         * Im Stromsparen gezeigtes Standbild, sonst null.
         */
        private Bitmap standbild;

        /**
         * A stored poster is tried first for selections with aufWunsch(), and the first video
         * frame otherwise or when the poster cannot be decoded. playingKey is set even if both
         * yield null, so no retry happens until the key changes.
         */
        private void standbildZeigen(Videos.Wahl wahl, String key) {
            Bitmap vorschau = null;
            File datei = null;
            Context ctx = VideoWallpaperService.this;
            if (wahl.aufWunsch()) {
                datei = VideoSpeicher.poster(ctx, wahl);
            }
            if (datei != null && datei.isFile()) {
                // ein kaputtes Poster liefert null, dann gilt das erste Bild
                vorschau = BitmapFactory.decodeFile(datei.getPath());
            }
            if (vorschau == null) {
                vorschau = erstesBild(wahl);
            }
            playingKey = key;
            standbild = vorschau;
            zeichnen(vorschau);
        }

        /**
         * Reads the sync frame nearest to time 0 from the file or the raw resource. Any failure
         * gives null, and the retriever is released on every path.
         */
        private Bitmap erstesBild(Videos.Wahl wahl) {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                File datei = Videos.datei(VideoWallpaperService.this, wahl);
                if (datei != null) {
                    mmr.setDataSource(datei.getPath());
                } else {
                    try (AssetFileDescriptor afd = getResources().openRawResourceFd(wahl.video)) {
                        mmr.setDataSource(afd.getFileDescriptor(),
                                afd.getStartOffset(), afd.getLength());
                    }
                }
                return mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            } catch (Exception e) {
                return null;
            } finally {
                try {
                    mmr.release();
                } catch (Exception ignorieren) {
                }
            }
        }

        /** Zeichnet das Standbild in der aktuellen Groesse der Flaeche. */
        private void zeichnen(Bitmap bmp) {
            // Without a ready, valid surface nothing is drawn; onSurfaceChanged redraws the kept
            // standbild later.
            if (holder == null || !surfaceReady) {
                return;
            }
            Surface sf = holder.getSurface();
            if (sf == null || !sf.isValid()) {
                return;
            }
            Rect fl = holder.getSurfaceFrame();
            // A failed draw is only logged; standbild stays set for the next attempt.
            if (!StandbildGl.zeichnen(sf, fl.width(), fl.height(), bmp)) {
                Log.w(TAG, "Standbild nicht gezeichnet");
            }
        }

        /**
         * Gibt Decoder, Player und GL frei.
         */
        private void freigeben() {
            // Each field is cleared before its object is shut down, so callbacks firing during
            // shutdown no longer match schleife or player and return early.
            VideoSchleife alt = schleife;
            schleife = null;
            if (alt != null) {
                alt.beenden();
            }
            MediaPlayer zu = player;
            player = null;
            prepared = false;
            // Clearing the key and the still image makes the next refresh start fully anew.
            playingKey = null;
            standbild = null;
            if (zu != null) {
                try {
                    // Detaching the surface may throw in some player states; that is ignored
                    // because release follows anyway.
                    zu.setSurface(null);
                } catch (IllegalStateException ignorieren) {
                }
                zu.release();
            }
            glBeenden();
        }

        /** Beendet den GL-Weg; das Feld ist vorher leer, wie bei den anderen Freigaben. */
        private void glBeenden() {
            VideoGl weg = gl;
            gl = null;
            if (weg != null) {
                weg.beenden();
            }
        }

        /** Breite und Hoehe laut Container, bei 90 oder 270 Grad Drehung vertauscht. */
        private int[] videoGroesse(Videos.Wahl wahl) {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                File datei = Videos.datei(VideoWallpaperService.this, wahl);
                if (datei != null) {
                    mmr.setDataSource(datei.getPath());
                } else {
                    try (AssetFileDescriptor afd = getResources().openRawResourceFd(wahl.video)) {
                        mmr.setDataSource(afd.getFileDescriptor(),
                                afd.getStartOffset(), afd.getLength());
                    }
                }
                int w = zahl(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                int h = zahl(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                int drehung = zahl(mmr.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                boolean hochkant = drehung == 90 || drehung == 270;
                return hochkant ? new int[]{h, w} : new int[]{w, h};
            } catch (Exception e) {
                return new int[]{0, 0};
            } finally {
                try {
                    mmr.release();
                } catch (Exception ignorieren) {
                }
            }
        }

        /**
         * Turns null or non-numeric text into 0, for example " 90 " into 90 and "abc" into 0.
         */
        private int zahl(String s) {
            if (s == null) {
                return 0;
            }
            try {
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        /**
         * Schaltet Neigen und Mitwandern nach den Einstellungen ein oder aus.
         */
        private void bewegungEinstellen(boolean moeglich) {
            Context ctx = VideoWallpaperService.this;
            boolean an = visible && moeglich;
            neigenAn = an && LebendWallpaperService.an(ctx, "lebendNeigen");
            wandernAn = an && LebendWallpaperService.an(ctx, "lebendMitwandern");
            staerke = LebendWallpaperService.staerke(ctx);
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
            takt();
        }

        private void sensorEin() {
            if (sensorAn || sensoren == null) {
                return;
            }
            // Prefers the gravity sensor and falls back to the accelerometer when the device has
            // none.
            Sensor s = sensoren.getDefaultSensor(Sensor.TYPE_GRAVITY); // gefiltert, ruhig
            if (s == null) {
                s = sensoren.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            }
            // Asks for UI rate with up to 100000 microseconds of batching. sensorAn is set only
            // when registration succeeds, so sensorAus never unregisters a listener that was not
            // registered.
            if (s != null && sensoren.registerListener(this, s,
                    SensorManager.SENSOR_DELAY_UI, 100_000)) {
                sensorAn = true;
            }
        }

        private void sensorAus() {
            if (!sensorAn) {
                return;
            }
            sensoren.unregisterListener(this);
            sensorAn = false;
            letzterSensor = 0;
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Sensor timestamps are nanoseconds, so two events 20000000 ns apart give dt 20 ms.
            // The first event after registering gives 0.
            float dt = letzterSensor == 0 ? 0f
                    : (event.timestamp - letzterSensor) / 1_000_000f;
            letzterSensor = event.timestamp;
            // Only the first two axis values are used; a tick is scheduled only when logik reports
            // a change.
            if (logik.neigung(event.values[0], event.values[1], dt)) {
                takt();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep,
                int xPixelOffset, int yPixelOffset) {
            // Vertical offsets are always taken from the launcher; horizontal ones only when wisch
            // accepts them as real.
            offY = yOffset;
            stepY = yStep;
            if (wisch.echteWerte(xOffset, xStep)) {
                offX = xOffset;
                stepX = xStep;
            } else {
                // keine echten Werte vom Launcher: Seiten aus den Wischgesten
                offX = wisch.versatz();
                stepX = wisch.schritt();
            }
            // Offsets are always recorded, but they move the view only while follow is on and the
            // wallpaper is visible.
            if (wandernAn && visible && logik.wandern(offX, offY, stepX, stepY)) {
                takt();
            }
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            // Swipes are tracked only while follow is on, since they only serve as a substitute
            // for page offsets.
            if (wandernAn) {
                wischBeruehrung(event, breitePx);
            }
        }

        /** Wertet Wischgesten als Seitenwechsel aus. */
        private void wischBeruehrung(MotionEvent event, int breite) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    wisch.runter(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_UP: {
                    // hoch returns NaN when the gesture is not a page change; otherwise it returns
                    // the new horizontal offset.
                    float x = wisch.hoch(event.getX(), event.getY(), breite);
                    if (!Float.isNaN(x)) {
                        offX = x;
                        stepX = wisch.schritt();
                        if (wandernAn && visible && logik.wandern(offX, offY, stepX, stepY)) {
                            takt();
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
        /**
         * Posts at most one tick, BEWEGUNG_MS later. The flag is cleared when the tick runs or
         * when the wallpaper is hidden.
         */
        private void takt() {
            if (taktGeplant) {
                return;
            }
            taktGeplant = true;
            haupt.postDelayed(bewegungTakt, BEWEGUNG_MS);
        }

        /**
         * Uebergibt den aktuellen Bildausschnitt an VideoGl.
         */
        private void bewegungSenden() {
            // Fields are copied to locals first; without a GL stage or holder there is nothing to
            // move.
            VideoGl aktGl = gl;
            SurfaceHolder halt = holder;
            if (aktGl == null || halt == null) {
                return;
            }
            Rect fl = halt.getSurfaceFrame();
            // Panorama computes the layout from the video size, surface size, follow flag,
            // strength and page counts from the steps, with a tilt share of 0.06f only when tilt
            // is on.
            Panorama.Lage lage = Panorama.lage(videoB, videoH, fl.width(), fl.height(),
                    wandernAn, staerke,
                    Panorama.seiten(stepX), Panorama.seiten(stepY),
                    neigenAn ? 0.06f : 0f,
                    Panorama.VIDEO_MAX);
            // The current follow and tilt positions from logik become a shift of that layout,
            // which is turned into the window VideoGl shows.
            aktGl.fenster(Panorama.fenster(lage,
                    Panorama.verschiebung(lage, logik.wanderX(), logik.wanderY(),
                            logik.neigX(), logik.neigY())));
        }

        /**
         * Liest aus dem letzten Batterie Broadcast, ob das Geraet laedt oder angesteckt ist.
         */
        private boolean readChargingState() {
            Intent bat = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (bat == null) {
                return false;
            }
            // Counts as charging when any power source is plugged in or the status reports
            // charging; a missing sticky intent counts as not charging.
            return bat.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
                    || bat.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                    == BatteryManager.BATTERY_STATUS_CHARGING;
        }

        /**
         * A null key also counts, since it is not tied to a single setting. Any relevant change
         * runs a full refresh, and the key comparison there decides whether playback restarts.
         */
        private final SharedPreferences.OnSharedPreferenceChangeListener auswahlListener =
                (p, key) -> {
                    // nur Video- und Lebend-Einstellungen betreffen dieses Wallpaper
                    boolean betrifftUns = key == null
                            || Videos.istVideoSchluessel(key)
                            || LebendWallpaperService.istSchluessel(key);
                    if (!betrifftUns) {
                        return;
                    }
                    refresh();
                };

        /**
         * Plug events update the charging flag and then refresh. Power save and battery low or
         * okay events refresh directly, and all other actions are ignored.
         */
        private final BroadcastReceiver powerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                    charging = true;
                } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                    charging = false;
                } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                    // kommt oft; nur bei Wechsel des Sparzustands neu laden
                    boolean bisher = playingKey != null && playingKey.startsWith("s|");
                    if (playingKey == null || sparen() == bisher) {
                        return;
                    }
                } else if (!PowerManager.ACTION_POWER_SAVE_MODE_CHANGED.equals(action)
                        && !Intent.ACTION_BATTERY_LOW.equals(action)
                        && !Intent.ACTION_BATTERY_OKAY.equals(action)) {
                    return;
                }
                refresh();
            }
        };
    }
}
