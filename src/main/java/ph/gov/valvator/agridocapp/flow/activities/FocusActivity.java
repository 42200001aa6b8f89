/*
 * Base screen for listing, entering, editing and deleting one type of crop cost record, each made
 * of an activity chosen from a spinner, an amount and a date. Subclasses pick the record type,
 * content layout and key check through abstract hooks, which onCreate calls before it wires views,
 * the spinner and the view model observers. Live records from the view model feed a rebuilt list
 * adapter and a total. Tapping a row sets the selected record, whose observer fills the input card
 * and raises it over a shader. The raised flag, the calendar and the spinner are shared by the
 * focus, click and observer callbacks, and clearing the selection resets them.
 */
package ph.gov.valvator.agridocapp.flow.activities;

import android.arch.lifecycle.ViewModelProviders;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.goka.parkedtextview.ParkedTextView;

import java.util.Calendar;

import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.flow.viewmodels.CropRecordActivityViewModel;
import ph.gov.valvator.agridocapp.flow.views.adapters.MyCropRecordRecyclerViewAdapter;
import ph.gov.valvator.agridocapp.flow.views.widgets.RecyclerView2;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecord;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecordSeed;
import ph.gov.valvator.agridocapp.utils.NetworkUtils;

public abstract class FocusActivity extends RecordTransitionActivity
        implements View.OnFocusChangeListener, AdapterView.OnItemSelectedListener,
        MyCropRecordRecyclerViewAdapter.OnListFragmentInteractionListener {

    /**
     * Menu item id for the key check action; onCreateOptionsMenu adds it and onOptionsItemSelected
     * matches on it.
     */
    private final int MENU_ITEM_PALAY_CHECK = 46;

    /**
     * Set by setRecordType from initActivityType; it picks the spinner labels and which records
     * the view model returns and listens for.
     */
    protected int recordType;
    /**
     * Spinner labels for the record type, also handed to the list adapter; position 0 counts as
     * nothing chosen in validateAndSave and onItemSelected.
     */
    protected String[] activities;
    protected Spinner activitySpinner;
    protected RecyclerView2 recordList;
    protected TextView totalCost;
    protected MyCropRecordRecyclerViewAdapter recordAdapter;
    protected ParkedTextView amountText;
    protected EditText dateText;

    /**
     * Holds the date being entered: the picker and a selected record write it, the picker opens on
     * it, and validateAndSave saves its millis. resetInput leaves it as is, so the picker next
     * opens on the last date used.
     */
    protected Calendar calendar = Calendar.getInstance();

    private CropRecordActivityViewModel viewModel;

    private CardView mRecordInput;
    /**
     * True while the input card is elevated and the shader shown, so raiseInput does its work and
     * shows its toast only once per raise.
     */
    private boolean inputRaised;
    private Button mShader;

    protected ImageButton deleteButton;
    protected ImageButton saveButton;

    /**
     * Picks the activity names for the spinner from the record type. Crop establishment reads the
     * crop's current value, so initViewModel must run first. Transplanted planting gives the
     * transplanted list and any other value the direct-seeded list. Types not listed fall back to
     * land preparation.
     */
    protected void setRecordType(int recordType){
        this.recordType = recordType;

        int typeId;
        switch (this.recordType) {
            case CropRecord.CROP_ESTABLISHMENT:
                typeId = viewModel.getCrop().getValue().getSeedSelection().planting == CropRecordSeed.TRANSPLANTED ?
                        R.array.crop_establishment_transplanted_activities :
                        R.array.crop_establishment_direct_seeded_activities;
                break;
            case CropRecord.IRRIGATION:
                typeId = R.array.irrigation_types;
                break;
            case CropRecord.HARVEST_MANAGEMENT:
                typeId = R.array.harvest_management_types;
                break;
            default:
                typeId = R.array.land_preparation_activities;
        }

        activities = getResources().getStringArray(typeId);
    }

    @Override
    protected boolean saveRecord() {
        // Records are written one at a time by validateAndSave from the save button, so this
        // override does no work and reports success.
        return true;
    }

    protected abstract void initActivityType();

    protected abstract void inflateContentLayout();

    protected void inflateLayout(int id) {
        // Inflates the subclass content into the inherited container and attaches it there.
        getLayoutInflater().inflate(id, container);
    }

    protected void initViewModel() {
        viewModel = ViewModelProviders.of(this).get(CropRecordActivityViewModel.class);
        // The crop id arrives as a long extra under the TAG_CROP string, so the intent must carry
        // extras.
        viewModel.init(getIntent().getExtras().getLong(getString(R.string.TAG_CROP)));
    }

    protected void observeViewModel() {
        // Tints the action bar with the crop colour; an inactive crop (active == 0) makes the
        // screen read-only by disabling the inputs and both buttons, and nothing here enables them
        // again.
        viewModel.getCrop().observe(this, crop -> {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(crop.color));
            if (crop.active == 0) {
                dateText.setEnabled(false);
                amountText.setEnabled(false);
                activitySpinner.setEnabled(false);
                deleteButton.setEnabled(false);
                saveButton.setEnabled(false);
            }
        });

        // Uses recordType, so setRecordType must already have run. The adapter is rebuilt on every
        // emission.
        viewModel.getRecords(recordType).observe(this, cropRecords -> {
            recordAdapter = new MyCropRecordRecyclerViewAdapter(cropRecords, this, activities);
            recordList.setLayoutManager(new LinearLayoutManager(this));

            recordList.setAdapter(recordAdapter);
            View emptyView = findViewById(R.id.layout_empty_list);
            recordList.setEmptyView(emptyView);
            // The total is the plain sum of amounts: records of 100, 250.5 and 0 give 350.5, which
            // formatAmountCurrency turns into the shown text; an empty list gives 0.
            double totalValue = 0;
            for (CropRecord record : cropRecords) {
                totalValue += record.amount;
            }

            totalCost.setText(CropRecord.formatAmountCurrency(totalValue));
        });
        // A sync failure only shows a short toast; the list already shown stays.
        viewModel.onFirestoreError().observe(this, e -> Toast.makeText(this, "Failed to sync", Toast.LENGTH_SHORT).show());

        viewModel.getSelected().observe(this, cropRecord -> {
            // A null selection means nothing is being edited, so the form is cleared.
            if(cropRecord == null){
                resetInput();
            }else{
                // An activity made only of digits is read as a spinner position: for "3" the
                // spinner moves to position 3, the record's activity becomes the label at that
                // position and is saved, so later loads take the label branch.
                if(TextUtils.isDigitsOnly(cropRecord.activity)){
                    int selection = Integer.parseInt(cropRecord.activity);
                    activitySpinner.setSelection(selection);
                    cropRecord.activity = (String) ((ArrayAdapter)activitySpinner.getAdapter()).getItem(selection);
                    cropRecord.save();
                }else{
                    // Otherwise the stored label is looked up in the spinner adapter to find its
                    // position.
                    activitySpinner.setSelection(((ArrayAdapter)activitySpinner.getAdapter()).getPosition(cropRecord.activity));
                }

                amountText.setTypedText(String.valueOf(cropRecord.amount));
                // Selecting the whole amount lets typing replace it at once.
                amountText.selectAll();

                dateText.setText(DateFormat.format("MM/dd/yyyy", cropRecord.date));
                // The calendar follows the record's date so the picker opens on it and a save
                // keeps it unless changed.
                calendar.setTimeInMillis(cropRecord.date.getTime());

                // Delete is shown only while a record is selected; resetInput hides it again.
                deleteButton.setVisibility(View.VISIBLE);

                raiseInput();
            }
        });
    }

    void raiseInput(){
        // Focus, selection and date changes can all call this; once raised, later calls return
        // here.
        if(inputRaised){
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Elevation 24 raises the card; resetInput puts it back to 2. Below Lollipop the
            // ViewCompat call is used.
            mRecordInput.setElevation(24.0F);
        } else {
            ViewCompat.setElevation(mRecordInput, 24.0F);
        }

        // The shader covers the rest of the screen; a tap on it goes through onClick to
        // clearSelection, which ends editing.
        mShader.setVisibility(View.VISIBLE);
        container.invalidate();
        inputRaised = true;
        Toast.makeText(this, getString(R.string.prompt_gray_area), Toast.LENGTH_SHORT).show();
    }

    public int getRecordType(){
        return recordType;
    }

    protected void resetInput(){
        // Position 0 is the placeholder; false skips the selection animation.
        activitySpinner.setSelection(0, false);

        deleteButton.setVisibility(View.INVISIBLE);

        InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard, so it is called only while an editor accepts text,
        // which closes it.
        if(inputManager.isAcceptingText()){
            inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }

        amountText.setEmptyText();
        amountText.clearFocus();
        dateText.setText("");

        mShader.setVisibility(View.GONE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mRecordInput.setElevation(2.0F);
        } else {
            ViewCompat.setElevation(mRecordInput, 2.0F);
        }

        // Cleared so the next raiseInput runs in full.
        inputRaised = false;
    }

    protected boolean validateAndSave(){
        String errorMessage = null;

        // Checks run in this order and only the first failure is reported; matches("") is true
        // only for empty text.
        if (activitySpinner.getSelectedItemPosition() == 0) {
            errorMessage = getResources().getString(R.string.error_no_action);
        } else if (amountText.getTypedText().matches("")) {
            errorMessage = getResources().getString(R.string.error_no_amount);
        } else if (dateText.getText().toString().matches("")) {
            errorMessage = getResources().getString(R.string.error_no_date);
        }

        if (errorMessage != null) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
            return false;
        }

        // The saved activity is the spinner label, not its position, and the date is the
        // calendar's millis with whatever time of day it already had.
        viewModel.saveRecord(
                recordType,
                calendar.getTimeInMillis(),
                (String) ((ArrayAdapter)activitySpinner.getAdapter()).getItem(activitySpinner.getSelectedItemPosition()),
                Double.valueOf(amountText.getTypedText()),
                NetworkUtils.isNetworkAvailable(this));

        // Inherited result code, set to mark that a record was saved.
        resultCode = RESULT_OK;

        return true;
    }

    protected void clearSelection(){
        viewModel.clearSelected();
    }

    protected void deleteSelection(){
        // The network state goes along with the delete, as it does with saves.
        viewModel.deleteSelected(NetworkUtils.isNetworkAvailable(this));
    }

    protected void startListening(){
        viewModel.startListen(recordType);
    }

    protected void stopListening(){
        viewModel.stopListen();
    }

    protected void setupSpinner(){
        // Needs activities, so setRecordType must have run; the same array feeds the record list
        // adapter.
        final ArrayAdapter<String> activityAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, activities);
        activitySpinner.setAdapter(activityAdapter);
    }

    @Override
    public void onClick(final View v) {
        // The inherited handler runs first for every view, then the ids this class owns are
        // handled.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.shader:
                clearSelection();
                break;

            case R.id.btn_delete:
                // Deleting asks first; choosing no only closes the dialog.
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.prompt_delete))
                        .setPositiveButton(getString(R.string.action_yes), (dialog, which) -> deleteSelection())
                        .setNegativeButton(getString(R.string.action_no), null)
                        .create()
                        .show();
                break;

            case R.id.btn_save:
                if(!validateAndSave()){
                    return;
                }
                break;
        }
    }

    /**
     * initViewModel must precede initActivityType because setRecordType may read the crop.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initViewModel();
        initActivityType();

        super.onCreate(savedInstanceState);

        // Content is inflated after super.onCreate, into the inherited container.
        inflateContentLayout();

        inputRaised = false;

        activitySpinner = this.findViewById(R.id.spinner_activity);
        recordList = this.findViewById(R.id.recycler_list);
        totalCost = this.findViewById(R.id.text_total_cost);
        mRecordInput = this.findViewById(R.id.record_input);
        amountText = this.findViewById(R.id.text_amount);
        dateText = this.findViewById(R.id.text_created);
        deleteButton = this.findViewById(R.id.btn_delete);
        saveButton = this.findViewById(R.id.btn_save);

        mShader = this.findViewById(R.id.shader);

        mShader.setOnClickListener(this);
        dateText.setOnFocusChangeListener(this);
        amountText.setOnFocusChangeListener(this);
        activitySpinner.setOnItemSelectedListener(this);
        deleteButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        // setKeyCheck supplies keyCheckId ahead of loadKeyCheck.
        setKeyCheck();
        loadKeyCheck();

        setupSpinner();

        // Observers come last since they touch the views found above and use recordType and
        // activities.
        observeViewModel();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The key check action is added only when the screen_size resource reads sw320dp and a key
        // check was loaded; its title joins the label, number and key check title.
        if ("sw320dp".equals(getString(R.string.screen_size)) && keyCheck != null) {
            MenuItem keyCheckItem = menu.add(
                    Menu.NONE,
                    MENU_ITEM_PALAY_CHECK,
                    Menu.NONE,
                    getResources().getString(R.string.label_key_check) + " " + keyCheck.number + ": " + keyCheck.title
            );
            keyCheckItem.setIcon(R.drawable.ic_palay_check);
            keyCheckItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return true;
    }

    @Override
    public void onFocusChange(final View view, boolean hasFocus) {
        switch (view.getId()) {
            case R.id.text_amount:
                if (hasFocus) {
                    // Focusing the amount starts editing.
                    raiseInput();
                }
                break;
            case R.id.text_created:
                if (hasFocus) {
                    // Focus on the date field opens a picker on the calendar's date instead of a
                    // keyboard.
                    new CalendarDatePickerDialogFragment()
                            .setOnDateSetListener((dialog, year, monthOfYear, dayOfMonth) -> {
                                // Only year, month and day change, so the calendar's time of day
                                // is kept; monthOfYear is used as a Calendar.MONTH value, the same
                                // kind passed to setPreselectedDate.
                                calendar.set(Calendar.YEAR, year);
                                calendar.set(Calendar.MONTH, monthOfYear);
                                calendar.set(Calendar.DATE, dayOfMonth);
                                ((EditText)view).setText(
                                        DateFormat.format("MM/dd/yyyy", calendar.getTimeInMillis()));
                                raiseInput();
                            })
                            .setFirstDayOfWeek(Calendar.SUNDAY)
                            .setPreselectedDate(
                                    calendar.get(Calendar.YEAR),
                                    calendar.get(Calendar.MONTH),
                                    calendar.get(Calendar.DATE))
                            .setDoneText(getResources().getString(android.R.string.ok))
                            .setCancelText(getResources().getString(android.R.string.cancel))
                            .show(getSupportFragmentManager(), getString(R.string.label_date));
                    // Focus is dropped at once so a later tap gains focus again and reopens the
                    // picker.
                    view.clearFocus();
                }
                break;
            default:
                // Do nothing
        }
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position,
                               final long id) {
        // Reads the spinner's own position; choosing the placeholder does not raise the card.
        if(activitySpinner.getSelectedItemPosition() != 0){
            raiseInput();
        }
    }

    @Override
    public void onListFragmentInteraction(CropRecord cropRecord) {
        // Makes the tapped row the selected record; the selected observer then fills the form.
        viewModel.setSelected(cropRecord);
    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
        // Do nothing
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        if (menuItem.getItemId() == MENU_ITEM_PALAY_CHECK) {
            openKeyCheck(container, keyCheck);
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Listening runs only while the screen is started and uses recordType.
        startListening();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopListening();
    }

    /**
     * Subclasses set keyCheckId here; onCreate calls it just before loadKeyCheck.
     */
    public abstract void setKeyCheck();
}
