/*
 * Lists a farm's crops in a RecyclerView2, as a single column or as a grid of mColumnCount
 * columns. Farm and crop list come from the host in onAttach: a CropActivity host gives the farm's
 * active crops, and any other host is cast to FarmHistoryActivity for its previous cropping. The
 * adapter is created in onCreateView from that list and the listener, so clear, select and both
 * update methods work only once the view exists. Item interactions go straight from the adapter to
 * the host's OnListFragmentInteractionListener.
 */
package ph.gov.valvator.agridocapp.flow.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.flow.activities.CropActivity;
import ph.gov.valvator.agridocapp.flow.activities.FarmHistoryActivity;
import ph.gov.valvator.agridocapp.flow.views.adapters.MyCropRecyclerViewAdapter;
import ph.gov.valvator.agridocapp.flow.views.widgets.RecyclerView2;
import ph.gov.valvator.agridocapp.sources.db.models.Crop;
import ph.gov.valvator.agridocapp.sources.db.models.Farm;

/**
 * A fragment representing a list of Crops.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class CropFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Stays 1, which gives a linear list, when no arguments are supplied.
     */
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;
    private MyCropRecyclerViewAdapter mCropRecyclerViewAdapter;
    private List<Crop> mCrops;
    private Farm mFarm;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public CropFragment() {
    }

    @SuppressWarnings("unused")
    public static CropFragment newInstance(int columnCount) {
        CropFragment fragment = new CropFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    public void clear() {
        mCropRecyclerViewAdapter.clearSelected();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host type decides which crop list is shown. A host that is neither a CropActivity
        // nor a FarmHistoryActivity fails with a ClassCastException before the listener check
        // below runs.
        if (context instanceof CropActivity) {
            mFarm = ((CropActivity) getActivity()).getFarm();
            mCrops = mFarm.activeCrops();
        } else {
            mFarm = ((FarmHistoryActivity) getActivity()).getFarm();
            mCrops = mFarm.previousCropping();
        }

        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_crop_list, container, false);

        // Set the adapter
        Context context = view.getContext();
        RecyclerView2 recyclerView = (RecyclerView2) view.findViewById(R.id.list);
        // Any count of 1 or less, including 0 or negatives, gives a vertical linear list; larger
        // counts give a grid.
        if (mColumnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
        }
        // The adapter holds the listener so clicks and long clicks reach the host without passing
        // through this fragment.
        mCropRecyclerViewAdapter = new MyCropRecyclerViewAdapter(mCrops, mListener);
        recyclerView.setAdapter(mCropRecyclerViewAdapter);
        // layout_empty_list is registered as the RecyclerView2 empty view.
        recyclerView.setEmptyView(view.findViewById(R.id.layout_empty_list));
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Delegates to the adapter, which marks the given crop as selected; clear() removes the marks.
     */
    public void select(Crop crop) {
        mCropRecyclerViewAdapter.selectItem(crop);
    }

    /**
     * Re-queries the farm's active crops and hands the new list to the adapter's swap.
     */
    public void update() {
        mCrops = mFarm.activeCrops();
        mCropRecyclerViewAdapter.swap(mCrops);
    }

    /**
     * Replaces the shown list with the caller's list, for lists other than the active crops.
     */
    public void update(List<Crop> crops) {
        mCrops = crops;
        mCropRecyclerViewAdapter.swap(mCrops);
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        /**
         * Called when a crop item is tapped.
         */
        void onListFragmentInteraction(Crop item);

        /**
         * Called on a long press with the crop and its item view.
         */
        void onListFragmentLongClick(Crop item, View view);
    }
}
