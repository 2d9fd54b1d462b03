/*
 * Robolectric tests for the Util helpers and for the paths StorageMonitor saves, run against the
 * runtime's Application and a TemporaryFolder that JUnit empties after each test. They check five
 * things. A service resolves from its boot action. MD5 digests come back as lowercase hex. A zip
 * unpacks into nested folders, and the tests see its sizes, backup and deletion on disk. Query
 * strings split into name/value pairs. Saved paths reach the SharedPreferences XML file, and those
 * naming missing folders are dropped.
 */
package com.seltatro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.QueuedWork;
import android.content.Intent;

import com.seltatro.utils.storage.StorageMonitor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void resolveServiceFindsTheServiceByItsBootAction() {
        Application app = RuntimeEnvironment.getApplication();
        // Resolution depends on the test app's manifest declaring the service with this action; an
        // action no service declares gives null, as the last assertion checks.
        Intent boot = new Intent("com.seltatro.rtvservice.syntrol.ACTION_BOOT");
        assertEquals("com.seltatro.rtvservice.syntrol.SyntrolService",
                Util.resolveService(app, boot).serviceInfo.name);
        assertEquals(app.getPackageName(), Util.resolveService(app, boot).serviceInfo.packageName);
        assertNull(Util.resolveService(app, new Intent("no.such.ACTION")));
    }

    @Test
    public void md5IsLowerCaseHex() {
        // Both are the well-known MD5 test values, so an empty input must still give all 32 hex
        // digits, and letters must come out lowercase.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Util.EncodeMD5(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Util.EncodeMD5("abc"));
    }

    @Test
    public void unzipWritesNestedEntriesAndDeleteRemovesThem() throws Exception {
        File zip = temp.newFile("game.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // A directory entry comes before the file entry, so unzip meets both an explicit
            // folder and a file inside it.
            out.putNextEntry(new ZipEntry("dodgem/"));
            out.putNextEntry(new ZipEntry("dodgem/main.js"));
            out.write("start()".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        File target = new File(temp.getRoot(), "RLDATA");
        Util.unzip(zip, target.getPath());
        File main = new File(target, "dodgem/main.js");
        assertEquals("start()", new String(Files.readAllBytes(main.toPath()), StandardCharsets.UTF_8));
        // Seven is the byte length of "start()", the only file, so the dodgem folder adds nothing
        // to the sum.
        assertEquals(7, Util.getFileSizes(target));

        // The copy lands beside the folder as its name plus the suffix; deleteFile given the
        // folder and the same suffix then removes that copy, as the next assertion checks.
        Util.backupFolder(new File(target, "dodgem"), ".back");
        assertTrue(new File(target, "dodgem.back/main.js").isFile());
        Util.deleteFile(new File(target, "dodgem"), ".back");
        assertFalse(new File(target, "dodgem.back").exists());
        // The one-argument form removes the whole tree, target included.
        Util.deleteFile(target);
        assertFalse(target.exists());
    }

    @Test
    public void queryStringsSplitIntoPairs() {
        Map<String, String> params = Util.parseGetStrings("core=fba&rom=kof97.zip&flag");
        assertEquals("fba", params.get("core"));
        assertEquals("kof97.zip", params.get("rom"));
        // A name without '=' maps to an empty string rather than being dropped.
        assertEquals("", params.get("flag"));
        // Text up to the '?' of a URL is ignored, and a null string gives an empty map rather than
        // an exception.
        assertEquals("com.x", Util.parseGetStrings("http://h/p?package=com.x").get("package"));
        assertTrue(Util.parseGetStrings(null).isEmpty());
    }

    @Test
    public void savedGamePathsReachTheDiskAndMissingOnesLeaveIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The test reads the SharedPreferences XML file itself rather than the in-memory values,
        // so it sees what actually reached disk.
        File xml = new File(app.getDataDir(), "shared_prefs/" + StorageMonitor.PREF_NAME + ".xml");
        String kept = temp.newFolder("kept").getPath();
        // Only a path string; no folder is created there, so it counts as missing.
        String gone = new File(temp.getRoot(), "gone").getPath();
        StorageMonitor.savePath(app, kept);
        // QueuedWork.waitToFinish blocks until queued SharedPreferences writes have reached disk,
        // so each later read of the XML is current.
        QueuedWork.waitToFinish();
        StorageMonitor.savePath(app, gone);
        QueuedWork.waitToFinish();
        assertTrue(new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8).contains(gone));

        StorageMonitor.removeMissingPaths(app);
        QueuedWork.waitToFinish();
        String saved = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
        assertTrue(saved.contains(kept));
        assertFalse(saved.contains(gone));
    }
}
