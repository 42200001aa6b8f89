package ph.gov.valvator.agridocapp.flow.activities;

import ph.gov.valvator.agridocapp.R;

public class HarvestManagementActivity extends FocusActivity {

    @Override
    protected void initActivityType() {
        // Harvest management uses record id 6 and key check 8.
        setRecordId(6);
    }

    @Override
    protected void inflateContentLayout() {
        inflateLayout(R.layout.content_harvest_management);
    }

    @Override
    public void setKeyCheck() {
        keyCheckId = 8;
    }
}
