/*
 * Robolectric tests for NotificationService's overlay list. setUp creates the service, takes its
 * binder and registers it for the component, so clients made by NotifierRegistry bind to this
 * instance. Tests post through a notice or download notifier, or through the raw
 * NotificationSender stub. They then poll the service's recyclerView rows and its count tag while
 * idling the main looper. Notice rows disappear after 4000 ms. Download rows show only the newest
 * unfinished download, and the tag counts the downloads while more than one is open.
 */
package com.seltatro.rtvservice.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.seltatro.ruulai.starter.dodgem.R;
import com.seltatro.utils.notification.DownloadNotifier;
import com.seltatro.utils.notification.NoticeNotifier;
import com.seltatro.utils.notification.NotificationClient;
import com.seltatro.utils.notification.NotificationSender;
import com.seltatro.utils.notification.NotifierRegistry;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    Application app;
    NotificationService service;
    IBinder binder;
    /**
     * Kept so tearDown can unregister the client that connect() registered.
     */
    NotificationClient client;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.seltatro.rtvservice.SERVICE_NOTIFICATION").setPackage(app.getPackageName());
        service = Robolectric.buildService(NotificationService.class, intent).create().get();
        binder = service.onBind(intent);
        // Every bindService to NotificationService now receives this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NotificationService.class), binder);
    }

    @After
    public void tearDown() {
        if (client != null) client.unregister(app);
    }

    <T extends NotificationClient> T connect(String type) {
        // The returned client is cast to whatever type the caller assigns, so the type string and
        // the variable type must match or a ClassCastException follows. Idling the main looper
        // lets the bind callback run before the caller posts anything.
        client = NotifierRegistry.createNotifier(type);
        client.register(app);
        shadowOf(Looper.getMainLooper()).idle();
        @SuppressWarnings("unchecked") T t = (T) client;
        return t;
    }

    void await(BooleanSupplier condition) throws InterruptedException {
        // This polls for at most 500 rounds of 10 ms, idling the main looper each time, then
        // asserts the condition once more.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    int rows() {
        return service.recyclerView.getChildCount();
    }

    String rowText(int row, int id) {
        // row is the child position in the recyclerView, and id is a view id inside that row.
        return ((TextView) service.recyclerView.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void noticeShowsItsTitleForFourSeconds() throws Exception {
        NoticeNotifier notifier = connect(NotifierRegistry.NOTICE_TYPE);
        notifier.notifyTitle("Player joined", "Pad 1");
        await(() -> rows() == 1);
        assertEquals("Player joined", rowText(0, R.id.textView_notice_notification_title));
        assertEquals("Pad 1", rowText(0, R.id.textView_notice_notification_subtitle));

        // After 3900 ms the row is still there, and 100 ms more makes 4000 ms, when it is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertEquals(1, rows());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, rows());
    }

    @Test
    public void downloadStartUpdateAndFinishAddUpdateAndRemoveTheRow() throws Exception {
        DownloadNotifier notifier = connect(NotifierRegistry.DOWNLOAD_TYPE);
        String icon = "assets://bg_default_icon.png";
        // The returned id names this download in the later progress and finish calls, and starting
        // one adds a row.
        String first = notifier.queryDownloadId("Dodgem", icon);
        await(() -> rows() == 1);
        assertEquals("Dodgem", rowText(0, R.id.textView_download_notification_title));
        // With a single download the count tag stays hidden.
        assertEquals(View.GONE, service.tag.getVisibility());

        notifier.notifyProgress(first, 42, "Dodgem", icon);
        // The progress text embeds the percentage, 42 here.
        await(() -> "正在下载(42%)...".equals(rowText(0, R.id.textView_download_notification_progress)));

        // A second download takes the one download row; the tag counts both.
        String second = notifier.queryDownloadId("Racer", icon);
        await(() -> service.tag.getVisibility() == View.VISIBLE);
        assertEquals("2", service.tag.getText().toString());
        assertEquals(1, rows());
        assertEquals("Racer", rowText(0, R.id.textView_download_notification_title));

        notifier.notifyFinish(second);
        // Finishing the newer download brings back the older one, and the tag hides again because
        // only one download is left.
        await(() -> "Dodgem".equals(rowText(0, R.id.textView_download_notification_title)));
        assertEquals(View.GONE, service.tag.getVisibility());
        notifier.notifyFinish(first);
        await(() -> rows() == 0);
    }

    @Test
    public void downloadsFinishingInTheOrderTheyStartedLeaveNoRow() throws Exception {
        DownloadNotifier notifier = connect(NotifierRegistry.DOWNLOAD_TYPE);
        String icon = "assets://bg_default_icon.png";
        String first = notifier.queryDownloadId("Dodgem", icon);
        String second = notifier.queryDownloadId("Racer", icon);
        await(() -> service.tag.getVisibility() == View.VISIBLE);

        // Finishing the older download first hides the tag, and the single row keeps showing the
        // newer one.
        notifier.notifyFinish(first);
        await(() -> service.tag.getVisibility() == View.GONE);
        assertEquals(1, rows());
        assertEquals("Racer", rowText(0, R.id.textView_download_notification_title));
        notifier.notifyFinish(second);
        await(() -> rows() == 0);
    }

    @Test
    public void unknownTypeOrBadJsonChangesNothing() throws Exception {
        NotificationSender sender = NotificationSender.Stub.asInterface(binder);
        // An unknown type, text that is not JSON and an empty download payload each leave the list
        // and tag untouched.
        sender.sendNotification("other_notification", "{\"id\":\"a\",\"title\":\"x\",\"opt\":\"start\"}");
        sender.sendNotification(NotifierRegistry.NOTICE_TYPE, "{not json");
        sender.sendNotification(NotifierRegistry.DOWNLOAD_TYPE, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rows());
        assertEquals(View.GONE, service.tag.getVisibility());
    }
}
