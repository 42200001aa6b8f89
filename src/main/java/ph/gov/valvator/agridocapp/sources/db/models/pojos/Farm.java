/*
 * Firestore object for a farm, read and written through its getters and setters, with document
 * fields that have no matching property ignored on read. The FIELD_ constants hold the document
 * field names that match these properties, so queries and updates can name fields without
 * repeating string literals. The user constructor sets only the owner details, and the full
 * constructor sets every field except shared.
 */
package ph.gov.valvator.agridocapp.sources.db.models.pojos;

import android.text.TextUtils;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.IgnoreExtraProperties;
import com.google.firebase.firestore.ServerTimestamp;

import java.util.Date;
import java.util.Map;

@IgnoreExtraProperties
public class Farm {

    public static final String FIELD_NAME = "name";

    public static final String FIELD_ADDRESS = "address";

    public static final String FIELD_SIZE = "size";

    public static final String FIELD_TYPE = "type";

    public static final String FIELD_OWNER = "owner";

    public static final String FIELD_OWNER_NAME = "ownerName";

    public static final String FIELD_SHARED = "shared";

    private String name;

    private String address;

    private String owner;

    private String ownerName;

    /**
     * Map from string keys to long values. Neither constructor sets it, so it stays null until
     * setShared is called.
     */
    private Map<String,Long> shared;

    private double size;

    private String type;

    /**
     * Left null on write, the server fills it. A non-null value passed through the full
     * constructor or setTimestamp is written as given.
     */
    @ServerTimestamp private Date timestamp;

    private Date coordSaved;

    public Farm() {
    }

    /**
     * The owner is the Firebase user id. The owner name is the display name, or the email when the
     * display name is null or empty.
     */
    public Farm(FirebaseUser user) {
        this.owner = user.getUid();
        ownerName = user.getDisplayName();

        if(TextUtils.isEmpty(ownerName)) {
            ownerName = user.getEmail();
        }
    }

    /**
     * A timestamp passed here is written as given; passing null lets the server fill it.
     */
    public Farm(String name, String address, double size, String type, String owner, String ownerName, Date timestamp, Date coordSaved) {
        this.name = name;
        this.address = address;
        this.size = size;
        this.type = type;
        this.owner = owner;
        this.ownerName = ownerName;
        this.timestamp = timestamp;
        this.coordSaved = coordSaved;
    }

    public String getAddress() {
        return address;
    }

    public Date getCoordSaved() {
        return coordSaved;
    }

    public String getName() {
        return name;
    }

    public String getOwner() {
        return owner;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public Map<String,Long> getShared() {
        return shared;
    }

    public double getSize() {
        return size;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getType() {
        return type;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCoordSaved(Date coordSaved) {
        this.coordSaved = coordSaved;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public void setShared(Map<String,Long> shared) {
        this.shared = shared;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(String type) {
        this.type = type;
    }
}
