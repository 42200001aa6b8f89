/*
 * Robolectric test of a first start. With the user signed out, the launcher activity should be
 * WelcomeActivity. Launching it loads reference data, starts the intro, and sets three alarms: the
 * summary with no "when" extra and the reminders with 0 and 1. Tapping start and then the dialog's
 * neutral button opens FarmActivity and finishes the welcome screen. Background work is settled
 * after each step, so the asserts see what it wrote.
 */
package ph.gov.valvator.agridocapp.flow.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import java.util.Arrays;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ph.gov.valvator.agridocapp.AppLauncher;
import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.flow.receivers.BootReceiverTest;
import ph.gov.valvator.agridocapp.sources.db.models.KeyCheck;
import ph.gov.valvator.agridocapp.sources.db.models.Seed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void firstStartLoadsReferenceDataOffersIntroAndSkipOpensFarms() throws Exception {
        FirebaseAuth.getInstance().signOut();
        AppLauncher.Background background = new AppLauncher.Background();
        // The activity class is whatever AppLauncher reports as the launcher, so the check below
        // confirms that the signed-out start lands on WelcomeActivity.
        Activity welcome = Robolectric.buildActivity(AppLauncher.launcherActivity()).setup().get();
        background.settle();

        assertTrue(welcome instanceof WelcomeActivity);
        // Reference data is loaded: eight key-check rows and data for seed 1.
        assertEquals(8, KeyCheck.all().size());
        assertNotNull(Seed.get(1).seedData(1));
        assertEquals(MainIntroActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Arrays.asList(".flow.receivers.NotificationReceiver -1", ".flow.receivers.ReminderAlertReceiver 0",
                ".flow.receivers.ReminderAlertReceiver 1"), BootReceiverTest.alarmsSet(welcome));

        welcome.findViewById(R.id.startButton).performClick();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button is the skip choice that this test follows.
        offer.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        background.settle();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(FarmActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());

        // FarmActivity is started with the exact intent the welcome screen sent, so any extras it
        // carries are included.
        Activity farms = Robolectric.buildActivity(FarmActivity.class, next).setup().get();
        background.settle();
        // After its own background work, the farm screen stays open instead of redirecting.
        assertFalse(farms.isFinishing());
    }
}
