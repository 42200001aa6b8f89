/*
 * Runs when either reminder alarm fires and posts one notification for each crop record that is
 * due. The "when" extra sets type, and both the record queries and the notification wording branch
 * on it. getReminderAlerts walks each active crop of each farm. getEvents turns each due record's
 * activity into a label. addNotification posts it with a fresh id, which is also its PendingIntent
 * request code.
 */
package ph.gov.valvator.agridocapp.flow.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.util.List;

import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.flow.activities.CalendarActivity;
import ph.gov.valvator.agridocapp.sources.db.models.Crop;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecord;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecordMulti;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecordSeed;
import ph.gov.valvator.agridocapp.sources.db.models.Farm;

public class ReminderAlertReceiver extends BroadcastReceiver {

    /**
     * Each posted reminder gets the next id, so several reminders from one alarm can show side by
     * side. A manifest receiver gets a new instance for each broadcast, so the count starts again
     * at 2, after the daily summary's id 1.
     */
    private int nextId = 2;
    /**
     * This stays 0 when the broadcast has no "when" extra, which selects the getRecordAfter
     * queries and the "tomorrow" wording.
     */
    private int type = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("when")) {
            Bundle bundle = intent.getExtras();
            type = bundle.getInt("when");
        }

        getReminderAlerts(context);
    }

    private void addNotification(Context context, String titleSmall, Crop crop, String farmName ){
        Intent notificationIntent = new Intent(context, CalendarActivity.class);

        notificationIntent.putExtra("crop", crop.getId());

        // Each notification needs its own request code. With a shared code, FLAG_UPDATE_CURRENT
        // would overwrite the "crop" extra, and every notification would open the last crop
        // posted.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, nextId,
                notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_grain).setContentTitle(farmName)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);

        // E.g. a label "Weeding" on a crop whose variety is V gives "Weeding on V tomorrow." for
        // type 0 and "Weeding on V today!" otherwise.
        if (type == 0) {
            mBuilder.setContentText(titleSmall + " on " + crop.variety() + " tomorrow.");
        } else {
            mBuilder.setContentText(titleSmall + " on " + crop.variety() + " today!");
        }

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = mBuilder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Sound and vibration are added to this built Notification, and this is the object that
        // gets posted.
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        // The post-increment posts with the current id and readies the next, so two records give
        // ids 2 and 3.
        mNotificationManager.notify(nextId++, notification);

    }

    private void getEvents(Context context, Crop crop){ //get activities here
        String array[] = null;
        String farmname = crop.farm.name; //get farm name here

        // Record types 3 and 5 are stored as multi records
        for (int i = 0; i < 8; i++){
            // Record types 0 to 7 are each queried separately, so one crop can produce several
            // notifications, one per due record.
            if (i != CropRecord.FERTILIZER && i != CropRecord.PEST_DISEASES_MANAGEMENT) {
                List<CropRecord> cropRecords;

                if (type == 0) {
                    cropRecords = crop.getRecordAfter(i);
                } else {
                    cropRecords = crop.getRecordToday(i);
                }

                for (CropRecord cropRecord : cropRecords) {
                    switch(cropRecord.recordActivity) {
                        case CropRecord.LAND_PREPARATION:
                            array = context.getResources().getStringArray(R.array.land_preparation_activities);
                            break;
                        case CropRecord.CROP_ESTABLISHMENT:
                            // Transplanted crops take their labels from the transplanted array,
                            // and any other planting method takes them from the direct-seeded
                            // array.
                            if (crop.getSeedSelection().planting == CropRecordSeed.TRANSPLANTED) {
                                array = context.getResources().getStringArray(R.array.crop_establishment_transplanted_activities);
                            } else {
                                array = context.getResources().getStringArray(R.array.crop_establishment_direct_seeded_activities);
                            }
                            break;
                        case CropRecord.IRRIGATION:
                            array = context.getResources().getStringArray(R.array.irrigation_types);
                            break;
                        case CropRecord.HARVEST_MANAGEMENT:
                            array = context.getResources().getStringArray(R.array.harvest_management_types);
                            break;
                        default:
                            // array is declared outside the loop, so types with no label array
                            // reset it to null. Otherwise they would keep the previous record's
                            // array.
                            array = null;
                    }

                    String titlesmall = "";

                    // A numeric activity within the label array chosen above is an index into it.
                    // Any other value, or one of a type with no array, is free text and is shown
                    // as it is.
                    if (array != null && !TextUtils.isEmpty(cropRecord.activity) && TextUtils.isDigitsOnly(cropRecord.activity)
                            && Integer.parseInt(cropRecord.activity) < array.length) {
                        // E.g. activity "2" with a five-entry array shows array[2]. "7" fails the
                        // length check and is shown as "7".
                        int index = Integer.parseInt(cropRecord.activity);
                        titlesmall = array[index];
                    } else {
                        titlesmall = cropRecord.activity;
                    }

                    addNotification(context, titlesmall, crop, farmname);
                }
            } else {
                List<CropRecordMulti> cropRecordMultis;

                if (type == 0) {
                    cropRecordMultis = crop.getRecordMultiAfter(i);
                } else {
                    cropRecordMultis = crop.getRecordMultiToday(i);
                }

                for (CropRecordMulti cropRecordMulti : cropRecordMultis) {
                    switch (cropRecordMulti.recordActivity) {
                        case CropRecord.FERTILIZER:
                            array = context.getResources().getStringArray(R.array.fertilizer_types);
                            break;
                        case CropRecord.PEST_DISEASES_MANAGEMENT:
                            array = context.getResources().getStringArray(R.array.p_and_d_management_types);
                            break;

                    }

                    String titlesmall = "";

                    // This uses the same rule as single records: an all-digit activity below the
                    // label count picks a label, and any other value is shown as written.
                    if (!TextUtils.isEmpty(cropRecordMulti.activity) && TextUtils.isDigitsOnly(cropRecordMulti.activity)
                            && Integer.parseInt(cropRecordMulti.activity) < array.length) {
                        int index = Integer.parseInt(cropRecordMulti.activity);
                        titlesmall = array[index];
                    } else {
                        titlesmall = cropRecordMulti.activity;
                    }

                    addNotification(context, titlesmall, crop, farmname);
                }
            }
        }
    }

    private void getReminderAlerts(Context context){
        List<Farm> farmList = Farm.all();

        for (Farm farm : farmList) {
            List<Crop>  crops = farm.activeCrops();

            // The notification ids keep rising across all farms and crops in one broadcast.
            for (Crop crop: crops) {
                getEvents(context, crop);
            }
        }
    }
}
