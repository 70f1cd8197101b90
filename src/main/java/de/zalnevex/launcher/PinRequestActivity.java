/*
 * Handles another app's request to pin a shortcut. Unless the layout is locked, it reads the
 * request from the launching intent, accepts it and hands the shortcut to the model, shows a
 * toast, and then finishes.
 */
package de.zalnevex.launcher;

import android.app.Activity;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.os.Bundle;
import android.widget.Toast;

import de.zalnevex.launcher.model.LauncherModel;

/**
 * Nimmt Anfragen anderer Apps an, eine Verknüpfung anzuheften, und übergibt sie dem
 * {@link LauncherModel}.
 */
public final class PinRequestActivity extends Activity {
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Bei gesperrtem Layout nur einen Hinweis zeigen und schließen.
        try {
            if (LauncherModel.get(this).prefs.layoutLocked()) {
                Toast.makeText(this, R.string.nll_locked_toast, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            LauncherApps la = getSystemService(LauncherApps.class);
            // The request is null when the intent carries none; only valid shortcut requests are
            // handled, so other request types close without a message.
            LauncherApps.PinItemRequest req = la.getPinItemRequest(getIntent());
            if (req != null && req.isValid()
                    && req.getRequestType() == LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT) {
                ShortcutInfo info = req.getShortcutInfo();
                // The shortcut is stored only after accept() returns true, so the model never
                // records a pin the system refused.
                if (info != null && req.accept()) {
                    LauncherModel.get(this).addPinnedShortcut(info);
                    Toast.makeText(this, R.string.nll_pin_added, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            // Fehler werden dem Nutzer gemeldet.
            Toast.makeText(this, "Verknüpfung konnte nicht angeheftet werden.",
                    Toast.LENGTH_SHORT).show();
        }
        // Any exception before this point, such as a missing LauncherApps service, only shows a
        // toast, and the activity still closes.
        finish();
    }
}
