/*
 * Drives the video and the live wallpaper engines under Robolectric the way the system does:
 * create, surface created and changed, visibility, offsets and touch. Shadows stand in for GLES,
 * media extraction, decoding and sensors. Battery and power state arrive as broadcasts, delivered
 * by idling the main looper, and tilt arrives as gravity events. The engines work on their own
 * threads, so each check either reads a private engine field by reflection or polls with Apps.bis
 * until a field or a frame counter reaches the expected state.
 */
package de.zalnevex.design;

import de.zalnevex.Apps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ImageReader;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicIntegerArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Die beiden Wallpaper-Dienste, gestartet wie vom System: Dienst, Engine, Fläche, Sichtbarkeit. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperDiensteTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Die Fläche des Wallpaper-Fensters: das Surface eines ImageReader, eine Pufferschlange wie dort. */
    static final class Halter implements SurfaceHolder {
        /**
         * The reader gives a real Surface with two buffers whose canvases can be locked and
         * posted. Its 1080 x 2280 size matches getSurfaceFrame and the onSurfaceChanged calls. The
         * callback methods do nothing, so the engine sees only the lifecycle calls the test makes.
         */
        final ImageReader leser = ImageReader.newInstance(1080, 2280, PixelFormat.RGBA_8888, 2);
        final Surface flaeche = leser.getSurface();

        @Override public void addCallback(Callback c) {}
        @Override public void removeCallback(Callback c) {}
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int t) {}
        @Override public void setFixedSize(int w, int h) {}
        @Override public void setSizeFromLayout() {}
        @Override public void setFormat(int f) {}
        @Override public void setKeepScreenOn(boolean an) {}
        @Override public Canvas lockCanvas() { return flaeche.lockCanvas(null); }
        @Override public Canvas lockCanvas(Rect r) { return flaeche.lockCanvas(r); }
        @Override public void unlockCanvasAndPost(Canvas c) { flaeche.unlockCanvasAndPost(c); }
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, 1080, 2280); }
        @Override public Surface getSurface() { return flaeche; }
    }

    /** GLES-Stand-in: Shader, Programm und Textur gelingen, damit VideoGl sein Fenster führt. */
    @Implements(GLES20.class)
    public static class GlAttrappe {
        /**
         * Nonzero handles, and a status of 1 written at the given offset, make shader compile,
         * program link and texture creation look successful; texture creation yields a nonzero
         * name.
         */
        @Implementation protected static int glCreateShader(int art) { return 1; }
        @Implementation protected static int glCreateProgram() { return 1; }
        @Implementation protected static void glGetShaderiv(int s, int n, int[] w, int o) { w[o] = 1; }
        @Implementation protected static void glGetProgramiv(int p, int n, int[] w, int o) { w[o] = 1; }
        @Implementation protected static void glGenTextures(int n, int[] t, int o) { t[o] = 7; }
    }

    /** Robolectric's extractor cannot seek; a decoder loop needs seekTo(0). */
    @Implements(android.media.MediaExtractor.class)
    public static class SpulenderExtractor extends ShadowMediaExtractor {
        @Implementation
        protected void seekTo(long zeitUs, int art) {
            // Ignores the requested time and puts every track's read position back to 0, so each
            // seek rewinds to the start. The position array is the shadow's private field, reached
            // by reflection.
            Arrays.fill((int[]) ReflectionHelpers.getField(this, "trackSampleReadPositions"), 0);
        }
    }

    /**
     * Reads a private field of the engine or the renderer; renaming such a field breaks these
     * tests at run time, not at compile time.
     */
    private static Object feld(Object o, String name) {
        return ReflectionHelpers.getField(o, name);
    }

    private void akku(int prozent, boolean steckt) {
        // A sticky broadcast stays available to receivers registered later, so the engine sees the
        // state even if it registers after this call. With a scale of 100 the level is the
        // percentage, and plugged is either AC or 0.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, prozent).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, steckt ? BatteryManager.BATTERY_PLUGGED_AC : 0));
        // Idling the main looper delivers the broadcast before the caller's next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowSensorManager schwerkraft() {
        // Registers a gravity sensor, since otherwise the engine would find none to listen to.
        ShadowSensorManager s = shadowOf((SensorManager) app.getSystemService(SensorManager.class));
        s.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
        return s;
    }

    private static void neigen(ShadowSensorManager s, long zeitMs, float x, float y) {
        // z stays at 9.5, close to gravity, while x and y carry the tilt. The timestamp is
        // converted from milliseconds to the nanoseconds that SensorEvent uses.
        s.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY))
                .setValues(new float[]{x, y, 9.5f}).setTimestamp(zeitMs * 1_000_000L).build());
    }

    /** Eine Videospur zur Rohressource; der Decoder zählt ihre Bilder nach dem ersten Byte. */
    private void spur(int roh, byte kennung) throws Exception {
        // The track is keyed by the resource's descriptor, offset and length. Its 64 bytes all
        // equal kennung, so the decoder callback can tell every input of this track from the other
        // one.
        try (AssetFileDescriptor afd = app.getResources().openRawResourceFd(roh)) {
            MediaFormat f = MediaFormat.createVideoFormat("video/avc", 64, 64);
            f.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            byte[] daten = new byte[4 * 16];
            Arrays.fill(daten, kennung);
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength()), f, daten);
        }
    }

    @Test
    @Config(shadows = {GlAttrappe.class, SpulenderExtractor.class})
    public void videoLaeuftInSchleifeWechseltBeimLadenZeigtImSparenEinStandbildBewegtSichUndPausiert()
            throws Exception {
        // Any descriptor of the same raw resource names the same source, as the offset does.
        DataSource.setFileDescriptorTransform((fd, versatz) -> "roh@" + versatz);
        spur(R.raw.zalnevex, (byte) 1);
        spur(R.raw.zalnevex_laden, (byte) 2);
        // Slot 0 stays unused; slots 1 and 2 count decoder inputs of the normal and the charging
        // video by their kennung byte. The array is atomic because counts may be written off the
        // test thread while the test polls them.
        AtomicIntegerArray bilder = new AtomicIntegerArray(3);
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(16, 16,
                (ein, aus) -> {
                    // get(position) reads the first byte without moving the buffer, so the
                    // following put still copies the whole input to the output.
                    if (ein.remaining() > 0) bilder.incrementAndGet(ein.get(ein.position()));
                    aus.put(ein);
                }));
        // A 48 x 27 frame at time 0 of the normal video; saver mode is later expected to show
        // exactly this bitmap as standbild.
        Bitmap erstes = Bitmap.createBitmap(48, 27, Bitmap.Config.ARGB_8888);
        try (AssetFileDescriptor afd = app.getResources().openRawResourceFd(R.raw.zalnevex)) {
            ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength()), 0, erstes);
        }
        ShadowSensorManager sensoren = schwerkraft();
        akku(80, false);

        // Service, then engine, then onCreate, surface created, surface changed and visible: the
        // order the system uses. The engine is only checked after it has become visible.
        WallpaperService.Engine e = Robolectric.buildService(VideoWallpaperService.class).create().get()
                .onCreateEngine();
        Halter h = new Halter();
        e.onCreate(h);
        e.onSurfaceCreated(h);
        e.onSurfaceChanged(h, PixelFormat.RGBA_8888, 1080, 2280);
        e.onVisibilityChanged(true);

        // Mit Neigen und Mitwandern (Standard) läuft das Bild über VideoGl, der Decoder in Schleife.
        assertEquals("b|r" + R.raw.zalnevex, feld(e, "playingKey"));
        Object gl = feld(e, "gl");
        assertNotNull(gl);
        assertNotNull(feld(e, "schleife"));
        // The test waits for more than 12 counted inputs. The 64-byte track fills four 16-byte
        // inputs per pass, so this only passes once the extractor has been rewound and the track
        // decoded again several times.
        Apps.bis(() -> bilder.get(1) > 3 * 4, 20);

        // A copy is taken because the renderer keeps its window in this array and may change it in
        // place while the test compares.
        float[] mitte = ((float[]) feld(gl, "fenster")).clone();
        assertTrue(sensoren.hasListener((android.hardware.SensorEventListener) e));
        // A level reading is followed 50 ms later by a tilt in x and y; the test then waits until
        // the window has left its starting place.
        neigen(sensoren, 1000, 0f, 0f);
        neigen(sensoren, 1050, 2.5f, 1.5f);
        Apps.bis(() -> !Arrays.equals(mitte, (float[]) feld(gl, "fenster")), 20);
        float[] geneigt = ((float[]) feld(gl, "fenster")).clone();
        // An xOffset of 1 with a 0.5 step is the last home-screen page; panning must push the
        // window's first value more than 0.05 past the tilted one.
        e.onOffsetsChanged(1f, 0f, 0.5f, 0f, 0, 0);
        Apps.bis(() -> ((float[]) feld(gl, "fenster"))[0] > geneigt[0] + 0.05f, 20);

        // Once hidden, the engine drops its sensor listener and stops decoding. After 100 ms for
        // frames still in flight, the count for track 1 must stay the same for another 300 ms.
        e.onVisibilityChanged(false);
        assertFalse(sensoren.hasListener((android.hardware.SensorEventListener) e));
        Thread.sleep(100);
        int stand = bilder.get(1);
        Thread.sleep(300);
        assertEquals(stand, bilder.get(1));

        e.onVisibilityChanged(true);
        // Being plugged in at 80 %, plus the power-connected broadcast, switches the engine to the
        // charging video, which then also has to loop past 12 inputs.
        akku(80, true);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("b|r" + R.raw.zalnevex_laden, feld(e, "playingKey"));
        Apps.bis(() -> bilder.get(2) > 3 * 4, 20);

        // Unplugged at 15 %, saver mode replaces the video with the still image and drops both the
        // decoding loop and the GL renderer.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        akku(15, false);
        assertEquals("s|r" + R.raw.zalnevex, feld(e, "playingKey"));
        assertNull(feld(e, "schleife"));
        assertNull(feld(e, "gl"));
        // The still image is the 48 x 27 frame registered for time 0 of the normal video.
        Bitmap still = (Bitmap) feld(e, "standbild");
        assertEquals(48, still.getWidth());
        assertEquals(27, still.getHeight());

        // Destroying the surface and then the engine clears playingKey; closing the reader frees
        // its buffers.
        e.onSurfaceDestroyed(h);
        e.onDestroy();
        assertNull(feld(e, "playingKey"));
        h.leser.close();
    }

    @Test
    public void lebendZeichnetDasDesignbildFolgtNeigenTippenUndMusikUndSpartBeiWenigAkku()
            throws Exception {
        ShadowSensorManager sensoren = schwerkraft();
        akku(80, false);
        WallpaperService.Engine e = Robolectric.buildService(LebendWallpaperService.class).create().get()
                .onCreateEngine();
        Halter h = new Halter();
        // Music is reported as active before the engine is created, so musik should be true
        // without any later change.
        shadowOf(app.getSystemService(AudioManager.class)).setIsMusicActive(true);
        e.onCreate(h);
        e.onSurfaceCreated(h);
        e.onSurfaceChanged(h, PixelFormat.RGBA_8888, 1080, 2280);
        e.onVisibilityChanged(true);

        // Das Startbild des aktiven Designs, größer als die Fläche für Neigen und Wandern.
        Apps.bis(() -> feld(e, "bild") != null, 20);
        // bildPaket names the active design and the surface size, so the image chosen belongs to
        // 1080 x 2280.
        assertTrue(((String) feld(e, "bildPaket")).startsWith(DesignPakete.ZALNEVEX.kennung() + "/1080x2280/"));
        assertTrue((float) feld(e, "vergroesserung") > 1f);
        // The engine's logic object is read once; later checks go through it directly.
        LebendLogik logik = (LebendLogik) feld(e, "logik");

        neigen(sensoren, 1000, 0f, 0f);
        neigen(sensoren, 1050, 2.5f, 0f);
        // A tilt in x only must show up in neigX once the engine has processed the events.
        Apps.bis(() -> logik.neigX() != 0f, 20);

        // A touch down at (300, 900) adds exactly one ring.
        e.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 300, 900, 0));
        assertEquals(1, logik.ringe().size());

        assertTrue((boolean) feld(e, "musik"));

        // Neigen ausgeschaltet: kein Sensor mehr.
        Widgets.prefs(app).edit().putBoolean(LebendWallpaperService.K_NEIGEN, false).commit();
        // Committing the preference is enough: the engine follows it and unregisters the sensor
        // without another lifecycle call. Removing the key brings back the default, which has the
        // sensor on.
        assertFalse(sensoren.hasListener((android.hardware.SensorEventListener) e));
        Widgets.prefs(app).edit().remove(LebendWallpaperService.K_NEIGEN).commit();
        assertTrue(sensoren.hasListener((android.hardware.SensorEventListener) e));

        // Wenig Akku: gespart wird wie VideoSparen sagt, ohne Sensor, Musik und Tippen.
        akku(12, false);
        assertTrue((boolean) feld(e, "sparen"));
        assertFalse(sensoren.hasListener((android.hardware.SensorEventListener) e));
        assertFalse((boolean) feld(e, "musik"));
        // The second tap at (700, 400) would add a ring if taps still counted; the count staying
        // at 1 shows that they are ignored.
        e.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis() + 500, MotionEvent.ACTION_DOWN, 700, 400, 0));
        assertEquals(1, logik.ringe().size());

        // Am Ladegerät wird wieder bewegt, auch bei wenig Akku.
        akku(12, true);
        assertFalse((boolean) feld(e, "sparen"));
        assertTrue(sensoren.hasListener((android.hardware.SensorEventListener) e));

        // Hiding the engine on its own also releases the sensor.
        e.onVisibilityChanged(false);
        assertFalse(sensoren.hasListener((android.hardware.SensorEventListener) e));
        e.onDestroy();
        h.leser.close();
    }
}
