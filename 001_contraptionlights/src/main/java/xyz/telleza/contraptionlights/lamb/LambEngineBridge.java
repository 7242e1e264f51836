/*
 * Looks up LambDynamicLights by reflection on first use and keeps a method handle to its per-block
 * dynamic light query, so other code can sample the mod's light level at a world position. Binding
 * is lazy and is attempted from isAvailable or sampleAt; a failed lookup still marks it bound and
 * logs a warning, so later calls return 0 without retrying.
 */
package xyz.telleza.contraptionlights.lamb;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;

import xyz.telleza.contraptionlights.ContraptionLights;

public final class LambEngineBridge {

    private static boolean bound;
    private static MethodHandle sampleHandle;

    private LambEngineBridge() {}

    private static synchronized void bind() {
        if (bound) {
            return;
        }
        try {
            Class<?> cls = Class.forName("dev.lambdaurora.lambdynlights.LambDynLights");
            Object instance = cls.getMethod("get").invoke(null);
            // A null instance returns without setting bound, so the next call tries again.
            if (instance == null) {
                return;
            }

            Method sampleMethod = cls.getMethod("getDynamicLightLevel", BlockPos.class);
            sampleMethod.setAccessible(true);

            // Bind to the instance once so each call passes only the BlockPos.
            sampleHandle = MethodHandles.lookup().unreflect(sampleMethod).bindTo(instance);
            bound = true;
        } catch (Throwable t) {
            // Flip bound so a missing class / method doesn't re-attempt.
            bound = true;
            ContraptionLights.LOGGER.warn(
                    "Could not bind to LambDynamicLights' dynamic light query; world-to-structure light is unavailable",
                    t);
        }
    }

    public static boolean isAvailable() {
        if (!bound) {
            bind();
        }
        return sampleHandle != null;
    }

    // Dynamic light level at the world block, or 0 when unbound or the query fails.
    public static double sampleAt(BlockPos pos) {
        MethodHandle handle = sampleHandle;
        if (handle == null) {
            // A bind that already finished without a handle returns 0 without taking the lock.
            if (bound) {
                return 0;
            }
            bind();
            handle = sampleHandle;
            if (handle == null) {
                return 0;
            }
        }
        try {
            // The cast to double fixes the call type invokeExact must match; any error, including
            // a type mismatch, yields 0.
            return (double) handle.invokeExact(pos);
        } catch (Throwable t) {
            return 0;
        }
    }
}
