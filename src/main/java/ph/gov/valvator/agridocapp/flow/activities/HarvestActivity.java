/*
 * Edits a crop's harvest record: percentage share, paddy rice, weight per cavan and market price,
 * with a gross income field. onCreate inflates the form into the inherited container, binds the
 * view model to the crop id from the intent, and observes the crop, the stored harvest and sync
 * errors. While one of three fields is typed in, a watcher refreshes gross income with their
 * product, while a loaded record shows its stored gross. saveRecord parses the four inputs and
 * hands them to the view model with the network state.
 */
package ph.gov.valvator.agridocapp.flow.activities;

import android.arch.lifecycle.ViewModelProviders;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

import com.goka.parkedtextview.ParkedTextView;

import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.flow.viewmodels.HarvestActivityViewModel;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecord;
import ph.gov.valvator.agridocapp.utils.NetworkUtils;

public class HarvestActivity extends RecordTransitionActivity {
    private ParkedTextView mWeightPerCav;
    private ParkedTextView mMarketPrice;
    private ParkedTextView mGrossIncome;
    private EditText mPercentageShare;
    private EditText mPaddyRice;

    private HarvestActivityViewModel viewModel;

    /**
     * Multiplies paddy rice, weight per cavan and market price, so 40, 50 and 20 give 40000; the
     * percentage share plays no part. Empty or non-numeric text makes Double.valueOf throw, which
     * the watcher catches.
     */
    private double computePartialGross() {
        double weightPerCavan = Double.valueOf(mWeightPerCav.getTypedText());
        double paddyRice = Double.valueOf(mPaddyRice.getText().toString());
        double marketPrice = Double.valueOf(mMarketPrice.getTypedText());

        return paddyRice * weightPerCavan * marketPrice;
    }

    @Override
    protected boolean saveRecord() {
        String percentage = mPercentageShare.getText().toString();
        // Empty fields, or a lone decimal point, are saved as 0.
        double percentageShare = TextUtils.isEmpty(percentage) || percentage.equals(".") ? 0 : Double.valueOf(percentage);

        String paddy = mPaddyRice.getText().toString();
        double paddyRice = TextUtils.isEmpty(paddy) || paddy.equals(".") ? 0 : Double.valueOf(paddy);

        String weight = mWeightPerCav.getTypedText();
        double weightPerCavan = TextUtils.isEmpty(weight) || weight.equals(".") ? 0 : Double.valueOf(weight);

        String price = mMarketPrice.getTypedText();
        double marketPrice = TextUtils.isEmpty(price) || price.equals(".") ? 0 : Double.valueOf(price);

        // Only the four parsed inputs and the network state are passed; gross income is not.
        viewModel.saveRecord(
                percentageShare,
                paddyRice,
                weightPerCavan,
                marketPrice,
                NetworkUtils.isNetworkAvailable(this));

        // Inherited result code, marking that the harvest was saved.
        resultCode = RESULT_OK;

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated after super.onCreate into the inherited container.
        getLayoutInflater().inflate(R.layout.content_harvest, container);

        viewModel = ViewModelProviders.of(this).get(HarvestActivityViewModel.class);
        viewModel.init(getIntent().getExtras().getLong(getString(R.string.TAG_CROP)));

        mPercentageShare = findViewById(R.id.text_percentage_share);
        mPaddyRice = findViewById(R.id.text_paddy_rice);
        mWeightPerCav = findViewById(R.id.text_weight_per_cav);
        mMarketPrice = findViewById(R.id.text_market_price);
        mGrossIncome = findViewById(R.id.text_gross_income);

        // Percentage share gets no watcher, so editing it leaves the shown gross unchanged.
        mPaddyRice.addTextChangedListener(new CustomWatcher(mPaddyRice));
        mWeightPerCav.addTextChangedListener(new CustomWatcher(mWeightPerCav));
        mMarketPrice.addTextChangedListener(new CustomWatcher(mMarketPrice));

        viewModel.getCrop().observe(this, crop -> {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(crop.color));
            getSupportActionBar().setSubtitle(crop.toString());

            // An inactive crop makes every field read-only.
            if(crop.active == 0){
                mPercentageShare.setEnabled(false);
                mPaddyRice.setEnabled(false);
                mWeightPerCav.setEnabled(false);
                mMarketPrice.setEnabled(false);
                mGrossIncome.setEnabled(false);
            }
        });
        // A loaded record fills every field, with gross taken from getGross.
        viewModel.getRecord().observe(this, harvest -> {
            mPercentageShare.setText(String.valueOf(harvest.percentageShare));
            mPaddyRice.setText(String.valueOf(harvest.paddyRice));
            mWeightPerCav.setTypedText(String.valueOf(harvest.weightPerCavan));
            mMarketPrice.setTypedText(String.valueOf(harvest.marketPrice));
            mGrossIncome.setTypedText(String.valueOf(harvest.getGross()));
        });
        viewModel.onFirestoreError().observe(this, e -> Toast.makeText(this, "Failed to sync", Toast.LENGTH_SHORT).show());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Harvest listens with the fixed harvest type rather than a record type field.
        viewModel.startListen(CropRecord.HARVEST);
    }

    @Override
    protected void onStop() {
        super.onStop();

        viewModel.stopListen();
    }

    public class CustomWatcher implements TextWatcher {
        private EditText view;

        public CustomWatcher(EditText view) {
            this.view = view;
        }

        @Override public void afterTextChanged(Editable editable) {
            try {
                // Only edits in the focused field recompute, so fills from the record observer
                // keep the stored gross.
                if (getCurrentFocus() == view) {
                    mGrossIncome.setTypedText(String.valueOf(computePartialGross()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }
}
