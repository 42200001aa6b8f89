/*
 * Farm rows in the farms table, queried and validated through ActiveAndroid, with lookups of their
 * Crop rows through the crop's farm column. Static finders load farms by row id, by remoteId or
 * all at once. Instance queries bind getId(), so they only find crops once this farm has been
 * saved. constraints() fills the inherited errors map, which getErrors() returns to callers.
 */
package ph.gov.valvator.agridocapp.sources.db.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@Table(name = "farms")
public class Farm extends Model {

    /**
     * Unique column, matched by get(String).
     */
    @Column(name = "remoteId", unique = true) public String remoteId;

    @Column(name = "owner") public String owner;

    @Column(name = "ownerName") public String ownerName;

    @Column(name = "name") public String name;
    @Column(name = "address") public String address;
    @Column(name = "size") public double size;
    @Column(name = "type") public String type;
    /**
     * Stored as a reference to a Polygon row.
     */
    @Column(name = "area") public Polygon area;

    public Farm() {
        super();
    }

    /**
     * Sets the fields but does not save; the caller must call save(). The parameter order (type,
     * name, size, address) differs from the field order.
     */
    public Farm(String type, String name, double size, String address, Polygon polygon) {
        this();
        this.name = name;
        this.address = address;
        this.size = size;
        this.type = type;
        this.area = polygon;
    }

    public static List<Farm> all() {
        return new Select().all().from(Farm.class).execute();
    }

    public static List<Farm> allWithNameOnly() {
        // Loads only these five columns, so size, type, area and ownerName stay at their defaults
        // on the returned objects.
        return new Select("Id", "name", "address", "remoteId", "owner").all().from(Farm.class).execute();
    }

    public static Farm get(long id) {

        // executeSingle gives null when no row has this id.
        return (new Select())
                .from(Farm.class)
                .where("Id = ?", id)
                .executeSingle();
    }

    public static Farm get(String remoteId) {
        return (new Select())
                .from(Farm.class)
                .where("remoteId = ?", remoteId)
                .executeSingle();
    }

    // get active crop on farm
    public List<Crop> activeCrops() {
        // Only crops with active = 1, newest created_date first.
        return new Select()
                .from(Crop.class)
                .where("farm = ?", getId())
                .and("active = 1")
                .orderBy("created_date desc")
                .execute();
    }

    public List<Crop> activeCropsNameOnly() {
        // Only id and name are filled on each returned Crop.
        return new Select("id", "name")
                .from(Crop.class)
                .where("farm = ?", getId())
                .and("active = 1")
                .orderBy("created_date desc")
                .execute();
    }

    @Override
    protected void constraints() {
        // name and address must be non-null; an empty value records an error under the field's
        // name instead of throwing.
        if (name.isEmpty()) {
            errors.put("name", "Farm name can't be empty.");
        }

        if (address.isEmpty()) {
            errors.put("address", "Address can't be empty.");
        }
    }

    public List<Crop> crops() {
        // Follows Crop.farm and returns active and inactive crops alike.
        return getMany(Crop.class, "farm");
    }

    public List<Crop> getCrops(int year, String season) {
        // year is bound as an int and season as a string.
        return new Select()
                .from(Crop.class)
                .where("farm = ?", getId())
                .where("year=?", year)
                .and("season=?", season)
                .execute();
    }

    public Map<String, String> getErrors() {
        return errors;
    }

    public Crop lastDeactivatedCrop() {

        // With newest-first ordering, executeSingle returns the most recently created inactive
        // crop, or null.
        return new Select()
                .from(Crop.class)
                .where("farm = ?", getId())
                .and("active = 0")
                .orderBy("created_date desc")
                .executeSingle();
    }

    /**
     * Returns every crop of this farm, active or not, that has the same year and season as the
     * last deactivated crop. For example, if that crop has year Y and season S, every crop with Y
     * and S is returned. Returns an empty list when there is no deactivated crop.
     */
    public List<Crop> previousCropping() {
        Crop crop = lastDeactivatedCrop();

        if (crop != null) {
            return new Select()
                    .from(Crop.class)
                    .where("farm = ?", getId())
                    .and("year = ?", crop.year)
                    .and("season = ?", crop.season)
                    .execute();
        } else {
            return Collections.emptyList();
        }
    }

    public List<String> previousSeasons() {
        // Stays null when the farm has no inactive crops, so callers get null rather than an empty
        // list.
        List<String> seasons = null;
        // groupBy season gives one Crop per distinct season among inactive crops; only its season
        // is read.
        List<Crop> crops = new Select()
                .distinct()
                .from(Crop.class)
                .where("farm = ?", getId())
                .and("active = 0")
                .groupBy("season")
                .execute();

        if (crops.size() > 0) {
            seasons = new ArrayList<>();
            for (Crop crop : crops) {
                seasons.add(crop.season);
            }
        }
        return seasons;
    }

    public List<String> previousYears() {
        List<String> years = null;
        // Same as previousSeasons but grouped by year. Each year is turned into a string, and null
        // is returned when there are no inactive crops.
        List<Crop> crops = new Select()
                .distinct()
                .from(Crop.class)
                .where("farm = ?", getId())
                .and("active = 0")
                .groupBy("year")
                .execute();

        if (crops.size() > 0) {
            years = new ArrayList<>();
            for (Crop crop : crops) {
                years.add(String.valueOf(crop.year));
            }
        }
        return years;
    }
}
