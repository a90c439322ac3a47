// Stand-in for LitePal's LitePalApplication (org.litepal:core), which no registry here serves.
// It keeps the application Context that the stand-in's Connector opens the database with.
package org.litepal;

import android.app.Application;
import android.content.Context;

public class LitePalApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    public static Context getContext() {
        return context;
    }
}
