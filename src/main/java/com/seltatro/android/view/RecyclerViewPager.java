package com.seltatro.android.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView of full-size pages that moves one page at a time with the left and right keys
 * and tells its listeners which page it left and which it shows.
 */
public class RecyclerViewPager extends RecyclerView {

    public interface OnPageChangedListener {
        void OnPageChanged(int oldPosition, int newPosition);
    }

    private final List<OnPageChangedListener> listeners = new ArrayList<>();
    /**
     * Starts at page 0 and is only moved by scrollToPage; it is not read back from the layout.
     */
    private int currentPosition;

    public RecyclerViewPager(Context context) {
        this(context, null);
    }

    /**
     * The pages take no focus (a VideoView asks for it), so the keys keep coming to the pager.
     */
    public RecyclerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    public void addOnPageChangedListener(OnPageChangedListener listener) {
        listeners.add(listener);
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With no adapter there are no pages, so the right key is not consumed.
        int count = getAdapter() == null ? 0 : getAdapter().getItemCount();
        // Left stops at the first page and right at the last; at either end the key goes on to
        // RecyclerView.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && currentPosition > 0) {
            scrollToPage(currentPosition - 1);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && currentPosition < count - 1) {
            scrollToPage(currentPosition + 1);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void scrollToPage(int position) {
        int oldPosition = currentPosition;
        // Set before the scroll starts, so listeners and getCurrentPosition see the new page while
        // it is still animating.
        currentPosition = position;
        smoothScrollToPosition(position);
        // Listeners are called in the order they were added.
        for (OnPageChangedListener listener : listeners) {
            listener.OnPageChanged(oldPosition, position);
        }
    }
}
