/*
 * Adds coloured light to Sodium's per-face ambient-occlusion data: four per-corner red, green and
 * blue values and two animation weights per corner, folded into the packed lightmap ints in lm.
 * When initLightData finishes, colour is sampled at the block in front of the face, at its four
 * edge neighbours and at its four diagonal neighbours. Each corner is the average of four of those
 * samples, and the result is stamped into lm. weightedMean blends two faces' colour with the same
 * weights as their light and restamps the destination. getBlendedBlockLight offers the
 * weight-summed colour of one vertex to SodiumVertexColor.
 */
package xyz.telleza.contraptionlights.mixin.sodium;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import net.caffeinemc.mods.sodium.client.model.light.data.LightDataAccess;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xyz.telleza.contraptionlights.light.color.ColorLightEngine;
import xyz.telleza.contraptionlights.light.color.ColorLightFeature;
import xyz.telleza.contraptionlights.light.color.ColorLightPayload;
import xyz.telleza.contraptionlights.sodium.SodiumFaceColor;
import xyz.telleza.contraptionlights.sodium.SodiumVertexColor;

@Mixin(targets = "net.caffeinemc.mods.sodium.client.model.light.smooth.AoFaceData")
public abstract class SodiumAoFaceDataMixin implements SodiumFaceColor {
    @Shadow
    @Final
    public int[] lm;

    /**
     * Per-corner colour for the four face corners, indexed like lm. It is filled by initColor or
     * meanColor and read by stamp and stashBlendedColor.
     */
    @Unique
    private final float[] contraptionlights$r = new float[4];
    @Unique
    private final float[] contraptionlights$g = new float[4];
    @Unique
    private final float[] contraptionlights$b = new float[4];
    /**
     * Two animation weights per corner: slots 0–3 hold the first weight for corners 0–3, and slots
     * 4–7 hold the second.
     */
    @Unique
    private final float[] contraptionlights$anim = new float[8];

    @Override
    public float[] contraptionlights$colorR() {
        return contraptionlights$r;
    }

    @Override
    public float[] contraptionlights$colorG() {
        return contraptionlights$g;
    }

    @Override
    public float[] contraptionlights$colorB() {
        return contraptionlights$b;
    }

    @Override
    public float[] contraptionlights$animWeight() {
        return contraptionlights$anim;
    }
    /**
     * Reused buffer that hands one corner's RGB to ColorLightFeature.tagged.
     */
    @Unique
    private final float[] contraptionlights$stampRgb = new float[3];

    /**
     * Sample buffers of five floats: red, green, blue, then the two animation weights. adjacent
     * packs the four edge samples, with sample i at offset i*5.
     */
    @Unique
    private final float[] contraptionlights$centre = new float[5];
    @Unique
    private final float[] contraptionlights$diagonal = new float[5];
    @Unique
    private final float[] contraptionlights$adjacent = new float[20];

    /**
     * Corner c combines edge neighbours orientation[CORNER_A[c]] and orientation[CORNER_B[c]] with
     * the cell diagonal to both. For example, corner 0 uses directions 0 and 3, and corner 2 uses
     * 1 and 2.
     */
    @Unique
    private static final int[] contraptionlights$CORNER_A = {0, 0, 1, 1};
    @Unique
    private static final int[] contraptionlights$CORNER_B = {3, 2, 2, 3};

    @Unique
    private static float contraptionlights$sum(float[] table, float[] weights) {
        return contraptionlights$sum(table, 0, weights);
    }

    /**
     * Dot product of the four table entries starting at base with the four vertex weights.
     */
    @Unique
    private static float contraptionlights$sum(float[] table, int base, float[] weights) {
        return table[base] * weights[0]
                + table[base + 1] * weights[1]
                + table[base + 2] * weights[2]
                + table[base + 3] * weights[3];
    }

    /**
     * Fills out through ColorLightFeature.accumulate, given the block light of (x, y, z) from the
     * Sodium cache. It then sets out[3] and out[4] to the scratch's two animation weights.
     */
    @Unique
    private static boolean contraptionlights$sample(ColorLightEngine.Scratch scratch, LightDataAccess cache,
                                                    BlockAndTintGetter level, int x, int y, int z, float[] out) {
        boolean lit = ColorLightFeature.accumulate(scratch, level, x, y, z,
                LightDataAccess.unpackBL(cache.get(x, y, z)), out);
        float[] weights = ColorLightFeature.animWeights(scratch);
        out[3] = weights[0];
        out[4] = weights[1];
        return lit;
    }

    @Unique
    private void contraptionlights$clearColor() {
        for (int i = 0; i < 4; i++) {
            contraptionlights$r[i] = 0f;
            contraptionlights$g[i] = 0f;
            contraptionlights$b[i] = 0f;
            contraptionlights$anim[i] = 0f;
            contraptionlights$anim[i + 4] = 0f;
        }
    }

    /**
     * Rewrites the colour bits of every corner's lm entry from the current per-corner colour and
     * animation weights.
     */
    @Override
    public void contraptionlights$stamp() {
        float[] rgb = contraptionlights$stampRgb;
        for (int i = 0; i < 4; i++) {
            rgb[0] = contraptionlights$r[i];
            rgb[1] = contraptionlights$g[i];
            rgb[2] = contraptionlights$b[i];
            int levels = ColorLightFeature.tagged(rgb, contraptionlights$anim[i], contraptionlights$anim[i + 4]);
            // The mask keeps the low byte and top bit of each 16-bit half and clears bits 8–14 and
            // 24–30. Any colour from an earlier stamp is dropped before the new payload is ORed
            // in, and when levels is 0 the bits stay cleared.
            lm[i] = (lm[i] & 0x80FF_80FF)
                    | (levels == 0 ? 0 : ColorLightPayload.fromLevels(levels));
        }
    }

    /**
     * Zeroes colour after Sodium's reset, so reused face data carries no earlier face's colour.
     */
    @Inject(method = "reset", at = @At("TAIL"))
    private void contraptionlights$resetColor(CallbackInfo ci) {
        contraptionlights$clearColor();
    }

    @Inject(method = "initLightData", at = @At("TAIL"))
    private void contraptionlights$initColor(LightDataAccess cache, BlockPos pos, Direction direction,
                                             boolean isInset, CallbackInfo ci,
                                             @Local Direction[] orientation) {
        // With the feature off, or with no level, colour is zeroed and still stamped, so lm keeps
        // no colour bits.
        if (!ColorLightFeature.isEnabled()) {
            contraptionlights$clearColor();
            contraptionlights$stamp();
            return;
        }

        BlockAndTintGetter level = cache.getLevel();
        if (level == null) {
            contraptionlights$clearColor();
            contraptionlights$stamp();
            return;
        }

        // Cell in front of the face: for pos (10, 64, 5) facing UP this gives (10, 65, 5).
        int faceX = pos.getX() + direction.getStepX();
        int faceY = pos.getY() + direction.getStepY();
        int faceZ = pos.getZ() + direction.getStepZ();

        float[] centre = contraptionlights$centre;
        float[] adjacent = contraptionlights$adjacent;
        float[] diagonal = contraptionlights$diagonal;

        var scratch = ColorLightFeature.scratch();
        contraptionlights$sample(scratch, cache, level, faceX, faceY, faceZ, centre);

        for (int i = 0; i < 4; i++) {
            Direction d = orientation[i];
            // diagonal serves as a temporary here; store copies it into slot i of adjacent before
            // the next sample.
            contraptionlights$sample(scratch, cache, level, faceX + d.getStepX(), faceY + d.getStepY(), faceZ + d.getStepZ(), diagonal);
            contraptionlights$store(adjacent, i, diagonal);
        }

        for (int c = 0; c < 4; c++) {
            int axisA = contraptionlights$CORNER_A[c];
            int axisB = contraptionlights$CORNER_B[c];
            Direction a = orientation[axisA];
            Direction b = orientation[axisB];
            contraptionlights$sample(scratch, cache, level,
                    faceX + a.getStepX() + b.getStepX(),
                    faceY + a.getStepY() + b.getStepY(),
                    faceZ + a.getStepZ() + b.getStepZ(),
                    diagonal);

            // Unweighted mean of four samples. For example, red values 0.8, 0.4, 0 and 0.4 give
            // 1.6 * 0.25 = 0.4.
            contraptionlights$r[c] = (adjacent[axisA * 5] + adjacent[axisB * 5] + diagonal[0] + centre[0]) * 0.25f;
            contraptionlights$g[c] = (adjacent[axisA * 5 + 1] + adjacent[axisB * 5 + 1] + diagonal[1] + centre[1]) * 0.25f;
            contraptionlights$b[c] = (adjacent[axisA * 5 + 2] + adjacent[axisB * 5 + 2] + diagonal[2] + centre[2]) * 0.25f;
            contraptionlights$anim[c] = (adjacent[axisA * 5 + 3] + adjacent[axisB * 5 + 3] + diagonal[3] + centre[3]) * 0.25f;
            contraptionlights$anim[c + 4] = (adjacent[axisA * 5 + 4] + adjacent[axisB * 5 + 4] + diagonal[4] + centre[4]) * 0.25f;
        }

        contraptionlights$stamp();
    }

    @Unique
    private static void contraptionlights$store(float[] dst, int i, float[] sample) {
        dst[i * 5] = sample[0];
        dst[i * 5 + 1] = sample[1];
        dst[i * 5 + 2] = sample[2];
        dst[i * 5 + 3] = sample[3];
        dst[i * 5 + 4] = sample[4];
    }

    /**
     * Parameters are coerced to Object and cast to SodiumFaceColor, which this mixin adds to
     * AoFaceData. Each slot blends linearly: with w1 0.25, w2 0.75, a red 1 and b red 0, dest red
     * becomes 0.25. The destination is then restamped so its lm matches the blended colour.
     */
    @Inject(method = "weightedMean", at = @At("TAIL"))
    private static void contraptionlights$meanColor(@Coerce Object lm1, float w1,
                                                    @Coerce Object lm2, float w2,
                                                    @Coerce Object dest,
                                                    CallbackInfoReturnable<Object> cir) {
        SodiumFaceColor a = (SodiumFaceColor) lm1;
        SodiumFaceColor b = (SodiumFaceColor) lm2;
        SodiumFaceColor out = (SodiumFaceColor) dest;
        for (int i = 0; i < 8; i++) {
            out.contraptionlights$animWeight()[i] = a.contraptionlights$animWeight()[i] * w1 + b.contraptionlights$animWeight()[i] * w2;
        }
        for (int i = 0; i < 4; i++) {
            out.contraptionlights$colorR()[i] = a.contraptionlights$colorR()[i] * w1 + b.contraptionlights$colorR()[i] * w2;
            out.contraptionlights$colorG()[i] = a.contraptionlights$colorG()[i] * w1 + b.contraptionlights$colorG()[i] * w2;
            out.contraptionlights$colorB()[i] = a.contraptionlights$colorB()[i] * w1 + b.contraptionlights$colorB()[i] * w2;
        }
        out.contraptionlights$stamp();
    }

    /**
     * Leaves the blended block light unchanged and only offers this vertex's colour: each channel
     * and both animation weights are dotted with the same four corner weights.
     */
    @ModifyReturnValue(method = "getBlendedBlockLight", at = @At("RETURN"))
    private float contraptionlights$stashBlendedColor(float original, float[] weights) {
        if (ColorLightFeature.isEnabled()) {
            SodiumVertexColor.offer(
                    contraptionlights$sum(contraptionlights$r, weights),
                    contraptionlights$sum(contraptionlights$g, weights),
                    contraptionlights$sum(contraptionlights$b, weights),
                    contraptionlights$sum(contraptionlights$anim, 0, weights),
                    contraptionlights$sum(contraptionlights$anim, 4, weights));
        }
        return original;
    }
}
