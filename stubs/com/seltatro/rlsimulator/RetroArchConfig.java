/*
 * Stand-in for RetroArch's first-run configuration, which is not rebuilt here: it writes the
 * config file the emulator is started with (CONFIGFILE, <data dir>/cores/retroarch.cfg), naming
 * the folder of the cores.
 */
package com.seltatro.rlsimulator;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class RetroArchConfig {

    public static void createConfigFile(Context context) throws IOException {
        File cores = new File(context.getApplicationInfo().dataDir, "cores");
        cores.mkdirs();
        try (FileWriter writer = new FileWriter(new File(cores, "retroarch.cfg"))) {
            writer.write("libretro_directory = \"" + cores.getAbsolutePath() + "\"\n");
        }
    }
}
