/*
 * Supplies a farm list screen with the farms, a refreshing flag and the Firebase user who was
 * signed in when init ran. init creates every field and must be called first. Only refreshFarm
 * updates the farm list afterward, and the user value is never read again.
 */
package ph.gov.valvator.agridocapp.flow.viewmodels;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.List;

import ph.gov.valvator.agridocapp.sources.db.models.Farm;

public class FarmActivityViewModel extends ViewModel {
    private MutableLiveData<List<Farm>> farms;
    private MutableLiveData<Boolean> refreshing;
    private MutableLiveData<FirebaseUser> user;

    public void init() {
        refreshing = new MutableLiveData<>();
        refreshing.setValue(false);

        farms = new MutableLiveData<>();
        farms.setValue(Farm.allWithNameOnly());

        user = new MutableLiveData<>();
        user.setValue(FirebaseAuth.getInstance().getCurrentUser());

    }

    public LiveData<List<Farm>> getFarm() {
        return farms;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing.setValue(refreshing);
    }

    public LiveData<Boolean> getRefreshing() {
        return refreshing;
    }

    public LiveData<FirebaseUser> getUser() {
        return user;
    }

    /**
     * Replaces the list with a fresh allWithNameOnly query; it does not change the refreshing
     * flag.
     */
    public void refreshFarm() {
        farms.setValue(Farm.allWithNameOnly());
    }
}
