/*
 * Records or edits one farm activity for a crop on a given day. One of six category buttons picks
 * the type, a spinner picks the activity, and text fields collect the cost. Fertilizer and
 * pest/disease entries are stored as CropRecordMulti with rate, price and a unit spinner in the
 * action bar, and the other four categories are stored as CropRecord with only an amount. onCreate
 * either starts a new entry on the date extra with land preparation chosen, or, when a calendar
 * item extra is present, loads the stored record, locks its category and fills the fields. The
 * options menu is built after onCreate and rebuilt through invalidateOptionsMenu, so its delete
 * item and unit spinner follow recordType and edit; saving and deleting change the local model,
 * then FirestoreSync, and set RESULT_OK.
 */
package ph.gov.valvator.agridocapp.flow.activities;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.goka.parkedtextview.ParkedTextView;

import java.util.Calendar;
import java.util.Date;

import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.flow.views.widgets.ColoredSnackbar;
import ph.gov.valvator.agridocapp.sources.FirestoreSync;
import ph.gov.valvator.agridocapp.sources.db.models.CalendarItem;
import ph.gov.valvator.agridocapp.sources.db.models.Crop;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecord;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecordMulti;
import ph.gov.valvator.agridocapp.utils.DateHelper;
import ph.gov.valvator.agridocapp.utils.NetworkUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class EventActivity extends AppCompatActivity implements View.OnClickListener, View.OnFocusChangeListener {

    private TextView title;
    /**
     * Category constant from CropRecord. It is set by onClick and then set again from the calendar
     * item on edit, and it decides which model class is saved or deleted.
     */
    private int recordType;
    /**
     * Crop id from the required "cropid" extra. Crop.get(cropId) supplies the planting method for
     * crop establishment and the owner of new records.
     */
    private long cropId;
    /**
     * Day of the entry. It comes from the calendar item on edit or from the "date" extra in
     * milliseconds otherwise, and it is written to record.date on save.
     */
    private Calendar date = null;
    /**
     * True when an existing record is open. A first successful save also sets it, so the delete
     * item appears and later saves update the same object.
     */
    private boolean edit = false;
    private Spinner activitySpinner, spinner;
    /**
     * The six category buttons. selected holds whichever one was last chosen through selection and
     * is the only button left enabled by greyDisable.
     */
    private SimpleDraweeView landprep, cropest, fertilizer, irrigation, pestDisease, harvest, selected;
    private ParkedTextView amountText, priceText, weightText;
    private TextInputLayout rateInputLayout, priceInputLayout, amountInputLayout;
    /**
     * Loaded only for the four single-amount categories on edit, or set after the first save of a
     * new one. The delete and save branches read it when recordType is not fertilizer or
     * pest/disease.
     */
    private CropRecord record = null;
    /**
     * Loaded on every edit with the calendar item's activityId. When non-null, its unit chooses
     * the starting entry of the unit spinner in onCreateOptionsMenu.
     */
    private CropRecordMulti recordMulti = null;
    /**
     * Unit spinner menu item. It stays null until onCreateOptionsMenu first runs, which is why
     * prepMulti and prepNotMulti check it.
     */
    private MenuItem menuItem;
    /**
     * Lets the first onClick call through even though no button is selected yet. It is cleared
     * after that first call.
     */
    private boolean openingRun = true;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so that its font handling applies to the views
        // this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onClick(View v) {
        // Runs on the first call, or when a different button than the current selection is tapped.
        // Tapping the already selected button does nothing, so its fields are not cleared.
        if (openingRun || (selected != null && !selected.equals(v))) {

            switch (v.getId()) {

                case R.id.btn_land_prep:

                    title.setText(getString(R.string.label_land_preparation));

                    populateActivitySpinner(R.array.land_preparation_activities);
                    selection(landprep);
                    prepNotMulti();

                    recordType = CropRecord.LAND_PREPARATION;
                    break;

                case R.id.btn_crop_est:

                    title.setText(getString(R.string.label_crop_establishment));
                    // A planting value of 0 in the crop's seed selection picks the transplanted
                    // activity list. Any other value picks the direct-seeded list.
                    populateActivitySpinner((Crop.get(cropId).getSeedSelection().planting ==0) ? R.array.crop_establishment_transplanted_activities : R.array.crop_establishment_direct_seeded_activities);

                    prepNotMulti();
                    selection(cropest);

                    recordType = CropRecord.CROP_ESTABLISHMENT;
                    break;

                case R.id.btn_nutrient_man:

                    title.setText(getString(R.string.label_fertilizer));

                    populateActivitySpinner(R.array.fertilizer_types);

                    prepMulti();
                    selection(fertilizer);

                    // The rate field is emptied when switching into a multi category, so a rate
                    // typed under the other multi category is not carried over with a different
                    // unit.
                    weightText.setText("");
                    recordType = CropRecord.FERTILIZER;
                    break;

                case R.id.btn_irrigation:

                    title.setText(getString(R.string.label_irrigation));

                    populateActivitySpinner(R.array.irrigation_types);

                    prepNotMulti();
                    selection(irrigation);

                    recordType = CropRecord.IRRIGATION;
                    break;

                case R.id.btn_pest_disease_mgt:

                    title.setText(getString(R.string.label_pests_diseases_management));

                    populateActivitySpinner(R.array.p_and_d_management_types);

                    prepMulti();
                    selection(pestDisease);

                    weightText.setText("");
                    recordType = CropRecord.PEST_DISEASES_MANAGEMENT;
                    break;

                case R.id.btn_harvest_mgt:

                    title.setText(getString(R.string.label_harvest_management));

                    populateActivitySpinner(R.array.harvest_management_types);

                    prepNotMulti();
                    selection(harvest);

                    recordType = CropRecord.HARVEST_MANAGEMENT;
                    break;
            }
        }

        // Only the first click bypasses the selection check. After it, selected is never null,
        // because every case calls selection.
        if (openingRun)
            openingRun = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_event);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        //get views
        landprep = (SimpleDraweeView) findViewById(R.id.btn_land_prep);
        cropest = (SimpleDraweeView) findViewById(R.id.btn_crop_est);
        fertilizer = (SimpleDraweeView) findViewById(R.id.btn_nutrient_man);
        irrigation = (SimpleDraweeView) findViewById(R.id.btn_irrigation);
        pestDisease = (SimpleDraweeView) findViewById(R.id.btn_pest_disease_mgt);
        harvest = (SimpleDraweeView) findViewById(R.id.btn_harvest_mgt);

        activitySpinner = (Spinner) findViewById(R.id.spinner_activity);

        rateInputLayout = (TextInputLayout) findViewById(R.id.rate_inputlayout);
        priceInputLayout = (TextInputLayout) findViewById(R.id.price_inputlayout);
        amountInputLayout = (TextInputLayout) findViewById(R.id.amount_inputlayout);

        amountText = (ParkedTextView) findViewById(R.id.text_amount);
        priceText = (ParkedTextView) findViewById(R.id.text_price);
        weightText = (ParkedTextView) findViewById(R.id.text_weight);

        //attach click listeners to each activity category button
        landprep.setOnClickListener(this);
        cropest.setOnClickListener(this);
        fertilizer.setOnClickListener(this);
        irrigation.setOnClickListener(this);
        pestDisease.setOnClickListener(this);
        harvest.setOnClickListener(this);

        //attach listeners to computable fields
        priceText.setOnFocusChangeListener(this);
        weightText.setOnFocusChangeListener(this);

        title = (TextView) findViewById(R.id.text_activity_title);

        //get the ID assigned to the crop
        cropId = getIntent().getExtras().getLong("cropid");

        // The "calitem" extra marks an edit. A new entry instead reads "date", and both paths read
        // "cropid" and "color" from the same extras.
        if (getIntent().hasExtra("calitem")) {

            edit = true;
            CalendarItem calItem = getIntent().getExtras().getParcelable("calitem");
            date = DateHelper.dateToCalendar(calItem.date);

            // These types match the recordType each button sets in onClick, so editing opens the
            // same category the item was saved under.
            switch (calItem.type) {
                case CropRecord.LAND_PREPARATION:
                    onClick(landprep);
                    recordType = calItem.type;
                    break;
                case CropRecord.CROP_ESTABLISHMENT:
                    onClick(cropest);
                    recordType = calItem.type;
                    break;
                case CropRecord.FERTILIZER:
                    onClick(fertilizer);
                    recordType = calItem.type;
                    break;
                case CropRecord.IRRIGATION:
                    onClick(irrigation);
                    recordType = calItem.type;
                    break;
                case CropRecord.PEST_DISEASES_MANAGEMENT:
                    onClick(pestDisease);
                    recordType = calItem.type;
                    break;
                case CropRecord.HARVEST_MANAGEMENT:
                    onClick(harvest);
                    recordType = calItem.type;
                    break;
            }

            // On edit the category is fixed. Every button except the selected one is dimmed and
            // disabled.
            greyDisable(selected);

            if (calItem.type == CropRecord.FERTILIZER || calItem.type == CropRecord.PEST_DISEASES_MANAGEMENT) {

                recordMulti = CropRecordMulti.getRecord(calItem.activityId);

                // The stored activity may be either a spinner position written as digits or the
                // activity text itself. Digits are parsed as the position, for example "2" selects
                // index 2, and text is looked up in the current adapter.
                if (TextUtils.isDigitsOnly(recordMulti.activity)) {
                    int pos = Integer.parseInt(recordMulti.activity);
                    activitySpinner.setSelection(pos);
                } else {
                    ArrayAdapter activityAdapter = (ArrayAdapter) activitySpinner.getAdapter();
                    int spinnerPosition = activityAdapter.getPosition(recordMulti.activity);
                    activitySpinner.setSelection(spinnerPosition);
                }

                // setTypedText fills the part the user would type, leaving the parked unit text in
                // place.
                amountText.setTypedText(String.valueOf(recordMulti.amount));
                priceText.setTypedText(String.valueOf(recordMulti.price));
                weightText.setTypedText(String.valueOf(recordMulti.weight));

            } else {

                record = CropRecord.getRecord(calItem.activityId);
                // recordMulti is also fetched here with the same id. If it is found, its unit sets
                // the unit spinner when the menu is built.
                recordMulti = CropRecordMulti.getRecord(calItem.activityId);

                if (TextUtils.isDigitsOnly(record.activity)) {
                    int pos = Integer.parseInt(record.activity);
                    activitySpinner.setSelection(pos);
                } else {
                    ArrayAdapter activityAdapter = (ArrayAdapter) activitySpinner.getAdapter();
                    int spinnerPosition = activityAdapter.getPosition(record.activity);
                    activitySpinner.setSelection(spinnerPosition);
                }

                amountText.setTypedText(String.valueOf(record.amount));
            }

        } else {

            // For a new entry the "date" extra is epoch milliseconds and is turned into a Calendar
            // for the title and for saving.
            date = DateHelper.dateToCalendar(new Date(getIntent().getExtras().getLong("date")));

            //set default
            onClick(landprep);
            recordType = CropRecord.LAND_PREPARATION;
        }

        //set up the action bar
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            // The action bar shows the entry's date as its title and takes its background from the
            // "color" int extra.
            bar.setTitle(DateHelper.calToString(date));
            bar.setBackgroundDrawable(new ColorDrawable(getIntent().getExtras().getInt("color")));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save_delete, menu);

        //delete should be available only upon edit
        if (!edit)
            menu.findItem(R.id.action_menu_delete).setVisible(false);

        //find Spinner units from the Actionbar
        menuItem = menu.findItem(R.id.spinner_unit);
        // The unit spinner lives in the action bar as the menu item's action view, so it only
        // exists once this method has run.
        spinner = (Spinner) menuItem.getActionView();

        // The options menu is built after onCreate, so recordType already holds the chosen category.
        // Category 3 gets the fertilizer units and every other category gets the pand units.
        String[] spinnerItems = (recordType == CropRecord.FERTILIZER) ? getResources().getStringArray(R.array.fertilizer_units) : getResources().getStringArray(R.array.pand_units);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, spinnerItems);
        spinner.setAdapter(adapter);

        //turn on listener
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Changing the unit swaps the parked suffix on the rate field. The typed number is
                // saved first, the field is cleared, and then the number is put back so it
                // survives the suffix change.
                String typedWeight = weightText.getTypedText();
                weightText.setEmptyText();

                String[] spinnerItems = (recordType == CropRecord.FERTILIZER) ? getResources().getStringArray(R.array.fertilizer_units) : getResources().getStringArray(R.array.pand_units);

                // Position 0 uses the first unit string, and any other position uses the second,
                // so only the first two array entries ever become the suffix.
                if (pos == 0) weightText.setParkedText(spinnerItems[0]);
                else weightText.setParkedText(spinnerItems[1]);

                if(!typedWeight.equals(""))
                    weightText.setTypedText(typedWeight);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //check what to set as default spinner item on edit
        if (recordMulti != null) {
            // Units "kg", "l" or an empty string map to the first spinner entry, and every other
            // stored unit maps to the second.
            if (recordMulti.unit.equals("kg") || recordMulti.unit.equals("l") || recordMulti.unit.equals(""))
                spinner.setSelection(0);
            else
                spinner.setSelection(1);
        }

        // The unit spinner shows only for the two multi categories. The other categories hide it
        // and return early with the same true result.
        if(recordType == CropRecord.FERTILIZER || recordType == CropRecord.PEST_DISEASES_MANAGEMENT){
            menuItem.setVisible(true);
        }else{
            menuItem.setVisible(false);
            return true;
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        AlertDialog.Builder builder;

        // Every branch returns true. The default branch calls super but ignores its result.
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;

            case R.id.action_menu_delete:

                // Delete asks for confirmation first. Only the positive button removes anything,
                // and the negative button only dismisses the dialog.
                builder = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.message_are_you_sure))
                        .setMessage(getString(R.string.message_activity_permanently_deleted))
                        .setPositiveButton(R.string.action_yes, (dialog, which) -> {

                            // The same type test used when saving picks the model. The remote copy
                            // is removed using the record's, crop's and farm's remote ids together
                            // with the current network state, and then the local row is deleted.
                            if (recordType != CropRecord.FERTILIZER && recordType != CropRecord.PEST_DISEASES_MANAGEMENT) {
                                FirestoreSync.getInstance().removeCropRecord(record.remoteId, record.crop.remoteId, record.crop.farm.remoteId, NetworkUtils.isNetworkAvailable(this));
                                record.delete();
                            } else {
                                FirestoreSync.getInstance().removeCropRecordMulti(recordMulti.remoteId, recordMulti.crop.remoteId, recordMulti.crop.farm.remoteId, NetworkUtils.isNetworkAvailable(this));
                                recordMulti.delete();
                            }

                            // RESULT_OK is set before the second dialog appears, so the caller
                            // sees it whether the user taps OK or leaves the screen some other
                            // way.
                            setResult(RESULT_OK);

                            //on OK, perform post-delete tasks
                            new AlertDialog.Builder(this)
                                    .setTitle(getString(R.string.prompt_deleted))
                                    .setMessage(getString(R.string.message_activity_deleted))
                                    .setPositiveButton(R.string.action_ok, (dialog1, which1) -> {
                                        dialog1.dismiss();
                                        finish();
                                    })
                                    .show();

                            dialog.dismiss();

                        })
                        .setNegativeButton(R.string.action_no, (dialog1, which1) -> dialog1.dismiss());
                builder.show();
                break;

            case R.id.action_menu_done:

                boolean saved = true;

                // Spinner position 0 counts as no activity chosen. Every check below still runs
                // even after one fails, so all missing fields show their errors at once.
                if (activitySpinner.getSelectedItemPosition() == 0) {
                    findViewById(R.id.activity_error).setVisibility(View.VISIBLE);
                    saved = false;
                } else {
                    findViewById(R.id.activity_error).setVisibility(View.INVISIBLE);
                }

                // matches("") is true only for an empty string. Clearing the error and also
                // disabling it removes the space the error line took up.
                if (amountText.getTypedText().matches("")) {
                    amountInputLayout.setError(getResources().getString(R.string.error_no_amount));
                    saved = false;
                } else {
                    amountInputLayout.setError(null);
                    amountInputLayout.setErrorEnabled(false);
                }

                // Multi categories also require rate and price, since the record stores weight,
                // unit and price as well as the amount.
                if (recordType == CropRecord.FERTILIZER || recordType == CropRecord.PEST_DISEASES_MANAGEMENT) {

                    if (weightText.getTypedText().matches("")) {
                        rateInputLayout.setError(getResources().getString(R.string.error_no_rate));
                        saved = false;
                    } else {
                        rateInputLayout.setError(null);
                        rateInputLayout.setErrorEnabled(false);
                    }

                    if (priceText.getTypedText().matches("")) {
                        priceInputLayout.setError(getResources().getString(R.string.error_no_price));
                        saved = false;
                    } else {
                        priceInputLayout.setError(null);
                        priceInputLayout.setErrorEnabled(false);
                    }

                    if (saved) {
                        // A new record is created only on the first save. On edit the loaded
                        // recordMulti is changed in place, so saving again updates the same row.
                        CropRecordMulti record = null;

                        if (!edit) {
                            record = new CropRecordMulti(recordType);
                            record.crop = Crop.get(cropId);
                        } else {
                            record = recordMulti;
                        }

                        //set data
                        record.activity = (String) ((ArrayAdapter) activitySpinner.getAdapter()).getItem(activitySpinner.getSelectedItemPosition());
                        record.amount = Double.valueOf(amountText.getTypedText());
                        record.weight = Double.valueOf(weightText.getTypedText());
                        record.unit = spinner.getSelectedItem().toString();
                        record.price = Double.valueOf(priceText.getTypedText());
                        record.date = date.getTime();

                        //save data
                        record.save();
                        FirestoreSync.getInstance().addCropRecordMulti(record, NetworkUtils.isNetworkAvailable(this));

                        //turn on delete button
                        if (!edit) {
                            // Keeping the new object and setting edit means a second tap on done
                            // updates this record rather than creating another, and the rebuilt
                            // menu now shows delete.
                            recordMulti = record;
                            edit = true;
                        }
                    }

                } else {

                    if (saved) {
                        CropRecord record = null;

                        if (!edit) {
                            record = new CropRecord(recordType);
                            record.crop = Crop.get(cropId);
                        } else {
                            record = this.record;
                        }

                        record.activity = (String) ((ArrayAdapter) activitySpinner.getAdapter()).getItem(activitySpinner.getSelectedItemPosition());
                        record.amount = Double.valueOf(amountText.getTypedText());
                        record.date = date.getTime();
                        record.save();
                        FirestoreSync.getInstance().addCropRecord(record, NetworkUtils.isNetworkAvailable(this));

                        //turn on delete button
                        if (!edit) {
                            this.record = record;
                            edit = true;
                        }
                    }
                }

                // Rebuilding the menu makes the delete item visible after a first save. It runs
                // even when validation failed, which leaves the menu unchanged.
                invalidateOptionsMenu();

                if (!saved) {
                    Snackbar snackbar = Snackbar.make(findViewById(R.id.activity_event_main), getString(R.string.prompt_activity_not_saved), Snackbar.LENGTH_SHORT);
                    ColoredSnackbar.dangerSnackbar(snackbar, this);
                    snackbar.show();
                } else {
                    // After a save the category is locked the same way as on edit. The dialog's
                    // yes button closes the screen, and no keeps it open for more changes.
                    greyDisable(selected);
                    //set result OK
                    setResult(RESULT_OK);

                    //on OK, perform post-save tasks
                    builder = new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.prompt_saved))
                            .setMessage(getString(R.string.prompt_activity_saved))
                            .setPositiveButton(R.string.action_yes, (dialog, which) -> finish())
                            .setNegativeButton(R.string.action_no, (dialog, which) -> dialog.dismiss());
                    builder.show();
                }
                break;

            default:
                super.onOptionsItemSelected(item);
                break;
        }
        return true;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Runs whenever the price or rate field gains or loses focus, so the amount is recomputed
        // as the user moves between fields.
        computeAmount();
    }

    private void computeAmount() {

        double cost, weight, price;

        // Both fields must be non-empty. For example, a rate of 2.5 and a price of 40 give a cost
        // of 100.0, which is passed to CropRecord.formatAmount. If either field is empty, the
        // amount is cleared.
        if (weightText.getTypedText().length() > 0 && priceText.getTypedText().length() > 0) {
            weight = Double.parseDouble(weightText.getTypedText());
            price = Double.parseDouble(priceText.getTypedText());
            cost = weight * price;
            amountText.setTypedText(CropRecord.formatAmount(cost));
        } else
            amountText.setEmptyText();
    }

    /**
     * Dims and disables every category button except the selection.
     */
    private void greyDisable(SimpleDraweeView selection) {

        // Acts on every child of the activity_container layout, not just the six known buttons.
        // Nothing re-enables them here, so the lock lasts for the life of the screen.
        LinearLayout group = (LinearLayout) findViewById(R.id.activity_container);
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i);
            if (!selection.equals(view)) {
                view.setAlpha(0.3f);
                view.setEnabled(false);
            }
        }
    }

    private void selection(SimpleDraweeView selection) {
        // The previous choice is set back to normal size before the new one is enlarged by 20
        // percent, so only one button ever looks selected.
        if (this.selected != null) {
            this.selected.setScaleX(1.0f);
            this.selected.setScaleY(1.0f);
        }
        this.selected = selection;
        this.selected.setScaleX(1.2f);
        this.selected.setScaleY(1.2f);
    }

    private void prepMulti() {
        // Shows the rate and price inputs used by fertilizer and pest/disease records.
        rateInputLayout.setVisibility(View.VISIBLE);
        priceInputLayout.setVisibility(View.VISIBLE);

        // The menu is rebuilt so the unit spinner reappears with units for the current recordType.
        // menuItem is null until the menu first exists, which means the calls made during onCreate
        // skip this.
        if (menuItem != null) invalidateOptionsMenu();
    }

    private void prepNotMulti() {
        // GONE hides the rate and price inputs without leaving their space. The unit menu item is
        // hidden directly, because a menu rebuild would also hide it for these categories.
        rateInputLayout.setVisibility(View.GONE);
        priceInputLayout.setVisibility(View.GONE);

        if (menuItem != null)
            menuItem.setVisible(false);
    }

    protected void populateActivitySpinner(int arrayId) {
        // Each call builds a fresh adapter from the string array and replaces the previous list.
        // Edit code then looks positions up in this new adapter.
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(arrayId));
        activitySpinner.setAdapter(adapter);
    }
}
