// Stand-in for Create's MovementContext: a moving block's level, state, saved block entity data and behaviour data.
package com.simibubi.create.content.contraptions.behaviour;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;

public class MovementContext {
    public final Level world;
    public final BlockState state;
    public final CompoundTag blockEntityData;
    public final CompoundTag data = new CompoundTag();

    public MovementContext(Level world, StructureBlockInfo info) {
        this.world = world;
        this.state = info.state();
        this.blockEntityData = info.nbt() != null ? info.nbt() : new CompoundTag();
    }
}
