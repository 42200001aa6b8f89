package ph.gov.valvator.agridocapp.flow.activities;

import ph.gov.valvator.agridocapp.R;

public class IrrigationActivity extends FocusActivity {

    @Override
    protected void initActivityType() {
        // Irrigation uses record id 4, giving the irrigation type list, and key check 6.
        setRecordId(4);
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
