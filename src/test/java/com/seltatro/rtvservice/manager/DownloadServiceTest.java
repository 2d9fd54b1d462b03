/*
 * Robolectric tests for DownloadService's update path, run against a local ApiServer or a
 * WholeFileServer that serve the update file. setUp creates a real NotificationService and
 * registers its binder, so notices raised by the update task reach windows in the shadow
 * WindowManager. update() starts the service the way a caller asks for an update, and outcome()
 * polls for the resulting broadcast. Each test then checks the broadcast action, the bytes of the
 * saved file and the notice text shown in the overlay. tearDown stops the server and destroys the
 * service when a test started it.
 */
package com.seltatro.rtvservice.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.seltatro.WholeFileServer;
import com.seltatro.apiserver.ApiServer;
import com.seltatro.rtvservice.notification.NotificationService;
import com.seltatro.utils.notification.NoticeNotifier;
import com.seltatro.utils.notification.NotifierRegistry;
import com.seltatro.utils.task.GameInstallTask;
import com.seltatro.utils.task.InstallTask;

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
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * The temporary root holds "files", which ApiServer serves, and "saved", where the update ends
     * as update.apk or waits as update.apk.td.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private ApiServer server;
    /**
     * Only update() sets this, so tearDown destroys the service only in tests that started it.
     */
    private ServiceController<DownloadService> download;

    @Before
    public void setUp() throws Exception {
        // The service is built directly and its binder is registered for its component. Any
        // bindService to NotificationService then gets this instance, without which no overlay
        // text would ever appear for awaitShown.
        Intent bind = new Intent("com.seltatro.rtvservice.SERVICE_NOTIFICATION").setPackage(app.getPackageName());
        NotificationService notifications = Robolectric.buildService(NotificationService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NotificationService.class), notifications.onBind(bind));
        server = new ApiServer(temp.newFolder("files"));
    }

    @After
    public void tearDown() {
        server.stop();
        if (download != null) download.destroy();
    }

    /** Asks for the update as SyntrolService.update does and waits for the broadcast outcome. */
    private String update(String url) throws Exception {
        // The extra carries the game name and the download URL as "&"-joined pairs. The data URI's
        // scheme-specific part "tv-1" is the game id that outcome() expects in the broadcast.
        Intent intent = new Intent(app, DownloadService.class).setAction(DownloadService.ACTION_UPDATE)
                .putExtra("path", new File(temp.getRoot(), "saved").getPath())
                .putExtra("extra", "info=Dodgem 2&url=" + url)
                .setData(Uri.fromParts("rtv-service", "tv-1", null));
        // Runs onCreate and then onStartCommand with flags 0 and start id 1.
        download = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        return outcome();
    }

    /** Waits for the first outcome broadcast. */
    private String outcome() throws Exception {
        // This makes at most 1000 rounds with a 10 ms sleep each, about ten seconds, before giving
        // up.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Recorded broadcasts are never cleared here, so the first matching one wins on every
            // call. A test that waits for a second outcome must clear them first, as
            // cancelledUpdatesBroadcastFailure does.
            for (Intent broadcast : List.copyOf(shadowOf(app).getBroadcastIntents())) {
                if (broadcast.getAction().startsWith("com.seltatro.rtvservice.manager.ACTION_UPDATE_")) {
                    assertEquals("tv-1", broadcast.getStringExtra("gameId"));
                    return broadcast.getAction();
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no outcome broadcast");
    }

    /** Waits until the notification overlay shows the text. */
    private void awaitShown(String text) throws Exception {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<String> texts = new ArrayList<>();
        // The list is rebuilt each round, so only views still attached count, for at most 500
        // rounds of 10 ms each.
        for (int i = 0; i < 500 && !texts.contains(text); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            texts.clear();
            for (View view : ((ShadowWindowManagerImpl) shadowOf(wm)).getViews()) collect(view, texts);
        }
        assertTrue(texts + " lacks " + text, texts.contains(text));
    }

    /**
     * Walks the view tree depth first and adds the text of every TextView, including ones nested
     * in groups.
     */
    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    @Test
    public void downloadsTheUpdateAndBroadcastsSuccess() throws Exception {
        // The last byte is set to 7, so a short, truncated or zero-filled saved file fails the
        // byte comparison.
        byte[] apk = new byte[100_000];
        apk[99_999] = 7;
        Files.write(new File(temp.getRoot(), "files/update.apk").toPath(), apk);
        assertEquals(InstallTask.ACTION_UPDATE_SUCCESS, update(server.getFileUrl("update.apk")));
        assertArrayEquals(apk, Files.readAllBytes(new File(temp.getRoot(), "saved/update.apk").toPath()));
        awaitShown("安装完成!");
    }

    @Test
    public void aCompleteTempFileOfAnEarlierRunBecomesTheSavedFile() throws Exception {
        byte[] apk = new byte[100_000];
        apk[99_999] = 7;
        Files.write(new File(temp.getRoot(), "files/update.apk").toPath(), apk);
        // A temp file with the full 100_000 bytes already sits in "saved" before the run, and the
        // test expects it to end up with the same bytes under the final name.
        Files.write(new File(temp.newFolder("saved"), "update.apk.td").toPath(), apk);
        assertEquals(InstallTask.ACTION_UPDATE_SUCCESS, update(server.getFileUrl("update.apk")));
        assertArrayEquals(apk, Files.readAllBytes(new File(temp.getRoot(), "saved/update.apk").toPath()));
    }

    @Test
    public void resumingFromAServerThatIgnoresTheRangeStartsTheFileOver() throws Exception {
        byte[] apk = new byte[100_000];
        apk[99_999] = 7;
        // A partial temp file holding the first 40_000 bytes. If the whole body from the server
        // were appended to it, the saved file would be 140_000 bytes and the comparison below
        // would fail.
        Files.write(new File(temp.newFolder("saved"), "update.apk.td").toPath(), Arrays.copyOf(apk, 40_000));
        try (WholeFileServer plain = new WholeFileServer(apk)) {
            assertEquals(InstallTask.ACTION_UPDATE_SUCCESS, update(plain.getFileUrl("update.apk")));
        }
        assertArrayEquals(apk, Files.readAllBytes(new File(temp.getRoot(), "saved/update.apk").toPath()));
    }

    /** An update task set up as DownloadService sets it up. */
    private DownloadService.UpdateTask task(String file) {
        // Builds the task by hand with the same name, root path and extra that update() passes,
        // plus a notice notifier registered with the app so it binds to the NotificationService
        // from setUp.
        DownloadService.UpdateTask task = new DownloadService.UpdateTask(app);
        task.setGameName("Dodgem 2");
        task.setRootPath(new File(temp.getRoot(), "saved").getPath());
        task.setExtra("info=Dodgem 2&url=" + server.getFileUrl(file));
        NoticeNotifier notice = (NoticeNotifier) NotifierRegistry.createNotifier(NotifierRegistry.NOTICE_TYPE);
        notice.register(app);
        task.setNotice(notice);
        return task;
    }

    @Test
    public void cancelledUpdatesBroadcastFailure() throws Exception {
        // The file exists on the server, so the pending task would succeed if it ever ran.
        Files.write(new File(temp.getRoot(), "files/update.apk").toPath(), new byte[100_000]);
        // Cancelled before its start, a task never runs, and its cancel is shown as done
        DownloadService.UpdateTask pending = task("update.apk");
        // The cancel comes before startDownload, yet the outcome is still a failure broadcast and
        // no saved file appears.
        pending.cancelTask();
        pending.startDownload("tv-1");
        assertEquals(InstallTask.ACTION_UPDATE_FAILED, outcome());
        assertFalse(new File(temp.getRoot(), "saved/update.apk").exists());
        awaitShown("取消安装成功!");
        // Without this, outcome() would return the first task's broadcast again.
        shadowOf(app).clearBroadcastIntents();
        // "missing.apk" is not on the server, and the task is cancelled right after its start.
        DownloadService.UpdateTask started = task("missing.apk");
        started.startDownload("tv-1");
        started.cancelTask();
        assertEquals(InstallTask.ACTION_UPDATE_FAILED, outcome());
    }

    @Test
    public void failingDownloadBroadcastsFailureAndShowsTheNotice() throws Exception {
        assertEquals(InstallTask.ACTION_UPDATE_FAILED, update(server.getFileUrl("missing.apk")));
        // A failed download leaves no ".td" temp file behind.
        assertFalse(new File(temp.getRoot(), "saved/missing.apk.td").exists());
        awaitShown("安装失败 错误代码:" + GameInstallTask.CODE_FAILED);
    }
}
