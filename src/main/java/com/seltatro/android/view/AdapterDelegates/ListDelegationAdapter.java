package com.seltatro.android.view.AdapterDelegates;

import java.util.List;

/**
 * Delegation adapter whose items are a list, one row per element.
 */
public abstract class ListDelegationAdapter<T extends List<?>> extends AbsDelegationAdapter<T> {

    @Override
    public int getItemCount() {
        // Before any items are set (null), the list shows no rows and does not fail.
        return items == null ? 0 : items.size();
    }
}
