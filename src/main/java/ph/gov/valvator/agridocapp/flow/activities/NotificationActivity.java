/*
 * Lists crops that have recommendations and lets the user open one for analysis. onCreate reads an
 * array of crop ids from the launching intent, loads each crop into cropsList and then calls
 * inflateHolder, which adds one card per crop with at least one recommendation. Tapping a card
 * opens RecordActivity for that crop.
 */
package ph.gov.valvator.agridocapp.flow.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.sources.db.models.Crop;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class NotificationActivity extends AppCompatActivity {

    private LinearLayout mNotificationHolder;
    private List<Crop> cropsList;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Crops with an empty recommendation list are skipped, so if none have recommendations the
     * holder stays empty.
     */
    private void inflateHolder() {
        for (Crop crop : cropsList) {
            if (crop.getRecommendations().size() > 0)
                mNotificationHolder.addView(inflateNotification(crop));
        }

    }

    private CardView inflateNotification(Crop crop) {
        CardView container = (CardView) LayoutInflater.from(this).inflate(R.layout.container_notification_item,
                mNotificationHolder, false);
        ((TextView) container.findViewById(R.id.text_variety)).setText((crop.name == null ? crop.variety() : crop.name) + " - " + crop.variety());

        container.setOnClickListener(v -> {
            Intent intent = new Intent(this, RecordActivity.class);
            // The crop id goes under the key from the TAG_CROP string resource, and the extra
            // "analyzer" flag is set to true.
            intent.putExtra(getString(R.string.TAG_CROP), crop.getId());
            intent.putExtra("analyzer", true);
            startActivity(intent);
        });

        return container;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        mNotificationHolder = (LinearLayout) findViewById(R.id.holder_notification);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.label_notifications));
        // The list is created before the early return below, so inflateHolder never sees a null
        // list.
        cropsList = new ArrayList<>();

        // Without the "noticrops" extra the screen shows only the toolbar.
        if(!getIntent().hasExtra("noticrops")){
            return;
        }
        long[] cropIds = getIntent().getExtras().getLongArray("noticrops");

        if(cropIds != null) {
            for (long cropId : cropIds) {
                Crop crop = Crop.get(cropId);
                cropsList.add(crop);
            }
            inflateHolder();
        }
    }
}
