package ph.gov.valvator.agridocapp.flow.activities;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import ph.gov.valvator.agridocapp.AppLauncher;
import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.sources.db.models.Coordinate;
import ph.gov.valvator.agridocapp.sources.db.models.Crop;
import ph.gov.valvator.agridocapp.sources.db.models.Farm;
import ph.gov.valvator.agridocapp.sources.db.models.Polygon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropActivityTest {

    static Polygon polygon(double[][] points) {
        Polygon polygon = new Polygon();
        polygon.save();
        for (double[] p : points) {
            Coordinate c = new Coordinate();
            c.latitude = p[0];
            c.longitude = p[1];
            c.polygon = polygon;
            c.save();
        }
        return polygon;
    }

    static Farm farm(boolean outline) {
        Farm farm = new Farm("0", "Lot 7", 1.5, "Munoz, Nueva Ecija",
                outline ? polygon(new double[][]{{15.70, 120.90}, {15.70, 120.92}, {15.72, 120.92}, {15.72, 120.90}}) : null);
        farm.save();
        return farm;
    }

    static Crop crop(Farm farm, String name) {
        Crop crop = new Crop();
        crop.farm = farm;
        crop.name = name;
        crop.season = "Dry";
        crop.year = 2026;
        crop.color = 0xFF4CAF50;
        crop.area = polygon(new double[][]{{15.705, 120.905}, {15.705, 120.91}, {15.71, 120.91}});
        crop.save();
        return crop;
    }

    static Intent intent(Class<?> cls, String tag, long id) {
        return new Intent(RuntimeEnvironment.getApplication(), cls)
                .putExtra(RuntimeEnvironment.getApplication().getString(tag.equals("farm") ? R.string.TAG_FARM : R.string.TAG_CROP), id);
    }

    @Test
    public void probe() throws Exception {
        AppLauncher.Background background = new AppLauncher.Background();
        Farm farm = farm(true);
        Crop north = crop(farm, "North plot");
        CropActivity activity = Robolectric.buildActivity(CropActivity.class, intent(CropActivity.class, "farm", farm.getId())).setup().get();
        background.settle();
        System.out.println("TEXTS " + AppLauncher.texts(activity.getWindow().getDecorView()));
        AppLauncher.screenshot(activity, "crop");
    }
}
