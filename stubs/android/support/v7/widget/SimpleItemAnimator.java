/*
 * Stand-in for the support library's SimpleItemAnimator (see RecyclerView here). The stand-in
 * RecyclerView does not animate, so change animations are off whatever is set.
 */
package android.support.v7.widget;

public class SimpleItemAnimator extends RecyclerView.ItemAnimator {

    /**
     * The flag is ignored here; the real animator stores it.
     */
    public void setSupportsChangeAnimations(boolean supportsChangeAnimations) {
    }
}
