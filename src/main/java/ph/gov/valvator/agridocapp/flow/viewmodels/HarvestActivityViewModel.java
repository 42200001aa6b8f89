/*
 * Holds one crop's harvest record for a screen and keeps it in step with Firestore. init loads the
 * crop by local id and its harvest record into LiveData. saveRecord writes the edited figures
 * locally and hands them to FirestoreSync. A snapshot listener on the crop's records collection
 * merges remote changes and re-reads the record. init must run before any other method, because
 * each one reads crop or record. startListen and stopListen share the registration holder, so one
 * listener is attached, then removed before another can be added.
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

import ph.gov.valvator.agridocapp.sources.FirestoreSync;
import ph.gov.valvator.agridocapp.sources.db.models.Crop;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecordHarvest;

public class HarvestActivityViewModel extends ViewModel {
    private MutableLiveData<Crop> crop;
    private MutableLiveData<CropRecordHarvest> record;
    /**
     * Created only when onFirestoreError is first called; the snapshot listener posts errors into
     * it.
     */
    private MutableLiveData<FirebaseFirestoreException> firebaseFirestoreException;
    /**
     * Holds the attached listener handle, or null when none is attached; startListen creates the
     * holder on its first call.
     */
    private MutableLiveData<ListenerRegistration> registration;

    public LiveData<Crop> getCrop() {
        return crop;
    }

    public LiveData<CropRecordHarvest> getRecord() {
        return record;
    }

    /**
     * Builds farms/{farm remoteId}/crops/{crop remoteId}/records from the loaded crop, so init
     * must have run and both remote ids must be set; startListen checks the ids before calling it.
     */
    public CollectionReference getReference() {
        return FirebaseFirestore.getInstance().collection("farms")
                .document(crop.getValue().farm.remoteId)
                .collection("crops")
                .document(crop.getValue().remoteId)
                .collection("records");
    }

    /**
     * Each call builds new LiveData objects, so observers attached before the call keep watching
     * the old ones.
     */
    public void init(long cropId) {
        crop = new MutableLiveData<>();
        crop.setValue(Crop.get(cropId));

        record = new MutableLiveData<>();
        record.setValue(crop.getValue().getHarvest());
    }

    public LiveData<FirebaseFirestoreException> onFirestoreError() {
        if (firebaseFirestoreException == null) {
            firebaseFirestoreException = new MutableLiveData<>();
        }

        return firebaseFirestoreException;
    }

    /**
     * The held record object is changed in place and saved locally before it goes to FirestoreSync
     * with the sync flag; the final setValue re-emits that same object so observers redraw with
     * the new figures.
     */
    public void saveRecord(double percentageShare, double paddyRice, double weightPerCavan, double marketPrice, boolean sync) {
        CropRecordHarvest harvest = record.getValue();

        harvest.percentageShare = percentageShare;
        harvest.paddyRice = paddyRice;
        harvest.weightPerCavan = weightPerCavan;
        harvest.marketPrice = marketPrice;

        harvest.save();
        FirestoreSync.getInstance().addCropRecordHarvest(harvest, sync);

        record.setValue(harvest);
    }

    /**
     * Only documents whose recordActivity field equals the argument are watched.
     */
    public void startListen(int recordActivity) {
        if (registration == null) {
            registration = new MutableLiveData<>();
        }

        // At most one listener is attached at a time, and none until the crop and its farm have
        // remote ids.
        if (registration.getValue() == null && crop.getValue().remoteId != null && crop.getValue().farm.remoteId != null && getReference() != null) {
            registration.setValue(getReference().whereEqualTo("recordActivity", recordActivity).addSnapshotListener((value, e) -> {
                if (e != null) {
                    firebaseFirestoreException.setValue(e);
                    return;
                }

                // Each added or modified document is merged by FirestoreSync, and then the harvest
                // is re-read from the crop so record shows the merged data; removals leave record
                // unchanged.
                for (DocumentChange change : value.getDocumentChanges()) {
                    switch (change.getType()) {
                        case ADDED:
                        case MODIFIED:
                            FirestoreSync.getInstance().onRecordHarvestModified(change.getDocument());
                            record.setValue(crop.getValue().getHarvest());
                            break;
                        case REMOVED:
                            break;
                    }
                }
            }));
        }
    }

    /**
     * Does nothing when no listener is attached; clearing the handle lets a later startListen
     * attach a new one.
     */
    public void stopListen() {
        if (registration != null && registration.getValue() != null) {
            registration.getValue().remove();
            registration.setValue(null);
        }
    }
}
