package xyz.telleza.contraptionlights.veil.world;

import foundry.veil.api.client.registry.LightTypeRegistry;
import foundry.veil.api.client.render.CullFrustum;
import foundry.veil.api.client.render.light.DDALightData;
import foundry.veil.api.client.render.light.InstancedLightData;
import foundry.veil.api.client.render.light.data.LightData;

import java.nio.ByteBuffer;

import org.joml.Vector3d;

/**
 * A Veil point light placed in the world around moving structures. It is driven by
 * {@link WorldVeilLighting} and rendered by {@link WorldLightRenderer}, which occludes it with the
 * voxel grid so the light stops at walls.
 */
public class WorldLightData extends LightData implements InstancedLightData, DDALightData {

    /**
     * Bytes per light instance: 3 floats position, 3 floats colour, 1 float radius, 7 * 4 = 28.
     * This must match store() and the attribute offsets in WorldLightRenderer.
     */
    public static final int SIZE = 28;

    private final Vector3d position = new Vector3d();
    private float radius = 1.0F;

    public WorldLightData() {
        this.setColor(1.0F, 1.0F, 1.0F);
    }

    public Vector3d getPosition() {
        return this.position;
    }

    public WorldLightData setPosition(double x, double y, double z) {
        this.position.set(x, y, z);
        this.markDirty();
        return this;
    }

    public float getRadius() {
        return this.radius;
    }

    public WorldLightData setRadius(float radius) {
        this.radius = radius;
        this.markDirty();
        return this;
    }

    // Claim DDA occluder support so Veil binds the occluder resources for this light.
    @Override
    public boolean isOcclusionEnabled() {
        return true;
    }

    @Override
    public boolean isVisible(CullFrustum frustum) {
        // Pad the culling sphere a little.
        return frustum.testSphere(this.position, this.radius * 1.4F);
    }

    @Override
    public void store(ByteBuffer buffer) {
        // getf writes at an absolute index and leaves the buffer position alone, so the next line
        // has to skip the 12 position bytes by hand.
        this.position.getf(buffer.position(), buffer);
        buffer.position(buffer.position() + Float.BYTES * 3);
        // Brightness is folded into the colour and has no slot of its own. For example, red 1.0 at
        // brightness 0.5 is stored as 0.5.
        buffer.putFloat(this.color.red() * this.brightness);
        buffer.putFloat(this.color.green() * this.brightness);
        buffer.putFloat(this.color.blue() * this.brightness);
        buffer.putFloat(this.radius);
    }

    @Override
    public LightTypeRegistry.LightType<?> getType() {
        return WorldLightType.get();
    }
}
