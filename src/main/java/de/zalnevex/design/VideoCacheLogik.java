package de.zalnevex.design;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/** Reine Regeln für den Videospeicher, ohne Android-Abhängigkeit. */
final class VideoCacheLogik {

    private VideoCacheLogik() {}

    static final class Eintrag {
        final String name;
        final long bytes;
        final long zeit;

        Eintrag(String name, long bytes, long zeit) {
            this.name = name;
            this.bytes = bytes;
            this.zeit = zeit;
        }
    }

    static long summe(List<Eintrag> liste) {
        long s = 0;
        for (Eintrag e : liste) s += e.bytes;
        return s;
    }

    /**
     * Die zu löschenden Namen: am längsten unbenutzte zuerst, nie einer aus {@code behalten},
     * bis der Rest plus {@code benoetigt} in {@code grenze} passt.
     */
    static List<String> aufraeumen(List<Eintrag> liste, long grenze, long benoetigt,
                                   Set<String> behalten) {
        List<Eintrag> alt = new ArrayList<>(liste);
        alt.sort(Comparator.comparingLong((Eintrag e) -> e.zeit).thenComparing(e -> e.name));
        List<String> weg = new ArrayList<>();
        long rest = summe(liste);
        for (Eintrag e : alt) {
            if (rest + benoetigt <= grenze) break;
            if (behalten.contains(e.name)) continue;
            weg.add(e.name);
            rest -= e.bytes;
        }
        return weg;
    }
}
