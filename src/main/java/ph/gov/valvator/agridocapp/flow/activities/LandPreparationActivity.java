package ph.gov.valvator.agridocapp.flow.activities;

import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecord;

public class LandPreparationActivity extends FocusActivity {

    @Override
    protected void initActivityType() {
        setRecordType(CropRecord.LAND_PREPARATION);
    }

    @Override
    protected void inflateContentLayout() {
        inflateLayout(R.layout.content_irrigation);
    }

    @Override
    public void setKeyCheck() {
        keyCheckId = 2;
    }
}
