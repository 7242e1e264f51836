/*
 * Finds the optional framed-block classes, a block property and method handles by reflection once,
 * when this class initializes, and keeps them together in one record; if that lookup fails,
 * isPresent and isFramed answer false and both lightState overloads answer null. The two
 * lightState overloads take their data from a live block entity or from saved tag data. Each first
 * checks that the state's block is framed and has its glowing property set. Each then gathers up
 * to two camouflage containers and hands them to resolve, which picks the brightest non-air
 * camouflage. Any throwable raised by a reflective call becomes null.
 */
package xyz.telleza.contraptionlights.light;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.jetbrains.annotations.Nullable;

/**
 * Reads the light of a glowing Framed Block's camouflage.
 *
 * <p>All reflection, resolved once and cached, so Framed Blocks is allowed to be absent.
 */
public final class FramedBlocksLight {

    private static final String PACKAGE = "xfacthd.framedblocks.";
    private static final String CAMO_KEY = "camo";
    private static final String CAMO_TWO_KEY = "camo_two";
    private static final String GLOWING_KEY = "glowing";

    /**
     * Set once during class initialization; null means the classes or members were not found, so
     * every query must check it before use.
     */
    @Nullable private static final Handles HANDLES = Handles.find();

    private FramedBlocksLight() {}

    public static boolean isPresent() {
        return HANDLES != null;
    }

    /** Whether {@code block} is a Framed Block. */
    public static boolean isFramed(Block block) {
        return HANDLES != null && HANDLES.block.isInstance(block);
    }

    /**
     * A missing glowing property on the state counts as not glowing rather than throwing.
     */
    private static boolean glowing(Handles h, BlockState state) {
        return h.block.isInstance(state.getBlock())
                && state.getOptionalValue(h.glowing).map(Boolean.TRUE::equals).orElse(false);
    }

    /**
     * The camouflage that lights {@code blockEntity}, or {@code null} when it is not a glowing
     * Framed Block or nothing on it emits light.
     */
    @Nullable
    public static BlockState lightState(BlockState state, BlockEntity blockEntity) {
        Handles h = HANDLES;
        // The block entity's type is checked before any handle is invoked, because the handles
        // throw on receivers of another class.
        if (h == null || !h.blockEntity.isInstance(blockEntity) || !glowing(h, state)) return null;
        try {
            // Only the doubled block entity type has getCamoTwo, so for single blocks the second
            // layer stays null and resolve skips it.
            Object second = h.doubleBlockEntity.isInstance(blockEntity)
                    ? h.camoTwo.invoke(blockEntity) : null;
            return resolve(h, h.camo.invoke(blockEntity), second,
                    (boolean) h.isGlowing.invoke(blockEntity));
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Same question, answered from serialized block entity data.
     */
    @Nullable
    public static BlockState lightState(BlockState state, CompoundTag tag) {
        Handles h = HANDLES;
        // The tag carries no type to check, so only the block state is tested here; a tag of
        // another block simply lacks the keys and yields nulls.
        if (h == null || !glowing(h, state)) return null;
        try {
            // getBoolean gives false when the glowing key is absent, so a tag without it never
            // triggers the glowstone fallback.
            return resolve(h, read(h, tag, CAMO_KEY), read(h, tag, CAMO_TWO_KEY),
                    tag.getBoolean(GLOWING_KEY));
        } catch (Throwable t) {
            return null;
        }
    }

    @Nullable
    private static Object read(Handles h, CompoundTag tag, String key) throws Throwable {
        // A missing key, or one holding a non-compound tag, is treated as an empty layer instead
        // of being passed to readFromDisk.
        return tag.contains(key, Tag.TAG_COMPOUND)
                ? h.readFromDisk.invoke(tag.getCompound(key)) : null;
    }

    /**
     * Chooses between the one or two camouflages a block carries: the brightest decides.
     *
     * <p>A glowing block is rated at least as bright as glowstone.
     */
    @Nullable
    private static BlockState resolve(Handles h, @Nullable Object layer, @Nullable Object layerTwo,
                                      boolean glowing) throws Throwable {
        BlockState best = null;
        int bestEmission = 0;
        // Layers are visited in order, so when both have equal emission the first layer is kept.
        for (Object container : new Object[] {layer, layerTwo}) {
            if (container == null) continue;
            Object camo = h.content.invoke(container); // Nullable.
            if (camo == null) continue;
            int lit = (int) h.emission.invoke(camo);
            // Because bestEmission starts at 0, a camouflage emitting 0 is never chosen; for
            // example, emissions 0 and 0 leave best null.
            if (lit <= bestEmission) continue;
            BlockState state = (BlockState) h.asState.invoke(camo); // Nullable.
            // An air or null state is skipped without raising bestEmission, so a later, dimmer
            // layer can still win.
            if (state != null && !state.isAir()) {
                best = state;
                bestEmission = lit;
            }
        }
        // For example, a glowing block whose camouflages emit nothing returns glowstone, while a
        // brighter camouflage is returned as is.
        if (glowing && bestEmission < BlockLight.intrinsicEmission(Blocks.GLOWSTONE.defaultBlockState())) {
            return Blocks.GLOWSTONE.defaultBlockState();
        }
        return best;
    }

    private record Handles(Class<?> block, Class<?> blockEntity, Class<?> doubleBlockEntity,
                           Property<?> glowing, MethodHandle camo, MethodHandle camoTwo,
                           MethodHandle isGlowing, MethodHandle content, MethodHandle emission,
                           MethodHandle asState, MethodHandle readFromDisk) {
        @Nullable
        static Handles find() {
            try {
                ClassLoader loader = FramedBlocksLight.class.getClassLoader();
                // Classes are loaded with initialize set to false, since only their identity is
                // needed here.
                Class<?> block = Class.forName(PACKAGE + "api.block.IFramedBlock", false, loader);
                Class<?> blockEntity =
                        Class.forName(PACKAGE + "api.block.blockentity.FramedBlockEntity", false, loader);
                Class<?> doubleBlockEntity = Class.forName(
                        PACKAGE + "common.blockentity.doubled.FramedDoubleBlockEntity", false, loader);
                Class<?> container = Class.forName(PACKAGE + "api.camo.CamoContainer", false, loader);
                Class<?> content = Class.forName(PACKAGE + "api.camo.CamoContent", false, loader);
                Class<?> helper = Class.forName(PACKAGE + "api.camo.CamoContainerHelper", false, loader);

                // This class is initialized because reading its static GLOWING field needs that
                // field to be set.
                Property<?> glowing = (Property<?>) Class.forName(PACKAGE + "api.block.FramedProperties",
                        true, loader).getField("GLOWING").get(null);

                // A public lookup resolves public members only, so any non-public or renamed
                // method makes find throw and the whole record null.
                MethodHandles.Lookup lookup = MethodHandles.publicLookup();
                return new Handles(block, blockEntity, doubleBlockEntity, glowing,
                        lookup.findVirtual(blockEntity, "getCamo", MethodType.methodType(container)),
                        lookup.findVirtual(doubleBlockEntity, "getCamoTwo", MethodType.methodType(container)),
                        lookup.findVirtual(blockEntity, "isGlowing", MethodType.methodType(boolean.class)),
                        lookup.findVirtual(container, "getContent", MethodType.methodType(content)),
                        lookup.findVirtual(content, "getLightEmission", MethodType.methodType(int.class)),
                        lookup.findVirtual(content, "getAsBlockState", MethodType.methodType(BlockState.class)),
                        lookup.findStatic(helper, "readFromDisk", MethodType.methodType(container, CompoundTag.class)));
            } catch (Throwable t) {
                // Framed Blocks is absent or its API does not match.
                return null;
            }
        }
    }
}
