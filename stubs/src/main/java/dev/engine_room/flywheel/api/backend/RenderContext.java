// Stand-in for Flywheel's RenderContext: the frame being drawn (nothing read from it here).
package dev.engine_room.flywheel.api.backend;

public interface RenderContext {
}
