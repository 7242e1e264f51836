/*
 * Exposes Flywheel LightStorage's static SECTION_SIZE_BYTES for reading and, through @Mutable, for
 * writing even though the field is final.
 */
package xyz.telleza.contraptionlights.mixin.flywheel;

import dev.engine_room.flywheel.backend.engine.LightStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LightStorage.class)
public interface FlywheelLightStorageAccessor {
    @Accessor("SECTION_SIZE_BYTES")
    static int getSectionSizeBytes() {
        // Mixin replaces these bodies; the throw is reached only if the accessor was not applied.
        throw new AssertionError();
    }

    @Accessor("SECTION_SIZE_BYTES")
    @Mutable
    static void setSectionSizeBytes(final int value) {
        throw new AssertionError();
    }
}
