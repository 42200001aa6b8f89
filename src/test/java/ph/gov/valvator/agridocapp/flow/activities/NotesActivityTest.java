/*
 * Exercises a crop's notes screen under Robolectric, with notes and pictures saved straight to the
 * local database. The activity is opened on the crop's id, and clicks drive adding, editing,
 * deleting and picking pictures. After each click that posts work, the main looper is idled so
 * list refreshes, dialogs and saves finish before the asserts. Picking a picture is faked by
 * answering the chooser with a gallery content URI or with a camera.jpg file written to the
 * external cache dir. The last test signs in and pushes the farm and crop to Firestore so notes
 * sync with a notes collection under them.
 */
package ph.gov.valvator.agridocapp.flow.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.synnapps.carouselview.CarouselView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import ph.gov.valvator.agridocapp.AppLauncher;
import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.sources.FirestoreSync;
import ph.gov.valvator.agridocapp.sources.db.models.Crop;
import ph.gov.valvator.agridocapp.sources.db.models.Image;
import ph.gov.valvator.agridocapp.sources.db.models.Note;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ph.gov.valvator.agridocapp.flow.activities.RecordActivityTest.crop;

@RunWith(RobolectricTestRunner.class)
public class NotesActivityTest {

    @Before
    public void setUp() {
        FirebaseFirestore.reset();
        FirebaseAuth.getInstance().signOut();
        // Also called here, not only after each test, so the cache is empty before the very first
        // test as well.
        forgetPickerFolders();
    }

    /** FileProvider keeps the folders of the first test's phone; each test has its own. */
    @After
    public void forgetPickerFolders() {
        // The cache is a private static field, so only reflection can replace it. An empty map
        // makes FileProvider look up its folders again for the current test.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    /**
     * setup() takes the activity through create, start, resume and visible. Idling then runs
     * anything it posted, such as filling the note list.
     */
    private static NotesActivity open(Crop crop) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotesActivity.class).putExtra("crop", crop.getId());
        NotesActivity notes = Robolectric.buildActivity(NotesActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return notes;
    }

    /**
     * Saves a note directly, bypassing the screen. The record argument is the record type, and the
     * tests use -1 for a note with no record type, whose row then shows no record label.
     */
    private static Note note(Crop crop, String title, String content, int record, long savedOn) {
        Note note = new Note();
        note.crop = crop;
        note.title = title;
        note.content = content;
        note.record = record;
        note.savedOn = new Date(savedOn);
        note.save();
        return note;
    }

    /**
     * Stores a blank 4×4 bitmap through Image.setImage and links it to the note. createdOn sets
     * the picture's timestamp.
     */
    private static Image picture(Note note, long createdOn) {
        Image image = new Image();
        image.createdOn = new Date(createdOn);
        image.setImage(RuntimeEnvironment.getApplication(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        image.note = note;
        image.save();
        return image;
    }

    /** Add picture: the gallery hands back one, or the camera has written its file. */
    private static void pickPicture(NotesActivity notes, boolean camera) throws IOException {
        // Clicking add must start a chooser for a result, and that pending request is then
        // answered with RESULT_OK.
        notes.findViewById(R.id.btn_add_image).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(notes).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Intent data = null;
        // For the camera, the data intent stays null and only the PNG bytes written to camera.jpg
        // carry the picture. For the gallery, a content URI is returned and registered so that
        // reading it yields the same bytes.
        if (camera) {
            Files.write(new File(notes.getExternalCacheDir(), "camera.jpg").toPath(), png.toByteArray());
        } else {
            data = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
            shadowOf(notes.getContentResolver()).registerInputStream(data.getData(), new ByteArrayInputStream(png.toByteArray()));
        }
        shadowOf(notes).receiveResult(pick.intent, Activity.RESULT_OK, data);
        ShadowLooper.idleMainLooper();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void save(NotesActivity notes) {
        notes.findViewById(R.id.btn_save_note).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The position counts the RecyclerView's laid-out child views, not adapter positions.
     */
    private static View row(NotesActivity notes, int position) {
        return ((RecyclerView) notes.findViewById(R.id.fragment_note_list)).getChildAt(position);
    }

    private static List<String> rowTexts(NotesActivity notes, int position) {
        return AppLauncher.texts(row(notes, position));
    }

    /**
     * Each picture of the note open in the editor shows as one child of this strip.
     */
    private static int thumbnails(NotesActivity notes) {
        return ((LinearLayout) notes.findViewById(R.id.layout_note_images)).getChildCount();
    }

    @Test
    public void listShowsTheCropsNotesNewestFirstWithRecordTypeAndPictures() {
        // crop(null, 10) from RecordActivityTest gives a crop named "North plot" with no seed
        // variety, which becomes the toolbar subtitle.
        Crop crop = crop(null, 10);
        Note older = note(crop, "Plowed", "Field is ready", 1, 1000);
        picture(older, 1000);
        // Saved later than the first note (2000 ms against 1000 ms), so the list shows this note
        // first.
        note(crop, "Rain", "Heavy rain today", -1, 2000);
        NotesActivity notes = open(crop);

        assertEquals("North plot", notes.getSupportActionBar().getSubtitle());
        assertEquals(2, ((RecyclerView) notes.findViewById(R.id.fragment_note_list)).getChildCount());
        assertEquals("Rain", rowTexts(notes, 0).get(0));
        // Record -1 gives no record label, while record 1 shows as "Land Preparation".
        assertFalse(rowTexts(notes, 0).contains("Land Preparation"));
        assertEquals("Plowed", rowTexts(notes, 1).get(0));
        assertTrue(rowTexts(notes, 1).contains("Land Preparation"));

        // Tapping a row loads that note into the editor: its content, its record in the spinner
        // and one thumbnail for its single picture.
        row(notes, 1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Field is ready", ((EditText) notes.findViewById(R.id.edit_note_content)).getText().toString());
        assertEquals("Land Preparation", ((Spinner) notes.findViewById(R.id.spinner_note_record)).getSelectedItem());
        assertEquals(1, thumbnails(notes));
    }

    @Test
    public void addNoteNeedsContentOrAPictureAndKeepsPickedPictures() throws IOException {
        Crop crop = crop(null, 10);
        NotesActivity notes = open(crop);

        type(notes, R.id.edit_note_title, "Snails");
        // A title alone with no picture is rejected: the content field gets an error and nothing
        // is stored.
        save(notes);
        assertEquals("Content can't be empty.", ((EditText) notes.findViewById(R.id.edit_note_content)).getError().toString());
        assertTrue(crop.notes().isEmpty());

        type(notes, R.id.edit_note_content, "Golden snails near the inlet");
        ((Spinner) notes.findViewById(R.id.spinner_note_record)).setSelection(6);
        pickPicture(notes, false);
        assertEquals(1, thumbnails(notes));
        save(notes);
        List<Note> saved = crop.notes();
        assertEquals(1, saved.size());
        assertEquals("Snails", saved.get(0).title);
        assertEquals(5, saved.get(0).record);
        // The picked picture is kept as a file of its own, which exists after saving.
        assertTrue(new File(saved.get(0).getImages().get(0).getImageUri()).exists());
        assertTrue(rowTexts(notes, 0).contains("Pest and Disease Management"));

        // New note clears the editor, including the thumbnail strip.
        notes.findViewById(R.id.btn_new_note).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, thumbnails(notes));
        pickPicture(notes, true);
        // This note has a picture but empty content, and it still saves. crop.notes() lists it
        // first as the newest, with content "" and one image.
        save(notes);
        saved = crop.notes();
        assertEquals(2, saved.size());
        assertEquals("", saved.get(0).content);
        assertEquals(1, saved.get(0).getImages().size());
        assertEquals(2, ((RecyclerView) notes.findViewById(R.id.fragment_note_list)).getAdapter().getItemCount());
    }

    @Test
    public void editANoteThenDeleteItAfterConfirming() {
        Crop crop = crop(null, 10);
        Note note = note(crop, "Weeds", "Some weeds", -1, 1000);
        NotesActivity notes = open(crop);

        // Saving an opened note updates it in place: the count stays 1 and the same id holds the
        // new content.
        row(notes, 0).performClick();
        ShadowLooper.idleMainLooper();
        type(notes, R.id.edit_note_content, "Weeded the east side");
        save(notes);
        assertEquals(1, crop.notes().size());
        assertEquals("Weeded the east side", Note.get(note.getId()).content);
        assertTrue(rowTexts(notes, 0).contains("Weeded the east side"));

        // A long press asks for confirmation, and only the positive button deletes. The note is
        // then gone from the database and the list, and the editor is emptied.
        row(notes, 0).performLongClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(Note.get(note.getId()));
        assertEquals(0, ((RecyclerView) notes.findViewById(R.id.fragment_note_list)).getChildCount());
        assertEquals("", ((EditText) notes.findViewById(R.id.edit_note_content)).getText().toString());
    }

    @Test
    public void picturesOpenFullScreenWhereOneIsDeleted() {
        Crop crop = crop(null, 10);
        Note note = note(crop, "Leaves", "Yellow tips", -1, 1000);
        picture(note, 1000);
        Image second = picture(note, 2000);
        NotesActivity notes = open(crop);
        row(notes, 0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, thumbnails(notes));

        ((LinearLayout) notes.findViewById(R.id.layout_note_images)).getChildAt(1).performClick();
        ShadowActivity.IntentForResult view = shadowOf(notes).getNextStartedActivityForResult();
        assertEquals(ImageViewActivity.class.getName(), view.intent.getComponent().getClassName());
        assertEquals(1, view.intent.getIntExtra("imageIndex", -1));
        ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, view.intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((CarouselView) viewer.findViewById(R.id.image_slide2)).getCurrentItem());

        // Deleting in the viewer needs confirming too. Afterwards the viewer finishes, the second
        // picture's file is gone and the note keeps one image.
        viewer.findViewById(R.id.btn_delete).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(viewer.isFinishing());
        assertFalse(new File(second.getImageUri()).exists());
        assertEquals(1, note.getImages().size());

        // Robolectric does not pass results between separately built activities, so the viewer's
        // result code is handed to the notes screen here. The screen then redraws the strip with
        // one thumbnail.
        shadowOf(notes).receiveResult(view.intent, shadowOf(viewer).getResultCode(), null);
        ShadowLooper.idleMainLooper();
        assertEquals(1, thumbnails(notes));
    }

    @Test
    public void savedNotesUploadNewPicturesAndKeepThoseFromTheCloud() throws IOException {
        FirebaseAuth.getInstance().signIn("juan@example.com");
        Crop crop = crop(null, 10);
        // Pushing the farm and then the crop gives both of them the remote ids used to build the
        // notes collection path below. Each push is settled by idling the looper.
        FirestoreSync.getInstance().addFarm(crop.farm, false, true);
        ShadowLooper.idleMainLooper();
        FirestoreSync.getInstance().addCrop(crop, crop.farm, false, true);
        ShadowLooper.idleMainLooper();
        CollectionReference cloud = FirebaseFirestore.getInstance().collection("farms").document(crop.farm.remoteId)
                .collection("crops").document(crop.remoteId).collection("notes");
        // Expected prefix of uploaded picture URLs for the signed-in user.
        String storage = "http://localhost/storage/juan_example_com/images/";
        NotesActivity notes = open(crop);
        Map<String, Object> fromTablet = new HashMap<>();
        fromTablet.put("content", "Seen from the tablet");
        fromTablet.put("record", -1);
        fromTablet.put("updatedAt", new Date(1000));
        List<String> pictures = Arrays.asList(storage + "tablet1.jpg", storage + "tablet2.jpg");
        fromTablet.put("images", pictures);
        // Written to the cloud after the screen is open. The note still appears as row 0 with both
        // pictures, so the screen picks up remote changes.
        cloud.document("tablet1").set(fromTablet);
        ShadowLooper.idleMainLooper();

        row(notes, 0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, thumbnails(notes));
        type(notes, R.id.edit_note_content, "Seen again");
        save(notes);
        DocumentSnapshot tablet = cloud.document("tablet1").get().getResult();
        assertEquals("Seen again", tablet.getString("content"));
        // Saving the edit changes the content but keeps the note's two existing picture URLs. Sets
        // are compared so their order does not matter.
        assertEquals(new HashSet<>(pictures), new HashSet<>((List<?>) tablet.get("images")));

        notes.findViewById(R.id.btn_new_note).performClick();
        type(notes, R.id.edit_note_content, "Planted the border");
        // Saved once with text only, then saved again after a picture is added.
        save(notes);
        pickPicture(notes, false);
        save(notes);
        List<Note> saved = crop.notes();
        assertEquals(2, saved.size());
        String name = saved.get(0).getImages().get(0).imageName;
        // The cloud document holds exactly one URL: the storage prefix plus the picture's local
        // imageName.
        assertEquals(Collections.singletonList(storage + name), cloud.document(saved.get(0).remoteId).get().getResult().get("images"));
    }
}
