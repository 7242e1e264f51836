/*
 * Finds an optional block-holder interface and its no-argument getHeldBlock method once, when the
 * class loads, and keeps both as nullable statics. Absence of either makes isPresent false, and
 * every call to held then returns null. held invokes the method handle on matching block entities
 * and passes on the held state only if that state emits light by itself. Any throwable from lookup
 * or invocation is turned into null, so callers fall back to the block's own state.
 */
package xyz.telleza.contraptionlights.light;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class BlockHolderLight {

    private static final String HOLDER = "net.mehvahdjukaar.moonlight.api.block.IBlockHolder";

    private static final @Nullable Class<?> TYPE = findType();
    /**
     * Static initializers run in textual order, so TYPE must be declared above this; otherwise
     * findHeld would see TYPE still null and HELD would never be found.
     */
    private static final @Nullable MethodHandle HELD = findHeld();

    private BlockHolderLight() {
    }

    private static @Nullable Class<?> findType() {
        try {
            // Passing false loads the interface without running its static initializers, using
            // this class's loader.
            return Class.forName(HOLDER, false, BlockHolderLight.class.getClassLoader());
        } catch (final Throwable t) {
            return null;
        }
    }

    private static @Nullable MethodHandle findHeld() {
        if (TYPE == null) return null;
        try {
            // publicLookup resolves only public members, and findVirtual dispatches to each
            // implementor's override.
            return MethodHandles.publicLookup()
                    .findVirtual(TYPE, "getHeldBlock", MethodType.methodType(BlockState.class));
        } catch (final Throwable t) {
            return null;
        }
    }

    public static boolean isPresent() {
        return HELD != null;
    }

    public static @Nullable BlockState held(final BlockEntity blockEntity) {
        final MethodHandle handle = HELD;
        // TYPE is non-null whenever the handle is, since findHeld returns null without TYPE;
        // isInstance also rejects a null block entity.
        if (handle == null || !TYPE.isInstance(blockEntity)) return null;
        try {
            final BlockState held = (BlockState) handle.invoke(blockEntity);
            // A held non-glowing block, such as stone, yields null here, so the caller keeps the
            // holder's own state instead.
            if (held == null || held.isAir() || BlockLight.intrinsicEmission(held) <= 0) return null;
            return held;
        } catch (final Throwable t) {
            return null;
        }
    }
}
