/*
 * Stand-in for the support library's LinearLayoutManager (see RecyclerView here): it holds the
 * orientation and direction that RecyclerView lays its items out by.
 */
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    final int orientation;
    final boolean reverseLayout;

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        // The orientation is unchecked here; the real class throws on other values.
        this.orientation = orientation;
        this.reverseLayout = reverseLayout;
    }
}
