/*
 * Tests the crop record hub and supplies fixtures that other activity tests import. crop() saves a
 * farm, a crop on it, a seed selection, an empty harvest record and a planting record dated a
 * given number of days back; seed() adds one variety with growth data, and urea() adds a
 * fertilizer record. Each test builds these rows and starts RecordActivity with the crop id
 * through open() and start(), then calls background.settle(). It then checks the toolbar, pager,
 * map, record buttons, menu actions, deletion with its name check and the analyzer page.
 */
package ph.gov.valvator.agridocapp.flow.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.firebase.auth.FirebaseAuth;
import com.synnapps.carouselview.CarouselView;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

import ph.gov.valvator.agridocapp.AppLauncher;
import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.sources.FirestoreSync;
import ph.gov.valvator.agridocapp.sources.db.models.Crop;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecord;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecordHarvest;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecordMulti;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecordSeed;
import ph.gov.valvator.agridocapp.sources.db.models.Farm;
import ph.gov.valvator.agridocapp.sources.db.models.NMRecommendation;
import ph.gov.valvator.agridocapp.sources.db.models.PDRecommendation;
import ph.gov.valvator.agridocapp.sources.db.models.Polygon;
import ph.gov.valvator.agridocapp.sources.db.models.Seed;
import ph.gov.valvator.agridocapp.sources.db.models.SeedData;
import ph.gov.valvator.agridocapp.sources.db.models.WaterRecommendation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {
    /**
     * Milliseconds in a day, 24×60×60×1000 = 86,400,000. The long literal keeps products such as
     * age * DAY in long arithmetic.
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    @Before
    public void setUp() {
        FirebaseFirestore.reset();
        FirebaseAuth.getInstance().signOut();
    }

    static Polygon polygon(double lat) {
        // A triangle with two corners at lat along 120.90–120.91 and a third 0.01 further north.
        // The farm uses 15.70 and the crop 15.701.
        return CropActivityTest.polygon(new double[]{lat, 120.90}, new double[]{lat, 120.91}, new double[]{lat + 0.01, 120.91});
    }

    /** A farm with one dry-season plot transplanted {@code age} days ago; variety null leaves the seed unset. */
    public static Crop crop(Seed variety, int age) {
        Farm farm = new Farm("0", "Dela Cruz Farm", 1.5, "Munoz, Nueva Ecija", polygon(15.70));
        farm.save();
        Crop crop = new Crop();
        crop.farm = farm;
        crop.area = polygon(15.701);
        crop.name = "North plot";
        crop.season = "Dry";
        crop.year = 2026;
        crop.color = 0xff2e7d32;
        crop.save();
        CropRecordSeed seed = new CropRecordSeed();
        seed.crop = crop;
        // A null variety gives a hub with only the record page, as the first test shows.
        seed.variety = variety;
        seed.amount = 1200;
        seed.save();
        CropRecordHarvest harvest = new CropRecordHarvest();
        harvest.crop = crop;
        harvest.save();
        // Dated age days before now, which the analyzer shows as the crop age, so age 20 shows
        // "20". The direct-seeded test changes this record's activity from "1" to "2".
        CropRecord transplanting = new CropRecord(2);
        transplanting.crop = crop;
        transplanting.activity = "1";
        transplanting.amount = 800;
        transplanting.date = new Date(System.currentTimeMillis() - age * DAY);
        transplanting.save();
        return crop;
    }

    /** A fertilizer record of today: rate 2 at 1000 a unit, 2000 in all. */
    public static CropRecordMulti urea(Crop crop, String activity, String unit) {
        CropRecordMulti urea = new CropRecordMulti(3);
        urea.crop = crop;
        urea.activity = activity;
        urea.unit = unit;
        urea.weight = 2;
        urea.price = 1000;
        urea.amount = 2000;
        urea.date = new Date();
        urea.save();
        return urea;
    }

    /**
     * The objects built here are neither kept nor saved explicitly, and Seed.get(1) must find the
     * variety built with id "1". With this data the analyzer tests show a maximum age of 114 for a
     * transplanted crop and 104 for a direct-seeded one.
     */
    public static Seed seed() {
        new Seed("1", "NSIC Rc 222", "1", "MR", "I", "S", "MR", "R", "MR", "", "", "MR", "Long", "Good", "68.5", "1", "High yielding", "222");
        new SeedData("1", "5.7", "10.0", "114", "101", "1");
        new SeedData("1", "5.2", "9.1", "104", "98", "2");
        return Seed.get(1);
    }

    static Intent open(Crop crop) {
        return new Intent().putExtra("crop", crop.getId()).putExtra("backOnBack", true);
    }

    static RecordActivity start(Intent intent) {
        // Sets the target class on the caller's intent, so an intent from open() with further
        // extras can be started directly. setup() runs the full lifecycle.
        return Robolectric.buildActivity(RecordActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), RecordActivity.class)).setup().get();
    }

    /**
     * Searches depth-first, testing each parent before its children, and returns the first match
     * or null if nothing matches.
     */
    static View find(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    static View withText(View root, String text) {
        // Compares the text exactly, with no trimming or case folding.
        return find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    @Test
    public void hubShowsCropMapAndOpensEachRecordScreen() throws Exception {
        AppLauncher.Background background = new AppLauncher.Background();
        Crop crop = crop(seed(), 20);
        RecordActivity hub = start(open(crop));
        background.settle();

        assertEquals("North plot", hub.getSupportActionBar().getTitle());
        // The subtitle joins the variety name, season and year: "NSIC Rc 222, Dry Season 2026".
        assertEquals("NSIC Rc 222, Dry Season 2026", hub.getSupportActionBar().getSubtitle());
        assertEquals(crop.color, ((ColorDrawable) hub.findViewById(R.id.toolbar).getBackground()).getColor());
        ViewPager pager = hub.findViewById(R.id.container);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Crop Record", pager.getAdapter().getPageTitle(0));
        assertEquals("Crop Analyzer", pager.getAdapter().getPageTitle(1));
        GoogleMap map = ReflectionHelpers.getField(hub.findViewById(R.id.mapview_crop), "map");
        // crop() gives both the farm and the crop an area, and the map shows two polygons and one
        // marker.
        assertEquals(2, map.getPolygons().size());
        assertEquals(1, map.getMarkers().size());

        int[] buttons = {R.id.btn_land_prep, R.id.btn_seed_selection, R.id.btn_crop_est, R.id.btn_nutrient_man,
                R.id.btn_irrigation, R.id.btn_pest_disease_mgt, R.id.btn_harvest_mgt, R.id.btn_harvest,
                R.id.btn_summary, R.id.btn_notes_all};
        Class<?>[] screens = {LandPreparationActivity.class, SeedSelectionActivity.class, CropEstablishmentActivity.class,
                FertilizerActivity.class, IrrigationActivity.class, PestDiseaseActivity.class,
                HarvestManagementActivity.class, HarvestActivity.class, CropRecordActivity.class, NotesActivity.class};
        // Each button must start its screen with the crop id. The first eight, all but summary and
        // notes, must also pass a nonzero "image" extra.
        for (int i = 0; i < buttons.length; i++) {
            hub.findViewById(buttons[i]).performClick();
            Intent next = shadowOf(hub).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals((long) crop.getId(), next.getLongExtra("crop", 0));
            if (i < 8) assertNotEquals(0, next.getIntExtra("image", 0));
        }

        // Without a variety the pager has one page, with no analyzer.
        RecordActivity unset = start(open(crop(null, 0)));
        background.settle();
        assertEquals(1, ((ViewPager) unset.findViewById(R.id.container)).getAdapter().getCount());
        // With the seed selection row deleted, the insight menu leaves the pager on the record
        // page.
        Crop unsynced = crop(null, 0);
        unsynced.getSeedSelection().delete();
        RecordActivity noSeed = start(open(unsynced));
        background.settle();
        shadowOf(noSeed).clickMenuItem(R.id.action_menu_insight);
        assertEquals(0, ((ViewPager) noSeed.findViewById(R.id.container)).getCurrentItem());
    }

    @Test
    public void menuEditsCropOpensCalendarAndEarlierSeason() throws Exception {
        AppLauncher.Background background = new AppLauncher.Background();
        Crop first = crop(seed(), 20);
        // Backdating the first crop by a day makes its clone the newer season, so the history
        // dialog lists two crops with the original at position 1.
        first.createdAt = new Date(System.currentTimeMillis() - DAY);
        first.save();
        Crop next = first.clone();
        RecordActivity hub = start(open(next));
        background.settle();

        shadowOf(hub).clickMenuItem(R.id.action_edit);
        ShadowActivity.IntentForResult edit = shadowOf(hub).getNextStartedActivityForResult();
        assertEquals(AddCropActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals((long) next.getId(), edit.intent.getLongExtra("crop", 0));

        shadowOf(hub).clickMenuItem(R.id.action_menu_calendar);
        Intent calendar = shadowOf(hub).getNextStartedActivity();
        assertEquals(CalendarActivity.class.getName(), calendar.getComponent().getClassName());
        assertEquals((long) next.getId(), calendar.getLongExtra("crop", 0));
        assertEquals(next.color, calendar.getIntExtra("color", 0));

        // Menu item 44 opens the history dialog, and picking position 1 starts
        // CropHistoryViewActivity on the earlier crop.
        shadowOf(hub).clickMenuItem(44);
        ShadowLooper.idleMainLooper();
        AlertDialog history = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, history.getListView().getCount());
        shadowOf(history.getListView()).performItemClick(1);
        Intent earlier = shadowOf(hub).getNextStartedActivity();
        assertEquals(CropHistoryViewActivity.class.getName(), earlier.getComponent().getClassName());
        assertEquals((long) first.getId(), earlier.getLongExtra("crop", 0));
    }

    @Test
    public void deleteNeedsTheFarmNameAndRemovesTheCropHereAndInTheCloud() throws Exception {
        AppLauncher.Background background = new AppLauncher.Background();
        FirebaseAuth.getInstance().signIn("juan@example.com");
        Crop crop = crop(seed(), 20);
        FirestoreSync.getInstance().addFarm(crop.farm, false, true);
        ShadowLooper.idleMainLooper();
        FirestoreSync.getInstance().addCrop(crop, crop.farm, false, true);
        ShadowLooper.idleMainLooper();
        // Firestore path of the crop document, built from the remote ids that the two pushes above
        // assigned.
        String path = "farms/" + crop.farm.remoteId + "/crops/" + crop.remoteId;
        assertTrue(exists(path));
        RecordActivity hub = start(open(crop));
        background.settle();

        shadowOf(hub).clickMenuItem(R.id.action_delete);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation has one text field. Typing the crop's own name is not accepted and the
        // crop survives.
        EditText name = (EditText) find(dialog.getWindow().getDecorView(), v -> v instanceof EditText);
        name.setText("North plot");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        background.settle();
        assertNotNull(Crop.get(crop.getId()));

        // Only the farm name confirms: the crop is removed locally, CropActivity starts and the
        // cloud document is gone.
        name.setText("Dela Cruz Farm");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        background.settle();
        assertNull(Crop.get(crop.getId()));
        assertEquals(CropActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        assertFalse(exists(path));
    }

    @Test
    public void analyzerShowsAgeStagesAndOpensRecommendations() throws Exception {
        AppLauncher.Background background = new AppLauncher.Background();
        Crop crop = crop(seed(), 20);
        new WaterRecommendation("1", "11", "30", "Keep 3-5 cm of water.", "Raise the water to 2-3 cm.");
        new NMRecommendation("1", "11", "30", "Top-dress nitrogen at early tillering.", "rcm");
        new PDRecommendation("2", "0", "30", "Stem borer", "StemBorer.pdf", "2");
        // The analyzer extra opens the hub on its second page.
        RecordActivity hub = start(open(crop).putExtra("analyzer", true));
        background.settle();

        assertEquals(1, ((ViewPager) hub.findViewById(R.id.container)).getCurrentItem());
        assertEquals("20", ((TextView) hub.findViewById(R.id.text_crop_age)).getText().toString());
        assertEquals("/114 DAT", ((TextView) hub.findViewById(R.id.text_max_age)).getText().toString());
        // Stage weights 54 + 30 + 30 = 114, the maximum age, so the three bars split the whole
        // span. At age 20 the carousel shows VEGETATIVE2.
        assertEquals(54f, ((LinearLayout.LayoutParams) hub.findViewById(R.id.stages1).getLayoutParams()).weight, 0);
        assertEquals(30f, ((LinearLayout.LayoutParams) hub.findViewById(R.id.stages2).getLayoutParams()).weight, 0);
        assertEquals(30f, ((LinearLayout.LayoutParams) hub.findViewById(R.id.stages3).getLayoutParams()).weight, 0);
        assertEquals(Crop.GrowthStage.VEGETATIVE2, ((CarouselView) hub.findViewById(R.id.img_stage_carousel)).getCurrentItem());

        ListView list = hub.findViewById(R.id.list_recommendations);
        // There is one entry per recommendation created above: water at 0, nutrient at 1 and pest
        // and disease at 2.
        assertEquals(3, list.getCount());
        assertEquals("Keep 3-5 cm of water.", list.getItemAtPosition(0).toString());
        shadowOf(list).performItemClick(2);
        Intent pdf = shadowOf(hub).getNextStartedActivity();
        assertEquals("StemBorer.pdf", pdf.getStringExtra("det"));
        PdfActivity reader = Robolectric.buildActivity(PdfActivity.class, pdf).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, reader.findViewById(R.id.progress_pdf).getVisibility());

        // The nutrient entry shows a popup whose Open button starts an ACTION_VIEW intent on the
        // link_rcm_url string.
        shadowOf(list).performItemClick(1);
        ShadowLooper.idleMainLooper();
        withText(hub.getWindow().getDecorView(), "Open").performClick();
        Intent web = shadowOf(hub).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(hub.getString(R.string.link_rcm_url), web.getDataString());
    }

    @Test
    public void directSeededCropHalfwayIntoItsFirstStageShowsSowing() throws Exception {
        AppLauncher.Background background = new AppLauncher.Background();
        // Six days old, switched to direct seeding, with the planting record's activity set to
        // "2". The maximum becomes 104 days counted as DAS, and the carousel shows SOWING.
        Crop crop = crop(seed(), 6);
        CropRecordSeed seed = crop.getSeedSelection();
        seed.planting = CropRecordSeed.DIRECT_SEEDED;
        seed.save();
        CropRecord sowing = crop.getRecord(2).get(0);
        sowing.activity = "2";
        sowing.save();
        RecordActivity hub = start(open(crop).putExtra("analyzer", true));
        background.settle();

        assertEquals("/104 DAS", ((TextView) hub.findViewById(R.id.text_max_age)).getText().toString());
        assertEquals(Crop.GrowthStage.SOWING, ((CarouselView) hub.findViewById(R.id.img_stage_carousel)).getCurrentItem());
    }

    static boolean exists(String path) {
        // The snapshot is collected through the success listener, which runs only when the looper
        // idles. If no success arrives the list stays empty and get(0) throws
        // IndexOutOfBoundsException.
        List<DocumentSnapshot> out = new ArrayList<>();
        FirebaseFirestore.getInstance().document(path).get().addOnSuccessListener(out::add);
        ShadowLooper.idleMainLooper();
        return out.get(0).exists();
    }
}
