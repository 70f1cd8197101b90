/*
 * Shows a dimmed overlay with a bottom sheet for choosing a widget. The constructor builds the
 * handle, title, search field, list, progress bar and empty text, calls load, and slides the sheet
 * up. load queries the widget providers of every user profile on a shared background thread,
 * groups them by package and profile, and sorts groups and widgets by label. When no package
 * filter is given, it puts up to four of this app's own widgets first under a recommended header,
 * then posts the result to the main thread into alle. filtern derives rows from alle and the
 * search text, and the adapter renders each row as a header or as a widget row whose image comes
 * through IconCache. A row click or a tap outside calls close, which fades the overlay, removes it
 * and reports onPickerClosed once.
 */
package de.zalnevex.launcher.ui;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherApps;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.os.UserManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.zalnevex.launcher.NachtLauncher;
import de.zalnevex.launcher.R;
import de.zalnevex.launcher.icons.IconCache;
import de.zalnevex.launcher.model.Search;
import de.zalnevex.launcher.model.WidgetSizes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Widget-Auswahl als Blatt von unten: Widgets nach Apps gruppiert, jeweils mit
 * Vorschau und belegten Zellen.
 *
 * Geladen wird auf einem Hintergrundthread; die Vorschaubilder verwaltet der IconCache.
 */
public final class WidgetPicker extends FrameLayout {

    /** Rückmeldungen des Blatts. */
    public interface Callbacks {
        /**
         * Sent from a row click right after close(), so onPickerClosed has already been reported
         * when this arrives.
         */
        void onWidgetPicked(AppWidgetProviderInfo info);

        /** Blatt wird geschlossen. */
        void onPickerClosed(WidgetPicker self);
    }

    /**
     * One static single-thread executor shared by all pickers, so loads from several pickers run
     * one after another, never in parallel.
     */
    private static final ExecutorService BG = Executors.newSingleThreadExecutor();

    /** Gruppenkopf (App-Name) zwischen den Zeilen. */
    private static final class Header {
        /**
         * Group title shown in the list; filtern also matches the search against it.
         */
        final String label;

        Header(String label) { this.label = label; }
    }

    private final Callbacks cb;
    private final IconCache cache;
    /**
     * Cell size in pixels and grid limits: spansFor turns provider sizes into cell counts capped
     * at cols and rowsMax, and the adapter multiplies spans by the cell size for live renders.
     */
    private final int cellW, cellH, cols, rowsMax;

    /** Zeilen: Header vor jeder Gruppe, AppWidgetProviderInfo dazwischen. */
    private final List<Object> rows = new ArrayList<>();
    /** Alle geladenen Zeilen; rows zeigt die, die zur Suche passen. */
    private final List<Object> alle = new ArrayList<>();
    /**
     * Rewritten from the search field on every edit after Search.normalize; filtern tests labels
     * with contains against it.
     */
    private String suche = "";

    private final ListView list;
    private final ProgressBar progress;
    private final TextView empty;
    private final LinearLayout sheet;
    /**
     * Makes close run its fade and onPickerClosed only once, even if a tap outside and a row click
     * both fire.
     */
    private boolean closing;

    /**
     * @param packageFilter nur Widgets dieses Pakets,
     *                      null = alle Widgets, mit Empfehlungen vorneweg.
     */
    public WidgetPicker(Context ctx, IconCache cache, String packageFilter,
                        int cellW, int cellH, int cols, int rowsMax, int bottomPad,
                        Callbacks cb) {
        super(ctx);
        this.cb = cb;
        this.cache = cache;
        this.cellW = cellW;
        this.cellH = cellH;
        this.cols = cols;
        this.rowsMax = rowsMax;

        setBackgroundColor(0x99050A16);          // abgedunkelter Hintergrund
        // The overlay consumes every touch, so nothing behind the picker reacts while it is open.
        setClickable(true);                       // schluckt Berührungen
        setOnClickListener(v -> close());         // Tap außerhalb schließt

        sheet = new LinearLayout(ctx);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setBackground(Style.card(ctx, 28, 0xF8));
        sheet.setClickable(true);                 // Tap im Blatt schließt NICHT
        sheet.setElevation(Style.dp(ctx, 16));
        int pad = Style.dpi(ctx, 16);
        sheet.setPadding(pad, pad, pad, pad + bottomPad);
        // The sheet takes 72% of the screen height (a 2000 px screen gives 1440 px); the same
        // value is the start offset of the slide-in.
        int sheetH = (int) (ctx.getResources().getDisplayMetrics().heightPixels * 0.72f);
        LayoutParams plp = new LayoutParams(LayoutParams.MATCH_PARENT, sheetH, Gravity.BOTTOM);
        // The negative bottom margin lets the sheet reach 24 dp past the overlay's bottom edge;
        // bottomPad is added to the inner bottom padding instead.
        plp.setMargins(Style.dpi(ctx, 6), 0, Style.dpi(ctx, 6), -Style.dpi(ctx, 24));
        addView(sheet, plp);

        // Griff oben
        View grab = new View(ctx);
        grab.setBackground(Style.pill(ctx, 0x8066D9E7, 0x0066D9E7));
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(Style.dpi(ctx, 40), Style.dpi(ctx, 4));
        glp.gravity = Gravity.CENTER_HORIZONTAL;
        glp.bottomMargin = Style.dpi(ctx, 12);
        sheet.addView(grab, glp);

        TextView title = new TextView(ctx);
        title.setText(R.string.nll_widget_picker_title);
        title.setTextColor(Style.AKZENT);
        title.setTextSize(15);
        title.setAllCaps(true);
        title.setLetterSpacing(0.08f);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(Style.dpi(ctx, 4), 0, 0, Style.dpi(ctx, 8));
        sheet.addView(title);

        EditText feld = new EditText(ctx);
        feld.setHint(R.string.nll_search_hint);
        feld.setSingleLine(true);
        feld.setTextColor(Style.TEXT);
        feld.setHintTextColor(Style.METADATEN);
        feld.setBackgroundResource(R.drawable.nll_field);
        feld.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence t, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence t, int a, int b, int c) { }
            // Each edit rebuilds rows at once from alle; before loading has finished alle is
            // empty, so the list stays empty.
            @Override public void afterTextChanged(Editable t) {
                suche = Search.normalize(t.toString());
                filtern();
            }
        });
        LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Style.dpi(ctx, 44));
        flp.bottomMargin = Style.dpi(ctx, 8);
        sheet.addView(feld, flp);

        // die Liste nimmt den ganzen Raum, der bleibt
        FrameLayout listArea = new FrameLayout(ctx);
        // Height 0 with weight 1 makes the list area take whatever height the handle, title and
        // field leave.
        sheet.addView(listArea, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        list = new ListView(ctx);
        list.setDivider(null);
        list.setSelector(new ColorDrawable(Color.TRANSPARENT));
        list.setVerticalScrollBarEnabled(false);
        // adapter is a field initialised at its declaration, which Java runs before this
        // constructor body, so it is already set here.
        list.setAdapter(adapter);
        list.setClipToPadding(false);
        listArea.addView(list);

        progress = new ProgressBar(ctx);
        listArea.addView(progress, new FrameLayout.LayoutParams(Style.dpi(ctx, 40), Style.dpi(ctx, 40), Gravity.CENTER));
        empty = new TextView(ctx);
        empty.setText(R.string.nll_widget_none);
        empty.setTextColor(Style.TEXT_GEDAEMPFT);
        empty.setGravity(Gravity.CENTER);
        empty.setVisibility(GONE);
        listArea.addView(empty, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The results arrive later through the main-thread handler; until then the progress bar
        // stays visible.
        load(packageFilter);

        // Einblenden: von unten ins Bild
        sheet.setTranslationY(sheetH);
        sheet.animate().translationY(0f).setDuration(240).setInterpolator(new DecelerateInterpolator(2f)).start();
    }

    private void load(String packageFilter) {
        // The application context and a main-looper handler are captured on the calling thread;
        // the task uses the context off the main thread and the handler to return the results.
        final Context app = getContext().getApplicationContext();
        final Handler main = new Handler(Looper.getMainLooper());
        BG.execute(() -> {
            AppWidgetManager awm = AppWidgetManager.getInstance(app);
            UserManager um = app.getSystemService(UserManager.class);
            LauncherApps la = app.getSystemService(LauncherApps.class);

            // alle Profile (Arbeitsprofil!), gruppiert nach Paket und Profil
            Map<String, List<AppWidgetProviderInfo>> groups = new LinkedHashMap<>();
            Map<String, String> labels = new LinkedHashMap<>();
            // Work profiles are included as well; a profile whose provider query throws is
            // skipped, and the remaining profiles still load.
            for (UserHandle profile : um.getUserProfiles()) {
                List<AppWidgetProviderInfo> providers;
                try {
                    providers = awm.getInstalledProvidersForProfile(profile);
                } catch (Exception e) {
                    continue;
                }
                for (AppWidgetProviderInfo info : providers) {
                    String pkg = info.provider.getPackageName();
                    if (packageFilter != null && !packageFilter.equals(pkg)) continue; // nur das gewünschte Paket
                    // Only providers that declare the home-screen category are kept.
                    if ((info.widgetCategory & AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN) == 0) continue; // keine Keyguard-Widgets
                    if ((info.widgetFeatures & AppWidgetProviderInfo.WIDGET_FEATURE_HIDE_FROM_PICKER) != 0) continue;

                    // The key pairs package and profile hash, so one app in two profiles yields
                    // two groups that both show the app's label.
                    String key = pkg + "#" + profile.hashCode();
                    // The label is looked up once per group; if the lookup throws, the package
                    // name remains the label.
                    if (!groups.containsKey(key)) {
                        groups.put(key, new ArrayList<>());
                        String label = pkg;
                        try {
                            ApplicationInfo ai = la.getApplicationInfo(pkg, 0, profile);
                            label = ai.loadLabel(app.getPackageManager()).toString();
                        } catch (Exception ignored) {
                        }
                        labels.put(key, label);
                    }
                    groups.get(key).add(info);
                }
            }

            List<String> order = new ArrayList<>(groups.keySet());
            // Groups appear in label order rather than in the order the providers were found.
            Search.sortByLabel(order, labels::get);

            List<Object> fresh = new ArrayList<>();
            // Ganz oben: die eigenen Widgets dieser App als Empfehlung.
            if (packageFilter == null) {
                List<AppWidgetProviderInfo> ours = new ArrayList<>();
                for (List<AppWidgetProviderInfo> list : groups.values()) {
                    for (AppWidgetProviderInfo info : list) {
                        // These widgets still appear again later under their own app group; the
                        // recommendation block only adds copies at the top.
                        if (app.getPackageName().equals(info.provider.getPackageName())) {
                            ours.add(info);
                        }
                    }
                }
                Search.sortByLabel(ours, (i) -> String.valueOf(i.loadLabel(app.getPackageManager())));
                if (!ours.isEmpty()) {
                    fresh.add(new Header(app.getString(R.string.nll_widgets_recommended)));
                    // höchstens vier Empfehlungen
                    fresh.addAll(ours.size() > 4 ? ours.subList(0, 4) : ours);
                }
            }
            for (String key : order) {
                fresh.add(new Header(labels.get(key)));
                List<AppWidgetProviderInfo> group = groups.get(key);
                Search.sortByLabel(group, (i) -> String.valueOf(i.loadLabel(app.getPackageManager())));
                fresh.addAll(group);
            }
            // The background thread builds fresh in isolation; alle, the progress bar and the
            // adapter are changed only here on the main thread.
            main.post(() -> {
                alle.clear();
                alle.addAll(fresh);
                progress.setVisibility(GONE);
                filtern();
            });
        });
    }

    /** Zeigt die Widgets, deren Name oder App die Suche enthält, jeweils unter ihrem Kopf. */
    private void filtern() {
        // Rows are rebuilt from scratch on every call, from the completed alle list.
        rows.clear();
        Header kopf = null;
        for (Object o : alle) {
            // A header is remembered, not added; it enters rows only when one of its widgets
            // matches, so groups without hits vanish.
            if (o instanceof Header) { kopf = (Header) o; continue; }
            String name = String.valueOf(((AppWidgetProviderInfo) o).loadLabel(getContext().getPackageManager()));
            // A widget passes if its own label or its group header contains the query, so typing
            // an app's name keeps all of that app's widgets.
            if (!Search.normalize(name).contains(suche)
                    && (kopf == null || !Search.normalize(kopf.label).contains(suche))) continue;
            // The contains check keeps a header from being added again for its second and later
            // matches.
            if (kopf != null && !rows.contains(kopf)) rows.add(kopf);
            rows.add(o);
        }
        // The empty text tells apart "nothing installed" from "nothing matches the search".
        empty.setText(alle.isEmpty() ? R.string.nll_widget_none : R.string.nll_no_results);
        empty.setVisibility(rows.isEmpty() ? VISIBLE : GONE);
        adapter.notifyDataSetChanged();
    }

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override public int getCount() { return rows.size(); }
        @Override public Object getItem(int position) { return rows.get(position); }
        @Override public long getItemId(int position) { return position; }
        // Two view types keep recycled header TextViews and widget rows apart; the instanceof
        // checks on cv in getView rely on this.
        @Override public int getViewTypeCount() { return 2; }
        @Override public int getItemViewType(int position) { return rows.get(position) instanceof Header ? 0 : 1; }
        // Headers can be neither clicked nor selected.
        @Override public boolean isEnabled(int position) { return !(rows.get(position) instanceof Header); }

        @Override
        public View getView(int position, View cv, ViewGroup parent) {
            Context ctx = parent.getContext();
            Object item = rows.get(position);
            if (item instanceof Header) {
                TextView head = cv instanceof TextView ? (TextView) cv : new TextView(ctx);
                head.setText(((Header) item).label);
                head.setTextColor(Style.TEXT);
                head.setTextSize(16);
                head.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                head.setPadding(Style.dpi(ctx, 4), Style.dpi(ctx, 18), 0, Style.dpi(ctx, 6));
                return head;
            }
            AppWidgetProviderInfo info = (AppWidgetProviderInfo) item;
            LinearLayout row;
            ImageView shot;
            TextView label;
            // A recycled row keeps the layout built in the else branch: the image at child 0 and
            // the label at child 1.
            if (cv instanceof LinearLayout) {
                row = (LinearLayout) cv;
                shot = (ImageView) row.getChildAt(0);
                label = (TextView) row.getChildAt(1);
            } else {
                row = new LinearLayout(ctx);
                row.setOrientation(LinearLayout.VERTICAL);
                row.setBackgroundResource(R.drawable.nll_row);
                int rp = Style.dpi(ctx, 10);
                row.setPadding(rp, rp, rp, rp);
                shot = new ImageView(ctx);
                shot.setScaleType(ImageView.ScaleType.FIT_START);
                shot.setAdjustViewBounds(true);
                shot.setMaxHeight(Style.dpi(ctx, 140));
                row.addView(shot, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                label = new TextView(ctx);
                label.setTextColor(Style.TEXT_GEDAEMPFT);
                label.setTextSize(13);
                label.setPadding(0, Style.dpi(ctx, 6), 0, 0);
                row.addView(label);
            }

            int[] span = spansFor(info);
            label.setText(ctx.getString(R.string.nll_widget_label,
                    info.loadLabel(ctx.getPackageManager()), span[0], span[1]));

            // eigene Widgets live rendern, sonst das Vorschaubild des Anbieters
            NachtLauncher.WidgetPreviewer own = ctx.getPackageName().equals(info.provider.getPackageName())
                    ? NachtLauncher.widgetPreviewer() : null;
            // The key combines provider and profile hash; for this app's own widgets the previewer
            // state is appended, so a changed state leads to a fresh render.
            String key = "wp:" + info.provider.flattenToString() + "#" + info.getProfile().hashCode()
                    + (own != null ? "@" + own.state(ctx) : "");
            // The tag records which key the row shows now; a recycled row gets its new key before
            // the load starts.
            row.setTag(key);
            // Replaces at once the image that a recycled row still shows for another widget with
            // what the cache holds for this key.
            shot.setImageBitmap(cache.getCached(key));
            int density = ctx.getResources().getDisplayMetrics().densityDpi;
            int max = Style.dpi(ctx, 300);
            // The live render size is span times cell size: a 4×2 widget with 200×180 px cells
            // gives 800×360 px.
            int wPx = span[0] * cellW, hPx = span[1] * cellH;
            cache.load(key, () -> {
                // höchstens auf max Breite verkleinert, Seitenverhältnis bleibt
                if (own != null && wPx > 0 && hPx > 0) {
                    // With max 300 dp at density 2 (600 px), f = 600/800 = 0.75 and the render is
                    // 600×270; f never exceeds 1, so nothing is enlarged.
                    float f = Math.min(1f, max / (float) wPx);
                    try {
                        Bitmap live = own.render(ctx, info.provider, Math.round(wPx * f), Math.round(hPx * f));
                        if (live != null) return live;
                    } catch (RuntimeException ignored) {
                        // Fehler beim Rendern: statisches Vorschaubild statt Absturz
                    }
                }
                // Reached for other apps' widgets, for a zero size, or when the live render
                // returns null or throws a RuntimeException.
                return preview(ctx, info, density, max);
            }, (bmp) -> {
                // Drops the result if the row has meanwhile been rebound to a different key.
                if (key.equals(row.getTag())) shot.setImageBitmap(bmp);
            });
            row.setOnClickListener(v -> {
                close();
                // Runs after close(), so the picker is already fading when the callback receives
                // the choice.
                cb.onWidgetPicked(info);
            });
            return row;
        }
    };

    /** Belegte Zellen, gekappt am Raster. */
    public int[] spansFor(AppWidgetProviderInfo info) {
        // On API 31 and above, targetCellWidth and targetCellHeight replace these values when set
        // above 0, clamped to 1..cols and 1..rowsMax.
        int spanX = WidgetSizes.span(info.minWidth, cellW, cols);
        int spanY = WidgetSizes.span(info.minHeight, cellH, rowsMax);
        if (Build.VERSION.SDK_INT >= 31) {
            if (info.targetCellWidth > 0) spanX = WidgetSizes.clamp(info.targetCellWidth, 1, cols);
            if (info.targetCellHeight > 0) spanY = WidgetSizes.clamp(info.targetCellHeight, 1, rowsMax);
        }
        return new int[]{spanX, spanY};
    }

    public void close() {
        if (closing) return;
        closing = true;
        // The view is removed only at the end of the 160 ms fade, while onPickerClosed below is
        // reported at once, before the view is gone.
        animate().alpha(0f).setDuration(160).withEndAction(() -> {
            ViewGroup parent = (ViewGroup) getParent();
            if (parent != null) parent.removeView(this);
        }).start();
        cb.onPickerClosed(this);
    }

    /**
     * Offizielles Vorschaubild, sonst das Symbol des Widgets; auf maxPx Breite verkleinert.
     */
    private static Bitmap preview(Context ctx, AppWidgetProviderInfo info, int density, int maxPx) {
        // The provider's preview image is used if there is one, otherwise the widget icon; if both
        // are null there is no bitmap.
        Drawable d = info.loadPreviewImage(ctx, density);
        if (d == null) {
            d = info.loadIcon(ctx, density);
        }
        if (d == null) return null;
        // Drawables without an intrinsic size report -1, so both sides are clamped to at least 1
        // px.
        int iw = Math.max(1, d.getIntrinsicWidth()), ih = Math.max(1, d.getIntrinsicHeight());
        // A 1200×600 preview with maxPx 600 gives f = 0.5 and a 600×300 bitmap; a 400×200 preview
        // stays as it is.
        float f = Math.min(1f, maxPx / (float) iw);
        int w = Math.max(1, Math.round(iw * f)), h = Math.max(1, Math.round(ih * f));
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, w, h);
        d.draw(new Canvas(bmp));
        return bmp;
    }
}
