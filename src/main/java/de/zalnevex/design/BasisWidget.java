/*
 * Shared base for the app's widget providers: system updates, option changes and a custom refresh
 * broadcast all pass widget ids to a background thread that calls the subclass's zeichnen.
 * Enabling and updating start the refresh schedule through Widgets, and disabling asks Widgets to
 * stop it if no widgets remain.
 */
package de.zalnevex.design;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Gemeinsame Grundlage der Widgets dieser App: startet den Zeitplan und zeichnet
 * im Hintergrund.
 */
abstract class BasisWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager wm, int[] ids) {
        Widgets.zeitplanStarten(context);
        imHintergrund(context, wm, ids, false);
    }

    /** Eigene Aktualisierung: alle Widgets dieses Providers neu zeichnen. */
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("de.zalnevex.design.action.AKTUALISIEREN".equals(intent.getAction())) {
            AppWidgetManager wm = AppWidgetManager.getInstance(context);
            // getClass() yields the concrete subclass, so the refresh broadcast redraws only that
            // provider's widgets, and only this path passes aktualisieren as true.
            int[] ids = wm.getAppWidgetIds(new ComponentName(context, getClass()));
            // With no widgets placed, neither goAsync nor a thread is started.
            if (ids.length > 0) imHintergrund(context, wm, ids, true);
        } else {
            // Everything else goes to AppWidgetProvider, which dispatches to onUpdate, onEnabled
            // and the other callbacks here.
            super.onReceive(context, intent);
        }
    }

    /** Optionen geändert: nur dieses Widget neu zeichnen. */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager wm,
                                          int id, Bundle newOptions) {
        imHintergrund(context, wm, new int[]{id}, false);
    }

    @Override
    public void onEnabled(Context context) { Widgets.zeitplanStarten(context); }

    @Override
    public void onDisabled(Context context) {
        Widgets.zeitplanStoppenWennLeer(context);
    }

    // goAsync hält den Empfänger am Leben, bis der Faden fertig ist
    private void imHintergrund(Context context, AppWidgetManager wm,
                               int[] ids, boolean aktualisieren) {
        Context app = context.getApplicationContext();
        // goAsync must be called while onReceive is still running, which holds because every
        // caller here is reached from it.
        BroadcastReceiver.PendingResult result = goAsync();
        new Thread(() -> {
            try {
                zeichnen(app, wm, ids, aktualisieren);
            } catch (RuntimeException e) {
                // Zeichenfehler werden verworfen
            } finally {
                // finish runs in finally so the broadcast is completed even when drawing throws.
                result.finish();
            }
        }, "zalnevex-widget").start();
    }

    abstract void zeichnen(Context ctx, AppWidgetManager wm, int[] ids,
                           boolean aktualisieren);
}
