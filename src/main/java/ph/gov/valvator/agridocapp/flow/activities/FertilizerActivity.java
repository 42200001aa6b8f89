/*
 * Edits a crop's input records, set to the fertilizer type by initActivityType, each holding an
 * activity, a weight or rate with a unit, a price, an amount and a date. It overrides methods of
 * FocusActivity for layout, record type, view model, validation, selection and listening, and a
 * view model loaded with the crop id from the Intent supplies the crop, the record list, the
 * current selection and sync errors as observed data. Choosing a record fills the inputs, the
 * amount is recomputed as weight times price when either field loses focus, and validateAndSave
 * passes the values to the view model. The unit is chosen in a spinner in the options menu, which
 * also changes the unit text parked in the weight field.
 */
package ph.gov.valvator.agridocapp.flow.activities;

import android.arch.lifecycle.ViewModelProviders;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.goka.parkedtextview.ParkedTextView;

import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.flow.viewmodels.CropRecordMultiActivityViewModel;
import ph.gov.valvator.agridocapp.flow.views.adapters.MyCropRecordMultiRecyclerViewAdapter;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecord;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecordMulti;
import ph.gov.valvator.agridocapp.utils.NetworkUtils;

public class FertilizerActivity extends FocusActivity implements MyCropRecordMultiRecyclerViewAdapter.OnListFragmentInteractionListener {

    /**
     * Rebuilt each time the observed record list changes.
     */
    private MyCropRecordMultiRecyclerViewAdapter mRecordMultiAdapter;
    /**
     * Menu item holding the unit spinner; null until the options menu is created, which raiseInput
     * checks, and hidden whenever the input is reset.
     */
    private MenuItem menuItem;
    protected ParkedTextView weightView;
    private ParkedTextView mPrice;
    private Spinner spinner;
    private CropRecordMultiActivityViewModel viewModel;

    /**
     * Only runs when both fields hold text. For example weight 2.5 and price 40 give 100.0,
     * formatted by formatAmount; with either empty the amount is cleared.
     */
    private void computeAmount() {
        if (weightView.getTypedText().length() > 0 &&
                mPrice.getTypedText().length() > 0) {
            double weight = Double.parseDouble(weightView.getTypedText());
            double price = Double.parseDouble(mPrice.getTypedText());
            amountText.setTypedText(CropRecord.formatAmount(weight * price));
        } else amountText.setEmptyText();
    }

    @Override
    protected void setRecordType(int recordType) {
        this.recordType = recordType;
        int activityRes;

        // Any type other than pest and disease management falls back to the fertilizer names.
        switch (this.recordType) {
            case CropRecord.FERTILIZER:
                activityRes = R.array.fertilizer_types;
                break;

            case CropRecord.PEST_DISEASES_MANAGEMENT:
                activityRes = R.array.p_and_d_management_types;
                break;

            default:
                activityRes = R.array.fertilizer_types;
        }

        // This array is handed to the record list adapter in observeViewModel.
        activities = getResources().getStringArray(activityRes);
    }

    @Override
    protected void inflateContentLayout() {
        inflateLayout(R.layout.content_fertilizer);
    }

    @Override
    protected void initActivityType() {
        setRecordType(CropRecord.FERTILIZER);
    }

    @Override
    protected void initViewModel() {
        viewModel = ViewModelProviders.of(this).get(CropRecordMultiActivityViewModel.class);
        // The crop id comes from the TAG_CROP extra.
        viewModel.init(getIntent().getExtras().getLong(getString(R.string.TAG_CROP)));
    }

    @Override
    protected void observeViewModel() {
        // The action bar takes the crop's color. For an inactive crop (active == 0) every input
        // and the delete button are disabled, so its records can only be viewed.
        viewModel.getCrop().observe(this, crop -> {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(crop.color));

            if (crop.active == 0) {
                dateText.setEnabled(false);
                amountText.setEnabled(false);
                activitySpinner.setEnabled(false);
                weightView.setEnabled(false);
                mPrice.setEnabled(false);
                deleteButton.setEnabled(false);
            }
        });

        // Each emission rebuilds the adapter and the total cost; for example amounts 100 and 250.5
        // give a total of 350.5, shown with currency formatting.
        viewModel.getRecords(recordType).observe(this, records -> {
            mRecordMultiAdapter = new MyCropRecordMultiRecyclerViewAdapter(records, this, activities);
            recordList.setLayoutManager(new LinearLayoutManager(this));
            recordList.setAdapter(mRecordMultiAdapter);
            View emptyView = findViewById(R.id.layout_empty_list);
            recordList.setEmptyView(emptyView);

            double totalCost = 0;

            for (CropRecordMulti record : records) {
                totalCost += record.amount;
            }

            this.totalCost.setText(CropRecord.formatAmountCurrency(totalCost));
        });

        viewModel.onFirestoreError().observe(this, e ->
                Toast.makeText(this, "Failed to sync", Toast.LENGTH_SHORT).show());

        // A null selection clears the inputs; otherwise the record's values fill them and the
        // input is raised.
        viewModel.getSelected().observe(this, cropRecordMulti -> {
            if (cropRecordMulti == null) {
                resetInput();
            } else {
                // An activity stored as a digit string is taken as a spinner position; it is
                // replaced by the name at that position and saved, so later loads of this record
                // take the name lookup below.
                if (TextUtils.isDigitsOnly(cropRecordMulti.activity)) {
                    int position = Integer.parseInt(cropRecordMulti.activity);
                    activitySpinner.setSelection(position);
                    cropRecordMulti.activity = (String) ((ArrayAdapter) activitySpinner.getAdapter()).getItem(position);
                    cropRecordMulti.save();
                } else {
                    activitySpinner.setSelection(
                            ((ArrayAdapter) activitySpinner.getAdapter()).getPosition(cropRecordMulti.activity));
                }

                mPrice.setTypedText(String.valueOf(cropRecordMulti.price));
                weightView.setTypedText(String.valueOf(cropRecordMulti.weight));
                amountText.setTypedText(String.valueOf(cropRecordMulti.amount));
                amountText.selectAll();
                dateText.setText(DateFormat.format("MM/dd/yyyy", cropRecordMulti.date));
                // Keeps the calendar in step with the shown date, since saving reads calendar
                // rather than the date text.
                calendar.setTimeInMillis(cropRecordMulti.date.getTime());

                // Units "kg", "l" or empty select the first unit entry; any other unit selects the
                // second.
                if (cropRecordMulti.unit.equals("kg") || cropRecordMulti.unit.equals("l") || cropRecordMulti.unit.equals("")) {
                    spinner.setSelection(0);
                } else {
                    spinner.setSelection(1);
                }

                raiseInput();
            }
        });
    }

    /**
     * Input is raised only once the options menu exists, since the unit item must be shown with
     * it; before that only a toast appears.
     */
    @Override
    void raiseInput() {
        if (menuItem != null) {
            super.raiseInput();

            menuItem.setVisible(true);
        } else {
            Toast.makeText(this, getString(R.string.error_not_finished_loading), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Also clears weight and price and hides the unit spinner until the next raise.
     */
    @Override
    protected void resetInput() {
        super.resetInput();

        weightView.clearFocus();
        weightView.setText("");
        mPrice.clearFocus();
        mPrice.setEmptyText();
        menuItem.setVisible(false);
    }

    @Override
    protected boolean validateAndSave() {
        String errorMessage = null;

        if(activitySpinner.getSelectedItemPosition() == 0){
            errorMessage = getResources().getString(R.string.error_no_action);
        }
        else if(weightView.getTypedText().matches("")){
            errorMessage = getResources().getString(R.string.error_no_rate);
        }
        else if(mPrice.getTypedText().matches("")){
            errorMessage = getResources().getString(R.string.error_no_price);
        }
        else if(amountText.getTypedText().matches("")) {
            errorMessage = getResources().getString(R.string.error_no_amount);
        }
        else if(dateText.getText().toString().matches("")){
            errorMessage = getResources().getString(R.string.error_no_date);
        }
        else{
            // Saves the activity name, not its position, together with the parsed amount, weight
            // and price, the unit text and whether a network is available.
            viewModel.saveRecord(recordType,
                    calendar.getTimeInMillis(),
                    (String) ((ArrayAdapter) activitySpinner.getAdapter()).getItem(activitySpinner.getSelectedItemPosition()),
                    Double.valueOf(amountText.getTypedText()),
                    Double.valueOf(weightView.getTypedText()),
                    Double.valueOf(mPrice.getTypedText()),
                    spinner.getSelectedItem().toString(),
                    NetworkUtils.isNetworkAvailable(this));
            resultCode = RESULT_OK;
        }

        if (errorMessage != null) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    @Override
    protected void clearSelection() {
        viewModel.clearSelected();
    }

    @Override
    protected void deleteSelection() {
        viewModel.deleteSelected(NetworkUtils.isNetworkAvailable(this));
    }

    /**
     * The view model listens for records of this activity's record type.
     */
    @Override
    protected void startListening() {
        viewModel.startListen(recordType);
    }

    @Override
    protected void stopListening() {
        viewModel.stopListen();
    }

    /**
     * Both fields send focus changes to onFocusChange; the weight shows kg as its unit until the
     * unit spinner replaces it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        weightView = findViewById(R.id.text_weight);
        mPrice = findViewById(R.id.text_price);
        weightView.setOnFocusChangeListener(this);
        mPrice.setOnFocusChangeListener(this);
        weightView.setParkedText(getString(R.string.unit_kg));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_unit, menu);

        menuItem = menu.findItem(R.id.spinner_unit);

        spinner = (Spinner) menuItem.getActionView();
        // Fertilizer records list fertilizer units; other record types list pest and disease
        // units.
        String[] units = recordType == CropRecord.FERTILIZER ? getResources().getStringArray(R.array.fertilizer_units) : getResources().getStringArray(R.array.pand_units);

        ArrayAdapter adapter = new ArrayAdapter<>(FertilizerActivity.this,
                android.R.layout.simple_list_item_1, units);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The typed weight is saved, the field emptied, the parked unit switched to the chosen
            // entry, and the number typed back in so it survives the unit change.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String typedWeight = weightView.getTypedText();
                weightView.setEmptyText();
                String[] units = recordType == CropRecord.FERTILIZER ? getResources().getStringArray(R.array.fertilizer_units) : getResources().getStringArray(R.array.pand_units);

                if (position == 0) {
                    weightView.setParkedText(units[0]);
                } else {
                    weightView.setParkedText(units[1]);
                }

                if (!typedWeight.equals("")) {
                    weightView.setTypedText(typedWeight);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Hidden at first; raiseInput shows it when a record is being edited.
        menuItem.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        switch (view.getId()){
            case R.id.text_weight:
                if(hasFocus) {
                    raiseInput();
                    return;
                }
                break;
            case R.id.text_price:
                if(hasFocus) {
                    raiseInput();
                    return;
                }
                break;
            default:
                super.onFocusChange(view, hasFocus);
                return;
        }
        computeAmount();
    }

    @Override
    public void onListFragmentInteraction(CropRecordMulti cropRecord) {
        viewModel.setSelected(cropRecord);
    }

    @Override
    public void setKeyCheck() {
        keyCheckId = 5;
    }
}
