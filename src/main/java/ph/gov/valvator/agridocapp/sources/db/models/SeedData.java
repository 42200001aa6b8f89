/*
 * Stores seed statistics as ActiveAndroid rows in the seeds_data table, each linked to a Seed row
 * so that deleting the seed deletes its data. The string constructor parses text values, fills the
 * fields and saves the row in one step, while all() reads every row back.
 */
package ph.gov.valvator.agridocapp.sources.db.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "seeds_data")
public class SeedData extends Model {

    @Column(name = "seed", notNull = true, onDelete = Column.ForeignKeyAction.CASCADE)
    public Seed seed;

    @Column(name = "average_yield")
    public double averageYield;

    @Column(name = "maximum_yield")
    public double maximumYield;

    @Column(name = "maturity_days")
    public int days;

    @Column(name = "plant_height")
    public double plantHeight;

    @Column(name = "type")
    public int type;

    public SeedData() {
        super();
    }

    /**
     * Blank strings leave the matching field at its default: a null seed and zero numbers. Any
     * other text must parse, or a NumberFormatException is thrown before save runs. For example,
     * seedId "3" loads Seed 3 through Seed.get.
     */
    public SeedData(String seedId, String averageYield, String maximumYield, String days, String plantHeight, String type) {
        super();

        if (!seedId.matches("")) {
            this.seed = Seed.get(Integer.parseInt(seedId));
        }

        if (!averageYield.matches("")) {
            this.averageYield = Double.parseDouble(averageYield);
        }

        if (!maximumYield.matches("")) {
            this.maximumYield = Double.parseDouble(maximumYield);
        }

        if (!days.matches("")) {
            this.days = Integer.parseInt(days);
        }

        if (!plantHeight.matches("")) {
            this.plantHeight = Double.parseDouble(plantHeight);
        }

        if (!type.matches("")) {
            this.type = Integer.parseInt(type);
        }
        save();
    }

    public static List<SeedData> all() {
        return new Select().all().from(SeedData.class).execute();
    }

    @Override
    protected void constraints() {

    }
}
