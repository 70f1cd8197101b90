/*
 * Forwards drawing to Widgets; a size change redraws only the affected widget, wrapping its single
 * id in an array.
 */
package de.zalnevex.design;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Bundle;

/** Wetter-Widget; das Zeichnen übernimmt {@link Widgets}. */
public class WetterWidget extends BasisWidget {

    @Override void zeichnen(Context c, AppWidgetManager mgr, int[] ids, boolean aktualisieren) {
        Widgets.wetterZeichnen(c, mgr, ids, aktualisieren);
    }

    /**
     * Only the resized id is re-applied, not all instances.
     */
    @Override public void onAppWidgetOptionsChanged(Context c, AppWidgetManager mgr, int id, Bundle opt) {
        Widgets.wetterAnwenden(c, mgr, new int[]{id});
    }
}
