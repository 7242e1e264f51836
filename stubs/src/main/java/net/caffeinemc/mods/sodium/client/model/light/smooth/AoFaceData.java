// Stand-in for Sodium's AoFaceData: only the members this project's mixin targets.
package net.caffeinemc.mods.sodium.client.model.light.smooth;

import net.caffeinemc.mods.sodium.client.model.light.data.LightDataAccess;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** The smoothed light of one face's four corners. */
class AoFaceData {
    public final int[] lm = new int[4];
    final float[] bl = new float[4];
    final float[] sl = new float[4];

    /** Corner c blends the face's orientation directions CORNER_A[c] and CORNER_B[c]. */
    private static final int[] CORNER_A = {0, 0, 1, 1};
    private static final int[] CORNER_B = {3, 2, 2, 3};

    void reset() {
        for (int i = 0; i < 4; i++) {
            this.lm[i] = 0;
            this.bl[i] = 0.0F;
            this.sl[i] = 0.0F;
        }
    }

    /** Each corner averages the block in front of the face, its two edge neighbours and the diagonal one. */
    void initLightData(LightDataAccess cache, BlockPos pos, Direction direction, boolean isInset) {
        Direction[] orientation = orientation(direction);
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        if (!isInset) {
            x += direction.getStepX();
            y += direction.getStepY();
            z += direction.getStepZ();
        }
        int centre = cache.get(x, y, z);
        for (int c = 0; c < 4; c++) {
            Direction a = orientation[CORNER_A[c]];
            Direction b = orientation[CORNER_B[c]];
            int ea = cache.get(x + a.getStepX(), y + a.getStepY(), z + a.getStepZ());
            int eb = cache.get(x + b.getStepX(), y + b.getStepY(), z + b.getStepZ());
            int d = cache.get(x + a.getStepX() + b.getStepX(), y + a.getStepY() + b.getStepY(),
                    z + a.getStepZ() + b.getStepZ());
            this.bl[c] = (LightDataAccess.unpackBL(centre) + LightDataAccess.unpackBL(ea)
                    + LightDataAccess.unpackBL(eb) + LightDataAccess.unpackBL(d)) * 0.25F;
            this.sl[c] = (LightDataAccess.unpackSL(centre) + LightDataAccess.unpackSL(ea)
                    + LightDataAccess.unpackSL(eb) + LightDataAccess.unpackSL(d)) * 0.25F;
            this.lm[c] = SmoothLightPipeline.getLightMapCoord(this.sl[c], this.bl[c]);
        }
    }

    /** The four directions perpendicular to {@code face}, in the order the enum lists them. */
    private static Direction[] orientation(Direction face) {
        Direction[] out = new Direction[4];
        int n = 0;
        for (Direction d : Direction.values()) {
            if (d.getStepX() * face.getStepX() + d.getStepY() * face.getStepY() + d.getStepZ() * face.getStepZ() == 0
                    && n < 4) {
                out[n++] = d;
            }
        }
        return out;
    }

    float getBlendedBlockLight(float[] weights) {
        return weighted(this.bl, weights);
    }

    float getBlendedSkyLight(float[] weights) {
        return weighted(this.sl, weights);
    }

    private static float weighted(float[] values, float[] weights) {
        return values[0] * weights[0] + values[1] * weights[1] + values[2] * weights[2] + values[3] * weights[3];
    }

    static AoFaceData weightedMean(AoFaceData lm1, float w1, AoFaceData lm2, float w2, AoFaceData dest) {
        for (int i = 0; i < 4; i++) {
            dest.bl[i] = lm1.bl[i] * w1 + lm2.bl[i] * w2;
            dest.sl[i] = lm1.sl[i] * w1 + lm2.sl[i] * w2;
            dest.lm[i] = SmoothLightPipeline.getLightMapCoord(dest.sl[i], dest.bl[i]);
        }
        return dest;
    }
}
