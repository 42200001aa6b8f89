/*
 * Binds a list of key checks to cards in a RecyclerView, one card per list entry. Each bind writes
 * the number and title into views cached by the holder. It also sets a click handler that reports
 * the item and the tapped card to the listener.
 */
package ph.gov.valvator.agridocapp.flow.views.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.sources.db.models.KeyCheck;

/**
 * {@link RecyclerView.Adapter} that shows each {@link KeyCheck}'s number and title. A tap reports
 * the item with its card, the shared element "card_key_check".
 */
public class KeyCheckRecyclerViewAdapter extends RecyclerView.Adapter<KeyCheckRecyclerViewAdapter.ViewHolder> {

    /**
     * The caller's list itself is kept, not a copy; getItemCount and onBindViewHolder read it
     * directly.
     */
    private final List<KeyCheck> mValues;
    private final OnListFragmentInteractionListener mListener;

    public KeyCheckRecyclerViewAdapter(List<KeyCheck> items, OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_key_check, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        KeyCheck item = mValues.get(position);
        // The label string and the number are joined with nothing added between them, so for
        // number 3 the text is the label followed directly by 3.
        holder.mNumberText.setText(holder.mView.getContext().getString(R.string.label_key_check) + item.number);
        holder.mTitleText.setText(item.title);
        // The listener must be non-null, since a tap calls it unchecked; the item reported is the
        // one bound at this position.
        holder.mView.setOnClickListener(v -> mListener.onListFragmentInteraction(item, v));
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Holds the looked-up views so findViewById runs once per holder, not on every bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mNumberText;
        public final TextView mTitleText;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mNumberText = (TextView) view.findViewById(R.id.text_key_check_number);
            mTitleText = (TextView) view.findViewById(R.id.text_key_check_title);
        }
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(KeyCheck item, View v);
    }
}
