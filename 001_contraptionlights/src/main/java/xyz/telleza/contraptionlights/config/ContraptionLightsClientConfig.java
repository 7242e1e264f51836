/*
 * Declares the client settings in five sections, in constructor order: general,
 * lightFromStructures, lightOntoStructures, coloredLight and sableIrisFixes. On load and on reload
 * it checks the selected mode against the installed backends, passes the three Sable fix flags on,
 * and refreshes the colour feature. The public is* queries combine the mode, whether that mode's
 * backend is loaded, and a per-feature toggle, so most toggles do nothing unless their backend is
 * active. Two private fields keep the backend warnings from repeating on every reload.
 */
package xyz.telleza.contraptionlights.config;

import xyz.telleza.contraptionlights.ContraptionLights;
import xyz.telleza.contraptionlights.StatusNotices;
import xyz.telleza.contraptionlights.compat.FlywheelCompat;
import xyz.telleza.contraptionlights.compat.LambCompat;
import xyz.telleza.contraptionlights.compat.SableCompat;
import xyz.telleza.contraptionlights.compat.SableFixCompat;
import xyz.telleza.contraptionlights.compat.VeilCompat;
import xyz.telleza.contraptionlights.light.color.ColorLightFeature;

public class ContraptionLightsClientConfig extends ConfigBase {

	/**
	 * Name of the backend last warned about as missing, or null while the selected backend is
	 * present; a different name triggers a new warning.
	 */
	private String reportedMissingBackend;
	/**
	 * Set once the VEIL-under-Iris warning has been logged, and cleared when that condition ends,
	 * so it can warn again later.
	 */
	private boolean reportedVeilUnderIris;
	public final ConfigEnum<LightingMode> mode;

	/**
	 * Range 0 to 2, default 1; stored as a Double.
	 */
	public final ConfigFloat luminanceMultiplier;
	/**
	 * Milliseconds, 0 to 500, for light cast by a structure.
	 */
	public final ConfigInt updateInterval;
	/**
	 * Milliseconds, 0 to 500, for world light cast onto a structure.
	 */
	public final ConfigInt worldUpdateInterval;
	public final ConfigBool showStatusOverlay;

	public final ConfigBool enableContraptionDynamicLight;
	public final ConfigBool enableSubLevelDynamicLight;
	public final ConfigBool enableSubLevelOcclusion;
	public final ConfigBool enableWorldWallOcclusion;

	public final ConfigBool enableWorldToContraptionLambLight;
	public final ConfigBool enableWorldToSubLevelLambLight;
	public final ConfigBool enableWorldToFlywheelLight;
	public final ConfigBool enableWorldToStructureVeilLight;

	public final ConfigBool enableColoredLight;
	public final ConfigFloat colorIntensity;
	public final ConfigBool colorfulCandles;
	public final ConfigBool deriveColorFromTexture;
	public final ConfigBool animatedLightColors;

	public final ConfigBool fixSubLevelShading;
	public final ConfigBool fixSubLevelSkyLight;
	public final ConfigBool fixSubLevelAmbientOcclusion;

	@Override
	public String getName() {
		return "contraption lights client";
	}

	/**
	 * Every field is final and must be set here. Order matters because registerAll() replays it:
	 * each category() call closes the previous section, so moving a line moves the setting to
	 * another section.
	 */
	public ContraptionLightsClientConfig() {
		category("general");
		// Defaults to LAMB even when LambDynamicLights is not installed; validateMode() reports
		// that case and leaves the value alone.
		mode = e(LightingMode.LAMB, "mode", Comments.mode);
		luminanceMultiplier = f(1, 0, 2, "luminanceMultiplier", Comments.luminanceMultiplier);
		updateInterval = i(0, 0, 500, "updateInterval", Comments.updateInterval);
		worldUpdateInterval = i(0, 0, 500, "worldUpdateInterval", Comments.worldUpdateInterval);
		showStatusOverlay = b(true, "showStatusOverlay", Comments.showStatusOverlay);

		category("lightFromStructures", Comments.categoryLightFromStructures);
		enableContraptionDynamicLight = b(true, "enableContraptionDynamicLight", Comments.enableContraptionDynamicLight);
		enableSubLevelDynamicLight = b(true, "enableSubLevelDynamicLight", Comments.enableSubLevelDynamicLight);
		enableSubLevelOcclusion = b(true, "enableSubLevelOcclusion", Comments.enableSubLevelOcclusion);
		enableWorldWallOcclusion = b(true, "enableWorldWallOcclusion", Comments.enableWorldWallOcclusion);

		category("lightOntoStructures", Comments.categoryLightOntoStructures);
		enableWorldToContraptionLambLight = b(true, "enableWorldToContraptionLambLight",
			Comments.enableWorldToContraptionLambLight);
		enableWorldToSubLevelLambLight = b(true, "enableWorldToSubLevelLambLight",
			Comments.enableWorldToSubLevelLambLight);
		enableWorldToFlywheelLight = b(true, "enableWorldToFlywheelLight", Comments.enableWorldToFlywheelLight);
		enableWorldToStructureVeilLight = b(true, "enableWorldToStructureVeilLight",
			Comments.enableWorldToStructureVeilLight);

		category("coloredLight", Comments.categoryColoredLight);
		// The only feature toggle that defaults to off; the other coloured-light settings apply
		// only once it is enabled.
		enableColoredLight = b(false, "enableColoredLight", Comments.enableColoredLight);
		colorIntensity = f(1, 0, 2, "colorIntensity", Comments.colorIntensity);
		colorfulCandles = b(true, "colorfulCandles", Comments.colorfulCandles);
		deriveColorFromTexture = b(true, "deriveColorFromTexture", Comments.deriveColorFromTexture);
		animatedLightColors = b(true, "animatedLightColors", Comments.animatedLightColors);

		category("sableIrisFixes", Comments.categorySableIrisFixes);
		fixSubLevelShading = b(true, "fixSubLevelShading", Comments.fixSubLevelShading);
		fixSubLevelSkyLight = b(true, "fixSubLevelSkyLight", Comments.fixSubLevelSkyLight);
		fixSubLevelAmbientOcclusion =
			b(true, "fixSubLevelAmbientOcclusion", Comments.fixSubLevelAmbientOcclusion);
	}

	/**
	 * Runs the same three steps as onReload(): mode check, Sable fixes, colour refresh.
	 */
	@Override
	public void onLoad() {
		validateMode();
		applySableFixes();
		ColorLightFeature.refresh();
	}

	@Override
	public void onReload() {
		validateMode();
		applySableFixes();
		ColorLightFeature.refresh();
	}

	/**
	 * Arguments are positional (shading, sky light, ambient occlusion), so swapping them swaps
	 * which setting drives which fix.
	 */
	private void applySableFixes() {
		SableFixCompat.apply(
			fixSubLevelShading.get(),
			fixSubLevelSkyLight.get(),
			fixSubLevelAmbientOcclusion.get()
		);
	}

	/** The missing backend for the selected mode, or null if its backend is present. */
	private String missingBackend() {
		// OFF never reports a missing backend. The returned name is both the text of the warning
		// and the key validateMode() compares to avoid repeats.
		LightingMode selected = mode.get();
		if (selected == LightingMode.LAMB && !LambCompat.isLoaded())
			return "LambDynamicLights";
		if (selected == LightingMode.VEIL && !VeilCompat.isLoaded())
			return "Veil";
		return null;
	}

	/** True when VEIL is selected but Iris turns Veil's lighting off. */
	private boolean veilBlockedByIris() {
		return mode.get() == LightingMode.VEIL && VeilCompat.isBlockedByIris();
	}

	/**
	 * Warns the player through StatusNotices when no backend is installed, the selected backend
	 * is missing, or Iris blocks the VEIL mode.
	 */
	public void reportSetupState() {
		// Checks run in order and stop at the first warning. Example: with neither backend
		// installed and mode VEIL, only the "no backend" notice appears, not the VEIL-specific
		// ones.
		try {
			if (!LambCompat.isLoaded() && !VeilCompat.isLoaded()) {
				StatusNotices.warn("No lighting backend installed. Install LambDynamicLights or Veil, then pick it with the \"mode\" setting.");
				return;
			}

			String missing = missingBackend();
			if (missing != null) {
				StatusNotices.warn("Lighting mode " + mode.get() + " needs " + missing
					+ ", which is not installed, so nothing is lit. Pick an installed backend with the \"mode\" setting.");
				return;
			}

			if (veilBlockedByIris()) {
				StatusNotices.warn("Lighting mode VEIL does nothing while Iris is installed, which turns Veil's lighting off. Switch the \"mode\" setting to LAMB.");
			}
		} catch (Throwable ignored) {
			// Status notices are best effort.
		}
	}

	/**
	 * Reports a configured backend that is absent, or VEIL blocked by Iris, once per condition.
	 * The user's saved mode is left untouched.
	 */
	private synchronized void validateMode() {
		// Synchronized so the two report flags are read and updated together. Example: LAMB
		// without LambDynamicLights logs once and stores "LambDynamicLights". A reload in the same
		// state returns silently. Switching to VEIL without Veil gives "Veil", which differs, so
		// it logs again.
		String missing = missingBackend();
		if (missing != null) {
			if (!missing.equals(reportedMissingBackend)) {
				reportedMissingBackend = missing;
				ContraptionLights.LOGGER.warn(
					"Client lighting mode is {} but {} is not installed, so nothing is lit. Install it, or select a mode whose backend is installed. The mode setting is left as-is.",
					mode.get(), missing);
				// Also shows the player notice, which re-runs every check and may report "no
				// backend" instead of this particular backend.
				reportSetupState();
			}
			// Skips the Iris check while a backend is missing; the flag for it is left as it was.
			return;
		}
		// Cleared so that losing the same backend again later is reported again.
		reportedMissingBackend = null;

		// Resetting here means selecting VEIL under Iris again after leaving it produces a fresh
		// warning.
		if (!veilBlockedByIris()) {
			reportedVeilUnderIris = false;
			return;
		}
		if (reportedVeilUnderIris)
			return;

		reportedVeilUnderIris = true;
		ContraptionLights.LOGGER.warn(
			"Client lighting mode is VEIL but Iris is installed, which turns Veil's lighting off, so nothing is lit. Select LAMB instead. The mode setting is left as-is.");
		reportSetupState();
	}

	public int getUpdateInterval() {
		return updateInterval.get();
	}

	public int getWorldUpdateInterval() {
		return worldUpdateInterval.get();
	}

	/**
	 * Selecting LAMB without the mod makes this false, which turns off every Lamb query below
	 * whatever their toggles say.
	 */
	private boolean lambActive() {
		return mode.get() == LightingMode.LAMB && LambCompat.isLoaded();
	}

	private boolean veilActive() {
		return mode.get() == LightingMode.VEIL && VeilCompat.isLoaded();
	}

	public boolean isLambContraption() {
		return lambActive() && enableContraptionDynamicLight.get();
	}

	public boolean isLambSubLevel() {
		return lambActive() && enableSubLevelDynamicLight.get();
	}

	/** True when sub-level light sealing is on and Sable is loaded. */
	public boolean isSubLevelOcclusion() {
		// Independent of the mode, so it can be true even when mode is OFF.
		return SableCompat.isLoaded() && enableSubLevelOcclusion.get();
	}

	/** True when solid world blocks stop dynamic light. */
	public boolean isWorldWallOcclusion() {
		// Depends on neither the mode nor any loaded mod.
		return enableWorldWallOcclusion.get();
	}

	public boolean isVeilContraption() {
		return veilActive() && enableContraptionDynamicLight.get();
	}

	public boolean isVeilSubLevel() {
		return veilActive() && enableSubLevelDynamicLight.get();
	}

	public boolean isVeilWorldToStructure() {
		return veilActive() && enableWorldToStructureVeilLight.get();
	}

	public boolean isLambWorldToSubLevel() {
		return lambActive() && enableWorldToSubLevelLambLight.get();
	}

	public boolean isLambWorldToContraption() {
		return lambActive() && enableWorldToContraptionLambLight.get();
	}

	public boolean isLambWorldToFlywheel() {
		// All three must hold: Lamb active, Flywheel world-light support present, and the toggle
		// on.
		return lambActive() && FlywheelCompat.hasWorldLightSupport() && enableWorldToFlywheelLight.get();
	}

	// Aliases for the LambDynamicLights world-to-structure checks.
	public boolean isExternalToSubLevel() {
		return isLambWorldToSubLevel();
	}

	public boolean isExternalToContraption() {
		// True if either the contraption path or the Flywheel path is on.
		return isLambWorldToContraption() || isLambWorldToFlywheel();
	}

	/**
	 * Texts passed as the comment arguments in the constructor; they become the comments written
	 * with each setting and section.
	 */
	public static class Comments {
		public static final String categoryLightFromStructures =
			"Light cast into the world by a moving structure's own blocks.";
		public static final String categoryLightOntoStructures =
			"Light cast onto a moving structure by nearby world sources.";

		public static final String categoryColoredLight =
			"Light takes the colour of the block it comes from.";

		public static final String categorySableIrisFixes =
			"Fixes for how Sable sub-levels look under Iris. Need Sable, Iris and Veil installed.";

		public static final String mode =
			"Which backend renders the light. LAMB uses LambDynamicLights and works with shaders. VEIL uses Veil's deferred lights and is experimental. OFF disables client lighting.";

		public static final String enableContraptionDynamicLight =
			"Cast light from the blocks a moving Create contraption carries.";
		public static final String enableSubLevelDynamicLight =
			"Cast light from the blocks a moving Sable sub-level carries, including a carried beacon's beam.";
		public static final String enableSubLevelOcclusion =
			"Seal off closed rooms inside a Sable sub-level. Light does not cross the walls in either direction, so a lantern outside leaves the room dark and a lamp inside does not shine out.";
		public static final String enableWorldWallOcclusion =
			"Stop dynamic light at solid world walls, so it goes around them instead of through.";

		public static final String enableWorldToStructureVeilLight =
			"Light contraptions and sub-levels from nearby world light.";
		public static final String enableWorldToSubLevelLambLight =
			"Light Sable sub-levels from nearby world light, both moving sources and static blocks like torches and lava.";
		public static final String enableWorldToContraptionLambLight =
			"Light Create contraptions from nearby moving light, such as held torches and glowing mobs.";
		public static final String enableWorldToFlywheelLight =
			"Light blocks and entities drawn by Flywheel, such as Create kinetics, from nearby moving light.";

		public static final String enableColoredLight =
			"Give every light-emitting block a colour, and blend those colours where lights overlap.";
		public static final String colorIntensity =
			"How far a light's colour departs from white. 1.0 is the block's own colour, lower washes towards white, higher deepens it.";
		public static final String colorfulCandles =
			"Dyed candles glow the colour of their wax. Off gives every candle a warm flame.";
		public static final String deriveColorFromTexture =
			"Take the colour of a modded light from its texture. Off gives every light the mod has no colour for a warm torch glow.";
		public static final String animatedLightColors =
			"Let a resource pack give a block a colour that cycles, such as a rainbow lamp. Off holds every such light at the average of its colours.";

		public static final String fixSubLevelShading =
			"Shade the faces of a Sable sub-level by their direction, so it is not flat and too bright.";
		public static final String fixSubLevelSkyLight =
			"Match a Sable sub-level's sky light to the world's at its position, so a build goes dark underground.";
		public static final String fixSubLevelAmbientOcclusion =
			"Shade the corners and recesses of a Sable sub-level the way the shaderpack shades the world's. Needs a shaderpack.";

		public static final String luminanceMultiplier =
			"Overall brightness of the dynamic light. 1.0 is normal.";
		public static final String updateInterval =
			"Minimum time in milliseconds between updates of the light a structure casts into the world. 0 updates every tick.";
		public static final String worldUpdateInterval =
			"Minimum time in milliseconds between updates of the world light cast onto a structure. 0 updates every tick.";
		public static final String showStatusOverlay =
			"Show a short message in the bottom-right corner when something needs attention.";
	}

}
