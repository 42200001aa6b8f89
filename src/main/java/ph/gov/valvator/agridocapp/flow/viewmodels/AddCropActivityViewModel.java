/*
 * Holds the state of a screen that creates or edits one crop plot on a farm: the crop, its farm,
 * the farm boundary, the crop boundary being drawn, the areas of the farm's other active crops and
 * a loading flag. init must run first, because it creates every LiveData field. Data is read from
 * the local database in init and reloadFarm, and the screen sends drawn points back through
 * setCoordinates. saveCrop then writes the crop, its seed and harvest records and its polygon
 * locally, and passes the crop to FirestoreSync when the farm has a remote id.
 */
package ph.gov.valvator.agridocapp.flow.viewmodels;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

import com.activeandroid.ActiveAndroid;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ph.gov.valvator.agridocapp.sources.FirestoreSync;
import ph.gov.valvator.agridocapp.sources.db.models.Coordinate;
import ph.gov.valvator.agridocapp.sources.db.models.Crop;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecordHarvest;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecordSeed;
import ph.gov.valvator.agridocapp.sources.db.models.Farm;
import ph.gov.valvator.agridocapp.sources.db.models.Polygon;
import ph.gov.valvator.agridocapp.utils.MapUtils;

public class AddCropActivityViewModel extends ViewModel {

    /**
     * Holds no value when a new crop is being added or the loaded crop has no area; saveCrop reads
     * that null value as having no polygon.
     */
    private MutableLiveData<List<Coordinate>> cropCoordinates;

    /**
     * Areas of the farm's active crops other than the one being edited; each entry is taken
     * straight from crop.area, so a crop without a polygon adds a null entry.
     */
    private MutableLiveData<List<Polygon>> activeCrops;

    private MutableLiveData<Boolean> loading;

    private MutableLiveData<Farm> farm;
    private MutableLiveData<List<Coordinate>> farmCoordinates;

    private MutableLiveData<Crop> crop;
    /**
     * Id used by reloadFarm to read the farm again; it comes from farmID or, when that is null,
     * from the loaded crop's farm.
     */
    private long farmId;

    public LiveData<List<Coordinate>> getCropCoordinates() {
        return cropCoordinates;
    }

    /**
     * Either id may be null, but one of them must lead to a farm: init(5L, null) loads crop 5,
     * then uses that crop's farm and the farm's id.
     */
    public void init(Long cropID, Long farmID) {
        crop = new MutableLiveData<>();

        if (cropID != null) {
            crop.setValue(Crop.get(cropID));
        }

        farm = new MutableLiveData<>();
        if (farmID != null) {
            farmId = farmID;
            farm.setValue(Farm.get(farmID));
        }else {
            farm.setValue(crop.getValue().farm);
            farmId = farm.getValue().getId();
        }

        farmCoordinates = new MutableLiveData<>();
        // When the farm has no polygon, or its polygon returns no coordinates, an empty list is
        // published so that observers never receive null.
        List<Coordinate> fCoordinates = null;
        if (farm.getValue().area != null)
            fCoordinates = farm.getValue().area.coordinates();
        if (fCoordinates != null) {
            farmCoordinates.setValue(fCoordinates);
        } else {
            farmCoordinates.setValue(Collections.<Coordinate>emptyList());
        }

        cropCoordinates = new MutableLiveData<>();
        if (farm.getValue() != null) {
            Crop currentCrop = getCrop().getValue();
            // Only an existing crop with a polygon seeds the drawing; in every other case
            // cropCoordinates keeps a null value.
            if (currentCrop != null && currentCrop.area != null) {
                List<Coordinate> cCoordinates = currentCrop.area.coordinates();
                if (cCoordinates != null) {
                    cropCoordinates.setValue(cCoordinates);
                } else {
                    cropCoordinates.setValue(Collections.<Coordinate>emptyList());
                }

            }
        }

        activeCrops = new MutableLiveData<>();
        // setActiveCrops reads both the farm and the crop, so it must run after both have been set
        // above.
        setActiveCrops();

        loading = new MutableLiveData<>();
        loading.setValue(false);
    }

    public void setCoordinates(List<Coordinate> coordinates) {
        cropCoordinates.setValue(coordinates);
    }

    /**
     * Updates the loaded crop or, when there is none, creates one on the current farm and logs an
     * "Add Plot" event. The crop is saved before its records and polygon are written, and those
     * records and the polygon refer to it.
     */
    public void saveCrop(String name, String plantCrop, String season, int year, int color, boolean isOnline) {

        if (crop == null)
            crop = new MutableLiveData<>();

        Crop crop = this.crop.getValue();
        if (crop == null) {
            Answers.getInstance().logCustom(new CustomEvent("Add Plot"));
            crop = new Crop();
            crop.farm = farm.getValue();
        }

        crop.name = name;
        crop.plantCrop = plantCrop;
        crop.season = season;
        crop.year = year;
        crop.color = color;

        crop.save();

        // When getSeedSelection returns null, a new seed record and a new harvest record are
        // saved, each linked to this crop.
        if (crop.getSeedSelection() == null) {
            CropRecordSeed recordSeed = new CropRecordSeed();
            recordSeed.crop = crop;
            recordSeed.save();
            CropRecordHarvest recordHarvest = new CropRecordHarvest();
            recordHarvest.crop = crop;
            recordHarvest.save();
        }

        // There are three cases. With no stored area and some coordinates, saveCoordinates stores
        // a new polygon. With a stored area, savePolyIfChanged handles the coordinates. With null
        // coordinates, the crop is saved again without its area before the old polygon row is
        // deleted.
        if(crop.area == null && cropCoordinates.getValue() != null){
            MapUtils.saveCoordinates(cropCoordinates.getValue(), crop);
        } else if(cropCoordinates.getValue() != null){
            MapUtils.savePolyIfChanged(cropCoordinates.getValue(), crop);
        }else { // no coordinates: drop the existing polygon
            Polygon polygon = crop.area;
            crop.area = null;
            crop.save();
            if(polygon != null)
                polygon.delete();
        }

        // After the saved crop is published, a second saveCrop call updates this same crop instead
        // of creating another. clearCache drops ActiveAndroid's cached models, so later reads come
        // from the database.
        this.crop.setValue(crop);
        ActiveAndroid.clearCache();

        // Only a farm that has a remote id gets its crop sent to FirestoreSync.
        if (farm.getValue().remoteId != null)
            FirestoreSync.getInstance().addCrop(crop, farm.getValue(), false, isOnline);

    }

    public LiveData<List<Polygon>> getActiveCrops() {
        return activeCrops;
    }

    /**
     * Builds the list from the farm's activeCrops, skipping any crop that equals the one being
     * edited, so the edited crop is not drawn twice.
     */
    private void setActiveCrops() {
        List<Polygon> activeAreas = new ArrayList<>();
        for (Crop crop : farm.getValue().activeCrops()) {
            if (getCrop().getValue() != null) {
                if (getCrop().getValue().equals(crop))
                    continue;
            }

            activeAreas.add(crop.area);
        }

        activeCrops.setValue(activeAreas);
    }

    public LiveData<Crop> getCrop() {
        return crop;
    }

    public LiveData<List<Coordinate>> getFarmCoordinates() {
        return farmCoordinates;
    }

    public void setLoading(boolean loading) {
        this.loading.setValue(loading);
    }

    /**
     * Reads the farm again by farmId. Active crop areas are rebuilt only when the farm has polygon
     * coordinates; otherwise the farm boundary becomes an empty list and activeCrops keeps its
     * previous value.
     */
    public void reloadFarm() {
        farm.setValue(Farm.get(farmId));

        List<Coordinate> fCoordinates = null;
        if (farm.getValue().area != null)
            fCoordinates = farm.getValue().area.coordinates();
        if (fCoordinates != null) {
            farmCoordinates.setValue(fCoordinates);
            setActiveCrops();
        } else {
            farmCoordinates.setValue(Collections.<Coordinate>emptyList());
        }
    }

    public LiveData<Boolean> getLoading() {
        return loading;
    }

    public LiveData<Farm> getFarm() {
        return farm;
    }
}
