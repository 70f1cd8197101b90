/*
 * Widget subclass whose zeichnen passes the manager and all given widget ids to
 * Widgets.uhrZeichnen for drawing.
 */
package de.zalnevex.design;

import android.appwidget.AppWidgetManager;
import android.content.Context;

/** Uhr-Widget. */
public class UhrWidget extends BasisWidget {

    @Override
    void zeichnen(Context c, AppWidgetManager mgr, int[] ids, boolean nachts) {
        Widgets.uhrZeichnen(c, mgr, ids);
    }
}
