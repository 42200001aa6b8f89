/*
 * Serves as the base screen for the crop-record steps. It shows the step icon whose drawable id
 * arrives as the "image" extra and, on larger screens, a card for one key check that opens
 * KeyCheckActivity. Subclasses may change the protected result fields and keyCheckId, then call
 * loadKeyCheck after onCreate has set up the views. Back, the home button and an enabled done
 * action all return resultCode with resultIntent, which start as RESULT_CANCELED and an empty
 * intent.
 */
package ph.gov.valvator.agridocapp.flow.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.sources.db.models.KeyCheck;

/**
 * A Base Activity with a content view with card for key checks
 */
public abstract class RecordTransitionActivity extends DoneActivity implements View.OnClickListener {
    protected Intent resultIntent;
    protected int resultCode;
    protected int keyCheckId;
    protected KeyCheck keyCheck;
    private CardView mCardView;
    private TextView mKeyCheckNumberText;
    private ImageView mLogoImage;
    /**
     * This qualifier is compared with the screen_size resource; on phone-size screens the key
     * check card stays hidden and its clicks are ignored.
     */
    public static final String PHONE_SIZE = "sw320dp";

    /**
     * Defaults to key check 1 and a canceled result until a subclass changes them.
     */
    public RecordTransitionActivity() {
        super();
        keyCheckId = 1;
        resultCode = RESULT_CANCELED;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_transition);

        container = (FrameLayout) findViewById(R.id.content_area);

        mLogoImage = (ImageView) findViewById(R.id.ic_logo);
        // The extra must hold a drawable resource id; RecordActivity supplies it from the tapped
        // button's tag.
        int logoId = getIntent().getExtras().getInt("image");
        mLogoImage.setImageDrawable(ContextCompat.getDrawable(this, logoId));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        resultIntent = new Intent();

    }

    protected void openKeyCheck(View v, KeyCheck keycheck) {
        Intent intent = new Intent(RecordTransitionActivity.this, KeyCheckActivity.class);
        intent.putExtra("keycheck", keycheck);
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(RecordTransitionActivity.this, v, "card_key_check");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            startActivity(intent, options.toBundle());
        } else {
            startActivity(intent);
        }
    }

    /**
     * Loads the key check only for a positive id, so a subclass can set keyCheckId to zero or
     * below to skip it; the card is found, shown and filled only on non-phone screens.
     */
    protected void loadKeyCheck() {
        if (keyCheckId > 0) {
            keyCheck = KeyCheck.get(keyCheckId);
            if (!PHONE_SIZE.equals(getString(R.string.screen_size))) {
                mCardView = (CardView) findViewById(R.id.card_key_check);
                mKeyCheckNumberText = (TextView) findViewById(R.id.text_key_check_number);

                mCardView.setOnClickListener(this);
                mCardView.setVisibility(View.VISIBLE);
                mKeyCheckNumberText.setText(getResources().getString(R.string.label_key_check) + " " + keyCheck.number + ": " + keyCheck.title);
            }
        }
    }

    @Override
    public void onBackPressed() {
        setResult(resultCode, resultIntent);
        supportFinishAfterTransition();
    }

    @Override
    public void onClick(View view) {
        if (!PHONE_SIZE.equals(getString(R.string.screen_size))) {
            switch (view.getId()) {
                case R.id.card_key_check:
                    openKeyCheck(view, keyCheck);
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_menu_done) {
            if (isDoneEnabled()) {
                onBackPressed();
            }
            return true;
        }

        // Other items still reach the superclass, but the click is always reported as handled.
        super.onOptionsItemSelected(item);
        return true;
    }
}
