// Small replacement of ActiveAndroid: opens the app's SQLite database and runs its transactions.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public final class ActiveAndroid {
    private static SQLiteDatabase sDatabase;

    /**
     * databaseName is a file name in the app's databases folder or an absolute path. A second call
     * closes the open database first.
     */
    public static synchronized void initialize(Context context, String databaseName) {
        if (sDatabase != null) {
            sDatabase.close();
        }
        File file = new File(databaseName);
        if (!file.isAbsolute()) {
            file = context.getDatabasePath(databaseName);
        }
        file.getParentFile().mkdirs();
        sDatabase = SQLiteDatabase.openOrCreateDatabase(file, null);
        sDatabase.setForeignKeyConstraintsEnabled(true);
        Cache.clear();
    }

    public static SQLiteDatabase getDatabase() {
        return sDatabase;
    }

    public static void beginTransaction() {
        sDatabase.beginTransaction();
    }

    public static void setTransactionSuccessful() {
        sDatabase.setTransactionSuccessful();
    }

    public static void endTransaction() {
        sDatabase.endTransaction();
    }

    // Rows are loaded fresh by every query, so there is no cache to clear.
    public static void clearCache() {
    }
}
