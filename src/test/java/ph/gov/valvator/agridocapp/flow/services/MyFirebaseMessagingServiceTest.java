/*
 * Robolectric tests of the app's push services: a message with only data must post no
 * notification, while one with a body posts it with that text, and a token refresh must log the
 * current instance-ID token.
 */
package ph.gov.valvator.agridocapp.flow.services;

import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Test
    public void pushWithABodyShowsItAndDataOnlyShowsNothing() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));

        service.onMessageReceived(new RemoteMessage("/topics/general", null, Collections.singletonMap("season", "Wet")));
        assertEquals(0, notifications.size());

        service.onMessageReceived(new RemoteMessage("/topics/general", "Rains expected this week.", Collections.emptyMap()));
        // Index 0 holds this notification because the data-only message before it posted none.
        assertEquals("Rains expected this week.", shadowOf(notifications.getNotification(0)).getContentText());
    }

    @Test
    public void tokenRefreshReadsTheToken() {
        Robolectric.setupService(MyFirebaseInstanceIDService.class).onTokenRefresh();
        // The expected line is built from getToken() at check time, so the test holds whatever
        // token the instance gives; get(0) needs the refresh line to be the first logged under
        // that tag.
        assertEquals("Refreshed token: " + FirebaseInstanceId.getInstance().getToken(),
                ShadowLog.getLogsForTag("AGRIDOCAPP-FIREBASE").get(0).msg);
    }
}
