/*
 * Test helpers that act as the client for the mod: they open and close a level by posting its load
 * and unload events, build lamp contraptions and post their join event, and run a tick as the
 * level's post-tick event followed by LambDynamicLights' update. Light is read back through
 * LambDynamicLights' own lookup, so tests check the values that engine would show. Callers pair
 * open with close, since open makes the level the client's current one.
 */
package xyz.telleza.contraptionlights.lamb;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;

import dev.lambdaurora.lambdynlights.LambDynLights;
import dev.lambdaurora.lambdynlights.engine.source.EntityDynamicLightSource;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import xyz.telleza.contraptionlights.TestHost;

/** A client world as the host shows it: level load, contraptions joining, ticks, entity light sources. */
public final class DynWorld {
    private DynWorld() {
    }

    public static ClientLevel open() {
        TestHost.start();
        ClientLevel level = new ClientLevel();
        // Set before the load event is posted, so listeners that look up the client's level find
        // this one.
        Minecraft.getInstance().level = level;
        NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        return level;
    }

    public static void close(ClientLevel level) {
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        // Cleared only after the unload event, so listeners still see the level while it unloads.
        Minecraft.getInstance().level = null;
    }

    /** A contraption anchored at (x, y, z) with {@link #lamps}, joined to the level. */
    public static AbstractContraptionEntity contraption(Level level, double x, double y, double z, BlockPos... lamps) {
        AbstractContraptionEntity entity = new AbstractContraptionEntity(null, level);
        entity.setPos(x, y, z);
        // The contraption is set before the join event, so listeners find its lamps when they
        // first see the entity.
        entity.setContraption(lamps(lamps));
        NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, level));
        return entity;
    }

    /** Glowstone at each local position, and a dark block above the first. */
    public static Contraption lamps(BlockPos... lamps) {
        Contraption contraption = new Contraption();
        for (BlockPos lamp : lamps) {
            contraption.getBlocks().put(lamp, new StructureBlockInfo(lamp, Blocks.GLOWSTONE.defaultBlockState(), null));
        }
        // Needs at least one position: lamps[0] throws on an empty array.
        BlockPos stone = lamps[0].above();
        contraption.getBlocks().put(stone, new StructureBlockInfo(stone, Blocks.REDSTONE_BLOCK.defaultBlockState(), null));
        return contraption;
    }

    /** One client tick: the level's post-tick event, then LambDynamicLights polling its behaviours. */
    public static void tick(Level level) {
        // The mod's tick handler runs before LambDynamicLights polls, so registrations and moves
        // made this tick are visible to the update.
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        LambDynLights.get().updateAll();
    }

    public static double light(int x, int y, int z) {
        return LambDynLights.get().lightAtPos(new BlockPos(x, y, z));
    }

    /** An entity carrying light, as LambDynamicLights sees held and burning entities. */
    public static final class Bearer extends Entity implements EntityDynamicLightSource {
        /**
         * Registered once when the class loads; every Bearer shares this type.
         */
        private static final EntityType<Bearer> TYPE = BuiltInRegistries.ENTITY_TYPE.register(
                ResourceLocation.fromNamespaceAndPath("contraptionlights", "test_bearer"), new EntityType<>());
        /**
         * Fixed at construction; getLuminance reports it unchanged.
         */
        final int luminance;

        public Bearer(Level level, double x, double y, double z, int luminance) {
            super(TYPE, level);
            this.luminance = luminance;
            setPos(x, y, z);
        }

        @Override
        public double getDynamicLightX() {
            // The light sits at the entity's exact position, with no shift to a block centre.
            return position().x;
        }

        @Override
        public double getDynamicLightY() {
            return position().y;
        }

        @Override
        public double getDynamicLightZ() {
            return position().z;
        }

        @Override
        public int getLuminance() {
            return luminance;
        }
    }
}
