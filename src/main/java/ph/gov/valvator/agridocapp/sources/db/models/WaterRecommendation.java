/*
 * Holds one water recommendation row for a crop age range, with separate advice texts for
 * transplanted and direct-seeded planting. The string constructor parses the values and saves the
 * row at once.
 */
package ph.gov.valvator.agridocapp.sources.db.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "water_recommendations")
public class WaterRecommendation extends Model {

    @Column(name = "local_id", unique = true)
    public long id;

    @Column(name = "age_from")
    public int ageFrom;

    @Column(name = "age_to")
    public int ageTo;

    @Column(name = "transplanted")
    public String transplanted;

    @Column(name = "direct_seeded")
    public String directSeeded;

    public WaterRecommendation() {
        super();
    }

    /**
     * Each numeric string must parse as an int, so blank or non-numeric input throws a
     * NumberFormatException and nothing is saved.
     */
    public WaterRecommendation(String id, String ageFrom, String ageTo,
                         String transplanted, String direct_seeded) {
        super();
        this.id = Integer.parseInt(id);
        this.ageFrom = Integer.parseInt(ageFrom);
        this.ageTo = Integer.parseInt(ageTo);
        this.transplanted = transplanted;
        this.directSeeded = direct_seeded;
        save();
    }

    @Override
    protected void constraints() {

    }
}
