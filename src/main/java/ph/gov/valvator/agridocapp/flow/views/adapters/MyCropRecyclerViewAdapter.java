/*
 * Shows the user's crops as a selectable list: each row has the crop name, its variety and a
 * circle tinted with the crop colour. mSelectedPosition marks one highlighted row, and tapping,
 * selectItem and clearSelected move it, redrawing the old and new rows. A tap reports the crop to
 * the listener and a long press reports the crop and view. mContext is captured in
 * onCreateViewHolder and used in onBindViewHolder, so it is set by the time binding runs.
 */
package ph.gov.valvator.agridocapp.flow.views.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.flow.fragments.CropFragment;
import ph.gov.valvator.agridocapp.sources.db.models.Crop;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Crop} and makes a call to the
 * specified {@link CropFragment.OnListFragmentInteractionListener}.
 */
public class MyCropRecyclerViewAdapter extends RecyclerView.Adapter<MyCropRecyclerViewAdapter.ViewHolder> {

    private final List<Crop> mValues;
    private final CropFragment.OnListFragmentInteractionListener mListener;
    /**
     * Set from the parent in onCreateViewHolder; used to resolve the highlight colours.
     */
    private Context mContext;
    /**
     * List index of the highlighted row, or NO_POSITION when none is highlighted.
     */
    private int mSelectedPosition = RecyclerView.NO_POSITION;

    public MyCropRecyclerViewAdapter(List<Crop> items, CropFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    /**
     * Redraws the previously highlighted row after the reset, so it loses its highlight.
     */
    public void clearSelected() {
        notifyItemChanged(mSelectedPosition);
        mSelectedPosition = RecyclerView.NO_POSITION;
        notifyItemChanged(mSelectedPosition);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.mCropNameView.setText(mValues.get(position).name);
        holder.mCropVarietyView.setText(mValues.get(position).variety());

        // The shape is tinted with the crop's colour; if that throws a NullPointerException, it is
        // tinted grey instead.
        Drawable background = ContextCompat.getDrawable(holder.mCropIcon.getContext(), R.drawable.shape_circle);
        try {
            background.setColorFilter(mValues.get(position).color, PorterDuff.Mode.SRC_ATOP);
        }
        catch (NullPointerException e) {
            background.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
        }

        // setBackground needs API 16; older devices use setBackgroundDrawable instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            holder.mCropIcon.setBackground(background);
        }
        else {
            holder.mCropIcon.setBackgroundDrawable(background);
        }

        // Only the row at mSelectedPosition gets the grey highlight; every other row is reset to
        // transparent, which clears leftovers on recycled rows.
        holder.mView.setBackgroundColor(ContextCompat.getColor(mContext,
                position == mSelectedPosition ? R.color.lightGreyTransparent : R.color.bpTransparent));

        // The old row is redrawn, the new index is found with indexOf (equals-based, -1 if
        // absent), and the new row is redrawn before the listener runs.
        holder.mView.setOnClickListener(v -> {
            if (mListener != null) {
                notifyItemChanged(mSelectedPosition);
                mSelectedPosition = mValues.indexOf(holder.mItem);
                notifyItemChanged(mSelectedPosition);

                mListener.onListFragmentInteraction(holder.mItem);
            }
        });

        // Returning true consumes the long press only when a listener exists, so no tap follows
        // it.
        holder.mView.setOnLongClickListener(view -> {
            if (mListener != null) {
                mListener.onListFragmentLongClick(holder.mItem, view);
                return true;
            }
            else {
                return false;
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_crop, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Lets the owning screen highlight a crop without a tap, using the same redraw order as the
     * click handler.
     */
    public void selectItem(Crop item) {
        notifyItemChanged(mSelectedPosition);
        mSelectedPosition = mValues.indexOf(item);
        notifyItemChanged(mSelectedPosition);
    }

    /**
     * Clears and refills the same list passed to the constructor, so the caller's list changes
     * too; mSelectedPosition is kept, so the highlight stays on the same index.
     */
    public void swap(List<Crop> items) {
        mValues.clear();
        mValues.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Caches the row's name, variety and icon views once at creation.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mCropNameView;
        public final TextView mCropVarietyView;
        public final ImageView mCropIcon;
        public Crop mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mCropNameView = view.findViewById(R.id.text_farm_name);
            mCropVarietyView = view.findViewById(R.id.text_farm_address);
            mCropIcon = view.findViewById(R.id.imageView);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mCropVarietyView.getText() + "'";
        }
    }
}
