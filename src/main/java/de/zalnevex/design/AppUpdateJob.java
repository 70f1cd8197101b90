package de.zalnevex.design;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * Prüft im Hintergrund, ob eine neue App-Version bereitsteht.
 */
public class AppUpdateJob extends JobService {

    /**
     * Set in onStartJob and read in onStopJob, so a stop can interrupt the running check.
     */
    private volatile Thread arbeit;

    // läuft auf dem Hauptfaden; die Prüfung gehört auf einen eigenen Faden
    @Override
    public boolean onStartJob(JobParameters params) {
        arbeit = new Thread(() -> {
            try {
                AppUpdate.pruefen(getApplicationContext());
            } catch (RuntimeException e) {
                // ein Fehler beendet nur diesen Lauf
            } finally {
                // Runs even after an exception, so the job is always ended, with no reschedule.
                jobFinished(params, false);
            }
        }, "neotyger-update");
        arbeit.start();
        // True keeps the job alive after return, until jobFinished is called in the thread.
        return true;   // Fertig melden wir uns selbst
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Thread t = arbeit;
        if (t != null) t.interrupt();
        // False means the system does not reschedule a run it stopped.
        return false;   // kein erneuter Versuch
    }
}
