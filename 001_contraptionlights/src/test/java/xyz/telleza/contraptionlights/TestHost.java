package xyz.telleza.contraptionlights;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;

/** Starts both mods once per test run, as NeoForge would on a client with every supported mod installed. */
public final class TestHost {

    private static boolean started;

    private TestHost() {
    }

    public static synchronized void start() {
        if (!started) {
            started = true;
            ModLoader.start(Dist.CLIENT, "create", "flywheel@1.0.10", "sable", "veil", "sodium", "lambdynlights",
                    "curios", "accessories", "framedblocks");
        }
    }
}
