package de.zalnevex.design;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Räumt nach einem App-Update auf und prüft abgeschlossene Update-Downloads.
 */
public class AppUpdateEmpfaenger extends BroadcastReceiver {
    @Override
    public void onReceive(Context cx, Intent intent) {
        String aktion = intent.getAction();
        // The application context is used because the worker thread below outlives this call.
        Context app = cx.getApplicationContext();
        // Nach dem Update: Reste entfernen und die Prüfung neu planen.
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(aktion)) {
            AppUpdate.aufraeumen(app);
            AppUpdate.zeitplan(app);
            return;
        }
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(aktion)) return;
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        // Only the download whose id is currently stored is handled; completions of other or
        // cancelled downloads are ignored.
        if (id < 0 || id != AppUpdate.downloadId(app)) return;

        // Die Hash-Prüfung liest das ganze Archiv; dafür reicht die
        // Empfängerfrist nicht.
        PendingResult folge = goAsync();
        new Thread(() -> {
            try {
                AppUpdateLogik.Info info = AppUpdate.verfuegbar(app);
                // The DownloadManager must report success before the archive is hashed.
                if (info != null
                        && AppUpdate.stand(app, info).phase == AppUpdate.Stand.Phase.GELADEN
                        && AppUpdate.geladeneApkPruefen(app, info))
                    AppUpdate.meldenBereit(app, info);
            } catch (RuntimeException ignored) {
            } finally {
                // finish runs in every case, including exceptions, so the broadcast is always
                // released.
                folge.finish();
            }
        }, "muster-update-pruefen").start();
    }
}
