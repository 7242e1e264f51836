package xyz.telleza.contraptionlights.light.color;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

import org.jetbrains.annotations.Nullable;

import xyz.telleza.contraptionlights.ContraptionLights;
import xyz.telleza.contraptionlights.StatusNotices;

/**
 * Light colours read on the client from the JSON files under {@code contraptionlights/light_colors}. Each file
 * holds a {@code values} array and may list {@code required_mods}; a file whose mods are not all loaded is skipped.
 * An entry names exactly one target ({@code block}, {@code behavior}, {@code entity}, {@code item} or
 * {@code special}) and a {@code color}: "warm", "white", {@code #RRGGBB}, {@code #RGB}, "rainbow", or an object with
 * a {@code cycle} array of colours and an optional {@code period} in ticks.
 *
 * <pre>{@code
 * "values": [
 *   { "block": "minecraft:torch", "color": "warm" },
 *   { "block": "#minecraft:candles", "color": "#FF6B1A", "state": { "lit": "true" } },
 *   { "behavior": "*", "color": "white" },
 *   { "entity": "minecraft:blaze", "color": { "cycle": ["#FFD65A", "#FF912C"], "period": 6 } },
 *   { "item": "minecraft:sea_lantern", "color": "white", "emission": 15 },
 *   { "special": "burning", "color": "#FF6A00" }
 * ]
 * }</pre>
 *
 * Matches are ranked by specificity, then {@code priority}, then the entry read last.
 */
@EventBusSubscriber(modid = "contraptionlights", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class LightColorDefinitions {
    public static final String DIRECTORY = "contraptionlights/light_colors";

    private static final String CONDITION_COLORFUL_CANDLES = "colorful_candles";
    private static final String SPECIAL_BURNING = "burning";

    /**
     * These tables are empty until the first reload and afterwards are only ever replaced whole by
     * Loader.apply.
     */
    private static volatile Map<ResourceLocation, List<Entry>> byBlock = Map.of();
    private static volatile List<Entry> tagged = List.of();
    private static volatile List<BehaviorEntry> behaviors = List.of();
    private static volatile Map<ResourceLocation, List<EntityEntry>> byEntity = Map.of();
    private static volatile List<EntityEntry> entityTagged = List.of();
    private static volatile Map<ResourceLocation, List<ItemEntry>> byItem = Map.of();
    private static volatile List<ItemEntry> itemTagged = List.of();
    private static volatile @Nullable EntityEntry burning;

    private LightColorDefinitions() {}

    /** One contested match: which is more specific, then which has the higher priority, then which was read last. */
    public interface Ranked {
        int priority();

        int specificity();

        int order();
    }

    /**
     * One colour for a block, a block state, or every block a tag names.
     *
     * @param color the flat colour, or null when the entry takes its colour from {@code texture}
     * @param texture the texture the colour is taken from, or null
     * @param state the blockstate values this applies to, or null for every state of the block
     * @param tag the block tag this applies to, or null for one specific block
     * @param condition an optional gate, currently just {@code colorful_candles}, or null for always
     * @param animated a {@link AnimatedLightColor} slot carrying the light, 0 for a static {@link #color}
     * @param priority breaks a draw between entries of equal specificity, 0 by default
     */
    public record Entry(
            @Nullable float[] color,
            @Nullable ResourceLocation texture,
            @Nullable Map<String, String> state,
            @Nullable TagKey<Block> tag,
            @Nullable String condition,
            int animated,
            int priority,
            int specificity,
            int order) implements Ranked {
        /**
         * The condition is checked on each resolve rather than at load, so it follows the current
         * setting of ColorLightFeature.colorfulCandles.
         */
        boolean allowed() {
            return condition == null
                    || (CONDITION_COLORFUL_CANDLES.equals(condition) && ColorLightFeature.colorfulCandles());
        }
    }

    /** One colour for an entity type, or for every entity type a tag names. */
    public record EntityEntry(
            float[] color,
            int animated,
            @Nullable TagKey<EntityType<?>> tag,
            int priority,
            int specificity,
            int order) implements Ranked {}

    /** One colour for an item or item tag; {@code emission} is its light level, 1 to 15. */
    public record ItemEntry(
            float[] color,
            int animated,
            int emission,
            @Nullable TagKey<Item> tag,
            int priority,
            int specificity,
            int order) implements Ranked {}

    /** The emission an item entry gets when it names none. */
    private static final int DEFAULT_ITEM_EMISSION = 8;

    /** One colour for a behaviour, named by its fully qualified class, or for every behaviour. */
    public record BehaviorEntry(float[] color, @Nullable String className, int animated, int priority, int specificity, int order)
            implements Ranked {
        /** The behaviour class name, or null to reach every behaviour (the {@code "behavior": "*"} form). */
        public @Nullable String className() {
            return className;
        }
    }

    @SubscribeEvent
    public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener(new Loader());
    }

    /**
     * The colour for a behaviour class: an entry naming the class beats a {@code "*"} entry. The animated colour
     * is returned when the entry has a valid slot. Null when no entry applies.
     */
    public static float @Nullable [] resolveBehavior(String className) {
        BehaviorEntry best = null;
        for (BehaviorEntry entry : behaviors) {
            // A null class name is the "*" form and matches every class. Any other entry must name
            // exactly this class.
            if (entry.className() != null && !entry.className().equals(className)) continue;
            best = better(best, entry);
        }
        if (best == null) return null;
        // The static colour stands in whenever the slot is not valid, including 0 when no slot was
        // free.
        return AnimatedLightColor.valid(best.animated()) ? AnimatedLightColor.color(best.animated()) : best.color();
    }

    /** The best entry for an entity type: the bare type id beats a tag. Null when there is no entry. */
    public static @Nullable EntityEntry resolveEntity(EntityType<?> type) {
        EntityEntry best = null;
        for (EntityEntry entry : byEntity.getOrDefault(BuiltInRegistries.ENTITY_TYPE.getKey(type), List.of())) {
            best = better(best, entry);
        }
        // Holder lookups are only made when some tag entry exists, so an empty tag list costs
        // nothing beyond the id lookup.
        if (!entityTagged.isEmpty()) {
            var holder = BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(type);
            for (EntityEntry entry : entityTagged) {
                if (holder.is(entry.tag())) best = better(best, entry);
            }
        }
        return best;
    }

    /** The best entry for an item: the id beats a tag, and a priority breaks a draw. Null when there is no entry. */
    public static @Nullable ItemEntry resolveItem(Item item) {
        ItemEntry best = null;
        for (ItemEntry entry : byItem.getOrDefault(BuiltInRegistries.ITEM.getKey(item), List.of())) {
            best = better(best, entry);
        }
        if (!itemTagged.isEmpty()) {
            var holder = BuiltInRegistries.ITEM.wrapAsHolder(item);
            for (ItemEntry entry : itemTagged) {
                if (holder.is(entry.tag())) best = better(best, entry);
            }
        }
        return best;
    }

    /** The colour anything takes while on fire, or null when no {@code special: burning} entry exists. */
    public static @Nullable EntityEntry resolveBurning() {
        return burning;
    }

    public static @Nullable Entry resolve(BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        Entry best = null;
        // Entries whose condition or state does not hold are skipped, so a less specific entry can still win.
        for (Entry entry : byBlock.getOrDefault(id, List.of())) {
            // The condition and state are checked before ranking. A filtered-out entry never
            // blocks a less specific one.
            if (applies(entry, state)) best = better(best, entry);
        }
        for (Entry entry : tagged) {
            // Tag membership is tested first, and the cheaper state match only runs for blocks the
            // tag names.
            if (state.is(entry.tag()) && applies(entry, state)) best = better(best, entry);
        }
        return best;
    }

    /** The animated palette slot of the block's entry, or 0 when it has none. */
    public static int resolveAnimated(BlockState state) {
        Entry entry = resolve(state);
        // An entry without a cycle, or no entry at all, both give 0.
        return entry == null ? 0 : entry.animated();
    }

    /** Whether the entry's condition holds and its blockstate values match. */
    private static boolean applies(Entry entry, BlockState state) {
        return entry.allowed() && matchesState(entry.state(), state);
    }

    /**
     * The more specific selector wins (for blocks: a block state over a whole block over a tag), then the higher
     * {@code priority}, then the entry read later.
     */
    private static <T extends Ranked> T better(@Nullable T current, T candidate) {
        if (current == null) return candidate;
        // Specificity is only compared between entries of one kind. Block entries run 0 to 3,
        // while entity, item and behaviour entries run 0 to 1.
        if (candidate.specificity() != current.specificity()) {
            return candidate.specificity() > current.specificity() ? candidate : current;
        }
        if (candidate.priority() != current.priority()) {
            return candidate.priority() > current.priority() ? candidate : current;
        }
        // Order comes from one counter shared by every file and every kind of entry, in the order
        // apply visits the files. On a full draw the entry read later wins.
        return candidate.order() > current.order() ? candidate : current;
    }

    private static boolean matchesState(@Nullable Map<String, String> want, BlockState state) {
        if (want == null) return true;
        StateDefinition<Block, BlockState> definition = state.getBlock().getStateDefinition();
        for (Map.Entry<String, String> wanted : want.entrySet()) {
            Property<?> property = definition.getProperty(wanted.getKey());
            // A property the block lacks fails the match just as a different value does. Values
            // are compared by their name, such as "true" for lit.
            if (property == null || !valueName(state, property).equals(wanted.getValue())) return false;
        }
        return true;
    }

    /**
     * The type parameter ties the property to its own value type, which getName needs.
     */
    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }

    private static final class Loader extends SimpleJsonResourceReloadListener {
        private Loader() {
            super(new Gson(), DIRECTORY);
        }

        @Override
        protected void apply(
                Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
            Collected collected = new Collected();
            int failed = 0;
            int used = 0;
            // Slots are reset before any file is parsed, because slotFor registers cycles while
            // entries are read. Without the reset, slots from the previous load would stay taken.
            AnimatedLightColor.reset();
            for (Map.Entry<ResourceLocation, JsonElement> file : files.entrySet()) {
                try {
                    // A file whose root is not an object, or whose required_mods is malformed,
                    // throws here. The whole file then counts as one failure. A file skipped for a
                    // missing mod is neither used nor failed.
                    if (!required(file.getKey(), file.getValue().getAsJsonObject())) continue;
                    used++;
                    // The failure count mixes whole files that could not be read with single
                    // entries skipped inside readable files.
                    failed += read(file.getKey(), file.getValue(), collected);
                } catch (RuntimeException e) {
                    failed++;
                    ContraptionLights.LOGGER.warn(
                            "Could not read light colours from {}: {}", file.getKey(), e.getMessage());
                }
            }
            // Publishing the cycles registered during this load happens before the tables naming
            // their slots are swapped in.
            AnimatedLightColor.publish();
            // Each table becomes an immutable copy, so later reads never see the builder
            // collections. Each field is replaced as a whole, never edited in place.
            LightColorDefinitions.byBlock = Map.copyOf(collected.blocks);
            LightColorDefinitions.tagged = List.copyOf(collected.tags);
            LightColorDefinitions.behaviors = List.copyOf(collected.behaviors);
            LightColorDefinitions.byEntity = Map.copyOf(collected.entities);
            LightColorDefinitions.entityTagged = List.copyOf(collected.entityTags);
            LightColorDefinitions.byItem = Map.copyOf(collected.items);
            LightColorDefinitions.itemTagged = List.copyOf(collected.itemTags);
            LightColorDefinitions.burning = collected.burning;
            ContraptionLights.LOGGER.info("Loaded {} light colour entries from {} files", collected.count(), used);
            if (failed > 0) {
                StatusNotices.warn(failed + " light colour " + (failed == 1 ? "entry was" : "entries were")
                        + " skipped. See the log for which file and block.");
            }
            // Drop everything cached from the old palette.
            LightSourceColor.clear();
            EntityLightColor.clear();
            ColorLightEngine.clear();
            // The caches are cleared only after every table above is replaced, so whatever they
            // rebuild reads the new definitions.
            ColorLightFeature.markPaletteChanged();
        }

        /** True when the file is meant for what is installed, absent the key meaning it always is. */
        private boolean required(ResourceLocation source, JsonObject root) {
            JsonElement required = root.get("required_mods");
            // An absent or JSON-null "required_mods" means the file always applies. An empty array
            // also lets it through.
            if (required == null || required.isJsonNull()) return true;
            if (!required.isJsonArray()) {
                throw new IllegalArgumentException("\"required_mods\" has to be an array of mod ids");
            }
            for (JsonElement element : required.getAsJsonArray()) {
                String modId = element.getAsString();
                // The first mod that is not loaded stops the check, so later ids in the array are
                // not looked at. A non-string element throws at getAsString and fails the file.
                if (!ModList.get().isLoaded(modId)) {
                    ContraptionLights.LOGGER.debug(
                            "Ignoring the light colours in {}, which need {}", source, modId);
                    return false;
                }
            }
            return true;
        }

        /** Reads one file's values and reports how many entries it had to throw away. */
        private int read(ResourceLocation source, JsonElement root, Collected collected) {
            // A root that is not an object, a missing "values", or a "values" that is not an array
            // fails the whole file. Elements that are not objects fail only their own entry.
            JsonElement values = root.getAsJsonObject().get("values");
            if (values == null) throw new IllegalArgumentException("no \"values\" array");
            int failed = 0;
            for (JsonElement element : values.getAsJsonArray()) {
                try {
                    // Anything an entry cannot honour throws inside parse. Only that entry is
                    // lost, and the remaining entries of the file are still read.
                    parse(element.getAsJsonObject(), collected);
                } catch (RuntimeException e) {
                    failed++;
                    ContraptionLights.LOGGER.warn("Skipped a light colour entry in {}: {}", source, e.getMessage());
                }
            }
            return failed;
        }

        /** Reads one entry into whichever table its target names, throwing on anything it cannot honour. */
        private void parse(JsonObject object, Collected collected) {
            String behavior = string(object, "behavior");
            if (behavior != null) {
                parseBehavior(object, behavior, collected);
                return;
            }
            String entity = string(object, "entity");
            if (entity != null) {
                parseEntity(object, entity, collected);
                return;
            }
            String item = string(object, "item");
            if (item != null) {
                parseItem(object, item, collected);
                return;
            }
            String special = string(object, "special");
            if (special != null) {
                parseSpecial(object, special, collected);
                return;
            }
            String target = string(object, "block");
            if (target == null) throw new IllegalArgumentException("missing \"block\"");
            // single has already refused a second target by the time a block is reached, so the
            // order of the checks above only decides which kind reads the entry.
            single(object, "block");
            reject(object, "block", "emission");
            // A cycle gives a static colour too, namely the average of its stops. That average is
            // used when slotFor finds no free slot, or anywhere the animated slot is 0.
            Cycle cycle = cycle(object, target);
            float[] color = cycle == null ? color(object) : AnimatedLightColor.averageOf(cycle.stops());
            ResourceLocation texture = location(string(object, "from_texture"), "from_texture");
            // Only block entries may take a colour from "from_texture". An entry may give both
            // keys, in which case both are stored.
            if (color == null && texture == null) {
                throw new IllegalArgumentException("entry for " + target + " has neither \"color\" nor \"from_texture\"");
            }
            Map<String, String> state = state(object);
            String condition = condition(object, target);
            int priority = priority(object);
            // A tag applies to many blocks, a block to one, a blockstate narrows either, so specificity always
            // outranks priority.
            int specificity = (target.startsWith("#") ? 0 : 2) + (state == null ? 0 : 1);
            // The specificity just computed is 0 for a tag, 1 for a tag with state, 2 for a block
            // and 3 for a block with state. A tag entry with a state therefore never beats a plain
            // block entry, whatever its priority.
            if (target.startsWith("#")) {
                // Tag ids are only checked for syntax. A tag no block carries matches nothing and
                // raises no error.
                ResourceLocation id = location(target.substring(1), "block tag");
                collected.tags.add(new Entry(color, texture, state, TagKey.create(Registries.BLOCK, id), condition, cycle == null ? 0 : slotFor(cycle, target), priority, specificity, collected.order++));
            } else {
                ResourceLocation id = location(target, "block");
                // Unknown block ids are refused here, unlike tags, so a misspelt block is reported
                // at load.
                if (!BuiltInRegistries.BLOCK.containsKey(id)) throw new IllegalArgumentException("unknown block " + id);
                // Property names and values the block does not have are reported at load time.
                checkState(BuiltInRegistries.BLOCK.get(id), id, state);
                collected.blocks.computeIfAbsent(id, key -> new ArrayList<>())
                        .add(new Entry(
                                color, texture, state, null, condition, cycle == null ? 0 : slotFor(cycle, target), priority, specificity, collected.order++));
            }
        }

        private void parseEntity(JsonObject object, String target, Collected collected) {
            single(object, "entity");
            reject(object, "entity", "from_texture", "state", "emission", "condition");
            Tint tint = tint(object, target);
            int priority = priority(object);
            if (target.startsWith("#")) {
                ResourceLocation id = location(target.substring(1), "entity type tag");
                collected.entityTags.add(new EntityEntry(
                        tint.color(), tint.animated(), TagKey.create(Registries.ENTITY_TYPE, id), priority, 0, collected.order++));
            } else {
                ResourceLocation id = location(target, "entity type");
                if (!BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
                    throw new IllegalArgumentException("unknown entity type " + id);
                }
                collected.entities.computeIfAbsent(id, key -> new ArrayList<>())
                        .add(new EntityEntry(
                                tint.color(), tint.animated(), null, priority, 1, collected.order++));
            }
        }

        private void parseItem(JsonObject object, String target, Collected collected) {
            single(object, "item");
            reject(object, "item", "from_texture", "state", "condition");
            Tint tint = tint(object, target);
            int priority = priority(object);
            int emission = DEFAULT_ITEM_EMISSION;
            if (object.has("emission")) {
                // A non-numeric "emission" throws at getAsInt. Without the key the level is
                // DEFAULT_ITEM_EMISSION, 8.
                emission = object.get("emission").getAsInt();
                if (emission < 1 || emission > 15) {
                    throw new IllegalArgumentException("the \"emission\" of " + target + " is " + emission
                            + "; it has to be between 1 and 15");
                }
            }
            if (target.startsWith("#")) {
                ResourceLocation id = location(target.substring(1), "item tag");
                collected.itemTags.add(new ItemEntry(
                        tint.color(), tint.animated(), emission, TagKey.create(Registries.ITEM, id), priority, 0, collected.order++));
            } else {
                ResourceLocation id = location(target, "item");
                if (!BuiltInRegistries.ITEM.containsKey(id)) throw new IllegalArgumentException("unknown item " + id);
                collected.items.computeIfAbsent(id, key -> new ArrayList<>())
                        .add(new ItemEntry(tint.color(), tint.animated(), emission, null, priority, 1, collected.order++));
            }
        }

        private void parseSpecial(JsonObject object, String target, Collected collected) {
            single(object, "special");
            reject(object, "special", "from_texture", "state", "emission", "condition");
            if (!SPECIAL_BURNING.equals(target)) {
                throw new IllegalArgumentException("\"" + target + "\" is not a known \"special\" light; the only one is \""
                        + SPECIAL_BURNING + "\"");
            }
            Tint tint = tint(object, target);
            EntityEntry entry = new EntityEntry(
                    tint.color(), tint.animated(), null, priority(object), 0, collected.order++);
            // Several "special": "burning" entries all have specificity 0, so priority decides and
            // then the one read last.
            collected.burning = better(collected.burning, entry);
        }

        /** Guards an entry against naming two targets and silently keeping only the one this reader checks first. */
        private void single(JsonObject object, String key) {
            for (String other : TARGETS) {
                if (!other.equals(key) && object.has(other)) {
                    throw new IllegalArgumentException("entry has both \"" + key + "\" and \"" + other + "\"");
                }
            }
        }

        /** Refuses the keys a kind of entry reads nothing from, instead of ignoring them silently. */
        private void reject(JsonObject object, String kind, String... keys) {
            for (String key : keys) {
                if (object.has(key)) {
                    throw new IllegalArgumentException("an \"" + kind + "\" entry cannot use \"" + key + "\"");
                }
            }
        }

        private int priority(JsonObject object) {
            // Priority defaults to 0 and may be negative, so an entry can deliberately rank below
            // the default.
            return object.has("priority") ? object.get("priority").getAsInt() : 0;
        }

        /** The colour an entry gives plainly, or its cycle's average together with the cycle's animated slot. */
        private Tint tint(JsonObject object, String target) {
            Cycle cycle = cycle(object, target);
            int animated = cycle == null ? 0 : slotFor(cycle, target);
            float[] color = cycle == null ? color(object) : AnimatedLightColor.averageOf(cycle.stops());
            if (color == null) throw new IllegalArgumentException("entry for " + target + " has no \"color\"");
            return new Tint(color, animated);
        }

        /** A behaviour entry, matched by fully qualified class name or {@code "*"} for every behaviour. */
        private void parseBehavior(JsonObject object, String target, Collected collected) {
            single(object, "behavior");
            reject(object, "behavior", "state", "condition", "emission");
            if (object.has("from_texture")) {
                throw new IllegalArgumentException("behavior entry for " + target
                        + " cannot use \"from_texture\"; give it a \"color\"");
            }
            Tint tint = tint(object, target);
            boolean all = target.equals("*");
            // Only the presence of a dot is tested. Whether such a class exists is never checked,
            // and a name matching no behaviour just never applies.
            if (!all && target.indexOf('.') < 0) {
                // A name without a package cannot be a fully qualified class name.
                throw new IllegalArgumentException("\"" + target
                        + "\" is not a class name; use \"*\" or a fully qualified java class");
            }
            collected.behaviors.add(new BehaviorEntry(
                    tint.color(), all ? null : target, tint.animated(), priority(object), all ? 0 : 1, collected.order++));
        }

        /** Rejects blockstate properties and values the block does not have, so the entry could never apply. */
        private void checkState(Block block, ResourceLocation id, @Nullable Map<String, String> state) {
            if (state == null) return;
            StateDefinition<Block, BlockState> definition = block.getStateDefinition();
            for (Map.Entry<String, String> wanted : state.entrySet()) {
                Property<?> property = definition.getProperty(wanted.getKey());
                if (property == null) {
                    throw new IllegalArgumentException(id + " has no blockstate property \"" + wanted.getKey()
                            + "\"; it has "
                            + definition.getProperties().stream().map(Property::getName).sorted().toList());
                }
                // getValue returns an empty result for a value name the property does not know,
                // for example "maybe" for a boolean "lit".
                if (property.getValue(wanted.getValue()).isEmpty()) {
                    throw new IllegalArgumentException("\"" + wanted.getValue() + "\" is not a value of " + id
                            + " property \"" + wanted.getKey() + "\"; valid values are " + valueNames(property));
                }
            }
        }

        @Nullable
        private String condition(JsonObject object, String target) {
            String condition = string(object, "condition");
            if (condition == null) return null;
            if (!CONDITION_COLORFUL_CANDLES.equals(condition)) {
                throw new IllegalArgumentException("entry for " + target + " has unknown condition \"" + condition + "\"");
            }
            return condition;
        }

        @Nullable
        private Map<String, String> state(JsonObject object) {
            JsonElement element = object.get("state");
            if (element == null) return null;
            Map<String, String> state = new HashMap<>();
            for (Map.Entry<String, JsonElement> property : element.getAsJsonObject().entrySet()) {
                // getAsString turns JSON true or 3 into "true" or "3", so the values may be
                // written as strings or bare literals. An object or array value throws.
                state.put(property.getKey(), property.getValue().getAsString());
            }
            // An empty "state" object counts as no state at all. The entry then matches every
            // state and does not gain the blockstate specificity.
            return state.isEmpty() ? null : Map.copyOf(state);
        }

        @Nullable
        private String string(JsonObject object, String key) {
            JsonElement element = object.get(key);
            // An explicit JSON null is treated like an absent key. An object or array value throws
            // at getAsString.
            return element == null || element.isJsonNull() ? null : element.getAsString();
        }

        @Nullable
        private ResourceLocation location(@Nullable String value, String what) {
            if (value == null) return null;
            // tryParse returns null instead of throwing, which is turned into a message naming
            // what was expected.
            ResourceLocation id = ResourceLocation.tryParse(value);
            if (id == null) throw new IllegalArgumentException("\"" + value + "\" is not a valid " + what);
            return id;
        }

        /** A literal colour: "warm", "white", or {@code #RRGGBB} / {@code #RGB}. */
        @Nullable
        private float[] color(JsonObject object) {
            String value = string(object, "color");
            if (value == null) return null;
            // The keywords ignore case. They hand out LightSourceColor's own arrays, shared by
            // every entry that uses the keyword.
            if (value.equalsIgnoreCase("warm")) return LightSourceColor.TORCH_WARM;
            if (value.equalsIgnoreCase("white")) return LightSourceColor.WHITE;
            return hex(value);
        }

        private float[] hex(String value) {
            String digits = value.startsWith("#") ? value.substring(1) : value;
            // The leading "#" is optional, so "FF6B1A" is read the same as "#FF6B1A". Only three
            // or six digits get past this check.
            if (digits.length() != 6 && digits.length() != 3) {
                throw new IllegalArgumentException("\"" + value
                        + "\" is not a colour; use #RRGGBB, #RGB, \"warm\", \"white\" or \"rainbow\"");
            }
            int packed;
            try {
                // Six hex digits are at most 0xFFFFFF, which fits in an int. A digit outside 0-9,
                // A-F ends up here.
                packed = Integer.parseInt(digits, 16);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("\"" + value + "\" is not a valid #RRGGBB or #RGB colour");
            }
            if (digits.length() == 3) {
                // Widens #RGB by repeating each digit, which multiplying a nibble by 0x11 does.
                // For "#F80", packed 0xF80 becomes 0xF * 0x110000 + 0x8 * 0x1100 + 0x0 * 0x11 =
                // 0xFF8800.
                packed = ((packed >> 8) & 0xF) * 0x110000 + ((packed >> 4) & 0xF) * 0x1100 + (packed & 0xF) * 0x11;
            }
            // Each channel is taken from its byte and scaled to 0..1 before normalizing. For
            // 0xFF6B1A that is 1.0, 107/255 ≈ 0.42 and 26/255 ≈ 0.10.
            return LightSourceColor.normalized(
                    ((packed >> 16) & 0xFF) / 255f, ((packed >> 8) & 0xFF) / 255f, (packed & 0xFF) / 255f);
        }

        private static final String[] TARGETS = {"block", "behavior", "entity", "item", "special"};

        /** {@code color: "rainbow"}, or {@code color: { "cycle": [...], "period": n }}; null for a plain colour. */
        @Nullable
        private Cycle cycle(JsonObject object, String target) {
            JsonElement element = object.get("color");
            if (element == null || element.isJsonNull()) return null;
            if (element.isJsonObject()) return custom(element.getAsJsonObject(), target);
            // "rainbow" in any case cycles over 200 ticks. Any other string returns null, so
            // color() then reads it as a keyword or hex value.
            return element.getAsString().equalsIgnoreCase("rainbow")
                    ? new Cycle(AnimatedLightColor.rainbow(), AnimatedLightColor.DEFAULT_PERIOD)
                    : null;
        }

        private Cycle custom(JsonObject spec, String target) {
            JsonElement stops = spec.get("cycle");
            // A cycle needs at least one stop. Each stop goes through hex, so "warm" and "white"
            // are not accepted inside a cycle.
            if (stops == null || !stops.isJsonArray() || stops.getAsJsonArray().isEmpty()) {
                throw new IllegalArgumentException("the \"color\" of " + target
                        + " is an object, so it needs a \"cycle\" array of #RRGGBB or #RGB colours");
            }
            List<float[]> parsed = new ArrayList<>();
            for (JsonElement stop : stops.getAsJsonArray()) parsed.add(hex(stop.getAsString()));
            // The period defaults to 200 ticks, as for "rainbow", and must be at least one tick.
            int period = spec.has("period") ? spec.get("period").getAsInt() : AnimatedLightColor.DEFAULT_PERIOD;
            if (period <= 0) throw new IllegalArgumentException("the \"period\" of " + target + " is " + period + "; it has to be at least one tick");
            return new Cycle(parsed.toArray(float[][]::new), period);
        }

        private int slotFor(Cycle cycle, String target) {
            int slot = AnimatedLightColor.register(cycle.stops(), cycle.period());
            // A slot of 0 means none was free. The entry is still kept, with the cycle average as
            // its static colour.
            if (slot == 0) {
                ContraptionLights.LOGGER.warn(
                        "Only {} cycling light colours are supported and they are already taken, so {} uses the average of its cycle instead",
                        AnimatedLightColor.MAX_SLOTS, target);
            }
            return slot;
        }

        private record Cycle(float[][] stops, int period) {}

        /** The colour an entry paints with and its animated slot, 0 for none. */
        private record Tint(float[] color, int animated) {}

        private static <T extends Comparable<T>> List<String> valueNames(Property<T> property) {
            return property.getPossibleValues().stream().map(property::getName).sorted().toList();
        }

        /** The tables parsed from every file, before they are published all at once in {@code apply}. */
        private static final class Collected {
            private final Map<ResourceLocation, List<Entry>> blocks = new HashMap<>();
            private final List<Entry> tags = new ArrayList<>();
            private final List<BehaviorEntry> behaviors = new ArrayList<>();
            private final Map<ResourceLocation, List<EntityEntry>> entities = new HashMap<>();
            private final List<EntityEntry> entityTags = new ArrayList<>();
            private final Map<ResourceLocation, List<ItemEntry>> items = new HashMap<>();
            private final List<ItemEntry> itemTags = new ArrayList<>();
            private @Nullable EntityEntry burning;
            private int order;

            /**
             * Each stored entry counts once, and the burning entry counts once when present.
             * Skipped entries are not counted.
             */
            private int count() {
                return blocks.values().stream().mapToInt(List::size).sum()
                        + tags.size()
                        + behaviors.size()
                        + entities.values().stream().mapToInt(List::size).sum()
                        + entityTags.size()
                        + items.values().stream().mapToInt(List::size).sum()
                        + itemTags.size()
                        + (burning == null ? 0 : 1);
            }
        }
    }

}
