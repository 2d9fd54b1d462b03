/*
 * Shows the screenshot images from assets in a horizontal pager, one page per file name in
 * Presenter.getScreenshotList(). The side arrows are shown or hidden according to the current
 * page. Pressing center or enter, or clicking an item, launches the game through
 * CenterActivity.RUULAI_ENTRY. The left and right keys switch each arrow between its pressed and
 * normal drawable.
 */
package com.seltatro.ruulaitv.center.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.seltatro.android.view.RecyclerViewPager;
import com.seltatro.rtvservice.SyntrolResource;
import com.seltatro.ruulaitv.R;
import com.seltatro.ruulaitv.center.CenterActivity;
import com.seltatro.ruulaitv.center.Presenter;
import com.seltatro.utils.Constant;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ScreenShotFragment extends BaseFragment {
    private static final String TAG = ScreenShotFragment.class.getSimpleName();

    RecyclerViewPager pager;
    LinearLayoutManager layoutManager;
    RecyclerView.Adapter adapter;
    ImageView left_arrow;
    ImageView right_arrow;

    @Override
    void initView(FrameLayout title, ViewStub stub) {
        ImageView titleImage = new ImageView(getContext());
        // Fills the width, and the height is the title-image constant scaled by the screen ratio,
        // centered in the title frame.
        titleImage.setLayoutParams(new  FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int)(Constant.getRatio() * FRAGMENT_TITLE_IMAGE_HEIGHT),Gravity.CENTER));
        titleImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        titleImage.setImageResource(R.drawable.title_open_game);
        setTitleView(titleImage);
        stub.setLayoutResource(R.layout.layout_screenshot);
        View view = stub.inflate();
        pager = (RecyclerViewPager) view.findViewById(R.id.recyclerView_screenshot_maincover);
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        pager.setLayoutManager(layoutManager);
        adapter = new GameAdapter();
        pager.setAdapter(adapter);
        // The callback reads left_arrow and right_arrow only when a page changes, after initView
        // has assigned them below. With 4 screenshots, page 0 hides the left arrow, page 3 hides
        // the right, and pages 1 and 2 show both. With a single screenshot, page 0 takes the first
        // branch and the right arrow stays visible.
        pager.addOnPageChangedListener(new RecyclerViewPager.OnPageChangedListener() {
            @Override
            public void OnPageChanged(int oldPosition, int newPosition) {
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
        left_arrow = (ImageView)view.findViewById(R.id.imageView_screenshoot_left_arrow);
        SyntrolResource.resize(left_arrow,(int)(Constant.getRatio() * IMAGE_ARROW_WIDTH),(int)(Constant.getRatio() * IMAGE_ARROW_HEIGHT));
        // Hidden at start because the pager begins on the first page. The right arrow keeps the
        // visibility set by the layout.
        left_arrow.setVisibility(View.INVISIBLE);
        titleImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        right_arrow = (ImageView)view.findViewById(R.id.imageView_screenshoot_right_arrow);
        SyntrolResource.resize(right_arrow,(int)(Constant.getRatio() * IMAGE_ARROW_WIDTH),(int)(Constant.getRatio() * IMAGE_ARROW_HEIGHT));
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The launch fires on key up only. Key down for center or enter, and all left and right
        // events, fall through to the base handler's false, so they are reported as unconsumed.
        if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER){
            if(event.getAction() == KeyEvent.ACTION_UP) {
                CenterActivity.RUULAI_ENTRY.launchGame(this.getContext(), null, null, CenterActivity.RUULAI_GAME_ID);
                return true;
            }
        }else if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT){
            if(event.getAction() == KeyEvent.ACTION_DOWN){
                left_arrow.setImageResource(R.drawable.icon_side_arrow_press);
            } else if(event.getAction() == KeyEvent.ACTION_UP){
                left_arrow.setImageResource(R.drawable.icon_side_arrow);
            }
        }else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
            if(event.getAction() == KeyEvent.ACTION_DOWN){
                right_arrow.setImageResource(R.drawable.icon_side_arrow_press);
            } else if(event.getAction() == KeyEvent.ACTION_UP){
                right_arrow.setImageResource(R.drawable.icon_side_arrow);
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Reads the Presenter's list itself, so getItemCount and the bound names follow whatever
     * loadScreenShotFromAssets last put there.
     */
    final class GameAdapter extends RecyclerView.Adapter<GameHolder> {

        private List<String> screenshotList;

        public GameAdapter() {
            screenshotList = Presenter.getInstance().getScreenshotList();
        }

        @Override
        public GameHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_screenshot_item, parent, false);

            // Clicking any item launches the same game as the center key does.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CenterActivity.RUULAI_ENTRY.launchGame(ScreenShotFragment.this.getContext(), null, null, CenterActivity.RUULAI_GAME_ID);
                }
            });

            return new GameHolder(view);
        }

        @Override
        public void onBindViewHolder(GameHolder holder, int position) {
            try {
                // The position indexes the file name, and the path joins the asset folder and the
                // name, for example "screenshot/a.png".
                String filename = screenshotList.get(position);

                // A stream that cannot be decoded yields a null bitmap and clears the image.
                InputStream in = getContext().getAssets().open(Presenter.PATH_SCREENTSHOT_IN_ASSETS + File.separator + filename);
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                // Each bind opens and decodes the asset again, and nothing is cached between
                // binds.
                in.close();

                holder.img.setImageBitmap(bitmap);
            } catch (IOException e) {
                // On IOException the holder keeps whatever image it last showed.
                Log.e(TAG, "load screenshot image failed", e);
            }
        }

        @Override
        public int getItemCount() {
            return screenshotList.size();
        }
    }

    /**
     * Caches the item's ImageView lookup so binding does not search the view each time.
     */
    final class GameHolder extends RecyclerView.ViewHolder {

        ImageView img;

        public GameHolder(View itemView) {
            super(itemView);
            img = (ImageView) itemView.findViewById(R.id.imageView_screenshot_item);
        }
    }
}
