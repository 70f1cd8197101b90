/*
 * Runs design downloads as a data-sync foreground service with a progress notification. starten
 * and stoppen only send intents. For each start, onStartCommand gives the package its own stop
 * flag in stops, counts it in offen, sets its status to LAEDT and queues arbeit on a single-thread
 * executor, so packages download one after another. arbeit looks the package up in the cached
 * catalog, installs it through PaketLader while feeding progress to PaketStatus and the
 * notification, and turns each outcome into a final status. Pause and abort only set the stop
 * flag. The last task to finish removes the notification and stops the service on the main thread.
 */
package de.zalnevex.design;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/** Lädt Designs im Vordergrunddienst, meldet den Fortschritt an den Paketstatus und zeigt ihn
 *  in der Benachrichtigung an. */
public class PaketDienst extends Service {

    /**
     * A_START carries X_ID and optionally X_MOBIL; pause and abort carry only X_ID.
     */
    static final String A_START = "de.zalnevex.design.PAKET_START";
    static final String A_PAUSE = "de.zalnevex.design.PAKET_PAUSE";
    static final String A_ABBRUCH = "de.zalnevex.design.PAKET_ABBRUCH";
    private static final String X_ID = "id";
    private static final String X_MOBIL = "mobil";

    private static final String KANAL = "design_download";
    private static final int NOTIF_ID = 4711;

    /**
     * One thread, so a second package waits until the first has finished and keeps its LAEDT
     * status with 0/0 meanwhile.
     */
    private final ExecutorService einzel = Executors.newSingleThreadExecutor();
    /**
     * Holds an entry for each queued or running package; its presence blocks a second start of the
     * same id, and finally removes it.
     */
    private final Map<String, AtomicBoolean> stops = new ConcurrentHashMap<>();
    /**
     * Written by a pause or abort intent just before the flag is set, and read by arbeit once
     * PaketLader.Gestoppt arrives.
     */
    private final Map<String, Boolean> abbrechen = new ConcurrentHashMap<>(); // Paket → endgültig abbrechen?
    /**
     * Tasks accepted but not yet finished; raised in onStartCommand on the main thread, lowered in
     * arbeit's finally on the worker thread.
     */
    private final AtomicInteger offen = new AtomicInteger();
    /**
     * Given to stopSelf(int), which stops the service only if no newer start command has come in
     * since.
     */
    private volatile int letzteStartId;
    private final Handler haupt = new Handler(Looper.getMainLooper());
    private volatile String aktuellerName = "";
    private volatile int aktuellProzent;

    /** Download starten oder eine pausierte Aufgabe wieder aufnehmen. */
    static void starten(Context ctx, String id, boolean mobil) {
        // startForegroundService requires the service to call startForeground soon, which
        // onStartCommand does at once for A_START.
        Intent i = new Intent(ctx, PaketDienst.class).setAction(A_START)
                .putExtra(X_ID, id).putExtra(X_MOBIL, mobil);
        ctx.startForegroundService(i);
    }

    /** Pausieren oder endgültig abbrechen. */
    static void stoppen(Context ctx, String id, boolean endgueltig) {
        Intent i = new Intent(ctx, PaketDienst.class)
                .setAction(endgueltig ? A_ABBRUCH : A_PAUSE)
                .putExtra(X_ID, id);
        // If the service holds no task for this id, onStartCommand merely ends it through
        // beendenWennLeer.
        ctx.startService(i);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stored for every command, so the final stopSelf refers to the latest one.
        letzteStartId = startId;
        // Without an intent or action there is nothing to do.
        if (intent == null || intent.getAction() == null) {
            beendenWennLeer();
            return START_NOT_STICKY;
        }
        String id = intent.getStringExtra(X_ID);
        String aktion = intent.getAction();
        if (A_START.equals(aktion)) {
            // ein Vordergrunddienst muss gleich Vordergrund werden (Android-Frist)
            vordergrund("", 0);
            // Invalid ids and ids that are already queued or running are dropped; beendenWennLeer
            // then removes the notification just shown if no other task is open.
            if (id == null || !PaketSicherheit.idOk(id) || stops.containsKey(id)) {
                beendenWennLeer();
                return START_NOT_STICKY;
            }
            final boolean mobil = intent.getBooleanExtra(X_MOBIL, false);
            final AtomicBoolean stopp = new AtomicBoolean();
            stops.put(id, stopp);
            offen.incrementAndGet();
            // Status is set right away, so the package shows as loading while it still waits in
            // the queue.
            PaketStatus.setzen(id, new PaketStatus.Zustand(PaketStatus.Phase.LAEDT, 0, 0, null, false));
            einzel.execute(() -> arbeit(id, mobil, stopp));
        } else {
            if (id != null && stops.containsKey(id)) {
                // The choice is stored before the flag is set, so arbeit already sees it when the
                // stop takes effect. True means abort, false means pause.
                abbrechen.put(id, A_ABBRUCH.equals(aktion));
                stops.get(id).set(true);
            } else {
                beendenWennLeer();
            }
        }
        return START_NOT_STICKY;
    }

    /** Lädt ein Paket; alle Aufgaben laufen nacheinander auf demselben Thread. */
    private void arbeit(String id, boolean mobil, AtomicBoolean stopp) {
        // One-element array so the progress lambda and the catch blocks can read the entry found
        // inside try.
        final PaketKatalog.Eintrag[] eintrag = new PaketKatalog.Eintrag[1];
        try {
            PaketKatalog.Katalog kat = PaketKatalog.ausCache(this);
            eintrag[0] = kat != null ? kat.finden(id) : null;
            if (eintrag[0] == null) {
                throw new IOException("Paket nicht im Katalog");
            }
            aktuellerName = eintrag[0].name();
            // Same holder trick; only ever touched on the worker thread.
            final long[] letzteZeit = {0};
            PaketLader.installieren(this, eintrag[0], mobil, (fertig, gesamt) -> {
                long jetzt = System.currentTimeMillis();
                // Status bei jedem Fortschritt, die Leiste höchstens einmal pro Sekunde
                PaketStatus.setzen(id, new PaketStatus.Zustand(PaketStatus.Phase.LAEDT,
                        fertig, gesamt, null, false));
                // Example: 2,500,000 of 10,000,000 bytes gives 25; min keeps it at 100 or below,
                // and an unknown total of 0 gives 0.
                aktuellProzent = gesamt > 0 ? (int) Math.min(100, fertig * 100 / gesamt) : 0;
                // letzteZeit starts at 0, so the first callback always updates the notification.
                if (jetzt - letzteZeit[0] > 1000) {
                    letzteZeit[0] = jetzt;
                    vordergrund(eintrag[0].name(), aktuellProzent);
                }
            }, stopp);
            // Success clears the status before nachInstallation runs.
            PaketStatus.setzen(id, null);
            DesignPakete.nachInstallation(this, id);
        } catch (PaketLader.Gestoppt e) {
            // An abort deletes the partial download for the catalog version and clears the status.
            // With no abbrechen entry, as after onTimeout or onDestroy, the get returns null and
            // the task ends as paused, keeping the last known progress.
            if (Boolean.TRUE.equals(abbrechen.get(id)) && eintrag[0] != null) {
                PaketSpeicher.zwischenstandLoeschen(this, id, eintrag[0].version);
                PaketStatus.setzen(id, null);
            } else {
                // auf Antrag pausiert (oder der Dienst wird beendet): Aufgabe bleibt stehen
                PaketStatus.Zustand alt = PaketStatus.holen(id);
                PaketStatus.setzen(id, new PaketStatus.Zustand(PaketStatus.Phase.PAUSIERT,
                        alt != null ? alt.fertig : 0, alt != null ? alt.gesamt : 0, "pausiert", false));
            }
        } catch (PaketLader.Pausiert e) {
            // PaketLader stopped on its own; the reason is "wlan" when it waits for Wi-Fi,
            // otherwise "netz".
            PaketStatus.Zustand alt = PaketStatus.holen(id);
            PaketStatus.setzen(id, new PaketStatus.Zustand(PaketStatus.Phase.PAUSIERT,
                    alt != null ? alt.fertig : 0, alt != null ? alt.gesamt : 0,
                    e.wartetAufWlan ? "wlan" : "netz", e.wartetAufWlan));
        } catch (PaketLader.SpeicherVoll e) {
            // The needed size is given in whole MiB. Example: 52,428,800 bytes gives
            // "speicher:50"; anything below 1 MiB gives "speicher:0".
            PaketStatus.setzen(id, new PaketStatus.Zustand(PaketStatus.Phase.FEHLER, 0, 0,
                    "speicher:" + (e.noetig / (1024 * 1024)), false));
        } catch (PaketLader.AppZuAlt e) {
            PaketStatus.setzen(id, new PaketStatus.Zustand(PaketStatus.Phase.FEHLER, 0, 0,
                    "appalt", false));
        } catch (IOException | RuntimeException e) {
            PaketStatus.setzen(id, new PaketStatus.Zustand(PaketStatus.Phase.FEHLER, 0, 0,
                    "fehler", false));
        } finally {
            // Removing both entries lets the same id be started again.
            stops.remove(id);
            abbrechen.remove(id);
            // Only the last open task removes the notification and ends the service. The count is
            // checked again on the main thread, where no start command can come in between.
            if (offen.decrementAndGet() <= 0) {
                haupt.post(() -> {
                    if (offen.get() > 0) return;
                    stopForeground(STOP_FOREGROUND_REMOVE);
                    stopSelf(letzteStartId);
                });
            }
        }
    }

    /**
     * Calls vordergrund before stopping, so a service launched through startForegroundService has
     * entered the foreground before it ends; stopSelf() without an id stops it regardless of newer
     * commands.
     */
    private void beendenWennLeer() {
        if (offen.get() <= 0) {
            vordergrund("", 0);
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
    }

    /**
     * Creates the low-importance channel on first use. Each call reposts the notification under
     * NOTIF_ID, replacing the previous one. An empty name gives the generic title and an
     * indeterminate bar; tapping opens MainActivity on the design page.
     */
    private void vordergrund(String name, int prozent) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm.getNotificationChannel(KANAL) == null) {
            nm.createNotificationChannel(new NotificationChannel(KANAL,
                    getString(R.string.dl_kanal), NotificationManager.IMPORTANCE_LOW));
        }
        Intent tippen = new Intent(this, MainActivity.class)
                .putExtra("seite", "design")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        Notification n = new Notification.Builder(this, KANAL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(name.isEmpty() ? getString(R.string.dl_notif_titel)
                        : getString(R.string.dl_notif_name, name))
                .setContentText(getString(R.string.dl_notif_prozent, prozent))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, tippen, flags))
                .setProgress(100, prozent, name.isEmpty())
                .build();
        startForeground(NOTIF_ID, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }

    /**
     * Called when the foreground time limit for the service type runs out; each stop flag is set,
     * and with no abbrechen entry the tasks end as paused.
     */
    @Override
    public void onTimeout(int startId, int fgsType) {
        for (AtomicBoolean s : stops.values()) {
            s.set(true);
        }
    }

    @Override
    public void onDestroy() {
        // shutdown still runs already queued tasks, but their flags are set, and it accepts no new
        // ones.
        for (AtomicBoolean s : stops.values()) {
            s.set(true);
        }
        einzel.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only driven by start intents.
        return null;
    }
}
