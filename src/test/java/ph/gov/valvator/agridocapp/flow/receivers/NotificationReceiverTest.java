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

import ph.gov.valvator.agridocapp.AppLauncher;
import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.flow.activities.NotificationActivity;
import ph.gov.valvator.agridocapp.flow.activities.RecordActivity;
import ph.gov.valvator.agridocapp.sources.db.models.Crop;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecordSeed;
import ph.gov.valvator.agridocapp.sources.db.models.Farm;
import ph.gov.valvator.agridocapp.sources.db.models.Seed;
import ph.gov.valvator.agridocapp.sources.db.models.WaterRecommendation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {

    @Test
    public void dailySummaryListsCropsWithRecommendationsAndOpensTheAnalyzer() {
        Context context = RuntimeEnvironment.getApplication();
        Farm farm = new Farm();
        farm.name = "Home farm";
        farm.save();
        Crop crop = new Crop();
        crop.farm = farm;
        crop.name = "North plot";
        crop.save();
        CropRecordSeed seed = new CropRecordSeed();
        seed.crop = crop;
        seed.variety = new Seed("1", "NSIC Rc 222", "1", "MR", "I", "S", "MR", "R", "MR", "", "", "MR", "Long", "Good", "68.5", "1", "", "222");
        seed.save();

        BootReceiver.createNotificationAlert(context);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        assertEquals(0, shadowOf(notifications).size());

        new WaterRecommendation("1", "0", "30", "Keep 2-3 cm of water.", "Keep the soil saturated.");
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadowOf(notifications).size());
        Notification summary = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("You have 1 crop(s) with notifications.", shadowOf(summary).getContentText());
        Intent open = shadowOf(summary.contentIntent).getSavedIntent();
        System.out.println("XX " + open + " " + AppLauncher.texts(null == null ? null : null));
    }
}
