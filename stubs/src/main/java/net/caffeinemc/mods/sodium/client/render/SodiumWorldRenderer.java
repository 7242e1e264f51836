// Stand-in for Sodium's SodiumWorldRenderer: only the members this project's mixin targets.
package net.caffeinemc.mods.sodium.client.render;

import net.caffeinemc.mods.sodium.client.gl.device.CommandList;

public class SodiumWorldRenderer {
    /** Sets up the chunk renderer; its GL work is not done here. */
    public void initRenderer(CommandList commandList) {
    }
}
