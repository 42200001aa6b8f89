/*
 * Models a crop season on a farm and gathers everything keyed to it: activity records of two
 * kinds, one seed-selection row, one harvest row, notes and later seasons. Age is counted in days
 * from the earliest planting record that matches the seed row's planting style. That age selects
 * the water, nutrient, pest and disease recommendations whose inclusive age_from to age_to range
 * contains it, and it places the crop in the GrowthStage boundaries. clone starts the next season
 * and links it back to one root crop, and getHistory lists that chain.
 */
package ph.gov.valvator.agridocapp.sources.db.models;

import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import ph.gov.valvator.agridocapp.utils.DateHelper;

@Table(name = "crops")
public class Crop extends Model {
    @Column(name = "season")
    public String season;

    @Column(name = "year")
    public int year;

    /**
     * Deleting the farm deletes its crops through the cascade.
     */
    @Column(name = "farm", onDelete = Column.ForeignKeyAction.CASCADE)
    public Farm farm;

    @Column(name = "area")
    public Polygon area;

    @Column(name = "name")
    public String name;

    @Column(name = "plant_crop")
    public String plantCrop;

    /**
     * New crops start active, stored as 1.
     */
    @Column(name = "active")
    public int active = 1;

    /**
     * clone sets this to the root of a season chain, so every season it creates points at the same
     * first crop; it stays null on a root crop.
     */
    @Column(name = "parent_crop")
    public Crop parent;

    @Column(name = "color")
    public int color;

    @Column(name = "created_date")
    public Date createdAt;

    /**
     * Unique, so get(String) returns at most one crop.
     */
    @Column(name = "remoteId", unique = true)
    public String remoteId;

    public Crop() {
        // The creation time orders getHistory, newest first.
        createdAt = DateHelper.currentDate();
    }

    public static List<Crop> all() {
        return new Select().all().from(Crop.class).execute();
    }

    public static Crop get(long id) {
        return new Select().from(Crop.class).where("Id = ?", id).executeSingle();
    }

    public static Crop get(String remoteId) {
        return new Select().from(Crop.class).where("remoteId = ?", remoteId).executeSingle();
    }

    public static List<Crop> getByFarm(Farm farm) {
        return new Select()
                .from(Crop.class)
                .where("farm = ?", farm.getId())
                .orderBy("name asc")
                .execute();
    }

    /**
     * Returns null when no seed row exists; the unique crop column on CropRecordSeed keeps it to
     * at most one row.
     */
    public CropRecordSeed getSeedSelection() {
        return new Select()
                .from(CropRecordSeed.class)
                .where("crop = ?", getId())
                .executeSingle();
    }

    /**
     * Returns the following season and its year as two strings. A Dry season is followed by Wet in
     * the same year, and any other season by Dry in the next year, so Wet of year Y gives ["Dry",
     * "Y+1"]. season must be non-null, and matches needs the whole string to be Dry.
     */
    public ArrayList<String> computeNextCropping() {
        ArrayList<String> nextCropping = new ArrayList<>();
        int cropYear;

        if (season.matches("Dry")) {
            cropYear = this.year;
            nextCropping.add("Wet");
        } else {
            cropYear = this.year + 1;
            nextCropping.add("Dry");
        }

        nextCropping.add(String.valueOf(cropYear));

        return nextCropping;
    }

    @Override
    public Crop clone() {
        // The constructor stamps a fresh creation time, so the copy sorts above this crop in
        // getHistory.
        Crop crop = new Crop();
        ArrayList<String> nextCropping = computeNextCropping();

        crop.parent = this;
        crop.farm = farm;
        crop.area = area;
        crop.name = name;
        crop.plantCrop = plantCrop;
        crop.color = color;
        crop.season = nextCropping.get(0);
        crop.year = Integer.parseInt(nextCropping.get(1));
        // Keeps the root: a clone of a clone still points at the first crop, not at the season it
        // was copied from.
        crop.parent = parent != null ? parent : this;
        // The crop is saved first so it has an id for the seed and harvest rows that reference it.
        crop.save();


        // Empty seed and harvest rows let getSeedSelection and getHarvest find a row for the new
        // season. The new seed row's planting defaults to 0, which is TRANSPLANTED.
        CropRecordSeed seedSelection = new CropRecordSeed();
        seedSelection.crop = crop;
        seedSelection.save();

        CropRecordHarvest harvest = new CropRecordHarvest();
        harvest.crop = crop;
        harvest.save();

        return crop;
    }

    /**
     * Age in days from the earliest crop-establishment record to the earliest
     * harvest-management record. Without a harvest record it counts to now, and without an
     * establishment record it returns 0. A seed row must exist, or reading planting throws.
     */
    public long getAge() {
        int planting = getSeedSelection().planting;

        From firstRecordQuery = new Select().from(CropRecord.class).where("(record_activity = ? AND crop = ?)", CropRecord.CROP_ESTABLISHMENT, getId());
        // Transplanted crops start at a transplanting activity and others at a seeding one. The
        // filter accepts an activity value in the numeric range or text that contains that word.
        if (planting == CropRecordSeed.TRANSPLANTED) {
            firstRecordQuery.and("((activity > 0 AND activity < 3) OR (activity LIKE '%Transplanting%'))");
        } else {
            firstRecordQuery.and("((activity > 1 AND activity < 5) OR (activity LIKE '%Seeding%'))");
        }
        // Sorting by store_date ascending and taking a single row picks the earliest matching
        // record.
        CropRecord firstRecord = firstRecordQuery.orderBy("store_date asc").executeSingle();

        CropRecord harvesting = new Select().from(CropRecord.class)
                .where("(record_activity = ? AND crop = ?)", CropRecord.HARVEST_MANAGEMENT, getId())
                .and("((activity > 0 AND activity < 3) OR (activity LIKE '%Reaping%' OR activity LIKE '%Threshing%'))")
                .orderBy("store_date asc")
                .executeSingle();


        if (firstRecord != null && harvesting != null) {
            return DateHelper.diffInDays(firstRecord.date, harvesting.date);
        } else if (firstRecord != null) {
            return DateHelper.diffInDays(firstRecord.date);
        } else {
            return 0;
        }
    }

    /**
     * Uses the same start record as getAge but counts to the given date, not to a harvest record
     * or to now. It returns 0 when there is no establishment record, and a seed row must exist.
     */
    public long getAge(Date date) {
        int planting = getSeedSelection().planting;

        From firstRecordQuery = new Select().from(CropRecord.class).where("(record_activity = ? AND crop = ?)", CropRecord.CROP_ESTABLISHMENT, getId());
        if (planting == CropRecordSeed.TRANSPLANTED) {
            firstRecordQuery.and("((activity > 0 AND activity < 3) OR (activity LIKE '%Transplanting%'))");
        } else {
            firstRecordQuery.and("((activity > 1 AND activity < 5) OR (activity LIKE '%Seeding%'))");
        }

        CropRecord firstRecord = firstRecordQuery.orderBy("store_date asc").executeSingle();
        return firstRecord != null ? DateHelper.diffInDays(firstRecord.date, date) : 0;
    }

    public CropRecordHarvest getHarvest() {
        return new Select()
                .from(CropRecordHarvest.class)
                .where("crop = ?", getId())
                .executeSingle();
    }

    /**
     * Covers every activity of this crop, newest first.
     */
    public List<CropRecord> getRecord() {
        return new Select()
                .from(CropRecord.class)
                .where("crop = ?", getId())
                .orderBy("store_date desc")
                .execute();
    }

    public List<Note> notes() {
        return Note.getByCrop(this);
    }

    public List<Note> notes(int group) {
        return Note.getByCropRecord(this, group);
    }

    public List<CropRecordMulti> getRecordMulti() {
        return new Select()
                .from(CropRecordMulti.class)
                .where("crop = ?", getId())
                .orderBy("store_date desc")
                .execute();
    }

    /**
     * Filters by one record_activity code, for example CropRecord.FERTILIZER, newest first.
     */
    public List<CropRecord> getRecord(int recordActivity) {
        return new Select()
                .from(CropRecord.class)
                .where("record_activity = ?", recordActivity)
                .and("crop = ?", getId())
                .orderBy("store_date desc")
                .execute();
    }

    /**
     * store_date holds epoch millis, hence the /1000. This matches records dated today, local time.
     */
    public List<CropRecord> getRecordToday(int recordActivity) {
        return new Select()
                .from(CropRecord.class)
                .where("record_activity = ?", recordActivity)
                .and("crop = ?", getId())
                .and("date(store_date/1000, 'unixepoch', 'localtime') = date('now', 'localtime')")
                .orderBy("store_date desc")
                .execute();
    }

    /**
     * Matches records dated tomorrow, local time.
     */
    public List<CropRecord> getRecordAfter(int recordActivity) {
        return new Select()
                .from(CropRecord.class)
                .where("record_activity = ?", recordActivity)
                .and("crop = ?", getId())
                .and("date(store_date/1000, 'unixepoch', 'localtime') = date('now', 'localtime', '+1 day')")
                .orderBy("store_date desc")
                .execute();
    }

    /**
     * Counterpart of getRecord(int) for CropRecordMulti rows.
     */
    public List<CropRecordMulti> getRecordMulti(int recordActivity) {
        return new Select()
                .from(CropRecordMulti.class)
                .where("record_activity = ?", recordActivity)
                .and("crop = ?", getId())
                .orderBy("store_date desc")
                .execute();
    }

    /**
     * Same local-day match as getRecordToday, applied to CropRecordMulti rows.
     */
    public List<CropRecordMulti> getRecordMultiToday(int recordActivity) {
        return new Select()
                .from(CropRecordMulti.class)
                .where("record_activity = ?", recordActivity)
                .and("crop = ?", getId())
                .and("date(store_date/1000, 'unixepoch', 'localtime') = date('now', 'localtime')")
                .orderBy("store_date desc")
                .execute();
    }

    /**
     * Tomorrow's CropRecordMulti rows, matched the same way as getRecordAfter.
     */
    public List<CropRecordMulti> getRecordMultiAfter(int recordActivity) {
        return new Select()
                .from(CropRecordMulti.class)
                .where("record_activity = ?", recordActivity)
                .and("crop = ?", getId())
                .and("date(store_date/1000, 'unixepoch', 'localtime') = date('now', 'localtime', '+1 day')")
                .orderBy("store_date desc")
                .execute();
    }

    /**
     * Lists the root crop and every season cloned from it, newest first by creation time. parent
     * must be set, so this is called on a cloned season.
     */
    public List<Crop> getHistory() {
        return new Select()
                .from(Crop.class)
                .where("parent_crop = ?", parent.getId())
                .or("Id = ?", parent.getId())
                .orderBy("created_date desc")
                .execute();
    }

    /**
     * Seasons made by clone point at the root, so calling this on a root crop lists them.
     */
    public List<Crop> getChildCrops() {
        return new Select()
                .from(Crop.class)
                .where("parent_crop = ?", getId())
                .execute();
    }

    /**
     * Maps recommendation text to the WaterManagement.pdf document name. The map is empty when
     * there is no seed row or no variety. A row matches when age lies in age_from..age_to
     * inclusive, and the text comes from the transplanted or the direct-seeded column depending on
     * planting.
     */
    public LinkedHashMap<String, String> getWaterRecommendations() {
        CropRecordSeed seed = getSeedSelection();
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        if (seed != null) {
            if (seed.variety != null) {
                long age = getAge();
                List<WaterRecommendation> recommendations = new Select()
                        .from(WaterRecommendation.class)
                        .where("? >= age_from", age)
                        .and("? <= age_to", age)
                        .execute();

                for (WaterRecommendation recommendation : recommendations) {
                    String body;
                    if (seed.planting == CropRecordSeed.TRANSPLANTED) {
                        body = recommendation.transplanted;
                    } else {
                        body = recommendation.directSeeded;
                    }
                    if (!TextUtils.isEmpty(body)) {
                        // The text itself is the key, so identical texts collapse into one entry,
                        // and empty texts are skipped.
                        map.put(body, "WaterManagement.pdf");
                    }
                }
            }
        }
        return map;
    }

    /**
     * Builds an HTML title for each pest or disease row whose inclusive age range contains the
     * crop age, mapped to its details link; type selects pests or diseases. With ageFrom 20 and
     * ageTo 40, the title ends "Critical to crop during 20-40 DAS/DAT". A seed row must exist.
     */
    public  LinkedHashMap<String, String> getPDRecommendations(int type) {
        CropRecordSeed seed = getSeedSelection();
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        if (seed.variety != null) {
            long age = getAge();
            List<PDRecommendation> pdRecommendations = new Select()
                    .from(PDRecommendation.class)
                    .where("? >= age_from", age)
                    .and("? <= age_to", age)
                    .and("type = ?", type)
                    .execute();

            for (PDRecommendation recommendation: pdRecommendations) {
                String title = String.format("<strong><font color=\"%s\">%s</font></strong>%s<br><i>%s</i>", Color.RED, "Warning: ", recommendation.diseases, "Critical to crop during " + recommendation.ageFrom + "-" + recommendation.ageTo + " DAS/DAT");
                String url = recommendation.details;
                map.put(title, url);
            }
        }

        return map;
    }

    /**
     * Maps each nutrient recommendation text whose inclusive age range contains the crop age to
     * its details value. The map is empty when the seed has no variety, and a seed row must exist.
     */
    public LinkedHashMap<String, String> getNMRecommendations() {
        CropRecordSeed seed = getSeedSelection();
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        if (seed.variety != null) {
            long age = getAge();
            List<NMRecommendation> nmRecommendations = new Select()
                    .from(NMRecommendation.class)
                    .where("? >= age_from", age)
                    .and("? <= age_to", age)
                    .execute();

            for (NMRecommendation recommendation: nmRecommendations) {
                String title = recommendation.recommendation;
                map.put(title, recommendation.details);
            }
        }

        return map;
    }

    /**
     * Merges in this order: water, nutrient, pests, then diseases. On an equal key a
     * later value replaces the earlier one, but the key keeps its first position.
     */
    public LinkedHashMap<String, String> getRecommendations() {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.putAll(getWaterRecommendations());
        map.putAll(getNMRecommendations());
        map.putAll(getPDRecommendations(PDRecommendation.TYPE_PEST));
        map.putAll(getPDRecommendations(PDRecommendation.TYPE_DISEASE));
        return map;
    }

    /**
     * Adds the seed row's amount to the summed amounts of every CropRecord and every
     * CropRecordMulti of this crop. With a seed amount of 500 and records of 200 and 300, the
     * total is 1000.
     */
    public double getTotalCost() {
        TableInfo recordTable = Cache.getTableInfo(CropRecord.class);
        TableInfo multiRecordTable = Cache.getTableInfo(CropRecordMulti.class);
        double totalCost = 0;

        if (getSeedSelection() != null) {
            totalCost = getSeedSelection().amount;
        }

        // The id is a long, so it is concatenated into the SQL rather than bound as a parameter.
        String q = ("SELECT SUM(amount) as totalCost from " + recordTable.getTableName() + " WHERE crop = " + getId());
        Cursor c = ActiveAndroid.getDatabase().rawQuery(q, null);

        if (c.moveToFirst()) {
            totalCost += c.getDouble(0);
        }
        // Each cursor is closed before the variable is reused for the next query.
        c.close();

        q = ("SELECT SUM(amount) as totalCost from " + multiRecordTable.getTableName() + " WHERE crop = " + getId());
        c = ActiveAndroid.getDatabase().rawQuery(q, null);

        if (c.moveToFirst()) {
            totalCost += c.getDouble(0);
        }
        c.close();

        return totalCost;
    }

    /**
     * Returns the seed's variety name, or plantCrop when the seed has neither a Seed nor a name.
     * When the crop has no seed row, the caught NullPointerException makes it return null.
     */
    public String variety() {
        try {
            CropRecordSeed seed = new Select()
                    .from(CropRecordSeed.class)
                    .where("crop = ?", getId())
                    .executeSingle();
            if (seed.getVariety() == null) {
                return plantCrop;
            }
            return seed.getVariety();
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Falls back to the farm's name when name is null or empty.
     */
    public String getName() {
        if (name != null && !name.equals("")) {
            return name;
        } else {
            return farm.name;
        }
    }

    @Override
    public String toString() {
        // Produces "<variety>, <season> Season <year>", for example "X, Dry Season Y".
        return String.format("%s, %s %s %s", variety(), season, "Season", year);
    }

    @Override
    protected void constraints() {

    }

    /**
     * Derives growth-stage day boundaries in crop-age days from the variety's maturity days for
     * this planting style, then maps the current age to one of the stage codes below.
     */
    public static class GrowthStage {
        public int ripeningStart, maturity, vegetativeEnd, reproductiveStart, reproductiveEnd;

        private int reproductiveDuration;
        private Crop myCrop;

        public GrowthStage(Crop crop) {
            myCrop = crop;
            // The seed row's planting code is shifted by one before the seed-data lookup and the
            // comparison with Seed.TRANSPLANTED. A seed row must exist. A missing variety or
            // missing seed data is caught and leaves every boundary at 0.
            int planting = myCrop.getSeedSelection().planting + 1;
            try {
                maturity = myCrop.getSeedSelection().variety.seedData(planting).days;
                // Worked example with maturity 110 and a 30-day reproductive phase: ripening
                // starts at 80, the reproductive phase ends at 79 and starts at 49, and the
                // vegetative phase ends at 48.
                ripeningStart = maturity - 30;
                reproductiveEnd = ripeningStart - 1;
                reproductiveDuration = planting == Seed.TRANSPLANTED ? 30 : 35;
                reproductiveStart = reproductiveEnd - reproductiveDuration;
                vegetativeEnd = reproductiveStart - 1;
            } catch (NullPointerException ignored) {

            }
        }

        public static final int GERMINATION = 0;
        public static final int SOWING = 1;
        public static final int VEGETATIVE1 = 2;
        public static final int VEGETATIVE2 = 3;
        public static final int VEGETATIVE3 = 4;
        public static final int REPRODUCTIVE1 = 5;
        public static final int REPRODUCTIVE2 = 6;
        public static final int REPRODUCTIVE3 = 7;
        public static final int RIPENING1 = 8;
        public static final int RIPENING2 = 9;
        public static final int HARVESTING = 10;

        /**
         * Continuing the example, vegetativeDiv is 16 and reproductiveDiv is 10. Ages 0-15 give
         * the first stage, 16-31 VEGETATIVE2, 32-48 VEGETATIVE3, 49-58 REPRODUCTIVE1, 59-68
         * REPRODUCTIVE2, 69-79 REPRODUCTIVE3, 80-94 RIPENING1, 95-109 RIPENING2, and 110 onward
         * HARVESTING. A negative age matches no range and gives -1.
         */
        public int getCurrentStage() {
            long age = myCrop.getAge();
            int vegetativeDiv = vegetativeEnd / 3;
            int reproductiveDiv = reproductiveDuration / 3;

            if (age >= 0 && age < vegetativeDiv) {
                // Only direct-seeded crops split the first third: below half of it (0-7 in the
                // example) is GERMINATION and the rest is SOWING. Any other planting gets
                // VEGETATIVE1.
                if (myCrop.getSeedSelection().planting != CropRecordSeed.DIRECT_SEEDED) {
                    return VEGETATIVE1;
                }
                long diff = vegetativeDiv / 2;

                if (age < diff) {
                    return GERMINATION;
                }
                return SOWING;
            } else if (age >= vegetativeDiv && age < vegetativeDiv * 2) {
                return VEGETATIVE2;
            } else if (age >= vegetativeDiv * 2 && age <= vegetativeEnd) {
                return VEGETATIVE3;
            } else if (age >= reproductiveStart && age < reproductiveStart + reproductiveDiv) {
                return REPRODUCTIVE1;
            } else if (age >= reproductiveStart + reproductiveDiv && age < reproductiveEnd - reproductiveDiv) {
                return REPRODUCTIVE2;
            } else if (age >= reproductiveEnd - reproductiveDiv && age <= reproductiveEnd) {
                return REPRODUCTIVE3;
            } else if (age >= ripeningStart && age < ripeningStart + 15) {
                return RIPENING1;
            } else  if (age >= ripeningStart + 15  && age < maturity) {
                return RIPENING2;
            } else  if (age >= maturity) {
                return HARVESTING;
            }
            return -1;
        }
    }


}
