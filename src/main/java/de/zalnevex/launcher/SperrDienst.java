package de.zalnevex.launcher;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

/**
 * Accessibility service that keeps a static handle to itself so the launcher can trigger system
 * actions (lock, notifications, quick settings) without binding to it.
 */
public final class SperrDienst extends AccessibilityService {

    /**
     * Volatile because the static helpers may read it on a different thread than the one where the
     * lifecycle callbacks set it.
     */
    private static volatile SperrDienst instanz;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        instanz = this;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Cleared in both onUnbind and onDestroy, so the static handle never outlives the
        // connection, whichever callback runs first.
        instanz = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        instanz = null;
        super.onDestroy();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // not needed
    }

    @Override
    public void onInterrupt() {
        // nothing to interrupt
    }

    /** True while the service is connected. */
    public static boolean bereit() {
        return instanz != null;
    }

    /** True when the user switched the service on in the system settings. */
    public static boolean eingeschaltet(Context context) {
        // A connected service counts as switched on without reading the setting.
        if (instanz != null) return true;
        try {
            // The setting is a colon-separated list of flattened component names, or null when
            // nothing is enabled, e.g.
            // "de.zalnevex.launcher/.SperrDienst:other.pkg/other.pkg.Svc".
            final String aktiviert = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (aktiviert == null) return false;
            final ComponentName meine =
                    new ComponentName(context, SperrDienst.class);
            final TextUtils.SimpleStringSplitter liste =
                    new TextUtils.SimpleStringSplitter(':');
            liste.setString(aktiviert);
            while (liste.hasNext()) {
                // Entries are compared as ComponentName, so the short ".SperrDienst" form and the
                // full class name both match; an unparsable entry gives null and never matches.
                if (meine.equals(ComponentName.unflattenFromString(
                        liste.next()))) return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Locks the screen through the system. Returns {@code false} while the service
     * is not connected or the action fails.
     */
    public static boolean sperren() {
        // Copy into a local, so a disconnect between the null check and the call cannot throw.
        SperrDienst dienst = instanz;
        return dienst != null
                && dienst.performGlobalAction(
                GLOBAL_ACTION_LOCK_SCREEN);
    }

    /** Opens the notification shade. */
    public static boolean benachrichtigungen() {
        SperrDienst dienst = instanz;
        return dienst != null && dienst.performGlobalAction(
                GLOBAL_ACTION_NOTIFICATIONS);
    }

    /** Opens the quick-settings panel. */
    public static boolean schnellEinstellungen() {
        SperrDienst dienst = instanz;
        return dienst != null && dienst.performGlobalAction(
                GLOBAL_ACTION_QUICK_SETTINGS);
    }

    /** Opens the system page where the lock service can be switched on. */
    public static void einstellungenOeffnen(Context context) {
        // From Android 12 on, the service's own details page is tried first;
        // otherwise the general accessibility settings open.
        if (Build.VERSION.SDK_INT >= 31) {
            try {
                // NEW_TASK is needed because the context may not be an Activity; if this page
                // cannot start, the code falls through to the general list.
                Intent intent = new Intent(
                        Settings.ACTION_ACCESSIBILITY_DETAILS_SETTINGS)
                        .putExtra(Intent.EXTRA_COMPONENT_NAME,
                                new ComponentName(context, SperrDienst.class)
                                        .flattenToString())
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return;
            } catch (Exception ignored) {
            }
        }
        try {
            context.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception ignored) {
        }
    }

    /** Opens the launcher's own App Info page. */
    public static void appInfoOeffnen(Context context) {
        try {
            // The "package:" URI selects which app's details page opens; any failure is ignored
            // and nothing is reported to the caller.
            context.startActivity(new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + context.getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception ignored) {
        }
    }
}
