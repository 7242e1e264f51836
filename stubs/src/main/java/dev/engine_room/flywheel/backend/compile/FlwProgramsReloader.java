// Stand-in for Flywheel's FlwProgramsReloader: rebuilds the shader programs on a resource reload (GL only, so nothing here).
package dev.engine_room.flywheel.backend.compile;

import net.minecraft.server.packs.resources.ResourceManager;

public final class FlwProgramsReloader {
    public static final FlwProgramsReloader INSTANCE = new FlwProgramsReloader();

    private FlwProgramsReloader() {
    }

    public void onResourceManagerReload(ResourceManager manager) {
    }
}
