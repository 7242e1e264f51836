// Stand-in for Minecraft's LevelChunk: a loaded chunk of a level, holding block states, block entities and auxiliary light.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.world.AuxiliaryLightManager;
import net.neoforged.neoforge.common.world.LevelChunkAuxiliaryLightManager;

public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final LevelChunkAuxiliaryLightManager auxLightManager = new LevelChunkAuxiliaryLightManager(this);

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level.getMinSection(), level.getSectionsCount());
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    public BlockState getBlockState(BlockPos pos) {
        int index = getSectionIndex(pos.getY());
        if (index < 0 || index >= sections.length) {
            return Blocks.AIR.defaultBlockState();
        }
        return sections[index].getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    /**
     * Unlike Minecraft, this updates no heightmaps and calls no onPlace on the new state.
     */
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        int index = getSectionIndex(pos.getY());
        if (index < 0 || index >= sections.length) {
            return null;
        }
        BlockState old = sections[index].setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
        if (old == state) {
            return null;
        }
        BlockPos at = pos.immutable();
        if (old.getBlock() != state.getBlock() && old.hasBlockEntity()) {
            removeBlockEntity(at);
        }
        if (state.hasBlockEntity()) {
            BlockEntity existing = blockEntities.get(at);
            if (existing != null && old.getBlock() == state.getBlock()) {
                existing.setBlockState(state);
            } else {
                BlockEntity created = ((EntityBlock) state.getBlock()).newBlockEntity(at, state);
                if (created != null) {
                    setBlockEntity(created);
                }
            }
        }
        return old;
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(level);
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
        blockEntity.onLoad();
    }

    /**
     * Only clears the entity's level. Minecraft calls setRemoved on it, and also on one replaced
     * through setBlockEntity.
     */
    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        if (removed != null) {
            removed.setLevel(null);
        }
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    public AuxiliaryLightManager getAuxLightManager(ChunkPos pos) {
        return auxLightManager;
    }
}
