/*
 * Age-ranged rows of type TYPE_DISEASE or TYPE_PEST, each holding diseases text and details,
 * parsed from strings and saved when constructed. getTitle() returns a label from string
 * resources.
 */
package ph.gov.valvator.agridocapp.sources.db.models;

import android.content.Context;
import android.content.res.Resources;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import ph.gov.valvator.agridocapp.R;

@Table(name = "pd_recommendations")
public class PDRecommendation extends Model {

    public static final int TYPE_DISEASE    = 1;
    public static final int TYPE_PEST       = 2;

    /**
     * Stored as local_id, separate from the row id returned by getId().
     */
    @Column(name = "local_id", unique = true)   public long id;
    @Column(name = "age_from")                  public int ageFrom;
    @Column(name = "age_to")                    public int ageTo;
    @Column(name = "type")                      public int type;
    @Column(name = "diseases")                  public String diseases;
    @Column(name = "details")                   public String details;

    public PDRecommendation() {
        super();
    }

    public PDRecommendation(String id, String ageFrom, String ageTo, String diseases, String details, String type) {
        this.id = Integer.parseInt(id);
        this.ageFrom = Integer.parseInt(ageFrom);
        this.ageTo = Integer.parseInt(ageTo);
        this.diseases = diseases;
        this.details = details;
        // type is parsed last, so a bad type throws after the other fields are set but before
        // save().
        this.type = Integer.parseInt(type);
        save();
    }

    public static String getTitle(Context ctx) {
        Resources res = ctx.getResources();

        // Returns the label_harvest resource whatever the type.
        return res.getString(R.string.label_harvest);
    }

    @Override
    protected void constraints() {

    }
}
