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
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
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

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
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
        System.setProperty("seltatro.ruulaitv.api", server.getApiAddress());
        syntrol = Robolectric.buildService(SyntrolService.class).create();
    }

    @After
    public void tearDown() {
        syntrol.destroy();
        server.stop();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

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
        new LoginPublisher(syntrol.get(), 9000).publish();
        Intent[] update = new Intent[1];
        await(() -> {
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null && DownloadService.ACTION_UPDATE.equals(started.getAction())) update[0] = started;
            return update[0] != null;
        });
        assertEquals(DownloadService.class.getName(), update[0].getComponent().getClassName());
        assertEquals("info=Dodgem 2&url=" + server.getFileUrl("update.apk"), update[0].getStringExtra("extra"));
        assertEquals(syntrol.get().getUUID(), update[0].getData().getSchemeSpecificPart());
    }

    @Test
    public void flushSendsTheQueuedEntries() throws Exception {
        RuulaiTVApi.event("game_start", "dodgem");
        RuulaiTVApi.error("download", "no space left");
        RuulaiTVApi.flush();
        await(() -> logged("event", "game_start", "dodgem") && logged("error", "download", "no space left"));
    }

    /**
     * A log server that reads the body as forms are read ("+" a space, "%XX" a byte) and keeps each
     * posted "details".
     */
    private static HttpServer formServer(List<String> details) throws IOException {
        HttpServer form = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        form.createContext("/api/", exchange -> {
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                if (pair.startsWith("details=")) details.add(URLDecoder.decode(pair.substring(8), "UTF-8"));
            }
            byte[] reply = "{\"result\":\"done\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        form.start();
        System.setProperty("seltatro.ruulaitv.api", "http://127.0.0.1:" + form.getAddress().getPort() + "/api/");
        return form;
    }

    /** The infos of the entries with this event in the posted details; a garbled post gives none. */
    private static List<String> infos(List<String> details, String event) {
        List<String> infos = new ArrayList<>();
        for (String posted : details) {
            try {
                JSONArray entries = new JSONArray(new String(Base64.getMimeDecoder().decode(posted), StandardCharsets.UTF_8));
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject entry = entries.getJSONObject(i);
                    if (event.equals(entry.optString("event"))) infos.add(entry.optString("info"));
                }
            } catch (Exception garbled) {
            }
        }
        return infos;
    }

    @Test
    public void flushedLogReachesTheServerAsLogged() throws Exception {
        List<String> details = new CopyOnWriteArrayList<>();
        HttpServer form = formServer(details);
        try {
            String info = "{\"score\":\"a+b & c=d\",\"name\":\"~~~~~~ racer\"}";
            RuulaiTVApi.event("game_play", info);
            RuulaiTVApi.flush();
            await(() -> infos(details, "game_play").contains(info));
        } finally {
            form.stop(0);
        }
    }

    @Test
    public void entriesLoggedOnSeveralThreadsDuringFlushesAreAllSent() throws Exception {
        List<String> details = new CopyOnWriteArrayList<>();
        HttpServer form = formServer(details);
        try {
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
            RuulaiTVApi.flush();
            await(() -> infos(details, "tick").size() == 20000);
        } finally {
            form.stop(0);
        }
    }
}
