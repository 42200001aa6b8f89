/*
 * Favorite rows mark a value of a given type as favoured by the current User, and can be passed as
 * Parcelables. TYPE_RICE_VARIETY is the only type defined here. The constructor stamps the time
 * and the registered user, and constraints() flags a favorite that has no user. The parcel carries
 * only ids, the type and the timestamp.
 */
package ph.gov.valvator.agridocapp.sources.db.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.Date;

@Table(name = "favorites")
public class Favorite extends Model implements Parcelable {

    public static final int TYPE_RICE_VARIETY = 1;

    @Column(name = "type") public int type;
    /**
     * Compared with seeds.id in Seed.favorites().
     */
    @Column(name = "value") public long value;
    @Column(name = "user") public User user;
    @Column(name = "created_at") public Date createdAt;

    public Favorite() {
        super();
        createdAt = new Date(System.currentTimeMillis());
        // If no user is registered, user stays null and constraints() reports it.
        User user = User.getUser();
        if (user != null) {
            this.user = user;
        }
    }

    protected Favorite(Parcel in) {
        mId = in.readLong();
        type = in.readInt();
        value = in.readLong();
        // Reads in the same order writeToParcel writes. user is rebuilt as a bare User holding
        // only its id.
        User user = new User();
        user.setId(in.readLong());
        this.user = user;
        createdAt = new Date(in.readLong());
    }

    @Override
    protected void constraints() {
        if (user == null) {
            errors.put("user", "User not registered");
        }
    }

    public static Favorite getByType(int type, long foreignId) {
        // foreignId is matched against value; returns null when no row matches.
        return new Select()
                .from(Favorite.class)
                .where("value = ? and type = ?", foreignId, type)
                .executeSingle();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeInt(type);
        dest.writeLong(value);
        // user and createdAt must be non-null here.
        dest.writeLong(user.getId());
        dest.writeLong(createdAt.getTime());
    }

    public static final Creator<Favorite> CREATOR = new Creator<Favorite>() {
        @Override
        public Favorite createFromParcel(Parcel in) {
            return new Favorite(in);
        }

        @Override
        public Favorite[] newArray(int size) {
            return new Favorite[size];
        }
    };
}
