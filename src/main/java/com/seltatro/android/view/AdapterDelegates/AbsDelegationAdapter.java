/*
 * Connects a RecyclerView to one items object of any type. View-type lookup, holder creation and
 * binding are all forwarded to a shared delegates manager. Subclasses supply the data through
 * setItems.
 */
package com.seltatro.android.view.AdapterDelegates;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public abstract class AbsDelegationAdapter<T> extends RecyclerView.Adapter {

    protected AdapterDelegatesManager<T> delegatesManager;

    protected T items;

    public AbsDelegationAdapter() {
        delegatesManager = new AdapterDelegatesManager<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                             int viewType) {
        return delegatesManager.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Passes the whole items object and the position rather than a single entry, matching the
        // AdapterDelegate signature.
        delegatesManager.onBindViewHolder(items, position, holder);
    }

    @Override
    public int getItemViewType(int position) {
        return delegatesManager.getItemViewType(items, position);
    }

    public T getItems() {
        return items;
    }

    public void setItems(T items) {
        // Only stores the reference and sends no change notification, so callers must notify the
        // adapter themselves.
        this.items = items;
    }

}
