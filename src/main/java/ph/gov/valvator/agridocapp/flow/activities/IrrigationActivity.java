package ph.gov.valvator.agridocapp.flow.activities;

import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecord;

public class IrrigationActivity extends FocusActivity {

    @Override
    protected void initActivityType() {
        // The irrigation type gives the irrigation type list; key check 6 goes with it.
        setRecordType(CropRecord.IRRIGATION);
    }

    @Override
    protected void inflateContentLayout() {
        inflateLayout(R.layout.content_irrigation);
    }

    @Override
    public void setKeyCheck() {
        keyCheckId = 6;
    }
}
