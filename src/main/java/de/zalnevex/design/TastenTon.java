package de.zalnevex.design;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Abspielende Seite zum passenden Klang aus {@link TastenKlang}.
 * Getrennt vom reinen Erzeuger, damit Android nur hier angefasst wird.<br>
 * SoundPool hält die fertigen Töne im Speicher und spielt sie ohne Verzögerung.
 */
final class TastenTon {

    private final SoundPool pool;
    /**
     * A zero id marks a tone that was never loaded, and tippen stays silent for it.
     */
    private final int[] ids = new int[3];
    private final AudioManager audio;
    /**
     * Starts false, so nothing plays until einstellen(true) is called.
     */
    private boolean an;

    /** Einstellungsschlüssel für den Tippton. */
    static final String K_TIPPTON = "tippton";

    /** Abspiel-Lautstärke. */
    static final float LAUT = .32f;

    TastenTon(Context c, TastenKlang.Profil profil) {
        audio = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        // At most two tones sound at once.
        pool = new SoundPool.Builder().setMaxStreams(2)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()).build();
        // Töne werden einmal je Profil als WAV im Cache abgelegt.
        File dir = new File(c.getCacheDir(), "tippton_v1");
        if (dir.isDirectory() || dir.mkdirs()) {
            for (int i = 0; i < 3; i++) {
                File f = new File(dir, profil.name + "_" + i + ".wav");
                // An existing file is reused as is, so a file depends only on the profile name and
                // key type.
                if (!f.isFile()) {
                    try (FileOutputStream o = new FileOutputStream(f)) {
                        o.write(TastenKlang.wav(TastenKlang.pcm(profil, i, 1f)));
                    } catch (IOException e) { f.delete(); continue; }
                }
                ids[i] = pool.load(f.getPath(), 1);
            }
        }
    }

    /** Tippton eingeschaltet? Standard: an. */
    static boolean eingeschaltet(Context c) {
        return c.getSharedPreferences(TastaturMasse.PREFS, Context.MODE_PRIVATE)
                .getBoolean(K_TIPPTON, true);
    }

    void einstellen(boolean an) { this.an = an; }

    /**
     * {@link TastenKlang#TASTE}, {@link TastenKlang#LOESCHEN} oder {@link TastenKlang#LEER};
     * spielt nur im normalen Klingelmodus.
     */
    void tippen(int art) {
        if (!an || art < 0 || art > 2 || ids[art] == 0) return;
        // Silent and vibrate modes mute the tone; a missing AudioManager does not.
        if (audio != null && audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            return;
        }
        pool.play(ids[art], LAUT, LAUT, 1, 0, 1f);
    }

    /** SoundPool freigeben. */
    void freigeben() { pool.release(); }
}
