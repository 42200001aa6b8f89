/*
 * Firestore record for harvest figures such as gross income, market price and weight per cavan.
 * The user constructor fills owner details through RecordEntry, and the empty constructor serves
 * deserialization.
 */
package ph.gov.valvator.agridocapp.sources.db.models.pojos;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.ServerTimestamp;

import java.util.Date;

public class CropRecordHarvest extends RecordEntry {

    public double grossIncome;

    public double marketPrice;

    public double paddyRice;

    public double percentageShare;

    public double weightPerCavan;

    @ServerTimestamp
    public Date timestamp;

    public CropRecordHarvest() {
    }

    public CropRecordHarvest(FirebaseUser user) {
        super(user);
    }
}
