package xyz.telleza.contraptionlights.veil.sublevel;

import foundry.veil.api.client.registry.LightTypeRegistry;
import foundry.veil.api.client.render.CullFrustum;
import foundry.veil.api.client.render.light.DDALightData;
import foundry.veil.api.client.render.light.InstancedLightData;
import foundry.veil.api.client.render.light.data.LightData;

import java.nio.ByteBuffer;

import org.joml.Vector3d;

/**
 * Per-light data for the sub-level point lights. Stored as a flat 28-byte block in the renderer's
 * instance buffer ({@code binding = 2}), read by the shader as per-instance vertex attributes.
 *
 * <p>Layout (offsets in bytes):
 * <pre>
 *   0..11   vec3 position
 *   12..23  vec3 color       (already multiplied by brightness on the CPU)
 *   24..27  float radius
 * </pre>
 */
public class SubLevelPointLightData extends LightData implements InstancedLightData, DDALightData {
    /**
     * Must match the stride and attribute offsets defined in the renderer's constructor and the
     * writes in store.
     */
    public static final int SIZE = 28;

    private final Vector3d position = new Vector3d();
    private float radius = 1.0f;

    public SubLevelPointLightData() {
        // Lights start white; store multiplies this colour by brightness.
        this.setColor(1.0f, 1.0f, 1.0f);
    }

    public Vector3d getPosition() {
        return this.position;
    }

    public SubLevelPointLightData setPosition(double x, double y, double z) {
        this.position.set(x, y, z);
        this.markDirty();
        return this;
    }

    public float getRadius() {
        return this.radius;
    }

    public SubLevelPointLightData setRadius(float radius) {
        this.radius = radius;
        this.markDirty();
        return this;
    }

    @Override
    public boolean isOcclusionEnabled() {
        return true;
    }

    /**
     * Frustum test against a sphere slightly larger than the light radius.
     */
    @Override
    public boolean isVisible(CullFrustum frustum) {
        // For example, a radius of 10 is tested as a sphere of radius 14.
        return frustum.testSphere(this.position, this.radius * 1.4f);
    }

    @Override
    public void store(ByteBuffer buffer) {
        // The indexed getf writes at an absolute offset and leaves the position unchanged, hence
        // the manual 12-byte advance.
        this.position.getf(buffer.position(), buffer);
        buffer.position(buffer.position() + 12);
        // Each putFloat advances the position, so one store consumes exactly SIZE bytes.
        buffer.putFloat(this.color.red() * this.brightness);
        buffer.putFloat(this.color.green() * this.brightness);
        buffer.putFloat(this.color.blue() * this.brightness);
        buffer.putFloat(this.radius);
    }

    @Override
    public LightTypeRegistry.LightType<?> getType() {
        return SubLevelLightType.get();
    }
}
