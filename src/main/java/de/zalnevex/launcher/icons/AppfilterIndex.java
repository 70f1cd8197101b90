package de.zalnevex.launcher.icons;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Inhalt eines appfilter: Bild je Komponente, Bild je Paket als Ersatz, dazu
 * Platten (iconback), Maske, Auflage und Skalierung.
 */
public final class AppfilterIndex {

    /** {@code paket/klasse} → Bild. */
    private final Map<String, String> komponenten = new HashMap<>();
    /** Einträge nur mit Paketnamen → Bild. */
    private final Map<String, String> pakete = new HashMap<>();
    /** Erstes Bild, das ein Komponenten-Eintrag für ein Paket nennt. */
    private final Map<String, String> erstes = new HashMap<>();

    public final List<String> iconBacks = new ArrayList<>();
    public String iconMask;
    public String iconUpon;
    public float scale = 1f;

    /**
     * Nimmt einen Eintrag auf, z.B. {@code ComponentInfo{pkg/.Main}} oder
     * {@code ComponentInfo{pkg}}. Ohne Komponente oder Bild wird er übergangen.
     */
    public void add(String component, String drawable) {
        if (component == null || drawable == null) return;
        String bild = drawable.trim();
        String c = component.trim();
        if (c.startsWith("ComponentInfo{")) c = c.substring("ComponentInfo{".length());
        if (c.endsWith("}")) c = c.substring(0, c.length() - 1);
        c = c.trim();
        if (bild.isEmpty() || c.isEmpty()) return;
        int slash = c.indexOf('/');
        if (slash < 0) {
            pakete.putIfAbsent(c, bild);
            return;
        }
        String pkg = c.substring(0, slash).trim();
        String cls = c.substring(slash + 1).trim();
        if (pkg.isEmpty()) return;
        if (cls.isEmpty()) { pakete.putIfAbsent(pkg, bild); return; }
        // A short class name (".Main") is relative to the package.
        if (cls.startsWith(".")) cls = pkg + cls;
        // The first entry for a component wins.
        komponenten.putIfAbsent(pkg + "/" + cls, bild);
        erstes.putIfAbsent(pkg, bild);
    }

    /** Anzahl der Komponenten-Einträge. */
    public int size() { return komponenten.size(); }

    /** Anzahl der Einträge nur mit Paketnamen. */
    public int packageCount() { return pakete.size(); }

    /** Bild für die Komponente; sonst das des Pakets; sonst null. */
    public String resolve(String packageName, String className) {
        if (packageName == null) return null;
        String b = className != null ? komponenten.get(packageName + "/" + className) : null;
        if (b == null) b = pakete.get(packageName);
        // Another activity of the same package (e.g. after an app update renamed it).
        if (b == null) b = erstes.get(packageName);
        return b;
    }
}
