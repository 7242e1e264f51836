package xyz.telleza.contraptionlights.lamb;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.core.BlockPos;

import xyz.telleza.contraptionlights.ContraptionLights;

/**
 * Applies path occlusion to LambDynamicLights' entity light entries: the entry's source is read and its level is
 * lowered by the detour its own floods take to the block.
 */
public final class LdlEntityOcclusion {
    /**
     * Resolved once at class load; null when the LambDynamicLights classes or the accessor are
     * absent, which makes occlude return levels unchanged.
     */
    private static final MethodHandle SOURCE = bind();

    private LdlEntityOcclusion() {}

    private static MethodHandle bind() {
        try {
            Class<?> entry = Class.forName("dev.lambdaurora.lambdynlights.engine.lookup.SpatialLookupEntityEntry");
            Class<?> source = Class.forName("dev.lambdaurora.lambdynlights.engine.source.EntityDynamicLightSource");
            // Adapted to (Object)Object so invokeExact in occlude matches its Object argument and
            // Object result; changing either static type there throws WrongMethodTypeException.
            return MethodHandles.publicLookup()
                    .findVirtual(entry, "source", MethodType.methodType(source))
                    .asType(MethodType.methodType(Object.class, Object.class));
        } catch (Throwable t) {
            ContraptionLights.LOGGER.warn("Could not read LambDynamicLights' entity light entries; " +
                    "walls will not block held and entity light", t);
            return null;
        }
    }

    /** The entry's level at {@code pos}, lowered by its source's detour; untouched when no paths exist. */
    public static double occlude(Object entry, double value, BlockPos pos) {
        // Returns before the reflective call when there is no light, no accessor or no paths
        // anywhere.
        if (value <= 0.0 || SOURCE == null || !LdlEntityLightSources.anyPaths()) return value;

        Object source;
        try {
            source = SOURCE.invokeExact(entry);
        } catch (Throwable t) {
            // A failed read leaves the level unchanged.
            return value;
        }

        return LdlEntityLightSources.occludedLevel(source, value, pos);
    }
}
