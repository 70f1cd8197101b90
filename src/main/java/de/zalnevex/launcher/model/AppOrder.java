package de.zalnevex.launcher.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Anwenden, Verschieben und Bereinigen einer gespeicherten Reihenfolge der
 * App-Übersicht. Reine Listenlogik ohne Android-API, damit gut testbar.
 *
 * Die Reihenfolge wird als Liste von Schlüsseln gespeichert. Beim Anzeigen
 * landen bekannte Apps in der gespeicherten Folge, alle übrigen werden in
 * ihrer Eingabereihenfolge hinten angehängt.
 */
public final class AppOrder {

    private AppOrder() {}

    /** Sortiermodus der App-Übersicht. */
    public static final String SORT_CUSTOM = "custom";
    public static final String SORT_AZ = "az";

    /** Liefert den Schlüssel einer App. */
    public interface KeyFn<T> {
        String key(T app);
    }

    /**
     * Sortiert {@code apps} gemäß {@code savedOrder} (Liste von Schlüsseln).
     * Bekannte Apps in der gespeicherten Folge, alle unbekannten gesammelt hinten.
     * Eine leere Reihenfolge lässt die Eingabe unverändert.
     */
    public static <T> List<T> apply(List<T> apps, List<String> savedOrder, KeyFn<T> keyFn) {
        Map<String, T> byKey = new HashMap<>();
        for (T app : apps) byKey.put(keyFn.key(app), app);
        List<T> result = new ArrayList<>(apps.size());
        for (String key : savedOrder) {
            // remove, not get: a key repeated in savedOrder places its app only once, and what
            // stays in byKey is exactly the apps not yet placed.
            T app = byKey.remove(key);
            if (app != null) {
                result.add(app);
            }
        }
        // Alle übrigen (neu dazugekommenen) Apps in Eingabereihenfolge hinten anfügen.
        for (T app : apps) {
            // Membership in byKey picks the leftovers while keeping input order.
            if (byKey.containsKey(keyFn.key(app))) result.add(app);
        }
        return result;
    }

    /** Verschiebt das Element von Position {@code from} nach {@code to} (Index nach dem Herausnehmen). */
    public static <T> List<T> move(List<T> apps, int from, int to) {
        // Always works on a copy; the input list is never changed.
        List<T> result = new ArrayList<>(apps);
        // An out-of-range from returns the unchanged copy.
        if (from < 0 || from >= result.size()) return result;
        T item = result.remove(from);
        // to counts in the list after removal, clamped to 0..size: [A,B,C] with from 0, to 2 gives
        // [B,C,A]; to 99 appends.
        int clamped = Math.max(0, Math.min(result.size(), to));
        result.add(clamped, item);
        return result;
    }

    /**
     * Reduziert eine gespeicherte Reihenfolge auf noch existierende Schlüssel,
     * dedupliziert und behält die Reihenfolge bei. Deinstallierte Apps verschwinden,
     * neue bleiben für {@link #apply} übrig.
     */
    public static List<String> bereinigen(List<String> saved, Collection<String> existing) {
        Set<String> existSet = new HashSet<>(existing);
        // LinkedHashSet drops duplicates and keeps the position of the first occurrence.
        LinkedHashSet<String> cleaned = new LinkedHashSet<>();
        for (String key : saved) {
            if (existSet.contains(key)) cleaned.add(key);
        }
        return new ArrayList<>(cleaned);
    }

    /** Liest die Schlüssel der aktuellen (bereits angewandten) Reihenfolge für die Speicherung. */
    public static <T> List<String> keys(List<T> apps, KeyFn<T> keyFn) {
        List<String> keys = new ArrayList<>(apps.size());
        for (T app : apps) keys.add(keyFn.key(app));
        return keys;
    }

    /**
     * Berechnet die Seitenanzahl einer Liste fester Größe, mindestens 1.
     * {@code perPage} wird nach unten auf 1 geklemmt statt zu werfen.
     */
    public static int pageCount(int count, int perPage) {
        int per = Math.max(1, perPage);
        // Ceiling division: 10 items at 4 per page give 3 pages; 0 items still give 1.
        return Math.max(1, (count + per - 1) / per);
    }

    /**
     * Bildet eine Zelle auf einen Listenindex ab. Das Ergebnis wird auf den
     * gültigen Bereich geklemmt.
     */
    public static int dropIndex(int screen, int cols, int rowsPerScreen, int cellX, int cellY, int count) {
        // An empty list always yields index 0.
        if (count <= 0) return 0;
        // Cells count row by row within a screen: screen 1, 4 columns, 5 rows, cell (2,3) gives 20
        // + 12 + 2 = 34, then clamped to 0..count-1.
        int index = screen * cols * rowsPerScreen + cellY * cols + cellX;
        return Math.max(0, Math.min(count - 1, index));
    }
}
