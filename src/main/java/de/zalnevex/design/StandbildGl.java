/*
 * Draws one bitmap onto an Android Surface with OpenGL ES 2, scaled to fill and centred, then
 * swaps once. zeichnen sets up the display, config, context and window surface, clears to black
 * and hands the image to bild. Its finally block unbinds and destroys whatever it created and
 * releases the thread, leaving the Surface free. bild compiles the shaders through programm,
 * uploads the texture, computes the crop and draws two triangles whose vertex data attribut
 * supplies. Failures return false instead of throwing.
 */
package de.zalnevex.design;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Zeichnet ein Standbild einmal mittig zugeschnitten auf eine Fläche und gibt EGL danach
 * wieder frei, damit sich später ein Decoder oder Player verbinden kann.
 */
final class StandbildGl {

    /**
     * Positions are passed straight through in clip space, and the texture coordinates are
     * forwarded to the fragment stage.
     */
    private static final String VS =
            "attribute vec2 aPos;\n"
            + "attribute vec2 aUv;\n"
            + "varying vec2 vUv;\n"
            + "void main() { gl_Position = vec4(aPos, 0.0, 1.0); vUv = aUv; }\n";
    /**
     * Samples the texture on the unit that uBild is set to.
     */
    private static final String FS =
            "precision mediump float;\n"
            + "uniform sampler2D uBild;\n"
            + "varying vec2 vUv;\n"
            + "void main() { gl_FragColor = texture2D(uBild, vUv); }\n";

    /** Ecken als Dreiecksstreifen: unten links, unten rechts, oben links, oben rechts. */
    static final float[] ECKEN = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};

    /**
     * Static helpers only; no instances.
     */
    private StandbildGl() {}

    /** Ohne Bild wird schwarz gezeichnet. */
    static boolean zeichnen(Surface sf, int w, int h, Bitmap bmp) {
        // An invalid surface or a zero size returns false without touching EGL.
        if (sf == null || !sf.isValid() || w <= 0 || h <= 0) return false;
        EGLDisplay dpy = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        EGLContext ctx = EGL14.EGL_NO_CONTEXT;
        EGLSurface flaeche = EGL14.EGL_NO_SURFACE;
        try {
            int[] v = new int[2];
            // v receives the major and minor EGL version, which are not used further.
            if (dpy == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(dpy, v, 0, v, 1)) return false;
            EGLConfig cfg = konfig(dpy);
            if (cfg == null) return false;
            ctx = kontext(dpy, cfg);
            flaeche = EGL14.eglCreateWindowSurface(dpy, cfg, sf, new int[]{EGL14.EGL_NONE}, 0);
            // If any step fails, this returns false; finally still destroys whatever was created.
            if (ctx == EGL14.EGL_NO_CONTEXT || flaeche == EGL14.EGL_NO_SURFACE
                    || !EGL14.eglMakeCurrent(dpy, flaeche, flaeche, ctx)) {
                return false;
            }
            // The viewport covers the whole w×h, and the opaque black clear is the result when
            // there is no bitmap.
            GLES20.glViewport(0, 0, w, h);
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // A failed program or texture upload returns false before the swap, so nothing is
            // shown.
            if (bmp != null && !bild(bmp, w, h)) return false;
            return EGL14.eglSwapBuffers(dpy, flaeche);
        } catch (RuntimeException e) {
            // Runtime exceptions from GL or EGL calls become false; finally runs in every case.
            return false;
        } finally {
            // Textures and programs go with the context.
            EGL14.eglMakeCurrent(dpy, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT);
            // Unbinding first lets the surface and context be destroyed without either being
            // current.
            if (flaeche != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(dpy, flaeche);
            if (ctx != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(dpy, ctx);
            EGL14.eglReleaseThread();
        }
    }

    private static boolean bild(Bitmap bmp, int w, int h) {
        // A new program is built on every call.
        int prog = programm(VS, FS);
        if (prog == 0) return false;
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0]);
        // Linear filtering and clamped edges; the minification filter uses no mipmaps, so only
        // level 0 is needed.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
        // Catches a failed upload before any drawing.
        if (GLES20.glGetError() != GLES20.GL_NO_ERROR) return false;
        // Fill, not fit: the axis with the larger share is cut. Example: a 1000x1000 picture on a
        // 500x1000 window shows u 0.25 to 0.75.
        float sb = w / (float) h;
        float bb = bmp.getWidth() / (float) bmp.getHeight();
        // Example: a 1920x1080 bitmap on a 1080x1920 window gives sb 0.5625 and bb about 1.78, so
        // fx is about 0.316 and u runs from about 0.342 to 0.658 at full height.
        float fx = bb > sb ? sb / bb : 1f;
        float fy = bb > sb ? 1f : bb / sb;
        float u0 = (1f - fx) / 2f, u1 = u0 + fx, v0 = (1f - fy) / 2f, v1 = v0 + fy;
        // The first bitmap row is v 0, so the bottom corners take v1.
        float[] uv = {u0, v1, u1, v1, u0, v0, u1, v0};
        GLES20.glUseProgram(prog);
        // ECKEN and uv list their corners in the same order, so each position gets its texture
        // coordinate.
        attribut(prog, "aPos", ECKEN);
        attribut(prog, "aUv", uv);
        // Unit 0 is the default active unit, where the texture was bound.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(prog, "uBild"), 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        return true;
    }

    /** RGBA8888, GLES 2, für Fenster; null, wenn es keine gibt. */
    static EGLConfig konfig(EGLDisplay dpy) {
        // 8 bits per channel, renderable with ES 2, and usable for window surfaces.
        int[] attr = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
                EGL14.EGL_NONE};
        EGLConfig[] cfg = new EGLConfig[1];
        int[] n = new int[1];
        // Asks for at most one config; n[0] reports how many matched.
        if (!EGL14.eglChooseConfig(dpy, attr, 0, cfg, 0, 1, n, 0) || n[0] < 1) return null;
        return cfg[0];
    }

    static EGLContext kontext(EGLDisplay dpy, EGLConfig cfg) {
        // Client version 2 matches the ES 2 shaders used here.
        return EGL14.eglCreateContext(dpy, cfg, EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
    }

    /** Übersetzt und bindet beide Shader; 0 bei einem Fehler. */
    static int programm(String vs, String fs) {
        int v = shader(GLES20.GL_VERTEX_SHADER, vs);
        int f = shader(GLES20.GL_FRAGMENT_SHADER, fs);
        // If either shader fails to compile, the result is 0.
        if (v == 0 || f == 0) return 0;
        int p = GLES20.glCreateProgram();
        GLES20.glAttachShader(p, v);
        GLES20.glAttachShader(p, f);
        GLES20.glLinkProgram(p);
        int[] ok = new int[1];
        GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, ok, 0);
        // A failed link deletes the program and returns 0, which bild treats as failure.
        if (ok[0] == 0) {
            GLES20.glDeleteProgram(p);
            return 0;
        }
        return p;
    }

    private static int shader(int art, String text) {
        int s = GLES20.glCreateShader(art);
        GLES20.glShaderSource(s, text);
        GLES20.glCompileShader(s);
        int[] ok = new int[1];
        GLES20.glGetShaderiv(s, GLES20.GL_COMPILE_STATUS, ok, 0);
        if (ok[0] == 0) {
            GLES20.glDeleteShader(s);
            return 0;
        }
        return s;
    }

    static void attribut(int prog, String name, float[] werte) {
        FloatBuffer b = ByteBuffer.allocateDirect(werte.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        b.put(werte).position(0);
        int ort = GLES20.glGetAttribLocation(prog, name);
        GLES20.glEnableVertexAttribArray(ort);
        // Two floats per vertex, tightly packed with stride 0.
        GLES20.glVertexAttribPointer(ort, 2, GLES20.GL_FLOAT, false, 0, b);
    }
}
