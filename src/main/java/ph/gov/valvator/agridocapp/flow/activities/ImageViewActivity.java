/*
 * Shows the images passed in the intent as a full-screen carousel opened at a given index, with a
 * delete action. Images whose URI contains "http" load by URI and the rest from their bitmap.
 * Tapping the background or close button, or pressing back, finishes with the shared-element
 * transition; deleting asks for confirmation, then sets RESULT_OK and closes.
 */
package ph.gov.valvator.agridocapp.flow.activities;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.drawee.drawable.ScalingUtils;
import com.synnapps.carouselview.CarouselView;

import java.util.List;

import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.sources.db.models.Image;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ImageViewActivity extends AppCompatActivity
        implements View.OnClickListener {

    private LinearLayout mParent;
    private CardView mCard;
    private ImageView mClose;
    private CarouselView mImageHolder;
    private ImageView mDelete;

    private int selectedIndex;
    private List<Image> mImages;

    @Override protected void attachBaseContext(Context base) {
        // Wraps the base context with Calligraphy so its fonts apply here.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(base));
    }

    @Override public void onBackPressed() {
        supportFinishAfterTransition();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_delete:
                new AlertDialog.Builder(this)
                        .setMessage("Are you sure you want to delete this image?")
                        .setPositiveButton(R.string.action_yes, (dialog, which) -> {
                            // Deletes the image the carousel shows now, which can differ from the
                            // starting index.
                            mImages.get(mImageHolder.getCurrentItem()).deleteImage();
                            setResult(RESULT_OK);
                            onBackPressed();
                        })
                        .setNegativeButton(R.string.action_no, (dialog, which) -> dialog.dismiss())
                        .create()
                        .show();
                break;
            default:
                // The background and close button land here and close the screen.
                onBackPressed();
                break;
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);

        mImages = getIntent().getExtras().getParcelableArrayList("images");
        selectedIndex = getIntent().getExtras().getInt("imageIndex");
        mImageHolder = findViewById(R.id.image_slide2);
        mParent = findViewById(R.id.parent_key_check);
        mClose = findViewById(R.id.btn_close);
        mCard = findViewById(R.id.card_key_check);
        mDelete = findViewById(R.id.btn_delete);

        mParent.setOnClickListener(this);
        mClose.setOnClickListener(this);
        // A null listener still makes the card clickable, so taps on it are consumed instead of
        // reaching the parent that closes the screen.
        mCard.setOnClickListener(null);
        mDelete.setOnClickListener(this);

        // With an empty list no image listener or page count is set and the carousel keeps its
        // layout visibility.
        if (mImages.size() > 0) {
            mImageHolder.setImageListener((position, imageView) -> {
                if (mImages.get(position).getImageUri().contains("http")) {
                    imageView.setImageURI(Uri.parse(mImages.get(position).getImageUri()));
                } else {
                    imageView.setImageBitmap(mImages.get(position).getImageBitmap());
                }
                imageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
            });

            mImageHolder.setPageCount(mImages.size());
            mImageHolder.setVisibility(View.VISIBLE);
        }

        mImageHolder.setCurrentItem(selectedIndex);
    }
}
