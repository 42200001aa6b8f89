/*
 * Robolectric tests of the settings screen. They cover the reminder switches and times against the
 * alarms they schedule, the database folder choice across a simulated restart, and the spreadsheet
 * export. They also cover the legal and about texts, and account sign-in, QR code, copying,
 * sign-out and deletion. Private helpers read the shadow AlarmManager's alarms keyed by request
 * code, return the newest dialog after idling, press time-picker keys by their label, and search a
 * view tree depth-first for the first view of a type. Each test builds its own SettingsActivity,
 * after Firestore and the signed-in user are reset.
 */
package ph.gov.valvator.agridocapp.flow.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.firebase.ui.auth.EmailSignInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import lib.folderpicker.FolderPicker;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ph.gov.valvator.agridocapp.AppLauncher;
import ph.gov.valvator.agridocapp.Application;
import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.flow.receivers.NotificationReceiver;
import ph.gov.valvator.agridocapp.flow.receivers.ReminderAlertReceiver;
import ph.gov.valvator.agridocapp.sources.db.models.Farm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * The application context; its AlarmManager holds the alarms that every alarm check reads.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Resets Firestore and signs out before each test, so account state starts empty.
     */
    @Before
    public void setUp() {
        FirebaseFirestore.reset();
        FirebaseAuth.getInstance().signOut();
    }

    /** The scheduled alarms by request code: 0 the daily summary, 1 day before, 2 on the day. */
    private Map<Integer, ShadowAlarmManager.ScheduledAlarm> alarms() {
        // Keyed by the PendingIntent's request code, so two alarms sharing a code would leave only
        // the later one in the map.
        Map<Integer, ShadowAlarmManager.ScheduledAlarm> byCode = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            byCode.put(shadowOf(alarm.operation).getRequestCode(), alarm);
        }
        return byCode;
    }

    private String receiver(ShadowAlarmManager.ScheduledAlarm alarm) {
        // The PendingIntent's saved intent names the receiver class that gets the broadcast when
        // the alarm fires.
        return shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName();
    }

    private static AlertDialog dialog() {
        // Idles first so that a dialog shown by posted work already exists; the cast expects an
        // AppCompat AlertDialog.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(View root, String text) {
        // Only enabled Button views among the touchables are considered, matched on their exact
        // label. The first match is clicked, and the test fails if no enabled key has that label.
        for (View view : root.getTouchables()) {
            if (view instanceof Button && view.isEnabled() && ((Button) view).getText().toString().equals(text)) {
                view.performClick();
                return;
            }
        }
        fail("no key " + text);
    }

    private static void pick(SettingsActivity settings, int button, String[] keys) {
        // The button opens a support DialogFragment tagged "time_dialog". Its keys are pressed in
        // the given order, and then its done button applies the time.
        settings.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
        View picker = ((android.support.v4.app.DialogFragment) settings.getSupportFragmentManager()
                .findFragmentByTag("time_dialog")).getView();
        for (String key : keys) press(picker, key);
        picker.findViewById(com.codetroopers.betterpickers.R.id.done_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Pre-order depth-first search: the root itself is tested first, then each child from left
        // to right. Returns null when nothing matches, and a non-ViewGroup root ends the search at
        // once.
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void drawerOpensSettingsWhoseSwitchesStoreAndSetOrCancelAlarms() {
        // setSelection with fireOnClick true acts like a tap on drawer item 4, which must start
        // SettingsActivity.
        FarmActivity farms = Robolectric.buildActivity(FarmActivity.class).setup().get();
        farms.drawer.setSelection(4L, true);
        Intent open = shadowOf(farms).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();

        // Opening the screen with default preferences alone must leave three alarms scheduled.
        Map<Integer, ShadowAlarmManager.ScheduledAlarm> set = alarms();
        assertEquals(3, set.size());
        assertEquals(NotificationReceiver.class.getName(), receiver(set.get(0)));
        assertEquals(ReminderAlertReceiver.class.getName(), receiver(set.get(1)));
        assertEquals(ReminderAlertReceiver.class.getName(), receiver(set.get(2)));
        // The on-day alarm rings at the default time the screen shows.
        SimpleDateFormat shown = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        // Formatting triggerAtTime as hh:mm a compares only the clock time with the shown text;
        // the date part is not checked here.
        assertEquals(text(settings, R.id.text_on_day_setting_value_time), shown.format(set.get(2).triggerAtTime));
        assertEquals(text(settings, R.id.text_day_before_setting_value_time), shown.format(set.get(1).triggerAtTime));

        // Each switch both stores its flag in the settings preferences and cancels or sets its own
        // alarm; turning off the day-before switch removes only request 1.
        settings.findViewById(R.id.switch_day_before_active).performClick();
        assertFalse(settings.getSharedPreferences(settings.getString(R.string.preference_settings_key), 0)
                .getBoolean(settings.getString(R.string.preference_settings_day_before_active_key), true));
        // Small Integer keys sit in a HashMap in ascending order, so the key set reliably prints
        // as "[0, 2]".
        assertEquals("[0, 2]", alarms().keySet().toString());
        // Turning all three switches off empties the schedule, and turning them back on in reverse
        // order restores all three alarms.
        settings.findViewById(R.id.switch_on_day_active).performClick();
        settings.findViewById(R.id.switch_notifications_active).performClick();
        assertTrue(alarms().isEmpty());
        settings.findViewById(R.id.switch_notifications_active).performClick();
        settings.findViewById(R.id.switch_on_day_active).performClick();
        settings.findViewById(R.id.switch_day_before_active).performClick();
        assertEquals(3, alarms().size());

        // The Alerts master switch cancels every alarm and leaves the on-day switch unchecked and
        // disabled; turning Alerts back on checks that switch again and sets all three alarms.
        settings.findViewById(R.id.switch_alerts_active).performClick();
        assertTrue(alarms().isEmpty());
        SwitchCompat onDay = settings.findViewById(R.id.switch_on_day_active);
        assertFalse(onDay.isChecked() || onDay.isEnabled());

        settings.findViewById(R.id.switch_alerts_active).performClick();
        assertEquals(3, alarms().size());
        assertTrue(onDay.isChecked());

        // With the daily summary off, Alerts off and on again sets only the reminders.
        settings.findViewById(R.id.switch_notifications_active).performClick();
        settings.findViewById(R.id.switch_alerts_active).performClick();
        settings.findViewById(R.id.switch_alerts_active).performClick();
        assertEquals("[1, 2]", alarms().keySet().toString());
    }

    @Test
    public void pickedTimesAreStoredShownAndTheirAlarmsSetAgain() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Each row holds a time button, the text view that shows its time, and the request code of
        // its alarm.
        int[][] rows = {
                {R.id.button_notification_time, R.id.text_notification_setting_value_time, 0},
                {R.id.button_day_before_time, R.id.text_day_before_setting_value_time, 1},
                {R.id.button_on_day_time, R.id.text_on_day_setting_value_time, 2}};
        String[][] keys = {{"7", "3", "0", "PM"}, {"1", "2", "0", "0", "AM"}, {"5", "4", "5", "AM"}};
        // The expected 24-hour times for the typed keys: "7","3","0","PM" gives 19:30,
        // "1","2","0","0","AM" gives 00:00 and "5","4","5","AM" gives 05:45.
        int[][] times = {{19, 30}, {0, 0}, {5, 45}};
        for (int i = 0; i < rows.length; i++) {
            pick(settings, rows[i][0], keys[i]);

            // (h + 11) % 12 + 1 turns the 24-hour hour into the shown 12-hour hour, mapping 19 to
            // 7, 0 to 12 and 5 to 5. The AM or PM suffix is the last key pressed.
            assertEquals(String.format(Locale.getDefault(), "%02d:%02d %s", (times[i][0] + 11) % 12 + 1, times[i][1],
                    keys[i][keys[i].length - 1]), text(settings, rows[i][1]));
            Calendar ring = Calendar.getInstance();
            // The alarm for that row's request code must ring at exactly that local hour and
            // minute.
            ring.setTimeInMillis(alarms().get(rows[i][2]).triggerAtTime);
            assertEquals(times[i][0], ring.get(Calendar.HOUR_OF_DAY));
            assertEquals(times[i][1], ring.get(Calendar.MINUTE));
            // 12:00 AM has passed today, so the first ring is tomorrow.
            assertTrue(ring.getTimeInMillis() > System.currentTimeMillis());
        }

        // While Alerts is off, a picked time is stored but sets no alarm.
        settings.findViewById(R.id.switch_alerts_active).performClick();
        for (int i = 0; i < rows.length; i++) pick(settings, rows[i][0], keys[i]);
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void databaseFolderIsStoredUsedAfterRestartResetAndFallsBackWhenUnwritable() throws Exception {
        // External-storage write permission is granted first. The farmdb folder must not exist
        // yet, because mkdirs returns false when it already does.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File folder = new File(Environment.getExternalStorageDirectory(), "farmdb");
        assertTrue(folder.mkdirs());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.button_db_loc).performClick();
        // The positive button of the location dialog starts the folder picker for a result.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(FolderPicker.class, pick).setup().get();
        ListView folders = find(picker.getWindow().getDecorView(), ListView.class);
        // Clicks the list row whose item equals "farmdb", then the first Button found depth-first
        // in the picker's window.
        for (int i = 0; i < folders.getCount(); i++) {
            if (folders.getItemAtPosition(i).equals("farmdb")) folders.performItemClick(null, i, i);
        }
        find(picker.getWindow().getDecorView(), Button.class).performClick();
        // The picker's result code and intent go back to settings as an activity result. Settings
        // then shows the path, shows the restart prompt, and stores the path under the
        // database-name key.
        shadowOf(settings).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(folder.getPath(), text(settings, R.id.text_db_loc_value));
        assertEquals(settings.getString(R.string.prompt_restart), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        String key = settings.getString(R.string.preference_settings_database_name);
        SharedPreferences prefs = settings.getSharedPreferences(settings.getString(R.string.preference_settings_key), 0);
        assertEquals(folder.getPath(), prefs.getString(key, null));

        // Yes ends the process; the next start runs the Application and the launcher again.
        ((Application) RuntimeEnvironment.getApplication()).onCreate();
        // After Application.onCreate runs again with the stored folder, the open database file
        // must sit directly inside that folder.
        File database = new File(ActiveAndroid.getDatabase().getPath());
        assertEquals(folder, database.getParentFile());
        // Starting the welcome screen and settling Background must leave the database file created
        // and the stored path unchanged.
        AppLauncher.Background background = new AppLauncher.Background();
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        background.settle();
        assertTrue(database.exists());
        assertEquals(folder.getPath(), prefs.getString(key, null));

        settings.findViewById(R.id.button_db_loc).performClick();
        // The neutral button resets the location, turning both the stored value and the shown text
        // into "default".
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("default", prefs.getString(key, null));
        assertEquals("default", text(settings, R.id.text_db_loc_value));

        // A stored path that names a regular file is rejected at the next start. The value becomes
        // "default" and the welcome screen shows the notice asserted below.
        File file = new File(folder, "plain.txt");
        assertTrue(file.createNewFile());
        prefs.edit().putString(key, file.getPath()).commit();
        ((Application) RuntimeEnvironment.getApplication()).onCreate();
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        background.settle();
        assertEquals("default", prefs.getString(key, null));
        assertTrue(AppLauncher.texts(welcome.getWindow().getDecorView()).contains("Database file does not exist. "
                + "Changed to default. Please Check the settings for your database location."));
    }

    @Test
    public void exportWritesEveryTableToOneWorkbook() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A farm with a known name gives the farms sheet a data row to check.
        Farm farm = new Farm();
        farm.name = "Lot 7";
        farm.save();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.button_export).performClick();
        List<String> shown = new ArrayList<>();
        // The export finishes asynchronously, so this polls up to 600 times, 50 ms apart (about 30
        // s), until the window shows an "Exported to" or "Export failed" text.
        for (int i = 0; i < 600 && !shown.toString().matches(".*Export(ed to|failed).*"); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            shown = AppLauncher.texts(settings.getWindow().getDecorView());
        }
        // Exactly one file must be written under the exports folder on external storage, and the
        // success text must give its full path.
        File[] files = new File(Environment.getExternalStorageDirectory(), "exports").listFiles();
        assertEquals(1, files.length);
        assertTrue(shown.contains("Exported to " + files[0].getPath()));
        // The file is read back as an HSSF (.xls) workbook, and try-with-resources closes it
        // afterwards.
        try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(files[0]))) {
            List<String> sheets = new ArrayList<>();
            for (int i = 0; i < book.getNumberOfSheets(); i++) sheets.add(book.getSheetName(i));
            // Ten sheets, one per table, in exactly this order.
            assertEquals(Arrays.asList("farms", "crops", "coordinates", "polygons", "crop_record_harvest", "crop_record_multi",
                    "crop_record_seed", "crop_records", "notes", "images"), sheets);
            List<String> header = new ArrayList<>();
            // Row 0 is the header, with "Id" first. The farm's name cell is found through the
            // header's "name" column rather than a fixed index.
            for (Cell cell : book.getSheet("farms").getRow(0)) header.add(cell.getStringCellValue());
            assertEquals("Id", header.get(0));
            assertEquals("Lot 7", book.getSheet("farms").getRow(1).getCell(header.indexOf("name")).getStringCellValue());
            // getLastCellNum is the last cell index plus one, so a value above 1 means the notes
            // header has at least two columns even though no note was saved.
            assertTrue(book.getSheet("notes").getRow(0).getLastCellNum() > 1);
        }
    }

    @Test
    public void licencesTermsPrivacyAndAboutShowTheirTexts() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.button_legal).performClick();
        ShadowLooper.idleMainLooper();
        // The legal button shows a dialog containing a WebView. The HTML passed to it through
        // loadDataWithBaseURL must name all three listed libraries.
        WebView notices = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        String html = shadowOf(notices).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Apache POI") && html.contains("facebook-android-sdk") && html.contains("LicensesDialog"));

        settings.findViewById(R.id.button_tac).performClick();
        // Terms and privacy each open a message dialog whose text is the whole app_tac or app_pp
        // string.
        assertEquals(settings.getString(R.string.app_tac), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        settings.findViewById(R.id.button_pp).performClick();
        assertEquals(settings.getString(R.string.app_pp), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());

        settings.findViewById(R.id.button_about).performClick();
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), open.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, open).setup().get();
        List<String> shown = AppLauncher.texts(about.getWindow().getDecorView());
        assertTrue(shown.containsAll(Arrays.asList("Version 1.0", about.getString(R.string.about_rcm), about.getString(R.string.about_moet))));
        // The link card starts an intent whose data string is the link_rcm_url resource.
        about.findViewById(R.id.card_link).performClick();
        assertEquals(about.getString(R.string.link_rcm_url), shadowOf(about).getNextStartedActivity().getDataString());
    }

    @Test
    public void signInOpensFarmsAccountShowsQrCodeCopiesAndSignOutOrDeleteClearTheUser() throws Exception {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.GONE, settings.findViewById(R.id.button_acct_sign_out).getVisibility());
        // Sign-in starts the e-mail sign-in form for a result. Filling its edit field and pressing
        // button1 produces the result that is handed back to settings.
        settings.findViewById(R.id.button_acct_sign_in).performClick();
        Intent signIn = shadowOf(settings).getNextStartedActivityForResult().intent;
        Activity form = Robolectric.buildActivity(EmailSignInActivity.class, signIn).setup().get();
        ((EditText) form.findViewById(android.R.id.edit)).setText("juan@example.com");
        form.findViewById(android.R.id.button1).performClick();
        shadowOf(settings).receiveResult(signIn, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        ShadowLooper.idleMainLooper();
        // A successful sign-in moves on to FarmActivity and finishes settings.
        assertEquals(FarmActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());

        // A fresh settings screen shows the signed-in e-mail and the user id, both as text and as
        // a QR code.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        String uid = auth.getUid();
        assertEquals("juan@example.com", text(settings, R.id.text_acct_value));
        assertEquals(uid, text(settings, R.id.text_qr));
        Bitmap qr = ((BitmapDrawable) ((ImageView) settings.findViewById(R.id.image_qr)).getDrawable()).getBitmap();
        // The QR bitmap's ARGB pixels are read row by row and decoded with ZXing's QRCodeReader,
        // which must yield the same user id.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        assertEquals(uid, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());
        // The copy button places the user id as the first item of the clipboard's primary clip.
        settings.findViewById(R.id.button_qr).performClick();
        ClipboardManager clipboard = (ClipboardManager) settings.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(uid, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Sign-out asks for confirmation. After the positive button, there is no current user, the
        // app's user data is cleared and settings finishes.
        settings.findViewById(R.id.button_acct_sign_out).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(auth.getCurrentUser());
        assertTrue(shadowOf((ActivityManager) settings.getSystemService(Context.ACTIVITY_SERVICE)).isApplicationUserDataCleared());
        assertTrue(settings.isFinishing());

        // A user is signed back in so that account deletion has an account to remove. Deletion
        // must also leave no current user and show its toast.
        auth.signIn("juan@example.com");
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.button_acct_delete).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(auth.getCurrentUser());
        assertEquals("Account deletion successful. App will close and delete your data now.", ShadowToast.getTextOfLatestToast());
    }
}
