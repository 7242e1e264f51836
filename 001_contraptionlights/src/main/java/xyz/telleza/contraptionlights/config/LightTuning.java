package xyz.telleza.contraptionlights.config;

/**
 * Caches light settings read from the client config.
 */
public final class LightTuning {
	/**
	 * Volatile so a refresh is visible to other threads; stays 1 until a refresh succeeds.
	 */
	private static volatile double luminanceMultiplier = 1;

	private LightTuning() {
	}

	/** Re-reads the cached settings from the loaded client config. */
	public static void refresh() {
		ContraptionLightsClientConfig c = ContraptionLightsConfigs.client();
		// Without a client config the previous value is kept.
		if (c == null)
			return;
		// get() throws before registration; the old value is then kept.
		try {
			luminanceMultiplier = c.luminanceMultiplier.get();
		} catch (Throwable ignored) {
		}
	}

	public static double luminanceMultiplier() {
		return luminanceMultiplier;
	}
}
