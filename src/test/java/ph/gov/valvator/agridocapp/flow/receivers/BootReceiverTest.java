/*
 * Robolectric test of the boot receiver, plus a helper that other receiver tests reuse. The helper
 * turns each scheduled alarm into "short receiver class name plus the intent's when extra", with
 * -1 when the extra is absent, and sorts the list so scheduling order does not matter. The test
 * commits a settings combination, sends a boot broadcast, idles the main looper so the broadcast
 * is delivered, and then checks which alarms exist.
 */
package ph.gov.valvator.agridocapp.flow.receivers;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ph.gov.valvator.agridocapp.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    /** What each set alarm delivers: the receiver's name and its "when" extra (-1 for none), sorted. */
    public static List<String> alarmsSet(Context context) {
        List<String> set = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // getShortClassName is relative to the app package, which is why each entry starts
            // with a dot.
            set.add(intent.getComponent().getShortClassName() + " " + intent.getIntExtra("when", -1));
        }
        Collections.sort(set);
        return set;
    }

    @Test
    public void bootSetsTheAlarmsTheSettingsAskFor() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.preference_settings_key), Context.MODE_PRIVATE);
        String alerts = context.getString(R.string.preference_settings_alerts_active_key);
        String summary = context.getString(R.string.preference_settings_notification_active_key);

        // commit writes synchronously, so the receiver reads the new value when the broadcast
        // arrives.
        settings.edit().putBoolean(alerts, false).commit();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // With alerts off, the boot sets no alarm at all.
        assertEquals(Collections.emptyList(), alarmsSet(context));

        // Reminder times already past today start tomorrow, not at once.
        long passed = System.currentTimeMillis() - 60000;
        // With alerts on and the summary off, only the two reminders are set: when 0 and when 1,
        // both scheduled for a minute ago.
        settings.edit().putBoolean(alerts, true).putBoolean(summary, false).putLong(context.getString(R.string.preference_settings_day_before_time_key), passed)
                .putLong(context.getString(R.string.preference_settings_on_day_time_key), passed).commit();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(".flow.receivers.ReminderAlertReceiver 0", ".flow.receivers.ReminderAlertReceiver 1"), alarmsSet(context));
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Each trigger lies in the future, even though both configured times have already
            // passed today.
            assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        }

        settings.edit().putBoolean(summary, true).commit();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // "NotificationReceiver" sorts before "ReminderAlertReceiver", so the summary alarm is
        // first in the list.
        assertEquals(".flow.receivers.NotificationReceiver -1", alarmsSet(context).get(0));
        // The count is three, not five, so the reminder alarms from the previous boot are not
        // duplicated.
        assertEquals(3, alarmsSet(context).size());
    }
}
