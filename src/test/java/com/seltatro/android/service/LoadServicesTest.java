/*
 * Runs each game loader service through one start command under Robolectric and checks what it
 * does next: the screen it starts, the extras it passes on, or the failure it reports. Each test
 * builds a module folder in a temporary directory, with a shared library copied in by library,
 * then starts the loader with launch and reads the started activities from the application's
 * shadow. For loaders that open an intermediate screen first, next creates that screen so the one
 * it starts can be checked. The last test also readies SyntrolService with a game, to see that the
 * failure broadcasts clear its current game.
 */
package com.seltatro.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.retroarch.browser.retroactivity.RetroActivityFuture;
import com.seltatro.apkmanager.ApkLoadService;
import com.seltatro.games.cocos390.CocosLoadService;
import com.seltatro.games.cocos390.RTVAppActivity;
import com.seltatro.ppsspp.PpssppActivity;
import com.seltatro.ppsspp.PpssppLoadService;
import com.seltatro.rlsimulator.RALoadService;
import com.seltatro.rtvgame.IRTVService;
import com.seltatro.rtvservice.cache.CacheManager;
import com.seltatro.rtvservice.syntrol.SyntrolService;
import com.seltatro.utils.Constant;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoadServicesTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    /** A real shared library of the host (an empty one of the JDK) stands in for the engine's. */
    private File library(File module, String name) throws Exception {
        // The library lands at module/jniLibs/<Constant.getCPU_ABI()>/<name>, for example
        // module/jniLibs/<abi>/libppsspp_jni.so. The loader finds the module through the
        // modulePath extra.
        File lib = new File(module, "jniLibs/" + Constant.getCPU_ABI() + "/" + name);
        lib.getParentFile().mkdirs();
        // Files.copy without a replace option throws if the target exists, so each library name
        // can be made only once per module folder.
        Files.copy(new File(System.getProperty("java.home"), "lib/libsyslookup.so").toPath(), lib.toPath());
        return lib;
    }

    private Intent launch(Class<? extends Service> service, String gameId, File module, String path, String extra) {
        // The game id goes into the scheme-specific part of a game: URI, and module, path and
        // extra go in as string extras. The tests read these values back from the intents the
        // loaders start.
        Intent intent = new Intent(app, service).setData(Uri.fromParts("game", gameId, null))
                .putExtra("modulePath", module.getPath()).putExtra("path", path).putExtra("extra", extra);
        // The service is created and gets one start command with start id 1. Anything it starts is
        // queued in the application's shadow.
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
        return intent;
    }

    /** Starts the screen the loader started, and returns the one that screen starts in turn. */
    private Intent next(Class<? extends Activity> expected) {
        // getNextStartedActivity removes the intent it returns from the queue, so each call sees a
        // later start. It returns null when none is left.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), started.getComponent().getClassName());
        // Only create runs, so the next queued start is whatever the intermediate screen started
        // in onCreate.
        Robolectric.buildActivity(expected, started).create();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void cocosLoaderStartsTheEngineScreenWithTheGame() throws Exception {
        File module = temp.newFolder("cocos390");
        library(module, "libcocos2djs390.so");
        launch(CocosLoadService.class, "dodgem", module, "/games/dodgem", "mode=2");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(RTVAppActivity.class.getName(), started.getComponent().getClassName());
        // The game id is carried across in the data URI, just as launch set it.
        assertEquals("dodgem", started.getData().getSchemeSpecificPart());
        assertEquals("/games/dodgem", started.getStringExtra("path"));
        assertEquals("mode=2", started.getStringExtra("extra"));
        // setup takes the engine screen through its start-up lifecycle without any assertion, so
        // this step fails only if that throws.
        Robolectric.buildActivity(RTVAppActivity.class, started).setup();
    }

    @Test
    public void ppssppLoaderFindsTheGameFileAndStartsTheEmulator() throws Exception {
        File module = temp.newFolder("ppsspp");
        library(module, "libppsspp_jni.so");
        // The game sits under PPSSPP/GAME. The next test puts the same file name outside a PPSSPP
        // folder and expects it to be reported missing.
        File games = temp.newFolder("PPSSPP", "GAME");
        new File(games, "ridge.cso").createNewFile();
        launch(PpssppLoadService.class, "ridge", module, games.getPath(), "");
        Intent emulator = next(com.seltatro.ppsspp.PrevActivity.class);
        assertEquals(PpssppActivity.class.getName(), emulator.getComponent().getClassName());
        assertEquals(games.getPath() + "/ridge.cso", emulator.getStringExtra("shortcutName"));
        // gamePath is the PPSSPP folder two levels above the game file: for
        // root/PPSSPP/GAME/ridge.cso it is root/PPSSPP.
        assertEquals(new File(temp.getRoot(), "PPSSPP").getPath(), emulator.getStringExtra("gamePath"));
    }

    @Test
    public void ppssppLoaderReportsAGameOutsideAPpssppFolderAsMissing() throws Exception {
        File module = temp.newFolder("ppsspp");
        library(module, "libppsspp_jni.so");
        File games = temp.newFolder("games");
        new File(games, "ridge.iso").createNewFile();
        launch(PpssppLoadService.class, "ridge", module, games.getPath(), "");
        // No emulator is started after the intermediate screen, and the expected missing-game
        // toast is shown instead.
        assertNull(next(com.seltatro.ppsspp.PrevActivity.class));
        assertEquals("游戏不存在╮(╯Д╰)╭", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void retroArchLoaderPicksTheCoreAndRomNamedInExtra() throws Exception {
        File module = temp.newFolder("arcade");
        // The RetroArch library sits in its own module folder named retroarch, beside the game's
        // module, while the core library sits in the game's module.
        library(temp.newFolder("retroarch"), "libretroarch-jni.so");
        library(module, "fb_alpha_libretro_android.so");
        File roms = temp.newFolder("roms");
        new File(roms, "kof97.zip").createNewFile();
        // In extra, core names the prefix of the core library, game names the ROM file without
        // .zip, and the ctrler pairs are passed on.
        launch(RALoadService.class, "kof", module, roms.getPath(), "core=fb_alpha&game=kof97&ctrler1=pad");
        Intent emulator = next(com.seltatro.rlsimulator.PrevActivity.class);
        String cores = app.getApplicationInfo().dataDir + "/cores";
        assertEquals(RetroActivityFuture.class.getName(), emulator.getComponent().getClassName());
        assertEquals(roms.getPath() + "/kof97.zip", emulator.getStringExtra("ROM"));
        // The core is expected in the cores folder under the app's data directory, for example
        // dataDir/cores/fb_alpha_libretro_android.so.
        assertEquals(new File(cores, "fb_alpha_libretro_android.so").getAbsolutePath(), emulator.getStringExtra("LIBRETRO"));
        assertTrue(new File(emulator.getStringExtra("CONFIGFILE")).isFile());
        assertEquals("fb_alpha", emulator.getStringExtra("gameType"));
        // Only the ctrler1 pair reaches ctrler, and it keeps a trailing ampersand.
        assertEquals("ctrler1=pad&", emulator.getStringExtra("ctrler"));
    }

    @Test
    public void apkLoaderStartsTheActivityNamedInExtra() {
        // No library is made here: the APK loader takes package and activity from extra and starts
        // that component.
        launch(ApkLoadService.class, "kart", temp.getRoot(), "/games/kart", "package=com.example.kart&activity=com.example.kart.Main");
        Intent started = shadowOf(app).getNextStartedActivity();
        // flattenToString gives package/class, so this checks that both extra values landed in the
        // component.
        assertEquals("com.example.kart/com.example.kart.Main", started.getComponent().flattenToString());
        assertEquals("/games/kart", started.getStringExtra("path"));
    }

    @Test
    public void loadersWithoutTheirLibrariesReportTheLaunchFailureWhichEndsTheRunningGame() throws Exception {
        // SyntrolService is created and told through its IRTVService binder that g1 is ready. That
        // gives it a current game for a launch failure to clear.
        ServiceController<SyntrolService> syntrol = Robolectric.buildService(SyntrolService.class).create();
        CacheManager.getInstance().setFallbackDisk(CacheManager.getInstance().addDisk(null));
        IRTVService.Stub.asInterface(syntrol.get().onBind(new Intent(IRTVService.class.getName()))).ready(null, "g1");
        assertEquals("g1", syntrol.get().getCurrentGame());

        File module = temp.newFolder("broken");
        // Not a loadable library: the load fails like a missing one.
        File placeholder = new File(module, "jniLibs/" + Constant.getCPU_ABI() + "/libppsspp_jni.so");
        placeholder.getParentFile().mkdirs();
        Files.write(placeholder.toPath(), new byte[]{1, 2, 3});
        // Only the RetroArch library is real. The broken module holds no fb_alpha core, and its
        // ppsspp library is just three bytes.
        library(temp.newFolder("retroarch"), "libretroarch-jni.so");
        launch(CocosLoadService.class, "g1", module, "/g1", "");
        launch(PpssppLoadService.class, "g2", module, "/g2", "");
        launch(RALoadService.class, "g3", module, "/g3", "core=fb_alpha");
        // With checkActivities(true), startActivity throws for a component that does not resolve,
        // so the APK loader's start of com.example.none fails.
        shadowOf(app).checkActivities(true);
        launch(ApkLoadService.class, "g4", module, "/g4", "package=com.example.none&activity=com.example.none.Main");
        // Idling runs any work the loaders posted to the main looper before the broadcasts are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> failed = new ArrayList<>();
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            if (BaseLoadService.ACTION_LAUNCHER_GAME_FAILED.equals(broadcast.getAction())) {
                failed.add(broadcast.getStringExtra("gameId"));
            }
        }
        // Each loader reports its own game id once, in launch order. Comparing the whole list also
        // rejects duplicates and extras.
        assertEquals(List.of("g1", "g2", "g3", "g4"), failed);
        assertNull(shadowOf(app).getNextStartedActivity());
        // The failure broadcast for g1 matches the game SyntrolService was running, which leaves
        // it with no current game.
        assertNull(syntrol.get().getCurrentGame());
        syntrol.destroy();
    }
}
