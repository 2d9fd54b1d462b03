package com.seltatro.android.view.AdapterDelegates;

/**
 * Base of a delegate that serves one view type, given when it is created.
 */
public abstract class AbsAdapterDelegate<T> implements AdapterDelegate<T> {

    /**
     * Key the manager files this delegate under; a second delegate with the same type replaces it.
     */
    protected int viewType;

    public AbsAdapterDelegate(int viewType) {
        this.viewType = viewType;
    }

    @Override
    public int getItemViewType() {
        return viewType;
    }
}
