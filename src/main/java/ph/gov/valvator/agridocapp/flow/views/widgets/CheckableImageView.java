/*
 * An image view that flips a checked state on each click and, while checked, replaces its image
 * with a copy drawn over a red glow. setImageDrawable stores the resource id that both the plain
 * and the glow images are built from, so it needs to be called before the first click. A click
 * toggles the state, redraws the image for the new state and then runs the wrapped click listener.
 * The checked state is also exposed as the drawable state_checked, so selectors can react to it.
 */
package ph.gov.valvator.agridocapp.flow.views.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import com.facebook.drawee.view.SimpleDraweeView;

import ph.gov.valvator.agridocapp.R;

public class CheckableImageView extends SimpleDraweeView implements View.OnClickListener, Checkable {
    private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

    private boolean mChecked = false;

    private int mDrawableId;

    private OnCheckedChangeListener mOnCheckedChangeListener;

    public interface OnCheckedChangeListener {
        void onCheckedChanged(CheckableImageView imageView, boolean isChecked);
    }

    public CheckableImageView(Context context) {
        super(context);
        setOnClickListener(this);
    }

    public CheckableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    // Draws a red outer glow around the drawable when on, otherwise shows the plain drawable
    private void glow(boolean on) {
        if (on) {
            int color = ContextCompat.getColor(getContext(), R.color.red);

            // Decodes the full bitmap from resources again on each checked click.
            Bitmap image = BitmapFactory.decodeResource(getResources(), mDrawableId);

            Bitmap alpha = image.extractAlpha();

            // The canvas is 24 px larger each way and the image is drawn at 12,12, which leaves a
            // 12 px border on every side for the blur. A 100x100 image gives a 124x124 result.
            Bitmap glowImage = Bitmap.createBitmap(image.getWidth() + 24, image.getHeight() + 24, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(glowImage);
            Paint paint = new Paint();

            paint.setColor(color);
            // An OUTER blur paints only outside the alpha shape, so the glow rings the image
            // without tinting it. The image itself is drawn on top afterwards.
            paint.setMaskFilter(new BlurMaskFilter(44, BlurMaskFilter.Blur.OUTER));

            canvas.drawBitmap(alpha, 12, 12, paint);
            canvas.drawBitmap(image, 12, 12, null);

            setImageBitmap(glowImage);
        } else {
            setImageURIFromId(mDrawableId);
        }
    }

    private void setImageURIFromId(int id) {
        // Builds a res-scheme URI with the numeric resource id as its path, the form the drawee
        // view loads local app resources from.
        setImageURI(new Uri.Builder().scheme("res").path(String.valueOf(id)).build());
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so state_checked can be merged in without running past the
        // array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    public void setChecked(boolean checked) {
        // The drawable state refreshes only on a real change, but the listener below fires on
        // every call, even when the value is unchanged.
        if (mChecked != checked) {
            mChecked = checked;
            refreshDrawableState();
        }

        if (mOnCheckedChangeListener != null) {
            mOnCheckedChangeListener.onCheckedChanged(this, mChecked);
        }
    }

    public void setImageDrawable(int drawableId) {
        mDrawableId = drawableId;
        setImageURIFromId(drawableId);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.mOnCheckedChangeListener = listener;
    }

    @Override
    public void setOnClickListener(final View.OnClickListener listener) {
        // The listener is wrapped, including this view itself when passed from the constructors.
        // Toggling and the glow run first, so the listener runs last and sees the new state.
        super.setOnClickListener(v -> {
            toggle();
            glow(isChecked());
            listener.onClick(v);
        });
    }

    @Override
    public void onClick(View v) {}
}
