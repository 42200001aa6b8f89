/*
 * A RecyclerView that trades places with a caller-given empty view whenever its adapter has no
 * items. One data observer watches the adapter, and setAdapter moves it from the old adapter to
 * the new one. Full changes, inserts and removals each recompute the two visibilities.
 * setEmptyView and setAdapter can come in either order, since each rechecks the state.
 */
package ph.gov.valvator.agridocapp.flow.views.widgets;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import org.jetbrains.annotations.NotNull;

public class RecyclerView2 extends RecyclerView {
    @Nullable
    private View mEmptyView;

    @NotNull
    final AdapterDataObserver dataObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            RecyclerView2.this.updateEmptyState();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            RecyclerView2.this.updateEmptyState();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeChanged(positionStart, itemCount);
            RecyclerView2.this.updateEmptyState();
        }
    };

    public RecyclerView2(Context context) {
        super(context);
    }

    public RecyclerView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(@Nullable RecyclerView.Adapter adapter) {
        RecyclerView.Adapter oldAdapter = this.getAdapter();
        if(oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(this.dataObserver);
        }

        super.setAdapter(adapter);
        // With a null adapter nothing is updated, so both views keep the visibility they last had.
        if(adapter != null) {
            adapter.registerAdapterDataObserver(this.dataObserver);
            this.updateEmptyState();
        }

    }

    public void setEmptyView(@Nullable View emptyView) {
        this.mEmptyView = emptyView;
        this.updateEmptyState();
    }

    // Shows the empty view and hides the list when the adapter has no items
    void updateEmptyState() {
        // Does nothing until both an empty view and an adapter are set. With 0 items the empty
        // view shows and the list hides; with 3 items it is the reverse.
        if(this.mEmptyView != null && this.getAdapter() != null) {
            boolean hasItems = this.getAdapter().getItemCount() > 0;
            // With no items, the list stays INVISIBLE, so it keeps its layout space.
            this.mEmptyView.setVisibility(hasItems?View.GONE:View.VISIBLE);
            this.setVisibility(hasItems?View.VISIBLE:View.INVISIBLE);
        }
    }
}
