package de.zalnevex;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.os.UserHandle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Constructor;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: installs sample apps (package manager and LauncherApps), and waits for workers. */
public final class Apps {

    static final String[] NAMEN = {"Kalender", "Kamera", "Musik", "Notizen", "Karten", "Wecker",
            "Galerie", "Rechner", "Telefon", "Nachrichten", "Wetter", "Bücher"};

    private Apps() {}

    /** Installs n apps "de.probe.app0".. with a launcher activity "Start" each. */
    public static void geben(int n) throws Exception {
        for (int i = 0; i < n; i++) app("de.probe.app" + i, NAMEN[i % NAMEN.length]);
    }

    public static ComponentName app(String pkg, String label) throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        ComponentName cn = new ComponentName(pkg, pkg + ".Start");
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.name = label;
        ai.nonLocalizedLabel = label;
        ai.enabled = true;
        ai.uid = 20000 + Math.abs(pkg.hashCode() % 10000);
        ActivityInfo act = new ActivityInfo();
        act.packageName = pkg;
        act.name = cn.getClassName();
        act.nonLocalizedLabel = label;
        act.applicationInfo = ai;
        act.enabled = true;
        act.exported = true;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        pi.activities = new ActivityInfo[]{act};
        shadowOf(c.getPackageManager()).installPackage(pi);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(c.getPackageManager()).addIntentFilterForActivity(cn, f);
        UserHandle u = Process.myUserHandle();
        LauncherApps la = c.getSystemService(LauncherApps.class);
        shadowOf(la).addActivity(u, launcherInfo(c, act, u));
        shadowOf(la).addEnabledPackage(u, pkg);
        shadowOf(la).addApplicationInfo(u, pkg, ai);
        return cn;
    }

    static LauncherActivityInfo launcherInfo(Context c, ActivityInfo act, UserHandle u) throws Exception {
        Class<?> internal = Class.forName("android.content.pm.LauncherActivityInfoInternal");
        Class<?> states = Class.forName("android.content.pm.IncrementalStatesInfo");
        Object st = null;
        for (Constructor<?> k : states.getDeclaredConstructors()) {
            Class<?>[] p = k.getParameterTypes();
            if (p.length > 0 && p[0] == boolean.class) {
                Object[] a = new Object[p.length];
                for (int i = 0; i < p.length; i++) {
                    a[i] = p[i] == boolean.class ? false : p[i] == float.class ? 1f : p[i] == long.class ? 0L : null;
                }
                st = k.newInstance(a);
                break;
            }
        }
        Object in = internal.getConstructor(ActivityInfo.class, states, UserHandle.class).newInstance(act, st, u);
        Constructor<LauncherActivityInfo> k = LauncherActivityInfo.class.getDeclaredConstructor(Context.class, internal);
        k.setAccessible(true);
        return k.newInstance(c, in);
    }

    /** Lets background workers finish and runs what they posted to the main thread. */
    public static void warten() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }
}
