/*
 * Shows one crop's farming records as a vertical stack of cards and can export the same data as a
 * printable PDF report. LoadRecords reads the seed, per-activity record lists, harvest and totals
 * into shared fields off the main thread, then builds the cards in a fixed order on the UI thread.
 * The same inflate methods also write HTML when given a StringBuilder, and ReportGenerator uses
 * them that way after reloading the fields. Each card opens its editing activity through
 * createEvent. For an active crop, a last card finishes the season after a two-second delay that a
 * Snackbar can undo.
 */
package ph.gov.valvator.agridocapp.flow.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.uttampanchasara.pdfgenerator.CreatePdf;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import ph.gov.valvator.agridocapp.Application;
import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.flow.activities.CropActivity;
import ph.gov.valvator.agridocapp.flow.activities.CropEstablishmentActivity;
import ph.gov.valvator.agridocapp.flow.activities.CropHistoryViewActivity;
import ph.gov.valvator.agridocapp.flow.activities.CropRecordActivity;
import ph.gov.valvator.agridocapp.flow.activities.FertilizerActivity;
import ph.gov.valvator.agridocapp.flow.activities.HarvestActivity;
import ph.gov.valvator.agridocapp.flow.activities.HarvestManagementActivity;
import ph.gov.valvator.agridocapp.flow.activities.IrrigationActivity;
import ph.gov.valvator.agridocapp.flow.activities.LandPreparationActivity;
import ph.gov.valvator.agridocapp.flow.activities.PestDiseaseActivity;
import ph.gov.valvator.agridocapp.flow.activities.RecordActivity;
import ph.gov.valvator.agridocapp.flow.activities.SeedSelectionActivity;
import ph.gov.valvator.agridocapp.flow.views.widgets.ColoredSnackbar;
import ph.gov.valvator.agridocapp.sources.FirestoreSync;
import ph.gov.valvator.agridocapp.sources.db.models.Crop;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecord;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecordHarvest;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecordMulti;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecordSeed;
import ph.gov.valvator.agridocapp.utils.DateHelper;
import ph.gov.valvator.agridocapp.utils.NetworkUtils;

/**
 * A Fragment to display the summary of Crop Records.
 */
public class CropRecordSummaryFragment extends Fragment {
    // Crop database entity
    private Crop mCrop;
    /**
     * Bundle key for the crop's database id; only the id travels in the arguments, and onCreate
     * reloads the entity from it.
     */
    private static final String ARG_CROP = "crop";

    /**
     * Root view returned by onCreateView; cards and the report button are appended to it once
     * loading ends, it is the parent for card layout params, and it anchors the undo Snackbar.
     */
    private LinearLayout mList;
    /**
     * Single-detail record lists, one per activity code: land preparation (1), crop establishment
     * (2), irrigation (4) and harvest management (6), matching the switch in inflateCropRecord.
     */
    private List<CropRecord> mLandPrep, mCropEst, mWater, mHarvestMan;
    /**
     * Multi-detail record lists with rate, unit and price per row: fertilizer (3) and pests and
     * diseases (5), matching the switch in inflateCropRecordMulti.
     */
    private List<CropRecordMulti> mNutrient, mPest;

    /**
     * Seed selection record, read by the seed card and by the report header section.
     */
    private CropRecordSeed mSeed;
    /**
     * Harvest record; supplies gross income and the cost-and-return figures.
     */
    private CropRecordHarvest mHarvest;
    /**
     * Money totals written in doInBackground and read on the UI thread; net = gross - cost, e.g.
     * gross 50000 and cost 32000 give net 18000.
     */
    private double mTotalCost, mGrossIncome, mNetIncome;

    // Fragment construction method. Function as a static constructor. Note the ff:
    // - Fragment constructor must be empty or
    // - The data passed to the fragment must be persistent (i.e. persistent ID)
    public static CropRecordSummaryFragment newInstance(Crop crop) {
        // Only the crop's id is stored, so the crop must already have a database id; the fragment
        // reloads it by that id.
        CropRecordSummaryFragment fragment = new CropRecordSummaryFragment();
        Bundle args = new Bundle();
        // Stored as a long so onCreate can pass it straight to Crop.get.
        args.putLong(ARG_CROP, crop.getId());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are only set by newInstance; without them mCrop stays unset.
        if (getArguments() != null) {
            mCrop = Crop.get(getArguments().getLong(ARG_CROP));
        }
        // Totals start at zero and are overwritten when a background task runs.
        mTotalCost = 0;
        mGrossIncome = 0;
        mNetIncome = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Create the main container for the Crop Records - with Vertical orientation
        mList = new LinearLayout(getContext());
        // Vertical so the cards stack top to bottom in the order onPostExecute adds them.
        mList.setOrientation(LinearLayout.VERTICAL);

        // Load the list of records
        new LoadRecords().execute();

        // Returned empty; the cards appear only after LoadRecords finishes, so the screen starts
        // blank.
        return mList;
    }

    /**
     * Reads all record groups in the background, then inflates the cards on the UI thread; it
     * writes the same fields that ReportGenerator later reloads.
     */
    private class LoadRecords extends AsyncTask<Void, Void, Void> {

        /**
         * Loads the crop records.
         * @return Void
         */
        @Override
        protected Void doInBackground(Void... voids) {
            // Get Crop Record Entities
            mSeed = mCrop.getSeedSelection();
            // The codes passed here select the record group; the same code comes back as
            // recordActivity and picks the card's title and names.
            mLandPrep = mCrop.getRecord(1);
            mCropEst = mCrop.getRecord(2);
            mWater = mCrop.getRecord(4);
            mHarvestMan = mCrop.getRecord(6);
            mHarvest = mCrop.getHarvest();
            // Codes 3 and 5 are the multi-detail groups handled by inflateCropRecordMulti.
            mNutrient = mCrop.getRecordMulti(3);
            mPest = mCrop.getRecordMulti(5);
            mTotalCost = mCrop.getTotalCost();
            // Gross comes from the harvest record; net is derived from it and the crop's total
            // cost.
            mGrossIncome = mHarvest.getGross();
            mNetIncome = mGrossIncome - mTotalCost;
            return null;
        }

        /**
         * Displays the crop records.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            // Card order is fixed: seed, land preparation, crop establishment, fertilizer,
            // irrigation, pests, harvest management, then harvest.
            super.onPostExecute(aVoid);
            mList.addView(inflateCropRecordSeed());
            // Empty groups are skipped because the inflate methods read records.get(0) to choose
            // the title, which throws on an empty list.
            if (!mLandPrep.isEmpty()) mList.addView(inflateCropRecord(mLandPrep, null));
            if (!mCropEst.isEmpty()) mList.addView(inflateCropRecord(mCropEst, null));
            if (!mNutrient.isEmpty()) mList.addView(inflateCropRecordMulti(mNutrient, null));
            if (!mWater.isEmpty()) mList.addView(inflateCropRecord(mWater, null));
            if (!mPest.isEmpty()) mList.addView(inflateCropRecordMulti(mPest, null));
            if (!mHarvestMan.isEmpty()) mList.addView(inflateCropRecord(mHarvestMan, null));
            // The seed and harvest cards are added whether or not any records exist.
            mList.addView(inflateCropRecordHarvest());

            // The report button is built in code and appended under the last harvest card.
            Button bReport = new Button(getActivity());
            bReport.setText(getString(R.string.text_generate_report));

            // The tint goes through ViewCompat so the green background also applies on older
            // platform versions.
            ViewCompat.setBackgroundTintList(bReport, ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.green)));

            bReport.setOnClickListener(v -> {
                // Without the storage permission, this click only requests it (runtime requests
                // exist from M on, request code 11) and ends; the report starts only on a click
                // made once permission is granted.
                if ((ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        != PackageManager.PERMISSION_GRANTED) {
                    // Ask user for permission
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 11);
                } else {
                    // ReportGenerator reloads every field before writing HTML, so the report
                    // reflects current stored data rather than what the screen loaded.
                    new ReportGenerator().execute();
                }
            });

            bReport.setTextColor(Color.WHITE);
            // Placed before the new-season card, which is appended last and only for crops with
            // active == 1.
            mList.addView(bReport);

            // Add button for new season if the Crop to be remade for the next season,
            // if it is still active
            if (mCrop.active == 1) mList.addView(inflateNewSeasonButton());
        }
    }

    /**
     * Inflates the view for the Crop Record Seed.
     * @return Card View
     */
    private CardView inflateCropRecordSeed() {
        // Instantiate the layout
        final CardView mContainer = (CardView) LayoutInflater.from(getContext()).inflate(R.layout.container_crop_record_seed_display, mList, false);

        // Get views
        TextView variety = (TextView)mContainer.findViewById(R.id.text_variety_name),
                weight = (TextView)mContainer.findViewById(R.id.text_weight),
                date = (TextView)mContainer.findViewById(R.id.text_created),
                amount = (TextView)mContainer.findViewById(R.id.text_amount),
                source = (TextView)mContainer.findViewById(R.id.text_source);


        // Fill up the views with seed data
        variety.setText(mSeed.getVariety() == null || mSeed.getVariety().equals("") ?
                getString(R.string.message_not_set) : mSeed.getVariety());
        // Weight is shown as the formatted number followed by the kilogram unit string, with no
        // separator.
        weight.setText(String.format("%s%s", CropRecord.formatAmount(mSeed.weight),
                getResources().getString(R.string.unit_kg)));
        // Without a stored date, the not-set message is shown instead of a formatted date.
        date.setText(mSeed.date != null ? DateHelper.calToString(DateHelper.dateToCalendar(mSeed.date)) : getString(R.string.message_not_set));
        amount.setText(CropRecord.formatAmountCurrency(mSeed.amount));
        // Null and empty sources both show the not-set message, as the variety does above.
        source.setText(mSeed.source == null || mSeed.source.equals("") ?
                getString(R.string.message_not_set) : mSeed.source);

        // Add event listener
        createEvent(SeedSelectionActivity.class, mContainer);

        // The card is returned unattached; the caller adds it to mList.
        return mContainer;
    }

    /**
     * Inflates the card for Crop Records.
     * @param records Crop Records
     * @param content Report content to append to, or null
     * @return Card View
     */
    private CardView inflateCropRecord(List<CropRecord> records, StringBuilder content) {
        // Inflated with mList as parent but not attached, so layout params apply while the caller
        // decides whether to add it; in the report path the card is built and then discarded.
        final CardView mContainer = (CardView) LayoutInflater.from(getContext()).
                inflate(R.layout.container_crop_record_display, mList, false);
        // Reuses the variety text view of the shared layout as the card title.
        TextView title = (TextView)mContainer.findViewById(R.id.text_variety); // Using variety textview, a hack
        TextView total = (TextView)mContainer.findViewById(R.id.text_total_cost);

        // Activity names, title and sub-activity of the record type
        String[] activities = {null};
        // Stays null for any code outside the switch; otherwise it is the activity the card opens
        // through createEvent.
        Class activity = null;
        int resTitle = 0;

        // Process the type
        switch (records.get(0).recordActivity) {
            // The group's type comes from the first record, since each list is loaded by one
            // getRecord(code) call.
            case 1:
                resTitle = R.string.label_land_preparation;
                activities = getResources().getStringArray(R.array.land_preparation_activities);
                activity = LandPreparationActivity.class;
                break;
            case 2:
                resTitle = R.string.label_crop_establishment;
                // Names depend on the crop's planting method: planting == 1 picks the
                // direct-seeded list, any other value the transplanted list.
                activities = getResources().getStringArray(records.get(0).crop.getSeedSelection().planting == 1 ?
                        R.array.crop_establishment_direct_seeded_activities : R.array.crop_establishment_transplanted_activities);
                activity = CropEstablishmentActivity.class;
                break;
            case 4:
                resTitle = R.string.label_irrigation;
                activities = getResources().getStringArray(R.array.irrigation_types);
                activity = IrrigationActivity.class;
                break;
            case 6:
                resTitle = R.string.label_harvest_management;
                activities = getResources().getStringArray(R.array.harvest_management_types);
                activity = HarvestManagementActivity.class;
                break;
        }

        // resTitle is set by every case in the switch; it stays 0 only for codes outside it.
        title.setText(getResources().getString(resTitle));

        // Rows go into this table inside the card, one per record.
        TableLayout list = mContainer.findViewById(R.id.layout_record_holder);

        // With a builder, a heading and a three-column table header (Type, Date, Amount) open this
        // group's report section; the tbody opened here is closed after the loop.
        if (content != null) {
            content.append("<h3 style=\"margin: 8px 0 0 0;\">" + getResources().getString(resTitle) + "</h3>");
            content.append("<table style=\"width:100%; border: 1px solid black; border-collapse: collapse; padding: 0 4px 0 4px;\">" +
                    "<thead>\n" +
                    "<td style=\"border: 1px solid black; border-collapse: collapse; padding: 0 4px 0 4px;\">Type</td>" +
                    "<td style=\"border: 1px solid black; border-collapse: collapse; padding: 0 4px 0 4px;\">Date</td>" +
                    "<td style=\"border: 1px solid black; border-collapse: collapse; padding: 0 4px 0 4px;\">Amount</td>" +
                    "</thead>" +
                    "<tbody>");
        }

        // Running sum of the raw record amounts, shown once after the loop, both on the card and
        // in the report.
        double totalAmount = 0;
        for (CropRecord r : records) {
            // Rows are inflated without a parent and then added to the table below.
            TableRow row = (TableRow) LayoutInflater.from(getContext()).inflate(R.layout.row_container_crop_record_display, null, false);

            // Set property / content of Crop Record
            TextView name = row.findViewById(R.id.text_activity),
                    created = row.findViewById(R.id.text_created),
                    amount = row.findViewById(R.id.text_amount);

            // A digits-only activity is an index into the names array, e.g. "2" shows
            // activities[2]; any other text is free text shown as typed.
            name.setText(TextUtils.isDigitsOnly(r.activity) ? activities[Integer.parseInt(r.activity)] : r.activity);
            created.setText(DateHelper.calToString(DateHelper.dateToCalendar(r.date)));
            amount.setText(r.formatAmountCurrency());

            // Summed as raw doubles; formatting is applied only when the total is displayed.
            totalAmount += r.amount;

            // Each row is added to the card even in the report path, where the card itself is
            // thrown away.
            list.addView(row);

            // The report row reuses name.getText(), so the PDF shows the same resolved name as the
            // card.
            if (content != null) {
                content.append("<tr>\n" +
                                "<td style=\"border: 1px solid black; border-collapse: collapse; padding: 0 4px 0 4px\">\n" + name.getText() +
                                "</td><td style=\"border: 1px solid black; border-collapse: collapse; padding: 0 4px 0 4px\">" + DateHelper.calToString(DateHelper.dateToCalendar(r.date)) +
                                "</td><td style=\"border: 1px solid black; border-collapse: collapse; padding: 0 4px 0 4px\">" + r.formatAmountCurrency() +
                                "</td></tr>");
            }
        }

        // Total label spans the Type and Date columns so the sum lines up under Amount, and the
        // table is closed here.
        if (content != null) {
            content.append("<tr><th style=\"border: 1px solid black; border-collapse: collapse; text-align: left; padding: 0 4px 0 4px;\" colspan=2>Total</th>" +
                    "<th style=\"border: 1px solid black; border-collapse: collapse; text-align: left; padding: 0 4px 0 4px;\">" + CropRecord.formatAmountCurrency(totalAmount) + "</th></tr>" +
                    "</tbody></table>");
        }

        // Set after the loop, once every amount is summed.
        total.setText(CropRecord.formatAmountCurrency(totalAmount));

        // Add event listener
        createEvent(activity, mContainer);

        // Returned unattached; onPostExecute adds it, ReportGenerator ignores it.
        return mContainer;
    }

    /**
     * Inflates the card for Crop Records of multiple detail.
     * @param records Crop Records
     * @param content Report content to append to, or null
     * @return Card View
     */
    private CardView inflateCropRecordMulti(List<CropRecordMulti> records, StringBuilder content) {
        // Instantiate the layout
        final CardView mContainer = (CardView) LayoutInflater.from(getContext()).inflate(R.layout.container_crop_record_multi_display, mList, false);
        // Same title trick as the single-detail card: the variety text view holds the group title.
        TextView title = (TextView)mContainer.findViewById(R.id.text_variety); // Using variety textview, a hack
        TextView total = (TextView)mContainer.findViewById(R.id.text_total_cost);

        // Activity names, title and sub-activity of the record type
        String[] activities = {null};
        // Chosen by the switch below and passed to createEvent for the card's click.
        Class activity = null;
        int resTitle = 0;

        // Only codes 3 and 5 are handled; the group type comes from the first record.
        switch (records.get(0).recordActivity) {
            // Fertilizer records, code 3.
            case 3:
                resTitle = R.string.label_fertilizer;
                activities = getResources().getStringArray(R.array.fertilizer_types);
                activity = FertilizerActivity.class;
                break;
            case 5:
                resTitle = R.string.label_pests_diseases_management;
                activities = getResources().getStringArray(R.array.p_and_d_management_types);
                activity = PestDiseaseActivity.class;
                break;
        }
        // Title is resolved after the switch, which sets resTitle for both handled codes.
        title.setText(getResources().getString(resTitle));

        // Table inside the card receiving one five-column row per record.
        TableLayout list = mContainer.findViewById(R.id.layout_record_holder);
        // Report table for this group has five columns: Type, Date, Rate, Price, Amount.
        if (content != null) {
            content.append("<h3 style=\"margin: 8px 0 0 0;\">" + getResources().getString(resTitle) + "</h3>");
            content.append("<table style=\"width:100%; border: 1px solid black; border-collapse: collapse; padding: 0 4px 0 4px\">" +
                    "<thead>\n" +
                    "<td style=\"border: 1px solid black; border-collapse: collapse; padding: 0 4px 0 4px;\">Type</td>" +
                    "<td style=\"border: 1px solid black; border-collapse: collapse; padding: 0 4px 0 4px;\">Date</td>" +
                    "<td style=\"border: 1px solid black; border-collapse: collapse; padding: 0 4px 0 4px;\">Rate</td>" +
                    "<td style=\"border: 1px solid black; border-collapse: collapse; padding: 0 4px 0 4px;\">Price</td>" +
                    "<td style=\"border: 1px solid black; border-collapse: collapse; padding: 0 4px 0 4px;\">Amount</td>" +
                    "</thead>" +
                    "<tbody>");
        }

        // Sum of each record's stored amount, shown once after the loop.
        double totalAmount = 0;
        for (CropRecordMulti r : records) {
            // Multi rows use their own layout with rate and price cells.
            TableRow row = (TableRow) LayoutInflater.from(getContext()).inflate(R.layout.row_container_crop_record_multi_display, null, false);

            // Set property / content of Crop Record
            TextView name = row.findViewById(R.id.text_activity),
                    created = row.findViewById(R.id.text_created),
                    weight = row.findViewById(R.id.text_weight),
                    price = row.findViewById(R.id.text_price),
                    amount = row.findViewById(R.id.text_amount);

            // Digits-only activity indexes the names array; other text is shown as typed.
            name.setText(TextUtils.isDigitsOnly(r.activity) ? activities[Integer.parseInt(r.activity)] : r.activity);
            created.setText(DateHelper.calToString(DateHelper.dateToCalendar(r.date)));
            amount.setText(CropRecord.formatAmountCurrency(r.amount));
            // Rate shows the formatted weight followed by the record's own unit, with no
            // separator.
            weight.setText(CropRecord.formatAmount(r.weight) + r.unit);
            price.setText(CropRecord.formatAmountCurrency(r.price));

            // The stored amount is summed as is; rate and price are not multiplied here.
            totalAmount += r.amount;

            // Added to the card's table in both the screen and the report path.
            list.addView(row);

            // Report row mirrors the card row cell for cell, using the resolved name from the
            // view.
            if (content != null) {
                content.append("<tr>\n" +
                                "<td style=\"border: 1px solid black; border-collapse: collapse; padding: 0 4px 0 4px;\">\n" + name.getText() +
                                "</td><td style=\"border: 1px solid black; border-collapse: collapse; padding: 0 4px 0 4px;\">" + DateHelper.calToString(DateHelper.dateToCalendar(r.date)) +
                                "</td><td style=\"border: 1px solid black; border-collapse: collapse; padding: 0 4px 0 4px;\">" + CropRecord.formatAmount(r.weight) + r.unit +
                                "</td><td style=\"border: 1px solid black; border-collapse: collapse; padding: 0 4px 0 4px;\">" + CropRecord.formatAmountCurrency(r.price) +
                                "</td><td style=\"border: 1px solid black; border-collapse: collapse; padding: 0 4px 0 4px\">" + CropRecord.formatAmountCurrency(r.amount) +
                                "</td></tr>");
            }
        }

        // Shown on the card after all amounts are summed.
        total.setText(CropRecord.formatAmountCurrency(totalAmount));

        // Total label spans the first four columns so the sum sits under Amount, then the table is
        // closed.
        if (content != null)
            content.append("<tr><th style=\"border: 1px solid black; border-collapse: collapse; text-align: left; padding: 0 4px 0 4px;\" colspan=4>Total</th>" +
                    "<th style=\"border: 1px solid black; border-collapse: collapse; text-align: left; padding: 0 4px 0 4px\">" + CropRecord.formatAmountCurrency(totalAmount) + "</th></tr></tbody></table>");

        // Add event listener
        createEvent(activity, mContainer);

        // Returned unattached; only onPostExecute adds it to mList.
        return mContainer;
    }

    /**
     * Inflates the card for the harvest and the cost and return.
     * @return Card View
     */
    private CardView inflateCropRecordHarvest() {
        // Instantiate the layout
        final CardView mContainer = (CardView) LayoutInflater.from(getContext()).inflate(R.layout.container_crop_record_harvest_display, mList, false);

        // All values below come from the harvest record and the totals computed in the background
        // task.
        TextView amount = (TextView)mContainer.findViewById(R.id.text_total_cost),
                percentageShare = (TextView)mContainer.findViewById(R.id.text_percentage_share),
                paddyRice = (TextView)mContainer.findViewById(R.id.text_paddy_rice),
                weightPerCavan = (TextView)mContainer.findViewById(R.id.text_weight_per_cav),
                marketPrice = (TextView)mContainer.findViewById(R.id.text_market_price),
                grossIncome = (TextView)mContainer.findViewById(R.id.text_gross_income),
                netIncome = (TextView)mContainer.findViewById(R.id.text_net_income);

        // Update UI elements
        amount.setText(CropRecord.formatAmountCurrency(mTotalCost));
        // Percentage share and paddy rice are shown as plain formatted numbers without a unit.
        percentageShare.setText(CropRecord.formatAmount(mHarvest.percentageShare));
        paddyRice.setText(CropRecord.formatAmount(mHarvest.paddyRice));
        // Weight per cavan gets the kilogram unit appended, like the seed weight.
        weightPerCavan.setText(String.format("%s%s", CropRecord.formatAmount(mHarvest.weightPerCavan),
                getResources().getString(R.string.unit_kg)));
        // Market price is formatted as currency like the totals below it.
        marketPrice.setText(CropRecord.formatAmountCurrency(mHarvest.marketPrice));
        // Gross and net come from the fields, not recomputed here, so they match what
        // doInBackground derived.
        grossIncome.setText(CropRecord.formatAmountCurrency(mGrossIncome));
        netIncome.setText(CropRecord.formatAmountCurrency(mNetIncome));

        // Add event listener
        createEvent(HarvestActivity.class, mContainer);

        // The harvest card opens HarvestActivity, which createEvent gives the fallback harvest
        // icon.
        return mContainer;
    }

    /**
     * Inflates and returns the card used for finishing the current cropping season
     * @return Card View
     */
    private CardView inflateNewSeasonButton() {
        // Inflate the new season card
        final CardView mContainer = (CardView) LayoutInflater.from(getContext()).inflate(R.layout.container_new_crop_season, mList, false);

        // Title text is built from the crop's season, year and name below.
        TextView title = mContainer.findViewById(R.id.text_season_end_title);
        // Both buttons share one listener, which tells them apart by view id.
        Button bReuse = mContainer.findViewById(R.id.btn_reuse),
                bNoReuse = mContainer.findViewById(R.id.btn_no_reuse);

        // Set the texts
        title.setText("Finish " + mCrop.season + " Season " +
                mCrop.year + " for " + mCrop.name + "?");

        // Make the button fire up a confirmation dialog
        View.OnClickListener l = v -> {
            // Entry 0 fills the "for %s season" slot and entry 1 the following slot of the
            // confirmation text.
            ArrayList<String> nextCropping = mCrop.computeNextCropping();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The two messages differ only in "re-use" versus "remove", chosen by which button was
            // tapped.
            String msg = v.getId() == R.id.btn_reuse ?
                    String.format("Finish %s %s %s and re-use %s for %s season %s? ",
                            mCrop.season, getString(R.string.label_season), mCrop.year,
                            mCrop.name, nextCropping.get(0), nextCropping.get(1)) :
                    String.format("Finish %s %s %s and remove %s for %s season %s? ",
                            mCrop.season, getString(R.string.label_season), mCrop.year,
                            mCrop.name, nextCropping.get(0), nextCropping.get(1));

            // Not cancelable, so the dialog closes only through Yes or Cancel.
            builder.setMessage(msg + getString(R.string.text_sub_plot_info))
                    .setCancelable(false)
                    .setPositiveButton("Yes", (dialog, id) -> {
                        // Block the back button
                        ((CropRecordActivity) getActivity()).setBackable(false);

                        // Deactivation is delayed so that it can still be undone
                        Handler h = new Handler();
                        // Runs the actual finish after the delay; until then the crop is unchanged
                        // and the undo action can cancel it.
                        Runnable r = () -> {
                            // Flag the crop as inactive
                            mCrop.active = 0;
                            // Saved locally before syncing, so the inactive flag is stored even if
                            // the sync cannot reach the network.
                            mCrop.save();


                            // Sync the crop to the Firebase Firestore
                            FirestoreSync.getInstance().addCrop(mCrop, mCrop.farm,
                                    false, NetworkUtils.isNetworkAvailable(getActivity()));

                            // The new stack starts at the farm's crop list with the old task
                            // cleared, so Back from the next screen returns to that list.
                            TaskStackBuilder stackBuilder = TaskStackBuilder.create(getActivity()).
                                    addNextIntent(new Intent(getActivity(), CropActivity.class).
                                            putExtra(getString(R.string.TAG_FARM), mCrop.farm.getId()).
                                            setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));

                            // Re-use clones the crop and opens RecordActivity for the clone; the
                            // other path opens the finished crop's history view.
                            if (v.getId() == R.id.btn_reuse) {
                                // Clone the crop for reuse
                                Crop cloned = mCrop.clone();

                                // Pass it to the Record Activity for new cropping season creation
                                stackBuilder.addNextIntent(new Intent(getActivity(), RecordActivity.class).
                                        putExtra(getString(R.string.TAG_CROP), cloned.getId())).
                                        startActivities();

                                // Uses the application context, which stays valid while the
                                // current activities are being replaced.
                                Toast.makeText(Application.appContext, "Cropping season created", Toast.LENGTH_SHORT).show();
                            }
                            else {
                                // The history view receives the finished crop's own id, not a
                                // clone.
                                stackBuilder.addNextIntent(new Intent(getActivity(), CropHistoryViewActivity.class).
                                        putExtra(getString(R.string.TAG_CROP), mCrop.getId())).
                                        startActivities();
                                // Shown with the application context, as in the re-use branch.
                                Toast.makeText(Application.appContext, "Cropping season finished", Toast.LENGTH_SHORT).show();
                            }
                        };

                        // A two-second window in which the undo action can still cancel the
                        // deactivation.
                        h.postDelayed(r, 2000);

                        // The undo action restores the back button and removes the pending
                        // runnable; tapped after the runnable has run, it has nothing left to
                        // cancel.
                        Snackbar s = Snackbar.make(mList, getString(R.string.prompt_crop_deactivated),
                                Snackbar.LENGTH_SHORT).setAction(getString(R.string.action_undo), ignored -> {
                                    ((CropRecordActivity) getActivity()).setBackable(true);
                                    // Removes only this runnable, so the crop stays active and no
                                    // navigation happens.
                                    h.removeCallbacks(r);
                        });

                        // Applies the success colouring before the Snackbar is shown.
                        ColoredSnackbar.successSnackbar(s, getContext());

                        // Shown after the runnable is queued, so the undo window and the delay
                        // start together.
                        s.show();
                    })
                    .setNegativeButton("Cancel", (dialog, id) -> dialog.dismiss()).create().show();
        };

        // The shared listener reads v.getId() both when building the message and when choosing the
        // branch after the delay.
        bReuse.setOnClickListener(l);
        bNoReuse.setOnClickListener(l);

        // Returned unattached; added last to mList, and only for active crops.
        return mContainer;
    }

    /**
     * Calls the Crop Records for creation and summary viewing.
     * @param aClass Crop Record Subactivity
     * @param container Card View Container
     */
    private void createEvent(Class aClass, CardView container) {
        // Icon is chosen by activity class; any class not listed, including HarvestActivity, gets
        // the harvest icon.
        int res = aClass.equals(SeedSelectionActivity.class) ? R.drawable.ic_seeds :
                aClass.equals(LandPreparationActivity.class) ? R.drawable.ic_land_prep :
                        aClass.equals(CropEstablishmentActivity.class) ? R.drawable.ic_crop_est :
                                aClass.equals(FertilizerActivity.class) ? R.drawable.ic_nutrient_mgt :
                                        aClass.equals(IrrigationActivity.class) ? R.drawable.ic_irrigation :
                                                aClass.equals(PestDiseaseActivity.class) ? R.drawable.ic_pest_mgt :
                                                        aClass.equals(HarvestManagementActivity.class) ? R.drawable.ic_harvest_mgt :
                                                                R.drawable.ic_harvest;

        // Each tap opens the activity for this crop, passing the crop id, a backOnBack flag and
        // the icon resource.
        container.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), aClass);
            intent.putExtra(getString(R.string.TAG_CROP), mCrop.getId());
            intent.putExtra("backOnBack", true);
            intent.putExtra("image", res);
            // Started through the host activity with request code 444, so the result goes to the
            // activity, not to this fragment.
            getActivity().startActivityForResult(intent, 444);
        });
    }

    /**
     * Reloads the shared fields in the background, then builds the HTML report on the UI thread
     * and hands it to the PDF generator.
     */
    private class ReportGenerator extends AsyncTask<Void, Void, Void> {

        /**
         * Loads the crop records.
         * @return Void
         */
        @Override
        protected Void doInBackground(Void... voids) {
            // Get Crop Record Entities
            mSeed = mCrop.getSeedSelection();
            // Same loading steps as LoadRecords, so the report uses freshly read data even if the
            // screen is stale.
            mLandPrep = mCrop.getRecord(1);
            mCropEst = mCrop.getRecord(2);
            mWater = mCrop.getRecord(4);
            mHarvestMan = mCrop.getRecord(6);
            mHarvest = mCrop.getHarvest();
            mNutrient = mCrop.getRecordMulti(3);
            mPest = mCrop.getRecordMulti(5);
            mTotalCost = mCrop.getTotalCost();
            // Net is derived again from the reloaded harvest and total cost.
            mGrossIncome = mHarvest.getGross();
            mNetIncome = mGrossIncome - mTotalCost;
            return null;
        }

        /**
         * Builds the report content and creates the PDF report.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread, as the inflate methods it calls below need.
            super.onPostExecute(aVoid);

            // Receives the whole HTML document section by section, in screen order.
            StringBuilder content = new StringBuilder();
            // Header shows crop name, season, year and farm, the current date, and a logo whose
            // relative path resolves against the asset base URL set below.
            content.append("<table style=\"width:100%;\"><tr><td style=\"margin:0\"><h2 style=\"margin:0\">" + mCrop.name + " (" + mCrop.season + " Season " + mCrop.year + ")</h2>" +
                    "<h3 style=\"margin:0\">" + mCrop.farm.name + "</h3>" +
                    "</td><td style=\"text-align: right\" rowspan=2><img src=\"img/ic_agridoc.png\" style=\"width:100px\"/></td></tr><tr><td style=\"text-align: left\"><em> Date Generated: " + DateHelper.calToString(Calendar.getInstance()) +
                    "</em></td></tr></table><div style=\"width:100%; margin-top: 10px\">");
            // Seed section mirrors the seed card, with the same not-set fallbacks for variety,
            // date and source.
            content.append("<table style=\"width:100%\"><tr><td>Variety: <strong>" + (mSeed.getVariety() == null || mSeed.getVariety().equals("") ?
                    getString(R.string.message_not_set) : mSeed.getVariety()) + "</strong></td><td style=\"text-align: end\">Date Acquired: <strong>" +
                    (mSeed.date != null ? DateHelper.calToString(DateHelper.dateToCalendar(mSeed.date)) : getString(R.string.message_not_set)) + "</strong></td></tr>" +
                    "<tr><td>Weight: <strong>" + String.format("%s%s", CropRecord.formatAmount(mSeed.weight),
                    getResources().getString(R.string.unit_kg)) + "</strong></td><td style=\"text-align: end\">Amount: <strong>" + CropRecord.formatAmountCurrency(mSeed.amount)
                    + "</strong></td></tr>" +
                    "<tr><td>Source: <strong>" + (mSeed.source == null || mSeed.source.equals("") ?
                    getString(R.string.message_not_set) : mSeed.source) +
                    "</strong></td><td></td></tr></table>");

            // Same order and empty-group skipping as the screen; the returned cards are discarded
            // and only the appended HTML is kept.
            if (!mLandPrep.isEmpty()) inflateCropRecord(mLandPrep, content);
            if (!mCropEst.isEmpty()) inflateCropRecord(mCropEst, content);
            if (!mNutrient.isEmpty()) inflateCropRecordMulti(mNutrient, content);
            if (!mWater.isEmpty()) inflateCropRecord(mWater, content);
            if (!mPest.isEmpty()) inflateCropRecordMulti(mPest, content);
            if (!mHarvestMan.isEmpty()) inflateCropRecord(mHarvestMan, content);

            // Cost-and-return section mirrors the harvest card, using the totals computed in
            // doInBackground.
            content.append("<h3 style=\"margin: 8px 0 0 0;\">Cost and Return</h3>" +
                        "<table style=\"width:100%\">" +
                            "<tr><td>Harvested Palay: <strong>" + CropRecord.formatAmount(mHarvest.paddyRice) + "</strong></td>\n" +
                            "<td style=\"text-align: end\">Percentage Share: <strong>" + CropRecord.formatAmount(mHarvest.percentageShare) + "</strong></td></tr>" +
                            "<tr><td>Weight per cavan: <strong>" + String.format("%s%s", CropRecord.formatAmount(mHarvest.weightPerCavan),
                                    getResources().getString(R.string.unit_kg)) + "</strong></td><td style=\"text-align: end\">Market Price: <strong>" + CropRecord.formatAmountCurrency(mHarvest.marketPrice) + "</strong></td></tr>" +
                            "<tr><td>GROSS INCOME: <strong>" + CropRecord.formatAmountCurrency(mGrossIncome) + "</strong></td><td style=\"text-align: end\">TOTAL COST: <strong>" + CropRecord.formatAmountCurrency(mTotalCost) + "</strong></td></tr>" +
                        "<tr><td colspan=2 style=\"text-align:left;\">NET INCOME: <strong>" + CropRecord.formatAmountCurrency(mNetIncome) + "</strong></td></tr></table>");


            // Writes report.pdf under a reports folder in external storage and opens the print
            // dialog; the callbacks report the outcome with a toast.
            new CreatePdf(getContext())
                    .setPdfName("report.pdf")
                    .openPrintDialog(true)
                    .setContentBaseUrl("file:///android_asset/")
                    .setContent(content.toString())
                    .setFilePath(Environment.getExternalStorageDirectory().getAbsolutePath() + "/reports")
                    .setCallbackListener(new CreatePdf.PdfCallbackListener() {
                        // Failure message from the generator is ignored; only a fixed toast is
                        // shown.
                        @Override
                        public void onFailure(@NotNull String s) {
                            // getActivity() is the toast context, so the toast needs the fragment
                            // still attached.
                            Toast.makeText(getActivity(), "Failed to save report", Toast.LENGTH_SHORT).show();
                        }

                        // Success toast names only the folder, not the full file path.
                        @Override
                        public void onSuccess(@NotNull String s) {
                            // The path argument from the generator is not shown to the user.
                            Toast.makeText(getActivity(), "Report saved at reports", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .create();
        }
    }
}
