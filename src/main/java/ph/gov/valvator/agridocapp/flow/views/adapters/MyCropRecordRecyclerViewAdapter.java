/*
 * Shows a list of CropRecord entries, one row each, with the activity label, formatted amount, and
 * the record date followed by the crop's age and unit. A digits-only activity is turned into a
 * label from the action-list array; other text is shown as it is. A null list shows as empty, and
 * tapping a row passes its record to the listener.
 */
package ph.gov.valvator.agridocapp.flow.views.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.sources.db.models.Crop;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecord;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecordSeed;
import ph.gov.valvator.agridocapp.utils.DateHelper;

/**
 * {@link RecyclerView.Adapter} that can display a {@link CropRecord} and makes a call to the
 * specified {@link MyCropRecordRecyclerViewAdapter.OnListFragmentInteractionListener}.
 *
 */
public class MyCropRecordRecyclerViewAdapter extends RecyclerView.Adapter<MyCropRecordRecyclerViewAdapter.ViewHolder> {

    private final List<CropRecord> mValues;
    private final OnListFragmentInteractionListener mListener;
    /**
     * Labels indexed by numeric activity codes; digit strings from records must fall within this
     * array.
     */
    private String[] mActionList;

    public MyCropRecordRecyclerViewAdapter(List<CropRecord> items, OnListFragmentInteractionListener listener, String[] actionList) {
        mValues = items;
        mListener = listener;
        mActionList = actionList;
    }

    /**
     * unit_dat when the crop's seed selection is TRANSPLANTED, otherwise unit_das; the crop must
     * have a seed selection.
     */
    private static String getUnit(Crop crop, Context context){
        String unit = "";
        if(crop.getSeedSelection().planting == CropRecordSeed.TRANSPLANTED){
            unit =  context.getString(R.string.unit_dat);
        }
        else{
            unit =  context.getString(R.string.unit_das);

        }
        return  unit;
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty, so the adapter can be built before records load.
        if (mValues != null) {
            return mValues.size();
        }
        else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        // For example, activity "0" shows mActionList[0], while "Weeding" is shown as it is.
        if(TextUtils.isDigitsOnly(mValues.get(position).activity)){
            int printIndex = Integer.parseInt(mValues.get(position).activity);
            holder.mActionView.setText(mActionList[printIndex]);
        }else{
            holder.mActionView.setText(mValues.get(position).activity);
        }
        // Unlike the multi-record adapter, the amount uses the record's own formatAmountCurrency,
        // and no price or weight is shown.
        holder.mAmountView.setText(mValues.get(position).formatAmountCurrency());
        // Gives "date, age unit", with the age from crop.getAge of the record date.
        holder.mDateCreatedView.setText(String.format("%s, %s %s",
                DateHelper.calToString(DateHelper.dateToCalendar(mValues.get(position).date)),
                holder.mItem.crop.getAge(mValues.get(position).date),getUnit(holder.mItem.crop,holder.mActionView.getContext())));

        // Re-set on each bind so a recycled row reports its current record.
        holder.mView.setOnClickListener(v -> {
            if (null != mListener) {
                mListener.onListFragmentInteraction(holder.mItem);
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_crop_record, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Caches the three text views of a row once at creation.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mActionView;
        public final TextView mAmountView;
        public final TextView mDateCreatedView;
        public CropRecord mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mActionView = view.findViewById(R.id.text_activity);
            mAmountView = view.findViewById(R.id.text_amount);
            mDateCreatedView = view.findViewById(R.id.text_created);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mActionView.getText() + "'";
        }
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(CropRecord item);
    }
}
