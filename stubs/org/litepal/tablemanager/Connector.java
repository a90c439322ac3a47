// Stand-in for LitePal's Connector (org.litepal:core): opens the app's SQLite database.
package org.litepal.tablemanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePalApplication;

public class Connector {
    private static SQLiteDatabase database;
    private static Context openedFor;

    public static synchronized SQLiteDatabase getDatabase() {
        Context context = LitePalApplication.getContext();
        if (database == null || !database.isOpen() || openedFor != context) {
            if (database != null) {
                database.close();
            }
            // The name is fixed here; LitePal takes it from the dbname in litepal.xml.
            database = context.openOrCreateDatabase("litepal.db", Context.MODE_PRIVATE, null);
            openedFor = context;
        }
        return database;
    }
}
