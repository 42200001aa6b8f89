/*
 * Polygon rows that carry only a creation time; other tables refer to them by row id. Coordinate
 * rows point here through their polygon column and Crop rows through their area column. Every
 * query therefore binds getId() and needs a saved polygon. Parcels carry only the id and the
 * timestamp.
 */
package ph.gov.valvator.agridocapp.sources.db.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.Date;
import java.util.List;

@Table(name = "polygons")
public class Polygon extends Model implements Parcelable {

    @Column(name = "created_at") public Date createdAt;

    public Polygon() {
        super();
        createdAt = new Date(System.currentTimeMillis());
    }

    protected Polygon(Parcel in) {
        mId = in.readLong();
        createdAt = new Date(in.readLong());
    }

    @Override
    protected void constraints() {

    }

    public List<Coordinate> coordinates() {
        return new Select().from(Coordinate.class).where("polygon = ?", getId()).execute();
    }

    public Crop crop() {
        // Only active crops match; when several do, executeSingle returns one of them.
        return new Select()
                .from(Crop.class)
                .where("area = ?", getId())
                .and("active = 1")
                .executeSingle();
    }

    // get crop regardless of active
    public Crop cropAorN() {
        // Any crop with this area, active or not; null when there is none.
        return new Select()
                .from(Crop.class)
                .where("area = ?", getId())
                .executeSingle();
    }

    public List<Crop> crops() {
        return new Select()
                .from(Crop.class)
                .where("area = ?", getId())
                .execute();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // createdAt must be non-null here.
        dest.writeLong(mId);
        dest.writeLong(createdAt.getTime());
    }

    public static final Creator<Polygon> CREATOR = new Creator<Polygon>() {
        @Override
        public Polygon createFromParcel(Parcel in) {
            return new Polygon(in);
        }

        @Override
        public Polygon[] newArray(int size) {
            return new Polygon[size];
        }
    };
}
