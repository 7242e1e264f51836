/*
 * Sets the auxiliary light at a body-part block entity's position to the light of one equipped
 * item. The right arm uses the main hand, the left arm the off hand and the head the head item,
 * and every other part gives 0. The part is read from a state property named body_part. The light
 * manager is written only when the value differs, and the sub-level refresh is then marked when
 * the compat layer reports loaded.
 */
package xyz.telleza.contraptionlights.light;

import net.minecraft.core.BlockPos;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.common.world.AuxiliaryLightManager;

import xyz.telleza.contraptionlights.compat.SableCompat;
import xyz.telleza.contraptionlights.sable.SubLevelLightRefresh;

public final class RagdollPartLight {

    private static final String BODY_PART_PROPERTY = "body_part";
    private static final String RIGHT_ARM = "right_arm";
    private static final String LEFT_ARM = "left_arm";
    private static final String HEAD = "head";

    private RagdollPartLight() {
    }

    public static void publish(final BlockEntity part, final ItemStack mainHand, final ItemStack offHand, final ItemStack head) {
        final Level level = part.getLevel();
        // A block entity not yet placed in a level has no light to publish.
        if (level == null) return;

        final BlockPos pos = part.getBlockPos();
        final AuxiliaryLightManager lights = level.getAuxLightManager(pos);
        if (lights == null) return;

        final int emission = emission(part.getBlockState(), mainHand, offHand, head);
        // Returning on an unchanged value avoids redundant light writes and refresh marks on each
        // call.
        if (emission == lights.getLightAt(pos)) return;

        lights.setLightAt(pos, emission);
        if (SableCompat.isLoaded()) SubLevelLightRefresh.markChanged(level, pos);
    }

    public static int emission(final BlockState state, final ItemStack mainHand, final ItemStack offHand, final ItemStack head) {
        final String part = bodyPart(state);
        // States without a body_part property give 0 rather than failing.
        if (part == null) return 0;
        return switch (part) {
            // Light comes from the item's block form via its default state; items that are not
            // blocks map to air and give 0.
            case RIGHT_ARM -> WrappedBlockLight.itemLight(mainHand);
            case LEFT_ARM -> WrappedBlockLight.itemLight(offHand);
            case HEAD -> WrappedBlockLight.itemLight(head);
            default -> 0;
        };
    }

    private static String bodyPart(final BlockState state) {
        for (final Property<?> property : state.getProperties()) {
            if (property.getName().equals(BODY_PART_PROPERTY)) {
                final Comparable<?> value = state.getValue(property);
                // Enum-like values give their serialized name, such as "left_arm", so the switch
                // matches; any other value falls back to toString.
                return value instanceof StringRepresentable named ? named.getSerializedName() : value.toString();
            }
        }
        return null;
    }
}
