/*
 * Age-ranged recommendation rows, each holding recommendation text and details, built from strings
 * and saved as soon as they are constructed.
 */
package ph.gov.valvator.agridocapp.sources.db.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "nm_recommendations")
public class NMRecommendation extends Model {

    /**
     * Stored as local_id, separate from the row id returned by getId().
     */
    @Column(name = "local_id", unique = true)   public long id;
    @Column(name = "age_from")                  public int ageFrom;
    @Column(name = "age_to")                    public int ageTo;
    @Column(name = "recommendation")            public String recommendation;
    @Column(name = "details")                   public String details;

    public NMRecommendation() {
        super();
    }

    public NMRecommendation(String id, String ageFrom, String ageTo, String recommendation, String details) {
        // id is parsed as an int and then widened to long. Any parse failure throws before save()
        // runs.
        this.id = Integer.parseInt(id);
        this.ageFrom = Integer.parseInt(ageFrom);
        this.ageTo = Integer.parseInt(ageTo);
        this.recommendation = recommendation;
        this.details = details;
        save();
    }
    @Override
    protected void constraints() {

    }
}
