/*
 * Stores one dated activity entry for a crop under a record_activity category from the constants
 * below. Its cost amount is summed per crop by Crop.getTotalCost, and static helpers look records
 * up and format amounts. Deleting the crop deletes its records.
 */
package ph.gov.valvator.agridocapp.sources.db.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.text.DecimalFormat;
import java.util.Date;

@Table(name = "crop_records")
public class CropRecord extends Model {
    @Column(name = "crop", onDelete = Column.ForeignKeyAction.CASCADE, notNull = true)
    public Crop crop;

    @Column(name = "store_date")
    public Date date;

    @Column(name = "record_activity", notNull = true)
    public int recordActivity;

    /**
     * For crop establishment and harvest management, Crop.getAge matches this by a numeric range
     * or by words such as Seeding or Reaping.
     */
    @Column(name = "activity")
    public String activity;

    @Column(name = "amount")
    public double amount;

    /**
     * Unique, so getRecord(String) returns at most one row.
     */
    @Column(name = "remoteId", unique = true)
    public String remoteId;

    @Column(name = "owner")
    public String owner;

    @Column(name = "ownerName")
    public String ownerName;

    public CropRecord() {
    }

    public CropRecord(int recordActivity) {
        this.recordActivity = recordActivity;
    }

    /**
     * Values stored in record_activity.
     */
    public static final int SEED_SELECTION = 0;
    public static final int LAND_PREPARATION = 1;
    public static final int CROP_ESTABLISHMENT = 2;
    public static final int FERTILIZER = 3;
    public static final int IRRIGATION = 4;
    public static final int PEST_DISEASES_MANAGEMENT = 5;
    public static final int HARVEST_MANAGEMENT = 6;
    public static final int HARVEST = 7;

    public static CropRecord getRecord(long id) {
        return new Select().from(CropRecord.class).where("Id = ?", id).executeSingle();
    }

    public static CropRecord getRecord(String remoteId) {
        return new Select().from(CropRecord.class).where("remoteId = ?", remoteId).executeSingle();
    }

    public static String formatAmount(double amount) {
        // Shows up to two decimals with no grouping, so 3.456 gives "3.46" and 2.0 gives "2".
        DecimalFormat format = new DecimalFormat("##.##");
        return format.format(amount);
    }
    
    public String formatAmountCurrency() {
        // Adds a P prefix, grouping and two decimals in the default locale, so 1234.5 gives
        // "P1,234.50".
        return String.format("P%,.2f", amount);
    }

    public static String formatAmountCurrency(double amount) {
        // Same format as the instance method, for an amount not held in a record.
        return String.format("P%,.2f", amount);
    }

    @Override
    protected void constraints() {

    }
}
