/*
 * Shows one tutorial page: the layout set through setResId is inflated, its background image is
 * scaled to a height for the screen ratio, and on pages 2 and 4 hint images are sized and set
 * bouncing with a looping translate animation. The layout id both chooses the layout and picks the
 * switch branch that adjusts it, so an id not listed is inflated without changes.
 */
package com.seltatro.ruulaitv.center.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.seltatro.rtvservice.SyntrolResource;
import com.seltatro.ruulaitv.IConstant;
import com.seltatro.ruulaitv.R;
import com.seltatro.utils.Constant;

public class TutorialStepFragment extends Fragment implements IConstant {
    private int resId;

    /**
     * Returns this so the adapter can create and configure a page in one expression; it must be
     * called before onCreateView, which inflates resId.
     */
    public TutorialStepFragment setResId(int resId) {
        this.resId = resId;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(resId, container, false);
        // One set of centered layout params, scaled by the screen ratio, used for every hint image
        // on the page.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                (int) (BTN_ARROW_WIDTH * Constant.getRatio()),
                (int) (BTN_ARROW_HEIGHT * Constant.getRatio()),
                Gravity.CENTER);
        switch (resId) {
            case R.layout.fragment_tutorial_step1:
                SyntrolResource.resize(view.findViewById(R.id.imageView_tutorial_step1), ViewGroup.LayoutParams.WRAP_CONTENT, (int) (BG_JC_STEP1_HEIGHT * Constant.getRatio()));
                break;
            case R.layout.fragment_tutorial_step2:
                SyntrolResource.resize(view.findViewById(R.id.imageView_tutorial_step2), ViewGroup.LayoutParams.WRAP_CONTENT, (int) (BG_JC_STEP2_HEIGHT * Constant.getRatio()));
                ImageView stxzView = (ImageView) view.findViewById(R.id.imageView_tutorial_stxz);
                stxzView.setLayoutParams(params);
                // The deltas are fractions of the parent's size: -403/1000f is -0.403, so x moves
                // from 40.3% to 38.3% of the parent's width left of the laid-out position, a 2%
                // shift, while y stays at -0.386.
                stxzView.startAnimation(new MyTranslateAnimation(
                        -403 / 1000f,
                        -383 / 1000f,
                        -386 / 1000f,
                        -386 / 1000f));

                ImageView djazView = (ImageView) view.findViewById(R.id.imageView_tutorial_djaz);
                djazView.setLayoutParams(params);
                djazView.startAnimation(new MyTranslateAnimation(
                        -315 / 1000f,
                        -335 / 1000f,
                        -28 / 1000f,
                        -28 / 1000f));
                break;
            case R.layout.fragment_tutorial_step3:
                SyntrolResource.resize(view.findViewById(R.id.imageView_tutorial_step3), ViewGroup.LayoutParams.WRAP_CONTENT, (int) (BG_JC_STEP3_HEIGHT * Constant.getRatio()));
                break;
            case R.layout.fragment_tutorial_step4:
                SyntrolResource.resize(view.findViewById(R.id.imageView_tutorial_step4), ViewGroup.LayoutParams.WRAP_CONTENT, (int) (BG_JC_STEP4_HEIGHT * Constant.getRatio()));
                ImageView djtsView = (ImageView) view.findViewById(R.id.imageView_tutorial_djts);
                djtsView.setLayoutParams(params);
                // Same kind of bounce as on step 2 but lower: y stays at +0.333 of the parent's
                // height while x moves from -0.119 to -0.099.
                djtsView.startAnimation(new MyTranslateAnimation(
                        -119 / 1000f,
                        -99 / 1000f,
                        333 / 1000f,
                        333 / 1000f));
                break;
            case R.layout.fragment_tutorial_step5:
                SyntrolResource.resize(view.findViewById(R.id.imageView_tutorial_step5), ViewGroup.LayoutParams.WRAP_CONTENT, (int) (BG_JC_STEP5_HEIGHT * Constant.getRatio()));
                break;
        }
        return view;
    }

    /**
     * A translate whose four deltas are all fractions of the parent view's size.
     */
    class MyTranslateAnimation extends TranslateAnimation {

        public MyTranslateAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta) {
            super(Animation.RELATIVE_TO_PARENT, fromXDelta,
                    Animation.RELATIVE_TO_PARENT, toXDelta,
                    Animation.RELATIVE_TO_PARENT, fromYDelta,
                    Animation.RELATIVE_TO_PARENT, toYDelta);
            // Each leg lasts 500 ms and REVERSE plays it back again with no end, so the view
            // swings to and fro once a second.
            setDuration(500);
            setRepeatCount(Animation.INFINITE);
            setRepeatMode(Animation.REVERSE);
        }
    }
}
