package com.seltatro.rtvservice.syntrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.seltatro.rtvgame.IRTVGame;
import com.seltatro.rtvgame.IRTVService;
import com.seltatro.rtvservice.cache.CacheManager;
import com.seltatro.rtvservice.ui.UserInteraction;
import com.seltatro.rtvservice.ui.overlay.model.HardwareData;
import com.seltatro.rtvservice.ui.overlay.model.VisibilityData;
import com.seltatro.ruulaitv.service.IUserInteraction;
import com.seltatro.utils.notification.NotificationSender;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Phones on real TCP connections to the agent on 127.0.0.1 (the device's Wi-Fi address here), a
 * small game on IRTVService.
 */
@RunWith(RobolectricTestRunner.class)
public class SyntrolServiceTest {

    private static final String GAME = "dodgem";

    private Application app;
    private ServiceController<SyntrolService> controller;
    private final BlockingQueue<String> notices = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> hardware = new LinkedBlockingQueue<>();

    @Before
    public void boot() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // The notice and overlay services record what they are asked to show.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.seltatro.rtvservice.SERVICE_NOTIFICATION").setPackage(app.getPackageName()),
                new ComponentName(app, "Notices"), new NotificationSender.Stub() {
                    @Override
                    public void sendNotification(String id, String content) {
                        notices.add(content);
                    }

                    @Override
                    public boolean isReady() {
                        return true;
                    }
                });
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UserInteraction.class),
                new IUserInteraction.Stub() {
                    @Override
                    public void registerHardware(String tag) {
                    }

                    @Override
                    public HardwareData updateHardware(String tag, HardwareData data) {
                        if (data instanceof VisibilityData) {
                            hardware.add(tag + " " + ((VisibilityData) data).visible);
                        }
                        return data;
                    }

                    @Override
                    public void unregisterHardware(String tag) {
                    }
                });
        controller = Robolectric.buildService(SyntrolService.class,
                new Intent("com.seltatro.rtvservice.syntrol.ACTION_BOOT")).create().startCommand(0, 1);
        // The disk search ends on the main looper.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!CacheManager.getInstance().isSearching()) {
                break;
            }
        }
    }

    @After
    public void destroy() {
        controller.destroy();
    }

    @Test
    public void phoneRegistersAndReceivesSyncWithDisks() throws Exception {
        try (Phone phone = new Phone("phone-a")) {
            assertTrue(phone.register().getBoolean("result"));
            assertTrue(phone.next("sync").getJSONArray("disks").length() > 0);
            assertNotNull(controller.get().findClient("phone-a"));
            assertTrue(awaitOn(notices, "连接成功"));
            assertTrue(awaitOn(hardware, "com.seltatro.tv.screen.boardimage false"));
        }
        // A lost connection unregisters the phone.
        for (long end = System.currentTimeMillis() + 10000; controller.get().findClient("phone-a") != null; ) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Test
    public void secondConnectionWithSameUuidIsRefused() throws Exception {
        try (Phone first = new Phone("phone-a"); Phone second = new Phone("phone-a")) {
            assertTrue(first.register().getBoolean("result"));
            assertFalse(second.register().getBoolean("result"));
        }
    }

    @Test
    public void gameJoinsPlayersAndEnds() throws Exception {
        try (Phone phone = new Phone("phone-a"); Phone other = new Phone("phone-b")) {
            phone.register();
            other.register();
            // A join before the game is ready waits for it.
            other.send("join", null);
            for (long end = System.currentTimeMillis() + 10000; controller.get().getPendingJoinCount() == 0; ) {
                assertTrue(System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
            Game game = new Game();
            IRTVService rtv = bindGame();
            rtv.ready(game, GAME);
            assertEquals(GAME, controller.get().getCurrentGame());
            assertEquals("join phone-b", game.calls.poll(10, TimeUnit.SECONDS));

            phone.send("join", null);
            assertEquals("join phone-a", game.calls.poll(10, TimeUnit.SECONDS));
            rtv.sloton(GAME, "phone-a", 2);
            assertEquals(2, phone.next("sloton").getInt("index"));
            JSONObject player = phone.next("sync").getJSONObject("running").getJSONArray("players")
                    .getJSONObject(0);
            assertEquals("phone-a", player.getString("uuid"));
            assertEquals(2, player.getInt("index"));

            rtv.end(GAME);
            assertNotNull(phone.next("leave"));
            assertNotNull(other.next("leave"));
            assertNull(controller.get().getCurrentGame());
        }
    }

    @Test
    public void keysAndPurchaseTravelBothWays() throws Exception {
        try (Phone phone = new Phone("phone-a")) {
            phone.register();
            Game game = new Game();
            IRTVService rtv = bindGame();
            rtv.ready(game, GAME);

            phone.send("key", new JSONObject().put("tn", "down").put("name", "A"));
            assertEquals("key phone-a down A", game.calls.poll(10, TimeUnit.SECONDS));
            phone.send("purchase", new JSONObject().put("tn", "T1").put("name", "coins"));
            assertEquals("purchase phone-a T1 coins", game.calls.poll(10, TimeUnit.SECONDS));

            rtv.require(GAME, "phone-a", new String[] {"score"});
            assertEquals("score", phone.next("require").getJSONArray("keys").getString(0));
            rtv.purchase(GAME, "phone-a", "SN1", "V1");
            JSONObject purchase = phone.next("purchase");
            assertEquals("SN1", purchase.getString("sn"));
            assertEquals("V1", purchase.getString("vi"));
        }
    }

    @Test
    public void frameWithAnotherUuidClosesConnection() throws Exception {
        try (Phone phone = new Phone("phone-a")) {
            phone.register();
            phone.frame("phone-b", "join", null);
            while (phone.readFrame() != null) {
                // frames sent before the connection closed
            }
        }
    }

    @Test
    public void malformedFrameIsSkipped() throws Exception {
        try (Phone phone = new Phone("phone-a")) {
            phone.write("{\"client_uuid\":\"phone-a\",\"action\":};");
            phone.send("connect", null);
            assertEquals(controller.get().getUUID(), phone.next("connect").getString("uuid"));
        }
    }

    @Test
    public void enableBluetoothStartsControllerAndBroadcastsStatus() throws Exception {
        awaitInfo();
        controller.withIntent(new Intent("com.seltatro.rtvservice.syntrol.ACTION_ENABLE_BLUETOOTH")).startCommand(0, 2);
        Intent request = null;
        for (long end = System.currentTimeMillis() + 10000; request == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            request = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.getAction());

        // The adapter answers the request as the system does.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE));
        shadowOf(Looper.getMainLooper()).idle();
        boolean broadcast = false;
        for (Intent intent : List.copyOf(shadowOf(app).getBroadcastIntents())) {
            broadcast |= "com.seltatro.ruulaitv.ACTION_SYNTROL_BLUETOOTH_STATUS_CHANGED".equals(intent.getAction())
                    && intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, -1)
                            == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE;
        }
        assertTrue(broadcast);
    }

    private IRTVService bindGame() {
        return IRTVService.Stub.asInterface(controller.get().onBind(new Intent(IRTVService.class.getName())));
    }

    private static boolean awaitOn(BlockingQueue<String> queue, String text) throws InterruptedException {
        for (String item; (item = queue.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (item.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** The agent's address once both servers are up. */
    private JSONObject awaitInfo() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            JSONObject info = controller.get().getConnectionParams().optJSONObject(0);
            if (info != null && info.has("cport") && info.has("bport")) {
                return info;
            }
        }
        throw new AssertionError("agent did not start");
    }

    /** A phone on the command port: frames end in "};" both ways. */
    private final class Phone implements AutoCloseable {
        private final String uuid;
        private final Socket socket;
        private final InputStream in;
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        private long time;

        Phone(String uuid) throws Exception {
            this.uuid = uuid;
            JSONObject info = awaitInfo();
            assertEquals("127.0.0.1", info.getString("host"));
            socket = new Socket(info.getString("host"), info.getInt("cport"));
            socket.setSoTimeout(10000);
            in = socket.getInputStream();
        }

        JSONObject register() throws Exception {
            send("register", new JSONObject().put("name", uuid)
                    .put("profile", new JSONObject().put("info", new JSONObject().put("username", "user " + uuid))));
            return next("register");
        }

        void send(String action, JSONObject detail) throws Exception {
            frame(uuid, action, detail);
        }

        void frame(String clientUuid, String action, JSONObject detail) throws Exception {
            write(new JSONObject().put("client_uuid", clientUuid).put("time", ++time).put("action", action)
                    .put("detail", detail != null ? detail : new JSONObject()) + ";");
        }

        void write(String text) throws IOException {
            socket.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
        }

        /** The detail of the next frame with this action; frames of other actions are passed over. */
        JSONObject next(String action) throws Exception {
            for (String frame; (frame = readFrame()) != null; ) {
                JSONObject json = new JSONObject(frame);
                if (action.equals(json.getString("action"))) {
                    return json.getJSONObject("detail");
                }
            }
            throw new AssertionError("closed before " + action);
        }

        /** The next frame, or null once the service has closed the connection. */
        String readFrame() throws IOException {
            byte[] chunk = new byte[4096];
            while (true) {
                byte[] bytes = pending.toByteArray();
                for (int i = 1; i < bytes.length; i++) {
                    if (bytes[i - 1] == '}' && bytes[i] == ';') {
                        pending.reset();
                        pending.write(bytes, i + 1, bytes.length - i - 1);
                        return new String(bytes, 0, i, StandardCharsets.UTF_8);
                    }
                }
                int count;
                try {
                    count = in.read(chunk);
                } catch (SocketTimeoutException e) {
                    throw new AssertionError("no frame", e);
                } catch (IOException e) {
                    return null;
                }
                if (count < 0) {
                    return null;
                }
                pending.write(chunk, 0, count);
            }
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    /** The game's side of IRTVService: records what reaches it. */
    private static final class Game extends IRTVGame.Stub {
        final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

        @Override
        public int playerCount() {
            return 1;
        }

        @Override
        public int playerLimit() {
            return 4;
        }

        @Override
        public boolean onJoin(String uuid) {
            calls.add("join " + uuid);
            return true;
        }

        @Override
        public void onLeave(String uuid) {
            calls.add("leave " + uuid);
        }

        @Override
        public void onKey(String uuid, String tn, String name) {
            calls.add("key " + uuid + " " + tn + " " + name);
        }

        @Override
        public void onAuthenticated(String uuid, int resultCode, String message) {
            calls.add("auth " + uuid);
        }

        @Override
        public void onPurchased(String uuid, String tn, String name) {
            calls.add("purchase " + uuid + " " + tn + " " + name);
        }

        @Override
        public void onClose(String uuid) {
            calls.add("close " + uuid);
        }
    }
}
