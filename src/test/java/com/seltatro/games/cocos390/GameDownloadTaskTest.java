/*
 * Checks that when GameDownloadTask completes with a downloaded file that is not a zip, it leaves
 * the installed game's backup folder, dodgem.back beside the game folder, unchanged.
 */
package com.seltatro.games.cocos390;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class GameDownloadTaskTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void aDownloadThatDoesNotUnzipKeepsTheBackupOfTheInstalledGame() throws Exception {
        File game = temp.newFolder("dodgem");
        File backup = temp.newFolder("dodgem.back");
        Files.write(new File(backup, "main.js").toPath(), "start();".getBytes());
        Files.write(new File(game, "dodgem.zip").toPath(), "not a zip".getBytes());
        GameDownloadTask task = new GameDownloadTask(RuntimeEnvironment.getApplication());
        // The root path and game id point the task at temp/dodgem, where the fake dodgem.zip lies,
        // with the backup beside it.
        task.setRootPath(temp.getRoot().getPath());
        task.setGameId("dodgem");
        // onComplete is called directly with the game id, so no network download takes place.
        task.onComplete("dodgem");
        assertEquals("start();", new String(Files.readAllBytes(new File(backup, "main.js").toPath())));
    }
}
