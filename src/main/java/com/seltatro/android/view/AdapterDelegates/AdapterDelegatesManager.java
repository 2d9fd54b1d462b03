/*
 * Keeps adapter delegates keyed by the view type each one reports. The adapter asks for a row's
 * type, builds the holder with that type, and binding searches for the claiming delegate again.
 */
package com.seltatro.android.view.AdapterDelegates;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * Holds the delegates by view type and hands each row to the first delegate that claims it.
 */
public class AdapterDelegatesManager<T> {

    /**
     * SparseArray keeps its keys sorted, so the search tries delegates from the lowest view type
     * up, and that order decides which claiming delegate wins.
     */
    private final SparseArray<AdapterDelegate<T>> delegates = new SparseArray<>();

    public AdapterDelegatesManager<T> addDelegate(AdapterDelegate<T> delegate) {
        // A delegate with the same view type as an earlier one replaces it.
        delegates.put(delegate.getItemViewType(), delegate);
        return this;
    }

    public int getItemViewType(T items, int position) {
        for (int i = 0; i < delegates.size(); i++) {
            if (delegates.valueAt(i).isForViewType(items, position)) {
                return delegates.keyAt(i);
            }
        }
        // Every row must be claimed by some delegate, or the adapter fails here.
        throw new IllegalArgumentException("No delegate for the item at position " + position);
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return delegates.get(viewType).onCreateViewHolder(parent);
    }

    public void onBindViewHolder(T items, int position, RecyclerView.ViewHolder holder) {
        // Binding runs the search again instead of reading the holder's type, so it finds the same
        // delegate only while the items are unchanged.
        delegates.get(getItemViewType(items, position)).onBindViewHolder(items, position, holder);
    }
}
