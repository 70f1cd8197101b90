package de.zalnevex.launcher;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.provider.Settings;

/**
 * Einstiegspunkte des Launchers: Startbildschirm ein- und ausschalten, als Standard anfordern,
 * Einstellungen und Widget-Wähler öffnen, Systemleisten ausziehen.
 */
public final class NachtLauncher {

    /** Extra, mit dem {@link LauncherActivity} den Widget-Wähler öffnet. */
    public static final String EXTRA_WIDGETS = "nll_widgets";

    /**
     * Static helpers only; there are no instances.
     */
    private NachtLauncher() {}

    /** Liefert Widget-Vorschauen; wird von außen gesetzt. */
    public interface WidgetPreviewer {
        /** Der aktuelle Zustand der Vorschau. */
        String state(Context context);

        /** Das Widget {@code cls} in der Vorschaugröße {@code w}x{@code h}. */
        Bitmap render(Context context, ComponentName cls, int w, int h);
    }

    /**
     * Volatile because the previewer may be set and read on different threads.
     */
    private static volatile WidgetPreviewer widgetPreviewer;

    /** Setzt den Vorschau-Lieferanten ({@code null} entfernt ihn). */
    public static void setWidgetPreviewer(WidgetPreviewer previewer) {
        widgetPreviewer = previewer;
    }

    public static WidgetPreviewer widgetPreviewer() {
        return widgetPreviewer;
    }

    // ---------------- Als Startprogramm ---------------------------------------------

    /** Komponente des eigenen Startbildschirms. */
    public static ComponentName homeComponent(Context c) {
        return new ComponentName(c, LauncherActivity.class);
    }

    public static boolean isEnabled(Context c) {
        // Only an explicit ENABLED counts. The manifest default reports false here.
        return c.getPackageManager().getComponentEnabledSetting(homeComponent(c))
                == android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    /** Eigenen Startbildschirm einschalten oder auf den Standardzustand zurücksetzen. */
    public static void setEnabled(Context c, boolean on) {
        // Switching off returns to the manifest default rather than DISABLED. DONT_KILL_APP keeps
        // the process alive while the component changes.
        c.getPackageManager().setComponentEnabledSetting(homeComponent(c),
                on ? android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                android.content.pm.PackageManager.DONT_KILL_APP);
    }

    /** Ist DIESE App derzeit das echte System-Startprogramm? */
    @SuppressWarnings("deprecation")
    public static boolean isDefaultHome(Context c) {
        RoleManager rm = c.getSystemService(RoleManager.class);
        if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_HOME)) {
            return rm.isRoleHeld(RoleManager.ROLE_HOME);
        }
        // Without the home role, this asks which activity resolves HOME by default. A chooser
        // result belongs to another package and gives false.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo ri = c.getPackageManager()
                .resolveActivity(home, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY);
        return ri != null && ri.activityInfo != null
                && c.getPackageName().equals(ri.activityInfo.packageName);
    }

    /**
     * Frage Android, diese App als Startprogramm einzusetzen. Ist die Rolle verfügbar, ist das der
     * Auswahldialog, sonst öffnen wir die Systemseite.
     */
    public static void requestDefaultHome(Activity activity, int requestCode) {
        // Startbildschirm-Eintrag sofort einschalten.
        setEnabled(activity, true);
        // Enabling first makes sure this home activity is listed in the dialog or settings page.
        RoleManager rm = activity.getSystemService(RoleManager.class);
        // The dialog is only requested while the role is not held.
        if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_HOME)
                && !rm.isRoleHeld(RoleManager.ROLE_HOME)) {
            try {
                activity.startActivityForResult(
                        rm.createRequestRoleIntent(RoleManager.ROLE_HOME), requestCode);
                return;
            } catch (ActivityNotFoundException ignored) {
            }
        }
        // Reached when the role is unavailable, already held, or the request had no handler. If
        // the app is already home, nothing opens.
        if (!isDefaultHome(activity)) openHomeSettings(activity);
    }

    /**
     * Nach dem Auswahldialog: ist die App noch nicht Startprogramm, wird die Systemseite geöffnet.
     */
    public static void onRoleResult(Activity activity) {
        // Runs whatever result code the dialog returned.
        if (!isDefaultHome(activity)) openHomeSettings(activity);
    }

    /** Öffnet die Systemseite für Standard-Apps / Startprogramm. Tolerant. */
    public static void openHomeSettings(Context c) {
        // Tried from most specific to most general. The first one with a handler wins, and if none
        // has one, nothing opens.
        Intent[] candidates = {
                new Intent(Settings.ACTION_HOME_SETTINGS),
                new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS),
                new Intent(Settings.ACTION_SETTINGS),
        };
        for (Intent i : candidates) {
            try {
                // Needed because c may be a non-activity context.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                c.startActivity(i);
                return;
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }

    /** Öffnet die Einstellungen des Launchers. */
    public static void openSettings(Context c) {
        Intent i = new Intent(c, LauncherSettingsActivity.class);
        // The flag is only added when c is not an Activity.
        if (!(c instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(i);
    }

    /** Springt zum Startbildschirm. */
    public static void goHome(Context c) {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            c.startActivity(home);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /** Startet den Launcher mit geöffnetem Widget-Wähler. */
    public static void openWidgetPicker(Context c) {
        Intent i = new Intent(c, LauncherActivity.class).putExtra(EXTRA_WIDGETS, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            c.startActivity(i);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    // ---------------- Schublade -----------------------------------------------------

    /**
     * Zieht die Benachrichtigungsleiste per Reflektion über den Dienst "statusbar" aus.
     *
     * @return {@code true}, wenn der Aufruf gelang.
     */
    @SuppressWarnings({"deprecation", "JavaReflectionMemberAccess"})
    public static boolean expandNotifications(Context c) {
        try {
            Object sb = c.getSystemService("statusbar");
            if (sb == null) return false;
            // Calls a hidden method. A missing method, a denied permission or any other Throwable
            // gives false.
            sb.getClass().getMethod("expandNotificationsPanel").invoke(sb);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Zieht die Schnelleinstellungen per Reflektion aus. {@code false}, wenn der Aufruf scheiterte.
     */
    @SuppressWarnings({"deprecation", "JavaReflectionMemberAccess"})
    public static boolean expandQuickSettings(Context c) {
        try {
            Object sb = c.getSystemService("statusbar");
            if (sb == null) return false;
            sb.getClass().getMethod("expandSettingsPanel").invoke(sb);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

}
