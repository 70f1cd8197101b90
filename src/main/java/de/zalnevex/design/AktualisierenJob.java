package de.zalnevex.design;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.location.Location;

/**
 * Periodischer Job: zeichnet alle Widgets neu, vorher ggf. mit frischem Standort.
 */
public class AktualisierenJob extends JobService {

    private volatile Thread arbeit;

    // Netz und Geocoder blockieren, daher eigener Faden
    @Override
    public boolean onStartJob(JobParameters params) {
        arbeit = new Thread(() -> {
            try {
                Context ctx = getApplicationContext();
                if ("auto".equals(Ortung.modus(ctx)) && Ortung.erlaubt(ctx)) {
                    Location l = Widgets.letzterStandort(ctx);
                    if (l != null) Widgets.standortMerken(ctx, l);
                }
                Ausgabe.datenAktualisieren(ctx);
                // Wetter lädt nur neu, wenn es älter als 25 Minuten ist.
                Widgets.alleAktualisieren(ctx, false);
            } catch (RuntimeException e) {
                // ein Fehler beendet nur diesen Lauf
            } finally {
                jobFinished(params, false);
            }
        }, "zalnevex-widgets");
        arbeit.start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Thread t = arbeit;
        if (t != null) t.interrupt();
        return false;
    }
}
