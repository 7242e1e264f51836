package xyz.telleza.contraptionlights.flywheel;

import dev.engine_room.flywheel.backend.compile.FlwProgramsReloader;
import dev.engine_room.flywheel.backend.engine.LightStorage;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.ResourceManager;

import xyz.telleza.contraptionlights.ContraptionLights;
import xyz.telleza.contraptionlights.light.color.ColorLightFeature;
import xyz.telleza.contraptionlights.mixin.flywheel.FlywheelLightStorageAccessor;

/// Extends Flywheel's private LightStorage section size with a colour block placed after the stock light data.
public final class FlywheelColorFormat {
    /// The 18x18x18 overlay grid: the section plus one block into the neighbour on each side.
    public static final int BLOCKS_PER_SECTION = 18 * 18 * 18;

    /**
     * One short-sized hue per overlay cell.
     */
    public static final int COLOR_BYTES_PER_BLOCK = Short.BYTES;
    /**
     * 5832 cells times 2 bytes gives 11664 bytes.
     */
    public static final int COLOR_SIZE_BYTES = BLOCKS_PER_SECTION * COLOR_BYTES_PER_BLOCK;

    /**
     * Read without the lock by fill; written only inside apply.
     */
    private static volatile boolean extended;

    private FlywheelColorFormat() {}

    /// Whether the section size currently includes the colour block.
    public static boolean isExtended() {
        return extended;
    }

    /// The colour block sits directly after the stock light block.
    public static int colorStart() {
        // The stock light block takes one byte per overlay cell, 5832 bytes after the solid data.
        return LightStorage.SOLID_SIZE_BYTES + BLOCKS_PER_SECTION;
    }

    /** Grows or shrinks the section size to match whether colour light is configured now. Returns true only when the
    ///  size changed; call [#reloadPrograms] then. */
    public static synchronized boolean apply() {
        int base = colorStart();
        boolean wanted = ColorLightFeature.isConfigured();
        var target = wanted ? base + COLOR_SIZE_BYTES : base;
        // When the size already matches, only the flag is updated and no rebuild is needed.
        if (FlywheelLightStorageAccessor.getSectionSizeBytes() == target) {
            extended = wanted;

            return false;
        }

        // A shrink clears the flag before the size and a growth sets it after, so isExtended never
        // reports true while the sections are the short size.
        if (!wanted) extended = false;
        FlywheelLightStorageAccessor.setSectionSizeBytes(target);
        extended = wanted;

        return true;
    }

    /// Rebuilds the Flywheel shader programs from the current resources.
    public static void reloadPrograms() {
        // A failed rebuild is logged instead of thrown to the caller.
        try {
            ResourceManager manager = Minecraft.getInstance().getResourceManager();
            if (manager != null) {
                FlwProgramsReloader.INSTANCE.onResourceManagerReload(manager);
            }
        } catch (Throwable t) {
            ContraptionLights.LOGGER.error("Could not rebuild Flywheel shaders after a coloured light change", t);
        }
    }
}
