/*
 * Robolectric test of the farm history screen. It seeds one farm with plots across seasons and
 * years, plus an unrelated farm, and opens history from the crop screen's menu. It then checks the
 * title, the year and season pickers, the map polygons, and the hand-off to a past plot's records.
 * The helpers farm, crop, open, row and map come from the statically imported crop screen test.
 */
package ph.gov.valvator.agridocapp.flow.activities;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;
import java.util.List;

import ph.gov.valvator.agridocapp.AppLauncher;
import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.sources.db.models.Crop;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecord;
import ph.gov.valvator.agridocapp.sources.db.models.Farm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ph.gov.valvator.agridocapp.flow.activities.CropActivityTest.*;

@RunWith(RobolectricTestRunner.class)
public class FarmHistoryActivityTest {

    /**
     * Clicks a selector card, drains the looper, and returns the dialog the click showed.
     */
    private static AlertDialog pick(FarmHistoryActivity history, int card) {
        history.findViewById(card).performClick();
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void historyShowsPastPlotsBySeasonAndYearAndOpensTheirRecords() throws Exception {
        AppLauncher.Background background = new AppLauncher.Background();
        Farm farm = farm(true);
        Crop dry = crop(farm, "North plot", "Dry", 2025, 0);
        // The dry 2025 plot is made one second older and saved again before its land preparation
        // record is attached.
        dry.createdAt = new Date(dry.createdAt.getTime() - 1000);
        dry.save();
        CropRecord tillage = new CropRecord(CropRecord.LAND_PREPARATION);
        tillage.crop = dry;
        tillage.activity = "1";
        tillage.amount = 1500;
        tillage.date = new Date();
        tillage.save();
        crop(farm, "North plot", "Wet", 2025, 0);
        crop(farm, "North plot", "Dry", 2026, 1);
        crop(farm(true), "Old plot", "Wet", 2019, 0);
        CropActivity crops = open(farm).get();
        shadowOf(crops).clickMenuItem(R.id.action_history);
        FarmHistoryActivity history = Robolectric.buildActivity(FarmHistoryActivity.class,
                shadowOf(crops).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();

        // The screen opens titled for the Wet 2025 season, lists one plot, and offers one year.
        assertEquals("Lot 7 (Wet Season, 2025)", history.getSupportActionBar().getTitle());
        assertEquals(1, ((android.support.v7.widget.RecyclerView) history.findViewById(R.id.list)).getAdapter().getItemCount());
        assertEquals(1, pick(history, R.id.card_year).getListView().getCount());
        ShadowDialog.getLatestDialog().dismiss();
        AlertDialog seasons = pick(history, R.id.card_season);
        // Picking the first season switches the screen to Dry and puts two polygons on the map.
        seasons.getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("Dry", ((TextView) history.findViewById(R.id.text_season)).getText().toString());
        assertEquals(2, map(history, R.id.mapFragment).getPolygons().size());

        row(history, 0).performClick();
        row(history, 0).performClick();
        // After two clicks on the first row, the started intent targets CropHistoryViewActivity
        // with the dry plot's id.
        Intent view = shadowOf(history).getNextStartedActivity();
        assertEquals(CropHistoryViewActivity.class.getName(), view.getComponent().getClassName());
        assertEquals((long) dry.getId(), view.getLongExtra(history.getString(R.string.TAG_CROP), -1));
        CropHistoryViewActivity records = Robolectric.buildActivity(CropHistoryViewActivity.class, view).setup().get();
        // Records load in the background; after settling, the land preparation entry and a report
        // button show, and no text starts with "Finish".
        background.settle();
        List<String> shown = AppLauncher.texts(records.getWindow().getDecorView());
        assertTrue(shown.contains("Land Preparation"));
        assertTrue(shown.contains("Generate report"));
        for (String text : shown) assertFalse(text.startsWith("Finish"));

        // A farm built with false and given one plot shows a single map polygon after a season is
        // picked.
        Farm bare = farm(false);
        crop(bare, "South plot", "Wet", 2024, 0);
        FarmHistoryActivity noOutline = Robolectric.buildActivity(FarmHistoryActivity.class,
                new Intent().putExtra(history.getString(R.string.TAG_FARM), bare.getId())).setup().get();
        ShadowLooper.idleMainLooper();
        pick(noOutline, R.id.card_season).getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(1, map(noOutline, R.id.mapFragment).getPolygons().size());
    }
}
