/*
 * Handles the status broadcast of a package installer commit: success ends silently, a pending
 * user action starts the installer's own confirmation activity carried in the intent, and every
 * other outcome, including a missing or unlaunchable confirmation, ends in
 * AppUpdate.installFehler.
 */
package de.zalnevex.design;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

/**
 * Liest, was PackageInstaller.Session.commit() an Status meldet.
 */
public class AppUpdateInstallEmpfaenger extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored, so only the update install status broadcast is handled
        // here.
        if (!"de.zalnevex.design.UPDATE_INSTALL_STATUS".equals(intent.getAction())) return;

        // A missing status extra falls back to STATUS_FAILURE and is therefore reported as an
        // error.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_SUCCESS) {
            return;
        }
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Der Installer braucht eine Bestätigung: dessen Dialog starten
            Intent dialog = bestaetigungsIntent(intent);
            if (dialog == null) {
                AppUpdate.installFehler(context);
                return;
            }
            // NEW_TASK is required because a receiver's context is not an activity.
            dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(dialog);
            } catch (ActivityNotFoundException
                    | SecurityException e) {
                AppUpdate.installFehler(context);
            }
            return;
        }
        AppUpdate.installFehler(context);
    }

    @SuppressWarnings("deprecation")
    private static Intent bestaetigungsIntent(Intent intent) {
        // From Android 13 the typed getParcelableExtra is used; older versions only offer the
        // untyped form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return intent.getParcelableExtra(
                    Intent.EXTRA_INTENT, Intent.class);
        }
        return intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
