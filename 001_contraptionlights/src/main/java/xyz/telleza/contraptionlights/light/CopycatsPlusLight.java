/*
 * Finds an optional copycat block-entity interface and its no-argument getMaterial method once,
 * when the class loads. Failed lookups leave the handle null, so isPresent reports false and
 * material returns null. material calls the handle on block entities of that type and returns the
 * material state, while null, air and any thrown failure all become null.
 */
package xyz.telleza.contraptionlights.light;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class CopycatsPlusLight {

    private static final String BLOCK_ENTITY =
            "com.copycatsplus.copycats.foundation.copycat.ICopycatBlockEntity";

    private static final @Nullable Class<?> TYPE = findType();
    /**
     * Must stay below TYPE, because static fields initialize in declaration order and findMaterial
     * reads TYPE.
     */
    private static final @Nullable MethodHandle MATERIAL = findMaterial();

    private CopycatsPlusLight() {
    }

    private static @Nullable Class<?> findType() {
        try {
            return Class.forName(BLOCK_ENTITY, false, CopycatsPlusLight.class.getClassLoader());
        } catch (final Throwable t) {
            return null;
        }
    }

    private static @Nullable MethodHandle findMaterial() {
        if (TYPE == null) return null;
        try {
            return MethodHandles.publicLookup()
                    .findVirtual(TYPE, "getMaterial", MethodType.methodType(BlockState.class));
        } catch (final Throwable t) {
            return null;
        }
    }

    public static boolean isPresent() {
        return MATERIAL != null;
    }

    public static @Nullable BlockState material(final BlockEntity blockEntity) {
        final MethodHandle handle = MATERIAL;
        // A non-null handle implies TYPE was found, so isInstance here cannot dereference null.
        if (handle == null || !TYPE.isInstance(blockEntity)) return null;
        try {
            final BlockState material = (BlockState) handle.invoke(blockEntity);
            // Unlike the held-block lookup, there is no emission check, so any non-air material is
            // returned, lit or not.
            return (material == null || material.isAir()) ? null : material;
        } catch (final Throwable t) {
            return null;
        }
    }
}
