/*
 * Robolectric tests of reminder notifications for crop records dated today and tomorrow. fire()
 * triggers every scheduled alarm that matches a receiver class and a "when" extra, and shown()
 * collects the content text of every posted notification. The first test checks the "tomorrow" and
 * "today" wording and that a reminder opens the crop's calendar. The second shows that records
 * with an empty or unlabelled activity code show that raw text, and that each of several same-day
 * reminders is posted.
 */
package ph.gov.valvator.agridocapp.flow.receivers;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import ph.gov.valvator.agridocapp.flow.activities.CalendarActivity;
import ph.gov.valvator.agridocapp.sources.db.models.Crop;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecord;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecordMulti;
import ph.gov.valvator.agridocapp.sources.db.models.WaterRecommendation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReminderAlertReceiverTest {
    /**
     * Fields initialise per test instance, so each test reads the alarm and notification shadows
     * of its own application.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

    private void fire(Class<?> receiver, int when) {
        // All matching alarms are fired before the looper is idled once, so their broadcasts run
        // together.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent().getClassName().equals(receiver.getName()) && intent.getIntExtra("when", -1) == when) {
                alarms.fireAlarm(alarm);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private List<String> shown() {
        List<String> texts = new ArrayList<>();
        for (Notification notification : notifications.getAllNotifications()) {
            texts.add(shadowOf(notification).getContentText().toString());
        }
        return texts;
    }

    @Test
    public void remindersOfTomorrowAndTodayOpenTheCropsCalendar() {
        Crop crop = NotificationReceiverTest.plantedCrop();
        new WaterRecommendation("1", "0", "30", "Keep 2-3 cm of water.", "Keep the soil saturated.");
        Calendar day = Calendar.getInstance();
        // Hour and minute are zeroed, so the fertilizer record falls early today.
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        CropRecordMulti fertilizer = new CropRecordMulti(3);
        fertilizer.crop = crop;
        fertilizer.activity = "Urea";
        fertilizer.unit = "kg";
        // The date is taken here, before the Calendar is moved forward a day for the plowing
        // record.
        fertilizer.date = day.getTime();
        fertilizer.save();
        day.add(Calendar.DATE, 1);
        CropRecord plowing = new CropRecord(1);
        plowing.crop = crop;
        // Activity code "1" is shown below as the label "Plowing".
        plowing.activity = "1";
        plowing.date = day.getTime();
        plowing.save();
        BootReceiver.createNotificationAlert(context);
        BootReceiver.createReminderAlert(context);

        // Firing the summary with -1 and the "tomorrow" reminder with 0 yields two notifications,
        // so the summary and the reminder do not replace each other.
        fire(NotificationReceiver.class, -1);
        fire(ReminderAlertReceiver.class, 0);
        assertEquals(2, notifications.size());
        assertTrue(shown().contains("You have 1 crop(s) with notifications."));
        // The variety name, not the crop name, appears in the reminder text.
        assertTrue(shown().contains("Plowing on NSIC Rc 222 tomorrow."));

        fire(ReminderAlertReceiver.class, 1);
        assertTrue(shown().contains("Urea on NSIC Rc 222 today!"));
        // The intent comes from the notification posted under id 2, as a tap would deliver it.
        Intent open = shadowOf(notifications.getNotification(2).contentIntent).getSavedIntent();
        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class, open).setup().get();
        // The calendar opened from the reminder is titled with the crop name.
        assertEquals("North plot", calendar.getSupportActionBar().getTitle());
    }

    @Test
    public void remindersWithNoLabelForTheirActivityShowItsTextAndAllArePosted() {
        Crop crop = NotificationReceiverTest.plantedCrop();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // Type 1 gets an empty activity and type 7 the code "1".
        for (int type : new int[]{1, 7}) {
            CropRecord record = new CropRecord(type);
            record.crop = crop;
            record.activity = type == 1 ? "" : "1";
            record.date = tomorrow.getTime();
            record.save();
        }
        // Type 3 gets an empty activity and type 5 the code "99", which is not shown as a label.
        for (int type : new int[]{3, 5}) {
            CropRecordMulti record = new CropRecordMulti(type);
            record.crop = crop;
            record.activity = type == 3 ? "" : "99";
            record.unit = "kg";
            record.date = tomorrow.getTime();
            record.save();
        }
        BootReceiver.createReminderAlert(context);

        fire(ReminderAlertReceiver.class, 0);
        List<String> shown = shown();
        // Sorting removes any dependence on posting order. Empty activities sort first because the
        // texts begin with a space.
        Collections.sort(shown);
        // Four texts for four records show that every reminder is posted, with none overwriting
        // another. Empty activities leave only " on ...", and codes without a label, such as "1"
        // on a type-7 record and "99", appear as-is.
        assertEquals(Arrays.asList(" on NSIC Rc 222 tomorrow.", " on NSIC Rc 222 tomorrow.", "1 on NSIC Rc 222 tomorrow.",
                "99 on NSIC Rc 222 tomorrow."), shown);
    }
}
