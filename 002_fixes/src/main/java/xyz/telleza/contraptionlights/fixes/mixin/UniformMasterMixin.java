/*
 * Runs at the head of every Uniform.upload and rewrites only the two master uniforms, as 1.0 or
 * 0.0 from the volatile SableFixSettings flags. Every other uniform returns at the first check, so
 * no shader reload is needed for a toggle.
 */
package xyz.telleza.contraptionlights.fixes.mixin;

import com.mojang.blaze3d.shaders.Uniform;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xyz.telleza.contraptionlights.fixes.SableFixSettings;
import xyz.telleza.contraptionlights.fixes.SableShadingInjection;

/**
 * Refreshes the two {@code clfixes_} master uniforms from their settings right before each
 * {@link Uniform#upload()}, so changed settings take effect on the next upload.
 */
@Mixin(Uniform.class)
public abstract class UniformMasterMixin {

    @Shadow @Final private String name;

    @Shadow public abstract void set(float value);

    @Inject(method = "upload", at = @At("HEAD"), require = 0, expect = 1)
    private void clfixes$refreshMaster(CallbackInfo ci) {
        // The charAt test rejects most names before startsWith runs, and the isEmpty check keeps
        // charAt(0) from throwing on an empty name.
        if (name == null || name.isEmpty() || name.charAt(0) != 'c' || !name.startsWith("clfixes_")) return;
        // set runs before upload's own body, so the value set here is the one uploaded.
        if (name.equals(SableShadingInjection.UNIFORM_SHADE_MASTER)) set(SableFixSettings.directionalShade ? 1.0F : 0.0F);
        else if (name.equals(SableShadingInjection.UNIFORM_SKY_MASTER)) set(SableFixSettings.skyLight ? 1.0F : 0.0F);
    }
}
