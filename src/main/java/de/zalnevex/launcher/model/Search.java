package de.zalnevex.launcher.model;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;

/** Textvergleich für Suche und Sortierung: ohne Groß/klein und ohne Akzente. */
public final class Search {

    private static final Pattern ZEICHEN = Pattern.compile("\\p{M}+");

    private Search() {}

    /** Klein geschrieben, Akzente entfernt ("Ärzte" → "arzte"), Ränder getrimmt; null → "". */
    public static String normalize(String s) {
        if (s == null) return "";
        String zerlegt = Normalizer.normalize(s, Normalizer.Form.NFD);
        return ZEICHEN.matcher(zerlegt).replaceAll("")
                .toLowerCase(Locale.ROOT)
                .replace("ß", "ss")
                .trim();
    }

    /**
     * Sortiert {@code list} an Ort und Stelle nach dem normalisierten Namen;
     * gleiche Namen behalten ihre Reihenfolge. Ohne gemeinsamen Collator, daher
     * aus jedem Thread aufrufbar.
     */
    public static <T> void sortByLabel(List<T> list, Function<? super T, String> label) {
        // Each label is normalized once, then the list is rewritten in sorted order.
        List<Object[]> paare = new ArrayList<>(list.size());
        for (T t : list) paare.add(new Object[]{normalize(label.apply(t)), t});
        paare.sort(Comparator.comparing(p -> (String) p[0]));
        for (int i = 0; i < paare.size(); i++) {
            @SuppressWarnings("unchecked") T t = (T) paare.get(i)[1];
            list.set(i, t);
        }
    }
}
