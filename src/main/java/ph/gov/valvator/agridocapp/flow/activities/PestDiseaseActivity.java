package ph.gov.valvator.agridocapp.flow.activities;

import android.os.Bundle;

import ph.gov.valvator.agridocapp.R;

/**
 * Reuses the whole fertilizer screen, changing only the layout, unit, record id and key check.
 */
public class PestDiseaseActivity extends FertilizerActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run after super.onCreate, which sets up weightView.
        weightView.setParkedText(getString(R.string.unit_liter));
    }

    @Override
    protected void inflateContentLayout() {
        inflateLayout(R.layout.content_pest_disease);
    }

    @Override
    protected void initActivityType() {
        setRecordId(5);
    }

    @Override
    public void setKeyCheck() {
        keyCheckId = 7;
    }
}
