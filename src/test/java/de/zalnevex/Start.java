package de.zalnevex;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the activity named by -Dstart (through its manifest entry) under Robolectric,
 * brings it to resumed, renders its window to target/start-NAME.png and prints that path.
 * mvn test -Dtest=Start -Dstart=de.zalnevex.launcher.LauncherActivity
 * With -Dapps=N, N sample apps are given to the package manager first (home screen).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h868dp-xxhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("start", "de.zalnevex.design.MainActivity");
        Context c = RuntimeEnvironment.getApplication();
        Apps.geben(Integer.getInteger("apps", 6));
        Intent i = new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(c, name));
        // the manifest entry must exist; getActivityInfo throws otherwise
        c.getPackageManager().getActivityInfo(i.getComponent(),
                android.content.pm.PackageManager.MATCH_DISABLED_COMPONENTS);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> k = (Class<? extends Activity>) Class.forName(name);
        ActivityController<? extends Activity> ac = Robolectric.buildActivity(k, i).setup();
        for (int n = 0; n < 20; n++) {
            ShadowLooper.idleMainLooper();
            Apps.warten();
        }
        View v = ac.get().getWindow().getDecorView();
        int w = c.getResources().getDisplayMetrics().widthPixels;
        int h = c.getResources().getDisplayMetrics().heightPixels;
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF203040);
        v.draw(new Canvas(b));
        File f = new File("target/start-" + k.getSimpleName() + ".png").getAbsoluteFile();
        try (FileOutputStream o = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("START PNG: " + f);
    }
}
