/*
 * Tests the farm form, AddFarmActivity, from the farm list's button through to the saved Farm and
 * the list row it adds. The first test uses a simulated GPS fix and granted location permission
 * for the place-marker-here button. It draws, deletes and drags outline vertices, checks that the
 * size field follows the polygon's area, and passes the result back to the list by hand. The
 * second test covers resetting the drawing, the empty-field errors, a save with no outline or
 * type, and reopening the saved farm for editing. Each test starts with cleared Firestore state
 * and no signed-in user.
 */
package ph.gov.valvator.agridocapp.flow.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.goka.parkedtextview.ParkedTextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import ph.gov.valvator.agridocapp.AppLauncher;
import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.sources.db.models.Farm;
import ph.gov.valvator.agridocapp.sources.db.models.User;
import ph.gov.valvator.agridocapp.utils.MapUtils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddFarmActivityTest {

    @Before
    public void setUp() {
        FirebaseFirestore.reset();
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * The map arrives through an async callback, so the looper is idled before the one-slot array,
     * which the lambda can write, is read. It holds null if the callback never ran.
     */
    static GoogleMap map(FragmentActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_draw_map))
                .getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void fabOpensFormAndDoneSavesFarmWithItsOutlineIntoTheList() {
        // A local User row exists before the farm list opens.
        new User().save();
        ActivityController<FarmActivity> farms = Robolectric.buildActivity(FarmActivity.class).setup();
        ShadowLooper.idleMainLooper();
        farms.get().findViewById(R.id.fab).performClick();
        Intent open = shadowOf(farms.get()).getNextStartedActivityForResult().intent;
        assertEquals(AddFarmActivity.class.getName(), open.getComponent().getClassName());
        // The list is paused and stopped as if the form covered it, and restarted after the result
        // arrives.
        farms.pause().stop();

        // Permission and a GPS fix at 15.705, 120.912 let the place-marker-here button add a
        // vertex at exactly that point.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(15.705);
        here.setLongitude(120.912);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(here);

        AddFarmActivity add = Robolectric.buildActivity(AddFarmActivity.class, open).setup().get();
        GoogleMap map = map(add);
        type(add, R.id.editText_farm_name, "River farm");
        type(add, R.id.editText_farm_address, "Munoz, Nueva Ecija");
        ((RadioGroup) add.findViewById(R.id.radio_type)).getChildAt(1).performClick();
        // The map card is hidden until this switch is turned on.
        add.findViewById(R.id.switch_map).performClick();
        assertEquals(View.VISIBLE, add.findViewById(R.id.card_map).getVisibility());

        // Three vertices are placed and the third is deleted; a new third is added and the first
        // is dragged to 120.905. The here-button then adds a fourth vertex, which gives 4 markers
        // and one polygon.
        add.onMapLongClick(new LatLng(15.70, 120.90));
        add.onMapLongClick(new LatLng(15.70, 120.91));
        add.onMapLongClick(new LatLng(15.80, 120.95));
        add.onMarkerClick(map.getMarkers().get(2));
        add.findViewById(R.id.button_marker_delete).performClick();
        add.onMapLongClick(new LatLng(15.71, 120.91));
        Marker corner = map.getMarkers().get(0);
        add.onMarkerDragStart(corner);
        corner.setPosition(new LatLng(15.70, 120.905));
        add.onMarkerDrag(corner);
        add.onMarkerDragEnd(corner);
        add.findViewById(R.id.button_marker_here).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(4, map.getMarkers().size());
        assertEquals(new LatLng(15.705, 120.912), map.getMarkers().get(3).getPosition());
        assertEquals(1, map.getPolygons().size());
        // The size field must show the same text MapUtils.polygonToArea gives for the drawn
        // polygon.
        String size = MapUtils.polygonToArea(map.getPolygons().get(0));
        assertEquals(size, ((ParkedTextView) add.findViewById(R.id.editText_farm_size)).getTypedText());

        shadowOf(add).clickMenuItem(R.id.action_menu_done);
        ShadowLooper.idleMainLooper();
        assertTrue(AppLauncher.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Farm added successfully"));
        Farm saved = Farm.all().get(0);
        assertEquals("River farm", saved.name);
        // The checked radio child at index 1 is stored as type "1".
        assertEquals("1", saved.type);
        assertEquals(Double.parseDouble(size), saved.size, 0.001);
        assertEquals(new LatLng(15.70, 120.905), new LatLng(saved.area.coordinates().get(0).latitude, saved.area.coordinates().get(0).longitude));
        assertEquals(4, saved.area.coordinates().size());

        // Back ends the form with RESULT_OK and the saved farm's id under TAG_FARM, the extra the
        // list reads.
        add.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertEquals((long) saved.getId(), shadowOf(add).getResultIntent().getLongExtra(add.getString(R.string.TAG_FARM), 0));
        shadowOf(farms.get()).receiveResult(open, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        farms.restart().resume();
        ShadowLooper.idleMainLooper();
        // After the result and a restart, the list row reads the farm's name, its address and a 0.
        assertEquals("[River farm, Munoz, Nueva Ecija, 0]", AppLauncher.texts(farms.get().findViewById(R.id.list)).toString());
    }

    @Test
    public void emptyNameOrAddressIsRefusedAndAFarmWithNoTypeOrOutlineSavesAndReopens() throws Exception {
        // Created before the activity so the AsyncTasks its map clicks start go through
        // Background, and settle can wait for them before the reset.
        AppLauncher.Background background = new AppLauncher.Background();
        AddFarmActivity add = Robolectric.buildActivity(AddFarmActivity.class).setup().get();
        GoogleMap map = map(add);
        add.onMapLongClick(new LatLng(15.70, 120.90));
        add.onMapLongClick(new LatLng(15.70, 120.91));
        background.settle();
        // Reset asks for confirmation, and only the positive button clears the markers, the
        // polygon and the size, which goes back to "0.0".
        add.findViewById(R.id.button_farm_reset).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(map.getMarkers().isEmpty());
        assertTrue(map.getPolygons().isEmpty());
        assertEquals("0.0", ((ParkedTextView) add.findViewById(R.id.editText_farm_size)).getTypedText());

        // With both fields empty, done sets an error on each input layout and stores no farm.
        shadowOf(add).clickMenuItem(R.id.action_menu_done);
        ShadowLooper.idleMainLooper();
        assertEquals("Farm name can't be empty.", ((TextInputLayout) add.findViewById(R.id.input_text_layout_name)).getError().toString());
        assertEquals("Address can't be empty.", ((TextInputLayout) add.findViewById(R.id.input_text_layout_address)).getError().toString());
        assertTrue(Farm.all().isEmpty());

        type(add, R.id.editText_farm_name, "Hill farm");
        type(add, R.id.editText_farm_address, "Science City of Munoz");
        shadowOf(add).clickMenuItem(R.id.action_menu_done);
        ShadowLooper.idleMainLooper();
        Farm saved = Farm.all().get(0);
        // Saving without an outline leaves area null, and the successful save clears the earlier
        // name error.
        assertNull(saved.area);
        assertNull(((TextInputLayout) add.findViewById(R.id.input_text_layout_name)).getError());

        // Reopening with the farm's id fills the form. No type was chosen, so no radio button is
        // checked.
        Intent edit = new Intent().putExtra(add.getString(R.string.TAG_FARM), saved.getId());
        AddFarmActivity again = Robolectric.buildActivity(AddFarmActivity.class, edit).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Hill farm", ((EditText) again.findViewById(R.id.editText_farm_name)).getText().toString());
        assertEquals(View.NO_ID, ((RadioGroup) again.findViewById(R.id.radio_type)).getCheckedRadioButtonId());
    }
}
