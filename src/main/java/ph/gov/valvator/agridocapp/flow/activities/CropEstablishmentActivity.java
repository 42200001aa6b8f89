package ph.gov.valvator.agridocapp.flow.activities;

import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecord;

public class CropEstablishmentActivity extends FocusActivity {

    @Override
    protected void initActivityType() {
        // Crop establishment picks the transplanted or direct-seeded list from the crop's seed row.
        setRecordType(CropRecord.CROP_ESTABLISHMENT);
    }

    @Override
    protected void inflateContentLayout() {
        inflateLayout(R.layout.content_irrigation);
    }

    @Override
    public void setKeyCheck() {
        keyCheckId = 3;
    }
}
