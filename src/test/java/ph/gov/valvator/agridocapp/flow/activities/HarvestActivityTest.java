/*
 * Drives the harvest screen opened from the record hub, using helpers from
 * RecordTransitionActivityTest. It checks that gross income is recomputed as inputs change and
 * that the done menu stores the typed values on the crop's harvest row. It also checks that
 * reopening the screen loads those values back and that a share typed as "." is saved as zero.
 */
package ph.gov.valvator.agridocapp.flow.activities;

import android.support.v7.app.AppCompatActivity;

import com.activeandroid.query.Select;
import com.goka.parkedtextview.ParkedTextView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.sources.db.models.Crop;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecordHarvest;

import static org.junit.Assert.*;
import static ph.gov.valvator.agridocapp.flow.activities.RecordTransitionActivityTest.*;

@RunWith(RobolectricTestRunner.class)
public class HarvestActivityTest {

    @Before
    public void setUp() {
        // Runs before each test so Firestore state and a signed-in user from an earlier test
        // cannot leak into this one.
        FirebaseFirestore.reset();
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void grossShowsAsTypedAndDoneSavesTheCropsHarvest() throws Exception {
        Crop crop = newCrop();
        RecordActivity hub = hub(crop);
        AppCompatActivity harvest = open(hub, R.id.btn_harvest);
        enter(harvest, R.id.text_weight_per_cav, "50");
        enter(harvest, R.id.text_market_price, "20");
        enter(harvest, R.id.text_paddy_rice, "100");
        // Gross income is the product of the three inputs: 50 per cavan × 20 price × 100 paddy
        // rice = 100000.0. Raising the price to 21 below gives 105000.0.
        assertEquals("100000.0", ((ParkedTextView) harvest.findViewById(R.id.text_gross_income)).getTypedText());
        enter(harvest, R.id.text_market_price, "21");
        assertEquals("105000.0", ((ParkedTextView) harvest.findViewById(R.id.text_gross_income)).getTypedText());
        enter(harvest, R.id.text_percentage_share, "10");
        tapMenu(harvest, R.id.action_menu_done);
        assertTrue(harvest.isFinishing());

        // Exactly one row must exist for the crop, so done writes the values into a single harvest
        // row for it.
        List<CropRecordHarvest> rows = new Select().from(CropRecordHarvest.class).where("crop = ?", crop.getId()).execute();
        assertEquals(1, rows.size());
        assertEquals(100, rows.get(0).paddyRice, 0);
        assertEquals(50, rows.get(0).weightPerCavan, 0);
        assertEquals(21, rows.get(0).marketPrice, 0);
        assertEquals(10, rows.get(0).percentageShare, 0);
        AppCompatActivity again = open(hub, R.id.btn_harvest);
        assertEquals("100.0", text(again, R.id.text_paddy_rice));
        // A lone "." is not a number, and the save after it must leave the share at 0.
        enter(again, R.id.text_percentage_share, ".");
        tapMenu(again, R.id.action_menu_done);
        assertEquals(0, crop.getHarvest().percentageShare, 0);
    }
}
