package ph.gov.valvator.agridocapp.flow.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;

import ph.gov.valvator.agridocapp.AppLauncher;
import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.sources.db.models.Coordinate;
import ph.gov.valvator.agridocapp.sources.db.models.Crop;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecord;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecordHarvest;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecordSeed;
import ph.gov.valvator.agridocapp.sources.db.models.Farm;
import ph.gov.valvator.agridocapp.sources.db.models.Polygon;
import ph.gov.valvator.agridocapp.sources.db.models.Seed;
import ph.gov.valvator.agridocapp.sources.db.models.SeedData;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {
    static final long DAY = 24L * 60 * 60 * 1000;

    @Before
    public void setUp() {
        FirebaseFirestore.reset();
        FirebaseAuth.getInstance().signOut();
    }

    static Polygon polygon(double lat) {
        Polygon polygon = new Polygon();
        polygon.save();
        for (double[] p : new double[][]{{lat, 120.90}, {lat, 120.91}, {lat + 0.01, 120.91}}) {
            Coordinate c = new Coordinate();
            c.latitude = p[0];
            c.longitude = p[1];
            c.polygon = polygon;
            c.save();
        }
        return polygon;
    }

    /** A farm with one dry-season plot transplanted {@code age} days ago; variety null leaves the seed unset. */
    static Crop crop(Seed variety, int age) {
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
        seed.variety = variety;
        seed.amount = 1200;
        seed.save();
        CropRecordHarvest harvest = new CropRecordHarvest();
        harvest.crop = crop;
        harvest.save();
        CropRecord transplanting = new CropRecord(2);
        transplanting.crop = crop;
        transplanting.activity = "1";
        transplanting.amount = 800;
        transplanting.date = new Date(System.currentTimeMillis() - age * DAY);
        transplanting.save();
        return crop;
    }

    static Seed seed() {
        new Seed("1", "NSIC Rc 222", "1", "MR", "I", "S", "MR", "R", "MR", "", "", "MR", "Long", "Good", "68.5", "1", "High yielding", "222");
        new SeedData("1", "5.7", "10.0", "114", "101", "1");
        new SeedData("1", "5.2", "9.1", "104", "98", "2");
        return Seed.get(1);
    }

    static Intent open(Crop crop) {
        return new Intent().putExtra("crop", crop.getId()).putExtra("backOnBack", true);
    }

    @Test
    public void hubShowsCropMapAndRecordButtons() throws Exception {
        AppLauncher.Background background = new AppLauncher.Background();
        Crop crop = crop(seed(), 20);
        RecordActivity hub = Robolectric.buildActivity(RecordActivity.class, open(crop).setClass(
                org.robolectric.RuntimeEnvironment.getApplication(), RecordActivity.class)).setup().get();
        background.settle();
        System.out.println(AppLauncher.texts(hub.getWindow().getDecorView()));
        ViewPager pager = hub.findViewById(R.id.container);
        assertEquals(2, pager.getAdapter().getCount());
    }
}
