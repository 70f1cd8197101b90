/*
 * Draws video frames, which a decoder writes into a SurfaceTexture, onto a window surface through
 * a chosen crop rectangle, with all GL work on its own HandlerThread. starten creates the thread,
 * sets up EGL there while waiting up to two seconds, and returns the Surface the decoder should
 * write into. Each new frame is latched on the GL thread and a redraw is scheduled; several
 * requests made before it runs lead to a single draw. videoGroesse sets a centred crop until
 * fenster supplies a window, after which video sizes are ignored. beenden tears everything down on
 * the GL thread, waits up to one second, then stops the thread.
 */
package de.zalnevex.design;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Zeichnet die Bilder des Decoders über eine OES-Textur auf das Wallpaper, durch den
 * Ausschnitt, den Panorama berechnet. Alles GL läuft auf einem eigenen Faden.
 */
final class VideoGl {

    /**
     * Maps each corner's 0..1 position into the window rectangle, flips y and applies the
     * SurfaceTexture transform; with window {0.25, 0, 0.75, 1} the left corners sample s = 0.25.
     */
    private static final String VS =
            "attribute vec2 aPos;\n"
            + "attribute vec2 aUv;\n"
            + "uniform mat4 uTex;\n"
            + "uniform vec4 uFenster;\n"
            + "varying vec2 vTex;\n"
            + "void main() {\n"
            + "  gl_Position = vec4(aPos, 0.0, 1.0);\n"
            // The window counts from the top; texture coordinates count from the bottom.
            + "  vec2 st = vec2(mix(uFenster.x, uFenster.z, aUv.x),"
            + " 1.0 - mix(uFenster.w, uFenster.y, aUv.y));\n"
            + "  vTex = (uTex * vec4(st, 0.0, 1.0)).xy;\n"
            + "}\n";
    /**
     * SurfaceTexture images can only be sampled through samplerExternalOES, which needs this
     * extension.
     */
    private static final String FS =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "uniform samplerExternalOES uBild;\n"
            + "varying vec2 vTex;\n"
            + "void main() { gl_FragColor = texture2D(uBild, vTex); }\n";
    /**
     * One 0..1 coordinate pair for each of the four vertices of the triangle strip.
     */
    private static final float[] UV = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    /**
     * Set in starten and nulled in beenden; with gl null, planen schedules nothing.
     */
    private HandlerThread faden;
    private Handler gl;
    private EGLDisplay dpy = EGL14.EGL_NO_DISPLAY;
    private EGLContext ctx = EGL14.EGL_NO_CONTEXT;
    private EGLSurface flaeche = EGL14.EGL_NO_SURFACE;
    private SurfaceTexture st;
    private Surface eingang;
    private int prog;
    private int tex;
    /**
     * Size of the target surface, used for the viewport and for the aspect ratio in videoGroesse.
     */
    private int breite;
    private int hoehe;
    /**
     * Nothing is drawn until the first frame has been latched.
     */
    private boolean hatBild;
    /**
     * Written by getTransformMatrix for each frame and read by malen, both on the GL thread.
     */
    private final float[] matrix = new float[16];

    /**
     * Written from other threads and read on the GL thread; it is replaced as a whole new array,
     * never changed in place, so a reader always gets four values that belong together.
     */
    private volatile float[] fenster;
    /**
     * Once a window has been sent, videoGroesse no longer overrides it.
     */
    private volatile boolean eigenesFenster;
    /**
     * True while a draw is queued, so at most one zeichnen is ever waiting.
     */
    private final AtomicBoolean geplant = new AtomicBoolean();
    /**
     * Read and written only on the GL thread.
     */
    private boolean beendet;

    /** Die Fläche für den Decoder, oder null, wenn GL hier nicht geht. */
    Surface starten(Surface ziel, int breite, int hoehe) {
        // An invalid target or size returns null without starting a thread.
        if (ziel == null || !ziel.isValid() || breite <= 0 || hoehe <= 0) return null;
        this.breite = breite;
        this.hoehe = hoehe;
        fenster = new float[]{0f, 0f, 1f, 1f};
        faden = new HandlerThread("VideoGl");
        faden.start();
        gl = new Handler(faden.getLooper());
        // The array lets the GL-thread lambda hand its result back.
        boolean[] ok = new boolean[1];
        CountDownLatch fertig = new CountDownLatch(1);
        gl.post(() -> {
            try {
                ok[0] = einrichten(ziel);
            } catch (RuntimeException e) {
                ok[0] = false;
            }
            fertig.countDown();
        });
        boolean rechtzeitig;
        try {
            // A setup that hangs ends in a timeout here, and then in beenden and null.
            rechtzeitig = fertig.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            rechtzeitig = false;
        }
        // Any partly created EGL state is released by beenden.
        if (!rechtzeitig || !ok[0]) {
            beenden();
            return null;
        }
        return eingang;
    }

    private boolean einrichten(Surface ziel) {
        dpy = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] v = new int[2];
        // eglInitialize writes the major and minor version into v[0] and v[1].
        if (dpy == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(dpy, v, 0, v, 1)) return false;
        EGLConfig cfg = StandbildGl.konfig(dpy);
        if (cfg == null) return false;
        ctx = StandbildGl.kontext(dpy, cfg);
        if (ctx == EGL14.EGL_NO_CONTEXT) return false;
        flaeche = EGL14.eglCreateWindowSurface(dpy, cfg, ziel, new int[]{EGL14.EGL_NONE}, 0);
        if (flaeche == EGL14.EGL_NO_SURFACE || !EGL14.eglMakeCurrent(dpy, flaeche, flaeche, ctx)) {
            return false;
        }
        prog = StandbildGl.programm(VS, FS);
        if (prog == 0) return false;
        int[] t = new int[1];
        GLES20.glGenTextures(1, t, 0);
        tex = t[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        if (GLES20.glGetError() != GLES20.GL_NO_ERROR) return false;
        // The listener below is registered with the gl handler, so frame callbacks run on the GL
        // thread.
        st = new SurfaceTexture(tex);
        // Every new frame is latched at once, so the decoder never waits for a free buffer.
        st.setOnFrameAvailableListener(s -> {
            // Callbacks that arrive after aufraeumen are ignored.
            if (beendet) return;
            try {
                st.updateTexImage();
                st.getTransformMatrix(matrix);
                hatBild = true;
                planen();
            } catch (RuntimeException verloren) {
                // the picture only stands still; the GL thread must not die
            }
        }, gl);
        eingang = new Surface(st);
        // The viewport is set once to the full target size given to starten.
        GLES20.glViewport(0, 0, breite, hoehe);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        return true;
    }

    /** Gedrehte Videogröße; bis Panorama ein Fenster schickt, gilt der mittige Zuschnitt. */
    void videoGroesse(int b, int h) {
        // Example: surface 1080x1920 (0.5625), video 1920x1080 (1.778); vb > sb, so fx = 0.316, fy
        // = 1, and the window runs from 0.342 to 0.658 horizontally at full height.
        if (eigenesFenster || b <= 0 || h <= 0) return;
        float sb = breite / (float) hoehe;
        float vb = b / (float) h;
        float fx = vb > sb ? sb / vb : 1f;
        float fy = vb > sb ? 1f : vb / sb;
        fenster = new float[]{(1f - fx) / 2f, (1f - fy) / 2f, (1f + fx) / 2f, (1f + fy) / 2f};
        planen();
    }

    /** Sichtbarer Ausschnitt links, oben, rechts, unten in Videokoordinaten 0..1. */
    void fenster(float[] f) {
        // Shorter arrays are ignored; the values are copied into a new array.
        if (f == null || f.length < 4) return;
        eigenesFenster = true;
        fenster = new float[]{f[0], f[1], f[2], f[3]};
        planen();
    }

    private void planen() {
        Handler h = gl;
        // compareAndSet lets only the first caller post; later calls add nothing until zeichnen
        // runs.
        if (h != null && geplant.compareAndSet(false, true)) h.post(this::zeichnen);
    }

    private void zeichnen() {
        // Cleared before drawing, so a frame that arrives during drawing schedules another draw.
        geplant.set(false);
        if (beendet || !hatBild) return;
        // Reads the volatile field once so all four values come from the same window.
        float[] f = fenster;
        try {
            malen(f);
        } catch (RuntimeException verloren) {
            // the picture only stands still; the GL thread must not die
        }
    }

    private void malen(float[] f) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(prog);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex);
        // Uniform locations are looked up on every draw.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(prog, "uBild"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(prog, "uTex"), 1, false, matrix, 0);
        GLES20.glUniform4f(GLES20.glGetUniformLocation(prog, "uFenster"), f[0], f[1], f[2], f[3]);
        StandbildGl.attribut(prog, "aPos", StandbildGl.ECKEN);
        StandbildGl.attribut(prog, "aUv", UV);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Shows the drawn frame on the window surface.
        EGL14.eglSwapBuffers(dpy, flaeche);
    }

    /** Gibt alles frei und wartet kurz darauf, damit das Fenster wieder frei ist. */
    void beenden() {
        // The fields are taken and cleared first, so a second call returns at once.
        HandlerThread t = faden;
        Handler h = gl;
        faden = null;
        gl = null;
        if (t == null || h == null) return;
        CountDownLatch fertig = new CountDownLatch(1);
        // A GL thread stuck in a swap makes the wait end after a second instead of blocking the
        // main thread.
        if (h.post(() -> {
            aufraeumen();
            fertig.countDown();
        })) {
            try {
                // Waits for at most one second; the thread is stopped afterwards even if the wait
                // ran out.
                fertig.await(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // quitSafely still handles messages already due, then ends the looper.
        t.quitSafely();
    }

    private void aufraeumen() {
        // Set first so frame callbacks and queued draws stop touching released objects.
        beendet = true;
        if (st != null) {
            // The listener is removed before the SurfaceTexture is released.
            st.setOnFrameAvailableListener(null);
            st.release();
        }
        if (eingang != null) eingang.release();
        if (dpy != EGL14.EGL_NO_DISPLAY) {
            // Texture and program go with the context.
            EGL14.eglMakeCurrent(dpy, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT);
            if (flaeche != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(dpy, flaeche);
            if (ctx != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(dpy, ctx);
            // Frees this thread's EGL state after context and surface are destroyed.
            EGL14.eglReleaseThread();
        }
        // Fields are reset to their empty values so nothing points at released objects.
        st = null;
        eingang = null;
        flaeche = EGL14.EGL_NO_SURFACE;
        ctx = EGL14.EGL_NO_CONTEXT;
    }
}
