/*
 * Supplies FocusActivity's three hooks for harvest-management records: the record type that picks
 * the spinner list, the content layout, and the key check id.
 */
package ph.gov.valvator.agridocapp.flow.activities;

import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecord;

public class HarvestManagementActivity extends FocusActivity {

    @Override
    protected void initActivityType() {
        // Harvest management uses key check 8.
        setRecordType(CropRecord.HARVEST_MANAGEMENT);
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
