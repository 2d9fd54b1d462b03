/*
 * Stand-in for the support library's RecyclerView, which no reachable registry serves. It keeps
 * only what the app calls: one holder is created and bound per item (no recycling), the items are
 * laid out in a line by the LinearLayoutManager's orientation and direction, item decorations'
 * offsets are honoured, and the adapter's notify calls update the holders.
 */
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ViewGroup {

    public static class State {
    }

    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
        }
    }

    public abstract static class ItemAnimator {
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int itemViewType;
        final Rect decor = new Rect();

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView owner;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            if (owner != null) owner.syncAll();
        }

        public final void notifyItemInserted(int position) {
            if (owner != null) owner.insert(position);
        }

        public final void notifyItemRemoved(int position) {
            if (owner != null) owner.remove(position);
        }

        /**
         * Rebinds at once, where the library's RecyclerView defers the rebind to its next layout
         * pass.
         */
        public final void notifyItemChanged(int position) {
            if (owner != null && position < owner.holders.size()) owner.bind(position);
        }
    }

    private Adapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * Fixed for the view's lifetime: this stub has no setItemAnimator, and its SimpleItemAnimator
     * animates nothing, while the library's RecyclerView starts with a DefaultItemAnimator.
     */
    private final ItemAnimator itemAnimator = new SimpleItemAnimator();
    private final List<ItemDecoration> decorations = new ArrayList<>();
    private final List<ViewHolder> holders = new ArrayList<>();
    private final State state = new State();
    private int scrollPosition;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) this.adapter.owner = null;
        this.adapter = adapter;
        holders.clear();
        removeAllViews();
        if (adapter != null) {
            adapter.owner = this;
            syncAll();
        }
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /**
     * Accepts only a LinearLayoutManager, where the library takes any RecyclerView.LayoutManager.
     */
    public void setLayoutManager(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        requestLayout();
    }

    public LinearLayoutManager getLayoutManager() {
        return layoutManager;
    }

    public ItemAnimator getItemAnimator() {
        return itemAnimator;
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        requestLayout();
    }

    public int getChildAdapterPosition(View child) {
        for (int i = 0; i < holders.size(); i++) {
            if (holders.get(i).itemView == child) return i;
        }
        return -1;
    }

    public ViewHolder findViewHolderForAdapterPosition(int position) {
        return position >= 0 && position < holders.size() ? holders.get(position) : null;
    }

    /** Puts the item at this position at the start edge of the list. */
    public void scrollToPosition(int position) {
        scrollPosition = position;
        requestLayout();
    }

    /**
     * Jumps at once, where the library animates the scroll.
     */
    public void smoothScrollToPosition(int position) {
        scrollToPosition(position);
    }

    private void insert(int position) {
        ViewHolder holder = create(position);
        holders.add(position, holder);
        addView(holder.itemView, position);
        bind(position);
    }

    private void remove(int position) {
        holders.remove(position);
        removeViewAt(position);
    }

    private void syncAll() {
        int count = adapter.getItemCount();
        while (holders.size() > count) remove(holders.size() - 1);
        for (int i = 0; i < count; i++) {
            if (i < holders.size() && holders.get(i).itemViewType == adapter.getItemViewType(i)) {
                bind(i);
            } else {
                if (i < holders.size()) remove(i);
                insert(i);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private ViewHolder create(int position) {
        int type = adapter.getItemViewType(position);
        ViewHolder holder = adapter.onCreateViewHolder(this, type);
        holder.itemViewType = type;
        return holder;
    }

    @SuppressWarnings("unchecked")
    private void bind(int position) {
        adapter.onBindViewHolder(holders.get(position), position);
        requestLayout();
    }

    private boolean vertical() {
        return layoutManager == null || layoutManager.orientation == LinearLayoutManager.VERTICAL;
    }

    /** Room the holder's item takes along the list: its size, margins and decoration offsets. */
    private int extent(ViewHolder holder) {
        View child = holder.itemView;
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        Rect d = holder.decor;
        return vertical() ? child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin + d.top + d.bottom
                : child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin + d.left + d.right;
    }

    /**
     * Measures every holder, while the library lays out only the items that fit in view.
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int along = 0, across = 0;
        if (layoutManager != null) {
            for (ViewHolder holder : holders) {
                View child = holder.itemView;
                Rect d = holder.decor;
                d.setEmpty();
                for (ItemDecoration decoration : decorations) {
                    Rect r = new Rect();
                    decoration.getItemOffsets(r, child, this, state);
                    d.set(d.left + r.left, d.top + r.top, d.right + r.right, d.bottom + r.bottom);
                }
                measureChildWithMargins(child, widthSpec, d.left + d.right, heightSpec, d.top + d.bottom);
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin + d.left + d.right;
                int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin + d.top + d.bottom;
                along += vertical() ? h : w;
                across = Math.max(across, vertical() ? w : h);
            }
        }
        int w = (vertical() ? across : along) + getPaddingLeft() + getPaddingRight();
        int h = (vertical() ? along : across) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthSpec), resolveSize(h, heightSpec));
    }

    /**
     * Lays the items out one after another from the start edge (the bottom or right edge with
     * reverse layout), shifted so that the item at the scroll position sits at that edge.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (layoutManager == null) return;
        boolean vertical = vertical();
        boolean reverse = layoutManager.reverseLayout;
        int sign = reverse ? -1 : 1;
        int pos = vertical ? (reverse ? b - t - getPaddingBottom() : getPaddingTop())
                : (reverse ? r - l - getPaddingRight() : getPaddingLeft());
        for (int i = 0; i < Math.min(scrollPosition, holders.size()); i++) {
            pos -= sign * extent(holders.get(i));
        }
        for (ViewHolder holder : holders) {
            View child = holder.itemView;
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            Rect d = holder.decor;
            int size = extent(holder);
            int lead = reverse ? pos - size : pos;
            int x = vertical ? getPaddingLeft() + lp.leftMargin + d.left : lead + lp.leftMargin + d.left;
            int y = vertical ? lead + lp.topMargin + d.top : getPaddingTop() + lp.topMargin + d.top;
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            pos += sign * size;
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }
}
