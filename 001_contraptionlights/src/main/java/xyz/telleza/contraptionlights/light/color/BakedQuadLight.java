/*
 * Merges a baked quad's per-vertex lightmap ints into computed light, and strips bits from a
 * packed quad light when some vertex's low byte reaches the quad's.
 */
package xyz.telleza.contraptionlights.light.color;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.neoforged.neoforge.client.model.IQuadTransformer;

public final class BakedQuadLight {
	private BakedQuadLight() {
	}

	/**
	 * Edits the caller's array in place, stopping at four vertices, the array length or the end of
	 * the vertex data.
	 */
	public static int[] mergeVertices(int[] light, BakedQuad quad) {
		final var vertices = quad.getVertices();
		for (int k = 0; k < light.length && k < 4; k++) {
			final var i = k * IQuadTransformer.STRIDE + IQuadTransformer.UV2;
			if (i >= vertices.length) {
				break;
			}
			light[k] = ColorLightPayload.mergeBaked(light[k], vertices[i]);
		}
		return light;
	}

	public static int yieldQuad(int quadLight, BakedQuad quad) {
		if ((quadLight & ColorLightPayload.MASK) == 0) {
			return quadLight;
		}
		final var vertices = quad.getVertices();
		for (int k = 0; k < 4; k++) {
			final var i = k * IQuadTransformer.STRIDE + IQuadTransformer.UV2;
			// Any nonzero vertex lightmap whose low byte is at least the quad's makes the result
			// keep only the bits in 0x80FF80FF.
			if (i < vertices.length && vertices[i] != 0 && (vertices[i] & 0xFF) >= (quadLight & 0xFF)) {
				return quadLight & 0x80FF80FF;
			}
		}
		return quadLight;
	}
}
