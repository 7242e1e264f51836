// Stand-in for Indigo's AoCalculator: only the members this project calls and its mixin targets.
package net.fabricmc.fabric.impl.client.indigo.renderer.aocalc;

import net.fabricmc.fabric.impl.client.indigo.renderer.mesh.QuadViewImpl;
import net.fabricmc.fabric.impl.client.indigo.renderer.render.BlockRenderInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;

public class AoCalculator {
    protected final BlockRenderInfo blockInfo;
    /** Per-vertex packed lightmap of the last computed quad. */
    public final int[] light = new int[4];

    public AoCalculator(BlockRenderInfo blockInfo) {
        this.blockInfo = blockInfo;
    }

    /** Packed lightmap (sky in bits 20-23, block in bits 4-7) at {@code pos}. */
    public static int getLightmapCoordinates(BlockAndTintGetter level, BlockPos pos) {
        return (level.getBrightness(LightLayer.SKY, pos) << 20) | (level.getBrightness(LightLayer.BLOCK, pos) << 4);
    }

    /** Every vertex takes the light of the block the quad's light face looks into. */
    public void compute(QuadViewImpl quad, boolean vanillaShade) {
        BlockPos pos = this.blockInfo.blockPos;
        Direction face = quad.lightFace();
        BlockPos lightPos = face == null ? pos
                : new BlockPos(pos.getX() + face.getStepX(), pos.getY() + face.getStepY(), pos.getZ() + face.getStepZ());
        int lightmap = getLightmapCoordinates(this.blockInfo.blockView, lightPos);
        for (int i = 0; i < 4; i++) {
            this.light[i] = lightmap;
        }
    }
}
