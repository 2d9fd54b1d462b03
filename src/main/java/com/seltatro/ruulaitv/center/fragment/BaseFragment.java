/*
 * Base class for the center fragments. onCreateView inflates a shared layout, sizes its title
 * frame by Constant.getRatio(), and hands the title frame and the content ViewStub to the
 * subclass's initView. From onStart to onStop the fragment registers itself with the host
 * CenterActivity as an OnFragmentEventListener. The default handlers return false, leaving the
 * event unconsumed.
 */
package com.seltatro.ruulaitv.center.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;

import com.seltatro.rtvservice.SyntrolResource;
import com.seltatro.ruulaitv.IConstant;
import com.seltatro.ruulaitv.R;
import com.seltatro.ruulaitv.center.CenterActivity;
import com.seltatro.utils.Constant;

public abstract class BaseFragment extends Fragment implements IConstant,OnFragmentEventListener {
    FrameLayout title;
    ViewStub stub;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_base, container, false);
        title = (FrameLayout) layout.findViewById(R.id.framelayout_fragment_title);
        stub = (ViewStub) layout.findViewById(R.id.viewStub_fragment);
        // The title height is truncated to whole pixels, so a height constant of 80 at ratio 1.33
        // gives 106.
        SyntrolResource.resize(title,ViewGroup.LayoutParams.MATCH_PARENT,(int)(FRAGMENT_TITLE_HEIGHT * Constant.getRatio()));
        initView(title,stub);
        return layout;
    }

    /**
     * The hosting activity; the support library in use (r7) has no Fragment.getContext().
     */
    public Context getContext() {
        return getActivity();
    }

    /**
     * Keeps only one title view at a time, and works only after onCreateView has found the title
     * frame.
     */
    protected void setTitleView(View view){
        title.removeAllViews();
        title.addView(view);
    }

    @Override
    public void onStart() {
        super.onStart();
        ((CenterActivity)getActivity()).addFragmentEventListener(this);
    }

    @Override
    public void onStop() {
        ((CenterActivity)getActivity()).removeFragmentEventListener(this);
        super.onStop();
    }

    /**
     * Called once per onCreateView, after both views are found. A ViewStub can be inflated only
     * once, so each call must inflate the stub it is given.
     */
    abstract void initView(FrameLayout title,ViewStub stub);

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
}
