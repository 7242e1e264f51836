// Stand-in for Veil's InstancedLightData: only the members this project calls.
package foundry.veil.api.client.render.light;

import java.nio.ByteBuffer;

public interface InstancedLightData {
    void store(ByteBuffer buffer);
}
