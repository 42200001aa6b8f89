package ph.gov.valvator.agridocapp.flow.activities;

import ph.gov.valvator.agridocapp.R;

public class LandPreparationActivity extends FocusActivity {

    @Override
    protected void initActivityType() {
        setRecordId(1);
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
