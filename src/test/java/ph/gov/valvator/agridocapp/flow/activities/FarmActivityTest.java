/*
 * Robolectric tests for the farm list screen. They cover listing farms with plot counts, opening a
 * farm's plots, editing a farm through the add form, and deleting a farm by typing its name. They
 * also cover the first-run profile dialog with avatar cropping, and the navigation drawer entries.
 * Each test starts with Firestore reset and Firebase auth signed out, seeds the local database
 * with Farm, Crop and CropRecord rows, then builds the activity and drains the main looper.
 * RecyclerViews are measured and laid out by hand at a fixed size so their view holders exist
 * before a click. Background work is awaited with AppLauncher.Background.settle.
 */
package ph.gov.valvator.agridocapp.flow.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.goka.parkedtextview.ParkedTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

import ph.gov.valvator.agridocapp.AppLauncher;
import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.sources.db.models.Crop;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecord;
import ph.gov.valvator.agridocapp.sources.db.models.Farm;
import ph.gov.valvator.agridocapp.sources.db.models.Polygon;
import ph.gov.valvator.agridocapp.sources.db.models.User;
import ph.gov.valvator.agridocapp.utils.ImagePicker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FarmActivityTest {

    /**
     * Clears remote state so that no test sees data or a signed-in user left over from another
     * test.
     */
    @Before
    public void setUp() {
        FirebaseFirestore.reset();
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * Type "1" and size 2.5 are the values the edit test reads back; asserting validation here
     * makes a bad fixture fail at once.
     */
    private static Farm farm(String name, Polygon area) {
        Farm farm = new Farm("1", name, 2.5, "Munoz, Nueva Ecija", area);
        assertTrue(farm.validateAndSave());
        return farm;
    }

    /**
     * A three-corner outline, so the edit form shows three markers and the saved outline keeps
     * three coordinates.
     */
    private static Polygon outline() {
        return CropActivityTest.polygon(new double[]{15.70, 120.90}, new double[]{15.70, 120.91}, new double[]{15.71, 120.91});
    }

    /**
     * Saved with no records; the farm list counts it as that farm's single plot.
     */
    private static Crop plot(Farm farm) {
        Crop crop = new Crop();
        crop.farm = farm;
        crop.name = "North plot";
        crop.season = "Dry";
        crop.year = 2026;
        crop.save();
        return crop;
    }

    private static FarmActivity start() {
        FarmActivity activity = Robolectric.buildActivity(FarmActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Lays the list out at 480×800 so the holder for the position exists, then returns its row
     * view; a position with no holder makes this throw.
     */
    private static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row and picks the entry of the popup menu that opens. */
    private static void longPressAndPick(Activity activity, int position, int title) {
        row(activity, position).performLongClick();
        ShadowLooper.idleMainLooper();
        // The popup's entries come from the application shadow's latest popup window, and every
        // entry whose text matches the title string is clicked.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getItemAtPosition(i).toString().equals(activity.getString(title))) {
                menu.performItemClick(null, i, i);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listShowsEveryFarmAndTapOpensItsPlots() {
        // A User is saved first; the fresh-install test shows that the profile dialog appears when
        // none exists.
        new User().save();
        Farm north = farm("North farm", outline());
        plot(north);
        farm("South farm", null);
        FarmActivity activity = start();

        String list = AppLauncher.texts(activity.findViewById(R.id.list)).toString();
        // Each row lists name, address and plot count, so North shows 1 and South shows 0.
        assertEquals("[North farm, Munoz, Nueva Ecija, 1, South farm, Munoz, Nueva Ecija, 0]", list);
        row(activity, 0).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), open.getComponent().getClassName());
        assertEquals((long) north.getId(), open.getLongExtra(activity.getString(R.string.TAG_FARM), 0));
        // Opening a farm finishes the list, and the started CropActivity shows that farm as its
        // title and as the selected drawer entry.
        assertTrue(activity.isFinishing());

        CropActivity crops = Robolectric.buildActivity(CropActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("North farm", crops.getSupportActionBar().getTitle().toString());
        assertEquals(north, crops.drawerItemTargets.get(crops.drawer.getCurrentSelection()));
    }

    @Test
    public void editOpensTheFilledFormAndDoneUpdatesTheSameFarm() {
        new User().save();
        Farm farm = farm("North farm", outline());
        FarmActivity activity = start();
        // Edit starts AddFarmActivity for a result; built from that intent, the form comes back
        // filled with type index 1, size "2.5" and three markers.
        longPressAndPick(activity, 0, R.string.action_edit);
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AddFarmActivity.class.getName(), open.getComponent().getClassName());

        AddFarmActivity edit = Robolectric.buildActivity(AddFarmActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        RadioGroup type = edit.findViewById(R.id.radio_type);
        assertEquals(1, type.indexOfChild(edit.findViewById(type.getCheckedRadioButtonId())));
        assertEquals("2.5", ((ParkedTextView) edit.findViewById(R.id.editText_farm_size)).getTypedText());
        assertEquals(3, AddFarmActivityTest.map(edit).getMarkers().size());
        ((EditText) edit.findViewById(R.id.editText_farm_name)).setText("North farm 2");
        shadowOf(edit).clickMenuItem(R.id.action_menu_done);
        ShadowLooper.idleMainLooper();

        // Done updates the same row: there is still one farm, with the new name and the same type
        // and outline.
        assertEquals(1, Farm.all().size());
        Farm saved = Farm.get(farm.getId());
        assertEquals("North farm 2", saved.name);
        assertEquals("1", saved.type);
        assertEquals(farm.area, saved.area);
        assertEquals(3, saved.area.coordinates().size());
    }

    /**
     * Depth-first search for the first TextInputLayout at or under view, or null if there is none;
     * it reaches the name field inside the delete dialog.
     */
    private static TextInputLayout inputLayout(View view) {
        if (view instanceof TextInputLayout) return (TextInputLayout) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextInputLayout found = inputLayout(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void deleteAsksForTheFarmNameThenRemovesFarmPlotsAndRecords() throws Exception {
        new User().save();
        AppLauncher.Background background = new AppLauncher.Background();
        // The activity is set up, then paused and stopped before the farm is saved, so the new
        // rows reach it only through its restart and resume handling.
        ActivityController<FarmActivity> controller = Robolectric.buildActivity(FarmActivity.class).setup();
        controller.pause().stop();
        // Added while the list is in the background, as from the add screen.
        Farm farm = farm("North farm", null);
        Crop crop = plot(farm);
        CropRecord record = new CropRecord(2);
        record.crop = crop;
        record.save();
        controller.restart().resume();
        ShadowLooper.idleMainLooper();
        FarmActivity activity = controller.get();
        // The farm's drawer id is its key in drawerItemTargets; the next id, item + 1, must exist
        // before the delete and be gone after it.
        long item = (Long) activity.getKeyFromValue(activity.drawerItemTargets, farm);
        assertNotNull(activity.drawer.getDrawerItem(item + 1));

        longPressAndPick(activity, 0, R.string.action_delete);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextInputLayout input = inputLayout(dialog.getWindow().getDecorView());
        EditText name = input.getEditText();
        // The name check is case sensitive: the lower-case name is rejected, the dialog stays open
        // with an error, and the farm remains.
        name.setText("north farm");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.error_farm_name_not_match), input.getError().toString());
        assertNotNull(Farm.get(farm.getId()));

        name.setText("North farm");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deletion runs in the background, so settle waits for it. The checks then cover the
        // toast, the cascaded removal of plot and record, the empty list and the cleared drawer
        // entries.
        background.settle();
        assertEquals("North farm deleted.", ShadowToast.getTextOfLatestToast());
        assertNull(Farm.get(farm.getId()));
        assertNull(Crop.get(crop.getId()));
        assertNull(CropRecord.getRecord(record.getId()));
        assertTrue(AppLauncher.texts(activity.findViewById(R.id.list)).isEmpty());
        assertNull(activity.drawer.getDrawerItem(item));
        assertNull(activity.drawer.getDrawerItem(item + 1));
        assertFalse(activity.drawerItemTargets.containsKey(item));
    }

    @Test
    public void freshInstallOpensProfileDialogAndSaveShowsTheFarmerInTheHeader() throws Exception {
        // Granted before setup, since the avatar step later writes a cropped image file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<FarmActivity> controller = Robolectric.buildActivity(FarmActivity.class).setup();
        ShadowLooper.idleMainLooper();
        FarmActivity activity = controller.get();
        // With no saved User, the screen toasts a prompt and shows the profile dialog.
        assertEquals("Please fill up your profile details", ShadowToast.getTextOfLatestToast());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.text_profile_name)).setText("Juan dela Cruz");
        ((EditText) dialog.findViewById(R.id.text_profile_spouse)).setText("Maria");
        ((EditText) dialog.findViewById(R.id.text_profile_children)).setText("3");
        ((RadioGroup) dialog.findViewById(R.id.radio_user_gender)).getChildAt(0).performClick();
        dialog.findViewById(R.id.button_profile_birthday).performClick();
        ShadowLooper.idleMainLooper();
        CalendarDatePickerDialogFragment picker = (CalendarDatePickerDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Date");
        // The month argument is zero based, so (1980, 4, 12) is later read back as 05/12/1980.
        picker.onDayOfMonthSelected(1980, 4, 12);
        picker.getView().findViewById(R.id.done_button).performClick();
        ShadowLooper.idleMainLooper();

        dialog.findViewById(R.id.button_profile_avatar).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A full pause, stop, restart and resume while the image picker is out must leave exactly
        // one profile dialog showing.
        controller.pause().stop().restart().resume();
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.text_profile_name) != null).count());
        // The picked image leads to a crop intent; the crop output is faked by writing an 8×8 PNG
        // at the path ImagePicker reports before the crop result is delivered.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        try (FileOutputStream out = new FileOutputStream(new File(ImagePicker.getUriFromCrop().getPath()))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, null);
        // Saving stores the profile and the image file, closes the dialog and fills the header
        // section with the entered values.
        dialog.findViewById(R.id.img_dialog_fullscreen_save).performClick();
        ShadowLooper.idleMainLooper();

        User user = User.getUser();
        assertEquals("Juan dela Cruz", user.name);
        assertEquals("Male", user.gender);
        assertEquals("05/12/1980", new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(user.birthdate));
        assertTrue(new File(user.getImageUri(activity)).exists());
        assertFalse(dialog.isShowing());
        assertEquals("[Juan dela Cruz, Birthday, 05/12/1980, Gender, Male, Spouse, Maria, Children, 3]",
                AppLauncher.texts(activity.findViewById(R.id.sect_farmer)).toString());

        // Tapping the header reopens the dialog, prefilled from the saved user.
        activity.findViewById(R.id.sect_farmer).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        assertEquals("Maria", ((EditText) again.findViewById(R.id.text_profile_spouse)).getText().toString());
    }

    /**
     * Lays the drawer list out at 480×1600 so the entry for the id has a view holder, then clicks
     * it.
     */
    private static void clickDrawerItem(NavDrawerActivity activity, long id) {
        RecyclerView items = activity.drawer.getRecyclerView();
        items.measure(0, 0);
        items.layout(0, 0, 480, 1600);
        items.findViewHolderForAdapterPosition(activity.drawer.getPosition(id)).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void drawerListsFarmsPlotsAndScreensAndEachEntryOpensIt() {
        new User().save();
        Farm farm = farm("North farm", null);
        Crop crop = plot(farm);
        FarmActivity activity = start();
        long farmItem = (Long) activity.getKeyFromValue(activity.drawerItemTargets, farm);
        // Clicking the farm's next entry, item + 1, expands its plots, which gives the listed
        // order of section titles and entries.
        clickDrawerItem(activity, farmItem + 1);
        assertEquals("[My farms, North farm, Plots, North plot, Key checks, Rice varieties, Settings]",
                AppLauncher.texts(activity.drawer.getRecyclerView()).toString());

        long plotItem = (Long) activity.getKeyFromValue(activity.drawerItemTargets, crop);
        // Each pair is a drawer id and the activity it must start; fixed ids 1 to 4 are screens,
        // while the farm and plot ids come from drawerItemTargets.
        Object[][] entries = {{farmItem, CropActivity.class}, {plotItem, RecordActivity.class}, {1L, FarmActivity.class},
                {2L, ResourcesActivity.class}, {3L, VarietyProfileViewerActivity.class}, {4L, SettingsActivity.class}};
        for (Object[] entry : entries) {
            clickDrawerItem(activity, (Long) entry[0]);
            Intent open = shadowOf(activity).getNextStartedActivity();
            assertEquals(((Class<?>) entry[1]).getName(), open.getComponent().getClassName());
        }
    }
}
