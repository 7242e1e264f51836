// Stand-in for Veil's PointLightData: only the members this project calls.
package foundry.veil.api.client.render.light.data;

import foundry.veil.api.client.registry.LightTypeRegistry;
import foundry.veil.api.client.render.CullFrustum;
import foundry.veil.api.client.render.light.DDALightData;

import org.joml.Vector3d;

public class PointLightData extends LightData implements DDALightData {
    private final Vector3d position = new Vector3d();
    private float radius = 1.0F;
    private boolean occlusionEnabled;

    public Vector3d getPosition() {
        return this.position;
    }

    public PointLightData setPosition(double x, double y, double z) {
        this.position.set(x, y, z);
        this.markDirty();
        return this;
    }

    public float getRadius() {
        return this.radius;
    }

    public PointLightData setRadius(float radius) {
        this.radius = radius;
        this.markDirty();
        return this;
    }

    @Override
    public boolean isOcclusionEnabled() {
        return this.occlusionEnabled;
    }

    public PointLightData setOcclusionEnabled(boolean occlusionEnabled) {
        this.occlusionEnabled = occlusionEnabled;
        this.markDirty();
        return this;
    }

    @Override
    public boolean isVisible(CullFrustum frustum) {
        return frustum.testSphere(this.position, this.radius);
    }

    @Override
    public LightTypeRegistry.LightType<?> getType() {
        return LightTypeRegistry.POINT;
    }
}
