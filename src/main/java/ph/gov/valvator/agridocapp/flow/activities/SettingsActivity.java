/*
 * Runs the app's settings screen. It saves the alert switches and times to a private preferences
 * file and asks BootReceiver to schedule or cancel the matching alarms. It also lets the user pick
 * a database folder and then restart the app, exports the local SQLite tables to an .xls workbook
 * on a worker thread, and handles Firebase sign-in, sign-out and account deletion. onCreate binds
 * the views and sends every click to onClick and every switch change to onCheckedChanged, then
 * fills the UI through refreshActiveSwitch and refreshTime. An export runs onClick, then
 * exportTables, then createSheet, then getColumns and insertItemToSheet, all sharing the workbook
 * field.
 */
package ph.gov.valvator.agridocapp.flow.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.ActiveAndroid;
import com.codetroopers.betterpickers.timepicker.TimePickerBuilder;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SignUpEvent;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.ErrorCodes;
import com.firebase.ui.auth.IdpResponse;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import de.psdev.licensesdialog.LicensesDialogFragment;
import de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20;
import de.psdev.licensesdialog.licenses.BSD3ClauseLicense;
import de.psdev.licensesdialog.licenses.GnuGeneralPublicLicense20;
import de.psdev.licensesdialog.licenses.License;
import de.psdev.licensesdialog.licenses.MITLicense;
import de.psdev.licensesdialog.model.Notice;
import de.psdev.licensesdialog.model.Notices;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lib.folderpicker.FolderPicker;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.ClientAnchor;

import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.flow.receivers.BootReceiver;
import ph.gov.valvator.agridocapp.flow.views.widgets.ColoredSnackbar;
import ph.gov.valvator.agridocapp.sources.FirestoreSync;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Acts as the click and checked-change listener for all its own rows and switches, so both
 * callbacks dispatch on the view id.
 */
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener,
                                                                   CompoundButton.OnCheckedChangeListener {
    /**
     * Bound to the main looper so the export worker thread can post its dialog and snackbar
     * updates back to the UI thread.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Written as the database name when the user resets the location, and used as the fallback
     * when no name has been saved.
     */
    private final String DEFAULT = "default";
    /**
     * Request code for the storage permission prompt; both the folder picker and the export ask
     * with it, and onRequestPermissionsResult matches it.
     */
    private final int MY_PERMISSION_REQUEST_STORAGE = 74;
    /**
     * Request code for the folder picker; onActivityResult reads the chosen path only when the
     * result carries this code.
     */
    private final int FOLDERPICKER_CODE = 448;
    /**
     * Clickable rows, each registered to this activity in onCreate and told apart by id in
     * onClick.
     */
    private RelativeLayout mNotificationTimeButton, mBeforeDayTimeButton, mOnDayTimeButton,
                           mLegalButton, mAboutButton, mDBLocButton, mSignOutButton, mTacButton, mQrButton,
                           mExportButton, mPpButton, mSignInButton, mDeleteAcctButton;
    /**
     * The first switch is the master; the other three are disabled and shown off while it is off.
     */
    private SwitchCompat mAlertActiveSwitch, mNotificationSwitch, mBeforeDayAlertSwitch, mOnDayAlertSwitch;
    private TextView mNotificationTimeText, mDayBeforeTimeText, mOnDayTimeText, mLocationText;
    /**
     * The settings preferences file, opened in onCreate before any refresh method reads from it.
     */
    private SharedPreferences mSharedPreferences;
    /**
     * Read once in onCreate. It is null when no one is signed in, and then the QR row is hidden,
     * so onClick only reads the uid when a user exists.
     */
    private FirebaseUser mUser;

    /**
     * Created fresh for each export in onClick, filled by the worker thread and closed by
     * exportTables, so one instance serves a single export only.
     */
    private HSSFWorkbook workbook;
    /**
     * Progress dialog for the current export; it is dismissed on the main thread after success or
     * failure.
     */
    private ProgressDialog dlg;

    /**
     * Writes the column names into row 0 as the header, then fills the data rows from row 1 down.
     * For a table with columns id and name, cell A1 gets "id" and B1 gets "name".
     */
    private void createSheet(String table, HSSFSheet sheet) {
        //1st row
        HSSFRow headerRow = sheet.createRow(0);
        ArrayList<String> columnNames = getColumns(table);
        //Create header cells with the column names
        for (int j = 0; j < columnNames.size(); j++) {
            HSSFCell cell = headerRow.createCell(j);
            HSSFRichTextString richString = new HSSFRichTextString("" + columnNames.get(j));
            cell.setCellValue(richString);
        }
        // Passes the same column list so every data row is exactly as wide as the header.
        insertItemToSheet(table, sheet, columnNames);
    }

    /**
     * Asks FirebaseUI to delete the signed-in account. On success it shows a toast and then wipes
     * all app data. If Firebase needs a recent login, it offers sign-in instead, and the user must
     * tap delete again afterwards.
     */
    private void deleteAcct() {
        AuthUI.getInstance()
                .delete(this)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        Toast.makeText(SettingsActivity.this, "Account deletion successful. App will close and delete your data now.", Toast.LENGTH_SHORT).show();

                        // The 3000 ms delay gives the toast time to show before the data wipe
                        // runs.
                        new Handler().postDelayed(() -> {
                            // API 19 and up wipe the app through
                            // ActivityManager.clearApplicationUserData; older devices run the
                            // shell command "pm clear" on the package.
                            if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
                                ((ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE)).clearApplicationUserData();
                            } else {
                                Runtime runtime = Runtime.getRuntime();
                                try {
                                    runtime.exec("pm clear " + getApplicationContext().getPackageName());
                                } catch (IOException e) { }
                            }
                        }, 3000);

                    } else {
                        // Firebase raises this when the last sign-in is too old for a sensitive
                        // operation; the dialog's OK button starts signIn.
                        if (task.getException() instanceof FirebaseAuthRecentLoginRequiredException) {
                            new AlertDialog.Builder(this)
                                    .setTitle("You need to re-authenticate to delete your account")
                                    .setMessage("Sign-in then click this option again within 5 minutes of signing in.")
                                    .setNegativeButton(R.string.action_cancel,
                                            (d, which) -> {
                                                d.dismiss();
                                            })
                                    .setPositiveButton(R.string.action_ok,
                                            (d, which) -> {
                                                signIn();
                                            })
                                    .show();
                        } else {
                            Toast.makeText(SettingsActivity.this, "Account deletion failed. Try again later.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Makes one sheet per table, named after the table, then writes the whole workbook to
     * exportPath/fileName. Any exception from the database, POI or file system reaches the caller,
     * which shows the failure snackbar.
     */
    private void exportTables(List<String> tables, String exportPath, String fileName) throws Exception {

        for (int i = 0; i < tables.size(); i++) {
            // android_metadata is the locale table that Android adds to SQLite databases, so it is
            // never exported.
            if (!tables.get(i).equals("android_metadata")) {
                HSSFSheet sheet = workbook.createSheet(tables.get(i));
                createSheet(tables.get(i), sheet);
            }
        }

        File filePath = new File(exportPath);
        // mkdir creates only the last folder level, so the parent directory must already exist.
        if (!filePath.exists())
            filePath.mkdir();

        File file = new File(exportPath + File.separator + fileName);

        FileOutputStream fileOutPutStream = new FileOutputStream(file);
        workbook.write(fileOutPutStream);
        fileOutPutStream.flush();
        fileOutPutStream.close();
        // Closing the workbook ends its use, which is why onClick builds a new HSSFWorkbook before
        // each export.
        workbook.close();
    }

    private ArrayList<String> getColumns(String table) {
        ArrayList<String> columns = new ArrayList<String>();
        Cursor dbCursor = ActiveAndroid.getDatabase().rawQuery("PRAGMA table_info(" + table + ")", null);
        while (dbCursor.moveToNext()) {
            columns.add(dbCursor.getString(dbCursor.getColumnIndex("name")));
        }
        dbCursor.close();
        return columns;
    }

    /**
     * Copies every row of the table into the sheet, starting at sheet row 1 below the header.
     * Text-like values become rich-text cells. BLOB values become JPEG pictures laid over their
     * cell through the one drawing patriarch the sheet gets.
     */
    private void insertItemToSheet(String table, HSSFSheet sheet, ArrayList<String> columnNames) {
        HSSFPatriarch drawing = sheet.createDrawingPatriarch();
        Cursor fetch = ActiveAndroid.getDatabase().rawQuery("select * from " + table, null);
        // On an empty table moveToFirst leaves the cursor after the last row, so the loop never
        // runs and the sheet keeps only its header.
        fetch.moveToFirst();
        int row = 1;
        while (!fetch.isAfterLast()) {
            HSSFRow sheetRow = sheet.createRow(row);
            for (int j = 0; j < columnNames.size(); j++) {
                HSSFCell cell = sheetRow.createCell(j);
                if(fetch.getType(j) == Cursor.FIELD_TYPE_BLOB) {
                    // The anchor runs from column j, row `row` to column j+1, row `row`+1 with
                    // zero offsets, covering exactly that one cell. A blob in column 3 of sheet
                    // row 2 spans columns 3 to 4 and rows 2 to 3.
                    HSSFClientAnchor anchor = new HSSFClientAnchor(0, 0, 0, 0, (short) j, row, (short) (j + 1), row + 1);
                    // The picture stays anchored to its cell and is resized along with it.
                    anchor.setAnchorType(ClientAnchor.AnchorType.DONT_MOVE_DO_RESIZE);
                    // addPicture stores the bytes in the workbook and returns the index that
                    // createPicture uses; the bytes are always declared as JPEG.
                    drawing.createPicture(anchor, workbook.addPicture(fetch.getBlob(j), HSSFWorkbook.PICTURE_TYPE_JPEG));
                } else {
                    HSSFRichTextString richString = new HSSFRichTextString(fetch.getString(j));
                    cell.setCellValue(richString);
                }
            }
            // Keeps the sheet row index one ahead of the cursor position, because row 0 holds the
            // header.
            row++;
            fetch.moveToNext();
        }
        fetch.close();
    }

    /**
     * Sets the master switch from preferences, defaulting to on. When it is on, the three child
     * switches are enabled and loaded from their own saved values. When it is off, they are shown
     * unchecked and disabled while their stored values stay as they were, so turning the master
     * back on restores them.
     */
    private void refreshActiveSwitch() {
        // The master is set first so that any child listener fired by the setChecked calls below
        // sees the master's new state.
        mAlertActiveSwitch.setChecked(mSharedPreferences.getBoolean(getString(R.string.preference_settings_alerts_active_key), true));
        if (mAlertActiveSwitch.isChecked()) {
            mNotificationSwitch.setEnabled(true);
            mBeforeDayAlertSwitch.setEnabled(true);
            mOnDayAlertSwitch.setEnabled(true);

            mNotificationSwitch.setChecked(mSharedPreferences.getBoolean(getString(R.string.preference_settings_notification_active_key), true));
            mBeforeDayAlertSwitch.setChecked(mSharedPreferences.getBoolean(getString(R.string.preference_settings_day_before_active_key), true));
            mOnDayAlertSwitch.setChecked(mSharedPreferences.getBoolean(getString(R.string.preference_settings_on_day_active_key), true));
        } else {
            // These calls fire the child listeners, but those return without writing because the
            // master is already unchecked, so the children's saved preferences survive.
            mNotificationSwitch.setChecked(false);
            mBeforeDayAlertSwitch.setChecked(false);
            mOnDayAlertSwitch.setChecked(false);

            mNotificationSwitch.setEnabled(false);
            mBeforeDayAlertSwitch.setEnabled(false);
            mOnDayAlertSwitch.setEnabled(false);
        }
    }

    /**
     * Shows a stored time of day as "hh:mm a", for example 14:30 as "02:30 PM". A missing
     * notification time falls back to 0, which prints epoch midnight in the device's zone, such as
     * "08:00 AM" at UTC+8. The two reminder keys fall back to millisecond values parsed from
     * string resources, and any other key falls back to 0.
     */
    private void refreshTime(TextView textView, int prefString) {
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        long fallback = 0;
        if (prefString == R.string.preference_settings_alerts_time_key) {
            fallback = 0;
        } else if (prefString == R.string.preference_settings_on_day_time_key) {
            // Long.parseLong throws NumberFormatException if the resource holds anything but an
            // integer.
            fallback = Long.parseLong(getString(R.string.default_today_alert_time));
        } else if (prefString == R.string.preference_settings_day_before_time_key) {
            fallback = Long.parseLong(getString(R.string.default_tomorrow_alert_time));
        }
        textView.setText(sdf.format(mSharedPreferences.getLong(getString(prefString), fallback)));
    }

    /**
     * Shows a confirmation dialog that cannot be cancelled. Yes relaunches the launcher activity
     * as a new, cleared task and ends the current process; No only closes the dialog.
     */
    private void restartApp() {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.prompt_restart))
                .setCancelable(false)
                .setPositiveButton(R.string.action_yes, (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    Intent launchIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(launchIntent);
                    // Ending the process makes the relaunched task start in a fresh process
                    // instead of reusing this one's state.
                    System.exit(0);
                })
                .setNegativeButton(R.string.action_no, (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                })
                .create()
                .show();
    }

    /**
     * Launches the FirebaseUI sign-in screen with email, Google and Facebook providers and Smart
     * Lock credential saving turned on.
     */
    private void signIn() {
        Intent intent = AuthUI.getInstance()
                                .createSignInIntentBuilder()
                                .setIsSmartLockEnabled(true, true)
                                .setTheme(R.style.FullscreenTheme)
                                .setAvailableProviders(
                                        Arrays.asList(
                                                new AuthUI.IdpConfig.EmailBuilder().build(),
                                                new AuthUI.IdpConfig.GoogleBuilder().build(),
                                                new AuthUI.IdpConfig.FacebookBuilder().build()))
                                .build();

        // The literal 442 must match the request code that onActivityResult checks for the sign-in
        // result.
        startActivityForResult(intent, 442);
    }

    /**
     * Wraps the base context with Calligraphy so the views this activity inflates get its custom
     * fonts; this has to happen before onCreate inflates the layout.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(base));
    }

    public void createLicenceDialog() {
        final Notices notices = new Notices();
        notices.addNotice(new Notice("Android", "", "Copyright (C) 2014 The Android Open Source Project", new GnuGeneralPublicLicense20()));
        notices.addNotice(new Notice("ActiveAndroid", "", "Copyright (C) 2010 Sam Rivera", new GnuGeneralPublicLicense20()));
        notices.addNotice(new Notice("android-betterpickers", "", "Copyright 2013 Lee Hartman, Code-Troopers", new GnuGeneralPublicLicense20()));
        notices.addNotice(new Notice("MaterialDrawer", "", "Copyright 2016 Dana Whitfield", new GnuGeneralPublicLicense20()));
        notices.addNotice(new Notice("TapTargetView", "", "Copyright 2016 Keepsafe Software Inc.", new GnuGeneralPublicLicense20()));
        notices.addNotice(new Notice("Fresco", "", "Copyright (c) 2015-present, Facebook, Inc. All rights reserved.", new BSD3ClauseLicense()));
        notices.addNotice(new Notice("material-intro", "", "Copyright (c) 2017 Noel Castillo", new MITLicense()));
        notices.addNotice(new Notice("CarouselView", "", "Copyright 2016 Robin Avery.", new GnuGeneralPublicLicense20()));
        notices.addNotice(new Notice("ParkedTextView", "", "Copyright (c) 2015 Casey Morgan", new MITLicense()));
        notices.addNotice(new Notice("android-folder-picker-library", "", "Copyright 2017 Taylor Brooks", new GnuGeneralPublicLicense20()));
        notices.addNotice(new Notice("Android PdfViewer", "", "Copyright 2016 Jamie Collins", new ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("Material-Calendar-View", "", "Copyright 2017 Applandeo sp. z o.o.", new ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("Apache POI", "", "Copyright 2012-2017, The Apache Software Foundation.", new ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("Calligraphy", "", "Copyright 2013 Morgan Ellis", new ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("FirebaseUI-Android", "", "", new ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("PDF-Generator", "", "Copyright 2019 Riley Santos", new ApacheSoftwareLicense20()));
        // Uses the inner FacebookPlatformLicense, which returns its text from a string literal.
        notices.addNotice(new Notice("facebook-android-sdk", "", "Copyright (c) 2014-present, Facebook, Inc. All rights reserved.", new FacebookPlatformLicense()));

        // With full license text turned off the dialog shows each license's summary;
        // FacebookPlatformLicense returns its full text as the summary.
        new LicensesDialogFragment.Builder(this)
                .setNotices(notices)
                .setShowFullLicenseText(false)
                .setIncludeOwnLicense(true)
                .build()
                .show(getSupportFragmentManager(), null);
    }

    /**
     * Handles two results. A folder-picker result saves the chosen path as the database name and
     * offers a restart. A sign-in result (442) loads or creates the user's Firestore profile, logs
     * the event and moves on to FarmActivity. Any other request code is passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FOLDERPICKER_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // A successful folder-picker result carries the chosen directory path in the
                // "data" extra.
                String dbName = data.getExtras().getString("data");
                mSharedPreferences.edit()
                                    .putString(getString(R.string.preference_settings_database_name), dbName)
                                    .apply();

                mLocationText.setText(dbName);
                restartApp();
            }
        } else if (requestCode == 442) {
            // The response is null when the user backed out of sign-in; then neither branch below
            // shows anything.
            IdpResponse response = IdpResponse.fromResultIntent(data);
            if (resultCode == Activity.RESULT_OK) {
                FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
                if (currentUser != null) {
                    FirestoreSync.getInstance().getUserProfile();
                    FirebaseFirestore db = FirebaseFirestore.getInstance();
                    // Profiles live in the Firestore "users" collection, keyed by the Firebase
                    // uid.
                    db.collection("users").document(currentUser.getUid())
                            .get()
                            .addOnCompleteListener(task -> {
                                if (task.isSuccessful()) {
                                    DocumentSnapshot document = task.getResult();
                                    if (document.exists()) {
                                        // The user has an existing profile, so it goes to
                                        // FirestoreSync.
                                        FirestoreSync.getInstance().onUserDataAdded(document);

                                        // The flags go to a separate preferences file named by
                                        // preference_first_use_key, not the settings file.
                                        SharedPreferences syncLocalPrefs = getSharedPreferences(getString(R.string.preference_first_use_key), Context.MODE_PRIVATE);

                                        // Five flags are set to false here, each through its own
                                        // editor and apply call.
                                        syncLocalPrefs.edit().putBoolean(getString(R.string.preference_first_use_farm_key), false).apply();
                                        syncLocalPrefs.edit().putBoolean(getString(R.string.preference_first_use_add_farm_save_key), false).apply();
                                        syncLocalPrefs.edit().putBoolean(getString(R.string.preference_first_use_add_farm_key), false).apply();
                                        syncLocalPrefs.edit().putBoolean(getString(R.string.preference_first_use_crop_key), false).apply();
                                        syncLocalPrefs.edit().putBoolean(getString(R.string.preference_first_use_add_crop_key), false).apply();
                                    } else {
                                        // Writing an empty map creates a document with no fields,
                                        // so the next sign-in finds an existing profile.
                                        Map<String, Object> emptyProfile = new HashMap<>();
                                        db.collection("users").document(currentUser.getUid())
                                                .set(emptyProfile);
                                    }
                                }

                                // Runs on every completion of the read, successful or not, so the
                                // success event, toast and navigation also happen after a failed
                                // read.
                                Answers.getInstance().logSignUp(new SignUpEvent()
                                        .putSuccess(true)
                                        .putCustomAttribute("userType", response.isNewUser() ? "new" : "old")
                                        .putMethod(response.getProviderType()));
                                Toast.makeText(this, "Sign in successful!", Toast.LENGTH_SHORT).show();
                                // Opens FarmActivity and finishes this screen, so Back does not
                                // return here after signing in.
                                startActivity(new Intent(this, FarmActivity.class));
                                finish();
                            })
                            .addOnFailureListener(e ->
                                    Answers.getInstance().logSignUp(new SignUpEvent()
                                            .putSuccess(false)
                                            .putMethod(response.getProviderType())));
                }
            } else if (response != null) {
                // A network failure gets its own message, and the early return keeps the generic
                // message below from also appearing.
                if (response.getError().getErrorCode() == ErrorCodes.NO_NETWORK) {
                    Toast.makeText(this, "Error connecting. Please try again later.", Toast.LENGTH_SHORT).show();
                    return;
                }

                Toast.makeText(this, "Failed. Please try again later.", Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Saves the changed switch and reschedules or cancels its alarm through BootReceiver. Alarm
     * ids are 0 for the notification, 1 for the day-before reminder and 2 for the on-day reminder.
     * The child switches act only while the master is checked.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        switch (compoundButton.getId()) {
            case R.id.switch_alerts_active:
                mSharedPreferences.edit()
                        .putBoolean(getString(R.string.preference_settings_alerts_active_key), b)
                        .apply();

                // Re-syncs the child switches. setChecked with an unchanged state does not fire
                // the listener again, so this does not loop.
                refreshActiveSwitch();

                if (b) {
                    // The daily notification is rescheduled only if its own preference is on; the
                    // reminder alert is rescheduled unconditionally.
                    if (mSharedPreferences.getBoolean(getString(R.string.preference_settings_notification_active_key), true))
                        BootReceiver.createNotificationAlert(getApplicationContext());
                    BootReceiver.createReminderAlert(getApplicationContext());
                } else {
                    // With the master off, all three alarm ids are cancelled while the children's
                    // saved preferences stay untouched.
                    BootReceiver.cancelNotificationAlert(getApplicationContext(), 0);
                    BootReceiver.cancelNotificationAlert(getApplicationContext(), 1);
                    BootReceiver.cancelNotificationAlert(getApplicationContext(), 2);
                }

                break;
            case R.id.switch_notifications_active:
                // This guard also skips the writes caused when refreshActiveSwitch unchecks the
                // children.
                if (mAlertActiveSwitch.isChecked()) {
                    mSharedPreferences.edit()
                            .putBoolean(getString(R.string.preference_settings_notification_active_key), b)
                            .apply();

                    refreshActiveSwitch();

                    if (b) {
                        BootReceiver.createNotificationAlert(getApplicationContext());
                    } else {
                        BootReceiver.cancelNotificationAlert(getApplicationContext(), 0);
                    }
                }

                break;
            case R.id.switch_day_before_active:
                if (mAlertActiveSwitch.isChecked()) {
                    mSharedPreferences.edit()
                            .putBoolean(getString(R.string.preference_settings_day_before_active_key), b)
                            .apply();

                    refreshActiveSwitch();

                    if (b) {
                        // The day-before and on-day switches both schedule through
                        // createReminderAlert but cancel separate ids, 1 and 2.
                        BootReceiver.createReminderAlert(getApplicationContext());
                    } else {
                        BootReceiver.cancelNotificationAlert(getApplicationContext(), 1);
                    }
                }

                break;
            case R.id.switch_on_day_active:
                if (mAlertActiveSwitch.isChecked()) {
                    mSharedPreferences.edit()
                            .putBoolean(getString(R.string.preference_settings_on_day_active_key), b)
                            .apply();

                    refreshActiveSwitch();

                    if (b) {
                        BootReceiver.createReminderAlert(getApplicationContext());
                    } else {
                        BootReceiver.cancelNotificationAlert(getApplicationContext(), 2);
                    }
                }

                break;
        }
    }

    /**
     * Dispatches on the view id: three time pickers, the license, about, privacy and terms
     * dialogs, database location, export, the account actions and copying the user id.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_notification_time:
                new TimePickerBuilder()
                        .setFragmentManager(getSupportFragmentManager())
                        .setStyleResId(R.style.BetterPickersDialogFragment_Light)
                        .addTimePickerDialogHandler((reference, hourOfDay, minute) -> {
                            // Only the hour and minute matter: the date fields are set to year 0,
                            // month 0, day 0, and seconds and milliseconds are kept from the
                            // current moment. Picking 7:05 stores a value that refreshTime shows
                            // as "07:05 AM".
                            Calendar calendar = Calendar.getInstance();
                            calendar.set(0, 0, 0);
                            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            calendar.set(Calendar.MINUTE, minute);

                            mSharedPreferences.edit()
                                    .putLong(getString(R.string.preference_settings_alerts_time_key), calendar.getTimeInMillis())
                                    .apply();

                            refreshTime(mNotificationTimeText, R.string.preference_settings_alerts_time_key);
                            // The notification alarm is rescheduled only when both the master and
                            // the notification preference are on, each defaulting to true.
                            if (mSharedPreferences.getBoolean(getString(R.string.preference_settings_alerts_active_key), true)
                                    && mSharedPreferences.getBoolean(getString(R.string.preference_settings_notification_active_key), true))
                                BootReceiver.createNotificationAlert(getApplicationContext());
                        })
                        .show();

                break;
            case R.id.button_day_before_time:
                new TimePickerBuilder()
                        .setFragmentManager(getSupportFragmentManager())
                        .setStyleResId(R.style.BetterPickersDialogFragment_Light)
                        .addTimePickerDialogHandler((reference, hourOfDay, minute) -> {
                            Calendar calendar = Calendar.getInstance();
                            calendar.set(0, 0, 0);
                            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            calendar.set(Calendar.MINUTE, minute);

                            mSharedPreferences.edit()
                                    .putLong(getString(R.string.preference_settings_day_before_time_key), calendar.getTimeInMillis())
                                    .apply();

                            refreshTime(mDayBeforeTimeText, R.string.preference_settings_day_before_time_key);
                            // The reminder is rescheduled whenever the master is on, whatever the
                            // day-before switch shows.
                            if (mSharedPreferences.getBoolean(getString(R.string.preference_settings_alerts_active_key), true))
                                BootReceiver.createReminderAlert(getApplicationContext());
                        })
                        .show();

                break;
            case R.id.button_on_day_time:
                new TimePickerBuilder()
                        .setFragmentManager(getSupportFragmentManager())
                        .setStyleResId(R.style.BetterPickersDialogFragment_Light)
                        .addTimePickerDialogHandler((reference, hourOfDay, minute) -> {
                            Calendar calendar = Calendar.getInstance();
                            calendar.set(0, 0, 0);
                            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            calendar.set(Calendar.MINUTE, minute);

                            mSharedPreferences.edit()
                                    .putLong(getString(R.string.preference_settings_on_day_time_key), calendar.getTimeInMillis())
                                    .apply();

                            refreshTime(mOnDayTimeText, R.string.preference_settings_on_day_time_key);
                            if (mSharedPreferences.getBoolean(getString(R.string.preference_settings_alerts_active_key), true))
                                BootReceiver.createReminderAlert(getApplicationContext());
                        })
                        .show();

                break;
            case R.id.button_legal:
                createLicenceDialog();
                break;
            // OK opens the folder picker once storage permission is held. Otherwise, on API 23 and
            // up, it only requests the permission, and the user taps again after the grant toast.
            // Reset stores DEFAULT and offers a restart.
            case R.id.button_db_loc:
                new AlertDialog.Builder(this)
                        .setMessage(R.string.prompt_pick_dir)
                        .setPositiveButton(R.string.action_ok, (d, i) -> {
                            Intent intent = new Intent(this, FolderPicker.class);
                            intent.putExtra("landscape", true);

                            // Below API 23 the permission is granted at install time, so this
                            // check falls through to the picker.
                            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            MY_PERMISSION_REQUEST_STORAGE);
                            } else {
                                startActivityForResult(intent, FOLDERPICKER_CODE);
                            }

                            d.dismiss();
                        })
                        .setNegativeButton(R.string.action_cancel, (d, i) -> {
                            d.dismiss();
                        })
                        .setNeutralButton(R.string.action_reset, (d, i) -> {
                            mSharedPreferences.edit()
                                    .putString(getString(R.string.preference_settings_database_name), DEFAULT)
                                    .apply();

                            d.dismiss();

                            mLocationText.setText(DEFAULT);

                            restartApp();
                        })
                        .create().show();
                break;
            case R.id.button_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            // Exports a fixed list of ten tables to an .xls file under "exports" in external
            // storage. The file is named with the pattern dd-MM-yyyy-hh-mm-ss.
            case R.id.button_export:
                ArrayList<String> tables = new ArrayList<>();
                tables.add("farms");
                tables.add("crops");
                tables.add("coordinates");
                tables.add("polygons");
                tables.add("crop_record_harvest");
                tables.add("crop_record_multi");
                tables.add("crop_record_seed");
                tables.add("crop_records");
                tables.add("notes");
                tables.add("images");

                // Requests the permission only on API 23 and up; older versions go straight to the
                // export branch. After a grant the user must tap export again.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            MY_PERMISSION_REQUEST_STORAGE);
                } else {
                    dlg = new ProgressDialog(this);
                    dlg.setTitle("Exporting");
                    dlg.show();

                    // A fresh workbook is needed because exportTables closes the previous one.
                    workbook = new HSSFWorkbook();

                    // Database reads and the file write run off the UI thread; every UI change
                    // goes back through the main-looper handler.
                    new Thread(() -> {
                        String filePath = Environment.getExternalStorageDirectory().toString() + File.separator +
                                "exports" + File.separator;
                        // The timestamp is taken when the worker starts, so two exports within the
                        // same second write to the same file name.
                        String fileName = new SimpleDateFormat("dd-MM-yyyy-hh-mm-ss").format(new Date()) + ".xls";

                        try {
                            exportTables(tables, filePath, fileName);

                            handler.post(() -> {
                                dlg.dismiss();

                                Snackbar sc = Snackbar.make(findViewById(R.id.settings_parent), "Exported to "
                                        + filePath + fileName, Snackbar.LENGTH_LONG);
                                ColoredSnackbar.successSnackbar(sc, this);
                                sc.setAction("Open Containing Folder.", c -> {
                                    // The folder URI is offered to apps that accept the
                                    // "resource/folder" type. If none resolves, a warning snackbar
                                    // tells the user where the file is.
                                    Uri selectedUri = Uri.parse(filePath);
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(selectedUri, "resource/folder");

                                    if (intent.resolveActivityInfo(getPackageManager(), 0) != null) {
                                        startActivity(Intent.createChooser(intent, "Open Folder"));
                                    } else {
                                        Snackbar s = Snackbar.make(findViewById(R.id.settings_parent),
                                                "No file explorer application found. " +
                                                        "Please manually navigate to \"internalStorage/exports\" folder.",
                                                Snackbar.LENGTH_LONG);
                                        ColoredSnackbar.warningSnackbar(s, this);
                                        s.show();
                                    }
                                });
                                sc.show();
                            });
                        } catch (Exception e) {
                            handler.post(() -> {
                                dlg.dismiss();

                                e.printStackTrace();

                                Snackbar sc = Snackbar.make(findViewById(R.id.settings_parent), "Export failed.",
                                        Snackbar.LENGTH_SHORT);
                                ColoredSnackbar.dangerSnackbar(sc, this);
                                sc.show();
                            });
                        }
                    }).start();
                }
                break;
            case R.id.button_pp:
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.text_pp_title))
                        .setMessage(getString(R.string.app_pp))
                        .setPositiveButton(R.string.action_ok, (d, i) -> {
                            d.dismiss();
                        })
                        .create()
                        .show();
                break;
            case R.id.button_acct_sign_in:
                signIn();
                break;
            // After the FirebaseUI sign-out completes, whatever its outcome, this wipes all app
            // data the same way deleteAcct does and finishes the activity.
            case R.id.button_acct_sign_out:
                new AlertDialog.Builder(this)
                        .setTitle("Sign out")
                        .setMessage("Are you sure you want to sign out? Signing out will remove all your data on this device.")
                        .setPositiveButton(R.string.action_yes,
                                (d, i) -> {
                                    AuthUI.getInstance()
                                            .signOut(this)
                                            .addOnCompleteListener(task -> {
                                                d.dismiss();

                                                if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
                                                        ((ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE)).clearApplicationUserData();
                                                } else {
                                                    Runtime runtime = Runtime.getRuntime();
                                                    try {
                                                        runtime.exec("pm clear " + getApplicationContext().getPackageName());
                                                    } catch (IOException e) { }
                                                }

                                                Toast.makeText(this, "Signed out.", Toast.LENGTH_SHORT).show();
                                                finish();
                                            });
                                })
                        .setNegativeButton(R.string.action_no,
                                (d, w) -> {
                                    d.dismiss();
                                })
                        .show();
                break;
            case R.id.button_acct_delete:
                new AlertDialog.Builder(this)
                        .setTitle("Account deletion")
                        .setMessage("Are you sure you want to delete your account? " +
                                "Account deletion will delete all your data.")
                        .setPositiveButton(R.string.action_yes, (d, i) -> deleteAcct())
                        .setNegativeButton(R.string.action_no, (d, w) -> d.dismiss())
                        .show();
                break;
            // Copies the uid to the clipboard under the label "userId". The row is shown only when
            // mUser is non-null.
            case R.id.button_qr:
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("userId", mUser.getUid()));
                Toast.makeText(SettingsActivity.this, "Code has been copied to your clipboard.", Toast.LENGTH_SHORT).show();
                break;
            case R.id.button_tac:
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.text_tac_title))
                        .setMessage(getString(R.string.app_tac))
                        .setPositiveButton(R.string.action_ok, (d, i) -> {
                            d.dismiss();
                        })
                        .create()
                        .show();
                break;
        }
    }

    /**
     * Binds the views and registers listeners, shows the account rows for the current sign-in
     * state, then loads preferences and fills the switches and time labels. The listeners are
     * attached before refreshActiveSwitch runs, so any switch whose state changes there fires
     * onCheckedChanged. That rewrites the same preference value and may schedule or cancel alarms.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        mUser = FirebaseAuth.getInstance().getCurrentUser();

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.action_settings));
        setSupportActionBar(toolbar);

        // getSupportActionBar is non-null here because setSupportActionBar was called just above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mNotificationTimeButton = findViewById(R.id.button_notification_time);
        mBeforeDayTimeButton = findViewById(R.id.button_day_before_time);
        mOnDayTimeButton = findViewById(R.id.button_on_day_time);
        mLegalButton = findViewById(R.id.button_legal);
        mDBLocButton = findViewById(R.id.button_db_loc);
        mAboutButton = findViewById(R.id.button_about);
        mExportButton = findViewById(R.id.button_export);
        mTacButton = findViewById(R.id.button_tac);
        mPpButton = findViewById(R.id.button_pp);
        mSignOutButton = findViewById(R.id.button_acct_sign_out);
        mDeleteAcctButton = findViewById(R.id.button_acct_delete);
        mSignInButton = findViewById(R.id.button_acct_sign_in);
        mAlertActiveSwitch = findViewById(R.id.switch_alerts_active);
        mNotificationSwitch = findViewById(R.id.switch_notifications_active);
        mBeforeDayAlertSwitch = findViewById(R.id.switch_day_before_active);
        mOnDayAlertSwitch = findViewById(R.id.switch_on_day_active);
        mNotificationTimeText = findViewById(R.id.text_notification_setting_value_time);
        mDayBeforeTimeText = findViewById(R.id.text_day_before_setting_value_time);
        mOnDayTimeText = findViewById(R.id.text_on_day_setting_value_time);
        mQrButton = findViewById(R.id.button_qr);

        mNotificationTimeButton.setOnClickListener(this);
        mBeforeDayTimeButton.setOnClickListener(this);
        mOnDayTimeButton.setOnClickListener(this);
        mLegalButton.setOnClickListener(this);
        mDBLocButton.setOnClickListener(this);
        mAboutButton.setOnClickListener(this);
        mExportButton.setOnClickListener(this);
        mTacButton.setOnClickListener(this);
        mPpButton.setOnClickListener(this);
        mSignOutButton.setOnClickListener(this);
        mDeleteAcctButton.setOnClickListener(this);
        mSignInButton.setOnClickListener(this);
        mAlertActiveSwitch.setOnCheckedChangeListener(this);
        mNotificationSwitch.setOnCheckedChangeListener(this);
        mBeforeDayAlertSwitch.setOnCheckedChangeListener(this);
        mOnDayAlertSwitch.setOnCheckedChangeListener(this);
        mQrButton.setOnClickListener(this);

        // Signed out: hides sign-out, delete and QR. Signed in: hides sign-in, shows the email and
        // renders the uid as a QR code.
        if (mUser == null) {
            mSignOutButton.setVisibility(View.GONE);
            mDeleteAcctButton.setVisibility(View.GONE);
            mQrButton.setVisibility(View.GONE);
        } else {
            mSignInButton.setVisibility(View.GONE);

            TextView v = mSignOutButton.findViewById(R.id.text_acct_value);
            v.setText(mUser.getEmail());

            ImageView image = findViewById(R.id.image_qr);
            image.setVisibility(View.VISIBLE);

            MultiFormatWriter writer = new MultiFormatWriter();
            try {
                // Encodes the uid as a 200 by 200 pixel QR code. On a WriterException the image
                // view stays visible but empty.
                BitMatrix matrix = writer.encode(mUser.getUid(), BarcodeFormat.QR_CODE, 200, 200);
                BarcodeEncoder encoder = new BarcodeEncoder();
                Bitmap bitmap = encoder.createBitmap(matrix);

                image.setImageBitmap(bitmap);
            } catch (WriterException e) {
                e.printStackTrace();
            }

            TextView tv = findViewById(R.id.text_qr);
            tv.setText(mUser.getUid());
        }

        // Must be assigned before refreshActiveSwitch and refreshTime, which both read from it.
        mSharedPreferences = getSharedPreferences(getString(R.string.preference_settings_key), Context.MODE_PRIVATE);

        String dbName = mSharedPreferences.getString(getString(R.string.preference_settings_database_name), DEFAULT);

        mLocationText = mDBLocButton.findViewById(R.id.text_db_loc_value);
        mLocationText.setText(dbName);

        refreshActiveSwitch();

        // Each label gets its own preference key, which also selects its fallback time in
        // refreshTime.
        refreshTime(mNotificationTimeText, R.string.preference_settings_alerts_time_key);
        refreshTime(mOnDayTimeText, R.string.preference_settings_on_day_time_key);
        refreshTime(mDayBeforeTimeText, R.string.preference_settings_day_before_time_key);
    }

    /**
     * A grant only shows a toast; neither the folder picker nor the export is resumed, so the user
     * repeats the action. A denial or an empty result array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permission, @NonNull int[] result) {
        switch (requestCode) {
            case MY_PERMISSION_REQUEST_STORAGE:
                if (result.length > 0
                        && result[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.prompt_can_select_dir, Toast.LENGTH_SHORT).show();
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permission, result);
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Supplies the Facebook Platform License text to the licenses dialog. The URL and version are
     * null, and the summary is the same as the full text.
     */
    class FacebookPlatformLicense extends License {

        @Override
        public String getName() {
            return "Facebook Platform License";
        }

        @Override
        public String getUrl() {
            return null;
        }

        @Override
        public String getVersion() {
            return null;
        }

        @Override
        public String readFullTextFromResources(final Context context) {
            return "You are hereby granted a non-exclusive, worldwide, royalty-free license to use,\ncopy, modify, and distribute this software in source code or binary form for use\nin connection with the web services and APIs provided by Facebook.\n\nAs with any software that integrates with the Facebook platform, your use of\nthis software is subject to the Facebook Developer Principles and Policies\n[http://developers.facebook.com/policy/]. This copyright notice shall be\nincluded in all copies or substantial portions of the software.\n\nTHE SOFTWARE IS PROVIDED \"AS IS\", WITHOUT WARRANTY OF ANY KIND, EXPRESS OR\nIMPLIED, INCLUDING BUT NOT LIMITED TO THE WARRANTIES OF MERCHANTABILITY, FITNESS\nFOR A PARTICULAR PURPOSE AND NONINFRINGEMENT. IN NO EVENT SHALL THE AUTHORS OR\nCOPYRIGHT HOLDERS BE LIABLE FOR ANY CLAIM, DAMAGES OR OTHER LIABILITY, WHETHER\nIN AN ACTION OF CONTRACT, TORT OR OTHERWISE, ARISING FROM, OUT OF OR IN\nCONNECTION WITH THE SOFTWARE OR THE USE OR OTHER DEALINGS IN THE SOFTWARE.";
        }

        @Override
        public String readSummaryTextFromResources(final Context context) {
            return readFullTextFromResources(context);
        }
    }
}
