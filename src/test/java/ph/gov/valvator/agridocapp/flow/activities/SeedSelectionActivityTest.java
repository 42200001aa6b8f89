/*
 * Robolectric tests of the seed-selection screen. One test picks a variety from typed suggestions,
 * fills and saves the seed record, and returns the result to RecordActivity, which must refresh
 * its drawer, subtitle and pages. The other test checks the suggestion filter when a stale result
 * is published after a newer filtering has run. Both tests reuse RecordTransitionActivityTest's
 * static helpers for creating a plot, opening screens, typing, picking dates and tapping menus.
 * The first test keeps its own ActivityController for the hub so it can pause the hub, deliver the
 * result and resume it.
 */
package ph.gov.valvator.agridocapp.flow.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ListAdapter;
import android.widget.Spinner;

import com.activeandroid.query.Select;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.mikepenz.materialdrawer.model.ExpandableDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.Nameable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.List;

import ph.gov.valvator.agridocapp.AppLauncher;
import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.flow.views.adapters.SeedAutoSuggestAdapter;
import ph.gov.valvator.agridocapp.flow.views.widgets.SeedListItem;
import ph.gov.valvator.agridocapp.sources.db.models.Crop;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecordSeed;
import ph.gov.valvator.agridocapp.sources.db.models.Farm;
import ph.gov.valvator.agridocapp.sources.db.models.Seed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ph.gov.valvator.agridocapp.flow.activities.RecordTransitionActivityTest.*;

@RunWith(RobolectricTestRunner.class)
public class SeedSelectionActivityTest {

    /**
     * Same reset as the other record tests: no Firestore state and no signed-in user at the start.
     */
    @Before
    public void setUp() {
        FirebaseFirestore.reset();
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * Searches only the sub-items of expandable drawer entries for one whose tag equals the crop,
     * and returns that sub-item's displayed name; returns null when nothing matches.
     */
    private static String drawerName(RecordActivity hub, Crop crop) {
        for (IDrawerItem item : hub.drawer.getDrawerItems()) {
            if (item instanceof ExpandableDrawerItem) {
                for (Object sub : ((ExpandableDrawerItem) item).getSubItems()) {
                    if (crop.equals(((IDrawerItem) sub).getTag())) return ((Nameable) sub).getName().getText().toString();
                }
            }
        }
        return null;
    }

    @Test
    public void varietySuggestionsPanelAndDoneSaveTheSeedAndUpdateTheHub() throws Exception {
        // A plot pulled from the cloud gets its seed row after its records, so seed row ids and crop ids differ.
        Farm other = new Farm("0", "Santos Farm", 2, "Science City of Munoz", null);
        other.save();
        // This crop is saved before newCrop's plot, and its seed row after it, so the seed table's
        // first row belongs to this crop and not to the plot under test.
        Crop pulled = new Crop();
        pulled.farm = other;
        pulled.season = "Wet";
        pulled.year = 2025;
        pulled.save();
        Crop crop = newCrop();
        CropRecordSeed late = new CropRecordSeed();
        late.crop = pulled;
        late.save();
        // Seed 4 is made a favourite before the screen opens; later the test expects it both as
        // the first suggestion and as the saved variety.
        new SeedListItem(Seed.get(4)).toggleFavorite();

        ActivityController<RecordActivity> hubController = Robolectric.buildActivity(RecordActivity.class,
                new Intent().putExtra("crop", crop.getId())).setup();
        RecordActivity hub = hubController.get();
        hub.findViewById(R.id.btn_seed_selection).performClick();
        // The hub starts the seed screen for a result, so the request is kept in order to hand
        // that result back to the hub later.
        ShadowActivity.IntentForResult started = shadowOf(hub).getNextStartedActivityForResult();
        SeedSelectionActivity seeds = Robolectric.buildActivity(SeedSelectionActivity.class, started.intent).setup().get();

        AutoCompleteTextView variety = seeds.findViewById(R.id.text_seed_variety);
        enter(seeds, R.id.text_seed_variety, "i");
        ListAdapter suggestions = variety.getAdapter();
        // Suggestions are filtered off the main thread, so this polls up to 200 times, 10 ms apart
        // (about 2 s in all), idling the looper each time until four suggestions appear.
        for (int i = 0; i < 200 && suggestions.getCount() != 4; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(4, suggestions.getCount());
        assertEquals("Sample Saline D", ((Seed) suggestions.getItem(0)).variety);
        // Clicking the first suggestion's row selects that seed and fills the variety panel with
        // its name, both planting labels and its figures.
        suggestions.getView(0, null, null).performClick();
        ShadowLooper.idleMainLooper();
        // The panel's texts are gathered into a list, and that list's string form serves as the
        // assertion's failure message.
        List<String> panel = AppLauncher.texts(seeds.findViewById(R.id.container_variety));
        assertTrue(panel.toString(), panel.containsAll(java.util.Arrays.asList("Sample Saline D",
                seeds.getString(R.string.label_transplanted), seeds.getString(R.string.label_direct), "3.8", "115")));

        enter(seeds, R.id.text_seed_source, "PhilRice Munoz");
        enter(seeds, R.id.text_seed_amount, "2");
        enter(seeds, R.id.text_seed_weight, "21");
        // pickDate accepts the picker's preset day, so the saved date is only checked for being
        // non-null.
        pickDate(seeds, R.id.text_seed_date);
        tapMenu(seeds, R.id.action_menu_done);
        assertTrue(seeds.isFinishing());

        // Rows are fetched by the plot's own id. Exactly one must exist, so the other crop's
        // earlier seed row is not matched.
        List<CropRecordSeed> rows = new Select().from(CropRecordSeed.class).where("crop = ?", crop.getId()).execute();
        assertEquals(1, rows.size());
        CropRecordSeed saved = rows.get(0);
        assertEquals(Seed.get(4), saved.variety);
        assertEquals("PhilRice Munoz", saved.source);
        assertEquals(2, saved.amount, 0);
        assertEquals(21, saved.weight, 0);
        // No planting radio was tapped before Done, so the transplanted value is expected.
        assertEquals(CropRecordSeed.TRANSPLANTED, saved.planting);
        assertNotNull(saved.date);

        // Pause and stop, then the result, then restart and resume is the order the hub goes
        // through when the screen it started returns.
        hubController.pause().stop();
        shadowOf(hub).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(seeds).getResultIntent());
        hubController.restart().resume();
        ShadowLooper.idleMainLooper();
        assertEquals("Sample Saline D", drawerName(hub, crop));
        // The subtitle joins the chosen variety with the plot's season and year, taken from
        // newCrop's "Dry" and 2026.
        assertEquals("Sample Saline D, Dry Season 2026", hub.getSupportActionBar().getSubtitle().toString());
        assertEquals(2, ((ViewPager) hub.findViewById(R.id.container)).getAdapter().getCount());
        assertEquals("Manual Transplanting", ((Spinner) open(hub, R.id.btn_crop_est).findViewById(R.id.spinner_activity)).getItemAtPosition(1));

        // Reopening the seed screen and choosing direct seeding before Done changes the planting
        // value that the plot's seed selection returns.
        AppCompatActivity direct = open(hub, R.id.btn_seed_selection);
        tap(direct, R.id.radio_direct);
        tapMenu(direct, R.id.action_menu_done);
        assertEquals(CropRecordSeed.DIRECT_SEEDED, crop.getSeedSelection().planting);
    }

    @Test
    public void quickTypingKeepsTheSuggestionsShownUntilTheNextMatch() throws Exception {
        AutoCompleteTextView variety = open(newCrop(), R.id.btn_seed_selection).findViewById(R.id.text_seed_variety);
        Filter filter = ((SeedAutoSuggestAdapter) variety.getAdapter()).getFilter();
        // performFiltering and publishResults are protected in Filter, so they are called through
        // reflection with setAccessible. That lets two filterings run before either result is
        // published.
        Method filtering = Filter.class.getDeclaredMethod("performFiltering", CharSequence.class);
        filtering.setAccessible(true);
        // The filter thread runs "sample" and then "zzz" before the first result reaches the list.
        Object sample = filtering.invoke(filter, "sample");
        filtering.invoke(filter, "zzz");
        // getDeclaredMethod needs the exact parameter class, so this lookup relies on
        // performFiltering returning a plain FilterResults rather than a subclass.
        Method publishing = Filter.class.getDeclaredMethod("publishResults", CharSequence.class, sample.getClass());
        publishing.setAccessible(true);
        publishing.invoke(filter, "sample", sample);
        assertEquals(Seed.all().size(), variety.getAdapter().getCount());
    }
}
