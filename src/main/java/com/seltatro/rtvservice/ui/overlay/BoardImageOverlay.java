/*
 * Shows a full-screen pairing panel that takes no input. attach inflates the layout and fills it
 * with asset images and a QR code. The QR code is built from the host and control port of the
 * first connection entry. attach also sets text labels for the device name and that address, then
 * adds the panel to the window manager hidden. updateState shows or hides the panel according to
 * VisibilityData.visible. adjustPosition hands the data back untouched, and detach removes the
 * view. The inflated view is the only state these calls share, so updateState does nothing before
 * attach or after detach.
 */
package com.seltatro.rtvservice.ui.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltatro.android.view.AutofitHelper;
import com.seltatro.rtvservice.SyntrolResource;
import com.seltatro.rtvservice.syntrol.SyntrolService;
import com.seltatro.rtvservice.ui.overlay.model.VisibilityData;
import com.seltatro.utils.Constant;
import com.seltatro.utils.Util;

import org.json.JSONObject;

public class BoardImageOverlay extends BaseOverlay<VisibilityData> {
    private static final String TAG = BoardImageOverlay.class.getSimpleName();

    /**
     * Holds the inflated panel from attach until detach; null outside that span, which the other
     * methods use as their guard.
     */
    private View rootView;
    private WindowManager.LayoutParams wlp;

    public BoardImageOverlay(Context context) {
        super(context);
    }

    private static final int QR_WIDTH = 320;
    private static final int QR_HEIGHT = 320;
    private static final int QR_MARGIN = 4;
    @Override
    public void attach(WindowManager windowManager) {
        if (windowManager != null) {
            rootView = LayoutInflater.from(getContext()).inflate(SyntrolResource.getLayoutResIDByName(getContext(), "view_board_image"), null);
            rootView.setVisibility(View.GONE);
            rootView.findViewById(SyntrolResource.getIdResIDByName(getContext(), "layout_board_image")).setBackground(
                    new BitmapDrawable(getContext().getResources(), SyntrolResource.getBitmapFromAssets(getContext(), "bg_mask_install.png", -1, -1))
            );
            ((ImageView)rootView.findViewById(SyntrolResource.getIdResIDByName(getContext(), "imageView_board_image_title"))).setImageBitmap(
                    SyntrolResource.getBitmapFromAssets(getContext(), "board_image_title.png", -1, -1)
            );

            // Only the first entry of the connection parameter array is used for the name, host
            // and port shown on the panel.
            JSONObject json = SyntrolService.getInstance().getConnectionParams().optJSONObject(0);
            String devicename = json.optString("devicename");
            // With org.json, a missing host gives "" and a missing cport gives 0. For example,
            // host "tv" with cport 8000 gives "tv:8000", and nothing at all gives ":0".
            String ip = String.format("%s:%d", json.optString("host"), json.optInt("cport"));

            // The QR code holds the address inside a URL and is drawn at a fixed 320 by 320 with
            // margin 4, without screen-ratio scaling.
            Bitmap bm = Util.createQRCode(String.format("http://c.qrlink.example?c=%s", ip), QR_WIDTH, QR_HEIGHT, QR_MARGIN);
            ImageView download_qrcode = (ImageView)rootView.findViewById(SyntrolResource.getIdResIDByName(getContext(), "imageView_board_image_qrcode"));
            if (bm != null) {
                download_qrcode.setImageBitmap(bm);
            } else {
                // The fallback asset is scaled by the screen ratio instead, so a ratio of 1.5
                // loads it at 480 by 480.
                download_qrcode.setImageBitmap(SyntrolResource.getBitmapFromAssets(getContext(), "download_qrcode.png", (int)(QR_WIDTH * Constant.getRatio()), (int)(QR_HEIGHT * Constant.getRatio())));
            }

            TextView textView_board_image_devicename = (TextView)rootView.findViewById(SyntrolResource.getIdResIDByName(getContext(), "textView_board_image_devicename"));
            textView_board_image_devicename.getPaint().setFakeBoldText(true);
            // The label shrinks its text to fit, between the ratio-scaled base text size in pixels
            // and 1.
            AutofitHelper.create(textView_board_image_devicename).setMaxTextSize(TypedValue.COMPLEX_UNIT_PX, Constant.getRatio() * Constant.textSize).setMinTextSize(1);
            // optString returns "" for a missing key, so an absent device name shows the fallback
            // label.
            if (!TextUtils.isEmpty(devicename)) {
                textView_board_image_devicename.setText(String.format("设备名: %s", devicename));
            } else {
                textView_board_image_devicename.setText("设备名: 获取失败");
            }

            TextView textView_board_image_ipaddress = (TextView)rootView.findViewById(SyntrolResource.getIdResIDByName(getContext(), "textView_board_image_ipaddress"));
            textView_board_image_ipaddress.getPaint().setFakeBoldText(true);
            AutofitHelper.create(textView_board_image_ipaddress).setMaxTextSize(TypedValue.COMPLEX_UNIT_PX, Constant.getRatio() * Constant.textSize).setMinTextSize(1);
            if (!TextUtils.isEmpty(ip)) {
                textView_board_image_ipaddress.setText(String.format("IP地址: %s", ip));
            } else {
                textView_board_image_ipaddress.setText("IP地址: 获取失败");
            }

            ((ImageView)rootView.findViewById(SyntrolResource.getIdResIDByName(getContext(), "imageView_board_image_step"))).setImageBitmap(
                    SyntrolResource.getBitmapFromAssets(getContext(), "board_image_step.png", -1, -1)
            );

            // The window is a toast-type overlay across the whole screen. Because it is neither
            // focusable nor touchable, key and touch input go to the windows below it.
            wlp = new WindowManager.LayoutParams();
            wlp.type = WindowManager.LayoutParams.TYPE_TOAST;
            wlp.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            wlp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            wlp.format = PixelFormat.RGBA_8888;
            // 设置悬浮窗口长宽数据
            wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
            wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
            // The view is added while GONE, so it stays invisible until updateState receives
            // visible set to true.
            windowManager.addView(rootView, wlp);
        }
    }

    @Override
    public void updateState(WindowManager windowManager, VisibilityData data) {
        if (rootView != null) {
            rootView.setVisibility(data.visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public VisibilityData adjustPosition(WindowManager windowManager, VisibilityData data) {
        // The panel always fills the screen, so there is no position to adjust and the same
        // instance comes back.
        return data;
    }

    @Override
    public void detach(WindowManager windowManager) {
        if (windowManager != null) {
            if (rootView != null) {
                windowManager.removeView(rootView);
                // Clearing the field makes a second detach a no-op and turns later updateState
                // calls into no-ops.
                rootView = null;
            }
        }
    }
}
