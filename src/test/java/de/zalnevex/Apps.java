package de.zalnevex;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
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
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: installs sample apps (package manager and LauncherApps), and waits for workers. */
public final class Apps {

    static final String[] NAMEN = {"Telefon", "Nachrichten", "Browser", "Kamera", "Galerie",
            "Kalender", "Karten", "E-Mail", "Kontakte", "Musik", "Notizen", "Rechner"};

    /** The role each sample app answers, as the default home layout asks for them. */
    static Intent rolle(int i) {
        switch (i) {
            case 0: return new Intent(Intent.ACTION_DIAL);
            case 1: return kategorie(Intent.CATEGORY_APP_MESSAGING);
            case 2: return new Intent(Intent.ACTION_VIEW, Uri.parse("https://"));
            case 3: return new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
            case 4: return kategorie(Intent.CATEGORY_APP_GALLERY);
            case 5: return kategorie(Intent.CATEGORY_APP_CALENDAR);
            case 6: return kategorie(Intent.CATEGORY_APP_MAPS);
            case 7: return kategorie(Intent.CATEGORY_APP_EMAIL);
            case 8: return kategorie(Intent.CATEGORY_APP_CONTACTS);
            case 9: return kategorie(Intent.CATEGORY_APP_MUSIC);
            default: return null;
        }
    }

    static Intent kategorie(String k) {
        return new Intent(Intent.ACTION_MAIN).addCategory(k);
    }

    private Apps() {}

    /** Installs n apps "de.probe.app0".. with a launcher activity "Start" each. */
    public static void geben(int n) throws Exception {
        modellNeu();
        Context c = RuntimeEnvironment.getApplication();
        for (int i = 0; i < n; i++) {
            ComponentName cn = app("de.probe.app" + i, NAMEN[i % NAMEN.length]);
            Intent r = rolle(i);
            if (r == null) continue;
            ResolveInfo ri = new ResolveInfo();
            ri.activityInfo = c.getPackageManager().getActivityInfo(cn, 0);
            shadowOf(c.getPackageManager()).addResolveInfoForIntent(r, ri);
        }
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
        shadowOf(c.getPackageManager()).addOrUpdateActivity(act);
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
        Object st = states.getConstructor(boolean.class, float.class, long.class).newInstance(false, 1f, 0L);
        Object in = internal.getConstructor(ActivityInfo.class, states, UserHandle.class).newInstance(act, st, u);
        Constructor<LauncherActivityInfo> k = LauncherActivityInfo.class.getDeclaredConstructor(Context.class, internal);
        k.setAccessible(true);
        return k.newInstance(c, in);
    }

    /** The first visible view whose text, hint or content description is {@code text}. */
    public static View suchen(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && (text.contentEquals(((TextView) v).getText())
                || text.equals(String.valueOf(((TextView) v).getHint())))) return v;
        if (text.equals(String.valueOf(v.getContentDescription()))) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View t = suchen(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    /** The first shown view of this type under {@code v}, or null. */
    public static <T> T finde(View v, Class<T> typ) {
        if (typ.isInstance(v) && v.isShown()) return typ.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = finde(((ViewGroup) v).getChildAt(i), typ);
            if (t != null) return t;
        }
        return null;
    }

    /** The clickable view that holds the text (see {@link #suchen}); fails when there is none. */
    public static View knopf(View wurzel, String text) {
        View v = suchen(wurzel, text);
        org.junit.Assert.assertNotNull(text, v);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        return v;
    }

    /** Every view of this type under {@code v}, in drawing order. */
    public static <T> List<T> alle(View v, Class<T> typ) {
        List<T> out = new ArrayList<>();
        if (typ.isInstance(v)) out.add(typ.cast(v));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.addAll(alle(((ViewGroup) v).getChildAt(i), typ));
        }
        return out;
    }

    /** Drops the process-wide launcher model, as a new process would start without it. */
    public static void modellNeu() throws Exception {
        java.lang.reflect.Field f = de.zalnevex.launcher.model.LauncherModel.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Idles the main looper until the condition holds, then lets the rest settle; fails after a minute. */
    public static void bis(java.util.function.BooleanSupplier ok) throws InterruptedException {
        bis(ok, 0);
        warten();
    }

    /** Idles the main looper, its clock moving on by {@code schrittMs} each round, until the condition holds. */
    public static void bis(java.util.function.BooleanSupplier ok, long schrittMs) throws InterruptedException {
        long ende = System.currentTimeMillis() + 60_000;
        while (!ok.getAsBoolean()) {
            if (System.currentTimeMillis() > ende) throw new AssertionError("Zeit abgelaufen");
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(schrittMs, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    /** Lets background workers finish and runs what they posted to the main thread. */
    public static void warten() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }
}
