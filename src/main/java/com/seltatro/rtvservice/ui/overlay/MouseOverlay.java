/*
 * Draws a cursor image in its own window and moves it from pointer events. adjustPosition, through
 * computePosition, turns a raw PointerData into a clamped screen position in place. It uses the
 * drag start point, the needsReset and dragStarted flags, and the cursor's current window
 * coordinates. updateState, through applyPosition, writes that position into the layout params. It
 * shows the cursor while state is positive and hides it five seconds after a non-positive state.
 * Each event must pass through adjustPosition before updateState, because only that step converts
 * the coordinates. Both steps do nothing until attach has created the cursor view.
 */
package com.seltatro.rtvservice.ui.overlay;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

import com.seltatro.rtvservice.SyntrolResource;
import com.seltatro.rtvservice.ui.overlay.model.PointerData;
import com.seltatro.utils.Constant;

public class MouseOverlay extends BaseOverlay<PointerData> {
    public static final String TAG = MouseOverlay.class.getSimpleName();

    /**
     * An image view whose visibility is switched between VISIBLE and GONE by one boolean.
     */
    class MouseImageView extends ImageView {

        public void setShown(boolean shown) {
            if (shown) {
                setVisibility(VISIBLE);
            } else {
                setVisibility(GONE);
            }
        }

        public MouseImageView(Context context) {
            super(context);
        }
    }

    private WindowManager.LayoutParams wlp;
    private MouseImageView cursorView;

    /**
     * Raw pointer coordinates at the start of the current press; offsets are measured from here.
     */
    private int startX;
    private int startY;
    private int eventX; //整体位移坐标X
    private int eventY; //整体位移坐标Y

    private static final int CURSOR_WIDTH = 38;
    private static final int CURSOR_HEIGHT = 56;
    private static final int MSG_HIDE = 0xa0;
    /**
     * Carries the delayed hide request, so a later press can cancel it with removeMessages.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE:
                    if (cursorView != null) {
                        cursorView.setShown(false);
                    }
                    break;
            }
        }
    };

    @Override
    public void updateState(WindowManager windowManager, PointerData data) {
        applyPosition(windowManager, data);
    }

    @Override
    public PointerData adjustPosition(WindowManager windowManager, PointerData data) {
        return computePosition(windowManager, data);
    }

    public MouseOverlay(Context context) {
        super(context);
    }

    @Override
    public void attach(WindowManager windowManager) {
        Log.d(TAG, "onBindView :" + windowManager);
        if (windowManager != null) {
            cursorView = new MouseImageView(getContext());
            cursorView.setShown(false);
            cursorView.setImageBitmap(
                    SyntrolResource.getBitmapFromAssets(
                            getContext(),
                            "mouse_green.png",
                            (int) (CURSOR_WIDTH * Constant.getRatio()),
                            (int) (CURSOR_HEIGHT * Constant.getRatio())
                    )
            );
            // Wraps the cursor image in a window that cannot be touched or focused, laid out in
            // screen coordinates.
            wlp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_TOAST,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            // 以屏幕左上角为原点
            wlp.gravity = Gravity.START | Gravity.TOP;

            // The cursor is added hidden; it first appears when applyPosition gets a positive
            // state.
            windowManager.addView(cursorView, wlp);
        }
    }

    /**
     * needsReset is set by a release and cleared on the next press. dragStarted stays true from
     * the first pressed event until a release.
     */
    boolean needsReset = false;
    boolean dragStarted = false;
    public PointerData computePosition(WindowManager windowManager, PointerData data) {
        if (cursorView != null) {
            eventX = data.pointerX;
            eventY = data.pointerY;

            // A positive state counts as pressed. The first pressed event after a release records
            // the start point.
            if (data.state > 0) {
                if(needsReset){
                    startX = startY = 0;
                    needsReset = false;
                }

                if (!dragStarted) {
                    dragStarted = true;
                    startX = data.pointerX;
                    startY = data.pointerY;
                }
            }

            // The step is one fifth of the offset from the press start, added to the last applied
            // window position. The y offset is inverted, so a larger raw y moves the cursor up.
            // Example: wlp.x 100, startX 0, eventX 50 gives x = 110. Because the offset is
            // measured from the press start, not the previous event, holding the same offset adds
            // the same step on every event.
            int x = wlp.x + (eventX - startX) / 5;
            int y = wlp.y + (startY - eventY) / 5;

            // Clamping keeps the result between 0 and the window size inclusive. For example, x =
            // -20 becomes 0.
            x = Math.max(0, Math.min(Constant.getWindowWidth(), x));
            y = Math.max(0, Math.min(Constant.getWindowHeight(), y));

            // The caller's object is overwritten with screen coordinates, so the raw values are
            // lost after this call.
            data.pointerX = x;
            data.pointerY = y;

            // A release still moves the cursor by its final offset, then clears the drag so the
            // next press starts fresh.
            if (data.state <= 0) {
                needsReset = true;
                dragStarted = false;
            }
        }
        return data;
    }

    public void applyPosition(WindowManager windowManager, PointerData data) {
        if (cursorView != null) {
            // Each release queues another hide after 5000 ms, and removeMessages on a press
            // cancels every queued one.
            if (data.state <= 0) {
                handler.sendEmptyMessageDelayed(MSG_HIDE, 5000);
            } else {
                handler.removeMessages(MSG_HIDE);
                cursorView.setShown(true);
            }

            // With START|TOP gravity these are offsets from the top-left corner of the screen.
            wlp.x = data.pointerX;
            wlp.y = data.pointerY;

            windowManager.updateViewLayout(cursorView, wlp);
        }
    }

    @Override
    public void detach(WindowManager windowManager) {
        Log.d(TAG, "onUnbindView");
        if (cursorView != null) {
            windowManager.removeView(cursorView);
            // Clearing the field turns later compute and apply calls into no-ops.
            cursorView = null;
        }
    }
}
