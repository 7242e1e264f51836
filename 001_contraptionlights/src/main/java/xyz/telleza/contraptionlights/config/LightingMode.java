package xyz.telleza.contraptionlights.config;

/** Which client lighting backend is active. */
public enum LightingMode {
	/** No client-side dynamic light. */
	OFF,
	/** Dynamic light through LambDynamicLights. Works with shaderpacks. */
	LAMB,
	/** Dynamic light through Veil's deferred lights. Experimental. */
	VEIL
}
