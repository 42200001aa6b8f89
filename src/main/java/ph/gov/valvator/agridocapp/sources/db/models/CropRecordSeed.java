/*
 * Holds the one seed selection of a crop: the chosen Seed or a free-text name, plus amount,
 * weight, source and planting style. Crop reads it for the variety label and the cost total. Its
 * planting value picks the establishment activity used for ages and the water column used for
 * recommendations.
 */
package ph.gov.valvator.agridocapp.sources.db.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.Date;

@Table(name = "crop_record_seed")
public class CropRecordSeed extends Model {
    @Column(name = "variety")
    public Seed variety;

    @Column(name = "name")
    public String name;

    @Column(name = "weight")
    public double weight;

    @Column(name = "store_date")
    public Date date;

    /**
     * Holds TRANSPLANTED or DIRECT_SEEDED; a row where planting was never set reads 0, which is
     * TRANSPLANTED.
     */
    @Column(name = "planting")
    public int planting;

    /**
     * Unique, so Crop.getSeedSelection finds at most one row per crop.
     */
    @Column(name = "crop", onDelete = Column.ForeignKeyAction.CASCADE, unique = true)
    public Crop crop;

    @Column(name = "amount")
    public double amount;

    @Column(name = "source")
    public String source;

    @Column(name = "remoteId", unique = true)
    public String remoteId;

    @Column(name = "owner")
    public String owner;

    @Column(name = "ownerName")
    public String ownerName;

    public static final int TRANSPLANTED = 0;
    public static final int DIRECT_SEEDED = 1;

    /**
     * Prefers the linked Seed's variety name, then the free-text name, and returns null when
     * neither is set.
     */
    public String getVariety() {
        if (variety != null) {
            return variety.variety;
        } else if (name != null) {
            return name;
        }

        return null;
    }

    public static CropRecordSeed get(String remoteId) {
        return new Select().from(CropRecordSeed.class).where("remoteId = ?", remoteId).executeSingle();
    }

    @Override
    protected void constraints() {

    }
}
