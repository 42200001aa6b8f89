/*
 * Firestore record of the seed used: name, source, variety, amount, weight and date. Unknown
 * document fields are ignored on read, and owner details are set through RecordEntry.
 */
package ph.gov.valvator.agridocapp.sources.db.models.pojos;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.IgnoreExtraProperties;
import com.google.firebase.firestore.ServerTimestamp;

import java.util.Date;

@IgnoreExtraProperties
public class CropRecordSeed extends RecordEntry {

    /**
     * Values for planting that tell transplanted sowing from direct-seeded sowing.
     */
    public static final int PLANTING_TRANSPLANTED = 0;

    public static final int PLANTING_DIRECT_SEEDED = 1;

    public double amount;

    public double weight;

    public Date date;

    public String name;

    public int planting;

    public String source;

    public long variety;

    @ServerTimestamp
    public Date timestamp;

    public CropRecordSeed() {
    }

    public CropRecordSeed(FirebaseUser user) {
        super(user);
    }

}
