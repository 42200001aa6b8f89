// Small replacement of ActiveAndroid: opens the app's SQLite database and runs its transactions.
package com.activeandroid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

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
        // Like ActiveAndroid, creates the tables of the models the manifest lists under AA_MODELS.
        try {
            Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String models = meta == null ? null : meta.getString("AA_MODELS");
            if (models != null) {
                for (String model : models.split(",")) {
                    Cache.getTableInfo(Class.forName(model.trim()).asSubclass(Model.class));
                }
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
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
