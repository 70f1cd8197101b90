package de.zalnevex.design;

import android.appwidget.AppWidgetManager;
import android.content.Context;

/** Knopf zur Musikerkennung; öffnet nur die Shazam-App (siehe {@link Ziele#shazam}). */
public class ShazamWidget extends BasisWidget {

    @Override
    void zeichnen(Context c, AppWidgetManager mgr, int[] ids, boolean aktualisieren) {
        Widgets.shazamZeichnen(c, mgr, ids);
    }
}
