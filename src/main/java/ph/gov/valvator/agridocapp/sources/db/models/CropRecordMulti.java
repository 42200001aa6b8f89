/*
 * Stores a crop activity entry that carries a price, a unit and a weight beside its amount. Like
 * CropRecord, it has a record_activity category and is deleted with its crop. Crop.getTotalCost
 * sums its amount, and it can become a CalendarItem.
 */
package ph.gov.valvator.agridocapp.sources.db.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.Date;

@Table(name = "crop_record_multi")
public class CropRecordMulti extends Model {
    @Column(name = "crop", onDelete = Column.ForeignKeyAction.CASCADE, notNull = true)
    public Crop crop;

    @Column(name = "store_date")
    public Date date;

    @Column(name = "record_activity", notNull = true)
    public int recordActivity;

    @Column(name = "activity")
    public String activity;

    @Column(name = "price")
    public double price;

    @Column(name = "amount")
    public double amount;

    /**
     * Declared not null, so a unit must be set before saving.
     */
    @Column(name = "unit", notNull = true)
    public String unit;

    @Column(name = "weight")
    public double weight;

    @Column(name = "remoteId", unique = true)
    public String remoteId;

    @Column(name = "owner")
    public String owner;

    @Column(name = "ownerName")
    public String ownerName;

    /**
     * Sets only the category; a crop and a unit must still be set before saving.
     */
    public CropRecordMulti(int recordActivity) {
        this.recordActivity = recordActivity;
    }

    public CropRecordMulti() {

    }

    public static CropRecordMulti getRecord(long id) {
        return new Select().from(CropRecordMulti.class).where("Id = ?", id).executeSingle();
    }

    /**
     * remoteId is unique, so at most one row matches.
     */
    public static CropRecordMulti getRecord(String remoteId) {
        return new Select().from(CropRecordMulti.class).where("remoteId = ?", remoteId).executeSingle();
    }

    @Override
    protected void constraints() {

    }
}
