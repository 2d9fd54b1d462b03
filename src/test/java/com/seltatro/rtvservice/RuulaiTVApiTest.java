/*
 * Runs a local ApiServer on a temporary folder, points the app at it through a system property,
 * and checks what reaches it: the update offered in a login reply, and the log entries that
 * RuulaiTVApi queues and sends on flush. Sending happens off the test thread, so each test polls
 * the server's logs or the started services with await. A new SyntrolService is created for each
 * test and destroyed afterwards, along with the server.
 */
package com.seltatro.rtvservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.seltatro.apiserver.ApiServer;
import com.seltatro.rtvservice.manager.DownloadService;
import com.seltatro.rtvservice.syntrol.SyntrolService;
import com.seltatro.rtvservice.syntrol.discovery.LoginPublisher;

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
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RuulaiTVApiTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private ApiServer server;
    private ServiceController<SyntrolService> syntrol;

    @Before
    public void setUp() throws Exception {
        server = new ApiServer(temp.getRoot());
        // The property is set before SyntrolService is created, so anything read during creation
        // already sees the test server.
        System.setProperty("seltatro.ruulaitv.api", server.getApiAddress());
        syntrol = Robolectric.buildService(SyntrolService.class).create();
    }

    @After
    public void tearDown() {
        syntrol.destroy();
        server.stop();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 2000 tries, about 20 seconds, then asserts once more so a
        // success on the last try still passes.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * True when any received entry matches all three fields. optString returns a default instead
     * of throwing when a field is missing.
     */
    private boolean logged(String category, String event, String info) {
        for (JSONObject entry : server.getLogs()) {
            if (category.equals(entry.optString("category")) && event.equals(entry.optString("event"))
                    && info.equals(entry.optString("info"))) return true;
        }
        return false;
    }

    @Test
    public void loginReplyWithAnUpdateStartsItsDownload() throws Exception {
        server.offerUpdate("Dodgem 2", "update.apk");
        // Publishing the login triggers the server's reply with the offered update. The service
        // handles that reply asynchronously.
        new LoginPublisher(syntrol.get(), 9000).publish();
        Intent[] update = new Intent[1];
        await(() -> {
            // Each call takes one started service off the queue, so intents other than the update
            // are skipped, and the update is kept once it is seen.
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null && DownloadService.ACTION_UPDATE.equals(started.getAction())) update[0] = started;
            return update[0] != null;
        });
        assertEquals(DownloadService.class.getName(), update[0].getComponent().getClassName());
        // The extra joins the offered info and the file URL, as in info=Dodgem 2&url=<URL of
        // update.apk on this server>.
        assertEquals("info=Dodgem 2&url=" + server.getFileUrl("update.apk"), update[0].getStringExtra("extra"));
        // The device UUID travels as the data URI's scheme-specific part.
        assertEquals(syntrol.get().getUUID(), update[0].getData().getSchemeSpecificPart());
    }

    @Test
    public void flushSendsTheQueuedEntries() throws Exception {
        RuulaiTVApi.event("game_start", "dodgem");
        RuulaiTVApi.error("download", "no space left");
        RuulaiTVApi.flush();
        await(() -> logged("event", "game_start", "dodgem") && logged("error", "download", "no space left"));
    }

    @Test
    public void flushedLogReachesTheServerAsLogged() throws Exception {
        // The info is JSON holding &, =, + and a run of tildes, so any encoding applied on the way
        // must be undone exactly for the match.
        String info = "{\"score\":\"a+b & c=d\",\"name\":\"~~~~~~ racer\"}";
        RuulaiTVApi.event("game_play", info);
        RuulaiTVApi.flush();
        await(() -> logged("event", "game_play", info));
    }

    @Test
    public void entriesLoggedOnSeveralThreadsDuringFlushesAreAllSent() throws Exception {
        // Four threads each log 5000 events while the main thread keeps flushing, so entries are
        // added during flushes.
        Thread[] loggers = new Thread[4];
        for (int t = 0; t < loggers.length; t++) {
            loggers[t] = new Thread(() -> {
                for (int i = 0; i < 5000; i++) RuulaiTVApi.event("tick", "x");
            });
            loggers[t].start();
        }
        for (Thread logger : loggers) {
            while (logger.isAlive()) RuulaiTVApi.flush();
        }
        // This final flush, after every thread has ended, sends whatever the loop's last flush
        // missed. Exactly 4 × 5000 = 20000 tick entries must arrive.
        RuulaiTVApi.flush();
        await(() -> server.getLogs().stream().filter(entry -> "tick".equals(entry.optString("event"))).count() == 20000);
    }
}
