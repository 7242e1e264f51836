/*
 * Declares the server settings that control placing real light blocks as Create contraptions and
 * Sable sub-levels move. No category() is called, so all five values register at the root level in
 * declaration order.
 */
package xyz.telleza.contraptionlights.config;

public class ContraptionLightsServerConfig extends ConfigBase {

	@Override
	public String getName() {
		return "contraption lights server";
	}

	public final ConfigBool enableContraptionLightBlock;
	public final ConfigBool enableSubLevelLightBlock;
	public final ConfigInt minLightBlockEmission;
	public final ConfigInt lightBlockMergeTolerance;
	public final ConfigInt maxLightBlockChangesPerTick;

	/**
	 * Both placement toggles default to off. The emission and tolerance values range over light
	 * levels 0 to 15.
	 */
	public ContraptionLightsServerConfig() {
		enableContraptionLightBlock = b(false, "enableContraptionLightBlock",
			Comments.enableContraptionLightBlock);
		enableSubLevelLightBlock = b(false, "enableSubLevelLightBlock",
			Comments.enableSubLevelLightBlock);
		// Default 1, so sources of brightness 0 are left out.
		minLightBlockEmission = i(1, 0, 15, "minLightBlockEmission",
			Comments.minLightBlockEmission);
		lightBlockMergeTolerance = i(1, 0, 15, "lightBlockMergeTolerance",
			Comments.lightBlockMergeTolerance);
		// 0 means no limit.
		maxLightBlockChangesPerTick = i(256, 0, 65536, "maxLightBlockChangesPerTick",
			Comments.maxLightBlockChangesPerTick);
	}

	/**
	 * Texts passed as comments into the constructor's b and i calls.
	 */
	public static class Comments {
		public static final String enableContraptionLightBlock =
			"Place real light blocks as a Create contraption moves, so every player sees the light.";
		public static final String enableSubLevelLightBlock =
			"Place real light blocks as a Sable sub-level moves, so every player sees the light.";
		public static final String minLightBlockEmission =
			"Only place a light block for sources at least this bright.";
		public static final String lightBlockMergeTolerance =
			"Drop a light block when a brighter one nearby covers it within this many levels of loss.";
		public static final String maxLightBlockChangesPerTick =
			"Most light blocks placed or removed per tick in a level; 0 for no limit.";
	}

}
