/*
 * Wraps the launcher's private SharedPreferences file with typed getters and setters. Numeric
 * values pass through WidgetSizes.clamp with fixed bounds both on read and on write, and string
 * choices are normalised to a few constants, so callers get a known value even for absent or stale
 * entries. List-valued settings are stored as newline-joined strings or handed to helper codecs,
 * and an empty collection removes its key. Constructing an instance first runs a one-time schema
 * migration that can pin the grid width for installs that already have a saved layout file.
 * Setters use apply, so later reads through the same SharedPreferences already see the new value.
 */
package de.zalnevex.launcher.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** Einstellungen des Launchers in {@code SharedPreferences}. */
public final class LauncherPrefs {

    /**
     * Name of the SharedPreferences file the constructor opens in private mode.
     */
    public static final String FILE = "nll_prefs";

    public static final String KEY_COLS = "cols";
    public static final String KEY_ROWS = "rows";
    public static final String KEY_APPS_COLS = "apps_cols";
    public static final String KEY_APPS_ROWS = "apps_rows";
    public static final String KEY_FOLDER_COLS = "folder_cols";
    public static final String KEY_SWIPE_DOWN = "swipe_down";
    public static final String KEY_HOME_SEARCH = "home_search";
    public static final String KEY_APPS_SORT = "apps_sort";
    public static final String KEY_APPS_ORDER = "apps_order";
    public static final String KEY_ICON_STYLE = "icon_style";
    public static final String KEY_LABELS = "labels";
    public static final String KEY_BANNER_DISMISSED = "banner_dismissed";
    public static final String KEY_NOTIF_PROMPT_DISMISSED = "notif_prompt_dismissed";
    /** Neue Apps ins Raster setzen. */
    public static final String KEY_ADD_NEW = "add_new_apps";
    public static final String KEY_LOCKED = "layout_locked";
    public static final String KEY_DRAWER_DIM = "drawer_dim";
    public static final String KEY_DRAWER_BLUR = "drawer_blur";
    public static final String KEY_BADGES = "badges";
    public static final String KEY_NOTIF_MENU = "notif_menu";
    public static final String KEY_HIDDEN = "hidden_apps";
    /** Startanzeige: Startseite + Apps oder nur die Startseite. */
    public static final String KEY_HOME_LAYOUT = "home_layout";
    public static final String KEY_ICON_SCALE = "icon_scale";
    public static final String KEY_ROTATE = "rotate";
    public static final String KEY_MEDIA_PAGE = "media_page";
    public static final String KEY_BLUR_WINDOW = "blur_window";
    /** Symbol-Paket, mit dem die Launcher-Symbole erscheinen. */
    public static final String KEY_ICON_PACK = "icon_pack";
    public static final String KEY_DRAWER_FOLDERS = "drawer_folders";
    public static final String KEY_HIDDEN_PLACES = "hidden_places";
    public static final String KEY_PANEL_SPLIT = "panel_split";
    /** Schaltfläche zur Apps-Ansicht. */
    public static final String KEY_APPS_BUTTON = "apps_button";
    /** Web-Suche im Suchfeld. */
    public static final String KEY_WEB_SEARCH = "web_search";
    /** Verlauf und Startzähler merken. */
    public static final String KEY_SEARCH_HISTORY = "search_history";
    /** Zuletzt gestartete Apps. */
    public static final String KEY_SEARCH_RECENT = "search_recent";
    public static final String KEY_LAUNCH_COUNTS = "launch_counts";
    /** Apps-Ansicht blättert senkrecht. */
    public static final String KEY_APPS_VERTICAL = "apps_vertical";
    /** Doppeltippen sperrt das Gerät. */
    public static final String KEY_DOUBLE_TAP_LOCK = "double_tap_lock";
    public static final String KEY_WIDGET_LABELS = "widget_labels";
    /** Umbenannte Apps. */
    public static final String KEY_APP_NAMES = "app_names";
    /** Anordnung im Querformat. */
    public static final String KEY_QUER_LAYOUT = "quer_layout";
    /** Zwei Anordnungen: nur Start oder Start und Apps zugleich. */
    public static final String LAYOUT_NUR_START = "nur_start";
    public static final String LAYOUT_BEIDE = "beide";
    /** Schlüssel der Einstellungen. */
    public static final String[] EINSTELLUNGEN = {
            KEY_COLS, KEY_ROWS, KEY_APPS_COLS, KEY_APPS_ROWS, KEY_FOLDER_COLS,
            KEY_SWIPE_DOWN, KEY_HOME_SEARCH, KEY_APPS_SORT, KEY_APPS_ORDER,
            KEY_ICON_STYLE, KEY_LABELS, KEY_ADD_NEW, KEY_LOCKED, KEY_DRAWER_DIM,
            KEY_DRAWER_BLUR, KEY_BADGES, KEY_NOTIF_MENU, KEY_HIDDEN, KEY_HOME_LAYOUT,
            KEY_ICON_SCALE, KEY_ROTATE, KEY_MEDIA_PAGE, KEY_BLUR_WINDOW, KEY_PANEL_SPLIT,
            KEY_APPS_BUTTON, KEY_WEB_SEARCH, KEY_APPS_VERTICAL, KEY_DOUBLE_TAP_LOCK,
            KEY_WIDGET_LABELS, KEY_SEARCH_HISTORY};

    /** Was {@link #zuruecksetzen} zurückstellt. */
    public static final String[] ZURUECKSETZEN = {
            KEY_COLS, KEY_ROWS, KEY_APPS_COLS, KEY_APPS_ROWS, KEY_FOLDER_COLS,
            KEY_SWIPE_DOWN, KEY_HOME_SEARCH, KEY_ICON_STYLE, KEY_LABELS,
            KEY_ADD_NEW, KEY_DRAWER_DIM, KEY_DRAWER_BLUR, KEY_BADGES,
            KEY_NOTIF_MENU, KEY_ICON_SCALE, KEY_ROTATE, KEY_MEDIA_PAGE,
            KEY_BLUR_WINDOW, KEY_PANEL_SPLIT, KEY_APPS_BUTTON, KEY_WEB_SEARCH,
            KEY_APPS_VERTICAL, KEY_DOUBLE_TAP_LOCK, KEY_WIDGET_LABELS,
            KEY_SEARCH_HISTORY };

    /**
     * Values stored under KEY_SWIPE_DOWN; swipeDown and setSwipeDown map anything else to
     * SWIPE_NOTIFICATIONS.
     */
    public static final String SWIPE_NOTIFICATIONS = "benachrichtigungen";
    public static final String SWIPE_APPS = "apps";
    public static final String SWIPE_NONE = "keine";
    /**
     * Values for KEY_ICON_STYLE; STYLE_ZALNEVEX is also what iconStyle returns when the key is
     * absent.
     */
    public static final String STYLE_ZALNEVEX = "zalnevex";
    public static final String STYLE_ORIGINAL = "original";

    /**
     * Home grid width: default 4, bounds 4 to 6. LEGACY_COLS is written only by the migration, for
     * installs that already had a layout file but never chose a width.
     */
    public static final int DEFAULT_COLS = 4;
    public static final int MIN_COLS = 4;
    public static final int MAX_COLS = 6;
    public static final int LEGACY_COLS = 5;

    /**
     * Home grid height: default 6, bounds 5 to 7. The apps view reuses these bounds and the column
     * bounds for its own grid.
     */
    public static final int DEFAULT_ROWS = 6;
    public static final int MIN_ROWS = 5;
    public static final int MAX_ROWS = 7;

    public static final int DEFAULT_APPS_COLS = 4;
    public static final int DEFAULT_APPS_ROWS = 6;

    /**
     * Folder width can be set between 3 and 4, while folder height is fixed at FOLDER_ROWS.
     */
    public static final int DEFAULT_FOLDER_COLS = 3;
    public static final int MIN_FOLDER_COLS = 3;
    public static final int MAX_FOLDER_COLS = 4;
    public static final int FOLDER_ROWS = 4;

    /**
     * Drawer dim is a percentage from 0 to MAX_DRAWER_DIM. Drawer blur is a level from 0 to 3 that
     * blurDp turns into dp.
     */
    public static final int DEFAULT_DRAWER_DIM = 55;
    public static final int MAX_DRAWER_DIM = 90;
    public static final int DEFAULT_DRAWER_BLUR = 2;

    /**
     * Icon scale in percent; iconScale defaults to 100 within these bounds.
     */
    public static final int MIN_ICON_SCALE = 80;
    public static final int MAX_ICON_SCALE = 120;

    /**
     * Schema stamp stored under KEY_SCHEMA. The constructor migrates whenever the stored value is
     * below SCHEMA, and an absent stamp reads as 0.
     */
    public static final int SCHEMA = 2;
    public static final String KEY_SCHEMA = "schema";

    /**
     * Backing preferences, also handed out by raw(); defaultPack is the launcher's own package
     * name, returned by iconPack when none is chosen.
     */
    private final SharedPreferences sp;
    private final String defaultPack;

    public LauncherPrefs(Context context) {
        sp = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        defaultPack = context.getPackageName();
        // The migration needs to know whether a layout file already exists, so it checks
        // LayoutStore's file in the files directory. After it runs, the stamp equals SCHEMA and
        // this branch is skipped on later constructions.
        if (sp.getInt(KEY_SCHEMA, 0) < SCHEMA) migrate(new File(
                context.getFilesDir(), LayoutStore.FILE_NAME).exists());
    }

    /** Hebt Einstellungen eines älteren Stands auf den aktuellen Schemastand. */
    private void migrate(boolean hatteEineAnordnung) {
        // One editor carries both the optional width and the schema stamp, so both land in a
        // single apply.
        SharedPreferences.Editor e = sp.edit();
        // The presence of KEY_COLS decides, not its value: an absent key reads as DEFAULT_COLS
        // here but counts as never chosen.
        int spalten = migratedCols(hatteEineAnordnung, sp.contains(KEY_COLS),
                sp.getInt(KEY_COLS, DEFAULT_COLS));
        // Example: an existing layout file and no KEY_COLS yield 5, which is written. A fresh
        // install without a layout yields 0, so KEY_COLS stays absent and cols() keeps returning
        // 4.
        if (spalten > 0) e.putInt(KEY_COLS, spalten);
        e.putInt(KEY_SCHEMA, SCHEMA).apply();
    }

    /**
     * Spaltenzahl für einen älteren Stand: wer keine gewählt, aber schon eine
     * Anordnung hatte, behält den alten Standard. 0 heißt: nichts ändern.
     */
    public static int migratedCols(boolean hatteEineAnordnung, boolean gewaehlt,
                            int gespeichert) {
        // A width the user already chose is never overridden, whatever hatteEineAnordnung says.
        if (gewaehlt) return 0;
        return hatteEineAnordnung ? LEGACY_COLS : 0;
    }

    /** Die zugrunde liegenden {@code SharedPreferences}. */
    public SharedPreferences raw() { return sp; }

    /** Raster des Startbildschirms. */
    public int cols() {
        // Falls back to DEFAULT_COLS when absent and goes through WidgetSizes.clamp with MIN_COLS
        // and MAX_COLS, the same bounds setCols uses on write.
        return WidgetSizes.clamp(sp.getInt(KEY_COLS, DEFAULT_COLS), MIN_COLS, MAX_COLS);
    }

    public int rows() {
        return WidgetSizes.clamp(sp.getInt(KEY_ROWS, DEFAULT_ROWS), MIN_ROWS, MAX_ROWS);
    }

    /** Das Dock hat so viele Spalten wie der Startbildschirm. */
    public int dockCols() { return cols(); }

    public int appsCols() {
        // The apps view grid has its own keys and defaults but shares the home grid's bounds.
        return WidgetSizes.clamp(sp.getInt(KEY_APPS_COLS, DEFAULT_APPS_COLS), MIN_COLS, MAX_COLS);
    }

    public int appsRows() {
        return WidgetSizes.clamp(sp.getInt(KEY_APPS_ROWS, DEFAULT_APPS_ROWS), MIN_ROWS, MAX_ROWS);
    }

    public int folderCols() {
        return WidgetSizes.clamp(sp.getInt(KEY_FOLDER_COLS, DEFAULT_FOLDER_COLS),
                MIN_FOLDER_COLS, MAX_FOLDER_COLS);
    }

    /**
     * Fixed; no key stores folder height.
     */
    public int folderRows() { return FOLDER_ROWS; }

    /** Reihenfolge der Apps-Ansicht: alphabetisch sortieren oder eigene Reihenfolge. */
    public String appsSort() {
        // Any stored value other than exactly "custom", including an absent one, reads as "az", so
        // callers only ever see these two strings.
        return "custom".equals(sp.getString(KEY_APPS_SORT, null))
                ? "custom" : "az";
    }

    public List<String> appsOrder() {
        String raw = sp.getString(KEY_APPS_ORDER, "");
        List<String> order = new ArrayList<>();
        // An absent key or empty string yields an empty list. Empty pieces from consecutive
        // newlines are skipped, so "a\n\nb" reads as [a, b].
        if (raw == null || raw.isEmpty()) return order;
        // Paket-Namen enthalten nie einen Zeilenumbruch, also löst sich die
        // Liste verlustfrei wieder auf.
        for (String piece : raw.split("\n")) if (!piece.isEmpty()) order.add(piece);
        return order;
    }

    /**
     * The order is written whatever the sort mode, so switching to "az" keeps the custom order for
     * later. Example: sort "custom" with order [a, b] stores "custom" and "a\nb"; any other sort
     * string stores "az".
     */
    public void setAppsSort(String sort, List<String> order) {
        sp.edit()
                .putString(KEY_APPS_SORT, "custom".equals(sort)
                        ? "custom" : "az")
                .putString(KEY_APPS_ORDER, TextUtils.join("\n", order))
                .apply();
    }

    /**
     * Unknown or absent values map to SWIPE_NOTIFICATIONS, which is therefore the default.
     */
    public String swipeDown() {
        String value = sp.getString(KEY_SWIPE_DOWN, null);
        if (SWIPE_APPS.equals(value)) return SWIPE_APPS;
        if (SWIPE_NONE.equals(value)) return SWIPE_NONE;
        return SWIPE_NOTIFICATIONS;
    }

    /** Ob die Anordnung gesperrt ist. Standard: nein. */
    public boolean layoutLocked() { return sp.getBoolean(KEY_LOCKED, false); }

    public void setLayoutLocked(boolean locked) {
        sp.edit().putBoolean(KEY_LOCKED, locked).apply();
    }

    public boolean homeSearch() { return sp.getBoolean(KEY_HOME_SEARCH, true); }

    /**
     * setIconStyle stores the style exactly as given. zalnevexIcons is true only for an exact
     * match.
     */
    public String iconStyle() { return sp.getString(KEY_ICON_STYLE, STYLE_ZALNEVEX); }

    public boolean zalnevexIcons() { return STYLE_ZALNEVEX.equals(iconStyle()); }

    public boolean labels() { return sp.getBoolean(KEY_LABELS, true); }

    /** Neue Apps ins Raster setzen; mit nur der Startseite immer. */
    public boolean addNewApps() {
        // With the home-only layout the stored KEY_ADD_NEW is ignored and the result is true;
        // otherwise the stored flag decides, defaulting to true.
        return nurStart() || sp.getBoolean(KEY_ADD_NEW, true);
    }

    public boolean bannerDismissed() { return sp.getBoolean(KEY_BANNER_DISMISSED, false); }

    /** Symbol-Paket, mit dem die Launcher-Symbole erscheinen. */
    public String iconPack() { return sp.getString(KEY_ICON_PACK, defaultPack); }

    public void setCols(int cols) {
        // The written value goes through WidgetSizes.clamp with the same bounds that cols()
        // applies on read.
        sp.edit().putInt(KEY_COLS, WidgetSizes.clamp(cols, MIN_COLS, MAX_COLS)).apply();
    }

    public void setRows(int rows) {
        sp.edit().putInt(KEY_ROWS, WidgetSizes.clamp(rows, MIN_ROWS, MAX_ROWS)).apply();
    }

    public void setAppsCols(int cols) {
        sp.edit().putInt(KEY_APPS_COLS, WidgetSizes.clamp(cols, MIN_COLS, MAX_COLS)).apply();
    }

    public void setAppsRows(int rows) {
        sp.edit().putInt(KEY_APPS_ROWS, WidgetSizes.clamp(rows, MIN_ROWS, MAX_ROWS)).apply();
    }

    public void setFolderCols(int cols) {
        sp.edit().putInt(KEY_FOLDER_COLS,
                WidgetSizes.clamp(cols, MIN_FOLDER_COLS, MAX_FOLDER_COLS)).apply();
    }

    public void setSwipeDown(String value) {
        // Normalised the same way as swipeDown, so the stored value is always one of the three
        // SWIPE_ constants.
        String v = SWIPE_APPS.equals(value) ? SWIPE_APPS
                : (SWIPE_NONE.equals(value) ? SWIPE_NONE : SWIPE_NOTIFICATIONS);
        sp.edit().putString(KEY_SWIPE_DOWN, v).apply();
    }

    /** Abdunklung der Drawer-Folie in Prozent. */
    public int drawerDim() {
        // Default 55, passed to WidgetSizes.clamp with 0 and MAX_DRAWER_DIM both here and in
        // setDrawerDim.
        return WidgetSizes.clamp(sp.getInt(KEY_DRAWER_DIM, DEFAULT_DRAWER_DIM),
                0, MAX_DRAWER_DIM);
    }

    /** Weichzeichner-Stufe der Drawer-Folie. */
    public int drawerBlur() {
        // Level defaults to 2 with bounds 0 to 3; blurDp turns the default into 24 dp.
        return WidgetSizes.clamp(sp.getInt(KEY_DRAWER_BLUR, DEFAULT_DRAWER_BLUR), 0, 3);
    }

    public void setDrawerDim(int percent) {
        sp.edit().putInt(KEY_DRAWER_DIM, WidgetSizes.clamp(percent, 0, MAX_DRAWER_DIM)).apply();
    }

    public void setDrawerBlur(int level) {
        sp.edit().putInt(KEY_DRAWER_BLUR, WidgetSizes.clamp(level, 0, 3)).apply();
    }

    /** Darstellung der Benachrichtigungszeichen. */
    public String badges() { return Badges.stil(sp.getString(KEY_BADGES, "punkt")); }

    /**
     * The style string passes through Badges.stil both when written and when read, where an absent
     * key supplies "punkt".
     */
    public void setBadges(String value) {
        sp.edit().putString(KEY_BADGES, Badges.stil(value)).apply();
    }

    public boolean notifMenu() { return sp.getBoolean(KEY_NOTIF_MENU, true); }

    public void setNotifMenu(boolean on) {
        sp.edit().putBoolean(KEY_NOTIF_MENU, on).apply();
    }

    /** Versteckte Apps. */
    public Set<String> hidden() {
        // Splitting the empty default gives one empty piece, which the isEmpty check drops, so an
        // absent key yields an empty set.
        Set<String> out = new HashSet<>();
        for (String p : sp.getString(KEY_HIDDEN, "").split("\n")) if (!p.isEmpty()) out.add(p);
        return out;
    }

    /** Doppeltippen sperrt das Gerät. */
    public boolean doubleTapLock() { return sp.getBoolean(KEY_DOUBLE_TAP_LOCK, false); }

    public void setDoubleTapLock(boolean on) {
        sp.edit().putBoolean(KEY_DOUBLE_TAP_LOCK, on).apply();
    }

    /** Ob nur die Startseite genutzt wird. */
    public boolean nurStart() { return LAYOUT_NUR_START.equals(sp.getString(KEY_HOME_LAYOUT, LAYOUT_BEIDE)); }

    public int iconScale() {
        // Percent, default 100, with bounds MIN_ICON_SCALE to MAX_ICON_SCALE on read and on write.
        return WidgetSizes.clamp(sp.getInt(KEY_ICON_SCALE, 100), MIN_ICON_SCALE, MAX_ICON_SCALE);
    }

    public void setIconScale(int scale) {
        sp.edit().putInt(KEY_ICON_SCALE, WidgetSizes.clamp(scale, MIN_ICON_SCALE, MAX_ICON_SCALE)).apply();
    }

    public boolean rotate() { return sp.getBoolean(KEY_ROTATE, false); }

    public void setRotate(boolean on) { sp.edit().putBoolean(KEY_ROTATE, on).apply(); }

    public boolean mediaPage() { return sp.getBoolean(KEY_MEDIA_PAGE, false); }

    public void setMediaPage(boolean on) { sp.edit().putBoolean(KEY_MEDIA_PAGE, on).apply(); }

    public boolean blurWindow() { return sp.getBoolean(KEY_BLUR_WINDOW, false); }

    public void setBlurWindow(boolean on) { sp.edit().putBoolean(KEY_BLUR_WINDOW, on).apply(); }

    /**
     * Stored and returned as an opaque string with an empty default; nothing is parsed or
     * normalised here.
     */
    public String drawerFolders() { return sp.getString(KEY_DRAWER_FOLDERS, ""); }

    public void setDrawerFolders(String value) {
        sp.edit().putString(KEY_DRAWER_FOLDERS, value).apply();
    }

    public String hiddenPlaces() { return sp.getString(KEY_HIDDEN_PLACES, ""); }

    public void setHiddenPlaces(String value) {
        sp.edit().putString(KEY_HIDDEN_PLACES, value).apply();
    }

    /**
     * Defaults to false.
     */
    public boolean widgetLabels() { return sp.getBoolean(KEY_WIDGET_LABELS, false); }

    public void setWidgetLabels(boolean shown) {
        sp.edit().putBoolean(KEY_WIDGET_LABELS, shown).apply();
    }

    /** Umbenannte Apps. */
    public Map<String, String> appNames() {
        // An absent key is passed to AppNamen.lesen as null.
        return AppNamen.lesen(sp.getString(KEY_APP_NAMES, null));
    }

    public void setAppNames(Map<String, String> namen) {
        // An empty map removes the key instead of storing an encoded empty value, so the next read
        // passes null to AppNamen.lesen.
        if (namen.isEmpty()) sp.edit().remove(KEY_APP_NAMES).apply();
        else sp.edit().putString(KEY_APP_NAMES, AppNamen.schreiben(namen)).apply();
    }

    public boolean webSearch() { return sp.getBoolean(KEY_WEB_SEARCH, true); }

    public void setWebSearch(boolean shown) {
        sp.edit().putBoolean(KEY_WEB_SEARCH, shown).apply();
    }

    /** Schaltet Verlauf und Meistbenutzte. Ausgeschaltet bleibt nichts zurück. */
    public boolean searchHistory() { return sp.getBoolean(KEY_SEARCH_HISTORY, true); }

    public void setSearchHistory(boolean shown) {
        // Turning history off clears the stored recent list and launch counts in the same editor,
        // so the flag and the data change in one apply. Turning it on restores nothing.
        SharedPreferences.Editor editor = sp.edit().putBoolean(KEY_SEARCH_HISTORY, shown);
        if (!shown) editor.remove(KEY_SEARCH_RECENT).remove(KEY_LAUNCH_COUNTS);
        editor.apply();
    }

    /** Zuletzt gestartete Apps. */
    public List<String> searchRecent() { return SuchVerlauf.lesen(sp.getString(KEY_SEARCH_RECENT, null)); }

    public void setSearchRecent(List<String> pakete) {
        // Same rule as setAppNames: an empty list removes the key.
        if (pakete.isEmpty()) sp.edit().remove(KEY_SEARCH_RECENT).apply();
        else sp.edit().putString(KEY_SEARCH_RECENT, SuchVerlauf.schreiben(pakete)).apply();
    }

    public Map<String, Integer> launchCounts() {
        // Launch counts go through SuchVerlauf like the recent list, and setSearchHistory(false)
        // clears them together with it.
        return SuchVerlauf.zaehlerLesen(sp.getString(KEY_LAUNCH_COUNTS, null));
    }

    public void setLaunchCounts(Map<String, Integer> aufrufe) {
        if (aufrufe.isEmpty()) sp.edit().remove(KEY_LAUNCH_COUNTS).apply();
        else sp.edit().putString(KEY_LAUNCH_COUNTS, SuchVerlauf.zaehlerSchreiben(aufrufe)).apply();
    }

    /** Anordnung im Querformat. */
    public Map<Long, int[]> querLayout() {
        // Keys are Long and values int arrays as decoded by Querformat; an absent key is passed as
        // null.
        return Querformat.lesen(sp.getString(KEY_QUER_LAYOUT, null));
    }

    public void setQuerLayout(Map<Long, int[]> lage) {
        // An empty map removes the key, as with the other encoded collections.
        if (lage.isEmpty()) sp.edit().remove(KEY_QUER_LAYOUT).apply();
        else sp.edit().putString(KEY_QUER_LAYOUT, Querformat.schreiben(lage)).apply();
    }

    public void setPanelSplit(boolean split) {
        sp.edit().putBoolean(KEY_PANEL_SPLIT, split).apply();
    }

    /** Schaltfläche zur Apps-Ansicht. */
    public boolean appsButton() { return sp.getBoolean(KEY_APPS_BUTTON, false); }

    public void setAppsButton(boolean on) {
        sp.edit().putBoolean(KEY_APPS_BUTTON, on).apply();
    }

    /** Blätterrichtung der Apps-Ansicht. Standard: senkrecht. */
    public boolean appsVertical() { return sp.getBoolean(KEY_APPS_VERTICAL, true); }

    public void setAppsVertical(boolean vertical) {
        sp.edit().putBoolean(KEY_APPS_VERTICAL, vertical).apply();
    }

    /**
     * Defaults to true; its setter is setPanelSplit.
     */
    public boolean panelSplit() { return sp.getBoolean(KEY_PANEL_SPLIT, true); }

    public void setHidden(Collection<String> pakete) {
        // Copying into a TreeSet sorts and deduplicates before joining, so {"b", "a", "a"} is
        // stored as "a\nb".
        sp.edit().putString(KEY_HIDDEN, TextUtils.join("\n", new TreeSet<>(pakete))).apply();
    }

    public void setNurStart(boolean nur) {
        // Only these two strings are written; nurStart() treats anything but LAYOUT_NUR_START as
        // both.
        sp.edit().putString(KEY_HOME_LAYOUT, nur ? LAYOUT_NUR_START : LAYOUT_BEIDE).apply();
    }

    public void setHomeSearch(boolean on) { sp.edit().putBoolean(KEY_HOME_SEARCH, on).apply(); }

    public void setIconStyle(String style) { sp.edit().putString(KEY_ICON_STYLE, style).apply(); }

    public void setLabels(boolean on) { sp.edit().putBoolean(KEY_LABELS, on).apply(); }

    public void setAddNewApps(boolean on) { sp.edit().putBoolean(KEY_ADD_NEW, on).apply(); }

    public void setBannerDismissed(boolean dismissed) {
        sp.edit().putBoolean(KEY_BANNER_DISMISSED, dismissed).apply();
    }

    public boolean notifPromptDismissed() {
        return sp.getBoolean(KEY_NOTIF_PROMPT_DISMISSED, false);
    }

    public void setNotifPromptDismissed(boolean dismissed) {
        sp.edit().putBoolean(KEY_NOTIF_PROMPT_DISMISSED, dismissed).apply();
    }

    /**
     * Stellt die Einstellungen aus {@link #ZURUECKSETZEN} zurück; die
     * Spaltenzahl wird ausdrücklich auf den Standard gesetzt.
     */
    public void zuruecksetzen() {
        // All removals and the explicit width go into one editor, so the reset is applied at once.
        SharedPreferences.Editor editor = sp.edit();
        // KEY_APPS_SORT, KEY_APPS_ORDER, KEY_LOCKED, KEY_HIDDEN and KEY_HOME_LAYOUT appear in
        // EINSTELLUNGEN but not here, so they survive. Search data, app names, the landscape
        // layout and KEY_SCHEMA survive too, even though KEY_SEARCH_HISTORY returns to its default
        // of true.
        for (String key : ZURUECKSETZEN) editor.remove(key);
        // Placed after the loop so this put replaces the pending removal of KEY_COLS, leaving the
        // key present with 4 rather than absent.
        editor.putInt(KEY_COLS, DEFAULT_COLS);
        editor.apply();
    }

    public static int blurDp(int level) {
        // Level to dp: 1 gives 12, 2 gives 24 and 3 gives 40. Level 0 and any level out of range
        // give 0.
        switch (level) {
            case 1: return 12;
            case 2: return 24;
            case 3: return 40;
            default: return 0;
        }
    }
}
