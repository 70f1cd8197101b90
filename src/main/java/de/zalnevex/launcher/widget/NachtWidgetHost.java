package de.zalnevex.launcher.widget;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/** Der Widget-Host des Launchers; eine Instanz im Modell, mit fester Host-Id. */
public final class NachtWidgetHost extends AppWidgetHost {

    /** Fest, damit die vergebenen Widget-Ids über Neustarts hinweg zu diesem Host gehören. */
    public static final int HOST_ID = 0x4E4C;

    public NachtWidgetHost(Context appContext) {
        super(appContext, HOST_ID);
    }

    @Override
    protected AppWidgetHostView onCreateView(Context context, int appWidgetId, AppWidgetProviderInfo appWidget) {
        return new Ansicht(context);
    }

    /**
     * Erkennt den langen Druck selbst, auch wenn der Widget-Inhalt die Berührung schluckt,
     * und nimmt danach den Rest der Geste an sich.
     */
    public static final class Ansicht extends AppWidgetHostView {
        private final Runnable druck = () -> lang = performLongClick();
        private boolean lang;
        private float downX, downY;

        public Ansicht(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            int a = ev.getActionMasked();
            if (a == MotionEvent.ACTION_DOWN) {
                lang = false;
                downX = ev.getX();
                downY = ev.getY();
                postDelayed(druck, ViewConfiguration.getLongPressTimeout());
            } else if (a != MotionEvent.ACTION_MOVE || Math.hypot(ev.getX() - downX, ev.getY() - downY)
                    > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                removeCallbacks(druck);
            }
            return super.dispatchTouchEvent(ev);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return lang;
        }

        /** Nimmt auch Berührungen auf leeren Stellen an, damit Heben und Bewegen ankommen. */
        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return true;
        }

        @Override
        public void cancelLongPress() {
            super.cancelLongPress();
            removeCallbacks(druck);
        }
    }
}
