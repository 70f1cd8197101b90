/*
 * Renders preview bitmaps of the app's own widgets in the active design. render picks the
 * RemoteViews builder by provider class name, passing sizes converted to dp, then inflates the
 * views, fills every TextClock with the current time, measures and lays them out at the exact
 * pixel size, and draws them into an ARGB bitmap. Unknown providers and non-positive sizes give
 * null.
 */
package de.zalnevex.design;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextClock;

import de.zalnevex.launcher.NachtLauncher;

/**
 * Zeichnet Vorschaubilder der eigenen Widgets im aktiven Design: die RemoteViews werden
 * aufgebaut, vermessen und in ein Bitmap gezeichnet.
 */
final class WidgetVorschau implements NachtLauncher.WidgetPreviewer {

    /**
     * Depends only on the active design package, not on widget class or size.
     */
    @Override public String state(Context c) {
        return DesignPakete.aktiv(c).kennung();
    }

    @Override public Bitmap render(Context c, ComponentName provider, int wPx, int hPx) {
        // Bitmap.createBitmap rejects zero or negative sizes, so these return early.
        if (wPx <= 0 || hPx <= 0) return null;
        // Density turns px into dp, e.g. 420 px at density 2.625 gives 160 dp.
        float d = c.getResources().getDisplayMetrics().density;
        String name = provider.getClassName();
        RemoteViews rv;
        if (name.equals(WetterWidget.class.getName()))
            rv = Widgets.wetterViews(c, Widgets.wetterKompakt(Math.round(wPx / d)));
        else if (name.equals(SpeicherWidget.class.getName()))
            rv = Widgets.speicherVorschau(c, Math.round(wPx / d), Math.round(hPx / d));
        else if (name.equals(UhrWidget.class.getName())) rv = Widgets.uhrViews(c);
        else if (name.equals(ShazamWidget.class.getName()))
            rv = Widgets.shazamVorschau(c, Math.round(wPx / d), Math.round(hPx / d));
        else return null; // fremdes Widget: keine Vorschau
        View v = rv.apply(c, new FrameLayout(c));
        // Must run before draw, because the detached TextClock never sets its own time.
        uhrzeitSetzen(v);
        // EXACTLY forces the requested pixel size, so the view fills the whole bitmap.
        v.measure(View.MeasureSpec.makeMeasureSpec(wPx, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(hPx, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, wPx, hPx);
        Bitmap bm = Bitmap.createBitmap(wPx, hPx, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bm));
        return bm;
    }

    /**
     * Setzt in jeder TextClock der Hierarchie die aktuelle Uhrzeit als Text, da eine nicht
     * angehängte TextClock sie nicht selbst setzt.
     */
    private static void uhrzeitSetzen(View v) {
        if (v instanceof TextClock) {
            TextClock tc = (TextClock) v;
            CharSequence format = tc.is24HourModeEnabled()
                    ? tc.getFormat24Hour() : tc.getFormat12Hour();
            // Fallback when the clock has no format for the current mode.
            if (format == null) format = tc.is24HourModeEnabled() ? "HH:mm" : "h:mm";
            tc.setText(DateFormat.format(format, System.currentTimeMillis()));
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) uhrzeitSetzen(g.getChildAt(i));
        }
    }
}
