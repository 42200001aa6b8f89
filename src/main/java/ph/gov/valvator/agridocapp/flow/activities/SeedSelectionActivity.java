/*
 * Edits the seed record of one crop, whose id arrives in the intent extras, and previews data for
 * the chosen rice variety. onCreate binds the form and then observes the view model. Crop updates
 * set the toolbar colour and lock inputs. Record updates fill the form and seed mCalendar. The
 * variety list feeds the autocomplete, and selection changes redraw the variety cards. Picking a
 * suggestion or loading a record changes the selection. The date field opens a picker that writes
 * into mCalendar. saveRecord parses the form, hands it to the view model and returns the crop id
 * as the result. Listening runs only between onStart and onStop.
 */
package ph.gov.valvator.agridocapp.flow.activities;

import android.arch.lifecycle.ViewModelProviders;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.goka.parkedtextview.ParkedTextView;

import java.util.Calendar;

import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.flow.viewmodels.SeedSelectionActivityViewModel;
import ph.gov.valvator.agridocapp.flow.views.adapters.SeedAutoSuggestAdapter;
import ph.gov.valvator.agridocapp.flow.views.widgets.VarietyDataItem;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecord;
import ph.gov.valvator.agridocapp.sources.db.models.Seed;
import ph.gov.valvator.agridocapp.sources.db.models.SeedData;
import ph.gov.valvator.agridocapp.utils.DateHelper;
import ph.gov.valvator.agridocapp.utils.NetworkUtils;

public class SeedSelectionActivity extends RecordTransitionActivity implements View.OnFocusChangeListener,
        SeedAutoSuggestAdapter.OnSeedListInteractionListener {
    private AutoCompleteTextView mVariety;
    private ParkedTextView mWeight, mAmount;
    private EditText mDate;
    private EditText mSource;
    private RadioGroup mMethodRadioGroup;
    private RadioButton mDirectButton;
    private SeedSelectionActivityViewModel viewModel;

    // screen-specific properties
    private Calendar mCalendar;
    /**
     * Menu id added in onCreateOptionsMenu and matched in onOptionsItemSelected; it must not
     * collide with ids from the inherited menu.
     */
    private final int MENU_ITEM_PALAY_CHECK = 46;

    /**
     * Rebuilds the variety preview: the name, then a card for type 1 (transplanted), then one for
     * type 2 (direct-seeded). A card is left out when seedData returns null for that type or
     * inflateVarietyData declines it. A null seed shows only a not-available message.
     */
    private void generateVarietyHolder(Seed seed) {
        LinearLayout containerHolder = findViewById(R.id.container_variety);
        // Runs on every selection change, so old views are cleared first or the cards would pile
        // up.
        containerHolder.removeAllViews();
        TextView varietyNameView = new TextView(this);
        varietyNameView.setGravity(Gravity.CENTER_HORIZONTAL);

        // if seed is available...
        if (seed != null) {
            // print name
            varietyNameView.setText(seed.variety);
            containerHolder.addView(varietyNameView);

            // print transplanted data
            SeedData transplantedData = seed.seedData(1);
            if (transplantedData != null) {
                CardView sdHolder = inflateVarietyData(transplantedData, containerHolder);
                if (sdHolder != null) {
                    containerHolder.addView(sdHolder);
                }
            }

            // print direct-seeded data
            SeedData direct = seed.seedData(2);
            if (direct != null) {
                CardView sdHolder = inflateVarietyData(direct, containerHolder);
                if (sdHolder != null) {
                    containerHolder.addView(sdHolder);
                }
            }
        } else {
            // ...else, display a message that rice variety data is not available
            varietyNameView.setText("Rice variety data not available.");
            containerHolder.addView(varietyNameView);
        }
    }

    /**
     * Returns a card only when all four values are positive, otherwise null. For example,
     * averageYield 5.2 with days 0 yields no card at all, instead of a card missing one row.
     * parent is used only for layout params; attachToRoot is false, so the caller adds the card
     * itself.
     */
    private CardView inflateVarietyData(SeedData seedData, ViewGroup parent) {
        if (seedData.averageYield > 0 && seedData.maximumYield > 0
                && seedData.days > 0 && seedData.plantHeight > 0) {

            // inflate the card holder
            CardView varietyDataHolder = (CardView) LayoutInflater.from(this)
                    .inflate(R.layout.card_variety_data_type, parent, false);
            // get the seed data section
            LinearLayout sdSection =  varietyDataHolder.findViewById(R.id.section_data);
            TextView sdTitle = varietyDataHolder.findViewById(R.id.text_title);
            // set the title
            switch (seedData.type) {
                case 1:
                    sdTitle.setText(getString(R.string.label_transplanted));
                    break;
                case 2:
                    sdTitle.setText(getString(R.string.label_direct));
                    break;
            }

            // get all seed data
            if (seedData.averageYield > 0) {
                VarietyDataItem varietyDataItem = new VarietyDataItem(this);
                varietyDataItem.setValue(String.valueOf(seedData.averageYield));
                varietyDataItem.setUnit(getString(R.string.unit_tph));
                varietyDataItem.setKey(getString(R.string.label_average_yield));
                varietyDataItem.setValueTextSize(18);
                varietyDataItem.setUnitTextSize(12);
                varietyDataItem.setKeyTextSize(14);

                sdSection.addView(varietyDataItem);
            }

            if (seedData.maximumYield > 0) {
                VarietyDataItem varietyDataItem = new VarietyDataItem(this);
                varietyDataItem.setValue(String.valueOf(seedData.maximumYield));
                varietyDataItem.setUnit(getString(R.string.unit_tph));
                varietyDataItem.setKey(getString(R.string.label_maximum_yield));
                varietyDataItem.setValueTextSize(18);
                varietyDataItem.setUnitTextSize(12);
                varietyDataItem.setKeyTextSize(14);

                sdSection.addView(varietyDataItem);
            }

            if (seedData.days > 0) {
                VarietyDataItem varietyDataItem = new VarietyDataItem(this);
                varietyDataItem.setValue(String.valueOf(seedData.days));
                // The maturity unit depends on the planting type; any other type leaves the unit
                // unset.
                switch (seedData.type) {
                    case 1:
                        varietyDataItem.setUnit(getString(R.string.unit_dat));
                        break;
                    case 2:
                        varietyDataItem.setUnit(getString(R.string.unit_das));
                        break;
                }
                varietyDataItem.setKey(getString(R.string.label_maturity));
                varietyDataItem.setValueTextSize(18);
                varietyDataItem.setUnitTextSize(12);
                varietyDataItem.setKeyTextSize(14);

                sdSection.addView(varietyDataItem);
            }

            if (seedData.plantHeight > 0) {
                VarietyDataItem varietyDataItem = new VarietyDataItem(this);
                // Height goes through CropRecord.formatAmount, while the other values are printed
                // with String.valueOf.
                varietyDataItem.setValue(CropRecord.formatAmount(seedData.plantHeight));
                varietyDataItem.setUnit(getString(R.string.unit_cm));
                varietyDataItem.setKey(getString(R.string.label_average_height));
                varietyDataItem.setValueTextSize(18);
                varietyDataItem.setUnitTextSize(12);
                varietyDataItem.setKeyTextSize(14);

                sdSection.addView(varietyDataItem);
            }

            return varietyDataHolder;
        }

        return null;
    }

    /**
     * Disables the group and its first two children. The group must hold at least two children, or
     * getChildAt returns null here.
     */
    protected void setMethodsEnabled(boolean enabled) {
        mMethodRadioGroup.setEnabled(enabled);
        mMethodRadioGroup.getChildAt(0).setEnabled(enabled);
        mMethodRadioGroup.getChildAt(1).setEnabled(enabled);
    }

    /* VIRTUAL  */

    /**
     * Saves the record for this screen.
     *
     * @return true if successful
     */
    @Override
    protected boolean saveRecord() {
        // An empty field counts as 0. Text Double.valueOf cannot parse would throw
        // NumberFormatException before anything is saved.
        String amountStr = mAmount.getTypedText();
        double amount = !TextUtils.isEmpty(amountStr) ? Double.valueOf(amountStr) : 0;

        String weightStr = mWeight.getTypedText();
        double weight = !TextUtils.isEmpty(weightStr) ? Double.valueOf(weightStr) : 0;

        // The method is sent as the checked button's position in the group. If no button is
        // checked, the id is -1, findViewById returns null and indexOfChild returns -1.
        viewModel.saveRecordSeed(
                mCalendar.getTimeInMillis(),
                mVariety.getText().toString(),
                mSource.getText().toString(),
                amount,
                weight,
                mMethodRadioGroup.indexOfChild(
                        findViewById(mMethodRadioGroup.getCheckedRadioButtonId())
                ),
                NetworkUtils.isNetworkAvailable(this)
        );

        resultCode = RESULT_OK;
        // getValue() must already hold a crop, that is, the crop observer's data has loaded;
        // otherwise this dereference throws.
        resultIntent.putExtra(getString(R.string.TAG_CROP), viewModel.getCrop().getValue().getId());

        return true;
    }

    /* BOILERPLATE */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.content_seed_selection, container);
        viewModel = ViewModelProviders.of(this).get(SeedSelectionActivityViewModel.class);
        // getExtras() must be non-null; a missing crop key makes getLong return 0.
        viewModel.init(getIntent().getExtras().getLong(getString(R.string.TAG_CROP)));


        mVariety = findViewById(R.id.text_seed_variety);
        // Suggestions appear after the first typed character.
        mVariety.setThreshold(1);
        mWeight = findViewById(R.id.text_seed_weight);
        mDate = findViewById(R.id.text_seed_date);
        mAmount = findViewById(R.id.text_seed_amount);
        mSource = findViewById(R.id.text_seed_source);
        mMethodRadioGroup = findViewById(R.id.radiogroup_crop_est);
        mDirectButton = findViewById(R.id.radio_direct);

        // On phones the method buttons are stacked vertically and left-aligned.
        if (getString(R.string.screen_size).equals(PHONE_SIZE)) {
            mMethodRadioGroup.setOrientation(LinearLayout.VERTICAL);
            mMethodRadioGroup.setGravity(Gravity.LEFT);
        }

        // The date field uses focus to open a picker instead of being typed into.
        mDate.setOnFocusChangeListener(this);

        // load palaykalawayan
        loadKeyCheck();

        viewModel.getCrop().observe(this, crop -> {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(crop.color));

            // Once the crop has any entries from getRecord(2), the planting method can no longer
            // be changed.
            if (!crop.getRecord(2).isEmpty()) setMethodsEnabled(false);

            // An inactive crop (active == 0) makes the whole form read-only.
            if (crop.active == 0) {
                mVariety.setEnabled(false);
                mWeight.setEnabled(false);
                mDate.setEnabled(false);
                mAmount.setEnabled(false);
                mSource.setEnabled(false);

                setMethodsEnabled(false);
            }

        });

        viewModel.getRecord().observe(this, seed -> {
            // mCalendar is first set here. The date picker and saveRecord both read it, and it
            // defaults to the current time when the record has no date.
            mCalendar = (seed.date == null) ? Calendar.getInstance() : DateHelper.dateToCalendar(seed.date);

            mVariety.setText(seed.getVariety());
            mSource.setText(seed.source);

            // setTypedText fills only the typed part of the fields; saveRecord reads that same
            // part back with getTypedText.
            mAmount.setTypedText(String.valueOf(seed.amount));
            mWeight.setTypedText(String.valueOf(seed.weight));

            // The date text is left blank when the record has no date, though mCalendar still
            // holds the current time for the picker and saveRecord.
            if (seed.date != null)
                mDate.setText(DateFormat.format("MM/dd/yyyy", seed.date));

            // Only planting == 1 changes the radio state; any other value keeps the layout's
            // default check.
            if (seed.planting == 1)
                mDirectButton.setChecked(true);

            // Selecting by the stored variety name fires the selection observer, so an existing
            // record's cards are drawn without user input.
            viewModel.setSelected(seed.variety);
        });

        // A new adapter is built on each emission of the variety list, replacing the previous
        // suggestions.
        viewModel.getVarieties().observe(this, seeds -> {
            mVariety.setAdapter(
                    new SeedAutoSuggestAdapter(this,
                            android.R.layout.simple_list_item_1, seeds, this)
                );
        });

        viewModel.getSelected().observe(this, seed -> generateVarietyHolder(seed));

        // Sync failures only show a short toast; the form state is left as it is.
        viewModel.onFirestoreError().observe(this, e -> Toast.makeText(this, "Failed to sync", Toast.LENGTH_SHORT).show());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // only show palaykalawayan menu item in mobile
        if (PHONE_SIZE.equals(getString(R.string.screen_size))) {
            // Titled with the key-check label, number and title, for example "Key Check 3: Seed
            // selection" if those are the values.
            MenuItem palayMenu = menu.add(
                    0,
                    MENU_ITEM_PALAY_CHECK,
                    0,
                    getResources().getString(R.string.label_key_check)
                            + " " + keyCheck.number + ": " + keyCheck.title
            );
            // set icon for item
            palayMenu.setIcon(R.drawable.ic_palay_check);
            palayMenu.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // When focused, open datepicker
        if (hasFocus) {
            // The listener changes only year, month and day on mCalendar, so its time of day is
            // kept, and it echoes the date into the focused field in MM/dd/yyyy form.
            CalendarDatePickerDialogFragment cdp = new CalendarDatePickerDialogFragment()
                    .setOnDateSetListener((dialog, year, monthOfYear, dayOfMonth) -> {
                        mCalendar.set(Calendar.YEAR, year);
                        mCalendar.set(Calendar.MONTH, monthOfYear);
                        mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        ((EditText)view).setText(DateFormat.format("MM/dd/yyyy",
                                mCalendar.getTimeInMillis()));
                    });

            // Preselects the date from mCalendar, which is null until the record observer has run.
            cdp.setFirstDayOfWeek(Calendar.SUNDAY)
                    .setPreselectedDate(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH))
                    .setDoneText(getResources().getString(android.R.string.ok))
                    .setCancelText(getResources().getString(android.R.string.cancel));
            cdp.show(getSupportFragmentManager(), getString(R.string.label_date));

            // Dropping focus lets the next tap on the field focus it again and reopen the picker.
            view.clearFocus();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ITEM_PALAY_CHECK) {
            openKeyCheck(container, keyCheck);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSeedListInteraction(Seed seed) {
        // The dropdown is closed explicitly after setting the text, and the selected seed then
        // goes to the view model so the preview cards redraw.
        mVariety.setText(seed.variety);
        mVariety.dismissDropDown();

        viewModel.setSelected(seed);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with stopListen in onStop, so the view model listens only while the screen is
        // visible.
        viewModel.startListen(0);
    }

    @Override
    protected void onStop() {
        super.onStop();

        viewModel.stopListen();
    }
}
