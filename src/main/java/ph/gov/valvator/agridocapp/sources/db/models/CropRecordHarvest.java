/*
 * Holds the single harvest entry of a crop and is removed with it. It stores the paddy quantity,
 * the weight per cavan, the share taken off as a percent and the market price, and getGross
 * combines them into a gross value. clone creates an empty one for each new season.
 */
package ph.gov.valvator.agridocapp.sources.db.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

@Table(name = "crop_record_harvest")
public class CropRecordHarvest extends Model {
    /**
     * Unique, so Crop.getHarvest finds at most one row per crop.
     */
    @Column(name = "crop", onDelete = Column.ForeignKeyAction.CASCADE, unique = true)
    public Crop crop;

    @Column(name = "paddy_rice")
    public double paddyRice;

    @Column(name = "weight_per_cav")
    public double weightPerCavan;

    /**
     * A percent from 0 to 100, since getGross divides it by 100.
     */
    @Column(name = "percentage_share")
    public double percentageShare;

    @Column(name = "market_price")
    public double marketPrice;

    @Column(name = "remoteId", unique = true)
    public String remoteId;

    @Column(name = "owner")
    public String owner;

    @Column(name = "ownerName")
    public String ownerName;

    public static CropRecordHarvest get(String remoteId) {
        return new Select().from(CropRecordHarvest.class).where("remoteId = ?", remoteId).executeSingle();
    }

    /**
     * Takes the percentage share off the paddy quantity before pricing. For example, 50 paddy,
     * share 10, weight 50, price 20 gives 45 × 50 × 20 = 45000.
     */
    public double getGross() {
        return (paddyRice - paddyRice * percentageShare / 100) * weightPerCavan * marketPrice;
    }

    @Override
    protected void constraints() {

    }
}
