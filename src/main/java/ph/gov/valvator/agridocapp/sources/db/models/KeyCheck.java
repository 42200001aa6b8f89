/*
 * Numbered key check entries holding an image reference and four text fields, stored in keychecks
 * and passable as Parcelables. The string constructor parses the number and saves at once, so
 * building one inserts a row. get() looks an entry up by its unique number. cleanStr() turns
 * escaped newline sequences into real line breaks.
 */
package ph.gov.valvator.agridocapp.sources.db.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "keychecks")
public class KeyCheck extends Model implements Parcelable {

    /**
     * Unique key used by get(int).
     */
    @Column(name = "number", unique = true) public int number;
    @Column(name = "image") public String image;
    @Column(name = "title") public String title;
    @Column(name = "summary") public String summary;
    @Column(name = "assessment") public String assessment;
    @Column(name = "recommendation") public String recommendation;

    public KeyCheck() {
        super();
    }

    public KeyCheck(String keyCheckNumber, String imageRef, String title, String summary, String assessment, String recommendation) {

        // Integer.parseInt throws NumberFormatException on empty or non-numeric text, before
        // anything is saved.
        number = Integer.parseInt(keyCheckNumber);
        image = imageRef;
        this.title = title;
        this.summary = summary;
        this.assessment = assessment;
        this.recommendation = recommendation;

        // Saves immediately, so callers do not need to call save() afterwards.
        save();
    }

    protected KeyCheck(Parcel in) {
        // Reads in the same order writeToParcel writes.
        mId = in.readLong();
        number = in.readInt();
        image = in.readString();
        title = in.readString();
        summary = in.readString();
        assessment = in.readString();
        recommendation = in.readString();
    }

    public static List<KeyCheck> all() {
        return new Select().all().from(KeyCheck.class).execute();
    }

    public static String cleanStr(String string) {
        // The regex matches a literal backslash followed by n. For example, the text a, backslash,
        // n, b becomes a, line break, b.
        return string.replaceAll("\\\\n", "\n");
    }

    public static KeyCheck get(int number) {
        // Returns null when no row has this number.
        return new Select()
                .from(KeyCheck.class)
                .where("number = ?", number)
                .executeSingle();
    }

    @Override
    protected void constraints() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeInt(number);
        dest.writeString(image);
        dest.writeString(title);
        dest.writeString(summary);
        dest.writeString(assessment);
        dest.writeString(recommendation);
    }

    public static final Creator<KeyCheck> CREATOR = new Creator<KeyCheck>() {
        @Override
        public KeyCheck createFromParcel(Parcel in) {
            return new KeyCheck(in);
        }

        @Override
        public KeyCheck[] newArray(int size) {
            return new KeyCheck[size];
        }
    };
}
