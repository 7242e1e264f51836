// Stand-in for Create's VirtualRenderWorld: the level a contraption is drawn from, with the light packed in from outside.
package com.simibubi.create.foundation.virtualWorld;

import net.minecraft.world.level.Level;

public class VirtualRenderWorld extends Level {
    private final int externalPackedLight;

    public VirtualRenderWorld() {
        this(0);
    }

    public VirtualRenderWorld(int externalPackedLight) {
        super(true);
        this.externalPackedLight = externalPackedLight;
    }
}
