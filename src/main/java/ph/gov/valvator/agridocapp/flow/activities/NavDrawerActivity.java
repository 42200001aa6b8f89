package ph.gov.valvator.agridocapp.flow.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.ExpandableDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.sources.db.models.Crop;
import ph.gov.valvator.agridocapp.sources.db.models.Farm;

/**
 * Base screen with the navigation drawer. Each farm item (tagged with its farm) is followed by an
 * untagged "Plots" item at the next id holding the farm's active crops.
 */
public class NavDrawerActivity extends AppCompatActivity {
    private static final Class<?>[] SCREENS = {null, FarmActivity.class, ResourcesActivity.class,
            VarietyProfileViewerActivity.class, SettingsActivity.class};

    protected ViewGroup contentArea;
    protected View parentLayout;
    protected Drawer drawer;
    protected Map<Long, Object> drawerItemTargets = new HashMap<>();
    protected long selectedItemId;

    protected Object getKeyFromValue(Map<?, ?> map, Object value) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (entry.getValue().equals(value)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private boolean onDrawerItemClick(View view, int position, IDrawerItem item) {
        long id = item.getIdentifier();
        Object target = drawerItemTargets.get(id);
        Intent intent = null;
        if (target instanceof Farm) {
            intent = new Intent(this, CropActivity.class).putExtra(getString(R.string.TAG_FARM), ((Farm) target).getId());
        } else if (target instanceof Crop) {
            intent = new Intent(this, RecordActivity.class).putExtra(getString(R.string.TAG_CROP), ((Crop) target).getId());
        } else if (id > 0 && id < SCREENS.length) {
            intent = new Intent(this, SCREENS[(int) id]);
        }
        if (intent != null) {
            startActivity(intent);
        }
        return false;
    }

    private List<IDrawerItem> drawerItems() {
        drawerItemTargets.clear();
        List<IDrawerItem> items = new ArrayList<>();
        items.add(new PrimaryDrawerItem().withIdentifier(1L).withName(R.string.drawer_farms));
        long id = 10;
        for (Farm farm : Farm.all()) {
            drawerItemTargets.put(id, farm);
            items.add(new PrimaryDrawerItem().withIdentifier(id++).withName(farm.name).withTag(farm).withLevel(2));
            List<Crop> crops = farm.activeCrops();
            if (!crops.isEmpty()) {
                ExpandableDrawerItem plots = new ExpandableDrawerItem().withIdentifier(id++)
                        .withName(R.string.drawer_plots).withSelectable(false).withLevel(2);
                for (Crop crop : crops) {
                    drawerItemTargets.put(id, crop);
                    plots.withSubItems(new SecondaryDrawerItem().withIdentifier(id++).withName(crop.variety())
                            .withDescription(crop.getName()).withTag(crop).withLevel(3));
                }
                items.add(plots);
            }
        }
        items.add(new DividerDrawerItem());
        items.add(new PrimaryDrawerItem().withIdentifier(2L).withName(R.string.drawer_resources));
        items.add(new PrimaryDrawerItem().withIdentifier(3L).withName(R.string.drawer_variety_profiles));
        items.add(new PrimaryDrawerItem().withIdentifier(4L).withName(R.string.action_settings));
        return items;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nav_drawer);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        contentArea = findViewById(R.id.content_area);
        parentLayout = findViewById(R.id.parent_layout);

        drawer = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .withDrawerItems(drawerItems())
                .withOnDrawerItemClickListener(this::onDrawerItemClick)
                .build();
    }

    /**
     * Farms and plots may have changed on the screens opened from this one; the selection keeps
     * its farm or crop.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        long current = drawer.getCurrentSelection();
        Object target = drawerItemTargets.get(current);
        drawer.setItems(drawerItems());
        Object key = target == null ? current : getKeyFromValue(drawerItemTargets, target);
        if (key != null) {
            selectedItemId = (Long) key;
            drawer.setSelection(selectedItemId, false);
        }
    }
}
