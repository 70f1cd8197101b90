package de.zalnevex.design;

import android.appwidget.AppWidgetManager;
import android.content.Context;

/** Speicher-Widget: Speicher und Arbeitsspeicher; das Zeichnen übernimmt {@link Widgets}. */
public class SpeicherWidget extends BasisWidget {

    @Override
    void zeichnen(Context c, AppWidgetManager mgr, int[] ids, boolean aktualisieren) {
        Widgets.speicherZeichnen(c, mgr, ids);
    }
}
