// Stand-in for Create's Contraption: its blocks keyed by local position.
package com.simibubi.create.content.contraptions;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;

public class Contraption {
    protected final Map<BlockPos, StructureBlockInfo> blocks = new LinkedHashMap<>();

    public Map<BlockPos, StructureBlockInfo> getBlocks() {
        return blocks;
    }
}
