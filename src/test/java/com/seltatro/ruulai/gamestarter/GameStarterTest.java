/*
 * Drives the game starter screens, StartActivity and DownloadActivity, against the real
 * SyntrolService under the ServiceHost shadow. Each test writes the disk's encrypted meta.data
 * with disk() and builds a screen. It then polls with waitFor(), which runs ServiceHost's pending
 * work, and checks the app's broadcasts with sent(). The missing-game test installs a package
 * through the service's IGamePackages binder and follows StartActivity into DownloadActivity.
 * tearDown stops every hosted service, so no service outlives its test.
 */
package com.seltatro.ruulai.gamestarter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.seltatro.ServiceHost;
import com.seltatro.libruulaitv.RTVEntry;
import com.seltatro.rtvservice.syntrol.SyntrolService;
import com.seltatro.ruulai.starter.dodgem.R;
import com.seltatro.ruulaitv.service.IGamePackages;
import com.seltatro.utils.encoder.Encoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The starter screens against the real SyntrolService: every service intent they send reaches it
 * as on the device (ServiceHost), and its broadcasts reach them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.class)
public class GameStarterTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        ServiceHost.destroyAll();
    }

    @Test
    public void startActivityLaunchesAnInstalledGameAndCloses() throws Exception {
        // Lists dodgem on the disk, so StartActivity finds it installed.
        disk("{\"games\":[{\"id\":\"dodgem\"}]}");
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // StartActivity finishes itself once the launch is requested, which can happen only after
        // ServiceHost has run the service's work.
        waitFor(start::isFinishing);
        assertTrue(sent("com.seltatro.ruulaitv.ACTION_SYNTROL_GAME_LAUNCH", "dodgem"));
        // An installed game opens no download screen.
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    @Test
    public void missingGameOpensDownloadWhichInstallsThenLaunchesIt() throws Exception {
        // An empty games list, so the launch is refused with a LOSE broadcast.
        disk("{\"games\":[]}");
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The launch is refused before the install, so that neither the boot's disk search nor the
        // launch request reads the meta.data the install writes.
        waitFor(start::isFinishing);
        assertTrue(sent("com.seltatro.ruulaitv.ACTION_SYNTROL_GAME_LOSE", "dodgem"));
        // The bundled package, installed offline as the center screen does on its first run.
        File zip = new File(app.getCacheDir(), "game.zip");
        // A one-entry zip holding dodgem/main.js, written to the cache dir.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("dodgem/main.js"));
            out.write("start();".getBytes());
        }
        // Taken straight from the running service instance, with the interface name as the intent
        // action.
        IGamePackages packages = IGamePackages.Stub.asInterface(
                SyntrolService.getInstance().onBind(new Intent(IGamePackages.class.getName())));
        assertTrue(packages.installOffline(zip.getPath(), "{\"id\":\"dodgem\"}"));
        // The shadow recorded StartActivity's follow-up start of DownloadActivity, and its intent
        // is reused below so the new screen gets the same extras.
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), next.getComponent().getClassName());

        Activity download = Robolectric.buildActivity(DownloadActivity.class, next).setup().get();
        TextView content = download.findViewById(R.id.content);
        // A game of another id changes nothing; delivered before the clock reaches the first line.
        download.sendBroadcast(new Intent("com.seltatro.ruulaitv.ACTION_SYNTROL_GAME_LAUNCH",
                Uri.parse("syntrol:other#disk")));
        // Runs the screen's receiver for that broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(download.isFinishing());
        assertEquals("", content.getText().toString());
        // Waits until the service announces the added dodgem.
        waitFor(() -> sent("com.seltatro.ruulaitv.ACTION_SYNTROL_GAME_ADD", "dodgem"));
        // The added game's own start line may follow these by now.
        assertTrue(content.getText().toString().startsWith(download.getString(R.string.app_init) + "\n"
                + download.getString(R.string.check_engine) + "\n" + download.getString(R.string.start_game)));

        waitFor(download::isFinishing);
        assertTrue(sent("com.seltatro.ruulaitv.ACTION_SYNTROL_GAME_LAUNCH", "dodgem"));
        // The log closes with two start_game lines in a row.
        assertTrue(content.getText().toString().endsWith(
                download.getString(R.string.start_game) + "\n" + download.getString(R.string.start_game)));
    }

    @Test(expected = IllegalStateException.class)
    public void launchWithoutAGameIdIsRefused() {
        // An empty game id throws IllegalStateException.
        RTVEntry.launchGame(app, "");
    }

    /** The local disk's meta.data; the agent kept on the loopback address. */
    private void disk(String metaData) throws Exception {
        // Gives the agent the loopback address on Wi-Fi, so it binds locally.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        File data = new File(Environment.getExternalStorageDirectory(), "RLDATA");
        // mkdirs returns false if RLDATA already exists, so disk() can run only once per test.
        assertTrue(data.mkdirs());
        // Written through Encoder, in the encrypted form that the service reads back.
        Encoder.writeEncryptedFile(data + "/meta.data", metaData);
    }

    private boolean sent(String action, String gameId) {
        // Walks a copy, so broadcasts that service threads send meanwhile do not change the list
        // during the loop. getData is read only for intents whose action matches.
        for (Intent intent : List.copyOf(shadowOf(app).getBroadcastIntents())) {
            if (action.equals(intent.getAction()) && gameId.equals(intent.getData().getSchemeSpecificPart())) {
                return true;
            }
        }
        return false;
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about 10 s, each running ServiceHost's work that is due by
        // now. The final assert fails the test if the condition never holds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ServiceHost.runUntilNow();
        }
        assertTrue(condition.getAsBoolean());
    }
}
