/*
 * Contract for one kind of item: it says whether it handles a position, creates and binds that
 * kind's holder, and reports the view type it owns.
 */
package com.seltatro.android.view.AdapterDelegates;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public interface AdapterDelegate<T> {
    boolean isForViewType(T items, int position);

    RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent);

    void onBindViewHolder(T items, int position, RecyclerView.ViewHolder holder);

    int getItemViewType();
}
