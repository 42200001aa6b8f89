package ph.gov.valvator.agridocapp;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import com.activeandroid.ActiveAndroid;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;

import java.io.File;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class Application extends android.app.Application {
    private static final String DATABASE_NAME = "agridocapp.db";

    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        // The settings hold the database folder, or "default" for the app's own databases folder.
        String folder = getSharedPreferences(getString(R.string.preference_settings_key), MODE_PRIVATE)
                .getString(getString(R.string.preference_settings_database_name), "default");
        try {
            ActiveAndroid.initialize(this, folder.equals("default") ? DATABASE_NAME : folder + File.separator + DATABASE_NAME);
        } catch (SQLiteException e) {
            // An unusable folder falls back to the default one; WelcomeActivity then resets the setting.
            ActiveAndroid.initialize(this, DATABASE_NAME);
        }

        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build(), null, false);

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/DejaVuSans.ttf")
                .setFontAttrId(uk.co.chrisjenx.calligraphy.R.attr.fontPath)
                .build());
    }
}
