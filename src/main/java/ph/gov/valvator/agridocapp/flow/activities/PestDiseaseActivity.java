/*
 * Runs the fertilizer screen as a pest and disease management record, swapping in its own layout,
 * record type, key-check id and a liter unit.
 */
package ph.gov.valvator.agridocapp.flow.activities;

import android.os.Bundle;

import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecord;

/**
 * Reuses the whole fertilizer screen, changing only the layout, unit, record type and key check.
 */
public class PestDiseaseActivity extends FertilizerActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after the parent has built the views, so it replaces whatever unit the parent set.
        weightView.setParkedText(getString(R.string.unit_liter));
    }

    @Override
    protected void inflateContentLayout() {
        inflateLayout(R.layout.content_pest_disease);
    }

    @Override
    protected void initActivityType() {
        setRecordType(CropRecord.PEST_DISEASES_MANAGEMENT);
    }

    @Override
    public void setKeyCheck() {
        keyCheckId = 7;
    }
}
