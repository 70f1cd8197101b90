/*
 * Lets the user pick a photo, choose a crop and one of four styles in a preview, and set the
 * result as home and lock screen wallpaper at display size. onCreate builds the whole layout in
 * code and opens the picker. onActivityResult decodes the chosen image on a single background
 * thread through laden, then hands it to the preview on the main thread. The chosen style index is
 * turned into a 20-value color matrix by FotoStil.matrix, and that matrix is used for both the
 * preview and the final render. setzen captures the crop, matrix and target size, then renders,
 * stores and applies the image off the main thread through speichernUndSetzen and dateiSetzen; the
 * previous wallpaper state goes back to the caller as result extras.
 */
package de.zalnevex.design;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.zalnevex.launcher.ui.Kanten;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Eigenes Foto als Hintergrund: wählen → Ausschnitt ziehen/zoomen →
 * Stil (Palette = endlich viele Bildfilter) → setzen. Das Bild wird auf die
 * Displaygröße vorgerendert und über das normale Hintergrund-Setzen gesetzt.
 */
public class FotoActivity extends Activity {

    /**
     * Request code for the photo picker; onActivityResult ignores results that carry any other
     * code.
     */
    private static final int RC_FOTO = 41;
    /**
     * Längste Bildkante nach dem Decodieren; größere Bilder werden per
     * inSampleSize verkleinert, damit Decode + Ausschnitt-Rendern nicht den
     * Heap sprengen. MAX_KANTE × MAX_KANTE × 4 Byte ≈ 41 MB für das
     * Zwischenbild; Zielgröße danach = Displaygröße.
     */
    private static final int MAX_KANTE = 3200;

    /**
     * Preview that shows the photo, takes the color matrix through filter(), and reports the crop
     * rectangle through ausschnitt() when setting.
     */
    private FotoZuschnittView vorschau;
    private TextView setzen;
    private TextView[] stilKnoepfe;
    private Bitmap bild;
    /**
     * Index of the selected style button, which doubles as the FotoStil constant. It starts at
     * DESIGN, so the first stilWaehlen call in onCreate highlights the second button.
     */
    private int stil = FotoStil.DESIGN;
    private int farbe;
    /**
     * Set while a render is running so repeated taps on the set button do nothing; it is only read
     * and reset on the main thread.
     */
    private boolean beschaeftigt;
    /**
     * Hält die Decode-/Rendering-Arbeit außerhalb des Main-Threads.
     * Ein Einzel-Thread serialisiert schwere Bildarbeit bewusst, statt viele
     * Bitmaps gleichzeitig im Speicher zu halten.
     */
    private final ExecutorService arbeit = Executors.newSingleThreadExecutor();
    /**
     * Background tasks post their results through this handler because views and the fields bild
     * and beschaeftigt are only touched on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle zustand) {
        DesignPaket p = DesignPakete.aktiv(this);
        // The theme must be applied before super.onCreate and before any view is created, or the
        // views would not use the package's colors.
        setTheme(p.theme);
        super.onCreate(zustand);
        // Akzent-getönte Stile brauchen einen Ton; ohne Paketfarbe gilt ein
        // fester Standardton.
        farbe = p.farbe != 0 ? p.farbe : 0xff66d9e7;
        float dp = getResources().getDisplayMetrics().density;

        LinearLayout haupt = new LinearLayout(this);
        haupt.setOrientation(LinearLayout.VERTICAL);
        int seite = Math.round(20 * dp);
        haupt.setPadding(seite, Math.round(16 * dp), seite, Math.round(16 * dp));

        // Kopf mit Zurück-Knopf und Titel.
        LinearLayout kopf = new LinearLayout(this);
        kopf.setGravity(Gravity.CENTER_VERTICAL);
        TextView zurueck = knopf(getString(R.string.kopf_zurueck), false);
        zurueck.setContentDescription(getString(R.string.zurueck));
        zurueck.setOnClickListener(v -> finish());
        kopf.addView(zurueck, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, Math.round(44 * dp)));
        TextView titel = new TextView(this);
        titel.setText(R.string.foto_titel);
        titel.setTextColor(getColor(R.color.text));
        titel.setTextSize(22);
        titel.setTypeface(titel.getTypeface(), Typeface.BOLD);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        tp.setMarginStart(Math.round(14 * dp));
        kopf.addView(titel, tp);
        haupt.addView(kopf);

        // Vorschau — bekommt den ganzen verfügbaren Platz.
        vorschau = new FotoZuschnittView(this);
        LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        vp.topMargin = Math.round(12 * dp);
        haupt.addView(vorschau, vp);

        TextView hinweis = new TextView(this);
        hinweis.setText(R.string.foto_hinweis);
        hinweis.setTextColor(getColor(R.color.text_gedaempft));
        hinweis.setTextSize(12);
        hinweis.setGravity(Gravity.CENTER);
        haupt.addView(hinweis);

        // Stil-Wahl: vier gleich breite Knöpfe in einer Zeile
        // (layout_weight=1 je Knopf).
        LinearLayout stils = new LinearLayout(this);
        int[] namen = {R.string.foto_stil_original, R.string.foto_stil_design,
                R.string.foto_stil_kraeftig, R.string.foto_stil_nacht};
        // The order of namen matches the FotoStil constants ORIGINAL=0 to NACHT=3, because the
        // loop index is passed directly as the style. Tapping the third button, for example, calls
        // stilWaehlen(2), which is KRAEFTIG.
        stilKnoepfe = new TextView[namen.length];
        for (int i = 0; i < namen.length; i++) {
            // Copied into a final local so each click lambda keeps its own index rather than the
            // loop variable.
            final int s = i;
            TextView k = knopf(getString(namen[i]), false);
            k.setTextSize(13);
            k.setOnClickListener(v -> stilWaehlen(s));
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                    0, Math.round(44 * dp), 1);
            if (i > 0) sp.setMarginStart(Math.round(6 * dp));
            stils.addView(k, sp);
            stilKnoepfe[i] = k;
        }
        LinearLayout.LayoutParams stp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        stp.topMargin = Math.round(10 * dp);
        haupt.addView(stils, stp);

        // Aktionen: anderes Foto wählen (sekundär) · als Hintergrund setzen (primär).
        LinearLayout aktionen = new LinearLayout(this);
        TextView anderes = knopf(getString(R.string.foto_anderes), false);
        anderes.setOnClickListener(v -> waehlen());
        aktionen.addView(anderes, new LinearLayout.LayoutParams(
                0, Math.round(52 * dp), 1));
        setzen = knopf(getString(R.string.foto_setzen), true);
        setzen.setOnClickListener(v -> setzen());
        // With weights 1 and 1.4, the set button gets 1.4/2.4, about 58%, of the row width left
        // after the margin.
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                0, Math.round(52 * dp), 1.4f);
        sp.setMarginStart(Math.round(10 * dp));
        aktionen.addView(setzen, sp);
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        ap.topMargin = Math.round(12 * dp);
        haupt.addView(aktionen, ap);

        FrameLayout wurzel = new FrameLayout(this);
        wurzel.addView(haupt);
        setContentView(wurzel);
        Kanten.polstern(wurzel, haupt, 0);
        // This must run after both vorschau and stilKnoepfe exist, since stilWaehlen updates both.
        stilWaehlen(stil);
        // The set button stays disabled and dimmed until onActivityResult has loaded a photo into
        // bild.
        setzen.setEnabled(false);
        setzen.setAlpha(0.4f);

        // Frisch geöffnet → direkt den Fotoholer zeigen.
        if (zustand == null) waehlen();
    }

    /**
     * Builds a button with padding scaled by density. The primary/secondary background and text
     * color pairing is the same one stilWaehlen uses to mark the selected style.
     */
    private TextView knopf(String text, boolean primaer) {
        TextView k = new TextView(this);
        k.setText(text);
        k.setGravity(Gravity.CENTER);
        k.setTextSize(15);
        k.setTypeface(k.getTypeface(), Typeface.BOLD);
        k.setBackgroundResource(primaer
                ? R.drawable.btn_primary : R.drawable.btn_secondary);
        k.setTextColor(getColor(primaer ? R.color.auf_akzent : R.color.akzent));
        int pad = Math.round(14 * getResources().getDisplayMetrics().density);
        k.setPadding(pad, 0, pad, 0);
        k.setClickable(true);
        k.setFocusable(true);
        return k;
    }

    /**
     * Restyles every button so that only index s looks selected, then gives the preview the same
     * matrix that setzen later uses for the saved image. With ORIGINAL, s=1 and tont=0, so the
     * matrix is the identity with offset 0. With DESIGN, the offset is 0.5×(1−1.08)×255 = −10.2
     * per channel.
     */
    private void stilWaehlen(int s) {
        stil = s;
        for (int i = 0; i < stilKnoepfe.length; i++) {
            boolean an = i == s;
            stilKnoepfe[i].setBackgroundResource(an
                    ? R.drawable.btn_primary : R.drawable.btn_secondary);
            stilKnoepfe[i].setTextColor(getColor(an ? R.color.auf_akzent : R.color.akzent));
            stilKnoepfe[i].setSelected(an);
        }
        vorschau.filter(FotoStil.matrix(s, farbe));
    }

    private void waehlen() {
        Intent suche;
        // On Android 13 and later the system photo picker is used. Older versions use GET_CONTENT
        // with CATEGORY_OPENABLE so the returned Uri can be opened as a stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            suche = new Intent(MediaStore.ACTION_PICK_IMAGES);
        } else {
            suche = new Intent(Intent.ACTION_GET_CONTENT)
                    .addCategory(Intent.CATEGORY_OPENABLE);
        }
        suche.setType("image/*");
        try {
            startActivityForResult(suche, RC_FOTO);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.foto_keine_auswahl, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int code, int res, Intent data) {
        super.onActivityResult(code, res, data);
        if (code != RC_FOTO) return;
        // Covers a cancelled picker as well as a result with no Uri.
        if (res != RESULT_OK || data == null || data.getData() == null) {
            // Kein Foto gewählt: ohne bisheriges Bild schließen, sonst bleibt
            // das bisherige Bild stehen.
            if (bild == null) finish();
            return;
        }
        final Uri uri = data.getData();
        // laden gets only the application context and the Uri, so the decoding work itself holds
        // no reference to the activity.
        final Context ctx = getApplicationContext();
        arbeit.execute(() -> {
            Bitmap zb = laden(ctx, uri);
            main.post(() -> {
                // The activity may have been closed while decoding ran; in that case the result is
                // dropped and no view is touched.
                if (isFinishing() || isDestroyed()) return;
                if (zb == null) {
                    Toast.makeText(this, R.string.foto_fehler, Toast.LENGTH_LONG).show();
                    if (bild == null) finish();
                    return;
                }
                bild = zb;
                int[] ziel = ziel();
                // Besides the bitmap, the preview receives the portrait display size that setzen
                // will later render to.
                vorschau.setzen(zb, ziel[0], ziel[1]);
                setzen.setEnabled(true);
                setzen.setAlpha(1f);
            });
        });
    }

    /** Ziel ist immer die Displaygröße, im Hochformat. */
    private int[] ziel() {
        // getRealMetrics includes the system bars, so the result is the full screen. min/max make
        // it portrait-oriented regardless of the current rotation: a landscape 2400×1080 display
        // gives {1080, 2400}.
        DisplayMetrics m = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(m);
        return new int[]{Math.min(m.widthPixels, m.heightPixels),
                Math.max(m.widthPixels, m.heightPixels)};
    }

    /** Lädt das Bild, korrigiert die Drehlage und kappt die Größe.
     *  Jeder Fehler und Speicherdruck liefert null statt eines Crashs. */
    static Bitmap laden(Context ctx, Uri uri) {
        try {
            // First pass reads only the dimensions, without allocating pixels, so the sample size
            // can be chosen before the real decode.
            BitmapFactory.Options grenzen = new BitmapFactory.Options();
            grenzen.inJustDecodeBounds = true;
            try (InputStream s = ctx.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(s, null, grenzen);
            }
            // Non-positive dimensions mean the stream could not be decoded as an image.
            if (grenzen.outWidth <= 0 || grenzen.outHeight <= 0) return null;
            int sample = 1;
            // Doubles the sample size until the longest edge fits MAX_KANTE. For an 8000×6000
            // photo, 8000 and 4000 are both too large and 2000 fits, so sample becomes 4 and the
            // decoded bitmap is about 2000×1500.
            while (Math.max(grenzen.outWidth, grenzen.outHeight) / sample > MAX_KANTE) {
                sample *= 2;
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            Bitmap b;
            // The first stream was consumed by the bounds pass, so the Uri is opened again for the
            // pixel decode, and a third time below for EXIF.
            try (InputStream s = ctx.getContentResolver().openInputStream(uri)) {
                b = BitmapFactory.decodeStream(s, null, opts);
            }
            if (b == null) return null;
            // Drehlage aus den EXIF-Daten: Kameras speichern oft liegend mit
            // Orientation-Angabe — ohne Korrektur wäre das Bild gekippt.
            int drehung = 0;
            try (InputStream s = ctx.getContentResolver().openInputStream(uri)) {
                int o = s != null ? new android.media.ExifInterface(s)
                        .getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION,
                                android.media.ExifInterface.ORIENTATION_NORMAL)
                        : android.media.ExifInterface.ORIENTATION_NORMAL;
                // Only the three pure rotations are handled; any other orientation value,
                // including mirrored ones, leaves drehung at 0.
                if (o == android.media.ExifInterface.ORIENTATION_ROTATE_90) drehung = 90;
                else if (o == android.media.ExifInterface.ORIENTATION_ROTATE_180) drehung = 180;
                else if (o == android.media.ExifInterface.ORIENTATION_ROTATE_270) drehung = 270;
            } catch (IOException | RuntimeException ignoriert) {
            }
            if (drehung != 0) {
                android.graphics.Matrix m = new android.graphics.Matrix();
                m.postRotate(drehung);
                Bitmap gedreht = Bitmap.createBitmap(b, 0, 0,
                        b.getWidth(), b.getHeight(), m, true);
                // createBitmap may return the same instance, so the source is recycled only when a
                // new bitmap was produced.
                if (gedreht != b) b.recycle();
                b = gedreht;
            }
            return b;
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            return null;
        }
    }

    private void setzen() {
        if (beschaeftigt || bild == null) return;
        beschaeftigt = true;
        setzen.setEnabled(false);
        Toast.makeText(this, R.string.toast_working, Toast.LENGTH_SHORT).show();
        // Crop, matrix, target size and source are captured on the main thread, so the worker does
        // not read view or activity state.
        final float[] ausschnitt = vorschau.ausschnitt();
        final float[] filter = FotoStil.matrix(stil, farbe);
        final int[] ziel = ziel();
        final Bitmap quelle = bild;
        final Context ctx = getApplicationContext();
        // Den bisherigen Hintergrundzustand vor dem Setzen festhalten; er geht
        // mit dem Ergebnis an den Aufrufer zurück.
        final boolean warVideo = MainActivity.videoAktiv(ctx);
        final boolean warLebend = MainActivity.lebendAktiv(ctx);
        final boolean warAurilo = MainActivity.auriloHintergrundAktiv(ctx);
        // This must be read before speichernUndSetzen runs, because dateiSetzen overwrites
        // hintergrundPaket with "foto".
        final String vorherPaket = Widgets.prefs(ctx).getString("hintergrundPaket", null);
        arbeit.execute(() -> {
            boolean ok = speichernUndSetzen(ctx, quelle, ausschnitt, filter, ziel[0], ziel[1]);
            main.post(() -> {
                beschaeftigt = false;
                // The button is enabled again whether the work failed or succeeded.
                setzen.setEnabled(true);
                if (!ok) {
                    Toast.makeText(ctx, R.string.toast_error, Toast.LENGTH_LONG).show();
                    return;
                }
                // The caller receives the state from before the change under the ERG_WAR_* keys.
                setResult(RESULT_OK, new Intent()
                        .putExtra(ERG_WAR_VIDEO, warVideo)
                        .putExtra(ERG_WAR_AURILO, warAurilo)
                        .putExtra(ERG_WAR_LEBEND, warLebend)
                        .putExtra(ERG_WAR_PAKET, vorherPaket));
                finish();
            });
        });
    }

    /**
     * Extra keys for the result intent built in setzen.
     */
    static final String ERG_WAR_VIDEO = "warVideo";
    static final String ERG_WAR_AURILO = "warAurilo";
    static final String ERG_WAR_LEBEND = "warLebend";
    static final String ERG_WAR_PAKET = "warPaket";

    // ─── Ablage: Ordner foto/ mit aktuellem und vorherigem Bild ─

    static final String FOTO = "foto";

    /** Ordner foto/ unter filesDir/. */
    static File ordner(Context ctx) {
        return new File(ctx.getFilesDir(), FOTO);
    }

    /** Rendert den Ausschnitt samt Stil-Filter zur Zielgröße, legt das Ergebnis
     *  als hintergrund.jpg in den Foto-Ordner ab (das bisherige wird zu
     *  vorher.jpg) und setzt es als Hintergrund. */
    static boolean speichernUndSetzen(android.content.Context ctx, Bitmap quelle,
                                      float[] ausschnitt, float[] filter, int breite, int hoehe) {
        Bitmap b = null;
        try {
            // Full-size ARGB target at display resolution. drawBitmap then scales the crop
            // rectangle, rounded to whole pixels, to fill it, applying the color matrix on the
            // way.
            b = Bitmap.createBitmap(breite, hoehe, Bitmap.Config.ARGB_8888);
            android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG);
            p.setColorFilter(new android.graphics.ColorMatrixColorFilter(
                    new android.graphics.ColorMatrix(filter)));
            new Canvas(b).drawBitmap(quelle,
                    new Rect(Math.round(ausschnitt[0]), Math.round(ausschnitt[1]),
                            Math.round(ausschnitt[2]), Math.round(ausschnitt[3])),
                    new Rect(0, 0, breite, hoehe), p);

            File ord = ordner(ctx);
            // mkdirs is attempted only if the folder is missing; if it still cannot be created,
            // nothing is written.
            if (!ord.isDirectory() && !ord.mkdirs()) return false;
            File neu = new File(ord, "neu.jpg");
            File aktuell = new File(ord, "hintergrund.jpg");
            File vorher = new File(ord, "vorher.jpg");

            // The JPEG (quality 92) goes to neu.jpg first, so a failed compress or write leaves
            // hintergrund.jpg untouched.
            try (FileOutputStream s = new FileOutputStream(neu)) {
                if (!b.compress(Bitmap.CompressFormat.JPEG, 92, s)) return false;
            }
            // Ablage schieben: aktuell → vorher.jpg, neues Bild → aktuell.
            if (aktuell.isFile() && !aktuell.renameTo(vorher)) return false;
            if (!neu.renameTo(aktuell)) return false;
            return dateiSetzen(ctx, aktuell);
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            return false;
        } finally {
            // Only the rendered bitmap is recycled, on every path including early returns; quelle
            // stays in use as the activity's bild.
            if (b != null) b.recycle();
        }
    }

    /** Setzt eine gespeicherte JPEG-Datei als Hintergrund (Heim + Sperrbildschirm)
     *  und merkt sich Paket und Hintergrund-Id. Die Ablage wird nicht verändert. */
    static boolean dateiSetzen(android.content.Context ctx, File datei) {
        WallpaperManager wm = WallpaperManager.getInstance(ctx);
        try (InputStream s = new java.io.FileInputStream(datei)) {
            // Applies the file to both the lock screen and the home screen at once, with no crop
            // hint and backup allowed.
            wm.setStream(s, null, true, WallpaperManager.FLAG_LOCK | WallpaperManager.FLAG_SYSTEM);
        } catch (IOException | RuntimeException e) {
            return false;
        }
        // The package name "foto" marks the wallpaper as coming from this folder.
        SharedPreferences.Editor ed = Widgets.prefs(ctx).edit().putString("hintergrundPaket", FOTO);
        try {
            // If the wallpaper id cannot be read, only the id is left out; the package is still
            // stored and the call still reports success.
            ed.putInt("hintergrundId", wm.getWallpaperId(WallpaperManager.FLAG_SYSTEM));
        } catch (RuntimeException ignoriert) {
        }
        // apply writes the preferences asynchronously, so the method does not block on disk.
        ed.apply();
        return true;
    }

    @Override
    protected void onDestroy() {
        // shutdown accepts no new tasks but does not interrupt a running decode or render.
        arbeit.shutdown();
        super.onDestroy();
    }

}
