/*
 * Records that pair a document reference string with an action code, MODIFY or DELETE, and the
 * time the record was created. get() finds one record by reference, and list() returns them all.
 * saveSyncRecord() logs and then returns save()'s row id.
 */
package ph.gov.valvator.agridocapp.sources.db.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.activeandroid.util.Log;

import java.util.Date;
import java.util.List;

@Table(name = "firestoresyncrecord")
public class FirestoreSyncRecord extends Model {

    public static final int MODIFY = 0;
    public static final int DELETE = 1;

    @Column(name = "documentReference")
    public String doucumentReference;

    @Column(name = "databaseAction")
    public int databaseAction;

    @Column(name = "request_timestamp")
    public Date requestTimestamp;

    public FirestoreSyncRecord() {
        super();
        // Set once at construction; later saves do not update it.
        requestTimestamp = new Date(System.currentTimeMillis());
        Log.d("Sync Record Created");

    }

    public static FirestoreSyncRecord get(String reference) {
        return (new Select())
                .from(FirestoreSyncRecord.class)
                .where("documentReference = ?", reference)
                .executeSingle();
    }

    public static List<FirestoreSyncRecord> list() {
        return (new Select())
                .from(FirestoreSyncRecord.class)
                .execute();
    }

    public Long saveSyncRecord() {
        Log.d("Sync Record Saved/Updated");
        return save();
    }


    @Override
    protected void constraints() {

    }
}
