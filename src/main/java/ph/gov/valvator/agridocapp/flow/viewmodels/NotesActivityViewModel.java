/*
 * Manages the notes of one crop: the note list, the note selected for editing, and two-way sync
 * with the crop's Firestore notes collection. init loads the crop and its notes. saveNote,
 * deleteNote and the snapshot listener each change data and then re-read crop.notes() into notes.
 * saveNote calls stopListen first, so remote updates stop until startListen is called again.
 * Listener errors go to the LiveData from onFirestoreError.
 */
package ph.gov.valvator.agridocapp.flow.viewmodels;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ph.gov.valvator.agridocapp.sources.FirestoreSync;
import ph.gov.valvator.agridocapp.sources.db.models.Crop;
import ph.gov.valvator.agridocapp.sources.db.models.Image;
import ph.gov.valvator.agridocapp.sources.db.models.Note;
import ph.gov.valvator.agridocapp.utils.DateHelper;

public class NotesActivityViewModel extends ViewModel {
    private MutableLiveData<Crop> crop;
    private MutableLiveData<List<Note>> notes;
    private MutableLiveData<Note> note;
    private MutableLiveData<FirebaseFirestoreException> firebaseFirestoreException;
    /**
     * Holds the attached snapshot listener handle, or null; the holder itself is created by the
     * first startListen.
     */
    private MutableLiveData<ListenerRegistration> registration;

    /**
     * The note is deleted locally first. FirestoreSync then gets the note's, crop's and farm's
     * remote ids plus the connection flag, and notes is refreshed from the crop.
     */
    public void deleteNote(Note n, boolean isConnected) {
        n.delete();

        FirestoreSync.getInstance().removeNote(n.remoteId, crop.getValue().remoteId, crop.getValue().farm.remoteId, isConnected);
        notes.setValue(crop.getValue().notes());
    }

    /**
     * Needs a selected note; after deletion the selection is cleared so the screen leaves edit
     * mode.
     */
    public void deleteSelected(boolean isConnected) {
        deleteNote(note.getValue(), isConnected);
        note.setValue(null);
    }

    public LiveData<Crop> getCrop() {
        return crop;
    }

    public LiveData<Note> getNote() {
        return note;
    }

    public LiveData<List<Note>> getNotes() {
        return notes;
    }

    /**
     * A null result means the crop has not been uploaded yet, and startListen uses that to skip
     * attaching a listener.
     */
    public CollectionReference getReference() {
        if (crop.getValue().remoteId == null || crop.getValue().farm.remoteId == null) {
            return null;
        }

        return FirebaseFirestore.getInstance().collection("farms")
                .document(crop.getValue().farm.remoteId)
                .collection("crops")
                .document(crop.getValue().remoteId)
                .collection("notes");
    }

    /**
     * note starts with no value, meaning no note is selected.
     */
    public void init(long id) {
        crop = new MutableLiveData<>();
        crop.setValue(Crop.get(id));

        note = new MutableLiveData<>();
        notes = new MutableLiveData<>();
        notes.setValue(crop.getValue().notes());
    }

    public LiveData<FirebaseFirestoreException> onFirestoreError() {
        if (firebaseFirestoreException == null) {
            firebaseFirestoreException = new MutableLiveData<>();
        }

        return firebaseFirestoreException;
    }

    /**
     * With no selection a new Note is created; otherwise the selected note is updated in place.
     */
    public void saveNote(String title, String content, int recordActivity, boolean isConnected) {
        stopListen();

        Note n;
        if (note.getValue() == null) {
            n = new Note();
        } else {
            n = note.getValue();
        }

        n.title = title;
        n.content = content;
        n.savedOn = DateHelper.currentDate();
        n.record = recordActivity;
        n.crop = crop.getValue();

        // Stays null for a new note; for a selected note whose getErrors is null or empty, it maps
        // each image's imageName to its getImageUri value for FirestoreSync.
        Map<String, String> base64Images = null;
        if (note.getValue() != null && (note.getValue().getErrors() == null || note.getValue().getErrors().isEmpty())) {
            base64Images = new HashMap<>();

            for (Image i : n.getImages()) {
                base64Images.put(i.imageName, i.getImageUri());
            }
        }

        // Only a note that passes validateAndSave is sent to FirestoreSync, while notes is
        // refreshed either way.
        boolean isSaved = n.validateAndSave();
        if (isSaved) {
            FirestoreSync.getInstance().addNote(n, base64Images, crop.getValue(), isConnected);
            note.setValue(null);
        }

        notes.setValue(crop.getValue().notes());
        // note ends up holding n whether or not the save succeeded, so an unsaved note remains
        // selected for another attempt.
        note.setValue(n);
    }

    public void selectNote(Note n) {
        note.setValue(n);
    }

    /**
     * Watches the whole notes collection with no filter, unlike the record screens, which filter
     * by recordActivity.
     */
    public void startListen() {
        if (registration == null) {
            registration = new MutableLiveData<>();
        }

        if (registration.getValue() == null && getReference() != null) {
            registration.setValue(getReference().addSnapshotListener((value, e) -> {
                if (e != null) {
                    firebaseFirestoreException.setValue(e);
                    return;
                }

                // Added and modified documents are merged through onNoteAdded, removed ones
                // through onNoteRemoved; notes is refreshed once after the whole batch.
                for (DocumentChange change : value.getDocumentChanges()) {
                    switch (change.getType()) {
                        case ADDED:
                        case MODIFIED:
                            FirestoreSync.getInstance().onNoteAdded(change.getDocument(), crop.getValue());
                            break;
                        case REMOVED:
                            FirestoreSync.getInstance().onNoteRemoved(change);
                            break;
                    }
                }

                notes.setValue(crop.getValue().notes());
            }));
        }
    }

    /**
     * Also called by saveNote, so a save never runs while remote changes are arriving.
     */
    public void stopListen() {
        if (registration != null && registration.getValue() != null) {
            registration.getValue().remove();
            registration.setValue(null);
        }
    }
}
