// Stand-in for Flywheel's SourceFile: a named shader source, parsed from its text.
package dev.engine_room.flywheel.backend.glsl;

import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

public class SourceFile {
    public final ResourceLocation name;
    public final String source;

    private SourceFile(ResourceLocation name, String source) {
        this.name = name;
        this.source = source;
    }

    public static LoadResult parse(Function<ResourceLocation, LoadResult> sourceFinder, ResourceLocation name, String source) {
        return new LoadResult.Success(new SourceFile(name, source));
    }
}
