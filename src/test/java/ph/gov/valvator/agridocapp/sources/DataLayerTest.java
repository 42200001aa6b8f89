/*
 * Robolectric tests of the app's data layer, built on RecordActivityTest's helpers: a seed, a crop
 * of a given age in days, and a fertilizer record. They check reference rows found by crop age,
 * the farm-to-crop-to-record links with their cascading deletes, the age and harvest arithmetic,
 * and validation. A last test makes a push, offline-queue and listener round trip through
 * FirestoreSync, idling the main looper after each asynchronous step.
 */
package ph.gov.valvator.agridocapp.sources;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ph.gov.valvator.agridocapp.flow.activities.RecordActivityTest;
import ph.gov.valvator.agridocapp.sources.db.models.Crop;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecord;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecordHarvest;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecordMulti;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecordSeed;
import ph.gov.valvator.agridocapp.sources.db.models.Farm;
import ph.gov.valvator.agridocapp.sources.db.models.FirestoreSyncRecord;
import ph.gov.valvator.agridocapp.sources.db.models.KeyCheck;
import ph.gov.valvator.agridocapp.sources.db.models.NMRecommendation;
import ph.gov.valvator.agridocapp.sources.db.models.PDRecommendation;
import ph.gov.valvator.agridocapp.sources.db.models.Seed;
import ph.gov.valvator.agridocapp.sources.db.models.WaterRecommendation;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    @Before
    public void setUp() {
        // Clearing the in-memory Firestore documents and signing out keeps one test's remote
        // writes and user from reaching the next.
        FirebaseFirestore.reset();
        FirebaseAuth.getInstance().signOut();
    }

    /** The two seeds of the catalogue, the first with its data for both plantings. */
    private static Seed seeds() {
        // Only the first seed is returned; the second counts only as a further row of the
        // catalogue that the lookups below search.
        Seed seed = RecordActivityTest.seed();
        new Seed("2", "NSIC Rc 480", "1", "R", "MR", "", "", "", "", "", "", "", "Medium", "Good", "70", "2", "", "480");
        return seed;
    }

    @Test
    public void referenceRowsAreFoundByTheirLookups() {
        Seed seed = seeds();
        new KeyCheck("3", "kc3.png", "Sufficient nutrients", "Apply the right amount.\\nSplit it.", "Was the leaf colour good?", "Use the leaf colour chart.");
        new WaterRecommendation("1", "0", "30", "Keep 2-3 cm of water.", "Keep the soil saturated.");
        new PDRecommendation("1", "0", "30", "Stem borer", "StemBorer.pdf", "2");
        new PDRecommendation("2", "31", "60", "Rice blast", "RiceBlast.pdf", "1");
        new NMRecommendation("1", "10", "14", "Apply the first top-dressing.", "rcm");

        assertEquals("NSIC Rc 222", Seed.byEnvironment(1).get(0).variety);
        assertEquals(1, Seed.byEnvironment(2).size());
        // The first seed holds one growing period per planting, 114 days for planting 1 and 104
        // for planting 2.
        assertEquals(114, seed.seedData(1).days);
        assertEquals(104, seed.seedData(2).days);
        assertEquals("Sufficient nutrients", KeyCheck.get(3).title);

        // At age 12 the day ranges decide what applies: water 0-30, stem borer 0-30 and the
        // nutrient row for days 10-14 match, and rice blast, for days 31-60, does not.
        Crop crop = RecordActivityTest.crop(seed, 12);
        assertEquals(12, crop.getAge());
        // Each water and nutrient entry maps the advice text to a document name.
        assertEquals("WaterManagement.pdf", crop.getWaterRecommendations().get("Keep 2-3 cm of water."));
        assertEquals("rcm", crop.getNMRecommendations().get("Apply the first top-dressing."));
        // The PD lookup also filters on each row's last field: stem borer, marked 2, shows under
        // 2, while 1 is empty because its only row, rice blast, is out of range at day 12.
        assertTrue(crop.getPDRecommendations(2).values().contains("StemBorer.pdf"));
        assertTrue(crop.getPDRecommendations(1).isEmpty());
        assertEquals(3, crop.getRecommendations().size());
    }

    @Test
    public void farmKeepsItsCropsCostsAndNextSeason() {
        Crop crop = RecordActivityTest.crop(seeds(), 20);
        Farm farm = crop.farm;
        CropRecordMulti fertilizer = RecordActivityTest.urea(crop, "Urea", "kg");

        // The record id is taken before the delete, since afterwards the crop's record list can no
        // longer be read to find it.
        long recordId = crop.getRecord().get(0).getId();
        assertEquals(3, farm.area.coordinates().size());
        assertEquals(crop, farm.activeCrops().get(0));
        // The expected total is the sum of the costs of the records that crop() and urea() create.
        assertEquals(1200 + 800 + 2000, crop.getTotalCost(), 0.001);

        // clone() starts the next season from this crop: it links back through parent, and the new
        // crop already has a seed selection and a harvest.
        Crop next = crop.clone();
        assertEquals("Wet", next.season);
        assertEquals(2026, next.year);
        assertEquals(crop, next.parent);
        assertNotNull(next.getSeedSelection());
        assertNotNull(next.getHarvest());

        // Deleting the farm removes the crop, its clone and their records too, so every lookup by
        // a saved id gives null.
        farm.delete();
        assertNull(Crop.get(crop.getId()));
        assertNull(Crop.get(next.getId()));
        assertNull(CropRecord.getRecord(recordId));
        assertNull(CropRecordMulti.getRecord(fertilizer.getId()));
    }

    @Test
    public void directSeededAgeCountsFromSeedingNotFromSoaking() {
        // crop()'s establishment record has code 1, which is seed soaking for a direct-seeded crop.
        Crop crop = RecordActivityTest.crop(seeds(), 10);
        CropRecordSeed seed = crop.getSeedSelection();
        seed.planting = CropRecordSeed.DIRECT_SEEDED;
        // The planting is saved before the age is read, so the age computation sees a
        // direct-seeded crop.
        seed.save();
        CropRecord seeding = new CropRecord(2);
        seeding.crop = crop;
        seeding.activity = "2";
        // Six days ago in milliseconds (6 × 86,400,000); age then counts from this seeding record,
        // code 2, and comes to 6, not the 10 days since soaking.
        seeding.date = new Date(System.currentTimeMillis() - 6 * 86400000L);
        seeding.save();
        assertEquals(6, crop.getAge());
    }

    @Test
    public void harvestShareIsAPercentageOfThePaddy() {
        // Gross counts the paddy left after the percentage share: 50 cavans less 10% is 45, and 45
        // × 50 kg per cavan × 20 gives 45,000.
        CropRecordHarvest harvest = new CropRecordHarvest();
        harvest.paddyRice = 50;
        harvest.percentageShare = 10;
        harvest.weightPerCavan = 50;
        harvest.marketPrice = 20;
        assertEquals(45 * 50 * 20, harvest.getGross(), 0.001);
    }

    @Test
    public void farmWithoutNameOrAddressIsRefused() {
        Farm farm = new Farm();
        farm.name = "";
        farm.address = "";
        // Both empty fields are reported at once, keyed by field name, and nothing is written, so
        // the farm still has no id.
        assertFalse(farm.validateAndSave());
        assertTrue(farm.getErrors().containsKey("name"));
        assertTrue(farm.getErrors().containsKey("address"));
        assertNull(farm.getId());
        farm.name = "Farm";
        farm.address = "Munoz";
        // Once both fields are filled, the same object validates, is inserted and can be read back
        // by its new id.
        assertTrue(farm.validateAndSave());
        assertNotNull(Farm.get(farm.getId()));
    }

    @Test
    public void farmCropAndRecordArePushedPulledAndQueued() {
        FirebaseAuth.getInstance().signIn("juan@example.com");
        FirestoreSync sync = FirestoreSync.getInstance();
        Crop crop = RecordActivityTest.crop(seeds(), 5);
        Farm farm = crop.farm;
        sync.addFarm(farm, false, true);
        // Firestore callbacks run on the main looper, so it is idled after each call before the
        // remote id is checked.
        ShadowLooper.idleMainLooper();
        assertNotNull(farm.remoteId);
        sync.addCrop(crop, farm, false, true);
        ShadowLooper.idleMainLooper();
        assertNotNull(crop.remoteId);
        CropRecord record = crop.getRecord(2).get(0);
        sync.addCropRecord(record, true);
        ShadowLooper.idleMainLooper();
        // The remote id is read from a fresh load of the row, where the sync stored it.
        assertNotNull(CropRecord.getRecord(record.getId()).remoteId);
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // Records nest under their crop, which nests under its farm, each addressed by the remote
        // id the sync assigned.
        String path = "farms/" + farm.remoteId + "/crops/" + crop.remoteId + "/records/" + CropRecord.getRecord(record.getId()).remoteId;
        assertEquals(800.0, readDoc(db.document(path)).get("amount"));

        // An offline edit is queued and replayed by sync().
        record = CropRecord.getRecord(record.getId());
        record.amount = 950;
        record.save();
        // With false the change is not written but queued as one FirestoreSyncRecord, so the
        // document keeps 800 until sync() replays the queue and empties it.
        sync.addCropRecord(record, false);
        ShadowLooper.idleMainLooper();
        assertEquals(1, FirestoreSyncRecord.list().size());
        assertEquals(800.0, readDoc(db.document(path)).get("amount"));
        sync.sync();
        ShadowLooper.idleMainLooper();
        assertTrue(FirestoreSyncRecord.list().isEmpty());
        assertEquals(950.0, readDoc(db.document(path)).get("amount"));

        // A farm another user wrote arrives through the listener.
        Map<String, Object> other = new HashMap<>();
        other.put("name", "Shared farm");
        other.put("address", "Science City");
        other.put("owner", "someoneelse");
        other.put("timestamp", new Date());
        // The document is written straight to Firestore with the id sharedFarm1 and another owner,
        // as if another user had created it.
        db.collection("farms").document("sharedFarm1").set(other);
        List<DocumentChange> changes = new ArrayList<>();
        // The listener filtered on that owner collects the change once the looper runs; it is then
        // removed, so later writes add nothing.
        ListenerRegistration registration = db.collection("farms").whereEqualTo("owner", "someoneelse")
                .addSnapshotListener((value, e) -> changes.addAll(value.getDocumentChanges()));
        ShadowLooper.idleMainLooper();
        registration.remove();
        // onFarmAdded saves the incoming farm locally under its document id, which Farm.get also
        // accepts in place of a local id.
        sync.onFarmAdded(changes.get(0));
        ShadowLooper.idleMainLooper();
        assertEquals("Shared farm", Farm.get("sharedFarm1").name);
    }

    private static DocumentSnapshot readDoc(com.google.firebase.firestore.DocumentReference ref) {
        // get() completes asynchronously, so the looper is idled for the success listener to run;
        // get(0) then throws if the read did not succeed.
        List<DocumentSnapshot> out = new ArrayList<>();
        ref.get().addOnSuccessListener(out::add);
        ShadowLooper.idleMainLooper();
        return out.get(0);
    }
}
