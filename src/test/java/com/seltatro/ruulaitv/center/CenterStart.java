package com.seltatro.ruulaitv.center;

import android.widget.TextView;

import com.seltatro.ServiceHost;
import com.seltatro.apiserver.ApiServer;
import com.seltatro.rtvservice.syntrol.SyntrolService;
import com.seltatro.ruulai.starter.dodgem.R;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import videolist.VideoListServer;

/**
 * Starts the app in Robolectric, its host here (see the README): the center screen boots the real
 * service, the app's services are started and bound as on the device (ServiceHost), the screen's
 * device name, address and tab are printed with the command port, and the service serves phones
 * until standard input closes. The video list and the API come from their stand-in servers; the
 * videos are those of the folder named by -Dseltatro.videos (default "videos").
 * Not a test: its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.class)
public class CenterStart {

    public static void main(String[] args) {
        // This must be set before JUnitCore starts Robolectric. It makes Robolectric instrument
        // the Android jars itself instead of using pre-instrumented ones.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        int code = 0;
        // The exit status is 1 if the run failed in any way and 0 otherwise; each failure's trace
        // goes to standard error.
        for (Failure failure : JUnitCore.runClasses(CenterStart.class).getFailures()) {
            System.err.println(failure.getTrace());
            code = 1;
        }
        System.exit(code);
    }

    @Test
    public void run() throws Exception {
        VideoListServer videos = new VideoListServer(new File(System.getProperty("seltatro.videos", "videos")));
        System.setProperty("seltatro.video.list", videos.getListUrl());
        ApiServer api = new ApiServer(Files.createTempDirectory("api").toFile());
        System.setProperty("seltatro.ruulaitv.api", api.getApiAddress());
        ActivityController<CenterActivity> controller = Robolectric.buildActivity(CenterActivity.class).setup();
        CenterActivity activity = controller.get();

        // This thread ends when standard input reaches its end or fails, and that stops the loop
        // below.
        Thread input = new Thread(() -> {
            try {
                while (System.in.read() != -1) ;
            } catch (Exception ignored) {
            }
        });
        input.start();
        TextView address = null;
        boolean shown = false;
        // The loop polls in 20 ms steps. The details are printed once, on the first pass that
        // finds the address text non-empty.
        while (input.isAlive()) {
            Thread.sleep(20);
            ServiceHost.runUntilNow();
            if (address == null) address = (TextView) activity.findViewById(R.id.textView_center_ipaddress);
            if (!shown && address != null && address.getText().length() > 0) {
                shown = true;
                // This throws, failing the run, if the service lists no connection.
                JSONObject info = SyntrolService.getInstance().getConnectionParams().getJSONObject(0);
                System.out.println(((TextView) activity.findViewById(R.id.textView_center_devicename)).getText());
                System.out.println(address.getText());
                System.out.println("tab: " + activity.getSupportFragmentManager().findFragmentById(R.id.center_container).getClass().getSimpleName());
                System.out.println("command port: " + info.getInt("cport") + " (close the input to stop)");
            }
        }
        // The screen is torn down first, then the hosted services, and the servers last.
        controller.pause().stop().destroy();
        ServiceHost.destroyAll();
        videos.stop();
        api.stop();
    }
}
