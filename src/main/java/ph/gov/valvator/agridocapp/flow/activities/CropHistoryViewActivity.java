package ph.gov.valvator.agridocapp.flow.activities;

/**
 * A past season's records: the summary of CropRecordActivity, whose record screens are read-only
 * for an inactive crop.
 */
public class CropHistoryViewActivity extends CropRecordActivity {
}
