package de.zalnevex.design;

import android.app.Application;

import de.zalnevex.launcher.NachtLauncher;

public class AuriloApp extends Application {

    @Override
    public void onCreate() {
        // Set in onCreate, so the previewer is in place before any activity, service or receiver
        // of this process runs.
        super.onCreate();
        // dem Launcher die Widget-Vorschau dieser App übergeben
        NachtLauncher.setWidgetPreviewer(new WidgetVorschau());
    }
}
