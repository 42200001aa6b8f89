/*
 * Robolectric tests for CropRecordActivity, the season summary of one crop. Crops come from
 * RecordActivityTest's helpers and costs from CalendarActivityTest.record, and summary() opens the
 * screen with the crop id and settles background work before any assertion. The tests check the
 * cards and peso totals, the refresh after a card's screen returns, the finish-season flow with
 * its undo window, reuse and retire, and the PDF report written to external storage.
 */
package ph.gov.valvator.agridocapp.flow.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.view.View;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;
import java.util.Date;
import java.util.List;

import ph.gov.valvator.agridocapp.AppLauncher;
import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.sources.db.models.Crop;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecordHarvest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ph.gov.valvator.agridocapp.flow.activities.RecordActivityTest.crop;
import static ph.gov.valvator.agridocapp.flow.activities.RecordActivityTest.seed;
import static ph.gov.valvator.agridocapp.flow.activities.RecordActivityTest.urea;
import static ph.gov.valvator.agridocapp.flow.activities.RecordActivityTest.withText;

@RunWith(RobolectricTestRunner.class)
public class CropRecordActivityTest {
    /**
     * A new Background is made before each test, and summary() and the tests call its settle() to
     * finish background loading and writing.
     */
    private AppLauncher.Background background;

    @Before
    public void setUp() {
        FirebaseFirestore.reset();
        FirebaseAuth.getInstance().signOut();
        background = new AppLauncher.Background();
    }

    /** The hub's crop with a plowing, a urea application and a harvest. */
    private static Crop recordedCrop() {
        // The asserted totals match these inputs: 100 × 50 × 20 = 100,000 less the 10 percent
        // share gives P90,000.00, and that minus the P5,500.00 cost total gives P84,500.00.
        Crop crop = crop(seed(), 20);
        record(crop, "1", 1500);
        urea(crop, "1", "kg");
        CropRecordHarvest harvest = crop.getHarvest();
        harvest.paddyRice = 100;
        harvest.percentageShare = 10;
        harvest.weightPerCavan = 50;
        harvest.marketPrice = 20;
        harvest.save();
        return crop;
    }

    private static void record(Crop crop, String activity, double amount) {
        // Each entry is dated now, which is why the report test formats today's date.
        CalendarActivityTest.record(crop, 1, activity, amount, new Date());
    }

    private Activity summary(Crop crop) throws Exception {
        // The crop id goes under the literal key "crop", which is also the key the started screens
        // are checked for.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropRecordActivity.class).putExtra("crop", crop.getId());
        Activity activity = Robolectric.buildActivity(CropRecordActivity.class, intent).setup().get();
        // Settling lets the background load finish, so the cards are filled in when the activity
        // is returned.
        background.settle();
        return activity;
    }

    /**
     * Returns separate texts, so contains() here needs an exact match, unlike the joined string
     * CropActivityTest.screen builds.
     */
    private static List<String> texts(Activity activity) {
        return AppLauncher.texts(activity.getWindow().getDecorView());
    }

    @Test
    public void summaryShowsCardsWithTotalsAndRefreshesAfterACardsScreen() throws Exception {
        Crop crop = recordedCrop();
        Activity summary = summary(crop);

        List<String> texts = texts(summary);
        assertTrue(texts.contains("NSIC Rc 222"));
        assertTrue(texts.contains("Plowing"));
        assertTrue(texts.contains("Manual Transplanting"));
        assertTrue(texts.contains("Urea (46-0-0)"));
        // "2kg" is the urea amount shown on its card.
        assertTrue(texts.contains("2kg"));
        assertTrue(texts.contains("P5,500.00"));
        assertTrue(texts.contains("P90,000.00"));
        assertTrue(texts.contains("P84,500.00"));

        // The walk up the parents stops at the CardView that holds the "Land Preparation" label,
        // because that card is what takes the click.
        View card = withText(summary.getWindow().getDecorView(), "Land Preparation");
        while (!(card instanceof CardView)) card = (View) card.getParent();
        card.performClick();
        ShadowActivity.IntentForResult landPrep = shadowOf(summary).getNextStartedActivityForResult();
        assertEquals(LandPreparationActivity.class.getName(), landPrep.intent.getComponent().getClassName());
        assertEquals((long) crop.getId(), landPrep.intent.getLongExtra("crop", 0));

        // A new 700 entry is recorded while the land preparation screen is open, before the result
        // comes back.
        record(crop, "2", 700);
        // Even a cancelled result reloads the summary; P2,200.00 matches 1,500 plus 700.
        shadowOf(summary).receiveResult(landPrep.intent, Activity.RESULT_CANCELED, null);
        background.settle();
        assertTrue(texts(summary).contains("Harrowing"));
        assertTrue(texts(summary).contains("P2,200.00"));
    }

    @Test
    public void finishingTheSeasonCanBeUndoneThenReusesOrRetiresThePlot() throws Exception {
        Crop crop = crop(seed(), 20);
        CropRecordActivity summary = (CropRecordActivity) summary(crop);
        // The prompt names the season, year and plot set by RecordActivityTest.crop.
        assertTrue(texts(summary).contains("Finish Dry Season 2026 for North plot?"));

        summary.findViewById(R.id.btn_reuse).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // While the undo option is showing, Back does not finish the screen.
        summary.onBackPressed();
        assertFalse(summary.isFinishing());
        withText(summary.getWindow().getDecorView(), "Undo").performClick();
        // Undo followed by the three-second wait leaves the crop active.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(1, Crop.get(crop.getId()).active);

        summary.findViewById(R.id.btn_reuse).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Without Undo, waiting three seconds lets the finish take effect: the crop becomes
        // inactive and two screens start, first RecordActivity and then CropActivity.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(0, Crop.get(crop.getId()).active);
        Intent next = shadowOf(summary).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(CropActivity.class.getName(), shadowOf(summary).getNextStartedActivity().getComponent().getClassName());
        // The clone is the next season, Wet, with the finished crop as its parent, and it is
        // active.
        Crop clone = Crop.get(next.getLongExtra("crop", 0));
        assertEquals("Wet", clone.season);
        assertEquals(crop, clone.parent);
        assertEquals(1, clone.active);

        CropRecordActivity nextSummary = (CropRecordActivity) summary(clone);
        // The no-reuse button ends the clone's season and opens CropHistoryViewActivity for it
        // instead.
        nextSummary.findViewById(R.id.btn_no_reuse).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(0, Crop.get(clone.getId()).active);
        Intent history = shadowOf(nextSummary).getNextStartedActivity();
        assertEquals(CropHistoryViewActivity.class.getName(), history.getComponent().getClassName());
        assertEquals((long) clone.getId(), history.getLongExtra("crop", 0));
    }

    @Test
    public void reportOfTheSummaryIsWrittenAsPdfWithActivityNames() throws Exception {
        // Write permission on external storage is granted before the report is generated.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity summary = summary(recordedCrop());

        withText(summary.getWindow().getDecorView(), "Generate report").performClick();
        background.settle();

        assertEquals("Report saved at reports", ShadowToast.getTextOfLatestToast());
        File report = new File(Environment.getExternalStorageDirectory(), "reports/report.pdf");
        // ISO-8859-1 maps each byte to one character, so the PDF's text can be searched in the
        // decoded string.
        String pdf = new String(Files.readAllBytes(report.toPath()), StandardCharsets.ISO_8859_1);
        String today = new SimpleDateFormat("MM/dd/yyyy").format(new Date());
        assertTrue(pdf.contains("Plowing   " + today + "   P1,500.00"));
        // The parentheses are escaped with backslashes because that is how PDF literal strings
        // write them.
        assertTrue(pdf.contains("Urea \\(46-0-0\\)   " + today + "   2kg   P1,000.00   P2,000.00"));
    }
}
