/*
 * Firestore record with an amount, date, status and activity text. Document fields without a
 * matching member are ignored on read, and the user constructor fills owner details through
 * RecordEntry.
 */
package ph.gov.valvator.agridocapp.sources.db.models.pojos;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.IgnoreExtraProperties;
import com.google.firebase.firestore.ServerTimestamp;

import java.util.Date;

@IgnoreExtraProperties
public class CropRecord extends RecordEntry {

    public double amount;

    public Date date;

    public int status;

    public String activity;

    @ServerTimestamp
    public Date timestamp;

    public CropRecord() {
    }

    public CropRecord(FirebaseUser user) {
        super(user);
    }
}
