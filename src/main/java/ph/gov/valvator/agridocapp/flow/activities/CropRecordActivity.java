package ph.gov.valvator.agridocapp.flow.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.flow.fragments.CropRecordSummaryFragment;
import ph.gov.valvator.agridocapp.sources.db.models.Crop;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Summary of a crop's records (CropRecordSummaryFragment) for the crop passed under TAG_CROP.
 */
public class CropRecordActivity extends AppCompatActivity {

    private Crop mCrop;
    private boolean mBackable = true;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Back is ignored while false, i.e. while a finished season can still be undone.
     */
    public void setBackable(boolean backable) {
        mBackable = backable;
    }

    private void showSummary() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, CropRecordSummaryFragment.newInstance(mCrop))
                .commitAllowingStateLoss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_record);

        mCrop = Crop.get(getIntent().getExtras().getLong(getString(R.string.TAG_CROP)));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(mCrop.getName());
        getSupportActionBar().setSubtitle(mCrop.toString());
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(mCrop.color != 0 ? mCrop.color : Color.GRAY));

        if (savedInstanceState == null) {
            showSummary();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The summary cards start the record screens with 444. Their deletes keep RESULT_CANCELED,
        // so the summary is rebuilt whatever the result.
        if (requestCode == 444) {
            showSummary();
        }
    }

    @Override
    public void onBackPressed() {
        if (mBackable) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
