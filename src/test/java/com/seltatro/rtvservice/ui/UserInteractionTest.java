/*
 * Tests the UserInteraction service in Robolectric through its IUserInteraction binder, watching
 * the overlay windows that the shadow window manager records. Each test creates the service,
 * registers its binder with the shadow application and drives it through binder calls.
 * awaitWindows() sleeps and drains the main looper, since window adds and removes are posted there
 * rather than done inside the binder call. One test also boots SyntrolService, so the board image
 * shows the device name and address that service reports.
 */
package com.seltatro.rtvservice.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.seltatro.rtvservice.syntrol.SyntrolService;
import com.seltatro.rtvservice.ui.overlay.model.PointerData;
import com.seltatro.rtvservice.ui.overlay.model.VisibilityData;
import com.seltatro.ruulaitv.R;
import com.seltatro.ruulaitv.service.IUserInteraction;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.net.InetAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserInteractionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<UserInteraction> userInteraction;
    private IUserInteraction binder;

    @Before
    public void bindUserInteraction() {
        // create() runs onCreate only; no start command is delivered to UserInteraction.
        userInteraction = Robolectric.buildService(UserInteraction.class).create();
        Intent bind = new Intent(app, UserInteraction.class);
        IBinder service = userInteraction.get().onBind(bind);
        // Any bindService for this intent from inside the app now receives the same binder the
        // test holds.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, UserInteraction.class), service);
        // asInterface on a binder from this process returns the local stub, so binder calls run
        // directly on the test thread.
        binder = IUserInteraction.Stub.asInterface(service);
    }

    @After
    public void destroy() {
        userInteraction.destroy();
    }

    /**
     * Polls up to 1000 rounds of 10 ms, idling the main looper each round, until exactly count
     * windows exist. The final assert fails with both counts on a timeout, and the live view list
     * is returned.
     */
    private List<View> awaitWindows(int count) throws InterruptedException {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (int i = 0; i < 1000 && wm.getViews().size() != count; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(count, wm.getViews().size());
        return wm.getViews();
    }

    @Test
    public void boardImageShowsTheAgentsDeviceNameAndAddressUntilUnregistered() throws Exception {
        // The agent listens on the device's Wi-Fi address, 127.0.0.1 here.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is reported as a connected Wi-Fi network so that the Wi-Fi address
        // below is the one used.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // Delivers the boot action with flags 0 and start id 1.
        ServiceController<SyntrolService> syntrol = Robolectric.buildService(SyntrolService.class,
                new Intent("com.seltatro.rtvservice.syntrol.ACTION_BOOT")).create().startCommand(0, 1);
        JSONObject info = null;
        // The command port appears only after the service's setup has run, so the loop polls for
        // up to 1000 rounds of 10 ms. optJSONObject returns null while there is no first entry,
        // which keeps the loop going.
        for (int i = 0; i < 1000 && (info == null || !info.has("cport")); i++) {
            Thread.sleep(10);
            info = syntrol.get().getConnectionParams().optJSONObject(0);
        }
        assertTrue(info.has("cport"));

        // Only the board image's window exists here, since no cursor was registered.
        View board = awaitWindows(1).get(0);
        assertEquals("设备名: " + info.getString("devicename"),
                ((TextView) board.findViewById(R.id.textView_board_image_devicename)).getText().toString());
        assertEquals("IP地址: 127.0.0.1:" + info.getInt("cport"),
                ((TextView) board.findViewById(R.id.textView_board_image_ipaddress)).getText().toString());
        // The board starts hidden. The visibility update is posted to the main looper, so the
        // looper is idled before the check.
        assertEquals(View.GONE, board.getVisibility());
        binder.updateHardware(UserInteraction.TAG_BOARDIMAGE, new VisibilityData(true));
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, board.getVisibility());
        // Only SyntrolService, which this test started, is stopped here; @After handles
        // UserInteraction.
        syntrol.destroy();
    }

    /**
     * Both cursor updates in touchDataMovesTheCursor use this helper, with state 1 and the given
     * coordinates.
     */
    private static PointerData pressed(int x, int y) {
        PointerData touch = new PointerData();
        touch.state = 1;
        touch.pointerX = x;
        touch.pointerY = y;
        return touch;
    }

    @Test
    public void touchDataMovesTheCursor() throws Exception {
        // Registering the cursor adds its window, which stays hidden until touch data arrives.
        binder.registerHardware(UserInteraction.TAG_CURSOR);
        View cursor = awaitWindows(1).get(0);
        assertEquals(View.GONE, cursor.getVisibility());

        // Only the reply to the second update is checked; the first point at (100, 300) precedes
        // the move to (200, 200).
        binder.updateHardware(UserInteraction.TAG_CURSOR, pressed(100, 300));
        PointerData moved = (PointerData) binder.updateHardware(UserInteraction.TAG_CURSOR, pressed(200, 200));
        // Applies the posted layout and visibility changes, which the window's LayoutParams then
        // carry.
        shadowOf(getMainLooper()).idle();

        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) cursor.getLayoutParams();
        // The returned pointer and the window position must agree at (20, 20).
        assertEquals(20, moved.pointerX);
        assertEquals(20, moved.pointerY);
        assertEquals(20, lp.x);
        assertEquals(20, lp.y);
        assertEquals(View.VISIBLE, cursor.getVisibility());

        binder.unregisterHardware(UserInteraction.TAG_CURSOR);
        // Unregistering removes the cursor window once the looper has run.
        awaitWindows(0);
    }

    @Test
    public void aRegisterStillQueuedWhenTheServiceIsDestroyedIsDropped() throws Exception {
        // The window add is posted to the main looper and the service is destroyed before that
        // post runs. After idling, no window may appear.
        binder.registerHardware(UserInteraction.TAG_CURSOR);
        userInteraction.destroy();
        shadowOf(getMainLooper()).idle();
        awaitWindows(0);
    }
}
