package de.zalnevex.design;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test stand-in for WallpaperManager. Robolectric 4.18's own shadow names a class SDK 35 lacks
 * (android.app.wallpaper.WallpaperDescription), so WallpaperManager cannot even load with it.
 * It keeps a bitmap and an id per screen, and the live wallpaper the system chooser would set.
 */
@Implements(WallpaperManager.class)
public class WallpaperAttrappe {

    static final Map<Integer, Bitmap> BILDER = new HashMap<>();
    private static final Map<Integer, Integer> IDS = new HashMap<>();
    private static WallpaperInfo info;
    private static int zaehler;

    static void leeren() {
        BILDER.clear();
        IDS.clear();
        info = null;
        zaehler = 0;
    }

    /** Wie die Auswahl des Systems: der Dienst wird Live-Hintergrund. */
    static void live(Context c, Class<?> dienst) throws Exception {
        ResolveInfo ri = new ResolveInfo();
        ri.serviceInfo = c.getPackageManager().getServiceInfo(new ComponentName(c, dienst),
                PackageManager.GET_META_DATA);
        info = new WallpaperInfo(c, ri);
    }

    @Implementation
    protected int setStream(InputStream daten, Rect ausschnitt, boolean sichern, int welche)
            throws IOException {
        Bitmap b = BitmapFactory.decodeStream(daten);
        if (b == null) throw new IOException("kein Bild");
        int id = ++zaehler;
        for (int f : new int[]{WallpaperManager.FLAG_SYSTEM, WallpaperManager.FLAG_LOCK}) {
            if ((welche & f) == 0) continue;
            BILDER.put(f, b);
            IDS.put(f, id);
        }
        if ((welche & WallpaperManager.FLAG_SYSTEM) != 0) info = null;
        return id;
    }

    @Implementation
    protected int getWallpaperId(int welche) {
        return IDS.getOrDefault(welche, -1);
    }

    @Implementation
    protected WallpaperInfo getWallpaperInfo() {
        return info;
    }

    @Implementation
    protected WallpaperInfo getWallpaperInfo(int welche) {
        return info;
    }
}
