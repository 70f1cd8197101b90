package de.zalnevex.launcher.widget;

import android.appwidget.AppWidgetHost;
import android.content.Context;

/** Der Widget-Host des Launchers; eine Instanz im Modell, mit fester Host-Id. */
public final class NachtWidgetHost extends AppWidgetHost {

    /** Fest, damit die vergebenen Widget-Ids über Neustarts hinweg zu diesem Host gehören. */
    public static final int HOST_ID = 0x4E4C;

    public NachtWidgetHost(Context appContext) {
        super(appContext, HOST_ID);
    }
}
