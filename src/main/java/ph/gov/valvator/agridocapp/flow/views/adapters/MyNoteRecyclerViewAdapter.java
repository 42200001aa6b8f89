/*
 * Lists Note records with title, content and saved time. When mode is true, it also highlights one
 * selected row and tags each note with its linked crop record activity. The selection is a single
 * index, selectedPosition. A row click, selectFirst and clearSelected each refresh the old and the
 * new index, so only those rows redraw their background. mContext is captured in
 * onCreateViewHolder and read during binding for colours and the string array, so binding depends
 * on a holder having been created first. Clicks and long presses are forwarded to the NoteFragment
 * listener with the bound Note.
 */
package ph.gov.valvator.agridocapp.flow.views.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.flow.fragments.NoteFragment;
import ph.gov.valvator.agridocapp.sources.db.models.Note;
import ph.gov.valvator.agridocapp.utils.DateHelper;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Note}
 */
public class MyNoteRecyclerViewAdapter extends RecyclerView.Adapter<MyNoteRecyclerViewAdapter.ViewHolder> {

    private final List<Note> mValues;
    private final NoteFragment.OnListFragmentInteractionListener mListener;
    /**
     * When true, the list acts as a selectable list: clicks move the highlight and record tags are
     * shown.
     */
    private boolean mMode;
    /**
     * NO_POSITION means nothing is highlighted. No bound position equals it, so every row gets the
     * plain background.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;
    private Context mContext;

    public MyNoteRecyclerViewAdapter(List<Note> items, NoteFragment.OnListFragmentInteractionListener listener, boolean mode) {
        mValues = items;
        mListener = listener;
        mMode = mode;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        View view = LayoutInflater.from(mContext)
                .inflate(R.layout.fragment_note, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.mTitleView.setText(mValues.get(position).title);
        holder.mContentView.setText(mValues.get(position).content);

        // savedOn is turned into a Calendar first, because that is what DateHelper formats into
        // the date-time text.
        holder.mDateCreatedView.setText(DateHelper.calToDateTimeString(DateHelper.dateToCalendar(mValues.get(position).savedOn)));

        if(position == selectedPosition) {
            holder.mView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.lightGreyTransparent));
        } else {
            holder.mView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bpTransparent));
        }

        /** START - Tag for the linked crop record activity */
        if(mMode) {
            // record is an index into the crop_record_activities array, and -1 means the note is
            // linked to no activity, which hides the tag. For example, record 2 shows the array's
            // third entry.
            if(mValues.get(position).record != -1) {
                holder.mTagView.setVisibility(View.VISIBLE);
                String[] maintenanceActivity = mContext.getResources().getStringArray(R.array.crop_record_activities);
                holder.mTagView.setText(maintenanceActivity[mValues.get(position).record]);
            } else {
                holder.mTagView.setVisibility(View.GONE);
            }
        }
        /** END - Tag for the linked crop record activity */

        holder.mView.setOnClickListener(view -> {
            if (null != mListener) {
                if(mMode) {
                    // Redraw the row that loses the highlight. Then find the clicked note's index
                    // in the list and redraw that row so it turns grey.
                    notifyItemChanged(selectedPosition);
                    selectedPosition = mValues.indexOf(holder.mItem);
                    notifyItemChanged(selectedPosition);
                }
                mListener.onListFragmentInteraction(holder.mItem);
            }
        });

        holder.mView.setOnLongClickListener(view -> {
            if (null != mListener) {
                // Notify the active callbacks interface (the activity, if the
                // fragment is attached to one) that an item has been selected.
                mListener.onListFragmentLongClick(holder.mItem, view);
                return true;
            }
            return false;
        });
    }

    /**
     * Moves the highlight to row 0, redrawing the previously highlighted row and then row 0.
     */
    public void selectFirst() {
        notifyItemChanged(selectedPosition);
        selectedPosition = 0;
        notifyItemChanged(selectedPosition);
    }

    /**
     * Drops the highlight: the row that had it is redrawn, and the index goes back to NO_POSITION.
     */
    public void clearSelected() {
        notifyItemChanged(selectedPosition);
        selectedPosition = RecyclerView.NO_POSITION;
        notifyItemChanged(selectedPosition);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTitleView;
        public final TextView mContentView;
        public final TextView mDateCreatedView;
        public final TextView mTagView;
        public Note mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTitleView = (TextView) view.findViewById(R.id.text_note_title);
            mContentView = (TextView) view.findViewById(R.id.text_note_content);
            mDateCreatedView = (TextView) view.findViewById(R.id.text_note_created);
            mTagView = (TextView) view.findViewById(R.id.btn_tag);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }
}
