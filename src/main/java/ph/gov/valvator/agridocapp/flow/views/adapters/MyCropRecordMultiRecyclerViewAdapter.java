/*
 * Shows a list of CropRecordMulti entries, one row each, with the activity, amount, price, weight
 * with unit, and the record date followed by the crop's age and unit. An activity made only of
 * digits is turned into a label by indexing the action-list array given to the constructor.
 * Tapping a row passes its record to the listener. The list is read but never changed here.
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
import ph.gov.valvator.agridocapp.sources.db.models.CropRecordMulti;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecordSeed;
import ph.gov.valvator.agridocapp.utils.DateHelper;

public class MyCropRecordMultiRecyclerViewAdapter extends RecyclerView.Adapter<MyCropRecordMultiRecyclerViewAdapter.ViewHolder> {

    private final List<CropRecordMulti> mValues;
    private final OnListFragmentInteractionListener mListener;
    /**
     * Labels indexed by numeric activity codes; any digit string that reaches onBindViewHolder
     * must be a valid index here.
     */
    private String[] mActionList;

    public MyCropRecordMultiRecyclerViewAdapter(List<CropRecordMulti> currentRecord, OnListFragmentInteractionListener listener, String[] actionList) {
        mValues = currentRecord;
        mListener = listener;
        mActionList = actionList;
    }

    /**
     * Picks the age-unit string from the crop's seed selection: unit_dat when planting equals
     * CropRecordSeed.TRANSPLANTED, otherwise unit_das, so the crop must have a seed selection.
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
        return mValues.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        // A digits-only activity is an index, so "2" shows mActionList[2]; any other text is shown
        // as it is.
        if(TextUtils.isDigitsOnly(mValues.get(position).activity)){
            int printIndex = Integer.parseInt(mValues.get(position).activity);
            holder.mActionView.setText(mActionList[printIndex]);
        }else{
            holder.mActionView.setText(mValues.get(position).activity);
        }

        holder.mAmountView.setText(CropRecord.formatAmountCurrency(mValues.get(position).amount));
        holder.mPriceView.setText(CropRecord.formatAmountCurrency(mValues.get(position).price));
        // The unit is appended with no space, so weight 12.5 and unit "u" show as "12.5u".
        holder.mWeightView.setText(String.valueOf(mValues.get(position).weight)+mValues.get(position).unit);
        // Produces "date, age unit", where the age is crop.getAge of the record date and the unit
        // comes from getUnit.
        holder.mDateCreatedView.setText(String.format("%s, %s %s",
                DateHelper.calToString(DateHelper.dateToCalendar(mValues.get(position).date)),
                holder.mItem.crop.getAge(mValues.get(position).date),getUnit(holder.mItem.crop,holder.mActionView.getContext())));

        // The listener is set again on each bind so the tap reports whichever record the recycled
        // row now holds.
        holder.mView.setOnClickListener(v -> {
            if (null != mListener) {
                mListener.onListFragmentInteraction(holder.mItem);
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_crop_record_multi, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Caches the row's views once at creation so binding does not look them up again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mActionView;
        public final TextView mAmountView, mPriceView, mWeightView;
        public final TextView mDateCreatedView;
        public CropRecordMulti mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mActionView = view.findViewById(R.id.text_activity);
            mAmountView = view.findViewById(R.id.text_amount);
            mPriceView = view.findViewById(R.id.text_price);
            mWeightView = view.findViewById(R.id.text_weight);
            mDateCreatedView = view.findViewById(R.id.text_created);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mActionView.getText() + "'";
        }
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(CropRecordMulti item);
    }
}
