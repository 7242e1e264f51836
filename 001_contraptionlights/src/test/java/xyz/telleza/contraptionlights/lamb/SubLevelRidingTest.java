package xyz.telleza.contraptionlights.lamb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.Test;

class SubLevelRidingTest {

    @Test
    void contraptionOnSubLevelIsProjectedIntoTheWorldAndRelitInItsPlot() {
        ClientLevel level = DynWorld.open();
        try {
            // One sub-level whose plot starts at block (16000, _, 16000); plot (16000, y, 16000) sits at world (100, y, 100).
            ClientSubLevel sub = new ClientSubLevelContainer(level, new ChunkPos(1000, 1000), 4, 2).allocate(UUID.randomUUID());
            sub.setFinalized(true);
            ((BoundingBox3i) sub.getPlot().getBoundingBox()).set(16000, 64, 16000, 16010, 70, 16010);
            sub.getRenderData().compileSection(1000, 4, 1000);
            sub.logicalPose().rotationPoint().set(16000, 0, 16000);
            sub.logicalPose().position().set(100, 0, 100);

            AbstractContraptionEntity entity = DynWorld.contraption(level, 16002, 64, 16002, BlockPos.ZERO);
            DynWorld.tick(level);
            // Light is cast where the sub-level shows the lamp, not at its plot position.
            assertEquals(15.0, DynWorld.light(102, 64, 102), 1e-9);
            assertEquals(0.0, DynWorld.light(16002, 64, 16002));
            // The plot around the lamp gets the host light and its compiled section is relit.
            assertEquals(15.0, SubLevelHostLightSnapshot.sampleAt(16002, 64, 16002), 1e-9);
            long section = SectionPos.asLong(1000, 4, 1000);
            assertTrue(HostKineticRelight.pending().contains(section));
            assertTrue(sub.getRenderData().isDirty(1000, 4, 1000));

            // The sub-level moves: the projected light follows it.
            sub.logicalPose().position().set(200, 0, 100);
            DynWorld.tick(level);
            assertEquals(15.0, DynWorld.light(202, 64, 102), 1e-9);
            assertEquals(0.0, DynWorld.light(102, 64, 102));

            // Off the sub-level: plain world light again, and the host state is gone.
            entity.setPos(50, 64, 50);
            DynWorld.tick(level);
            assertEquals(15.0, DynWorld.light(50, 64, 50), 1e-9);
            assertEquals(0.0, DynWorld.light(202, 64, 102));
            assertFalse(SubLevelHostLightSnapshot.isActive());
            assertTrue(HostKineticRelight.pending().isEmpty());
        } finally {
            DynWorld.close(level);
        }
    }
}
