/*
 * Pins the section header of the first visible row over the top of a RecyclerView and handles taps
 * on it. On each draw, onDrawOver asks the listener which header owns that row, then inflates,
 * binds and measures it. When a header row reaches the pinned header's bottom edge, the pinned one
 * is drawn shifted up so the next header pushes it away; otherwise it is drawn at the top. The
 * touch listener uses the height and position left by the last draw.
 */
package ph.gov.valvator.agridocapp.flow.views.widgets;

import android.graphics.Canvas;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class StickyHeader extends RecyclerView.ItemDecoration {
    /**
     * Set by fixLayoutSize on each draw and zero before the first. The touch listener treats y
     * from 0 to this value as the header band.
     */
    private int mStickyHeaderHeight;
    private StickyHeader.StickyHeaderInterface mListener;
    /**
     * Adapter position of the header last drawn; it is what onHeaderClick receives.
     */
    private int headerPosition;

    public StickyHeader(RecyclerView rv, @NonNull StickyHeader.StickyHeaderInterface listener) {
        mListener = listener;
        rv.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            // Pixels the finger may move in x or y between down and up for the touch still to
            // count as a tap. A 150 px drag counts, 200 px still counts, 250 px does not.
            private int CLICK_ACTION_THRESHHOLD = 200;
            private float startX;
            private float startY;

            private boolean isAClick(float startX, float endX, float startY, float endY) {
                float differenceX = Math.abs(startX - endX);
                float differenceY = Math.abs(startY - endY);
                return !(differenceX > this.CLICK_ACTION_THRESHHOLD || differenceY > this.CLICK_ACTION_THRESHHOLD);
            }

            // Consumes touches inside the sticky header area and reports taps on it
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
                if(e.getY() <= StickyHeader.this.mStickyHeaderHeight) {
                    switch(e.getAction()) {
                        // Other actions in the band are consumed and do nothing.
                        case MotionEvent.ACTION_DOWN:
                            this.startX = e.getX();
                            this.startY = e.getY();
                            break;
                        case MotionEvent.ACTION_UP:
                            if(this.isAClick(this.startX, e.getX(), this.startY, e.getY())) {
                                StickyHeader.this.mListener.onHeaderClick(StickyHeader.this.headerPosition);
                            }
                    }

                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });
    }

    private void drawHeader(Canvas c, View header) {
        c.save();
        c.translate(0.0F, 0.0F);
        header.draw(c);
        c.restore();
    }

    /**
     * Measures the header at the parent's exact width, less padding, with unbounded height, so it
     * takes its natural height. It is then laid out at 0,0 and that height recorded for the touch
     * band.
     */
    private void fixLayoutSize(ViewGroup parent, View view) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
        int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingLeft() + parent.getPaddingRight(), view.getLayoutParams().width);
        int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop() + parent.getPaddingBottom(), view.getLayoutParams().height);
        view.measure(childWidthSpec, childHeightSpec);
        this.mStickyHeaderHeight = view.getMeasuredHeight();
        view.layout(0, 0, view.getMeasuredWidth(), this.mStickyHeaderHeight);
    }

    /**
     * Returns the first attached child whose span covers contactPoint, top inclusive and bottom
     * exclusive, or null. With contactPoint 60, a child from 40 to 100 matches; one ending at 60
     * does not.
     */
    private View getChildInContact(RecyclerView parent, int contactPoint) {
        View childInContact = null;
        int i = 0;

        while(i < parent.getChildCount()) {
            View child = parent.getChildAt(i);
            if(child.getBottom() > contactPoint && child.getTop() <= contactPoint) {
                childInContact = child;
                break;
            }

            ++i;
        }

        return childInContact;
    }

    /**
     * Inflates a fresh header view on every call, so each frame builds and binds one. It also sets
     * headerPosition as a side effect.
     */
    private View getHeaderViewForItem(int itemPosition, RecyclerView parent) {
        this.headerPosition = this.mListener.getHeaderPositionForItem(itemPosition);
        int layoutResId = this.mListener.getHeaderLayout(this.headerPosition);
        View header = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        this.mListener.bindHeaderData(header, this.headerPosition);
        return header;
    }

    private void moveHeader(Canvas c, View currentHeader, View nextHeader) {
        c.save();
        // Shifts the header up by its overlap with the next header. With a 60 px header and the
        // next header's top at 45, it is drawn at y = -15.
        c.translate(0.0F, nextHeader.getTop() - currentHeader.getHeight());
        currentHeader.draw(c);
        c.restore();
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        // With no attached children there is nothing to pin, so nothing is drawn.
        View topChild = parent.getChildAt(0);
        if(topChild == null) {
            return;
        }

        int topChildPosition = parent.getChildAdapterPosition(topChild);
        // A top child being removed, for example, has no adapter position. Nothing is drawn then.
        if(topChildPosition == RecyclerView.NO_POSITION) {
            return;
        }

        View currentHeader = this.getHeaderViewForItem(topChildPosition, parent);
        this.fixLayoutSize(parent, currentHeader);
        // The header was laid out from 0, so its bottom equals its measured height, the y where
        // the pinned header ends.
        int contactPoint = currentHeader.getBottom();
        View childInContact = this.getChildInContact(parent, contactPoint);
        if(childInContact == null) {
            return;
        }

        // The next header pushes the current one up as it scrolls into place
        if(this.mListener.isHeader(parent.getChildAdapterPosition(childInContact))) {
            this.moveHeader(c, currentHeader, childInContact);
            return;
        }

        this.drawHeader(c, currentHeader);
    }

    /**
     * Maps any row to its header's position, supplies and binds the header layout, tells header
     * rows apart and handles taps on the pinned header.
     */
    public interface StickyHeaderInterface {
        int getHeaderPositionForItem(int itemPosition);

        int getHeaderLayout(int headerPosition);

        void bindHeaderData(View header, int headerPosition);

        boolean isHeader(int itemPosition);

        void onHeaderClick(int headerPosition);
    }
}
