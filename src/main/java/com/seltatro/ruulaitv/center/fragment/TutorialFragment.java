/*
 * Shows a five-page tutorial in a ViewPager, with a title image and left and right arrows kept in
 * step with the selected page, and turns the pages on its own after a stretch with no page change.
 * initView builds the title, inflates the layout, wires the adapter and this fragment as page
 * listener, then starts the auto-scroll thread. Every page change, by hand or by the thread, goes
 * through onPageSelected, which updates the title and arrows and restarts the countdown. The
 * thread posts its page moves to the UI thread and is stopped in onDestroyView.
 */
package com.seltatro.ruulaitv.center.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.seltatro.rtvservice.SyntrolResource;
import com.seltatro.ruulaitv.IConstant;
import com.seltatro.ruulaitv.R;
import com.seltatro.utils.Constant;

import java.util.ArrayList;
import java.util.List;

public class TutorialFragment extends BaseFragment implements ViewPager.OnPageChangeListener, IConstant {
    /**
     * Indexed by currentPage, so it must hold one entry per page the adapter returns, five in both
     * here.
     */
    static final int[] titleResIds = {
            R.drawable.title_step_1,
            R.drawable.title_step_2,
            R.drawable.title_step_3,
            R.drawable.title_step_4,
            R.drawable.title_step_5,
    };
    private ViewPager pager;
    private TutorialPagerAdapter adapter;
    /**
     * Kept on the fragment rather than the view, so when initView runs again on the same instance
     * it restores the title, left arrow and pager to the last selected page.
     */
    private int currentPage = 0;
    private ImageView leftArrow;
    private ImageView rightArrow;
    private View stubView;
    private ImageView titleView;

    @Override
    void initView(FrameLayout title, ViewStub stub) {
        titleView = new ImageView(getContext());
        titleView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        titleView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        titleView.setImageResource(titleResIds[currentPage]);
        setTitleView(titleView);

        stub.setLayoutResource(R.layout.layout_tutorial);
        stubView = stub.inflate();

        // left arrow
        leftArrow = (ImageView) stubView.findViewById(R.id.imageView_tutorial_left_arrow);
        SyntrolResource.resize(leftArrow, (int) (IMAGE_ARROW_WIDTH * Constant.getRatio()), (int) (IMAGE_ARROW_HEIGHT * Constant.getRatio()));
        // On page 0 there is nothing to go back to, so the left arrow is hidden.
        if (currentPage == 0)
            leftArrow.setVisibility(View.INVISIBLE);
        else
            leftArrow.setVisibility(View.VISIBLE);

        // right arrow
        rightArrow = (ImageView) stubView.findViewById(R.id.imageView_tutorial_right_arrow);
        SyntrolResource.resize(rightArrow, (int) (IMAGE_ARROW_WIDTH * Constant.getRatio()), (int) (IMAGE_ARROW_HEIGHT * Constant.getRatio()));

        pager = (ViewPager) stubView.findViewById(R.id.viewpager_tutorial_pager);
        adapter = new TutorialPagerAdapter(getFragmentManager());
        pager.setAdapter(adapter);
        // registers this fragment as the page change listener
        pager.setOnPageChangeListener(this);
        pager.setCurrentItem(currentPage, true);

        // A new thread is made for each view; the one from a previous view was told to stop in
        // onDestroyView.
        autoScrollThread = new AutoScrollThread();
        autoScrollThread.start();
    }

    @Override
    public void onDestroyView() {
        // The loop reads this volatile flag once per pass, so the thread ends after its current
        // one-second sleep.
        autoScrollThread.running = false;
        super.onDestroyView();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Resetting on every selection, whether from a swipe or from the thread itself, makes the
        // 12-second wait always count from the last page change.
        autoScrollThread.resetCountDown();
        currentPage = position;
        titleView.setImageResource(titleResIds[currentPage]);
        setTitleView(titleView);
        if (currentPage == 0)
            leftArrow.setVisibility(View.INVISIBLE);
        else
            leftArrow.setVisibility(View.VISIBLE);

        // With five pages the last index is 4, where the right arrow is hidden.
        if (currentPage == adapter.getCount() - 1)
            rightArrow.setVisibility(View.INVISIBLE);
        else
            rightArrow.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the arrow image changes here, pressed on ACTION_DOWN and normal on ACTION_UP; the
        // event always goes on to BaseFragment's onKeyDown and its result is returned.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    leftArrow.setImageResource(R.drawable.icon_side_arrow_press);
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    leftArrow.setImageResource(R.drawable.icon_side_arrow);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    rightArrow.setImageResource(R.drawable.icon_side_arrow_press);
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    rightArrow.setImageResource(R.drawable.icon_side_arrow);
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Holds one TutorialStepFragment per step in page order, each told which layout to inflate.
     */
    final class TutorialPagerAdapter extends FragmentPagerAdapter {
        private List<TutorialStepFragment> fragments = new ArrayList<>();

        public TutorialPagerAdapter(FragmentManager fm) {
            super(fm);
            fragments.add(new TutorialStepFragment().setResId(R.layout.fragment_tutorial_step1));
            fragments.add(new TutorialStepFragment().setResId(R.layout.fragment_tutorial_step2));
            fragments.add(new TutorialStepFragment().setResId(R.layout.fragment_tutorial_step3));
            fragments.add(new TutorialStepFragment().setResId(R.layout.fragment_tutorial_step4));
            fragments.add(new TutorialStepFragment().setResId(R.layout.fragment_tutorial_step5));

            // Removing the copies an earlier visit left in the fragment manager (the pages are
            // tagged by the pager's id and position) leaves it free to add these fresh when the
            // pager asks. The transaction runs before the pager's first layout.
            FragmentTransaction ft = fm.beginTransaction();
            for (int i = 0; i < fragments.size(); i++) {
                Fragment f = fm.findFragmentByTag("android:switcher:" + R.id.viewpager_tutorial_pager + ":" + i);
                if (f != null) ft.remove(f);
            }
            ft.commit();

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the prebuilt instance for the position; FragmentPagerAdapter calls this only
            // when no fragment with the page's tag is already in the manager.
            return fragments.get(position);
        }
    }

    private AutoScrollThread autoScrollThread = null;

    // moves to the next page once the countdown reaches zero, ticking once a second
    class AutoScrollThread extends Thread {
        private volatile boolean running = true;
        /**
         * Seconds left before the next automatic page turn.
         */
        private int countDown = 12;

        @Override
        public void run() {
            while (running) {
                // The check comes before the sleep and the decrement after it, so from 12 it takes
                // twelve one-second sleeps to reach 0, about 12 seconds after the last reset.
                if (countDown == 0) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Wraps around with the modulo: on the last page, (4 + 1) % 5 = 0
                            // returns to the first. The page change it causes calls
                            // onPageSelected, which sets countDown back to 12.
                            pager.setCurrentItem((pager.getCurrentItem() + 1) % adapter.getCount(), true);
                        }
                    });
                }
                try {
                    sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                --countDown;
            }
        }

        /**
         * Sets the wait back to a full 12 seconds; called from onPageSelected on the UI thread.
         */
        public void resetCountDown() {
            countDown = 12;
        }
    }
}
