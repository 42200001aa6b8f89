/*
 * Robolectric tests for the per-category record screens opened from the record hub: land
 * preparation, crop establishment, irrigation, harvest, nutrient and pest management. Each test
 * adds a record by choosing a spinner entry, entering an amount or weight and price, picking a
 * date and saving. It then edits the record, checks the total cost text and deletes it through the
 * confirm dialog. Screen helpers such as hub, open, enter, pickDate, tap, tapRow and text come
 * from the statically imported record transition test. Firestore and auth are reset before each
 * test.
 */
package ph.gov.valvator.agridocapp.flow.activities;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Spinner;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ph.gov.valvator.agridocapp.AppLauncher;
import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.sources.db.models.Crop;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecord;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecordMulti;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecordSeed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ph.gov.valvator.agridocapp.flow.activities.RecordTransitionActivityTest.*;

@RunWith(RobolectricTestRunner.class)
public class FocusActivityTest {

    @Before
    public void setUp() {
        FirebaseFirestore.reset();
        FirebaseAuth.getInstance().signOut();
    }

    private static Spinner spinner(Activity screen) {
        return screen.findViewById(R.id.spinner_activity);
    }

    /**
     * Selects a spinner position and drains the looper so the screen reacts to the change before
     * the next step.
     */
    private static void choose(Activity screen, int position) {
        spinner(screen).setSelection(position);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Every add follows this order: choose the activity, enter the amount, pick the date, then
     * save.
     */
    private static void add(AppCompatActivity screen, int activity, String amount) {
        choose(screen, activity);
        enter(screen, R.id.text_amount, amount);
        pickDate(screen, R.id.text_created);
        tap(screen, R.id.btn_save);
    }

    /**
     * Selects the first row, presses delete, and confirms with the positive button.
     */
    private static void deleteRow(Activity screen) {
        tapRow(screen, 0);
        tap(screen, R.id.btn_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void landPreparationAndCropEstablishmentAddEditCancelAndDelete() throws Exception {
        Crop crop = newCrop();
        RecordActivity hub = hub(crop);
        AppCompatActivity land = open(hub, R.id.btn_land_prep);
        // Validation runs in order: saving with no activity toasts error_no_action, and once an
        // activity is chosen, a missing amount toasts error_no_amount.
        tap(land, R.id.btn_save);
        assertEquals(land.getString(R.string.error_no_action), ShadowToast.getTextOfLatestToast());
        choose(land, 1);
        tap(land, R.id.btn_save);
        assertEquals(land.getString(R.string.error_no_amount), ShadowToast.getTextOfLatestToast());

        add(land, 1, "1500");
        CropRecord plowing = crop.getRecord(1).get(0);
        assertEquals("Plowing", plowing.activity);
        assertEquals(1500, plowing.amount, 0);
        assertEquals("P1,500.00", text(land, R.id.text_total_cost));
        assertTrue(AppLauncher.texts(land.findViewById(R.id.recycler_list)).contains("Plowing"));

        // Tapping a row loads it into the form; saving then updates it in place, so the count
        // stays 1 and the total becomes P2,000.00.
        tapRow(land, 0);
        assertEquals("Plowing", spinner(land).getSelectedItem());
        enter(land, R.id.text_amount, "2000");
        tap(land, R.id.btn_save);
        assertEquals(1, crop.getRecord(1).size());
        assertEquals(2000, crop.getRecord(1).get(0).amount, 0);
        assertEquals("P2,000.00", text(land, R.id.text_total_cost));

        tapRow(land, 0);
        enter(land, R.id.text_amount, "999");
        // Tapping the shader cancels the edit: the form is cleared, the spinner returns to 0, and
        // the stored amount stays 2000.
        tap(land, R.id.shader);
        ShadowLooper.idleMainLooper();
        assertEquals("", text(land, R.id.text_amount));
        assertEquals(0, spinner(land).getSelectedItemPosition());
        assertEquals(2000, crop.getRecord(1).get(0).amount, 0);

        // Deleting the only record drops the total to P0.00.
        deleteRow(land);
        assertTrue(crop.getRecord(1).isEmpty());
        assertEquals("P0.00", text(land, R.id.text_total_cost));

        AppCompatActivity transplanted = open(hub, R.id.btn_crop_est);
        add(transplanted, 1, "800");
        assertEquals("Manual Transplanting", crop.getRecord(2).get(0).activity);
        // Switching the seed selection to direct seeded changes the establishment options, so
        // position 1 becomes "Seed Soaking" instead of "Manual Transplanting".
        CropRecordSeed seed = crop.getSeedSelection();
        seed.planting = CropRecordSeed.DIRECT_SEEDED;
        seed.save();
        assertEquals("Seed Soaking", spinner(open(hub, R.id.btn_crop_est)).getItemAtPosition(1));
    }

    @Test
    public void irrigationAndHarvestManagementAddEditAndDelete() throws Exception {
        Crop crop = newCrop();
        RecordActivity hub = hub(crop);
        // Each entry holds the hub button, the record type passed to getRecord, and the name saved
        // for spinner position 1 on that screen.
        Object[][] screens = {{R.id.btn_irrigation, 4, "Flooding"}, {R.id.btn_harvest_mgt, 6, "Reaping"}};
        for (Object[] s : screens) {
            int type = (int) s[1];
            AppCompatActivity screen = open(hub, (int) s[0]);
            add(screen, 1, "600");
            assertEquals(s[2], crop.getRecord(type).get(0).activity);
            tapRow(screen, 0);
            enter(screen, R.id.text_amount, "750");
            tap(screen, R.id.btn_save);
            assertEquals(750, crop.getRecord(type).get(0).amount, 0);
            assertEquals("P750.00", text(screen, R.id.text_total_cost));
            deleteRow(screen);
            assertTrue(crop.getRecord(type).isEmpty());
        }
    }

    @Test
    public void fertilizerAndPestsKeepRatePriceAndAmount() throws Exception {
        Crop crop = newCrop();
        RecordActivity hub = hub(crop);
        AppCompatActivity fertilizer = open(hub, R.id.btn_nutrient_man);
        choose(fertilizer, 1);
        ((Spinner) menu(fertilizer).findItem(R.id.spinner_unit).getActionView()).setSelection(1);
        enter(fertilizer, R.id.text_weight, "2.5");
        // The weight field shows the unit chosen in the toolbar spinner, and the amount is derived
        // as 2.5 × 40 = 100.
        assertEquals("2.5 bag", text(fertilizer, R.id.text_weight));
        enter(fertilizer, R.id.text_price, "40");
        pickDate(fertilizer, R.id.text_created);
        assertEquals("100", text(fertilizer, R.id.text_amount));
        tap(fertilizer, R.id.btn_save);

        CropRecordMulti urea = crop.getRecordMulti(3).get(0);
        assertEquals("Urea (46-0-0)", urea.activity);
        assertEquals("bag", urea.unit);
        assertEquals(2.5 * 40, urea.amount, 0);
        assertEquals("P100.00", text(fertilizer, R.id.text_total_cost));

        // On edit, price 50 with weight 2.5 gives 125 once focus moves to the amount field.
        tapRow(fertilizer, 0);
        assertEquals("2.5 bag", text(fertilizer, R.id.text_weight));
        enter(fertilizer, R.id.text_price, "50");
        fertilizer.findViewById(R.id.text_amount).requestFocus();
        tap(fertilizer, R.id.btn_save);
        assertEquals(125, crop.getRecordMulti(3).get(0).amount, 0);
        assertEquals("P125.00", text(fertilizer, R.id.text_total_cost));
        // Leaving with back sets RESULT_OK for the hub.
        fertilizer.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(fertilizer).getResultCode());

        AppCompatActivity pests = open(hub, R.id.btn_pest_disease_mgt);
        // The pest screen shows weight in "l", and its amount is 1 × 300 = 300.
        assertEquals("Insecticide", spinner(pests).getItemAtPosition(1));
        choose(pests, 1);
        enter(pests, R.id.text_weight, "1");
        assertEquals("1 l", text(pests, R.id.text_weight));
        enter(pests, R.id.text_price, "300");
        pickDate(pests, R.id.text_created);
        tap(pests, R.id.btn_save);
        assertEquals(300, crop.getRecordMulti(5).get(0).amount, 0);
        deleteRow(pests);
        assertTrue(crop.getRecordMulti(5).isEmpty());
        // Deleting the pest record of type 5 leaves the fertilizer record of type 3 untouched.
        assertEquals(1, crop.getRecordMulti(3).size());
    }
}
