/*
 * Seed rows hold a variety name, category and environment codes and many text attributes, built
 * from strings and saved on construction. Lookups go by local_id (get, seedData), by environment,
 * or through Favorite rows of TYPE_RICE_VARIETY. local_id (the field id) and the framework row id
 * (getId/setId) are separate values, and each query names the one it uses.
 */
package ph.gov.valvator.agridocapp.sources.db.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

@Table(name = "seeds")
public class Seed extends Model {

    /**
     * The codes overlap: 2 is both RAINFED and DIRECT_SEEDED, and 1 is both IRRIGATED and
     * TRANSPLANTED. A value only has meaning together with the field it is stored in.
     */
    public static final int RAINFED = 2;
    public static final int IRRIGATED = 1;
    public static final int UNCATEGORIZED = 0;
    public static final int DIRECT_SEEDED = 2;
    public static final int TRANSPLANTED = 1;
    public static final int SALINE = 4;
    public static final int COOL_ELEVATED = 3;

    /**
     * local_id, not the row id from getId().
     */
    @Column(name = "local_id", notNull = true, unique = true) public long id;
    @Column(name = "variety", notNull = true) public String variety;
    @Column(name = "category") public int category;
    @Column(name = "blast") public String blast;
    @Column(name = "blb") public String blb;
    @Column(name = "tungro") public String tungro;
    @Column(name = "brown_plant_hopper") public String bph;
    @Column(name = "green_leaf_hopper") public String glh;
    @Column(name = "stemborer") public String sb;
    @Column(name = "white_stemborer") public String wsb;
    @Column(name = "yellow_stemborer") public String ysb;
    @Column(name = "sheath_blight") public String sheathBlight;
    @Column(name = "grain_size") public String grainSize;
    @Column(name = "eating_quality") public String eatingQuality;
    @Column(name = "milling") public String milling;
    @Column(name = "environment") public int environment;
    @Column(name = "remarks") public String remarks;
    /**
     * Declared notNull; it stays 0 when the input is empty.
     */
    @Column(name = "orig_id", notNull = true) public long orgId;

    public Seed() {
        super();
    }

    public Seed(String id, String variety, String category, String blast, String blb, String tungro, String bph, String glh,
                String sb, String wsb, String ysb, String sheathBlight, String grainSize, String eatingQuality, String
                        milling, String environment, String remarks, String orgId) {
        // id is always parsed; empty or non-numeric text throws before save().
        this.id = Long.parseLong(id);

        // matches("") is true only for the empty string, so each empty input leaves its field at
        // the default, null or 0. For example, category "" gives category 0, which equals
        // UNCATEGORIZED.
        if (!variety.matches("")) {
            this.variety = variety;
        }

        if (!category.matches("")) {
            this.category = Integer.parseInt(category);
        }

        if (!blast.matches("")) {
            this.blast = blast;
        }

        if (!blb.matches("")) {
            this.blb = blb;
        }

        if (!tungro.matches("")) {
            this.tungro = tungro;
        }

        if (!bph.matches("")) {
            this.bph = bph;
        }

        if (!glh.matches("")) {
            this.glh = glh;
        }

        if (!sb.matches("")) {
            this.sb = sb;
        }

        if (!wsb.matches("")) {
            this.wsb = wsb;
        }

        if (!ysb.matches("")) {
            this.ysb = ysb;
        }

        if (!sheathBlight.matches("")) {
            this.sheathBlight = sheathBlight;
        }

        if (!grainSize.matches("")) {
            this.grainSize = grainSize;
        }

        if (!eatingQuality.matches("")) {
            this.eatingQuality = eatingQuality;
        }

        if (!milling.matches("")) {
            // milling is the only value that is trimmed.
            this.milling = milling.trim();
        }

        if (!environment.matches("")) {
            this.environment = Integer.parseInt(environment);
        }

        if (!remarks.matches("")) {
            this.remarks = remarks;
        }

        if (!orgId.matches("")) {
            this.orgId = Long.parseLong(orgId);
        }

        // Saves as the last step.
        save();
    }

    public static List<Seed> all() {
        return new Select()
                .all()
                .from(Seed.class)
                .execute();
    }

    public static List<Seed> byEnvironment(int env) {
        return new Select()
                .from(Seed.class)
                .where("environment = ?", env)
                .orderBy("variety")
                .execute();
    }

    public static List<Seed> favorites() {
        // The join compares the seeds table's id column, not local_id, with favorites.value. type
        // refers to favorites.type, since seeds has no type column. Results are newest favorite
        // first.
        return new Select()
                .from(Seed.class)
                .join(Favorite.class)
                .on("seeds.id = favorites.value")
                .where("type = ?", Favorite.TYPE_RICE_VARIETY)
                .orderBy("favorites.created_at DESC")
                .execute();
    }

    public static Seed get(long id) {

        return (new Select())
                .from(Seed.class)
                .where("local_id = ?", id)
                .executeSingle();
    }

    public static List<String> toStringArray() {
        // One entry per seed in all() order, including null when a variety was empty.
        List<Seed> seeds = all();

        List<String> names = new ArrayList<>();

        for (Seed seed : seeds) {
            names.add(seed.variety);
        }

        return names;
    }

    @Override
    protected void constraints() {

    }

    /**
     * Matches SeedData.seed against this seed's local_id and type against the given type. Null if
     * nothing matches.
     */
    public SeedData seedData(int type) {
        return new Select()
                .from(SeedData.class)
                .where("seed = ?", id)
                .and("type = ?", type)
                .executeSingle();
    }

    public void setId(long id) {
        // Sets the framework row id, not the local_id field.
        mId = id;
    }

    @Override
    public String toString() {
        // Returns the variety, which is null when the constructor received an empty variety.
        return variety;
    }
}
