package de.zalnevex.design;

import android.appwidget.AppWidgetManager;
import android.content.Context;

/**
 * App-spezifisch: welche Widgets diese App anbietet.
 */
final class Ausgabe {

    /**
     * No instances.
     */
    private Ausgabe() {}

    /** Alle Widget-Klassen dieser App. */
    static Class<?>[] widgets() {
        // A new array is built on every call, so a caller may change it freely.
        return new Class<?>[]{
                WetterWidget.class,
                UhrWidget.class,
                SpeicherWidget.class,
                ShazamWidget.class,
        };
    }

    /** Voreingestellter Standort; hier keiner. */
    static final double[] STANDARD_ORT = null;

    /** Ob das Daten-Widget eingebaut ist. */
    static final boolean DATEN_WIDGET = false;

    /**
     * Does nothing; DATEN_WIDGET is false.
     */
    static void datenAktualisieren(Context context) {
    }

    /**
     * Does nothing, like datenAktualisieren.
     */
    static void datenZeichnen(Context context, AppWidgetManager wm) {
    }
}
