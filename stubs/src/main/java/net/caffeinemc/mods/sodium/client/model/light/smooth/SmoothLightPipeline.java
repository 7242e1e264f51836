// Stand-in for Sodium's SmoothLightPipeline: only the members this project's mixin targets.
package net.caffeinemc.mods.sodium.client.model.light.smooth;

import net.caffeinemc.mods.sodium.client.model.light.data.LightDataAccess;
import net.caffeinemc.mods.sodium.client.model.light.data.QuadLightData;
import net.caffeinemc.mods.sodium.client.model.quad.ModelQuadView;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class SmoothLightPipeline {
    private final LightDataAccess lightCache;
    private final AoFaceData face = new AoFaceData();
    private final float[] weights = new float[4];

    public SmoothLightPipeline(LightDataAccess lightCache) {
        this.lightCache = lightCache;
    }

    /** Vertex i takes corner i of the face's smoothed light. */
    public void calculate(ModelQuadView quad, BlockPos pos, QuadLightData out, Direction cullFace, Direction lightFace,
                          boolean shade, boolean emissive) {
        this.face.reset();
        this.face.initLightData(this.lightCache, pos, lightFace, cullFace == null);
        for (int i = 0; i < 4; i++) {
            for (int w = 0; w < 4; w++) {
                this.weights[w] = w == i ? 1.0F : 0.0F;
            }
            float bl = emissive ? 15.0F : this.face.getBlendedBlockLight(this.weights);
            out.lm[i] = getLightMapCoord(this.face.getBlendedSkyLight(this.weights), bl);
            out.br[i] = 1.0F;
        }
    }

    /** A face not aligned to the block grid takes the light of the block itself at every vertex. */
    public void applyIrregularFace(BlockPos pos, ModelQuadView quad, QuadLightData out, boolean enableNormals) {
        int word = this.lightCache.get(pos.getX(), pos.getY(), pos.getZ());
        int packed = getLightMapCoord(LightDataAccess.unpackSL(word), LightDataAccess.unpackBL(word));
        for (int i = 0; i < 4; i++) {
            out.lm[i] = packed;
            out.br[i] = 1.0F;
        }
    }

    /** Packs sky light into bits 20-23 and block light into bits 4-7. */
    public static int getLightMapCoord(float sl, float bl) {
        return (((int) sl & 15) << 20) | (((int) bl & 15) << 4);
    }
}
