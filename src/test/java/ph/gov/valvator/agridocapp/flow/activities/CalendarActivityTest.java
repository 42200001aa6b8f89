package ph.gov.valvator.agridocapp.flow.activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;

import ph.gov.valvator.agridocapp.AppLauncher;
import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.sources.db.models.Crop;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecord;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecordMulti;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecordSeed;
import ph.gov.valvator.agridocapp.sources.db.models.Farm;
import ph.gov.valvator.agridocapp.sources.db.models.Polygon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarActivityTest {

    private static Crop crop() {
        Farm farm = new Farm();
        farm.name = "Farm";
        farm.address = "Munoz";
        farm.type = "0";
        farm.save();
        Polygon area = new Polygon();
        area.save();
        Crop crop = new Crop();
        crop.farm = farm;
        crop.name = "North plot";
        crop.season = "Dry";
        crop.year = 2026;
        crop.area = area;
        crop.color = 0xff3366cc;
        crop.save();
        CropRecordSeed seed = new CropRecordSeed();
        seed.crop = crop;
        seed.save();
        return crop;
    }

    @Test
    public void explore() throws Exception {
        Crop crop = crop();
        CropRecord plowing = new CropRecord(1);
        plowing.crop = crop;
        plowing.activity = "Plowing";
        plowing.amount = 1500;
        plowing.date = new Date();
        plowing.save();
        Intent open = new Intent().putExtra("TAG_CROP", crop.getId());
        Activity record = Robolectric.buildActivity(RecordActivity.class, new Intent().putExtra(
                org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.TAG_CROP), crop.getId())).setup().get();
        ShadowLooper.idleMainLooper();
        shadowOf(record).clickMenuItem(R.id.action_menu_calendar);
        Intent next = shadowOf(record).getNextStartedActivity();
        System.out.println("NEXT " + next + " " + next.getExtras());
        Activity cal = Robolectric.buildActivity(CalendarActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("TEXTS " + AppLauncher.texts(cal.getWindow().getDecorView()));
        AppLauncher.screenshot(cal, "cal");
        cal.findViewById(R.id.fab).performClick();
        Intent ev = shadowOf(cal).getNextStartedActivityForResult().intent;
        Activity event = Robolectric.buildActivity(EventActivity.class, ev).setup().get();
        ShadowLooper.idleMainLooper();
        AppLauncher.screenshot(event, "event");
        System.out.println("TEXTS " + AppLauncher.texts(event.getWindow().getDecorView()));
    }
}
