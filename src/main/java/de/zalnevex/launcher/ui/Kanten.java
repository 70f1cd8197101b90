package de.zalnevex.launcher.ui;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import de.zalnevex.launcher.R;

/**
 * Ränder des Fensters: Systemleisten, Display-Aussparung und Tastatur als
 * Innenabstand, zusätzlich zum eigenen Innenabstand der Ansicht.
 */
public final class Kanten {

    private Kanten() {}

    /**
     * Legt die Ränder, die {@code quelle} erreichen, als Innenabstand auf
     * {@code ziel}, über dessen eigenen Abstand. Der eigene Abstand wird beim
     * ersten Aufruf unter {@code R.id.nll_kanten} gemerkt, damit wiederholte
     * Insets sich nicht aufaddieren. {@code extra} kommt unten noch dazu.
     */
    public static void polstern(View quelle, final View ziel, final int extra) {
        int[] b = (int[]) ziel.getTag(R.id.nll_kanten);
        if (b == null) {
            b = new int[]{ziel.getPaddingLeft(), ziel.getPaddingTop(),
                    ziel.getPaddingRight(), ziel.getPaddingBottom()};
            ziel.setTag(R.id.nll_kanten, b);
        }
        final int[] basis = b;
        quelle.setOnApplyWindowInsetsListener((v, ins) -> {
            int[] r = leisten(ins);
            // The keyboard covers the navigation bar, so the larger of the two counts.
            int unten = Math.max(r[3], tastatur(ins));
            ziel.setPadding(basis[0] + r[0], basis[1] + r[1], basis[2] + r[2],
                    basis[3] + unten + extra);
            // Passed on unconsumed, so children still see the insets.
            return ins;
        });
        // A view that is not attached yet gets its insets only when it is asked again.
        if (quelle.isAttachedToWindow()) {
            quelle.requestApplyInsets();
        } else {
            quelle.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View v) {
                    v.removeOnAttachStateChangeListener(this);
                    v.requestApplyInsets();
                }

                @Override public void onViewDetachedFromWindow(View v) {}
            });
        }
    }

    /** Systemleisten samt Aussparung: {@code {links, oben, rechts, unten}}. */
    @SuppressWarnings("deprecation")
    public static int[] leisten(WindowInsets ins) {
        if (Build.VERSION.SDK_INT >= 30) {
            Insets i = ins.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout());
            return new int[]{i.left, i.top, i.right, i.bottom};
        }
        return new int[]{ins.getSystemWindowInsetLeft(), ins.getSystemWindowInsetTop(),
                ins.getSystemWindowInsetRight(), ins.getSystemWindowInsetBottom()};
    }

    /** Höhe der Tastatur in px; 0, wenn sie zu ist (vor API 30 immer 0). */
    public static int tastatur(WindowInsets ins) {
        if (Build.VERSION.SDK_INT < 30) return 0;
        return ins.getInsets(WindowInsets.Type.ime()).bottom;
    }
}
