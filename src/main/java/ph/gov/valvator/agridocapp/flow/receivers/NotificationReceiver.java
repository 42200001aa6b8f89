/*
 * Runs when the daily summary alarm fires. It collects the ids of active crops on all farms that
 * have at least one recommendation. If any are found, it posts one notification with id 1 that
 * opens NotificationActivity with those ids. Reusing id 1 replaces an earlier summary instead of
 * stacking a new one.
 */
package ph.gov.valvator.agridocapp.flow.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;

import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.flow.activities.NotificationActivity;
import ph.gov.valvator.agridocapp.flow.activities.WelcomeActivity;
import ph.gov.valvator.agridocapp.sources.db.models.Crop;
import ph.gov.valvator.agridocapp.sources.db.models.Farm;

public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        getNotifications(context);
    }

    private void getNotifications(Context context){
        boolean noti = false;
        List<Long> cropids = new ArrayList<>();
        List<Farm> farmList;

        // If the farms can't be read, WelcomeActivity opens instead and nothing is posted.
        // Starting an activity from a receiver's Context needs FLAG_ACTIVITY_NEW_TASK, because
        // there is no task to start it in.
        try {
            farmList = Farm.all();
        } catch (Exception e) {
            context.startActivity(new Intent(context, WelcomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }

        for (Farm farm : farmList) {
            List<Crop>  crops = farm.activeCrops();

            for (Crop crop: crops) {
                if (crop.getRecommendations().size() > 0) {
                    cropids.add(crop.getId());
                    noti = true;
                }
            }
        }

        if (noti == true){
            Intent notificationIntent = new Intent(context, NotificationActivity.class);
            // The extra is a primitive long array, so the List<Long> is unboxed one element at a
            // time. E.g. ids [4, 9] become long[]{4, 9}.
            long idl[] = new long[cropids.size()];

            for (int i = 0; i < cropids.size(); i++) {
                idl[i] =  cropids.get(i);
            }

            notificationIntent.putExtra("noticrops", idl);
            // FLAG_UPDATE_CURRENT writes the latest ids into an existing request-code-1
            // PendingIntent, and FLAG_ONE_SHOT lets that PendingIntent be sent only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 1,
                    notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ic_grain)
                            .setContentTitle(context.getString(R.string.app_name))
                            .setContentText("You have " + cropids.size() + " crop(s) with notifications.")
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true);

            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Notification notification = mBuilder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            mNotificationManager.notify(1, mBuilder.build());
        }
    }
}
