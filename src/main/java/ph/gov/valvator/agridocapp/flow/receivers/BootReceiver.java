/*
 * Schedules the app's daily alarms: one that fires NotificationReceiver at the stored alert time,
 * and two that fire ReminderAlertReceiver, one for the day-before reminder and one for the on-day
 * reminder. onReceive schedules them again after the device boots, because alarms set through
 * AlarmManager are cleared on reboot. The public static methods do the scheduling and cancelling
 * with any Context. All times come from the settings SharedPreferences, and only their hour and
 * minute are used. Request codes 0, 1 and 2 tie each alarm to its PendingIntent, so scheduling
 * again replaces an alarm and cancelling can find it.
 */
package ph.gov.valvator.agridocapp.flow.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Date;

import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.utils.DateHelper;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.preference_settings_key), Context.MODE_PRIVATE);

        // On boot-completed and while alerts are on (default true), as WelcomeActivity sets them.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            if (sharedPreferences.getBoolean(context.getString(R.string.preference_settings_alerts_active_key), true)){
                // The daily summary also needs the notification switch. The reminder alarms only
                // need alerts to be on, and createReminderAlert then checks each reminder's own
                // switch.
                if (sharedPreferences.getBoolean(context.getString(R.string.preference_settings_notification_active_key), true)) {
                    createNotificationAlert(context);
                }
                createReminderAlert(context);
            }
        }
    }

    /**
     * Cancelling needs a PendingIntent that matches the scheduled one: the same request code and
     * receiver. 0 is createNotificationAlert's alarm, 1 and 2 are createReminderAlert's.
     */
    public static void cancelNotificationAlert(Context context, int id){
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // With flags 0, getBroadcast returns a matching PendingIntent. Intent matching ignores
        // extras, so the reminder's "when" extra need not be set here to cancel alarm 1 or 2.
        alarmManager.cancel(PendingIntent.getBroadcast(context, id, new Intent(context, id == 0 ? NotificationReceiver.class : ReminderAlertReceiver.class), 0));
    }

    /**
     * Because the PendingIntent always uses request code 0, a second call replaces the earlier
     * summary alarm instead of adding another.
     */
    public static void createNotificationAlert(Context context){
        final SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.preference_settings_key), Context.MODE_PRIVATE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, NotificationReceiver.class), 0);

        // With no stored alert time, the default 0 is used, and only the hour and minute of that
        // instant are taken below.
        Calendar calendarAlert = DateHelper.dateToCalendar(new Date(sharedPreferences.getLong(context.getString(R.string.preference_settings_alerts_time_key), 0)));

        Calendar calendarNow = Calendar.getInstance();
        calendarNow.setTimeInMillis(System.currentTimeMillis());

        // This is today's date with the alert's hour and minute and zero seconds. E.g. at 14:30
        // with an alert time of 07:00 this gives 07:00 today, which is before now, so the check
        // below moves it to 07:00 tomorrow.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(calendarNow.getTimeInMillis());
        calendar.set(Calendar.HOUR_OF_DAY, calendarAlert.get(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendarAlert.get(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        if (calendar.getTime().before(calendarNow.getTime())){
            calendar.add(Calendar.DATE, 1);
        }

        // Inexact repeating lets the system batch the alarm, so it may fire somewhat after the set
        // time. RTC_WAKEUP wakes the device for it.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * Each reminder Intent carries a "when" extra that ReminderAlertReceiver reads as its type: 0
     * for the day-before alarm and 1 for the on-day alarm.
     */
    public static void createReminderAlert(Context context){
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent dayBefore = new Intent(context, ReminderAlertReceiver.class);
        dayBefore.putExtra("when", 0);
        // The two reminders need distinct request codes 1 and 2. With one code they would resolve
        // to the same PendingIntent, since extras are ignored, and one alarm would replace the
        // other.
        PendingIntent pendingIntentDayBefore = PendingIntent.getBroadcast(context, 1, dayBefore, 0);

        Intent onDay = new Intent(context, ReminderAlertReceiver.class);
        onDay.putExtra("when", 1);
        PendingIntent pendingIntentOnDay = PendingIntent.getBroadcast(context, 2, onDay, 0);

        Calendar calendarNow = Calendar.getInstance();

        final SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.preference_settings_key), Context.MODE_PRIVATE);

        // calendarNow keeps today's date while its hour and minute are set for each reminder in
        // turn.
        calendarNow.set(Calendar.SECOND, 0);
        calendarNow.set(Calendar.MILLISECOND, 0);

        // The times fall back to default_tomorrow_alert_time and default_today_alert_time read as
        // milliseconds. Those strings must be numeric or Long.parseLong throws.
        Calendar beforeTime = DateHelper.dateToCalendar(new Date(sharedPreferences.getLong(context.getString(R.string.preference_settings_day_before_time_key),
                Long.parseLong(context.getString(R.string.default_tomorrow_alert_time)))));


        calendarNow.set(Calendar.HOUR_OF_DAY,  beforeTime.get(Calendar.HOUR_OF_DAY));
        calendarNow.set(Calendar.MINUTE,  beforeTime.get(Calendar.MINUTE));

        // A reminder whose switch is off is not scheduled here, but an alarm set for it earlier
        // stays until cancelNotificationAlert removes it.
        if (sharedPreferences.getBoolean(context.getString(R.string.preference_settings_day_before_active_key), true)) {
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, nextStart(calendarNow),
                    AlarmManager.INTERVAL_DAY, pendingIntentDayBefore);
        }

        // Overwriting only the hour and minute is enough, because nextStart worked on a clone. Any
        // day it added for the first alarm does not carry into this one.
        Calendar onTime = DateHelper.dateToCalendar(new Date(sharedPreferences.getLong(context.getString(R.string.preference_settings_on_day_time_key),
                Long.parseLong(context.getString(R.string.default_today_alert_time)))));

        calendarNow.set(Calendar.HOUR_OF_DAY, onTime.get(Calendar.HOUR_OF_DAY));
        calendarNow.set(Calendar.MINUTE,  onTime.get(Calendar.MINUTE));

        if (sharedPreferences.getBoolean(context.getString(R.string.preference_settings_on_day_active_key), true)) {
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, nextStart(calendarNow),
                    AlarmManager.INTERVAL_DAY, pendingIntentOnDay);
        }
    }

    /**
     * A start already past today moves to tomorrow, as in createNotificationAlert.
     */
    private static long nextStart(Calendar calendar) {
        // E.g. at 18:00 with a start of 06:00 today, the start is before now, so it becomes 06:00
        // tomorrow. The caller's calendar is left unchanged.
        Calendar start = (Calendar) calendar.clone();
        if (start.before(Calendar.getInstance())) {
            start.add(Calendar.DATE, 1);
        }
        return start.getTimeInMillis();
    }
}
