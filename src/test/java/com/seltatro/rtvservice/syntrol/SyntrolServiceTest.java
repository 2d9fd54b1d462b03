package com.seltatro.rtvservice.syntrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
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
import com.seltatro.rtvservice.syntrol.file.TransferCallback;
import com.seltatro.rtvservice.ui.UserInteraction;
import com.seltatro.rtvservice.ui.overlay.model.HardwareData;
import com.seltatro.rtvservice.ui.overlay.model.VisibilityData;
import com.seltatro.ruulaitv.service.IUserInteraction;
import com.seltatro.utils.notification.NotificationSender;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Phones on real TCP connections to the agent on 127.0.0.1 (the device's Wi-Fi address here), a
 * small game on IRTVService.
 */
@RunWith(RobolectricTestRunner.class)
public class SyntrolServiceTest {

    /**
     * The game id passed to ready, sloton, require, purchase and end, and the value getCurrentGame
     * reports while the game runs.
     */
    private static final String GAME = "dodgem";

    private Application app;
    private ServiceController<SyntrolService> controller;
    /**
     * Receives the content of every notification the service sends.
     */
    private final BlockingQueue<String> notices = new LinkedBlockingQueue<>();
    /**
     * Receives "tag visible" for every VisibilityData update from the service.
     */
    private final BlockingQueue<String> hardware = new LinkedBlockingQueue<>();

    @Before
    public void boot() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active, connected Wi-Fi network so the service treats the device as on Wi-Fi.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // The Wi-Fi address is loopback, so Phone's sockets reach the service, and Phone asserts
        // that the advertised host is this address.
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
                        // Always ready, so the service can send notices at once.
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
                        // Only visibility updates are recorded; every update returns its data
                        // unchanged.
                        if (data instanceof VisibilityData) {
                            hardware.add(tag + " " + ((VisibilityData) data).visible);
                        }
                        return data;
                    }

                    @Override
                    public void unregisterHardware(String tag) {
                    }
                });
        // Boots the service with start id 1; enableBluetooth later sends start id 2.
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
            // The sync frame after register must list at least one disk found by the search in
            // boot().
            assertTrue(phone.next("sync").getJSONArray("disks").length() > 0);
            assertNotNull(controller.get().findClient("phone-a"));
            // awaitOn drops notices that do not match and waits up to ten seconds for each one.
            assertTrue(awaitOn(notices, "连接成功"));
            // A connected phone sets the board image on the screen hidden.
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
        // Two sockets registering the same uuid: the first is accepted, the second gets result
        // false.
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
            // The waiting join shows up in getPendingJoinCount before any game is ready.
            for (long end = System.currentTimeMillis() + 10000; controller.get().getPendingJoinCount() == 0; ) {
                assertTrue(System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
            Game game = new Game();
            IRTVService rtv = bindGame();
            // ready hands the pending join to the game, which records it as "join phone-b".
            rtv.ready(game, GAME);
            assertEquals(GAME, controller.get().getCurrentGame());
            assertEquals("join phone-b", game.calls.poll(10, TimeUnit.SECONDS));

            phone.send("join", null);
            assertEquals("join phone-a", game.calls.poll(10, TimeUnit.SECONDS));
            // sloton puts phone-a in slot 2. The phone then gets a sloton frame and a sync frame
            // whose running players begin with phone-a at index 2.
            rtv.sloton(GAME, "phone-a", 2);
            assertEquals(2, phone.next("sloton").getInt("index"));
            JSONObject player = phone.next("sync").getJSONObject("running").getJSONArray("players")
                    .getJSONObject(0);
            assertEquals("phone-a", player.getString("uuid"));
            assertEquals(2, player.getInt("index"));

            // Ending the game sends leave to both phones and clears the current game.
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

            // A key frame's detail fields tn and name reach onKey together with the sender's uuid.
            phone.send("key", new JSONObject().put("tn", "down").put("name", "A"));
            assertEquals("key phone-a down A", game.calls.poll(10, TimeUnit.SECONDS));
            phone.send("purchase", new JSONObject().put("tn", "T1").put("name", "coins"));
            assertEquals("purchase phone-a T1 coins", game.calls.poll(10, TimeUnit.SECONDS));

            // Calls from the game go out as frames: require carries a keys array, and purchase
            // carries sn and vi.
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
            // The frame names another client_uuid on phone-a's link. The loop reads until
            // readFrame returns null, meaning the service closed the connection; a ten-second
            // silence fails with AssertionError instead.
            phone.frame("phone-b", "join", null);
            while (phone.readFrame() != null) {
                // frames sent before the connection closed
            }
        }
    }

    @Test
    public void malformedFrameIsSkipped() throws Exception {
        try (Phone phone = new Phone("phone-a")) {
            // Broken JSON that still ends in "};" must be skipped, and the next frame on the same
            // link must still be answered.
            phone.write("{\"client_uuid\":\"phone-a\",\"action\":};");
            phone.send("connect", null);
            assertEquals(controller.get().getUUID(), phone.next("connect").getString("uuid"));
        }
    }

    @Test
    public void characterSplitBetweenReadsArrivesWhole() throws Exception {
        // '玩' takes three bytes in UTF-8, so cutting one byte into it leaves the service with a
        // first read that ends mid-character.
        try (Phone phone = new Phone("玩家")) {
            phone.splitAt = '玩';
            assertTrue(phone.register().getBoolean("result"));
            assertNotNull(controller.get().findClient("玩家"));
        }
    }

    @Test
    public void fileFromPhoneOnAnotherHostArrives() throws Exception {
        // The first phone has no binary link; the second, from another address, sends a file on its own.
        try (Phone first = new Phone("phone-a"); Phone second = new Phone("phone-b", "127.0.0.2")) {
            first.register();
            second.register();
            try (Socket binary = new Socket("127.0.0.1", awaitInfo().getInt("bport"),
                    InetAddress.getByName("127.0.0.2"), 0)) {
                // size 5 matches the five bytes of "hello" written below.
                second.send("file", new JSONObject().put("folder", "").put("name", "upload.txt").put("size", 5));
                File file = new File(CacheManager.getInstance().getFallbackDisk().getRoot(), "upload.txt");
                // The file appears on the fallback disk before any data is sent, and the test
                // waits for it for up to ten seconds.
                for (long end = System.currentTimeMillis() + 10000; !file.exists(); Thread.sleep(20)) {
                    assertTrue(System.currentTimeMillis() < end);
                }
                binary.getOutputStream().write("hello".getBytes(StandardCharsets.UTF_8));
                // After the five bytes arrive, the phone gets a "file" frame with code SEND_DONE.
                assertEquals(TransferCallback.SEND_DONE, second.next("file").getInt("code"));
            }
        }
    }

    @Test
    public void enableBluetoothStartsControllerAndBroadcastsStatus() throws Exception {
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, enableBluetooth().getAction());
        boolean broadcast = false;
        // Looks for the service's status broadcast carrying the connectable-discoverable scan mode
        // that enableBluetooth() announced.
        for (Intent intent : List.copyOf(shadowOf(app).getBroadcastIntents())) {
            broadcast |= "com.seltatro.ruulaitv.ACTION_SYNTROL_BLUETOOTH_STATUS_CHANGED".equals(intent.getAction())
                    && intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, -1)
                            == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE;
        }
        assertTrue(broadcast);
    }

    @Test
    @Config(shadows = ListeningAdapter.class)
    public void bluetoothPhoneRegistersJoinsAndLeaves() throws Exception {
        // The queue is static and outlives a test, so it is emptied before use.
        ListeningAdapter.servers.clear();
        enableBluetooth();
        BluetoothServerSocket server = ListeningAdapter.servers.poll(10, TimeUnit.SECONDS);
        // deviceConnected yields the service-side socket for a remote device, and Phone talks
        // through its streams.
        try (Phone phone = new Phone("玩家", shadowOf(server).deviceConnected(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")))) {
            phone.splitAt = '玩';
            assertTrue(phone.register().getBoolean("result"));
            assertNotNull(controller.get().findClient("玩家"));
            // An action with a later time is handled: a join before any game waits for one.
            phone.send("join", null);
            for (long end = System.currentTimeMillis() + 10000; controller.get().getPendingJoinCount() == 0; ) {
                assertTrue(System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
        }
        // The link's end unregisters the phone.
        for (long end = System.currentTimeMillis() + 10000; controller.get().findClient("玩家") != null; ) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Asks for Bluetooth as the launcher does; the adapter answers the request as the system does. */
    private Intent enableBluetooth() throws Exception {
        // Waiting for both ports first makes sure the service has started before the second
        // command arrives.
        awaitInfo();
        controller.withIntent(new Intent("com.seltatro.rtvservice.syntrol.ACTION_ENABLE_BLUETOOTH")).startCommand(0, 2);
        Intent request = null;
        // Polls every 50 ms for up to ten seconds for the activity the service starts, and returns
        // null if none starts.
        for (long end = System.currentTimeMillis() + 10000; request == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            request = shadowOf(app).getNextStartedActivity();
        }
        // Stands in for the system answering the discoverable request, and idling delivers the
        // broadcast to the service's receivers.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE));
        shadowOf(Looper.getMainLooper()).idle();
        return request;
    }

    private IRTVService bindGame() {
        // onBind with the IRTVService action name returns the game binder, and asInterface wraps
        // it for calls.
        return IRTVService.Stub.asInterface(controller.get().onBind(new Intent(IRTVService.class.getName())));
    }

    private static boolean awaitOn(BlockingQueue<String> queue, String text) throws InterruptedException {
        // Items that do not contain the text are consumed and lost. The method returns false once
        // ten seconds pass with no new item.
        for (String item; (item = queue.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (item.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** The agent's address once both servers are up. */
    private JSONObject awaitInfo() throws InterruptedException {
        // Polls every 50 ms for up to ten seconds; only the first entry of the connection params
        // is checked.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            JSONObject info = controller.get().getConnectionParams().optJSONObject(0);
            if (info != null && info.has("cport") && info.has("bport")) {
                return info;
            }
        }
        throw new AssertionError("agent did not start");
    }

    /** A phone on the command port, or on Bluetooth: frames end in "};" both ways. */
    private final class Phone implements AutoCloseable {
        /**
         * Sent as client_uuid on every frame and as the name in register.
         */
        private final String uuid;
        /**
         * Either the TCP socket or the Bluetooth input feeder; closing it ends the link either
         * way.
         */
        private final AutoCloseable link;
        private final InputStream in;
        private final OutputStream out;
        /**
         * Bytes read after the last complete frame, kept for the next readFrame call.
         */
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        /**
         * Raised before each frame, so frames carry times 1, 2, 3 and so on.
         */
        private long time;
        /** A frame holding this character is written in two pieces, cut one byte into it. */
        char splitAt;

        Phone(String uuid) throws Exception {
            this(uuid, "127.0.0.1");
        }

        /** From the given address of this machine. */
        Phone(String uuid, String from) throws Exception {
            this.uuid = uuid;
            JSONObject info = awaitInfo();
            assertEquals("127.0.0.1", info.getString("host"));
            // Binding the local end to the "from" address lets a test pick the source address,
            // while port 0 takes any free local port.
            Socket socket = new Socket(info.getString("host"), info.getInt("cport"), InetAddress.getByName(from),
                    0);
            // A read waiting ten seconds throws SocketTimeoutException, which readFrame turns into
            // an AssertionError.
            socket.setSoTimeout(10000);
            in = socket.getInputStream();
            out = socket.getOutputStream();
            link = socket;
        }

        /** On the Bluetooth socket the adapter accepted for it; closing it ends the link. */
        Phone(String uuid, BluetoothSocket socket) {
            this.uuid = uuid;
            in = shadowOf(socket).getOutputStreamSink();
            out = shadowOf(socket).getInputStreamFeeder();
            link = out;
        }

        JSONObject register() throws Exception {
            // The register detail carries name as the uuid and profile.info.username as "user "
            // plus the uuid.
            send("register", new JSONObject().put("name", uuid)
                    .put("profile", new JSONObject().put("info", new JSONObject().put("username", "user " + uuid))));
            return next("register");
        }

        void send(String action, JSONObject detail) throws Exception {
            frame(uuid, action, detail);
        }

        void frame(String clientUuid, String action, JSONObject detail) throws Exception {
            // A null detail becomes an empty object, and the appended ";" makes every frame end in
            // "};".
            write(new JSONObject().put("client_uuid", clientUuid).put("time", ++time).put("action", action)
                    .put("detail", detail != null ? detail : new JSONObject()) + ";");
        }

        void write(String text) throws Exception {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            int at = text.indexOf(splitAt);
            // cut is the UTF-8 length of the text before the character plus one. For "ab玩" that is
            // 2 + 1 = 3, so the first write ends after one byte of '玩'. When the character is
            // absent, cut is 0, the first write is empty and nothing sleeps.
            int cut = at < 0 ? 0 : text.substring(0, at).getBytes(StandardCharsets.UTF_8).length + 1;
            out.write(bytes, 0, cut);
            // The 300 ms pause gives the service time to read the first piece on its own before
            // the rest arrives.
            Thread.sleep(at < 0 ? 0 : 300);
            out.write(bytes, cut, bytes.length - cut);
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
                // Looks for '}' followed by ';'. For pending "{a};{b" it returns "{a}" and keeps
                // "{b" for the next call.
                for (int i = 1; i < bytes.length; i++) {
                    if (bytes[i - 1] == '}' && bytes[i] == ';') {
                        pending.reset();
                        pending.write(bytes, i + 1, bytes.length - i - 1);
                        return new String(bytes, 0, i, StandardCharsets.UTF_8);
                    }
                }
                int count;
                try {
                    // A read timeout fails the test, while other IO errors or end of stream mean
                    // the service closed the link, so null is returned.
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
        public void close() throws Exception {
            link.close();
        }
    }

    /** The adapter hands the test each server socket it listens on, where a phone connects. */
    @Implements(BluetoothAdapter.class)
    public static class ListeningAdapter extends ShadowBluetoothAdapter {
        /**
         * Static because the shadow instance is created by Robolectric, not by the test.
         */
        static final BlockingQueue<BluetoothServerSocket> servers = new LinkedBlockingQueue<>();

        @Implementation
        @Override
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid)
                throws IOException {
            // The shadow's own socket is recorded and still returned, so the service listens as
            // usual.
            BluetoothServerSocket server = super.listenUsingRfcommWithServiceRecord(name, uuid);
            servers.add(server);
            return server;
        }
    }

    /** The game's side of IRTVService: records what reaches it. */
    private static final class Game extends IRTVGame.Stub {
        /**
         * Each callback is recorded as its name followed by its arguments joined by spaces, for
         * example "key phone-a down A".
         */
        final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

        @Override
        public int playerCount() {
            // Fixed answers: one player out of a limit of four.
            return 1;
        }

        @Override
        public int playerLimit() {
            return 4;
        }

        @Override
        public boolean onJoin(String uuid) {
            calls.add("join " + uuid);
            // Every join is accepted.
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
