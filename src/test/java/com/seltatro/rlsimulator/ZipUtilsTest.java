/*
 * Builds a small archive holding a folder entry and a file inside it, unzips it into a folder that
 * does not exist yet, and checks the file's content and that the archive was removed.
 */
package com.seltatro.rlsimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ZipUtilsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void unzipCreatesTheArchivesFoldersAndFiles() throws Exception {
        File zip = temp.newFile("kof.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The directory entry comes first, so unzip has to create roms/ from it before writing
            // kof97.zip inside it.
            out.putNextEntry(new ZipEntry("roms/"));
            out.putNextEntry(new ZipEntry("roms/kof97.zip"));
            out.write("rom".getBytes());
        }
        File dest = new File(temp.getRoot(), "kof");
        // The true argument goes with the archive being deleted, which the last assertion checks.
        ZipUtils.unzip(zip.getPath(), dest.getPath(), true);
        assertEquals("rom", new String(Files.readAllBytes(new File(dest, "roms/kof97.zip").toPath())));
        assertFalse(zip.exists());
    }
}
