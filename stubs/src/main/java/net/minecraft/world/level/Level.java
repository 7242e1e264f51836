// Stand-in for Minecraft's Level: stores block states and block entities in chunks, light in its light engine.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.neoforged.neoforge.common.world.AuxiliaryLightManager;

public abstract class Level implements BlockAndTintGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("minecraft", "dimension")),
            ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"));

    /**
     * Fixed to the overworld range of -64 up to 320 for every level, while Minecraft reads build
     * height from the dimension type.
     */
    private static final int MIN_BUILD_HEIGHT = -64;
    private static final int HEIGHT = 384;

    private final boolean clientSide;
    private final ResourceKey<Level> dimension;
    private final Long2ObjectMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();
    private final LevelLightEngine lightEngine = new LevelLightEngine();
    private long gameTime;

    protected Level(boolean clientSide) {
        this(clientSide, OVERWORLD);
    }

    protected Level(boolean clientSide, ResourceKey<Level> dimension) {
        this.clientSide = clientSide;
        this.dimension = dimension;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public int getMinBuildHeight() {
        return MIN_BUILD_HEIGHT;
    }

    public int getMaxBuildHeight() {
        return MIN_BUILD_HEIGHT + HEIGHT;
    }

    public int getMinSection() {
        return MIN_BUILD_HEIGHT >> 4;
    }

    public int getMaxSection() {
        return getMaxBuildHeight() >> 4;
    }

    public int getSectionsCount() {
        return getMaxSection() - getMinSection();
    }

    public boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight();
    }

    /**
     * Makes an empty chunk on first use, instead of loading or generating one through a chunk
     * source as Minecraft does.
     */
    public LevelChunk getChunk(int x, int z) {
        return chunks.computeIfAbsent(ChunkPos.asLong(x, z), key -> new LevelChunk(this, new ChunkPos(x, z)));
    }

    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        return load ? getChunk(x, z) : chunks.get(ChunkPos.asLong(x, z));
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && chunks.containsKey(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) {
            // Minecraft returns void air above and below the build range, not plain air.
            return Blocks.AIR.defaultBlockState();
        }
        LevelChunk chunk = chunks.get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) {
            return false;
        }
        BlockState old = getChunkAt(pos).setBlockState(pos, state, false);
        if (old == null) {
            return false;
        }
        if (old.getLightEmission() != state.getLightEmission()
                || old.getLightBlock(this, pos) != state.getLightBlock(this, pos)) {
            lightEngine.checkBlock(pos);
        }
        // Only UPDATE_CLIENTS is read; Minecraft also handles neighbour and shape updates for the
        // other flag bits.
        if ((flags & Block.UPDATE_CLIENTS) != 0) {
            sendBlockUpdated(pos, old, state, flags);
        }
        return true;
    }

    /**
     * Empty here, so no update is sent; in Minecraft this method is abstract and each level type
     * implements it.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        LevelChunk chunk = chunks.get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
        return chunk == null ? null : chunk.getBlockEntity(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        if (!isOutsideBuildHeight(blockEntity.getBlockPos())) {
            getChunkAt(blockEntity.getBlockPos()).setBlockEntity(blockEntity);
        }
    }

    @Override
    public AuxiliaryLightManager getAuxLightManager(BlockPos pos) {
        LevelChunk chunk = chunks.get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
        return chunk == null ? null : chunk.getAuxLightManager(new ChunkPos(pos));
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }
}
