/*
 * Shows seeds as a grouped list of header and item rows built by SeedListItem.processSeeds, with a
 * sticky header supplied through StickyHeader.StickyHeaderInterface. mValuesCopy holds the full
 * list as last loaded, and mValues holds the rows currently on screen. filter, onHeaderClick and
 * the favourite toggle each rebuild mValues, using mValuesCopy or a fresh load, and then redraw.
 * The selected item is a static field shared by every instance. Filtering, favouriting and item
 * clicks change it and pass the new Seed to the listener. Header rows expand or collapse their
 * group; item rows select a seed or toggle its favourite icon.
 */
package ph.gov.valvator.agridocapp.flow.views.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.flow.views.widgets.SeedListItem;
import ph.gov.valvator.agridocapp.flow.views.widgets.StickyHeader;
import ph.gov.valvator.agridocapp.sources.db.models.Seed;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Seed}
 */
public class MySeedRecyclerViewAdapter extends RecyclerView.Adapter<MySeedRecyclerViewAdapter.ViewHolder> implements StickyHeader.StickyHeaderInterface {

    /**
     * Static, so one selection is shared by every instance of this adapter and outlives any single
     * one. Clicks compare against it with equals.
     */
    private static SeedListItem selectedItem = null;
    private final OnListInteractionListener mListener;
    private List<SeedListItem> mValues;
    /**
     * Full list in its original order. Collapsing and filtering change only mValues, and expanding
     * a group restores its rows from this list.
     */
    private List<SeedListItem> mValuesCopy;
    private Context mContext;
    /**
     * True whenever filterText is non-empty. It blocks header collapse and makes a favourite
     * toggle re-run the filter.
     */
    private boolean filterOn = false;
    private String filterText;

    public MySeedRecyclerViewAdapter(OnListInteractionListener listener) {
        mListener = listener;
        init();
    }

    private void init() {
        // Reloads both lists. mValuesCopy is a separate ArrayList, so clearing mValues during a
        // filter or collapse never loses rows from it.
        mValues = SeedListItem.processSeeds();
        mValuesCopy = new ArrayList<>(mValues);
    }

    public void filter(String text) {
        this.filterText = text;
        this.filterOn = !filterText.equals("");

        mValues.clear();
        if(filterText.isEmpty()){
            mValues.addAll(mValuesCopy);
        } else {
            text = text.toLowerCase();

            for(SeedListItem item: mValuesCopy) {
                // Every row in the full list is set to expanded. Groups that were collapsed before
                // filtering therefore show as open once the filter is cleared.
                if(!item.isExpanded()) item.toggleExpanded();

                // Headers are kept, each once, while an item is kept only if its lowercased label
                // contains the text. For example, "rc" keeps every header plus matching items, so
                // a group with no matches shows as a bare header.
                if(item.getType() == SeedListItem.TYPE_HEADER && !mValues.contains(item)) mValues.add(item);
                else if(item.toString().toLowerCase().contains(text))
                    mValues.add(item);
            }
        }

        // Selects the first item row left after filtering and reports its Seed to the listener.
        // When no item matches, the listener gets null.
        mListener.onListInteraction(selectFirst());

        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is a header row and 0 is an item row. onCreateViewHolder picks the layout from
        // this value.
        return mValues.get(position).getType() == SeedListItem.TYPE_HEADER ? 1 : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        int layout = viewType == 1 ? R.layout.list_item_seed_header : R.layout.list_item_seed;
        View view = LayoutInflater.from(mContext)
                .inflate(layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.seedItem = mValues.get(position);
        holder.labelView.setText(mValues.get(position).toString());

        if(mValues.get(position).getType() == SeedListItem.TYPE_ITEM) {
            if(mValues.get(position).isFavorite()) {
                holder.iconView.setImageDrawable(ContextCompat.getDrawable(holder.iconView.getContext(), R.drawable.ic_favorite));
            } else {
                holder.iconView.setImageDrawable(ContextCompat.getDrawable(holder.iconView.getContext(), R.drawable.ic_favorite_outline));
            }

            if(holder.seedItem.isSelected()) {
                holder.rowView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.lightGreyTransparent));
            } else {
                holder.rowView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bpTransparent));
            }

            // Toggling a favourite rebuilds both lists from processSeeds, replacing any rows
            // hidden by collapse or filter. The first item is then reselected and reported, and
            // the filter is re-applied when one is active.
            holder.iconView.setOnClickListener(view -> {
                holder.seedItem.toggleFavorite();

                init();
                mListener.onListInteraction(selectFirst());

                if(filterOn) filter(filterText);

                notifyDataSetChanged();
            });
        } else {
            if(mValues.get(position).isExpanded()) {
                holder.iconView.setImageDrawable(ContextCompat.getDrawable(holder.iconView.getContext(), R.drawable.ic_accordion_down));
            } else {
                holder.iconView.setImageDrawable(ContextCompat.getDrawable(holder.iconView.getContext(), R.drawable.ic_accordion_right));
            }
        }

        holder.rowView.setOnClickListener(view -> {
            // Clicking the item that is already selected does nothing. A header click toggles its
            // group, and an item click moves the selection.
            if (null != mListener && !holder.seedItem.equals(selectedItem)) {
                if(holder.seedItem.getType() == SeedListItem.TYPE_HEADER) {
                    onHeaderClick(mValues.indexOf(holder.seedItem));
                } else {
                    // The old row is found by its index in mValues. If it is not shown, indexOf
                    // returns -1 and no shown row matches.
                    if(selectedItem != null) selectedItem.setSelected(false);
                    notifyItemChanged(mValues.indexOf(selectedItem));
                    selectedItem = holder.seedItem;
                    selectedItem.setSelected(true);

                    notifyItemChanged(mValues.indexOf(holder.seedItem));

                    mListener.onListInteraction(holder.seedItem.getSeed());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    @Override
    public boolean isHeader(int itemPosition) {
        return mValues.get(itemPosition).getType() == SeedListItem.TYPE_HEADER;
    }

    @Override
    public int getHeaderPositionForItem(int itemPosition) {
        // Walks back from itemPosition to the nearest header at or above it, returning 0 if none
        // is found. For rows H,a,b,H,c: item 4 gives 3, and item 2 gives 0.
        int headerPosition = 0;
        int i = itemPosition;
        do {
            if(isHeader(i)) {
                headerPosition = i;
                break;
            }
            i -= 1;
        } while(i >= 0);

        return headerPosition;
    }

    @Override
    public int getHeaderLayout(int headerPosition) {
        // Every header uses the same layout, whatever its position.
        return R.layout.list_item_seed_header;
    }

    @Override
    public void bindHeaderData(View header, int headerPosition) {
        TextView labelView = (TextView) header.findViewById(R.id.text);
        ImageView iconView = (ImageView) header.findViewById(R.id.image);
        labelView.setText(mValues.get(headerPosition).toString());

        if(mValues.get(headerPosition).isExpanded()) {
            iconView.setImageDrawable(ContextCompat.getDrawable(iconView.getContext(), R.drawable.ic_accordion_down));
        } else {
            iconView.setImageDrawable(ContextCompat.getDrawable(iconView.getContext(), R.drawable.ic_accordion_right));
        }
    }

    // Collapses or expands the items under a header; ignored while a filter is active
    @Override
    public void onHeaderClick(int headerPosition) {
        if(filterOn) return;

        // The toggle is made on the shared item object, so reading it back through iterated
        // decides between collapse and expand.
        mValues.get(headerPosition).toggleExpanded();

        List<SeedListItem> iterated = new ArrayList<>(mValues);

        mValues.clear();

        // Collapse: look for the next header. If there is none, nextHeaderPosition stays equal to
        // headerPosition and every row after this header is dropped. For H0,a,b,H3,c, collapsing
        // row 0 leaves H0,H3,c.
        if(!iterated.get(headerPosition).isExpanded()) {
            int nextHeaderPosition = headerPosition;
            int i = nextHeaderPosition + 1;
            for (; i < iterated.size(); i++) {
                if(iterated.get(i).getType() == SeedListItem.TYPE_HEADER) {
                    nextHeaderPosition = i;
                    break;
                }
            }

            for (i = 0; i < iterated.size(); i++) {
                if(i > headerPosition && (i < nextHeaderPosition || nextHeaderPosition == headerPosition)) continue;
                mValues.add(iterated.get(i));
            }
        } else {
            // Expand: this header's group is taken from mValuesCopy, from the header up to the
            // next header or the end. It replaces the lone header row, so the group comes back in
            // its original order.
            int start = mValuesCopy.indexOf(iterated.get(headerPosition));
            int end = start + 1;

            for(; end < mValuesCopy.size(); end++) {
                if(mValuesCopy.get(end).getType() == SeedListItem.TYPE_HEADER) {
                    break;
                }
            }

            for (int i = 0; i < iterated.size(); i++) {
                if(i == headerPosition) {
                    for(int j = start; j < end; j++) {
                        mValues.add(mValuesCopy.get(j));
                    }
                } else {
                    mValues.add(iterated.get(i));
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Picks the first item row on screen, skipping headers, marks it selected and returns its
     * Seed. When no item row is shown, it returns null and leaves the old selection as it was. It
     * does not redraw; callers do that.
     */
    public Seed selectFirst() {
        for (SeedListItem item : mValues) {
            if(item.getType() == SeedListItem.TYPE_ITEM) {
                if(selectedItem != null) selectedItem.setSelected(false);
                selectedItem = item;
                selectedItem.setSelected(true);
                return selectedItem.getSeed();
            }
        }
        return null;
    }

    public interface OnListInteractionListener {
        void onListInteraction(Seed item);
    }

    /**
     * One holder type serves both row kinds, since both layouts provide R.id.text and R.id.image.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        final TextView labelView;
        final View rowView;
        final ImageView iconView;

        SeedListItem seedItem;

        ViewHolder(View view) {
            super(view);
            rowView = view;
            labelView = (TextView) view.findViewById(R.id.text);
            iconView = (ImageView) view.findViewById(R.id.image);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + labelView.getText() + "'";
        }
    }
}
