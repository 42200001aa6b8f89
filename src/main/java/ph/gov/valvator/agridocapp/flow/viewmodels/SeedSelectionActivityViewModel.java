/*
 * Holds one crop's seed-selection record for a screen, together with a catalogue of seed varieties
 * and the variety the user picked. init loads the crop, its seed record and the catalogue.
 * saveRecordSeed stores either the picked variety or a typed name, writes the record locally and
 * hands it to FirestoreSync. A Firestore snapshot listener filtered by recordActivity merges
 * remote changes and re-reads the record. init must run first, and startListen and stopListen
 * share one registration holder.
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

import java.util.Date;
import java.util.List;

import ph.gov.valvator.agridocapp.sources.FirestoreSync;
import ph.gov.valvator.agridocapp.sources.db.models.Crop;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecordSeed;
import ph.gov.valvator.agridocapp.sources.db.models.Seed;

public class SeedSelectionActivityViewModel extends ViewModel {
    private MutableLiveData<Crop> crop;
    private MutableLiveData<CropRecordSeed> record;
    /**
     * The catalogue seed last picked through setSelected, or null when none has been picked.
     */
    private MutableLiveData<Seed> selected;
    private MutableLiveData<List<Seed>> varieties;
    private MutableLiveData<FirebaseFirestoreException> firebaseFirestoreException;
    private MutableLiveData<ListenerRegistration> registration;

    public LiveData<Crop> getCrop() {
        return crop;
    }

    public LiveData<CropRecordSeed> getRecord() {
        return record;
    }

    /**
     * Needs init and both remote ids; startListen checks the ids before calling it.
     */
    public CollectionReference getReference() {
        return FirebaseFirestore.getInstance().collection("farms")
                .document(crop.getValue().farm.remoteId)
                .collection("crops")
                .document(crop.getValue().remoteId)
                .collection("records");
    }

    public LiveData<Seed> getSelected() {
        return selected;
    }

    public LiveData<List<Seed>> getVarieties() {
        return varieties;
    }

    public void init(long cropId) {
        crop = new MutableLiveData<>();
        crop.setValue(Crop.get(cropId));

        record = new MutableLiveData<>();
        record.setValue(crop.getValue().getSeedSelection());

        varieties = new MutableLiveData<>();
        // The catalogue is loaded once here and not refreshed later, favourites first.
        List<Seed> seeds = Seed.favorites();
        // contains relies on Seed equality, so a seed in both lists is kept once at its favourite
        // position; for example favourites [B] and all [A, B, C] give [B, A, C].
        for (Seed seed : Seed.all()) {
            if (!seeds.contains(seed)) seeds.add(seed);
        }
        varieties.setValue(seeds);

        selected = new MutableLiveData<>();
    }

    public LiveData<FirebaseFirestoreException> onFirestoreError() {
        if (firebaseFirestoreException == null) {
            firebaseFirestoreException = new MutableLiveData<>();
        }

        return firebaseFirestoreException;
    }

    /**
     * dateMillis holds milliseconds since the epoch. numPackets is stored as amount and
     * seedlingAge as weight.
     */
    public void saveRecordSeed(long dateMillis, String name, String source, double numPackets, double seedlingAge, int planting, boolean sync) {
        // The Date starts at the current time but is then reset to dateMillis, so only the
        // argument's instant is kept.
        Date date = new Date();
        CropRecordSeed seed = record.getValue();

        date.setTime(dateMillis);

        // The picked seed is linked only when its variety text equals the typed name exactly; if
        // the user edits the text after picking, the free-text name is stored instead. Each branch
        // clears the other field, so one of variety and name ends up null.
        Seed s = selected.getValue();
        if (s != null && s.variety.equals(name)) {
            seed.variety = s;
            seed.name = null;
        } else {
            seed.name = name;
            seed.variety = null;
        }

        seed.source = source;
        seed.amount = numPackets;
        seed.weight = seedlingAge;
        seed.date = date;
        // The record adapters compare planting with CropRecordSeed.TRANSPLANTED to choose the age
        // unit they show.
        seed.planting = planting;

        seed.save();
        FirestoreSync.getInstance().addCropRecordSeed(seed, sync);

        // Re-emits the same mutated object so observers redraw with the saved values.
        record.setValue(seed);
    }

    /**
     * Only records the pick; nothing is stored until saveRecordSeed runs.
     */
    public void setSelected(Seed seed) {
        selected.setValue(seed);
    }

    public void startListen(int recordActivity) {
        if (registration == null) {
            registration = new MutableLiveData<>();
        }

        // At most one listener is attached, and only once the crop and its farm have remote ids.
        if (registration.getValue() == null && crop.getValue().remoteId != null && crop.getValue().farm.remoteId != null && getReference() != null) {
            registration.setValue(getReference().whereEqualTo("recordActivity", recordActivity).addSnapshotListener((value, e) -> {
                if (e != null) {
                    firebaseFirestoreException.setValue(e);
                    return;
                }

                // Added and modified documents are merged by FirestoreSync and then the seed
                // selection is re-read from the crop; removals are ignored.
                for (DocumentChange change : value.getDocumentChanges()) {
                    switch (change.getType()) {
                        case ADDED:
                        case MODIFIED:
                            FirestoreSync.getInstance().onRecordSeedModified(change.getDocument());
                            record.setValue(crop.getValue().getSeedSelection());
                            break;
                        case REMOVED:
                            break;
                    }
                }
            }));
        }
    }

    /**
     * Does nothing without an attached listener; clearing the handle allows a later startListen.
     */
    public void stopListen() {
        if (registration != null && registration.getValue() != null) {
            registration.getValue().remove();
            registration.setValue(null);
        }
    }
}
