/*
 * Robolectric tests of RecordActivity and the record screens it starts, plus static helpers that
 * SeedSelectionActivityTest imports. newCrop runs the launcher and then saves a farm and a plot.
 * hub starts RecordActivity for that plot, and open taps a hub button and builds whichever
 * activity the hub asked for. The remaining helpers each perform one view action and then idle the
 * main looper, so queued work has run before the caller asserts. Firestore and the signed-in user
 * are reset before each test so no cloud state carries over.
 */
package ph.gov.valvator.agridocapp.flow.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;

import ph.gov.valvator.agridocapp.AppLauncher;
import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.flow.viewmodels.AddCropActivityViewModel;
import ph.gov.valvator.agridocapp.sources.db.models.Crop;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecord;
import ph.gov.valvator.agridocapp.sources.db.models.Farm;
import ph.gov.valvator.agridocapp.sources.db.models.KeyCheck;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordTransitionActivityTest {

    /**
     * Resets Firestore and signs out before every test, so each one starts with no stored cloud
     * data and no current user.
     */
    @Before
    public void setUp() {
        FirebaseFirestore.reset();
        FirebaseAuth.getInstance().signOut();
    }

    /** Loads the reference data as the first start does, and adds a plot as AddCropActivity saves it. */
    static Crop newCrop() throws Exception {
        // Order matters: Background is made before the launcher is built and settled after it, and
        // only then are the farm and plot written.
        AppLauncher.Background background = new AppLauncher.Background();
        Robolectric.buildActivity(AppLauncher.launcherActivity()).setup();
        background.settle();
        Farm farm = new Farm("0", "Dela Cruz Farm", 1.5, "Munoz, Nueva Ecija", null);
        farm.save();
        AddCropActivityViewModel plot = new AddCropActivityViewModel();
        // With a null first argument and the farm id, the view model saves a new plot;
        // getCrop().getValue() then returns the Crop that saveCrop stored.
        plot.init(null, farm.getId());
        plot.saveCrop("North plot", "Rice", "Dry", 2026, Color.GREEN, false);
        return plot.getCrop().getValue();
    }

    static RecordActivity hub(Crop crop) {
        // The plot goes in by its database id under the "crop" extra, and setup() takes the hub
        // through its full create-start-resume sequence.
        return Robolectric.buildActivity(RecordActivity.class, new Intent().putExtra("crop", crop.getId())).setup().get();
    }

    /** Taps a record button on RecordActivity's first page and starts the screen it asks for. */
    static AppCompatActivity open(RecordActivity hub, int button) throws Exception {
        hub.findViewById(button).performClick();
        // Robolectric records started intents without launching them, so the intent is read back
        // and its component class is built by reflection; one helper thus serves every record
        // button.
        Intent next = shadowOf(hub).getNextStartedActivity();
        AppCompatActivity screen = (AppCompatActivity) Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // Idles after setup so work posted while the screen was created has run before the caller
        // inspects it.
        ShadowLooper.idleMainLooper();
        return screen;
    }

    static AppCompatActivity open(Crop crop, int button) throws Exception {
        return open(hub(crop), button);
    }

    static Menu menu(Activity screen) {
        // Idles first so any menu inflation or invalidation queued on the main looper is done
        // before the toolbar's menu is read.
        ShadowLooper.idleMainLooper();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    static void tapMenu(Activity screen, int id) {
        // performIdentifierAction runs the item as if the user chose it, with no flags; the idle
        // afterwards lets follow-up work posted by the handler run.
        menu(screen).performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void enter(Activity screen, int id, String text) {
        EditText field = (EditText) field(screen, id);
        // Focus is set on the view and also recorded in the shadow as the current focus before
        // typing, so code that asks which field has focus finds this one; setText then fires the
        // text watchers.
        field.requestFocus();
        shadowOf(screen).setCurrentFocus(field);
        field.setText(text);
        ShadowLooper.idleMainLooper();
    }

    /** Focuses a date field, which opens the picker, and takes the picker's preselected day. */
    static void pickDate(AppCompatActivity screen, int id) {
        // The picker is found by a fragment tag equal to the label_date string, and its done
        // button accepts the day it opened on.
        field(screen, id).requestFocus();
        ShadowLooper.idleMainLooper();
        DialogFragment picker = (DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag(screen.getString(R.string.label_date));
        picker.getDialog().findViewById(R.id.done_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void tapRow(Activity screen, int row) {
        // row is an index among the RecyclerView's attached child views, not an adapter position,
        // so only rows currently laid out can be tapped.
        ShadowLooper.idleMainLooper();
        ((RecyclerView) screen.findViewById(R.id.recycler_list)).getChildAt(row).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A form field: inside the input card where the screen has one, since list rows reuse the ids. */
    static View field(Activity screen, int id) {
        // If the screen has no record_input view, or that card lacks the id, the lookup falls back
        // to the whole window, so screens without an input card still work.
        View input = screen.findViewById(R.id.record_input);
        View field = input != null ? input.findViewById(id) : null;
        return field != null ? field : screen.findViewById(id);
    }

    static String text(Activity screen, int id) {
        return ((TextView) field(screen, id)).getText().toString();
    }

    private static void assertOpensKeyCheck(Activity screen, int number) {
        // Takes the intent the screen started most recently and checks that it targets
        // KeyCheckActivity and that the parcelled KeyCheck has the expected number.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(KeyCheckActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(number, ((KeyCheck) intent.getParcelableExtra("keycheck")).number);
    }

    @Test
    public void keyCheckOfEachScreenOpensFromMenuOnPhonesAndFromCardOnTablets() throws Exception {
        RecordActivity hub = hub(newCrop());
        // Each pair is a hub button id and the key-check number that the screen it opens should
        // offer.
        int[][] screens = {{R.id.btn_seed_selection, 1}, {R.id.btn_land_prep, 2}, {R.id.btn_crop_est, 3},
                {R.id.btn_nutrient_man, 5}, {R.id.btn_irrigation, 6}, {R.id.btn_pest_disease_mgt, 7},
                {R.id.btn_harvest_mgt, 8}};
        for (int[] screen : screens) {
            Activity phone = open(hub, screen[0]);
            // The menu item with id 46 must read "label N: title"; for the irrigation pair, for
            // example, that is the key-check label, " 6: ", and KeyCheck 6's title. Tapping it
            // must start KeyCheckActivity for the same number.
            assertEquals(phone.getString(R.string.label_key_check) + " " + screen[1] + ": " + KeyCheck.get(screen[1]).title,
                    menu(phone).findItem(46).getTitle().toString());
            tapMenu(phone, 46);
            assertOpensKeyCheck(phone, screen[1]);
        }

        // The sw600dp qualifier makes activities built after this point use tablet resources,
        // where the key check is a visible card showing the same text; tapping the card opens the
        // same key check.
        RuntimeEnvironment.setQualifiers("+sw600dp");
        Activity tablet = open(hub, R.id.btn_irrigation);
        assertEquals(tablet.getString(R.string.label_key_check) + " 6: " + KeyCheck.get(6).title,
                text(tablet, R.id.text_key_check_number));
        assertTrue(tablet.findViewById(R.id.card_key_check).isShown());
        tap(tablet, R.id.card_key_check);
        assertOpensKeyCheck(tablet, 6);
    }

    @Test
    public void finishedCropOpensItsRecordsReadOnly() throws Exception {
        Crop crop = newCrop();
        // A record with an amount is saved before the plot is closed with active = 0, so the land
        // screen's list has a row at index 0 to tap.
        CropRecord plowing = new CropRecord(1);
        plowing.crop = crop;
        plowing.activity = "Plowing";
        plowing.amount = 1500;
        plowing.date = new Date();
        plowing.save();
        crop.active = 0;
        crop.save();
        RecordActivity hub = hub(crop);

        Activity land = open(hub, R.id.btn_land_prep);
        for (int id : new int[]{R.id.spinner_activity, R.id.text_amount, R.id.text_created, R.id.btn_save}) {
            assertFalse(field(land, id).isEnabled());
        }
        // On a closed plot, tapping a row that holds an amount of 1500 leaves the amount field
        // empty, so the record is not loaded into the form.
        tapRow(land, 0);
        assertEquals("", text(land, R.id.text_amount));

        Activity fertilizer = open(hub, R.id.btn_nutrient_man);
        for (int id : new int[]{R.id.spinner_activity, R.id.text_weight, R.id.text_price, R.id.text_amount}) {
            assertFalse(field(fertilizer, id).isEnabled());
        }
        Activity seeds = open(hub, R.id.btn_seed_selection);
        for (int id : new int[]{R.id.text_seed_variety, R.id.text_seed_amount, R.id.radio_direct}) {
            assertFalse(seeds.findViewById(id).isEnabled());
        }
        Activity harvest = open(hub, R.id.btn_harvest);
        for (int id : new int[]{R.id.text_paddy_rice, R.id.text_market_price, R.id.text_percentage_share}) {
            assertFalse(harvest.findViewById(id).isEnabled());
        }
    }
}
