/*
 * Shows Farm records in a RecyclerView, one row per farm with its name, address and number of
 * active crops. The adapter keeps the list it was given as its backing store, and swap replaces
 * that list's contents in place and then redraws every row. Taps and long presses on a row pass
 * the bound Farm to the FarmFragment listener, and nothing is sent when the listener is null.
 */
package ph.gov.valvator.agridocapp.flow.views.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.flow.fragments.FarmFragment;
import ph.gov.valvator.agridocapp.sources.db.models.Farm;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Farm}
 */
public class MyFarmRecyclerViewAdapter extends RecyclerView.Adapter<MyFarmRecyclerViewAdapter.ViewHolder> {

    /**
     * Backing list held by reference. swap clears and refills it, so it must be mutable, and the
     * caller's list changes along with it.
     */
    private final List<Farm> mValues;
    private final FarmFragment.OnListFragmentInteractionListener mListener;

    public MyFarmRecyclerViewAdapter(List<Farm> items, FarmFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_farm, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The holder keeps its Farm so that the click lambdas report whatever item is bound to
        // this holder when the click happens.
        holder.mItem = mValues.get(position);
        holder.mTextFarmName.setText(mValues.get(position).name);
        holder.mTextFarmAddress.setText(mValues.get(position).address);
        // The crop column shows a count, not names: the size of activeCropsNameOnly(). For
        // example, three active crops shows "3".
        holder.mTextCropCount.setText(String.valueOf(mValues.get(position).activeCropsNameOnly().size()));

        holder.mView.setOnClickListener(view -> {
            if (null != mListener) {
                mListener.onListFragmentInteraction(holder.mItem);
            }
        });

        holder.mView.setOnLongClickListener(view -> {
            if (null != mListener) {
                // Notify the active callbacks interface (the activity, if the
                // fragment is attached to one) that an item has been selected.
                mListener.onListFragmentLongClick(holder.mItem, view);
                // Returning true consumes the long press. Without a listener, false lets the event
                // pass on.
                return true;
            }
            return false;
        });
    }

    /**
     * Copies farms into the existing list rather than replacing the reference, then redraws all
     * rows. If farms is this same list, clear() empties it before addAll runs, so the list ends up
     * empty.
     */
    public void swap(List<Farm> farms) {
        mValues.clear();
        mValues.addAll(farms);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTextFarmName;
        public final TextView mTextCropCount;
        public final TextView mTextFarmAddress;
        public Farm mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTextFarmName = (TextView) view.findViewById(R.id.text_farm_name);
            mTextFarmAddress = (TextView) view.findViewById(R.id.text_farm_address);
            mTextCropCount = (TextView) view.findViewById(R.id.text_crop_count);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mTextFarmName.getText() + "'";
        }
    }
}
