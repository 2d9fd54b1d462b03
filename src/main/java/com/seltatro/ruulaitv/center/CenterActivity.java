/*
 * Hosts the center screen: a two-second splash, then a side menu whose buttons swap fragments in
 * one container, plus the device name, IP address and a connection QR code. After the splash it
 * starts a boot service, registers with Presenter and binds to a game-packages service. A
 * background HeartBeat thread polls that binding every two seconds and rebinds when the poll
 * fails. Service callbacks feed Presenter, and Presenter's reset notices redraw the connection
 * info on the UI thread. On a first launch the splash copies a bundled game archive to the cache,
 * and a later search update asks the service to install it offline.
 */
package com.seltatro.ruulaitv.center;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.seltatro.android.view.AutofitHelper;
import com.seltatro.libruulaitv.RTVEntry;
import com.seltatro.rtvservice.SyntrolResource;
import com.seltatro.ruulaitv.BuildConfig;
import com.seltatro.ruulaitv.IConstant;
import com.seltatro.ruulaitv.R;
import com.seltatro.ruulaitv.center.fragment.BaseFragment;
import com.seltatro.ruulaitv.center.fragment.OnFragmentEventListener;
import com.seltatro.ruulaitv.center.fragment.ScreenShotFragment;
import com.seltatro.ruulaitv.center.fragment.SettingFragment;
import com.seltatro.ruulaitv.center.fragment.TutorialFragment;
import com.seltatro.ruulaitv.center.fragment.VideoFragment;
import com.seltatro.ruulaitv.service.IGamePackages;
import com.seltatro.ruulaitv.service.IGamePackagesListener;
import com.seltatro.utils.Constant;
import com.seltatro.utils.Util;
import com.seltatro.utils.logger.Logger;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CenterActivity extends FragmentActivity implements
        RadioGroup.OnCheckedChangeListener,IConstant
{
    /**
     * Shared across instances: created only when null, initialized on every onCreate, and released
     * and set to null in onDestroy.
     */
    public static RTVEntry RUULAI_ENTRY;
    /**
     * Read from the manifest meta-data in onCreate and left null if that read fails; onStart hands
     * the key to analytics.
     */
    public static String UMENG_APP_KEY;
    public static String RUULAI_GAME_ID;

    private final static String TAG = CenterActivity.class.getSimpleName();

    /**
     * Maps a game build flavor to the suffix that onStart appends to the analytics channel; dodgem
     * and mrsimulator share one suffix.
     */
    private final static Map<String, String> GAME_MAP = new HashMap<String, String>()
    {{
            put("dodgem", "Dodgem");
            put("mrsimulator", "Dodgem");

            put("doudizhu", "RLDDZ");
            put("fiveinrow", "RLWZQ");
            put("mushroom", "MushroomJump");
            put("samurai", "Smurai");
            put("mota", "Mota");
            put("tetris", "RLTetris");
        }};

    /**
     * Button的ID列表
     */
    private final static int[] BTN_RADIO_IDS = new int[]{
            R.id.radiobutton_center_start,
            R.id.radiobutton_center_tutorial,
            R.id.radiobutton_center_video,
            R.id.radiobutton_center_setting};

    /**
     * Button的图片状态列表
     */
    private final static SparseArray<ResourceSelector> RADIO_RES_IDS = new SparseArray<ResourceSelector>()
    {{
            // Keyed by button id so onCheckedChanged and check can look up each pair; every id in
            // BTN_RADIO_IDS needs an entry here, and index i of BTN_RADIO_IDS pairs with index i
            // of CLASS_FRAGMENT.
            put(R.id.radiobutton_center_start, new ResourceSelector(R
                    .drawable.btn_side_ks_normal,
                            R.drawable.btn_side_ks_highlight));
            put(R.id.radiobutton_center_tutorial, new ResourceSelector(R
                    .drawable.btn_side_jc_normal,
                    R.drawable.btn_side_jc_highlight));
            put(R.id.radiobutton_center_video, new ResourceSelector(R
                    .drawable.btn_side_video_normal,
                    R.drawable.btn_side_video_highlight));
            put(R.id.radiobutton_center_setting, new ResourceSelector(R
                    .drawable.btn_side_settings_normal,
                    R.drawable.btn_side_settings_highlight));

        }};

    /**
     * 界面类列表
     */
    private final static Class[] CLASS_FRAGMENT = new Class[]{
            ScreenShotFragment.class,
            TutorialFragment.class,
            VideoFragment.class,
            SettingFragment.class};

    /**
     * Filled through addFragmentEventListener; touch and key events are offered to each listener
     * before the activity handles them.
     */
    List<OnFragmentEventListener> fragmentListeners = Collections.synchronizedList(new ArrayList<OnFragmentEventListener>());

    RadioGroup radioGroup;
    TextView deviceName, ipaddrName;
    ImageView qrcodeView;
    /**
     * Counts Back presses since the last other key; a second Back in a row ends the process.
     */
    private int backPressCount = 0;
    /**
     * -1 means nothing is shown yet, so the first setCurrentItem call always passes its change
     * check.
     */
    private int mCurrentPosition = -1;
    /**
     * Lowest index the menu may show: 0 normally, 1 once initView hides the start button, which
     * keeps previous() from reaching the screenshot page.
     */
    private int fragmentOffset=0;
    private IGamePackages gamePackages;
    /**
     * Copied from the "first" preference when the splash runs; it stays true until an offline
     * install succeeds or there is nothing to install, so onUpdateSearch retries on each search
     * update.
     */
    private boolean isFirstRunning=false;
    /**
     * Cache copy of the bundled game archive; it and mGameData are set only on a first launch and
     * are handed to installOffline.
     */
    private File mFilePath;
    private String mGameData;
    /**
     * The splash's delayed setup, null once it has run. onStop takes it off the handler and
     * onRestart posts it again, so it never runs on a stopped or destroyed screen.
     */
    private Runnable splash;
    /**
     * Created on the main thread, so the splash runnable runs on the UI thread.
     */
    private final Handler handler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Constant.init(getApplicationContext());
        // The splash layout shows until the delayed runnable swaps in activity_center.
        setContentView(R.layout.activity_splash);
        //读取AndroidManifest.xml的应用配置
        try
        {
            // GET_META_DATA is needed for metaData to be filled; with no meta-data the bundle is
            // null and the NullPointerException below is caught and reported.
            ApplicationInfo ai = getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            UMENG_APP_KEY = bundle.getString("UMENG_APP_KEY");
            RUULAI_GAME_ID = bundle.getString("RUULAI_GAME_ID");
        }
        catch (PackageManager.NameNotFoundException | NullPointerException e)
        {
            MobclickAgent.reportError(this, e);
            Log.e(TAG, new StringBuilder().append("Failed to load meta-data, ")
            .append( e instanceof PackageManager.NameNotFoundException?"NameNotFound":"NullPointerException")
            .append(": ")
            .append(e.getMessage()).toString(), e);
        }
        // Runs once, 2000 ms from now; each onStop and onRestart pair removes it and posts it
        // again, adding another full 2000 ms.
        handler.postDelayed(splash = new Runnable() {
            @Override
            public void run() {
                 splash = null;
                 SharedPreferences sharedPreferences=getSharedPreferences("dodgem", MODE_PRIVATE);
                 // Defaults to true, so a fresh install counts as first; the flag is stored as
                 // false before the assets are copied, so a failed copy is not tried again on a
                 // later launch.
                 isFirstRunning=sharedPreferences.getBoolean("first", true);
                Log.d(TAG,"is first running:" + isFirstRunning);
                if(isFirstRunning)     {
                    sharedPreferences.edit().putBoolean("first", false).apply();
                    //读取game.zip文件路径和game.data文件中内容（传给installOffline）
                    InputStream fileInputStream=null;
                    BufferedReader bufferedReader = null;
                    try {
                        fileInputStream =getAssets().open("game/game.zip");
                        mFilePath = new File(getCacheDir(), "game.zip");
                        // installOffline later receives this cached file's absolute path.
                        Util.inputStreamToFile(fileInputStream, mFilePath);
                        fileInputStream.close();
                        fileInputStream =getAssets().open("game/game.data");
                        bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
                        // Only the first line of game.data is kept; after any exception mFilePath
                        // or mGameData may be null, which onUpdateSearch treats as nothing to
                        // install.
                        mGameData=bufferedReader.readLine();
                    } catch (Exception e) {
                        if (bufferedReader != null) {
                            try {
                                bufferedReader.close();
                            } catch (IOException e1) {
                                Log.e(TAG, e1.getMessage(), e1);
                            }
                        }
                        if (fileInputStream != null) {
                            try {
                                fileInputStream.close();
                            } catch (IOException e1) {
                                Log.e(TAG, e1.getMessage(), e1);
                            }
                        }

                    }

                }

                 // Starts the boot service in whichever package resolves this action; a
                 // NullPointerException from the lookup is only logged, and setup goes on without
                 // that service.
                 Intent intent = new Intent("com.seltatro.rtvservice.syntrol.ACTION_BOOT");
                 try{
                      String packageName = Util.resolveService(getApplicationContext(), intent).serviceInfo.packageName;
                        intent.setPackage(packageName);
                        startService(intent);
                 }catch(NullPointerException e){
                       Log.e(TAG,e.getMessage(),e);
                 }
                 // Removed again in onDestroy.
                 Presenter.getInstance().addOnUpdateListener(updateListener);
                 // The heartbeat also calls this; mConnectHolder keeps both paths from binding at
                 // the same time.
                 connectBindToSyntrol();
                 // initView looks up this layout's views, so it must come after setContentView.
                 setContentView(R.layout.activity_center);
                 initView();
            }
        }, 2000);
        // The heartbeat thread starts now, before the splash runs; its first beat comes two
        // seconds later and, with no binding yet, calls connectBindToSyntrol.
        heartbeat.isRunning = true;
        new Thread(heartbeat).start();
        if (RUULAI_ENTRY == null)
        {
            RUULAI_ENTRY = new RTVEntry();
        }
        RUULAI_ENTRY.init(getApplicationContext());
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
        // The channel is the bare build channel for the ruulaitv and emulator flavors, and
        // otherwise channel plus "_" plus the GAME_MAP suffix; e.g. channel C with flavor mota
        // gives "C_Mota".
        AnalyticsConfig.setAppkey(this, UMENG_APP_KEY);
        if (BuildConfig.FLAVOR_game.equals("ruulaitv")
                || BuildConfig.FLAVOR_game.equals("emulator")) {
            AnalyticsConfig.setChannel(BuildConfig.FLAVOR_channel);
        } else {
            AnalyticsConfig.setChannel(BuildConfig.FLAVOR_channel + "_" + GAME_MAP.get(BuildConfig.FLAVOR_game));
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

           // Paired with cancelRequest in onStop, so the video request is made each time the
           // screen becomes visible.
           Presenter.getInstance().request(this, Presenter.TAG_UPDATE_VIDEO);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (splash != null) {
            // Posts again a splash that onStop removed before it ran.
            handler.postDelayed(splash, 2000);
        }
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        handler.removeCallbacks(splash);
        Presenter.getInstance().cancelRequest(Presenter.TAG_UPDATE_VIDEO);
        super.onStop();
    }


    @Override
    protected void onPause()
    {
        // Ends the page timing before pausing the session, the reverse of onResume's order.
        MobclickAgent.onPageEnd("RTVCenter");
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("RTVCenter");
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops the heartbeat loop; the thread exits after its current sleep without beating
        // again.
        heartbeat.isRunning = false;
        if(RUULAI_ENTRY!=null) {
            RUULAI_ENTRY.release(getApplicationContext());
            RUULAI_ENTRY = null;
        }
        Presenter.getInstance().removeOnUpdateListener(updateListener);
        // Only a bound connection is unbound: unbindService throws for one that is not.
        if (mBound) {
            unbindService(serviceConnection);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Every listener sees the touch, and none can consume it.
        for (OnFragmentEventListener listener : fragmentListeners)
        {
            listener.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Listeners are asked in order, and the first that returns true consumes the event;
        // key-down and key-up events both go to the listeners' onKeyDown.
        for (OnFragmentEventListener listener : fragmentListeners)
        {
            if (listener.onKeyDown(event.getKeyCode(), event))
            {
                return true;
            }
        }
        // Unconsumed events continue through normal dispatch, which brings key-downs to onKeyDown
        // below.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The first Back shows a toast and is consumed; a second Back, with no other key in
            // between, kills the process.
            if (backPressCount > 0) {
                Process.killProcess(Process.myPid());
                System.exit(0);
                return super.onKeyDown(keyCode, event);
            } else {
                backPressCount = backPressCount + 1;
                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                return true;
            }
        } else {
            // Any other key resets the counter, so Back has to be pressed twice in a row to exit.
            backPressCount = 0;

            // Up and Down move through the menu, and the event still goes on to super.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                previous();
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                next();
            }

            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int id) {
        // Finds the index of the checked button, shows the matching fragment and repaints every
        // button's background; each id must have an entry in RADIO_RES_IDS.
        for (int i = 0, size = BTN_RADIO_IDS.length; i < size; i++) {
            int buttonId = BTN_RADIO_IDS[i];
            View view = radioGroup.findViewById(buttonId);
            if (buttonId == id) {
                setCurrentItem(i, true);
                view.setBackgroundResource(RADIO_RES_IDS.get(buttonId).resCheckedId);
            }
            else {
                view.setBackgroundResource(RADIO_RES_IDS.get(buttonId).resNormalId);
            }
        }
    }

    public void addFragmentEventListener(OnFragmentEventListener listener) {
        Log.d(TAG, "addFragmentEventListener");
        fragmentListeners.add(listener);
    }

    public void removeFragmentEventListener(OnFragmentEventListener listener) {
        Log.d(TAG, "removeFragmentEventListener");
        fragmentListeners.remove(listener);
    }

    /**
     * 初始化视图
     */
    private void initView() {
        // Every size below is a design value multiplied by Constant.getRatio(); e.g. with a ratio
        // of 1.5, a value of 100 becomes 150.
        View titleView = findViewById(R.id.imageview_center_title);
        SyntrolResource.resize(titleView, LayoutParams.WRAP_CONTENT, (int) (Constant.getRatio() * TITLE_HEIGHT));
        SyntrolResource.resize(findViewById(R.id.linearlayout_center_qrcodeframe), (int) (Constant.getRatio() * QRCODE_FRAME_WIDTH), LayoutParams.MATCH_PARENT);
        ((ImageView) findViewById(R.id.imageview_center_scan_to_connect)).setImageBitmap(SyntrolResource.getBitmapFromResource(this, R.drawable.scan_code_to_connect, (int) (Constant.getRatio() * QRCODE_SCAN_TO_COONECT_WIDTH), (int) (Constant.getRatio() * QRCODE_SCAN_TO_HEIGHT)));
        ((ImageView) findViewById(R.id.imageview_center_scan_to_wechat)).setImageBitmap(SyntrolResource.getBitmapFromResource(this, R.drawable.scan_code_to_wechat, (int) (Constant.getRatio() * QRCODE_SCAN_TO_WECHAT_WIDTH), (int) (Constant.getRatio() * QRCODE_SCAN_TO_HEIGHT)));

        // Touch selection reaches setCurrentItem through onCheckedChanged; key navigation calls
        // setCurrentItem directly.
        radioGroup = (RadioGroup) findViewById(R.id.radiogroup_center_switcher);
        radioGroup.setOnCheckedChangeListener(this);
        for (int id : BTN_RADIO_IDS) {
            SyntrolResource.resize(findViewById(id), (int) (Constant.getRatio() * BTN_SIDE_WIDTH), (int) (Constant.getRatio() * BTN_SIDE_HEIGHT));
        }

        TextView emulatorTitle = (TextView) findViewById(R.id.textView_center_emulator_notice);
        AutofitHelper.create(emulatorTitle).setMinTextSize(1f).setMaxTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * Constant.getRatio());
        TextView url = (TextView) findViewById(R.id.textView_center_emulator_url);
        AutofitHelper.create(url).setMinTextSize(1f).setMaxTextSize(TypedValue.COMPLEX_UNIT_PX, MAIN_TEXT_MAX_HEIGHT * Constant.getRatio());
        deviceName = (TextView) findViewById(R.id.textView_center_devicename);
        ipaddrName = (TextView) findViewById(R.id.textView_center_ipaddress);
        AutofitHelper.create(deviceName).setMinTextSize(1f).setMaxTextSize(TypedValue.COMPLEX_UNIT_PX, MAIN_TEXT_MAX_HEIGHT * Constant.getRatio());
        AutofitHelper.create(ipaddrName).setMinTextSize(1f).setMaxTextSize(TypedValue.COMPLEX_UNIT_PX, MAIN_TEXT_MAX_HEIGHT * Constant.getRatio());

        TextView wechat = (TextView) findViewById(R.id.textView_center_wechat);
        TextView qqgroup = (TextView) findViewById(R.id.textView_center_qqgroup);
        AutofitHelper.create(wechat).setMinTextSize(1f).setMaxTextSize(TypedValue.COMPLEX_UNIT_PX, MAIN_TEXT_MAX_HEIGHT * Constant.getRatio());
        AutofitHelper.create(qqgroup).setMinTextSize(1f).setMaxTextSize(TypedValue.COMPLEX_UNIT_PX, MAIN_TEXT_MAX_HEIGHT * Constant.getRatio());

        qrcodeView = (ImageView) findViewById(R.id.imageView_center_connect_qrcode);
        // The device name and IP are drawn only if Presenter already has them; otherwise
        // updateListener.onReset fills them in later.
        if (!TextUtils.isEmpty(Presenter.getInstance().getDeviceName()) && deviceName != null) {
            String deviceNameText = String.format("设备名 : %s", Presenter.getInstance().getDeviceName());
            if (Presenter.getInstance().isDebug()) {
                deviceNameText += "-DEBUG";
            }
            deviceName.setText(deviceNameText);
        }
        if (!TextUtils.isEmpty(Presenter.getInstance().getIpAddress())
                && ipaddrName != null && qrcodeView != null) {
            // The QR code encodes the current IP address; it is generated at its design size and
            // then scaled by the ratio.
            Bitmap bitmap = Util.createQRCode(String.format("http://connect.example?c=%s", Presenter.getInstance().getIpAddress()), QRCODE_WIDTH, QRCODE_HEIGHT, QRCODE_BORDER);
            ipaddrName.setText(Html.fromHtml(String.format("IP地址 : <font color=\"#ffff00\">%s</font>", Presenter.getInstance().getIpAddress())));
            qrcodeView.setImageBitmap(SyntrolResource.resizeBitmap(bitmap, (int) (Constant.getRatio() * QRCODE_WIDTH), (int) (Constant.getRatio() * QRCODE_HEIGHT)));
        }
        // The emulator flavor hides all connection info and shows a notice and URL instead; no
        // fragment is selected on this path.
        if (BuildConfig.FLAVOR_game.equals("emulator")) {
            findViewById(R.id.imageview_center_scan_to_connect).setVisibility(View.GONE);
            emulatorTitle.setVisibility(View.VISIBLE);
            url.setVisibility(View.VISIBLE);

            deviceName.setVisibility(View.GONE);
            ipaddrName.setVisibility(View.GONE);
            qrcodeView.setVisibility(View.GONE);
        } else {
            findViewById(R.id.imageview_center_scan_to_connect).setVisibility(View.VISIBLE);
            titleView.setVisibility(View.VISIBLE);

            emulatorTitle.setVisibility(View.GONE);
            url.setVisibility(View.GONE);

            deviceName.setVisibility(View.VISIBLE);
            ipaddrName.setVisibility(View.VISIBLE);
            qrcodeView.setVisibility(View.VISIBLE);
            // For ruulaitv the start button is hidden and fragmentOffset becomes 1, so index 0 is
            // never shown; the first page is index 2, the video fragment.
            if (BuildConfig.FLAVOR_game.equals("ruulaitv")
                    || BuildConfig.FLAVOR_game.equals("emulator")) {
                findViewById(R.id.radiobutton_center_start).setVisibility(View.GONE);
                fragmentOffset=1;
                setCurrentItem(2, true);
            } else {
                 // Other game flavors load screenshots from assets and open on the screenshot page
                 // at index 0.
                 Presenter.getInstance().loadScreenShotFromAssets(getApplicationContext());
                 setCurrentItem(0, true);
            }
        }
    }


    private void next() {
        // Clamped to the last page; e.g. at index 3 this asks for 3 again, which setCurrentItem
        // ignores.
        int toPosition = Math.min(mCurrentPosition + 1, CLASS_FRAGMENT.length - 1);
        setCurrentItem(toPosition, true);
    }

    private void previous() {
        // Clamped to fragmentOffset; e.g. with offset 1 at index 1, max(1, 0) gives 1 and nothing
        // changes.
        int toPosition = Math.max(fragmentOffset, mCurrentPosition - 1);
        setCurrentItem(toPosition, true);
    }

    /**
     * 设置当前展示界面的索引
     *
     * @param item         索引值
     * @param smoothScroll 保留参数，当前未使用
     */
    private void setCurrentItem(int item, boolean smoothScroll) {
        // Skips indexes below fragmentOffset, indexes past the end, and the page already shown, so
        // selecting the same page again does not rebuild it.
        if (item >= fragmentOffset && item < CLASS_FRAGMENT.length && mCurrentPosition != item) {
            mCurrentPosition = item;
            Class fragmentClass = CLASS_FRAGMENT[item];
            BaseFragment baseFragment = null;
            try {
                // Each fragment class needs a public no-argument constructor; on failure a toast
                // is shown, mCurrentPosition already holds the new index, and nothing else
                // changes.
                baseFragment = (BaseFragment) fragmentClass.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                Toast.makeText(getApplicationContext(), "应用异常啦，请重新启动", Toast.LENGTH_SHORT).show();
            }
            if (baseFragment != null) {
                check(item);
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // replace removes the previous fragment, so only one page is in the container at a
                // time; its tag is the class's canonical name.
                ft.replace(R.id.center_container, baseFragment, fragmentClass.getCanonicalName());
                ft.commit();
            }
        }
    }

    /**
     * 设置当前Fragment的选中状态
     *
     * @param index 当前Fragment的位索引
     */
    private void check(int index) {
        // Only backgrounds change here; the RadioGroup's checked state is left as it is, so key
        // navigation does not fire onCheckedChanged.
        for (int i = 0, size = BTN_RADIO_IDS.length; i < size; i++) {
            int buttonId = BTN_RADIO_IDS[i];
            View view = radioGroup.findViewById(buttonId);
            if (i == index) {
                view.setBackgroundResource(RADIO_RES_IDS.get(buttonId).resCheckedId);
            } else {
                view.setBackgroundResource(RADIO_RES_IDS.get(buttonId).resNormalId);
            }
        }
    }



    /**
     * Button的图标资源管理
     */
    static final class ResourceSelector {
        /**
         * 未选中时的图标资源
         */
        int resNormalId;
        /**
         * 选中时的图标资源
         */
        int resCheckedId;

        /**
         * Pairs a button's normal and highlighted drawable ids.
         */
        public ResourceSelector(int resNormalId, int resCheckedId) {
            this.resNormalId = resNormalId;
            this.resCheckedId = resCheckedId;
        }
    }

    /**
     * True while a bind is pending; connectBindToSyntrol sets it and both service callbacks clear
     * it, so calls made while a bind is pending return early.
     */
    Boolean mConnectHolder = false;
    /**
     * Set once bindService is called, cleared when the connection is unbound.
     */
    private volatile boolean mBound = false;

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            Log.d(TAG, "onServiceConnected");
            long now= System.currentTimeMillis();
            // Wraps the binder in the AIDL proxy; the heartbeat thread also reads gamePackages.
            gamePackages = IGamePackages.Stub.asInterface(service);

            if (gamePackages != null) {
                try {
                    // Registers gamePackagesListener so search and reset events come back; if that
                    // fails, the connection is unbound and mBound is cleared.
                    gamePackages.init(gamePackagesListener);
                } catch (RemoteException e) {
                    Log.e(TAG, "init GamePackages listener failed!");
                    unbindService(serviceConnection);
                    mBound = false;
                }
            }

            // Clearing this lets a later failed heartbeat start a new bind.
            mConnectHolder = false;
            Log.d(TAG, "run time:"+(System.currentTimeMillis()-now));
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "onServiceDisconnected");
            // With the proxy gone, the next heartbeat reports no beat and rebinds.
            gamePackages = null;
            mConnectHolder = false;
        }
    };

    /**
     * AIDL callbacks from the service that forward to Presenter; they can arrive on a binder
     * thread instead of the UI thread.
     */
    private IGamePackagesListener.Stub gamePackagesListener = new IGamePackagesListener.Stub() {
        @Override
        public void onReset(String json) throws RemoteException {
            Presenter.getInstance().onReset(json);
        }

        @Override
        public void onJoin() throws RemoteException {

        }

        @Override
        public void onLeave() throws RemoteException {

        }

        @Override
        public void beforeSearch() throws RemoteException {

        }

        @Override
        public void onUpdateSearch(String json) throws RemoteException {
            // On a first launch, game flavors other than ruulaitv and emulator ask the service to
            // install the cached archive; a false result keeps isFirstRunning true so the next
            // search update tries again, and a missing path or data stops the attempts.
            if (isFirstRunning) {
                Log.d(TAG, "ready installoffline");
                if (gamePackages != null&&!BuildConfig.FLAVOR_game.equals("ruulaitv")&&!BuildConfig.FLAVOR_game.equals("emulator")) {
                    if(mFilePath!=null&&mGameData!=null) {
                        boolean result = gamePackages.installOffline(mFilePath.getAbsolutePath(), mGameData);
                        if(result)
                            isFirstRunning = false;
                    }
                    else
                        isFirstRunning = false;
                }

            }
            // Presenter gets every search update, whether or not an install was attempted.
            Presenter.getInstance().onUpdate(json);
        }

        @Override
        public void afterSearch() throws RemoteException {
            Log.d(TAG, "closedialog");

        }
    };

    /**
     * Runs on the thread started in onCreate.
     */
    private HeartBeat heartbeat = new HeartBeat() {
        @Override
        public void onHeartBeating() {
            boolean isBeat = false;
            if (gamePackages != null) {
                try {
                    // A false reply, a RemoteException and a missing binder all lead to
                    // connectBindToSyntrol.
                    isBeat = gamePackages.heartbeat();
                } catch (RemoteException e) {
                    Logger.e(e);
                    gamePackages = null;
                }
            }
            if (!isBeat) {
                connectBindToSyntrol();
            }
        }
    };

    private void connectBindToSyntrol() {
        // Only a caller that finds no bind pending goes on; later callers return until a service
        // callback clears the flag.
        synchronized (mConnectHolder) {
            if (!mConnectHolder) {
                mConnectHolder = true;
            } else {
                return;
            }
        }
        // The service is found by an intent whose action is the AIDL interface name; if it cannot
        // be resolved, the NullPointerException is caught and the activity finishes.
        Intent intent = new Intent(IGamePackages.class.getName());
        try{
            String packageName = Util.resolveService(getApplication(), intent).serviceInfo.packageName;
            intent.setPackage(packageName);
            // The service is started as well as bound, so it keeps running after unbinding.
            startService(intent);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            // mBound is set only after bindService returns.
            mBound = true;
        }catch(NullPointerException e){
            Log.e(TAG,e.getMessage(),e);
            finish();
        }
    }

    /**
     * Registered with Presenter in the splash runnable; onReset redraws the device name, IP and QR
     * code as initView does, through runOnUiThread so the views are touched only on the UI thread.
     */
    private OnUpdateListener updateListener = new OnUpdateListener() {
        @Override
        public void onUpdate() {

        }

        @Override
        public void onReset() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.isEmpty(Presenter.getInstance().getDeviceName()) && deviceName != null) {
                        String deviceNameText = String.format("设备名 : %s", Presenter.getInstance().getDeviceName());
                        if (Presenter.getInstance().isDebug()) {
                            deviceNameText += "-DEBUG";
                        }
                        deviceName.setText(deviceNameText);
                    }
                    if (!TextUtils.isEmpty(Presenter.getInstance().getIpAddress())
                            && ipaddrName != null && qrcodeView != null) {
                        Bitmap bitmap = Util.createQRCode(String.format("http://connect.example?c=%s", Presenter.getInstance().getIpAddress()), QRCODE_WIDTH, QRCODE_HEIGHT, QRCODE_BORDER);
                        ipaddrName.setText(Html.fromHtml(String.format("IP地址 : <font color=\"#ffff00\">%s</font>", Presenter.getInstance().getIpAddress())));
                        qrcodeView.setImageBitmap(SyntrolResource.resizeBitmap(bitmap, (int) (QRCODE_WIDTH * Constant.getRatio()), (int) (QRCODE_HEIGHT * Constant.getRatio())));
                    }
                }
            });
        }
    };

}
