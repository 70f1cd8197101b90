/*
 * Turns a Layout (grid size, id counter, page count, home page and item list) into a single JSON
 * object and parses it back. encode writes every header value and each item's fields, leaving out
 * optional ones that are null, a negative widget id or a zero color. decode reads the same names,
 * fills defaults for anything missing, drops items without a usable id or type, and rebuilds the
 * id counter from the items it kept.
 */
package de.zalnevex.launcher.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Kodiert und dekodiert die Anordnung als JSON. */
public final class LayoutCodec {

    public static final int VERSION = 1;

    /** Eine gelesene Anordnung. */
    public static final class Layout {
        /**
         * cols and rows give the grid the layout was saved with; decode defaults them to 5 and 6
         * when absent.
         */
        public int cols;
        public int rows;
        /**
         * Next id to hand out; after decode it is always above every kept item id.
         */
        public long nextId = 1;
        public int pages;
        /** Start-Seite. */
        public int home;
        public final List<ItemInfo> items = new ArrayList<>();
    }

    private LayoutCodec() {}

    /** Der vollstaendige Stand als JSON. */
    public static String encode(Layout layout) throws JSONException {
        JSONObject root = new JSONObject();
        root.put("version", VERSION);
        root.put("cols", layout.cols);
        root.put("rows", layout.rows);
        root.put("nextId", layout.nextId);
        root.put("pages", layout.pages);
        root.put("home", layout.home);

        JSONArray items = new JSONArray();
        for (ItemInfo it : layout.items) {
            JSONObject o = new JSONObject();
            o.put("id", it.id);
            o.put("type", it.type);
            o.put("container", it.container);
            o.put("screen", it.screen);
            o.put("x", it.cellX);
            o.put("y", it.cellY);
            o.put("sx", it.spanX);
            o.put("sy", it.spanY);
            o.put("rank", it.rank);
            o.put("user", it.userSerial);
            // Optional fields are written only when set, so decode's has checks and its -1 and 0
            // defaults restore the same unset values on the way back.
            if (it.component != null) o.put("component", it.component);
            if (it.packageName != null) o.put("pkg", it.packageName);
            if (it.shortcutId != null) o.put("shortcut", it.shortcutId);
            if (it.title != null) o.put("title", it.title);
            if (it.appWidgetId >= 0) o.put("widgetId", it.appWidgetId);
            if (it.color != 0) o.put("color", it.color);
            items.put(o);
        }
        root.put("items", items);
        return root.toString();
    }

    /**
     * Liest eine Anordnung. Fehlende Kopfwerte bekommen Standardwerte;
     * Eintraege ohne gueltige Kennung oder Art fallen weg.
     */
    public static Layout decode(String json) throws JSONException {
        // Throws JSONException when the text is not a JSON object; LayoutStore.read catches it and
        // returns null.
        JSONObject root = new JSONObject(json);
        Layout layout = new Layout();
        // Header fields fall back to 5 columns, 6 rows and id 1, and negative page and home values
        // become 0.
        layout.cols = root.optInt("cols", 5);
        layout.rows = root.optInt("rows", 6);
        layout.nextId = root.optLong("nextId", 1);
        layout.pages = Math.max(0, root.optInt("pages", 0));
        layout.home = Math.max(0, root.optInt("home", 0));

        long highest = 0;
        JSONArray items = root.optJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                // Array entries that are not objects are skipped rather than failing the whole
                // decode.
                JSONObject o = items.optJSONObject(i);
                if (o == null) continue;
                ItemInfo it = new ItemInfo();
                it.id = o.optLong("id", -1);
                it.type = o.optInt("type", -1);
                // Ohne gueltige Kennung und Art (0 bis 4) faellt der Eintrag weg.
                if (it.id < 0 || it.type < 0 || it.type > 4) continue;
                it.container = o.optLong("container", ItemInfo.CONTAINER_DESKTOP);
                // Screen and cell positions are raised to at least 0 and spans to at least 1, so a
                // stored span of 0 reads as 1.
                it.screen = Math.max(0, o.optInt("screen", 0));
                it.cellX = Math.max(0, o.optInt("x", 0));
                it.cellY = Math.max(0, o.optInt("y", 0));
                it.spanX = Math.max(1, o.optInt("sx", 1));
                it.spanY = Math.max(1, o.optInt("sy", 1));
                it.rank = o.optInt("rank", 0);
                it.userSerial = o.optLong("user", 0);
                it.component = o.has("component") ? o.optString("component") : null;
                it.packageName = o.has("pkg") ? o.optString("pkg") : null;
                it.shortcutId = o.has("shortcut") ? o.optString("shortcut") : null;
                it.title = o.has("title") ? o.optString("title") : null;
                it.appWidgetId = o.optInt("widgetId", -1);
                it.color = Math.max(0, o.optInt("color", 0));
                layout.items.add(it);
                highest = Math.max(highest, it.id);
            }
        }
        // nextId liegt immer ueber der groessten gelesenen Kennung.
        layout.nextId = Math.max(layout.nextId, highest + 1);
        return layout;
    }
}
