package de.zalnevex.design;

import java.util.Locale;

/**
 * Tastenklänge werden synthetisch aus Profilen erzeugt.<br>
 * Ein kurzer Ton je Anschlag: Frequenz gleitet von Start zu Ziel, dazu
 * etwas Rauschen, mit kurzem Einschwingen und abklingender Hüllkurve.<br>
 * Die Rohdaten entstehen als 16-Bit-PCM und werden als WAV-Datei verpackt.
 */
final class TastenKlang {

    /** Ein Anschlagsprofil: Start- und Zielfrequenz, Dauer, Wellenform, Rauschen. */
    static final class Profil {
        final String name;
        final float von, bis, dauer;

        /** Wellenform: 0 Sinus, 1 Dreieck, 2 gekappter Sinus. */
        final int form;

        /** Anteil Mischrauschen, 0 = reiner Ton. */
        final float rauschen;

        Profil(String name, float von, float bis, float dauer, int form,
                float rauschen) {
            this.name = name; this.von = von; this.bis = bis; this.dauer = dauer;
            this.form = form; this.rauschen = rauschen;
        }
    }

    static final int TASTE = 0, LOESCHEN = 1, LEER = 2;

    /** Abtastrate. */
    static final int RATE = 22050;

    private TastenKlang() {}

    static final Profil NACHT = new Profil("nacht", 1250, 950, .028f, 0, .05f),
                        GLAS = new Profil("glas", 2300, 2100, .040f, 0, .02f),
                        HOLZ = new Profil("holz", 520, 380, .022f, 1, .25f),
                        WASSER = new Profil("wasser", 1500, 650, .035f, 0, .04f),
                        WEICH = new Profil("weich", 760, 700, .034f, 0, .03f),
                        PIXEL = new Profil("pixel", 990, 990, .020f, 2, 0f),
                        GLUT = new Profil("glut", 420, 300, .030f, 1, .35f);
    private static final Profil[] ALLE = {NACHT, GLAS, HOLZ, WASSER, WEICH, PIXEL, GLUT};

    /**
     * Welches Profil denn nun. Die explizite Wahl geht vor, sonst entscheidet
     * das Thema; ohne Treffer gilt weich.
     */
    static Profil profil(String thema, String wahl) {
        if (wahl != null) {
            // Only wahl is lowercased; thema below is matched case-sensitively.
            for (Profil p : ALLE) if (p.name.equals(wahl.toLowerCase(Locale.ROOT))) return p;
        }
        if (thema == null) return WEICH;
        switch (thema) {
            case "zalnevex": return NACHT;
            case "moosgrund":
            case "lianengruen": return HOLZ;
            case "glutkern": return GLUT;
            case "pixeltal":
            case "neonbahn": return PIXEL;
            case "strandlicht":
            case "abendrot":
            case "silberfluss": return WASSER;
            case "sandwind": return HOLZ;
            case "lichtermeer":
            case "gipfelblau":
            case "goldader":
            case "goldherz": return GLAS;
            default: return WEICH;
        }
    }

    /** Ton erzeugen (PCM 16 Bit). */
    static short[] pcm(Profil p, int taste, float lautstaerke) {
        // This scales the pitch: delete plays at 0.8 and space at 0.7 of the profile frequency.
        float tonFaktor = taste == LOESCHEN ? .8f : taste == LEER ? .7f : 1f;
        float dauer = p.dauer * (taste == LEER ? 1.3f : 1f);
        // There is always at least one sample. NACHT gives 0.028 * 22050 = 617 samples, and 802
        // for space.
        int n = Math.max(1, (int) (dauer * RATE));
        short[] out = new short[n];
        // The noise is seeded from the profile name, so each profile yields the same samples on
        // every call.
        long rausch = 2685821657736338717L + p.name.hashCode();
        double phase = 0;
        for (int i = 0; i < n; i++) {
            double frac = i / (double) n;
            // Tonhöhe gleitet linear von von nach bis.
            double hz = p.von + (p.bis - p.von) * frac;
            // The phase is accumulated rather than computed from hz * t, so the glide stays free
            // of jumps.
            phase += hz * tonFaktor * 2 * Math.PI / RATE;
            double klang = p.form == 1 ? 2 / Math.PI * Math.asin(Math.sin(phase))
                    : p.form == 2 ? .8 * Math.tanh(3 * Math.sin(phase)) : Math.sin(phase);
            // Xorshift-Rauschen, klingt schneller ab als der Ton.
            rausch ^= rausch << 13; rausch ^= rausch >>> 7; rausch ^= rausch << 17;
            // The top 53 bits are scaled to [0, 1) and then mapped to [-1, 1).
            double wr = (rausch >>> 11) / (double) (1L << 53) * 2 - 1;
            double ton = klang * (1 - p.rauschen) + wr * p.rauschen * Math.pow(1 - frac, 4);
            // Einschwingen über 2 ms, dann abklingend.
            double env = Math.min(1, i / 44.1) * Math.pow(1 - frac, 2.2);
            // Clamping to [-1, 1] before scaling keeps the value within short range.
            out[i] = (short) Math.round(Math.max(-1, Math.min(1,
                            lautstaerke * (ton * env))) * Short.MAX_VALUE);
        }
        return out;
    }

    /** PCM in eine winzige WAV-Datei hüllen. */
    static byte[] wav(short[] pcm) {
        int daten = pcm.length * 2;
        byte[] out = new byte[44 + daten];
        // The RIFF size is the file length minus 8: 44 header bytes + data - 8 = 36 + data.
        text(out, 0, "RIFF"); int32(out, 4, 36 + daten);
        text(out, 8, "WAVEfmt "); int32(out, 16, 16); int16(out, 20, 1);
        // Mono, 16 bit: byte rate RATE * 2 and block alignment 2.
        int16(out, 22, 1); int32(out, 24, RATE); int32(out, 28, RATE * 2);
        int16(out, 32, 2); int16(out, 34, 16); text(out, 36, "data");
        int32(out, 40, daten);
        for (int i = 0; i < pcm.length; i++) int16(out, 44 + i * 2, pcm[i]);
        return out;
    }

    private static void text(byte[] b, int i, String s) {
        for (int j = 0; j < s.length(); j++) b[i + j] = (byte) s.charAt(j);
    }
    private static void int32(byte[] b, int i, int v) {
        // Bytes are written little-endian, as WAV requires.
        b[i] = (byte) v; b[i + 1] = (byte) (v >> 8);
        b[i + 2] = (byte) (v >> 16); b[i + 3] = (byte) (v >> 24);
    }
    private static void int16(byte[] b, int i, int v) {
        b[i] = (byte) v; b[i + 1] = (byte) (v >> 8);
    }
}
