/*
 * Manages one type of multi-value record (amount, weight, price and unit) for a single crop.
 * Records load from the local database, and selecting one for editing takes it out of the visible
 * list until it is saved, deleted or cleared. Saves and deletes go to the local database first and
 * are then mirrored through FirestoreSync. A snapshot listener on the crop's Firestore records
 * collection feeds remote changes back and reloads the list. Call init(cropID), then
 * getRecords(type) before selecting, saving or deleting, and onFirestoreError before startListen,
 * because the listener writes to that LiveData.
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

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import ph.gov.valvator.agridocapp.sources.FirestoreSync;
import ph.gov.valvator.agridocapp.sources.db.models.Crop;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecordMulti;

public class CropRecordMultiActivityViewModel extends ViewModel {

    private MutableLiveData<Crop> crop;
    private MutableLiveData<List<CropRecordMulti>> records;
    private MutableLiveData<CropRecordMulti> selected;

    /**
     * Holds the active snapshot listener; a null value means no listener is attached.
     */
    private MutableLiveData<ListenerRegistration> registration;
    /**
     * The type last passed to getRecords(int), reused by the private reload that runs after each
     * snapshot.
     */
    private int recordType;

    private MutableLiveData<FirebaseFirestoreException> firebaseFirestoreException;

    /**
     * A repeat call keeps the existing LiveData objects, so observers stay attached; only the crop
     * value is read again.
     */
    public void init(Long cropID) {
        if (crop == null)
            crop = new MutableLiveData<>();

        crop.setValue(Crop.get(cropID));

        if (selected == null)
            selected = new MutableLiveData<>();
    }

    public LiveData<Crop> getCrop() {
        if (crop == null)
            crop = new MutableLiveData<>();
        return crop;
    }

    /**
     * Stores the type and replaces the list with a fresh getRecordMulti query on every call.
     */
    public LiveData<List<CropRecordMulti>> getRecords(int recordType) {
        if (records == null)
            records = new MutableLiveData<>();
        this.recordType = recordType;
        records.setValue(crop.getValue().getRecordMulti(recordType));
        return records;
    }

    private void getRecords() {
        if (records == null)
            records = new MutableLiveData<>();

        records.setValue(crop.getValue().getRecordMulti(recordType));
    }

    public LiveData<CropRecordMulti> getSelected() {
        return selected;
    }

    /**
     * Does nothing when crop.active is 0. Otherwise the record is removed from the visible list
     * while it is edited, and clearSelected appends it back at the end without sorting.
     */
    public void setSelected(CropRecordMulti record) {
        if (crop.getValue().active == 0)
            return;

        if (records.getValue().contains(record)) {
            records.getValue().remove(record);
            records.setValue(records.getValue());
        }
        selected.setValue(record);
    }

    public void clearSelected() {
        if (selected.getValue() != null) {
            records.getValue().add(selected.getValue());
            records.setValue(records.getValue());
        }
        selected.setValue(null);
    }

    /**
     * recordDate is epoch milliseconds and is unboxed, so null is not accepted. The selected
     * record is edited, or a new record of recordType is attached to the crop. All fields are
     * written, the record is saved, added to the list and sorted, the selection is cleared and the
     * record is synced.
     */
    public void saveRecord(int recordType, Long recordDate, String recordActivity, double recordAmount,
                           double recordWeight, double recordPrice, String unit, boolean isOnline) {

        Date dateRecord = new Date();
        dateRecord.setTime(recordDate);

        CropRecordMulti record;
        if (selected.getValue() == null) {
            record = new CropRecordMulti(recordType);
            record.crop = crop.getValue();
        } else {
            record = selected.getValue();
        }

        record.activity = recordActivity;
        record.amount = recordAmount;
        record.weight = recordWeight;
        record.price = recordPrice;
        record.unit = unit;
        record.date = dateRecord;

        record.save();

        records.getValue().add(record);
        sortRecords();
        records.setValue(records.getValue());

        selected.setValue(null);

        FirestoreSync.getInstance().addCropRecordMulti(record, isOnline);

    }

    /**
     * Newest first: comparing the second date against the first places a record with a later date
     * ahead of an earlier one; every record must have a non-null date.
     */
    protected void sortRecords() {
        Collections.sort(records.getValue(), new Comparator<CropRecordMulti>() {
            public int compare(CropRecordMulti cropRecord1, CropRecordMulti cropRecord2) {
                return cropRecord2.date.compareTo(cropRecord1.date);
            }
        });
    }

    /**
     * The records path is farms/{farm remoteId}/crops/{crop remoteId}/records, the same collection
     * the single-value records use.
     */
    public CollectionReference getReference() {
        return FirebaseFirestore.getInstance()
                .collection("farms").document(crop.getValue().farm.remoteId)
                .collection("crops").document(crop.getValue().remoteId)
                .collection("records");
    }

    /**
     * At most one listener at a time, and none until the crop and its farm have remote ids.
     * Matches documents whose "recordActivity" equals the record type.
     */
    public void startListen(int recordType) {

        if (registration == null)
            registration = new MutableLiveData<>();

        if (registration.getValue() == null
                && crop.getValue().remoteId != null
                && crop.getValue().farm.remoteId != null
                && getReference() != null) {

            // Each snapshot passes its ADDED, MODIFIED and REMOVED changes to the multi-record
            // handlers of FirestoreSync, then reloads the list from the database for the stored
            // recordType. The first snapshot reports every matching document as ADDED.
            registration.setValue(getReference()
                    .whereEqualTo("recordActivity", recordType)
                    .addSnapshotListener((queryDocumentSnapshots, e) -> {

                        if (e != null) {
                            firebaseFirestoreException.setValue(e);
                            return;
                        }

                        for (DocumentChange dc : queryDocumentSnapshots.getDocumentChanges()) {
                            switch (dc.getType()) {
                                case ADDED:
                                    FirestoreSync.getInstance().onRecordMultiAdded(dc.getDocument(), crop.getValue());
                                    break;
                                case MODIFIED:
                                    FirestoreSync.getInstance().onRecordMultiModified(dc.getDocument());
                                    break;
                                case REMOVED:
                                    FirestoreSync.getInstance().onRecordMultiRemoved(dc);
                                    break;
                            }
                        }

                        getRecords();
                    }));
        }
    }

    /**
     * Removes the listener and clears the value, so startListen can attach a new one later.
     */
    public void stopListen() {
        if (registration != null && registration.getValue() != null) {
            registration.getValue().remove();
            registration.setValue(null);
        }
    }

    /**
     * Remote removal is requested with the record's ids first; the record is then taken out of the
     * list and deleted locally, and the selection is cleared.
     */
    public void deleteSelected(boolean isOnline) {
        CropRecordMulti record = selected.getValue();
        if (record != null) {
            FirestoreSync.getInstance().removeCropRecordMulti(
                    record.remoteId, crop.getValue().remoteId, crop.getValue().farm.remoteId, isOnline);

            records.getValue().remove(record);
            records.setValue(records.getValue());
            record.delete();

            selected.setValue(null);
        }
    }

    /**
     * Created lazily; it must exist before a listener error is written into it.
     */
    public LiveData<FirebaseFirestoreException> onFirestoreError() {
        if(firebaseFirestoreException == null)
            firebaseFirestoreException = new MutableLiveData<>();

        return firebaseFirestoreException;
    }
}
