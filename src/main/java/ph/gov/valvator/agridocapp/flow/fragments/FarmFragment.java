/*
 * Shows farms from a view model shared with the host activity in a list that the user can pull to
 * refresh. The activity-scoped view model feeds two LiveData streams: the farm list, which the
 * adapter swaps in, and a refreshing flag that drives the spinner. Taps, long clicks and the pull
 * gesture all go to the host activity through the listener interface. Each resume asks the view
 * model to reload the farms.
 */
package ph.gov.valvator.agridocapp.flow.fragments;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.flow.viewmodels.FarmActivityViewModel;
import ph.gov.valvator.agridocapp.flow.views.adapters.MyFarmRecyclerViewAdapter;
import ph.gov.valvator.agridocapp.sources.db.models.Farm;

/**
 * The farm list of the activity's FarmActivityViewModel (init must have run), with pull to refresh.
 * The host activity must implement {@link OnListFragmentInteractionListener}.
 */
public class FarmFragment extends Fragment {
    /**
     * Set from the host context in onAttach; a host that does not implement the interface makes
     * the cast throw ClassCastException.
     */
    private OnListFragmentInteractionListener mListener;
    /**
     * Assigned in onCreateView, which the fragment lifecycle runs before onResume reads it.
     */
    private FarmActivityViewModel mViewModel;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = (OnListFragmentInteractionListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_farm_list, container, false);
        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipe_refresh);
        RecyclerView recyclerView = view.findViewById(R.id.list);

        // The adapter gets its own list: swap() clears it before copying the farms in.
        MyFarmRecyclerViewAdapter adapter = new MyFarmRecyclerViewAdapter(new ArrayList<>(), mListener);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        // Scoped to the activity, so this fragment and its host share one instance.
        mViewModel = ViewModelProviders.of(getActivity()).get(FarmActivityViewModel.class);
        mViewModel.getFarm().observe(this, adapter::swap);
        mViewModel.getRefreshing().observe(this, swipeRefreshLayout::setRefreshing);
        // The pull gesture is passed on to the host along with the layout.
        swipeRefreshLayout.setOnRefreshListener(() -> mListener.onRefresh(swipeRefreshLayout));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows farms added or edited on another screen.
        mViewModel.refreshFarm();
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(Farm item);

        void onListFragmentLongClick(Farm item, View view);

        void onRefresh(SwipeRefreshLayout swipeRefreshLayout);
    }
}
