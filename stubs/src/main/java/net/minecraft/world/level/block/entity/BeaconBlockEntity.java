// Stand-in for Minecraft's BeaconBlockEntity: keeps the beam sections it is given.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BeaconBlockEntity extends BlockEntity {
    private final List<BeaconBeamSection> beamSections = new ArrayList<>();

    public BeaconBlockEntity(BlockPos pos, BlockState blockState) {
        super(pos, blockState);
    }

    /**
     * Always the live list, while Minecraft's beacon returns an empty list at level zero.
     */
    public List<BeaconBeamSection> getBeamSections() {
        return beamSections;
    }

    public static class BeaconBeamSection {
        private final int color;

        public BeaconBeamSection(int color) {
            this.color = color;
        }

        public int getColor() {
            return color;
        }
    }
}
