package de.zalnevex.launcher.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * App-Ordner im Drawer: benannte Gruppen von Apps.
 *
 * Reine Listenlogik ohne Android-API (JSON über {@code org.json}), dadurch
 * voll testbar. Ein Ordner mit weniger als zwei Apps löst sich auf.
 */
public final class AppOrdner {

    private AppOrdner() {}

    /** Die Daten eines Ordners. */
    public static final class Ordner {
        public long id;
        public String name = "";
        /** Die Farbe als Index (siehe {@code OrdnerFarben.index}). */
        public int farbe;
        /** Die Schlüssel der enthaltenen Apps. */
        public final List<String> apps = new ArrayList<>();
    }

    /** Liest die Ordnerliste. Bei einem Fehler ergibt sich eine leere Liste. */
    public static List<Ordner> lesen(String json) {
        List<Ordner> ordner = new ArrayList<>();
        if (json == null || json.isEmpty()) return ordner;
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                Ordner f = new Ordner();
                // Without a stored id, the 1-based array position serves as id.
                f.id = o.optLong("id", i + 1);
                f.name = o.optString("name", "");
                // The stored color passes through OrdnerFarben.index before use.
                f.farbe = OrdnerFarben.index(o.optInt("farbe", 0));
                JSONArray apps = o.optJSONArray("apps");
                if (apps != null) {
                    for (int a = 0; a < apps.length(); a++) {
                        String k = apps.optString(a, null);
                        // Null, empty and repeated keys are skipped, so a folder holds each key
                        // once.
                        if (k != null && !k.isEmpty() && !f.apps.contains(k)) f.apps.add(k);
                    }
                }
                ordner.add(f);
            }
        } catch (Exception e) {
            // Unlike the other readers here, a parse error discards everything read so far.
            return new ArrayList<>();
        }
        return ordner;
    }

    /** Schreibt die Ordnerliste. */
    public static String schreiben(List<Ordner> ordner) {
        JSONArray arr = new JSONArray();
        try {
            for (Ordner f : ordner) {
                JSONObject o = new JSONObject();
                o.put("id", f.id);
                o.put("name", f.name);
                // Color 0 is left out; lesen reads a missing color as 0, so the round trip keeps
                // it.
                if (f.farbe != 0) o.put("farbe", f.farbe);
                JSONArray apps = new JSONArray();
                for (String a : f.apps) apps.put(a);
                o.put("apps", apps);
                arr.put(o);
            }
        } catch (Exception e) {
        }
        return arr.toString();
    }

    /** Alle Apps, die in irgendeinem Ordner stehen. */
    public static Set<String> enthalten(List<Ordner> ordner) {
        Set<String> alle = new HashSet<>();
        for (Ordner f : ordner) alle.addAll(f.apps);
        return alle;
    }

    /** Der Ordner mit dieser ID, sonst null. */
    public static Ordner finden(List<Ordner> ordner, long id) {
        for (Ordner f : ordner) if (f.id == id) return f;
        return null;
    }

    /**
     * Erzeugt einen Ordner aus den ausgewählten Apps. Apps aus anderen Ordnern
     * wechseln in den neuen. Liefert null, wenn der neue Ordner weniger als
     * zwei Apps hätte.
     */
    public static Ordner erstellen(List<Ordner> ordner, String name, List<String> apps) {
        long neueId = 1;
        // One above the highest existing id, at least 1; removing the highest folder lets its id
        // be handed out again.
        for (Ordner f : ordner) neueId = Math.max(neueId, f.id + 1);
        Ordner f = new Ordner();
        f.id = neueId;
        f.name = name == null ? "" : name;
        // Runs before the new folder joins the list, and strips these apps from every existing
        // folder.
        hinzufuegen(ordner, f, apps);
        ordner.add(f);
        // Ordner mit weniger als zwei Apps entfernen, auch den neuen.
        aufraeumen(ordner, null);
        // Older folders that gave up apps may also fall below two and vanish; null if the new
        // folder itself was removed.
        return finden(ordner, neueId);
    }

    /** Verschiebt die Apps in den Zielordner und nimmt sie aus allen anderen Ordnern. */
    public static void hinzufuegen(List<Ordner> ordner, Ordner ziel, Collection<String> apps) {
        for (String a : apps) {
            for (Ordner f : ordner) {
                // Identity comparison: only the target object itself keeps its apps.
                if (f != ziel) f.apps.remove(a);
            }
            // Added at most once, keeping its earlier position.
            if (!ziel.apps.contains(a)) ziel.apps.add(a);
        }
    }

    /** Entfernt den Ordner mit dieser ID. */
    public static void entfernen(List<Ordner> ordner, long id) {
        Ordner f = finden(ordner, id);
        if (f != null) ordner.remove(f);
    }

    /**
     * Behält in jedem Ordner nur vorhandene Apps (wenn {@code vorhanden} nicht
     * null ist) und entfernt Ordner mit weniger als zwei Apps.
     */
    public static void aufraeumen(List<Ordner> ordner, Set<String> vorhanden) {
        // Backwards, so removing index i does not skip the next folder.
        for (int i = ordner.size() - 1; i >= 0; i--) {
            Ordner f = ordner.get(i);
            // With null there is no filtering by present apps, only the size rule.
            if (vorhanden != null) f.apps.retainAll(vorhanden);
            if (f.apps.size() < 2) ordner.remove(i);
        }
    }
}
