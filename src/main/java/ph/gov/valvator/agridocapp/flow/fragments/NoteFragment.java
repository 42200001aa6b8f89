/*
 * Lists notes from a view model shared with the host activity. Each time the notes LiveData
 * changes, a fresh adapter built from the new list replaces the old one on the RecyclerView. Item
 * taps and long clicks go to the host through the listener interface, which is attached in
 * onAttach and cleared in onDetach.
 */
package ph.gov.valvator.agridocapp.flow.fragments;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.flow.viewmodels.NotesActivityViewModel;
import ph.gov.valvator.agridocapp.flow.views.adapters.MyNoteRecyclerViewAdapter;
import ph.gov.valvator.agridocapp.sources.db.models.Note;

/**
 * A fragment listing the notes of the host's NotesActivityViewModel, newest first.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class NoteFragment extends Fragment {

    private OnListFragmentInteractionListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = (OnListFragmentInteractionListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout's root view is the RecyclerView itself, so the inflated view is cast and
        // returned directly.
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_note_list, container, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));

        // The host initialises the view model before this view is made.
        ViewModelProviders.of(getActivity()).get(NotesActivityViewModel.class).getNotes().observe(this,
                notes -> recyclerView.setAdapter(new MyNoteRecyclerViewAdapter(notes, mListener, true)));
        return recyclerView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Adapters already made keep the listener they were given, so clearing the field only
        // affects adapters built later.
        mListener = null;
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(Note item);

        void onListFragmentLongClick(Note item, View view);
    }
}
