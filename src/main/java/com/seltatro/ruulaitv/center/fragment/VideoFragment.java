/*
 * Shows the video list in a horizontal RecyclerViewPager with a title image and side arrows,
 * filling the adapter from the Presenter singleton. Items are loaded in onActivityCreated and
 * again each time the Presenter answers an update while the fragment is started, since onStart
 * registers for it and onStop unregisters and stops playback. After the first layout the pager's
 * size is fitted to the base aspect ratio and stored in static fields. Enter and center keys drive
 * hover and click on the current item; other keys go to BaseFragment, with the arrows showing a
 * pressed image.
 */
package com.seltatro.ruulaitv.center.fragment;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.seltatro.android.view.RecyclerViewPager;
import com.seltatro.rtvservice.SyntrolResource;
import com.seltatro.ruulaitv.IConstant;
import com.seltatro.ruulaitv.R;
import com.seltatro.ruulaitv.center.Presenter;
import com.seltatro.ruulaitv.center.VideoInfo;
import com.seltatro.ruulaitv.center.fragment.video.VideoPagerAdapter;
import com.seltatro.utils.Constant;

public class VideoFragment extends BaseFragment implements IConstant, Presenter.OnResponeListener {
    private static final String TAG = VideoFragment.class.getSimpleName();
    ImageView left_arrow;
    ImageView right_arrow;
    RecyclerViewPager pager;
    VideoPagerAdapter adapter;
    LinearLayoutManager layoutManager;
    /**
     * Static and public, so the last computed size is shared by every instance and any reader;
     * until the first layout they hold the base size.
     */
    public static int VIDEO_WIDTH = VIDEO_BASE_WIDTH;
    public static int VIDEO_HEIGHT = VIDEO_BASE_HEIGHT;

    @Override
    void initView(FrameLayout title, ViewStub stub) {
        ImageView titleView = new ImageView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (FRAGMENT_TITLE_IMAGE_HEIGHT * Constant.getRatio()), Gravity.CENTER);
        titleView.setLayoutParams(params);
        titleView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        titleView.setImageResource(R.drawable.title_click_to_play);
        setTitleView(titleView);

        stub.setLayoutResource(R.layout.layout_video);
        View view = stub.inflate();
        pager = (RecyclerViewPager) view.findViewById(R.id.viewpager_video_pager);
        pager.setLayoutManager(layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        pager.setAdapter(adapter = new VideoPagerAdapter());
        // Width and height are zero before layout, so the size is read in the first global layout
        // callback.
        pager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                VIDEO_WIDTH = pager.getWidth();
                VIDEO_HEIGHT = pager.getHeight();
                // Fits the largest box with the base aspect ratio inside the pager. For a base of
                // 16 by 9, say, a 1600x800 pager gives 1600*9/16 = 900, above 800, so the width
                // becomes 800*16/9 = 1422 and the height stays 800. Multiplying before dividing
                // means the integer division only drops the fraction.
                if (VIDEO_WIDTH * VIDEO_BASE_HEIGHT / VIDEO_BASE_WIDTH > VIDEO_HEIGHT) {
                    VIDEO_WIDTH = VIDEO_HEIGHT * VIDEO_BASE_WIDTH / VIDEO_BASE_HEIGHT;
                } else {
                    VIDEO_HEIGHT = VIDEO_WIDTH * VIDEO_BASE_HEIGHT / VIDEO_BASE_WIDTH;
                }
                // The listener is removed after one run so the size is computed once; on
                // JELLY_BEAN and below the older method name is called.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                    pager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    pager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                Log.d(TAG, "Video Size:" + VIDEO_WIDTH + " " + VIDEO_HEIGHT);
            }
        });

        pager.addOnPageChangedListener(new RecyclerViewPager.OnPageChangedListener() {
            @Override
            public void OnPageChanged(int oldPosition, int newPosition) {
                // Either view holder may be null if it is not laid out.
                adapter.onItemChange(pager.findViewHolderForAdapterPosition(oldPosition), pager.findViewHolderForAdapterPosition(newPosition));
                // Position 0 hides the left arrow, the last position hides the right, and any
                // other shows both.
                if (newPosition == 0) {
                    left_arrow.setVisibility(View.INVISIBLE);
                    right_arrow.setVisibility(View.VISIBLE);
                } else if (newPosition == adapter.getItemCount() - 1) {
                    left_arrow.setVisibility(View.VISIBLE);
                    right_arrow.setVisibility(View.INVISIBLE);
                } else {
                    left_arrow.setVisibility(View.VISIBLE);
                    right_arrow.setVisibility(View.VISIBLE);
                }
            }
        });


        left_arrow = (ImageView) view.findViewById(R.id.imageView_video_left_arrow);
        SyntrolResource.resize(left_arrow, (int) (IMAGE_ARROW_WIDTH * Constant.getRatio()), (int) (IMAGE_ARROW_HEIGHT * Constant.getRatio()));
        // The pager starts on position 0, where there is nothing to the left.
        left_arrow.setVisibility(View.INVISIBLE);
        titleView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        right_arrow = (ImageView) view.findViewById(R.id.imageView_video_right_arrow);
        SyntrolResource.resize(right_arrow, (int) (IMAGE_ARROW_WIDTH * Constant.getRatio()), (int) (IMAGE_ARROW_HEIGHT * Constant.getRatio()));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // An empty list leaves the adapter as it is; otherwise its items are replaced in list
        // order. Relies on initView having created the adapter first.
        if (Presenter.getInstance().getVideoList().size() > 0) {
            adapter.clear();
            for (VideoInfo videoInfo : Presenter.getInstance().getVideoList()) {
                adapter.add(videoInfo);
            }
        }
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
        // Registered only between onStart and onStop, so this fragment applies no update that
        // arrives while it is stopped.
        Presenter.getInstance().addOnResponseListener(Presenter.TAG_UPDATE_VIDEO, this);
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");

        // Stops listening and halts any playing video whenever the fragment is stopped.
        Presenter.getInstance().removeOnResponseListener(this);
        adapter.stopVideo();
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Center and Enter leave ret true, so they are consumed here without reaching
        // BaseFragment; every other key returns what BaseFragment's onKeyDown returns.
        boolean ret = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                Log.d(TAG, "cur pos:" + pager.getCurrentPosition() + " " + event);
                // A press hovers the current item and the release clicks it; the view holder is
                // null if the current position is not laid out, and the adapter receives it as is.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    adapter.onItemHover(pager.findViewHolderForAdapterPosition(pager.getCurrentPosition()));
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    adapter.onItemClick(pager.findViewHolderForAdapterPosition(pager.getCurrentPosition()));
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    left_arrow.setImageResource(R.drawable.icon_side_arrow_press);
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    left_arrow.setImageResource(R.drawable.icon_side_arrow);
                }
                ret = super.onKeyDown(keyCode, event);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    right_arrow.setImageResource(R.drawable.icon_side_arrow_press);
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    right_arrow.setImageResource(R.drawable.icon_side_arrow);
                }
                ret = super.onKeyDown(keyCode, event);
                break;
            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }
        return ret;
    }

    @Override
    public void onResponse() {
        if (Presenter.getInstance().getVideoList().size() > 0) {
            adapter.clear();
            for (VideoInfo videoInfo : Presenter.getInstance().getVideoList()) {
                adapter.add(videoInfo);
            }
        }
    }

    @Override
    public void onError() {

    }
}
