/*
 * Tests the plot form, AddCropActivity, opened from a farm's plot list through its button or the
 * Edit popup item. Each test fills spinners and the colour dialog, places outline vertices by
 * long-clicking the map, and taps the done menu. It then checks the stored Crop, what comes back
 * to the plot list, and how the form refuses a farm that has no outline. Fixtures and view helpers
 * such as farm, crop, open, popup, map, find and screen are imported statically from
 * CropActivityTest.
 */
package ph.gov.valvator.agridocapp.flow.activities;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

import ph.gov.valvator.agridocapp.AppLauncher;
import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.sources.db.models.Coordinate;
import ph.gov.valvator.agridocapp.sources.db.models.Crop;
import ph.gov.valvator.agridocapp.sources.db.models.Farm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ph.gov.valvator.agridocapp.flow.activities.CropActivityTest.*;

@RunWith(RobolectricTestRunner.class)
public class AddCropActivityTest {

    /**
     * Idling after setup runs the work the activity posted while being created, such as map
     * callbacks, before the test touches its views.
     */
    private static AddCropActivity form(Intent intent) {
        AddCropActivity form = Robolectric.buildActivity(AddCropActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return form;
    }

    /**
     * Idling after the click lets the save and its success dialog, which are posted, take effect.
     */
    private static void done(AddCropActivity form) {
        shadowOf(form).clickMenuItem(R.id.action_menu_done);
        ShadowLooper.idleMainLooper();
    }

    /** Hands the form's result back to the farm screen, which reloads. */
    private static CropActivity back(ActivityController<CropActivity> crops, ShadowActivity.IntentForResult started, AddCropActivity form) {
        // The form and the plot list are built separately, so the form's result code and intent
        // are handed to the list by hand after back finishes the form.
        form.onBackPressed();
        shadowOf(crops.get()).receiveResult(started.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        ShadowLooper.idleMainLooper();
        return crops.get();
    }

    @Test
    public void fabOpensThePlotFormAndDoneSavesThePlotInsideTheFarm() {
        Farm farm = farm(true);
        ActivityController<CropActivity> crops = open(farm);
        crops.get().findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult started = shadowOf(crops.get()).getNextStartedActivityForResult();
        // The plot list starts the form with request code 44, and that code pairs the result with
        // the request.
        assertEquals(44, started.requestCode);
        AddCropActivity form = form(started.intent);

        ((Spinner) form.findViewById(R.id.spinner_season)).setSelection(1);
        ((Spinner) form.findViewById(R.id.spinner_crop_type)).setSelection(1);
        // Picks the first swatch of the colour dialog's grid, and the saved colour is later
        // checked against that choice.
        form.findViewById(R.id.button_poly_color).performClick();
        Dialog colors = ShadowDialog.getLatestDialog();
        find(colors.getWindow().getDecorView(), GridLayout.class).getChildAt(0).performClick();
        form.onMapLongClick(new LatLng(15.705, 120.905));
        form.onMapLongClick(new LatLng(15.705, 120.91));
        // A done press with only two vertices must not leave the progress bar showing.
        done(form);
        assertEquals(View.GONE, form.findViewById(R.id.progress_bar).getVisibility());
        // A point outside the farm is refused with a toast and not added, so the outline reaches
        // three vertices only with the next point.
        form.onMapLongClick(new LatLng(15.80, 120.91));
        assertEquals("Markers must stay inside the farm.", ShadowToast.getTextOfLatestToast());
        form.onMapLongClick(new LatLng(15.71, 120.91));
        done(form);

        // The empty name field saves as "Unnamed". Index 1 of the season and crop type spinners
        // gives "Wet" and "Hybrid Rice", and the year defaults to the current one.
        Crop saved = farm.activeCrops().get(0);
        assertEquals("Unnamed", saved.name);
        assertEquals("Wet", saved.season);
        assertEquals("Hybrid Rice", saved.plantCrop);
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), saved.year);
        assertEquals(0xFFF44336, saved.color);
        assertEquals(3, saved.area.coordinates().size());
        // Saving a new plot also creates its seed selection and harvest records.
        assertNotNull(saved.getSeedSelection());
        assertNotNull(saved.getHarvest());
        assertTrue(AppLauncher.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Plot saved successfully."));
        assertTrue(screen(back(crops, started, form)).contains("Unnamed"));

        // farm(false) gives a farm with no outline. The form then ignores map clicks and shows a
        // prompt to draw the farm first.
        Farm bare = farm(false);
        AddCropActivity refused = form(new Intent().putExtra(form.getString(R.string.TAG_FARM), bare.getId()));
        refused.onMapLongClick(new LatLng(15.705, 120.905));
        ShadowLooper.idleMainLooper();
        assertTrue(map(refused, R.id.fragment_draw_map).getMarkers().isEmpty());
        assertTrue(screen(refused).contains("Draw the farm before its plots."));
        // Clicks the prompt's Edit farm button by its text. This must open the farm form for a
        // result with openMap set.
        for (View v : refused.getWindow().getDecorView().getTouchables()) {
            if (v instanceof Button && ((Button) v).getText().toString().equals("Edit farm")) v.performClick();
        }
        ShadowActivity.IntentForResult edit = shadowOf(refused).getNextStartedActivityForResult();
        assertEquals(AddFarmActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertTrue(edit.intent.getBooleanExtra("openMap", false));
    }

    @Test
    public void editFillsTheFormAndReplacesTheOutlineOnlyWhenItChanged() {
        Farm farm = farm(true);
        Crop north = crop(farm, "North plot", "Dry", 2026, 1);
        ActivityController<CropActivity> crops = open(farm);
        popup(crops.get(), 0, "Edit");
        ShadowActivity.IntentForResult started = shadowOf(crops.get()).getNextStartedActivityForResult();
        AddCropActivity form = form(started.intent);

        EditText name = form.findViewById(R.id.editText_crop_name);
        assertEquals("North plot", name.getText().toString());
        assertEquals("Dry", ((Spinner) form.findViewById(R.id.spinner_season)).getSelectedItem());
        assertEquals("2026", ((Spinner) form.findViewById(R.id.spinner_year)).getSelectedItem());
        name.setText("North field");
        done(form);
        // Changing only the name keeps the same Polygon row.
        assertEquals("North field", Crop.get(north.getId()).name);
        assertEquals(north.area.getId(), Crop.get(north.getId()).area.getId());

        GoogleMap map = map(form, R.id.fragment_draw_map);
        // The third vertex is moved the way the map moves a dragged marker: drag start, new
        // position, drag event.
        Marker corner = map.getMarkers().get(2);
        form.onMarkerDragStart(corner);
        corner.setPosition(new LatLng(15.712, 120.912));
        form.onMarkerDrag(corner);
        done(form);
        Crop saved = Crop.get(north.getId());
        // A changed outline is saved as a new Polygon, so the area id differs from the old one.
        assertNotEquals(north.area.getId(), saved.area.getId());
        List<Coordinate> outline = saved.area.coordinates();
        assertEquals(15.712, outline.get(2).latitude, 1e-9);
        assertTrue(screen(back(crops, started, form)).contains("North field"));

        Farm bare = farm(false);
        // A plot on a farm without an outline still loads its own vertices. Dragging one must
        // bring up the same draw-the-farm prompt.
        AddCropActivity noOutline = form(new Intent().putExtra(form.getString(R.string.TAG_FARM), bare.getId())
                .putExtra(form.getString(R.string.TAG_CROP), crop(bare, "South plot", "Dry", 2026, 1).getId()));
        Marker vertex = map(noOutline, R.id.fragment_draw_map).getMarkers().get(0);
        noOutline.onMarkerDrag(vertex);
        ShadowLooper.idleMainLooper();
        assertTrue(screen(noOutline).contains("Draw the farm before its plots."));
    }
}
