// Stand-in for Veil's LightData: only the members this project calls.
package foundry.veil.api.client.render.light.data;

import foundry.veil.api.client.registry.LightTypeRegistry;
import foundry.veil.api.client.render.CullFrustum;

public abstract class LightData {
    protected Color color = new Color(1.0F, 1.0F, 1.0F);
    protected float brightness = 1.0F;
    private boolean dirty;

    public abstract LightTypeRegistry.LightType<?> getType();

    public abstract boolean isVisible(CullFrustum frustum);

    public Color getColor() {
        return this.color;
    }

    public LightData setColor(float red, float green, float blue) {
        this.color = new Color(red, green, blue);
        this.markDirty();
        return this;
    }

    public float getBrightness() {
        return this.brightness;
    }

    public LightData setBrightness(float brightness) {
        this.brightness = brightness;
        this.markDirty();
        return this;
    }

    public void markDirty() {
        this.dirty = true;
    }

    public boolean isDirty() {
        return this.dirty;
    }

    public record Color(float red, float green, float blue) {
    }
}
