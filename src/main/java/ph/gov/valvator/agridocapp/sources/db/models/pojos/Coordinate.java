/*
 * Firestore object for one point with its position index; the server fills in the timestamp.
 */
package ph.gov.valvator.agridocapp.sources.db.models.pojos;

import com.google.firebase.firestore.ServerTimestamp;

import java.util.Date;

public class Coordinate {

    public double latitude;

    public double longitude;

    public long position;

    @ServerTimestamp
    public Date timestamp;

}
