package de.zalnevex.launcher.model;

import android.content.ComponentName;
import android.content.pm.LauncherActivityInfo;
import android.os.UserHandle;

/**
 * Eine startbare App (eine Launcher-Activity in einem Profil). Unveränderlich:
 * wird im Worker gebaut und auf dem Main-Thread gelesen.
 */
public final class AppInfo {
    public final LauncherActivityInfo info;
    public final ComponentName component;
    /** {@code paket/klasse}, wie in {@link ItemInfo#component}. */
    public final String componentString;
    public final UserHandle user;
    public final long userSerial;
    /** Gleich {@link ItemInfo#appKey}. */
    public final String key;
    public final String label;
    /** Liegt in einem anderen Profil als der Launcher (Arbeitsprofil). */
    public final boolean work;

    public AppInfo(LauncherActivityInfo info, long userSerial, boolean work) {
        this.info = info;
        this.component = info.getComponentName();
        this.componentString = component.flattenToString();
        this.user = info.getUser();
        this.userSerial = userSerial;
        this.key = ItemInfo.appKey(componentString, userSerial);
        CharSequence l = info.getLabel();
        // Without a label the package name stands in, so label is never null.
        this.label = l != null ? l.toString() : component.getPackageName();
        this.work = work;
    }

    public String packageName() { return component.getPackageName(); }
}
