/*
 * Robolectric tests for CropActivity, the screen for one farm. The static helpers save Farm, Crop,
 * Polygon and seed and harvest rows locally, open the activity with the farm's id and then reach
 * into it: the map, plot list rows, the long-press popup menu and the delete dialog. Each test
 * drives the screen through those helpers and checks map polygons and markers, started intents,
 * toasts, the local rows and, for an owned farm, the Firestore document farms/lot7. A helper that
 * inspects the screen only works after open() has returned a controller.
 */
package ph.gov.valvator.agridocapp.flow.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ph.gov.valvator.agridocapp.AppLauncher;
import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.sources.db.models.Coordinate;
import ph.gov.valvator.agridocapp.sources.db.models.Crop;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecordHarvest;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecordSeed;
import ph.gov.valvator.agridocapp.sources.db.models.Farm;
import ph.gov.valvator.agridocapp.sources.db.models.Polygon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CropActivityTest {

    /**
     * Firestore is reset and the user signed out before each test, so a test that needs an owner
     * must sign in itself, as ownFarmInTheCloud does.
     */
    @Before
    public void setUp() {
        FirebaseFirestore.reset();
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * With no points the polygon is saved with no coordinates, which is how the deletion test
     * builds a plot without an area.
     */
    static Polygon polygon(double[]... points) {
        Polygon polygon = new Polygon();
        // The polygon is saved before its coordinates so that each Coordinate can refer to a
        // stored polygon.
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

    /** "Lot 7", a square of about 2 km with its outline, or without one. */
    static Farm farm(boolean outline) {
        // With outline true the corners run from latitude 15.70 to 15.72 and longitude 120.90 to
        // 120.92; with false the farm's outline argument is null.
        Farm farm = new Farm("0", "Lot 7", 4, "Munoz, Nueva Ecija", outline ? polygon(new double[]{15.70, 120.90},
                new double[]{15.70, 120.92}, new double[]{15.72, 120.92}, new double[]{15.72, 120.90}) : null);
        farm.save();
        return farm;
    }

    /** A plot with its outline inside the farm and its empty seed and harvest rows, as AddCropActivity saves one. */
    static Crop crop(Farm farm, String name, String season, int year, int active) {
        Crop crop = new Crop();
        crop.farm = farm;
        crop.name = name;
        crop.season = season;
        crop.year = year;
        crop.active = active;
        crop.plantCrop = "Inbred Rice";
        crop.color = 0xFF4CAF50;
        crop.area = polygon(new double[]{15.705, 120.905}, new double[]{15.705, 120.91}, new double[]{15.71, 120.91});
        crop.save();
        // The seed and harvest rows each point back at the crop, so they are saved only after the
        // crop itself.
        CropRecordSeed seed = new CropRecordSeed();
        seed.crop = crop;
        seed.save();
        CropRecordHarvest harvest = new CropRecordHarvest();
        harvest.crop = crop;
        harvest.save();
        return crop;
    }

    static ActivityController<CropActivity> open(Farm farm) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropActivity.class)
                .putExtra(RuntimeEnvironment.getApplication().getString(R.string.TAG_FARM), farm.getId());
        // The farm id goes under the key held in the TAG_FARM string resource, and setup() moves
        // the activity through create, start and resume.
        ActivityController<CropActivity> controller = Robolectric.buildActivity(CropActivity.class, intent).setup();
        // Idling the main looper runs the posted work, so the map and plot list are filled in
        // before the caller inspects them.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    static GoogleMap map(Activity activity, int id) {
        // A one-element array holds the map because the lambda can only write through an
        // effectively final local variable.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) ((android.support.v7.app.AppCompatActivity) activity).getSupportFragmentManager()
                .findFragmentById(id)).getMapAsync(m -> map[0] = m);
        // The getMapAsync callback runs during this idle; if it never arrives, the method returns
        // null.
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    static View row(Activity activity, int index) {
        RecyclerView list = ((android.support.v7.app.AppCompatActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.fragmentCrop).getView().findViewById(R.id.list);
        // getChildAt counts laid-out child views, not adapter positions, and gives null past the
        // last visible row.
        return list.getChildAt(index);
    }

    static String screen(Activity activity) {
        // All texts under the decor view are joined into one string, so callers' contains() checks
        // match substrings.
        return AppLauncher.texts(activity.getWindow().getDecorView()).toString();
    }

    /** Long-presses a plot row and picks an item of its popup menu. */
    static void popup(Activity activity, int index, String item) {
        row(activity, index).performLongClick();
        ShadowLooper.idleMainLooper();
        // The popup is taken from the application shadow as the most recent popup window, so it
        // must be the one the long press just opened.
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView menu = (ListView) window.getContentView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Every entry whose text equals item is clicked; if none matches, nothing happens and
            // the looper simply idles.
            if (menu.getAdapter().getItem(i).toString().equals(item)) menu.performItemClick(null, i, i);
        }
        ShadowLooper.idleMainLooper();
    }

    static <T extends View> T find(View view, Class<T> type) {
        // The search is depth-first: the view itself first, then each child in order, returning
        // the first match or null.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types a name into the latest delete dialog and presses Done. */
    static AlertDialog confirm(String name) {
        // The idle lets the dialog opened by the previous click appear before it is fetched as the
        // latest alert dialog.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The name goes into the first EditText found in the dialog's view.
        find(shadowOf(dialog).getView(), EditText.class).setText(name);
        // The dialog is returned so a caller can check its message and field error after a name
        // that does not match.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /** The signed-in user's farm "Lot 7", synced as farms/lot7. */
    private static Farm ownFarmInTheCloud() {
        // Signing in gives the local farm and the cloud document the same owner uid.
        FirebaseAuth.getInstance().signIn("ana@example.com");
        Map<String, Object> doc = new HashMap<>();
        doc.put("name", "Lot 7");
        doc.put("owner", FirebaseAuth.getInstance().getUid());
        // The local farm below gets remoteId "lot7", tying its delete and share actions to this
        // document.
        FirebaseFirestore.getInstance().collection("farms").document("lot7").set(doc);
        Farm farm = farm(true);
        farm.remoteId = "lot7";
        farm.owner = FirebaseAuth.getInstance().getUid();
        farm.save();
        return farm;
    }

    private static DocumentSnapshot cloudFarm() {
        // getResult() reads the task's result without waiting, so the get must already be complete
        // when it returns.
        return FirebaseFirestore.getInstance().collection("farms").document("lot7").get().getResult();
    }

    @Test
    public void farmScreenShowsOutlineAndPlotsSelectsThenOpensRecords() {
        Farm farm = farm(true);
        Crop north = crop(farm, "North plot", "Dry", 2026, 1);
        CropActivity activity = open(farm).get();
        GoogleMap map = map(activity, R.id.mapFragment);

        // The farm's outline and the one plot's area give two polygons.
        assertEquals(2, map.getPolygons().size());
        assertTrue(screen(activity).contains("North plot"));
        assertEquals("Lot 7", activity.getSupportActionBar().getTitle());

        // Clicking the second polygon selects the plot: it adds one marker and starts no screen.
        activity.onPolygonClick(map.getPolygons().get(1));
        assertEquals(1, map.getMarkers().size());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A plain click on a row opens RecordActivity with the crop id under the TAG_CROP key; -1
        // is only the fallback if the extra is missing.
        row(activity, 0).performClick();
        Intent records = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), records.getComponent().getClassName());
        assertEquals((long) north.getId(), records.getLongExtra(activity.getString(R.string.TAG_CROP), -1));
        // A map click with no position clears the selection marker.
        activity.onMapClick(null);
        assertTrue(map.getMarkers().isEmpty());

        Farm bare = farm(false);
        CropActivity noOutline = open(bare).get();
        // A farm without an outline shows the no-coordinates panel, whose edit button starts
        // AddFarmActivity for a result with openMap set.
        assertEquals(View.VISIBLE, noOutline.findViewById(R.id.container_no_coords).getVisibility());
        noOutline.findViewById(R.id.btn_edit_farm).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(noOutline).getNextStartedActivityForResult();
        assertEquals(AddFarmActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals((long) bare.getId(), edit.intent.getLongExtra(noOutline.getString(R.string.TAG_FARM), -1));
        assertTrue(edit.intent.getBooleanExtra("openMap", false));
    }

    @Test
    public void deletingAPlotOrTheFarmAsksForTheFarmName() throws Exception {
        // Background's settle() is called after each confirmed deletion, before the database,
        // toasts and map are checked.
        AppLauncher.Background background = new AppLauncher.Background();
        Farm farm = ownFarmInTheCloud();
        Crop north = crop(farm, "North plot", "Dry", 2026, 1);
        Crop bare = crop(farm, "Bare plot", "Dry", 2026, 1);
        // An empty polygon replaces Bare plot's area, and its createdAt is one second after North
        // plot's; the first deletion of row 0 then removes Bare plot.
        bare.area = polygon();
        bare.createdAt = new Date(north.createdAt.getTime() + 1000);
        bare.save();
        Crop wet = crop(farm, "North plot", "Wet", 2025, 0);
        Crop dry = crop(farm, "North plot", "Dry", 2025, 0);
        // Wet and Dry 2025 are inactive seasons in a chain under North plot, so deleting North
        // plot must relink them.
        wet.parent = north;
        wet.save();
        dry.parent = north;
        dry.save();
        CropActivity activity = open(farm).get();
        GoogleMap map = map(activity, R.id.mapFragment);
        popup(activity, 0, "Delete");
        confirm("Lot 7");
        background.settle();
        assertNull(Crop.get(bare.getId()));
        // After Bare plot goes, the farm outline and North plot's area remain.
        assertEquals(2, map.getPolygons().size());

        popup(activity, 0, "Delete");
        // The plot's own name is not accepted: the dialog stays open with its message and a "does
        // not match" error on the field.
        AlertDialog dialog = confirm("North plot");
        assertEquals("Type the farm name to delete this plot.", shadowOf(dialog).getMessage().toString());
        assertEquals("The name does not match.", find(shadowOf(dialog).getView(), TextInputLayout.class).getError());
        // A second confirm with the farm name completes the deletion.
        confirm("Lot 7");
        background.settle();
        assertNull(Crop.get(north.getId()));
        assertEquals("North plot deleted.", ShadowToast.getTextOfLatestToast());
        // Deleting North plot makes Wet the head of the chain with no parent and makes Dry its
        // child, and North plot leaves the drawer's targets.
        assertNull(Crop.get(wet.getId()).parent);
        assertEquals(wet, Crop.get(dry.getId()).parent);
        assertFalse(activity.drawerItemTargets.containsValue(north));
        assertFalse(screen(activity).contains("North plot"));
        // Only the farm outline is left on the map.
        assertEquals(1, map.getPolygons().size());

        // Deleting the farm takes its remaining crop with it, returns to FarmActivity, finishes
        // this screen and removes farms/lot7 from Firestore.
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        confirm("Lot 7");
        background.settle();
        assertNull(Farm.get(farm.getId()));
        assertNull(Crop.get(wet.getId()));
        assertEquals("Lot 7 deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals(FarmActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertFalse(cloudFarm().exists());
    }

    @Test
    public void sharingScansAUserIdIntoTheCloudAndRevokeRemovesIt() {
        Farm farm = ownFarmInTheCloud();
        CropActivity activity = open(farm).get();

        // The share dialog's first Button starts a barcode scan for a result under
        // IntentIntegrator's request code.
        shadowOf(activity).clickMenuItem(R.id.action_share);
        ShadowLooper.idleMainLooper();
        AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Share farm", shadowOf(share).getTitle().toString());
        find(shadowOf(share).getView(), Button.class).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        // The scan result "ben" is delivered as the SCAN_RESULT extra and must appear as a key of
        // the document's "shared" map.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "ben"));
        ShadowLooper.idleMainLooper();
        assertEquals("Farm shared", ShadowToast.getTextOfLatestToast());
        assertTrue(((Map<?, ?>) cloudFarm().get("shared")).containsKey("ben"));

        shadowOf(activity).clickMenuItem(R.id.action_share);
        ShadowLooper.idleMainLooper();
        share = ShadowAlertDialog.getLatestAlertDialog();
        // On reopening, the share dialog lists the shared user, with "Unknown" among its texts.
        assertTrue(AppLauncher.texts(shadowOf(share).getView()).contains("Unknown"));
        // The revoke button is found by its label among the dialog's touchable views.
        Button revoke = null;
        for (View v : shadowOf(share).getView().getTouchables()) {
            if (v instanceof Button && ((Button) v).getText().toString().equals("Revoke access")) revoke = (Button) v;
        }
        revoke.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Access revoked.", ShadowToast.getTextOfLatestToast());
        // Revoking removes "ben" from the "shared" map and shows the "Access revoked." toast.
        assertFalse(((Map<?, ?>) cloudFarm().get("shared")).containsKey("ben"));
    }
}
