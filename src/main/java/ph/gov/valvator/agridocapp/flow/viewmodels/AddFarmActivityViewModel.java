/*
 * Backs a screen that creates or edits a farm. init creates the LiveData fields and must run
 * before any other call. setFarm loads an existing farm for editing and copies its polygon
 * coordinates, while saveFarm with no farm loaded creates a new one owned by the signed-in
 * Firebase user. Each save validates and stores the farm, then stores, updates or removes its
 * polygon, publishes the farm and hands it to FirestoreSync inside a Firestore transaction.
 */
package ph.gov.valvator.agridocapp.flow.viewmodels;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

import com.activeandroid.ActiveAndroid;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Transaction;

import java.util.Collections;
import java.util.List;

import ph.gov.valvator.agridocapp.sources.FirestoreSync;
import ph.gov.valvator.agridocapp.sources.db.models.Coordinate;
import ph.gov.valvator.agridocapp.sources.db.models.Farm;
import ph.gov.valvator.agridocapp.sources.db.models.Polygon;
import ph.gov.valvator.agridocapp.utils.MapUtils;

public class AddFarmActivityViewModel extends ViewModel {

    private MutableLiveData<List<Coordinate>> coordinates;

    private MutableLiveData<Boolean> loading;

    private MutableLiveData<Farm> farm;

    public LiveData<List<Coordinate>> getCoordinates() {
        return coordinates;
    }

    public void init() {
        farm = new MutableLiveData<>();
        coordinates = new MutableLiveData<>();

        loading = new MutableLiveData<>();
        loading.setValue(false);
    }

    public void setCoordinates(List<Coordinate> coordinates) {
        this.coordinates.setValue(coordinates);
    }

    /**
     * The area argument is stored in farm.size and tags in farm.address. The owner name falls back
     * to the email when the user has no display name. With no signed-in user, the owner fields are
     * left unset.
     */
    public void saveFarm(String name, String type, double area, String tags, boolean isOnline) {

        Farm farm;

        if (this.farm.getValue() != null)
            farm = this.farm.getValue();
        else {
            Answers.getInstance().logCustom(new CustomEvent("Add Farm"));
            farm = new Farm();
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null) {
                farm.owner = user.getUid();
                farm.ownerName = user.getDisplayName() != null ? user.getDisplayName() : user.getEmail();
            }
        }

        farm.type = type;
        farm.name = name;
        farm.size = area;
        farm.address = tags;

        // Polygon changes and the sync run only when validateAndSave returns true; on false, the
        // farm with its edited fields is still published.
        if (farm.validateAndSave()) {

            // With coordinates, an existing polygon goes through savePolyIfChanged and a missing
            // one is created by saveCoordinates. Without coordinates, the farm is saved again
            // without its area before the old polygon is deleted.
            if (coordinates.getValue() != null) {
                if(farm.area != null){
                    MapUtils.savePolyIfChanged(coordinates.getValue(), farm);
                } else{
                    MapUtils.saveCoordinates(coordinates.getValue(), farm);
                }

            } else if (farm.area != null) {
                Polygon polygon = farm.area;
                farm.area = null;
                farm.save();
                polygon.delete();
            }

            // Once published, the farm is what the next saveFarm edits, so repeated saves update
            // one farm.
            this.farm.setValue(farm);
            ActiveAndroid.clearCache();

            final Farm finalFarm = farm;
            // addFarm runs inside a Firestore transaction function, which Firestore may run more
            // than once; failures are only printed.
            FirebaseFirestore.getInstance().runTransaction((Transaction.Function<Object>) transaction -> {
                FirestoreSync.getInstance().addFarm(finalFarm, false, isOnline);
                return null;
            }).addOnFailureListener(Exception::printStackTrace);

        } else
            this.farm.setValue(farm);
    }

    /**
     * Coordinates are set only when the loaded farm has a polygon, and they become an empty list
     * when that polygon returns null.
     */
    public void setFarm(long id) {
        farm.setValue(Farm.get(id));

        if (farm != null) {
            Polygon polygon = farm.getValue().area;
            if (polygon != null) {
                List<Coordinate> fCoordinates = polygon.coordinates();
                if (fCoordinates != null) {
                    coordinates.setValue(fCoordinates);
                } else {
                    coordinates.setValue(Collections.<Coordinate>emptyList());
                }
            }
        }
    }

    public void setLoading(boolean loading) {
        this.loading.setValue(loading);
    }

    public LiveData<Boolean> getLoading() {
        return loading;
    }

    public LiveData<Farm> getFarm() {
        return farm;
    }
}
