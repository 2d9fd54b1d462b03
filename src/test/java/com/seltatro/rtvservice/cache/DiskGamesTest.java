/*
 * Boots SyntrolService against encrypted meta.data files written under RLDATA on the emulated
 * external storage. It checks the listener's search callbacks, the sync data from both the service
 * and its binder, and the broadcasts that answer launch and install requests. boot sets a loopback
 * wifi address, writes the metadata, binds the binder with a listener and starts ACTION_BOOT, then
 * waits for afterSearch. Work runs partly off the main thread, so waitFor idles the main looper
 * and sleeps until its condition holds.
 */
package com.seltatro.rtvservice.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.seltatro.rtvservice.syntrol.SyntrolService;
import com.seltatro.ruulaitv.service.IGamePackages;
import com.seltatro.ruulaitv.service.IGamePackagesListener;
import com.seltatro.utils.Prefs;
import com.seltatro.utils.encoder.Encoder;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The games found on disks, through SyntrolService's intents and its IGamePackages binder.
 */
@RunWith(RobolectricTestRunner.class)
public class DiskGamesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Listener listener = new Listener();
    /**
     * Null until boot runs, which is why tearDown checks it.
     */
    private ServiceController<SyntrolService> controller;
    private IGamePackages packages;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
    }

    @Test
    public void bootFindsTheGamesOfMetaDataOnTheLocalDisk() throws Exception {
        boot("{\"version\":\"1\",\"games\":[{\"id\":\"g1\"},{\"id\":\"g2\"}],\"volumes\":[]}");
        // Only the last search update is checked for the full list.
        assertEquals("[g1, g2]", gameIds(new JSONObject(listener.updates.get(listener.updates.size() - 1))));
        assertEquals("[g1, g2]", gameIds(SyntrolService.getInstance().getSyncData()));
        assertEquals("[g1, g2]", gameIds(new JSONObject(packages.syncData())));
        assertTrue(listener.before);
        // onReset is awaited separately, because afterSearch having come does not mean the reset
        // has. Its info must mention a cport key.
        waitFor(() -> listener.reset != null && listener.reset.contains("\"cport\""));
        assertFalse(packages.isSearching());
        // The ready broadcast names no game, so its scheme-specific part is empty.
        assertTrue(sent("com.seltatro.ruulaitv.ACTION_SELTATRO_READY", ""));
    }

    @Test
    public void metaDataThatIsNotJsonListsNoGamesAndTheSearchEnds() throws Exception {
        // boot itself waits for afterSearch, so reaching the next line already shows that the
        // search ended.
        boot("not json");
        assertEquals("[]", gameIds(new JSONObject(packages.syncData())));
        assertTrue(sent("com.seltatro.ruulaitv.ACTION_SELTATRO_READY", ""));
    }

    @Test
    public void aCachedDataFolderThatIsGoneDoesNotStopTheSearch() throws Exception {
        // A cached data path under a folder that does not exist is stored before boot. The search
        // has to pass over it and still find g1 on the local disk.
        Prefs.getInstance(app).writeList("cache_main_path",
                List.of(new File(Environment.getExternalStorageDirectory(), "old/RLDATA").getPath()));
        boot("{\"games\":[{\"id\":\"g1\"}]}");
        assertEquals("[g1]", gameIds(new JSONObject(packages.syncData())));
    }

    @Test
    public void launchOfAnInstalledGameIsAnsweredWithLaunchAndOfAMissingOneWithLose() throws Exception {
        boot("{\"games\":[{\"id\":\"g1\"}]}");
        // The answer comes back as a broadcast whose data carries the game id, which sent matches.
        request("com.seltatro.rtvservice.syntrol.ACTION_LAUNCH_GAME", "g1");
        waitFor(() -> sent("com.seltatro.ruulaitv.ACTION_SYNTROL_GAME_LAUNCH", "g1"));
        request("com.seltatro.rtvservice.syntrol.ACTION_LAUNCH_GAME", "g9");
        waitFor(() -> sent("com.seltatro.ruulaitv.ACTION_SYNTROL_GAME_LOSE", "g9"));
    }

    @Test
    public void offlineInstallListsTheGameWhichAnInstallRequestMakesLaunchable() throws Exception {
        boot("{\"games\":[]}");
        File zip = new File(app.getCacheDir(), "game.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("g3/main.js"));
            out.write("start();".getBytes());
        }
        // installOffline unzips into RLDATA on the local disk, deletes the zip and lists the game
        // as INSTALLING.
        assertTrue(packages.installOffline(zip.getPath(), "{\"id\":\"g3\"}"));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "RLDATA/g3/main.js").isFile());
        assertFalse(zip.exists());
        JSONObject disk = new JSONObject(packages.syncData()).getJSONArray("disks").getJSONObject(0);
        assertEquals("INSTALLING", disk.getJSONArray("games").getJSONObject(0).getString("state"));

        // Not installed yet: lose.
        request("com.seltatro.rtvservice.syntrol.ACTION_LAUNCH_GAME", "g3");
        waitFor(() -> sent("com.seltatro.ruulaitv.ACTION_SYNTROL_GAME_LOSE", "g3"));
        // The install request turns the listed game into an installed one, announced with
        // GAME_ADD, after which a launch is answered with LAUNCH.
        request("com.seltatro.rtvservice.syntrol.ACTION_INSTALL_GAME", "g3");
        waitFor(() -> sent("com.seltatro.ruulaitv.ACTION_SYNTROL_GAME_ADD", "g3"));
        request("com.seltatro.rtvservice.syntrol.ACTION_LAUNCH_GAME", "g3");
        waitFor(() -> sent("com.seltatro.ruulaitv.ACTION_SYNTROL_GAME_LAUNCH", "g3"));
    }

    @Test
    public void offlineInstallIsListedInMetaDataBesideTheGamesThereAndOutlivesTheNextBoot() throws Exception {
        boot("{\"version\":\"7\",\"games\":[{\"id\":\"g1\"}],\"volumes\":[{\"name\":\"v1\"}]}");
        File zip = new File(app.getCacheDir(), "game.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // An entry with no content is enough, since only the listing matters here.
            out.putNextEntry(new ZipEntry("g3/main.js"));
        }
        assertTrue(packages.installOffline(zip.getPath(), "{\"id\":\"g3\"}"));
        // The metadata is rewritten with g3 added, while version and volumes keep the values
        // written before boot.
        JSONObject meta = new JSONObject(Encoder.readEncryptedFile(
                Environment.getExternalStorageDirectory() + "/RLDATA/meta.data"));
        assertEquals("7", meta.getString("version"));
        assertEquals("[{\"name\":\"v1\"}]", meta.getJSONArray("volumes").toString());

        // The flag is cleared before the second boot, so waitFor sees this boot's afterSearch and
        // not the first one's.
        listener.after = false;
        controller.withIntent(new Intent("com.seltatro.rtvservice.syntrol.ACTION_BOOT")).startCommand(0, 2);
        waitFor(() -> listener.after);
        // The second boot reads g3 back from the rewritten metadata, listed after g1.
        assertEquals("[g1, g3]", gameIds(new JSONObject(packages.syncData())));
        request("com.seltatro.rtvservice.syntrol.ACTION_LAUNCH_GAME", "g3");
        waitFor(() -> sent("com.seltatro.ruulaitv.ACTION_SYNTROL_GAME_LAUNCH", "g3"));
    }

    @Test
    public void mountedVolumeIsSearchedAndDroppedOnUnmount() throws Exception {
        boot("{\"games\":[{\"id\":\"g1\"}]}");
        // The usb folder sits beside the external storage directory and serves as a second volume.
        File usb = new File(Environment.getExternalStorageDirectory().getParentFile(), "usb");
        writeMetaData(usb, "{\"games\":[{\"id\":\"u1\"}]}");
        listener.after = false;
        // A media-mounted broadcast for that folder starts a search of it. Its games follow the
        // local disk's, so g1 comes before u1.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(usb)));
        waitFor(() -> listener.after);
        assertEquals("[g1, u1]", gameIds(new JSONObject(packages.syncData())));

        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(usb)));
        // The unmount is handled once the main looper runs, so no search callback is awaited here.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[g1]", gameIds(new JSONObject(packages.syncData())));
    }

    private void boot(String metaData) throws Exception {
        // The agent's servers bind to the wifi address; a loopback one keeps them on this machine.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // The metadata is written before the service is created, so the boot search finds it.
        writeMetaData(Environment.getExternalStorageDirectory(), metaData);
        controller = Robolectric.buildService(SyntrolService.class).create();
        // onBind is called directly with the interface name as the action. Within the same
        // process, asInterface hands back the local Stub.
        packages = IGamePackages.Stub.asInterface(
                controller.get().onBind(new Intent(IGamePackages.class.getName())));
        // The listener is registered before ACTION_BOOT, so beforeSearch and every update are
        // caught.
        packages.init(listener);
        controller.withIntent(new Intent("com.seltatro.rtvservice.syntrol.ACTION_BOOT")).startCommand(0, 1);
        waitFor(() -> listener.after);
    }

    private static void writeMetaData(File volume, String content) throws Exception {
        File data = new File(volume, "RLDATA");
        // mkdirs returns false if the folder already exists, so each volume gets its metadata only
        // once per test.
        assertTrue(data.mkdirs());
        // The file is written through Encoder, in the same encrypted form the service reads back.
        Encoder.writeEncryptedFile(data + "/meta.data", content);
    }

    private void request(String action, String gameId) {
        // Every request passes start id 2; each one just adds a start command to the running
        // service.
        controller.withIntent(new Intent(action).putExtra("gameId", gameId)).startCommand(0, 2);
    }

    private boolean sent(String action, String ssp) {
        // The broadcast list is copied first, because the service may add to it from another
        // thread while this loop runs.
        for (Intent intent : List.copyOf(shadowOf(app).getBroadcastIntents())) {
            // The game id is the scheme-specific part of the broadcast's data.
            if (action.equals(intent.getAction()) && ssp.equals(intent.getData().getSchemeSpecificPart())) {
                return true;
            }
        }
        return false;
    }

    /** The ids of the games on every disk, in the disks' order. */
    private static String gameIds(JSONObject sync) throws Exception {
        List<String> ids = new java.util.ArrayList<>();
        JSONArray disks = sync.getJSONArray("disks");
        for (int i = 0; i < disks.length(); i++) {
            JSONArray games = disks.getJSONObject(i).getJSONArray("games");
            for (int j = 0; j < games.length(); j++) {
                ids.add(games.getJSONObject(j).getString("id"));
            }
        }
        return ids.toString();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 tries 20 ms apart, about 10 seconds. Each try first runs what is queued on the
        // main looper, so posted work can move forward.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Binder callbacks arrive on other threads, so the fields are volatile or copy-on-write to be
     * visible to the test thread. onJoin and onLeave are ignored.
     */
    static final class Listener extends IGamePackagesListener.Stub {
        final List<String> updates = new CopyOnWriteArrayList<>();
        volatile String reset;
        volatile boolean before;
        volatile boolean after;

        @Override public void onReset(String info) { reset = info; }
        @Override public void onJoin() {}
        @Override public void onLeave() {}
        @Override public void beforeSearch() { before = true; }
        @Override public void onUpdateSearch(String json) { updates.add(json); }
        @Override public void afterSearch() { after = true; }
    }
}
