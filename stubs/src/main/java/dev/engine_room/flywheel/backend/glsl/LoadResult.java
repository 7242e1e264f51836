// Stand-in for Flywheel's LoadResult: the outcome of loading a shader source file.
package dev.engine_room.flywheel.backend.glsl;

public sealed interface LoadResult {
    record Success(SourceFile source) implements LoadResult {
    }

    record Failure(String message) implements LoadResult {
    }
}
