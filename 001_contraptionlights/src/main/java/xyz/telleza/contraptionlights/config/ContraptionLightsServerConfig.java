package xyz.telleza.contraptionlights.config;

/**
 * No category() call, so all values register at the top level of the file.
 */
public class ContraptionLightsServerConfig extends ConfigBase {

	@Override
	public String getName() {
		return "contraption lights server";
	}

	public final ConfigBool enableContraptionLightBlock;
	public final ConfigBool enableSubLevelLightBlock;
	public final ConfigInt minLightBlockEmission;

	public ContraptionLightsServerConfig() {
		enableContraptionLightBlock = b(false, "enableContraptionLightBlock",
			Comments.enableContraptionLightBlock);
		enableSubLevelLightBlock = b(false, "enableSubLevelLightBlock",
			Comments.enableSubLevelLightBlock);
		// Range 0 to 15, default 1.
		minLightBlockEmission = i(1, 0, 15, "minLightBlockEmission",
			Comments.minLightBlockEmission);
	}

	public static class Comments {
		public static final String enableContraptionLightBlock =
			"Place real light blocks as a Create contraption moves, so every player sees the light.";
		public static final String enableSubLevelLightBlock =
			"Place real light blocks as a Sable sub-level moves, so every player sees the light.";
		public static final String minLightBlockEmission =
			"Only place a light block for sources at least this bright.";
	}

}
