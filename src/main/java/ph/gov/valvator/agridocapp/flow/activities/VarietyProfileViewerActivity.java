/*
 * Shows a searchable list of seed varieties beside a detail panel that is rebuilt from scratch
 * whenever the selected seed changes. onCreate inflates the content into the drawer's content
 * area, wires the adapter to the list, selects the first seed and calls showData. A list tap or a
 * search submit replaces mSelectedSeed and calls showData again, while typing in the search box
 * only filters the list. showData clears mHolder and appends up to two growing-method cards, a
 * resistance table with its legend and an "others" card, or a no-data message when none of them
 * qualify.
 */
package ph.gov.valvator.agridocapp.flow.activities;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.flow.views.adapters.MySeedRecyclerViewAdapter;
import ph.gov.valvator.agridocapp.flow.views.widgets.StickyHeader;
import ph.gov.valvator.agridocapp.flow.views.widgets.VarietyDataItem;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecord;
import ph.gov.valvator.agridocapp.sources.db.models.Seed;
import ph.gov.valvator.agridocapp.sources.db.models.SeedData;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Activity for showing Variety Profile
 */

public class VarietyProfileViewerActivity extends NavDrawerActivity implements
        SearchView.OnQueryTextListener,
        MySeedRecyclerViewAdapter.OnListInteractionListener {

    /**
     * Supplies the seed list, applies search filtering and picks the first visible seed for the
     * initial and submitted selections.
     */
    private MySeedRecyclerViewAdapter mRecyclerViewAdapter;
    /**
     * Detail container that showData empties and refills; the inflate helpers also pass it as the
     * parent so layout params resolve.
     */
    private LinearLayout mHolder;

    /**
     * Seed whose details are shown; null means nothing is selected, and showData checks this
     * before any helper dereferences it.
     */
    private Seed mSelectedSeed;

    /**
     * Builds one card for a single SeedData, but only when all four values are positive; for
     * example averageYield 4.5 with days 0 returns null, and showData then adds no card for that
     * type.
     */
    private CardView inflateVarietyData(SeedData seedData) {
        if (!(seedData.averageYield > 0 && seedData.maximumYield > 0 &&
                seedData.days > 0 && seedData.plantHeight > 0)) {
            return null;
        }
        CardView cardView = (CardView) LayoutInflater.from(this).inflate(R.layout.card_variety_data_type, mHolder, false);
        LinearLayout sectionData = (LinearLayout) cardView.findViewById(R.id.section_data);
        TextView textTitle = (TextView) cardView.findViewById(R.id.text_title);
        // Type 1 is titled Transplanted and type 2 Direct-Seeded; any other type keeps whatever
        // title the layout defines.
        switch (seedData.type) {
            case 1:
                textTitle.setText("Transplanted");
                break;
            case 2:
                textTitle.setText("Direct-Seeded");
                break;
        }
        if (seedData.averageYield > 0) {
            VarietyDataItem item = new VarietyDataItem(this);
            // Yields and days are shown with String.valueOf, while plant height goes through
            // CropRecord.formatAmount.
            item.setValue(String.valueOf(seedData.averageYield));
            item.setUnit("t/h");
            item.setKey("Average Yield");
            sectionData.addView(item);
        }
        if (seedData.maximumYield > 0) {
            VarietyDataItem item = new VarietyDataItem(this);
            item.setValue(String.valueOf(seedData.maximumYield));
            item.setUnit("t/h");
            item.setKey("Maximum Yield");
            sectionData.addView(item);
        }
        if (seedData.days > 0) {
            VarietyDataItem item = new VarietyDataItem(this);
            item.setValue(String.valueOf(seedData.days));
            // The maturity unit follows the growing method, DAT for type 1 and DAS for type 2;
            // other types leave the unit unset.
            switch (seedData.type) {
                case 1:
                    item.setUnit("DAT");
                    break;
                case 2:
                    item.setUnit("DAS");
                    break;
            }
            item.setKey("Maturity");
            sectionData.addView(item);
        }
        if (seedData.plantHeight > 0) {
            VarietyDataItem item = new VarietyDataItem(this);
            item.setValue(CropRecord.formatAmount(seedData.plantHeight));
            item.setUnit("cm");
            item.setKey("Average Height");
            sectionData.addView(item);
        }
        return cardView;
    }

    /**
     * Starts with the legend header row, then adds one row per non-null rating in a fixed order;
     * showData relies on the header always being the first child.
     */
    private TableLayout inflateVarietyDataGraph() {
        TableLayout tableLayout = new TableLayout(this);
        TableRow tableHeader = (TableRow) LayoutInflater.from(this).inflate(R.layout.item_variety_data_graph_legend, tableLayout, false);
        tableLayout.addView(tableHeader);
        if (mSelectedSeed.blast != null) {
            TableRow dataRow = inflateVarietyDataGraphRow(tableLayout, "Blast", mSelectedSeed.blast);
            tableLayout.addView(dataRow);
        }
        if (mSelectedSeed.blb != null) {
            TableRow dataRow = inflateVarietyDataGraphRow(tableLayout, "Bacterial Leaf Blight", mSelectedSeed.blb);
            tableLayout.addView(dataRow);
        }
        if (mSelectedSeed.tungro != null) {
            TableRow dataRow = inflateVarietyDataGraphRow(tableLayout, "Tungro", mSelectedSeed.tungro);
            tableLayout.addView(dataRow);
        }
        if (mSelectedSeed.bph != null) {
            TableRow dataRow = inflateVarietyDataGraphRow(tableLayout, "Brown Plant Hopper", mSelectedSeed.bph);
            tableLayout.addView(dataRow);
        }
        if (mSelectedSeed.glh != null) {
            TableRow dataRow = inflateVarietyDataGraphRow(tableLayout, "Green Leaf Hopper", mSelectedSeed.glh);
            tableLayout.addView(dataRow);
        }
        if (mSelectedSeed.sb != null) {
            TableRow dataRow = inflateVarietyDataGraphRow(tableLayout, "Stemborer", mSelectedSeed.sb);
            tableLayout.addView(dataRow);
        }
        return tableLayout;
    }

    /**
     * Splits the rating on "/" and marks every recognised code's column, so "MR/R" fills both the
     * MR and R cells and "S" fills only the S cell.
     */
    private TableRow inflateVarietyDataGraphRow(TableLayout tableLayout, String name, String codes) {
        int cellType = -1;
        TableRow dataRow = (TableRow) LayoutInflater.from(this).inflate(R.layout.item_variety_data_graph, tableLayout, false);
        TextView textName = (TextView) dataRow.findViewById(R.id.text_name);
        String[] matches = codes.split("/");
        for (String code : matches) {
            // cellType is reassigned on every pass, so an unknown code such as "X" yields -1 and
            // marks no cell instead of repeating the previous column.
            switch (code) {
                case "S":
                    cellType = 0;
                    break;
                case "MS":
                    cellType = 1;
                    break;
                case "I":
                    cellType = 2;
                    break;
                case "MR":
                    cellType = 3;
                    break;
                case "R":
                    cellType = 4;
                    break;
                default:
                    cellType = -1;
                    break;
            }
            TextView cellView = null;
            switch (cellType) {
                case 0:
                    cellView = (TextView) dataRow.findViewById(R.id.cell_s);
                    break;
                case 1:
                    cellView = (TextView) dataRow.findViewById(R.id.cell_ms);
                    break;
                case 2:
                    cellView = (TextView) dataRow.findViewById(R.id.cell_i);
                    break;
                case 3:
                    cellView = (TextView) dataRow.findViewById(R.id.cell_mr);
                    break;
                case 4:
                    cellView = (TextView) dataRow.findViewById(R.id.cell_r);
                    break;
            }
            if (cellView != null) {
                // Each marked cell gets the bundled DejaVu Sans font from assets and the U+2B24
                // large-circle character.
                cellView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/DejaVuSans.ttf"));
                cellView.setText("\u2B24");
            }
        }
        textName.setText(name);
        return dataRow;
    }

    /**
     * sectionData is passed only as the inflation parent for layout params; the caller is
     * responsible for adding the returned row.
     */
    private RelativeLayout inflateVarietyDataOtherItem(String key, String value, LinearLayout sectionData) {
        RelativeLayout other = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.item_variety_data_others, sectionData, false);
        TextView textValue = (TextView) other.findViewById(R.id.text_value);
        TextView textKey = (TextView) other.findViewById(R.id.text_key);
        textValue.setText(value);
        textKey.setText(key);
        return other;
    }

    /**
     * Returns a card only when milling, grain size and eating quality are all non-null; if any one
     * is null, no card is shown.
     */
    private CardView inflateVarietyDataOthers() {
        if (!(mSelectedSeed.milling != null && mSelectedSeed.grainSize != null && mSelectedSeed.eatingQuality != null)) {
            return null;
        }
        CardView cardView = (CardView) LayoutInflater.from(this).inflate(R.layout.card_variety_data_others, mHolder, false);
        LinearLayout sectionData = (LinearLayout) cardView.findViewById(R.id.section_data);
        if (mSelectedSeed.milling != null) {
            RelativeLayout other = inflateVarietyDataOtherItem("Milling Recovery", mSelectedSeed.milling, sectionData);
            sectionData.addView(other);
        }
        if (mSelectedSeed.grainSize != null) {
            RelativeLayout other = inflateVarietyDataOtherItem("Grain Size", mSelectedSeed.grainSize, sectionData);
            sectionData.addView(other);
        }
        if (mSelectedSeed.eatingQuality != null) {
            RelativeLayout other = inflateVarietyDataOtherItem("Eating Quality", mSelectedSeed.eatingQuality, sectionData);
            sectionData.addView(other);
        }
        return cardView;
    }

    /**
     * Removing all views first keeps repeated selections from stacking old details under new ones.
     */
    private void showData() {
        mHolder.removeAllViews();
        if (mSelectedSeed == null) {
            TextView textView = new TextView(this);
            textView.setText(R.string.prompt_none_selected);
            mHolder.addView(textView);
            return;
        }
        // found records whether any section was added, so the no-data message appears only when
        // every section was skipped.
        boolean found = false;
        // Growing-method codes 1 and 2 are queried in that order, so the transplanted card comes
        // before the direct-seeded card.
        SeedData seedData = mSelectedSeed.seedData(1);
        if (seedData != null) {
            CardView cardView = inflateVarietyData(seedData);
            if (cardView != null) {
                mHolder.addView(cardView);
                found = true;
            }
        }
        seedData = mSelectedSeed.seedData(2);
        if (seedData != null) {
            CardView cardView = inflateVarietyData(seedData);
            if (cardView != null) {
                mHolder.addView(cardView);
                found = true;
            }
        }
        TableLayout tableLayout = inflateVarietyDataGraph();
        // The header row is always present, so a count above 1 means at least one rating row
        // exists; a seed with no ratings shows no table and no legend.
        if (tableLayout.getChildCount() > 1) {
            mHolder.addView(tableLayout);
            TextView textLegend = new TextView(this);
            textLegend.setText(R.string.text_vpv_graph_legend);
            // The legend is shrunk to 9.5 sp so it reads as a caption under the table.
            textLegend.setTextSize(9.5f);
            mHolder.addView(textLegend);
            found = true;
        }
        // The others card comes last, after the table and legend.
        CardView cardView = inflateVarietyDataOthers();
        if (cardView != null) {
            mHolder.addView(cardView);
            found = true;
        }
        if (!found) {
            TextView textView = new TextView(this);
            textView.setText(getString(R.string.error_no_data));
            mHolder.addView(textView);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with Calligraphy lets font attributes in inflated layouts take
        // effect.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = getLayoutInflater();
        // The content is inflated into the contentArea supplied by NavDrawerActivity; this must
        // run before the findViewById calls below, or those views would not be found.
        inflater.inflate(R.layout.content_variety_profile_viewer, contentArea);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // The floating button is hidden because this screen has no action for it.
        fab.hide();
        drawer.setSelection(3L, false);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_list);
        mHolder = (LinearLayout) findViewById(R.id.main_holder);

        // The activity is passed as the adapter's interaction listener, so taps on list items
        // arrive at onListInteraction.
        mRecyclerViewAdapter = new MySeedRecyclerViewAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mRecyclerViewAdapter);
        // StickyHeader receives both the list and the adapter so it can draw headers for the
        // adapter's items.
        recyclerView.addItemDecoration(new StickyHeader(recyclerView, mRecyclerViewAdapter));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        // When selectFirst returns null, showData shows the none-selected prompt instead of
        // details.
        mSelectedSeed = mRecyclerViewAdapter.selectFirst();
        showData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);

        // The search action view reports text changes and submits back to this activity.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public void onListInteraction(Seed seed) {
        // Replaces the shared selection and rebuilds the panel; onQueryTextSubmit also routes
        // through here.
        mSelectedSeed = seed;
        showData();
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing only filters the list and leaves the selection unchanged, so the panel keeps
        // showing the previous seed.
        mRecyclerViewAdapter.filter(newText);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        mRecyclerViewAdapter.filter(query);
        // After filtering, the first remaining seed becomes the selection, or null if nothing
        // matches, which shows the none-selected prompt.
        Seed selectedSeed = mRecyclerViewAdapter.selectFirst();
        onListInteraction(selectedSeed);
        return true;
    }

}
