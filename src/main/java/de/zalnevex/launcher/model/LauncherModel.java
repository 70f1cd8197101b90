/*
 * Keeps the launcher's app list and home-screen layout as one process-wide instance. Queries and
 * disk writes run on a single worker thread, and every result is applied on the main thread, where
 * the items list, page counters and listeners live. load and reloadApps query LauncherApps on the
 * worker, then post to main, where items are rebuilt, reconciled against installed apps and
 * reported to listeners. Mutators such as add, move and the folder and stack helpers change items
 * in place and do not save; commit compacts pages, schedules a debounced save of copied items
 * through LayoutStore and fires onLayoutChanged. Package callbacks, profile broadcasts and
 * preference changes feed back into these same paths.
 */
package de.zalnevex.launcher.model;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;

import de.zalnevex.launcher.R;
import de.zalnevex.launcher.icons.IconCache;
import de.zalnevex.launcher.icons.IconFactory;
import de.zalnevex.launcher.icons.IconPack;
import de.zalnevex.launcher.widget.NachtWidgetHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Der einzige «Besitzer» aller Launcher-Daten. Eine Instanz pro Prozess; alle
 * Screens lesen und mutieren denselben Zustand und werden über
 * {@link Listener} über Änderungen benachrichtigt.
 *
 * <p>Threading: Arbeit an Apps und Layout läuft auf einem Worker-Thread, alle
 * Resultate und Listener-Aufrufe auf dem Main-Thread. Mutationen geschehen
 * ausschließlich auf dem Main-Thread.
 *
 * <p>Das Grid ist Seiten-basiert ({@link Seiten}). Innerhalb eines Ordners
 * bestimmt {@code rank} die Reihenfolge.
 *
 * <p>Item-Typen: 0 App, 1 Ordner, 2 Widget, 3 Abkürzung, 4 Stapel.
 * Container: -100 Desktop, -101 Dock, sonst die Id des Ordners oder Stapels.
 */
public final class LauncherModel {
    private static final String TAG = "NllModel";

    private static LauncherModel sInstance;

    /**
     * Creates the instance lazily under the class lock and keeps only the application context, so
     * no Activity context is held for the life of the process; on later calls the ctx argument is
     * ignored.
     */
    public static synchronized LauncherModel get(Context ctx) {
        if (sInstance == null) sInstance = new LauncherModel(ctx.getApplicationContext());
        return sInstance;
    }

    public final Context ctx;
    public final LauncherApps launcherApps;
    public final UserManager userManager;
    public final LauncherPrefs prefs;
    private final LayoutStore store;
    public final NachtWidgetHost widgetHost;
    /**
     * Bitmap cache shared by all screens; the load methods below prefix keys with "a:", "x:", "s:"
     * or use "tray", and invalidatePackage and onShortcutsChanged remove entries by patterns built
     * on those prefixes.
     */
    public final IconCache icons = new IconCache();

    /**
     * Posted results, the save debounce and the LauncherApps callback all run through this
     * main-looper handler, which keeps the unsynchronized state below on one thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs queries and layout writes in submission order, so a later save can
     * never be written before an earlier one; the daemon flag keeps it from holding the process
     * open.
     */
    private final ExecutorService worker =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "nll-model"); t.setDaemon(true); return t;
            });

    /**
     * Duplicates are kept out by addListener; notifications iterate over a copy.
     */
    private final List<Listener> listeners = new ArrayList<>();

    // --- Datenzustand (nur Main-Thread) ---
    private List<AppInfo> apps = Collections.emptyList();
    /**
     * Lookup by AppInfo.key, rebuilt in full by setApps each time the app list is replaced.
     */
    private final Map<String, AppInfo> appsByKey = new HashMap<>();
    /**
     * Flat list of every placed item; children of folders and stacks also sit here and point to
     * their parent only through container.
     */
    private final List<ItemInfo> items = new ArrayList<>();
    /**
     * Serial-to-UserHandle cache filled by userFor and cleared by the profile broadcast receiver.
     */
    private final Map<Long, UserHandle> users = new HashMap<>();
    /**
     * Next id to hand out; restored from the stored layout and reset to 1 by applyPlan, and every
     * create method draws from it.
     */
    private long nextId = 1;
    /** Anzahl angelegter Seiten — Seiten bleiben, auch wenn sie geleert werden. */
    private int angelegt;
    /** Index der Startseite. */
    private int haupt;
    /**
     * loading stops a second load from starting while one is in flight; loaded gates the callbacks
     * that must not touch items before a layout exists.
     */
    private boolean loaded, loading;
    /**
     * Callbacks passed to load before loading has finished; they run once, in order, after the
     * layout is applied.
     */
    private final List<Runnable> afterLoad = new ArrayList<>();
    private int iconSizePx;
    /**
     * Built lazily by factory() and reset to null under the same lock whenever icon size or icon
     * style changes.
     */
    private IconFactory factory;

    /**
     * One shared instance, so removeCallbacks in scheduleSave and hasCallbacks in flush find the
     * pending save.
     */
    private final Runnable saveRunnable = this::saveNow;

    /**
     * Sets up services and stores, then registers for package changes (delivered through the main
     * handler), preference changes and work-profile broadcasts.
     */
    private LauncherModel(Context ctx) {
        this.ctx = ctx;
        launcherApps = ctx.getSystemService(LauncherApps.class);
        userManager = ctx.getSystemService(UserManager.class);
        prefs = new LauncherPrefs(ctx);
        store = new LayoutStore(ctx);
        widgetHost = new NachtWidgetHost(ctx);
        // Starting icon size is 64 scaled by display density, e.g. 128 px at density 2.0;
        // setIconSizePx can replace it later.
        iconSizePx = Math.round(64 * ctx.getResources().getDisplayMetrics().density);

        launcherApps.registerCallback(packageCallback, main);
        // Snapshot of the hidden set, so onPrefChanged can compare old and new values and find
        // apps that were just unhidden.
        ausgeblendet = prefs.hidden();

        // Einstellungen beobachten (Icon-Stil, Look, Raster, ausgeblendete Apps)
        prefs.raw().registerOnSharedPreferenceChangeListener(prefListener);

        // Arbeitsprofil geändert → UserHandles veraltet
        IntentFilter f = new IntentFilter();
        // Every work-profile state change is handled the same way, by the receiver below.
        f.addAction(Intent.ACTION_MANAGED_PROFILE_ADDED);
        f.addAction(Intent.ACTION_MANAGED_PROFILE_REMOVED);
        f.addAction(Intent.ACTION_MANAGED_PROFILE_AVAILABLE);
        f.addAction(Intent.ACTION_MANAGED_PROFILE_UNAVAILABLE);
        f.addAction(Intent.ACTION_MANAGED_PROFILE_UNLOCKED);
        // Any profile change drops cached UserHandles and re-queries apps; reloadApps itself
        // touches the layout only once loaded is true.
        BroadcastReceiver br = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { users.clear(); reloadApps(null); }
        };
        // From Android 13 a runtime receiver can be flagged as not exported; older versions use
        // the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(br, f, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ctx.registerReceiver(br, f);
        }
    }

    // --- Listener -----------------------------------------------------------

    public interface Listener {
        /** Die App-Liste hat sich geändert (Installieren/Deinstallieren). */
        void onAppsChanged();
        /** Das Desktop-Layout hat sich geändert. */
        void onLayoutChanged();
        /** Reiner Look (Icon-Stil, Labels, Farben) hat sich geändert. */
        void onLookChanged();
    }

    /**
     * Registering the same listener twice has no effect.
     */
    public void addListener(Listener l) { if (!listeners.contains(l)) listeners.add(l); }

    public void removeListener(Listener l) { listeners.remove(l); }

    /**
     * Each notify method iterates over a copy, so a listener may add or remove listeners inside
     * its callback without a ConcurrentModificationException.
     */
    private void notifyApps() {
        for (Listener l : new ArrayList<>(listeners)) l.onAppsChanged();
    }

    private void notifyLayout() {
        for (Listener l : new ArrayList<>(listeners)) l.onLayoutChanged();
    }

    private void notifyLook() {
        for (Listener l : new ArrayList<>(listeners)) l.onLookChanged();
    }

    // --- Laden --------------------------------------------------------------

    public boolean isLoaded() { return loaded; }

    /** Lädt Apps und Layout, bei Bedarf mit Default-Belegung. Mehrfachaufrufe sind billig. */
    public void load(Runnable done) {
        // Already loaded: done runs at once and nothing else happens. Otherwise done is queued,
        // even when a load is already running, and runs after the layout is applied.
        if (loaded) { if (done != null) done.run(); return; }
        if (done != null) afterLoad.add(done);
        if (loading) return;
        loading = true;

        // The worker only reads: it queries apps, reads the stored layout and plans a default only
        // when nothing is stored; shared fields are touched only after the post to main.
        worker.execute(() -> {
            // This local list is separate from the field of the same name, which the posted block
            // sets through this.loaded.
            List<AppInfo> loaded = queryApps();
            LayoutCodec.Layout stored = store.read();
            List<Object[]> plan = stored != null ? null : planDefault(loaded);

            main.post(() -> {
                setApps(loaded);
                if (stored != null) {
                    items.clear();
                    items.addAll(stored.items);
                    nextId = stored.nextId;
                    angelegt = stored.pages;
                    haupt = stored.home;
                    // reconcile runs before any reflow, so items of removed apps are gone before
                    // cells are rearranged.
                    reconcile();
                    // The stored layout records the grid size it was saved with; when the
                    // preferences now differ, Reflow rearranges items, e.g. a layout saved at 5
                    // columns is reflowed when cols is now 4.
                    if (stored.cols != prefs.cols() || stored.rows != prefs.rows()) {
                        Reflow.apply(items, prefs.cols(), prefs.rows());
                    }
                    // Runs on every stored load, since the dock column count may also have changed
                    // since saving.
                    reflowDock();
                } else {
                    applyPlan(plan);
                }
                // Runs on both paths, so page numbers are tidied before listeners see them.
                compactPages();
                this.loaded = true;
                this.loading = false;
                // Saving is scheduled even without changes, so a freshly planned default or a
                // reconciled layout reaches storage.
                scheduleSave();
                // The queue is copied and cleared before running, so a waiting callback that calls
                // load again finds loaded true and runs immediately instead of being appended to
                // the list being iterated.
                List<Runnable> waiting = new ArrayList<>(afterLoad);
                afterLoad.clear();
                for (Runnable r : waiting) r.run();
                // Listeners are told after the waiting callbacks ran, so they see items those
                // callbacks added, such as a pinned shortcut.
                notifyApps();
                notifyLayout();
            });
        });
    }

    /** Fragt LauncherApps für alle Profile ab — läuft im Worker. */
    private List<AppInfo> queryApps() {
        // One pass per user profile; an AppInfo is marked as foreign when its user differs from
        // this process's user. A profile that throws SecurityException is logged and skipped, so
        // its apps are simply absent.
        List<AppInfo> out = new ArrayList<>();
        UserHandle mine = android.os.Process.myUserHandle();
        for (UserHandle user : userManager.getUserProfiles()) {
            long serial = userManager.getSerialNumberForUser(user);
            try {
                for (LauncherActivityInfo lai : launcherApps.getActivityList(null, user)) {
                    out.add(new AppInfo(lai, serial, !user.equals(mine)));
                }
            } catch (SecurityException se) {
                Log.w(TAG, "Profil nicht lesbar", se);
            }
        }
        // Sorting here, once, gives apps() and every loop over apps label order.
        Search.sortByLabel(out, a -> a.label);
        return out;
    }

    /**
     * The list is wrapped read-only and the key map rebuilt; if two entries share a key, the later
     * one wins in the map.
     */
    private void setApps(List<AppInfo> list) {
        apps = Collections.unmodifiableList(list);
        appsByKey.clear();
        for (AppInfo a : list) appsByKey.put(a.key, a);
    }

    /** Lädt die App-Liste neu (Paketänderung). Neue Apps werden an {@code onNew} gemeldet. */
    public void reloadApps(Consumer<List<AppInfo>> onNew) {
        // Re-queries on the worker and swaps the list on main. New apps are those whose key was
        // absent before the swap, e.g. before {A, B} and after {A, B, C} gives neu = [C]. While
        // loaded is false only the list is replaced: onNew is not called and listeners are not
        // told.
        worker.execute(() -> {
            List<AppInfo> loaded = queryApps();
            main.post(() -> {
                Set<String> before = new HashSet<>(appsByKey.keySet());
                setApps(loaded);
                List<AppInfo> neu = new ArrayList<>();
                for (AppInfo a : loaded) if (!before.contains(a.key)) neu.add(a);

                if (this.loaded) {
                    boolean changed = reconcile();
                    if (onNew != null) onNew.accept(neu);
                    notifyApps();
                    // Commits only when reconcile removed or rebound something; the list change
                    // itself is reported by notifyApps.
                    if (changed) commit();
                }
            });
        });
    }

    public List<AppInfo> apps() { return apps; }

    /**
     * Builds the key with ItemInfo.appKey from a component string and user serial; null when no
     * matching app is installed.
     */
    public AppInfo app(String cn, long user) {
        return appsByKey.get(ItemInfo.appKey(cn, user));
    }

    /**
     * Only successful lookups are cached; a serial with no user returns null and is looked up
     * again on each call.
     */
    public UserHandle userFor(long serial) {
        UserHandle u = users.get(serial);
        if (u == null) {
            u = userManager.getUserForSerialNumber(serial);
            if (u != null) users.put(serial, u);
        }
        return u;
    }

    public long mySerial() {
        return userManager.getSerialNumberForUser(android.os.Process.myUserHandle());
    }

    // --- Reconcile ----------------------------------------------------------

    /**
     * Entfernt App-Items, deren App nicht mehr installiert ist, oder biegt sie
     * auf eine andere Activity desselben Pakets um.
     *
     * @return ob sich etwas geändert hat
     */
    private boolean reconcile() {
        boolean changed = false;
        // Iterates a copy because removeInternal and cleanupFolder remove from items inside the
        // loop.
        for (ItemInfo it : new ArrayList<>(items)) {
            if (it.type != ItemInfo.TYPE_APP) continue;
            // An exact component-and-user match keeps the item untouched.
            if (appsByKey.containsKey(ItemInfo.appKey(it.component, it.userSerial))) continue;

            // Fallback: gleiches Paket, andere Activity (nach App-Update)
            AppInfo match = null;
            // The first app in label order with the same package and user wins, e.g. an item for
            // pkg/.Old whose package now lists only pkg/.New is rebound to .New.
            for (AppInfo a : apps) {
                if (a.userSerial == it.userSerial && a.packageName().equals(it.packageName)) {
                    match = a; break;
                }
            }
            if (match != null) {
                it.component = match.componentString;
                changed = true;
            } else if (!isInstalled(it.packageName, it.userSerial)) {
                // The parent is read before removal; only ids of 0 and up are folder or stack
                // parents, since desktop and dock are negative.
                long parent = it.container;
                removeInternal(it);
                if (parent >= 0) cleanupFolder(parent);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * NameNotFoundException means the package is gone; any other exception counts as installed. An
     * unknown user serial or a null package counts as not installed.
     */
    private boolean isInstalled(String pkg, long userSerial) {
        UserHandle u = userFor(userSerial);
        if (u == null || pkg == null) return false;
        try {
            launcherApps.getApplicationInfo(pkg, 0, u);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (Exception e) {
            // Kann ohne Berechtigung nicht erkennen — im Zweifel behalten
            return true;
        }
    }

    // --- Default-Belegung ---------------------------------------------------

    /** Plant die Belegung ohne sie anzuwenden — läuft im Worker. */
    private List<Object[]> planDefault(List<AppInfo> apps) {
        // Runs on the worker with a snapshot list. Only apps of this process's own profile are
        // candidates, and for each package the first AppInfo in label order stands for it.
        PackageManager pm = ctx.getPackageManager();
        long me = mySerial();

        Map<String, AppInfo> mine = new HashMap<>();
        for (AppInfo a : apps) {
            if (a.userSerial == me && !mine.containsKey(a.packageName())) {
                mine.put(a.packageName(), a);
            }
        }

        // Oben: Telefon, Nachrichten, Browser, Kamera, Galerie
        List<String> oben = new ArrayList<>();
        oben.add(resolveKey(pm, mine, new Intent(Intent.ACTION_DIAL)));
        oben.add(resolveKey(pm, mine, categoryIntent(Intent.CATEGORY_APP_MESSAGING)));
        // A browser is found through a VIEW intent carrying an https URI.
        oben.add(resolveKey(pm, mine, new Intent(Intent.ACTION_VIEW, Uri.parse("https://"))));
        oben.add(resolveKey(pm, mine, new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)));
        oben.add(resolveKey(pm, mine, categoryIntent(Intent.CATEGORY_APP_GALLERY)));

        // Rest der ersten Seite
        List<String> seite1 = new ArrayList<>();
        seite1.add(resolveKey(pm, mine, categoryIntent(Intent.CATEGORY_APP_CALENDAR)));
        seite1.add(resolveKey(pm, mine, categoryIntent(Intent.CATEGORY_APP_MAPS)));
        seite1.add(resolveKey(pm, mine, categoryIntent(Intent.CATEGORY_APP_EMAIL)));
        seite1.add(resolveKey(pm, mine, categoryIntent(Intent.CATEGORY_APP_MARKET)));
        seite1.add(resolveKey(pm, mine, new Intent(Settings.ACTION_SETTINGS)));
        // The launcher's own entry is placed on page one when it appears in the own profile.
        AppInfo self = mine.get(ctx.getPackageName());
        seite1.add(self == null ? null : self.key);
        seite1.add(resolveKey(pm, mine, categoryIntent(Intent.CATEGORY_APP_CONTACTS)));
        seite1.add(resolveKey(pm, mine, categoryIntent(Intent.CATEGORY_APP_MUSIC)));

        // Slots that resolved to null are passed on as null; DefaultLayoutPlanner gets the dock
        // width and grid size to lay them out.
        return DefaultLayoutPlanner.plan(
                oben, seite1, prefs.dockCols(), prefs.cols(), prefs.rows());
    }

    private static Intent categoryIntent(String cat) {
        return new Intent(Intent.ACTION_MAIN).addCategory(cat);
    }

    /**
     * Tries the default handler first and rejects it when it is the system chooser (package
     * "android" or a class ending in ResolverActivity) or not an own-profile app. Otherwise it
     * scans all matches: the first candidate is kept unless a system app appears, which wins and
     * ends the scan, e.g. [ThirdParty, SystemApp] gives SystemApp and [ThirdPartyA, ThirdPartyB]
     * gives ThirdPartyA. Any exception gives null.
     */
    private static String resolveKey(PackageManager pm, Map<String, AppInfo> mine, Intent i) {
        String pkg = null;
        try {
            ResolveInfo ri = pm.resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY);
            if (ri != null && ri.activityInfo != null
                    && !"android".equals(ri.activityInfo.packageName)
                    && !ri.activityInfo.name.endsWith("ResolverActivity")
                    && mine.containsKey(ri.activityInfo.packageName)) {
                pkg = ri.activityInfo.packageName;
            }
            if (pkg == null) {
                // Vorinstallierte bevorzugen
                for (ResolveInfo x : pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY)) {
                    if (x.activityInfo == null || !mine.containsKey(x.activityInfo.packageName)) continue;
                    boolean sys = (x.activityInfo.applicationInfo.flags
                            & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0;
                    if (pkg == null || sys) pkg = x.activityInfo.packageName;
                    if (sys) break;
                }
            }
            AppInfo a = pkg == null ? null : mine.get(pkg);
            return a == null ? null : a.key;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Replaces the whole layout: clears items and resets the id counter, page count and home page.
     * Each entry is read as [app key, container, cellX, cellY]; keys not in appsByKey are skipped,
     * and every item goes to screen 0. A null plan leaves an empty layout.
     */
    private void applyPlan(List<Object[]> pos) {
        items.clear();
        // Ein neues Layout gilt in allen Ausrichtungen — Querformat zieht mit
        if (!prefs.querLayout().isEmpty()) prefs.setQuerLayout(new HashMap<>());
        // … und die Beschriftungen gehören zu den Einträgen, die es nicht mehr gibt
        if (!prefs.appNames().isEmpty()) prefs.setAppNames(new HashMap<>());
        nextId = 1;
        angelegt = 0;
        haupt = 0;
        if (pos == null) return;
        for (Object[] p : pos) {
            AppInfo a = appsByKey.get((String) p[0]);
            if (a == null) continue;
            ItemInfo it = createAppItem(a);
            it.container = (long) p[1];
            it.screen = 0;
            it.cellX = (int) p[2];
            it.cellY = (int) p[3];
            items.add(it);
        }
    }

    /** Setzt das Layout auf die Werkseinstellung zurück. */
    public void resetLayout() {
        // Widget ids are released with the host here because applyPlan only clears the list.
        for (ItemInfo it : new ArrayList<>(items)) {
            if (it.type == ItemInfo.TYPE_WIDGET) widgetHost.deleteAppWidgetId(it.appWidgetId);
        }
        // Angeheftete Abkürzungen gehören zum alten Layout
        unpinAllShortcuts();
        // Planning runs on the worker with a copy of apps; until the posted block applies and
        // commits, items still hold the old layout minus its shortcuts.
        worker.execute(() -> {
            List<Object[]> plan = planDefault(new ArrayList<>(apps));
            main.post(() -> { applyPlan(plan); commit(); });
        });
    }

    // --- Abfragen -----------------------------------------------------------

    public List<ItemInfo> items() { return Collections.unmodifiableList(items); }

    /**
     * Linear scan; null when no item has this id.
     */
    public ItemInfo findById(long id) {
        for (ItemInfo it : items) if (it.id == id) return it;
        return null;
    }

    /** Alle Items direkt in einem Container (Dock oder Seite). */
    public List<ItemInfo> itemsIn(long container, int screen) {
        List<ItemInfo> out = new ArrayList<>();
        for (ItemInfo it : items) {
            if (it.container != container) continue;
            if (container != ItemInfo.CONTAINER_DESKTOP || it.screen == screen) out.add(it);
        }
        return out;
    }

    /** Kinder eines Ordners, nach rank sortiert. */
    public List<ItemInfo> folderChildren(long folderId) {
        List<ItemInfo> out = new ArrayList<>();
        for (ItemInfo it : items) {
            if (it.container == folderId) out.add(it);
        }
        out.sort(Comparator.comparingInt(a -> a.rank));
        return out;
    }

    /** Grid-Belegung eines Containers, optional ohne ein bestimmtes Item. */
    public GridOccupancy occupancy(long container, int screen, ItemInfo exclude) {
        // The dock is dockCols by 1; any other container uses cols by rows. exclude is compared by
        // id, so a dragged item's own cells count as free.
        GridOccupancy g = container == ItemInfo.CONTAINER_DOCK
                ? new GridOccupancy(prefs.dockCols(), 1)
                : new GridOccupancy(prefs.cols(), prefs.rows());
        for (ItemInfo it : itemsIn(container, screen)) {
            if (exclude != null && it.id == exclude.id) continue;
            g.mark(it.cellX, it.cellY, it.spanX, it.spanY, true);
        }
        return g;
    }

    /**
     * Passt das Dock an die Spaltenzahl an. Was dort keinen Platz mehr hat,
     * wandert auf die erste freie Stelle des Desktops.
     */
    private void reflowDock() {
        // Reflow.applyDock returns the items that no longer fit. Each is moved to the desktop
        // before the next findSpot call, so the next search already sees its cell as taken.
        for (ItemInfo ueberzaehlig : Reflow.applyDock(items, prefs.dockCols())) {
            int[] frei = findSpot(1, 1, 0);
            ueberzaehlig.container = ItemInfo.CONTAINER_DESKTOP;
            ueberzaehlig.screen = frei[0];
            ueberzaehlig.cellX = frei[1];
            ueberzaehlig.cellY = frei[2];
        }
    }

    // --- Seiten -------------------------------------------------------------

    /** Anzahl der Seiten. */
    public int pageCount() { return Seiten.anzahl(angelegt, items); }

    /**
     * Clamps the stored home index into the current page range, e.g. haupt 5 with 3 pages gives 2;
     * with no pages the result is 0.
     */
    public int homePage() { return Math.max(0, Math.min(pageCount() - 1, haupt)); }

    /**
     * Clamps like homePage and also stores the current page count in angelegt before committing.
     */
    public void setHomePage(int p) {
        haupt = Math.max(0, Math.min(pageCount() - 1, p));
        angelegt = pageCount();
        commit();
    }

    /** Hängt am Ende eine weitere Seite an — vorhandene bleiben stehen. */
    public int addPage() {
        // Returns the new page's index, e.g. with 3 pages it returns 3 and angelegt becomes 4.
        int neu = pageCount();
        angelegt = neu + 1;
        commit();
        return neu;
    }

    /** Löscht eine Seite samt Inhalt. Gibt false, wenn das nicht geht. */
    public boolean deletePage(int p) {
        int anzahl = pageCount();
        // Seiten.loeschbar decides from the page count whether any page may go; p must also be in
        // range.
        if (!Seiten.loeschbar(anzahl) || p < 0 || p >= anzahl) return false;

        // Der Inhalt geht: Ordner sauber abräumen, damit kein verwaistes Kind bleibt
        for (ItemInfo it : new ArrayList<>(items)) {
            if (it.container == ItemInfo.CONTAINER_DESKTOP && it.screen == p) {
                removeInternal(it);
                // The pin sync runs after the item is gone, so its shortcut id is no longer
                // reported as pinned.
                if (it.type == ItemInfo.TYPE_SHORTCUT) syncPinnedShortcuts(it.packageName, it.userSerial);
            }
        }
        // The same old-to-new page map renumbers items, the landscape layout and the home index,
        // keeping all three consistent.
        int[] map = Seiten.nachLoeschen(anzahl, p);
        Seiten.anwenden(items, map);
        querUmnummerieren(map);
        haupt = Seiten.hauptNach(haupt, map);
        // angelegt shrinks by exactly one.
        angelegt = anzahl - 1;
        commit();
        return true;
    }

    /** Verschiebt eine Seite. */
    public void movePage(int von, int nach) {
        int anzahl = pageCount();
        // Moving a page onto itself, or any index out of range, changes nothing and skips the
        // commit.
        if (von == nach || von < 0 || nach < 0 || von >= anzahl || nach >= anzahl) return;
        int[] map = Seiten.nachVerschieben(anzahl, von, nach);
        Seiten.anwenden(items, map);
        querUmnummerieren(map);
        haupt = Seiten.hauptNach(haupt, map);
        angelegt = anzahl; // verschoben heißt: angelegt
        commit();
    }

    /** Zieht die Seitennummern im Querformat-Layout einer Seitenumordnung nach. */
    private void querUmnummerieren(int[] map) {
        // The landscape layout is read as a raw map and written back only when
        // Querformat.umnummerieren reports a change; an empty one is left alone.
        Map quer = prefs.querLayout();
        if (!quer.isEmpty() && Querformat.umnummerieren(quer, map)) {
            prefs.setQuerLayout(quer);
        }
    }

    // --- Platzierung --------------------------------------------------------

    /**
     * Erste freie Stelle, reihum ab {@code startPage}; passt nichts, die
     * erste Zelle einer neuen Seite hinter der letzten.
     */
    public int[] findSpot(int spanX, int spanY, int startPage) {
        // Searches pages round-robin, e.g. with 4 pages and startPage 2 it checks 2, 3, 0, 1. If
        // none fits, it returns page anzahl, one past the last, at cell (0, 0); with no pages the
        // loop is skipped and {0, 0, 0} results.
        int anzahl = pageCount();
        for (int off = 0; off < anzahl; off++) {
            int p = (startPage + off) % anzahl;
            int[] cell = occupancy(ItemInfo.CONTAINER_DESKTOP, p, null).findFree(spanX, spanY);
            if (cell != null) return new int[] {p, cell[0], cell[1]};
        }
        return new int[] {anzahl, 0, 0};
    }

    /**
     * Takes an id but does not add the item to items; callers set the position and add it.
     */
    public ItemInfo createAppItem(AppInfo app) {
        ItemInfo it = new ItemInfo();
        it.id = nextId++;
        it.type = ItemInfo.TYPE_APP;
        it.component = app.componentString;
        it.packageName = app.packageName();
        it.userSerial = app.userSerial;
        return it;
    }

    public ItemInfo createWidgetItem(int appWidgetId, ComponentName cn, long userSerial, int spanX, int spanY) {
        ItemInfo it = new ItemInfo();
        it.id = nextId++;
        it.type = ItemInfo.TYPE_WIDGET;
        it.appWidgetId = appWidgetId;
        // Stored as package/class, the same form the app items' component strings take.
        it.component = cn.getPackageName() + "/" + cn.getClassName();
        it.packageName = cn.getPackageName();
        it.userSerial = userSerial;
        it.spanX = spanX;
        it.spanY = spanY;
        return it;
    }

    /** Eine angeheftete Abkürzung (Manifest oder Drittanbieter). */
    public ItemInfo createShortcutItem(ShortcutInfo sc) {
        ItemInfo it = new ItemInfo();
        it.id = nextId++;
        it.type = ItemInfo.TYPE_SHORTCUT;
        it.packageName = sc.getPackage();
        it.shortcutId = sc.getId();
        // The user serial comes from the shortcut's own UserHandle; a missing short label leaves
        // title null.
        it.userSerial = userManager.getSerialNumberForUser(sc.getUserHandle());
        CharSequence label = sc.getShortLabel();
        it.title = label != null ? label.toString() : null;
        return it;
    }

    /**
     * Assigns an id when it is zero or negative, and appends only when no item has that id yet, so
     * calling add for an item already present is harmless; move and the folder and stack helpers
     * rely on this for both new and existing items.
     */
    public void add(ItemInfo it) {
        if (it.id <= 0) it.id = nextId++;
        if (findById(it.id) == null) items.add(it);
    }

    public void move(ItemInfo it, long container, int screen, int cellX, int cellY) {
        // The old container is read before being overwritten, so the previous folder or stack can
        // be cleaned up afterwards.
        long old = it.container;
        it.container = container;
        // Screen is meaningful only on the desktop and is 0 everywhere else.
        it.screen = container == ItemInfo.CONTAINER_DESKTOP ? screen : 0;
        it.cellX = cellX;
        it.cellY = cellY;
        add(it);
        // Leaving a parent can dissolve it, e.g. moving one of two folder children out leaves a
        // single child, which takes the folder's cell.
        if (old >= 0 && old != container) cleanupFolder(old);
    }

    // --- Ordner -------------------------------------------------------------

    /** Erzeugt einen Ordner an der Stelle des Ziel-Items und legt beide hinein. */
    public ItemInfo createFolder(ItemInfo target, ItemInfo dragged) {
        // The folder takes the target's cell; the target keeps its id and stays in items, only
        // re-parented at rank 0, while dragged gets rank 1 and is added if new.
        ItemInfo folder = new ItemInfo();
        folder.id = nextId++;
        folder.type = ItemInfo.TYPE_FOLDER;
        folder.container = target.container;
        folder.screen = target.screen;
        folder.cellX = target.cellX;
        folder.cellY = target.cellY;
        folder.title = ctx.getString(R.string.nll_folder_default);
        items.add(folder);

        long draggedOld = dragged.container;
        target.container = folder.id;
        target.rank = 0;
        target.screen = 0;
        dragged.container = folder.id;
        dragged.rank = 1;
        dragged.screen = 0;
        add(dragged);
        // Only the dragged item's previous parent is tidied up.
        if (draggedOld >= 0 && draggedOld != folder.id) cleanupFolder(draggedOld);
        return folder;
    }

    public void addToFolder(ItemInfo folder, ItemInfo item) {
        long old = item.container;
        int rank = 0;
        // Rank one past the highest present, e.g. ranks 0, 1, 4 give 5; an empty folder gives 0.
        for (ItemInfo c : folderChildren(folder.id)) rank = Math.max(rank, c.rank + 1);
        item.container = folder.id;
        item.rank = rank;
        item.screen = 0;
        add(item);
        if (old >= 0 && old != folder.id) cleanupFolder(old);
    }

    /** Entfernt ein Item endgültig. */
    public void remove(ItemInfo it) {
        // The parent is read before removal so the folder or stack left behind can be dissolved or
        // clamped.
        long parent = it.container;
        removeInternal(it);
        if (parent >= 0) cleanupFolder(parent);
        if (it.type == ItemInfo.TYPE_SHORTCUT) syncPinnedShortcuts(it.packageName, it.userSerial);
    }

    /**
     * Removes the item first, then recurses into children by parent id, so nested containers go
     * too. Widget ids of 0 and up are released, and any host error is ignored.
     */
    private void removeInternal(ItemInfo it) {
        items.remove(it);
        // Ordner und Stapel gehen mit ihrem Inhalt
        if (it.type == ItemInfo.TYPE_FOLDER || it.type == ItemInfo.TYPE_STACK) {
            for (ItemInfo c : folderChildren(it.id)) removeInternal(c);
        }
        if (it.type == ItemInfo.TYPE_WIDGET && it.appWidgetId >= 0) {
            try { widgetHost.deleteAppWidgetId(it.appWidgetId); } catch (Exception ignored) {}
        }
    }

    /** Ordner mit 0–1 Kindern werden aufgelöst. */
    private void cleanupFolder(long folderId) {
        // Handles folders and stacks: with no children the container disappears; with one, the
        // child takes its place and the container goes; a stack with two or more has its shown
        // index clamped, e.g. color 3 with 2 children becomes 1.
        ItemInfo folder = findById(folderId);
        if (folder == null) return;
        List<ItemInfo> kinder = folderChildren(folderId);
        if (kinder.isEmpty()) {
            items.remove(folder);
        } else if (kinder.size() == 1) {
            // Das letzte Kind erbt den Ort; aus einem Stapel auch die Größe
            ItemInfo child = kinder.get(0);
            child.container = folder.container;
            child.screen = folder.screen;
            child.cellX = folder.cellX;
            child.cellY = folder.cellY;
            if (folder.type == ItemInfo.TYPE_STACK) { child.spanX = folder.spanX; child.spanY = folder.spanY; }
            else { child.spanX = 1; child.spanY = 1; }
            items.remove(folder);
        } else if (folder.type == ItemInfo.TYPE_STACK) {
            // Der angezeigte Index darf nicht über das letzte Kind hinaus zeigen
            folder.color = Math.min(folder.color, kinder.size() - 1);
        }
    }

    /**
     * Erzeugt einen Stapel am Ort von {@code a} und legt beide hinein.
     * Die Kinder erben die Größe des Stapels.
     */
    public ItemInfo createStack(ItemInfo a, ItemInfo b) {
        // The stack copies a's cell and span, so a already has the stack's size; b is resized to
        // match.
        ItemInfo stapel = new ItemInfo();
        stapel.id = nextId++;
        stapel.type = ItemInfo.TYPE_STACK;
        stapel.container = a.container;
        stapel.screen = a.screen;
        stapel.cellX = a.cellX;
        stapel.cellY = a.cellY;
        stapel.spanX = a.spanX;
        stapel.spanY = a.spanY;
        items.add(stapel);

        a.container = stapel.id; a.rank = 0; a.screen = 0;
        b.container = stapel.id; b.rank = 1; b.screen = 0; b.spanX = stapel.spanX; b.spanY = stapel.spanY;
        add(b);
        // color holds the index of the shown child in a stack.
        stapel.color = 1; // es zeigt schon auf das zweite Blatt
        return stapel;
    }

    /** Steckt ein Blatt ans Ende eines Stapels und gibt seinen Index zurück. */
    public int addToStack(ItemInfo stapel, ItemInfo blatt) {
        // Rank is one past the highest, so the returned index is the last one, e.g. ranks 0 and 1
        // give rank 2 and index 2.
        int rank = 0;
        for (ItemInfo c : folderChildren(stapel.id)) rank = Math.max(rank, c.rank + 1);
        blatt.container = stapel.id;
        blatt.rank = rank;
        blatt.screen = 0;
        blatt.spanX = stapel.spanX;
        blatt.spanY = stapel.spanY;
        add(blatt);
        List<ItemInfo> kinder = folderChildren(stapel.id);
        return kinder.indexOf(blatt);
    }

    /**
     * Nimmt ein Blatt aus seinem Stapel und legt es auf die erste freie Stelle
     * ab der Seite des Stapels. {@code false}, wenn es in keinem Stapel liegt.
     */
    public boolean takeOutOfStack(ItemInfo blatt) {
        // Search starts on the stack's page with the leaf's own span; move then cleans up the
        // stack, dissolving it when one leaf is left.
        ItemInfo stapel = findById(blatt.container);
        if (stapel == null || stapel.type != ItemInfo.TYPE_STACK) return false;
        int[] pos = findSpot(blatt.spanX, blatt.spanY, stapel.screen);
        move(blatt, ItemInfo.CONTAINER_DESKTOP, pos[0], pos[1], pos[2]);
        return true;
    }

    /**
     * Macht einen Desktop-Ordner 2×2 groß oder wieder 1×1. Bevorzugt werden
     * Lagen, die die bisherige Zelle enthalten, sonst die nächste freie.
     */
    public boolean setFolderLarge(ItemInfo folder, boolean gross) {
        // Only desktop folders can change size; shrinking keeps the top-left cell.
        if (folder.type != ItemInfo.TYPE_FOLDER || folder.container != ItemInfo.CONTAINER_DESKTOP) return false;
        if (!gross) { folder.spanX = 1; folder.spanY = 1; return true; }

        // Occupancy excludes the folder itself, so its current cell counts as free.
        GridOccupancy occ = occupancy(ItemInfo.CONTAINER_DESKTOP, folder.screen, folder);
        // The four 2×2 blocks that contain the current cell, with it at top-left, top-right,
        // bottom-left and bottom-right, e.g. from (3, 2) it tries (3, 2), (2, 2), (3, 1) and (2,
        // 1).
        int[][] vor = { {folder.cellX, folder.cellY}, {folder.cellX - 1, folder.cellY},
                {folder.cellX, folder.cellY - 1}, {folder.cellX - 1, folder.cellY - 1} };
        int[] ziel = null;
        for (int[] c : vor) if (occ.isFree(c[0], c[1], 2, 2)) { ziel = c; break; }
        if (ziel == null) ziel = occ.findNearest(folder.cellX, folder.cellY, 2, 2);
        // With no free 2×2 anywhere nearby, the folder is left unchanged and false is returned.
        if (ziel == null) return false;
        folder.cellX = ziel[0];
        folder.cellY = ziel[1];
        folder.spanX = 2;
        folder.spanY = 2;
        return true;
    }

    // --- Apps ausblenden ----------------------------------------------------

    /**
     * Entfernt ausgeblendete Apps vom Startbildschirm und merkt sich ihren
     * Platz, damit sie beim Einblenden dorthin zurückkehren können.
     */
    public boolean removeHidden(Set<String> hidden) {
        // Keys already remembered before this call keep their stored places; a newly hidden app
        // records one place per occurrence, e.g. an app on page 0 and in the dock gets two. Places
        // are written back only when something was removed.
        if (hidden.isEmpty()) return false;
        Map<String, List<Ausblenden.Platz>> merker = Ausblenden.lesenAlle(prefs.hiddenPlaces());
        Set<String> schon = new HashSet<>(merker.keySet());
        boolean changed = false;
        for (ItemInfo it : new ArrayList<>(items)) {
            if (it.type != ItemInfo.TYPE_APP || !items.contains(it)) continue;
            String key = ItemInfo.appKey(it.component, it.userSerial);
            if (!hidden.contains(key)) continue;
            // Schon gemerkte Plätze bleiben; nur neu ausgeblendete kommen dazu
            if (!schon.contains(key)) {
                merker.computeIfAbsent(key, k -> new ArrayList<>()).add(Ausblenden.platzVon(it));
            }
            long container = it.container;
            removeInternal(it);
            if (container >= 0) cleanupFolder(container);
            changed = true;
        }
        if (changed) prefs.setHiddenPlaces(Ausblenden.schreibenAlle(merker));
        return changed;
    }

    /** Holt wieder, was gerade eingeblendet wurde — dorthin, wo es vorher stand. */
    public boolean restoreUnhidden(Set<String> entfernte) {
        // For each unhidden key the remembered places are taken out of the store even when the app
        // is then skipped. Ausblenden.zurueckLegen decides from whether a place was stored, the
        // nurStart preference and whether the app is already on the grid. The store is written
        // back on every call with a non-empty set.
        if (entfernte.isEmpty()) return false;
        Map<String, List<Ausblenden.Platz>> merker = Ausblenden.lesenAlle(prefs.hiddenPlaces());
        Set<String> sichtbare = new HashSet<>();
        for (ItemInfo it : items) if (it.type == ItemInfo.TYPE_APP) sichtbare.add(ItemInfo.appKey(it.component, it.userSerial));
        boolean changed = false;
        for (String key : entfernte) {
            List<Ausblenden.Platz> orte = merker.remove(key);
            AppInfo a = null;
            for (AppInfo x : apps) if (x.key.equals(key)) a = x;
            // When several entries share the key, the last one in apps is used.
            if (a == null || !Ausblenden.zurueckLegen(orte != null, prefs.nurStart(), sichtbare.contains(key))) continue;
            // Ohne gemerkten Platz: eine freie Stelle suchen
            for (Ausblenden.Platz o : orte == null ? Collections.<Ausblenden.Platz>singletonList(null) : orte) {
                if (zurueckAnPlatz(a, o)) changed = true;
            }
            sichtbare.add(key);
        }
        prefs.setHiddenPlaces(Ausblenden.schreibenAlle(merker));
        return changed;
    }

    /** Steckt {@code a} auf den vermerkten Platz, wenn der noch frei ist. */
    private boolean zurueckAnPlatz(AppInfo a, Ausblenden.Platz o) {
        // Tries, in order: a remembered folder id that still names a folder, where the item is
        // appended; a remembered dock slot that is inside dockCols and free; a remembered desktop
        // cell on an existing page that is free; otherwise findSpot from the remembered page or
        // page 0. It always returns true.
        ItemInfo it = createAppItem(a);
        if (o != null && o.container >= 0) {
            ItemInfo ordner = findById(o.container);
            if (ordner != null && ordner.type == ItemInfo.TYPE_FOLDER) { addToFolder(ordner, it); return true; }
        }
        if (o != null && o.container == ItemInfo.CONTAINER_DOCK
                && o.x < prefs.dockCols() && occupancy(ItemInfo.CONTAINER_DOCK, 0, null).isFree(o.x, 0, 1, 1)) {
            move(it, ItemInfo.CONTAINER_DOCK, 0, o.x, 0);
        } else if (o != null && o.container == ItemInfo.CONTAINER_DESKTOP
                && o.screen < pageCount() && occupancy(ItemInfo.CONTAINER_DESKTOP, o.screen, null).isFree(o.x, o.y, 1, 1)) {
            move(it, ItemInfo.CONTAINER_DESKTOP, o.screen, o.x, o.y);
        } else {
            int[] pl = findSpot(1, 1, o != null && o.screen < pageCount() ? o.screen : 0);
            move(it, ItemInfo.CONTAINER_DESKTOP, pl[0], pl[1], pl[2]);
        }
        return true;
    }

    /** Legt alle noch nicht platzierten, nicht ausgeblendeten Apps auf den Desktop. */
    public boolean placeAllApps() {
        // Every app not yet on the grid and not hidden is placed 1×1 via findSpot, in label order;
        // nothing is committed here, so the caller does that.
        Set<String> platziert = new HashSet<>();
        for (ItemInfo it : items) if (it.type == ItemInfo.TYPE_APP) {
            platziert.add(ItemInfo.appKey(it.component, it.userSerial));
        }
        Set<String> hidden = prefs.hidden();
        boolean changed = false;
        for (AppInfo a : apps) {
            if (platziert.contains(a.key) || hidden.contains(a.key)) continue;
            changed = true;
            int[] pl = findSpot(1, 1, 0);
            ItemInfo it = createAppItem(a);
            it.screen = pl[0];
            it.cellX = pl[1];
            it.cellY = pl[2];
            items.add(it);
            // Adding the key prevents a second item when apps lists the same key twice.
            platziert.add(a.key);
        }
        return changed;
    }

    public void reorderFolder(long folderId, List<ItemInfo> inOrder) {
        // Ranks become 0 to n−1 in list order; nothing is committed.
        for (int i = 0; i < inOrder.size(); i++) inOrder.get(i).rank = i;
    }

    // --- Aufräumen ----------------------------------------------------------

    /** Räumt die Seiten auf und zieht Startseite und Querformat-Layout nach. */
    public void compactPages() {
        // Seiten.aufraeumen builds an old-to-new page map that is applied to items, the landscape
        // layout and the home index; angelegt is not changed here.
        int[] map = Seiten.aufraeumen(angelegt, items);
        Seiten.anwenden(items, map);
        querUmnummerieren(map);
        haupt = Seiten.hauptNach(haupt, map);
    }

    /**
     * Alle leeren Seiten auf einen Schlag entfernen.
     *
     * @return um wie viele Seiten es geschrumpft ist
     */
    public int removeEmptyPages() {
        int vorher = pageCount();
        int[] map = Seiten.leereEntfernen(angelegt, items);
        int nachher = Seiten.nachher(map);
        // If the map would not shrink the page count, nothing is applied and 0 is returned; e.g. 5
        // pages with 2 empty gives nachher 3 and returns 2.
        if (nachher >= vorher) return 0; // nichts zu holen
        Seiten.anwenden(items, map);
        querUmnummerieren(map);
        haupt = Seiten.hauptNach(haupt, map);
        angelegt = nachher;
        commit();
        return vorher - nachher;
    }

    /** Wie viele Seiten gerade leer sind. */
    public int emptyPageCount() {
        // Same computation as removeEmptyPages without applying it.
        int[] map = Seiten.leereEntfernen(angelegt, items);
        return pageCount() - Seiten.nachher(map);
    }

    // --- Apps-Änderungen verteilen ------------------------------------------

    /**
     * Legt neu installierte Apps des eigenen Profils auf freie Stellen, sofern
     * das eingeschaltet und das Layout nicht gesperrt ist.
     */
    public void placeNewApps(List<AppInfo> neue) {
        if (!prefs.addNewApps()) return;
        if (prefs.layoutLocked() || neue.isEmpty()) return;
        // Apps count as placed by package and user, not by component, so a second launcher
        // activity of an already placed package is skipped.
        long mine = mySerial();
        Set<String> platziert = new HashSet<>();
        for (ItemInfo it : items) {
            if (it.type == ItemInfo.TYPE_APP) platziert.add(it.packageName + "#" + it.userSerial);
        }
        boolean changed = false;
        for (AppInfo a : neue) {
            // Nur das eigene Profil
            if (a.userSerial != mine) continue;
            String pk = a.packageName() + "#" + a.userSerial;
            if (platziert.contains(pk)) continue;
            // The launcher itself and hidden apps are never placed here.
            if (a.packageName().equals(ctx.getPackageName())) continue;
            if (prefs.hidden().contains(a.key)) continue;
            int[] frei = findSpot(1, 1, 0); // erste Seite, von oben
            ItemInfo it = createAppItem(a);
            it.screen = frei[0];
            it.cellX = frei[1];
            it.cellY = frei[2];
            items.add(it);
            platziert.add(pk);
            changed = true;
        }
        // One commit covers every app placed in this call.
        if (changed) commit();
    }

    // --- Angeheftete Abkürzungen --------------------------------------------

    /** Legt eine angeheftete Abkürzung auf die erste freie Stelle, sobald geladen ist. */
    public void addPinnedShortcut(ShortcutInfo sc) {
        // Deferred through load, so a shortcut arriving before the layout exists is placed once
        // loading finishes; it goes 1×1 on the first free cell from page 0.
        load(() -> {
            ItemInfo it = createShortcutItem(sc);
            int[] spot = findSpot(1, 1, 0);
            it.screen = spot[0];
            it.cellX = spot[1];
            it.cellY = spot[2];
            items.add(it);
            commit();
        });
    }

    /** Meldet dem System die Abkürzungen dieses Pakets, die noch auf dem Desktop liegen. */
    public void syncPinnedShortcuts(String packageName, long userSerial) {
        // The full list of that package's shortcut items is passed to pinShortcuts, which replaces
        // the set pinned for this launcher; an empty list unpins all of them. A refusal is logged
        // and the layout is kept.
        UserHandle user = userFor(userSerial);
        if (user == null || packageName == null) return;
        List<String> ids = new ArrayList<>();
        for (ItemInfo it : items) {
            if (it.type == ItemInfo.TYPE_SHORTCUT && packageName.equals(it.packageName) && it.userSerial == userSerial) {
                ids.add(it.shortcutId);
            }
        }
        try {
            launcherApps.pinShortcuts(packageName, ids, user);
        } catch (Exception e) {
            // Nur der Standard-Startbildschirm darf Abkürzungen pinnen
            Log.w(TAG, "pinShortcuts nicht erlaubt (kein Standard-Startbildschirm?)", e);
        }
    }

    /**
     * All shortcut items are removed first, so each per-package sync sends an empty list; the set
     * makes that happen once per package and user.
     */
    private void unpinAllShortcuts() {
        Set<String> fertig = new HashSet<>();
        List<ItemInfo> liste = new ArrayList<>();
        for (ItemInfo it : items) if (it.type == ItemInfo.TYPE_SHORTCUT) liste.add(it);
        items.removeAll(liste);
        for (ItemInfo it : liste) {
            if (fertig.add(it.packageName + "#" + it.userSerial)) {
                syncPinnedShortcuts(it.packageName, it.userSerial);
            }
        }
    }

    // --- Commit & Speichern -------------------------------------------------

    /** Nach jeder Mutation: sauber machen, speichern, melden. */
    public void commit() {
        compactPages();
        scheduleSave();
        notifyLayout();
    }

    /**
     * Debounces saves, e.g. ten mutations within 300 ms produce one write 300 ms after the last.
     */
    private void scheduleSave() {
        main.removeCallbacks(saveRunnable);
        main.postDelayed(saveRunnable, 300);
    }

    /**
     * Runs on main and records the current grid size, so a later load can detect a columns or rows
     * change; encoding and writing happen on the worker, and a failure is logged while the
     * in-memory layout stays as it is.
     */
    private void saveNow() {
        LayoutCodec.Layout s = new LayoutCodec.Layout();
        s.cols = prefs.cols();
        s.rows = prefs.rows();
        s.nextId = nextId;
        s.pages = angelegt;
        s.home = haupt;
        for (ItemInfo it : items) s.items.add(it.copy()); // Kopien, damit der Worker frei arbeiten kann
        worker.execute(() -> {
            try {
                store.write(LayoutCodec.encode(s));
            } catch (Exception e) {
                Log.w(TAG, "Kodieren fehlgeschlagen", e);
            }
        });
    }

    /** Führt ein ausstehendes Speichern sofort aus. */
    public void flush() {
        // Acts only when a save is waiting; the write itself is still handed to the worker.
        if (main.hasCallbacks(saveRunnable)) {
            main.removeCallbacks(saveRunnable);
            saveNow();
        }
    }

    // --- Icons --------------------------------------------------------------

    public void setIconSizePx(int px) {
        // Non-positive or unchanged sizes are ignored; otherwise the factory is dropped under the
        // lock and the cache cleared, so icons are rebuilt at the new size.
        if (px > 0 && px != iconSizePx) {
            iconSizePx = px;
            synchronized (this) { factory = null; }
            icons.clear();
        }
    }

    /**
     * Synchronized on this, matching the resets in setIconSizePx and onPrefChanged; an icon pack
     * is loaded only while zalnevexIcons is on.
     */
    public synchronized IconFactory factory() {
        if (factory == null) {
            boolean zalnevex = prefs.zalnevexIcons();
            IconPack pack = zalnevex ? IconPack.load(ctx, prefs.iconPack()) : null;
            factory = new IconFactory(ctx, pack, zalnevex, iconSizePx);
        }
        return factory;
    }

    public void loadAppIcon(AppInfo app, Consumer<Bitmap> target) {
        // Cached under "a:" plus the app key; the bitmap is produced through factory() from the
        // app's activity info.
        icons.load("a:" + app.key, () -> factory().forApp(app.info), target);
    }

    public void loadTray(Consumer<Bitmap> target) {
        icons.load("tray", () -> factory().tray(), target);
    }

    public void loadItemIcon(ItemInfo it, Consumer<Bitmap> target) {
        // Apps use their installed AppInfo, or a disabled tray icon cached under "x:" plus the
        // component when missing; shortcuts are looked up when loading and fall back to the same
        // disabled icon. Other item types load nothing and target is not called.
        if (it.type == ItemInfo.TYPE_APP) {
            AppInfo app = app(it.component, it.userSerial);
            if (app != null) { loadAppIcon(app, target); return; }
            // App fehlt → ausgegrautes Tray-Icon
            icons.load("x:" + it.component, () -> {
                IconFactory f = factory();
                return f.disabled(f.tray());
            }, target);
        } else if (it.type == ItemInfo.TYPE_SHORTCUT) {
            // The fields are copied into locals, so later edits to the item do not change what
            // this load fetches.
            String pkg = it.packageName, id = it.shortcutId;
            long user = it.userSerial;
            icons.load("s:" + pkg + "/" + id + "#" + user, () -> {
                ShortcutInfo sc = queryShortcut(pkg, id, user);
                IconFactory f = factory();
                return sc == null ? f.disabled(f.tray()) : f.forShortcut(launcherApps, sc);
            }, target);
        }
    }

    // --- Dynamische Abkürzungen ---------------------------------------------

    /** Eine Abkürzung per Id nachschlagen; null, wenn es sie nicht gibt. */
    public ShortcutInfo queryShortcut(String pkg, String id, long userSerial) {
        // Needs host permission and a known user; matches dynamic, manifest and pinned shortcuts
        // and returns the first hit, or null on none or on any exception.
        UserHandle u = userFor(userSerial);
        if (u == null || !hasShortcutPermission()) return null;
        try {
            LauncherApps.ShortcutQuery q = new LauncherApps.ShortcutQuery();
            q.setPackage(pkg);
            q.setShortcutIds(Collections.singletonList(id));
            q.setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC
                    | LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST
                    | LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED);
            List<ShortcutInfo> r = launcherApps.getShortcuts(q, u);
            return r != null && !r.isEmpty() ? r.get(0) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Bis zu vier aktive Abkürzungen einer App, Manifest-Abkürzungen zuerst. */
    public List<ShortcutInfo> shortcutsFor(AppInfo app) {
        // Pinned-only shortcuts are not matched; disabled ones are dropped, then manifest ones
        // come first and rank orders within each group, e.g. a dynamic rank 0 and a manifest rank
        // 2 give the manifest one first.
        if (!hasShortcutPermission()) return Collections.emptyList();
        try {
            LauncherApps.ShortcutQuery q = new LauncherApps.ShortcutQuery();
            q.setPackage(app.packageName());
            q.setActivity(app.component);
            q.setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC
                    | LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST);
            List<ShortcutInfo> r = launcherApps.getShortcuts(q, app.user);
            if (r == null) return Collections.emptyList();
            List<ShortcutInfo> out = new ArrayList<>();
            for (ShortcutInfo s : r) if (s.isEnabled()) out.add(s);
            out.sort(Comparator.comparingInt((ShortcutInfo s) -> s.isDeclaredInManifest() ? 0 : 1)
                    .thenComparingInt(ShortcutInfo::getRank));
            // The returned sublist is a view of out.
            return out.size() > 4 ? out.subList(0, 4) : out;
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    /** Durchsucht die Abkürzungen aller Profile nach Label- oder Wortanfang. */
    public List<ShortcutInfo> searchShortcuts(String query, int limit) {
        // Queries shorter than two characters after normalizing return nothing. A label matches at
        // its start or at a word after a space, e.g. "ma" matches "Map" and "New map" but not
        // "Email".
        String q = Search.normalize(query);
        if (q.length() < 2 || !hasShortcutPermission()) return Collections.emptyList();
        List<ShortcutInfo> out = new ArrayList<>();
        try {
            for (UserHandle u : userManager.getUserProfiles()) {
                LauncherApps.ShortcutQuery sq = new LauncherApps.ShortcutQuery();
                sq.setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC
                        | LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST);
                List<ShortcutInfo> r = launcherApps.getShortcuts(sq, u);
                if (r == null) continue;
                for (ShortcutInfo s : r) {
                    if (!s.isEnabled() || s.getShortLabel() == null) continue;
                    String lab = Search.normalize(s.getShortLabel().toString());
                    if (lab.startsWith(q) || lab.contains(" " + q)) {
                        out.add(s);
                    }
                    // The limit is checked after each shortcut, so the search stops as soon as
                    // enough are found.
                    if (out.size() >= limit) return out;
                }
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * One-entry cache keyed by the raw query text, not the normalized one.
     */
    private String scQuery;
    private List<ShortcutInfo> scResult = Collections.emptyList();

    /** Abkürzungen zur Suche; das Ergebnis für denselben Anfragetext wird wiederverwendet. */
    public List<ShortcutInfo> shortcutsSearch(String query) {
        if (query.equals(scQuery)) return scResult;
        scQuery = query;
        // The search here is capped at four results.
        scResult = searchShortcuts(query, 4);
        return scResult;
    }

    public boolean hasShortcutPermission() {
        // Any exception counts as no permission.
        try { return launcherApps.hasShortcutHostPermission(); } catch (Exception e) { return false; }
    }

    // --- Auf Änderungen reagieren -------------------------------------------

    private final LauncherApps.Callback packageCallback = new LauncherApps.Callback() {
        // Removes every item of that package and user, whatever its type, including widgets and
        // shortcuts; commits only when the layout is loaded, and re-queries apps in either case.
        @Override public void onPackageRemoved(String pkg, UserHandle user) {
            invalidatePackage(pkg);
            long serial = userManager.getSerialNumberForUser(user);
            boolean changed = false;
            for (ItemInfo it : new ArrayList<>(items)) {
                if (pkg.equals(it.packageName) && it.userSerial == serial && items.contains(it)) {
                    long parent = it.container;
                    removeInternal(it);
                    if (parent >= 0) cleanupFolder(parent);
                    changed = true;
                }
            }
            if (changed && loaded) commit();
            reloadApps(null);
        }
        @Override public void onPackageAdded(String pkg, UserHandle user) {
            invalidatePackage(pkg);
            // placeNewApps receives only the apps that reloadApps found missing before the swap.
            reloadApps(fresh -> placeNewApps(fresh));
        }
        @Override public void onPackageChanged(String pkg, UserHandle user) {
            invalidatePackage(pkg);
            reloadApps(null);
            // Listeners are told right away so icons are redrawn from the invalidated cache,
            // before the reload finishes.
            if (loaded) notifyLayout();
        }
        @Override public void onPackagesAvailable(String[] pkgs, UserHandle user, boolean replacing) {
            for (String p : pkgs) invalidatePackage(p);
            reloadApps(null);
        }
        @Override public void onPackagesUnavailable(String[] pkgs, UserHandle user, boolean replacing) {
            reloadApps(null);
        }
        @Override public void onPackagesSuspended(String[] pkgs, UserHandle user) { reloadApps(null); }
        @Override public void onPackagesUnsuspended(String[] pkgs, UserHandle user) { reloadApps(null); }

        @Override public void onShortcutsChanged(String pkg, List<ShortcutInfo> list, UserHandle user) {
            // Drops the cached shortcut icons of this package so the next draw queries them again.
            icons.invalidate("s:" + pkg + "/");
            if (loaded) notifyLayout();
        }
    };

    private void invalidatePackage(String pkg) {
        icons.invalidate(":" + pkg + "/");
    }

    private Set<String> ausgeblendet;

    /**
     * Kept in a field because SharedPreferences holds change listeners only weakly; a lambda
     * passed inline could be collected and stop firing.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener =
            (sp, key) -> onPrefChanged(key);

    private void onPrefChanged(String key) {
        // Icon style or pack: the factory and all cached bitmaps are rebuilt on the next load.
        if ("icon_style".equals(key) || "icon_pack".equals(key)) {
            synchronized (this) { factory = null; }
            icons.clear();
            notifyLook();
        } else if ("labels".equals(key) || "apps_cols".equals(key) || "apps_rows".equals(key)
                || "folder_cols".equals(key) || "home_search".equals(key)
                || "drawer_dim".equals(key) || "drawer_blur".equals(key)
                || "icon_scale".equals(key) || "badges".equals(key) || "notif_menu".equals(key)
                || "media_page".equals(key) || "blur_window".equals(key) || "rotate".equals(key)
                || "drawer_folders".equals(key) || "panel_split".equals(key)
                || "apps_button".equals(key) || "web_search".equals(key)
                || "apps_vertical".equals(key) || "widget_labels".equals(key)
                || "app_names".equals(key)) {
            notifyLook();
        } else if ("hidden_apps".equals(key) || "home_layout".equals(key)) {
            // Neu ausgeblendete Apps gehen vom Desktop, wieder eingeblendete kommen zurück
            Set<String> jetzt = prefs.hidden();
            // The diff uses the snapshot taken earlier; the snapshot is updated even before
            // loading finishes, so an unhide seen then is not restored later.
            Set<String> zurueck = Ausblenden.eingeblendet(ausgeblendet, jetzt);
            ausgeblendet = jetzt;
            if (loaded) {
                // The non-short-circuit | makes both removeHidden and restoreUnhidden run even
                // when the first reports a change.
                boolean changed = removeHidden(jetzt) | restoreUnhidden(zurueck);
                if (prefs.nurStart()) changed |= placeAllApps(); // alle Apps gehören auf den Desktop
                if (changed) commit();
            }
            notifyLook();
        } else if ("cols".equals(key) || "rows".equals(key)) {
            // Grid size changes are ignored before load; load reflows anyway when the stored size
            // differs.
            if (!loaded) return;
            Reflow.apply(items, prefs.cols(), prefs.rows());
            reflowDock();
            commit();
            notifyLook();
        }
    }
}
