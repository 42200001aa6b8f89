/*
 * Robolectric test of the daily summary alarm and its path into the app. A crop with a variety
 * produces no notification until a water recommendation exists. After that, the summary
 * notification's intent opens a list with one card, and tapping the card opens the crop's record
 * on its second page, showing the recommendation text. When the database is closed, the same alarm
 * starts WelcomeActivity. plantedCrop is package-visible so the reminder tests can build the same
 * farm, crop and seed record.
 */
package ph.gov.valvator.agridocapp.flow.receivers;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.activeandroid.ActiveAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import ph.gov.valvator.agridocapp.AppLauncher;
import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.flow.activities.NotificationActivity;
import ph.gov.valvator.agridocapp.flow.activities.RecordActivity;
import ph.gov.valvator.agridocapp.flow.activities.WelcomeActivity;
import ph.gov.valvator.agridocapp.sources.db.models.Crop;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecordSeed;
import ph.gov.valvator.agridocapp.sources.db.models.Farm;
import ph.gov.valvator.agridocapp.sources.db.models.Seed;
import ph.gov.valvator.agridocapp.sources.db.models.WaterRecommendation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {

    /** An active crop on a farm with its variety chosen, as AddCropActivity and seed selection leave it. */
    static Crop plantedCrop() {
        // The farm is saved before the crop, and the crop before its seed record, so each child is
        // saved after the row it points to.
        Farm farm = new Farm();
        farm.name = "Home farm";
        farm.save();
        Crop crop = new Crop();
        crop.farm = farm;
        crop.name = "North plot";
        crop.save();
        CropRecordSeed seed = new CropRecordSeed();
        seed.crop = crop;
        // Only the name "NSIC Rc 222" is read back in these tests, inside card and notification
        // texts.
        seed.variety = new Seed("1", "NSIC Rc 222", "1", "MR", "I", "S", "MR", "R", "MR", "", "", "MR", "Long", "Good", "68.5", "1", "", "222");
        seed.save();
        return crop;
    }

    @Test
    public void dailySummaryListsCropsWithRecommendationsAndOpensTheAnalyzer() {
        Application app = RuntimeEnvironment.getApplication();
        Crop crop = plantedCrop();
        // The scheduled alarm is fired by hand below instead of waiting for its time.
        BootReceiver.createNotificationAlert(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        // A crop with a variety but no recommendation does not lead to a summary.
        assertEquals(0, notifications.size());

        // Creating this recommendation is what makes the crop count in the next summary.
        new WaterRecommendation("1", "0", "30", "Keep 2-3 cm of water.", "Keep the soil saturated.");
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        // The summary is posted under notification id 1.
        Notification summary = notifications.getNotification(1);
        assertEquals("You have 1 crop(s) with notifications.", shadowOf(summary).getContentText());

        NotificationActivity list = Robolectric.buildActivity(NotificationActivity.class,
                shadowOf(summary.contentIntent).getSavedIntent()).setup().get();
        ViewGroup cards = list.findViewById(R.id.holder_notification);
        assertEquals(1, cards.getChildCount());
        assertTrue(AppLauncher.texts(cards).contains("North plot - NSIC Rc 222"));
        cards.getChildAt(0).performClick();
        RecordActivity record = Robolectric.buildActivity(RecordActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        // The default of 0 makes the check fail if the crop extra is missing.
        assertEquals(crop.getId().longValue(), record.getIntent().getLongExtra(app.getString(R.string.TAG_CROP), 0));
        // Page index 1 is the page that shows the recommendation text checked next.
        assertEquals(1, ((ViewPager) record.findViewById(R.id.container)).getCurrentItem());
        assertTrue(AppLauncher.texts(record.getWindow().getDecorView()).contains("Keep 2-3 cm of water."));

        // With the database unreadable, the alarm opens the start screen instead.
        ActiveAndroid.getDatabase().close();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        // The start is recorded on the application, because a receiver has no activity to start
        // from.
        assertEquals(WelcomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
