/*
 * Shows one key check passed as a parcelable extra: its number, title, summary, assessment,
 * recommendation and an image from the app assets. Tapping the background or close button, or
 * pressing back, finishes with the shared-element transition. When a key check is present its
 * viewing is also logged as a content view event with Answers.
 */
package ph.gov.valvator.agridocapp.flow.activities;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.facebook.drawee.view.SimpleDraweeView;

import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.sources.db.models.KeyCheck;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class KeyCheckActivity extends AppCompatActivity implements View.OnClickListener {

    private LinearLayout mParent;
    private CardView mCard;
    private SimpleDraweeView mImage;

    private ImageView mClose;
    private TextView mKeyCheckNumber;
    private TextView mTitle;
    private TextView mSummary;
    private TextView mAssessment;
    private TextView mRecommendation;

    private KeyCheck mKeyCheck;

    @Override protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override public void onBackPressed() {
        supportFinishAfterTransition();
    }

    @Override public void onClick(View view) {
        supportFinishAfterTransition();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_key_check);

        // If this is null the card keeps its layout text and nothing is logged.
        mKeyCheck = getIntent().getExtras().getParcelable("keycheck");

        mParent = this.findViewById(R.id.parent_key_check);
        mClose = this.findViewById(R.id.btn_close);
        mCard = this.findViewById(R.id.card_key_check);
        mImage = this.findViewById(R.id.img_key_check);
        mKeyCheckNumber = this.findViewById(R.id.text_key_check_number);
        mTitle = this.findViewById(R.id.text_key_check_title);
        mSummary = this.findViewById(R.id.text_key_check_summary);
        mAssessment = this.findViewById(R.id.text_key_check_assessment);
        mRecommendation = this.findViewById(R.id.text_key_check_recommendation);

        mParent.setOnClickListener(this);
        mClose.setOnClickListener(this);
        // A null listener still makes the card clickable, so taps on it are consumed and do not
        // reach the parent that closes the screen.
        mCard.setOnClickListener(null);

        if (mKeyCheck != null) {
            mKeyCheckNumber.setText(getResources().getString(R.string.label_key_check) + mKeyCheck.number + ":");
            mTitle.setText(mKeyCheck.title);
            // The three longer texts pass through KeyCheck.cleanStr before display.
            mSummary.setText(KeyCheck.cleanStr(mKeyCheck.summary));
            mAssessment.setText(KeyCheck.cleanStr(mKeyCheck.assessment));
            mRecommendation.setText(KeyCheck.cleanStr(mKeyCheck.recommendation));

            Uri imageUri = Uri.parse("asset:///img/" + mKeyCheck.image);
            mImage.setImageURI(imageUri);

            // The event carries the title as name, the number as id and a fixed content type.
            Answers.getInstance().logContentView(new ContentViewEvent()
                    .putContentName(mKeyCheck.title)
                    .putContentId(String.valueOf(mKeyCheck.number))
                    .putContentType("View Key Check"));
        }
    }
}
