package de.zalnevex.launcher;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.UserManager;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import de.zalnevex.launcher.model.Badges;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Liest die aktiven Benachrichtigungen über einen NotificationListenerService und zählt sie je App
 * (Paket und Profil) mit Hilfe von {@link Badges#zaehlen(List)}.
 *
 * Bei jeder Änderung werden Zähler und die nach Zeit sortierte Liste der aktiven Mitteilungen auf
 * dem Hauptthread ersetzt und die Beobachter benachrichtigt; den Inhalt holen sie sich selbst über
 * {@link #zahl} und {@link #fuer}. Fortlaufende Mitteilungen und Gruppen-Zusammenfassungen liefert
 * {@link #fuer} nicht.
 */
public final class BadgeDienst extends NotificationListenerService {

    /** Wird auf dem Hauptthread über Änderungen informiert. */
    public interface Beobachter {
        void onBadgesChanged();
    }

    /**
     * Plain list with no locking. Registering the same observer twice has no effect.
     */
    private static final List<Beobachter> beobachter = new ArrayList<>();
    /**
     * Volatile so that verbunden and entfernen see the current connection from any thread.
     */
    private static volatile BadgeDienst instanz;
    /**
     * The counts and the list are only ever replaced as a whole, inside tasks posted to main, and
     * never changed in place.
     */
    private static Map<String, Integer> zahlen = Collections.emptyMap();
    private static List<StatusBarNotification> aktiv = Collections.emptyList();
    private static final Handler main = new Handler(Looper.getMainLooper());

    public static void beobachten(Beobachter b) {
        // The contains check keeps duplicates out, so each observer is called once per change.
        if (!beobachter.contains(b)) beobachter.add(b);
    }

    public static void entfernen(Beobachter b) {
        beobachter.remove(b);
    }

    /** True, wenn der Dienst verbunden ist. */
    public static boolean verbunden() {
        return instanz != null;
    }

    /** Ist der Dienst im Paket eingetragen? */
    public static boolean eingetragen(Context c) {
        ComponentName cn = new ComponentName(c, BadgeDienst.class);
        try {
            c.getPackageManager().getServiceInfo(cn, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Öffnet die Systemseite „Benachrichtigungszugriff"; fehlt sie, passiert nichts. */
    public static void zugriffOeffnen(Context c) {
        Intent i;
        // From API 30 the detail page opens directly on this listener, found by its flattened
        // component name. Older versions get the general list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ComponentName cn = new ComponentName(c, BadgeDienst.class);
            i = new Intent("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS")
                    .putExtra("android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME",
                            cn.flattenToString());
        } else {
            i = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        }
        try {
            c.startActivity(i);
        } catch (ActivityNotFoundException e) {
            try {
                // Falls back to the general list when the detail page has no handler. If that is
                // missing too, nothing opens.
                c.startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
            } catch (ActivityNotFoundException ignored) {}
        }
    }

    /** Hat der Nutzer den Benachrichtigungszugriff erlaubt? */
    public static boolean erlaubt(Context c) {
        String eingetragen = Settings.Secure.getString(c.getContentResolver(),
                "enabled_notification_listeners");
        if (eingetragen == null) return false;
        ComponentName cn = new ComponentName(c, BadgeDienst.class);
        // The setting holds flattened component names, so finding ours means access is granted.
        return eingetragen.contains(cn.flattenToString());
    }

    /** Zahl je App+Profil (0 = keine). */
    public static int zahl(String paket, long profilnummer) {
        Integer n = zahlen.get(Badges.schluessel(paket, profilnummer));
        // Zero also before the first count and after a disconnect.
        return n == null ? 0 : n;
    }

    /**
     * Die aktiven Mitteilungen einer App in genau diesem Profil, neueste zuerst, höchstens
     * {@code max} Stück. Fortlaufende Mitteilungen und Gruppen-Zusammenfassungen fehlen.
     */
    public static List<StatusBarNotification> fuer(Context c, String paket,
                                                   long profilnummer, int max) {
        List<StatusBarNotification> liste = new ArrayList<>();
        UserManager um = c.getSystemService(UserManager.class);
        for (StatusBarNotification sbn : aktiv) {
            // Checked before adding, so max of zero or less gives an empty list.
            if (liste.size() >= max) break;
            if (!paket.equals(sbn.getPackageName())) continue;
            if (zaehltNicht(sbn)) continue;
            // Without a UserManager, matches from every profile of the package are returned.
            if (um != null && um.getSerialNumberForUser(sbn.getUser()) != profilnummer) continue;
            liste.add(sbn);
        }
        return liste;
    }

    /**
     * Verwirft eine Mitteilung über den verbundenen Dienst. Ohne Verbindung oder bei einem Fehler
     * passiert nichts.
     */
    public static void entfernen(StatusBarNotification sbn) {
        BadgeDienst d = instanz;
        if (d == null) return;
        try {
            // A successful cancel triggers onNotificationRemoved, and that recounts.
            d.cancelNotification(sbn.getKey());
        } catch (Exception ignored) {}
    }

    /** Fortlaufende Mitteilungen und Gruppen-Zusammenfassungen. */
    private static boolean zaehltNicht(StatusBarNotification sbn) {
        android.app.Notification n = sbn.getNotification();
        return sbn.isOngoing() || (n.flags & android.app.Notification.FLAG_GROUP_SUMMARY) != 0;
    }

    @Override
    public void onListenerConnected() {
        instanz = this;
        neuZaehlen();
    }

    @Override
    public void onListenerDisconnected() {
        instanz = null;
        // Posted so the reset runs after any recount already queued and is not overwritten by
        // stale counts.
        main.post(() -> {
            zahlen = Collections.emptyMap();
            aktiv = Collections.emptyList();
            melden();
        });
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) { neuZaehlen(); }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) { neuZaehlen(); }

    private void neuZaehlen() {
        StatusBarNotification[] roh;
        try {
            // Throws while not connected. An empty list then clears all counts.
            roh = getActiveNotifications();
        } catch (Exception e) {
            roh = null; // Dienst gerade nicht verbunden — wir zählen mit leerer Liste neu
        }
        List<StatusBarNotification> sichtbar = new ArrayList<>();
        if (roh != null) Collections.addAll(sichtbar, roh);
        // Neueste zuerst.
        sichtbar.sort((x, y) -> Long.compare(y.getPostTime(), x.getPostTime()));

        UserManager um = getSystemService(UserManager.class);
        List<Badges.Eintrag> eintraege = new ArrayList<>();
        for (StatusBarNotification sbn : sichtbar) {
            android.app.Notification n = sbn.getNotification();
            // Falls back to 0 when there is no UserManager. It must match the profile number
            // callers pass to zahl.
            long nummer = um != null ? um.getSerialNumberForUser(sbn.getUser()) : 0L;
            eintraege.add(new Badges.Eintrag(sbn.getPackageName(), nummer,
                    sbn.isOngoing(),
                    (n.flags & android.app.Notification.FLAG_GROUP_SUMMARY) != 0,
                    n.number));
        }
        // Publishes a fresh HashMap of its own rather than the map returned by zaehlen.
        Map<String, Integer> neu = new HashMap<>(Badges.zaehlen(eintraege));

        // Both fields are swapped in one main-thread task, so zahl and fuer always come from the
        // same pass.
        main.post(() -> {
            zahlen = neu;
            aktiv = sichtbar;
            melden();
        });
    }

    private static void melden() {
        // Iterates over a copy, so an observer may unregister itself inside onBadgesChanged.
        for (Beobachter b : new ArrayList<>(beobachter)) b.onBadgesChanged();
    }
}
