/*
 * Loads an appfilter index from one of two sources and resolves app icons, backs, the upon layer
 * and the mask through it. An installed package is read from its resources, preferring compiled
 * xml/appfilter over the asset appfilter.xml. A design package is read from a folder in the app's
 * files directory selected by a "pack:name@n" string. Both sources go through the same parse step,
 * and an index with no entries and no packages yields null. Every lookup ends in drawable, which
 * uses dir being null to choose between resource lookup and decoding webp or png files.
 */
package de.zalnevex.launcher.icons;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Ein Iconpack: entweder ein installiertes Paket mit appfilter, oder ein
 * Designpaket im App-Speicher unter <code>designs/&lt;name&gt;/v&lt;n&gt;/icons/</code>
 * mit <code>appfilter.xml</code> und einem Bild je Verweis. Designpakete
 * werden als <code>pack:&lt;name&gt;@&lt;n&gt;</code> angegeben.
 */
public final class IconPack {

    private static final String TAG = "NllIconPack";

    /**
     * The whole string must match: the name starts with a lowercase letter and has at most 32
     * characters, and the version has 1 to 6 digits. For example, "pack:neon@3" gives group 1
     * "neon" and group 2 "3", which loadOrdner maps to designs/neon/v3/icons.
     */
    private static final Pattern DATEI_PAKET = Pattern.compile("pack:([a-z][a-z0-9_]{0,31})@([0-9]{1,6})");
    /**
     * The first character cannot be a dot or a hyphen, and no slash is allowed anywhere, so a name
     * like "../x" or "a/b" fails and never becomes part of a file path; at most 101 characters are
     * allowed.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_][A-Za-z0-9_.\\-]{0,100}");

    private final Resources res;
    public final String packageName;
    public final AppfilterIndex index;
    /** Wo das Designpaket liegt; null bei einem installierten Paket. */
    private final File dir;
    private final Resources ctxRes;
    /** Die zuletzt benutzten "icon"-Bilder eines Designpakets, hoechstens 12. */
    private final Map<String, Bitmap> kleinCache = new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Bitmap> e) {
            return size() > 12;
        }
    };

    /**
     * Constructor for an installed pack: a null dir makes drawable use resource lookup.
     */
    private IconPack(String packageName, Resources res, AppfilterIndex index) {
        this.packageName = packageName;
        this.res = res;
        this.index = index;
        this.dir = null;
        this.ctxRes = null;
    }

    /**
     * Constructor for a design pack: res stays null, and ctxRes is only used to wrap decoded
     * bitmaps in BitmapDrawable.
     */
    private IconPack(String name, File dir, Resources ctxRes, AppfilterIndex index) {
        this.packageName = name;
        this.res = null;
        this.index = index;
        this.dir = dir;
        this.ctxRes = ctxRes;
    }

    /** Ein Designpaket aus dem App-Speicher; ohne Eintraege kein Paket. */
    private static IconPack loadOrdner(Context ctx, String name) {
        Matcher m = DATEI_PAKET.matcher(name);
        if (!m.matches()) return null;
        File paket = new File(new File(new File(ctx.getFilesDir(), "designs"),
                m.group(1)), "v" + m.group(2));
        File dir = new File(paket, "icons");
        File f = new File(dir, "appfilter.xml");
        if (!f.isFile()) return null;
        try (InputStream in = new FileInputStream(f)) {
            AppfilterIndex index = new AppfilterIndex();
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(in, "UTF-8");
            parse(parser, index);
            // A file that parses but names nothing is treated as no pack at all.
            if (index.size() == 0 && index.packageCount() == 0) return null;
            return new IconPack(name, dir, ctx.getResources(), index);
        } catch (Exception e) {
            Log.w(TAG, "Design-Paket " + name + " unlesbar", e);
            return null;
        }
    }

    /**
     * Liest den appfilter eines installierten Pakets oder eines Designpakets.
     * Gibt null zurueck, wenn das Paket fehlt, unlesbar ist oder keine
     * Eintraege hat.
     */
    public static IconPack load(Context ctx, String packageName) {
        if (packageName != null && packageName.startsWith("pack:")) {
            return loadOrdner(ctx, packageName);
        }
        Resources res;
        AppfilterIndex index;
        try {
            // The launcher's own package uses its own resources; for any other package,
            // getResourcesForApplication throws NameNotFoundException when it is not installed,
            // which the catch below turns into null.
            res = packageName.equals(ctx.getPackageName())
                    ? ctx.getResources()
                    : ctx.getPackageManager().getResourcesForApplication(packageName);
            index = new AppfilterIndex();
            // die kompilierte xml/appfilter geht vor, sonst das Asset appfilter.xml
            int compiled = res.getIdentifier("appfilter", "xml", packageName);
            if (compiled != 0) {
                XmlResourceParser xml = res.getXml(compiled);
                try {
                    parse(xml, index);
                } finally {
                    // Closing in finally releases the resource parser even when parse throws.
                    xml.close();
                }
            } else {
                try (InputStream in = res.getAssets().open("appfilter.xml")) {
                    XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                    parser.setInput(in, "UTF-8");
                    parse(parser, index);
                } catch (Exception e) {
                    // A missing or broken asset returns null without logging, unlike the outer
                    // catch.
                    return null;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            return null; // nicht installiert
        } catch (Exception e) {
            Log.w(TAG, "Iconpack " + packageName + " unlesbar", e);
            return null;
        }
        if (index.size() == 0 && index.packageCount() == 0) return null;
        return new IconPack(packageName, res, index);
    }

    /**
     * Walks every event up to END_DOCUMENT and reacts only to start tags. Tags it does not know
     * are skipped, and a repeated iconmask, iconupon or scale tag overwrites the earlier value.
     */
    private static void parse(XmlPullParser parser, AppfilterIndex index) throws Exception {
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if ("item".equals(tag)) {
                    index.add(parser.getAttributeValue(null, "component"),
                            parser.getAttributeValue(null, "drawable"));
                } else if ("iconback".equals(tag)) {
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        // Every attribute whose name starts with "img" (img1, img2, ...) is
                        // appended in document order; back picks from this list by position, so
                        // the order decides which seed gets which back.
                        if (parser.getAttributeName(i).startsWith("img")) {
                            index.iconBacks.add(parser.getAttributeValue(i));
                        }
                    }
                } else if ("iconmask".equals(tag)) {
                    index.iconMask = parser.getAttributeValue(null, "img1");
                } else if ("iconupon".equals(tag)) {
                    index.iconUpon = parser.getAttributeValue(null, "img1");
                } else if ("scale".equals(tag)) {
                    try {
                        index.scale = Float.parseFloat(parser.getAttributeValue(null, "factor"));
                    } catch (Exception ignored) {
                        // A missing factor makes parseFloat throw as well, so that case also falls
                        // back to 1.
                        index.scale = 1f;
                    }
                }
            }
            event = parser.next();
        }
    }

    /** Eine Zeichnung aus dem Paket; wo keine, null. */
    public Drawable drawable(String name, int density) {
        if (name == null) return null;
        // For a design pack the density argument is not used.
        if (dir != null) return ausDatei(name);
        int id = res.getIdentifier(name, "drawable", packageName);
        if (id == 0) return null;
        try {
            return res.getDrawableForDensity(id, density, null);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /**
     * Ein Bild aus dem Designpaket, erst als webp, dann als png. Nur Namen
     * nach {@link #NAME} werden angenommen, damit kein Pfad entkommt.
     */
    private Drawable ausDatei(String name) {
        if (!NAME.matcher(name).matches()) return null;
        Bitmap b;
        // Only the map access is locked; decoding happens outside the lock.
        synchronized (kleinCache) {
            b = kleinCache.get(name);
        }
        if (b == null) {
            File f = new File(dir, name + ".webp");
            // A webp file takes precedence over a png file with the same name.
            if (!f.isFile()) f = new File(dir, name + ".png");
            if (!f.isFile()) return null;
            b = BitmapFactory.decodeFile(f.getPath());
            if (b == null) return null;
            // nur die "icon"-Bilder kommen in den Zwischenspeicher
            if (name.startsWith("icon")) {
                synchronized (kleinCache) {
                    kleinCache.put(name, b);
                }
            }
        }
        return new BitmapDrawable(ctxRes, b);
    }

    /** Das Bild des Pakets fuer eine App; null, wenn der appfilter keins nennt. */
    public Drawable iconFor(String packageName, String className, int density) {
        String name = index.resolve(packageName, className);
        return drawable(name, density);
    }

    /** Eine der Platten des Pakets, fest gewaehlt nach dem Hash von {@code seed}. */
    public Drawable back(String seed, int density) {
        if (index.iconBacks.isEmpty()) return null;
        // floorMod keeps the index in range even for a negative hash; for example, hash -7 with 3
        // backs gives 2. The same seed always gets the same back, and a null seed counts as hash
        // 0.
        int i = Math.floorMod(seed == null ? 0 : seed.hashCode(), index.iconBacks.size());
        return drawable(index.iconBacks.get(i), density);
    }

    /** Die Auflage (iconupon) des Pakets. */
    public Drawable upon(int density) {
        // If the appfilter had no iconupon tag, the name is null and drawable returns null.
        return drawable(index.iconUpon, density);
    }

    /** Die Maske (iconmask) des Pakets. */
    public Drawable mask(int density) {
        return drawable(index.iconMask, density);
    }
}
