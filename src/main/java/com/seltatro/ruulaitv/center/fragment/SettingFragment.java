/*
 * Storage screen that lists each disk from Presenter.getDiskInfos() in a vertical RecyclerView and
 * shows the net id. From onStart to onStop the fragment is registered as a Presenter update
 * listener. onUpdate rebuilds the list, and onReset refreshes the net id, both moving the work
 * onto the UI thread because the Presenter calls them on its caller's thread.
 */
package com.seltatro.ruulaitv.center.fragment;

import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltatro.ruulaitv.R;
import com.seltatro.ruulaitv.center.DiskInfo;
import com.seltatro.ruulaitv.center.OnUpdateListener;
import com.seltatro.ruulaitv.center.Presenter;
import com.seltatro.ruulaitv.center.fragment.setting.DisplayItem;
import com.seltatro.ruulaitv.center.fragment.setting.SettingAdapter;
import com.seltatro.utils.Constant;

public class SettingFragment extends BaseFragment implements OnUpdateListener {
    private static final String TAG = SettingFragment.class.getSimpleName();

    /**
     * Created once with the fragment and reused each time initView attaches it to a new
     * RecyclerView.
     */
    SettingAdapter adapter = new SettingAdapter();
    RecyclerView recyclerView;
    TextView netId;

    @Override
    public void onStart() {
        super.onStart();
        // Runs after super.onStart, which also registers this fragment for key and touch events
        // with the activity.
        Presenter.getInstance().addOnUpdateListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // After this the Presenter no longer calls onReset or onUpdate on this fragment.
        Presenter.getInstance().removeOnUpdateListener(this);
    }

    @Override
    void initView(FrameLayout title, ViewStub stub) {
        ImageView titleImage = new ImageView(getContext());
        titleImage.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (Constant.getRatio() * FRAGMENT_TITLE_IMAGE_HEIGHT), Gravity.CENTER));
        titleImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        titleImage.setImageResource(R.drawable.title_storage_state);
        setTitleView(titleImage);

        stub.setLayoutResource(R.layout.layout_setting);
        View view = stub.inflate();
        recyclerView = (RecyclerView) view.findViewById(R.id.recycleView_setting);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Adds space only above items after the first. With 3 disks, items 1 and 2 get
                // SETTING_DISK_SPACE scaled by the ratio, and item 0 gets none.
                if (parent.getChildAdapterPosition(view) != 0)
                    outRect.top = (int) (Constant.getRatio() * SETTING_DISK_SPACE);

            }
        });

        // Fills the list with whatever the Presenter holds now, and later changes arrive through
        // onUpdate.
        loadDiskInfo();

        ((TextView) view.findViewById(R.id.textView_setting_netid_title)).getPaint().setFakeBoldText(true);

        TextView alert = (TextView) view.findViewById(R.id.textView_setting_alert);
        alert.getPaint().setFakeBoldText(true);
        // The size is in pixels scaled by the ratio, so a ratio of 1.5 gives 30 px.
        alert.setTextSize(TypedValue.COMPLEX_UNIT_PX,20 * Constant.getRatio());

        netId = (TextView) view.findViewById(R.id.textView_setting_netid);
        netId.getPaint().setFakeBoldText(true);

        // A null or empty net id leaves the text set by the layout.
        if(!TextUtils.isEmpty(Presenter.getInstance().getNetId())){
            netId.setText(Presenter.getInstance().getNetId());
        }
    }

    @Override
    public void onReset() {
        if(!TextUtils.isEmpty(Presenter.getInstance().getNetId())){
            // post runs setText on the UI thread whichever thread called Presenter.onReset. An
            // empty net id leaves the text already shown.
            netId.post(new Runnable() {
                @Override
                public void run() {
                    netId.setText(Presenter.getInstance().getNetId());
                }
            });
        }
    }

    @Override
    public void onUpdate() {
        // Moves the rebuild onto the UI thread, because Presenter.onUpdate runs on its caller's
        // thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadDiskInfo();
            }
        });
    }

    /**
     * Clears the adapter, then adds one DisplayItem per disk in the map's iteration order, which
     * is the order the disks came in the JSON.
     */
    private void loadDiskInfo(){
        adapter.clear();
        for(DiskInfo diskInfo : Presenter.getInstance().getDiskInfos().values()){
            adapter.addItem(DisplayItem.create(diskInfo.getTitle(),diskInfo.getAvaliableSize(),diskInfo.getTotalSize()));
        }
    }
}
