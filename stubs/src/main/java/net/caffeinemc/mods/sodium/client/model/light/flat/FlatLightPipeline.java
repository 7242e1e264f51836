// Stand-in for Sodium's FlatLightPipeline: only the members this project's mixin targets.
package net.caffeinemc.mods.sodium.client.model.light.flat;

import net.caffeinemc.mods.sodium.client.model.light.data.LightDataAccess;
import net.caffeinemc.mods.sodium.client.model.light.data.QuadLightData;
import net.caffeinemc.mods.sodium.client.model.quad.ModelQuadView;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class FlatLightPipeline {
    private final LightDataAccess lightCache;

    public FlatLightPipeline(LightDataAccess lightCache) {
        this.lightCache = lightCache;
    }

    /** Every vertex gets the light of the block the face looks into (the block itself for an inner face). */
    public void calculate(ModelQuadView quad, BlockPos pos, QuadLightData out, Direction cullFace, Direction lightFace,
                          boolean shade, boolean emissive) {
        int word = cullFace == null
                ? this.lightCache.get(pos.getX(), pos.getY(), pos.getZ())
                : this.lightCache.get(pos.getX() + cullFace.getStepX(), pos.getY() + cullFace.getStepY(),
                        pos.getZ() + cullFace.getStepZ());
        int block = emissive ? 15 : LightDataAccess.unpackBL(word);
        int packed = (LightDataAccess.unpackSL(word) << 20) | (block << 4);
        for (int i = 0; i < 4; i++) {
            out.lm[i] = packed;
            out.br[i] = 1.0F;
        }
    }
}
