package de.zalnevex.launcher.icons;

import android.content.Context;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.UserHandle;

/**
 * Baut die Kachelbilder fuer Apps und Verknuepfungen: entweder das Symbol
 * unveraendert oder, im Zalnevex-Modus, als Glyph auf einer Platte mit den
 * Zutaten des Iconpacks.
 */
public final class IconFactory {

    /** Der Glyph nimmt nicht das ganze Feld, sondern diesen Anteil. */
    private static final float GLYPHENFELD = 0.64f;

    private final Context ctx;
    private final IconPack pack;
    /** Breite der Kachel in Pixeln. */
    public final int size;
    private final int density;
    private final boolean zalnevex;

    public IconFactory(Context ctx, IconPack pack, boolean zalnevex, int size) {
        // Only the application context is kept, so the factory does not hold on to the given
        // context.
        this.ctx = ctx.getApplicationContext();
        this.pack = pack;
        this.zalnevex = zalnevex;
        this.size = size;
        // The density is read once here and used for every drawable lookup.
        this.density = ctx.getResources().getDisplayMetrics().densityDpi;
    }

    /** Wahr, wenn die Symbole als Glyph auf der Platte gezeichnet werden. */
    public boolean isZalnevex() {
        return zalnevex;
    }

    public Bitmap forApp(LauncherActivityInfo info) {
        String pkg = info.getComponentName().getPackageName();
        String cls = info.getComponentName().getClassName();
        // ein eigenes Bild des Iconpacks geht vor, sonst das Symbol der App
        Drawable custom = zalnevex && pack != null
                ? pack.iconFor(pkg, cls, density) : null;
        // draw never returns null, so own is only null when the pack has no image for this app.
        Bitmap own = custom != null ? draw(custom) : null;
        if (own == null) {
            Drawable owner = info.getIcon(density);
            own = zalnevex ? onTray(owner, pkg) : draw(owner);
        }
        return badge(own, info.getUser());
    }

    public Bitmap forShortcut(LauncherApps launcherApps, ShortcutInfo info) {
        Drawable owner;
        try {
            // Any failure while loading the shortcut icon is treated like a missing icon.
            owner = launcherApps.getShortcutIconDrawable(info, density);
        } catch (Exception e) {
            owner = null;
        }
        // Without an icon, the plain tray is returned, and it gets no user badge.
        if (owner == null) return tray();
        return badge(zalnevex ? onTray(owner, info.getPackage()) : draw(owner),
                info.getUserHandle());
    }

    /** Die Platte allein: im Zalnevex-Modus die des Iconpacks, sonst die eingebaute. */
    public Bitmap tray() {
        if (zalnevex && pack != null) {
            // A fixed seed, so the lone tray always picks the same back image regardless of the
            // app.
            Drawable back = pack.back("", density);
            if (back != null) return draw(back);
        }
        return builtInTray();
    }

    /**
     * Platte (aus dem Paket oder eingebaut), darauf der Glyph mit weichem
     * Schatten, zuletzt die Auflage des Pakets — was fehlt, entfaellt.
     */
    private Bitmap onTray(Drawable owner, String packageName) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The back is chosen by package name, so each app keeps the same tray on every redraw.
        Drawable back = pack != null ? pack.back(packageName, density) : null;
        if (back != null) {
            back.setBounds(0, 0, size, size);
            back.draw(canvas);
        } else {
            canvas.drawBitmap(builtInTray(), 0, 0, null);
        }
        Bitmap glyph = owner != null ? glyph(owner) : null;
        if (glyph != null) {
            // For size = 192: px = round(122.88) = 123 and off = (192 - 123) / 2 = 34.
            int px = Math.round(this.size * GLYPHENFELD);
            int off = (this.size - px) / 2;
            RectF dst = new RectF(off, off, off + px, off + px);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            // Scaling down to an eighth (at least 8 px) and back up with filtering blurs the
            // glyph. A 192 px glyph becomes 24 px.
            int shadowSize = Math.max(8, glyph.getWidth() / 8);
            Bitmap shadow = Bitmap.createScaledBitmap(glyph, shadowSize, shadowSize, true);
            paint.setAlpha(120);
            // der unscharfe Schatten ragt etwas ueber den Glyphen hinaus
            RectF shadowDst = new RectF(dst);
            // A negative inset enlarges the rectangle by 4 % of px per side, about 4.9 px for px =
            // 123.
            float g = px * -0.04f;
            shadowDst.inset(g, g);
            canvas.drawBitmap(shadow, null, shadowDst, paint);
            paint.setAlpha(255);
            canvas.drawBitmap(glyph, null, dst, paint);
            // Both bitmaps were drawn into the tray and are not used afterwards.
            shadow.recycle();
            glyph.recycle();
        }
        // die Auflage des Pakets als letzte Lage
        Drawable upon = pack != null ? pack.upon(density) : null;
        if (upon != null) {
            upon.setBounds(0, 0, size, size);
            upon.draw(canvas);
        }
        return bitmap;
    }

    /**
     * Gewinnt den Glyphen aus dem Symbol: die Monochrome-Lage, sonst der
     * Vordergrund, sonst das ganze Bild — im Zweiton eingefaerbt.
     */
    private Bitmap glyph(Drawable owner) {
        // The working resolution is size clamped to 64..192. Size 48 gives 64, and size 300 gives
        // 192.
        int res = Math.max(64, Math.min(size, 192));
        AdaptiveIconDrawable adaptive = owner instanceof AdaptiveIconDrawable
                ? (AdaptiveIconDrawable) owner : null;
        // getMonochrome exists only from API 33 on, so the version check must come first.
        boolean mono = Build.VERSION.SDK_INT >= 33 && adaptive != null
                && adaptive.getMonochrome() != null;
        boolean foreground = !mono && adaptive != null && adaptive.getForeground() != null;
        Drawable under = mono ? adaptive.getMonochrome()
                : foreground ? adaptive.getForeground() : owner;
        Bitmap b = Bitmap.createBitmap(res, res, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        drawLayer(under, c, res, mono || foreground);
        int[] px = new int[res * res];
        b.getPixels(px, 0, res, 0, 0, res, res);
        if (mono) {
            Glyph.mono(px);
        } else if (Glyph.coverage(px, res, res) < Glyph.VOLL) {
            Glyph.silhouette(px, res, res);
        } else {
            // das Feld ist fast voll bedeckt: die Form aus dem ganzen Bild
            // gegen die Randfarbe trennen
            b.eraseColor(0);
            drawLayer(owner, c, res, adaptive != null);
            b.getPixels(px, 0, res, 0, 0, res, res);
            Glyph.separate(px, res, res);
        }
        b.setPixels(px, 0, res, 0, 0, res, res);
        return b;
    }

    /** Eine Lage des Symbols aufs Feld; lose Lagen eines adaptiven Symbols werden ueberstehend gezeichnet. */
    private static void drawLayer(Drawable drawable, Canvas canvas, int res, boolean stretch) {
        if (stretch && !(drawable instanceof AdaptiveIconDrawable)) {
            // adaptive Lagen sind um ein Viertel je Seite groesser als der sichtbare Ausschnitt
            int bleed = Math.round(res * 0.25f);
            drawable.setBounds(-bleed, -bleed, res + bleed, res + bleed);
        } else {
            drawable.setBounds(0, 0, res, res);
        }
        drawable.draw(canvas);
    }

    private Bitmap draw(Drawable d) {
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // A null drawable yields a fully transparent bitmap.
        if (d == null) return b;
        Canvas c = new Canvas(b);
        d.setBounds(0, 0, size, size);
        d.draw(c);
        return b;
    }

    private Bitmap badge(Bitmap b, UserHandle user) {
        // Icons of the own user, or with no user given, stay unbadged. Other profiles get the
        // system badge, redrawn at size.
        if (user == null || user.equals(android.os.Process.myUserHandle())) return b;
        return draw(ctx.getPackageManager().getUserBadgedIcon(
                new BitmapDrawable(ctx.getResources(), b), user));
    }

    // ---- die eingebaute Platte ----

    public Bitmap builtInTray() {
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // For size = 192: inset 7.68 px and corner radius 46.08 px.
        float inset = size * 0.04f, radius = size * 0.24f;
        RectF rect = new RectF(inset, inset, size - inset, size - inset);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new LinearGradient(0, rect.top, 0, rect.bottom,
                0xFF1C4562, 0xFF0B1528, Shader.TileMode.CLAMP));
        c.drawRoundRect(rect, radius, radius, paint);
        paint.setShader(new RadialGradient(size * 0.8f, size * 0.15f, size * 0.7f,
                0x3366D9E7, 0x0066D9E7, Shader.TileMode.CLAMP));
        c.drawRoundRect(rect, radius, radius, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        // The outline is never thinner than 1 px.
        paint.setStrokeWidth(Math.max(1f, size * 0.012f));
        paint.setColor(0x6066D9E7);
        c.drawRoundRect(rect, radius, radius, paint);
        return b;
    }

    /** Abgedunkelte Kopie des Bildes. */
    public Bitmap disabled(Bitmap source) {
        // The darkening works on a mutable copy, so the source bitmap stays unchanged.
        Bitmap b = source.copy(Bitmap.Config.ARGB_8888, true);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        p.setColor(Color.argb(150, 9, 15, 32));
        // SRC_ATOP darkens only where the image has alpha, so transparent corners stay
        // transparent.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        c.drawRect(0, 0, b.getWidth(), b.getHeight(), p);
        return b;
    }
}
