/*
 * Carries one crop activity as a parcelable calendar entry: the record's database id, its
 * record_activity category and its date, copied from either a CropRecord or a CropRecordMulti.
 * writeToParcel and the Parcel constructor must use the same field order (long, int, long), or the
 * values shift when read back.
 */
package ph.gov.valvator.agridocapp.sources.db.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class CalendarItem implements Parcelable {
    public long activityId;
    public int type;
    public Date date;

    public CalendarItem() {

    }

    protected CalendarItem(Parcel in) {
        activityId = in.readLong();
        type = in.readInt();
        // Always builds a Date from the stored millis, so an item read from a parcel never has a
        // null date.
        date = new Date(in.readLong());
    }

    public CalendarItem(CropRecord record) {
        date = record.date;
        activityId = record.getId();
        type = record.recordActivity;
    }

    public CalendarItem(CropRecordMulti record) {
        date = record.date;
        activityId = record.getId();
        type = record.recordActivity;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(activityId);
        dest.writeInt(type);
        // date must be set before writing, because its epoch millis are read without a null check.
        dest.writeLong(date.getTime());
    }

    public static final Creator<CalendarItem> CREATOR = new Creator<CalendarItem>() {
        @Override
        public CalendarItem createFromParcel(Parcel in) {
            return new CalendarItem(in);
        }

        @Override
        public CalendarItem[] newArray(int size) {
            return new CalendarItem[size];
        }
    };
}
