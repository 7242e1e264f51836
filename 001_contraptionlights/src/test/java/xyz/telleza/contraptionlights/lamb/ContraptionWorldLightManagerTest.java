package xyz.telleza.contraptionlights.lamb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import dev.engine_room.flywheel.backend.engine.LightStorage;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

import org.junit.jupiter.api.Test;
import org.lwjgl.system.MemoryUtil;

class ContraptionWorldLightManagerTest {

    /** The light byte of section-local cell (x, y, z) in a Flywheel light fragment. */
    private static long cell(long ptr, int x, int y, int z) {
        return ptr + LightStorage.SOLID_SIZE_BYTES + (x + 1) + (z + 1) * 18 + (y + 1) * 18 * 18;
    }

    @Test
    void contraptionLightIsBoostedIntoFlywheelSectionsUntilItLeaves() {
        ClientLevel level = DynWorld.open();
        long ptr = MemoryUtil.nmemCalloc(1, LightStorage.SOLID_SIZE_BYTES + 18 * 18 * 18);
        try {
            // The lamp's centre is at (8.5, 64.5, 8.5), in section (0, 4, 0).
            AbstractContraptionEntity entity = DynWorld.contraption(level, 8, 64, 8, BlockPos.ZERO);
            DynWorld.tick(level);
            long section = SectionPos.asLong(0, 4, 0);
            assertTrue(ContraptionWorldLightManager.active());
            assertTrue(ContraptionWorldLightManager.forcedSections().contains(section));

            MemoryUtil.memPutByte(cell(ptr, 8, 0, 8), (byte) (9 << 4));
            MemoryUtil.memPutByte(cell(ptr, 12, 0, 8), (byte) 15);
            // As Flywheel's light collector hands each section to the mixin.
            ContraptionWorldLightManager.boostSection(ptr, section);
            assertEquals(15 | 9 << 4, MemoryUtil.memGetByte(cell(ptr, 8, 0, 8)) & 0xFF);
            assertEquals((int) (15 - 3 * 15 / 7.75), MemoryUtil.memGetByte(cell(ptr, 11, 0, 8)));
            // Existing brighter light is kept, and light does not reach the far corner.
            assertEquals(15, MemoryUtil.memGetByte(cell(ptr, 12, 0, 8)));
            assertEquals(0, MemoryUtil.memGetByte(cell(ptr, 0, 15, 0)));

            // Gone: its sections are forced once more with no boost, then the manager goes quiet.
            NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, level));
            DynWorld.tick(level);
            assertTrue(ContraptionWorldLightManager.forcedSections().contains(section));
            MemoryUtil.memPutByte(cell(ptr, 11, 0, 8), (byte) 0);
            ContraptionWorldLightManager.boostSection(ptr, section);
            assertEquals(0, MemoryUtil.memGetByte(cell(ptr, 11, 0, 8)));
            DynWorld.tick(level);
            assertFalse(ContraptionWorldLightManager.active());
        } finally {
            MemoryUtil.nmemFree(ptr);
            DynWorld.close(level);
        }
    }
}
