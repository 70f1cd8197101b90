package de.zalnevex.launcher.model;

import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** {@link Rueckgaengig.Stand} für SharedPreferences: festhalten und zurückschreiben. */
public final class PrefsStand {

    private PrefsStand() {}

    public static Rueckgaengig.Stand merken(SharedPreferences sp, String[] schluessel) {
        return Rueckgaengig.merken(sp.getAll(), Arrays.asList(schluessel));
    }

    /** Schreibt den Stand in einem Zug zurück; andere Schlüssel bleiben unberührt. */
    @SuppressWarnings("unchecked")
    public static void zurueckschreiben(SharedPreferences sp, Rueckgaengig.Stand stand) {
        SharedPreferences.Editor e = sp.edit();
        for (String s : stand.fehlend) e.remove(s);
        for (Map.Entry<String, Object> w : stand.werte.entrySet()) {
            String k = w.getKey();
            Object v = w.getValue();
            if (v instanceof Boolean) e.putBoolean(k, (Boolean) v);
            else if (v instanceof Integer) e.putInt(k, (Integer) v);
            else if (v instanceof Long) e.putLong(k, (Long) v);
            else if (v instanceof Float) e.putFloat(k, (Float) v);
            else if (v instanceof String) e.putString(k, (String) v);
            // A copy, since SharedPreferences must not share the set with the snapshot.
            else if (v instanceof Set) e.putStringSet(k, new HashSet<>((Set<String>) v));
        }
        e.apply();
    }
}
