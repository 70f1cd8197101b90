package de.zalnevex.launcher.model;

/**
 * Die Daten eines Elements auf dem Startbildschirm: App, Ordner, Widget,
 * Verknüpfung oder Stapel, mit Container, Bildschirm, Zelle und Größe.
 */
public final class ItemInfo {

    public long id;
    public int type;
    public long userSerial;
    /** Der Container: Desktop, Dock oder die ID eines Ordners. */
    public long container = CONTAINER_DESKTOP;
    public int screen;
    public int cellX;
    public int cellY;
    /** Die Größe in Zellen. */
    public int spanX = 1;
    public int spanY = 1;
    public int rank;

    public String component;
    public String packageName;
    public int appWidgetId = -1;
    /** Farbe eines Ordners, 0 = Standard. */
    public int color;
    public String shortcutId;
    public String title;

    public static final int TYPE_APP = 0;
    public static final int TYPE_FOLDER = 1;
    public static final int TYPE_WIDGET = 2;
    public static final int TYPE_SHORTCUT = 3;
    public static final int TYPE_STACK = 4;

    /** Der Desktop als Container. */
    public static final long CONTAINER_DESKTOP = -100;
    /** Das Dock als Container. */
    public static final long CONTAINER_DOCK = -101;

    /** Belegt das Element genau eine Zelle (App, Verknüpfung, Ordner)? */
    public boolean isSingleCell() {
        // Widgets and stacks return false; their size comes from spanX and spanY.
        return type == TYPE_APP || type == TYPE_SHORTCUT || type == TYPE_FOLDER;
    }

    /** Darf das Element in einen Ordner (App, Verknüpfung)? */
    public boolean canJoinFolder() {
        return type == TYPE_APP || type == TYPE_SHORTCUT;
    }

    /** Steht das Element in einem Ordner? */
    public boolean isInFolder() {
        // Desktop (-100) and dock (-101) are negative, so any non-negative container is read as a
        // folder id.
        return container >= 0;
    }

    /** Eine Kopie mit allen Feldern. */
    public ItemInfo copy() {
        // Copies every field; a newly added field has to be added here as well.
        ItemInfo c = new ItemInfo();
        c.id = id;
        c.type = type;
        c.container = container;
        c.screen = screen;
        c.cellX = cellX;
        c.cellY = cellY;
        c.spanX = spanX;
        c.spanY = spanY;
        c.rank = rank;
        c.component = component;
        c.packageName = packageName;
        c.shortcutId = shortcutId;
        c.userSerial = userSerial;
        c.title = title;
        c.appWidgetId = appWidgetId;
        c.color = color;
        return c;
    }

    /** Schlüssel einer App aus Komponente und Benutzer. */
    public static String appKey(String component, long userSerial) {
        // Same "#" join as Badges.schluessel: component, "#", then the user serial.
        return component + "#" + userSerial;
    }

    @Override
    public String toString() {
        return "Item{" + id + " t" + type + " c" + container + " s" + screen
                + " " + cellX + "," + cellY + " " + spanX + "x" + spanY
                + " " + component + "}";
    }
}
