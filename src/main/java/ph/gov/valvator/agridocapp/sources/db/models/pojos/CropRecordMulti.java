/*
 * Firestore record pairing an amount with weight, price and unit, plus date, status and activity
 * text. Owner details come from the user constructor through RecordEntry.
 */
package ph.gov.valvator.agridocapp.sources.db.models.pojos;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.ServerTimestamp;

import java.util.Date;

public class CropRecordMulti extends RecordEntry {

    public double amount;

    public double weight;

    public double price;

    public String unit;

    public Date date;

    public int status;

    public String activity;

    @ServerTimestamp
    public Date timestamp;

    public CropRecordMulti() {
    }

    public CropRecordMulti(FirebaseUser user) {
        super(user);
    }
}
