/*
 * Synthesizes eleven short effects as mono 16-bit WAV files in the app cache, loads them into a
 * SoundPool and plays them by index unless muted. The constructor reads the stored mute flag,
 * builds the pool and calls laden for each effect. laden writes a file via schreibeWav only when
 * none exists, then stores the pool's sound id. spielen skips any effect whose id is still 0, so a
 * failed directory or file write just leaves that effect silent.
 */
package de.zalnevex.design;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Sound der Spiele: kleine Effekte, zur Laufzeit synthetisiert und als WAV im Cache abgelegt — keine
 * Audio-Assets in der APK. "Stumm" wird in den Einstellungen gemerkt.
 */
final class Klang {
    /**
     * Indices into ids; callers must pass one of these, 0 to 10, because spielen indexes the array
     * without a range check.
     */
    static final int TICK = 0, DREH = 1, LANDEN = 2, LINIE = 3, ESSEN = 4, BONUS = 5, KRAFT = 6,
            SCHATTEN = 7, VORBEI = 8, STUFE = 9, GLOCKE = 10;

    private static final String PREFS = "spiele";
    private static final String KEY_STUMM = "stumm";

    private final SoundPool pool;
    /**
     * One slot per effect; 0 marks an effect that was never loaded.
     */
    private final int[] ids = new int[11];
    private final SharedPreferences prefs;
    private boolean stumm;

    Klang(Context kontext) {
        prefs = kontext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        stumm = prefs.getBoolean(KEY_STUMM, false);
        pool = new SoundPool.Builder()
                .setMaxStreams(6)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
        // Written files are reused on later launches, so changed tone parameters only take effect
        // under a new folder name or after the cache is cleared.
        File ordner = new File(kontext.getCacheDir(), "klang_v1");
        if (!ordner.isDirectory() && !ordner.mkdirs()) return; // ohne Datei stumm bleiben ist okay
        // {Freq von, Freq bis, Dauer s} je Ton; die Wellenform wird je Effekt gemischt.
        laden(ordner, TICK, new float[][]{{660, 620, 0.035f}}, 0.25f, 0);
        laden(ordner, DREH, new float[][]{{520, 880, 0.06f}}, 0.25f, 0);
        // Rows play back to back: LANDEN sweeps from 180 down to 110 Hz over 0.08 s at volume 0.45
        // with the harder waveform 1.
        laden(ordner, LANDEN, new float[][]{{180, 110, 0.08f}}, 0.45f, 1);
        laden(ordner, LINIE, new float[][]{{523, 523, 0.07f}, {659, 659, 0.07f}, {784, 784, 0.07f}, {1046, 1046, 0.16f}}, 0.35f, 0);
        laden(ordner, ESSEN, new float[][]{{740, 1180, 0.07f}}, 0.32f, 0);
        laden(ordner, BONUS, new float[][]{{880, 880, 0.06f}, {1175, 1175, 0.06f}, {1568, 1568, 0.12f}}, 0.3f, 0);
        laden(ordner, KRAFT, new float[][]{{220, 660, 0.25f}}, 0.35f, 1);
        laden(ordner, SCHATTEN, new float[][]{{1200, 300, 0.18f}}, 0.35f, 0);
        laden(ordner, VORBEI, new float[][]{{440, 415, 0.18f}, {392, 370, 0.18f}, {330, 220, 0.4f}}, 0.4f, 1);
        laden(ordner, STUFE, new float[][]{{392, 392, 0.08f}, {523, 523, 0.08f}, {659, 659, 0.08f}, {784, 784, 0.08f}, {1046, 1046, 0.22f}}, 0.32f, 0);
        // Einzelner, lang ausklingender Ton.
        laden(ordner, GLOCKE, new float[][]{{523.25f, 523.25f, 0.7f}}, 0.32f, 0);
    }

    boolean istStumm() { return stumm; }

    void umschalten() {
        stumm = !stumm;
        // apply persists the flag in the background; playback reads the in-memory field.
        prefs.edit().putBoolean(KEY_STUMM, stumm).apply();
    }

    void spielen(int nummer) {
        if (stumm || ids[nummer] == 0) return;
        // Full volume on both channels, priority 1, no loop, normal rate.
        pool.play(ids[nummer], 1f, 1f, 1, 0, 1f);
    }

    /** Wie [spielen], etwas leiser und mit Wiedergaberate (0.5 bis 2) als Tonhöhe. */
    void spielen(int nummer, float tempo) {
        if (stumm || ids[nummer] == 0) return;
        // The rate is clamped to 0.5..2, the playback range SoundPool accepts.
        pool.play(ids[nummer], 0.9f, 0.9f, 1, 0, Math.max(0.5f, Math.min(2f, tempo)));
    }

    void freigeben() {
        pool.release();
    }

    private void laden(File ordner, int nummer, float[][] toene, float lautstaerke, int wellenform) {
        File datei = new File(ordner, "k" + nummer + ".wav");
        try {
            // An existing file is never rewritten; an IOException during writing or loading leaves
            // this slot at 0.
            if (!datei.isFile()) schreibeWav(datei, toene, lautstaerke, wellenform);
            ids[nummer] = pool.load(datei.getPath(), 1);
        } catch (IOException ignoriert) {
            // ohne diesen Effekt stumm bleiben ist okay
        }
    }

    /** 0 = Sinus, 1 = mit beigemischtem übersteuertem Sinus (härter); beide mit Oberton. */
    private static void schreibeWav(File datei, float[][] toene, float lautstaerke, int wellenform) throws IOException {
        final int rate = 44100;
        int gesamt = 0;
        // Each tone's length is truncated separately: TICK's 0.035 s gives (int) 1543.5 = 1543
        // samples.
        for (float[] ton : toene) gesamt += (int) (ton[2] * rate);
        short[] proben = new short[gesamt];
        double phase = 0;
        int i = 0;
        for (float[] ton : toene) {
            int n = (int) (ton[2] * rate);
            for (int j = 0; j < n; j++) {
                double anteil = (double) j / n;
                // Phase accumulates across all tones instead of restarting, so consecutive tones
                // join without a jump. The frequency moves linearly from the first to the second
                // value over each tone.
                phase += 2 * Math.PI * (ton[0] + (ton[1] - ton[0]) * anteil) / rate;
                double wert = Math.sin(phase);
                if (wellenform == 1) {
                    // Adds a term that saturates once the sine exceeds 1/3 in magnitude, giving a
                    // flatter, harsher shape that peaks at 0.88 before the overtone is added.
                    wert = 0.7 * wert + Math.signum(wert) * 0.3 * Math.min(1, Math.abs(wert) * 3) * 0.6;
                }
                wert += 0.18 * Math.sin(2 * phase);
                // Rises over 0.004 s (about 176 samples), then decays as (1 - progress)^1.6 to
                // zero at the tone's end.
                double huelle = Math.min(1, j / (rate * 0.004)) * Math.pow(1 - anteil, 1.6); // kleiner Klick-Schutz + Abklingen
                // Clamping to -1..1 keeps the scaled value inside the short range before the cast.
                proben[i++] = (short) (Math.max(-1, Math.min(1, wert * huelle * lautstaerke)) * Short.MAX_VALUE);
            }
        }
        int daten = gesamt * 2;
        byte[] kopf = new byte[44];
        schreibe(kopf, 0, "RIFF"); int32(kopf, 4, 36 + daten); schreibe(kopf, 8, "WAVEfmt ");
        int32(kopf, 16, 16); int16(kopf, 20, 1); int16(kopf, 22, 1); int32(kopf, 24, rate); int32(kopf, 28, rate * 2);
        // Standard 44-byte PCM header: format 1, one channel, 44100 Hz, byte rate rate*2 and block
        // align 2 for 16-bit mono. The RIFF size is 36 plus the data bytes; TICK's 1543 samples
        // give 3086 data bytes and a RIFF size of 3122.
        int16(kopf, 32, 2); int16(kopf, 34, 16); schreibe(kopf, 36, "data"); int32(kopf, 40, daten);
        byte[] werte = new byte[daten];
        for (i = 0; i < gesamt; i++) {
            // Samples are stored low byte first, the little-endian order WAV uses.
            werte[i * 2] = (byte) (proben[i] & 0xff);
            werte[i * 2 + 1] = (byte) ((proben[i] >> 8) & 0xff);
        }
        try (FileOutputStream aus = new FileOutputStream(datei)) {
            aus.write(kopf);
            aus.write(werte);
        }
    }

    private static void schreibe(byte[] ziel, int pos, String text) {
        // Writes each char as one byte, which holds only for ASCII chunk tags like these.
        for (int i = 0; i < text.length(); i++) ziel[pos + i] = (byte) text.charAt(i);
    }

    private static void int32(byte[] z, int p, int w) {
        // Little-endian, as the WAV header fields require.
        z[p] = (byte) w; z[p + 1] = (byte) (w >> 8); z[p + 2] = (byte) (w >> 16); z[p + 3] = (byte) (w >> 24);
    }

    private static void int16(byte[] z, int p, int w) {
        z[p] = (byte) w; z[p + 1] = (byte) (w >> 8);
    }
}
