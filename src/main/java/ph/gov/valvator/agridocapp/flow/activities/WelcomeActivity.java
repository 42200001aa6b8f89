/*
 * Startup screen that, on a background task, reloads pipe-delimited tables from the app assets
 * into the local ActiveAndroid database whenever the manifest meta-data holds a newer data version
 * than the one stored in preferences. When that task finishes, it advances the start ViewFlipper,
 * but only if allowFlip was set. The start button either offers FirebaseUI sign-in or, for a user
 * who is already signed in, syncs the Firestore profile, and then opens FarmActivity. onCreate
 * also checks a custom database location, schedules any missing alarms and subscribes to a
 * messaging topic. Results of the intro and of sign-in return through onActivityResult under
 * request codes 400 and 442.
 */
package ph.gov.valvator.agridocapp.flow.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteConstraintException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SignUpEvent;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.ErrorCodes;
import com.firebase.ui.auth.IdpResponse;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Callable;

import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.flow.receivers.BootReceiver;
import ph.gov.valvator.agridocapp.flow.receivers.NotificationReceiver;
import ph.gov.valvator.agridocapp.flow.receivers.ReminderAlertReceiver;
import ph.gov.valvator.agridocapp.flow.views.widgets.ColoredSnackbar;
import ph.gov.valvator.agridocapp.sources.FirestoreSync;
import ph.gov.valvator.agridocapp.sources.db.models.KeyCheck;
import ph.gov.valvator.agridocapp.sources.db.models.NMRecommendation;
import ph.gov.valvator.agridocapp.sources.db.models.PDRecommendation;
import ph.gov.valvator.agridocapp.sources.db.models.Seed;
import ph.gov.valvator.agridocapp.sources.db.models.SeedData;
import ph.gov.valvator.agridocapp.sources.db.models.User;
import ph.gov.valvator.agridocapp.sources.db.models.WaterRecommendation;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class WelcomeActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * String.split takes a regex, so the pipe must be escaped. A bare "|" would match the empty
     * string and split between every character.
     */
    private static final String ESCAPING_PIPE = "\\|";
    /**
     * Matched in onActivityResult to handle the result of MainIntroActivity.
     */
    private final int INTRO_REQUEST_CODE = 400;
    /**
     * Sent with the storage permission request and matched again in onRequestPermissionsResult.
     */
    private final int REQUEST_WRITE_EXTERNAL_STORAGE = 44;
    /**
     * Manifest meta-data holding the *_VERSION ints. It stays null if the lookup fails, and then
     * LoadCsvs loads nothing.
     */
    private Bundle bundle;
    private ViewFlipper startFlipper;
    private FirebaseAuth mAuth;
    private FirebaseFirestore mFirestore;
    /**
     * Stores, per table, the data version last loaded successfully, under keys such as
     * "seeds_version".
     */
    private SharedPreferences versionPreference;

    /**
     * Set in onCreate unless a storage permission grant is still pending. onPostExecute advances
     * the flipper only when this is true.
     */
    private Boolean allowFlip = false;

    /**
     * Reloads one table only when needed. With no stored key, it loads without truncating. With a
     * stored version lower than the manifest version, it truncates and reloads. An equal or higher
     * stored version does nothing. Example: stored 3, manifest 4 gives truncate, reload, store 4.
     * A missing manifest key reads as 0, so the first run loads and stores 0, and later runs skip
     * because 0 < 0 is false.
     */
    private void loadAndUpdate(String versionPreferenceKey, String bundleVersionKey, Class modelClass, Callable<Integer> function) {
        int bundleVersion = this.bundle.getInt(bundleVersionKey);
        if (versionPreference.contains(versionPreferenceKey)) {
            int storedVersion = versionPreference.getInt(versionPreferenceKey, 0);
            if (storedVersion < bundleVersion) {
                ActiveAndroid.beginTransaction();
                try {
                    // Runs inside the open transaction, which is marked successful only after the
                    // load finishes. A load that throws therefore ends the transaction without
                    // committing.
                    Model.truncate(modelClass);
                } catch (Exception e) { }
                try {
                    function.call();
                    // The version is written only after function.call returns. A load that throws
                    // leaves the stored version unchanged, so the reload is attempted again on the
                    // next start.
                    updatePreference(versionPreferenceKey, bundleVersion);
                    ActiveAndroid.setTransactionSuccessful();
                } catch (Exception e) { }
                finally {
                    ActiveAndroid.endTransaction();
                }
            }
        } else {
            // First run for this table: there is no stored version, so nothing is truncated before
            // loading.
            ActiveAndroid.beginTransaction();
            try {
                function.call();
                updatePreference(versionPreferenceKey, bundleVersion);
                ActiveAndroid.setTransactionSuccessful();
            } catch (SQLiteConstraintException exception) {
            } catch (Exception e) {
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context with Calligraphy so its custom fonts apply to the views of this
        // activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Each line of csv/keycheck.csv must yield at least six fields. A shorter line throws
     * ArrayIndexOutOfBoundsException out of the loop, which ends the loading call made by
     * loadAndUpdate.
     */
    void loadKeyChecks() throws IOException {
        InputStream is = getAssets().open("csv/keycheck.csv");
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));

        String line;

        while ((line = rd.readLine()) != null) {
            // A limit of -1 keeps trailing empty fields. "a|b||||" gives six fields, where the
            // default limit would drop the four trailing empty ones and leave two.
            String[] fields = line.split(ESCAPING_PIPE, -1);
            // Each row goes to the model constructor, and the object is not kept here.
            new KeyCheck(fields[0], fields[1], fields[2], fields[3], fields[4], fields[5]);
        }
        rd.close();
    }

    /**
     * Same pattern as loadKeyChecks, with five fields per line of csv/water.csv.
     */
    void loadWaterRecommendations() throws IOException {
        InputStream is = getAssets().open("csv/water.csv");
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));

        String line;

        while ((line = rd.readLine()) != null) {
            String[] fields = line.split(ESCAPING_PIPE, -1);
            new WaterRecommendation(fields[0], fields[1], fields[2], fields[3], fields[4]);
        }
        rd.close();
    }

    /**
     * Same pattern, with six fields per line of csv/pd.csv.
     */
    void loadPdRecommendations() throws IOException {
        InputStream is = getAssets().open("csv/pd.csv");
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));

        String line;

        while ((line = rd.readLine()) != null) {
            String[] fields = line.split(ESCAPING_PIPE, -1);
            new PDRecommendation(fields[0], fields[1], fields[2], fields[3], fields[4], fields[5]);
        }
        rd.close();
    }

    /**
     * Same pattern, with five fields per line of csv/nutrient.csv.
     */
    void loadNutrientRecommendations() throws IOException {
        InputStream is = getAssets().open("csv/nutrient.csv");
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));

        String line;

        while ((line = rd.readLine()) != null) {
            String[] fields = line.split(ESCAPING_PIPE, -1);
            new NMRecommendation(fields[0], fields[1], fields[2], fields[3], fields[4]);
        }
        rd.close();
    }

    private void startFarmActivity() {
        Intent main = new Intent(WelcomeActivity.this, FarmActivity.class);
        startActivity(main);
        // Finishing removes this screen from the back stack, so Back from FarmActivity does not
        // return here.
        finish();
    }

    private void updatePreference(String key, int value) {
        SharedPreferences.Editor editor = versionPreference.edit();
        editor.putInt(key, value);
        // apply writes to disk asynchronously, but the new value is visible to later reads of this
        // SharedPreferences at once.
        editor.apply();
    }

    /**
     * SeedData is truncated here because loadAndUpdate truncates only the class passed to it,
     * which for this table group is Seed.
     */
    private void seedDataLoader() throws IOException {
        Model.truncate(SeedData.class);

        InputStream is = getAssets().open("csv/varieties_data.csv");
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));

        String line;

        while ((line = rd.readLine()) != null) {
            String[] fields = line.split(ESCAPING_PIPE, -1);

            new SeedData(fields[0],
                    fields[1],
                    fields[2],
                    fields[3],
                    fields[4],
                    fields[5]);
        }
        rd.close();
    }

    /**
     * Each line of csv/varieties.csv must yield at least 18 fields.
     */
    private void seedLoader() throws IOException {
        InputStream is = getAssets().open("csv/varieties.csv");
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));

        String line;

        while ((line = rd.readLine()) != null) {
            String[] fields = line.split(ESCAPING_PIPE, -1);

            new Seed(fields[0],
                    fields[1],
                    fields[2],
                    fields[3],
                    fields[4],
                    fields[5],
                    fields[6],
                    fields[7],
                    fields[8],
                    fields[9],
                    fields[10],
                    fields[11],
                    fields[12],
                    fields[13],
                    fields[14],
                    fields[15],
                    fields[16],
                    fields[17]);
        }
        rd.close();
    }

    private void showAppIntro() {
        SharedPreferences sp = getSharedPreferences(getString(R.string.preference_first_use_key), MODE_PRIVATE);
        // The intro runs while the first-use welcome flag is true. The flag is treated as true
        // when absent and is cleared only by a RESULT_OK from the intro.
        if (sp.getBoolean(getString(R.string.preference_first_use_welcome_key), true)) {
            Intent intent = new Intent(this, MainIntroActivity.class);
            startActivityForResult(intent, INTRO_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == INTRO_REQUEST_CODE) {
            // Finishing the intro clears the flag. Leaving it any other way, such as pressing
            // Back, closes this activity.
            if (resultCode == RESULT_OK) {
                SharedPreferences sp = getSharedPreferences(getString(R.string.preference_first_use_key), MODE_PRIVATE);
                SharedPreferences.Editor spe = sp.edit();
                spe.putBoolean(getString(R.string.preference_first_use_welcome_key), false);
                spe.apply();
            } else {
                finish();
            }
        } else if (requestCode == 442) {
            // result of the sign-in flow
            IdpResponse response = IdpResponse.fromResultIntent(data);
            if (resultCode == RESULT_OK) {
                // Steps the flipper back one view while the profile is read. showNext below steps
                // it forward again when the read succeeds.
                startFlipper.showPrevious();

                // Successfully signed in
                FirebaseUser user = mAuth.getCurrentUser();
                if (user != null) {
                    FirestoreSync.getInstance().getUserProfile();

                    // An existing users document means returning data: it is applied locally and
                    // the first-use flags below are cleared. A missing one is created empty.
                    // FarmActivity is opened once the read completes, whether it succeeded or not.
                    mFirestore.collection("users").document(user.getUid()).get().addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            DocumentSnapshot snap = task.getResult();
                            if (snap.exists()) {
                                // continue as user
                                FirestoreSync.getInstance().onUserDataAdded(snap);
                                SharedPreferences sp = getSharedPreferences(getString(R.string.preference_first_use_key), MODE_PRIVATE);
                                // Five separate edits are made, and each apply is queued on its
                                // own. All five first-use keys end up false for a user whose
                                // document already exists.
                                sp.edit().putBoolean(getString(R.string.preference_first_use_farm_key), false).apply();
                                sp.edit().putBoolean(getString(R.string.preference_first_use_add_farm_save_key), false).apply();
                                sp.edit().putBoolean(getString(R.string.preference_first_use_add_farm_key), false).apply();
                                sp.edit().putBoolean(getString(R.string.preference_first_use_crop_key), false).apply();
                                sp.edit().putBoolean(getString(R.string.preference_first_use_add_crop_key), false).apply();
                            } else {
                                // if firstime or no sync
                                HashMap<String, Object> hashMap = new HashMap<>();
                                // An empty map creates the document with no fields.
                                mFirestore.collection("users").document(user.getUid()).set(hashMap);

                            }
                            startFlipper.showNext();
                        }

                        // Logs whether the Firestore read succeeded, along with the sign-in method
                        // and whether FirebaseUI reported a new user.
                        Answers.getInstance().logSignUp(new SignUpEvent()
                                .putSuccess(task.isSuccessful())
                                .putCustomAttribute("userType", response.isNewUser() ? "new" : "old")
                                .putMethod(response.getProviderType()));

                        startFarmActivity();
                    }).addOnFailureListener(e -> {
                        Answers.getInstance().logSignUp(new SignUpEvent()
                                .putSuccess(false)
                                .putMethod(response.getProviderType()));
                    });
                }
            } else {
                // When sign-in does not return RESULT_OK, the intro is shown again if its flag is
                // still set. A message is shown only when FirebaseUI returned a response.
                showAppIntro();
                if (response != null) {
                    // Check if not connected into the internets

                    if (response.getError().getErrorCode() == ErrorCodes.NO_NETWORK) {
                        Toast.makeText(this, "Error connecting. Please try again later.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, "Failed. Please try again later.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        // show login
        if (mAuth.getCurrentUser() == null) {
            AlertDialog.Builder dialog;
            // The Material dialog theme is used only from Lollipop on. Older devices get the
            // default builder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                dialog = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog);
            } else {
                dialog = new AlertDialog.Builder(this);
            }
            dialog.setTitle(getString(R.string.text_sign_in_title))
                    .setMessage(R.string.text_sign_in_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.text_sign_in_title, (dialog1, which) -> {
                        Intent intent = AuthUI.getInstance()
                                .createSignInIntentBuilder()
                                .setIsSmartLockEnabled(true, true)
                                .setTheme(R.style.FullscreenTheme)
                                .setAvailableProviders(
                                        Arrays.asList(
                                                new AuthUI.IdpConfig.EmailBuilder().build(),
                                                new AuthUI.IdpConfig.GoogleBuilder().build(),
                                                new AuthUI.IdpConfig.FacebookBuilder().build()
                                        ))
                                .build();
                        // The result comes back to onActivityResult under 442.
                        startActivityForResult(intent, 442);
                    })
                    .setNeutralButton(R.string.action_skip, (dialog1, which) -> startFarmActivity())
                    .show();
        } else {
            // For a signed-in user, a missing remote document is filled from the local User, if
            // one exists. An existing one is pulled into local data. Sync runs after either case,
            // but only when the read succeeds.
            mFirestore.collection("users").document(mAuth.getUid()).get().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    if (!task.getResult().exists()) {
                        User u = User.getUser();
                        if (u != null) {
                            FirestoreSync.getInstance().saveUser(u, u.getImageUri(this));
                        }
                    } else {
                        FirestoreSync.getInstance().getUserProfile();
                        FirestoreSync.getInstance().onUserDataAdded(task.getResult());
                    }

                    FirestoreSync.getInstance().sync();
                }
            });
            // Runs at once, without waiting for the Firestore read, so the listener above can fire
            // after this activity has finished.
            startFarmActivity();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        mAuth = FirebaseAuth.getInstance();
        mFirestore = FirebaseFirestore.getInstance();
        FirebaseUser currentUser = mAuth.getCurrentUser();
        if (currentUser == null) {
            // The intro is offered at launch only to users who are not signed in.
            showAppIntro();
        }

        FirebaseMessaging.getInstance().subscribeToTopic("general");

        SharedPreferences spPrefs = getSharedPreferences(getString(R.string.preference_settings_key), MODE_PRIVATE);

        //to be able to access non-default internal storage (e.g. internal card)
        String databasePath = spPrefs.getString(getString(R.string.preference_settings_database_name), "default");
        if (!databasePath.equals("default")) {
            // Without the write permission, an indefinite snackbar asks for it, and allowFlip
            // stays false. requestPermissions exists only from Marshmallow on. Below that,
            // permissions are granted at install, so this branch would not normally be reached.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Snackbar snackbar = Snackbar.make(findViewById(R.id.welcome_main),
                        "Need to have storage permission to use external database.",
                        Snackbar.LENGTH_INDEFINITE)
                        .setAction("Grant permission", v -> {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestPermissions(
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        REQUEST_WRITE_EXTERNAL_STORAGE);
                            }
                        });

                ColoredSnackbar.dangerSnackbar(snackbar, this);
                snackbar.show();
            } else {
                //check that the chosen database location is writable
                try {
                    //create the file only
                    File f = new File(databasePath + File.separator + "agridocapp");
                    f.createNewFile();

                    //remove the test file again
                    f.delete();

                } catch (Exception e) {
                    //if the location does not exist, we point it now to the default database
                    spPrefs.edit().putString(getString(R.string.preference_settings_database_name), "default").apply();

                    //show a snackbar to inform the user
                    Snackbar snackbar = Snackbar.make(findViewById(R.id.welcome_main),
                            "Database file does not exist. " +
                                    "Changed to default. " +
                                    "Please Check the settings for your database location.", Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction(R.string.action_ok, v -> snackbar.dismiss());
                    ColoredSnackbar.dangerSnackbar(snackbar, this);
                    snackbar.show();
                }
                // Set after the probe whether or not it succeeded, because the catch has already
                // fallen back to the default location.
                allowFlip = true;
            }
        } else {
            allowFlip = true;
        }

        // Alerts are on unless disabled, and their absence counts as enabled. FLAG_NO_CREATE makes
        // getBroadcast return null when no matching PendingIntent exists, which shows the alarm is
        // not scheduled.
        if (spPrefs.getBoolean(getString(R.string.preference_settings_alerts_active_key), true)) {
            if (spPrefs.getBoolean(getString(R.string.preference_settings_notification_active_key), true)) {
                Intent alarmNotificationIntent = new Intent(WelcomeActivity.this, NotificationReceiver.class);
                boolean alarmNotificationIsOn = (PendingIntent.getBroadcast(this, 0, alarmNotificationIntent, PendingIntent.FLAG_NO_CREATE) != null);
                if (!alarmNotificationIsOn) {
                    BootReceiver.createNotificationAlert(getApplicationContext());
                }
            }

            // Request codes 0, 1 and 2 make three distinct PendingIntents. Here 1 and 2 both
            // target ReminderAlertReceiver, and each missing one triggers
            // BootReceiver.createReminderAlert.
            Intent alarmReminder1Intent = new Intent(WelcomeActivity.this, ReminderAlertReceiver.class);
            boolean alarmReminder1IsOn = (PendingIntent.getBroadcast(this, 1, alarmReminder1Intent, PendingIntent.FLAG_NO_CREATE) != null);
            if (!alarmReminder1IsOn) {
                BootReceiver.createReminderAlert(getApplicationContext());
            }

            Intent alarmReminder2Intent = new Intent(WelcomeActivity.this, ReminderAlertReceiver.class);
            boolean alarmReminder2IsOn = (PendingIntent.getBroadcast(this, 2, alarmReminder2Intent, PendingIntent.FLAG_NO_CREATE) != null);
            if (!alarmReminder2IsOn) {
                BootReceiver.createReminderAlert(getApplicationContext());
            }
        }

        Button button = findViewById(R.id.startButton);
        startFlipper = findViewById(R.id.flipper_start);
        button.setOnClickListener(this);

        // Read the data versions from the manifest meta-data
        ApplicationInfo applicationInfo;

        // Reset before the lookup, so a failed lookup leaves it null and LoadCsvs skips every
        // table.
        bundle = null;
        try {
            applicationInfo = getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            bundle = applicationInfo.metaData;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        // Must be set before LoadCsvs starts, because loadAndUpdate reads it on the background
        // thread.
        versionPreference = getSharedPreferences(getString(R.string.preference_version_key), Context.MODE_PRIVATE);

        LoadCsvs loadCsvs = new LoadCsvs();
        // doInBackground runs off the main thread. onPostExecute runs back on it.
        loadCsvs.execute();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE: {
                // The restart dialog appears whatever the grant outcome was, since grantResults is
                // not checked.
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setMessage("AgRiDOC app will now restart.")
                        .setPositiveButton(R.string.action_ok, (dialog, which) -> {
                            Intent i = getBaseContext().getPackageManager()
                                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i); //restart our app
                            // Ending the process after launching the launcher intent makes the app
                            // start again in a fresh process.
                            System.exit(0); //terminate current instance of app
                        })
                        .create();

                alertDialog.show();
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Loads the five table groups in order. Each call to loadAndUpdate opens and ends its own
     * transaction, so a failure in one group does not stop the groups after it.
     */
    private class LoadCsvs extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            if (bundle != null) {
                loadAndUpdate("seeds_version",
                        "SEEDS_VERSION",
                        Seed.class,
                        () -> {
                            // Seed loads first, then SeedData, both inside the transaction for
                            // SEEDS_VERSION. SeedData is therefore reloaded only when that version
                            // changes, or on the first run.
                            WelcomeActivity.this.seedLoader();
                            WelcomeActivity.this.seedDataLoader();
                            return 0;
                        }
                );
                loadAndUpdate("keycheck_version",
                        "KEYCHECK_VERSION",
                        KeyCheck.class,
                        () -> {
                            WelcomeActivity.this.loadKeyChecks();
                            return 0;
                        }
                );
                loadAndUpdate("wr_version",
                        "WR_VERSION",
                        WaterRecommendation.class,
                        () -> {
                            WelcomeActivity.this.loadWaterRecommendations();
                            return 0;
                        }
                );
                loadAndUpdate("pdr_version",
                        "PDR_VERSION",
                        PDRecommendation.class,
                        () -> {
                            WelcomeActivity.this.loadPdRecommendations();
                            return 0;
                        }
                );
                loadAndUpdate("nmr_version",
                        "NMR_VERSION",
                        NMRecommendation.class,
                        () -> {
                            WelcomeActivity.this.loadNutrientRecommendations();
                            return 0;
                        }
                );
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the UI thread after every table check. The flipper advances only if onCreate
            // set allowFlip.
            if (allowFlip) {
                startFlipper.showNext();
            }
        }
    }
}
