/*
 * Tests the center screen end to end in Robolectric. launch() serves a temporary folder of videos
 * over a local VideoListServer and builds CenterActivity. It lets the splash pass, takes the
 * IGamePackages binder from the real SyntrolService and waits for the service's three overlay
 * windows. Tests press keys through press(), read the fragment shown in the center container and
 * poll with await(), which idles the main looper. started() consumes the service-start intents the
 * shadow application recorded. close() waits for the disk search to end, then tears down the
 * screen, every hosted service and the video server, in that order.
 */
package com.seltatro.ruulaitv.center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltatro.ServiceHost;
import com.seltatro.android.view.RecyclerViewPager;
import com.seltatro.rtvservice.cache.CacheManager;
import com.seltatro.rtvservice.syntrol.SyntrolService;
import com.seltatro.ruulai.starter.dodgem.R;
import com.seltatro.ruulaitv.center.fragment.ScreenShotFragment;
import com.seltatro.ruulaitv.center.fragment.SettingFragment;
import com.seltatro.ruulaitv.center.fragment.TutorialFragment;
import com.seltatro.ruulaitv.center.fragment.VideoFragment;
import com.seltatro.ruulaitv.service.IGamePackages;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import videolist.VideoListServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.class)
public class CenterActivityTest {
    /**
     * Holds the served files; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder videos = new TemporaryFolder();

    Application app;
    VideoListServer videoServer;
    IGamePackages gamePackages;
    ActivityController<CenterActivity> controller;
    CenterActivity activity;

    /**
     * Starts the app as the launcher does: the splash, then the center screen bound to the real
     * service; the app's services are started and bound as on the device (ServiceHost).
     */
    @Before
    public void launch() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Presenter.PresenterHolder.INSTANCE = new Presenter(); // a new process holds none of another test's state
        // Two videos, intro and rules, and a cover image for intro, each one byte long.
        Files.write(videos.newFile("intro.mp4").toPath(), new byte[]{0});
        Files.write(videos.newFile("intro.png").toPath(), new byte[]{0});
        Files.write(videos.newFile("rules.mp4").toPath(), new byte[]{0});
        videoServer = new VideoListServer(videos.getRoot());
        // Set before the screen is built, so the app is pointed at this server's list.
        System.setProperty("seltatro.video.list", videoServer.getListUrl());

        controller = Robolectric.buildActivity(CenterActivity.class).setup();
        activity = controller.get();
        // Through the splash: the screen asks the service to boot, then binds it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        gamePackages = IGamePackages.Stub.asInterface(
                SyntrolService.getInstance().onBind(new Intent(IGamePackages.class.getName())));
        // The service's overlays are up beside the screen: the notices and the board image.
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // Three windows in all.
        await(() -> windows.getViews().size() == 3);
    }

    @After
    public void close() throws Exception {
        await(() -> !CacheManager.getInstance().isSearching()); // the search ends before its service
        // The screen goes down through its lifecycle before the services it is bound to are
        // destroyed.
        controller.pause().stop().destroy();
        ServiceHost.destroyAll();
        videoServer.stop();
    }

    /** The next service start request with this action, skipping the others. */
    Intent started(String action) {
        // Each intent read is consumed, including the skipped ones, so a later call never sees
        // them. Returns null once the recorded starts run out.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (action.equals(intent.getAction())) return intent;
        }
        return null;
    }

    void await(BooleanSupplier condition) throws InterruptedException {
        // Waits up to 30 s of wall-clock time, idling the main looper every 10 ms so posted work
        // can satisfy the condition.
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    void press(int keyCode) {
        // A down then an up event make one key press. The idle lets handlers posted by the keys
        // run before the caller checks.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    Fragment shown() {
        // The fragment in center_container is the tab now shown.
        return activity.getSupportFragmentManager().findFragmentById(R.id.center_container);
    }

    ViewGroup pagerOfShownTab(int id) {
        // Looks the id up inside the shown tab's view only.
        return (ViewGroup) shown().getView().findViewById(id);
    }

    @Test
    public void startTabShowsScreenshotsAndEnterLaunchesTheGame() {
        assertTrue(shown() instanceof ScreenShotFragment);
        RecyclerViewPager pager = (RecyclerViewPager) pagerOfShownTab(R.id.recyclerView_screenshot_maincover);
        // One page for each of the three screenshots.
        assertEquals(3, pager.getChildCount());
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        // Right moves the cover pager from position 0 to 1.
        assertEquals(1, pager.getCurrentPosition());

        press(KeyEvent.KEYCODE_ENTER);
        // Enter asks the service to launch the game through a start intent, which carries the game
        // id as the gameId extra.
        Intent launch = started("com.seltatro.rtvservice.syntrol.ACTION_LAUNCH_GAME");
        assertEquals("dodgem", launch.getStringExtra("gameId"));
    }

    @Test
    public void downMovesThroughTheTabsAndUpComesBack() {
        // Tab order from the top; each down press moves one entry further along this array.
        Class<?>[] tabs = {ScreenShotFragment.class, TutorialFragment.class, VideoFragment.class, SettingFragment.class};
        for (int i = 1; i < tabs.length; i++) {
            press(KeyEvent.KEYCODE_DPAD_DOWN);
            assertEquals(tabs[i], shown().getClass());
        }
        // Down on the last tab leaves the settings tab shown.
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(SettingFragment.class, shown().getClass());
        // Up walks back from the video tab at index 2 to the start tab at index 0.
        for (int i = tabs.length - 2; i >= 0; i--) {
            press(KeyEvent.KEYCODE_DPAD_UP);
            assertEquals(tabs[i], shown().getClass());
        }
        // The tutorial's step pages show on a second visit as on the first.
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        // One down from the start tab lands on the tutorial again, and its five step pages must be
        // built anew.
        ViewPager pager = (ViewPager) pagerOfShownTab(R.id.viewpager_tutorial_pager);
        assertEquals(5, pager.getAdapter().getCount());
        assertTrue(pager.getChildCount() > 0);
    }

    @Test
    public void resetPutsTheDeviceNameAndAddressOnScreen() throws Exception {
        TextView address = (TextView) activity.findViewById(R.id.textView_center_ipaddress);
        // The address is filled in after the service reports it, so the test waits for non-empty
        // text.
        await(() -> address.getText().length() > 0);
        JSONObject info = SyntrolService.getInstance().getConnectionParams().getJSONObject(0);
        // The address must end in host:cport from the service's first connection entry.
        assertTrue(address.getText().toString().endsWith(info.getString("host") + ":" + info.getInt("cport")));
        TextView name = (TextView) activity.findViewById(R.id.textView_center_devicename);
        assertEquals("设备名 : " + info.getString("devicename"), name.getText().toString());
    }

    @Test
    public void firstRunInstallsTheBundledGameOffline() throws Exception {
        // syncData may throw before the service is ready, and await treats that as not yet. The
        // wait ends once the synced JSON names dodgem.
        await(() -> {
            try {
                return gamePackages.syncData().contains("\"dodgem\"");
            } catch (Exception e) {
                return false;
            }
        });
        // Once the game is installed, game.zip no longer exists in the cache dir.
        assertFalse(new File(app.getCacheDir(), "game.zip").exists());
    }

    @Test
    public void settingsTabListsTheServiceDisks() throws Exception {
        // Three down presses reach the settings tab, the fourth in order.
        for (int i = 0; i < 3; i++) press(KeyEvent.KEYCODE_DPAD_DOWN);
        JSONObject disk = new JSONObject(gamePackages.syncData()).getJSONArray("disks").getJSONObject(0);
        ViewGroup rows = pagerOfShownTab(R.id.recycleView_setting);
        // The rows are filled in after the tab shows, so the test waits for the first one.
        await(() -> rows.getChildCount() > 0);
        assertEquals(disk.getString("title"), ((TextView) rows.getChildAt(0).findViewById(R.id.textView_disk_title)).getText().toString());
    }

    @Test
    public void videoTabShowsTheServedVideos() throws Exception {
        // Two down presses reach the video tab.
        for (int i = 0; i < 2; i++) press(KeyEvent.KEYCODE_DPAD_DOWN);
        ViewGroup pages = pagerOfShownTab(R.id.viewpager_video_pager);
        // One page each for intro.mp4 and rules.mp4, titled without the extension.
        await(() -> pages.getChildCount() == 2);
        assertEquals("intro", ((TextView) pages.getChildAt(0).findViewById(R.id.textView_video_title)).getText().toString());
        assertEquals("rules", ((TextView) pages.getChildAt(1).findViewById(R.id.textView_video_title)).getText().toString());

        // Enter plays the shown page's video over its cover; moving to the next page stops it.
        View cover = pages.getChildAt(0).findViewById(R.id.imageView_video_cover);
        assertFalse(pages.getChildAt(0).findViewById(R.id.seekBar_video_progress).isFocusable()); // it only shows
        press(KeyEvent.KEYCODE_ENTER);
        // The cover hides while the video plays, and moving right shows it again.
        assertEquals(View.INVISIBLE, cover.getVisibility());
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(View.VISIBLE, cover.getVisibility());
    }

    /** Leaving within the splash holds its setup back (the state is saved meanwhile) until the screen is back. */
    @Test
    public void leavingWithinTheSplashSetsUpOnReturn() {
        ActivityController<CenterActivity> splash = Robolectric.buildActivity(CenterActivity.class).setup();
        // The screen is stopped, and its state saved, before the splash's 2 s have passed on the
        // looper clock.
        splash.pause().stop().saveInstanceState(new Bundle());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        splash.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After the restart and a second idle, the start tab is shown, so the setup ran on return.
        assertTrue(splash.get().getSupportFragmentManager().findFragmentById(R.id.center_container) instanceof ScreenShotFragment);
        splash.pause().stop().destroy();
    }

    /** Closing within the splash unbinds nothing (the device throws for a connection never bound) and binds nothing after. */
    @Test
    public void closingWithinTheSplashBindsNothing() throws Exception {
        while (shadowOf(app).getNextStartedService() != null) ;
        ActivityController<CenterActivity> splash = Robolectric.buildActivity(CenterActivity.class).setup();
        // Makes unbinding a connection that was never bound throw, as on a device. The flag is
        // reset in finally so close() can unbind normally.
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
        try {
            splash.pause().stop().destroy();
        } finally {
            shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(false);
        }
        Thread.sleep(2500); // past the heartbeat's first beat
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // No start request with the IGamePackages action was recorded after the screen closed.
        assertNull(started(IGamePackages.class.getName()));
    }

    @Test
    public void backTwiceQuits() {
        press(KeyEvent.KEYCODE_BACK);
        // The first back press only shows the toast and leaves the process running.
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        // checkExit throws so that System.exit from the second press surfaces as an exception
        // instead of ending the JVM. The empty checkPermission allows everything else, including
        // removing the manager in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            press(KeyEvent.KEYCODE_BACK);
        } catch (SecurityException exited) {
            // The exit must be requested with status 0.
            assertEquals("exit 0", exited.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        // The second press must also kill the process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
