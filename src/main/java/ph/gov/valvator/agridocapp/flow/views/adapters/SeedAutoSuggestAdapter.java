/*
 * Supplies drop-down suggestions of Seed records for an auto-complete field by matching the typed
 * text against each seed's variety. allSeeds is a fixed copy of the constructor list that every
 * filter pass searches. When a pass finds matches, the adapter's shown entries are replaced
 * through clear and add. Each row displays a variety, and tapping it hands that Seed to the
 * listener.
 */
package ph.gov.valvator.agridocapp.flow.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ph.gov.valvator.agridocapp.sources.db.models.Seed;

public class SeedAutoSuggestAdapter extends ArrayAdapter<Seed> {

    /**
     * Case-insensitive substring match on variety, always run against allSeeds so earlier
     * narrowing never hides seeds.
     */
    Filter suggestionFilter = new Filter() {
        // When a suggestion is picked, the field's text becomes the Seed's toString() value.
        @Override
        public CharSequence convertResultToString(Object obj) {
            return obj.toString();
        }

        @Override
        protected FilterResults performFiltering(CharSequence strConstraint) {
            // A null constraint returns empty results, so publishResults leaves the shown list
            // unchanged.
            if(strConstraint != null) {
                // Each pass fills a new suggestions list, so a list still being published is never
                // cleared.
                suggestions = new ArrayList<>();

                for(Seed seed : allSeeds) {
                    // Both sides are lowercased, so typing "ric" matches a variety "Rice".
                    if(seed.variety.toLowerCase().contains(strConstraint.toString().toLowerCase())) {
                        suggestions.add(seed);
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();

                return filterResults;
            } else {
                return new FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            List<Seed> filteredList = (List<Seed>) filterResults.values;

            // A pass with no matches keeps the previous entries on screen rather than emptying the
            // list.
            if(filterResults != null && filterResults.count > 0) {
                clear();

                for(Seed seed : filteredList) {
                    add(seed);
                }
                notifyDataSetChanged();
            }
        }
    };

    /**
     * getView reads rows by position from this list, which is the same list object handed to the
     * superclass.
     */
    private final List<Seed> mValues;
    private Context context;
    private int resource;
    private List<Seed> allSeeds;
    private List<Seed> suggestions;

    private OnSeedListInteractionListener mListener;


    public SeedAutoSuggestAdapter(Context context, int resource, List<Seed> objects, OnSeedListInteractionListener listener) {
        super(context, resource, 0, objects);

        this.mValues = objects;
        this.context = context;
        this.resource = resource;
        this.mListener = listener;
        // Copied so the full set stays searchable, whatever the shown list currently holds.
        allSeeds = new ArrayList<>(objects);
        suggestions = new ArrayList<>();
    }

    @Override
    public Filter getFilter() {
        return suggestionFilter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused; a row is inflated from resource only when no view is passed
        // in.
        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(resource, parent, false);
        }

        final Seed seed = mValues.get(position);
        String item = seed.variety;

        // Text and a click handler are set only when the variety is non-null and the row's root is
        // a TextView. Otherwise the view is returned as inflated or recycled.
        if (item != null && (convertView instanceof TextView)) {
            TextView tv = (TextView) convertView;

            tv.setText(item);

            // The tap goes straight to the listener with the seed captured for this position.
            tv.setOnClickListener(view -> {
                if (null != mListener) {
                    mListener.onSeedListInteraction(seed);
                }
            });
        }

        return convertView;
    }

    public interface OnSeedListInteractionListener {
        void onSeedListInteraction(Seed item);
    }
}
