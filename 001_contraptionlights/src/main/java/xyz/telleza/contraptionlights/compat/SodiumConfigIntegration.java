/*
 * Registers the mod's client options on Sodium's settings screen. Each option is bound to a setter
 * and getter on the client config, and all of them share one storage handler that saves the config
 * and then reapplies the sub-level fixes. Whether an option is editable comes from two sources:
 * the live state of the mode control or the colour toggle on the screen, and install-time flags
 * that are captured once per call. The options are then gathered into groups and pages and
 * registered under the mod's own entry. If no client config exists yet, nothing is registered.
 */
package xyz.telleza.contraptionlights.compat;

import java.util.function.Function;

import net.caffeinemc.mods.sodium.api.config.ConfigEntryPoint;
import net.caffeinemc.mods.sodium.api.config.ConfigState;
import net.caffeinemc.mods.sodium.api.config.StorageEventHandler;
import net.caffeinemc.mods.sodium.api.config.structure.BooleanOptionBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.EnumOptionBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.IntegerOptionBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionGroupBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionPageBuilder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import xyz.telleza.contraptionlights.config.ContraptionLightsClientConfig;
import xyz.telleza.contraptionlights.config.ContraptionLightsConfigs;
import xyz.telleza.contraptionlights.config.LightingMode;

/**
 * Adds the mod's client options to Sodium's settings screen.
 */
public final class SodiumConfigIntegration implements ConfigEntryPoint {
  /**
   * Builds every option id and the icon path in the "contraptionlights" namespace, so the ids only
   * need to be unique within that namespace.
   */
  private static ResourceLocation id(String path) {
    return ResourceLocation.fromNamespaceAndPath("contraptionlights", path);
  }

  /**
   * MODE is both the id of the mode control and the dependency handed to the enabled providers
   * below, and readEnumOption looks the control up by this same id. Changing it in one place but
   * not the others would stop the greying from tracking the control.
   */
  private static final ResourceLocation MODE = id("mode");
  private static final ResourceLocation COLORED = id("colored_light");

  /**
   * Icon drawn untinted beside the mod's entry; see registerOwnModOptions at the end.
   */
  private static final ResourceLocation ICON = id("textures/gui/mod_icon.png");

  /**
   * Builds and registers every option in one pass; the builders are local, so nothing is kept
   * between calls.
   */
  @Override
  public void registerConfigLate(ConfigBuilder builder) {
    ContraptionLightsClientConfig cfg = ContraptionLightsConfigs.client();
    // Every binding and the save handler dereference cfg, so without a client config no option can
    // be built and the mod gets no entry on the screen.
    if (cfg == null) {
      return;
    }

    // Evaluated from Sodium's current screen state, so a control is greyed by reading the mode
    // control rather than the stored value.
    Function<ConfigState, Boolean> notOff = s -> s.readEnumOption(MODE, LightingMode.class) != LightingMode.OFF;
    // True only for LAMB, so both VEIL and OFF grey out LAMB-only options.
    Function<ConfigState, Boolean> lambOnly = s -> s.readEnumOption(MODE, LightingMode.class) == LightingMode.LAMB;
    Function<ConfigState, Boolean> veilOnly = s -> s.readEnumOption(MODE, LightingMode.class) == LightingMode.VEIL;

    // Whether what an option depends on is present, fixed for the whole session.
    boolean create = CreateCompat.isLoaded();
    // These flags are read once here and captured by the lambdas, so a control's enabled state
    // depends on the screen state only through the mode or colour control.
    boolean sable = SableCompat.isLoaded();
    boolean flywheelLight = FlywheelCompat.hasWorldLightSupport();
    boolean sableFix = SableFixCompat.isAvailable();
    // Combines an install flag with the mode. For example, with Create absent, notOffAndCreate is
    // false even in LAMB mode, so the Contraptions toggle stays grey.
    Function<ConfigState, Boolean> notOffAndCreate = s -> create && notOff.apply(s);
    Function<ConfigState, Boolean> notOffAndSable = s -> sable && notOff.apply(s);
    Function<ConfigState, Boolean> lambAndCreate = s -> create && lambOnly.apply(s);
    Function<ConfigState, Boolean> lambAndSable = s -> sable && lambOnly.apply(s);
    Function<ConfigState, Boolean> lambAndFlywheel = s -> flywheelLight && lambOnly.apply(s);
    // Ignores the screen state entirely. The fix toggles are enabled or greyed for the whole call,
    // decided only by whether the sub-level fixes are available.
    Function<ConfigState, Boolean> fixAvailable = s -> sableFix;

    // Saves the config and reapplies the sub-level fixes with the new values.
    StorageEventHandler save = () -> {
      // When the config has no specification, nothing is written, but the fixes below are still
      // reapplied.
      if (cfg.specification != null) {
        cfg.specification.save();
      }
      // Reads all three fix values fresh on every save. Any option change, even an unrelated one,
      // reapplies the fixes with whatever values are current.
      SableFixCompat.apply(
          cfg.fixSubLevelShading.get(),
          cfg.fixSubLevelSkyLight.get(),
          cfg.fixSubLevelAmbientOcclusion.get());
    };

    // The switch expression has no default branch, so it must name every LightingMode constant.
    // Adding a constant means adding a label here. This control has no enabled provider, so it is
    // always editable.
    EnumOptionBuilder<LightingMode> mode = builder.createEnumOption(MODE, LightingMode.class)
        .setName(Component.literal("Lighting mode"))
        .setTooltip(Component.literal(
            "Which backend renders the light. LAMB uses LambDynamicLights and works with"
                + " shaders. VEIL uses Veil's deferred lights and is experimental. OFF disables"
                + " client lighting."))
        .setDefaultValue(LightingMode.LAMB)
        .setElementNameProvider(m -> Component.literal(switch (m) {
          case LAMB -> "LAMB (lightmap)";
          case VEIL -> "VEIL (deferred)";
          case OFF -> "OFF";
        }))
        .setBinding(cfg.mode::set, cfg.mode::get)
        .setStorageHandler(save);

    // Shows the multiplier as a whole percentage from 0 to 200 in steps of 5. Setting 75 stores 75
    // / 100.0 = 0.75, and reading back gives round(0.75 * 100) = 75. Rounding rather than
    // truncating keeps small float error in getF from shifting the shown value down by one.
    IntegerOptionBuilder brightness = builder.createIntegerOption(id("luminance_multiplier"))
        .setName(Component.literal("Luminance multiplier"))
        .setTooltip(Component.literal("Overall brightness of the dynamic light. 1.0 is normal."))
        .setRange(0, 200, 5)
        .setDefaultValue(100)
        .setValueFormatter(v -> Component.literal(v + "%"))
        .setBinding(v -> cfg.luminanceMultiplier.set(v / 100.0), () -> Math.round(cfg.luminanceMultiplier.getF() * 100))
        .setStorageHandler(save)
        .setEnabledProvider(notOff, MODE);

    // Slider from 0 to 500 ms in steps of 10. The formatter shows 0 as "Every tick" rather than "0
    // ms". It is enabled only in LAMB mode.
    IntegerOptionBuilder updateInterval = builder.createIntegerOption(id("update_interval"))
        .setName(Component.literal("Update interval"))
        .setTooltip(Component.literal(
            "Minimum time in milliseconds between updates of the light a structure casts into the"
                + " world. 0 updates every tick."))
        .setRange(0, 500, 10)
        .setDefaultValue(0)
        .setValueFormatter(v -> v == 0 ? Component.literal("Every tick") : Component.literal(v + " ms"))
        .setBinding(cfg.updateInterval::set, cfg.updateInterval::get)
        .setStorageHandler(save)
        .setEnabledProvider(lambOnly, MODE);

    // Same range, formatting and LAMB-only gating as the interval above, but bound to a separate
    // config value for light cast onto structures.
    IntegerOptionBuilder worldUpdateInterval = builder.createIntegerOption(id("world_update_interval"))
        .setName(Component.literal("World light interval"))
        .setTooltip(Component.literal(
            "Minimum time in milliseconds between updates of the world light cast onto a structure."
                + " 0 updates every tick."))
        .setRange(0, 500, 10)
        .setDefaultValue(0)
        .setValueFormatter(v -> v == 0 ? Component.literal("Every tick") : Component.literal(v + " ms"))
        .setBinding(cfg.worldUpdateInterval::set, cfg.worldUpdateInterval::get)
        .setStorageHandler(save)
        .setEnabledProvider(lambOnly, MODE);

    // Editable only while Create is loaded and the mode is not OFF.
    BooleanOptionBuilder lightContraptions = builder.createBooleanOption(id("light_contraptions"))
        .setName(Component.literal("Contraptions"))
        .setTooltip(Component.literal("Cast light from the blocks a moving Create contraption carries."))
        .setDefaultValue(true)
        .setBinding(cfg.enableContraptionDynamicLight::set, cfg.enableContraptionDynamicLight::get)
        .setStorageHandler(save)
        .setEnabledProvider(notOffAndCreate, MODE);

    // Editable only while Sable is loaded and the mode is not OFF.
    BooleanOptionBuilder lightSubLevels = builder.createBooleanOption(id("light_sublevels"))
        .setName(Component.literal("Sub-levels"))
        .setTooltip(Component.literal(
            "Cast light from the blocks a moving Sable sub-level carries, including a carried"
                + " beacon's beam."))
        .setDefaultValue(true)
        .setBinding(cfg.enableSubLevelDynamicLight::set, cfg.enableSubLevelDynamicLight::get)
        .setStorageHandler(save)
        .setEnabledProvider(notOffAndSable, MODE);

    // Shares the Sable and not-OFF gating of the sub-level light toggle.
    BooleanOptionBuilder subLevelOcclusion = builder.createBooleanOption(id("sublevel_occlusion"))
        .setName(Component.literal("Seal closed rooms"))
        .setTooltip(Component.literal(
            "Seal off closed rooms inside a Sable sub-level. Light does not cross the walls in"
                + " either direction, so a lantern outside leaves the room dark and a lamp inside"
                + " does not shine out."))
        .setDefaultValue(true)
        .setBinding(cfg.enableSubLevelOcclusion::set, cfg.enableSubLevelOcclusion::get)
        .setStorageHandler(save)
        .setEnabledProvider(notOffAndSable, MODE);

    // Editable only in VEIL mode, with no install check. It covers contraptions and sub-levels
    // with a single toggle.
    BooleanOptionBuilder worldToStructureVeil = builder.createBooleanOption(id("world_to_structure_veil"))
        .setName(Component.literal("Contraptions and sub-levels"))
        .setTooltip(Component.literal("Light contraptions and sub-levels from nearby world light."))
        .setDefaultValue(true)
        .setBinding(cfg.enableWorldToStructureVeilLight::set, cfg.enableWorldToStructureVeilLight::get)
        .setStorageHandler(save)
        .setEnabledProvider(veilOnly, MODE);

    // Editable only in LAMB mode with Sable loaded.
    BooleanOptionBuilder worldToSubLamb = builder.createBooleanOption(id("world_to_sublevel_lamb"))
        .setName(Component.literal("Sub-levels"))
        .setTooltip(Component.literal(
            "Light Sable sub-levels from nearby world light, both moving sources and static blocks"
                + " like torches and lava."))
        .setDefaultValue(true)
        .setBinding(cfg.enableWorldToSubLevelLambLight::set, cfg.enableWorldToSubLevelLambLight::get)
        .setStorageHandler(save)
        .setEnabledProvider(lambAndSable, MODE);

    // Editable only in LAMB mode with Create loaded.
    BooleanOptionBuilder worldToContraptionLamb = builder.createBooleanOption(id("world_to_contraption_lamb"))
        .setName(Component.literal("Contraptions"))
        .setTooltip(Component.literal(
            "Light Create contraptions from nearby moving light, such as held torches and glowing"
                + " mobs."))
        .setDefaultValue(true)
        .setBinding(
            cfg.enableWorldToContraptionLambLight::set,
            cfg.enableWorldToContraptionLambLight::get)
        .setStorageHandler(save)
        .setEnabledProvider(lambAndCreate, MODE);

    // Editable only in LAMB mode when Flywheel reports world light support.
    BooleanOptionBuilder worldToFlywheelLamb = builder.createBooleanOption(id("world_to_flywheel_lamb"))
        .setName(Component.literal("Flywheel-rendered"))
        .setTooltip(Component.literal(
            "Light blocks and entities drawn by Flywheel, such as Create kinetics, from nearby"
                + " moving light."))
        .setDefaultValue(true)
        .setBinding(cfg.enableWorldToFlywheelLight::set, cfg.enableWorldToFlywheelLight::get)
        .setStorageHandler(save)
        .setEnabledProvider(lambAndFlywheel, MODE);

    // Has no enabled provider, so it stays editable in every mode, including OFF. Its id COLORED
    // is what colorOn reads to gate the colour sub-settings.
    BooleanOptionBuilder coloredLight = builder.createBooleanOption(COLORED)
        .setName(Component.literal("Coloured light"))
        .setTooltip(Component.literal(
            "Give every light-emitting block a colour, and blend those colours where lights"
                + " overlap."))
        .setDefaultValue(false)
        .setBinding(cfg.enableColoredLight::set, cfg.enableColoredLight::get)
        .setStorageHandler(save);

    // Sub-settings of the colour toggle, enabled by it and shown grey while it is off.
    Function<ConfigState, Boolean> colorOn = s -> s.readBooleanOption(COLORED);

    // Uses the same percent scaling as the luminance multiplier: 150 stores 1.5, and 1.5 reads
    // back as 150. The formatter shows 0 as "White". The option follows the colour toggle on
    // screen through the COLORED dependency.
    IntegerOptionBuilder colorIntensity = builder.createIntegerOption(id("color_intensity"))
        .setName(Component.literal("Colour intensity"))
        .setTooltip(Component.literal(
            "How far a light's colour departs from white. 1.0 is the block's own colour, lower"
                + " washes towards white, higher deepens it."))
        .setRange(0, 200, 5)
        .setDefaultValue(100)
        .setValueFormatter(v -> v == 0 ? Component.literal("White") : Component.literal(v + "%"))
        .setBinding(v -> cfg.colorIntensity.set(v / 100.0), () -> Math.round(cfg.colorIntensity.getF() * 100))
        .setStorageHandler(save)
        .setEnabledProvider(colorOn, COLORED);

    // Greyed while the colour toggle on screen is off, whatever its stored value.
    BooleanOptionBuilder colorfulCandles = builder.createBooleanOption(id("colorful_candles"))
        .setName(Component.literal("Colourful candles"))
        .setTooltip(Component.literal(
            "Dyed candles glow the colour of their wax. Off gives every candle a warm flame."))
        .setDefaultValue(true)
        .setBinding(cfg.colorfulCandles::set, cfg.colorfulCandles::get)
        .setStorageHandler(save)
        .setEnabledProvider(colorOn, COLORED);

    // Gated by the on-screen colour toggle, like the other colour sub-settings.
    BooleanOptionBuilder deriveColorFromTexture = builder.createBooleanOption(id("derive_color_from_texture"))
        .setName(Component.literal("Colour from texture"))
        .setTooltip(Component.literal(
            "Take the colour of a modded light from its texture. Off gives every light the mod has"
                + " no colour for a warm torch glow."))
        .setDefaultValue(true)
        .setBinding(cfg.deriveColorFromTexture::set, cfg.deriveColorFromTexture::get)
        .setStorageHandler(save)
        .setEnabledProvider(colorOn, COLORED);

    // Gated by the on-screen colour toggle, like the other colour sub-settings.
    BooleanOptionBuilder animatedLightColors = builder.createBooleanOption(id("animated_light_colors"))
        .setName(Component.literal("Cycling colours"))
        .setTooltip(Component.literal(
            "Let a resource pack give a block a colour that cycles, such as a rainbow lamp. Off"
                + " holds every such light at the average of its colours."))
        .setDefaultValue(true)
        .setBinding(cfg.animatedLightColors::set, cfg.animatedLightColors::get)
        .setStorageHandler(save)
        .setEnabledProvider(colorOn, COLORED);

    // Has no enabled provider, so it stays editable regardless of mode or installed mods.
    BooleanOptionBuilder statusOverlay = builder.createBooleanOption(id("status_overlay"))
        .setName(Component.literal("Status overlay"))
        .setTooltip(Component.literal(
            "Show a short message in the bottom-right corner when something needs attention."))
        .setDefaultValue(true)
        .setBinding(cfg.showStatusOverlay::set, cfg.showStatusOverlay::get)
        .setStorageHandler(save);

    // Greyed while the sub-level fixes are unavailable.
    BooleanOptionBuilder fixShading = builder.createBooleanOption(id("fix_sublevel_shading"))
        .setName(Component.literal("Sub-level shading"))
        .setTooltip(Component.literal(
            "Shade the faces of a Sable sub-level by their direction, so it is not flat and too"
                + " bright."))
        .setDefaultValue(true)
        .setBinding(cfg.fixSubLevelShading::set, cfg.fixSubLevelShading::get)
        .setStorageHandler(save)
        .setEnabledProvider(fixAvailable, MODE);

    // Uses the same fixed availability gate as the shading fix. Its value also feeds the
    // SableFixCompat.apply call in the save handler.
    BooleanOptionBuilder fixSkyLight = builder.createBooleanOption(id("fix_sublevel_skylight"))
        .setName(Component.literal("Sub-level sky light"))
        .setTooltip(Component.literal(
            "Match a Sable sub-level's sky light to the world's at its position, so a build goes"
                + " dark underground."))
        .setDefaultValue(true)
        .setBinding(cfg.fixSubLevelSkyLight::set, cfg.fixSubLevelSkyLight::get)
        .setStorageHandler(save)
        .setEnabledProvider(fixAvailable, MODE);

    // The third value that the save handler passes to SableFixCompat.apply. It is gated by the
    // same availability flag.
    BooleanOptionBuilder fixAmbientOcclusion = builder.createBooleanOption(id("fix_sublevel_ambient_occlusion"))
        .setName(Component.literal("Sub-level ambient occlusion"))
        .setTooltip(Component.literal(
            "Shade the corners and recesses of a Sable sub-level the way the shaderpack shades the"
                + " world's. Needs a shaderpack."))
        .setDefaultValue(true)
        .setBinding(cfg.fixSubLevelAmbientOcclusion::set, cfg.fixSubLevelAmbientOcclusion::get)
        .setStorageHandler(save)
        .setEnabledProvider(fixAvailable, MODE);

    // The mode control and the luminance multiplier sit together, so the multiplier's greying sits
    // next to the control that causes it.
    OptionGroupBuilder lighting = builder.createOptionGroup()
        .setName(Component.literal("Lighting"))
        .addOption(mode)
        .addOption(brightness);

    // Groups the two intervals, both of which are enabled only in LAMB mode.
    OptionGroupBuilder updateRate = builder.createOptionGroup()
        .setName(Component.literal("Update rate"))
        .addOption(updateInterval)
        .addOption(worldUpdateInterval);

    // Holds only the status overlay toggle.
    OptionGroupBuilder feedback = builder.createOptionGroup()
        .setName(Component.literal("Interface"))
        .addOption(statusOverlay);

    // Groups the world-to-structure options that need LAMB mode; each also depends on its own
    // install flag.
    OptionGroupBuilder ontoLamb = builder.createOptionGroup()
        .setName(Component.literal("LAMB"))
        .addOption(worldToContraptionLamb)
        .addOption(worldToSubLamb)
        .addOption(worldToFlywheelLamb);

    // Holds the single VEIL-only world-to-structure toggle.
    OptionGroupBuilder ontoVeil = builder.createOptionGroup()
        .setName(Component.literal("VEIL"))
        .addOption(worldToStructureVeil);

    // The first page, built from the three groups above.
    OptionPageBuilder general = builder.createOptionPage()
        .setName(Component.literal("General"))
        .addOptionGroup(lighting)
        .addOptionGroup(updateRate)
        .addOptionGroup(feedback);

    // Adds its options straight to the page without a group.
    OptionPageBuilder lightFrom = builder.createOptionPage()
        .setName(Component.literal("Light from structures"))
        .addOption(lightContraptions)
        .addOption(lightSubLevels)
        .addOption(subLevelOcclusion);

    // Splits light onto structures by backend: the LAMB group first, then VEIL.
    OptionPageBuilder lightOnto = builder.createOptionPage()
        .setName(Component.literal("Light onto structures"))
        .addOptionGroup(ontoLamb)
        .addOptionGroup(ontoVeil);

    // The colour toggle comes first, followed by the four sub-settings it gates.
    OptionPageBuilder coloured = builder.createOptionPage()
        .setName(Component.literal("Coloured light"))
        .addOption(coloredLight)
        .addOption(colorIntensity)
        .addOption(colorfulCandles)
        .addOption(deriveColorFromTexture)
        .addOption(animatedLightColors);

    // Holds the three sub-level fix toggles, all gated by fixAvailable.
    OptionPageBuilder irisFixes = builder.createOptionPage()
        .setName(Component.literal("Iris fixes"))
        .addOption(fixShading)
        .addOption(fixSkyLight)
        .addOption(fixAmbientOcclusion);

    // Registers everything under the mod's own entry, adding the five pages in the order listed
    // here.
    builder.registerOwnModOptions()
        .setName("Contraption Lights")
        .setNonTintedIcon(ICON)
        .addPage(general)
        .addPage(lightFrom)
        .addPage(lightOnto)
        .addPage(coloured)
        .addPage(irisFixes);
  }
}
