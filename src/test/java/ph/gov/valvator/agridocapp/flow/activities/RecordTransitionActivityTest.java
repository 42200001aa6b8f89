package ph.gov.valvator.agridocapp.flow.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ph.gov.valvator.agridocapp.AppLauncher;
import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.flow.viewmodels.AddCropActivityViewModel;
import ph.gov.valvator.agridocapp.sources.db.models.Crop;
import ph.gov.valvator.agridocapp.sources.db.models.Farm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordTransitionActivityTest {

    /** Loads the reference data as the first start does, and adds a plot as AddCropActivity saves it. */
    static Crop newCrop() throws Exception {
        AppLauncher.Background background = new AppLauncher.Background();
        Robolectric.buildActivity(AppLauncher.launcherActivity()).setup();
        background.settle();
        Farm farm = new Farm("0", "Dela Cruz farm", 1.5, "Munoz, Nueva Ecija", null);
        farm.save();
        AddCropActivityViewModel plot = new AddCropActivityViewModel();
        plot.init(null, farm.getId());
        plot.saveCrop("North plot", "Rice", "Dry", 2026, Color.GREEN, false);
        return plot.getCrop().getValue();
    }

    /** Taps a record button on RecordActivity's first page and starts the screen it asks for. */
    static Activity open(Crop crop, int button) {
        Intent intent = new Intent().putExtra("crop", crop.getId());
        RecordActivity record = Robolectric.buildActivity(RecordActivity.class, intent).setup().get();
        record.findViewById(button).performClick();
        Intent next = shadowOf(record).getNextStartedActivity();
        return Robolectric.buildActivity(next.getComponent().getClassName(), next).setup().get();
    }

    @Test
    public void smoke() throws Exception {
        Crop crop = newCrop();
        for (int b : new int[]{R.id.btn_land_prep, R.id.btn_seed_selection, R.id.btn_crop_est, R.id.btn_nutrient_man,
                R.id.btn_irrigation, R.id.btn_pest_disease_mgt, R.id.btn_harvest_mgt, R.id.btn_harvest}) {
            Activity a = open(crop, b);
            System.out.println("== " + a.getClass().getSimpleName() + AppLauncher.texts(a.getWindow().getDecorView()));
        }
    }
}
