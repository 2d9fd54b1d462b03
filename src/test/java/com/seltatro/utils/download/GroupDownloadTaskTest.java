/*
 * Runs GroupDownloadTask against the stub ApiServer's local folder and checks both the listener's
 * outcome and the files left in the save folder. Each test writes a 100,000-byte file into the
 * server's folder. It then builds one FileDownloadTask per URL under the shared tag "g-1" and runs
 * the group synchronously through TaskScheduler, recording "complete" or "error". The cases are a
 * resume from .td temp files, a server that ignores Range, and a cancel mid-stream.
 */
package com.seltatro.utils.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.seltatro.WholeFileServer;
import com.seltatro.apiserver.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The group download the game installers run (runInstall) for a game's files. */
@RunWith(RobolectricTestRunner.class)
public class GroupDownloadTaskTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private ApiServer server;
    private File saved;
    private final List<String> events = new ArrayList<>();
    /**
     * Read by the listener's onProgress: when set, the group cancels itself on any progress
     * report.
     */
    private boolean cancelOnProgress;

    @Before
    public void setUp() throws Exception {
        server = new ApiServer(temp.newFolder("files"));
        saved = temp.newFolder("saved");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the files' group as the installers do and returns the events its listener heard. */
    private List<String> download(String... urls) {
        List<FileDownloadTask> tasks = new ArrayList<>();
        for (String url : urls) {
            tasks.add(DownloadManager.createTask(url, saved.getPath(), "g-1"));
        }
        final GroupDownloadTask group = DownloadManager.createGroupTaskFromTasks(tasks, "g-1");
        group.setListener(new DownloadTask.Listener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(DownloadTask task) {
                if (cancelOnProgress) group.cancel();
            }

            @Override
            public void onComplete(String tag) {
                events.add("complete");
            }

            @Override
            public void onError(String tag) {
                events.add("error");
            }
        });
        // runSynchronously has returned once the group ends, so events is complete when read;
        // being a field, it keeps entries from an earlier call in the same test.
        TaskScheduler.getInstance().runSynchronously(group);
        return events;
    }

    private byte[] file(String name) throws Exception {
        // All zeros but a last byte of 7, so a copy whose tail was never written fails the
        // comparison even at full length.
        byte[] data = new byte[100_000];
        data[99_999] = 7;
        Files.write(new File(temp.getRoot(), "files/" + name).toPath(), data);
        return data;
    }

    @Test
    public void resumedGroupEndsWithWholeFiles() throws Exception {
        // One member's temp file is complete already
        byte[] a = file("a.bin");
        byte[] b = file("b.bin");
        // A .td file already holding all 100,000 bytes; the group must still complete and leave
        // a.bin byte-for-byte equal to the source.
        Files.write(new File(saved, "a.bin.td").toPath(), a);
        assertEquals(List.of("complete"), download(server.getFileUrl("a.bin"), server.getFileUrl("b.bin")));
        assertArrayEquals(a, Files.readAllBytes(new File(saved, "a.bin").toPath()));
        assertArrayEquals(b, Files.readAllBytes(new File(saved, "b.bin").toPath()));

        // A server that ignores the range answers with the whole file
        byte[] c = file("c.bin");
        // Only the first 40,000 bytes. The server sends all 100,000 regardless, so a task that
        // appended them would leave 140,000 bytes and fail the comparison below.
        Files.write(new File(saved, "c.bin.td").toPath(), Arrays.copyOf(c, 40_000));
        try (WholeFileServer plain = new WholeFileServer(c)) {
            // The events are not asserted here, only the resulting file.
            download(plain.getFileUrl("c.bin"));
        }
        assertArrayEquals(c, Files.readAllBytes(new File(saved, "c.bin").toPath()));
    }

    @Test
    public void groupCancelledWhileAFileStreamsLeavesNoFile() throws Exception {
        file("a.bin");
        cancelOnProgress = true;
        // Cancelling reaches the listener as onError, and neither the final file nor its .td temp
        // file may remain.
        assertEquals(List.of("error"), download(server.getFileUrl("a.bin")));
        assertFalse(new File(saved, "a.bin").exists());
        assertFalse(new File(saved, "a.bin.td").exists());
    }
}
