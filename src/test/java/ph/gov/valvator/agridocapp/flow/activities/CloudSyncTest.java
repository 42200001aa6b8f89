/*
 * Tests how the app keeps local rows and Firestore documents in step. It covers signing in from
 * WelcomeActivity and pushing or pulling the profile and farms at start. It checks that edits made
 * on the farm, plot, record, note and calendar screens reach documents under
 * farms/{farm}/crops/{crop}. Edits made offline are queued as FirestoreSyncRecord rows and sent on
 * pull-to-refresh, and documents written or deleted elsewhere reach local rows and open screens
 * through listeners. Before each test, Firestore is reset, the user is signed out and a new
 * Background takes over AsyncTasks. Screen helpers come from RecordTransitionActivityTest,
 * CropActivityTest and RecordActivityTest.
 */
package ph.gov.valvator.agridocapp.flow.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.firebase.ui.auth.EmailSignInActivity;
import com.firebase.ui.auth.ErrorCodes;
import com.firebase.ui.auth.FirebaseUiException;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.goka.parkedtextview.ParkedTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ph.gov.valvator.agridocapp.AppLauncher;
import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.sources.FirestoreSync;
import ph.gov.valvator.agridocapp.sources.db.models.Crop;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecordMulti;
import ph.gov.valvator.agridocapp.sources.db.models.Farm;
import ph.gov.valvator.agridocapp.sources.db.models.FirestoreSyncRecord;
import ph.gov.valvator.agridocapp.sources.db.models.Image;
import ph.gov.valvator.agridocapp.sources.db.models.Note;
import ph.gov.valvator.agridocapp.sources.db.models.User;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ph.gov.valvator.agridocapp.flow.activities.RecordTransitionActivityTest.*;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    private AppLauncher.Background background;

    @Before
    public void setUp() {
        FirebaseFirestore.reset();
        FirebaseAuth.getInstance().signOut();
        background = new AppLauncher.Background();
        // Empties FileProvider's static path cache so a strategy built for an earlier test's
        // application is not reused.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    /**
     * Returns the uid of the account now signed in, which later serves as a document id and as a
     * sharing key.
     */
    private static String signIn(String email) {
        FirebaseAuth.getInstance().signIn(email);
        return FirebaseAuth.getInstance().getUid();
    }

    private static FirebaseFirestore db() {
        return FirebaseFirestore.getInstance();
    }

    /**
     * Reads the task's result at once without waiting, so this relies on the task being complete
     * when get returns.
     */
    private static DocumentSnapshot doc(String path) {
        return db().document(path).get().getResult();
    }

    private static void choose(Activity screen, int position) {
        ((Spinner) screen.findViewById(R.id.spinner_activity)).setSelection(position);
        // Idling lets the spinner's selection listener run before the fields are filled.
        ShadowLooper.idleMainLooper();
    }

    private static void yes() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private WelcomeActivity welcome() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        background.settle();
        // Startup tasks are settled and their started activities cleared, so later checks see only
        // what the test triggers.
        shadowOf(welcome).clearNextStartedActivities();
        return welcome;
    }

    @Test
    public void signInFromWelcomeReadsTheProfileAndOpensFarms() throws Exception {
        WelcomeActivity welcome = welcome();
        welcome.findViewById(R.id.startButton).performClick();
        // Confirming the start dialog with no signed-in user opens the email sign-in form for a
        // result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult form = shadowOf(welcome).getNextStartedActivityForResult();
        assertEquals(EmailSignInActivity.class.getName(), form.intent.getComponent().getClassName());

        shadowOf(welcome).clearNextStartedActivities();
        // A cancel without data goes to the intro screen with no toast. A cancel carrying a
        // NO_NETWORK error shows the connection toast instead.
        shadowOf(welcome).receiveResult(form.intent, Activity.RESULT_CANCELED, null);
        assertEquals(MainIntroActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(welcome).receiveResult(form.intent, Activity.RESULT_CANCELED,
                new IdpResponse("password", false, new FirebaseUiException(ErrorCodes.NO_NETWORK)).toIntent());
        assertEquals("Error connecting. Please try again later.", ShadowToast.getTextOfLatestToast());

        shadowOf(welcome).clearNextStartedActivities();
        Activity signIn = Robolectric.buildActivity(EmailSignInActivity.class, form.intent).setup().get();
        ((EditText) signIn.findViewById(android.R.id.edit)).setText("juan@example.com");
        signIn.findViewById(android.R.id.button1).performClick();
        shadowOf(welcome).receiveResult(form.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        background.settle();

        DocumentSnapshot profile = doc("users/" + FirebaseAuth.getInstance().getUid());
        assertTrue(profile.exists());
        // A new account gets an empty profile document. The local name comes from the part of the
        // email before the @.
        assertTrue(profile.getData().isEmpty());
        assertEquals("juan", User.getUser().name);
        assertEquals(FarmActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signedInStartPushesOrPullsTheProfileAndSyncsFarms() throws Exception {
        String uid = signIn("juan@example.com");
        User user = new User();
        user.name = "Juan dela Cruz";
        user.birthdate = new Date(326937600000L);
        user.save();
        Farm farm = new Farm("0", "Dela Cruz Farm", 1.5, "Munoz, Nueva Ecija", null);
        farm.save();

        WelcomeActivity welcome = welcome();
        // Starting while signed in pushes the local profile and farm. The farm gains a remoteId
        // that names its document.
        welcome.findViewById(R.id.startButton).performClick();
        background.settle();
        assertEquals("Juan dela Cruz", doc("users/" + uid).getString("name"));
        assertEquals("Dela Cruz Farm", doc("farms/" + Farm.get(farm.getId()).remoteId).getString("name"));
        assertEquals(FarmActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());

        // After the profile document changes remotely, the next start pulls the new name and keeps
        // the stored birthdate.
        db().document("users/" + uid).update("name", "Juan D. Cruz");
        welcome().findViewById(R.id.startButton).performClick();
        background.settle();
        assertEquals("Juan D. Cruz", User.getUser().name);
        assertEquals(new Date(326937600000L), User.getUser().birthdate);
    }

    @Test
    public void aNewProfilePhotoOnAnAccountWithoutADisplayNameSetsTheName() {
        signIn("juan@example.com");
        // The display name is cleared so the photo upload also has to set it from the profile
        // name.
        ReflectionHelpers.setField(FirebaseAuth.getInstance().getCurrentUser(), "displayName", null);
        User user = new User();
        user.name = "Juan dela Cruz";
        user.setImage(RuntimeEnvironment.getApplication(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        FirestoreSync.getInstance().saveUser(user, user.getImageUri(RuntimeEnvironment.getApplication()));
        ShadowLooper.idleMainLooper();
        assertEquals("Juan dela Cruz", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl());
    }

    /** The documents under farms/{farm}/crops/{crop}/{collection}, by recordActivity (one each) for records. */
    private static Map<Object, DocumentSnapshot> docs(Crop crop, String collection) {
        Map<Object, DocumentSnapshot> found = new HashMap<>();
        for (DocumentSnapshot d : db().collection("farms/" + crop.farm.remoteId + "/crops/"
                + crop.remoteId + "/" + collection).get().getResult().getDocuments()) {
            // assertNull on put fails if two documents share a key, so each record category can
            // have at most one document. Records are keyed by the stored recordActivity, a Long,
            // hence the 1L-style lookups; other collections are keyed by document id.
            assertNull(found.put(collection.equals("records") ? d.get("recordActivity") : d.getId(), d));
        }
        return found;
    }

    /**
     * Answers the screen's pending pick request with a content Uri whose stream holds a 4x4 PNG.
     * nanoTime keeps each Uri distinct.
     */
    private static void pickPicture(Activity screen) {
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        Uri picture = Uri.parse("content://media/external/images/media/" + System.nanoTime());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(screen.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void workOnlinePushesFarmPlotRecordsSeedHarvestAndNote() throws Exception {
        signIn("juan@example.com");
        welcome();
        AddFarmActivity addFarm = Robolectric.buildActivity(AddFarmActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        enter(addFarm, R.id.editText_farm_name, "River farm");
        enter(addFarm, R.id.editText_farm_address, "Munoz, Nueva Ecija");
        addFarm.onMapLongClick(new LatLng(15.70, 120.90));
        addFarm.onMapLongClick(new LatLng(15.70, 120.91));
        addFarm.onMapLongClick(new LatLng(15.71, 120.91));
        shadowOf(addFarm).clickMenuItem(R.id.action_menu_done);
        ShadowLooper.idleMainLooper();
        Farm farm = Farm.all().get(0);
        assertEquals("River farm", doc("farms/" + farm.remoteId).getString("name"));
        // Each outline vertex becomes its own document under the farm's coordinates collection.
        assertEquals(3, db().collection("farms/" + farm.remoteId + "/coordinates").get().getResult().size());

        AddCropActivity addCrop = Robolectric.buildActivity(AddCropActivity.class,
                new Intent().putExtra(addFarm.getString(R.string.TAG_FARM), farm.getId())).setup().get();
        ShadowLooper.idleMainLooper();
        enter(addCrop, R.id.editText_crop_name, "North plot");
        shadowOf(addCrop).clickMenuItem(R.id.action_menu_done);
        ShadowLooper.idleMainLooper();
        Crop crop = farm.activeCrops().get(0);
        assertEquals("North plot", doc("farms/" + farm.remoteId + "/crops/" + crop.remoteId).getString("name"));

        RecordActivity hub = hub(crop);
        AppCompatActivity land = open(hub, R.id.btn_land_prep);
        choose(land, 1);
        enter(land, R.id.text_amount, "1500");
        pickDate(land, R.id.text_created);
        tap(land, R.id.btn_save);
        // Tapping the saved row and saving 2000 updates that land-preparation record instead of
        // adding a second one.
        tapRow(land, 0);
        enter(land, R.id.text_amount, "2000");
        tap(land, R.id.btn_save);
        AppCompatActivity fertilizer = open(hub, R.id.btn_nutrient_man);
        choose(fertilizer, 1);
        enter(fertilizer, R.id.text_weight, "2.5");
        enter(fertilizer, R.id.text_price, "40");
        pickDate(fertilizer, R.id.text_created);
        tap(fertilizer, R.id.btn_save);
        AppCompatActivity seed = open(hub, R.id.btn_seed_selection);
        enter(seed, R.id.text_seed_variety, "Own seed");
        enter(seed, R.id.text_seed_amount, "2");
        pickDate(seed, R.id.text_seed_date);
        tapMenu(seed, R.id.action_menu_done);
        AppCompatActivity harvest = open(hub, R.id.btn_harvest);
        enter(harvest, R.id.text_weight_per_cav, "50");
        enter(harvest, R.id.text_market_price, "20");
        enter(harvest, R.id.text_paddy_rice, "100");
        tapMenu(harvest, R.id.action_menu_done);
        ShadowLooper.idleMainLooper();

        Map<Object, DocumentSnapshot> records = docs(crop, "records");
        assertEquals(4, records.size());
        // Keys are categories: 1 land preparation, 3 fertilizer, 0 seed, 7 harvest. The fertilizer
        // amount is 2.5 × 40 = 100, and the gross income is 50 × 20 × 100 = 100000.
        assertEquals(2000.0, records.get(1L).get("amount"));
        assertEquals("Urea (46-0-0)", records.get(3L).get("activity"));
        assertEquals(100.0, records.get(3L).get("amount"));
        assertEquals("Own seed", records.get(0L).get("name"));
        assertEquals(100000.0, records.get(7L).get("grossIncome"));

        AppCompatActivity notes = open(hub, R.id.btn_notes_all);
        enter(notes, R.id.edit_note_content, "Golden snails near the inlet");
        // The note is saved, then saved again with a picture. Its single document ends up with one
        // image URL that resolves in Storage.
        tap(notes, R.id.btn_save_note);
        tap(notes, R.id.btn_add_image);
        pickPicture(notes);
        tap(notes, R.id.btn_save_note);
        DocumentSnapshot note = docs(crop, "notes").values().iterator().next();
        assertEquals("Golden snails near the inlet", note.getString("content"));
        assertEquals(FirebaseAuth.getInstance().getUid(), note.getString("owner"));
        List<?> images = (List<?>) note.get("images");
        assertEquals(1, images.size());
        assertTrue(FirebaseStorage.getInstance().getReferenceFromUrl((String) images.get(0)).getDownloadUrl().isSuccessful());
    }

    private static void network(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app treat itself as offline.
        shadowOf(manager).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void offlineChangesQueueOutlastTheListenersAndPullToRefreshSendsThem() throws Exception {
        signIn("juan@example.com");
        new User().save();
        long cropId = RecordActivityTest.crop(null, 10).getId();
        Note note = new Note();
        note.crop = Crop.get(cropId);
        note.content = "Weeds";
        note.savedOn = new Date();
        note.save();
        FirestoreSync.getInstance().sync();
        ShadowLooper.idleMainLooper();
        Crop crop = Crop.get(cropId);
        String farmPath = "farms/" + crop.farm.remoteId;
        String cropPath = farmPath + "/crops/" + crop.remoteId;
        // Category 2 holds the crop-establishment record, stored with amount 800.
        String recordPath = cropPath + "/records/" + crop.getRecord(2).get(0).remoteId;
        String notePath = cropPath + "/notes/" + Note.get(note.getId()).remoteId;

        network(false);
        RecordActivity hub = hub(crop);
        AppCompatActivity establishment = open(hub, R.id.btn_crop_est);
        tapRow(establishment, 0);
        enter(establishment, R.id.text_amount, "950");
        tap(establishment, R.id.btn_save);
        // Reopening the establishment and plot screens attaches their listeners again, and the
        // queued changes must survive that.
        open(hub, R.id.btn_crop_est);
        AppCompatActivity notes = open(hub, R.id.btn_notes_all);
        ((RecyclerView) notes.findViewById(R.id.fragment_note_list)).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        enter(notes, R.id.edit_note_content, "Weeded");
        tap(notes, R.id.btn_save_note);
        CropActivity plots = CropActivityTest.open(crop.farm).get();
        CropActivityTest.popup(plots, 0, "Edit");
        AddCropActivity plot = Robolectric.buildActivity(AddCropActivity.class, shadowOf(plots).getNextStartedActivityForResult().intent).setup().get();
        enter(plot, R.id.editText_crop_name, "North field");
        shadowOf(plot).clickMenuItem(R.id.action_menu_done);
        CropActivityTest.open(crop.farm);
        AddFarmActivity farm = Robolectric.buildActivity(AddFarmActivity.class,
                new Intent().putExtra(plot.getString(R.string.TAG_FARM), crop.farm.getId())).setup().get();
        enter(farm, R.id.editText_farm_name, "Dela Cruz Farm 2");
        shadowOf(farm).clickMenuItem(R.id.action_menu_done);
        FarmActivity farms = Robolectric.buildActivity(FarmActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Four edited documents give four queued rows. Local rows already hold the new values
        // while the cloud record still shows 800.
        assertEquals(4, FirestoreSyncRecord.list().size());
        assertEquals(950, Crop.get(cropId).getRecord(2).get(0).amount, 0);
        assertEquals("Weeded", Note.get(note.getId()).content);
        assertEquals("North field", Crop.get(cropId).name);
        assertEquals("Dela Cruz Farm 2", Farm.get(crop.farm.getId()).name);
        assertEquals(800.0, doc(recordPath).get("amount"));

        network(true);
        SwipeRefreshLayout refresh = farms.findViewById(R.id.fragment_farm_list);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        ShadowLooper.idleMainLooper();
        assertTrue(FirestoreSyncRecord.list().isEmpty());
        assertEquals(950.0, doc(recordPath).get("amount"));
        assertEquals("Weeded", doc(notePath).getString("content"));
        assertEquals("North field", doc(cropPath).getString("name"));
        assertEquals("Dela Cruz Farm 2", doc(farmPath).getString("name"));
    }

    /** Ben's farm with its plot, seed, records and a note, as his phone pushes them; none of it stays local. */
    private static String bensFarm() {
        Crop crop = RecordActivityTest.crop(RecordActivityTest.seed(), 10);
        // The farm's owner is the second account. After sync the local farm is deleted, so only
        // the documents remain and the remote id is returned.
        crop.farm.owner = signIn("ben@example.com");
        crop.farm.save();
        CropRecordMulti urea = new CropRecordMulti(3);
        urea.crop = crop;
        urea.activity = "1";
        urea.unit = "kg";
        urea.amount = 2000;
        urea.date = new Date();
        urea.save();
        Note note = new Note();
        note.crop = crop;
        note.content = "Golden snails near the inlet";
        note.savedOn = new Date();
        note.save();
        Image picture = new Image();
        picture.setImage(RuntimeEnvironment.getApplication(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        picture.note = note;
        picture.save();
        FirestoreSync.getInstance().sync();
        ShadowLooper.idleMainLooper();
        String farmId = Farm.get(crop.farm.getId()).remoteId;
        Farm.get(farmId).delete();
        return farmId;
    }

    @Test
    public void aFarmSharedWithAnotherUserShowsInTheirFarmList() {
        // The first account's uid is kept to type into the share dialog and is then signed out
        // before the farm is made.
        String ana = signIn("ana@example.com");
        FirebaseAuth.getInstance().signOut();
        Farm farm = CropActivityTest.farm(true);
        signIn("ben@example.com");
        FirestoreSync.getInstance().sync();
        ShadowLooper.idleMainLooper();
        CropActivity crops = CropActivityTest.open(Farm.get(farm.getId())).get();
        shadowOf(crops).clickMenuItem(R.id.action_share);
        ShadowLooper.idleMainLooper();
        AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
        CropActivityTest.find(shadowOf(share).getView(), EditText.class).setText(ana);
        RecordActivityTest.withText(shadowOf(share).getView(), "Grant access").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Farm shared", ShadowToast.getTextOfLatestToast());
        // The local copy is deleted so the farm can only reach the other account's list through
        // the sharing entry.
        farm.delete();

        signIn("ana@example.com");
        new User().save();
        FarmActivity farms = Robolectric.buildActivity(FarmActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(AppLauncher.texts(farms.findViewById(R.id.list)).contains("Lot 7"));
    }

    @Test
    public void documentsFromAnotherPhoneArriveAndLeaveThroughTheListeners() throws Exception {
        String farmId = bensFarm();
        Map<String, Object> shared = new HashMap<>();
        // Sharing is a map from uid to a timestamp. Adding the signed-in account lets its farm
        // list listener pull the whole tree.
        shared.put(signIn("ana@example.com"), System.currentTimeMillis());
        db().document("farms/" + farmId).update("shared", shared);
        new User().save();

        FarmActivity farms = Robolectric.buildActivity(FarmActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Farm farm = Farm.get(farmId);
        assertEquals(3, farm.area.coordinates().size());
        Crop crop = farm.activeCrops().get(0);
        assertEquals("North plot", crop.name);
        assertEquals(3, crop.area.coordinates().size());
        assertEquals("NSIC Rc 222", crop.getSeedSelection().variety.variety);
        assertEquals(800, crop.getRecord(2).get(0).amount, 0);
        assertEquals(2000, crop.getRecordMulti(3).get(0).amount, 0);
        assertEquals("Golden snails near the inlet", crop.notes().get(0).content);
        assertTrue(crop.notes().get(0).getImages().get(0).getImageUri().startsWith("http"));

        CropActivity plots = CropActivityTest.open(farm).get();
        Map<String, Object> plot = new HashMap<>();
        plot.put("name", "South plot");
        plot.put("active", 1);
        // A plot document written remotely appears on the open plot list, and deleting it removes
        // both the local row and the list entry.
        db().document("farms/" + farmId + "/crops/south").set(plot);
        ShadowLooper.idleMainLooper();
        assertTrue(CropActivityTest.screen(plots).contains("South plot"));
        db().document("farms/" + farmId + "/crops/south").delete();
        ShadowLooper.idleMainLooper();
        assertNull(Crop.get("south"));
        assertFalse(CropActivityTest.screen(plots).contains("South plot"));

        AppCompatActivity land = open(hub(crop), R.id.btn_land_prep);
        String plowingPath = "farms/" + farmId + "/crops/" + crop.remoteId + "/records/plowing";
        Map<String, Object> plowing = new HashMap<>();
        plowing.put("recordActivity", 1);
        plowing.put("activity", "Plowing");
        plowing.put("amount", 1500);
        plowing.put("date", new Date());
        // A record document added or removed remotely must show up in, and then leave, the open
        // land-preparation list and the local rows.
        db().document(plowingPath).set(plowing);
        ShadowLooper.idleMainLooper();
        assertTrue(AppLauncher.texts(land.findViewById(R.id.recycler_list)).contains("Plowing"));
        db().document(plowingPath).delete();
        ShadowLooper.idleMainLooper();
        assertTrue(crop.getRecord(1).isEmpty());
        assertFalse(AppLauncher.texts(land.findViewById(R.id.recycler_list)).contains("Plowing"));

        // An empty sharing map removes the farm locally and from the list.
        db().document("farms/" + farmId).update("shared", new HashMap<>());
        ShadowLooper.idleMainLooper();
        assertNull(Farm.get(farmId));
        assertFalse(AppLauncher.texts(farms.findViewById(R.id.list)).contains("Dela Cruz Farm"));
    }

    @Test
    public void deletingARecordNotePlotOrFarmRemovesTheirDocuments() throws Exception {
        signIn("juan@example.com");
        new User().save();
        Crop north = RecordActivityTest.crop(null, 10);
        CropActivityTest.crop(north.farm, "South plot", "Dry", 2026, 1);
        Note note = new Note();
        note.crop = north;
        note.content = "Weeds";
        note.savedOn = new Date();
        note.save();
        FirestoreSync.getInstance().sync();
        ShadowLooper.idleMainLooper();
        north = Crop.get(north.getId());
        String farmPath = "farms/" + north.farm.remoteId;
        assertEquals(2, db().collection(farmPath + "/crops").get().getResult().size());

        RecordActivity hub = hub(north);
        AppCompatActivity establishment = open(hub, R.id.btn_crop_est);
        tapRow(establishment, 0);
        tap(establishment, R.id.btn_delete);
        yes();
        // Deleting the establishment record removes only its category-2 document.
        assertFalse(docs(north, "records").containsKey(2L));

        AppCompatActivity notes = open(hub, R.id.btn_notes_all);
        ((RecyclerView) notes.findViewById(R.id.fragment_note_list)).getChildAt(0).performLongClick();
        ShadowLooper.idleMainLooper();
        yes();
        assertTrue(docs(north, "notes").isEmpty());

        CropActivity plots = CropActivityTest.open(north.farm).get();
        // The popup is opened on this plot's position among the farm's active crops.
        CropActivityTest.popup(plots, north.farm.activeCrops().indexOf(north), "Delete");
        CropActivityTest.confirm("Dela Cruz Farm");
        // Plot and farm deletion run as AsyncTasks, so settle waits before the documents are
        // checked. The plot's records and coordinates must be gone along with it.
        background.settle();
        assertFalse(doc(farmPath + "/crops/" + north.remoteId).exists());
        assertTrue(docs(north, "records").isEmpty());
        assertTrue(docs(north, "coordinates").isEmpty());

        FarmActivity farms = Robolectric.buildActivity(FarmActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = farms.findViewById(R.id.list);
        // Without measure and layout, the RecyclerView has no child rows to long-click.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performLongClick();
        ShadowLooper.idleMainLooper();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Item 1 of the row's popup, followed by the same confirmation as plot deletion, must
        // remove the farm document and its crops.
        menu.performItemClick(null, 1, 1);
        CropActivityTest.confirm("Dela Cruz Farm");
        background.settle();
        assertFalse(doc(farmPath).exists());
        assertTrue(db().collection(farmPath + "/crops").get().getResult().getDocuments().isEmpty());
    }

    @Test
    public void calendarEditsAndDeletesReachTheCloud() {
        signIn("juan@example.com");
        long cropId = RecordActivityTest.crop(null, 0).getId();
        FirestoreSync.getInstance().sync();
        ShadowLooper.idleMainLooper();
        Crop crop = Crop.get(cropId);
        Activity calendar = CalendarActivityTest.calendarFromRecordMenu(crop);
        ((ListView) calendar.findViewById(R.id.list_day_activities)).performItemClick(null, 0, 0);
        Intent edit = shadowOf(calendar).getNextStartedActivityForResult().intent;
        Activity event = Robolectric.buildActivity(EventActivity.class, edit).setup().get();
        ShadowLooper.idleMainLooper();
        Menu menu = ((Toolbar) event.findViewById(R.id.toolbar)).getMenu();

        ((ParkedTextView) event.findViewById(R.id.text_amount)).setTypedText("950");
        menu.performIdentifierAction(R.id.action_menu_done, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(950.0, docs(crop, "records").get(2L).get("amount"));
        menu.performIdentifierAction(R.id.action_menu_delete, 0);
        ShadowLooper.idleMainLooper();
        yes();
        assertFalse(docs(crop, "records").containsKey(2L));
    }
}
