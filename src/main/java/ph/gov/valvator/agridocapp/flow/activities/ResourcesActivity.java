/*
 * Shows a scrolling list of every KeyCheck entry inside the navigation drawer's content area and
 * opens KeyCheckActivity for the one tapped. onCreate builds the list: a RecyclerView with a
 * linear layout gets an adapter made from KeyCheck.all(), and this activity is passed in as the
 * click listener. The adapter then calls onListFragmentInteraction with the tapped item and its
 * view, which starts the detail screen with a shared-element animation.
 */
package ph.gov.valvator.agridocapp.flow.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;

import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.flow.views.adapters.KeyCheckRecyclerViewAdapter;
import ph.gov.valvator.agridocapp.sources.db.models.KeyCheck;

public class ResourcesActivity extends NavDrawerActivity
        implements KeyCheckRecyclerViewAdapter.OnListFragmentInteractionListener {
    private RecyclerView mRecyclerView;
    private KeyCheckRecyclerViewAdapter mKeyCheckRecyclerViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.content_resources, contentArea);
        ((FloatingActionButton) findViewById(R.id.fab)).hide();
        drawer.setSelection(2L, false);

        mRecyclerView = findViewById(R.id.list_key_check);
        mKeyCheckRecyclerViewAdapter = new KeyCheckRecyclerViewAdapter(KeyCheck.all(), this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mKeyCheckRecyclerViewAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.resources, menu);
        return true;
    }

    @Override
    public void onListFragmentInteraction(KeyCheck item, View v) {
        Intent intentData = new Intent(this, KeyCheckActivity.class);
        // The KeyCheck is passed whole under the key "keycheck", so KeyCheck must be Parcelable or
        // Serializable for this overload to compile.
        intentData.putExtra("keycheck", item);
        // The tapped card is shared with the new screen under the transition name
        // "card_key_check"; the target layout must use the same name for the animation to connect.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, v, "card_key_check");
        // The startActivity overload that takes an options Bundle exists only from API 16, so
        // older devices open the screen without the animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            startActivity(intentData, options.toBundle());
        } else {
            startActivity(intentData);
        }
    }
}
