// Stand-in for Veil's LightRenderer: only the members this project calls. It keeps the lights it is given.
package foundry.veil.api.client.render.light.renderer;

import foundry.veil.api.client.render.light.data.LightData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LightRenderer {
    private final List<LightRenderHandle<?>> lights = new ArrayList<>();

    public <T extends LightData> LightRenderHandle<T> addLight(T light) {
        Handle<T> handle = new Handle<>(light);
        this.lights.add(handle);
        return handle;
    }

    /** The lights currently held, in the order they were added. */
    public List<LightRenderHandle<?>> getLights() {
        return Collections.unmodifiableList(this.lights);
    }

    private final class Handle<T extends LightData> implements LightRenderHandle<T> {
        private final T data;
        private boolean valid = true;

        private Handle(T data) {
            this.data = data;
        }

        @Override
        public T getLightData() {
            return this.data;
        }

        @Override
        public void markDirty() {
            this.data.markDirty();
        }

        @Override
        public boolean isValid() {
            return this.valid;
        }

        @Override
        public void free() {
            this.valid = false;
            LightRenderer.this.lights.remove(this);
        }
    }
}
