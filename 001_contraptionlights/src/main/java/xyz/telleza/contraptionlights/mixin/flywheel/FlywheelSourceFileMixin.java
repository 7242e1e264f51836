/*
 * Hands each Flywheel GLSL source string, together with its resource name, to
 * FlywheelColorShader.patch before SourceFile.parse runs. The parser therefore works on the
 * patched text.
 */
package xyz.telleza.contraptionlights.mixin.flywheel;

import dev.engine_room.flywheel.backend.glsl.LoadResult;
import dev.engine_room.flywheel.backend.glsl.SourceFile;

import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

import xyz.telleza.contraptionlights.flywheel.FlywheelColorShader;

@Mixin(SourceFile.class)
public class FlywheelSourceFileMixin {

    /**
     * Because parse is static, local index 2 is its third argument, the source string; the
     * trailing handler parameters receive the loader and name, and the loader goes unused.
     */
    @ModifyVariable(method = "parse", at = @At("HEAD"), argsOnly = true, index = 2)
    private static String contraptionlights$patchSource(final String source,
                                                        final Function<ResourceLocation, LoadResult> loader,
                                                        final ResourceLocation name) {
        return FlywheelColorShader.patch(name, source);
    }
}
