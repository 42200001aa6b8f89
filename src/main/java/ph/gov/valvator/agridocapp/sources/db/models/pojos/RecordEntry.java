/*
 * Base for the crop record types, holding the owner id, owner name and activity code, along with a
 * server-filled timestamp.
 */
package ph.gov.valvator.agridocapp.sources.db.models.pojos;

import android.text.TextUtils;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.ServerTimestamp;

import java.util.Date;

public abstract class RecordEntry {

    /**
     * Activity codes 0 to 7 in farming order, from seed selection to harvest; recordActivity holds
     * one of them.
     */
    public static final int SEED_SELECTION = 0x0000;

    public static final int LAND_PREPARATION = 0x0001;

    public static final int CROP_ESTABLISHMENT = 0x0002;

    public static final int FERTILIZER = 0x0003;

    public static final int IRRIGATION = 0x0004;

    public static final int PEST_DISEASES_MANAGEMENT = 0x0005;

    public static final int HARVEST_MANAGEMENT = 0x0006;

    public static final int HARVEST = 0x0007;

    public String owner;

    public String ownerName;

    public int recordActivity;

    public RecordEntry() {
    }

    /**
     * The owner name falls back to the email when the display name is null or empty.
     */
    public RecordEntry(FirebaseUser user) {
        this.owner = user.getUid();
        ownerName = user.getDisplayName();

        if(TextUtils.isEmpty(ownerName)) {
            ownerName = user.getEmail();
        }
    }

    @ServerTimestamp public Date timestamp;
}
