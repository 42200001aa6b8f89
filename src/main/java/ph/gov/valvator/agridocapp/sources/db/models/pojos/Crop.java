/*
 * Firestore object describing one crop by season and year, with creation and coordinate-save dates
 * and a server-filled timestamp.
 */
package ph.gov.valvator.agridocapp.sources.db.models.pojos;

import com.google.firebase.firestore.ServerTimestamp;

import java.util.Date;

public class Crop {

    public String name;

    public int active;

    public int year;

    public String season;

    public String plantCrop;

    public int color;

    public Date createdAt;

    public Date coordSaved;

    @ServerTimestamp
    public Date timestamp;
}
