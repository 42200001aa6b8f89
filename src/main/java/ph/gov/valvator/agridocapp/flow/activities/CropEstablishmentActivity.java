package ph.gov.valvator.agridocapp.flow.activities;

import ph.gov.valvator.agridocapp.R;

public class CropEstablishmentActivity extends FocusActivity {

    @Override
    protected void initActivityType() {
        // Record id 2 picks the transplanted or direct-seeded list from the crop's seed row.
        setRecordId(2);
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
