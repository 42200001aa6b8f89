/*
 * Robolectric tests for the variety profile viewer. Each test opens the viewer, reads the visible
 * texts of its variety list and its profile pane, taps rows or favourite icons, and then checks
 * which section headers, varieties and profile values are shown. A reflective reset before each
 * test clears the adapter's static selection, so every test starts with no variety selected. The
 * tall-screen qualifier matters because row() searches only the RecyclerView's laid-out children,
 * and a taller screen keeps every row laid out.
 */
package ph.gov.valvator.agridocapp.flow.activities;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import ph.gov.valvator.agridocapp.AppLauncher;
import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.flow.views.adapters.MySeedRecyclerViewAdapter;
import ph.gov.valvator.agridocapp.sources.db.models.Crop;
import ph.gov.valvator.agridocapp.sources.db.models.Favorite;
import ph.gov.valvator.agridocapp.sources.db.models.Seed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp")
public class VarietyProfileViewerActivityTest {

    @Before
    public void freshProcess() throws Exception {
        // Robolectric keeps statics between tests; a new app process starts with no variety selected.
        Field selected = MySeedRecyclerViewAdapter.class.getDeclaredField("selectedItem");
        // The field is private, so it must be made accessible first. Passing null as the target
        // works because the field is static.
        selected.setAccessible(true);
        selected.set(null, null);
    }

    private static List<String> rows(VarietyProfileViewerActivity viewer) {
        // Returns the texts of the list's rows, section headers included, in display order.
        return AppLauncher.texts(viewer.findViewById(R.id.recycler_list));
    }

    private static List<String> profile(VarietyProfileViewerActivity viewer) {
        // Returns the texts of the profile pane, which holds either the variety's values or a
        // single prompt or error string.
        return AppLauncher.texts(viewer.findViewById(R.id.main_holder));
    }

    /**
     * Searches only the children the RecyclerView has attached, matching on each row's R.id.text
     * label.
     */
    private static View row(VarietyProfileViewerActivity viewer, String label) {
        RecyclerView list = viewer.findViewById(R.id.recycler_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (label.equals(((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        // The message lists the current rows, so a collapsed section or a missing variety is
        // visible in the failure.
        throw new AssertionError(label + " not in " + rows(viewer));
    }

    /** Taps the row with this label, or its favourite icon. */
    private static void tap(VarietyProfileViewerActivity viewer, String label, boolean icon) {
        View row = row(viewer, label);
        (icon ? row.findViewById(R.id.image) : row).performClick();
        // A click can post work, including delayed work, that rebuilds the list and the profile.
        // Running those tasks here lets the asserts that follow see the updated views.
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
    }

    @Test
    public void drawerShowsVarietiesBySectionAndTheSelectedProfile() throws Exception {
        NavDrawerActivity farms = ResourcesActivityTest.farmList();
        // Creating a seed with only a name and empty fields is enough for it to appear under
        // Uncategorized. Its empty profile data is what makes the last check in this test show the
        // no-data error.
        new Seed("6", "Sample Bare F", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "0");
        VarietyProfileViewerActivity viewer = ResourcesActivityTest.openFromDrawer(farms, 3L, VarietyProfileViewerActivity.class);
        // The empty Favorites header comes first, followed by each section and its varieties.
        // Uncategorized holds both the bare seed and Sample Local E, with "Bare" sorting before
        // "Local".
        assertEquals(Arrays.asList("Favorites", "Irrigated", "Sample Irrigated A", "Sample Irrigated B", "Rainfed", "Sample Rainfed C",
                "Saline", "Sample Saline D", "Uncategorized", "Sample Bare F", "Sample Local E"), rows(viewer));
        List<String> shown = profile(viewer);
        // A profile is already shown before any tap. Its first four texts appear in this order:
        // method, yield value, unit, label.
        assertEquals(Arrays.asList("Transplanted", "4.8", "t/h", "Average Yield"), shown.subList(0, 4));
        assertTrue(shown.containsAll(Arrays.asList("90", "DAT", "Maturity", "Direct-Seeded", "105", "DAS", "Average Height", "cm",
                "Milling Recovery", "66.0%", "Grain Size", "Long", "Eating Quality", "Soft", viewer.getString(R.string.text_vpv_graph_legend))));
        // findViewById returns the first R.id.text_name in the window, so its parent is the first
        // resistance row.
        TableRow blast = (TableRow) viewer.findViewById(R.id.text_name).getParent();
        assertEquals("Blast", ((TextView) blast.findViewById(R.id.text_name)).getText().toString());
        // The mark sits in the MR column, and the S cell of the same row is empty.
        assertEquals("\u2B24", ((TextView) blast.findViewById(R.id.cell_mr)).getText().toString());
        assertEquals("", ((TextView) blast.findViewById(R.id.cell_s)).getText().toString());

        // Tapping a header collapses its section, so Rainfed now follows Irrigated directly.
        tap(viewer, "Irrigated", false);
        assertEquals(Arrays.asList("Favorites", "Irrigated", "Rainfed", "Sample Rainfed C"), rows(viewer).subList(0, 4));
        tap(viewer, "Sample Rainfed C", false);
        assertTrue(profile(viewer).containsAll(Arrays.asList("4.2", "Good")));
        // A second tap on the same header expands the section again, putting Sample Irrigated A
        // back at index 2.
        tap(viewer, "Irrigated", false);
        assertEquals("Sample Irrigated A", rows(viewer).get(2));

        tap(viewer, "Sample Bare F", false);
        // A variety without profile data replaces the whole pane with the single error string.
        assertEquals(Arrays.asList(viewer.getString(R.string.error_no_data)), profile(viewer));
    }

    @Test
    public void searchFiltersByNameAndSubmitShowsTheFirstMatch() throws Exception {
        VarietyProfileViewerActivity viewer = ResourcesActivityTest.openFromDrawer(ResourcesActivityTest.farmList(), 3L, VarietyProfileViewerActivity.class);
        MenuItem search = ((Toolbar) viewer.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        // The action view must be expanded before setQuery. Passing true to setQuery also submits
        // the query.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("saline", true);
        ShadowLooper.idleMainLooper();

        // The lowercase query still matches "Sample Saline D". Every header stays visible, but
        // only matching varieties remain.
        assertEquals(Arrays.asList("Favorites", "Irrigated", "Rainfed", "Saline", "Sample Saline D", "Uncategorized"), rows(viewer));
        // These values belong to the only match, which submitting opened.
        assertTrue(profile(viewer).containsAll(Arrays.asList("3.8", "Fair")));
    }

    @Test
    public void favouriteMarkedAndUnmarkedMovesInAndOutOfFavorites() throws Exception {
        // The crop is created before the viewer, so the seed-selection screen opened later has a
        // crop to work with.
        Crop crop = RecordTransitionActivityTest.newCrop();
        VarietyProfileViewerActivity viewer = ResourcesActivityTest.openFromDrawer(
                Robolectric.buildActivity(FarmActivity.class).setup().get(), 3L, VarietyProfileViewerActivity.class);
        // Tapping the icon, not the row, toggles the favourite.
        tap(viewer, "Sample Rainfed C", true);
        // The favourite is listed under Favorites and sits above the first section.
        assertEquals(Arrays.asList("Favorites", "Sample Rainfed C", "Irrigated"), rows(viewer).subList(0, 3));
        // Seed 3 is Sample Rainfed C. The favourite is stored with the rice-variety type under
        // that seed's id.
        assertNotNull(Favorite.getByType(Favorite.TYPE_RICE_VARIETY, Seed.get(3).getId()));
        assertTrue(profile(viewer).contains("4.2"));
        AutoCompleteTextView variety = RecordTransitionActivityTest.open(crop, R.id.btn_seed_selection).findViewById(R.id.text_seed_variety);
        // The favourite is the first suggestion in the seed-selection variety field.
        assertEquals("Sample Rainfed C", variety.getAdapter().getItem(0).toString());

        // A second icon tap unmarks the variety, removing both the row under Favorites and the
        // stored record.
        tap(viewer, "Sample Rainfed C", true);
        assertEquals(Arrays.asList("Favorites", "Irrigated"), rows(viewer).subList(0, 2));
        assertNull(Favorite.getByType(Favorite.TYPE_RICE_VARIETY, Seed.get(3).getId()));
    }

    @Test
    public void withoutVarietiesItPromptsAndAHeaderTapCollapsesIt() {
        // This test builds the viewer directly, not through the drawer. With the selection cleared
        // in the setup, the pane shows only the none-selected prompt.
        VarietyProfileViewerActivity viewer = Robolectric.buildActivity(VarietyProfileViewerActivity.class).setup().get();
        assertEquals(Arrays.asList(viewer.getString(R.string.prompt_none_selected)), profile(viewer));

        tap(viewer, "Rainfed", false);
        // A collapsed header shows the right-pointing accordion icon.
        assertEquals(R.drawable.ic_accordion_right,
                shadowOf(((ImageView) row(viewer, "Rainfed").findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
    }
}
